/*
 * Loads the logging setup from an XML file under the web root and applies it to the shared
 * CBLogger. The setup is a level bit mask, a pattern layout and, if enabled, a console appender.
 * All of this happens once, when the single enum instance is built, and calling init only forces
 * that construction. Any failure, including a missing file, is printed and stops the remaining
 * steps, but settings applied before the failure stay in place.
 */
package com.lanvelix.cbframework.log.config;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.log.CBPatternLayout;
import com.lanvelix.cbframework.log.appender.CBConsoleAppender;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public enum CBLogCfg {
	INSTANCE;

	CBLogCfg() {
		InputStream fis = null;
		try {
			fis = new FileInputStream(CBFramework.WEBROOT
					+ "WEB-INF/cbframework/cbframework_log.xml");
			SAXReader reader = new SAXReader();
			// External entities are switched off before parsing, so the XML reader does not
			// resolve outside content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(fis);
			Element root = document.getRootElement();
			Element element = null;

			// 根据配置的日志级别获取级别标志位
			int level = 0;
			element = (Element) root.selectSingleNode("logger/level");
			if (element != null
					&& !"".equalsIgnoreCase(element.getText())) {
				String levelString = element.getText()
						.toUpperCase(Locale.CHINA);
				// Each level name found anywhere in the upper-cased text sets its bit, so
				// "info,error" gives 2 | 8 = 10. A missing or empty element leaves the mask at 0.
				if (levelString.indexOf("INFO") != -1) {
					level |= 2;
				}
				if (levelString.indexOf("DEBUG") != -1) {
					level |= 4;
				}
				if (levelString.indexOf("ERROR") != -1) {
					level |= 8;
				}
			}
			CBLogger.INSTANCE.setLevel(level);

			// 获取格式化工具
			element = (Element) root.selectSingleNode("logger/format");
			String pattern = null;
			if (element != null
					&& !"".equalsIgnoreCase(element.getText())) {
				pattern = element.getText();
			}
			CBPatternLayout layout = null;
			// With no pattern text, the layout's no-argument constructor supplies its own format.
			if (pattern == null || "".equals(pattern)) {
				layout = new CBPatternLayout();
			} else {
				layout = new CBPatternLayout(pattern);
			}

			// 根据日志存储方式绑定不同的Appender
			boolean isConsoleLog = false;
			element = (Element) root.selectSingleNode("logger/isConsoleLog");
			// Only the text true, in any letter case, enables console output, and the appender
			// reuses the layout built above.
			if (element != null && "true".equalsIgnoreCase(element.getText())) {
				isConsoleLog = true;
			}
			if (isConsoleLog) {
				CBLogger.INSTANCE.addAppender(new CBConsoleAppender(layout));
			}
			boolean isFileLog = false;
			element = (Element) root.selectSingleNode("logger/isFileLog");
			if (element != null && "true".equalsIgnoreCase(element.getText())) {
				isFileLog = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 空方法，调用时触发枚举实例初始化以加载日志配置
	 */
	public void init() {
	}
}
