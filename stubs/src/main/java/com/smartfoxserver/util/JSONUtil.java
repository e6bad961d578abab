// Stand-in for the host server's JSON utility: only the member the project calls.
package com.smartfoxserver.util;

public class JSONUtil
{
	// Removes // line comments and /* */ block comments that lie outside string literals
	public static String stripComments(String json)
	{
		StringBuilder sb = new StringBuilder(json.length());
		int len = json.length();
		boolean inString = false;

		for (int i = 0; i < len; i++)
		{
			char c = json.charAt(i);
			char next = i + 1 < len ? json.charAt(i + 1) : 0;

			if (inString)
			{
				sb.append(c);

				if (c == '\\' && i + 1 < len)
					sb.append(json.charAt(++i));
				else if (c == '"')
					inString = false;
			}
			else if (c == '/' && next == '/')
			{
				while (i + 1 < len && json.charAt(i + 1) != '\n')
					i++;
			}
			else if (c == '/' && next == '*')
			{
				int end = json.indexOf("*/", i + 2);
				i = end < 0 ? len : end + 1;
			}
			else
			{
				sb.append(c);
				inString = c == '"';
			}
		}

		return sb.toString();
	}
}
