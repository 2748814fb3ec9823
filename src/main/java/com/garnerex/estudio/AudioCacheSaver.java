/*
 * Runs as a foreground AudioCacheWorker, so each result goes out as
 * com.garnerex.estudio.AudioCacheSaver.broadcast.SAVED or ERROR, with the request's extras. It
 * saves only a map already registered with AudioCacheService under the file name; a missing map
 * yields ERROR without touching the file.
 */
package com.garnerex.estudio;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file: SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String work(Intent intent) {
        String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                map.write(this, fileName);
                return "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "ERROR";
    }
}
