/*
 * One bundled sound with a channel and a priority. start asks SoundPlayer for a free slot and, if
 * there is one, attaches, registers and hands the slot to SoundPlayer, while play builds a new
 * MediaPlayer from the asset each time. When playback reaches the end, the slot releases itself
 * and reports STATE_ENDED; stop and failed plays report STATE_STOPPED. state is volatile, so a
 * change made in the completion callback is visible to any thread polling getState.
 */
package ralrarex.android.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import ralrarex.android.util.ObjectList;

/**
 * SoundSlot: アプリに同梱された音を一つ、チャンネルと優先度を付けて鳴らす。
 */
public class SoundSlot implements MediaPlayer.OnCompletionListener {
	/** 止まっている (or never started) */
	public static final int STATE_STOPPED = 0;

	public static final int STATE_PLAYING = 2;

	/** 最後まで鳴った */
	public static final int STATE_ENDED = 3;

	/** Slots that have played and not been released; SoundPlayer.suspend stops them. */
	public static final ObjectList activeSlots = new ObjectList();

	public final int channel;

	public final int priority;

	private final String fileName;

	private MediaPlayer mediaPlayer;

	private volatile int state = STATE_STOPPED;

	/**
	 * @param fileName assets内のファイル
	 * @param channel 0 or 1
	 */
	public SoundSlot(String fileName, int channel, int priority) {
		this.fileName = fileName;
		this.channel = channel;
		this.priority = priority;
	}

	/**
	 * 空いているスロットに割り当てて鳴らす。空きが無ければ鳴らさない。
	 */
	public final void start() {
		SoundPlayer soundPlayer = SoundPlayer.getInstance();
		int idx = soundPlayer.findFreeSlot(this.priority);
		// A negative index means no slot is free; the sound is then neither registered nor played.
		if(idx < 0) { return; }
		soundPlayer.attachSlot(idx, this);
		soundPlayer.register(this);
		soundPlayer.applyState(this);
	}

	/**
	 * スロットと登録を解放する。
	 */
	public final void release() {
		SoundPlayer soundPlayer = SoundPlayer.getInstance();
		soundPlayer.detach(this);
		soundPlayer.unregister(this);
		activeSlots.remove(this);
	}

	/**
	 * 最初から鳴らす。
	 * @param volume 0-255
	 */
	public void play(int volume, boolean muted) {
		// Releases any earlier player, so replaying starts from the beginning and never keeps two
		// players.
		stop();
		try {
			AssetFileDescriptor afd = IApplication.getInstance().getAssets().openFd(this.fileName);
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The player needs the descriptor only while setDataSource runs, so the asset
			// descriptor can be closed right after.
			afd.close();
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.prepare();
			applyVolume(volume, muted);
			this.mediaPlayer.start();
			this.state = STATE_PLAYING;
			if(activeSlots.contains(this) == false) { activeSlots.add(this); }
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing asset or unreadable data, drops the half-built player
			// and leaves STATE_STOPPED.
			stop();
		}
	}

	/**
	 * 音量を適用する。
	 * @param volume 0-255
	 */
	public void applyVolume(int volume, boolean muted) {
		if(this.mediaPlayer != null) {
			// Maps 0-255 onto 0.0-1.0 for both sides: 255 gives 1.0, 128 gives about 0.50, and
			// muted gives 0.
			float level = muted ? 0f : volume / 255f;
			this.mediaPlayer.setVolume(level, level);
		}
	}

	public void stop() {
		if(this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		this.state = STATE_STOPPED;
	}

	public int getState() {
		return this.state;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		release();
		this.state = STATE_ENDED;
	}
}
