/*
 * Drives the Audio509949 screen through the shared steps of AudioScreenDriver, plus checks tied to
 * its own rows. Row 0 is the bundled track, LIVE_ROW is the live stream and REMOTE_ROW is the
 * remote file. The feed's episodes follow them in the list. Playback time moves only as far as a
 * test idles the main looper, which is why positions are checked to whole seconds.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Audio509949 screen as a user drives it, one test a job: a bundled track, a live stream, a
 * remote file and the podcast feed's episodes, with the services run by the host and the stand-in
 * server answering for the stream, the file and the feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio509949Test extends AudioScreenDriver<Audio509949> {
    private static final String INTRO = "Introduction";
    private static final String RADIO = "Insurance Radio";
    /**
     * Row indexes in the list; row 0 is the bundled track.
     */
    private static final int LIVE_ROW = 1;
    private static final int REMOTE_ROW = 2;

    public Audio509949Test() {
        super(Audio509949.class, 5);
    }

    @Test
    public void tappedRowPlaysAndTitleTimesAndSeekBarFollow() {
        open();
        tap(0);
        assertEquals(INTRO, text(R.id.track_title));
        // "0:05" together with a seek bar maximum of TRACK_MILLIS holds only if TRACK_MILLIS lies
        // between 5000 and 5999, since TimeFormatter truncates.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AudioHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_state).getVisibility());

        // Idling for 2000 ms lets the progress updates run. Dividing by 1000 accepts any position
        // from 2000 to 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, seekBar().getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseStopPrevNextAndSeek() {
        pauseStopPrevNextAndSeek(INTRO, RADIO);
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndAreKept() {
        shuffleAndRepeatChangeThePlayOrderAndAreKeptAcrossStarts();
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        tap(REMOTE_ROW);
        menu(R.id.share);
        // The menu share names the playing remote file and adds its URL.
        assertEquals("Listening to After an accident http://localhost:8089/episodes/episode2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The first share intent was already taken off the list, so the next call sees the
        // context-menu share. For the bundled track, its text carries no URL.
        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Introduction", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() throws IOException {
        open();
        bundledTrackInfoShowsItsTags("Audio509949/intro.wav", INTRO, null);
        confirm();
        // The system prepares a dialog each time it is shown; Robolectric only when it creates it.
        screen.removeDialog(2);

        liveStreamInfoShowsItsStatus(LIVE_ROW);
    }

    @Test
    public void failingStreamIsReportedAndNotAskedAgain() throws IOException {
        open();
        failStreamAndAskNoMore(LIVE_ROW);
        // After the stream fails, the info dialog still shows the row's description.
        assertEquals("Live talk about cover and claims.", infoText(R.id.description_text));
    }

    @Test
    public void ringtoneIsSetAfterThePermissionSteps() {
        open();
        setRingtoneThroughThePermissionSteps();
    }

    @Test
    public void downloadCachesTheRemoteTrackAndRestartDeleteAndCancelUndoIt() throws Exception {
        open();
        choose(REMOTE_ROW, R.string.audio_context_menu_download);
        // The download also starts playback, so the wait holds until both the playing state and
        // the "Saved" mark are true.
        host.until(() -> player().isPlaying() && cacheState(REMOTE_ROW).equals("Saved"));
        String uri = player().getCurrentItem().uri;
        // The saved file's path comes from the cache service, looked up by the playing item's URI.
        File saved = new File(host.service(AudioCacheService.class).getFilePath(uri));
        assertTrue(saved.exists());
        // Not streaming means the player reads the saved file.
        assertFalse(player().isStreaming());

        // After two seconds of play, restart brings the position back under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(REMOTE_ROW, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition() / 1000);

        choose(REMOTE_ROW, R.string.audio_context_menu_delete);
        // An empty cache state means the row is no longer marked as saved.
        host.until(() -> cacheState(REMOTE_ROW).isEmpty());
        assertFalse(saved.exists());

        queueFromASilentServerAndCancel(REMOTE_ROW);
    }

    @Test
    public void listWithTheFeedIsExpandedSavedLoadedAndRefreshed() throws IOException {
        // Expected titles in list order: the screen's own rows first, then the feed's two
        // episodes.
        feedListIsExpandedSavedLoadedAndRefreshed(Arrays.asList(INTRO, RADIO, "After an accident", "Episode 1: Reading your policy", "Episode 2: After an accident"));
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedWhileItWaits() throws IOException {
        open();
        bundledTrackInfoGoesOnAcrossARecreate("Audio509949/intro.wav");
    }
}
