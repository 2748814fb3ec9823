package com.garnerex.estudio;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one: marks KEY cached at
 * PATH and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's) and
 * saves that file: SAVED or ERROR, with KEY, PATH and the download's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String work(Intent intent) {
        String fileName = intent.getStringExtra("com.garnerex.estudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garnerex.estudio.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = AudioCacheMap.read(this, fileName);
            }
            map.setFilePath(key, intent.getStringExtra("com.garnerex.estudio.extra.PATH"));
            map.setBoolean(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
