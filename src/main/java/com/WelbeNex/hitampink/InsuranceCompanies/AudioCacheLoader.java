/*
 * Loads an audio cache file, named by the EXTRA_FILENAME extra, into an AudioCacheMap on the
 * IntentService worker thread, and registers it with AudioCacheService when the load completes
 * without a cancel. Each outcome goes out as a single local broadcast, either LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, carrying the request's extras so receivers can tell which request it
 * answers. The running load shares a cancellation token with the main thread through activeCancel,
 * which onStartCommand and onDestroy use to stop it.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the load now running, read from the main thread, hence volatile.
     */
    private volatile Cancellable activeCancel;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stops a load still in progress when the service is destroyed.
        if (activeCancel != null) {
            activeCancel.cancel();
            activeCancel = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty filename is reported as ERROR at once, with the request's extras copied,
        // before any token or cache is created.
        if (filename == null || filename.length() <= 0) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_ERROR);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent);
            }
            broadcastManager.sendBroadcast(broadcast);
            return;
        }

        // Each request gets a new token, so a cancel only reaches the load currently running. The
        // worker keeps its own reference, which onDestroy does not clear.
        Cancellable cancel = new CancellationToken();
        activeCancel = cancel;
        try {
            AudioCacheMap cache = new AudioCacheMap(null);
            // The token is passed into the load so that a cancel from the main thread can reach it
            // while it is reading.
            cache.load(this, filename, cancel);
            // Checked after load returns, so a cancelled cache is reported as CANCELLED and never
            // registered.
            if (cancel.isCancelled()) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_CANCELLED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // Registered under its filename before LOADED is sent, so it is already registered
                // when receivers get the broadcast.
                AudioCacheService.registerCache(filename, cache);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            }
            // Returning here skips the shared error broadcast at the end.
            return;

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gets its own broadcast.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_FILE_NOT_FOUND);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
            return;

        } catch (IOException ex) {
            // Any other IOException falls through to the ERROR broadcast below.
            ex.printStackTrace();
        }
        // Send a broadcast to indicate an error.
        {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_ERROR);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * A cancel is handled here because it would otherwise wait in the queue behind the running
     * load. It stops only that load: the loads queued behind it still run and report, and the
     * service stops once its queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null &&
                    action.equals(ACTION_CANCEL)) {
                if (activeCancel != null) {
                    activeCancel.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    static final String ACTION_CACHE_LOADER_PREFIX =
            "com.WelbeNex.hitampink.InsuranceCompanies.";
    /**
     * Not the same string as the playlist manager's filename extra, so each service reads only its
     * own key.
     */
    static final String EXTRA_FILENAME =
            ACTION_CACHE_LOADER_PREFIX + "extra.FILENAME";

    static final String ACTION_CANCEL =
            ACTION_CACHE_LOADER_PREFIX + "AudioCacheLoader.action.CANCEL";
    static final String ACTION_LOADED =
            ACTION_CACHE_LOADER_PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_CANCELLED =
            ACTION_CACHE_LOADER_PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    static final String ACTION_FILE_NOT_FOUND =
            ACTION_CACHE_LOADER_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR =
            ACTION_CACHE_LOADER_PREFIX + "AudioCacheLoader.broadcast.ERROR";
}
