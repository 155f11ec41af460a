/*
 * Thrown by EventQueue.runEvent when an event has no text row.
 */
package ralrarex.android.ui;

/**
 * ScriptException: イベントの実行に失敗した。
 */
public class ScriptException extends Exception {
	public ScriptException(String message) {
		super(message);
	}
}
