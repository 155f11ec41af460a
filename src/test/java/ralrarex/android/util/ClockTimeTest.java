/*
 * Tests ClockTime, a play-time counter with a repeating alarm, inside a started game. The first
 * test starts and restarts the counter, checks the 10 s alarm interval, stops it, then fires the
 * saved alarm by hand to see the receiver add time. The second test moves the private startTime 50
 * s back and expects the receiver to add nothing.
 */
package ralrarex.android.util;

import static net.pelratra.android.apart_en.GameTestHost.start;
import static net.pelratra.android.apart_en.GameTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ClockTimeTest {
	@Test
	public void clockAddsPlayTimeAndItsAlarmReachesTheReceiver() throws Exception {
		start(0);
		ClockTime.start(1000);
		// Polls until the elapsed count passes 50 ms beyond the starting 1000, which shows the
		// clock is advancing.
		waitFor(() -> ClockTime.getElapsed() > 1050);
		// A second start while running restarts the count from the new time.
		ClockTime.start(5000);
		waitFor(() -> ClockTime.getElapsed() > 5050);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(10000, alarm.getIntervalMs());
		ClockTime.stop();
		assertEquals(0, alarms.getScheduledAlarms().size());
		Thread.sleep(20);
		long stopped = ClockTime.getElapsed();
		Thread.sleep(50);
		assertEquals(stopped, ClockTime.getElapsed());
		// The alarm is cancelled, but its PendingIntent can still be sent. Idling the looper
		// delivers it, and the receiver is expected to add at least the 50 ms slept since stopped
		// was read.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ClockTime.getElapsed() >= stopped + 50);
	}

	@Test
	public void clockJumpOf50sIsNotAdded() throws Exception {
		start(0);
		ClockTime.start(1000);
		ClockTime.stop();
		Field startTime = ClockTime.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		// Reflection sets the private start time 50 s in the past to imitate a clock jump.
		startTime.setLong(ClockTime.getInstance(), System.currentTimeMillis() - 50000);
		long before = ClockTime.getElapsed();
		new ClockTime.ClockReceiver().onReceive(RuntimeEnvironment.getApplication(), null);
		assertEquals(before, ClockTime.getElapsed());
	}
}
