/*
 * Makes DisplayManager's bitmap the activity's whole content by posting an ImageView to the UI
 * thread, and records in its flags whether the build is debuggable. The surface is read only when
 * the post runs, so DisplayManager.initialize must have run by then.
 */
package ralrarex.android.ui;

import android.content.pm.ApplicationInfo;
import android.widget.ImageView;

import display.DisplayManager;

/**
 * ScreenManager: ゲーム画面をアクティビティに表示する。
 */
public final class ScreenManager {
	/** Debug screen: errors are shown with their message. Set in debuggable builds. */
	private static final int FLAG_DEBUG = 0x800;

	private static ScreenManager instance;

	private int flags;

	public static synchronized ScreenManager getInstance() {
		if(instance == null) { instance = new ScreenManager(); }
		return instance;
	}

	/**
	 * DisplayManagerの描画面をアクティビティの画面にする。
	 */
	public final void attach(final IApplication application) {
		if((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			this.flags |= FLAG_DEBUG;
		}
		application.handler.post(new Runnable() {
			@Override
			public void run() {
				ImageView view = new ImageView(application);
				view.setImageBitmap(DisplayManager.getSurface());
				application.setContentView(view);
			}
		});
	}

	public final int getFlags() {
		return this.flags;
	}
}
