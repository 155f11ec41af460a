/*
 * Runs SafetyNetAttester.attest against a local GamePortal HTTPS server loaded with the pid states
 * from stubs/portal/pids.properties, and checks the result code each case gives. With no portal
 * running, the enabled check fails to communicate. With the portal up, pid 1 is expected to get as
 * far as Play Services, which are absent under Robolectric; pid 2 is expected to succeed, and pid
 * 9 to give the pid-definition code.
 */
package ralrarex.android.plugin.safetynet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.FileReader;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import main.Main;
import portal.GamePortal;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetAttesterTest {
	/** Runs attest off the main thread, as its comment asks, while the main looper is idled. */
	private static int attest(SafetyNetAttester attester, int pid) throws Exception {
		final Activity activity = Robolectric.buildActivity(Main.class).setup().get();
		FutureTask<Integer> task = new FutureTask<>(() -> attester.attest(activity, 240, pid));
		new Thread(task).start();
		// While the worker thread waits, this loop keeps idling the main looper, because anything
		// attest posts to the main thread runs only when the looper is idled here. task.get then
		// returns the code or rethrows the worker's exception.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get();
	}

	private static GamePortal startPortal() throws Exception {
		Properties pids = new Properties();
		try (FileReader reader = new FileReader("stubs/portal/pids.properties")) {
			pids.load(reader);
		}
		GamePortal portal = new GamePortal(pids);
		portal.start("target/portal.p12", "portal1".toCharArray());
		return portal;
	}

	@Test
	public void enabledPidReachesPlayServicesWhichAreMissingHere() throws Exception {
		GamePortal portal = startPortal();
		try {
			assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION, attest(new SafetyNetAttester(), 1));
		} finally {
			portal.stop();
		}
	}

	@Test
	public void portalAnswersDecideWithoutPlayServices() throws Exception {
		assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION, attest(new SafetyNetAttester(), 1));
		GamePortal portal = startPortal();
		try {
			assertEquals(SafetyNetAttester.RESULT_CODE_SUCCESS, attest(new SafetyNetAttester(), 2));
			assertEquals(SafetyNetAttester.RESULT_CODE_PID_DEFINITION, attest(new SafetyNetAttester(), 9));
		} finally {
			portal.stop();
		}
	}
}
