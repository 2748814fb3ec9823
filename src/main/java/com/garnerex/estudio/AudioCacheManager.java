package com.garnerex.estudio;

import android.app.PendingIntent;

/**
 * What a caller bound to AudioCacheService uses of it.
 */
public interface AudioCacheManager {
    boolean downloadFile(String urlString, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean downloadUrl(String urlString);

    void cancelDownload(String filename);

    boolean deleteCachedFile(String upc);

    void switchFile(String filename);

    void mergeAndDelete(String filename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    void setItemInt(String filename, int number);

    void setItemStatus(String filename, CacheItem.Status status);

    void setItemBoolean(String filename, boolean flag);

    void setItemIntAndStatus(String filename, int number, CacheItem.Status status);

    boolean hasItem(String key);

    boolean isCachedFile(String key);

    String getFilePath(String urlString);

    String getItemPath(String key);

    void setStatusListener(StatusListener listener);
}
