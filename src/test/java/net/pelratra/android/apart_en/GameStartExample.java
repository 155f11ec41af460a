/*
 * Plays a whole run under Robolectric: starts Main, then loops, waiting for either the activity to
 * finish or an alert to be visible, printing the alert's title and message and pressing OK.
 * Pressing OK and idling the main looper runs the dismissal callbacks, so whatever waits on the
 * dialog can move on to the next one.
 */
package net.pelratra.android.apart_en;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does, prints each dialog and closes it as the player would. */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		while (true) {
			// The latest alert may be one already closed, so isShowing tells a new dialog from the
			// previous one.
			GameTestHost.waitFor(() -> main.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			if (main.isFinishing()) break;
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("dialog: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage() + " [OK]");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("the game has finished");
	}
}
