/*
 * An IntentService that downloads one URI at a time to a file on its worker thread and reports
 * each stage as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each
 * carrying the starting intent's extras. Cancel requests are read in onStartCommand on the main
 * thread before they are queued. A cancel that matches the running download sets volatile flags
 * that the worker thread and the ProgressReporter read. A cancel naming some other URI is parked
 * in queuedCancels until onHandleIntent reaches that URI. FileFetcher.fetch does the transfer and
 * calls ProgressReporter, whose onProgress result carries the cancel flag back to the fetcher.
 */
package com.garnerex.estudio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the download on the worker thread; they are written there and read by
     * onStartCommand on the main thread, and they are not cleared when a download ends.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, reset at the start of each download, and checked
     * once downloadFile returns.
     */
    private volatile boolean cancelled;
    /** Cancels for downloads that wait in the queue: the URI and the cancel's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download before fetching starts, so onStartCommand can flag the reporter
     * that the running fetch is using.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A fetch still running then gets true from onProgress, and onHandleIntent broadcasts
        // CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; on this thread it is no download.
        if ("com.garnerex.estudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Each download starts uncancelled.
        cancelled = false;

        // Get params from Intent
        downloadUri = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
        // A missing timestamp reads as 0, which makes cancelApplies accept any cancel for this
        // URI.
        timestamp = intent.getLongExtra("com.garnerex.estudio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garnerex.estudio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garnerex.estudio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garnerex.estudio.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.garnerex.estudio.extra.OVERWRITE", true);

        // When FROM_URI is missing, the ERROR broadcast carries a null FROM_URI.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A cancel that came while this download waited in the queue ends it with nothing fetched.
        Long cancelledAt = queuedCancels.remove(downloadUri);
        // remove consumes the parked entry even when the cancel does not apply; for example, a
        // cancel stamped 100 against a download stamped 150 fails 100 >= 150, so the download goes
        // ahead.
        if (cancelledAt != null && cancelApplies(cancelledAt)) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // Do the business
        File downloadedFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // This is checked before the result, so a cancelled download reports CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // A null file means downloadFile already sent ERROR after an IOException, so nothing more
        // is sent here.
        if (downloadedFile != null) {
            String downloadedFilePath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Send along original params
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            // Add parameters
            broadcastIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", downloadUri);
            // TO_PATH is replaced with the resolved absolute path, which names a file inside the
            // folder when a directory was passed in.
            broadcastIntent.putExtra("com.garnerex.estudio.extra.TO_PATH", downloadedFilePath);

            // Send the broadcast
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Resolves the target file, holds a WiFi lock while fetching, and returns the file on success
     * or when an existing file is kept. It returns null after an IOException, which is turned into
     * an ERROR broadcast. An IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // With a directory target, the name comes from the URI; a URI whose path ends in song.mp3
        // gives the target directory plus song.mp3.
        if (toFile.isDirectory()) {
            // get filename from URI
            String toFilename = URLUtil.guessFileName(fromUri, null, null);

            if (toFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, toFilename);
        }

        // An existing file is returned untouched with no DOWNLOADING broadcast, and onHandleIntent
        // then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // acquire lock to prevent WiFi from going to sleep while fetching file
        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download continues without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            String toPathChecked = toFile.getAbsolutePath();

            // Send "downloading" message
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Send along original params
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }

            // Add parameters
            broadcastIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.garnerex.estudio.extra.TO_PATH", toPathChecked);

            // Send the broadcast
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // The reporter gets a copy of the starting intent and is stored in the field before
            // fetch, so a cancel arriving mid-transfer can reach it.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs whether fetch returns normally or throws, so the lock is never left held by
            // this method.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnerex.estudio.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send along original params; a cancel may have none
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }

        // Add parameters
        broadcastIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", fromUri);

        // Send the broadcast
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnerex.estudio.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send along original params
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        // Add parameters
        broadcastIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garnerex.estudio.extra.ERROR_MESSAGE", message);

        // Send the broadcast
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancel action
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.garnerex.estudio.FileDownloader.action.CANCEL")) {
                // make sure same file
                String fromUri = intent.getStringExtra("com.garnerex.estudio.extra.FROM_URI");
                long t = intent.getLongExtra("com.garnerex.estudio.extra.TIMESTAMP", 0);
                boolean tsOk = cancelApplies(t);
                // A null FROM_URI cancels whatever is running. An empty one neither cancels nor
                // queues. A matching URI cancels only when the timestamp check passes; otherwise
                // it falls to the queue branch. For example, with X running at 200, a cancel for X
                // stamped 150 is parked, and a later queued X stamped 300 then ignores it because
                // 150 < 300.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && tsOk)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;

                    broadcastCancelled(downloadUri, intent);
                } else if (fromUri.length() > 0) {
                    // Not running: the download it names may still wait in the queue.
                    queuedCancels.put(fromUri, t);
                }
            }
        }

        // The cancel intent still goes on to the IntentService queue, where it is skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Zero on either side means no stamp and always applies; otherwise the cancel must be stamped
     * no earlier than the download, so against 100, a stamp of 99 fails and 100 passes.
     */
    private boolean cancelApplies(long t) {
        return t == 0 || timestamp == 0 || t >= timestamp;
    }

    /**
     * FetchListener for one download that broadcasts PROGRESS with the byte counts and reports the
     * cancel flag back to the fetcher.
     */
    final class ProgressReporter implements FileFetcher.FetchListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size with a floor of 2 MiB: 100 MiB (104,857,600
            // bytes) gives 5,242,880, while 10 MiB gives 524,288 and so uses 2,097,152, as does a
            // total that is still 0.
            return Math.max((int)(totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, progress broadcasts stop; the returned flag is how the cancel
            // reaches FileFetcher.fetch.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garnerex.estudio.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Send along original params
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                // Add parameters
                broadcastIntent.putExtra("com.garnerex.estudio.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.garnerex.estudio.extra.PROGRESS_BYTES", bytesRead);
                broadcastIntent.putExtra("com.garnerex.estudio.extra.TOTAL_BYTES", totalBytes);

                // Send the broadcast
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
