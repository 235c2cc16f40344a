/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * to in-process receivers through local broadcasts. Callers send LOAD, EXPAND or SAVE intents, and
 * onHandleIntent dispatches on the action. It hands file work to a Playlist.PlaylistLoader and
 * array expansion to a Playlist.PlaylistExpander, then keeps the result in a process-wide static
 * slot that later EXPAND and SAVE requests read. Every status change is stored both in a field and
 * in SharedPreferences, so the static getStatus helpers can report progress to other components
 * without binding to the service. A CANCEL intent is caught in onStartCommand before it is queued;
 * it flags any loader or expander and stops the service.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521441_PlaylistManager extends IntentService
{
   /**
    * The trailing dot lets action names be appended directly, and is stripped again to form the
    * SharedPreferences file name.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev658544.app960989.Audio521441.PlaylistManager.";
   }

   /**
    * Replaces the playlist that EXPAND and SAVE requests will operate on; the slot is static, so
    * it outlives any one instance of the service.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before any intent is handled, since every broadcast helper uses it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // an unfinished load is cancelled, but a running save is left alone
      if (status != PlaylistStatus.SAVING)
      {
         // The loader field also holds the saver during savePlaylist, which is why the SAVING
         // check comes first: flagging the loader then would touch a save in progress.
         if ((loader != null) && (loader.isPending() || loader.isRunning()))
         {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread, so a CANCEL takes effect while an earlier intent is still being
      // handled on the worker thread; the intent is still passed to super and queued, but
      // onHandleIntent matches no branch for it.
      if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
      {
         // Nothing in this class resets the flag, so for the rest of this instance's life the
         // EXPAND branch and the post-load check treat work as cancelled.
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((getActionPrefix() + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            // Extra keys use their own fixed prefix rather than getActionPrefix, so changing the
            // action prefix leaves them untouched.
            String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age is 86,400,000 ms (one day); createLoadIntent
            // passes 0, which turns the staleness check in loadPlaylist off.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if ((fileName != null) && !"".equals(fileName))
            {
               Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
               // Cancellation is checked before the result, so a playlist that finished loading
               // just as CANCEL arrived is discarded and reported as CANCELLED_LOADING.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
                  return;
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent localIntent = new Intent();
                     localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static slot is updated before the broadcast so receivers that call
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", fileName);
                     localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(localIntent);
                  }
               }
               else
               {
                  // A null result without cancellation carries the status loadPlaylist left
                  // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these
                  // cases apart.
                  Intent localIntent = new Intent();
                  localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
                  localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", fileName);
                  broadcaster.sendBroadcast(localIntent);
               }
            }
            else
            {
               // A null or empty file name never reaches the loader; broadcastError leaves out the
               // FILENAME extra when the name is null.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if ((getActionPrefix() + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // Callers must supply all four string-array resource ids, since each is read with
               // getStringArray below.
               int filesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
               // Saving needs both the flag and a non-empty name; a missing name gets past this
               // test, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               // A CANCEL that arrived before this request started ends it here, before any
               // expander is built.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander gets the current playlist's id and title through its
                        // constructor and these four settings copied over, while the track data
                        // comes from the resource arrays.
                        expander.folder = playlist.folder;
                        expander.loadMode = playlist.loadMode;
                        expander.playbackOrder = playlist.playbackOrder;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a cancelled expansion is never
               // published even if build returned a playlist.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService learns of the new playlist before the static slot is replaced and
                  // the broadcast is sent.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null)
                  {
                     Intent localIntent = new Intent();
                     localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcaster.sendBroadcast(localIntent);
                  }
                  // The save runs after the broadcast, so the persisted status goes EXPANDED, then
                  // SAVING, then SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, fileName);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // EXPAND needs a playlist already in the static slot, put there by a load, an
               // earlier expand or setCurrentPlaylist.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ((getActionPrefix() + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set here and again inside savePlaylist; a null current playlist or a null
            // or empty name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"));
         }
      }
   }

   /**
    * Returns null when the load is cancelled, failed, stale, missing or unreadable. Cancelled
    * loads leave the status unchanged, and failed ones set ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // Because a cancelled load returns here without a status change, onHandleIntent checks
            // the loader's cancelled state itself to report it.
            if (loader.isCancelled() || loader.hasFailed())
            {
               if (loader.hasFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }
            long age = now - loader.timestamp;
            // Example: with a one-hour limit (3,600,000 ms) and a file stamped two hours before
            // now, age is 7,200,000 and the result is STALE; a stamp in the future gives a
            // negative age and is stale too. A limit of 0 or less skips the test.
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
            {
               setStatus(PlaylistStatus.STALE);
            }
            else
            {
               playlist = loader.build(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * On success it broadcasts PLAYLIST_SAVED and returns early; every other path, including a null
    * playlist, a null or empty name or an IOException, falls through to ERROR_SAVING and an error
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if ((playlist != null) && (fileName != null) && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(fileName);
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Persisting on every change lets getStatus answer from any component; the stored value is
      // whatever was last written, even if the process later stopped mid-task.
      saveStatus("STATUS", status);
   }

   private void saveStatus(String tag, PlaylistStatus status)
   {
      // The file name is the action prefix minus its trailing dot, matching getStatus; the two
      // must change together.
      SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
              getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(tag, status.name());
            // commit blocks until the value is written, which is tolerable because setStatus is
            // only reached from onHandleIntent on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored name matching no PlaylistStatus
    * constant makes valueOf throw IllegalArgumentException, so renaming a constant affects values
    * already on disk.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
              getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS"))
      {
         String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * These checks read the persisted status, not the service field, so they work from any
    * component that has a context.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521441_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", fileName);
      // Zero disables the staleness check, so loads started through this intent accept a file of
      // any age.
      loadIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   private void broadcastSaved(String fileName)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", fileName);
      broadcaster.sendBroadcast(localIntent);
   }

   /**
    * STATUS carries the current status name; FILENAME and PLAYLIST_ID are added only when
    * non-null, so receivers must expect either to be absent.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null)
      {
         localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null)
      {
         localIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(localIntent);
   }

   /**
    * Static, so it is shared by every instance and by the static accessors, and stays set after
    * the service is destroyed for as long as the process lives.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * Volatile because these fields are shared between the main thread running onStartCommand and
    * onDestroy and the worker thread running onHandleIntent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;

   public Audio521441_PlaylistManager()
   {
      // IntentService uses this name for the worker thread it creates.
      super("Audio521441_PlaylistManager");
   }
}
