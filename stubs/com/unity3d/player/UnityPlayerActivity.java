// Stand-in for the game engine's player activity (com.unity3d.player; the engine is not rebuilt):
// the screen the launch gate opens. It shows an empty view; the engine's scripts are not here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty view; the engine's activity hosts its player.
        setContentView(new FrameLayout(this));
    }
}
