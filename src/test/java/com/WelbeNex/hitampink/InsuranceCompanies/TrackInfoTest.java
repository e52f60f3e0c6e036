package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import stubserver.StubServer;

/**
 * The track info queries, run as the screens run them: the live-stream task reads the stream
 * server's status page, the asset task the tags of a bundled track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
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
        run(new HtmlFetchTask(streamListener), "http://localhost:8089/stream");

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(128, info.bitrate);
        assertEquals("The Test Band - Morning Tune", info.getSongTitle());
    }

    @Test
    public void streamTaskReportsAServerErrorAndNoAnswer() throws Exception {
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
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/";
        }
        run(new HtmlFetchTask(streamListener), closed);

        assertEquals(answersError + " -3", results.get(0));
        assertEquals(closed + " -1", results.get(1));
    }

    @Test
    public void statusPageParsing() {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,7,50,2,64,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals("Song, with a comma", info.getSongTitle());

        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,x,7,50,2,64,Song</body></html>"));
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
