/*
 * Pretty-prints JSON text in two passes. nextToken splits the source into structural tokens
 * (braces, brackets, colons, commas) and the text between them, keeping quoted strings whole.
 * formatJson then re-emits the trimmed tokens with a newline plus indentString repeated once per
 * nesting level after each opening bracket and comma, and before each closing one. The input is
 * not validated, and null or blank input returns null.
 */
package com.lanvelix.cbframework.common.util;

import java.util.ArrayList;

public class CBJSONTool
{
  public static String formatJson(String source, String indentString)
  {
    if ((source == null) || (source.trim().length() == 0)) {
      return null;
    }
    ArrayList<String> tokens = new ArrayList<String>();
    String rest = source;
    String token = null;
    while (rest.length() > 0) {
      token = nextToken(rest);
      // rest shrinks by the untrimmed token length, and each stored token is trimmed, so
      // whitespace between tokens disappears.
      rest = rest.substring(token.length());
      tokens.add(token.trim());
    }

    int level = 0;

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < tokens.size(); i++)
    {
      token = tokens.get(i);

      if (token.equals(","))
      {
        sb.append(token);
        appendIndentation(sb, level, indentString);
      }
      else if (token.equals(":"))
      {
        // Colons get one space on each side, so "a":1 prints as "a" : 1.
        sb.append(" ").append(token).append(" ");
      }
      else if ((token.equals("{")) && ((i < tokens.size() - 1) && ((tokens.get(i + 1)).equals("}"))))
      {
        i++;
        sb.append("{ }");
      }
      else if (token.equals("{"))
      {
        level++;
        sb.append(token);
        appendIndentation(sb, level, indentString);
      }
      else if (token.equals("}"))
      {
        // The level drops before the newline, so a closing bracket lines up with the line that
        // opened it.
        level--;
        appendIndentation(sb, level, indentString);
        sb.append(token);
      }
      else if ((token.equals("[")) && ((i < tokens.size() - 1) && ((tokens.get(i + 1)).equals("]"))))
      {
        i++;
        sb.append("[ ]");
      }
      else if (token.equals("["))
      {
        level++;
        sb.append(token);
        appendIndentation(sb, level, indentString);
      }
      else if (token.equals("]"))
      {
        level--;
        appendIndentation(sb, level, indentString);
        sb.append(token);
      }
      else
      {
        sb.append(token);
      }
    }
    return sb.toString();
  }

  private static String nextToken(String text)
  {
    StringBuilder sb = new StringBuilder();
    // inString becomes 1 at an opening quote, so colons, commas and brackets inside a string do
    // not split it; the closing quote ends the token.
    int inString = 0;

    String rest = text;
    while (rest.length() > 0)
    {
      String ch = rest.substring(0, 1);
      rest = rest.substring(1);
      if ((inString == 0) && ((ch.equals(":")) || (ch.equals("{")) || (ch.equals("}")) || (ch.equals("[")) || (ch.equals("]")) || (ch.equals(","))))
      {
        // A delimiter ends the pending token if that token has non-blank text; otherwise the
        // delimiter is appended, so " :" becomes a token that trims to ":".
        if (sb.toString().trim().length() != 0)
          break;
        sb.append(ch);
        break;
      }
      if (ch.equals("\\"))
      {
        // A backslash copies the following character too, so an escaped quote does not end the
        // string.
        sb.append(ch);
        ch = rest.substring(0, 1);
        sb.append(ch);
        rest = rest.substring(1);
      } else {
        if (!ch.equals("\""))
        {
          sb.append(ch);

          continue;
        }
        sb.append(ch);
        // The closing quote ends the token, so a quoted string and both quotes form one token.
        if (inString != 0)
        {
          break;
        }
        inString = 1;
      }

    }

    return sb.toString();
  }

  private static void appendIndentation(StringBuilder sb, int level, String indentString)
  {
    sb.append("\n");
    for (int j = 0; j < level; j++)
      sb.append(indentString);
  }
}
