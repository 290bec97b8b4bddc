package com.music.multimedia.mediacontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.music.multimedia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private static final Uri STREAM = Uri.parse("https://media.test/song.mp3");
    private MediaSessionHost host;
    private MainActivity activity;
    private ServiceController<MediaPlayerService> serviceController;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        host = MediaSessionHost.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, STREAM), new ShadowMediaPlayer.MediaInfo(60000, 100));
        Intent started = shadowOf(activity).getNextStartedService();
        serviceController = Robolectric.buildService(MediaPlayerService.class, started).create();
        service = serviceController.get();
    }

    private MediaController.TransportControls controls() {
        return new MediaController(activity, service.getMediaSessionToken()).getTransportControls();
    }

    @Test
    public void playFromUri() {
        assertEquals(PlaybackState.STATE_NONE, host.playbackState.getState());
        controls().playFromUri(STREAM, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.STATE_CONNECTING, host.playbackState.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PlaybackState.STATE_PLAYING, host.playbackState.getState());
    }
}
