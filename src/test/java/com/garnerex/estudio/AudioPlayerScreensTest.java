/*
 * Runs one check against each of the five screen classes, given with that screen's expected fourth
 * and sixth dialog lines: Year or Genre, and URL or Description. open sets a screen up, writes its
 * saved playlist under the activity's fileName and runs the started services; the test then checks
 * the list rows and the dialog the chosen track opens. open and trackInfoLines are shared with
 * AudioPlayerActivityTest.
 */
package com.garnerex.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Each audio player screen, opened as the launcher opens it, with its playlist manager run for it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerScreensTest {
    /**
     * The one URL setUp gives tags; the retriever shadow answers with them only for this URL.
     */
    static final String TRACK = "https://example.com/estudio/lesson-1.mp3";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, its expected fourth line and its expected sixth line.
        return Arrays.asList(
                new Object[]{Audioplayer_1597129679_2e4d265fbf.class, "Year: 1999", "URL: " + TRACK},
                new Object[]{Audioplayer_1597131429_1df16eb1f4.class, "Genre: Pop", "URL: " + TRACK},
                new Object[]{Audioplayer_1597132188_4d597ced48.class, "Year: 1999", "Description: Greetings"},
                new Object[]{Audioplayer_1597132904_fb7c8625b7.class, "Genre: Pop", "Description: Greetings"},
                new Object[]{Audioplayer_1597133690_659202c93f.class, "Genre: Pop", "URL: " + TRACK});
    }

    private final Class<? extends AudioPlayerActivity> screen;
    private final String fourthLine;
    private final String sixthLine;

    public AudioPlayerScreensTest(Class<? extends AudioPlayerActivity> screen, String fourthLine, String sixthLine) {
        this.screen = screen;
        this.fourthLine = fourthLine;
        this.sixthLine = sixthLine;
    }

    @Before
    public void setUp() {
        Host.reset();
        // The shadow will return these four tags for TRACK, so every screen can show Ana,
        // Lecciones and one of 1999 or Pop.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lecciones");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    }

    /** Opens the screen on a saved playlist with the given tracks and runs its manager. */
    static <T extends AudioPlayerActivity> T open(Class<T> screen, AudioItem... tracks) throws IOException {
        // The playlist is written after the activity is set up, then the started services are run
        // so the screen's playlist manager picks it up before the test reads the list.
        T activity = Robolectric.buildActivity(screen).setup().get();
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistLoader(playlist).write(RuntimeEnvironment.getApplication(), activity.fileName);
        Host.runStartedServices();
        return activity;
    }

    static List<CharSequence> trackInfoLines() {
        // Latest AlertDialog's items, in order; the dialog must still be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    @Test
    public void listsItsPlaylistAndShowsAChosenTracksTags() throws Exception {
        AudioPlayerActivity activity = open(screen, new AudioItem(TRACK, "Lesson 1", "Greetings", "audio"),
                new AudioItem("https://example.com/estudio/lesson-2.mp3", "Lesson 2", "Numbers", "audio"));
        ListAdapter rows = activity.getListAdapter();
        assertEquals(2, rows.getCount());
        // Each row is a map whose title and description keys hold the track's text.
        Map<?, ?> second = (Map<?, ?>) rows.getItem(1);
        assertEquals("Lesson 2", second.get("title"));
        assertEquals("Numbers", second.get("description"));

        activity.getListView().performItemClick(null, 0, 0);
        // Waits up to 5 seconds for the lookup thread, then idles the main looper so the posted
        // result can open the dialog.
        activity.trackInfoTask.join(5000);
        Host.idleMain();
        assertEquals(Arrays.asList("Title: Lesson 1", "Artist: Ana", "Album: Lecciones", fourthLine,
                "Comment: ", sixthLine), trackInfoLines());
    }
}
