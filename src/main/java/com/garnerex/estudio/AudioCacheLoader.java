package com.garnerex.estudio;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with AudioCacheService:
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String work(Intent intent) {
        String fileName = intent.getStringExtra("com.garnerex.estudio.extra.FILENAME");
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
