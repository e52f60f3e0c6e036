/*
 * Drives five playlist manager services through Robolectric service controllers, sending EXPAND,
 * SAVE, LOAD and CANCEL intents and waiting for the broadcasts they answer with. Each Manager
 * pairs a service class with its static playlist accessors, the resource arrays of its feed list
 * and the rows expected after expansion. The tests loop over all five managers and destroy each
 * service before the next. start() must come before send() and await(), because it registers for
 * the broadcasts and creates the service; the last status each manager reached is read back from
 * its shared preferences.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubserver.StubServer;

/** Drives each playlist manager with the intents the audio screens send it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PACKAGE = "com.WelbeNex.hitampink.InsuranceCompanies.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms, a max age that a freshly saved file never exceeds.
     */
    private static final long ONE_DAY = 86400000L;
    private static final String EPISODE = "http://localhost:8089/episodes/episode";

    /** Two of the lists that hold the podcast feed, and their rows once it is expanded. */
    private static final int[] LIST_509947 = {R.array.Audio509947_track_files, R.array.Audio509947_track_titles,
            R.array.Audio509947_track_descriptions, R.array.Audio509947_track_types};
    /**
     * The two file names come first and the three server addresses after them; expanded playlists
     * are compared with this order.
     */
    private static final List<String> ROWS_509947 =
            Arrays.asList("welcome.wav", "claims.wav", EPISODE + "1.wav", EPISODE + "2.wav", "http://localhost:8089/");
    private static final int[] LIST_512719 = {R.array.Audio512719_track_files, R.array.Audio512719_track_titles,
            R.array.Audio512719_track_descriptions, R.array.Audio512719_track_types};
    /**
     * This list has one file name before the same three addresses, so its managers expect four
     * rows.
     */
    private static final List<String> ROWS_512719 =
            Arrays.asList("cover.wav", EPISODE + "1.wav", EPISODE + "2.wav", "http://localhost:8089/");

    /** A manager with its action prefix, its static playlist and the feed list it is given. */
    private static class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final int[] list;
        final List<String> rows;
        /**
         * start() replaces the controller on each run, and startId keeps counting across sends.
         */
        ServiceController<? extends Service> controller;
        int startId;

        Manager(Class<? extends Service> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                int[] list, List<String> rows) {
            this.type = type;
            // Audio509947_PlaylistManager, for example, becomes Audio509947.PlaylistManager.,
            // which gives the prefix for that manager's actions and broadcasts.
            this.prefix = PACKAGE + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.list = list;
            this.rows = rows;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    private static List<Manager> managers() {
        // Two managers share the 509947 list and three share the 512719 list, so the expected rows
        // come from the list each one is given.
        return Arrays.asList(
                new Manager(Audio509936_PlaylistManager.class, Audio509936_PlaylistManager::setCurrentPlaylist,
                        Audio509936_PlaylistManager::getCurrentPlaylist, LIST_509947, ROWS_509947),
                new Manager(Audio509947_PlaylistManager.class, Audio509947_PlaylistManager::setCurrentPlaylist,
                        Audio509947_PlaylistManager::getCurrentPlaylist, LIST_509947, ROWS_509947),
                new Manager(Audio509949_PlaylistManager.class, Audio509949_PlaylistManager::setCurrentPlaylist,
                        Audio509949_PlaylistManager::getCurrentPlaylist, LIST_512719, ROWS_512719),
                new Manager(Audio509954_PlaylistManager.class, Audio509954_PlaylistManager::setCurrentPlaylist,
                        Audio509954_PlaylistManager::getCurrentPlaylist, LIST_512719, ROWS_512719),
                new Manager(Audio512719_PlaylistManager.class, Audio512719_PlaylistManager::setCurrentPlaylist,
                        Audio512719_PlaylistManager::getCurrentPlaylist, LIST_512719, ROWS_512719));
    }

    @Before
    public void startServer() throws IOException {
        // Started before each test so that feed expansion and episode fetches have a server to
        // reach.
        StubServer.start();
    }

    @Test
    public void expandSavesTheFeedEpisodesAndLoadGivesThemBack() throws Exception {
        for (Manager manager : managers()) {
            start(manager);
            manager.setPlaylist.accept(template(manager));
            send(manager, expandIntent(manager, "expanded.json"));
            assertEquals(manager.type.getName(), await(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow; awaiting it ensures the file is
            // written before it is checked.
            await(manager, "PLAYLIST_SAVED");
            Playlist expanded = manager.getPlaylist.get();
            assertEquals(manager.rows, uris(expanded));
            // Episode 1 is found by its URI because it sits at index 2 in one list and at index 1
            // in the other.
            assertEquals("Episode 1: Reading your policy", expanded.getItem(manager.rows.indexOf(EPISODE + "1.wav")).title);
            assertTrue(app.getFileStreamPath("expanded.json").exists());

            // Clearing the static playlist makes the following checks depend only on what LOAD
            // reads from the file.
            manager.setPlaylist.accept(null);
            send(manager, loadIntent(manager, "expanded.json", ONE_DAY));
            await(manager, "PLAYLIST_LOADED");
            Playlist loaded = manager.getPlaylist.get();
            assertEquals(manager.rows, uris(loaded));
            assertEquals(details(expanded), details(loaded));
            assertEquals(expanded.id + " " + expanded.folder, loaded.id + " " + loaded.folder);
            assertEquals("FRESH", status(manager));

            // Expanding the loaded list again hands the player the expanded list.
            send(manager, expandIntent(manager, "expanded.json"));
            await(manager, "PLAYLIST_EXPANDED");
            await(manager, "PLAYLIST_SAVED");
            // assertSame checks identity, so the player's loadedPlaylist must be the very object
            // the manager now holds.
            assertSame(manager.getPlaylist.get(), AudioService.loadedPlaylist);
            manager.controller.destroy();
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        for (Manager manager : managers()) {
            start(manager);
            // Every manager saves the same list, built from the Audio509954 arrays, because only
            // the file's age and absence are under test here.
            manager.setPlaylist.accept(new Playlist.PlaylistExpander(app).withResources(app,
                    R.array.Audio509954_track_files, R.array.Audio509954_track_titles,
                    R.array.Audio509954_track_descriptions, R.array.Audio509954_track_types).build());
            Intent save = new Intent(manager.prefix + "action.SAVE", null, app, manager.type);
            send(manager, save.putExtra(EXTRA + "FILENAME", "saved.json"));
            await(manager, "PLAYLIST_SAVED");
            // Sleeping 5 ms makes the file older than the 1 ms max age of the next LOAD, so it is
            // reported STALE rather than FRESH.
            Thread.sleep(5);

            send(manager, loadIntent(manager, "saved.json", 1));
            assertEquals("STALE", await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            send(manager, loadIntent(manager, "missing.json", ONE_DAY));
            assertEquals("NOT_FOUND", await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The stored status follows the latest result, NOT_FOUND, not the earlier STALE.
            assertEquals("NOT_FOUND", status(manager));
            manager.controller.destroy();
        }
    }

    /** The feed is fetched through a proxy that never answers, so the CANCEL comes mid-fetch. */
    @Test
    public void cancelDuringFeedExpansionIsReportedAsCancelled() throws Exception {
        // The default selector is kept so that the finally block can restore direct connections
        // for later tests.
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 lets the system pick a free port. Closing the socket at the end makes any accept
        // still waiting throw, and the catch below absorbs that.
        try (ServerSocket silentProxy = new ServerSocket(0)) {
            ProxySelector.setDefault(AudioHost.proxy(silentProxy.getLocalPort()));
            for (Manager manager : managers()) {
                CountDownLatch fetching = new CountDownLatch(1);
                List<Socket> held = new ArrayList<>();
                // One accepting thread per manager, since each thread takes a single connection
                // and then ends.
                new Thread(() -> {
                    try {
                        Socket request = silentProxy.accept();
                        // The socket is held open, so the manager's fetch keeps waiting for an
                        // answer that never comes.
                        held.add(request);
                        // The first line of the request is read before counting down, so the latch
                        // trips only after the manager has really begun fetching.
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                        fetching.countDown();
                    } catch (IOException e) {
                        // the test has ended
                    }
                }).start();
                start(manager);
                manager.setPlaylist.accept(template(manager));
                send(manager, expandIntent(manager, "expanded.json"));
                // A false result within ten seconds fails the test rather than sending CANCEL
                // before the fetch has begun.
                assertTrue(fetching.await(10, TimeUnit.SECONDS));

                send(manager, new Intent(manager.prefix + "action.CANCEL", null, app, manager.type));
                assertEquals("CANCELLED_EXPANDING", await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
                assertEquals("CANCELLED_EXPANDING", status(manager));
                manager.controller.destroy();
                // Closed only after the cancel result is checked, so a dropped connection cannot
                // turn the cancel into a fetch failure. The latch orders the add before this get.
                held.get(0).close();
            }
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** The empty list a screen hands the manager before EXPAND: its name, modes and id. */
    private Playlist template(Manager manager) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio/playlist";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The id is the service class name, which comes back as PLAYLIST_ID in PLAYLIST_EXPANDED.
        expander.id = manager.type.getName();
        return expander.build();
    }

    private Intent expandIntent(Manager manager, String filename) {
        // The four array ids go in the order files, titles, descriptions, types, which matches the
        // order of each Manager's list.
        return new Intent(manager.prefix + "action.EXPAND", null, app, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", manager.list[0])
                .putExtra(EXTRA + "TITLES_RES_ID", manager.list[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.list[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.list[3])
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Manager manager, String filename, long maxAge) {
        // MAX_AGE_MILLISECS decides staleness: one day finds a new file FRESH, while 1 ms finds it
        // STALE.
        return new Intent(manager.prefix + "action.LOAD", null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void start(Manager manager) {
        String broadcast = manager.prefix + "broadcast.";
        // Registers for all five broadcasts before the service exists, so nothing sent during its
        // first command is missed; await reads them from received.
        received = AudioHost.broadcasts(app, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        manager.controller = Robolectric.buildService(manager.type).create();
    }

    private void send(Manager manager, Intent intent) {
        // Each send uses the next start id, beginning at 1, so the service sees a fresh id for
        // every command.
        manager.controller.withIntent(intent).startCommand(0, ++manager.startId);
    }

    /** Waits for the broadcast, which the manager's worker thread sends through the main looper. */
    private Intent await(Manager manager, String broadcast) throws InterruptedException {
        String action = manager.prefix + "broadcast." + broadcast;
        // Up to 1000 rounds of idling plus a 10 ms sleep give the worker thread at least about ten
        // seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The matched intent is removed, so a second await of the same action waits
                    // for a new broadcast, as with PLAYLIST_EXPANDED after reloading. Returning at
                    // once avoids iterating the changed list.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(manager.type.getSimpleName() + " sent no " + broadcast + ", but " + received);
    }

    private String status(Manager manager) {
        // The preferences name is the prefix without its trailing dot, ending in
        // Audio509947.PlaylistManager for that manager.
        return app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    private static List<String> details(Playlist playlist) {
        List<String> details = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Joining title, description and type per row lets one equality compare the loaded
            // list with the expanded one on all three.
            details.add(item.title + " " + item.description + " " + item.type);
        }
        return details;
    }
}
