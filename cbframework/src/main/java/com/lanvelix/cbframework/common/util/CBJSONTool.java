package com.lanvelix.cbframework.common.util;

import java.util.ArrayList;

public class CBJSONTool
{
  /**
   * Puts a line break after each comma and opening bracket, indenting by indentString per nesting
   * level. Null or blank input returns null.
   */
  public static String formatJson(String source, String indentString)
  {
    if ((source == null) || (source.trim().length() == 0)) {
      return null;
    }
    ArrayList s = new ArrayList();
    String t = source;
    String u = null;
    // Tokens are single structural characters or the text between them; each token is removed by
    // its length before the next is read.
    while (t.length() > 0) {
      u = nextToken(t);
      t = t.substring(u.length());
      s.add(u.trim());
    }

    int index = 0;
    int current = 0;

    for (int i = 0; i < s.size(); i++)
    {
      u = (String)s.get(i);
      int length = u.getBytes().length;
      if ((length > current) && (i < s.size() - 1) && (((String)s.get(i + 1)).equals(":")))
      {
        current = length;
      }
    }

    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.size(); i++)
    {
      u = (String)s.get(i);

      if (u.equals(","))
      {
        b.append(u);
        appendIndentation(b, index, indentString);
      }
      else if (u.equals(":"))
      {
        b.append(" ").append(u).append(" ");
      }
      else if ((u.equals("{")) && ((i < s.size() - 1) && ((s.get(i + 1)).equals("}"))))
      {
        i++;
        b.append("{ }");
      }
      else if (u.equals("{"))
      {
        index++;
        b.append(u);
        appendIndentation(b, index, indentString);
      }
      else if (u.equals("}"))
      {
        index--;
        appendIndentation(b, index, indentString);
        b.append(u);
      }
      else if ((u.equals("[")) && ((i < s.size() - 1) && ((s.get(i + 1)).equals("]"))))
      {
        i++;
        b.append("[ ]");
      }
      else if (u.equals("["))
      {
        index++;
        b.append(u);
        appendIndentation(b, index, indentString);
      }
      else if (u.equals("]"))
      {
        index--;
        appendIndentation(b, index, indentString);
        b.append(u);
      }
      else
      {
        b.append(u);
      }
    }
    return b.toString();
  }

  private static String nextToken(String text)
  {
    StringBuilder b = new StringBuilder();
    // q becomes 1 at an opening quote, so colons, commas and brackets inside a string do not split
    // it; the closing quote ends the token.
    int q = 0;

    String t = text;
    while (t.length() > 0)
    {
      String u = t.substring(0, 1);
      t = t.substring(1);
      if ((q == 0) && ((u.equals(":")) || (u.equals("{")) || (u.equals("}")) || (u.equals("[")) || (u.equals("]")) || (u.equals(","))))
      {
        // Pending text is returned first. The caller cuts by the returned length, so the
        // structural character is read again on the next call.
        if (b.toString().trim().length() != 0)
          break;
        b.append(u);
        break;
      }
      // A backslash takes the next character with it, so an escaped quote does not end the string.
      if (u.equals("\\"))
      {
        b.append(u);
        u = t.substring(0, 1);
        b.append(u);
        t = t.substring(1);
      } else {
        if (!u.equals("\""))
        {
          b.append(u);

          continue;
        }
        b.append(u);
        if (q != 0)
        {
          break;
        }
        q = 1;
      }

    }

    return b.toString();
  }

  private static void appendIndentation(StringBuilder b, int i, String indentString)
  {
    b.append("\n");
    for (int j = 0; j < i; j++)
      b.append(indentString);
  }
}
