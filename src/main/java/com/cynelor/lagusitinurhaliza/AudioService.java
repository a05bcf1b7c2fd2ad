/*
 * Runs one MediaPlayer at a time for the current playlist and broadcasts every change of its
 * PlayerState locally. Commands arrive as start intents, bound clients call the package-private
 * methods directly, and the static instance field lets the playlist manager reach the running
 * service. A PLAY for a playlist the service doesn't hold is parked until the manager reports that
 * playlist loaded, and the manager's worker-thread callbacks are posted to the main thread before
 * they touch any state. play() sets Preparing and prepares asynchronously; onPrepared starts
 * playback and the foreground notification, and completion or error moves on or stops.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer: a bundled asset from the playlist's folder, the
 * downloaded file when the audio cache holds the track, else the remote URL as a stream. Clients
 * bind to it and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports its state by
 * local broadcast and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is both the starting state and the state after stop() or a failure; only Playing and
     * Paused mean a prepared player.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.cynelor.lagusitinurhaliza.";
    private static final String CHANNEL = "audio_player";

    /** The running service, for the playlist manager's static calls and the list's rows. */
    static volatile AudioService instance;

    /**
     * Tied to the main looper, so work posted from the playlist manager's worker thread runs on
     * the thread that runs the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String title;
    private boolean streaming;
    private boolean autoPlay;
    /** A PLAY request for a playlist this service doesn't hold yet, and its track. */
    private String pendingPlaylistId;
    /**
     * -1 stands for the playlist's current track, as play() reads it.
     */
    private int pendingIndex = -1;

    /** Where the next prepared track starts, in milliseconds. */
    int startPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points to this instance, so a newer service
        // isn't unset by an older one.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8, and this one must be there before
        // onPrepared posts the foreground notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY without a playlist id plays from the held playlist; an id other than the held
            // one must be loaded first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Played once the playlist manager has loaded that playlist; see onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        // Sending the PendingIntent starts the load; a cancelled one can't, so the
                        // parked request is cleared. Without a load intent the request stays
                        // parked until a load for that id is reported.
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // play() runs only when the playlist agrees to move, at the index it then holds as
            // current.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager on its worker thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the posted task works on this service even if the field
        // changes meanwhile.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread: a later PLAY for another playlist overwrites
                    // pendingPlaylistId, so a late load of the earlier one is ignored.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.playlistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** Called by the playlist manager on its worker thread with the playlist it expanded. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the repeat and shuffle modes are copied, and only when the expanded
                    // playlist matches the held one; the held playlist object stays.
                    if (expanded.matches(service.playlist)) {
                        service.playlist.repeatMode = expanded.repeatMode;
                        service.playlist.shuffleMode = expanded.shuffleMode;
                    }
                }
            });
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-play set, a new playlist starts playing its current track at once. */
    void setPlaylist(Playlist playlist) {
        // Setting null makes later play() calls return at once.
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getState() {
        return state;
    }

    String getTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasTrack() {
        // A player exists from play() until a stop or failure, so this is also true while
        // Preparing.
        return player != null;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    boolean isStreaming() {
        // The streaming flag stays set after a stop, and the state check hides it then.
        return streaming && state != PlayerState.Stopped;
    }

    private boolean isPrepared() {
        // Position and duration are only read from a prepared player, so Preparing and Stopped
        // report -1.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            // A seek while preparing or stopped is dropped; otherwise listeners get the requested
            // position, not the one the player settles on.
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Intent broadcast(String name) {
        // Receivers' filters must include the DEFAULT category, since every broadcast carries it.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Plays the track at index, or the playlist's current track for -1. The paused current
     * track resumes instead.
     */
    void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 with current index 3 plays track 3; a negative current index becomes
        // 0, the first track.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives null nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming reuses the paused player; since equality compares URI, title and kind, an equal
        // item resumes even when it is another object.
        if (state == PlayerState.Paused && item.equals(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the new one is built, so at most one MediaPlayer holds
        // resources.
        releasePlayer();
        currentItem = item;
        title = item.title;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // For anything but an asset, the cache is checked first, so a track whose downloaded
            // file exists plays locally instead of streaming.
            String file = item.isAsset() ? null : AudioCacheMap.downloadedFile(item.uri);
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3"; with no folder the URI is the asset path itself.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (file != null) {
                player.setDataSource(file);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Listeners learn the new title and track before the state turns Preparing.
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title);
            broadcaster.sendBroadcast(text);
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Pausing is ignored unless a track is playing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The current track can't be played: the player stops and says so. */
    private void fail() {
        stop();
        Intent intent = broadcast("ERROR");
        // title is the failed track's, set by play() before the player was opened.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to every prepared track while it stays above 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
        Intent open = new Intent(this, Audio569846.class).putExtra("fromNotification", true);
        // Entering the foreground here keeps playback going with no screen bound; stop() leaves
        // the foreground and removes the notification.
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build());
    }

    /** At a track's end the playlist advances under its repeat and shuffle modes, or playing stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so it won't also call
        // onCompletion.
        return true;
    }
}
