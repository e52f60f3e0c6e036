/*
 * Checks how Playlist.PlaylistExpander turns parallel string arrays of files, titles, descriptions
 * and types into a Playlist, with a podcast feed entry replaced by that feed's episodes. It also
 * checks how the built Playlist steps, wraps and shuffles. Builds that fetch a feed need
 * StubServer answering on the local port the arrays and feeds point at, so it is started first.
 * parseFeed is also called directly on an in-memory document.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A screen's list built from its arrays, the feed's episodes in the feed's place. */
    private Playlist build509949() throws Exception {
        // The server is started before build because the list's feed entry is read from it while
        // the list is built, as the episode row asserted below shows.
        StubServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Name and id are assigned as fields here, unlike the two-argument constructor the later
        // tests use; the id becomes the playlist's folder, as the first test asserts.
        expander.name = "Audio509949/playlist_950719_714959_509949";
        expander.id = "Audio509949";
        return expander.withResources(app, R.array.Audio509949_track_files, R.array.Audio509949_track_titles,
                R.array.Audio509949_track_descriptions, R.array.Audio509949_track_types).build();
    }

    @Test
    public void buildsOneRowPerEntryWithBundledTracksUnderTheFolder() throws Exception {
        Playlist playlist = build509949();
        assertTrue(Playlist.isExpandable(app, R.array.Audio509949_track_types, R.array.Audio509949_track_files));

        assertEquals("Audio509949", playlist.folder);
        // Item 0 is the bundled intro, titled from a string resource; opening the asset at folder
        // plus "/" plus uri shows the uri is relative to the playlist's folder, since open throws
        // when the asset is absent.
        AudioItem bundled = playlist.getItem(0);
        assertEquals(app.getString(R.string.audio_intro_title), bundled.title);
        assertTrue(bundled.isAsset());
        app.getAssets().open(playlist.folder + "/" + bundled.uri).close();
        // Item 1 is a live stream: a web uri that is not offered for download.
        AudioItem live = playlist.getItem(1);
        assertTrue(live.type.isLiveStream());
        assertTrue(live.isWebUri());
        assertFalse(live.isDownloadable());
        // Index 3 holds the feed's first episode, so the feed entry was replaced in place by its
        // episodes; index 5 gives null rather than throwing.
        assertEquals("http://localhost:8089/episodes/episode1.wav", playlist.getItem(3).uri);
        assertNull(playlist.getItem(5));
    }

    @Test
    public void feedGivesOneRemoteRowPerItemWithAnEnclosure() throws Exception {
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><description>About the show</description>"
                + "<item><title>One</title><itunes:title>Not this</itunes:title>"
                + "<description><![CDATA[First <b>episode</b>]]></description>"
                + "<enclosure url=\"http://localhost:8089/episodes/episode1.wav\" type=\"audio/wav\"/></item>"
                + "<item><title>Notes only</title><description>No audio</description></item>"
                + "<item><title>Two</title><enclosure url=\"http://localhost:8089/episodes/episode2.wav\"/></item>"
                + "</channel></rss>";
        // parseFeed reads the XML straight from a stream, so this test needs no server.
        List<AudioItem> episodes = Playlist.PlaylistExpander.parseFeed(new ByteArrayInputStream(rss.getBytes("UTF-8")));

        // Of the three items only the two with an enclosure become rows; the one with notes only
        // is dropped.
        assertEquals(2, episodes.size());
        // The title comes from the plain title element, not itunes:title, and the CDATA
        // description keeps its markup as text.
        assertEquals("One", episodes.get(0).title);
        assertEquals("First <b>episode</b>", episodes.get(0).description);
        assertEquals("http://localhost:8089/episodes/episode1.wav", episodes.get(0).uri);
        assertTrue(episodes.get(0).isDownloadable());
        assertEquals("Two", episodes.get(1).title);
        // An item with no description gets a null description, and an enclosure with no type
        // attribute is still accepted.
        assertNull(episodes.get(1).description);
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        StubServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio509947", "Audio509947/playlist");
        String[] feed = {"http://localhost:8089/podcast/missing.xml"};
        // The server has no file at the feed entry's address, so build returns null rather than a
        // list without that entry.
        assertNull(expander.expand(feed, new String[] {"Missing"}, new String[] {""}, new String[] {"PODCAST"}).build());
        // A failed fetch is not reported as a cancellation.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void stepsWrapOnlyWhenRepeatingAllAndShuffleKeepsTheCurrentTrack() {
        // Three bundled tracks with null descriptions; a new list has no current track, so its
        // index starts at -1.
        Playlist playlist = new Playlist.PlaylistExpander("id", "list").expand(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[3], new String[] {"ASSET", "ASSET", "ASSET"}).build();
        assertEquals(-1, playlist.getCurrentIndex());
        // Starting from no current track, advance followed by previous ends on the first track.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without repeat, advancing from the last index (2) stays at 2; with ALL_TRACKS it wraps
        // to 0, and previous from 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        Playlist copy = new Playlist.PlaylistExpander("id", "list").expand(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[3], new String[] {"ASSET", "ASSET", "ASSET"}).build();
        assertTrue(copy.matches(playlist));
        // A shuffle of three tracks can give back the same order, so it is retried up to 20 times
        // before the order is checked.
        for (int i = 0; i < 20 && playlist.hasSameOrder(copy); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(copy));
        // Shuffling changes the order but not the list's identity, and "c" stays the current track
        // though its index may move.
        assertTrue(playlist.isSamePlaylist(copy));
        assertEquals("c", playlist.getCurrentItem().uri);
        List<String> uris = PlaylistManagersTest.uris(playlist);
        // Sorting the shuffled uris shows that shuffle only reorders the tracks, with none lost or
        // repeated.
        Collections.sort(uris);
        assertEquals(Arrays.asList("a", "b", "c"), uris);
    }
}
