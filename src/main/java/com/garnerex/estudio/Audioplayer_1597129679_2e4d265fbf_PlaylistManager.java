/*
 * Runs playlist work (loading from a file, expanding a stub playlist from string-array resources,
 * and saving) one request at a time on the IntentService worker thread. Each result is published
 * in three places: the static current playlist, a status stored both in memory and in
 * SharedPreferences, and a local broadcast. Other components can read the stored status through
 * the static helpers, even after this service instance is gone. EXPAND and SAVE act on whatever
 * current playlist a prior LOAD, EXPAND or setCurrentPlaylist left, so one of those must come
 * first. CANCEL is intercepted in onStartCommand on the main thread, where it flags the instance,
 * cancels the live loader or expander and stops the service.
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
 * Lets you load, expand and save a playlist in the background and stores the result so you can access it after
 * the work is complete.
 * <br><br>
 * Also, with {@link android.content.BroadcastReceiver} you can listen for the broadcasts this service
 * sends when it's done with the playlist.
 */
public class Audioplayer_1597129679_2e4d265fbf_PlaylistManager extends IntentService {
    
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes so receivers can
     * build matching filters; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = 
            "com.garnerex.estudio.Audioplayer_1597129679_2e4d265fbf.PlaylistManager."; 
    private static final String EXTRA_PREFIX = 
            "com.garnerex.estudio.PlaylistManager."; 
    public static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_LOADING_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_ERROR = 
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The value is compared with a difference of currentTimeMillis values, so it is in
     * milliseconds; zero or a negative value turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_CACHE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold resource ids of string arrays that EXPAND reads; each defaults to 0
     * when absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the status inside the preferences file named in getStatus and saveStatus; both places
     * must use the same file name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is reachable from callers; LOAD
     * and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, so it must
     * be set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread; nothing shown
     * resets it, so once set it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Both are volatile so that onStartCommand and onDestroy on the main thread see the object the
     * worker thread is currently using and can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1597129679_2e4d265fbf_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Audioplayer_1597129679_2e4d265fbf_PlaylistManager");
    }
    
    /**
     * Create an {@link Intent} to start this service that will load the playlist with the given filename.
     * @param context the context used to address this service
     * @param filename The name of the file that contains the playlist data.
     * @return the {@link Intent} needed to fire off the load request.
     */
    static Intent loadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1597129679_2e4d265fbf_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597129679_2e4d265fbf_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a playlist requested through this
        // intent is never reported STALE.
        intent.putExtra(Audioplayer_1597129679_2e4d265fbf_PlaylistManager.EXTRA_MAX_AGE_CACHE, 0L);
        return intent;
    }
    
    /**
     * @param contextWrapper
     * @return the last status stored in the preferences of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        // Falls back to UNKNOWN when nothing was stored yet; stored strings come from
        // PlaylistStatus.name(), so valueOf gets a matching constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String prefsName = "com.garnerex.estudio.Audioplayer_1597129679_2e4d265fbf.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)){
            String statusString = prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    /**
     * @return the prefix of the actions and broadcasts used by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the playlist shared by the playlist manager.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller seed the playlist that a following EXPAND or SAVE will use.
        currentPlaylist = playlist;
    }
    
    /**
     * Save the given playlist to the file with the given name.
     * @param playlist 
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING; a
        // successful write returns early, and an IOException falls through to the same error path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field rather than a local so onDestroy can see it, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the status of the playlist manager in memory as well as in preferences.
     * @param newStatus the status to save
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Memory first, then preferences, so broadcasts and getStatus callers agree once this
        // returns.
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcast that a playlist was saved with the given name.
     * @param filename
     */
    private void broadcastSaved(String filename) {
        Intent broadCastSaved = new Intent();
        broadCastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because every category on
        // an Intent has to appear in the filter; the other broadcasts here add it as well.
        broadCastSaved.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastSaved);
    }

    /**
     * Stores a status in the preferences under the given key.
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final String prefsName = "com.garnerex.estudio.Audioplayer_1597129679_2e4d265fbf.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error status if something goes wrong. Includes the filename and the playlist id
     * in the broadcast if they are given.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadCast = new Intent();
        broadCast.setAction(BROADCAST_ERROR);
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the many causes sent under one BROADCAST_ERROR
        // action, such as CANCELLED_LOADING or ERROR_SAVING.
        broadCast.putExtra(EXTRA_LOADING_STATUS, status.name());
        if(filename != null){
            broadCast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadCast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * and reflect the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stopSelf from a CANCEL can bring the service here while the worker is still busy, so
        // running or pending work is cancelled; a loader is spared while the status is SAVING so
        // an in-progress write is not interrupted.
        if(status != PlaylistStatus.SAVING 
                && loader != null && (loader.isRunning() || loader.isPending())){
            // The loader is cancelled by setting its state field directly, the same way
            // onStartCommand does it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService delivers intents here one after another, in arrival order, so at most
            // one action runs at a time per instance.
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Set before reading so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                final long maxAgeCache = intent.getLongExtra(EXTRA_MAX_AGE_CACHE, 86400000);
                if(filename != null && !"".equals(filename)){
                    final Playlist playlist = loadPlaylist(filename, maxAgeCache);
                    // Any of three signals counts as cancelled: the instance flag, the loader's
                    // own state, or a cancelled expander left behind by an earlier EXPAND in this
                    // instance.
                    if(cancelled == false 
                            && (loader == null || !loader.isCancelled()) 
                            && (expander == null || !expander.isCancelled())){
                        if(playlist != null){
                            if(playlist != null){
                                Intent broadCast = new Intent();
                                broadCast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(playlist);
                                broadCast.putExtra(EXTRA_FILENAME, filename);
                                broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadCast);
                            }
                        }else{
                            Intent broadCast = new Intent();
                            broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadCast.putExtra(EXTRA_LOADING_STATUS, status.name());
                            broadCast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadCast);
                        }
                    }else{
                        // This overwrites whatever status loadPlaylist left behind.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // EXPAND turns the current stub playlist into a full one, reusing the stub's id,
                // title and metadata and taking tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist stubbedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(stubbedPlaylist != null){
                    playlistId = stubbedPlaylist.id;
                    // The caller must supply all four ids: a missing one stays 0, which is never a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException, which nothing here catches.
                    final int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both conditions are needed: the extra must be true and the filename must not
                    // be empty. A null filename passes this check because "".equals(null) is
                    // false, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion entirely.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubbedPlaylist.id);
                        return;
                    }else if(stubbedPlaylist != null){
                        Resources resources = getResources();
                        if(resources != null){
                            // Stored in the field before the tracks are added, so a CANCEL
                            // arriving during addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    stubbedPlaylist.id, stubbedPlaylist.title);
                            if(expander != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander e = expander;
                                e.description = stubbedPlaylist.description;
                                e.genre = stubbedPlaylist.genre;
                                e.author = stubbedPlaylist.author;
                                e.imageName = stubbedPlaylist.imageName;
                                expandedPlaylist = e
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation is checked after build and before anything is published, so a
                    // cancelled result is dropped even if build returned a playlist.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }else if(expandedPlaylist != null){
                        // The order is: EXPANDED status, AudioService notification, new current
                        // playlist, broadcast, then an optional save that moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null){
                            Intent broadCast = new Intent();
                            broadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadCast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadCast);
                        }
                        if(saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }else{
                    // With no stub there is nothing to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_PLAYLIST_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from disk; if the playlist is older than the max age threshold, that's considered too old.
     * @param filename 
     * @param maxAgeThreshold
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeThreshold) {
        // The results are: a playlist with status FRESH; null with STALE, NOT_FOUND or
        // ERROR_LOADING; or null with the status left at LOADING when the read was cancelled.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent on the read does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the 86400000 limit and a file last modified two days ago, age
                    // is 172800000, which is over the limit, so the result is STALE. A negative
                    // age means the modification time is in the future, and that is treated as
                    // stale too.
                    final long age = now - loader.lastModified;
                    if (maxAgeThreshold > 0 && (age < 0 || age > maxAgeThreshold)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to produce NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
        // once instead of waiting behind the action currently running.
        if(intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())){
            cancelled = true;
            
            if(loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(expander != null){
                expander.cancel();
            }
            
            // stopSelf without an id stops the service regardless of queued starts, which leads to
            // onDestroy.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to super, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
