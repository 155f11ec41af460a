/*
 * Opens a bundled asset from a number pair, so kind 2 and index 5 open resource/2_5.txt; a missing
 * asset comes back as an IOException.
 */
package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;

/**
 * FileOpener: アプリに同梱されたファイルを開く。
 */
public final class FileOpener {
	/**
	 * 種別 kind、番号 index の資源ファイル (assets/resource/kind_index.txt) を開く。
	 */
	public static InputStream open(int kind, int index) throws IOException {
		return IApplication.getInstance().getAssets().open("resource/" + kind + "_" + index + ".txt");
	}
}
