/*
 * Drives AudioCacheService through the AudioCacheManager its binder returns and through explicit
 * action intents, against a local HttpServer that serves one 3000-byte body, then checks the
 * files, cache maps, status changes and broadcasts that result. setUp builds the server, then the
 * broadcast recording, then the service, and tearDown releases any held response before stopping
 * the server. Started service intents are run through Host, or are handed one by one to a
 * FileDownloader's onStartCommand, so each test decides when queued work runs. The two latches let
 * a test hold the slow.mp3 response halfway, cancel while it waits, and then let it end.
 */
package com.garnerex.estudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garnerex.estudio.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService and FileDownloader, with the services they start run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the services read and write, such as EXTRA + "FROM_URI" or EXTRA +
     * "TO_PATH".
     */
    private static final String EXTRA = "com.garnerex.estudio.extra.";
    /**
     * Shared prefix of AudioCacheService actions and broadcasts; cacheAction adds "action." after
     * it and the broadcast checks add "broadcast.".
     */
    private static final String CACHE = "com.garnerex.estudio.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body for every path except /missing.mp3; setUp fills it with 7s so a finished download can
     * be compared byte for byte.
     */
    private final byte[] song = new byte[3000];
    /**
     * Counted down by the server once the first 1000 bytes of /slow.mp3 are flushed, so a test
     * knows that download is under way before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Keeps the /slow.mp3 response waiting after its first 1000 bytes until a test or tearDown
     * counts it down; the handler waits at most 5 seconds.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * Every recorded broadcast in the order sent; last() searches it from the end.
     */
    private List<Intent> broadcasts;
    private HttpServer server;
    private AudioCacheService cache;
    private AudioCacheManager manager;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        // Runs each AsyncTask's work at once on the thread that executes it, so work the services
        // hand to AsyncTask is finished before that call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system choose a free port; url() reads the chosen one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool is needed because the slow.mp3 handler blocks on its latch while other
        // requests must still be answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 404 with length -1 sends no body, the HTTP error case the refusal test expects to
            // end as ERROR.
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Only /page.mp3 is served as HTML, the content type the refusal test expects to
                // be rejected; every other path claims audio/mpeg.
                exchange.getResponseHeaders().add("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length of 3000 is declared up front even though the body goes out in
                // two writes of 1000 and 2000 bytes.
                exchange.sendResponseHeaders(200, song.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 1000 bytes are flushed before the slow path waits, so the client
                    // is already reading when requested is counted down.
                    out.write(song, 0, 1000);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        requested.countDown();
                        released.await(5, TimeUnit.SECONDS);
                    }
                    out.write(song, 1000, song.length - 1000);
                } catch (InterruptedException e) {
                    // The exchange handler may throw only IOException, so the interruption is
                    // wrapped.
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();

        // Each of the nine names is recorded under both the AudioCache and the FileDownloader
        // broadcast prefix, 18 actions in all.
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "CANCELLED"}) {
            actions.add(CACHE + "broadcast." + name);
            actions.add("com.garnerex.estudio.FileDownloader.broadcast." + name);
        }
        broadcasts = Host.recordBroadcasts(actions.toArray(new String[0]));

        // The service is created directly and put in Host.running under its class; the binder it
        // returns from onBind is cast because onBind is typed as IBinder.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.running.put(AudioCacheService.class, cache);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheManager> binder = (ServiceBinder<AudioCacheManager>) cache.onBind(new Intent());
        manager = binder.getService();
    }

    @After
    public void tearDown() {
        // Releases a slow.mp3 response a test may have left waiting, so its handler thread ends
        // rather than sitting out the 5-second wait.
        released.countDown();
        server.stop(0);
    }

    /**
     * The local server's address with its chosen port and the given name as path.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The last broadcast of that action, or null. */
    private Intent last(String action) {
        // Scans backwards so the latest broadcast of an action is the one found; returns null when
        // none was recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Explicit AudioCacheService intent whose action is CACHE + "action." + name, for example
     * action.DOWNLOAD.
     */
    private Intent cacheAction(String name) {
        return new Intent(CACHE + "action." + name, null, app, AudioCacheService.class);
    }

    /**
     * Switches the manager to another cache file and runs the services that switch started, so the
     * tests can check its LOADED broadcast right after.
     */
    private void switchTo(String fileName) {
        manager.switchFile(fileName);
        Host.runStartedServices();
    }

    /**
     * Writes a cache file named fileName with one item, key, carrying file's path, the boolean
     * flag set and status DOWNLOADED, for a test to load.
     */
    private static void writeMap(String fileName, String key, File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(key, file.getPath());
        map.setBoolean(key, true);
        map.setStatus(key, Status.DOWNLOADED);
        map.write(RuntimeEnvironment.getApplication(), fileName);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndSavesTheCacheFile() throws IOException {
        List<Status> told = new ArrayList<>();
        manager.setStatusListener((key, status) -> told.add(status));
        switchTo("cache.json");
        String url = url("song.mp3");
        Host.start(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        Host.runStartedServices();

        String path = manager.getFilePath(url);
        assertTrue(path.startsWith(manager.getCacheDirectory()) && path.endsWith(".mp3"));
        assertEquals(path, last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(manager.isCachedFile(url));
        assertEquals(path, manager.getItemPath(url));
        assertEquals(Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), told);
        assertEquals("DOWNLOADED", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("cache.json", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "cache.json").isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asking again for the cached URL still returns true, yet starts no service and is
        // answered once the main looper runs with ALREADY_IN_CACHE.
        assertTrue(manager.downloadUrl(url));
        Host.idleMain();
        assertEquals(path, last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadsACacheFileAndMergesAnotherIntoIt() throws IOException {
        File track = File.createTempFile("track", ".mp3");
        writeMap("cache.json", "current", track);
        writeMap("old.json", "old", track);
        switchTo("cache.json");
        assertEquals("cache.json", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(manager.isCachedFile("current"));
        assertEquals(track.getPath(), manager.getItemPath("current"));

        // Merging is expected to load old.json, add its key beside the current one and delete
        // old.json.
        manager.mergeAndDelete("old.json");
        Host.runStartedServices();
        assertEquals("old.json", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(manager.hasItem("old") && manager.hasItem("current"));
        assertFalse(app.getFileStreamPath("old.json").exists());
        // old.json no longer exists, so a second merge must start no service.
        manager.mergeAndDelete("old.json");
        assertNull(shadowOf(app).getNextStartedService());

        // SAVE_CACHE writes the merged map to cache.json, the file switched to, so old.json's key
        // now lives there.
        Host.start(cacheAction("SAVE_CACHE"));
        Host.runStartedServices();
        assertTrue(AudioCacheMap.read(app, "cache.json").hasItem("old"));
    }

    @Test
    public void deletesACachedFile() throws IOException {
        File track = File.createTempFile("track", ".mp3");
        writeMap("cache.json", "key", track);
        switchTo("cache.json");
        Host.start(cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", "key"));
        Host.idleMain();
        assertEquals(track.getPath(), last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(track.exists());
        assertFalse(manager.isCachedFile("key"));
        assertEquals("key", manager.getItemPath("key"));
    }

    @Test
    public void recordsADownloadOfAnotherCacheFileInThatFile() throws IOException {
        switchTo("first.json");
        String url = url("song.mp3");
        manager.downloadUrl(url);
        Intent download = shadowOf(app).getNextStartedService();
        manager.switchFile("second.json");
        Host.start(download);
        Host.runStartedServices();

        String path = last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap first = AudioCacheMap.read(app, "first.json");
        assertTrue(first.isCached(url));
        assertEquals(path, first.getFilePath(url));
        assertEquals(Status.DOWNLOADED, first.getStatus(url));
        assertFalse(manager.hasItem(url));
    }

    @Test
    public void cancelStopsOnlyTheMatchingDownload() throws InterruptedException {
        String url = url("slow.mp3");
        manager.downloadUrl(url);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the first 1000 bytes are out, so every cancel below meets a download already
        // in progress.
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.garnerex.estudio.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url("other.mp3")), 0, 2);
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TIMESTAMP", 1L), 0, 3);
        Host.idleMain();
        assertNull(last("com.garnerex.estudio.FileDownloader.broadcast.CANCELLED"));
        downloader.onStartCommand(new Intent(cancel), 0, 4);
        assertFalse(shadowOf(downloader).isStoppedBySelf());

        // Once the server is let go, the held transfer must end as CANCELLED, with its partial
        // file removed and no ERROR broadcast.
        released.countDown();
        Host.finishWork(downloader);
        assertEquals(Status.CANCELLED, manager.getCacheItem(url).status);
        assertFalse(new File(manager.getFilePath(url)).exists());
        assertNull(last(CACHE + "broadcast.ERROR"));
    }

    @Test
    public void cancelsTheRunningAndAQueuedDownloadAndRunsTheNextOne() throws InterruptedException, IOException {
        String running = url("slow.mp3");
        String next = url("song.mp3");
        String queued = url("other.mp3");
        List<Boolean> stoppedAtChange = new ArrayList<>();
        // Records at each status change whether the foreground had already been stopped; any true
        // means it was dropped before the last download ended.
        manager.setStatusListener((key, status) -> stoppedAtChange.add(shadowOf(cache).isForegroundStopped()));
        for (String url : new String[]{running, next, queued}) {
            manager.downloadUrl(url);
        }
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        int startId = 0;
        // Feeds every started intent to the one downloader with start ids 1, 2, 3, numbering them
        // in order as the system does.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            downloader.onStartCommand(intent, 0, ++startId);
        }
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        manager.cancelDownload(queued);
        manager.cancelDownload(running);
        // The intents the two cancelDownload calls started go to the same downloader, continuing
        // the start id count.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            downloader.onStartCommand(intent, 0, ++startId);
        }

        released.countDown();
        Host.finishWork(downloader);
        // The foreground is held until the last of the three ends, the cancelled one counted once.
        assertFalse(stoppedAtChange.contains(true));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(Status.CANCELLED, manager.getCacheItem(running).status);
        assertEquals(Status.CANCELLED, manager.getCacheItem(queued).status);
        assertFalse(new File(manager.getFilePath(queued)).exists());
        assertEquals(Status.DOWNLOADED, manager.getCacheItem(next).status);
        assertArrayEquals(song, Files.readAllBytes(new File(manager.getFilePath(next)).toPath()));
        assertNull(last(CACHE + "broadcast.ERROR"));
    }

    @Test
    public void aCacheHitOrARefusedCallStartsNoDownloadThatKeepsTheForeground() throws IOException {
        String cached = url("cached.mp3");
        writeMap("hits.json", cached, File.createTempFile("track", ".mp3"));
        switchTo("hits.json");
        assertTrue(manager.downloadUrl(cached));
        assertFalse(manager.downloadUrl(""));
        Host.idleMain();
        assertEquals(cached, last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

        String url = url("song.mp3");
        assertTrue(manager.downloadUrl(url));
        Host.runStartedServices();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(app, "hits.json").isCached(url));
    }

    @Test
    public void refusesPagesHttpErrorsAndDownloadsWithoutNetwork() {
        String page = url("page.mp3");
        String missing = url("missing.mp3");
        manager.downloadUrl(page);
        manager.downloadUrl(missing);
        Host.runStartedServices();
        assertEquals(Status.ERROR, manager.getCacheItem(page).status);
        assertFalse(new File(manager.getFilePath(page)).exists());
        assertEquals(Status.ERROR, manager.getCacheItem(missing).status);
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "broadcast.ERROR")) {
                messages.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        assertTrue(messages.get(0).contains("text/html"));
        assertTrue(messages.get(1).contains("404"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadUrl must refuse at once with false and add no item for
        // the URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(manager.downloadUrl(url("song.mp3")));
        assertFalse(manager.hasItem(url("song.mp3")));
    }

    @Test
    public void downloaderNamesTheFileInAFolderAndKeepsAnExistingOne() throws IOException {
        File folder = new File(app.getCacheDir(), "downloads");
        assertTrue(folder.mkdirs());
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("song.mp3")).putExtra(EXTRA + "TO_PATH", folder.getPath());
        Host.start(download);
        File file = new File(folder, "song.mp3");
        assertEquals(file.getPath(), last("com.garnerex.estudio.FileDownloader.broadcast.DOWNLOADED")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Host.start(download.putExtra(EXTRA + "OVERWRITE", false));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesOnlyIfChangedAndKeepsTheForegroundUntilTheLastDownload() throws InterruptedException {
        switchTo("changes.json");
        // ONLY_IF_CHANGED on a map that has not changed since the switch must write nothing, so
        // changes.json is still absent afterwards.
        Intent saveIfChanged = cacheAction("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Host.start(saveIfChanged);
        Host.runStartedServices();
        assertFalse(app.getFileStreamPath("changes.json").exists());

        assertTrue(manager.downloadUrl(url("song.mp3")));
        // The second request for song.mp3 returns true yet queues no second intent, so the three
        // calls yield exactly two started intents.
        assertTrue(manager.downloadUrl(url("song.mp3")));
        assertTrue(manager.downloadUrl(url("other.mp3")));
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        // After the first download the foreground is still held and nothing is saved yet; only the
        // second download's end stops the foreground.
        Host.start(first);
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertFalse(app.getFileStreamPath("changes.json").exists());
        Host.start(second);
        assertTrue(shadowOf(cache).isForegroundStopped());
        Host.runStartedServices();
        // The save the downloads triggered is deleted, so the next checks show whether a
        // save-if-changed writes the file again.
        assertTrue(app.getFileStreamPath("changes.json").delete());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Host.start(saveIfChanged);
        Host.runStartedServices();
        assertFalse(app.getFileStreamPath("changes.json").exists());
        // A status change marks the map as changed, so the following save-if-changed writes
        // changes.json again.
        manager.setItemStatus(url("song.mp3"), Status.READY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Host.start(saveIfChanged);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath("changes.json").exists());

        // A change to the next file, made while the old file's save runs, still counts as unsaved.
        manager.switchFile("next.json");
        Thread.sleep(2);
        manager.setItemStatus(url("next.mp3"), Status.CANCELLED);
        Host.runStartedServices();
        Host.start(saveIfChanged);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath("next.json").exists());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedItemAndMergesOnlyWhatItLacks() throws IOException {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reports.add(key + " " + success));
        File a = File.createTempFile("first", ".mp3");
        File b = File.createTempFile("second", ".mp3");
        for (File file : new File[]{a, b}) {
            map.setFilePath(file.getName(), file.getPath());
            map.setBoolean(file.getName(), true);
        }
        map.getItem(a.getName());
        map.setStatus("c", Status.QUEUED);
        assertEquals(Arrays.asList(b.getName() + " true"), reports);
        assertFalse(b.exists() || map.hasItem(b.getName()));
        assertTrue(a.exists() && map.hasItem(a.getName()) && map.hasItem("c"));
        // A key the map has never held reports READY.
        assertEquals(Status.READY, map.getStatus("unknown"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("c", Status.ERROR);
        other.setStatus("d", Status.DOWNLOADED);
        // The merge keeps c as QUEUED rather than the other map's ERROR and adds d; with the limit
        // of 2, adding d drops a, the least recently used of a and c.
        map.mergeFrom(other);
        assertEquals(Status.QUEUED, map.getStatus("c"));
        assertEquals(Status.DOWNLOADED, map.getStatus("d"));
        assertFalse(map.hasItem(a.getName()));
    }
}
