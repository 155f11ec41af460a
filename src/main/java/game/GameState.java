/*
 * Saves settings (SaveData) and the pending event numbers to one private app file as two
 * serialized objects, in that order. getInstance builds the single instance on first use and reads
 * the file then; if there is no file, the defaults stay: empty texts, volume option 5 and a queue
 * holding only event 0. playData stays null until a load or save succeeds, so it tells whether a
 * saved game exists.
 */
package game;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import ralrarex.android.ui.IApplication;

/**
 * GameState: 設定と進行を保存する。
 */
public final class GameState {
	private static final String FILE_NAME = "save.dat";

	public static final class SaveData implements Serializable {
		/** options[3]: 音量 0-5 */
		public int[] options = { 0, 0, 0, 5, 0, 0, 0, 0 };

		/** texts[10]: エラーの記録 */
		public String[] texts = new String[11];

		SaveData() {
			Arrays.fill(this.texts, "");
		}
	}

	private static GameState instance;

	public SaveData saveData = new SaveData();

	/** 起動時に並べるイベント (最初は0番) */
	public int[] eventData = { 0 };

	/** 保存されたゲーム; null until one exists. */
	public SaveData playData;

	public static synchronized GameState getInstance() {
		if(instance == null) {
			instance = new GameState();
			instance.load();
		}
		return instance;
	}

	private void load() {
		File file = IApplication.getInstance().getFileStreamPath(FILE_NAME);
		if(file.exists() == false) { return; }
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// Reads in the order save writes them; if the second read fails, saveData is
				// already replaced but playData stays null.
				this.saveData = (SaveData)in.readObject();
				this.eventData = (int[])in.readObject();
				this.playData = this.saveData;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アプリ専用領域に保存する。
	 */
	public synchronized void save() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(IApplication.getInstance().openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
		try {
			out.writeObject(this.saveData);
			out.writeObject(this.eventData);
		} finally {
			out.close();
		}
		// Reached only when writing and closing both succeed, since any IOException leaves before
		// this line.
		this.playData = this.saveData;
	}

	/**
	 * デバッグ用のメッセージを表示する。
	 */
	public void debugMessage(final String text) {
		final IApplication application = IApplication.getInstance();
		application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(application, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
