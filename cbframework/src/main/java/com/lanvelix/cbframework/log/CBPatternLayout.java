/*
 * Turns an event into text by expanding %-conversions in a pattern: c class, d date, f file, l
 * line, m message, n newline, p priority, r current millis, t thread id. Unknown conversions are
 * copied back unchanged.
 */
package com.lanvelix.cbframework.log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CBPatternLayout extends CBBaseLayout {

  private String pattern;

  public CBPatternLayout(String pattern) {
    this.pattern = pattern;
  }

  public CBPatternLayout() {
    this("%p:[%d] %f#%l %m");
  }

  @Override
  public String format(CBLoggingEvent event) {
    StringBuilder sb = new StringBuilder();
    // For the default pattern, the split gives "", "p:[", "d] ", "f#", "l " and "m". Each piece
    // after the first starts with a conversion, followed by literal text.
    String[] items = pattern.split("%");
    Pattern conversionPattern = Pattern.compile("^((?:-\\d+|)(?:[cflmnprt]{1}|d(?:\\{[^\\}]*\\}|)))");
    SimpleDateFormat dateFormat = null;
    for (String item : items) {
      Matcher matcher = conversionPattern.matcher(item);
      // The first piece is always plain text, because nothing precedes it. It is skipped as a
      // conversion because sb is still empty, and gets a leading "%" like any unmatched piece.
      if (sb.length() > 0 && matcher.find()) {
        String exp = matcher.group(1);
        String tag = null;
        if (exp.startsWith("-")) {
          // Only the final letter of a width form such as "-5m" is used as the tag.
          tag = exp.substring(exp.length() - 1);
        } else if (exp.startsWith("d")) {
          dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
          tag = "d";
          if (exp.endsWith("}")) {
            // Strips "d{" and "}", so "d{HH:mm}" formats with "HH:mm"; a bare "d" keeps the
            // default format above.
            dateFormat = new SimpleDateFormat(exp.substring(2, exp.length() - 1), Locale.CHINA);
          }
        } else {
          tag = exp;
        }
        if ("c".equals(tag)) {
          sb.append(event.getClassName());
        } else if ("d".equals(tag)) {
          sb.append(dateFormat.format(event.getDatatime()));
        } else if ("f".equals(tag)) {
          sb.append(event.getFileName());
        } else if ("l".equals(tag)) {
          sb.append(event.getLineNumber());
        } else if ("m".equals(tag)) {
          sb.append(event.getMessage());
        } else if ("n".equals(tag)) {
          sb.append("\n");
        } else if ("p".equals(tag)) {
          sb.append(event.getPriority());
        } else if ("r".equals(tag)) {
          sb.append(System.currentTimeMillis());
        } else if ("t".equals(tag)) {
          sb.append(event.getThreadId());
        } else {
          // Reached for a width form ending in "d", since only a bare "d" sets the tag to "d".
          sb.append("%").append(exp);
        }
        sb.append(item.substring(exp.length()));
      } else {
        sb.append("%").append(item);
      }
    }
    // Removes the "%" that was added in front of the first piece.
    return sb.toString().substring(1);
  }

}
