/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. It reports each outcome through in-process local broadcasts. Every step writes a
 * PlaylistStatus both to a field and to private shared preferences, so the static helpers can
 * report progress to any component without a reference to the service. A loaded or expanded
 * playlist is kept in a static field shared across service instances, and expand and save both
 * work from it, so a load or setLoadedPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, ahead of queued work, and flag the running PlaylistFile or
 * PlaylistBuilder.
 */
package com.dormeria.djladadipumpit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dormeria.djladadipumpit.Playlist.PlaylistBuilder;
import com.dormeria.djladadipumpit.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dormeria.djladadipumpit.PlaylistStatus.*;

public class Audioplayer_1607186689_58dcbdcdd0_PlaylistManager extends IntentService {

   /**
    * Intent actions accepted by the service; CANCEL is acted on only in onStartCommand and ignored
    * by onHandleIntent.
    */
   private static final String ACTION_LOAD = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager.action.CANCEL";

   /**
    * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
    * see them, and each carries CATEGORY_DEFAULT.
    */
   private static final String PLAYLIST_SAVED_ACTION = "com.dormeria.djladadipumpit.Audioplayer" +
         "_1607186689_58dcbdcdd0.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_LOADED_ACTION = "com.dormeria.djladadipumpit.Audioplayer" +
         "_1607186689_58dcbdcdd0.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_ACTION = "com.dormeria.djladadipumpit.Audioplayer" +
         "_1607186689_58dcbdcdd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED_ACTION = "com.dormeria.djladadipumpit.Audioplayer" +
         "_1607186689_58dcbdcdd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ERROR_ACTION = "com.dormeria.djladadipumpit.Audioplayer" +
         "_1607186689_58dcbdcdd0.PlaylistManager.broadcast.ERROR";

   private static final String PREFIX = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager.";

   /**
    * Name of the private preferences file that holds the persisted status under STATUS_PREF.
    */
   private static final String PREFS_NAME = "com.dormeria.djladadipumpit.Audioplayer_1607186689_58dcbdcdd0" +
         ".PlaylistManager";

   /**
    * Extra keys are built from this prefix, which differs from the one used for the actions and
    * for PREFIX.
    */
   private static final String EXTRA_PREFIX = "com.dormeria.djladadipumpit.PlaylistManager.";

   protected static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
   protected static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   protected static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
   protected static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   /**
    * Resource ids of string arrays passed to the builder by ACTION_EXPAND; each reads as 0 when
    * the extra is absent.
    */
   protected static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
   protected static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   protected static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   protected static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   /**
    * Honoured only when FILENAME_EXTRA is not the empty string.
    */
   protected static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   protected static final String STATUS_PREF = "STATUS";

   private LocalBroadcastManager broadcastManager;

   /**
    * Shared by every service instance and by callers of the static accessors; set when a load or
    * expand succeeds and read by expand and save.
    */
   private static Playlist loadedPlaylist;

   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to cancel work.
    */
   private volatile PlaylistFile playlistFile;
   private volatile PlaylistBuilder playlistBuilder;
   private volatile boolean cancelled;

   /**
    * Mirror of the last status this instance wrote; broadcasts and onDestroy read it instead of
    * the preferences.
    */
   private volatile PlaylistStatus status = UNKNOWN;

   /**
    * Reads the persisted status, returning UNKNOWN when nothing has been stored; needs only a
    * context, not a running service.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_PREF)) {
         status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, UNKNOWN.name()));
      }
      return status;
   }
   /**
    * These checks reread the preferences on every call, so they reflect the last status any
    * instance committed.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == SAVING || status == EXPANDING;
   }
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == LOADING || status == EXPANDING;
   }
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit intent for this service; a max age of 0 disables the staleness check in
    * loadPlaylist, whereas an intent without the extra gets a one-day limit.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);        // 0 = never stale
      return intent;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   public static String getPrefix() {
      return PREFIX;
   }

   /**
    * The name is handed to IntentService, which uses it for its worker thread.
    */
   public Audioplayer_1607186689_58dcbdcdd0_PlaylistManager() {
      super(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.class.getSimpleName());
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast helper uses this manager; onCreate runs before any intent is handled, so
      // it is set in time.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A file operation is marked cancelled here unless a save is in progress, so a save under
      // way is not flagged.
      if (status != SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
         playlistFile.state = PlaylistFile.State.CANCELLED;
      }
      if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
         playlistBuilder.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         Playlist playlist = null;

         if (ACTION_LOAD.equals(action)) {
            // Committed before any work so the static query helpers report the load as running.
            setStatus(LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A missing extra means a one-day limit; createLoadIntent supplies 0 instead.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               setStatus(ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result, so a load cancelled after reading
               // still reports CANCELLED_LOADING rather than a loaded playlist.
               if (cancelled
                     || (playlistFile != null && playlistFile.isCancelled())
                     || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                  setStatus(CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  broadcastPlaylistLoaded(filename, playlist);
               } else {
                  // A null result without cancellation carries NOT_FOUND, STALE or ERROR_LOADING
                  // from loadPlaylist, or LOADING if the file opened but was empty.
                  broadcastPlaylistNotLoaded(filename);
               }
            }

         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Expansion starts from the static playlist, so without a prior load or
            // setLoadedPlaylist the outer else reports ERROR_EXPANDING.
            playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;
               final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
               final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
               final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
               final String filename = intent.getStringExtra(FILENAME_EXTRA);
               // A null filename passes this test; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

               // A cancel that arrived before expansion began is reported without touching
               // resources.
               if (cancelled) {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before use so a cancel from onStartCommand or onDestroy
                     // can reach the builder while addTracks runs.
                     playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);
                     if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The builder is seeded with the loaded playlist's id, name and track
                        // arrays, so addTracks is applied on top of the existing tracks.
                        playlistBuilder.files = playlist.files;
                        playlistBuilder.titles = playlist.titles;
                        playlistBuilder.descriptions = playlist.descriptions;
                        playlistBuilder.trackTypes = playlist.trackTypes;
                        playlist = playlistBuilder
                              .addTracks(files, titles, descriptions, trackTypes)
                              .build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               }
               // Checked before the result, so a cancelled build is reported as
               // CANCELLED_EXPANDING even if build returned a playlist.
               if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {
                  setStatus(EXPANDED);
                  // AudioService is told first, then listeners; broadcastPlaylistExpanded replaces
                  // the static playlist, and a requested save writes the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastPlaylistExpanded(playlist);
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, null);
            }

         } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever playlist is currently held in the static field; a null playlist or
            // filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));

         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
      // behind queued work, so a cancel can reach a load or expand already running.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (playlistFile != null) {
            playlistFile.state = PlaylistFile.State.CANCELLED;
         }
         if (playlistBuilder != null) {
            playlistBuilder.cancel();
         }
         stopSelf();
      }
      // The cancel intent is still queued by the superclass; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns a playlist only when the file opens, is neither cancelled nor empty, and is fresh
    * enough; every other path returns null and records why in the status.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
      Playlist playlist = null;
      playlistFile = new PlaylistFile();
      if (playlistFile != null) {
         // If the file can't be found or we get an error reading it, we
         // ignore it and we don't return anything.
         try {
            // Time is taken before opening, so time spent opening the file does not count toward
            // its age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isEmpty()) {
               long age = now - playlistFile.timestamp;
               // Example: a maxAge of 86,400,000 and a timestamp 90,000,000 ms before now gives
               // age > maxAge, so STALE. A timestamp in the future gives a negative age, also
               // STALE. A maxAge of 0 skips the check.
               if (maxAge > 0L && (age < 0L || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = playlistFile.read(this);
                  setStatus(FRESH);
                  // AudioService is notified here, but loadedPlaylist is only set later, once
                  // onHandleIntent finds the load was not cancelled.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // A missing file reaches receivers through the not-loaded broadcast, not the error
            // broadcast.
            setStatus(NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Every failing path, including a null playlist or a null or empty filename, ends in
    * ERROR_SAVING and an error broadcast; the early return keeps success from reaching it.
    */
   private void savePlaylist(Playlist playlist, final String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(SAVING);
         // Held in the field so onDestroy sees a save in progress.
         playlistFile = new PlaylistFile(playlist);

         try {
            playlistFile.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * The field feeds this instance's broadcasts; the preference lets the static helpers read the
    * same status.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus(STATUS_PREF, status);
   }
   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the following broadcast
            // goes out.
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_LOADED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending so receivers that call getLoadedPlaylist see this playlist.
      loadedPlaylist = playlist;
      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers why nothing loaded.
      intent.putExtra(STATUS_EXTRA, status.name());
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_EXPANDED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(final String filename, final String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ERROR_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Filename and playlist id are added only when known; the status names the failure.
      intent.putExtra(STATUS_EXTRA, status.name());
      if (filename != null) {
         intent.putExtra(FILENAME_EXTRA, filename);
      }
      if (playlistId != null) {
         intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

}
