/*
 * Checks AudioService and AudioListAdapter directly rather than through a screen. Each test gets a
 * new AudioHost and the single player instance that the host creates. Lists are made of bundled
 * assets by bundledList. Playback starts with a play intent that the host delivers, and a track
 * ends when the main looper is advanced by the track length.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the audio jobs rest on: how AudioService goes on after a track, fails, and finds a list; how rows show state. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerRulesTest {
    private AudioHost host;
    private AudioService player;

    @Before
    public void setUp() {
        host = new AudioHost();
        // This is the instance the host binds and starts, so a playlist set here is what later
        // play intents act on.
        player = host.service(AudioService.class);
    }

    @Test
    public void completedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist list = bundledList("welcome.wav", "claims.wav");
        player.setPlaylist(list);
        play(0, null);

        // Before any repeat mode is set, the end of track 0 moves on to track 1, and playback
        // continues.
        completeTrack();
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK plays index 1 again instead of moving on.
        completeTrack();
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index of this two-track list, 1, back to 0, and the list
        // records that it is playing.
        completeTrack();
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);

        list.repeatMode = Playlist.RepeatMode.OFF;
        // Back on the last track with OFF, its end has no following track, so the player stops.
        list.setCurrentIndex(1);
        play(1, null);
        completeTrack();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void trackThatCannotBeOpenedIsReportedAndPlaybackStops() {
        List<Intent> errors = AudioHost.broadcasts(host.app, AudioService.ERROR);
        player.setPlaylist(bundledList("missing.wav"));
        host.app.startService(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class));
        host.until(() -> !errors.isEmpty());
        // The message names the file exactly as it was given to bundledList.
        assertEquals("Unable to play missing.wav", errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    /** As when a download finishes after its screen has gone: the list's manager loads it from its file. */
    @Test
    public void playOfAListTheServiceDoesNotHoldWaitsForItsManagerToLoadIt() {
        Playlist saved = bundledList("welcome.wav", "claims.wav");
        Audio509947_PlaylistManager.setCurrentPlaylist(saved);
        host.app.startService(new Intent(Audio509947_PlaylistManager.getPrefix() + "action.SAVE", null, host.app,
                Audio509947_PlaylistManager.class).putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "list.json"));
        // Waiting on the saved status makes sure list.json exists before the play below asks for
        // it to be loaded.
        host.until(() -> Audio509947_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);

        Intent load = Audio509947_PlaylistManager.createLoadIntent(host.app, "list.json");
        // The player gets only the list id, the manager's prefix and a pending intent that loads
        // list.json. play() returns once the player is playing, which here needs that load to have
        // completed.
        play(1, new Intent().putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio509947_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0)));
        // The player ends up holding the saved list's id and its track at index 1.
        assertEquals(saved.id, player.getPlaylist().id);
        assertEquals("claims.wav", player.getCurrentItem().uri);
    }

    @Test
    public void rowsMarkTheCurrentTrackItsPlayStateAndTheCacheState() {
        Playlist list = bundledList("welcome.wav", "claims.wav");
        list.setCurrentIndex(1);
        list.playerState = AudioService.PlaybackState.Paused;
        // A cache map filled by hand. Registering it under this name is what the adapter reads the
        // QUEUED state from.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus("welcome.wav", CacheItem.DownloadState.QUEUED);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        AudioListAdapter adapter = new AudioListAdapter(host.app, null, null, list, R.layout.audio_list_row_audio509947);

        // Row 1 is the current track: it is activated, shows the paused icon from
        // list.playerState, and hides its cache state because only welcome.wav is queued.
        View current = bind(adapter, 1);
        assertEquals(true, current.isActivated());
        ImageView state = (ImageView) current.findViewById(R.id.play_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_audio_paused, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, current.findViewById(R.id.cache_state).getVisibility());

        // Row 0 is not current: its play icon keeps its space but is hidden, and its QUEUED status
        // reads "Queued".
        View other = bind(adapter, 0);
        assertEquals(false, other.isActivated());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.play_state).getVisibility());
        assertEquals("Queued", ((TextView) other.findViewById(R.id.cache_state)).getText().toString());
    }

    private View bind(AudioListAdapter adapter, int position) {
        // A plain FrameLayout serves as the parent, and view type 0 is passed for every row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host.app), 0);
        adapter.onBindViewHolder((AudioListAdapter.RowHolder) holder, position);
        return holder.itemView;
    }

    /** Bundled tracks, titled by their file names, in the folder of the Audio509947 list. */
    private Playlist bundledList(String... files) {
        // One ASSET type per file keeps all the arrays given to expand the same length.
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "ASSET");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio509947/list";
        expander.id = "list";
        return expander.expand(files, files, files, types).build();
    }

    private void play(int index, Intent extras) {
        Intent play = new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class);
        // The extras are added before the index, so an index inside extras would be overwritten.
        host.app.startService(extras == null ? play.putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                : play.putExtras(extras).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        // Returns only once the player is playing, so callers always start from a playing track.
        host.until(player::isPlaying);
    }

    private void completeTrack() {
        // Advancing the main clock by the full track length, 5000 ms, is what makes the media
        // shadow report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioHost.TRACK_MILLIS));
        // After completion the player may prepare the next track; waiting until it leaves
        // Preparing lets the asserts see the settled index and state.
        host.until(() -> player.getState() != AudioService.PlaybackState.Preparing);
    }
}
