/*
 * Singleton that keeps volume and mute settings for two channels, a list of registered sound slots
 * and a table of four slots. Changing a channel's setting pushes it through applyVolume to every
 * registered slot on that channel, while applyState starts a slot with the current settings unless
 * silenced is set. suspend snapshots the registered slots and stops every active slot; resume
 * replays that snapshot once the keyguard is off and the application is active. The constructor
 * also registers the instance for ringer-mode broadcasts.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ralrarex.android.util.ObjectList;

/**
 * SoundPlayer: 各音の音量と消音設定を管理する。
 */
public class SoundPlayer extends BroadcastReceiver {
	/**
	 * Indexed by SoundSlot.channel, so a channel must be 0 or 1; both channels start at 127.
	 */
	private int[] volumes = new int[2];
	
	private boolean[] muted = new boolean[2];
	
	/**
	 * Registered slots; setVolume and setMuted walk this list, and suspend copies it.
	 */
	private ObjectList listeners = null;

	/**
	 * Slot table used by findFreeSlot, attachSlot and releaseSlot, where null marks a free entry.
	 */
	private SoundSlot[] slots;

	private boolean silenced = false;

	private static SoundPlayer instance = null;

	/**
	 * Makes suspend and resume pair up: repeat calls on either side do nothing.
	 */
	private boolean suspended;
	
	/**
	 * コンストラクタ
	 */
	private SoundPlayer() {
		super();
		listeners = new ObjectList();
		this.volumes[0] = 127;
		this.volumes[1] = 127;
		this.muted[0] = false;
		this.muted[1] = false;
		this.slots = new SoundSlot[4];
		IApplication ralrarexApplication = IApplication.getInstance();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// IApplication.getInstance must already return the application before the first
		// getInstance call here.
		ralrarexApplication.registerReceiver(this, intentFilter);
		this.silenced = false;
	}
	
	public static SoundPlayer getInstance() {
		if(instance == null) { instance = new SoundPlayer(); }
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	/**
	 * 鳴っている音を一時的に中止する。
	 */
	public final void suspend() {
		// A second suspend keeps the snapshot from the first one.
		if(this.suspended) { return; }
		this.suspended = true;
		this.pendingSlots = new SoundSlot[0];
		if(this.listeners != null) {
			this.pendingSlots = new SoundSlot[this.listeners.size];
			for(int i = 0; i < this.pendingSlots.length; i++) {
				this.pendingSlots[i] = (SoundSlot)this.listeners.elements[i];
			}
		}
		// Stops every slot in SoundSlot.activeSlots, not just the registered ones; a failure in
		// one slot is swallowed so that the rest still stop.
		for(int i = 0; i < SoundSlot.activeSlots.size; i++) {
			SoundSlot soundSlot=((SoundSlot)SoundSlot.activeSlots.elements[i]);
			try {
				soundSlot.stop();
			} catch (Exception e) {}
		}
	}
	
	/* 復帰時に鳴らす音 */
	private SoundSlot[] pendingSlots;
	
	/**
	 * 一時的に止めていた音を復帰する。
	 */
	public final void resume() {
		IApplication ralrarexApplication = IApplication.getInstance();
		// While the screen is locked or the application is inactive, this returns with suspended
		// still true, so a later resume can still replay the sounds.
		if(((KeyguardManager)ralrarexApplication.getSystemService(IApplication.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) { return; }
		if(ralrarexApplication.isActive() == false) { return; }
		if(this.suspended == false) { return; }
		this.suspended = false;
		if(this.pendingSlots != null) {
			for(int i = 0; i < this.pendingSlots.length; i++) {
				SoundSlot soundSlot = this.pendingSlots[i];
				// Each snapshot slot plays with its own channel's volume and mute; the snapshot is
				// then dropped.
				soundSlot.play(this.volumes[soundSlot.channel], this.muted[soundSlot.channel]);
			}
			this.pendingSlots = null;
		}
	}
	
	/**
	 * スロットを登録する。
	 * @param soundSlot
	 */
	protected final void register(SoundSlot soundSlot) {
		// Duplicate registrations are ignored.
		if(this.listeners.contains(soundSlot) == false) { this.listeners.add(soundSlot); }
	}

	/**
	 * スロットの登録を解除する。
	 * @param soundSlot
	 */
	protected final void unregister(SoundSlot soundSlot) {
		this.listeners.remove(soundSlot);
	}

	/**
	 * 空いているスロットを探す。無ければ-1をリターンする。
	 * @param priority
	 */
	protected final int findFreeSlot(int priority) {
		// Returns the first null entry; for example, [a, null, b, null] gives 1.
		for(int i = 0; i < slots.length; i++) { if(this.slots[i] == null) { return i; } }
		// Runs only when all four slots are filled; returns the first slot of the lowest priority
		// not above the given one.
		for(int j = 0; j <= priority; j++) {
			for(int k = 0; k < slots.length; k++) {
				if(this.slots[k].priority == j) { return k; }
			}
		}
		return -1;
	}

	/**
	 * スロットを割り当てる。解放処理も行う。
	 * @param idx
	 * @param soundSlot
	 */
	protected final void attachSlot(int idx, SoundSlot soundSlot) {
		// Replacing a slot first releases the old one, which unregisters and stops it.
		if(this.slots[idx] != null) { this.releaseSlot(idx); }
		this.slots[idx] = soundSlot;
	}

	/**
	 * スロットを開放する。
	 * @param idx
	 */
	protected final void releaseSlot(int idx) {
		if(this.slots[idx] == null) { return; }
		try {
			SoundSlot oldSlot = this.slots[idx];
			// The entry is cleared and the slot unregistered before stop, so a throwing stop still
			// leaves the slot removed.
			this.slots[idx] = null;
			this.unregister(oldSlot);
			oldSlot.stop();
		} catch (Exception e) {}
	}

	/**
	 * 指定された音が割り当てられているスロットを開放する。
	 * @param soundSlot
	 */
	protected final void detach(SoundSlot soundSlot) {
		// Every entry is checked, so a slot held in two entries is released from both.
		for(int i = 0; i < this.slots.length; i++) {
			if(this.slots[i] == soundSlot) {
				this.releaseSlot(i);
			}
		}
	}

	/**
	 * 指定されたスロットに音量、消音設定を適用する。
	 * @param soundSlot
	 */
	public final void applyState(SoundSlot soundSlot) {
		if(this.silenced == false) {
			soundSlot.play(this.volumes[soundSlot.channel], this.muted[soundSlot.channel]);
		}
	}
	
	/**
	 * 音量を設定し現在登録されている該当の音へ再設定する。
	 * @param idx
	 * @param volume
	 */
	public final void setVolume(int idx, int volume) {
		// idx is not range-checked; the loop then pushes the new value to matching registered
		// slots.
		this.volumes[idx] = volume;
		for(int i = 0; i < this.listeners.size; i++) {
			SoundSlot soundSlot = (SoundSlot)this.listeners.elements[i];
			if(idx == soundSlot.channel) {
				soundSlot.applyVolume(this.volumes[idx], this.muted[idx]);
			}
		}
	}
	
	/**
	 * 消音モードを設定し現在登録されている該当の音へ再設定する。
	 * @param idx
	 * @param muted
	 */
	public final void setMuted(int idx, boolean muted) {
		this.muted[idx] = muted;
		for(int i = 0; i < this.listeners.size; i++) {
			SoundSlot soundSlot = (SoundSlot)this.listeners.elements[i];
			if(idx == soundSlot.channel) {
				soundSlot.applyVolume(this.volumes[idx], this.muted[idx]);
			}
		}
	}

	/**
	 * 音量、消音設定を全部の音へ適用する。
	 */
	public final void applyAll() {
		// Re-pushes the stored values, so each channel's slots receive applyVolume twice.
		this.setVolume(0, this.volumes[0]);
		this.setMuted(0, this.muted[0]);
		this.setVolume(1, this.volumes[1]);
		this.setMuted(1, this.muted[1]);
	}
}
