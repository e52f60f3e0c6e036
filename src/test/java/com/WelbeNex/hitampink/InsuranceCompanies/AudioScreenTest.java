/*
 * Exercises the Audio509947 player screen through helpers inherited from AudioScreenDriver, which
 * the constructor binds to this screen class. Each test opens the screen, acts on rows by position
 * and checks the views, the player and the cache service. The row constants fix where the feed's
 * items land in the five-row list that the first test expects: row 2 is "Episode 1", row 3 is
 * "Episode 2" and row 4 is the live stream. Timing checks advance the main looper's clock instead
 * of waiting in real time.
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
 * The Audio509947 screen as a user drives it, one test a job, with its services run by the host
 * and the stand-in server serving the podcast feed, its episodes and the live stream's status.
 * The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioScreenTest extends AudioScreenDriver<Audio509947> {
    private static final String WELCOME = "Welcome";
    private static final int EPISODE_ROW = 2;
    private static final int LIVE_ROW = 4;

    public AudioScreenTest() {
        // The count 5 agrees with the five titles the feed-list test expects after expansion.
        super(Audio509947.class, 5);
    }

    @Test
    public void listWithTheFeedIsExpandedSavedLoadedAndRefreshed() throws IOException {
        feedListIsExpandedSavedLoadedAndRefreshed(Arrays.asList(WELCOME, "Making a claim", "Episode 1: Reading your policy",
                "Episode 2: After an accident", "Insurance Radio"));
    }

    @Test
    public void tappedRowPlaysAndTitleTimesAndSeekBarFollow() {
        open();
        tap(0);
        assertEquals(WELCOME, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AudioHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_state).getVisibility());

        // Idling the main looper by 2000 ms lets the player's progress updates run. Integer
        // division by 1000 accepts any progress from 2000 to 2999 ms, so small timer differences
        // still pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, seekBar().getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseStopPrevNextAndSeek() {
        pauseStopPrevNextAndSeek(WELCOME, "Making a claim");
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndAreKept() {
        shuffleAndRepeatChangeThePlayOrderAndAreKeptAcrossStarts();
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        tap(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() throws IOException {
        open();
        bundledTrackInfoShowsItsTags("Audio509947/welcome.wav", WELCOME, "Cover");
        confirm();
        // The system prepares a dialog each time it is shown; Robolectric only when it creates it.
        screen.removeDialog(2);

        liveStreamInfoShowsItsStatus(LIVE_ROW);
    }

    @Test
    public void ringtoneIsSetAfterThePermissionSteps() {
        open();
        setRingtoneThroughThePermissionSteps();
    }

    @Test
    public void downloadCachesARemoteTrackAndDeleteCancelAndRestartUndoIt() throws Exception {
        open();
        choose(EPISODE_ROW, R.string.audio_context_menu_download);
        // Waits until both conditions hold, since the download and the start of playback finish on
        // their own schedules.
        host.until(() -> player().isPlaying() && cacheState(EPISODE_ROW).equals("Saved"));
        String episode = player().getCurrentItem().uri;
        File saved = new File(host.service(AudioCacheService.class).getFilePath(episode));
        assertTrue(saved.exists());
        // The saved file must exist and the player must not be streaming, which shows the episode
        // now plays from the cache.
        assertFalse(player().isStreaming());

        // Two seconds of playback come first, so that Restart bringing the position back under one
        // second shows a real jump back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(EPISODE_ROW, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition() / 1000);

        choose(EPISODE_ROW, R.string.audio_context_menu_delete);
        // Delete is checked on the row, whose cache state becomes empty, and on disk through the
        // file found above.
        host.until(() -> cacheState(EPISODE_ROW).isEmpty());
        assertFalse(saved.exists());

        // Row 3 is the second episode, which this test has not downloaded.
        queueFromASilentServerAndCancel(EPISODE_ROW + 1);
    }

    @Test
    public void failingStreamIsReportedAndNotAskedAgain() throws IOException {
        open();
        failStreamAndAskNoMore(LIVE_ROW);
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedWhileItWaits() throws IOException {
        open();
        bundledTrackInfoGoesOnAcrossARecreate("Audio509947/welcome.wav");
    }
}
