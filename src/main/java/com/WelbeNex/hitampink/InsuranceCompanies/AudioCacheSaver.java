/*
 * Writes an in-memory cache map to its file from a background service: each queued intent is
 * handled in turn, the map is looked up by file name and written through a fresh cancellation
 * token, and the outcome is broadcast locally. Destroying the service cancels the job in progress
 * through activeCancel, so that job's answer reads CANCELLED.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the request's FILENAME to that file, on the worker thread,
 * and answers with SAVED, CANCELLED or ERROR, carrying the request's extras. AudioCacheService
 * starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Begins every broadcast action and, in the updater, every extra name.
     */
    static final String PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.";

    LocalBroadcastManager broadcastManager;
    /** The running job's token; tearing the service down cancels it. */
    volatile Cancellable activeCancel;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start through startForegroundService must be answered with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        // IntentService queues the intent for onHandleIntent on its single worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (activeCancel != null)
            activeCancel.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // With no map registered under the file name, nothing is written and ERROR is sent.
        if (map != null)
            result = save(map, filename);
        reply("AudioCacheSaver.broadcast." + result, intent);
    }

    /** Saves the map and names the outcome: SAVED, CANCELLED or ERROR. */
    final String save(AudioCacheMap map, String filename) {
        // Each job gets a fresh token, stored where onDestroy on the main thread can cancel it;
        // the field is volatile so that thread sees the new token.
        Cancellable token = activeCancel = new CancellationToken();
        try {
            map.save(this, filename, token);
            // map.save returns quietly on cancel, so the token, not an exception, tells CANCELLED
            // apart from SAVED.
            return token.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    final void reply(String action, Intent request) {
        Intent broadcast = new Intent(PREFIX + action);
        // With CATEGORY_DEFAULT added, only receivers whose filter lists that category get the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so a receiver can match the answer to its request.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
