/*
 * Runs playlist work on a background worker thread as an IntentService: it loads a playlist file,
 * expands the current playlist with tracks from resource string arrays, and saves it. Each result
 * lands in the static current playlist and is announced through local broadcasts. Each status
 * change after creation also goes into private shared preferences, so static helpers can tell from
 * any context whether a load, expand or save is under way. Cancel requests are caught in
 * onStartCommand, before they are queued. They flag the loader, the builder and the service, so
 * the running job stops reporting results.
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

public class Audioplayer_1607186286_964092112a_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and read through the static accessors. It is set only after a
	 * successful load or expand, so the expand and save actions act on whatever the last success
	 * left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Raised in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class lowers it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last status written to preferences. broadcastError copies its name into the
	 * error intent, so setStatus must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Used for both reading and saving. onStartCommand and onDestroy may mark it cancelled from
	 * another thread while it is working.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;	
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private static final String ACTION_PREFIX = "com.dormeria.djladadipumpit.Audioplayer_1607186286_964092112a.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

//--------------------------- SERVICE-SPECIFIC MESSAGING -------------------------------
// A local-only service-specific shared preference storage area
// Used to determine the current status of the PlaylistManager service.
	private static final String PREFERENCES_NAME = "com.dormeria.djladadipumpit.Audioplayer_1607186286_964092112a.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

// Broadcast actions:
	private static final String BROADCAST = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST 
																+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST 
																+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST
															+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST
															+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST 
													+ "ERROR";	
	
    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audioplayer_1607186286_964092112a_PlaylistManager.ACTION_LOAD, null, ctx, Audioplayer_1607186286_964092112a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;    	
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. The stored text must be an enum constant
	 * name, which is what setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(Audioplayer_1607186286_964092112a_PlaylistManager.PREFERENCES_NAME, 
															MODE_PRIVATE);
		
		if (prefs == null || !prefs.contains(Audioplayer_1607186286_964092112a_PlaylistManager.STATUS_PREF))
			return PlaylistStatus.UNKNOWN;
			
		return PlaylistStatus.valueOf(prefs.getString(Audioplayer_1607186286_964092112a_PlaylistManager.STATUS_PREF,
														PlaylistStatus.UNKNOWN.name()));		
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too, because an
		// expand can end in a save when the save flag is set.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING); 
	}
	
	public Audioplayer_1607186286_964092112a_PlaylistManager() {
		super("Audioplayer_1607186286_964092112a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Otherwise an unfinished load is marked cancelled by
		// setting its state directly.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;		
		}
		if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than one day count as stale. createLoadIntent
				// passes 0 to turn the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					
					// Refrain from sending a broadcast if we were cancelled
					boolean refrain = cancelled 
							|| ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) 
							|| ((this.playlistExpander != null) && this.playlistExpander.isCancelled());
					
					// A cancel seen by onStartCommand, or a cancelled loader or builder, gives
					// CANCELLED_LOADING and an error broadcast, even if a playlist was read.
					if(refrain) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(refrain == false && playlist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                // The static playlist is replaced only on success, so a failed load
			                // keeps the previous one.
			                Audioplayer_1607186286_964092112a_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
		                    // Broadcast whatever info we have.
		    	            this.broadcastManager.sendBroadcast(broadcast);
						}						
					}			
					else {
		                // This branch means there is no playlist and no cancel. The extra carries
		                // the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
		                // still LOADING when the loader reported cancelled or empty.
		                Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
	
	                    this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				String playlistID = null;
				// Expansion always starts from the static current playlist. When there is none,
				// the request fails at once with ERROR_EXPANDING and an error broadcast with
				// neither id nor filename.
				Playlist expandThis = Audioplayer_1607186286_964092112a_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(expandThis != null) {
					playlistID = expandThis.id;
				}
				
				if(expandThis != null) {
					// Each of the four ids must name a string array resource. The 0 default names
					// none, and getStringArray would then throw.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);			
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty. A
					// null filename passes this test, and savePlaylist then refuses it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(saveFilename)) 
													&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, (expandThis != null? expandThis.id : null));
						return;
					}
					else if(expandThis != null) {
						Resources resources = this.getResources();
						if(resources != null)
						{
							// The builder starts from the current playlist's id and name, then
							// copies its description, source, version and creation value before
							// adding the tracks from the four arrays.
							this.playlistExpander = 
									new Playlist.PlaylistBuilder(
											expandThis.id, expandThis.name);
							if(this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descs = resources.getStringArray(descsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								this.playlistExpander.description = 
										expandThis.description;
								this.playlistExpander.source = 
										expandThis.source;
								this.playlistExpander.version = 
										expandThis.version;
								this.playlistExpander.created = 
										expandThis.created;
								
								expandedPlaylist = 
										this.playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							}
						}					
					}
					// A cancel that arrives while the tracks are being added is caught here, and
					// the built playlist is discarded.
					if((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					}
					else if(expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service learns of the new playlist before listeners get the
						// broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
			            Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            Audioplayer_1607186286_964092112a_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
	                    this.broadcastManager.sendBroadcast(broadcast);
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}				
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current. With none loaded, this ends in ERROR_SAVING.
				this.savePlaylist(Audioplayer_1607186286_964092112a_PlaylistManager.currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// No code needed here.
				// ACTION_CANCEL is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retval = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or read
		// runs.
		this.playlistLoader = new Playlist.PlaylistFile();
		if(this.playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long now = System.currentTimeMillis();
				
				this.playlistLoader.open(this, filename);
				// A cancelled or empty file returns null and leaves the status at LOADING.
				if(this.playlistLoader.isCancelled() || this.playlistLoader.isEmpty()) {
					// Do nothing...cancelled or nothing to read
				}
				else {
					if(maxAgeMillis > 0) {
						// Age is measured against the clock read before open. For example, with a
						// max age of one day (86,400,000 ms), a file stamped 90,000,000 ms earlier
						// gives STALE. A timestamp in the future gives a negative age, which is
						// also STALE.
						long fileAge = now - this.playlistLoader.timestamp;
						if(fileAge < 0 || fileAge > maxAgeMillis) {
							this.setStatus(PlaylistStatus.STALE);
							return retval;
						}						
					}
					retval = this.playlistLoader.read(this);
					// FRESH is stored before the audio service is told which playlist was loaded.
					this.setStatus(PlaylistStatus.FRESH);
					
					// Let the service know which playlist we loaded.
					AudioService.onPlaylistLoaded(retval);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if(errorStatus != null)
			{
				this.setStatus(errorStatus);				
			}
		}
		
		return retval;		
	}

	/**
	 * On success the status becomes SAVED and the filename is broadcast. A null list, a null or
	 * empty filename, or an IOException all lead to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist list, String filename) {
		boolean didNotSave = false;
		
		if(list != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistFile(list);			
			if(this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
					didNotSave = true;
				}
			}
		}
		else {
			didNotSave = true;
		}
		if(didNotSave) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preference together, so broadcasts from this service and
	 * readStatus from other components agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatusPref(STATUS_PREF, newStatus);
	}
	
	private void saveStatusPref(String propName, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1607186286_964092112a_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(propName, newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				ed.commit();							
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
	
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The current status is always attached. The filename and playlist id are added only when
	 * non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String errFilename, String errPlaylistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(errFilename != null)
			broadcast.putExtra(EXTRA_FILENAME, errFilename);
		if(errPlaylistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, errPlaylistID);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives. In onHandleIntent, the cancel would wait behind the very job it is meant to
			// stop.
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true; 
				if(this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();					
				}
				// stopSelf leads to onDestroy, which repeats the loader and builder checks.
				this.stopSelf();
			}	
		}
		
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	
	static final String PACKAGE = "com.dormeria.djladadipumpit.Audioplayer_1607186286_964092112a";
	public static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_STATUS = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dormeria.djladadipumpit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
