/*
 * Runs in the saver's queue and reuses its save and reply, but edits one record before writing.
 * When the file's map is registered, that live map is changed in place, so its status listener
 * sees the change too.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the service's current one: KEY is marked downloaded and saved at PATH in AUDIO_CACHE_FILENAME's
 * map (the registered one, else the file's, else a new one), and the map is written back. The
 * answer, SAVED, CANCELLED or ERROR, carries the request's extras, so KEY, PATH and the autoplay
 * request go back to AudioCacheService.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // Any read failure other than a missing file skips the update, and the answer
                    // is ERROR.
                    map.load(this, filename, new CancellationToken());
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts empty.
                }
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setSaved(key, true);
            // Status is set last, so a status listener already finds the path and the saved flag
            // in place.
            map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            result = save(map, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply("AudioCacheUpdater.broadcast." + result, intent);
    }
}
