// Stand-in for the Unity engine's player, which is not rebuilt here: it logs each message sent to
// the engine (tag "Unity") so that a run shows what reached it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {
	public UnityPlayer(Context context) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
