package com.garnerex.estudio;

/**
 * Told when the status of a cache item changes; fileName is the item's key.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status newStatus);
}
