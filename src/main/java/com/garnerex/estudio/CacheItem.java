package com.garnerex.estudio;

/**
 * One entry of an AudioCacheMap: its download status, the path of its file, whether that file is
 * cached, and an int that a caller keeps with it.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String filePath = "";
    public boolean cached;
    public int number;

    /** A new entry of no file; what is asked of an unknown key. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
