/*
 * Checks the track info behaviour the five audio player screens share, through
 * Audioplayer_1597129679_2e4d265fbf: its saved playlist holds a plain track, a playlist with
 * entries, an empty playlist and a playlist file that does not exist. Choosing each row must end
 * in a dialog, a toast or a recorded load error. Playlist files are temp files passed by file URI,
 * so PlaylistDataLoader reads them through URL.openStream.
 */
package com.garnerex.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the five screens share, through one of them. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private static final String ENTRY = "https://example.com/estudio/entry.mp3";
    private Audioplayer_1597129679_2e4d265fbf activity;
    private String withEntries;
    private String withoutEntries;
    private String missing;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        ShadowMediaMetadataRetriever.addMetadata(ENTRY, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        // ENTRY, the first entry after the # lines, is the only URL given an artist tag, so the
        // playlist's dialog can show Ana only by looking up that entry.
        withEntries = playlistFile(".m3u", "#EXTM3U\n#EXTINF:10,Entry\n" + ENTRY + "\nsecond.mp3\n");
        withoutEntries = playlistFile(".m3u", "#EXTM3U\n\n");
        // A name beside the empty playlist that no file has, so reading it throws and the loader
        // reports -1 with the exception's message.
        missing = withoutEntries + ".gone";
        activity = AudioPlayerScreensTest.open(Audioplayer_1597129679_2e4d265fbf.class,
                new AudioItem(AudioPlayerScreensTest.TRACK, "Lesson 1", "Greetings", "audio"),
                new AudioItem(withEntries, "All lessons", "Every lesson", "playlist"),
                new AudioItem(withoutEntries, "No lessons", "Nothing", "playlist"),
                new AudioItem(missing, "Lost lessons", "Gone", "playlist"));
    }

    private static String playlistFile(String suffix, String content) throws IOException {
        File file = File.createTempFile("playlist", suffix);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    /** Chooses the track, then runs the lookups and the main looper until the screen is done. */
    private void choose(int position, BooleanSupplier done) throws InterruptedException {
        // Cleared first so that done cannot be met by the flag left from the previous choice.
        activity.trackInfoReady = false;
        activity.getListView().performItemClick(null, position, position);
        // At most 500 rounds of 10 ms; each round idles the main looper on both sides of joining
        // any running lookup thread, because the results are posted back to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idleMain();
            Thread lookup = activity.trackInfoTask;
            if (lookup != null) {
                lookup.join(5000);
            }
            Host.idleMain();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aFailingLookupEndsInAToast() throws InterruptedException {
        // Makes the retriever throw for TRACK, so the lookup fails and the screen must show the
        // toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AudioPlayerScreensTest.TRACK),
                new IllegalArgumentException("unreadable"));
        choose(0, () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
    }

    @Test
    public void aPlaylistTrackShowsTheTagsOfItsFirstEntryOrItselfAlone() throws InterruptedException {
        // The playlist shows its first entry's tags under its own title and URL, keeps no load
        // error and clears trackInfoTask once done.
        choose(1, () -> activity.trackInfoReady);
        assertEquals(Arrays.asList("Title: All lessons", "Artist: Ana", "Album: ", "Year: ", "Comment: ",
                "URL: " + withEntries), AudioPlayerScreensTest.trackInfoLines());
        assertNull(activity.trackLoadError);
        assertNull(activity.trackInfoTask);

        // The empty playlist reports -3 with its own URL as the message, and the dialog falls back
        // to the playlist's own empty tags.
        choose(2, () -> activity.trackInfoReady);
        assertEquals(withoutEntries, activity.trackLoadError);
        assertEquals(Arrays.asList("Title: No lessons", "Artist: ", "Album: ", "Year: ", "Comment: ",
                "URL: " + withoutEntries), AudioPlayerScreensTest.trackInfoLines());

        choose(3, () -> activity.trackInfoReady);
        // substring(5) drops the five-character "file:" prefix of the URI, so the recorded error
        // must contain the missing file's name.
        assertTrue(activity.trackLoadError.contains(new File(missing.substring(5)).getName()));
        // A code other than -1 or -3 must leave the recorded error unchanged.
        new PlaylistLoadCallback(activity, null).onError("another code", -2);
        assertTrue(activity.trackLoadError.contains(new File(missing.substring(5)).getName()));
    }

    @Test
    public void plsPlaylistsNameTheirEntriesInFileLines() throws IOException {
        // Keys are matched without regard to case, so File1 and file2 both count while Title1,
        // NumberOfEntries and Version are skipped.
        String pls = playlistFile(".pls", "[playlist]\nFile1=" + ENTRY + "\nTitle1=Entry\nfile2=two.mp3\n"
                + "NumberOfEntries=2\nVersion=2\n");
        List<String> entries = PlaylistDataLoader.read(pls);
        assertEquals(Arrays.asList(ENTRY, "two.mp3"), entries);
    }
}
