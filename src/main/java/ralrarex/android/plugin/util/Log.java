/*
 * Writes info-level entries under the tag "ralrarex"; the Throwable form logs its toString along
 * with the stack trace.
 */
package ralrarex.android.plugin.util;

/**
 * プラグインのログ出力
 */
public final class Log {
	private static final String TAG = "ralrarex";

	public static void info(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void info(Throwable throwable) {
		android.util.Log.i(TAG, String.valueOf(throwable), throwable);
	}
}
