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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * The Audio509949 screen as a user drives it, one test a job: a bundled track, a live stream and a
 * remote file, with the services run by the host and the stand-in server answering for the stream
 * and the file. Its list holds no feed, so it is built at once and has no Refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio509949Test {
    private static final String INTRO = "Introduction";
    private static final String RADIO = "Insurance Radio";
    private static final int LIVE_ROW = 1;
    private static final int REMOTE_ROW = 2;

    private AudioHost host;
    private ActivityController<Audio509949> controller;
    private Audio509949 screen;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host = new AudioHost();
    }

    @Test
    public void listShowsTheTracks() {
        open();
        assertEquals(Arrays.asList(INTRO, RADIO, "After an accident"), rowTitles());
    }

    @Test
    public void tappedRowPlaysAndTitleTimesAndSeekBarFollow() {
        open();
        tap(0);
        assertEquals(INTRO, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AudioHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_state).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, seekBar().getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseStopPrevNextAndSeek() {
        open();
        tap(0);
        click(R.id.pause);
        host.until(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        host.until(() -> player().isPlaying() && player().getCurrentItem().title.equals(INTRO));

        click(R.id.next);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(RADIO));
        click(R.id.prev);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(INTRO));

        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        host.until(() -> player().getPosition() / 1000 == 3);

        menu(R.id.stop);
        host.until(() -> player().isStopped() && text(R.id.time_current).equals("0:00"));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndAreKept() {
        open();
        tap(0);
        Playlist list = player().getPlaylist();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Next follows the shuffled list, and past its last track starts over; the rows show its order.
        String next = list.getItem((list.getCurrentIndex() + 1) % list.size()).title;
        click(R.id.next);
        host.until(() -> player().isPlaying() && text(R.id.track_title).equals(next));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            order.add(list.getItem(i).title);
        }
        assertEquals(order, rowTitles());

        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        Playlist reopened = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reopened.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reopened.repeatMode);
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        tap(REMOTE_ROW);
        menu(R.id.share);
        assertEquals("Listening to After an accident http://localhost:8089/episodes/episode2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Introduction", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() throws IOException {
        open();
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio509949/intro.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Agents");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> infoText(R.id.artist_text).equals("The Agents"));
        assertEquals(INTRO, infoText(R.id.title_text));
        assertEquals("2024", infoText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        confirm();
        // The system prepares a dialog each time it is shown; Robolectric only when it creates it.
        screen.removeDialog(2);

        choose(LIVE_ROW, R.string.audio_context_menu_track_info);
        host.until(() -> infoText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(RADIO + "\n\nInsurance Radio - Claims questions answered", infoText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failingStreamIsReportedAndNotAskedAgain() throws IOException {
        open();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(proxy(closed));
        try {
            choose(LIVE_ROW, R.string.audio_context_menu_track_info);
            host.until(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The stream's server answers now, but it is not asked: the title and description show at once.
        choose(LIVE_ROW, R.string.audio_context_menu_track_info);
        host.until(() -> infoText(R.id.title_text).equals(RADIO));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live talk about cover and claims.", infoText(R.id.description_text));
    }

    @Test
    public void ringtoneIsSetAfterThePermissionSteps() {
        open();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows the app to change settings, then to write to storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void downloadCachesTheRemoteTrackAndRestartDeleteAndCancelUndoIt() throws Exception {
        open();
        choose(REMOTE_ROW, R.string.audio_context_menu_download);
        host.until(() -> player().isPlaying() && cacheState(REMOTE_ROW).equals("Saved"));
        String uri = player().getCurrentItem().uri;
        File saved = new File(host.service(AudioCacheService.class).getFilePath(uri));
        assertTrue(saved.exists());
        assertFalse(player().isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(REMOTE_ROW, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition() / 1000);

        choose(REMOTE_ROW, R.string.audio_context_menu_delete);
        host.until(() -> cacheState(REMOTE_ROW).isEmpty());
        assertFalse(saved.exists());

        // A server that never answers keeps the next download going until it is cancelled.
        ProxySelector direct = ProxySelector.getDefault();
        try (ServerSocket silent = new ServerSocket(0)) {
            ProxySelector.setDefault(proxy(silent.getLocalPort()));
            choose(REMOTE_ROW, R.string.audio_context_menu_add_to_queue);
            host.until(() -> cacheState(REMOTE_ROW).equals("Downloading"));
            choose(REMOTE_ROW, R.string.audio_context_menu_cancel);
            host.until(() -> cacheState(REMOTE_ROW).isEmpty());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    private static ProxySelector proxy(int port) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio509949.class).setup();
        screen = controller.get();
        host.until(() -> recycler().getAdapter() != null && recycler().getChildCount() == 3);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void tap(int position) {
        row(position).performClick();
        host.until(() -> player().isPlaying());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.until(() -> true);
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.until(() -> true);
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.until(() -> true);
                return;
            }
        }
        throw new AssertionError("The row's menu has no " + screen.getString(title));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> true);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String cacheState(int position) {
        TextView state = (TextView) row(position).findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
