/*
 * Keeps one shared, ordered list of event numbers still to run, shows an event's text row as a
 * dialog that blocks until closed, and on pause copies the remaining numbers into GameState and
 * saves them so the next start resumes there. The list methods lock the instance, so the main loop
 * and the pausing UI thread see one list; peekEvent and removeEvent use the head and throw on an
 * empty list, so callers check getCount first.
 */
package event;

import java.util.ArrayList;

import game.GameState;
import ralrarex.android.host.GameHost;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScriptException;
import ralrarex.android.util.StringTable;

/**
 * EventQueue: 実行を待つイベント番号の列。
 */
public final class EventQueue implements GameHost {
	private static EventQueue instance;

	private final ArrayList<Integer> queue = new ArrayList<Integer>();

	public static synchronized EventQueue getInstance() {
		if(instance == null) { instance = new EventQueue(); }
		return instance;
	}

	/**
	 * イベント番号を並べ直す。
	 */
	public synchronized void setup(int[] eventData) {
		this.queue.clear();
		for(int eventID : eventData) { this.queue.add(eventID); }
	}

	public synchronized int getCount() {
		return this.queue.size();
	}

	public synchronized int peekEvent() {
		return this.queue.get(0);
	}

	public synchronized void removeEvent() {
		this.queue.remove(0);
	}

	public synchronized int getEntry(int i) {
		return this.queue.get(i);
	}

	/**
	 * イベントを実行する: row eventID of the text table, column 0 as the title and column 1 as the
	 * message, shown until the player closes it.
	 */
	public void runEvent(int eventID) throws ScriptException {
		String[] row = StringTable.getText(eventID);
		// A negative number, one past the table's end, or no loaded table all end up here instead
		// of showing a dialog.
		if(row == null) { throw new ScriptException("no text for event " + eventID); }
		MessageDialog messageDialog = new MessageDialog(0, row[0]);
		messageDialog.setMessage(row.length > 1 ? row[1] : "");
		messageDialog.show();
	}

	/**
	 * 中断: 残りのイベントを保存し、次の起動はそこから続ける。
	 */
	public void pause() {
		GameState gameState = GameState.getInstance();
		synchronized(this) {
			gameState.eventData = new int[this.queue.size()];
			for(int i = 0; i < gameState.eventData.length; i++) { gameState.eventData[i] = this.queue.get(i); }
		}
		try {
			gameState.save();
		} catch (Exception e) {
			// A failed save is only printed, and pause still returns normally.
			e.printStackTrace();
		}
	}
}
