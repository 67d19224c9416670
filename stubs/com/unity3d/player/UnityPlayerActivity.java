// Stand-in for Unity's player activity (the Unity engine is not on these machines):
// an Activity that creates the player in onCreate, as Unity's own activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike Unity's activity, this one forwards no pause or resume to the player.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
