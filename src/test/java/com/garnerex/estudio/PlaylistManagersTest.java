/*
 * Runs the same four tests against each of six IntentService playlist managers, which differ in
 * their action prefix and in the names of their static helpers. Each parameter row therefore
 * bundles the class, its prefix and method references for building a load intent, reading the
 * stored status, and getting or setting the current playlist. Before each test, Host.reset clears
 * shared statics and a receiver then records the manager's local broadcasts. Most tests start each
 * intent through Host.start, which runs the IntentService to completion and destroys it. They then
 * check the last broadcast and the stored status together.
 */
package com.garnerex.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The six playlist managers, each run as the host runs a service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts use the
     * manager's own prefix.
     */
    private static final String EXTRA = "com.garnerex.estudio.PlaylistManager.extra.";

    /**
     * The label "{0}" takes the first row element, the simple class name, so each run is named
     * after its manager.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The rows differ in helper names: the second manager builds load intents with loadIntent,
        // the third and fifth read status with readStatus, and the third gives its prefix through
        // getPrefix.
        return Arrays.asList(
                row(Audioplayer_1597128321_4994e8a847_PlaylistManager.class,
                        Audioplayer_1597128321_4994e8a847_PlaylistManager.getActionPrefix(),
                        Audioplayer_1597128321_4994e8a847_PlaylistManager::createLoadIntent,
                        Audioplayer_1597128321_4994e8a847_PlaylistManager::getStatus,
                        Audioplayer_1597128321_4994e8a847_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597128321_4994e8a847_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1597129679_2e4d265fbf_PlaylistManager.class,
                        Audioplayer_1597129679_2e4d265fbf_PlaylistManager.getActionPrefix(),
                        Audioplayer_1597129679_2e4d265fbf_PlaylistManager::loadIntent,
                        Audioplayer_1597129679_2e4d265fbf_PlaylistManager::getStatus,
                        Audioplayer_1597129679_2e4d265fbf_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597129679_2e4d265fbf_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1597131429_1df16eb1f4_PlaylistManager.class,
                        Audioplayer_1597131429_1df16eb1f4_PlaylistManager.getPrefix(),
                        Audioplayer_1597131429_1df16eb1f4_PlaylistManager::createLoadIntent,
                        Audioplayer_1597131429_1df16eb1f4_PlaylistManager::readStatus,
                        Audioplayer_1597131429_1df16eb1f4_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597131429_1df16eb1f4_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1597132188_4d597ced48_PlaylistManager.class,
                        Audioplayer_1597132188_4d597ced48_PlaylistManager.getActionPrefix(),
                        Audioplayer_1597132188_4d597ced48_PlaylistManager::createLoadIntent,
                        Audioplayer_1597132188_4d597ced48_PlaylistManager::getStatus,
                        Audioplayer_1597132188_4d597ced48_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597132188_4d597ced48_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1597132904_fb7c8625b7_PlaylistManager.class,
                        Audioplayer_1597132904_fb7c8625b7_PlaylistManager.getActionPrefix(),
                        Audioplayer_1597132904_fb7c8625b7_PlaylistManager::createLoadIntent,
                        Audioplayer_1597132904_fb7c8625b7_PlaylistManager::readStatus,
                        Audioplayer_1597132904_fb7c8625b7_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597132904_fb7c8625b7_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1597133690_659202c93f_PlaylistManager.class,
                        Audioplayer_1597133690_659202c93f_PlaylistManager.getActionPrefix(),
                        Audioplayer_1597133690_659202c93f_PlaylistManager::createLoadIntent,
                        Audioplayer_1597133690_659202c93f_PlaylistManager::getStatus,
                        Audioplayer_1597133690_659202c93f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1597133690_659202c93f_PlaylistManager::setCurrentPlaylist));
    }

    private static Object[] row(Class<? extends IntentService> manager, String prefix,
                                BiFunction<Context, String, Intent> loadIntent,
                                Function<ContextWrapper, PlaylistStatus> status,
                                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        // The leading name serves only as the test label; the constructor receives it but does not
        // keep it.
        return new Object[]{manager.getSimpleName(), manager, prefix, loadIntent, status, current, setCurrent};
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order for the current test only.
     */
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String name, Class<? extends IntentService> manager, String prefix,
                                BiFunction<Context, String, Intent> loadIntent,
                                Function<ContextWrapper, PlaylistStatus> status,
                                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void listen() {
        // Reset has to come before registering, because it clears the LocalBroadcastManager
        // instance and a receiver registered first would stay on the discarded one.
        Host.reset();
        broadcasts = Host.recordBroadcasts(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED");
    }

    private Intent action(String name) {
        // Sets both the action and the component, so the intent reaches this manager class
        // directly.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    private Intent expand(String fileName) {
        // Carries four array resource ids, the target file name, and a save flag of true, so one
        // EXPAND is expected to broadcast PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Asserts the last broadcast and the stored status. */
    private Intent assertLast(String broadcast, PlaylistStatus expected) {
        // Takes the latest broadcast; with none recorded this throws instead of failing an
        // assertion.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        assertEquals(expected, status.apply(app));
        return last;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // A current playlist is set before expanding, since the test that follows shows that
        // expanding without one fails.
        Playlist stub = new Playlist("lessons", "Lessons");
        stub.description = "Spanish lessons";
        stub.author = "Estudio";
        setCurrent.accept(stub);
        Host.start(expand("lessons.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("lessons", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath("lessons.json").exists());
        // The expanded playlist is registered in AudioService.playlists under its id, with three
        // tracks.
        assertEquals(3, AudioService.playlists.get("lessons").tracks.size());

        // Clearing the current playlist makes the values checked below come only from the saved
        // file.
        setCurrent.accept(null);
        Host.start(loadIntent.apply(app, "lessons.json"));
        assertEquals("lessons", assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH)
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current.get();
        assertEquals("Lessons", playlist.title);
        assertEquals("Spanish lessons", playlist.description);
        assertEquals("Estudio", playlist.author);
        assertEquals(3, playlist.tracks.size());
        // The third track's url must match the third entry of the track_files array, while its
        // title and type are checked against fixed strings.
        AudioItem last = playlist.tracks.get(2);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_files)).get(2), last.url);
        assertEquals("All lessons", last.title);
        assertEquals("playlist", last.type);
        // Loading puts the very same object into AudioService.playlists that it makes current.
        assertSame(playlist, AudioService.playlists.get("lessons"));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws IOException {
        Host.start(loadIntent.apply(app, "absent.json"));
        assertEquals("NOT_FOUND", assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND)
                .getStringExtra(EXTRA + "STATUS"));

        // The file is written, then its modified time is set two days back: 2 × 86,400,000 ms =
        // 172,800,000 ms.
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).write(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // A bare LOAD action reports this old file as STALE and loads nothing, while the manager's
        // own load intent at the next start loads it as FRESH.
        Host.start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        Host.start(loadIntent.apply(app, "old.json"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // Writes text that cannot be parsed, so the load fails with ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes("UTF-8"));
        }
        Host.start(loadIntent.apply(app, "broken.json"));
        assertEquals("ERROR_LOADING", assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING)
                .getStringExtra(EXTRA + "STATUS"));

        // An empty file name gives the ERROR broadcast, not PLAYLIST_NOT_LOADED, though the stored
        // status is still ERROR_LOADING.
        Host.start(loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", assertLast("ERROR", PlaylistStatus.ERROR_LOADING)
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // No current playlist is set after reset, so expanding fails, saving fails, and no file is
        // created.
        Host.start(expand("none.json"));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        Host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        assertTrue(!app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelEndsTheLoadsAndExpansionsThatFollow() throws IOException {
        new Playlist.PlaylistLoader(new Playlist("saved", "Saved")).write(app, "saved.json");
        // The service is built directly so one instance takes all three intents without being
        // destroyed. Each onStartCommand only queues work, which runs in order when finishWork
        // idles the worker looper, so CANCEL is handled before LOAD.
        IntentService service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);
        service.onStartCommand(loadIntent.apply(app, "saved.json"), 0, 2);
        Host.finishWork(service);
        // The load queued after the cancel ends as CANCELLED_LOADING and sets no current playlist.
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertNull(current.get());

        setCurrent.accept(new Playlist("stub", "Stub"));
        // The cancel still applies to an expansion queued later on the same instance, after the
        // cancelled load has already run.
        service.onStartCommand(expand("stub.json"), 0, 3);
        Host.finishWork(service);
        Intent cancelled = assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled expansion reports its status name and the id of the current playlist in
        // its extras.
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("stub", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
