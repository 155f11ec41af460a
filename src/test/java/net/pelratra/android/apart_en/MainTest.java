/*
 * Robolectric tests of whole game runs through GameTestHost, which clears the singletons and seeds
 * the event queue before each start. They check that queued texts appear as dialogs in order and
 * that an event without a text row is skipped, that pausing saves only the events still queued,
 * and how an error raised by the current sound is reported with and without a save.
 */
package net.pelratra.android.apart_en;

import static net.pelratra.android.apart_en.GameTestHost.closeDialog;
import static net.pelratra.android.apart_en.GameTestHost.reset;
import static net.pelratra.android.apart_en.GameTestHost.start;
import static net.pelratra.android.apart_en.GameTestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import event.EventQueue;
import game.GameState;
import ralrarex.android.ui.SoundSlot;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void startShowsTheQueuedTextsAndFinishes() throws Exception {
		Main main = start(0, 7, 1).get();
		assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		assertEquals("Welcome|Welcome home.\nYour new apartment is ready.", closeDialog());
		// Event 7 has no text row and is skipped.
		assertEquals("Moving in|The boxes are still packed.", closeDialog());
		waitFor(main::isFinishing);
	}

	@Test
	public void pauseSavesTheQueueLeft() throws Exception {
		ActivityController<Main> controller = start(0, 1, 2);
		closeDialog();
		// The loop has taken event 1 and shows it.
		waitFor(() -> EventQueue.getInstance().getCount() == 1);
		controller.pause();
		// Clearing the singletons makes GameState read the file again, so the asserts see what
		// pause wrote.
		reset();
		assertArrayEquals(new int[] {2}, GameState.getInstance().eventData);
		assertNotNull(GameState.getInstance().playData);
	}

	/**
	 * Set as Main.currentSound so that a later state query throws IllegalStateException.
	 */
	private static final SoundSlot BROKEN = new SoundSlot("tone.wav", 0, 0) {
		@Override
		public int getState() {
			throw new IllegalStateException("broken");
		}
	};

	@Test
	public void errorWithoutPlayDataOnlyShowsTheDialog() throws Exception {
		Main main = start(0, 1).get();
		Main.currentSound = BROKEN;
		closeDialog();
		assertEquals("ｴﾗｰ|エラーが発生しました", closeDialog());
		waitFor(main::isFinishing);
		// Without a saved game, the error only shows its dialog: nothing is saved and no toast
		// appears.
		assertNull(GameState.getInstance().playData);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void errorWithPlayDataIsLoggedAndSaved() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ActivityController<Main> controller = start(0, 1, 2);
		GameState gameState = GameState.getInstance();
		// A log of 1100 characters must be cut: after the error, texts[10] holds exactly 1024
		// characters ending with the new entry, so the oldest characters are dropped.
		gameState.saveData.texts[10] = "x".repeat(1100);
		gameState.save();
		Main.currentSound = BROKEN;
		closeDialog();
		assertEquals("ｴﾗｰ|エラーが発生しました。", closeDialog());
		waitFor(controller.get()::isFinishing);
		assertEquals("ERR[java.lang.IllegalStateException: broken]", ShadowToast.getTextOfLatestToast());
		reset();
		String log = GameState.getInstance().saveData.texts[10];
		assertEquals(1024, log.length());
		assertTrue(log.endsWith("xjava.lang.IllegalStateException: broken:1\n2\n"));
	}
}
