/*
 * Checks how FCMMessageService turns FCM data messages into notifications or into hand-offs to
 * Tapjoy, and how NotificationContents parses the @-parameters that follow a message text. Each
 * test gets a fresh service, builds a RemoteMessage from key/value pairs and reads the posted
 * notifications back by id through the shadow notification manager. Plain messages are expected
 * under id 1000 unless the text names another id. System messages and messages without a "message"
 * key are expected to reach Tapjoy only. A new token is expected both in a file under the
 * activity's files dir and in Tapjoy.
 */
package ralrarex.android.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import main.Main;

@RunWith(RobolectricTestRunner.class)
public class FCMMessageServiceTest {
	private FCMMessageService service;

	private ShadowNotificationManager notifications;

	@Before
	public void createService() {
		// This static field is shared across tests, so it is cleared here; otherwise a value left
		// by an earlier test could satisfy or break the assertNull checks.
		Tapjoy.remoteNotification = null;
		service = Robolectric.buildService(FCMMessageService.class).create().get();
		notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Arguments must come as key, value pairs. With an odd count the last key reads past the end
	 * of the array and throws.
	 */
	private void receive(String... keysAndValues) {
		RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			builder.addData(keysAndValues[i], keysAndValues[i + 1]);
		}
		service.onMessageReceived(builder.build());
	}

	@Test
	public void messageIsPostedAndOpensMain() {
		receive("message", "Hello", "title", "News", "sound", "true");
		Notification notification = notifications.getNotification(1000);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		// A "sound" value of "true" is expected to switch on all three defaults; with "false", as
		// in the next test, defaults stay 0.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
		assertEquals(2, notification.priority);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(Tapjoy.remoteNotification);
	}

	@Test
	public void givenIdAndPayloadAreKept() {
		// The "@id 7" suffix is expected to move the notification to id 7 and to be cut from the
		// shown text, leaving "Hi".
		receive("message", "Hi @id 7");
		assertEquals("Hi", notifications.getNotification(7).extras.getString(Notification.EXTRA_TEXT));
		receive("message", "Hi", "payload", "{\"k\":1}", "sound", "false");
		Notification notification = notifications.getNotification(1000);
		// The payload is expected to be appended straight after the text, with no separator.
		assertEquals("Hi{\"k\":1}", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, notification.defaults);
	}

	@Test
	public void systemMessagesAndDataOnlyGoToTapjoy() {
		receive("message", "Hello @system on");
		assertEquals("Hello @system on", Tapjoy.remoteNotification.get("message"));
		receive("campaign", "5");
		assertEquals("5", Tapjoy.remoteNotification.get("campaign"));
		assertEquals(0, notifications.size());
		Tapjoy.remoteNotification = null;
		// A null message is expected to be ignored rather than forwarded.
		service.onMessageReceived(null);
		assertNull(Tapjoy.remoteNotification);
	}

	@Test
	public void newTokenIsStoredAndHandedToTapjoy() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		service.onNewToken("abc");
		assertEquals("abc", new String(Files.readAllBytes(new File(main.getFilesDir(), "_registration_id").toPath())));
		assertEquals("abc", Tapjoy.deviceToken);
	}

	@Test
	public void contentsReadParametersAfterTheText() {
		Context context = RuntimeEnvironment.getApplication();
		// The text runs up to the first @-parameter. A repeated @title is expected to keep its
		// first value, "Big News", and parameters that are not given keep their defaults (System
		// "off", sound false).
		NotificationContents nc = new NotificationContents(context, "Line one @title Big News @title B @multiline on @level 1", null);
		assertEquals("Line one", nc.text);
		assertEquals("Big News", nc.title);
		assertTrue(nc.multiline);
		assertEquals(1, nc.level);
		assertEquals("off", nc.System);
		assertFalse(nc.sound);
		// An @ inside a word, as in a mail address, is not taken as a parameter; the title then
		// falls back to "apart".
		nc = new NotificationContents(context, "mail@example.com", null);
		assertEquals("mail@example.com", nc.text);
		assertEquals("apart", nc.title);
	}
}
