/*
 * Shows a title and message in an alert with one OK button that cannot be cancelled, and blocks
 * the calling thread until the alert is dismissed, using a one-count latch that the dismiss
 * listener releases. The alert is built on the UI thread through IApplication's handler, so show
 * must not be called from that thread: the posted task would never run and the latch would never
 * open. An interrupt ends the wait early.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * MessageDialog: メッセージを表示し、閉じられるまでメインループを待たせる。
 */
public class MessageDialog {
	private final String title;

	private String message;

	/**
	 * @param type 種別 (0: OK button only, the one kind the game shows)
	 * @param title タイトル
	 */
	public MessageDialog(int type, String title) {
		this.title = title;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * UIスレッドで表示し、閉じられるまで呼び出し元のスレッドを止める。
	 */
	public final void show() {
		final IApplication application = IApplication.getInstance();
		final CountDownLatch closed = new CountDownLatch(1);
		application.handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(application)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							closed.countDown();
						}
					})
					.show();
			}
		});
		try {
			closed.await();
		} catch (InterruptedException e) {}
	}
}
