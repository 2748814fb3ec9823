/*
 * Holds a playlist's header strings and its AudioItem tracks, together with two builders for it.
 * PlaylistLoader reads and writes one JSON object in app-private storage, pairing key arrays with
 * field arrays by index. PlaylistExpander assembles a playlist from parallel arrays. Both track
 * their progress with LoaderState, and once CANCELLED is reached, their own methods make no
 * further state changes.
 */
package com.garnerex.estudio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. The playlist managers read and write it through
 * PlaylistLoader, as JSON in the app's private files, and build it from resources through
 * PlaylistExpander.
 */
public class Playlist {
    /**
     * Key order must match header(), setHeader and the AudioItem constructor, because values pair
     * with keys by index: HEADER[3] is "genre" and values[3] is genre.
     */
    private static final String[] HEADER = {
            "description", "author", "imageName", "genre", "link", "created", "version"};
    private static final String[] TRACK = {"url", "title", "description", "type"};

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String imageName;
    public String genre;
    public String link;
    public String created;
    public String version;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    private String[] header() {
        return new String[]{description, author, imageName, genre, link, created, version};
    }

    private void setHeader(String[] values) {
        description = values[0];
        author = values[1];
        imageName = values[2];
        genre = values[3];
        link = values[4];
        created = values[5];
        version = values[6];
    }

    /**
     * A missing key yields null, not an empty string.
     */
    private static String[] strings(JSONObject json, String[] names) {
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = json.optString(names[i], null);
        }
        return values;
    }

    /**
     * values needs at least names.length entries. A null value removes the key under org.json put,
     * so null fields are simply absent from the written file.
     */
    private static JSONObject json(String[] names, String... values) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < names.length; i++) {
            json.put(names[i], values[i]);
        }
        return json;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Marked volatile so that a CANCELLED set from another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The read file's time, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. Content that cannot be parsed
         * leaves the loader FAILED; a cancel while reading leaves it CANCELLED.
         */
        public void read(Context context, String fileName) throws IOException {
            // Leaves CANCELLED in place if the loader was cancelled before reading.
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read of up to 8192 bytes; stopping early still goes
                // on to parse whatever was collected.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // Reached only after the stream has closed without error.
            lastModified = context.getFileStreamPath(fileName).lastModified();
            try {
                // Bad JSON is caught below, so the caller sees no exception; only the FAILED state
                // marks it.
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.setHeader(strings(json, HEADER));
                JSONArray tracks = json.optJSONArray("tracks");
                // A missing tracks array gives a playlist with zero tracks.
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    String[] track = strings(tracks.getJSONObject(i), TRACK);
                    read.tracks.add(new AudioItem(track[0], track[1], track[2], track[3]));
                }
                // Assigned only after the whole parse, so a failed parse keeps the earlier
                // playlist.
                playlist = read;
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /**
         * Returns the last successful read, else the constructor's playlist, else null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Overwrites the file with one UTF-8 JSON object holding the header keys, then id, title
         * and the tracks array.
         */
        public void write(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = json(HEADER, playlist.header());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(json(TRACK, item.url, item.title, item.description, item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.FINISHED);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // JSONException is wrapped so that callers handle one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * CANCELLED is final: after it, any request for RUNNING, FINISHED or FAILED is ignored.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a full playlist from a stub's id, title and header fields and the tracks added.
     */
    public static class PlaylistExpander {
        /**
         * Header values, set by the caller before build copies them into the playlist.
         */
        public String description;
        public String author;
        public String imageName;
        public String genre;
        public String link;
        public String created;
        public String version;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Adds one track for each file, with the title, description and type at its index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Does not replace CANCELLED with RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Reads index i of all four arrays, so each must be at least files.length long; with
            // three files, indices 0 to 2 of each are read. A cancel mid-loop keeps the tracks
            // already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // Copies the current header fields on every call. After a cancel it still returns the
            // tracks added so far, but the state stays CANCELLED.
            playlist.setHeader(new String[]{description, author, imageName, genre, link, created, version});
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return playlist;
        }

        /**
         * No method resets the state, so a cancelled expander stays cancelled.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
