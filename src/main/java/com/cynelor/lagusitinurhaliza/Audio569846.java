package com.cynelor.lagusitinurhaliza;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio569846 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Index of this class within the activity_000_classes array, found once in onCreate by
     * comparing package-qualified names; it stays -1 when no entry matches and is passed to
     * ActivityLabels.get to label the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Pending system-sound request kept while a dialog, the permission prompt or the
     * write-settings screen is open: 1 ringtone, 2 notification sound, 3 alarm, -1 none. Every
     * exit path of that flow puts both fields back to -1, so a later unrelated result cannot
     * trigger setSound.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row for the pending request, read back in onRequestPermissionsResult and
     * onActivityResult; -1 means nothing is pending.
     */
    private int permissionPosition = -1;

    /**
     * Obtained in onCreate; the three receiver fields below are registered with it in onStart and
     * unregistered and nulled in onStop, so a non-null receiver field means it is currently
     * registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows. When it matches the service's playlist the field may be
     * pointed at the service's own instance, so both then share the current index, shuffle order
     * and modes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the LocalBinder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so it is still null in onCreate and in the first onStart, and most code paths
     * null-check it.
     */
    private AudioService audioService;
    private Toast toast = null;

    /**
     * Text last put on the title line by setTrackTitle, kept even when the view is missing. It is
     * saved and restored across recreation and compared with the no_track string to decide whether
     * incoming titles may overwrite or blank it.
     */
    private String statusText;

    /**
     * ARGB start value; applyColors replaces it in onCreate from the toolbar theme and again when
     * the toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators in their off state; applyColors derives it from
     * activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is true once onServiceConnected has run; serviceBinding is set before
     * bindService so onStart does not bind twice while a connection is pending. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate which context-menu entries are added and whether the chosen entry runs; the
     * ringtone entry also needs telephony hardware.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, the toolbar share item is always shown with its icon; otherwise it is removed from
     * the menu.
     */
    private boolean shareMenuEnabled = true;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled on every blinker tick; decides whether the current-time view is shown or hidden on
     * the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * the track-info code uses it to change dialogs after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Set from bindService's return value in onStart, so it is already true while the cache
     * connection is pending; onStop unbinds when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * Content of the track-info dialog (id 2). These strings are filled by showTrackInfo or the
     * tag listeners, written to the saved state and restored in onCreate, so the dialog can be
     * rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose info is being looked up. A non-null value makes onPrepareDialog for id 3 start a
     * lookup; it is parcelled into the saved state and cleared when a lookup ends or the progress
     * dialog is cancelled.
     */
    AudioItem gettingTrackInfo;

    /**
     * URL compared by isNewHtml; a live item whose URL equals it skips the stream lookup. It is
     * volatile so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed either in
     * onServiceConnected or in refreshList and reset there so it fires only once.
     */
    private int autoPlayTrack = -1;

    private boolean autoPlayFirst;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether the refresh item is kept and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item, or null when the menu has not been created or the item was removed;
     * updateRefreshAction and cancelRefreshAction null-check it.
     */
    private MenuItem refreshItem;
    /**
     * At most one sync runs at a time: startCacheSync only starts a new task when this is null or
     * FINISHED, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog buttons clear it, and
     * onCreate uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio569846_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reads the class-name array from resources on each call; onCreate searches the same array to
     * set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The shared static checker answers for every instance; "material" is passed through
     * unchanged.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally blank.
    }

    /**
     * After the base class's delayed load, an ad is loaded into the same content layout that
     * onCreate passes to AdLoader.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Connection for AudioService. onServiceConnected syncs the controls, reconciles this screen's
     * playlist with the service's, then runs any pending auto-play; onServiceDisconnected only
     * clears serviceBound and leaves audioService set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is this program's LocalBinder holding a reference to the service; get()
            // may yield null, which is why the checks below still test audioService.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are synced before the playlists are reconciled so the seek bar, times and
            // title show the service's state right away.
            syncPlayerControls();

            // A service paused on this playlist restarts the blinking current time that Paused
            // broadcasts would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startTimeBlink();
            }

            // Three outcomes: an empty service gets this playlist; a matching one replaces the
            // local field so both share one instance; a service busy with another playlist is left
            // alone. In the first two cases startPosition 0 and autoPlay false stop the hand-over
            // itself from starting playback.
            if (playlist != null && audioService != null)
            {
                Playlist svcPl = audioService.getPlaylist();
                if (svcPl == null || svcPl.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPl))
                {
                    // From here on playlist and the service's playlist are the same object, and
                    // the adapter is pointed at it too so row indicators follow the service.
                    playlist = svcPl;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPl);
                    }
                }

                // An explicit track from the intent wins over autoPlayFirst. Both flags are
                // cleared so a later reconnection does not replay; for example an AutoPlayTrack
                // extra of 3 plays row 3 once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators read the persisted modes, so they are refreshed here even when no
            // playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It makes sure the shared cache map file is loaded, folds
     * any per-activity cache file into it through AudioCacheLoader, then starts the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // Three cases for the shared map: none loaded yet, loaded under no name, or loaded
            // under a different name. Only the last case saves the outgoing map before switching.
            String fileName = "audio_cache.dat";
            if (fileName != null && fileName.length() > 0)
            {
                if (audioCacheService.currentCacheMap == null)
                {
                    audioCacheService.switchCacheFile(fileName, false);
                }
                else if (!fileName.equals(audioCacheService.currentFileName))
                {
                    if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
                    {
                        audioCacheService.switchCacheFile(fileName, true);
                    }
                    else
                    {
                        // Save current map and load new one.
                        AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.currentCacheMap);
                        // The outgoing map is stored under its name and written out before
                        // switchCacheFile replaces it, so its entries survive the switch.
                        audioCacheService.save(audioCacheService.currentFileName);
                        audioCacheService.switchCacheFile(fileName, false);
                    }
                }
            }

            // Second, per-activity cache file. When it exists and is not the current file,
            // AudioCacheLoader is started with the merge-and-delete flag to fold it into the
            // current map.
            fileName = "Audio569846_cache.dat";
            if (fileName != null && fileName.length() > 0)
            {
                if (!AudioCacheService.isFileNotFound(audioCacheService, fileName))
                {
                    if (!fileName.equals(audioCacheService.currentFileName))
                    {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);
                        intent.putExtra("com.example.lagusitinurhaliza.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            // The cache service is now available; startCacheSync does nothing while playlist is
            // still null, and refreshList calls it again once the list is built.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheApi is cleared along with the flag; audioCacheService keeps its last value.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Handles AudioService state, position, title and error broadcasts and mirrors them onto the
     * control bar. Registered in onStart and unregistered in onStop, so it only runs while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlayerState state;

            // Broadcasts about another playlist are dropped, so a service playing a different
            // screen's list never changes these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.cynelor.lagusitinurhaliza.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum name; valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException for a missing one.
                String stateName = intent.getStringExtra("com.cynelor.lagusitinurhaliza.extra.STATE");
                intent.getIntExtra("com.cynelor.lagusitinurhaliza.extra.PLAYER_TYPE", 0);
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: the title is taken from the service, the pause button is shown
                    // early, and the seek bar and time are reset for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Paused: the play button returns and the current time starts blinking until
                    // Playing or Stopped stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        // syncPlayerControls reloads the duration as seek-bar maximum and restarts
                        // the one-second progress polling.
                        syncPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title line is blanked when it shows a track title, and left as is
                        // when it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their playing or paused markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cynelor.lagusitinurhaliza.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position arrives in the same unit as the seek bar's maximum, which
                    // syncPlayerControls takes from getDuration.
                    int position = intent.getIntExtra("com.cynelor.lagusitinurhaliza.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cynelor.lagusitinurhaliza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.cynelor.lagusitinurhaliza.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to no_track. When the player is stopped, a
                // real title is blanked instead, matching what the Stopped case does to the title
                // line.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.cynelor.lagusitinurhaliza.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cynelor.lagusitinurhaliza.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and, through setTrackTitle, is also kept in
                // statusText so it survives recreation.
                String errorMessage = intent.getStringExtra("com.cynelor.lagusitinurhaliza.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cynelor.lagusitinurhaliza.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cynelor.lagusitinurhaliza.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from Audio569846_PlaylistManager. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding, and ERROR stops the refresh spinner
     * when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, since afterwards matches() would
                // compare against the new object. It is also true when the service has no playlist
                // at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and are applied to the loaded playlist, so the
                // file's own modes never override the user's last choice.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio569846_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // The service keeps its current track where the new list still contains it;
                    // then the list, indicators and saved file are refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the installed playlist back through the manager; this also makes it
                    // the manager's current playlist.
                    savePlaylistToService();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlayerControls();
                    // Re-syncs the control bar against the new playlist and, if the service is
                    // paused on it, restarts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so it is rebuilt from resources through the
                // manager; that answer comes back as PLAYLIST_EXPANDED.
                loadExpandedPlaylist();
            }
            else if ("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as LOADED, minus the save, because the expand request asks
                // the manager to save after expanding.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio569846_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist, so it never keeps
                // spinning after an expand ends.
                cancelRefreshAction();
            }
            else if ("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs action here, stopping the spinner started by
                // loadExpandedPlaylist. An unknown status name makes valueOf throw.
                String statusName = intent.getStringExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            cancelRefreshAction();
                            break;
                    }
                }
            }

        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist pl)
    {
        // With no service nothing happens. With a service that has no playlist, pl is handed over
        // unchanged with startPosition 0.
        if (audioService != null && pl != null)
        {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null)
            {
                Playlist.init();

                // Comparing pointers and content.
                boolean same = true;
                // The check compares the playlist field, not pl; callers pass the field itself, so
                // a service already holding that instance counts as the same at once, and
                // otherwise every listed field must be equal.
                Playlist current = playlist;
                if (current != svcPl)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(svcPl.name, current.name)
                                || !ObjectUtils.equal(svcPl.playlistId, current.playlistId)
                                || !ObjectUtils.equal(svcPl.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(svcPl.folder, current.folder)
                                || !ObjectUtils.equal(svcPl.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(svcPl.expandMode, current.expandMode)
                                || !ObjectUtils.equal(svcPl.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(svcPl.source, current.source)
                                || !ObjectUtils.equal(svcPl.items, current.items)
                                || !ObjectUtils.equal(svcPl.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A differing playlist that does not match pl belongs to something else; the
                    // method returns without handing pl to the service.
                    if (!svcPl.matches(pl))
                    {
                        return;
                    }

                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise pl is searched for that item, first with equals,
                    // then by case-insensitive URI; for example, if the playing item moved from
                    // row 2 to row 5 in pl, the new index is 5.
                    int newCurrentTrackIndex = svcPl.getCurrentIndex();
                    if (newCurrentTrackIndex == -1 || !AudioItem.isSame(svcPl.getItem(newCurrentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        newCurrentTrackIndex = -1;
                        if (currentItem != null)
                        {
                            if (pl.items != null)
                            {
                                int size = pl.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(pl.items.get(i)))
                                    {
                                        newCurrentTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newCurrentTrackIndex == -1)
                            {
                                String currentUri = currentItem.uri;
                                if (pl.items != null && currentUri != null)
                                {
                                    int size = pl.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (currentUri.equalsIgnoreCase(pl.items.get(i).uri))
                                        {
                                            newCurrentTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 (item not found) leaves pl's current index as it was.
                    if (pl.isValidIndex(newCurrentTrackIndex))
                    {
                        pl.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // pl records the player state so later code reading the playlist sees whether it
                // is playing.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass over the playlist that repairs cache flags and statuses. It needs playlist
     * and audioCacheService set on the activity and returns a Boolean telling onPostExecute
     * whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background thread reads the activity's fields
         * through it.
         */
        Audio569846 activity;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            Boolean hasChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Mounted and read-only-mounted storage both count as readable; otherwise every
                // pinned or downloaded file below is treated as missing.
                String storageState = Environment.getExternalStorageState();
                boolean mediaIsAvailable = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean isOnline = ConnectivityUtil.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // Only when the service plays this playlist is its current item used; the
                    // placeholder from AudioItem.empty() matters little, since isCurrentTrack is
                    // only used together with isCurrentPlaylist below.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked on every item, so onStop's cancel(true) ends a long pass early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            // URIs are normalized and compared case-insensitively, so two
                            // spellings of one address still mark the playing row.
                            boolean isCurrentTrack = (currentItem != null && item.uri != null && currentItem.uri != null) &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cItem = activity.audioCacheService.getItem(itemUri);
                                // A pinned item keeps its flag only when its file path is
                                // non-empty, storage is readable and the file exists; otherwise
                                // the flag is cleared.
                                if (cItem.pinned)
                                {
                                    boolean untagItem = true;
                                    if (mediaIsAvailable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cItem.filePath != null && cItem.filePath.length() > 0)
                                            {
                                                String path = activity.audioCacheService.getFilePath(itemUri);
                                                File f = new File(path);
                                                if (f.exists())
                                                {
                                                    untagItem = false;
                                                }
                                            }
                                        }
                                    }

                                    if (untagItem)
                                    {
                                        // File is missing or not accessible.
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // If the file still exists and is accessible then flag as present, otherwise reset the status to none.

                                    boolean foundFile = false;
                                    if (mediaIsAvailable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cItem.filePath != null && cItem.filePath.length() > 0)
                                            {
                                                String path = activity.audioCacheService.getFilePath(itemUri);
                                                File f = new File(path);
                                                if (f.exists())
                                                {
                                                    foundFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (foundFile)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanged = true;
                                }

                                // The switch below uses the status as read into cItem at the start
                                // of this item.
                                CacheItem.CacheStatus currentStatus = cItem.status;

                                // Queued items start downloading once the network is up, unless
                                // they cannot be downloaded or are live streams.
                                if (isOnline && currentStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.kind.isLive())
                                    {
                                        // Start the download now.
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (currentStatus == CacheItem.CacheStatus.PLAYING || currentStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    // Make sure the item actually is playing.
                                    if (!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // Update the cache state of the current track from the player state.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    hasChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service bound yet: only the file checks run, because no player state is
                    // known.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cItem = activity.audioCacheService.getItem(itemUri);
                                if (cItem.pinned)
                                {
                                    boolean untagItem = true;
                                    if (mediaIsAvailable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cItem.filePath != null && cItem.filePath.length() > 0)
                                            {
                                                String path = activity.audioCacheService.getFilePath(itemUri);
                                                File f = new File(path);
                                                if (f.exists())
                                                {
                                                    untagItem = false;
                                                }
                                            }
                                        }
                                    }

                                    if (untagItem)
                                    {
                                        // File is missing or not accessible.
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // If the file still exists and is accessible then flag as present, otherwise reset the status to none.

                                    boolean foundFile = false;
                                    if (mediaIsAvailable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cItem.filePath != null && cItem.filePath.length() > 0)
                                            {
                                                String path = activity.audioCacheService.getFilePath(itemUri);
                                                File f = new File(path);
                                                if (f.exists())
                                                {
                                                    foundFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (foundFile)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }

                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is autoboxed; onPostExecute casts it back.
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread; rows are redrawn only for an uncancelled pass that changed
            // something.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled())
            {
                if (hasChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager must exist before onStart registers receivers with it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio569846_activity_title);

        // The control bar comes from a ViewStub. NO_ID leaves the inflated root's own id in place,
        // and when nothing inflates the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired to onClick.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when rows change; the adapter
        // is attached later in refreshList.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is prefixed with the package name and compared with this class's full
        // name; for example entry "Audio569846" matches com.cynelor.lagusitinurhaliza.Audio569846,
        // and its index becomes activityIndex.
        if (activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myName = getClass().getName();
            String myPrefix = getPackageName() + ".";
            int found = -1;
            int i = 0;
            int count = classNames.length;
            while (i < count)
            {
                if (myName.equals(myPrefix + classNames[i]))
                {
                    found = i;
                    break;
                }
                ++i;
            }

            activityIndex = found;
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            // A restored track-info state, or a restored lookup in progress, makes the playlist
            // load below pass a maximum age of 0 instead of a day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring through setTrackTitle puts the text back on screen as well as in
                // statusText.
                setTrackTitle(statusText);
            }

            // Refresh-spinner state and expandability are carried over so a rotation during an
            // expand keeps the spinner and the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; the value is used once the service connects or the list is
            // refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio569846_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A playlist up to a day old is loaded. While the track-info dialog is showing or
                // being restored, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists are built here from four parallel resource arrays: files,
                // titles, descriptions and types. Row i takes entry i from each array.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio569846/playlist_1010048_636870_569846";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCE_ARRAYS;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio569846_track_files),
                    res.getStringArray(R.array.Audio569846_track_titles),
                    res.getStringArray(R.array.Audio569846_track_descriptions),
                    res.getStringArray(R.array.Audio569846_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                // refreshList attaches the adapter, restores the scroll position and starts the
                // cache sync.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are derived; after recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or defers it until onCreateOptionsMenu supplies refreshItem.
            if (Audio569846_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take its colors from the toolbar theme.
        applyColors(-1);
    }

    private void setTotalTime(String value)
    {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value)
    {
        // Cached like the total-time view; the blinker and stopTimeBlink use the same field.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value)
    {
        // statusText is stored even when the view cannot be found, so the text still reaches the
        // saved state.
        statusText = value;
        if (trackTitleView == null)
        {
            // onStop and playTrack null this cache, forcing a fresh lookup on the next call.
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 shows track info. Its content view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK
            // and cancel both clear showingTrackInfo.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlgBld = new android.support.v7.app.AlertDialog.Builder(this);
                dlgBld.setTitle(R.string.track_info_dialog_title);

                return dlgBld.setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         showingTrackInfo = false;
                     }
                 })
                 .setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                 })
                 .create();
            }
            case 3:
            {
                // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it stops
                // the task, forgets the item and removes the dialog so the next showDialog(3)
                // builds it fresh.
                ProgressDialog dlgGettingTrackInfo = new ProgressDialog(this);
                dlgGettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                dlgGettingTrackInfo.setIndeterminate(true);
                dlgGettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                return dlgGettingTrackInfo;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case 2:
            {
                // Each section follows one rule: a non-empty value shows its heading, divider line
                // and text; an empty or null value hides all three. The title alone falls back to
                // track_has_no_title.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView tv = trackInfoView.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                tv.setText(trackInfoTitle);
                            }
                            else
                            {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View label = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can actually be reached.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }
                        }
                        else
                        {
                            if (label != null)
                            {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Starts the lookup for gettingTrackInfo. Live items use StreamInfoTask unless
                // isNewHtml rejects the URL, which shows the dialog with an empty result; other
                // items read tags from an asset descriptor or from the item's URI.
                if (gettingTrackInfo != null)
                {
                    final AudioItem item = gettingTrackInfo;
                    if (item.kind.isLive())
                    {
                        String currentUrl = item.uri;
                        if (isNewHtml(currentUrl))
                        {
                            gettingTrackInfo = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item), new TrackInfoFailure(this));
                            trackInfoTask = task;
                            task.execute(currentUrl);
                        }
                        else
                        {
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = item;
                        TrackInfoListener listener = new TrackTagsListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener, new TrackInfoFailure(this));
                            trackInfoTask = task;

                            try
                            {
                                String url = item.uri;
                                // An asset path gets the playlist folder in front; for example
                                // folder "music" and URI "a.mp3" open "music/a.mp3". With no
                                // folder the URI is used as is.
                                Playlist pl = playlist != null ? playlist : Audio569846_PlaylistManager.getCurrentPlaylist();
                                String folder = pl != null ? pl.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened the lookup state is cleared and a
                                // posted ShowUntaggedTrackInfo handles the item after this
                                // callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(listener, new TrackInfoFailure(this));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item to look up, as after a restore without one: the dialog is removed on
                    // a later message rather than inside onPrepareDialog.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final PlaylistResult result)
    {
        // The lookup ends here whatever the result; the UI changes are posted to the handler so
        // they run on the UI thread.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The empty result is compared by reference. A real stream result adds the
                    // stream title under the item title after a blank line, and five status lines
                    // with listener counts and bitrate.
                    if (result != null && result != PlaylistResult.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + result.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (result.onlineStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + sep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here; only the tag listeners fill
                    // them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 was removed first so the info dialog replaces it; the scroll offset
                    // starts at the top.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: its task and item are cleared, as showTrackInfo does first.
     */
    void endTrackInfoLookup()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The info dialog opens at its top, as showTrackInfo sets it.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private String getSoundTypeName(int soundType)
    {
        int id = 0;
        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // pass only those.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    private void setSound(int position, int soundType)
    {
        // Writable shared storage is required; a read-only mount also gets the message.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            if (item != null)
            {
                // Live streams are refused, and so is a ringtone on a device without telephony.
                // Otherwise SetRingtoneService receives the item, the playlist folder and the
                // sound type.
                if (item.kind.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelor.lagusitinurhaliza.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelor.lagusitinurhaliza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cynelor.lagusitinurhaliza.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Group ids carry the action and the item id carries the row, so onContextItemSelected
        // reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony()
    {
        // Tests whether the device has telephony hardware.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row comes back as the item id; items without one (-1) go to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The three system-sound entries check the write-settings permission first; only when
            // it is held does setSoundIfPermitted go on to the storage permission.
            case 1:       // Set Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundIfPermitted(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:       // Set Notification Sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundIfPermitted(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:       // Set Alarm Sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundIfPermitted(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:       // Share
                if (shareEnabled)
                {
                    // The share text falls back to a listening_to text with this activity's label
                    // when getNowPlayingText returns an empty string.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String statusText = getNowPlayingText(audioItem);
                            if (statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, ActivityLabels.get(this, activityIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Both ids play the chosen row the same way as a tap on it.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 17:
            {
                // Stop and pause act only when this row is the current track of the playlist the
                // service is playing; otherwise nothing happens.
                boolean playingSelected = false;

                if (audioService != null && playlist != null)
                {
                    Playlist svcPl = audioService.getPlaylist();
                    if (playlist.matches(svcPl))
                    {
                        playingSelected = playlist.isCurrent(position);
                    }
                }

                if (playingSelected)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 16:
            {
                boolean playingSelected = false;

                if (audioService != null && playlist != null)
                {
                    Playlist svcPl = audioService.getPlaylist();
                    if (playlist.matches(svcPl))
                    {
                        playingSelected = playlist.isCurrent(position);
                    }
                }

                if (playingSelected)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18:
            {
                // Restarting the current track seeks the player to 0 and resets its cached
                // progress. For any other row only the cached progress is reset, and only when the
                // cache service is bound.
                if (audioService != null && playlist != null)
                {
                    boolean playingSelected = false;
                    boolean needUpdate = false;

                    Playlist svcPl = audioService.getPlaylist();
                    if (playlist.matches(svcPl))
                    {
                        playingSelected = playlist.isCurrent(position);
                    }

                    if (playingSelected)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getFileName(position);
                            audioCacheService.setProgress(uri, 0);
                        }
                        needUpdate = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getFileName(position);
                            audioCacheService.setProgress(uri, 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 11:       // Download and play
            {
                // Download-and-play hands the cache a PendingIntent for a PLAY request carrying
                // the row, the playlist id, the manager prefix, the title and a nested pending
                // load intent. Each PendingIntent takes its own RequestCodes.next() value so they
                // do not replace one another.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive())
                    {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cynelor.lagusitinurhaliza.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYLIST_MANAGER_PREFIX", Audio569846_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio569846_PlaylistManager.createLoadIntent(this, "Audio569846_playlist.json");
                        playIntent.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            }
                            else
                            {
                                Intent svc = new Intent("com.example.lagusitinurhaliza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", true);
                                svc.putExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY_INTENT", pi);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:       // Download only
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-only uses the same eligibility rule as download-and-play:
                    // downloadable and not live.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                        else
                        {
                            Intent svc = new Intent("com.example.lagusitinurhaliza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
            }
            break;

            case 13:       // Cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        // A cancel is sent only for QUEUED or DOWNLOADING entries; the
                        // FileDownloader intent carries the URI, the current time and the current
                        // cache file name.
                        if (audioCacheService.currentCacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheStatus status = audioCacheService.currentCacheMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.example.lagusitinurhaliza.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.lagusitinurhaliza.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.lagusitinurhaliza.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;

            case 19:       // Delete download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletes through the bound service when available; otherwise a DELETE
                        // intent is sent to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent svc = new Intent("com.example.lagusitinurhaliza.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        }
                    }
                }
            }
            break;

            case 6:       // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.kind.isLive();
                        // Setting gettingTrackInfo before showDialog(3) matters: onPrepareDialog
                        // reads it to start the lookup.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guard skipped the action.
        return true;
    }

    private void setSoundIfPermitted(int requestCode, int position)
    {
        // The request is remembered first because the rationale dialog and the permission prompt
        // answer later in other callbacks. The code 1, 2 or 3 doubles as the permission request
        // code.
        permissionRequestCode = requestCode;
        permissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user confirms first; declining or
            // cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio569846.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Storage already granted: the sound is set at once and the pending request cleared.
            switch (requestCode)
            {
                case 1:    // Set Ringtone
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:    // Set Notification Sound
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:    // Set Alarm Sound
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as when the prompt is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen; on return the
        // storage check runs if settings are now writable, otherwise the request is dropped.
        if (requestCode == 50)    // Returning from the write settings screen.
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionPosition != -1)
                {
                    setSoundIfPermitted(permissionRequestCode, permissionPosition);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Need to ask for permission to be able to change settings.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        permissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user allows this package to modify
                        // system settings; the answer comes back in onActivityResult with code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelor.lagusitinurhaliza"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that tells them apart by the which argument; dismissing
        // without a button goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder dlgBld = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        dlgBld.setNegativeButton(android.R.string.cancel, listener);
        dlgBld.setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // true if the player is playing this activity's current playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis bounds how
        // old the saved file may be; DAY_IN_MILLIS is 86,400,000 ms.
        Intent intent = new Intent("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.action.LOAD", null, this, Audio569846_PlaylistManager.class);
        intent.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.FILENAME", "Audio569846_playlist.json");
        intent.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.action.SAVE", null, this, Audio569846_PlaylistManager.class);
        intent.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.FILENAME", "Audio569846_playlist.json");

        // Put the playlist into the manager's memory before saving.
        Audio569846_PlaylistManager.setCurrentPlaylist(playlist);

        // The file name must match the one passed to loadPlaylist and loadExpandedPlaylist so the
        // same file is read back.
        startService(intent);
    }

    private void loadExpandedPlaylist()
    {
        // A skeleton playlist with id, modes and owner is set as the manager's current one; the
        // EXPAND request then fills it from the four resource array ids and saves the result,
        // answering with PLAYLIST_EXPANDED or ERROR.
        Intent svc = new Intent("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569846_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio569846/playlist_1010048_636870_569846";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio569846_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569846_track_files);
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569846_track_titles);
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569846_track_descriptions);
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569846_track_types);
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.FILENAME", "Audio569846_playlist.json");
        svc.putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // Shows the refresh spinner, or defers it when the options menu has not been created yet.
        updateRefreshAction();
    }

    /**
     * Reconciles the rows with the cache once both the playlist and the cache service are there.
     */
    private void startCacheSync()
    {
        // A new task starts only when none exists or the last one FINISHED, so a pending or
        // running pass is never doubled.
        if (playlist != null && audioCacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as all three listeners, so row clicks reach onItemClick and
            // long presses reach onCreateContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row stored by savePlaylistState, or to row
            // 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play runs here only when the service is preparing, or paused on a different
        // playlist; both flags are cleared either way, so a busy service is never interrupted by a
        // stale request.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local index moves even without a service, so the row shows as selected.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, so nothing plays until refreshList has
        // attached an adapter with a list.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist before the PLAY intent so the index in the intent
                // refers to the right list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cynelor.lagusitinurhaliza.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;      // Force setting the current item on the status line.

                // When the service is not bound yet, the same PLAY intent is used to bind;
                // onServiceConnected then syncs the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlayerControls();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists; a spinner requested earlier
        // is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it after the list
                // is rebuilt.
                savePlaylistState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Repeat changes need a playlist; without one the item falls through to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // Share text: with a current service track, listening_to plus the title (unless it
                // is no_track) and the URI; otherwise the now-playing text of the playlist's
                // current item; failing both, listening_to with this activity's label.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityLabels.get(this, activityIndex)) : text;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items return handled false, so after the mode is set the item also
                // goes to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode sm = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemToCheck = sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemToCheck);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode rm = getRepeatMode();
                // Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int itemToCheck = R.id.repeat_mode_off;
                switch (rm)
                {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemToCheck);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is parcelled; onCreate treats its presence as a track-info
        // state to restore.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void savePlaylistState()
    {
        int visibleRow = -1;

        if (layoutManager != null)
        {
            // -1 (no fully visible row) is stored as 0 so refreshList always gets a valid
            // position.
            visibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleRow == -1)
            {
                visibleRow = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleRow);
                    if (playlist != null)
                    {
                        // The playlist's player state and current index are saved alongside the
                        // scroll row; commit writes synchronously before returning.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateRefreshAction()
    {
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void cancelRefreshAction()
    {
        if (refreshItem != null)
        {
            // Clears the deferred request too, so a later menu build does not show the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding prevents a
        // second bind before onServiceConnected runs.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent i = new Intent("com.cynelor.lagusitinurhaliza.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The cache service is bound the same way; bindService returns false when it cannot
            // bind, leaving cacheBound false so the next onStart retries.
            cacheBound = bindService(new Intent("com.example.lagusitinurhaliza.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only once per start, for the exact actions its onReceive
            // tests, with the default category.
            IntentFilter filter = new IntentFilter("com.cynelor.lagusitinurhaliza.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelor.lagusitinurhaliza.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelor.lagusitinurhaliza.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelor.lagusitinurhaliza.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelor.lagusitinurhaliza.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.lagusitinurhaliza.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelor.lagusitinurhaliza.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the first pass usually shows the idle no_track
        // state.
        syncPlayerControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For manager-backed lists the manager's stored status decides what to reload after a
        // restart: re-expand when it is EXPANDED, reload the saved file (up to a day old) when it
        // is SAVED.
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio569846_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause, so the scroll row is kept even if the process is killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which avoids
        // overlapping writes to the same file.
        if (playlistExpandable && !Audio569846_PlaylistManager.isSavingOrExpanding(Audio569846.this))
        {
            savePlaylistToService();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling sets isCancelled, which the background loop checks on every item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cached views are dropped below because the setters look them up again on next use.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        cancelRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its result does not arrive at a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private void startTimeBlink()
    {
        // The running flag keeps a second start from posting another tick while one is already
        // queued.
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopTimeBlink()
    {
        // Stopping needs the time view, since it also makes sure the text is left visible after
        // the blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it is playing; each run reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int msecs = audioService.getPosition();
                // -1 means no position is known; the text then shows "0:00".
                if (msecs != -1)
                {
                    seekBar.setProgress(msecs);
                    setCurrentTime(TimeFormatter.format(msecs));
                }
                else
                {
                    seekBar.setProgress(msecs);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible using blinkVisible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void syncPlayerControls()
    {
        // Looked up every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are active only when the service plays this playlist; otherwise everything
            // is reset to zero and no_track.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is fetched only when the title line is uncached, empty or
                    // showing no_track, so an error or a blanked line is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Fetch text only if no other state was previously set.
                        setTrackTitle(audioService.getTitle());
                    }

                    int msecs = audioService.getPosition();
                    String time;
                    if (msecs != -1)
                    {
                        seekBar.setProgress(msecs);
                        time = TimeFormatter.format(msecs);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // Duration -1 (unknown) shows "0:00" as total time.
                    msecs = audioService.getDuration();
                    if (msecs != -1)
                    {
                        time = TimeFormatter.format(msecs);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Starts the one-second progress polling.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags move playback, and only while the service plays this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button only if the player is playing this playlist.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is told track 0.
                intent.putExtra("com.cynelor.lagusitinurhaliza.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service when it plays this list; otherwise only the
            // local index moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Tapping the indicator toggles between sequential and shuffle, with a short
                    // toast either way.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick taps replace the text instead of queueing several
            // messages.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String getNowPlayingText(AudioItem info)
    {
        String nowPlayingText = "";
        if (info != null)
        {
            String title = info.title;
            if (title != null && title.length() > 0)
            {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (info.hasUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += info.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used.
                String location = info.uri;
                if (location != null && location.length() > 0)
                {
                    nowPlayingText = info.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when empty or when info is
        // null.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            // Default OFF; valueOf throws IllegalArgumentException for a stored string that is not
            // a constant name. The fallbacks below apply only when no preferences object is
            // returned.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText)
    {
        // The mode goes to the service, the local playlist, the indicator and preferences, so the
        // next getRepeatMode returns it.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
        {
            showToast(feedbackText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            int color = -1;
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ in tint.
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            // Default SEQUENTIAL; an unknown stored name makes valueOf throw.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local list is reshuffled first so its new order can be copied to the
                // service.
                playlist.shuffle();
            }
        }
        Playlist svcPl = audioService != null ? audioService.getPlaylist() : null;
        if (svcPl != null)
        {
            svcPl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean restored = false;
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // The service list takes a copy of the local order when it is empty or has as
                    // many items as the local order; for example a local order of 10 and a service
                    // list of 10 items are copied. Otherwise it is reshuffled on its own.
                    if (svcPl.items == null || svcPl.items.size() == 0 || playlist.shuffleOrder.size() == svcPl.items.size())
                    {
                        svcPl.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restored = true;
                    }
                }
                if (!restored)
                {
                    svcPl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
        {
            showToast(feedbackText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color = -1;
        ImageButton iab = findViewById(R.id.indicator_shuffle);
        if (iab != null)
        {
            // The shuffle state only changes the tint; SHUFFLE keeps whatever drawable the button
            // already has.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iab.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    iab.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            iab.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A fixed file name not tied to this class, so code using the same name reads the same
        // shuffle and repeat modes.
        return getSharedPreferences("com.cynelor.lagusitinurhaliza.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void applyColors(int paletteColor)
    {
        int themeRes = 0;

        // -1 means no palette color: the base color comes from the toolbar theme when one is set;
        // without one activeColor keeps its old value.
        if (paletteColor == -1)
        {
            // No palette color given: base the color on the toolbar theme.
            themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                activeColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeWrapper(this, themeRes));
            }
        }
        else
        {
            activeColor = paletteColor;
        }

        // The off color is derived from activeColor through the toolbar theme, or equals it when
        // no theme is set.
        inactiveColor = activeColor;
        themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getAdjustedColor(ThemeUtils.getThemeWrapper(this, themeRes), activeColor);
        }

        ImageView iv;
        // Controls and text use the active color; the shuffle and repeat indicators start in the
        // off color until their update methods recolor them.
        iv = findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor)
    {
        // -1 means no base color: the bar keeps its background but the accent color is still
        // applied.
        if (baseColor != -1)
        {
            toolbarColor = baseColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    private boolean isNewHtml(String url)
    {
        // True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
        if (url != null && !url.equals(lastBadHtml))
        {
            return true;
        }

        return false;
    }
}
