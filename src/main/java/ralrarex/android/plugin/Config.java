package ralrarex.android.plugin;

/**
 * プラグインの設定
 */
public final class Config {
	/** Whether the plug-in prints its details (set from Utility.isDebug). */
	public static boolean PRINT = false;

	/** The device's language code (set from Utility.getLanguage). */
	public static String LANGUAGE = "";
}
