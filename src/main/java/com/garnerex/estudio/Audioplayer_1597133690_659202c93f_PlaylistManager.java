/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Every phase change goes through setStatus,
 * which persists the status in shared preferences so other components can query it with getStatus
 * and the isXxx helpers without binding to the service. A successfully loaded or expanded playlist
 * is kept in the static currentPlaylist and handed to AudioService, and a later EXPAND or SAVE
 * works on that same static value. CANCEL intents are intercepted in onStartCommand on the main
 * thread, which sets flags and cancels the active loader or expander that the worker thread checks
 * after its step finishes.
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

public class Audioplayer_1597133690_659202c93f_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives individual service instances and is visible to callers
     * through getCurrentPlaylist; written by the LOAD and EXPAND handlers and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so every later LOAD or EXPAND handled by this instance reports as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile references to the most recent expander and loader so onStartCommand and onDestroy
     * can cancel whichever one the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status; assigned only through setStatus so it always matches the
     * persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597133690_659202c93f_PlaylistManager() {
        super("Audioplayer_1597133690_659202c93f_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age, whereas an intent lacking
     * this extra is read with a one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent result = new Intent("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1597133690_659202c93f_PlaylistManager.class);
        result.putExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME",
                playlistFileName);
        result.putExtra("com.garnerex.estudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into the
     * enum with valueOf, which throws IllegalArgumentException for a name that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = (PlaylistStatus.EXPANDING == getStatus(contextWrapper));

        return result;
    }

    /**
     * True for LOADING or EXPANDING only; other states, including UNKNOWN, give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean result = PlaylistStatus.LOADING == status;

        result = result || (PlaylistStatus.EXPANDING == status);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean result = PlaylistStatus.SAVING == status;

        result = result || (PlaylistStatus.EXPANDING == status);

        return result;
    }

    /**
     * Common start of the action strings used here: requests continue with "action." and
     * broadcasts with "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.";
    }

    /**
     * Carries the current status name so receivers can tell which phase failed; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.PlaylistManager.extra.STATUS",
                status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME",
                    playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.garnerex.estudio.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME",
                playlistFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every result path sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is the one writing the file, so it is not marked
        // cancelled; an expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() ||
                    playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(
                        "com.garnerex.estudio.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than one day (86400000 ms) is treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.garnerex.estudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty file name fails straight away with ERROR_LOADING and never
                // creates a loader.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Checked after loading finishes, so a playlist read successfully is still
                    // discarded if a cancel arrived meanwhile; an expander left from an earlier
                    // EXPAND in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // A null result leaves the status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and that status is sent with
                        // PLAYLIST_NOT_LOADED so receivers can tell the cases apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME",
                                        playlistFileName);
                                broadcastIntent.putExtra("com.garnerex.estudio.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.garnerex.estudio.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME",
                                    playlistFileName);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist a previous LOAD or EXPAND stored;
                // without one it fails with ERROR_EXPANDING and no id.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;

                    Playlist newPlaylist = null;
                    final int filesId = intent.getIntExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.FILENAME");

                    // Saving needs a file name that is not empty and the SAVE_AFTER_EXPANDING
                    // extra set; a null name passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName);

                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(
                            "com.garnerex.estudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An earlier cancel aborts before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        originalPlaylist.id, originalPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);

                                    // Copies the original metadata so the expanded playlist keeps
                                    // the same description, author, image and version alongside
                                    // the same id and title.
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.author = originalPlaylist.author;
                                    playlistExpander.imageName = originalPlaylist.imageName;
                                    playlistExpander.version = originalPlaylist.version;

                                    newPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel delivered while tracks were being added wins over a built playlist,
                    // which is then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which replaces currentPlaylist below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as in the LOAD branch, so receivers
                            // read the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.garnerex.estudio.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static holds; with no current playlist or no file name the
                // save reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.garnerex.estudio.PlaylistManager.extra.FILENAME"));
            } else if ("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * error starts true and is cleared only after a successful write, so a null playlist, a null
     * or empty file name, or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean error = true;

        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at the writer, so a cancel arriving during the save
            // marks this loader rather than an earlier reader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is fresh
     * enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. A cancelled read
     * that did not fail leaves the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so age is measured from when the request started. With a
                // one-day limit and a file modified two days earlier, the age is 172800000 ms,
                // above 86400000, giving STALE; a lastModified later than now yields a negative
                // age, also rejected unless the limit is zero or less.
                final long nowMillis = System.currentTimeMillis();

                playlistLoader.read(this, playlistFileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long playlistAgeMillis = nowMillis - playlistLoader.lastModified;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0L ||
                            (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent publishes
                        // it and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void saveStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.garnerex.estudio.Audioplayer_1597133690_659202c93f.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, playlistStatus.name());

                // commit writes synchronously, so getStatus called right after setStatus returns
                // already reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Single entry point for status changes, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        saveStatus("STATUS", status);
    }
}
