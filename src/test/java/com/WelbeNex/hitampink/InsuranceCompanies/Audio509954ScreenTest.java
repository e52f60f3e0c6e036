/*
 * Drives the Audio509954 screen through the shared steps of AudioScreenDriver and checks of its
 * own. Row 0 is the bundled track, EPISODE_ROW is the remote episode and row 2 is the live stream.
 * One test checks that the shuffle and repeat modes outlive the activity. Others check that the
 * cache sync clears a saved mark whose file was deleted while the screen was away.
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio509954 screen as a user drives it, one test a job, with its services run by the host
 * and the stand-in server serving the remote episode, the live stream's status and the podcast
 * feed. Its list holds a bundled track, a remote file, the live stream and the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio509954ScreenTest extends AudioScreenDriver<Audio509954> {
    private static final String BASICS = "Policy basics";
    private static final String EPISODE = "Choosing cover";
    /**
     * The remote episode's row; row 0 is the bundled track.
     */
    private static final int EPISODE_ROW = 1;

    public Audio509954ScreenTest() {
        super(Audio509954.class, 5);
    }

    @Test
    public void tappedRowPlaysAndTitleTimesAndSeekBarFollow() {
        open();
        // Row 0 shows its description under the title before anything plays.
        assertEquals("Premiums, excess and cover in a nutshell.", rowText(0, R.id.description));
        tap(0);
        assertEquals(BASICS, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AudioHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_state).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two seconds of idling move the current time to "0:02", while the total stays at the
        // track's length.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseStopPrevNextAndSeek() {
        pauseStopPrevNextAndSeek(BASICS, EPISODE);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossStarts() {
        // shuffleFromTheButton turns shuffle on, which the toast confirms.
        shuffleFromTheButton();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // A menu choice sets a mode directly, whatever the button cycle last left.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        // The screen is destroyed and a new one is opened, which checks that the modes are stored
        // outside the activity instance.
        controller.pause().stop().destroy();
        open();
        // The reopened screen's playlist is read through reflection, by its field name playlist_.
        Playlist reopened = ReflectionHelpers.getField(screen, "playlist_");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, reopened.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reopened.repeatMode);
        // From ALL_TRACKS, the repeat button moves on to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, reopened.repeatMode);
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        // Sharing the remote episode from its context menu adds its URL to the text.
        choose(EPISODE_ROW, R.string.audio_context_menu_share);
        assertEquals("Listening to " + EPISODE + " http://localhost:8089/episodes/episode1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Playing the bundled track and sharing from the menu gives its title alone.
        tap(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + BASICS, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws IOException {
        open();
        bundledTrackInfoShowsItsTags("Audio509954/basics.wav", BASICS, null);
        assertEquals("Premiums, excess and cover in a nutshell.", infoText(R.id.description_text));
    }

    /** A live stream's info comes from its server's status page; a stream that failed is not asked again. */
    @Test
    public void liveStreamInfoShowsItsStatusAndAFailingStreamIsNotAskedAgain() throws IOException {
        open();
        // The live stream sits in row 2 of this list.
        liveStreamInfoShowsItsStatus(2);
        // Robolectric prepares a dialog only when it creates it. Removing dialog 2 lets the next
        // info dialog be built for the failing stream.
        screen.removeDialog(2);

        failStreamAndAskNoMore(2);
    }

    @Test
    public void ringtoneIsSetAfterThePermissionSteps() {
        open();
        setRingtoneThroughThePermissionSteps();
    }

    @Test
    public void downloadCachesTheEpisodeAndDeleteCancelAndRestartUndoIt() throws Exception {
        open();
        // Downloading also starts playback, so the wait holds until both the playing state and the
        // "Saved" mark are true.
        choose(EPISODE_ROW, R.string.audio_context_menu_download);
        host.until(() -> player().isPlaying() && cacheState(EPISODE_ROW).equals("Saved"));
        File saved = new File(host.service(AudioCacheService.class).getFilePath(player().getCurrentItem().uri));
        assertTrue(saved.exists());
        // Not streaming means the player reads the downloaded file.
        assertFalse(player().isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(EPISODE_ROW, R.string.audio_context_menu_restart);
        // After two seconds of play, restart brings the position back under one second.
        assertEquals(0, player().getPosition() / 1000);
        // Playback stops before the delete, so the file is removed while no track plays from it.
        menu(R.id.stop);

        choose(EPISODE_ROW, R.string.audio_context_menu_delete);
        // An empty cache state means the row has lost its "Saved" mark.
        host.until(() -> cacheState(EPISODE_ROW).isEmpty());
        assertFalse(saved.exists());

        queueFromASilentServerAndCancel(EPISODE_ROW);
    }

    /** The cache sync that runs when the screen connects, as on returning to it, drops a saved mark whose file has gone. */
    @Test
    public void savedMarkWithoutItsFileIsDroppedOnReturningToTheScreen() {
        open();
        // Adding the episode to the queue also saves it; the wait holds until its row shows
        // "Saved".
        choose(EPISODE_ROW, R.string.audio_context_menu_add_to_queue);
        host.until(() -> cacheState(EPISODE_ROW).equals("Saved"));
        // The screen is stopped first, and the file is then deleted without the cache service
        // being told. assertTrue confirms the file existed.
        controller.pause().stop();
        assertTrue(new File(host.service(AudioCacheService.class).getFilePath(
                "http://localhost:8089/episodes/episode1.wav")).delete());
        // restart and resume take the activity through onRestart, onStart and onResume, the path a
        // user takes when coming back.
        controller.restart().resume();
        host.until(() -> cacheState(EPISODE_ROW).isEmpty());
    }

    @Test
    public void listWithTheFeedIsExpandedSavedLoadedAndRefreshed() throws IOException {
        // Expected titles in list order: the screen's own three rows, then the feed's two
        // episodes.
        feedListIsExpandedSavedLoadedAndRefreshed(Arrays.asList(BASICS, EPISODE, "Insurance Radio", "Episode 1: Reading your policy", "Episode 2: After an accident"));
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedWhileItWaits() throws IOException {
        open();
        bundledTrackInfoGoesOnAcrossARecreate("Audio509954/basics.wav");
    }
}
