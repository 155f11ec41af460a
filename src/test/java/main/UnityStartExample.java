/*
 * Prints, rather than asserts, what starting Main produces: log lines sent to standard output, the
 * toast count and whether one fixed text was among the toasts, each notification channel's id and
 * name, and the log lines from one permission result and one activity result.
 */
package main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the Unity activity as Android does and prints what a user would see. */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
	@Test
	public void start() {
		// Routing ShadowLog to System.out makes the Log.info lines visible in the test output.
		ShadowLog.stream = System.out;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		System.out.println("toasts shown: " + ShadowToast.shownToastCount() + "; \"APKVISION.ORG\" among them: " + ShadowToast.showedToast("APKVISION.ORG"));
		for (NotificationChannel channel : ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels()) {
			System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
		}
		main.onRequestPermissionsResult(1, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {0});
		main.onActivityResult(12842219, -1, null);
	}
}
