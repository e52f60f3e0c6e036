/*
 * Starts SetRingtoneService with an AudioItem, a playlist folder and a RingtoneManager type in
 * intent extras, then waits for the RINGTONE_SET or ERROR broadcast it answers with. On success
 * the new default sound of that type is read back through the content resolver. Its bytes are
 * compared with the source: the bundled asset under the folder, or the file StubServer serves. A
 * failed copy must leave the default of that type unset.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** SetRingtoneService, started as the screens start it, answering with the broadcasts they register for. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action names and its intent extra keys; the error message
     * extra uses its own key without it.
     */
    private static final String P = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
        Intent result = setAsSound(new AudioItem("welcome.wav", "Welcome", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "RINGTONE_SET", result.getAction());

        // The default ringtone is the registered copy of the track.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The asset is read from the source tree, so the registered copy must match the file at
        // the folder extra plus the item's uri byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio509947/welcome.wav")), read(ringtone));
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            row.moveToFirst();
            // The copy sits under the ringtones directory and its media store row is flagged as a
            // ringtone.
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
    }

    @Test
    public void remoteTrackBecomesTheDefaultNotificationSound() throws Exception {
        StubServer.start();
        Intent result = setAsSound(new AudioItem("http://localhost:8089/episodes/episode2.wav", "Episode 2", "",
                AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", result.getAction());
        // The remote track is downloaded from StubServer, so its bytes are compared with the file
        // the server serves from its www folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/episodes/episode2.wav")),
                read(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        Intent result = setAsSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", result.getAction());
        // The error carries a message extra and the default alarm stays null, so a failed copy
        // registers nothing.
        assertNotNull(result.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private byte[] read(Uri sound) throws Exception {
        // Reads through the content resolver, as a player of the sound would, and closes the
        // stream on return.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }

    /** Starts the service as a screen does, for a track of the Audio509947 playlist, and waits for its answer. */
    private Intent setAsSound(AudioItem item, int type) throws Exception {
        // Listening starts before the service does, so a broadcast sent during startCommand is not
        // missed.
        List<Intent> received = AudioHost.broadcasts(app, P + "RINGTONE_SET", P + "ERROR");
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio509947").putExtra(P + "RINGTONE_TYPE", type));
        // Robolectric only records startService, so the recorded intent is taken back and the
        // service is created and given startCommand by hand.
        Robolectric.buildService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The main looper is idled every 10 ms until a broadcast arrives or 10 seconds pass, so
        // work posted to the main thread can run; if nothing came, get(0) throws.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        return received.get(0);
    }
}
