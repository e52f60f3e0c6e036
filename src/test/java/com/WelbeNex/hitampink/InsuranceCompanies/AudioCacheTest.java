/*
 * Runs the cache services under Robolectric without the system's service dispatch. Intents that
 * services start are queued on the application shadow until await hands each one to a
 * ServiceController kept per class in running, so a service that starts another is served by the
 * same instance each time. Every reply is a local broadcast. The list that setUp registers
 * collects these replies, and await removes them one by one. Each test ends with those controllers
 * destroyed; the static broadcast manager and cache registry are reset before each test, so no
 * state carries over.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * The offline cache: FileDownloader, AudioCacheService with its loader, saver and updater, and the
 * cache map. Services run as the system runs them: each started intent goes to its service, and
 * their answers travel as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the actions and extras these services use.
     */
    private static final String P = "com.WelbeNex.hitampink.InsuranceCompanies.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    /**
     * Served by StubServer; the episode1.wav file is 4044 bytes long.
     */
    private static final String EPISODE = "http://localhost:8089/episodes/episode1.wav";
    private static final String OTHER = "http://localhost:8089/episodes/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts seen so far and not yet taken by await.
     */
    private List<Intent> received;
    /**
     * One controller per service class name, so repeated intents reach the same service instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Raised before each startCommand, so every command gets a new start id, as the system gives.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        StubServer.start();
        // Each test is a new process: no broadcast manager or registered cache is left over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Every sender is paired with every result, 36 actions in all, so any reply a service
        // sends is caught whatever its kind.
        List<String> actions = new ArrayList<>();
        for (String sender : new String[] {"FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCache"})
            for (String result : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR", "LOADED", "FILE_NOT_FOUND", "SAVED", "DELETED"})
                actions.add(P + sender + ".broadcast." + result);
        received = AudioHost.broadcasts(app, actions.toArray(new String[0]));
    }

    @After
    public void stopServices() {
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        // Clearing lets a test call this midway and then start fresh services under the same
        // names.
        running.clear();
    }

    @Test
    public void fileDownloaderDownloadsToAPath() throws Exception {
        // The started intent waits on the application shadow until await hands it to the
        // downloader.
        app.startService(new Intent(app, FileDownloader.class).putExtra(FROM_URI, EPISODE).putExtra(TO_PATH, app.getCacheDir().getPath()));

        // A directory as the target gets the file name of the URL.
        String path = new File(app.getCacheDir(), "episode1.wav").getAbsolutePath();
        // The path is the cache directory plus the last segment of the URL.
        assertEquals(path, await("FileDownloader.broadcast.DOWNLOADING").getStringExtra(TO_PATH));
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        // Total and progress both equal the file's 4044 bytes, so the whole body arrived before
        // this update.
        assertEquals(4044, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(4044, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(path, await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        // The file written must match the one StubServer served, byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/episodes/episode1.wav")), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void fileDownloaderAnswersErrors() throws Exception {
        File target = new File(app.getCacheDir(), "episode.wav");
        // AudioHost.closedPort gives a port that refuses the connection, so the download fails
        // before any response comes.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(FROM_URI, "http://localhost:" + AudioHost.closedPort() + "/episode.wav").putExtra(TO_PATH, target.getPath()));
        assertNotNull(await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A page of a refused type is not stored, and the request names the types it accepts.
        HeldServer server = new HeldServer("text/html; charset=utf-8");
        // Releasing the server before the request means the whole 8-byte body is sent at once, so
        // only the content type can cause the refusal.
        server.release.countDown();
        app.startService(new Intent(app, FileDownloader.class).putExtra(FROM_URI, server.url()).putExtra(TO_PATH, target.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        assertTrue(await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The server records the request headers, which shows that the Accept extra reached the
        // request.
        assertTrue(server.request.contains("Accept: audio/*"));
        assertFalse(target.exists());
    }

    @Test
    public void downloadCachesTheTrackAndAutoplays() throws Exception {
        AudioCacheService service = startCache();
        // FLAG_IMMUTABLE is needed for PendingIntent on newer SDK levels. The broadcast test.PLAY
        // makes the autoplay visible on the shadow.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        startCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, EPISODE)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
        // 4044 bytes, the full episode.
        assertEquals(4044, new File(path).length());
        assertEquals(path, service.getFilePath(EPISODE));
        assertTrue(service.isCached(EPISODE));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(EPISODE).state);
        // The shadow records sent broadcasts in order, and the autoplay intent is the first.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A track already in the cache starts no download, so the service does not go foreground.
        startCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, EPISODE));
        shadowOf(Looper.getMainLooper()).idle();
        // The service dropped its foreground state without a second download starting.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsRecord() throws Exception {
        AudioCacheService service = startCache();
        // An empty file at the path the map would choose stands for a finished download.
        File file = new File(service.cacheMap.createPath(EPISODE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Setting the path and the saved flag by hand makes the record look downloaded without any
        // network use.
        service.cacheMap.setPath(EPISODE, file.getPath());
        service.setItemSaved(EPISODE, true);

        startCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, EPISODE));
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(EPISODE));
        // The record stays, set back to READY, so the track can be downloaded again.
        assertEquals(CacheItem.DownloadState.READY, service.getItem(EPISODE).state);
    }

    @Test
    public void queuedDownloadIsCancelled() throws Exception {
        AudioCacheService service = startCache();
        // The held server keeps the download open after its first 4 bytes, long enough to cancel
        // it mid-body.
        HeldServer server = new HeldServer("audio/wav");
        String url = server.url();
        service.queueDownload(url);
        // The QUEUED state is set at once, before any downloader runs.
        assertEquals(CacheItem.DownloadState.QUEUED, service.getItem(url).state);
        await("AudioCache.broadcast.DOWNLOADING");
        // Waiting for sent makes sure the downloader is reading the body when the cancel arrives.
        assertTrue(server.sent.await(10, TimeUnit.SECONDS));
        // A second download waits behind the held one in the downloader's queue.
        service.queueDownload(EPISODE);

        // The downloader answers the cancel at once, and goes on with the track queued behind.
        service.cancelDownload(url);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.DownloadState.CANCELLED, service.getItem(url).state);
        // If the downloader had stopped itself, it would be destroyed and the queued episode would
        // be dropped.
        assertFalse(shadowOf((Service) running.get(FileDownloader.class.getName()).get()).isStoppedBySelf());

        // The running download ends without keeping its part, and the queued one is downloaded.
        server.release.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
        // The queued episode then downloads to the path the cache chose for it.
        assertEquals(service.getFilePath(EPISODE), await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void fileDownloaderCancelWithoutAUriStopsTheRunningDownload() throws Exception {
        HeldServer server = new HeldServer("audio/wav");
        app.startService(new Intent(app, FileDownloader.class).putExtra(FROM_URI, server.url())
                .putExtra(TO_PATH, new File(app.getCacheDir(), "held.wav").getPath()));
        await("FileDownloader.broadcast.DOWNLOADING");
        assertTrue(server.sent.await(10, TimeUnit.SECONDS));

        // The cancel intent carries no FROM_URI; the CANCELLED reply names the URL that was
        // running.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        assertEquals(server.url(), await("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
        // Releasing lets the server thread finish and close its socket.
        server.release.countDown();
    }

    /**
     * A cancel reaches only the load that runs: the loads queued behind it are still answered, and
     * the cancel itself is not taken for a load. A request without a file name is an error.
     */
    @Test
    public void cacheLoaderCancelKeepsTheQueuedLoads() throws Exception {
        ServiceController<?> loader = service(AudioCacheLoader.class.getName());
        // The loader's worker looper is paused, so both loads and the cancel are queued before any
        // of them runs.
        Looper worker = ReflectionHelpers.getField(loader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        for (String name : new String[] {"a.dat", "b.dat"})
            loader.withIntent(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, name)).startCommand(0, ++startId);
        loader.withIntent(new Intent(AudioCacheLoader.ACTION_CANCEL, null, app, AudioCacheLoader.class)).startCommand(0, ++startId);
        // A service that stopped itself would be destroyed, and the loads still queued dropped.
        assertFalse(shadowOf((Service) loader.get()).isStoppedBySelf());
        shadowOf(worker).unPause();

        // The replies come in queue order, a.dat before b.dat.
        assertEquals("a.dat", await("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertEquals("b.dat", await("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        // Both loopers are drained so that any late reply to the cancel would already be in
        // received.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(received.stream().anyMatch(intent -> intent.getAction().equals(P + "AudioCacheLoader.broadcast.ERROR")));

        // This load carries no EXTRA_FILENAME.
        app.startService(new Intent(app, AudioCacheLoader.class));
        await("AudioCacheLoader.broadcast.ERROR");
    }

    @Test
    public void cacheIsWrittenAndReadBackAfterARestart() throws Exception {
        AudioCacheService service = startCache();
        // No cache file exists yet, so the first load finds nothing.
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.setItemStatus(EPISODE, CacheItem.DownloadState.DOWNLOADED);
        service.setItemSaved(EPISODE, true);
        service.setItemProgress(EPISODE, 1234);
        // findCache reaches the map registered under that file name; it is the same map the
        // service uses.
        AudioCacheService.findCache("audio_cache.dat").setPath(EPISODE, "/audio/episode1.wav");

        // The service saves its changed cache when it is destroyed.
        running.remove(AudioCacheService.class.getName()).destroy();
        await("AudioCacheSaver.broadcast.SAVED");
        stopServices();
        // Clearing the registry makes the next service read the cache back from disk instead of
        // from memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);

        // A track queued before the cache file is chosen is kept beside the records read back.
        service = bindCache();
        // This status is set before any cache file is chosen. The LOADED reply below shows that it
        // survived the merge with the loaded records.
        service.setItemStatus(OTHER, CacheItem.DownloadState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.DownloadState.QUEUED, service.getItem(OTHER).state);
        assertTrue(service.isCached(EPISODE));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(EPISODE).state);
        // Path and progress come back exactly as written.
        assertEquals("/audio/episode1.wav 1234", service.getItem(EPISODE).fileName + " " + service.getItem(EPISODE).progress);

        // A cancelled load takes in nothing.
        CancellationToken cancelled = new CancellationToken();
        cancelled.cancel();
        AudioCacheMap none = new AudioCacheMap(null);
        // The token is cancelled before the load starts, so the map stays empty even though the
        // file exists.
        none.load(app, "audio_cache.dat", cancelled);
        assertFalse(none.hasItem(EPISODE));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatFile() throws Exception {
        // The running service listens for the downloader's replies.
        startCache();
        // The downloader's result for a download that was started under another cache file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat").putExtra(FROM_URI, EPISODE).putExtra(TO_PATH, "/x/episode1.wav"));

        // The reply is still passed on as AudioCache's own DOWNLOADED.
        assertEquals("/x/episode1.wav", await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        // A fresh map loaded from other_cache.dat shows that the record was written to that file,
        // not to the current one.
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(app, "other_cache.dat", new CancellationToken());
        assertTrue(other.isCached(EPISODE));
        assertEquals("/x/episode1.wav", other.getPath(EPISODE));
    }

    @Test
    public void mergeKeepsOneRecordPerTrack() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each deletion as key, path and success; only key and success are
        // kept here.
        AudioCacheMap loaded = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        AudioCacheMap current = new AudioCacheMap(null);
        // Only the replaced file has to exist, so that its deletion can be checked.
        File older = new File(app.getFilesDir(), "older.wav");
        assertTrue(older.createNewFile());
        saved(loaded, "a", older.getPath());
        saved(current, "a", "/audio/a.wav");
        saved(loaded, "b", "/audio/b.wav");
        // b's progress lives only in the current map, and b is not saved there.
        current.setProgress("b", 5);
        current.setStatus("c", CacheItem.DownloadState.QUEUED);

        // Records from current are merged into loaded, track by track.
        loaded.merge(current);
        // Both saved: the current record wins, and the file it replaces is deleted.
        assertEquals("/audio/a.wav", loaded.getPath("a"));
        assertFalse(older.exists());
        // The listener reports exactly one deletion, for a, with success true.
        assertEquals(Collections.singletonList("a true"), deleted);
        // Only the loaded record is saved: it stays. A new track is added.
        assertTrue(loaded.isCached("b"));
        // c, present only in current, is added with its QUEUED status.
        assertEquals(CacheItem.DownloadState.QUEUED, loaded.getStatus("c"));
    }

    private static void saved(AudioCacheMap map, String url, String path) {
        map.setPath(url, path);
        map.setSaved(url, true);
    }

    /** Starts the cache service and binds it as the screens do, which select the shared cache file. */
    private AudioCacheService startCache() throws Exception {
        AudioCacheService service = bindCache();
        // Choosing the file also starts the load, which answers with LOADED or FILE_NOT_FOUND.
        service.setCurrentFile("audio_cache.dat");
        return service;
    }

    private AudioCacheService bindCache() throws Exception {
        ServiceController<?> controller = service(AudioCacheService.class.getName());
        // onBind is called directly; the binder holds the service in serviceRef.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void startCommand(Intent intent) throws Exception {
        // The same controller as all other commands, so the intent reaches the running instance.
        service(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, ++startId);
    }

    private ServiceController<?> service(String className) throws ClassNotFoundException {
        ServiceController<?> controller = running.get(className);
        if (controller == null) {
            // create runs onCreate once. Later calls reuse the controller until stopServices
            // clears it.
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            running.put(className, controller);
        }
        return controller;
    }

    /** Hands each started intent to its service, as the system would, until the broadcast comes. */
    private Intent await(String action) throws Exception {
        // Polls for up to 10 seconds, sleeping 10 ms between rounds so that background threads
        // such as the downloader can make progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            // Idling the main looper delivers the local broadcasts that have been queued.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(P + action)) {
                    // The matching intent is removed, so a second await for the same action waits
                    // for a later broadcast. Returning at once keeps the loop from going on over a
                    // changed list.
                    received.remove(intent);
                    return intent;
                }
        }
        throw new AssertionError("No broadcast " + action);
    }

    /** Answers one request with half of an 8-byte body, and sends the rest once released. */
    private static final class HeldServer extends Thread {
        /**
         * Port 0 lets the system pick a free port, which url reports.
         */
        final ServerSocket socket = new ServerSocket(0);
        final String type;
        /**
         * Counted down once the header and the first half of the body are flushed.
         */
        final CountDownLatch sent = new CountDownLatch(1);
        /**
         * Counted down by the test to let the second half go out.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile, because the test thread reads what the server thread wrote.
         */
        volatile String request = "";

        HeldServer(String type) throws IOException {
            this.type = type;
            // A daemon thread does not keep the test JVM running if it is still waiting.
            setDaemon(true);
            start();
        }

        String url() {
            return "http://localhost:" + socket.getLocalPort() + "/held.wav";
        }

        @Override
        public void run() {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String head = "";
                // Reads header lines up to the blank line that ends them; the request has no body.
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
                    head += line + "\n";
                request = head;
                OutputStream out = client.getOutputStream();
                // Content-Length 8 with only 4 bytes sent keeps the client reading the body.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: 8\r\n\r\n1234").getBytes());
                out.flush();
                sent.countDown();
                // The wait ends after 10 seconds even without a release, so the thread always
                // finishes.
                release.await(10, TimeUnit.SECONDS);
                out.write("5678".getBytes());
            } catch (IOException | InterruptedException e) {
                // The client went away first.
            }
        }
    }
}
