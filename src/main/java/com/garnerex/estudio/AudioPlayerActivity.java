package com.garnerex.estudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the five audio player screens share. A screen lists the tracks of the playlist that its
 * own playlist manager keeps: it sends the manager's load intent and, when no playlist was saved
 * yet, has the manager expand a stub with the app's track arrays and save it. Choosing a track
 * shows dialog 3 while its tags are looked up, then dialog 2 with them.
 */
abstract class AudioPlayerActivity extends ListActivity {
    private static final String EXTRA_PREFIX = "com.garnerex.estudio.PlaylistManager.extra.";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private final Class<?> managerClass;
    private final String actionPrefix;
    private final String playlistId;
    final String fileName;
    /** The running track info lookup; null once it is finished. */
    volatile Thread trackInfoTask;
    /** The labelled lines that dialog 2 lists. */
    String[] trackInfoLines = new String[0];
    List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(playlistId, getTitle().toString()));
                startService(new Intent(actionPrefix + "action.EXPAND", null,
                        AudioPlayerActivity.this, managerClass)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", fileName)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    AudioPlayerActivity(Class<?> managerClass, String actionPrefix, String playlistId) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.playlistId = playlistId;
        this.fileName = "playlist_" + playlistId + ".json";
    }

    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's ready flag: dialog 2 lists the lines once it is set. */
    abstract boolean isTrackInfoReady();

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows dialog 2 with the item's own fields only. */
    abstract Runnable noTrackInfoRunnable(AudioItem item);

    abstract Runnable trackInfoErrorRunnable();

    abstract PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(fileName));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        tracks = playlist == null ? new ArrayList<AudioItem>() : playlist.tracks;
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        showDialog(DIALOG_PROGRESS);
        if ("playlist".equals(item.type)) {
            PlaylistDataLoader.load(item.url, playlistLoadListener(item));
        } else {
            lookUpTrackInfo(item.url, trackInfoListener(item));
        }
    }

    /** Looks up the tags of the playlist's first entry, or shows the item alone when it has none. */
    final void onPlaylistDataLoaded(AudioItem item, PlaylistData data) {
        if (data.urls.isEmpty()) {
            noTrackInfoRunnable(item).run();
        } else {
            lookUpTrackInfo(data.urls.get(0), trackInfoListener(item));
        }
    }

    /**
     * Reads the track's tags on a background thread and hands them, or null when it has none, to
     * the listener on the main thread; a track that cannot be read runs the error runnable.
     */
    final void lookUpTrackInfo(final String url, final TrackInfoListener listener) {
        trackInfoTask = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    final TrackInfo info = artist == null && album == null && year == null && genre == null
                            ? null : new TrackInfo(artist, album, year, genre);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(trackInfoErrorRunnable());
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                        // Nothing is left to free.
                    }
                }
            }
        });
        trackInfoTask.start();
    }

    final void finishTrackInfoLookup() {
        trackInfoTask = null;
    }

    /**
     * Sets the lines of dialog 2 from the six fields: title, artist, album, year or genre,
     * comment, and URL or description, labelled in that order.
     */
    final void setTrackInfoLines(int fourthLabel, int sixthLabel, String... values) {
        int[] labels = {R.string.label_title, R.string.label_artist, R.string.label_album,
                fourthLabel, R.string.label_comment, sixthLabel};
        trackInfoLines = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            trackInfoLines[i] = getString(labels[i]) + ": " + values[i];
        }
    }

    /** Drops dialog 2 of an earlier track, so that showDialog(2) builds it afresh. */
    final void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO && isTrackInfoReady()) {
            return new AlertDialog.Builder(this).setItems(trackInfoLines, null).create();
        }
        return super.onCreateDialog(id);
    }
}
