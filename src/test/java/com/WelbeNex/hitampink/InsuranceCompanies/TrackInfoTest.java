/*
 * Runs HtmlFetchTask against a served status page, a server answering with an error and a closed
 * port. Runs AssetMetadataTask against a bundled track whose tags Robolectric's metadata retriever
 * is told to return. Each task's callbacks append to results, so entries follow the order the
 * answers came in. run blocks until the background work ends and then idles the main looper so the
 * callbacks have fired before the asserts. ShoutcastInfo.parse is also checked directly on
 * comma-separated status bodies.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

/**
 * The track info queries, run as the screens run them: the live-stream task reads the stream
 * server's status page, the asset task the tags of a bundled track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds, in arrival order, ShoutcastInfo, TrackInfo or null results, or a string of the uri
     * and the error code.
     */
    private final List<Object> results = new ArrayList<>();

    private final HtmlFetchTask.Listener streamListener = new HtmlFetchTask.Listener() {
        @Override
        public void onTrackData(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @Test
    public void streamTaskReadsTheServedStatusPage() throws Exception {
        StubServer.start();
        run(new HtmlFetchTask(streamListener), "http://localhost:8089/");

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // StubServer's status page gives 12 listeners, a bitrate of 128 and this song title.
        assertEquals(12, info.currentListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Insurance Radio - Claims questions answered", info.getSongTitle());
    }

    @Test
    public void streamTaskReportsAServerErrorAndNoAnswer() throws Exception {
        // Port 0 takes a free port; every request gets 503 with length -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        String answersError = "http://localhost:" + server.getAddress().getPort() + "/;";
        run(new HtmlFetchTask(streamListener), answersError);
        server.stop(0);

        String closed;
        // The socket is closed at the end of this block, so connecting to its port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/";
        }
        run(new HtmlFetchTask(streamListener), closed);

        // The uri comes back as it was given; the error answer gives code -3 and the refused
        // connection -1.
        assertEquals(answersError + " -3", results.get(0));
        assertEquals(closed + " -1", results.get(1));
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor file = openBundledTrack();
        // The host's part: the retriever's answers for this source.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Agents");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cover");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // results::add serves as the task's listener.
        run(new AssetMetadataTask(results::add), file);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Welcome", info.title);
        assertEquals("The Agents", info.artist);
        assertEquals("Cover", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void unreadableTrackGivesNoTrackInfo() throws Exception {
        AssetFileDescriptor file = openBundledTrack();
        // The retriever throws for this source, so the task delivers null instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                new IllegalArgumentException("not a media file"));
        run(new AssetMetadataTask(results::add), file);
        // assertSame on get(0) shows the listener was called with null; had it not been called,
        // get(0) would throw.
        assertSame(null, results.get(0));
    }

    @Test
    public void statusPageParsing() {
        // Fields are current, online, peak, max and unique listeners, then the bitrate; the title
        // is everything after the sixth comma, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,7,50,2,64,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals("Song, with a comma", info.getSongTitle());

        // A body without the fields, or with a field that is not a number, gives null.
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,x,7,50,2,64,Song</body></html>"));
    }

    /** Opened as the screens open it: the playlist's folder, then the file name. */
    private static AssetFileDescriptor openBundledTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio509947/welcome.wav");
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get waits up to 10 seconds for the background work and throws TimeoutException beyond
        // that; the idle then runs the main-thread work the task posted.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
