package com.garnerex.estudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP, telling its listener of the progress.
 */
final class FileFetcher {
    interface FetchListener {
        void setTotalBytes(long bytes);

        int getBufferSize();

        /** Told of the bytes read so far; returns true to stop the fetch. */
        boolean onProgress(long bytesRead);
    }

    private FileFetcher() {
    }

    /**
     * An HTTP error status or an unacceptable content type is an IOException that says which. A
     * stopped or failed fetch leaves no file at toFile.
     */
    static void fetch(String fromUri, File toFile, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytesRead = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (listener.onProgress(bytesRead)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
