/*
 * Holds one 240×320 ARGB bitmap that ScreenManager shows as the game screen, created on the first
 * initialize call; initialize must run before clear, which paints it black.
 */
package display;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * DisplayManager: ゲーム画面の描画面。
 */
public final class DisplayManager {
	private static final int WIDTH = 240;

	private static final int HEIGHT = 320;

	private static Bitmap surface;

	/**
	 * 描画面を作る。
	 */
	public static void initialize() {
		if(surface == null) {
			surface = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * 描画面を黒で塗りつぶす。
	 */
	public static void clear() {
		surface.eraseColor(Color.BLACK);
	}

	public static Bitmap getSurface() {
		return surface;
	}
}
