package net.pelratra.android.apart_en;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import event.EventQueue;
import game.GameState;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.ClockTime;

/** Starts the game as Android does and plays the player's part: closing its dialogs. */
public final class GameTestHost {
	/** The singletons live as long as the app; each test starts a new app. */
	public static void reset() throws Exception {
		for (Class<?> type : new Class<?>[] {GameState.class, EventQueue.class, ScreenManager.class, SoundPlayer.class, ClockTime.class}) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		Main.currentSound = null;
	}

	/** Starts Main with these events queued (the saved queue of an earlier run). */
	public static ActivityController<Main> start(int... events) throws Exception {
		reset();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
		GameState.getInstance().eventData = events;
		return controller.setup();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the next dialog, closes it and returns its title and message. */
	public static String closeDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return text;
	}
}
