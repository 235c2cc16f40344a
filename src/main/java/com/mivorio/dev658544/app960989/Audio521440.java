/*
 * Shows a list of audio tracks with transport controls (play, pause, previous, next, shuffle,
 * repeat and a seek bar) and drives a bound playback service and a cache service. The list is
 * either built at once from resource arrays or requested from the playlist manager service by LOAD
 * or EXPAND intents; results come back as local broadcasts, which put the list in the adapter and
 * hand it to the playback service. onStart binds the player and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Playback can start only once both the list and the
 * service exist, so requests wait in autoPlayTrack and autoPlayPending until the later of the two
 * arrives. Context menu entries set tracks as system sounds through a two-step permission flow
 * whose state lives in pendingPermissionRequest and pendingTrackIndex, and open a track info
 * dialog filled by background metadata tasks.
 */
package com.mivorio.dev658544.app960989;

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

/**
 * The adapter is built with this activity as its context, its item-click listener and its
 * context-menu listener (see refreshPlaylistAdapter), so row taps arrive at onItemClick and long
 * presses at onCreateItemContextMenu.
 */
public class Audio521440 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Replaced in onCreate while it is still -1; the share actions pass it to AppColors.getAppName
     * to build their fallback text.
     */
    int appNameId = -1; // will get default value if this is not set
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the instance state and compared
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * background of the transport controls.
     */
    private int toolbarColor;
    private static boolean sFirstLaunch = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" feature is enabled for this screen.
     */
    private static MivorioActivity.FeatureGate parentChecker = new MivorioActivity.FeatureGate();
    /** The assets folder of the screen's list, set on its expander. */
    private static final String PLAYLIST_FOLDER = "Audio521440/playlist_17";

    @Override
    protected boolean isParentReachable() {
        // The result is true only when the feature gate reports "material" as enabled, and false
        // in every other case.
        boolean result = true;
        if (parentChecker.isEnabled(this, "material")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a resource array, so the parent screens can change without a
        // code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521440_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty, and super is not called, so the base class implementation of this callback never
     * runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music_controls stub, the recycler, the seek bar and
        // the ad container that onCreate and updateSeekBar look up by id.
        setContentView(R.layout.audio_main);
    }

    private static String getAudioEventName() {
        // Yields "audio_event": "Audio" lowercased is "audio", and the suffix is then appended.
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * The three receivers below are non-null only while registered. onStart creates and registers
     * each one only when it is null, and onStop unregisters it and sets it back to null, so a
     * receiver is never registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; updateSeekBar
     * runs directly instead of rebinding when this is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart and playTrack do not request a second
     * binding while the first is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Reconciles the activity's list with the one the service holds each time the player service
     * connects, then replays any playback request that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; what get() returns is stored as is,
            // and the code below checks audioService for null before using it.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;
            // Initialize seek bar so track is ready to play; it will have no updates
            // until a track starts playing.
            updateSeekBar();

            // Paused on this list: start the blinker, as the Paused broadcast handler also does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service paused on this list makes the current time blink, as the Paused state
                // broadcast does.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service holds a non-empty list that is the same playlist, the activity
            // takes the service's instance so that its index and state match what is playing. When
            // the service's list is null or empty, the activity's list is handed over. A different
            // non-empty list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // The retry count is reset and auto-play turned off on every hand-over,
                        // just as playTrack does.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Start playback if this is a deep link with an index
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is cleared
                    // after one use, so reconnecting later does not replay the track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Start playback if this is a list update that should restart
                else if (autoPlayPending) {
                    // autoPlayPending always starts at track 0, whereas a deep link names its own
                    // index.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // initialize indicators
            updateShuffleIndicator(getPlaybackOrder());
            // The indicators are refreshed after the list is settled because getPlaybackOrder and
            // getRepeatMode can fall back to the list or the service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * On connection it stores the cache service, chooses the shared cache file and passes the
     * screen-specific cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the same AudioBinder type the player connection uses, reached through
            // serviceReference.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Set the cache we will use
            audioCacheService.selectFile("audio_cache.dat");
            // selectFile runs first, so the service already has its shared file chosen when it is
            // given the screen-specific file.
            audioCacheService.mergeAndDelete("Audio521440_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The observer is dropped together with the flag, so nothing keeps observing a service
            // that has gone away.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * A background pass that brings the cache entries of this list into line with the files on
     * disk and with the player's state. It returns TRUE when any entry was changed, so that
     * onPostExecute refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Read throughout doInBackground without a null check, so it must be assigned before
         * execute() is called.
         */
        Audio521440 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Starts as FALSE and becomes TRUE on any status write that should redraw the rows.
            Boolean result = Boolean.FALSE;
            Playlist playlist = activity.playlist;
            // Nothing is done without both a list and a cache service; the result then stays
            // FALSE.
            if (playlist != null && activity.audioCacheService != null) {
                // When isCacheEnabled() is false, fileExists below is always false. Every pinned
                // entry is then unpinned and every downloaded one is reset to NONE.
                boolean checkExistence = CachePreferences.isCacheEnabled();
                // When queue support is off, QUEUED entries are left as they are and no downloads
                // are started.
                boolean checkQueued = CachePreferences.isQueueEnabled();
                // With a player service present, playback statuses are reconciled too. Without
                // one, only the file checks in the second loop run.
                if (activity.audioService != null) {
                    // True when the service holds this same playlist. Only then can any item here
                    // be the one that is playing.
                    boolean currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty placeholder instead of null lets isSameAs be called on every item
                    // without a null check.
                    AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each item, so the cancel(true) in onStop ends
                    // the pass between two items.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentItem);
                            // Untracked URLs skip the cache checks but still reach the
                            // playback-status block below.
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean fileExists = checkExistence && activity.cachedFileExists(cacheItem.fileName);
                                    // if user pinned it but it has gone missing, remove the pin
                                    if (!fileExists) {
                                        // Example: a pinned entry whose file was deleted, with
                                        // caching enabled, gets setDownloaded(false) and sets the
                                        // result to TRUE.
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it should be there and is not, reset the state
                                    boolean fileExists = checkExistence && activity.cachedFileExists(cacheItem.fileName);
                                    // The result is TRUE in both cases, so the rows are redrawn
                                    // even when the file was found where expected.
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are restarted only when isQueueEnabled() allows
                                // it, and never for streams or items that cannot be downloaded.
                                if (checkQueued && itemState == CacheItem.CacheState.QUEUED) {
                                    // A QUEUED entry is restarted only for a downloadable item
                                    // that is not a stream.
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    // It was playing or streaming; if it is no longer the
                                    // current item, mark it as stopped
                                    if (!(currentTrack && trackIsCurrent)) {
                                        // An entry left in PLAYING or STREAMING is moved to
                                        // STOPPED unless it is the current item of the list the
                                        // service holds.
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        result = Boolean.TRUE;
                                    }
                                }
                            }
                            // This runs outside the isTracked check, so the current item gets
                            // STREAMING, PLAYING or PAUSED even if the cache was not yet tracking
                            // it. A stopped player writes nothing here.
                            if (currentTrack && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    result = Boolean.TRUE;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the pinned and downloaded file checks run; no
                    // playback status is written.
                    int trackCount = activity.playlist.size();
                    for (int i=0; i<trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean fileExists = checkExistence && activity.cachedFileExists(cacheItem.fileName);
                                    // if user pinned it but it has gone missing, remove the pin
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it should be there and is not, reset the state
                                    boolean fileExists = checkExistence && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // An AsyncTask returns this as Object, and onPostExecute casts it back to Boolean.
            return result;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // A cancelled task never reaches this method, so the check only guards against a
            // cancel that lands as the method starts.
            if (!isCancelled()) {
                Boolean result = (Boolean) o;
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // nothing to do
        }
    }

    /**
     * onStop cancels and clears it, so a pass never outlives the visible screen.
     */
    private CacheSyncTask syncTask;

    /**
     * Set on connection and cleared only in onDestroy, so it can still refer to the service after
     * onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the download and delete actions fall back to
     * starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheInterface cacheObserver;
    /**
     * The list shown in the recycler. It is replaced when a LOADED or EXPANDED broadcast arrives,
     * or when the service holds the same playlist on connection.
     */
    private Playlist playlist;
    /**
     * A request to start track 0 once both the list and the service exist; it is consumed by
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * A track index from a deep link, or -1 for none; it waits for the same conditions as
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean retainedConfig;

    /**
     * Fetched in onCreate without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * onStop sets it to null and updateSeekBar fetches it again, so any use after stopping must
     * cope with null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the options menu is built, or when the refresh item is removed; showRefreshAction
     * then records progressPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track resources call for the playlist manager to build the list. It is saved
     * in the instance state and decides whether onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    /**
     * The refresh animation was requested before a menu item existed. onCreateOptionsMenu replays
     * it and clears the flag through showRefreshAction.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state.
     */
    private boolean needRefreshAction;

    // Track info dialog
    private View trackInfoView;
    /**
     * This flag and the trackInfo strings below are saved in the instance state, so dialog 2 can
     * be filled again after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Captured from the dialog's scroll view when the state is saved, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These three codes serve both as permission request codes and as action codes in
     * pendingPermissionRequest; they differ from the code 50 used for the write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Both hold -1 when nothing is waiting. They carry the action and the track across the
     * permission dialog, the system settings screen and the permission result, because those
     * callbacks bring only a request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The running metadata task, if any. It is cancelled in onDestroy and when the waiting dialog
     * is cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while info for this item is being fetched. It is saved as "GettingTrackInfo", which
     * makes onCreate treat the dialog as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Restored from and saved to the instance state. A stream whose uri equals it is shown with
     * empty info without a new fetch.
     */
    volatile String lastBadHtml;

    /**
     * Assigned again on each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused so that quick changes of shuffle or repeat replace the text on screen rather than
     * queue one toast after another.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors. The initial value stays only when no swatch is given and the
     * theme has no toolbar_theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags gate the context menu entries and the share action bar item, and are checked
     * again when a selection is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped on each blink tick; the field is shown when it is true at the time of the tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted work runs on the UI thread.
     * showTrackInfo relies on this when a background task calls it.
     */
    private final Handler handler = new Handler();


    private int rotation = -1;

    /**
     * Update the seek bar and current time of the playing track
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms only while the service reports that it is playing, so
        // the chain ends when playback stops and updateSeekBar has to start it again.
        @Override
        public void run()
        {
            // Nothing is done once onStop has set seekBar to null or before the service has
            // connected.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // run again in one second
                    }
                }
            }
        }
    };

    private void applyThemeColors(int background)
    {
        // determine the primary color, used for the track title and controls
        if (background == -1) {
            // A background of -1 means no color was supplied, so the control color is taken from
            // the toolbar theme; if the theme has no such attribute, primaryColor keeps its
            // current value.
            int texture = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (texture != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, texture));
            }
        } else {
            primaryColor = background;
        }
        // Default icon color
        secondaryColor = primaryColor;

        // Secondary color is used for the shuffle and repeat indicators
        int texture = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        // The secondary tint for the shuffle and repeat indicators is derived from the primary one
        // through the toolbar theme; without that theme it equals the primary color.
        if (texture != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, texture), primaryColor);
        }

        // Each view is tinted only if the layout has it, so the method also runs harmlessly before
        // the transport controls are inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int background)
    {
        // A swatch of -1 leaves the background of the controls as it is, but the colors are still
        // applied from background.
        if (swatch != -1) {
            toolbarColor = swatch;
            // Found by the stub's id, so this relies on the inflated controls layout having that
            // id on its root.
            View controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                ((LinearLayout) controlsView).setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(background);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate is expected to set the layout through the setContentView() override,
        // because everything below looks views up by id.
        super.onCreate(savedInstanceState);

        // All receivers are registered with this local manager, so they hear only broadcasts from
        // inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521440_activity_title);

        // The inflated layout contains only the transport controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // On a recreated activity the stub may already be gone, and findViewById then returns null
        // or the inflated view, so the inflation is skipped.
        if (stub != null) {
            // Setting a layout resource and inflating the stub replaces the stub (view)
            // with the inflated layout (tree of views)
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of receiving a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Setup playback button event handlers
        if (playButton == null) {
            // These button fields are null on the first creation; updatePlayPauseButtons looks
            // them up the same lazy way.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // No null check here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a value that is still -1 is replaced, which leaves room for an id set before this
        // point.
        if (appNameId == -1) {
            appNameId = AppColors.getDefaultTitle(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was in progress;
        // it later selects a cache age of 0 for the load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys must match those written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was in progress; showing dialog 3 again starts a new one
            // from this item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored before the service connects, so the last title is visible at once;
            // updateSeekBar may overwrite it later.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh started before rotation keeps animating once the menu has
            // been rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Handle intent, once: a recreated screen would replay the track
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no deep-link track; the value is kept until the service and the list both
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh screen never waits to play track 0; only later code sets this flag.
        autoPlayPending = false;

        // When the manager is idle, this screen chooses how to get its list. When it is busy, the
        // result arrives later as a broadcast.
        if (!Audio521440_PlaylistManager.isLoadingOrExpanding(this)) {
            // The decision comes from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521440_track_types,
                    R.array.Audio521440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed instead while
                // the track info dialog is showing or being restored.
                long ttl = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(ttl);
            } else {
                // A list that needs no expansion is built at once from the resource arrays, with
                // the saved shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                builder = builder.withResources(this,
                        R.array.Audio521440_track_files,
                        R.array.Audio521440_track_titles,
                        R.array.Audio521440_track_descriptions,
                        R.array.Audio521440_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = getRepeatMode();
                // The id is the class name, the same id that expandPlaylist uses, so lists from
                // both paths carry the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are computed only on a fresh start; a restored activity already read them
            // from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521440_track_types,
                        R.array.Audio521440_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load in progress does not.
            if (Audio521440_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Tie hardware volume controls to media stream instead of notifications
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for theme-derived colors; onToolbarSwatchReady can apply new ones later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Check what was done
        if (playlistExpandable) {
            AdManager.refresh();
            // Returning to the screen acts on what the manager last recorded: EXPANDED starts
            // another expansion, and SAVED reloads the saved file with a one-day maximum age.
            PlaylistStatus status = Audio521440_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the list
                long ttl = 24 * 60 * 60 * 1000L;
                // Only the SAVED status reloads; any other status leaves the current list in
                // place.
                loadPlaylist(ttl);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start so that a change made in preferences applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a binding still pending from playTrack is not requested a
        // second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with an explicit service class and a START action, with player type 0.
            Intent intent = new Intent("com.mivorio.dev658544.app960989.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The state, text, position, track and error actions all reach AudioServiceReceiver, which
        // ignores them unless the service holds this list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Usually runs before the service has connected, so it first shows the disabled, empty
        // state; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is recorded on every pause, so restoreListPosition can return to it
        // later.
        saveListState();
        retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Don't do auto save if an update is in progress...
        if (playlistExpandable && !Audio521440_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is handed to the manager only when it is not already saving or expanding,
            // so this save does not overlap one of the manager's own.
            savePlaylist();
        }
        // Cancelling here keeps the sync pass from touching the activity after it has stopped.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a binding still in progress. Both flags are cleared, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With these cleared, the next updateSeekBar fetches the views again and rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Clears progressPending too, so a stopped screen keeps no pending refresh animation.
        stopRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancelled before super.onDestroy, so the task does not go on working for a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service here is the only place the reference is released.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only while the info dialog is up; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so that the menu and its animation come back as they were.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Expansion runs in a service so it continues if the user navigates away
        Intent refreshList = new Intent("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521440_PlaylistManager.class);
        // The base list has folder, mode, order and id but no resource arrays; those are sent to
        // the manager as resource-id extras instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads the base list through this static setter, so it must be set before
        // startService.
        Audio521440_PlaylistManager.setCurrentPlaylist(builder.build());
        // The same four arrays onCreate uses, passed by resource id for the manager to read.
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521440_track_files);
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521440_track_titles);
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521440_track_descriptions);
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521440_track_types);
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521440_playlist.json");
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as PLAYLIST_EXPANDED or ERROR. The refresh animation runs until
        // one of them stops it.
        startService(refreshList);
        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        // Nothing can be shown before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap the list inside it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio521440);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListState.
        restoreListPosition();
        // Playback can only start once both the list and the service exist. Until then
        // autoPlayTrack and autoPlayPending wait, and onServiceConnected acts on them.
        if (playlist == null || audioService == null) {
            // The requests stay pending, and onServiceConnected acts on them when the service
            // arrives.
            return;
        }
        // Start playback if the service is idle
        if (autoPlayTrack >= 0) {
            // The && binds tighter than ||: playback starts when the service is stopped, or when
            // it is paused on a different list. A service paused on this same list is left alone.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when playback was not started, so a deep link never fires twice.
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Example: the service is paused on another screen's list, so isPaused is true and
            // samePlaylist is false, and track 0 starts.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        // Reached on both branches once the service exists, which ends any pending request.
        autoPlayPending = false;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The index is set on the list first, so a later hand-over carries it even when no
        // playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track is read through the adapter; a null adapter or item stops here with only the
        // index changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            // The service receives this list before the play intent, so the TRACK_INDEX extra is
            // read against it.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view makes updateSeekBar fetch it again and replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // Make sure the service is bound
            if (!serviceBound) {
                // Binds with the play intent when not yet bound; otherwise the seek bar is
                // refreshed at once.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getActivityPreferences()
    {
        // A file shared by the repeat and shuffle settings, separate from the getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.mivorio.dev658544.app960989.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the list and the indicator, stores it under REPEAT_MODE,
     * and shows a toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Loads the repeat mode previously set by the user.
     * If no saved value exists, the value in the currently loaded playlist is returned.
     * If there is no playlist, the value from the playback service is returned.
     * @return The saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadSavedRepeatMode supplies OFF when nothing is stored, so the list and service
        // fallbacks run only if the preferences object is null.
        Playlist.RepeatMode result;
        // Return the saved mode (user-managed), then playlist, then player
        result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the order to both lists, shuffling where needed, then updates the indicator, stores
     * PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
    {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            // Only SHUFFLE reorders; switching back to SEQUENTIAL just changes the field.
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list can be another object, or another playlist, than the one shown here.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playbackOrder = mode;
            // The activity's list was shuffled above. The service's list is shuffled too only when
            // it lacks those tracks in that order, so one list is not shuffled twice.
            if (mode == Playlist.PlaybackOrder.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameTracks(playlist))) {
                // This may be a different list; if so, shuffle it as well
                serviceList.shuffle();
            }
        }
        // The indicator follows the requested mode even when neither list exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Loads the shuffle mode previously set by the user.
     * If no saved value exists, the value in the currently loaded playlist is returned.
     * If there is no playlist, the value from the playback service is returned.
     * @return The saved shuffle mode.
     */
    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        // As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only if
        // the preferences object is null.
        Playlist.PlaybackOrder result;
        // Return the saved mode (user-managed), then playlist, then player
        result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaybackOrder loadSavedShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        // SEQUENTIAL is the default when PLAYLIST_MODE was never written; an unknown stored name
        // makes valueOf throw.
        return prefs != null
                ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * On return to the activity, scroll the list back to the saved position.
     */
    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity class; with no saved value, the list
        // goes to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Record the first completely visible list position, and the playlist state.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are saved along with the scroll
                        // position whenever a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When allowed, the share item always shows as an action with the share icon; otherwise it
        // is removed from the menu.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when the refresh item stays, and showRefreshAction needs it
        // to expand the action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation requested before the menu existed.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current shuffle mode: SEQUENTIAL checks "off",
        // any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                int optionId = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                // Example: ALL_TRACKS checks repeat_mode_all; OFF, or any mode not listed, keeps
                // repeat_mode_off.
                switch(repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // result stays false for the shuffle cases, so they are also passed to
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Shuffle choices show no toast because the message is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Repeat choices are applied only when a list exists; otherwise result stays false and
            // the base class handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Saves the scroll position before expanding, so the rebuilt list can return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a loaded track, the text comes from the service: the now-playing title,
                // then the item's uri when it is a web link.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    // Without a service track, the text is built from the list's current item, if
                    // the list has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Example: with nothing playing and no current index, the text becomes
                // listening_to formatted with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppColors.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;
            // This item always shows a no-current-track toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the activity's list is the same playlist the service holds, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The menu is built only for a valid index. Each item's id is the track index and its
        // group id is the action, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, appears only when the item exists; the header falls back to
                // a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The id carries the track index given in onCreateItemContextMenu.
        int index = item.getItemId();
        // An id of -1 means there is no track index; not a handled item
        if (index != -1) {
            // The group id selects the action and must match the ids given in onCreateItemContextMenu.
            switch (item.getGroupId()) {
                // Each sound action first makes sure the app may write system settings; if not, it
                // sends the user to the system screen and continues in onActivityResult.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares text for the chosen row, not for the playing track; missing data shows an
                // error toast.
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(index);
                            if (itemToShare != null) {
                                String nowPlaying = buildNowPlayingText(itemToShare);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppColors.getAppName(this, appNameId));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                intent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem itemToInfo = playlist.getItem(index);
                        if (itemToInfo != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = itemToInfo;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads an item, then plays it through a PendingIntent that the cache
                // service fires when the download is done.
                case 11: // download and play item
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents are not merged
                            // into one.
                            int requestCode = RequestCodes.next();
                            Playlist zlist = playlist;
                            String itemTitle = itemToCache.title;
                            Intent play = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
                            play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                            if (zlist != null) {
                                play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", zlist.id);
                            }
                            // The prefix and load intent let the service rebuild this list from
                            // the saved file if it no longer holds it.
                            play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX", Audio521440_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                play.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", itemTitle);
                            }
                            // The load intent names the same file that savePlaylist and
                            // loadPlaylist use.
                            Intent archivePlaylist = Audio521440_PlaylistManager.createLoadIntent(this, "Audio521440_playlist.json");
                            play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), archivePlaylist, 0));
                            PendingIntent onCaching = PendingIntent.getService(this, requestCode,
                                    play, 0);
                            // Downloads directly through the bound cache service, or starts it
                            // with a DOWNLOAD intent carrying the same PendingIntent when it is
                            // not bound.
                            if (onCaching != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(itemToCache.uri, false, true, onCaching);
                                } else {
                                    Intent downloadCache = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadCache.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", itemToCache.uri);
                                    downloadCache.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                                    downloadCache.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", onCaching);
                                    startService(downloadCache);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing; AUTOPLAY is false on the intent fallback.
                case 12: // download item
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToCache.uri);
                            } else {
                                Intent downloadCache = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadCache.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", itemToCache.uri);
                                downloadCache.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                                startService(downloadCache);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike the other actions, it has no
                // intent fallback.
                case 13: // cancel download item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null) {
                            audioCacheService.cancelDownload(itemToCache.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen index.
                case 14: // play item
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play item
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current index of the list the
                // service holds, so other rows cannot stop someone else's playback.
                case 16: // pause item
                    if (audioService != null && playlist != null) {
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (trackIsCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop item
                    if (audioService != null && playlist != null) {
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (trackIsCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Replay on the current track seeks the player to 0 and resets the cached
                // progress. On any other row it only resets the cached progress, which needs the
                // cache service.
                case 18: // replay item
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (trackIsCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUri(index);
                                audioCacheService.setProgress(url, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setProgress(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or by a DELETE intent when the cache service
                // is not bound.
                case 19: // clear item
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(index);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent deleteCache = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCache.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteCache);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class and return its answer.
                default:
                    // not us
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed, even when its conditions were
            // not met.
            return true;
        }
        // An id of -1 carries no track index, so the item goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * The action and track are stored first, so the permission callbacks can resume them.
     */
    private void setAsSoundWithPermission(int action, final int trackIndex)
    {
        pendingPermissionRequest = action;
        pendingTrackIndex = trackIndex;
        // Storage permission is needed here; the settings permission was already checked by the
        // caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionRequest
                                        // when the button is pressed, which is the action stored
                                        // above.
                                        ActivityCompat.requestPermissions(Audio521440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Nothing to do; just forget the pending action
                                        pendingPermissionRequest = -1;
                                        // A refusal forgets the pending action, so a later
                                        // permission result finds nothing to do.
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Treat as cancel; just forget the pending action
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Just clear the pending action
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Example: action 2 maps to RingtoneManager.TYPE_NOTIFICATION. Any action outside 1 to
            // 3 sets nothing but still clears the pending values.
            switch (action) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Operation done; clear pending values
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener allow,
                                      DialogInterface.OnCancelListener cancel)
    {
        // Both buttons get the same listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, allow)
                .setNegativeButton(android.R.string.cancel, allow)
                .setOnCancelListener(cancel);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Uses the index kept in pendingTrackIndex, since this callback carries only the
        // request code.
        switch (requestCode) {
            // Example: an answered request with code 1 and grantResults[0] equal to
            // PERMISSION_GRANTED sets pendingTrackIndex as ringtone; an empty array means the
            // request was cancelled.
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the base class, but the pending values below are
                // cleared for them too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
        // The permission request was answered, whether granted or not
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow this app to modify system settings
     * @param action
     * @param trackIndex
     */
    private void requestWriteSettingsPermission(int action, final int trackIndex)
    {
        // Stored now and kept through the trip to the system settings screen; onActivityResult
        // picks them up.
        pendingPermissionRequest = action;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system write-settings screen is opened for this package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
                                // Request code 50 is what onActivityResult checks to resume the
                                // pending action.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing to do; just forget the pending action
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Treat as cancel; just forget the pending action
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Just clear the pending action
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Below Android M, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called in response to the async track info fetcher completing
     * @param track The item for which we fetched the info
     * @param result The result object, or an empty result if track info not available
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result)
    {
        // Cleared right away, even when called from a background task, so a later lookup can start
        // a new fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        // The dialog work is posted to the UI thread through handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The waiting dialog is removed before dialog 2 is shown.
                    removeDialog(3);
                    // The comparison is by reference with what DownloadResult.empty() returns; in
                    // that case, or for null, only the track title is shown and the stream section
                    // is empty.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: track "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title+newLine+newLine+result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A status of 0 is shown as offline and any other value as online,
                        // followed by listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // These are always empty here, so dialog 2 hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // New info opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog(2), because onPrepareDialog fills the views only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(track.uri);
                }
            });
        }
    }

    private boolean isNewMetadataUrl(String url)
    {
        // A null url counts as not new, so a stream with no uri shows empty info at once.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path)
    {
        // Needs the cache service to turn a stored file name into a full path; an empty or null
        // name counts as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track when it is
     * the same list the service already plays.
     */
    private void applyPlaylistState(Playlist newPlaylist)
    {
        // The list is handed to the service only when both exist; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service's list has the same content as this activity's own, no index
                // mapping is needed and only the playback state is copied. Otherwise, if the
                // service plays a list that is not the same playlist, the early return skips
                // setPlaylist, so the newly loaded list is not handed over at all.
                if (!serviceList.matches(playlist)) {
                    // A service list that is not this playlist ends the method here.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index is -1, or does not point at the item it plays, the
                    // item is looked up in the new list, first by equality and then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays uri X, which moved from index 4 to index
                            // 2 in the new list, so the new current index becomes 2.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the rows show
                // what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, in which case the new list is
            // handed over without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is built once by the legacy managed-dialog system; onPrepareDialog fills it
            // on each showing.
            case 2:  // TrackInfoDialog
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate waiting dialog; cancelling it stops the fetch.
            case 3: // trackInfoWaiting
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and removed; with no task, the dialog
                        // is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch.
        if (id == 2) {
            // No filling happens unless showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTv != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTv.setText(trackInfoTitle);
                } else {
                    titleTv.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, separator and text are shown together when the value is
            // non-empty and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTv != null) {
                    artistTv.setText(trackInfoArtist);
                    artistTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTv != null) {
                    artistTv.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
            // Album follows the same rule as artist.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTv != null) {
                    albumTv.setText(trackInfoAlbum);
                    albumTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTv != null) {
                    albumTv.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
            // Year follows the same rule.
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTv != null) {
                    yearTv.setText(trackInfoYear);
                    yearTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTv != null) {
                    yearTv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream section shows the text built by showTrackInfo and is hidden for local
            // items or missing data.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTv != null) {
                    shoutcastTv.setText(trackInfoShoutcast);
                    shoutcastTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTv != null) {
                    shoutcastTv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The scroll offset is restored only for the description, the part that can be long.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTv != null) {
                    descriptionTv.setText(trackInfoDescription);
                    descriptionTv.setVisibility(View.VISIBLE);

                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so that it happens after the new text has been
                        // measured.
                        scroll.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTv != null) {
                    descriptionTv.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // The fetch starts here rather than in onCreateDialog. Every showing of dialog 3,
            // including one restored after recreation, therefore starts a task from
            // trackInfoItem.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams go to the Downloader; local items go to an asset or stream metadata
                // task.
                if (item.type.isStream()) {
                    // If the status has not changed, show the info right away
                    if (!isNewMetadataUrl(item.uri)) {
                        // An unchanged stream uri skips the fetch and shows empty info at once.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // The dialog is shown once the metadata arrives
                    final AudioItem childItem = item;
                    // The listener gets this activity and the item, and the task is stored so it
                    // can be cancelled.
                    Downloader.DownloadListener callback = new Audio521440DownloadListener(this, childItem);
                    Downloader downloader = new Downloader(callback);
                    trackInfoTask = downloader;
                    downloader.execute(new String[]{item.uri});
                } else {
                    // local item
                    trackInfoItem = item;

                    // The dialog is shown once the metadata arrives
                    final AudioItem childItem = item;
                    TrackInfoListener callback = new Audio521440TrackInfoListener(this, childItem);
                    boolean handled = false;
                    // Asset items are read through an AssetFileDescriptor. Any other item falls
                    // through to StreamMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // The uri alone is the path when the folder is null or empty.
                            String full = item.uri;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "audio" with url "a.mp3" opens
                            // "audio/a.mp3". A lookup restored after recreation can run before the
                            // list is back; it uses the folder the list is built with.
                            String audioFolder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                full = audioFolder+"/"+full;
                            }
                            // openFd throws an IOException, for example when the asset does not
                            // exist, and the catch below then shows empty info.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(full)});
                            handled = true;
                        } catch (IOException e) {
                            // On failure the task and item are cleared before posting, so a new
                            // lookup can start.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(childItem, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // handled is still false here only for items that are not assets.
                    if (!handled) {
                        // not an asset, read the metadata from its url
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A missing item shows an empty info dialog instead of waiting forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            showTrackInfo(AudioItem.empty(), DownloadResult.empty());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If they returned, permission MAY have been granted
        if (requestCode == 50) {
            // Returning from the settings screen does not say whether access was granted, so it is
            // checked again here.
            if (canWriteSettings()) {
                // A granted setting resumes the stored action, which then checks the storage
                // permission.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Just abandon the pending request; the user can try again
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        boolean result = true;
        // Without a TelephonyManager the device is assumed to have a phone; only PHONE_TYPE_NONE
        // gives false.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void setAsRingtone(int position, int type)
    {
        // The checks run in this order: mounted storage, list, valid index, not a stream, then a
        // phone for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    // Streams cannot be set as a sound; the toast names the sound type through
                    // getTypeLabel.
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list's folder and the sound
                        // type; its result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // invalid position
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type)
    {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setAsRingtone have labels; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // Storage counts as present only when its state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the uri for web
     * links and uses the uri when the title is empty; the whole text is then formatted into
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String bgText = "";
        if (item != null) {
            bgText = item.title;
            if (bgText != null && bgText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    bgText += " (";
                    if (hasArtist) {
                        bgText += artist;
                        if (hasAlbum) {
                            bgText += ", " + album;
                        }
                        if (hasYear) {
                            bgText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        bgText += album;
                        if (hasYear) {
                            bgText += ", " + year;
                        }
                    } else if (hasYear) {
                        bgText += year;
                    }
                    bgText += ")";
                }
                // A web link has its uri appended after a space, so a shared message includes the
                // address.
                if (item.isWebLink()) {
                    if (bgText.length() > 0) {
                        bgText += " ";
                    }
                    bgText += item.uri;
                }
            } else {
                // Without a title the uri is used; a null uri becomes an empty string.
                bgText = item.uri;
                if (bgText == null || bgText.length() <= 0) {
                    bgText = "";
                }
            }
        }
        // This part of the message comes from the localizable string resource
        bgText = getString(R.string.listening_to, bgText);
        // A null item still gives listening_to formatted with an empty string.
        return bgText;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and starts its current index, or index 0 when
            // there is no list.
            if (viewId == R.id.play) { // play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) { // pause button
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) { // previous button
                // Previous and next go to the service only when it holds this list; otherwise only
                // the list's index moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) { // next button
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // A MANUAL advance is the same reason a user's next press would give.
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) { // shuffle mode
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a toast.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) { // repeat mode
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction()
    {
        // Without a menu item, the request is kept in progressPending for onCreateOptionsMenu to
        // replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    private void stopRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void updateSeekBar()
    {
        // Fetched again on each call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service holds this list; otherwise the whole
            // control area is reset to "no track".
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set to the service's duration so that progress and seeking
                    // use the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // If we restore, we do not know if we have a status or track data
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Example: after onStop, trackTitleView is null, so the service's
                        // now-playing text replaces the saved title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as 0:00, as happens for a live stream.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // If we don't know the position, it may be a radio station so not a fatal error
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater is started only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else { // no track
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this list; the time label follows the
                        // thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }
                });
                // The buttons follow the service's playing state, limited to this list by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this list in the service, blinking stops and the rows are redrawn to
                // drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Done by the playlist manager service; the result arrives as a broadcast
        Intent refreshList = new Intent("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.LOAD", null,
                        this, Audio521440_PlaylistManager.class);
        // The file name matches the one savePlaylist and expandPlaylist use.
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521440_playlist.json");
        // The manager is asked to load the saved list no older than maxAge; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(refreshList);
    }

    private void savePlaylist()
    {
        Intent refreshList = new Intent("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.SAVE", null,
                this, Audio521440_PlaylistManager.class);
        refreshList.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521440_playlist.json");
        // The manager reads the list through this static setter, so it is set before the SAVE
        // intent is sent.
        Audio521440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(refreshList);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows as playing only when the flag is true and the service holds this list.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        // Update the transport controls as well
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of the two buttons is visible at a time, when both exist in the layout.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle indicator image and tint.
     * @param mode
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SHUFFLE keeps the current image and uses the primary tint; SEQUENTIAL and any other
            // mode reset the image and use the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // OFF uses the plain repeat icon with the secondary tint; ONE_TRACK and ALL_TRACKS use
            // the primary tint.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one icon.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // Created once with empty text and reused, so a new message replaces the one on
            // screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        // The view is looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view is touched, so the text is kept for saving and comparing even
        // when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Toggles the visibility of the current time field on each tick, making it blink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // On each tick the view is shown or hidden by blinkVisible, which is then flipped; nothing
        // happens until setCurrentTime has cached the view.
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking()
    {
        // Ends any blinking and shows the field. Needs currentTimeView, which is cached only after
        // setCurrentTime has run once.
        if (blinkController != null && currentTimeView != null) {
            // The controller is stopped and the view shown, so blinking never leaves the time
            // hidden.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives broadcasts but takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // currently we don't handle notifications
        }
    }

    /**
     * Turns the player service's local broadcasts into title, time, seek bar, button and row
     * updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is ignored unless the service holds this list, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();
            // First make sure this is currently relevant...
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // value, including null.
                String state = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button before sound starts and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar to set the duration and restart the progress
                    // updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing starts the time blink; Preparing, Stopped and Playing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that their playing markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the seek bar and the time label only while the seek
                // bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title already
                // shows real text. An empty or null text becomes no_track.
                if (info != null && info.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        info = "";
                    }
                } else {
                    info = getString(R.string.no_track);
                }
                setTrackTitle(info);
            } else if (!"com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title; TRACK_CHANGED causes no change.
                String error = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives both ringtone results; neither one changes the screen.
            String action = intent.getAction();
            if (!"com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app960989.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: loaded or expanded lists replace the shown one, a missing
     * saved list starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // hadPlaylist is computed before playlist is replaced. It is true when the service has
            // no list or holds the old list of this screen, so the new list is then handed over.
            if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We need to know NOW if we are playing...
                boolean hadPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and order are read before the swap, so the saved choices, or the old
                // list's, carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // The manager publishes its result through this static getter; a null result
                // leaves the current list in place.
                Playlist newList = Audio521440_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service's current track and state are mapped onto the new list before
                    // the adapter shows it.
                    applyPlaylistState(playlist);

                    refreshPlaylistAdapter();
                    // initialize indicators
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager to save.
                    savePlaylist();

                    // The service takes the new list only if it had none or was on this screen's
                    // list.
                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink for a service paused on this list, since the adapter
                    // refresh does not.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This happens when the playlist is not available
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We need to know NOW if we are playing...
                boolean hadPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The expanded case matches the loaded one, but does not save here, because the
                // EXPAND request already asked the manager to save afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // A null result from the manager leaves the current list as it is.
                Playlist newList = Audio521440_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistState(playlist);

                    refreshPlaylistAdapter();

                    // initialize indicators
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // As for a loaded list, the service is switched over only when it had no list
                    // or held this screen's list.
                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when no list arrived.
                stopRefreshAction();
            } else if (!"com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field and holds the manager's status name, not
                // a title.
                String statusText = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh animation; saving and
                            // loading errors leave the screen unchanged.
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
