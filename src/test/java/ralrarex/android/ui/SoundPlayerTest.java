/*
 * Tests SoundSlot and SoundPlayer on Robolectric's shadow MediaPlayer, inside a game Main started
 * through GameTestHost. Each slot's player is recorded in creation order, so players.get(n) is the
 * nth player made in that test, and media durations come from a provider keyed on that count. The
 * tests cover muting of a channel by the current sound until the script finishes, per-channel
 * volume and mute, the four-slot limit with priorities, and how suspend, resume and activity pause
 * and resume stop and replay slots.
 */
package ralrarex.android.ui;

import static net.pelratra.android.apart_en.GameTestHost.closeDialog;
import static net.pelratra.android.apart_en.GameTestHost.start;
import static net.pelratra.android.apart_en.GameTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelratra.android.apart_en.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	/** Each MediaPlayer that the slots create, in order. */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void decodeTheFirstSoundAs100MsAndOthersAs60s() {
		// The duration is 100 ms when exactly one player has been recorded at the moment the
		// provider is asked, and 60 s otherwise.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(players.size() == 1 ? 100 : 60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static SoundSlot play(int channel) {
		return play(channel, 0);
	}

	private static SoundSlot play(int channel, int priority) {
		SoundSlot slot = new SoundSlot("tone.wav", channel, priority);
		slot.start();
		return slot;
	}

	@Test
	public void soundMutesChannel0UntilItEndsAnd20PassesLater() throws Exception {
		// Texts 0 and 1, then 20 events with no text: 21 passes of the loop after the sound ends.
		int[] events = new int[22];
		events[1] = 1;
		Arrays.fill(events, 2, events.length, 99);
		Main main = start(events).get();
		SoundSlot sound = play(0);
		SoundSlot other = play(0);
		play(1);
		Main.setSound(sound);
		assertEquals(0f, players.get(1).getLeftVolume(), 0f);
		assertEquals(127 / 255f, players.get(2).getLeftVolume(), 0f);
		closeDialog();
		// Advancing the clock by 100 ms lets the 100 ms sound reach its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(SoundSlot.STATE_ENDED, sound.getState());
		closeDialog();
		// This blocks until the activity finishes after the remaining event passes. By then the
		// current sound is expected to be cleared and channel 0 back at full volume.
		waitFor(main::isFinishing);
		assertNull(Main.currentSound);
		assertEquals(1f, players.get(1).getLeftVolume(), 0f);
	}

	@Test
	public void volumeAndMuteReachRegisteredSlotsOfTheirChannel() throws Exception {
		start(0);
		SoundPlayer soundPlayer = SoundPlayer.getInstance();
		SoundSlot first = play(0, 1);
		play(1, 1);
		// On a scale of 255, 51 gives the expected left volume of 0.2 on channel 1; channel 0,
		// being muted, is expected at 0.
		soundPlayer.setVolume(1, 51);
		soundPlayer.setMuted(0, true);
		assertEquals(0f, players.get(0).getLeftVolume(), 0f);
		assertEquals(0.2f, players.get(1).getLeftVolume(), 1e-6f);
		// All four slots taken: a sound of lower priority does not play, one of the same takes
		// the first slot, and the sound it replaced stays stopped after a pause.
		play(1, 2);
		play(1, 2);
		// This sound is expected to stay stopped without creating a player, so the player count
		// remains four.
		assertEquals(SoundSlot.STATE_STOPPED, play(0, 0).getState());
		assertEquals(4, players.size());
		assertEquals(SoundSlot.STATE_PLAYING, play(0, 1).getState());
		assertEquals(SoundSlot.STATE_STOPPED, first.getState());
		soundPlayer.suspend();
		soundPlayer.resume();
		assertEquals(SoundSlot.STATE_STOPPED, first.getState());
	}

	@Test
	public void pausedAppStopsSoundsAndResumedAppReplaysThem() throws Exception {
		ActivityController<Main> controller = start(0);
		SoundSlot slot = play(0);
		// Pausing the activity is expected to stop the slot and release its player (END). A plain
		// SoundPlayer.resume while paused creates no new player.
		controller.pause();
		assertEquals(SoundSlot.STATE_STOPPED, slot.getState());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		SoundPlayer.getInstance().setVolume(0, 51);
		SoundPlayer.getInstance().resume();
		assertEquals(1, players.size());
		// Resuming the activity is expected to replay the slot on a new player (index 1), carrying
		// the volume that was set while paused.
		controller.resume();
		assertEquals(SoundSlot.STATE_PLAYING, slot.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(0.2f, players.get(1).getLeftVolume(), 1e-6f);
	}
}
