// Stand-in for the Unity engine's activity: the engine is not rebuilt here. A plain Activity, so
// that DarkPlayerActivity, which extends it, can run on the Robolectric host.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which starts the engine and its player view.
 */
public class UnityPlayerActivity extends Activity {
}
