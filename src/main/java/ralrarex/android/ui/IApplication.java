/*
 * Base activity for the game. It exposes a static current instance, which is null until
 * setInstance, and a handler on the UI thread, and it runs the subclass's runMainLoop on a
 * separate thread that onCreate starts. onResume and onPause set the active flag and resume or
 * suspend SoundPlayer; on pause, onSuspend runs before sound is suspended.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ralrarex.android.host.GameHost;

/**
 * IApplication: ゲームのアクティビティ。メインループを専用のスレッドで動かす。
 */
public abstract class IApplication extends Activity {
	private static IApplication instance;

	/** UIスレッドのハンドラ */
	protected final Handler handler = new Handler(Looper.getMainLooper());

	private boolean active;

	private Thread mainLoop;

	public static void setInstance(IApplication application) {
		instance = application;
	}

	public static IApplication getInstance() {
		return instance;
	}

	public final boolean isActive() {
		return this.active;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The loop blocks on dialogs, so it never runs on the UI thread; it is started once.
		if(this.mainLoop == null) {
			this.mainLoop = new Thread(new Runnable() {
				@Override
				public void run() {
					runMainLoop();
				}
			}, "MainLoop");
			this.mainLoop.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.active = true;
		SoundPlayer.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.active = false;
		onSuspend();
		SoundPlayer.getInstance().suspend();
	}

	/**
	 * アプリを終了する。
	 */
	public final void terminate() {
		// finish belongs on the UI thread; posting it lets the main loop end the activity.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	public abstract GameHost getHost();

	protected abstract void runMainLoop();

	public abstract void onSuspend();
}
