/*
 * Keeps each URL's download record (state, saved flag, file and progress), persists the records as
 * JSON and reconciles two maps. Setters create a record on first use, while readers return an
 * empty item, null or the key itself for an unknown URL, so lookups never add records. A map is
 * filled with load, combined through merge and written with save; load and save both check a
 * Cancellable, so a cancelled job can stop partway.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the tracks, keyed by URL. It is filled and written on worker threads and
 * changed on the main thread, so the records sit in a concurrent map. The cache file is a JSON
 * object in the app's private files, one member per URL.
 */
public class AudioCacheMap {

    /**
     * Told when merge deletes a losing saved file; deleted is File.delete's result, so false means
     * the file is still there.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * ConcurrentHashMap forbids null keys, so the setters, which all go through record, need a
     * non-null URL, while the readers check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Whether the map holds a record for the URL, whatever its state. */
    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /** Whether the URL has a saved copy. */
    public boolean isCached(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // An unknown or null URL yields CacheItem.empty() rather than null, so callers can read
        // downloaded and state directly.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.DownloadState getStatus(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Unlike getItem, an unknown URL gives null here, so a null status means there is no
        // record.
        return item != null ? item.state : null;
    }

    /** Only a real change of state is passed on to the status listener. */
    public void setStatus(String url, CacheItem.DownloadState status) {
        CacheItem item = record(url);
        // A record that record has just created has a new CacheItem's default state, so setting
        // that same state notifies nobody.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null)
                statusListener.onStatusChanged(url, status);
        }
    }

    public void setSaved(String url, boolean saved) {
        record(url).downloaded = saved;
    }

    public void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    public void setPath(String url, String path) {
        record(url).fileName = path;
    }

    /** The file of the URL's record; a key with no record is taken to be a path and returned unchanged. */
    public String getPath(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null ? item.fileName : url;
    }

    /** A new file in the cache directory for the URL; the hash keeps equal file names of different URLs apart. */
    public String createPath(String url) {
        // Example: a URL with hash code 255 whose last path segment is song.mp3 gives ff-song.mp3;
        // a negative hash code gives eight hex digits, such as ffffffff for -1.
        String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** Downloads go to the app's external files, or to its internal files while there is no external storage. */
    public String getCacheDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable, which selects the
        // internal fallback.
        File dir = NetworkUtils.context.getExternalFilesDir("audio");
        if (dir == null)
            dir = new File(NetworkUtils.context.getFilesDir(), "audio");
        return dir.getAbsolutePath();
    }

    /**
     * Folds the other map's records into this one. The other map's record wins, unless only this
     * map's record has a saved copy. A saved file that loses to another saved file is deleted, and
     * the delete listener is told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Example: if this map has a saved copy and the other map holds only a queued record
            // for the same URL, this map's record stays.
            if (mine != null && mine.downloaded && !theirs.downloaded)
                continue;
            // If both are saved under different files, this map's file is deleted and the other's
            // record is taken; if both are saved under the same file, nothing is deleted.
            if (mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName)) {
                boolean deleted = new File(mine.fileName).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(key, mine.fileName, deleted);
            }
            // The other map's CacheItem object itself is stored, so afterwards both maps share it
            // and a change made through either shows in both.
            items.put(key, theirs);
        }
    }

    /** Reads the named cache file; a missing file throws FileNotFoundException. A cancel stops the reading. */
    public void load(Context context, String filename, Cancellable token) throws IOException {
        JSONObject json;
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            // A cancel after reading returns before any record is added.
            if (token.isCancelled())
                return;
            json = new JSONObject(bytes.toString("UTF-8"));
        } catch (JSONException e) {
            // Malformed JSON is reported as an IOException with the parse error as its cause.
            throw new IOException(e);
        }
        // Loaded records are added over existing ones and nothing is removed; a cancel mid-loop
        // keeps the records read so far.
        for (Iterator<String> keys = json.keys(); keys.hasNext() && !token.isCancelled(); ) {
            String url = keys.next();
            JSONObject record = json.optJSONObject(url);
            CacheItem item = new CacheItem();
            // A record without a state keeps a new CacheItem's default; missing downloaded,
            // fileName and progress read as false, empty and 0.
            item.state = CacheItem.DownloadState.valueOf(record.optString("state", item.state.name()));
            item.downloaded = record.optBoolean("downloaded");
            item.fileName = record.optString("fileName");
            item.progress = record.optInt("progress");
            items.put(url, item);
        }
    }

    /** Writes the map to the named cache file; nothing is written once the token is cancelled. */
    public void save(Context context, String filename, Cancellable token) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole JSON object is built before this check, so a cancel while it is built still
        // skips the write.
        if (token.isCancelled())
            return;
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Shared by every setter, so each of them adds a record for a URL it has not seen before.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
