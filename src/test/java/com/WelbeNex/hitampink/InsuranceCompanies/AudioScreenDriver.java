/*
 * A base class that each screen test extends with its activity type and its expected row count.
 * Every step acts on the screen and then calls host.until, so started services, looper messages
 * and background work settle before the next step. open() builds the activity and waits for its
 * rows. tap, click, menu, choose and confirm play the user's input. The scenario methods combine
 * these with the host's broadcast and proxy helpers and with Robolectric shadows for metadata,
 * dialogs, toasts and permissions. controller and screen are replaced whenever a scenario reopens
 * or recreates the activity, so the helpers always read the current instance.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * Drives an audio screen as a user does, for the tests of the four audio screens: each test class
 * names its screen and how many rows its list shows once it is open. The host plays the system's
 * part and the stand-in server serves the remote content.
 */
public abstract class AudioScreenDriver<T extends Activity> {
    private final Class<T> type;
    /**
     * open() waits for exactly this many laid-out row views before it returns.
     */
    private final int rows;

    AudioHost host;
    ActivityController<T> controller;
    T screen;

    AudioScreenDriver(Class<T> type, int rows) {
        this.type = type;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        // The server is started before the host, so the screen's first network request already
        // finds it.
        StubServer.start();
        host = new AudioHost();
    }

    void open() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // screen is showing when the wait begins.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        // The wait needs both an adapter and exactly the given number of child views, because the
        // list may still be loading after setup() returns.
        host.until(() -> recycler().getAdapter() != null && recycler().getChildCount() == rows);
    }

    AudioService player() {
        // Returns the same instance on every call, because the host keeps one controller per
        // service class.
        return host.service(AudioService.class);
    }

    void tap(int position) {
        row(position).performClick();
        // A tap counts as done only once the player is playing.
        host.until(() -> player().isPlaying());
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // With a condition that always holds, this is a single pass: started intents are delivered
        // and the main looper is idled, with no waiting.
        host.until(() -> true);
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.until(() -> true);
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    void choose(int position, int title) {
        // Filling a menu builder from the row runs the screen's context-menu creation just as a
        // long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their visible title, so the caller needs only the string
            // resource.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.until(() -> true);
                return;
            }
        }
        throw new AssertionError("The row's menu has no " + screen.getString(title));
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> true);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or closed dialog gives an empty string instead of an error, so until() can
        // poll this before the dialog appears.
        View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // A row that has not been laid out has no holder, and this call then throws.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    String cacheState(int position) {
        TextView state = (TextView) row(position).findViewById(R.id.cache_state);
        // A hidden state counts as none, so rows that are not queued, or were cancelled, read as
        // empty.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Counts the adapter's items but reads each one through row(), so every item must be laid
        // out.
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(rowText(i, R.id.title));
        }
        return titles;
    }

    /**
     * Track info of the bundled track in the first row shows the tags its file holds: the artist,
     * the year and the album, or no album line when the file has none.
     */
    void bundledTrackInfoShowsItsTags(String asset, String title, String album) throws IOException {
        // The tags go under the same source name that the app's own open of the asset produces, so
        // its metadata query finds them.
        DataSource source = taggedWithTheArtist(asset);
        if (album != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        choose(0, R.string.audio_context_menu_track_info);
        // The artist appearing shows that the query has finished; the other fields are then read
        // once.
        host.until(() -> infoText(R.id.artist_text).equals("The Agents"));
        assertEquals(title, infoText(R.id.title_text));
        assertEquals("2024", infoText(R.id.year_text));
        if (album != null) {
            assertEquals(album, infoText(R.id.album_text));
        } else {
            // Without an album tag the album line is hidden rather than shown empty.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        }
    }

    /**
     * Track info of the bundled track in the first row goes on when the screen is recreated while
     * it waits, before the manager has handed the list back: the query is held until then.
     */
    void bundledTrackInfoGoesOnAcrossARecreate(String asset) throws IOException {
        taggedWithTheArtist(asset);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued in the list instead of running, so the query is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(0, R.string.audio_context_menu_track_info);
        // recreate gives a new activity, so screen is refreshed for the reads that follow.
        controller.recreate();
        screen = controller.get();
        // The system shows the saved waiting dialog (3) again, which Robolectric leaves out.
        screen.showDialog(3);
        // The pool executor is restored before the held tasks run, so any tasks they start run
        // normally too.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Both the dialog's artist and the rows are checked, because the recreated screen must
        // reload its list as well.
        host.until(() -> infoText(R.id.artist_text).equals("The Agents") && recycler().getChildCount() == rows);
    }

    /** Gives the bundled track the artist tag "The Agents" and returns its source for more tags. */
    private DataSource taggedWithTheArtist(String asset) throws IOException {
        AssetFileDescriptor file = host.app.getAssets().openFd(asset);
        // The start offset within the package is what the host turns into the source name, which
        // makes this source equal to the one the app builds.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Agents");
        return source;
    }

    /** Track info of the live stream's row shows the status its server's page gives, and no tags. */
    void liveStreamInfoShowsItsStatus(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        // The status text is awaited by its start, and the listener counts are then checked within
        // that same text.
        host.until(() -> infoText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("Insurance Radio\n\nInsurance Radio - Claims questions answered", infoText(R.id.title_text));
        // A stream has no file tags, so its artist line stays hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    /** Pause and Play, Next to the second row and Prev back, a seek, and Stop from the menu. */
    void pauseStopPrevNextAndSeek(String first, String second) {
        open();
        tap(0);
        click(R.id.pause);
        // Waits both for the player to pause and for the screen to bring back its Play button.
        host.until(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        host.until(() -> player().isPlaying() && player().getCurrentItem().title.equals(first)
                && text(R.id.track_title).equals(first));

        click(R.id.next);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(second));
        click(R.id.prev);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(first));

        // The listener is called as a user drag to 3000 ms. The label updates at once (3000 ms
        // shows as 0:03), but the player reaches that position only after until.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        // Integer division lets any position from 3000 to 3999 ms pass.
        host.until(() -> player().getPosition() / 1000 == 3);

        menu(R.id.stop);
        // After Stop, the time label must also go back to 0:00.
        host.until(() -> player().isStopped() && text(R.id.time_current).equals("0:00"));
    }

    /**
     * Shuffle and repeat from the buttons and the menu: Next follows the shuffled order, which the
     * rows show, and both modes are kept when the screen is opened again.
     */
    void shuffleAndRepeatChangeThePlayOrderAndAreKeptAcrossStarts() {
        Playlist list = shuffleFromTheButton();
        click(R.id.indicator_repeat);
        // One press of the repeat button gives ONE_TRACK, and the menu then sets ALL_TRACKS
        // directly.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Next follows the shuffled list, and past its last track starts over; the rows show its order.
        String next = list.getItem((list.getCurrentIndex() + 1) % list.size()).title;
        // The expected title is taken before the click. For example, with four tracks at index 3,
        // (3 + 1) % 4 picks index 0.
        click(R.id.next);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(next));
        assertEquals(titles(list), rowTitles());

        // Turning shuffle off and on again from the menu runs both handlers before the screen is
        // closed.
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        // The full teardown makes the next open a new activity, which must read back the kept
        // modes.
        controller.pause().stop().destroy();
        open();
        // The screen's playlist field is read by name.
        Playlist reopened = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reopened.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reopened.repeatMode);
    }

    /** Plays the first row and turns Shuffle on: the rows show the shuffled order at once, and a tap plays the track its row shows. */
    Playlist shuffleFromTheButton() {
        open();
        tap(0);
        // The list object is kept because later shuffles change it in place, and titles(list)
        // reads it again each time.
        Playlist list = player().getPlaylist();
        List<String> before = rowTitles();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // A shuffle may keep the order; each Shuffle from the menu shuffles again.
        while (titles(list).equals(before)) {
            menu(R.id.shuffle_mode_on);
        }
        // The rows follow the new order without any reload.
        assertEquals(titles(list), rowTitles());
        String shown = rowText(1, R.id.title);
        // Row 1 must play the title that row shows, not the track that was at index 1 before the
        // shuffle.
        row(1).performClick();
        host.until(() -> player().isPlaying() && player().getCurrentItem().title.equals(shown));
        return list;
    }

    private static List<String> titles(Playlist list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getItem(i).title);
        }
        return titles;
    }

    /**
     * The list that holds the feed: the first open expands it, a row per episode, and saves it; a
     * second open within a day loads the saved list; Refresh expands it again with its spinner, and
     * keeps the rows when the feed answers 404.
     */
    void feedListIsExpandedSavedLoadedAndRefreshed(List<String> titles) throws IOException {
        // The action names are built from the screen class's simple name, so each screen listens
        // to its own manager.
        String broadcast = "com.WelbeNex.hitampink.InsuranceCompanies." + type.getSimpleName() + ".PlaylistManager.broadcast.";
        List<Intent> received = AudioHost.broadcasts(host.app, broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_LOADED", broadcast + "ERROR");
        open();
        // The first open has no saved list, so it must expand the feed and then save it.
        host.until(() -> sent(received, broadcast + "PLAYLIST_EXPANDED") && sent(received, broadcast + "PLAYLIST_SAVED"));
        assertEquals(titles, rowTitles());
        controller.pause().stop().destroy();
        // Cleared so that the next open's broadcasts are checked on their own.
        received.clear();
        open();
        // Checked without waiting, because open() has already waited for the rows to come from the
        // loaded list.
        assertTrue(sent(received, broadcast + "PLAYLIST_LOADED") && !sent(received, broadcast + "PLAYLIST_EXPANDED"));
        assertEquals(titles, rowTitles());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        received.clear();
        screen.onOptionsItemSelected(refresh);
        // While the expand runs, the refresh item's action view is expanded as the spinner, and it
        // collapses when the expand ends.
        assertTrue(refresh.isActionViewExpanded());
        host.until(() -> !refresh.isActionViewExpanded() && sent(received, broadcast + "PLAYLIST_EXPANDED") && sent(received, broadcast + "PLAYLIST_SAVED"));
        assertEquals(titles, rowTitles());

        // Port 0 gives a free port, and every request is answered 404 with no body (length -1).
        HttpServer notFound = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notFound.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notFound.start();
        received.clear();
        // With the proxy in place, the feed request reaches this server whatever host it names.
        throughProxy(notFound.getAddress().getPort(), () -> {
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.until(() -> !refresh.isActionViewExpanded() && sent(received, broadcast + "ERROR"));
        });
        // Stopped only after the proxy has been reset; a delay of 0 closes it at once.
        notFound.stop(0);
        // A 404 gives ERROR and no expand, and the saved rows stay as they were.
        assertFalse(sent(received, broadcast + "PLAYLIST_EXPANDED"));
        assertEquals(titles, rowTitles());
    }

    private static boolean sent(List<Intent> received, String action) {
        return received.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /** Sets the first row's track as the ringtone, through the steps of the system's permissions as the user allows them. */
    void setRingtoneThroughThePermissionSteps() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the app the right to change settings, so setting a ringtone has to
        // ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        confirm();
        // Confirming the dialog sends the user to the system's write-settings screen, which is
        // checked by its action.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows the app to change settings, then to write to storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK from settings moves the screen on to asking for storage, and the
        // shadow records that request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The step is done once the system's default ringtone URI is set.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    /** Asks for the live stream's info while its server can't be reached, then again once it can. */
    void failStreamAndAskNoMore(int row) throws IOException {
        // Nothing listens on the closed port, so the connection is refused and the info query
        // fails quickly.
        throughProxy(AudioHost.closedPort(), () -> {
            choose(row, R.string.audio_context_menu_track_info);
            host.until(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The stream's server answers now, but it is not asked: the title and description show at once.
        choose(row, R.string.audio_context_menu_track_info);
        // The title shows, and the status line stays hidden because no status was fetched.
        host.until(() -> infoText(R.id.title_text).equals("Insurance Radio"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A server that never answers keeps the row's download going until it is cancelled. */
    void queueFromASilentServerAndCancel(int row) throws IOException {
        // The socket is bound but never accepts, so a connection can open and then no byte ever
        // comes back. The try block closes it after the steps.
        try (ServerSocket silent = new ServerSocket(0)) {
            throughProxy(silent.getLocalPort(), () -> {
                choose(row, R.string.audio_context_menu_add_to_queue);
                // The row must show Downloading while the server stays silent, before the cancel
                // is chosen.
                host.until(() -> cacheState(row).equals("Downloading"));
                choose(row, R.string.audio_context_menu_cancel);
                host.until(() -> cacheState(row).isEmpty());
            });
        }
    }

    /** Runs the steps with every connection sent to a proxy on that port, then connects directly again. */
    private static void throughProxy(int port, Runnable steps) {
        // The previous selector is restored in finally, so a failing step never leaves later code
        // going through the proxy.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(AudioHost.proxy(port));
        try {
            steps.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }
}
