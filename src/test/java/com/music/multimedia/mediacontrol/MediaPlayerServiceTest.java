/*
 * Robolectric tests that drive MediaPlayerService through a real MediaController, with
 * MediaSessionHost installed so the controller's commands reach the session callback and every
 * published playback state, metadata and extras bundle can be read back. ShadowMediaPlayer serves
 * two URIs as 60-second media with a 100 ms preparation delay and makes a third throw, so tests
 * advance the paused main looper to finish preparation or reach the end of a track. Private
 * service fields are read by reflection, and some tests force Build.VERSION.SDK_INT to 19 or clear
 * MainActivity's instance, which the @After method partly undoes.
 */
package com.music.multimedia.mediacontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.music.multimedia.MainActivity;
import com.play.imusicyoutube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.bu;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private static final Uri STREAM = Uri.parse("https://media.test/song.mp3");
    private static final Uri STORED = Uri.parse("file:///sdcard/Music/song.mp3");
    /**
     * Registered in setUp to throw IOException when set as a data source, which drives the session
     * into STATE_ERROR.
     */
    private static final Uri UNREACHABLE = Uri.parse("https://unreachable.test/song.mp3");
    /**
     * Prefix of the intent actions the notification buttons and the media-button receiver use;
     * tests append PLAY, PAUSE, NEXT, PREVIOUS, STOP or TOGGLE_PLAYBACK.
     */
    private static final String ACTION = "com.music.multimedia.mediacontrol.action.";
    /**
     * Captured at class load, before any test overwrites the static field, so restoreSdk can put
     * back the real level.
     */
    private static final int SDK_INT = Build.VERSION.SDK_INT;

    private MediaSessionHost host;
    private MainActivity activity;
    private Intent started;
    private ServiceController<MediaPlayerService> serviceController;
    private MediaPlayerService service;
    /**
     * Filled only by pre50Context's startService override with each intent's action, in call
     * order.
     */
    private final List<String> serviceStarts = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Must precede building the activity, because the session the service creates when it is
        // created must already be served by host.
        host = MediaSessionHost.install(app);
        for (Uri uri : new Uri[] {STREAM, STORED}) {
            // MediaInfo(60000, 100) means a 60000 ms duration and a 100 ms preparation delay, so
            // idle(200) finishes preparing and idle(60000) from the start of playback reaches
            // completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, UNREACHABLE), new IOException("unreachable"));
        // setup() runs onCreate, whose startService call the shadow only records; the service is
        // then built from that intent and only created, so onStartCommand runs only through
        // command().
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started = shadowOf(activity).getNextStartedService();
        serviceController = Robolectric.buildService(MediaPlayerService.class, started).create();
        service = serviceController.get();
        // A device refuses a player call in a state that does not allow it.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field shared by every test in this class loader, so a forced 19
        // would leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK_INT);
    }

    private MediaController.TransportControls controls() {
        // A new controller per call over the service's token; host turns each command into the
        // matching callback method with this process's pid and uid.
        return new MediaController(activity, service.getMediaSessionToken()).getTransportControls();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running every task due within that time, such
        // as preparation finishing after 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int state() {
        return host.playbackState.getState();
    }

    private ShadowMediaPlayer player() {
        // Relies on the service keeping a MediaPlayer in a private field named mMediaPlayer;
        // renaming it breaks every test.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mMediaPlayer"));
    }

    private WifiManager.WifiLock wifiLock() {
        return ReflectionHelpers.getField(service, "mWifiLock");
    }

    private Notification notification() {
        // Null when the service has posted nothing under this id or has cancelled it.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(140913);
    }

    /**
     * Fills the four keys the service reads for playFromSearch: the media URI, the start position
     * in milliseconds, whether to load paused, and the Serializable item.
     */
    private static Bundle request(Uri uri, int position, boolean paused, bu item) {
        Bundle extras = new Bundle();
        extras.putParcelable("com.music.multimedia.mediacontrol.uri", uri);
        extras.putInt("com.music.multimedia.mediacontrol.position", position);
        extras.putBoolean("com.music.multimedia.mediacontrol.states", paused);
        extras.putSerializable("com.music.multimedia.mediacontrol.video_information", item);
        return extras;
    }

    private static bu item(boolean offline) {
        // Only the offline flag varies; the other fields are checked one by one against the
        // published metadata.
        return new bu("id7", "Song", "Pop", "Artist", "Author", "", offline);
    }

    private void playStream() {
        controls().playFromUri(STREAM, new Bundle());
        // 200 ms covers the 100 ms preparation delay, so the helper leaves STREAM playing from
        // position 0.
        idle(200);
        assertEquals(PlaybackState.STATE_PLAYING, state());
    }

    private void command(String action) {
        // Delivers the intent to onStartCommand as a notification button's PendingIntent would,
        // with start id 1.
        serviceController.withIntent(new Intent(action)).startCommand(0, 1);
        idle(0);
    }

    @Test
    public void launchStartsServiceWithSession() {
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        assertSame(activity, MainActivity.getInstance());
        assertSame(service, MediaPlayerService.getInstance());
        assertEquals(PlaybackState.STATE_NONE, state());
        // The published actions must include ACTION_PLAY_FROM_SEARCH, since that command is how
        // tests hand over a full request.
        assertTrue((host.playbackState.getActions() & PlaybackState.ACTION_PLAY_FROM_SEARCH) != 0);
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertFalse(wifiLock().isHeld());
    }

    @Test
    public void playFromUriStreamsThenPlays() {
        controls().playFromUri(STREAM, new Bundle());
        idle(0);
        // Still connecting after idle(0) because the 100 ms preparation delay has not elapsed; the
        // Wi-Fi lock is already held and metadata published, but no notification until playback
        // starts.
        assertEquals(PlaybackState.STATE_CONNECTING, state());
        assertTrue(wifiLock().isHeld());
        assertNotNull(host.metadata);
        assertNull(notification());
        idle(200);
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertTrue(player().isReallyPlaying());
        assertNotNull(notification());
        // The IOException for UNREACHABLE moves the session to STATE_ERROR, and the pause sent
        // right after does not replace it.
        controls().playFromUri(UNREACHABLE, new Bundle());
        controls().pause();
        idle(0);
        assertEquals(PlaybackState.STATE_ERROR, state());
    }

    @Test
    public void storedItemBuffersAndReleasesWifiLock() {
        // Two streaming requests in a row and then one stored item: the lock must end up released,
        // so the repeated request must leave no extra hold behind.
        controls().playFromSearch("", request(STREAM, 0, false, item(false)));
        controls().playFromSearch("", request(STREAM, 0, false, item(false)));
        idle(0);
        assertTrue(wifiLock().isHeld());
        controls().playFromSearch("", request(STORED, 0, false, item(true)));
        idle(0);
        // A stored item reports STATE_BUFFERING while preparing, where a stream reports
        // STATE_CONNECTING.
        assertEquals(PlaybackState.STATE_BUFFERING, state());
        assertFalse(wifiLock().isHeld());
    }

    @Test
    public void playFromSearchLoadsRequestAndSeeks() {
        // A query string without the request extras loads nothing, so the state stays STATE_NONE.
        controls().playFromSearch("Song", new Bundle());
        idle(0);
        assertEquals(PlaybackState.STATE_NONE, state());
        controls().playFromSearch("", request(STREAM, 30000, false, item(false)));
        idle(200);
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertEquals("id7", host.metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        assertEquals("Song", host.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Pop", host.metadata.getString(MediaMetadata.METADATA_KEY_GENRE));
        assertEquals("Artist", host.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Author", host.metadata.getString(MediaMetadata.METADATA_KEY_AUTHOR));
        // At least 30000, not equal, because the player has been running since the seek to the
        // requested position.
        assertTrue(service.getCurrentPosition() >= 30000);
        assertFalse(service.getStatePause());
    }

    @Test
    public void pausedRequestLoadsWithoutPlaying() {
        controls().playFromSearch("", request(STREAM, 30000, true, item(false)));
        idle(200);
        // With the paused flag set the item is prepared and seeked but not started, so the
        // position stays exactly 30000 and the middle notification button offers Play.
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertTrue(service.getStatePause());
        assertFalse(player().isReallyPlaying());
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("Play", notification().actions[1].title);
        controls().play();
        idle(0);
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void pauseAndResume() {
        playStream();
        controls().pause();
        idle(0);
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // Pausing swaps the middle button to Play and clears FLAG_ONGOING_EVENT so the
        // notification can be dismissed; resuming restores both.
        assertEquals("Play", notification().actions[1].title);
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        controls().play();
        idle(0);
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertTrue(player().isReallyPlaying());
        assertEquals("Pause", notification().actions[1].title);
        assertNotEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void playPauseAndCompletionActOnlyFromTheirStates() {
        // play() with nothing loaded leaves STATE_NONE, and pause() while still connecting is
        // ignored.
        controls().play();
        idle(0);
        assertEquals(PlaybackState.STATE_NONE, state());
        controls().playFromUri(STREAM, new Bundle());
        controls().pause();
        idle(0);
        assertEquals(PlaybackState.STATE_CONNECTING, state());
        idle(200);
        controls().pause();
        idle(0);
        // Completion while paused keeps STATE_PAUSED and publishes no extras, unlike completion
        // during playback in trackEndOrErrorSkipsToNext.
        player().invokeCompletionListener();
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertNull(host.extras);
    }

    @Test
    public void skipToNextAndPrevious() {
        playStream();
        controls().skipToNext();
        idle(0);
        assertEquals(PlaybackState.STATE_SKIPPING_TO_NEXT, state());
        // A user skip publishes is_user_action true, resets the player to IDLE and shows Play
        // until the next item plays.
        assertTrue(host.extras.getBoolean("com.music.multimedia.mediacontrol.is_user_action"));
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals("Play", notification().actions[1].title);
        playStream();
        controls().skipToPrevious();
        idle(0);
        assertEquals(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, state());
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
    }

    @Test
    public void stopRemovesNotification() {
        playStream();
        controls().stop();
        // The pause sent after stop must not move the session out of STATE_STOPPED; stopping also
        // releases the lock and cancels the notification.
        controls().pause();
        idle(0);
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertFalse(player().isReallyPlaying());
        assertFalse(wifiLock().isHeld());
        assertNull(notification());
    }

    @Test
    public void trackEndOrErrorSkipsToNext() {
        playStream();
        // 60000 ms of playback reaches the end of the 60-second track; completion skips to next
        // with is_user_action false, and the default of true makes a missing key fail.
        idle(60000);
        assertEquals(PlaybackState.STATE_SKIPPING_TO_NEXT, state());
        assertFalse(host.extras.getBoolean("com.music.multimedia.mediacontrol.is_user_action", true));
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        playStream();
        // A player error also skips to next, reported synchronously with no idle needed.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(PlaybackState.STATE_SKIPPING_TO_NEXT, state());
    }

    @Test
    public void notificationButtonsReachSession() {
        playStream();
        // Each action suffix reached through onStartCommand must produce the same state as the
        // matching transport command.
        command(ACTION + "PAUSE");
        assertEquals(PlaybackState.STATE_PAUSED, state());
        command(ACTION + "PLAY");
        assertEquals(PlaybackState.STATE_PLAYING, state());
        command(ACTION + "NEXT");
        assertEquals(PlaybackState.STATE_SKIPPING_TO_NEXT, state());
        command(ACTION + "PREVIOUS");
        assertEquals(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, state());
        command(ACTION + "STOP");
        assertNull(notification());
    }

    @Test
    public void unknownActionIsOnlyLogged() {
        playStream();
        // TOGGLE_PLAYBACK has no onStartCommand case, so playback continues and the first message
        // logged under this tag is the default-branch message.
        command(ACTION + "TOGGLE_PLAYBACK");
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertTrue(player().isReallyPlaying());
        assertEquals("onStartCommand default", ShadowLog.getLogsForTag("MediaPlayerService").get(0).msg);
    }

    @Test
    public void notificationShowsItemAndActions() {
        controls().playFromSearch("", request(STREAM, 0, false, item(false)));
        idle(200);
        Notification notification = notification();
        // Title and text come from the item's title and artist; the four actions must appear in
        // this order with these labels and ACTION intents, and tapping the body opens
        // MainActivity.
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        String[] labels = {"Previous", "Pause", "Next", "Close"};
        String[] actions = {"PREVIOUS", "PAUSE", "NEXT", "STOP"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], notification.actions[i].title);
            assertEquals(ACTION + actions[i], shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        playStream();
        // The noisy broadcast sent when headphones are unplugged must pause both the session state
        // and the player.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    private static Intent mediaButton(int action, int keyCode) {
        // Both the ACTION_DOWN and ACTION_UP cases are built here; the receiver acts on
        // ACTION_DOWN only, as receiverRules checks.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    /**
     * Records the services started through it, as a device below 5.0 allows with implicit intents.
     */
    private Context pre50Context() {
        // Returning null starts nothing, so the receiver's intents are only recorded in
        // serviceStarts.
        return new ContextWrapper(activity) {
            @Override
            public ComponentName startService(Intent service) {
                serviceStarts.add(service.getAction());
                return null;
            }
        };
    }

    @Test
    public void mediaButtonsBelow50StartService() {
        // At SDK 19 with MainActivity.getInstance() returning null, each key press must start the
        // service with one action; HEADSETHOOK and MEDIA_PLAY_PAUSE both map to TOGGLE_PLAYBACK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ReflectionHelpers.setStaticField(MainActivity.class, "_instance", null);
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        for (int key : keys) {
            new MusicIntentReceiver().onReceive(pre50Context(), mediaButton(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(Arrays.asList(ACTION + "PLAY", ACTION + "PAUSE", ACTION + "STOP", ACTION + "TOGGLE_PLAYBACK",
                ACTION + "TOGGLE_PLAYBACK", ACTION + "NEXT", ACTION + "PREVIOUS"), serviceStarts);
    }

    @Test
    public void receiverRules() {
        MusicIntentReceiver receiver = new MusicIntentReceiver();
        // At the test's own SDK level a press starts no service through the context, and at 19 an
        // ACTION_UP event starts none either.
        receiver.onReceive(pre50Context(), mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        receiver.onReceive(pre50Context(), mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(0, serviceStarts.size());
        ReflectionHelpers.setStaticField(MainActivity.class, "_instance", null);
        // A noisy broadcast with no MainActivity instance must complete without throwing.
        receiver.onReceive(activity, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Test
    public void boundClientGetsRunningService() {
        // onBind returns a LocalBinder whose getService is the running instance, so a bound client
        // reaches the same session token.
        MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        assertEquals(service.getMediaSessionToken(), binder.getService().getMediaSessionToken());
    }

    @Test
    public void below50ServiceSetsNothingUpAndIgnoresCommands() {
        // playbackState is cleared first so that a non-null value afterwards would show a session
        // was created at SDK 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        host.playbackState = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "_instance", null);
        ServiceController<MediaPlayerService> old = Robolectric.buildService(MediaPlayerService.class).create();
        // A service created at SDK 19 does not become the static instance, so getInstance still
        // returns the service from setUp.
        assertNotSame(old.get(), MediaPlayerService.getInstance());
        assertNull(host.playbackState);
        // A PLAY command and destroy on this service must not throw even though it set nothing up.
        old.withIntent(new Intent(ACTION + "PLAY")).startCommand(0, 1).destroy();
    }
}
