package ralrarex.android.plugin.io;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

/**
 * アプリ専用領域に値を保存する
 */
public final class Preference {
	/** Writes the value to the app's private file named by the key. */
	public static void put(Context context, String key, byte[] value) throws IOException {
		OutputStream os = context.openFileOutput(key, Context.MODE_PRIVATE);
		try {
			os.write(value);
		} finally {
			os.close();
		}
	}
}
