/*
 * Keeps an in-memory map from audio URLs to cached files for one named cache file, and drives
 * separate downloader, loader, saver and updater services through intents, then reacts to their
 * local broadcasts. A download starts in download(), which marks the URL QUEUED, starts
 * FileDownloader and goes foreground. FileDownloaderReceiver then updates the map, re-broadcasts
 * the result under AudioCache actions and lowers activeCount; at zero the map is saved if modified
 * and the foreground notification is removed. A static registry keeps maps by filename, so
 * switching files can reuse a loaded map. The loadingFilename and savingFilename fields keep one
 * loader or saver per name. The receivers exist only between onCreate and onDestroy.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage saved list of files and their download status
 */

public class AudioCacheService extends Service implements CacheSession {

  /**
   * Set in onCreate; every result receiver is registered on it and every AudioCache event is sent
   * through it, so the service's methods need onCreate to have run first.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Turns FileDownloader results into map status changes and AudioCache broadcasts, and keeps
   * pendingDownloads and activeCount balanced with download().
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only one of the five FileDownloader actions can match, so at most one branch below runs
      // per broadcast.
      String action = intent.getAction();

      String cacheFilename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUDIO_CACHE_FILENAME");
      // A broadcast belongs to the active cache only when its AUDIO_CACHE_FILENAME equals
      // currentFilename; a missing extra never matches, so such results fall through to the
      // cacheMap.hasItem check; the updater hand-off needs the name too.
      boolean bCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
      String sExtra;

      // A DOWNLOADING report counts only for the current file or a URL already in the map; reports
      // for other URLs are dropped.
      if ("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI");
        if ( sExtra != null && sExtra.length() > 0) {
          if (bCurrentFile || cacheMap.hasItem(sExtra)) {
            String toFile = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH");
            cacheMap.setStatus(sExtra, CacheItem.DownloadState.DOWNLOADING);
            // The URL becomes pending even when download() did not start it, so its later result
            // lowers activeCount; that is why every decrement below clamps the count at zero.
            trackPending(sExtra);
            broadcastDownloading(sExtra, toFile);
          }
        }
      }

      if ("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI");
        if ( sExtra != null && sExtra.length() > 0) {
          if (bCurrentFile || cacheMap.hasItem(sExtra)) {
            String toFile = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH");
            // The item is marked saved before its status becomes DOWNLOADED, so anything reacting
            // to the status change already sees it as saved.
            cacheMap.setSaved(sExtra, true);
            cacheMap.setStatus(sExtra, CacheItem.DownloadState.DOWNLOADED);
  
            // The autoplay PendingIntent travels with the download request and comes back in this
            // result; a cancelled PendingIntent is ignored and the result is still recorded.
            if (intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }

            // activeCount is lowered for results of the current cache file, and for another file's
            // results only when this instance is tracking the URL as pending.
            boolean bStopService = bCurrentFile;
            if (!bCurrentFile && isPending(sExtra))
              bStopService = true;

            // An empty set is dropped to null; isPending and trackPending both accept a null set.
            if (pendingDownloads != null) {
              pendingDownloads.remove(sExtra);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
  
            broadcastDownloaded(sExtra, toFile);
            // When the last active download ends, the map is saved if modified and
            // stopForeground(true) also removes the progress notification.
            if (bStopService) {
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // A result for another cache file is handed to AudioCacheUpdater with SET_DOWNLOADED,
          // carrying the original extras plus the filename, KEY and PATH. This happens even when
          // the URL was also in this map. Its pending entry was already removed above in that
          // case, so the updater's later SAVED result does not lower activeCount twice.
          if (!bCurrentFile) {
            String toFile = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH");
            if (cacheFilename != null && !cacheFilename.isEmpty()
                    && sExtra != null && !sExtra.isEmpty() && toFile != null && !toFile.isEmpty()) {
              Intent updater = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(), AudioCacheUpdater.class
              );
              if (intent != null)
                updater.putExtras(intent.getExtras());

              updater.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updater.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.KEY", sExtra);
              updater.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PATH", toFile);
              
              // On newer Android versions this starts the updater as a foreground service, so the
              // updater must promote itself to the foreground soon after starting.
              ContextCompat.startForegroundService(AudioCacheService.this, updater);
            }
          }

        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress only updates the notification; the map and the broadcasts are not touched.
        sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI");
        if ( sExtra != null && sExtra.length() > 0) {
          if (bCurrentFile || cacheMap.hasItem(sExtra)) {
            long downloaded = intent.getLongExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TOTAL_BYTES", 0);
            // sExtra is reused here for the destination path and reduced to its last segment:
            // "/cache/a1.mp3" gives "a1.mp3", a path with no separator stays whole, and a missing
            // path gives "".
            sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH");
            if (sExtra == null)
              sExtra = "";
            else {
              int p = sExtra.lastIndexOf('/');
              if (p < 0)
                p = sExtra.lastIndexOf('\\');
              if (p >= 0)
                sExtra = sExtra.substring(p + 1);
            }

            // The byte counts are cast to int for the progress bar, so sizes above
            // Integer.MAX_VALUE bytes do not fit; both default to 0 when the extras are missing.
            Notification notification = getNotificationBuilder()
                .setContentText(sExtra)
                .setProgress((int) total, (int) downloaded, false)
                .build();
            // The same id as the foreground notification, so the progress bar replaces that
            // notification in place rather than adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.CANCELLED".equals(action)) {
        sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI");
        if ( sExtra != null && sExtra.length() > 0) {
          if (bCurrentFile || cacheMap.hasItem(sExtra)) {
            // Cancellation marks the item CANCELLED and does the same pending and activeCount
            // bookkeeping as a finished download, but sends no AudioCache broadcast and makes no
            // updater hand-off.
            cacheMap.setStatus(sExtra, CacheItem.DownloadState.CANCELLED);

            if (bCurrentFile || isPending(sExtra)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(sExtra);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.ERROR".equals(action)) {
        sExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI");
        if ( sExtra != null && sExtra.length() > 0) {
          if (bCurrentFile || cacheMap.hasItem(sExtra)) {
            cacheMap.setStatus(sExtra, CacheItem.DownloadState.ERROR);

            // A non-empty downloader message is passed on as it is; otherwise the generic ERROR
            // broadcast is sent, which carries an empty FILE.
            String errorMessage = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0))
              broadcastErrorMessage(errorMessage);
            else
              broadcastError();

            if (bCurrentFile || isPending(sExtra)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(sExtra);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Created and registered once in onCreate, and unregistered and nulled in onDestroy.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Static, so it is shared by every instance in the process and outlives the service. It is
   * created lazily, so it stays null until the first registerCache call with a non-empty name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * A null map removes the entry for the name; a null or empty name is ignored. Registering again
   * under a name replaces the earlier map.
   */
  public static void registerCache(String sFilename, AudioCacheMap cache) {
    if (sFilename == null || sFilename.length() <= 0)
      return;

    if (cacheRegistry == null)
      cacheRegistry = new ConcurrentHashMap<>();

    if (cacheRegistry != null) {
      if (cache != null)
        cacheRegistry.put(sFilename, cache);
      else
        cacheRegistry.remove(sFilename);
    }
  }

  /**
   * Returns null for an empty name, for a name never registered, or while the registry has not
   * been created.
   */
  public static AudioCacheMap findCache(String sFilename) {
    if (sFilename == null || sFilename.length() <= 0 || cacheRegistry == null)
      return null;
    return cacheRegistry.get(sFilename);
  }

  /**
   * Writes "notfound_<filename>" = true into the private "AudioCacheService" preferences; for
   * "old.cache" the key is "notfound_old.cache". mergeCache reads this flag to skip the file, and
   * apply() writes it asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0)
      return;

    SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }

  }

  private NotificationManager notificationManager;
  /**
   * Created lazily and reused, so each progress update changes the same builder and its last
   * content text stays until it is set again.
   */
  private NotificationCompat.Builder notificationBuilder;
  
  /**
   * Number of downloads started by download() that have not yet reported a result. It is raised
   * before startForeground, and the foreground state is dropped when it returns to zero.
   */
  private int activeCount;
  /**
   * Name under which cacheMap is loaded and saved; "" means no file has been chosen yet, and
   * setCurrentFile treats that case as a merge.
   */
  private String currentFilename = "";
  /**
   * File the loader is currently working on; startLoader skips a second request for the same name.
   * It stays null until onCreate sets it to "".
   */
  private String loadingFilename;
  /**
   * Name whose load waits for the running save; saver results start its loader, and startLoader
   * clears it once that name is loading.
   */
  private String queuedFilename = "";
  /**
   * File the saver is currently writing. Only one name is held, so starting a save for another
   * file makes the earlier file's result ignored.
   */
  private String savingFilename;

  /**
   * URLs whose download results this service still waits for; null rather than empty when nothing
   * is pending.
   */
  private Set<String> pendingDownloads;

  /**
   * Every AudioCache broadcast here is local to the process and carries CATEGORY_DEFAULT, matching
   * the category the receivers here filter on.
   */
  final void broadcastLoaded(String sFilename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", sFilename);

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Used for both a cancelled load and a cancelled save, and carries only the filename.
   */
  final void broadcastCancelled(String file) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", file);

    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(String url, String file) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", url);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH", file);

    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String url, String file) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", url);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH", file);

    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastDownloading(String url, String file) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", url);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH", file);

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sends FILE as "", so listeners cannot tell which file or URL failed.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILE", "");

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries only the message; the two-argument overload also sends the URL as FILE.
   */
  private void broadcastErrorMessage(String message) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE", message);

    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(String url, String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILE", url);

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The cache counts as modified while lastChanged is later than lastSaved; status changes and
   * loads move lastChanged, and a SAVED result from the saver moves lastSaved to the time that save
   * started.
   */
  private long lastChanged;
  private long lastSaved;
  /** When the running save started: changes made after it are not in the saved file. */
  private long saveStarted;

  /**
   * Given to each map the service adopts. It reports a map-driven delete as DELETED, or as an
   * error naming the path when the file could not be removed.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean deleted) {
      if (deleted)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Starts as an empty map; onCreate attaches the status listener. Switching and merging replace
   * it, and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
  /**
   * When set, receives every status change after the STATUS_CHANGE broadcast has been sent.
   */
  private StatusListener externalListener;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;


  /**
   * Attached to each map the service adopts. Every status change stamps lastChanged, so the cache
   * counts as modified, and is broadcast with the status name and URL.
   */
  private StatusListener mapStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String url, CacheItem.DownloadState status) {
      lastChanged = System.currentTimeMillis();

      Intent broadcast = new Intent();
      broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.STATUS", status.name());
      broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILE", url);

      broadcastManager.sendBroadcast(broadcast);
      
      if (externalListener != null)
        externalListener.onStatusChanged(url, status);
    }
  };

  /**
   * Returns true when the URL is already pending, already cached on disk, or a download was
   * started; false when offline or when there is no map or URL. activeCount is raised and the
   * service goes foreground only when the downloader is started, whose result lowers it again.
   */
  public final boolean download(String sFrom, boolean bOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked first so that a repeated request starts no second downloader and does not raise
    // activeCount twice.
    if (isPending(sFrom)) // Already being downloaded
      return true;

    if (cacheMap != null && sFrom != null && sFrom.length() > 0) {
      // A cached entry is reused only while its file still exists; a missing file falls through to
      // a fresh download.
      if (!bOverwrite && cacheMap.isCached(sFrom)) {
        String toFile = cacheMap.getPath(sFrom);
        File f = new File(toFile);
        if (f.exists()) {
          cacheMap.setStatus(sFrom, CacheItem.DownloadState.READY);

          Intent broadcast = new Intent();
          broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", sFrom);
          broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH", toFile);
          broadcastManager.sendBroadcast(broadcast);
          
          return true;
        }
      }

      // When offline the method returns false before any status or path changes.
      if (!NetworkUtils.isOnline())
        return false;

      // QUEUED is set before the path is created, so listeners see the item queued while the
      // request is still being built.
      cacheMap.setStatus(sFrom, CacheItem.DownloadState.QUEUED);

      File dest = new File(cacheMap.getCacheDirectory());
      // mkdirs makes any missing parent directories and does nothing when the directory already
      // exists.
      dest.mkdirs();

      // The URL's stored path is replaced with createPath's result, and the downloader is given
      // that stored value.
      String toFile = cacheMap.createPath(sFrom);
      cacheMap.setPath(sFrom, toFile);

      Intent svc = new Intent(this, FileDownloader.class);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", sFrom);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH", cacheMap.getPath(sFrom));
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ACCEPT_HEADER", "audio/*");
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", autoplay);
      // FileDownloaderReceiver compares this name with currentFilename. If the current file
      // changes before the result arrives, the result is treated as another file's and is handed
      // to the updater.
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUDIO_CACHE_FILENAME", currentFilename);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TIMESTAMP", System.currentTimeMillis());

      if (autoplayIntent != null)
        svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT", autoplayIntent);

      // bOverwrite only decides above whether an existing file is reused; the downloader always
      // receives OVERWRITE false.
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.OVERWRITE", false);

      ArrayList<String> unacceptable = new ArrayList<>();
      unacceptable.add("text/html");
      svc.putStringArrayListExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

      Notification notification = getNotificationBuilder()
              .setContentText("")
              .build();
      // Each increment is matched by the clamped decrements in the result receivers once the URL
      // is pending.
      activeCount++;

      // startForeground reuses the notification id that the PROGRESS branch later updates, so a
      // single notification shows the whole download.
      startForeground(R.id.audio_download_notification, notification);

      startService(svc);
      // The URL is recorded after the downloader starts; the result is still matched here, because
      // the broadcast is received later on the main thread.
      trackPending(sFrom);
      return true;
    }
    return false;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates on Android O and later. The notification
   * is ongoing and alerts only once, so progress updates stay silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * A plain download: an existing cached file is reused, and nothing plays automatically.
   */
  public final boolean queueDownload(String url) {
    return download(url, false, false, null);
  }

  public final void setCurrentFile(String sFile) {
    // A null name throws here and an empty one is ignored. Choosing the current name again does
    // nothing.
    if (sFile.length() > 0) {
      if (cacheMap != null) {
        if (sFile.equals(currentFilename))
          return;

        // The first file chosen merges the items gathered before any file was named into that
        // file's map.
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(sFile, true);
          return;
        }

        // The outgoing map stays registered and is saved under its old name before the switch. For
        // example, going from "a" to "b" registers and saves "a" first, then switches to "b"
        // without merging.
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
      }

      switchCache(sFile, false);
    }
  }

  /**
   * With no registered map for sFile, a map is registered and the loader started: an empty one, or
   * with bMerge the current one, so its items are kept until the load; the loader's LOADED
   * broadcast calls back here and finds the loaded map. With bMerge, merge is called on the found
   * map with the current map as its argument.
   */
  private void switchCache(String sFile, boolean bMerge) {
    AudioCacheMap newCache = findCache(sFile);
    if (newCache == null) {
      // Without merging, the outgoing map is replaced by an empty one, so items not yet saved live
      // only in the registry entry under the old name.
      if (!bMerge || cacheMap == null)
        cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = mapStatusListener;
      registerCache(sFile, cacheMap);
      startLoader(sFile);
    }
    else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = mapStatusListener;
      if (bMerge && cacheMap != null && newCache != cacheMap)
        newCache.merge(cacheMap);
      cacheMap = newCache;
    }

    // Set last; the loader's LOADED broadcast is applied only when its filename equals this name.
    currentFilename = sFile;
  }


  public final void setItemSaved(String sUrl, boolean saved) {
      if (cacheMap != null)
        cacheMap.setSaved(sUrl, saved);
  }

  /**
   * A null or empty name, or the file already loading, starts nothing, so repeated LOAD_CACHE
   * requests do not start parallel loads.
   */
  final void startLoader(String sFile) {
    if (sFile != null && sFile.length() > 0 && !sFile.equals(loadingFilename)) {
      Intent svc = new Intent(this, AudioCacheLoader.class);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", sFile);
      loadingFilename = sFile;
      startService(svc);

      if (sFile.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  public final void setItemProgress(String sUrl, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(sUrl, progress);
  }

  public final void setItemStatus(String sUrl, CacheItem.DownloadState status) {
    if (cacheMap != null)
      cacheMap.setStatus(sUrl, status);
  }

  private boolean isModified() {
    return lastChanged > lastSaved;
  }

  /**
   * Saves the current file only; changes to other registered maps are not checked here.
   */
  private void saveIfChanged() {
    if (isModified()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Saves even when nothing has changed, and always writes cacheMap, whatever name is given.
   */
  private void saveCache(String sFilename) {
    startSaver(sFilename, cacheMap);
  }

  private void startSaver(String sFilename, AudioCacheMap map) {
    if (sFilename == null || sFilename.length() <= 0 || map == null)
      return;
    if (sFilename.equals(savingFilename))   // Already being saved
      return;

    // Kick off saver
    Intent svc = new Intent(this, AudioCacheSaver.class);

    // The map is registered under the filename before the saver starts, so findCache returns it
    // for that name while the save runs.
    registerCache(sFilename, map);

    svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", sFilename);
    savingFilename = sFilename;
    // Changes stamped after this moment keep isModified true once the SAVED result arrives.
    saveStarted = System.currentTimeMillis();

    ContextCompat.startForegroundService(this, svc);
  }

  /**
   * A null name throws; an empty name, one marked not found, or the current file starts nothing.
   * The loader runs with MERGE_AND_DELETE, and its result is handled in AudioCacheLoaderReceiver
   * without touching loadingFilename.
   */
  public final void mergeCache(String sFilename) {
    if (sFilename.length() <= 0)
      return;

    boolean bMissing = false;
    if (sFilename.length() > 0) {
      SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (pref != null)
        bMissing = pref.getBoolean("notfound_" + sFilename, false);
    }

    if (!bMissing && !sFilename.equals(currentFilename)) {
      Intent svc = new Intent(this, AudioCacheLoader.class);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", sFilename);
      svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.MERGE_AND_DELETE", true);
      startService(svc);
    }
  }

  public final CacheItem getItem(String sUrl) {
    // Without a map this returns CacheItem.empty(), the path getter returns "", and the boolean
    // checks return false.
    return cacheMap != null ? cacheMap.getItem(sUrl) : CacheItem.empty();
  }

  public final boolean hasItem(String sUrl) {
    return cacheMap == null ? false : cacheMap.hasItem(sUrl);
  }

  public final boolean isCached(String sUrl) {
    return cacheMap == null ? false : cacheMap.isCached(sUrl);
  }

  public final String getFilePath(String sUrl) {
    return cacheMap != null ? cacheMap.getPath(sUrl) : "";
  }

  /**
   * Returns false when there is no map, no URL, no network or no cached entry. Returns true when
   * there is no path, when the file is already gone, or once an asynchronous delete has started;
   * that delete reports its result by broadcast.
   */
  public final boolean deleteCachedFile(final String url) {
    if (cacheMap == null || url == null || url.length() <= 0)
      return false;
    // Deleting also needs the network check to pass, so offline calls change nothing and return
    // false.
    if (!NetworkUtils.isOnline())
      return false;
    if (!cacheMap.isCached(url))
      return false;

    final String path = cacheMap.getPath(url);
    if (path == null || path.length() <= 0)
      return true;

    File f = new File(path);
    // A file that is already gone is only marked unsaved and READY; no task runs and no DELETED
    // broadcast is sent.
    if (!f.exists()) {
      cacheMap.setSaved(url, false);
      cacheMap.setStatus(url, CacheItem.DownloadState.READY);
      return true;
    }

    // The result is recorded in this map even when the service is destroyed before it arrives.
    final AudioCacheMap map = cacheMap;
    // On success the item is marked unsaved and READY before DELETED is broadcast; a failure
    // leaves the map as it was.
    FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
      @Override
      public final void onResult(boolean deleted) {
        if (deleted) {
          map.setSaved(url, false);
          map.setStatus(url, CacheItem.DownloadState.READY);
          broadcastDeleted(url, path);
        }
        else
          broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
      }
    });

    deleteFile.execute(path);
    return true;
  }

  final boolean isPending(String url) {
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  /**
   * The set is created on first use; adding a URL already present changes nothing.
   */
  private void trackPending(String url) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(url);
  }


  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the map is not changed here but when the
   * downloader reports back.
   */
  public final void cancelDownload(String url) {
    if (cacheMap != null && url != null && url.length() > 0) {
      CacheItem.DownloadState status = cacheMap.getStatus(url);
      if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
        Intent svc = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", url);
        svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TIMESTAMP", System.currentTimeMillis());
        svc.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(svc);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder that wraps this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind for later binds, instead of onBind.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must come first: the receiver registration below and every broadcast method use
    // broadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Initialises NetworkUtils, which download() and deleteCachedFile() query through isOnline().
    NetworkUtils.init(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O onward; this one is low importance, hidden
    // on the lock screen, and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A shared EMPTY map is replaced so that status listeners are never attached to it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(deleteListener);
    cacheMap.statusListener = mapStatusListener;

    if (fileDownloaderReceiver == null) {
      IntentFilter fileDownloaderFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADING");
      fileDownloaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.PROGRESS");
      fileDownloaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.CANCELLED");
      fileDownloaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.ERROR");
      fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
        broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Registering the saver receiver also clears savingFilename, so a new instance starts with
        // no save in progress.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        // Registering the loader receiver also clears loadingFilename, so the first LOAD_CACHE
        // request is not skipped.
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }

  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered before the final save, so that save's result is never
    // received by this instance and lastSaved is not updated.
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cacheMap is cleared, because it saves cacheMap under currentFilename.
    saveIfChanged();

    // The map may stay in the static registry after this instance is gone; detaching the listeners
    // stops it from calling into this service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each action is handled once, and START_NOT_STICKY keeps Android from restarting the service
    // with a null intent after it is killed.
    String action = intent.getAction();

    // START only brings the service up, so that later binds and intents find it running.
    if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.START")) {
      // do nothing
    }
    else if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.SAVE_CACHE")) {
      // A missing filename falls back to the current file; if both are empty, startSaver ignores
      // the request.
      String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      // With ONLY_IF_CHANGED the save runs only while lastChanged is later than lastSaved.
      boolean onlyIfChanged = intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || isModified())
        saveCache(filename);
    }
    else if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      startLoader(filename);
    }
    else if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.SET_ITEM")) {

    }
    else if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD")) {
      // Runs the same path as a bound download() call, and its boolean result is discarded.
      download(intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI"),
          intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI"));
    }

    return START_NOT_STICKY;
  }

  /**
   * Only results for savingFilename count; results for an earlier or unknown file are ignored, so
   * they cannot clear a newer save's state.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A change at t=100, a save starting at t=200 and another change at t=250 give
          // lastSaved=200 < lastChanged=250, so the later change stays modified.
          lastSaved = saveStarted;

          Intent broadcast = new Intent();
          broadcast.setAction("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);

          savingFilename = "";

          // Load the queued filename after we are done saving the previous one
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A cancelled or failed save leaves lastSaved unchanged, so the cache still counts as
          // modified and a later saveIfChanged writes it again.
          broadcastCancelled(filename);
          savingFilename = "";

          // Load the queued filename after we are done saving the previous one
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          // Load the queued filename after we are done saving the previous one
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Applies loader results. A normal load of the current file adopts the loaded map. A merge load
   * folds another file's map into the current one and then removes that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.MERGE_AND_DELETE", false)) {
            boolean bDeleted = false;
            // Merge results for the current file are ignored, because mergeCache never requests
            // them.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
              // This local cacheMap shadows the field; AudioCacheService.this.cacheMap is the
              // service's own map.
              AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
              if (cacheMap != null) {
                if (cacheMap != null) {
                  cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                  cacheMap.statusListener = AudioCacheService.this.mapStatusListener;
                  // The loaded map takes in the current map's items and then replaces it,
                  // registered under the current filename so the next save writes the combined
                  // map.
                  if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                    cacheMap.merge(AudioCacheService.this.cacheMap);
                  AudioCacheService.this.cacheMap = cacheMap;
                  AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  // The delete runs in the background and its result is not used.
                  FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                    }
                  });
                  deleteFile.execute(path);
                }
                // The file is marked not found so that mergeCache will not load it again; it is
                // also dropped from the registry.
                markNotFound(AudioCacheService.this, filename);

                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                  cacheRegistry.remove(filename);

                bDeleted = true;
              }
            }

            // The combined map exists only in memory until it is saved, so lastChanged is moved to
            // make the next saveIfChanged write it.
            if (bDeleted) {
              // This just bumps the timer so this will get saved later
              lastChanged = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            // Bring up a saved cache
            switchCache(filename, true);

            if (filename.equals(queuedFilename))
              queuedFilename = "";

            // This just bumps the timer so this will get saved later
            lastChanged = System.currentTimeMillis();
            broadcastLoaded(filename);
          
            loadingFilename = "";
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Cancellation counts only for the file being loaded, and frees startLoader for that name
        // again.
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        // A missing merge source is only marked not found, so mergeCache stops asking for it; a
        // missing current load is reported as an error.
        if (intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FILENAME");
        // Errors from merge loads are ignored; errors for the file being loaded clear
        // loadingFilename so it can be requested again.
        if (!intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's results for downloads that finished while their cache file was not
   * current.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String sUrl = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.KEY");
        if ( sUrl != null && (sUrl.length() > 0)) {
          String sPath = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PATH");

          // The autoplay intent copied from the downloader's extras is fired here, after the other
          // file's cache has recorded the download.
          if (intent.getBooleanExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }

          // activeCount is lowered only when the URL is still pending; FileDownloaderReceiver has
          // already removed URLs whose item was in the current map.
          boolean bStopService = false;
          if (isPending(sUrl))
            bStopService = true;

          if (bStopService && pendingDownloads != null) {
            pendingDownloads.remove(sUrl);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          // DOWNLOADED is broadcast for every SAVED result with a key, pending or not.
          broadcastDownloaded(sUrl, sPath);

          if (bStopService) {
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled or failed update sends no broadcast; it only releases the pending URL and
        // its share of activeCount.
        String sUrl = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.KEY");
        if ( sUrl != null && (sUrl.length() > 0)) {
          if (isPending(sUrl)) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(sUrl);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.WelbeNex.hitampink.InsuranceCompanies.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String sUrl = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.KEY");
        if ( sUrl != null && (sUrl.length() > 0)) {
          if (isPending(sUrl)) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(sUrl);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
