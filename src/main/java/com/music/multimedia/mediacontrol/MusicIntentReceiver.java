/*
 * Turns system broadcasts into playback commands: audio becoming noisy pauses through
 * MainActivity, and when isSDK50orGreater is false, media key presses become service start intents
 * with the mediacontrol action strings.
 */
package com.music.multimedia.mediacontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.music.multimedia.MainActivity;

import unnamed.cs;

public class MusicIntentReceiver extends BroadcastReceiver {

    private static final String TAG = cs.makeLogTag(MusicIntentReceiver.class);

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Pause playback when the headphones are unplugged
            cs.d(TAG, "Headphones disconnected.");
            try {
                // Any exception, such as no MainActivity instance being available, is swallowed so
                // the broadcast ends quietly.
                MainActivity.getInstance().handlePause();
            } catch (Exception ex) {

            }
        } else if (! MainActivity.isSDK50orGreater() && intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) ){
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so one press sends one command instead of one each for
            // down and up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.PLAY"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.PAUSE"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.STOP"));
                        break;
                    // The headset hook and the play/pause key share one toggle action.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.TOGGLE_PLAYBACK"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.NEXT"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        ctx.startService(new Intent("com.music.multimedia.mediacontrol.action.PREVIOUS"));
                        break;
                }
            }
        }
    }
}
