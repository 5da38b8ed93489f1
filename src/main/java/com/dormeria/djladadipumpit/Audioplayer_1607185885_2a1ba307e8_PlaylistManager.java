/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * check its age. Expand intents rebuild the current playlist with tracks from string-array
 * resources and may then save it, and save intents write the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, which the
 * static query methods read through a given context. Results go out as local broadcasts whose
 * extras carry the file name, playlist id or status, while the loaded or expanded playlist itself
 * is kept in a static field with a getter and setter.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and building playlists.
 * <p>
 * Broadcasts information for all playlists loaded or built.
 * <p>
 * Any related playlists notifications or error messages should be handled by listeners
 * of the broadcasts.
 */
public class Audioplayer_1607185885_2a1ba307e8_PlaylistManager extends IntentService {

    /**
     * Prefix of both the incoming action strings and the broadcast action strings built by the
     * broadcast methods, and the value getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.dormeria.djladadipumpit.Audioplayer_1607185885_2a1ba307e8.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Keys shared by the intents this service reads and the broadcasts it sends; EXTRA_FILENAME
     * and EXTRA_PLAYLIST_ID appear in both.
     */
    static final String EXTRA_FILENAME = "com.dormeria.djladadipumpit.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.dormeria.djladadipumpit.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.djladadipumpit.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name the string arrays read by the expand action; a missing
     * extra gives id 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.dormeria.djladadipumpit.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dormeria.djladadipumpit.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djladadipumpit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djladadipumpit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the file name extra is not the empty string; see the expand branch.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.djladadipumpit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, yet its value is put on the not-loaded and error broadcasts as the status name.
     */
    private static final String EXTRA_STATUS = "com.dormeria.djladadipumpit.PlaylistManager.extra.STATUS";

    /**
     * One day. It applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_AGE_LIMIT_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Reads the status last written by saveStatus from the same preference file and key, and
     * returns UNKNOWN when nothing is stored. The stored string goes through
     * PlaylistStatus.valueOf, so it must be a constant name, which is what saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dormeria.djladadipumpit.Audioplayer_1607185885_2a1ba307e8.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null  && prefs.contains("STATUS")) {
            result =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING makes both this and isSaving return true; the expand branch builds a playlist and
     * may then save it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max-age extra is set to 0, which loadPlaylist treats as no age limit, so the one-day
     * default applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607185885_2a1ba307e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives any one service instance; onHandleIntent replaces it after a
     * successful load or expansion, and the save action writes it out.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread. cancelled is only ever set to true, so later loads and expansions
     * handled by this instance also see it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * playlistLoader holds the file object of the current load or save and playlistExpander the
     * builder of the current expansion; both are kept in fields so a cancel or onDestroy can reach
     * them.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audioplayer_1607185885_2a1ba307e8_PlaylistManager() {
        super("Audioplayer_1607185885_2a1ba307e8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used for every broadcast below; local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled on the worker thread. The cancel intent is still
        // passed to super and queued, but onHandleIntent has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING, so a save in progress is
        // not marked cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // load, an expansion and a save never overlap within the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; only an intent lacking the extra
                // gets the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_LIMIT_MILLISECS);
                // A null or empty name fails before any file is opened; for null, broadcastError
                // leaves the file name out of the broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, so a cancel that lands mid-load discards
                // even a playlist that was read successfully.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The not-loaded broadcast carries whatever status loadPlaylist left: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when the file was empty.
                if (playlist != null) {
                    // Only a successful load replaces the static playlist; a failed load keeps the
                    // previous one.
                    currentPlaylist = playlist;
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final String existingPlaylistId;
                // Read once, so a concurrent setCurrentPlaylist cannot change the source partway
                // through. With no current playlist the expansion fails at once with
                // ERROR_EXPANDING and a broadcast without a file name or id.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    existingPlaylistId = sourcePlaylist.id;

                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING; an empty name is false whatever the flag, so no save is tried.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder per expansion, stored in the field so a cancel can
                            // reach it, created with the source playlist's id and name.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String [] filesRes = resources.getStringArray(filesResourceId);
                                String [] titlesRes = resources.getStringArray(titlesResourceId);
                                String [] descriptionsRes = resources.getStringArray(descriptionsResourceId);
                                String [] trackTypesRes = resources.getStringArray(trackTypesResourceId);

                                // Metadata of the source playlist is copied onto the builder
                                // before the tracks are added and the playlist is built.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.coverArt = sourcePlaylist.coverArt;

                                playlist = playlistExpander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build shows up here, and the built result is
                    // then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return;
                    }

                    // Order: AudioService receives the expanded playlist before currentPlaylist is
                    // replaced, and listeners see EXPANDED before any SAVING or SAVED status.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        currentPlaylist = playlist;
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save runs inline on this worker thread, so its SAVING, SAVED or
                            // ERROR_SAVING status and its broadcast all follow the EXPANDED
                            // broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the intent is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns null when the file is cancelled, empty, stale, missing or unreadable; the status
     * records which case occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the file is opened, so the time spent opening does not add to the
                // file's age.
                long currentTimeInMillis = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                // A cancelled or empty file sets no status, so it stays LOADING and the result is
                // null.
                if (!playlistLoader.isCancelled() && !playlistLoader.isEmpty()) {
                    long fileAge = currentTimeInMillis - playlistLoader.timestamp;
                    // A maxAge of 0 or less accepts any file; otherwise the age must lie between 0
                    // and maxAge inclusive. With the one-day limit of 86,400,000 ms, a file
                    // stamped two hours ago (age 7,200,000) is read, one stamped 25 hours ago is
                    // STALE, and a timestamp in the future gives a negative age and is STALE too.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // The status becomes FRESH only after read returns, and a read failure
                        // lands in the catch blocks below. AudioService learns of the playlist
                        // before the caller broadcasts it.
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise it writes nothing and reports
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The save uses a new file object that replaces any loader in the field; onDestroy
            // skips cancelling it while status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates both the field read by the broadcast methods and the persisted copy read by
     * getStatus. Callers set the status before broadcasting, so each broadcast carries it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        String prefFileName = "com.dormeria.djladadipumpit.Audioplayer_1607185885_2a1ba307e8.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefFileName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus can already read the new status when
                // the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The playlist itself is not in the intent; it is the static current playlist, set just before
     * this call.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the loaded broadcast, it carries the status, which records why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status tells which operation failed. File name and id are added only when non-null, so
     * expand errors carry at most the playlist id, and load and save errors carry the file name.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
