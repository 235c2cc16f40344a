/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. A load reads a stored playlist with Playlist.PlaylistLoader and keeps it
 * only if it is recent enough. An expand builds a new playlist from the current one plus four
 * string-array resources with Playlist.PlaylistExpander, and can save the result afterwards. The
 * static currentPlaylist links the steps: successful loads and expands replace it, while expand
 * and save read it, so an expand needs a prior load or setCurrentPlaylist call. Every status
 * change goes through setStatus, which also writes it to SharedPreferences so other components can
 * poll it with the static query methods.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521250_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so broadcasts only reach receivers registered with
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError copies its current name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set every later load or expand
     * handled by this service instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so onDestroy and CANCEL act on whichever loader ran
     * most recently; volatile because the main thread reads what the worker thread writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with other classes in the
     * package through the accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio521250_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio521250_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is not marked cancelled while the status is SAVING, so
        // a save in progress is left to run; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind a load or expand still running on the worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // The flag is checked after loadPlaylist returns and before an expand starts, so
                // it also catches work that the loader or expander did not notice.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @SuppressWarnings({"CallToStringConcatCanBeReplacedByOperator", "AutoBoxing"})
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                // A missing extra defaults to one day; createLoadIntent passes 0, which turns the
                // age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips loading entirely and reports ERROR_LOADING with
                // no FILENAME extra when the name is null.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancel signals wins over a loaded playlist, so a playlist
                    // built just before CANCEL arrived is dropped and never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, letting receivers tell a too-old file from a missing
                        // or broken one.
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH as set in loadPlaylist; the current playlist is
                            // replaced before the broadcast so a receiver reading
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, fileName);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once into a local, so a concurrent
                // setCurrentPlaylist cannot change which playlist is expanded midway.
                final Playlist toExpand = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    // All four array ids default to 0, so the caller must supply each of them for
                    // getStringArray to find a resource.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(FILENAME);
                    final boolean saveAfterExpanding;
                    // With a null file name the save flag is still read from the extra, and
                    // savePlaylist then reports ERROR_SAVING rather than writing.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    // A CANCEL received before expanding starts returns early, leaving the
                    // previous expander field untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's folder and modes, so the
                                // expanded playlist keeps its asset folder; the tracks come from the
                                // resource arrays.
                                expander.folder = toExpand.folder;
                                expander.loadMode = toExpand.loadMode;
                                expander.playbackOrder = toExpand.playbackOrder;
                                expander.repeatMode = toExpand.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result so that a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving happens only after EXPANDED is broadcast, so receivers get the
                        // expanded playlist first and a later PLAYLIST_SAVED or ERROR broadcast
                        // for the file.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so that onDestroy leaves the loader alone from
                // the very start of the save.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the stored playlist is within maxAgeMillisecs. If load leaves the
     * loader cancelled, no status is set here and it stays LOADING; in error, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count
                // toward the age.
                final long millisecs = System.currentTimeMillis();
                // The loader reports cancellation and failure through its own state rather than by
                // throwing, which is why both are checked after load returns.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with the clock at 1,000,000 and a stored timestamp of 900,000
                    // the age is 100,000 ms; a one-day limit accepts it, a 50,000 limit marks it
                    // STALE, and a timestamp after the clock gives a negative age that is also
                    // STALE.
                    final long annotationAge = millisecs - loader.timestamp;
                    // A maxAgeMillisecs of 0 or less skips the check, so any stored playlist is
                    // built however old it is.
                    if (maxAgeMillisecs > 0 && (annotationAge < 0 || annotationAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here on the worker thread,
                        // before onHandleIntent decides whether to broadcast it or discard it as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error, which also prints its stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loading one in the field, so onDestroy's SAVING check
            // applies to this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast so a receiver that calls getStatus on it
                // already sees the final state.
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Storing every change lets getStatus in another component read the progress without
        // binding to this service.
        storeStatus("STATUS", status);
    }

    @SuppressWarnings("SameParameterValue")
    private void storeStatus(String item, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(item, status.name());
                // commit writes synchronously on the worker thread, so the value is on disk before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // The stored text always comes from PlaylistStatus.name() in storeStatus, so
                // valueOf maps it back to the same constant; with no stored entry the result stays
                // UNKNOWN.
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        // Both checks read the persisted status once, so they reflect the last setStatus call of
        // any service instance, even one no longer running.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521250_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // A max age of 0 disables the staleness check, so an intent built here loads the stored
        // playlist whatever its age.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status first, because this reads the field at send time to fill the
        // STATUS extra.
        intent.putExtra(STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * All action and broadcast names below are this prefix plus a suffix, for example the load
     * action ends in action.LOAD; receivers must register for these exact strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev658544.app960989.Audio521250.PlaylistManager" + ".";
    }

    /**
     * SharedPreferences file that holds only the STATUS entry, shared by storeStatus and
     * getStatus.
     */
    private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev658544.app960989.Audio521250.PlaylistManager";

    private static final String FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";

    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";

    private static final String FILES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @SuppressWarnings({"CanBeFinal"})
    private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private final static String CANCEL = getActionPrefix() + "action.CANCEL";

    @SuppressWarnings({"CanBeFinal"})
    private static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent with STATUS and FILENAME extras when loading ended without a playlist and was not
     * cancelled.
     */
    private static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent with STATUS plus FILENAME for load and save failures, or PLAYLIST_ID for expand
     * failures, each added only when it is not null.
     */
    private static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
}
