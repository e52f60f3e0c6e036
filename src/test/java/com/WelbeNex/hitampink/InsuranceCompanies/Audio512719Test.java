/*
 * Drives the Audio512719 screen through the shared steps of AudioScreenDriver. Its list holds four
 * rows: the bundled track at 0, the feed's episodes at EPISODE_ROW and the row after it, and the
 * live stream at LIVE_ROW. One test marks a track saved that has no file, and checks that coming
 * back to the screen clears the mark.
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
 * The Audio512719 screen as a user drives it, one test a job, with its services run by the host
 * and the stand-in server serving the podcast feed, its episodes and the live stream's status.
 * Its list: a bundled track, the feed's two episodes and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio512719Test extends AudioScreenDriver<Audio512719> {
    private static final String COVER = "Home cover";
    private static final String EPISODE_1 = "Episode 1: Reading your policy";
    private static final int EPISODE_ROW = 1;
    /**
     * The live stream is the last of the four rows.
     */
    private static final int LIVE_ROW = 3;

    public Audio512719Test() {
        super(Audio512719.class, 4);
    }

    @Test
    public void listWithTheFeedIsExpandedSavedLoadedAndRefreshed() throws IOException {
        // Here the feed's episodes sit between the bundled track and the live stream, not at the
        // end.
        feedListIsExpandedSavedLoadedAndRefreshed(Arrays.asList(COVER, EPISODE_1, "Episode 2: After an accident", "Insurance Radio"));
    }

    @Test
    public void tappedRowPlaysAndTitleTimesAndSeekBarFollow() {
        open();
        tap(0);
        assertEquals(COVER, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AudioHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_state).getVisibility());

        // Two seconds of idling move the current time to "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseStopPrevNextAndSeek() {
        pauseStopPrevNextAndSeek(COVER, EPISODE_1);
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndAreKept() {
        shuffleAndRepeatChangeThePlayOrderAndAreKeptAcrossStarts();
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        tap(EPISODE_ROW);
        // The menu share after tapping the episode names it and adds its URL.
        menu(R.id.share);
        assertEquals("Listening to " + EPISODE_1 + " http://localhost:8089/episodes/episode1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The first share intent was taken off the list above. The bundled track's context-menu
        // share therefore comes next, with its title alone.
        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + COVER, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() throws IOException {
        open();
        bundledTrackInfoShowsItsTags("Audio512719/cover.wav", COVER, "Cover");
        confirm();
        // The system prepares a dialog each time it is shown; Robolectric only when it creates it.
        screen.removeDialog(2);

        liveStreamInfoShowsItsStatus(LIVE_ROW);
    }

    @Test
    public void failingStreamIsReportedAndNotAskedAgain() throws IOException {
        open();
        failStreamAndAskNoMore(LIVE_ROW);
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
        // The download also starts playback; the wait holds until the track plays and is marked
        // "Saved".
        host.until(() -> player().isPlaying() && cacheState(EPISODE_ROW).equals("Saved"));
        File saved = new File(host.service(AudioCacheService.class).getFilePath(player().getCurrentItem().uri));
        assertTrue(saved.exists());
        assertFalse(player().isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(EPISODE_ROW, R.string.audio_context_menu_restart);
        // After two seconds of play, restart brings the position back under one second.
        assertEquals(0, player().getPosition() / 1000);

        choose(EPISODE_ROW, R.string.audio_context_menu_delete);
        host.until(() -> cacheState(EPISODE_ROW).isEmpty());
        assertFalse(saved.exists());

        // The row after EPISODE_ROW, the feed's second episode, is the one queued and cancelled.
        queueFromASilentServerAndCancel(EPISODE_ROW + 1);
    }

    /** The cache sync runs each time the screen binds the cache service, as on returning to it. */
    @Test
    public void returningToTheScreenUnmarksASavedTrackWhoseFileIsGone() {
        open();
        // Marks the episode saved in the cache with no file ever downloaded. The adapter refresh
        // makes its row show "Saved".
        host.service(AudioCacheService.class).setItemSaved("http://localhost:8089/episodes/episode1.wav", true);
        recycler().getAdapter().notifyDataSetChanged();
        host.until(() -> cacheState(EPISODE_ROW).equals("Saved"));
        // Stopping and coming back reconnects to the cache service. Its sync finds no file behind
        // the mark and clears it.
        controller.pause().stop().restart().resume();
        host.until(() -> cacheState(EPISODE_ROW).isEmpty());
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedWhileItWaits() throws IOException {
        open();
        bundledTrackInfoGoesOnAcrossARecreate("Audio512719/cover.wav");
    }
}
