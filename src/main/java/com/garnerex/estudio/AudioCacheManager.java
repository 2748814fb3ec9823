/*
 * Declares what AudioCacheService offers a bound caller: starting, cancelling and deleting
 * downloads by URL or key, switching and merging cache files, and reading or setting the fields
 * and status of one CacheItem. Each setItem method names the item by key, as AudioCacheMap does.
 */
package com.garnerex.estudio;

import android.app.PendingIntent;

/**
 * What a caller bound to AudioCacheService uses of it.
 */
public interface AudioCacheManager {
    boolean downloadFile(String urlString, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean downloadUrl(String urlString);

    void cancelDownload(String key);

    boolean deleteCachedFile(String urlString);

    void switchFile(String filename);

    void mergeAndDelete(String filename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    void setItemInt(String key, int number);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemBoolean(String key, boolean flag);

    void setItemIntAndStatus(String key, int number, CacheItem.Status status);

    boolean hasItem(String key);

    boolean isCachedFile(String key);

    String getFilePath(String urlString);

    String getItemPath(String key);

    void setStatusListener(StatusListener listener);
}
