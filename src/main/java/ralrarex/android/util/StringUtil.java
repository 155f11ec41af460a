/*
 * String helpers used on resource entries and text.
 */
package ralrarex.android.util;

import java.util.ArrayList;

/**
 * StringUtil: 文字列の処理。
 */
public final class StringUtil
{
	/**
	 * 資源ファイルの項目を行に分ける。項目が無ければnull。
	 */
	public static String[] readLines(ResourceFile resourceFile, String name)
	{
		String entry = resourceFile.getEntry(name);
		if (entry == null) { return null; }
		// Splits on LF or CRLF; String.split drops trailing empty strings, so "a\nb\n" gives two
		// lines, while an empty entry gives one empty line.
		return entry.split("\r?\n");
	}

	/**
	 * 区切り文字で分割する。
	 * @param trim 各要素の前後の空白を除く
	 * @param skipEmpty 空の要素を除く
	 */
	public static String[] split(String text, String separator, boolean trim, boolean skipEmpty)
	{
		ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		while (true)
		{
			// Searches for the separator as literal text, not a regex; with trim and skipEmpty
			// off, "a,,b," gives "a", "", "b", "", because every separator is followed by a field,
			// even an empty last one.
			int end = text.indexOf(separator, start);
			String field = text.substring(start, end < 0 ? text.length() : end);
			if (trim) { field = field.trim(); }
			if (!skipEmpty || field.length() > 0) { fields.add(field); }
			if (end < 0) { break; }
			start = end + separator.length();
		}
		return fields.toArray(new String[fields.size()]);
	}

	public static String replace(String text, String target, String replacement)
	{
		return text.replace(target, replacement);
	}
}
