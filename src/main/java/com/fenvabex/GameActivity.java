package com.fenvabex;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvabex.view.CopyrightView;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the game: its view fills the activity, with the splash over it for its first seconds.
 */
public class GameActivity extends FragmentActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        CopyrightView copyrightView = new CopyrightView(this, mUnityPlayer);
        copyrightView.show();
        copyrightView.hide();
    }
}
