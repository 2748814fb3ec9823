/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records its progress through
 * updateStatus, which keeps the status both in a field and in private shared preferences, so the
 * static helpers such as readStatus can query it from any ContextWrapper. The last loaded or
 * expanded playlist is held in a static field that the expand and save actions read, so a load or
 * expand must succeed before those actions have anything to work on. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * after each step.
 */
package com.garnerex.estudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background IntentService. The current status is
 * stored in shared preferences and results are reported through local broadcasts.
 */
public class Audioplayer_1597132904_fb7c8625b7_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.garnerex.estudio.Audioplayer_1597132904_fb7c8625b7.PlaylistManager.";
	private static final String INTENT_EXTRA_PREFIX = "com.garnerex.estudio.PlaylistManager.extra.";
	private static final String STATUS_PREFS_FILENAME = "com.garnerex.estudio.Audioplayer_1597132904_fb7c8625b7.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	
	public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	
	/**
	 * Applies only when a LOAD intent lacks the max-age extra: 24 × 60 × 60 × 1000 = 86,400,000
	 * ms. createLoadIntent always puts 0, so loads built by it never use this default.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;			// 24 hrs
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value in shared preferences; broadcastError reads this field, so updateStatus
	 * must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	
	public Audioplayer_1597132904_fb7c8625b7_PlaylistManager() {
		super(Audioplayer_1597132904_fb7c8625b7_PlaylistManager.class.getSimpleName());
	} // end constructor()

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// goes through this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end onCreate()

	@Override
	public void onDestroy() {
		// Cancel an unfinished file operation unless a save is in progress
		if(this.status != PlaylistStatus.SAVING && this.store != null) {
			if(this.store.isRunning() || this.store.isPending()) this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	} // end onDestroy()

	public static String getActionPrefix() { return INTENT_ACTION_PREFIX; }

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
	 * turned back into a PlaylistStatus with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	} // end readStatus()

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus current = readStatus(ctx);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus current = readStatus(ctx);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after updateStatus returns sees the
	 * new value.
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREFS_KEY, status);
	}
	
	/**
	 * Static, so it outlives this service instance; it is set after a successful load or expand
	 * and read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist p) { currentPlaylist = p; }
	
	/** Format an Intent for loading a playlist. */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent retVal = new Intent(INTENT_ACTION_PREFIX + "action.LOAD", null, ctx, Audioplayer_1597132904_fb7c8625b7_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check entirely.
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no age limit
		return retVal;
	}

	// Load playlist from file, set store & record status
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns the playlist only when the read succeeds, is not cancelled and is fresh enough.
		// Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or leaves it at
		// LOADING when the loader was cancelled.
		Playlist retVal = null;
		store = new Playlist.PlaylistLoader();
		if(store != null) { 
			try {
				// The time is taken before reading, so the read itself adds nothing to the age.
				// Example: with maxAge 86,400,000 and a file modified 25 hours before, loadedAge
				// is 90,000,000, which is greater than maxAge, so the status is STALE and null is
				// returned. A file time later than the cutoff gives a negative age, which is also
				// stale.
				final long cutoffTime = System.currentTimeMillis();
				store.read(this, filename);
				if(!store.isCancelled() && !store.hasFailed()) {
					final long loadedAge = cutoffTime - store.lastModified;
					// A maxAge of 0 or less means no age limit
					if(maxAge > 0L && (loadedAge < 0L || loadedAge > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						retVal = store.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(retVal);
					}
				}
				else if(store.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e) {
				e.printStackTrace();
				 updateStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		return retVal;
	} // end loadPlaylist()

	/**
	 * Save the playlist if possible, store .status and broadcast SAVED or ERROR
	 */
	private void savePlaylist(final Playlist anotherPlaylist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException during the write all end in
		// ERROR_SAVING followed by an error broadcast.
		if(anotherPlaylist != null && filename != null && !"".equals(filename)) { 
			updateStatus(PlaylistStatus.SAVING);
			// Replacing store while the status is SAVING makes onDestroy leave this write running.
			store = new Playlist.PlaylistLoader(anotherPlaylist);
			if(store == null) return;
			try {
				store.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(IOException e) { e.printStackTrace(); }
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // end savePlaylist()
	
	private void broadcastSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	} // end broadcastSaved()
	
	private void broadcastError(final String filename, final String anotherPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the current status, so callers set the specific failure status
		// first to tell receivers what went wrong.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(anotherPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, anotherPlaylistId);
		this.broadcastManager.sendBroadcast(broadcast);
	} // end broadcastError()

	
  /**
   * Handles the load, expand and save actions and broadcasts the result of each.
   */
	@Override protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// With no filename nothing is read, and the error broadcast goes out at once.
				if(filenameToLoad == null || "".equals(filenameToLoad)) { // not much you can do
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
					return;
				}
				Playlist playlistLoaded = loadPlaylist(filenameToLoad, maxAge);
				// check .cancelled and bail now if we're being shut down
				if(this.cancelled || (this.store != null && this.store.isCancelled())
				|| (this.expander != null && this.expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameToLoad, null);
				}
				else if(playlistLoaded != null) {
					if(playlistLoaded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlistLoaded);
						broadcast.putExtra(EXTRA_FILENAME, filenameToLoad);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers get the reason here, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filenameToLoad);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else if(ACTION_EXPAND.equals(action)) {
				Playlist expanded = null;
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist previousPlaylist = getCurrentPlaylist();
				if(previousPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String previousPlaylistId = previousPlaylist.id;
				// These four string-array resource ids supply the new tracks' files, titles,
				// descriptions and types, which are passed side by side to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving even when the save flag is set.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(this.cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					return;
				}
				else if(previousPlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The expander starts from the previous playlist's id and title, and the
						// following lines copy author, creation time, description and link before
						// build runs, so the expanded playlist keeps that metadata.
						this.expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
						if(this.expander != null) {
							final String[] filesIn = resources.getStringArray(filesResId);
							final String[] titlesIn = resources.getStringArray(titlesResId);
							final String[] descriptionsIn = resources.getStringArray(descriptionsResId);
							final String[] trackTypesIn = resources.getStringArray(trackTypesResId);
							this.expander.author = previousPlaylist.author;
							this.expander.created = previousPlaylist.created;
							this.expander.description = previousPlaylist.description;
							this.expander.link = previousPlaylist.link;
							expanded = this.expander.addTracks(filesIn, titlesIn, descriptionsIn, trackTypesIn).build();
						}
					}
				}
				// The expander was cancelled while working
				if(this.expander != null && this.expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
					return;
				}
				else if(expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first; then the current playlist is replaced and
					// EXPANDED is broadcast. Only then does the optional save run, so its SAVED or
					// ERROR broadcast follows EXPANDED.
					AudioService.onPlaylistExpanded(expanded);
					if(expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					// Save if requested
					if(saveAfterExpanding) {
						this.savePlaylist(expanded, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	} // end onHandleIntent()

	/**
	 * This runs on the main thread as soon as the request arrives, so a cancel reaches the loader
	 * and expander even while the worker is busy. The cancelled flag is never reset, so any LOAD
	 * or EXPAND this instance handles afterwards reports as cancelled.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
    return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand()
  
} // end class PlaylistManager
