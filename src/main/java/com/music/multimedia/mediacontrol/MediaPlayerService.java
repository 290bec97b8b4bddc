/*
 * Runs a MediaPlayer behind a MediaSession, so that commands from notification buttons, media keys
 * and bound clients all reach one session callback. A load enters through onPlayFromSearch or
 * onPlayFromUri, which reset the player, start an asynchronous prepare and publish the metadata;
 * onPrepared then seeks to the stored position and either starts playback or leaves the player
 * stopped. Each state change is written to mPlaybackState, which play, pause and completion read
 * to decide whether to act, and is pushed to the session before the notification is rebuilt from
 * it. Notification buttons come back as start intents that onStartCommand sends to the same
 * transport controls. When MainActivity.isSDK50orGreater() is false, onCreate, onDestroy and
 * onStartCommand return early.
 */
package com.music.multimedia.mediacontrol;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.music.multimedia.MainActivity;
import com.play.imusicyoutube.R;

import java.io.IOException;

import unnamed.bu;
import unnamed.cs;
import unnamed.cv;

public class MediaPlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private final static String TAG = cs.makeLogTag(MediaPlayerService.class);
    /**
     * Tag passed to the MediaSession constructor in onCreate.
     */
    public static final String SESSION_TAG = "com.music.multimedia.mediacontrol." + TAG;
    /**
     * Media player
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Media session
     */
    private MediaSession mMediaSession;

    /**
     * Media player state
     */
    private PlaybackState mPlaybackState;

    /**
     * Media controller
     */
    private MediaController mMediaController;

    /**
     * Media player callback
     */
    private MediaSession.Callback mMediaSessionCallback;

    /**
     * State pause
     */
    private boolean mStatePause = false;

    /**
     * Video information
     */
    private bu mVideoInfo;

    /**
     * Wifi lock
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Audio manager
     */
    private AudioManager mAudioManager;

    /**
     * Audio focus
     */
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    /**
     * Play on focus gain
     * */
    private boolean mPlayOnFocusGain;

    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    /**
     * Local binder
     */
    private Binder mBinder = new LocalBinder();

    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;

    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;

    private static final int AUDIO_FOCUSED = 2;

    /**
     * States {@link PlaybackState}
     */
    private int mState;

    /**
     * Position
     * */
    private int mPosition = 0;

    private volatile int mCurrentPosition = 0;

    /**
     * True after a pause or a paused load, until onPlay resumes; onCreate and onDestroy set it to
     * false.
     */
    public boolean getStatePause(){
        return mStatePause;
    }

    /**
     * Builds the session callback, keeps it in mMediaSessionCallback and returns it; onCreate
     * installs it once on the session.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaSession.Callback getMediaSessionCallback() {
        mMediaSessionCallback = new MediaSession.Callback() {
            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                try {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.reset();
                    }
                    // reset returns the player to idle, the only state that accepts setDataSource.
                    // prepareAsync returns at once, and onPrepared finishes the load.
                    mMediaPlayer.setDataSource(MediaPlayerService.this, uri) ;
                    mMediaPlayer.prepareAsync();
                    // Items for which cv.isModeOffline is false take the wifi lock; for other
                    // items, a lock still held from an earlier load is dropped.
                    if(!cv.isModeOffline(mVideoInfo)){
                        mWifiLock.acquire();
                    } else {
                        if(mWifiLock != null){
                            if(mWifiLock.isHeld()){
                                mWifiLock.release();
                            }
                        }
                    }

                    // Offline items show as buffering and other items as connecting, at position 0
                    // and speed 1, until onPrepared publishes STATE_PLAYING.
                    int state = (cv.isModeOffline(mVideoInfo)) ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_CONNECTING;
                    mPlaybackState = new PlaybackState.Builder()
                            .setState(state, 0, 1).build();
                    mMediaSession.setPlaybackState(mPlaybackState);
                    mMediaSession.setMetadata(getMetaData(mVideoInfo));
                } catch (IllegalArgumentException e) {
                    cs.i(TAG, "-------------------------- IllegalArgumentException 2", e.getMessage());
                    // The source was refused and the player is left reset, so the session shows an error.
                    mPlaybackState = new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_ERROR, 0, 1).build();
                    mMediaSession.setPlaybackState(mPlaybackState);
                } catch (IllegalStateException e) {
                    // Only logged, so the session keeps whatever state it last published.
                    cs.i(TAG, "-------------------------- IllegalStateException 2", e.getMessage());
                } catch (IOException e) {
                    cs.i(TAG, "-------------------------- IOException 2 ", e.getMessage());
                    mPlaybackState = new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_ERROR, 0, 1).build();
                    mMediaSession.setPlaybackState(mPlaybackState);
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                try {
                    // The search entry point carries the whole load request in extras: the uri,
                    // the start position in milliseconds, the paused flag and the item metadata.
                    // Missing position and paused keys give 0 and false. A request without the uri
                    // or the item has nothing to load and is ignored.
                    if (extras == null || extras.getParcelable("com.music.multimedia.mediacontrol.uri") == null
                            || extras.getSerializable("com.music.multimedia.mediacontrol.video_information") == null) {
                        return;
                    }
                    Uri uri = extras.getParcelable("com.music.multimedia.mediacontrol.uri");
                    mPosition = extras.getInt("com.music.multimedia.mediacontrol.position");
                    mStatePause = extras.getBoolean("com.music.multimedia.mediacontrol.states");
                    mVideoInfo = (bu) extras.getSerializable("com.music.multimedia.mediacontrol.video_information");
                    // Load without playing. The stored state is set to STATE_PLAYING first because
                    // onPause only acts from that state, and onPause then records STATE_PAUSED at
                    // the current position, leaving the player, which is still preparing, alone.
                    // onPrepared leaves the player stopped because mStatePause is true.
                    if (mStatePause == true) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();
                        }
                        mMediaPlayer.setDataSource(MediaPlayerService.this, uri) ;
                        mMediaPlayer.prepareAsync();
                        if(!cv.isModeOffline(mVideoInfo)){
                            mWifiLock.acquire();
                        } else {
                            if(mWifiLock != null){
                                if(mWifiLock.isHeld()){
                                    mWifiLock.release();
                                }
                            }
                        }

                        mPlaybackState = new PlaybackState.Builder()
                                .setState(PlaybackState.STATE_PLAYING, 0, 1).build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        mMediaSession.setMetadata(getMetaData(mVideoInfo));
                        onPause();
                    } else {
                        // Playing load: mVideoInfo and mPosition are already stored, so
                        // onPlayFromUri prepares the uri and onPrepared seeks to mPosition and
                        // starts.
                        onPlayFromUri(uri, extras);
                    }

                } catch (IllegalArgumentException e) {
                    cs.i(TAG, "-------------------------- IllegalArgumentException 1", e.getMessage());
                    mPlaybackState = new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_ERROR, 0, 1).build();
                    mMediaSession.setPlaybackState(mPlaybackState);
                } catch (IllegalStateException e) {
                    cs.i(TAG, "-------------------------- IllegalStateException 1", e.getMessage());
                } catch (IOException e) {
                    cs.i(TAG, "-------------------------- IOException 1 ", e.getMessage());
                    mPlaybackState = new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_ERROR, 0, 1).build();
                    mMediaSession.setPlaybackState(mPlaybackState);
                }
            }

            @Override
            public void onPlay() {
                // Resume acts only from STATE_PAUSED; play in any other state, such as connecting,
                // stopped or skipping, does nothing.
                switch (mPlaybackState.getState()) {
                    case PlaybackState.STATE_PAUSED:
                        mStatePause = false;
                        mMediaPlayer.start();
                        mPlaybackState = new PlaybackState.Builder()
                                .setState(PlaybackState.STATE_PLAYING, getCurrentPosition(), 1)
                                .build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        // Rebuilt so that the middle button now shows pause and the notification
                        // becomes ongoing.
                        updateNotification();
                        break;
                }
            }

            @Override
            public void onPause() {
                // Pause only acts from STATE_PLAYING, so repeated pauses do nothing. The player is
                // paused only while it plays; a paused load is still preparing.
                switch (mPlaybackState.getState()) {
                    case PlaybackState.STATE_PLAYING:
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        mStatePause = true;
                        mPlaybackState = new PlaybackState.Builder()
                                .setState(PlaybackState.STATE_PAUSED, getCurrentPosition(), 1)
                                .build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        updateNotification();
                        break;
                }
            }

            @Override
            public void onSkipToNext() {
                // A skip does not load the next item here. It resets the player, clears the start
                // position, publishes STATE_SKIPPING_TO_NEXT and sets is_user_action to true; the
                // completion listener in onPrepared sets the same flag to false, so a user skip
                // and an automatic advance differ only in this flag.
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                mPosition = 0;
                Bundle extras = new Bundle();
                extras.putBoolean("com.music.multimedia.mediacontrol.is_user_action", true);
                mMediaSession.setExtras(extras);
                mPlaybackState = new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_SKIPPING_TO_NEXT, 0, 1).build();
                mMediaSession.setPlaybackState(mPlaybackState);
                updateNotification();
            }

            @Override
            public void onSkipToPrevious() {
                // Unlike skip to next, this does not touch the session extras, so they keep
                // whatever the last next-skip or completion wrote.
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                mPosition = 0;
                mPlaybackState = new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, 0, 1).build();
                mMediaSession.setPlaybackState(mPlaybackState);
                updateNotification();
            }

            @Override
            public void onStop() {
                // reset() is allowed in every player state, also after a skip or a finished track,
                // when the player is already idle.
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                // STATE_STOPPED keeps later play and pause requests away from the stopped player.
                mPlaybackState = new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_STOPPED, 0, 1).build();
                mMediaSession.setPlaybackState(mPlaybackState);
                // Nothing streams any more.
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The id matches the one updateNotification posts under, so the media notification
                // is removed.
                notificationManager.cancel(140913);
            }
        };

        return mMediaSessionCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaMetadata getMetaData(bu video) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, video.getId())
                .putString(MediaMetadata.METADATA_KEY_TITLE, video.getTitle())
                .putString(MediaMetadata.METADATA_KEY_GENRE, video.getGenre())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, video.getArtist())
                .putString(MediaMetadata.METADATA_KEY_AUTHOR, video.getAuthorName())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "")
                .build();
    }

    /**
     * Milliseconds from the player, or 0 when no player exists; it stamps every PAUSED and PLAYING
     * state.
     */
    public int getCurrentPosition() {
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaSession.Token getMediaSessionToken() {
        // Clients such as MediaStyle notifications or external controllers attach to the session
        // through this token.
        return mMediaSession.getSessionToken();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPrepared(final MediaPlayer mp) {
        // A load with a position of, for example, 90000 starts at 1:30. A position of 0, set by
        // onCreate, by skips and by completion, plays from the start.
        if (mPosition > 0) {
            mMediaPlayer.seekTo(mPosition);
        }
        if (mStatePause == true && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // A playing load starts here and publishes STATE_PLAYING at the position after the seek,
        // which enables pause and completion.
        if (mStatePause == false) {
            mMediaPlayer.start();
            mPlaybackState = new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING,
                            getCurrentPosition(), 1)
                    .build();
            mMediaSession.setPlaybackState(mPlaybackState);
            updateNotification();
        }
        // The completion listener is set only when a load starts playing.
        if (mStatePause == false) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Completion counts only while STATE_PLAYING. It then resets the player,
                    // clears the position and reports an automatic STATE_SKIPPING_TO_NEXT with
                    // is_user_action set to false.
                    if (mPlaybackState.getState() == PlaybackState.STATE_PLAYING) {
                        mPosition = 0;
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();
                        }
                        Bundle extras = new Bundle();
                        extras.putBoolean("com.music.multimedia.mediacontrol.is_user_action", false);
                        mMediaSession.setExtras(extras);
                        mPlaybackState = new PlaybackState.Builder()
                                .setState(PlaybackState.STATE_SKIPPING_TO_NEXT, 0, 1)
                                .build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        updateNotification();
                    }
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer that the error was not handled, so the player then
        // calls its completion listener, if one is set.
        cs.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Same-process clients cast this to LocalBinder and call getService to reach the instance
        // directly.
        return mBinder;
    }

    /**
     * The first call creates the player and registers this service as its prepared and error
     * listener, with a partial wake lock held while it plays; later calls only reset it to idle.
     */
    void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } else {
            mMediaPlayer.reset();
        }
    }

    /**
     * In-process binder that hands out the service object itself.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    static MediaPlayerService _instance;
    public static MediaPlayerService getInstance() {
        return _instance;
    }

    public MediaPlayerService() {
        super();
    }

    @Override
    public void onCreate() {
        // With this check false, no session, player or wifi lock is created, which is why
        // onDestroy and onStartCommand stop at the same check.
        if (!MainActivity.isSDK50orGreater()){
            return;
        }
        super.onCreate();
        _instance = this;
        // Init variable with: video, position
        mVideoInfo = new bu();
        mPosition = 0;
        mStatePause = false;
        // Initial playback state
        mPlaybackState = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY_FROM_SEARCH
                                | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_PLAY
                                | PlaybackState.ACTION_SKIP_TO_NEXT
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackState.STATE_NONE, 0, 1.0f)
                .build();
        // Init media session
        mMediaSession = new MediaSession(this, SESSION_TAG);
        // Every transport command ends in this callback, whether it comes from the notification
        // through onStartCommand or from an outside controller.
        mMediaSession.setCallback(getMediaSessionCallback());
        mMediaSession.setActive(true);
        // Asks the system to route media buttons and transport controls to this session.
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Set state
        mMediaSession.setPlaybackState(mPlaybackState);
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Create Media Player
        createMediaPlayerIfNeeded();
        // Wifi lock, held while streaming
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Full wifi mode keeps the radio active during playback.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mta_musictube_wifi_mylock");
        // Every streamed load acquires it and a stored item releases it once, so it is not counted.
        mWifiLock.setReferenceCounted(false);
        // The service's own controller on its session lets onStartCommand send commands that
        // arrive in the callback like any other client's.
        mMediaController = new MediaController(this, mMediaSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!MainActivity.isSDK50orGreater()){
            return;
        }
        // Both the player and the session are unusable after release, so nothing may call the
        // callback or updateNotification after onDestroy.
        mMediaPlayer.release();
        mMediaSession.release();
        mStatePause = false;
        if(mWifiLock != null) {
            if(mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!MainActivity.isSDK50orGreater()){
            return super.onStartCommand(intent, flags, startId);
        }
        // A start without an action only starts the service, and unknown actions are logged and
        // ignored.
        if (intent != null && intent.getAction() != null){
            switch(intent.getAction()) {
                case "com.music.multimedia.mediacontrol.action.PLAY" :
                    mMediaController.getTransportControls().play();
                    break;
                case "com.music.multimedia.mediacontrol.action.PAUSE" :
                    mMediaController.getTransportControls().pause();
                    break;
                case "com.music.multimedia.mediacontrol.action.STOP" :
                    mMediaController.getTransportControls().stop();
                    break;
                case "com.music.multimedia.mediacontrol.action.NEXT" :
                    mMediaController.getTransportControls().skipToNext();
                    break;
                case "com.music.multimedia.mediacontrol.action.PREVIOUS" :
                    mMediaController.getTransportControls().skipToPrevious();
                    break;
                default:
                    cs.d(TAG, "onStartCommand default");
                    break;
            }
        }
        // Returns the default start mode that Service provides.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each button is a PendingIntent that starts this service with intentAction, which
     * onStartCommand turns into a transport command. All buttons share request code 1 but differ
     * in their intent action, so they stay separate PendingIntents.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Action createAction(int icon, String label, String intentAction) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, label, pendingIntent).build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateNotification() {
        String nTitle = (mVideoInfo != null) ? mVideoInfo.getTitle() : "Title song.";
        String nArtist = (mVideoInfo != null) ? mVideoInfo.getArtist() : "Artist.";
        String nThumbnail = (mVideoInfo != null) ? mVideoInfo.getThumbnail() : "";
        Notification.Action action = mPlaybackState.getState() == PlaybackState.STATE_PLAYING
                ? createAction(R.drawable.ic_pause_white_24dp, cv.getStringResource(R.string.label_pause), "com.music.multimedia.mediacontrol.action.PAUSE")
                : createAction(R.drawable.ic_play_arrow_white_24dp, cv.getStringResource(R.string.label_play), "com.music.multimedia.mediacontrol.action.PLAY");
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(R.drawable.ic_notification)
                .setUsesChronometer(true)
                .setContentIntent(createContentIntent())
                .setTicker(nTitle)
                .setContentTitle(nTitle)
                .setContentText(nArtist)
                .setOngoing(mPlaybackState.getState() == PlaybackState.STATE_PLAYING)
                .setShowWhen(false)
                .setAutoCancel(false)
                .addAction(createAction(R.drawable.ic_skip_previous_white_24dp, cv.getStringResource(R.string.label_previous), "com.music.multimedia.mediacontrol.action.PREVIOUS"))
                .addAction(action)
                .addAction(createAction(R.drawable.ic_skip_next_white_24dp, cv.getStringResource(R.string.label_next), "com.music.multimedia.mediacontrol.action.NEXT"))
                .addAction(createAction(R.drawable.ic_close_black_24dp, cv.getStringResource(R.string.label_close), "com.music.multimedia.mediacontrol.action.STOP"))
                .setStyle(
                        new Notification.MediaStyle()
                                .setMediaSession(mMediaSession.getSessionToken())
                                .setShowActionsInCompactView(1,2));
        // Buttons are added in the order previous, play or pause, next, close, so compact view
        // indices 1 and 2 show play or pause and next.
        if (!cv.isNullOrEmpty(nThumbnail)){
        }
        NotificationManager notifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under a fixed id replaces the previous media notification instead of adding a
        // new one.
        notifyManager.notify(140913, notificationBuilder.build());
    }

    /**
     * Tapping the notification opens MainActivity, reusing it when it is already on top;
     * FLAG_CANCEL_CURRENT replaces any earlier intent with request code 100.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                this, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
