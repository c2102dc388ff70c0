/*
 * Sets up logging once, when the enum is first initialized. It parses the raw XML resource
 * cbframework_log and turns logger/level into a bit set for CBLogger. It then builds one
 * CBPatternLayout from logger/format and attaches a console appender and a file appender, each
 * only when its flag is "true". Calling initialization() triggers that construction, so the
 * application from CBFramework.getApplication() must be reachable by then.
 */
package com.lanvelix.cbframework.log.config;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.log.CBPatternLayout;
import com.lanvelix.cbframework.log.appender.CBConsoleAppender;
import com.lanvelix.cbframework.log.appender.CBFileAppender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public enum CBLogCfg {
    INSTANCE;

    /**
     * Any exception while opening or parsing is logged through CBLogger.t and swallowed, so steps
     * already done stay in effect: a failure after setLevel keeps the new level with fewer
     * appenders attached.
     */
    private CBLogCfg() {
        InputStream configStream = null;
        try {
            configStream = CBFramework.getApplication().getResources()
                    .openRawResource(R.raw.cbframework_log);
            SAXReader saxReader = new SAXReader();
            Document doc = saxReader.read(configStream);
            Element logNode = doc.getRootElement();

            // ////////////Logger
            Element levelNode = (Element) logNode
                    .selectSingleNode("logger/level");

            // level bits: 2 = info, 4 = debug, 8 = error
            int level = CBLogger.OFF;
            // A missing or empty level node leaves the level at OFF.
            if (levelNode != null
                    && !"".equalsIgnoreCase(levelNode.getText())) {
                String levelText = levelNode.getText().toUpperCase(
                        Locale.CHINA);

                // Matching is by substring, so one value can set several bits: "info,error"
                // uppercases to "INFO,ERROR" and ORs both INFO and ERROR onto OFF.
                if (levelText.indexOf("INFO") != -1) {
                    level |= CBLogger.INFO;
                }

                if (levelText.indexOf("DEBUG") != -1) {
                    level |= CBLogger.DEBUG;
                }

                if (levelText.indexOf("ERROR") != -1) {
                    level |= CBLogger.ERROR;
                }
            }

            CBLogger.INSTANCE.setLevel(level);

            // ////////////Layout
            String layoutPattern = null;

            Element element = (Element) logNode
                    .selectSingleNode("logger/format");

            if (element != null
                    && !"".equalsIgnoreCase(element.getText())) {
                layoutPattern = element.getText();
            }

            CBPatternLayout cbLayout = null;
            // An empty or absent format falls back to the no-argument layout, and this single
            // layout object is shared by both appenders.
            if (layoutPattern == null || "".equals(layoutPattern)) {
                cbLayout = new CBPatternLayout();
            } else {
                cbLayout = new CBPatternLayout(layoutPattern);
            }

            // //////////////CBConsoleAppender
            element = (Element) logNode.selectSingleNode("logger/isConsoleLog");
            boolean needConsoleAppender = false;
            // Only the text "true", in any letter case, turns an appender on; a missing node or
            // any other text leaves it off.
            if (element != null
                    && "true".equalsIgnoreCase(element.getText())) {
                needConsoleAppender = true;
            }

            if (needConsoleAppender) {
                CBLogger.INSTANCE.addAppender(new CBConsoleAppender(cbLayout));
            }

            // //////////////CBFileAppender
            element = (Element) logNode.selectSingleNode("logger/isFileLog");
            boolean needFileAppender = false;
            if (element != null
                    && "true".equalsIgnoreCase(element.getText())) {
                needFileAppender = true;
            }

            if (needFileAppender) {
                CBLogger.INSTANCE.addAppender(new CBFileAppender(cbLayout));
            }

        } catch (Exception e) {
            CBLogger.t(e);
        } finally {
            try {
                // The stream is closed on success and on failure alike; an error while closing is
                // only logged.
                if (configStream != null) configStream.close();
            } catch (IOException e) {
                CBLogger.t(e);
            }
        }
    }

    /**
     * Has no body, but calling it forces class initialization of the enum, which runs the
     * constructor above once.
     */
    public static void initialization() {
    }
}
