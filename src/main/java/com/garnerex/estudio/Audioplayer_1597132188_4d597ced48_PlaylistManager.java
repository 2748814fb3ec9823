/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each status change goes both into a
 * volatile field and into private shared preferences, so the static queries such as getStatus read
 * the stored value from any context. A load reads a file through a PlaylistLoader, checks its age
 * and stores the result in the static currentPlaylist. Expand builds a larger playlist from
 * currentPlaylist out of string-array resources and can save it afterwards, and save writes
 * currentPlaylist to a file, so both depend on an earlier load or setCurrentPlaylist.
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

public class Audioplayer_1597132188_4d597ced48_PlaylistManager extends IntentService {
	/**
	 * Preference key holding the name of the latest PlaylistStatus.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.garnerex.estudio.Audioplayer_1597132188_4d597ced48.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes.
	 */
	public static final String ACTION_PREFIX = "com.garnerex.estudio.Audioplayer_1597132188_4d597ced48.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.garnerex.estudio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.garnerex.estudio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garnerex.estudio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerex.estudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnerex.estudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.garnerex.estudio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.garnerex.estudio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerex.estudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnerex.estudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final long MILLISECS_PER_DAY = 86400000L;
	/**
	 * The loader and expander fields are replaced on the worker thread and reached from the main
	 * thread by onStartCommand and onDestroy to cancel a running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any single service instance for as long as the process
	 * lives, and is shared with getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1597132188_4d597ced48_PlaylistManager() {
		super("Audioplayer_1597132188_4d597ced48_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is always written from
	 * PlaylistStatus.name(), so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel requests are handled here right away instead of waiting in the intent queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save runs, the loader field holds the instance writing the file, so it is not
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so getStatus reports LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is one day; createLoadIntent passes 0, which
				// accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Checked after the read returns, so a cancel request turns even a loaded
					// playlist into CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Reached when no cancel was seen and loadPlaylist returned null, so
						// EXTRA_STATUS carries the STALE, NOT_FOUND or ERROR_LOADING status it
						// set.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so the reassignment of the static field after expanding does not
				// change what this run reads.
				final Playlist currentPlaylist = Audioplayer_1597132188_4d597ced48_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Each ID must name a string-array resource, since getStringArray throws
				// Resources.NotFoundException for 0 or any unknown ID.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check; if saving is then requested, savePlaylist
				// rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before building returns without creating an expander.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before addTracks runs, so onStartCommand can cancel
						// it during the build.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if ((expander) != null) {
							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeOptions = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.imageName = currentPlaylist.imageName;
							expander.author = currentPlaylist.author;
							expander.genre = currentPlaylist.genre;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypeOptions)
									.build();
						}
					}
				}

				// A cancelled expander wins over a playlist it may still have built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which replaces currentPlaylist below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1597132188_4d597ced48_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Runs in the same intent, so the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and the age is accepted, setting FRESH;
	 * otherwise it sets STALE, NOT_FOUND or ERROR_LOADING and returns null. A cancelled loader
	 * leaves the status at LOADING for the caller to replace. The new loader goes into the field
	 * so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age excludes the load itself. For
				// example, a lastModified of 1000 and a clock of 5000 give an age of 4000, which a
				// max of 86400000 accepts.
				final long loadedTimeMillisecs = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A lastModified later than the clock gives a negative age, which is rejected
					// unless the maximum is zero or less; for example, a clock of 5000 and a
					// lastModified of 6000 give an age of -1000, which is STALE.
					final long ageMillisecs = loadedTimeMillisecs - loader.lastModified;
					// A max age of zero or less accepts a playlist of any age.
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success the method returns early after broadcasting SAVED. A null playlist, a null or
	 * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast. The
	 * writing loader takes the loader field, which is why onDestroy spares it while saving.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(
					playlist);
			if (loader != null) {
				try {
					loader.write(Audioplayer_1597132188_4d597ced48_PlaylistManager.this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so every caller calls setStatus before this to
	 * send the right value.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The saved broadcast carries only the file name, not the playlist ID.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * A maximum age of 0 turns off the age check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context,
			String fileName) {
		Intent intent = new Intent(Audioplayer_1597132188_4d597ced48_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1597132188_4d597ced48_PlaylistManager.class);
		intent.putExtra(Audioplayer_1597132188_4d597ced48_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1597132188_4d597ced48_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
