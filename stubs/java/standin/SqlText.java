// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: the SQL text as H2 runs it. Under
 * system naming LIB/FILE becomes LIB.FILE; the DB2 forms that the driver's escapes produce and
 * H2 lacks are rewritten: infix CONCAT, TRANSLATE with one argument (upper case), STRIP's bare
 * L/T/B, and the savepoint clause ON ROLLBACK RETAIN CURSORS, as is the column clause WITH DEFAULT
 * of the SilverStream generators (to DEFAULT, and a UNIQUE before it goes after the default value).
 * DAYS, DIGITS, STRIP, ABSVAL and INTEGER are H2 functions of their own (Db2Functions). Literals
 * and quoted names stay as written.
 */
public class SqlText
{
	public static String rewrite(String sql, boolean systemNaming)
	{
		String s = scan(sql, systemNaming);
		String upper = s.trim().toUpperCase();
		if (upper.startsWith("SAVEPOINT ") && upper.endsWith(" ON ROLLBACK RETAIN CURSORS"))
			s = s.trim().substring(0, upper.length() - " ON ROLLBACK RETAIN CURSORS".length());
		return s;
	}

	private static String scan(String s, boolean systemNaming)
	{
		StringBuilder out = new StringBuilder(s.length());
		int n = s.length();
		int i = 0;
		while (i < n)
		{
			char c = s.charAt(i);
			if (c == '\'' || c == '"')
			{
				int j = endOfQuoted(s, i);
				out.append(s, i, j);
				i = j;
				if (c == '"')
					i = qualifier(s, i, systemNaming, out);
			}
			else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-')
			{
				int j = s.indexOf('\n', i);
				j = j < 0 ? n : j;
				out.append(s, i, j);
				i = j;
			}
			else if (Character.isDigit(c))
			{
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				out.append(s, i, j);
				i = j;
			}
			else if (identifierStart(c))
			{
				int j = i;
				while (j < n && identifierPart(s.charAt(j)))
					j++;
				String word = s.substring(i, j);
				String upper = word.toUpperCase();
				int k = j;
				while (k < n && Character.isWhitespace(s.charAt(k)))
					k++;
				boolean call = k < n && s.charAt(k) == '(';
				if (call && (upper.equals("TRANSLATE") || upper.equals("STRIP")))
				{
					int close = closing(s, k);
					List<String> args = arguments(s.substring(k + 1, close));
					for (int a = 0; a < args.size(); a++)
						args.set(a, scan(args.get(a), systemNaming));
					if (upper.equals("TRANSLATE") && args.size() == 1)
						word = "UPPER";
					if (upper.equals("STRIP") && args.size() >= 2 && args.get(1).trim().matches("(?i)L|T|B|LEADING|TRAILING|BOTH"))
						args.set(1, "'" + args.get(1).trim().toUpperCase() + "'");
					out.append(word).append('(').append(String.join(",", args)).append(')');
					i = close + 1;
				}
				else if (upper.equals("CONCAT") && !call)
				{
					out.append("||");
					i = j;
				}
				else if (upper.equals("WITH") && s.substring(k).matches("(?is)DEFAULT\\b.*"))
					i = k;
				else if (upper.equals("UNIQUE") && s.substring(k).matches("(?is)WITH\\s+DEFAULT\\b.*"))
				{
					// H2 takes the default only before the constraints; the generators end the value with the line
					int end = s.indexOf('\n', k) < 0 ? n : s.indexOf('\n', k);
					out.append(scan(s.substring(k, end), systemNaming)).append(" UNIQUE");
					i = end;
				}
				else
				{
					out.append(word);
					i = qualifier(s, j, systemNaming, out);
				}
			}
			else
			{
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/** Under system naming a slash right between two names separates library and file. */
	private static int qualifier(String s, int i, boolean systemNaming, StringBuilder out)
	{
		if (systemNaming && i + 1 < s.length() && s.charAt(i) == '/'
			&& (identifierStart(s.charAt(i + 1)) || s.charAt(i + 1) == '"'))
		{
			out.append('.');
			return i + 1;
		}
		return i;
	}

	private static boolean identifierStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@';
	}

	private static boolean identifierPart(char c)
	{
		return identifierStart(c) || Character.isDigit(c);
	}

	private static int endOfQuoted(String s, int i)
	{
		char q = s.charAt(i);
		int j = i + 1;
		while (j < s.length())
		{
			if (s.charAt(j) == q)
			{
				if (j + 1 < s.length() && s.charAt(j + 1) == q)
					j += 2;
				else
					return j + 1;
			}
			else
				j++;
		}
		return j;
	}

	/** The index of the parenthesis that closes the one at open (or the end of the text). */
	private static int closing(String s, int open)
	{
		int depth = 0;
		for (int j = open; j < s.length(); )
		{
			char c = s.charAt(j);
			if (c == '\'' || c == '"')
			{
				j = endOfQuoted(s, j);
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return j;
			j++;
		}
		return s.length() - 1;
	}

	static List<String> arguments(String s)
	{
		List<String> args = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int j = 0; j < s.length(); )
		{
			char c = s.charAt(j);
			if (c == '\'' || c == '"')
			{
				j = endOfQuoted(s, j);
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0)
			{
				args.add(s.substring(start, j));
				start = j + 1;
			}
			j++;
		}
		if (start < s.length() || !args.isEmpty())
			args.add(s.substring(start));
		return args;
	}
}
