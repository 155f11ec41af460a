/*
 * Reads a whole UTF-8 stream at construction into a map of named entries, each storing its lines
 * with a newline after each; "[intro]", "Hi", "Bye" give intro = "Hi\nBye\n". Lines before the
 * first header are dropped, and a repeated name keeps the later entry. close empties the map and
 * closes the stream, ignoring errors.
 */
package ralrarex.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * ResourceFile: 名前付きの項目を束ねた資源ファイル。
 * Each entry starts with a line "[name]" and holds the lines up to the next such line.
 */
public final class ResourceFile
{
	private final InputStream stream;

	private final Map<String, String> entries = new HashMap<String, String>();

	public ResourceFile(InputStream stream) throws IOException
	{
		this.stream = stream;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String name = null;
		StringBuilder buffer = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
		{
			// A header is a whole line in brackets with no tab or "]" inside, so "[intro]" counts,
			// but "[]" and "[a]b" are content.
			if (line.matches("\\[[^\\t\\]]+\\]"))
			{
				if (name != null) { this.entries.put(name, buffer.toString()); }
				name = line.substring(1, line.length() - 1);
				buffer.setLength(0);
			}
			else
			{
				buffer.append(line).append('\n');
			}
		}
		if (name != null) { this.entries.put(name, buffer.toString()); }
	}

	/**
	 * 項目の内容を返す。無ければnull。
	 */
	public final String getEntry(String name)
	{
		return this.entries.get(name);
	}

	public final void close()
	{
		this.entries.clear();
		try
		{
			this.stream.close();
		}
		catch (IOException e)
		{
		}
	}
}
