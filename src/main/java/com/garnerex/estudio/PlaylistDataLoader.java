package com.garnerex.estudio;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a .m3u or .pls playlist on a background thread and tells its listener on the main thread:
 * onError(message, -1) when the playlist cannot be read, onError(url, -3) when it names no entry,
 * then always onLoaded, with no entries after a failure.
 */
public final class PlaylistDataLoader {
    public interface PlaylistLoadListener {
        void onLoaded(PlaylistData data);

        void onError(String message, int code);
    }

    private PlaylistDataLoader() {
    }

    public static void load(final String url, final PlaylistLoadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> urls = new ArrayList<>();
                String message = null;
                int code = 0;
                try {
                    urls = read(url);
                    if (urls.isEmpty()) {
                        message = url;
                        code = -3;
                    }
                } catch (IOException e) {
                    message = e.getMessage();
                    code = -1;
                }
                final PlaylistData data = new PlaylistData(urls);
                final String errorMessage = message;
                final int errorCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != 0) {
                            listener.onError(errorMessage, errorCode);
                        }
                        listener.onLoaded(data);
                    }
                });
            }
        }).start();
    }

    /**
     * M3U: every line that is not blank and does not start with #. PLS (a "[playlist]" line before the entries):
     * the values of the FileN= lines.
     */
    static List<String> read(String url) throws IOException {
        List<String> urls = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            boolean pls = false;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (urls.isEmpty() && !pls && line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                } else if (pls) {
                    int equals = line.indexOf('=');
                    if (equals > 0 && line.substring(0, equals).matches("(?i)file\\d+")) {
                        urls.add(line.substring(equals + 1).trim());
                    }
                } else if (!line.startsWith("#")) {
                    urls.add(line);
                }
            }
        }
        return urls;
    }
}
