// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project):
// only the member that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The running Unity activity, set by UnityPlayerActivity.onCreate. */
	public static Activity currentActivity;
}
