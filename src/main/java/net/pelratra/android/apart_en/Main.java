/*
 * Starts the game and runs it until its event queue is empty. The constructor hands this object to
 * setInstance. runMainLoop sets up the display, screen manager and event queue, loads soft-key and
 * text tables from a tab-separated resource, then takes events off the queue one at a time. While
 * a sound set through setSound is playing, channel 0 stays at volume 0. An uncaught error shows a
 * dialog and, when play data exists, also writes the error and the queue's remaining entries into
 * the save data.
 */
package net.pelratra.android.apart_en;

import android.os.Bundle;

import display.DisplayManager;
import event.EventQueue;
import game.GameState;
import ralrarex.android.host.GameHost;
import ralrarex.android.io.FileOpener;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.ScriptException;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SoundSlot;
import ralrarex.android.util.ResourceFile;
import ralrarex.android.util.StringTable;
import ralrarex.android.util.StringUtil;

/**
 * Main: 起動処理を行います。
 */
public class Main extends IApplication
{
	/**
	 * The slot last given to setSound; while it is non-null, channel 0 is held at volume 0.
	 */
	public static SoundSlot currentSound;

	/**
	 * Countdown that the run loop decrements on each pass after the current sound has ended or
	 * stopped; setSound resets it.
	 */
	public static int idleFrames;

	@Override
	public final void onSuspend() {
		EventQueue.getInstance().pause();
	}

	/**
	 * コンストラクタ
	 */
	public Main() {
		super();
		setInstance(this);
	}

	/**
	 * 鳴らす音を設定し、チャンネル0の音量を切り替える。
	 *
	 * @param soundSlot 設定する音
	 */
	public static void setSound(SoundSlot soundSlot) {
		GameState gameState  = GameState.getInstance();
		SoundPlayer soundPlayer = SoundPlayer.getInstance();
		currentSound = soundSlot;
		// The number of loop passes, after the sound has ended or stopped, before channel 0 is
		// restored.
		idleFrames = 20;
		if(Main.currentSound == null) {
			// Restores channel 0 from option 3 times 51; for example, option value 2 gives volume
			// 102.
			soundPlayer.setVolume(0, gameState.saveData.options[3] *  51);
		}
		else {
			soundPlayer.setVolume(0, 0);
		}
	}

	@Override
	protected final void runMainLoop()
	{
		/* 初期化処理 */
		GameState gameState  = GameState.getInstance();
		DisplayManager.initialize();
		DisplayManager.clear();
		final ScreenManager screenManager  = ScreenManager.getInstance();
		final EventQueue    eventQueue     = EventQueue.getInstance();
		screenManager.attach(this);
		// Setup must come before the loop, which runs only while the queue has entries.
		eventQueue.setup(gameState.eventData);

		ResourceFile resourceFile  = null;
		try {
			// One resource file serves both tables and is closed in finally. Any load error is
			// only printed, so the game still runs, with any table that failed to load left unset.
			resourceFile = new ResourceFile(FileOpener.open(1, 0));
			String [] tsv;
			tsv = StringUtil.readLines(resourceFile, "softkey.txt");
			// readLines may return null, and the table is then left as it was; each line is split
			// on tabs into columns.
			if(tsv != null) {
				String [][] array = new String[tsv.length][];
				for(int i = 0; i < array.length; i++) {
					array[i] = StringUtil.split(tsv[i], "\t", false, false);
				}
				StringTable.setSoftKeys(array);
			}
			tsv = StringUtil.readLines(resourceFile, "text.txt");
			if(tsv != null) {
				String [][] array = new String[tsv.length][];
				for(int i = 0; i < array.length; i++) {
					// Literal backslash-n pairs in text.txt become real line breaks before
					// splitting, so one cell can span several lines.
					tsv[i]   = StringUtil.replace(tsv[i], "\\n", "\n");
					array[i] = StringUtil.split(tsv[i], "\t", false, false);
				}
				StringTable.setTexts(array);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(resourceFile != null) { resourceFile.close(); }
		}

		/* 実行ループ */
		try {
			// Each event is removed before it runs, so one that throws ScriptException is dropped,
			// not retried.
			while(eventQueue.getCount() > 0) {
				try {
					int eventID = eventQueue.peekEvent();
					eventQueue.removeEvent();
					eventQueue.runEvent(eventID);
				} catch (ScriptException e) {}
				// 設定された音が止まってから一定回数後に音量を戻す。
				if(Main.currentSound != null) {
					if(  currentSound.getState() == SoundSlot.STATE_ENDED || currentSound.getState() == SoundSlot.STATE_STOPPED  ) {
						// The test uses the value before the decrement. Starting from 20, the
						// checks see 20, 19 … 0, so the volume comes back on the 21st pass after
						// the sound stops.
						if(idleFrames-- <= 0) {				
							setSound(null);
						}
					}
				}
			}
		} catch (Throwable exception) {
			// Without play data, only the dialog is shown.
			if(gameState.playData == null) {
				// ｴﾗｰ表示
				MessageDialog messageDialog = new MessageDialog(0, "ｴﾗｰ");
				messageDialog.setMessage("エラーが発生しました");
				messageDialog.show();
				// The exception text goes to debugMessage only when bit 0x800 of the screen
				// manager flags is set.
				if((screenManager.getFlags() & 0x800) != 0) {
					gameState.debugMessage("ERR[" + exception.toString() + "]");			
				}
			}
			else {
				String result = "";
				for(int i = 0; i < eventQueue.getCount(); i++) {
					result += eventQueue.getEntry(i) + "\n";
				}
				gameState.saveData.texts[10] += exception.toString() + ":" + result;
				// Only the last 1024 characters are kept; for example, a 1100-character log
				// becomes substring(76).
				if(gameState.saveData.texts[10].length() > 1024) {
					gameState.saveData.texts[10] = gameState.saveData.texts[10].substring(gameState.saveData.texts[10].length() - 1024);
				}
				try {
					// A failed save is ignored so that the dialog is still shown.
					gameState.save();
				} catch (Exception e) {}
				// ｴﾗｰ表示
				MessageDialog messageDialog = new MessageDialog(0, "ｴﾗｰ");
				messageDialog.setMessage("エラーが発生しました。");
				messageDialog.show();
				if((screenManager.getFlags() & 0x800) != 0) {
					gameState.debugMessage("ERR[" + exception.toString() + "]");			
				}
			}
		}
		this.terminate();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public final GameHost getHost() {
		return EventQueue.getInstance();
	}
}
