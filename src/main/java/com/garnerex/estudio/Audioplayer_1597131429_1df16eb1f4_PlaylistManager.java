/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file,
 * subject to an age limit. EXPAND rebuilds the current playlist with tracks from string-array
 * resources and can then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so other components can poll it
 * through readStatus, and reports its result as a local broadcast. The static currentPlaylist is
 * the state shared with the rest of the process. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the running loader or expander.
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

public class Audioplayer_1597131429_1df16eb1f4_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that putStatus writes and readStatus reads; STATUS below is the only
	 * key stored in it.
	 */
	private static final String PREFERENCES_NAME = "com.garnerex.estudio.Audioplayer_1597131429_1df16eb1f4.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Extras use this shorter prefix, while actions and broadcasts use getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.garnerex.estudio.PlaylistManager.extra.";

	/**
	 * The static initializers call getPrefix(), which returns a literal, so these constants are
	 * ready before any instance exists.
	 */
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	protected static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	protected static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	public static String getPrefix() {
		return "com.garnerex.estudio.Audioplayer_1597131429_1df16eb1f4.PlaylistManager.";
	}

	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Hold the most recent job so that onStartCommand and onDestroy can cancel it while it runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status;

	public Audioplayer_1597131429_1df16eb1f4_PlaylistManager() {
		super("Audioplayer_1597131429_1df16eb1f4_PlaylistManager");
		// UNKNOWN is set only in memory here; nothing is persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The status name tells the receiver which failure happened; filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, so the file loads however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1597131429_1df16eb1f4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance; EXPANDING counts as loading and also as saving.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads the playlist from the given file unless it is older than
	 * maxAgeMilliseconds (a value of 0 or less means no age limit).
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before reading the file. Example: accessed at 100000, last
				// modified at 40000, age 60000 ms, which is within the default one-day limit of
				// 86400000 ms.
				final long accessedAt = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel or failure the result stays null; a failure sets ERROR_LOADING.
				if (loader.isCancelled()) {
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long lastModified = loader.lastModified;
					final long lastModifiedAge = accessedAt - lastModified;
					// A negative age is treated as stale; for example, lastModified 120000 with
					// accessedAt 100000 gives -20000, which is rejected unless the limit is 0 or
					// less.
					if (maxAgeMilliseconds <= 0L
							|| (0L <= lastModifiedAge && lastModifiedAge <= maxAgeMilliseconds)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as setStatus
	 * returns.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when the key is absent; values written by putStatus are always enum names, so
	 * valueOf can parse them.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the write and ends in
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status, which is used for broadcast extras, in step with the persisted
	 * status that the static checks read.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone, so a save in progress is not marked cancelled
		// while the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the work starts so that isLoading reports true
				// during it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so a playlist that loaded before the
					// cancel arrived is dropped and not published.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent intentSuccess = new Intent();
							intentSuccess
									.setAction(BROADCAST_PLAYLIST_LOADED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so receivers
							// can fetch it at once through getCurrentPlaylist.
							currentPlaylist = playlist;
							intentSuccess.putExtra(EXTRA_FILENAME, filename);
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(intentSuccess);
						}
						return;
					}
					// A null result without cancellation carries the status that loadPlaylist left
					// behind, such as NOT_FOUND, STALE or ERROR_LOADING.
					final Intent intentFail = new Intent();
					intentFail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentFail.addCategory(Intent.CATEGORY_DEFAULT);
					intentFail.putExtra(EXTRA_STATUS, status.name());
					intentFail.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentFail);
					return;
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist active = getCurrentPlaylist();
				if (active != null) {
					final String playlistId = active.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterwards = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, active.id);
						return;
					} else if (active != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the id, title, author, description, image
							// name and link of the active one, and its tracks come from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(
									active.id, active.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = active.author;
								expander.description = active.description;
								expander.imageName = active.imageName;
								expander.link = active.link;
								expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}

						}
					}
					// The expander can be cancelled from the main thread during build(), so this
					// is checked again after the result exists.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// After EXPANDED, a requested save moves the status on to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent success = new Intent();
							success.setAction(BROADCAST_PLAYLIST_EXPANDED);
							success.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							success.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(success);
						}
						if (saveAfterwards) {
							savePlaylist(expanded, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// SAVING is also set inside savePlaylist; setting it here marks the job as started
				// before the current playlist is read.
				setStatus(PlaylistStatus.SAVING);
				final Playlist active = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(active, filename);
				return;
			}
			// The CANCEL intent still reaches this queue after onStartCommand has acted on it, and
			// it does nothing here.
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a job that
			// is still running on the worker thread.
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
		// Every intent, CANCEL included, is still passed on to IntentService for queueing.
		return super.onStartCommand(intent, flags, startId);
	}
}
