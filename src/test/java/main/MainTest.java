/*
 * Robolectric tests that start the activity Main and check its side effects through shadows: two
 * toasts at start, UnityPlayer.currentActivity pointing at it, a single plug-in notification
 * channel after two starts, and permission and activity results reaching Utility's log lines. Log
 * lines must match whole, so each expected text equals the entry exactly.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ralrarex.android.plugin.Utility;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Searches only the entries under the tag that Log.info writes, and compares whole messages.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ralrarex")) {
			if (item.msg.equals(text)) return true;
		}
		return false;
	}

	@Test
	public void startShowsToastsAndCreatesTheChannelOnce() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("APKVISION.ORG"));
		assertSame(main, UnityPlayer.currentActivity);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel(Utility.CHANNEL_ID));
		// A second start in the same test must find the existing channel and not add another.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(1, manager.getNotificationChannels().size());
	}

	@Test
	public void permissionResultsReachThePlugin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
		assertTrue(logged("[onRequestPermissionsResult] requestCode:7 permissions:[android.permission.CAMERA] grantResults:[0]"));
	}

	@Test
	public void activityResultsReachThePluginAndOneCodeIsLogged() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onActivityResult(5, -1, null);
		assertTrue(logged("[onActivityResult] requestCode:5 resultCode:-1 data:null"));
		// An ordinary code logs only the full line; the test expects the extra bare "requestCode:"
		// line just for 12842219.
		assertFalse(logged("requestCode:5"));
		main.onActivityResult(12842219, 0, null);
		assertTrue(logged("requestCode:12842219"));
		assertTrue(logged("[onActivityResult] requestCode:12842219 resultCode:0 data:null"));
	}
}
