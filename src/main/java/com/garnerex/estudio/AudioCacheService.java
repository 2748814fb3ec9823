/*
 * Keeps an in-memory map of audio items keyed by URL for one named cache file at a time. It starts
 * helper services to load, save and update those files and to download audio, and reacts to the
 * local broadcasts they send back. Callers use start intents or the bound interface: downloadFile
 * queues a download, marks the URL pending and raises a foreground notification, and the
 * downloader receiver updates item status and counts active downloads down, saving if changed and
 * dropping the notification when none remain. Loads and saves are serialized through
 * loadingFileName, savingFileName and pendingFileName, while dirtiness is lastSaveRequestTime
 * compared with lastSaveCompleteTime. A static registry holds maps by file name: startSaver
 * registers a map there before starting the saver, and the loader receiver reads loaded maps from
 * it.
 */
package com.garnerex.estudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garnerex.estudio.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager so that bound clients reach the same methods the start-intent
 * actions call; onBind wraps this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download this service counted in activeDownloads and has not yet seen finish. It
     * is null rather than empty when there are none, so every removal path nulls the set once it
     * empties and addPendingUrl recreates it.
     */
    private Set<String> pendingUrls;
    /**
     * Timestamp carried back by a successful save, which is the lastSaveRequestTime value sent
     * with that save request; the map counts as dirty while lastSaveRequestTime is later than
     * this.
     */
    private long lastSaveCompleteTime;
    /**
     * Time of the last change to the current map, moved by item status changes, completed loads
     * and merges; each save request sends it as its TIMESTAMP extra.
     */
    private long lastSaveRequestTime;
    /**
     * A file waiting to be loaded after the running save; empty means none. Every saver result for
     * the file being saved starts this load, whether the save succeeded or not.
     */
    private String pendingFileName = "";
    /**
     * File a loader was started for whose result is still awaited. startLoader skips a second
     * start for the same name, and each normal-mode loader result for it clears the field.
     */
    private String loadingFileName;
    /**
     * File a saver is running for. Saver results for any other name are ignored, and startSaver
     * does not start a second save of the same name until a result clears it.
     */
    private String savingFileName;
    /**
     * Name of the file currentMap belongs to; empty until a file is first chosen. Downloads and
     * cancels are tagged with it so their results can be matched back.
     */
    private String currentFileName = "";
    /**
     * A single listener, set by setStatusListener, that is told of each status change after the
     * broadcast is sent.
     */
    private StatusListener externalListener;
    /**
     * Static so it outlives a service instance; created lazily as a ConcurrentHashMap on the first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path. It is set as deleteListener on every map that becomes current.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String urlString, String filePath, boolean success) {
            if (success)
                broadcastDeleted(urlString, filePath);
            else {
                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(urlString, errorMessage);
            }
        }
    };

    /**
     * The map all item reads and writes go to. It is built at field initialization, before
     * onCreate, so it has no status listener until onCreate or setCurrentFile attaches one.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so this traffic
     * stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads not yet finished while the foreground notification is up; each
     * finish path clamps it back to zero rather than letting it go negative.
     */
    private int activeDownloads;
    /**
     * Counts one more active download and posts the shared notification under a fixed id, so
     * several downloads share one notification instead of stacking.
     */
    private void startForegroundNotification(Notification build) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, build);
    }

    /**
     * Registers a map under a non-empty file name, or removes the entry when the map is null; a
     * null or empty name is ignored. The registry is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (null != fileName && fileName.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != cacheMap) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever put, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (null != fileName && fileName.length() > 0) {
            if (null != cacheMaps) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Records in private preferences, under notfound_ plus the name, that a file is missing;
     * mergeAndDelete reads the same key to skip such files. apply writes the change
     * asynchronously.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Service.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra. A normal load
     * makes the loaded file current, while a merge-and-delete load folds another file's items into
     * the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerex.estudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garnerex.estudio.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean fileChanged = false;
                        // The current file is never merged into itself, and nothing happens unless
                        // the loaded map for the other file is already in the registry.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap fileMap = getCacheMap(fileName);
                            if (null != fileMap) {
                                // The loaded map takes over as current, so it gets this service's
                                // listeners before items are moved into it.
                                fileMap.deleteListener = mapDeleteListener;
                                fileMap.statusListener = cacheItemListener;
                                if (fileMap != currentMap && null != currentMap) {
                                    // Items already in the old current map are merged into the
                                    // loaded map, which is then registered under the current
                                    // file's name, so the other file's items now live under the
                                    // current name.
                                    fileMap.mergeFrom(currentMap);
                                }
                                currentMap = fileMap;
                                AudioCacheService.putCacheMap(currentFileName, currentMap);
                                // The merged file's stored copy is deleted in the background with
                                // its result ignored, and the file is marked not found so
                                // mergeAndDelete never tries it again.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean result) {
                                                    // Do nothing.
                                                }
                                            });
                                    fileDeleteTask.execute(cacheFilePath);
                                }
                                markFileNotFound(AudioCacheService.this, fileName);
                                fileChanged = true;
                                // Dropping its registry entry means a later switch to that name
                                // creates a fresh map and starts a new load.
                                if (null != cacheMaps) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        // Only an actual merge counts as a change and broadcasts LOADED; a
                        // merge-mode result for the current file, or one with no registered map,
                        // changes nothing.
                        if (fileChanged) {
                            lastSaveRequestTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // In normal mode, a load result for a file that is no longer current is
                        // dropped, and no longer blocks a later load of that file. For the current
                        // file, the registered map becomes current, and items gathered in the
                        // previous map meanwhile are merged into it.
                        if (fileName.equals(currentFileName)) {
                            // setCurrentFile takes the map the loader registered under this name;
                            // had none been registered, it would create an empty map and start
                            // another load.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            // A completed load marks the map dirty, so it is written at the next
                            // save point even if nothing else changes.
                            lastSaveRequestTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.garnerex.estudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garnerex.estudio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garnerex.estudio.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Starts the loader for a non-empty name unless a load of that same name is already awaited. A
     * different name replaces loadingFileName, so cancel, not-found and error results for the
     * earlier name are ignored from then on.
     */
    final void startLoader(String fileName) {
        if (null != fileName && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.garnerex.estudio.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // Starting the load satisfies any queued request for the same file.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Each saver result for the file being saved clears savingFileName and then starts any load
     * queued behind the save, so a waiting load runs however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerex.estudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Only a successful save moves the completion time, to the time of the last
                    // change before the save was requested, so after a cancelled or failed save,
                    // or a change made while it ran, the map stays dirty.
                    lastSaveCompleteTime = intent.getLongExtra("com.garnerex.estudio.extra.TIMESTAMP", 0);
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Registers the map under the file name before starting the saver, which is given only the
     * name and the timestamp. A request to save a name that is already being saved is skipped, not
     * queued. ContextCompat starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (null != fileName && fileName.length() > 0 && null != map) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(fileName, map);
                saverIntent.putExtra("com.garnerex.estudio.extra.FILENAME", fileName);
                saverIntent.putExtra("com.garnerex.estudio.extra.TIMESTAMP", lastSaveRequestTime);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a new empty map takes over, is registered at once and a
     * load is started to fill it, and the previous map's items are not carried over. With a
     * registered map, that map gets the listeners and, when mergePrevious is set and it is a
     * different object, absorbs the previous map's items. Example: switching from "a" to a
     * never-loaded "b" leaves a's map in the registry and makes an empty map current until LOADED
     * for "b" arrives.
     */
    private void setCurrentFile(String fileName, boolean mergePrevious) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (null == newMap) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            currentMap.statusListener = cacheItemListener;
            putCacheMap(fileName, currentMap);
            startLoader(fileName);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = cacheItemListener;
            if (mergePrevious) {
                if (null != currentMap && newMap != currentMap)
                    newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Saves currentMap under the given name, which need not be currentFileName; SAVE_CACHE passes
     * an explicit name through here.
     */
    private void saveCurrentMap(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Always saves under currentFileName, so it is skipped by startSaver's empty-name check before
     * any file was chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Example: after a change at 5000 and a save whose result carries TIMESTAMP 5000, the check
     * 5000 > 5000 fails and the map is clean; a change at 5200 made during that save makes it
     * dirty again.
     */
    private boolean hasUnsavedChanges() {
        boolean result = false;
        if (lastSaveRequestTime > lastSaveCompleteTime)
            result = true;

        return result;
    }

    /**
     * Every status change of an item in the current map marks the map dirty, is broadcast, and is
     * passed to the external listener, in that order.
     */
    private StatusListener cacheItemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, Status newStatus) {
            lastSaveRequestTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (null != externalListener) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Applies downloader results to the current map. A result counts when it is tagged with the
     * current file name, or when the current map already has the URL, which covers results tagged
     * for a file that has since been switched away from.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that downloadFile or cancelDownload tagged the request with; it
            // may name a file that is no longer current.
            String fileName = intent.getStringExtra("com.garnerex.estudio.extra.AUDIO_CACHE_FILENAME");
            boolean fileIsCurrent = false;
            if (null != fileName && fileName.equals(currentFileName)) {
                fileIsCurrent = true;
            }

            if ("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                if (null != urlString && urlString.length() > 0) {
                    // Because pendingUrls is a set, a repeated DOWNLOADING broadcast does not
                    // count the URL twice; activeDownloads itself is not changed here.
                    if (fileIsCurrent || currentMap.hasItem(urlString)) {
                        String filePath = intent.getStringExtra("com.garnerex.estudio.extra.TO_PATH");
                        currentMap.setStatus(urlString, Status.DOWNLOADING);
                        addPendingUrl(urlString);
                        broadcastDownloading(urlString, filePath);
                    }
                }
            }

            if ("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                if (null != urlString && urlString.length() > 0) {
                    if (fileIsCurrent || currentMap.hasItem(urlString)) {
                        String filePath = intent.getStringExtra("com.garnerex.estudio.extra.TO_PATH");
                        // The item's flag is set true here, and deleteCachedFile sets it back to
                        // false once the file is removed.
                        currentMap.setBoolean(urlString, true);
                        currentMap.setStatus(urlString, Status.DOWNLOADED);
                        // The pending intent from the original request is fired once the file is
                        // on disk; a pending intent that was already cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.garnerex.estudio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.garnerex.estudio.extra.AUTOPLAY_INTENT");
                            if (null != playIntent) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        // The count drops only for results of the current file or of a URL this
                        // service counted; for other results only the status changes.
                        boolean decrement = false;
                        if (fileIsCurrent || isPendingUrl(urlString)) {
                            decrement = true;
                        }
                        if (null != pendingUrls) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(urlString, filePath);
                        // When the last counted download ends, the map is saved if dirty and the
                        // notification removed; clamping at zero keeps an extra finish from
                        // driving the count negative.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another file is handed to the updater so that file's
                    // stored cache records it, even when the current map handled it above. All
                    // original extras are forwarded, then the file, key and path extras are set.
                    if (!fileIsCurrent) {
                        String localFilename = intent.getStringExtra("com.garnerex.estudio.extra.TO_PATH");
                        if (null != fileName && !fileName.isEmpty() &&
                                null != urlString && !urlString.isEmpty() &&
                                null != localFilename && !localFilename.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.garnerex.estudio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garnerex.estudio.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.garnerex.estudio.extra.KEY", urlString);
                            updaterIntent.putExtra("com.garnerex.estudio.extra.PATH", localFilename);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            } else if ("com.garnerex.estudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                if (null != urlString && urlString.length() > 0) {
                    if (fileIsCurrent || currentMap.hasItem(urlString)) {
                        long progress = intent.getLongExtra("com.garnerex.estudio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garnerex.estudio.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.garnerex.estudio.extra.TO_PATH");
                        // The notification shows the name after the last slash, or else after the
                        // last backslash. Example: "/data/x/song.mp3" shows "song.mp3", while a
                        // path with neither separator is shown whole.
                        String displayName = "";
                        if (null != filePath) {
                            displayName = filePath;
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0)
                                slash = displayName.lastIndexOf('\\');
                            if (slash >= 0) {
                                slash++;
                                displayName = displayName.substring(slash);
                            }
                        }
                        // The shared builder is reused, so the text and progress set here stay on
                        // it; downloadFile resets the text to empty when it starts the next
                        // download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.garnerex.estudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                if (null != urlString && urlString.length() > 0) {
                    if (fileIsCurrent || currentMap.hasItem(urlString)) {
                        currentMap.setStatus(urlString, Status.CANCELLED);
                        // Only downloads that were counted lower the counter, and only once, though
                        // the downloader can report a cancel twice; for the others, only the status
                        // changes.
                        if (isPendingUrl(urlString)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(urlString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garnerex.estudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                if (null != urlString && urlString.length() > 0) {
                    if (fileIsCurrent || currentMap.hasItem(urlString)) {
                        currentMap.setStatus(urlString, Status.ERROR);
                        // A downloader message goes out as an ERROR broadcast with the text in the
                        // FILE extra and no URL; without one, the plain error with an empty FILE
                        // is sent instead.
                        String message = intent.getStringExtra("com.garnerex.estudio.extra.ERROR_MESSAGE");
                        if (null != message && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garnerex.estudio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garnerex.estudio.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Unlike a cancel, an error for the current file lowers the counter even
                        // when the URL is not pending.
                        if (fileIsCurrent || isPendingUrl(urlString)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(urlString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Built once and shared by the foreground notification and every progress update, on the
     * audio_cache channel that onCreate creates.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Ongoing, alert-once, timestamp-free settings, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * onStartCommand and every receiver rely on localBroadcastManager, notificationManager and
     * currentMap being set up here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; low importance, secret lock-screen
        // visibility and no badge, lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, then attaches the
        // status listener so that changes from now on mark the map dirty.
        if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        currentMap.statusListener = cacheItemListener;

        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garnerex.estudio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garnerex.estudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garnerex.estudio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.garnerex.estudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garnerex.estudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garnerex.estudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving name at registration means no save result from before this
                // instance is awaited; the loading name is cleared the same way.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.garnerex.estudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garnerex.estudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garnerex.estudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garnerex.estudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.garnerex.estudio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garnerex.estudio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garnerex.estudio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the action: START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garnerex.estudio.AudioCache.action.START")) {
        } else if (action.equals("com.garnerex.estudio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
            // A missing name falls back to the current file; if that is empty too, startSaver's
            // empty-name check skips the save.
            if (null == fileName || fileName.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // ONLY_IF_CHANGED skips the save unless hasUnsavedChanges reports changes; without it
            // the map is saved unconditionally.
            boolean dirtyOnly = intent.getBooleanExtra("com.garnerex.estudio.extra.ONLY_IF_CHANGED", false);
            if (!dirtyOnly || hasUnsavedChanges()) {
                saveCurrentMap(fileName);
            }
        } else if (action.equals("com.garnerex.estudio.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
            // As with saving, an empty name falls back to the current file, and startLoader
            // ignores the request if both are empty.
            if (null == fileName || fileName.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.garnerex.estudio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garnerex.estudio.AudioCache.action.DOWNLOAD")) {
            String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garnerex.estudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garnerex.estudio.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.garnerex.estudio.extra.AUTOPLAY_INTENT");
            downloadFile(urlString, overwrite, autoplay, playIntent);
        } else if (action.equals("com.garnerex.estudio.AudioCache.action.DELETE")) {
            String urlString = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
            deleteCachedFile(urlString);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file still on disk,
     * or when a download was started. Returns false when the URL is empty, the network is down, or
     * no map is current.
     */
    public final boolean downloadFile(String urlString, boolean overwrite, boolean autoplay,
                                 PendingIntent playIntent) {
        if (isPendingUrl(urlString)) {
            return true;
        }

        boolean result = false;
        if (null != currentMap && null != urlString && urlString.length() > 0) {
            boolean download = true;
            // Without overwrite, a cached item whose file still exists is reported as already in
            // the cache and marked READY; if the file is gone, it is downloaded again.
            if (!overwrite) {
                if (currentMap.isCached(urlString)) {
                    String oldDiskPath = currentMap.getFilePath(urlString);
                    File f = new File(oldDiskPath);
                    if (f.exists()) {
                        download = false;
                        currentMap.setStatus(urlString, Status.READY);
                        broadcastAlreadyInCache(urlString, oldDiskPath);
                        result = true;
                    }
                }
            }
            if (download) {
                // With no network nothing is queued and the item's status stays as it was.
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (networkAvailable) {
                    // Marks the item QUEUED, makes sure the cache directory exists, and gives the
                    // item a fresh path before the downloader is told to write there.
                    currentMap.setStatus(urlString, Status.QUEUED);
                    String directoryPath = currentMap.getDirectory();
                    File directory = new File(directoryPath);
                    directory.mkdirs();
                    String diskPath = currentMap.createPath(urlString);
                    currentMap.setFilePath(urlString, diskPath);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", urlString);
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.TO_PATH", currentMap.getFilePath(urlString));
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download so the receiver can tell
                    // results for the current file from those for a file switched away from.
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    long timestamp = System.currentTimeMillis();
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.TIMESTAMP", timestamp);
                    if (null != playIntent) {
                        downloaderIntent.putExtra("com.garnerex.estudio.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    downloaderIntent.putExtra("com.garnerex.estudio.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.garnerex.estudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a started download counts one more active download for the shared
                    // notification.
                    startForegroundNotification(
                            getNotificationBuilder().setContentText("").build());
                    // The URL is added to pendingUrls after the service start, matching the single
                    // increment made by startForegroundNotification.
                    startService(downloaderIntent);
                    addPendingUrl(urlString);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    public final boolean downloadUrl(String urlString) {
        return downloadFile(urlString, false, false, null);
    }

    public final void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    /**
     * Empty when no map is current, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (null != currentMap) {
            result = currentMap.getDirectory();
        }
        return result;
    }

    /**
     * Created on first add, since the removal paths null the set once it is empty.
     */
    private void addPendingUrl(String urlString) {
        if (null == pendingUrls)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(urlString);
    }

    /**
     * False for a null URL or when no set exists.
     */
    final boolean isPendingUrl(String urlString) {
        boolean result = false;
        if (null != pendingUrls) {
            if (null != urlString) {
                result = pendingUrls.contains(urlString);
            }
        }
        return result;
    }

    /**
     * Switching to the current name does nothing, and the name must not be null. From an empty
     * current name, the new file takes over and keeps items set before any file was chosen.
     * Otherwise the old map is registered and saved under its own name, and the new file becomes
     * current without merging, so each file keeps its own items.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (null != currentMap) {
                if (filename.equals(currentFileName)) return;
                if (null == currentFileName || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFileName, currentMap);
                saveCurrentMap(currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Sends a cancel to the downloader only for items still QUEUED or DOWNLOADING; the status,
     * counter and pendingUrls change later, when the CANCELLED result arrives.
     */
    public final void cancelDownload(String key) {
        if (null == currentMap
                || null == key
                || key.length() == 0)
            return;
        Status status = currentMap.getStatus(key);
        if (status == Status.QUEUED || status == Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.garnerex.estudio.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", key);
            long timestamp = System.currentTimeMillis();
            cancelIntent.putExtra("com.garnerex.estudio.extra.TIMESTAMP", timestamp);
            cancelIntent.putExtra("com.garnerex.estudio.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true for any cached item once a delete is started or the item is cleared. A
     * background delete reports through the callback as DELETED or ERROR, while a file already
     * gone from disk just clears the item without any broadcast.
     */
    public final boolean deleteCachedFile(String urlString) {
        boolean result = false;
        if (null != currentMap && null != urlString && urlString.length() > 0
                && NetworkUtils.isNetworkAvailable()) {
            if (currentMap.isCached(urlString)) {
                String filePath = currentMap.getFilePath(urlString);
                if (null != filePath && filePath.length() > 0) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // On success the item flag is cleared and the item goes
                                        // back to READY before DELETED is broadcast.
                                        if (result) {
                                            currentMap.setBoolean(urlString, false);
                                            currentMap.setStatus(urlString, Status.READY);
                                            broadcastDeleted(urlString, filePath);
                                        } else {
                                            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                            broadcastErrorMessage(urlString, errorMessage);
                                        }
                                    }
                                });
                        fileDeleteTask.execute(filePath);
                    } else {
                        currentMap.setBoolean(urlString, false);
                        currentMap.setStatus(urlString, Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when no map is current.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (null != currentMap) {
            result = currentMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * This setter and the ones after it do nothing when no map is current, as after onDestroy.
     */
    public final void setItemInt(String key, int number) {
        if (null != currentMap) {
            currentMap.setInt(key, number);
        }
    }

    public final void setItemStatus(String key, Status status) {
        if (null != currentMap) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemBoolean(String key, boolean flag) {
        if (null != currentMap) {
            currentMap.setBoolean(key, flag);
        }
    }

    public final void setItemIntAndStatus(String key, int number, Status status) {
        if (null != currentMap) {
            currentMap.setIntAndStatus(key, number, status);
        }
    }

    /**
     * This lookup and the ones after it return false or an empty string when no map is current.
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (null != currentMap) {
            result = currentMap.hasItem(key);
        }
        return result;
    }

    public final boolean isCachedFile(String key) {
        boolean result = false;
        if (null != currentMap) {
            result = currentMap.isCached(key);
        }
        return result;
    }

    public final String getFilePath(String urlString) {
        String result = "";
        if (null != currentMap) {
            result = currentMap.getFilePath(urlString);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (null != currentMap) {
            result = currentMap.getItemPath(key);
        }
        return result;
    }

    /**
     * Starts a merge-mode load of another file unless it is the current file or was marked not
     * found; the loader receiver then merges it into the current map. The name is not kept in
     * loadingFileName, so merges are not deduplicated, and the name must not be null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (null != prefs) {
                    String key = "notfound_" + filename;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.garnerex.estudio.extra.FILENAME", filename);
                loaderIntent.putExtra("com.garnerex.estudio.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Unregisters the receivers first so that no result arrives during teardown. Because
     * savingFileName is cleared before saveIfChanged, the final save starts even if an earlier
     * save was still running.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (null != currentMap) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // From here the public item methods find no map and fall back to their defaults.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT, because an intent's categories must all
     * appear in a receiver's filter for it to be delivered.
     */
    private void broadcastDownloading(String urlString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FROM_URI", urlString);
        intent.putExtra("com.garnerex.estudio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String urlString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FROM_URI", urlString);
        intent.putExtra("com.garnerex.estudio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String urlString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FROM_URI", urlString);
        intent.putExtra("com.garnerex.estudio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other broadcasts, this one carries a cache file name, in the FILENAME extra.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String urlString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FROM_URI", urlString);
        intent.putExtra("com.garnerex.estudio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name and the item key in the FILE extra.
     */
    private void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.STATUS", status.name());
        intent.putExtra("com.garnerex.estudio.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with the item key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String urlString, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garnerex.estudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerex.estudio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garnerex.estudio.extra.FILE", urlString);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles updater results for downloads tagged with a non-current file. A saved result fires
     * autoplay and always broadcasts DOWNLOADED, but lowers the counter only for a URL still
     * pending, so a download the downloader receiver already counted down is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerex.estudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.KEY");
                if (null != urlString && urlString.length() > 0) {
                    String path = intent.getStringExtra("com.garnerex.estudio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garnerex.estudio.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.garnerex.estudio.extra.AUTOPLAY_INTENT");
                        if (null != playIntent) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    if (isPendingUrl(urlString)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(urlString, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(urlString, path);
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error settles the count only for a pending URL, and nothing is
                // broadcast.
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.KEY");
                if (null != urlString && urlString.length() > 0) {
                    if (isPendingUrl(urlString)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garnerex.estudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.garnerex.estudio.extra.KEY");
                if (null != urlString && urlString.length() > 0) {
                    if (isPendingUrl(urlString)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
