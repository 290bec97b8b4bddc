package com.music.multimedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Bundle;

import com.music.multimedia.mediacontrol.MediaPlayerService;

/**
 * The launcher. It starts MediaPlayerService, so that playback outlives the screen.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate.
     */
    static MainActivity _instance;
    public static MainActivity getInstance() {
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        startService(new Intent(this, MediaPlayerService.class));
    }

    public static boolean isSDK50orGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Pauses playback the way a bound client does, through the session's transport controls.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void handlePause() {
        new MediaController(this, MediaPlayerService.getInstance().getMediaSessionToken())
                .getTransportControls().pause();
    }
}
