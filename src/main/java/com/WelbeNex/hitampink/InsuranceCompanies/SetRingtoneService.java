/*
 * Handles each request on the IntentService worker thread: it picks the public sound folder from
 * the requested type, opens the track from assets, the shared audio cache or the network, and
 * inserts a MediaStore entry flagged for that type. On Android 10 and later the media store
 * creates the file and the bytes are streamed into it; earlier, the file is written directly and
 * its path registered. The resulting content URI becomes the default for the type, and one local
 * broadcast reports success or the error.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track (a bundled
 * asset, or a cached or remote file) to the public folder of that sound type, registered with
 * MediaStore, and sets it with RingtoneManager. It answers with the local broadcast
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra the request counts as a ringtone; an unrecognised type also lands in
        // the ringtones folder, with all three flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment names the copy and gives the MIME type: "songs/a.mp3" gives
        // "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Assumed successful; it is replaced by the error intent if any later step throws.
        Intent result = new Intent(ACTION_RINGTONE_SET);
        try {
            InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess looks only at the file name's extension and gives null for an unknown one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag matching the requested type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                // insert returns the new content URI, which is both the write target and the value
                // later set as the default.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                // Written into that type's public directory, such as Ringtones/a.mp3; mkdirs
                // creates the folder if needed, and an existing file of that name is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                // The path goes in the DATA column so the new media store row points at the copy
                // just written.
                values.put(MediaStore.MediaColumns.DATA, target.getPath());
                // getContentUriForPath picks the internal or external audio table from the path.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getPath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // The message is the exception's toString, its class name followed by its message.
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Exactly one broadcast goes out per request, success or error, through the in-process
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A bundled track is read from the playlist's asset folder; a remote one from the cache when it is saved there. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a non-empty folder, "music" and "a.mp3" open "music/a.mp3"; a null or empty
            // folder opens the uri itself as the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // When findCache returns null or the uri is not cached there, the track is downloaded from
        // its URL instead.
        AudioCacheMap cache = AudioCacheService.findCache(AudioService.SHARED_CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The output is closed before the input, once the last chunk has been written.
        out.close();
        in.close();
    }
}
