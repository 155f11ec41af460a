/*
 * Static holder for two tables of rows; getText returns a row only when the text table is set and
 * the index is in range, and null otherwise.
 */
package ralrarex.android.util;

/**
 * StringTable: ソフトキーとテキストの表。
 */
public final class StringTable
{
	private static String[][] softKeys;

	private static String[][] texts;

	public static void setSoftKeys(String[][] rows)
	{
		softKeys = rows;
	}

	public static void setTexts(String[][] rows)
	{
		texts = rows;
	}

	/**
	 * テキストの行を返す。無ければnull。
	 */
	public static String[] getText(int row)
	{
		if (texts == null || row < 0 || row >= texts.length) { return null; }
		return texts[row];
	}
}
