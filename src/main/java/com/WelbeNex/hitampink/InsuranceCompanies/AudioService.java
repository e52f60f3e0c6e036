/*
 * Runs one MediaPlayer for the audio screens and reports to them through LocalBroadcastManager.
 * Commands arrive as intents in onStartCommand, which picks a playlist: the one it holds, the one
 * a manager last loaded, or one it waits for. play then builds a fresh player, chooses an asset, a
 * saved cache file or the URL as its source, and prepares it asynchronously. Player callbacks
 * drive the rest: prepared starts playback, completion picks the next track by repeat mode, and an
 * error stops playback. Every state change is written into the held playlist's playerState as well
 * as broadcast, and the static loadedPlaylist is shared between the managers' threads and the
 * service.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the audio screens' playlists with a MediaPlayer: bundled tracks from the assets under the
 * list's folder, remote files from their saved copy in the shared cache or by URL, and streams by
 * URL. The screens bind it, hand it their list and send it the actions; it tells them how playback
 * goes through local broadcasts. The playlist managers hand it each playlist they load or expand,
 * on their worker threads.
 */
public class AudioService extends Service {

    /** The constant names are sent in STATE_CHANGED, where the screens read them back with valueOf. */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * These broadcasts all go out through broadcast(), so each one carries CATEGORY_DEFAULT.
     */
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PLAY naming a list the service lacks carries this prefix and the load PendingIntent below,
     * the two things awaitPlaylist needs to wait for the list.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The cache file all the audio screens share; the cache service registers its records under it. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /** The playlist a manager loaded last, which the service takes when it plays that list. */
    static volatile Playlist loadedPlaylist;

    /**
     * This runs on a manager's worker thread; the volatile write makes the list visible to the
     * main thread, which reads it in onStartCommand and in the load receiver.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the expanded list: it replaces a loaded copy of the list it expands. */
    static void onPlaylistExpanded(Playlist playlist) {
        // An expansion of some other list leaves loadedPlaylist as it is.
        if (playlist.isSamePlaylist(loadedPlaylist)) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * The track a PLAY starts when it names none, and the one a list that arrives while autoPlay
     * is on starts at. The screens set it to 0 when they hand the service a list.
     */
    int trackIndex;

    /**
     * The list being played; play, onTrackCompleted and the mode setters read and write its
     * current index, repeat mode and playerState.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item the player was set up with, kept so that a resume can check the list still holds
     * that track at the same index.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set only in play, and true when no saved copy was found and the remote URL is the source.
     */
    private boolean streaming;
    /** Set while a PLAY waits for its playlist manager to load the list it names. */
    private boolean autoPlay;
    /**
     * The one receiver waiting for a manager's load, kept so that a newer wait or onDestroy can
     * unregister it.
     */
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 when the PLAY names no index; play then falls back to trackIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // No id, or the id of the held list, plays from what is held; the id of the last
            // loaded list swaps that list in first; any other id waits for its manager.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index);
            } else if (loadedPlaylist != null && playlistId.equals(loadedPlaylist.id)) {
                setPlaylist(loadedPlaylist);
                play(index);
            } else {
                awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // The track is restarted only when the index moved, so a previous that leaves the list
            // where it is does not interrupt the current track.
            int before = playlist.getCurrentIndex();
            playlist.previous();
            if (playlist.getCurrentIndex() != before) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() != before) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not recreate a killed service to resume playback.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY from a finished download may name a list the service no longer holds: its manager
     * loads the list from its file, and once it says so the list is taken up and played.
     */
    private void awaitPlaylist(final String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // With no manager prefix or no load intent there is nothing to wait on, so the PLAY is
        // dropped and trackIndex and autoPlay keep their values.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }
        // The index goes into the field because the receiver runs later; a stored -1 is rejected
        // by play, which then starts at 0 unless trackIndex is changed before the list arrives.
        trackIndex = index;
        autoPlay = true;
        // Only the latest wait counts: an earlier receiver is removed, so a list loaded for an
        // older PLAY is not played by it.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first load broadcast, whichever list that
                // broadcast was for.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = loadedPlaylist;
                // A screen may clear autoPlay through setAutoPlay in the meantime, and the manager
                // may have loaded a different list; in either case the load is ignored.
                if (autoPlay && loaded != null && playlistId.equals(loaded.id)) {
                    setPlaylist(loaded);
                    play(trackIndex);
                }
            }
        };
        // CATEGORY_DEFAULT is added so the filter also matches broadcasts that carry that
        // category, as this service's own do.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, so a load that finishes quickly
        // is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is reported as an error, while the receiver stays
            // registered and autoPlay stays on.
            broadcastError(e.toString());
        }
    }

    /**
     * Resumes a paused track when it is asked for again; otherwise starts the track at the index,
     * or at trackIndex when the index names no track.
     */
    private void play(int index) {
        // A missing or empty list plays nothing and leaves the state and the player untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index the list rejects falls back to trackIndex, or to 0 when trackIndex is rejected
        // too.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(trackIndex) ? trackIndex : 0;
        }
        // A resume needs three things: the service is Paused, the index is the list's current one,
        // and isSameTrack still matches the player's item; otherwise, as after a list change under
        // a paused player, a new player is built.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is made, so only one MediaPlayer is ever
        // held.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only when prepareAsync has finished; until then the state stays
                // Preparing, and getPosition and getDuration return -1.
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion, which would move on to the next track.
                fail(getString(R.string.audio_error_playing, getNowPlayingText()));
                return true;
            }
        });
        // This must come before the now-playing broadcast: coming from Stopped, getCurrentItem
        // would otherwise return null and the text would be no_track.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                // Assets sit under the list's folder when it has one: folder "music" and uri
                // "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri as it is.
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // openFd works only for assets stored uncompressed; a compressed one throws an
                // IOException, which ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String cachedFile = getCachedFile(currentItem.uri);
                // A saved copy is played as a local file path; only when there is none does the
                // URL itself become the source.
                streaming = cachedFile == null;
                player.setDataSource(streaming ? currentItem.uri : cachedFile);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_playing, getNowPlayingText()));
        }
    }

    /** The saved copy of a remote file in the shared cache, or null when there is none. */
    private static String getCachedFile(String uri) {
        // The shared cache is found through AudioCacheService by its file name; no cache, no
        // record, a record not marked downloaded, or a file gone from disk all yield null.
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE_FILE);
        CacheItem item = cache == null ? null : cache.getItem(uri);
        return item != null && item.downloaded && new File(item.fileName).exists() ? item.fileName : null;
    }

    /**
     * ONE_TRACK plays the track again; otherwise the next one follows, and after the last one only
     * ALL_TRACKS starts over, at the first track. A shuffled list is played in its shuffled order.
     */
    private void onTrackCompleted() {
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (index < playlist.size() - 1 || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(index < playlist.size() - 1 ? index + 1 : 0);
        } else {
            stop();
        }
    }

    private void pause() {
        // A pause is applied only while Playing, so a pause during Preparing is ignored and the
        // track still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The screens' position is reset to 0, and stopSelf ends the started service; while screens
     * stay bound it is not destroyed and keeps its playlist.
     */
    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        stopSelf();
    }

    /**
     * Unlike stop, this keeps the service started and sends no position reset.
     */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is mirrored into the held list and broadcast by its enum name.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // An intent carrying CATEGORY_DEFAULT reaches only receivers whose filters list that
        // category.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        // The player and any waiting receiver are released here so that neither outlives the
        // service.
        release();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The list takes on the service's state; the track playing goes on until another is asked for. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Without this, a list handed in while a track plays would keep its old playerState.
            playlist.playerState = state;
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is being prepared, played or held paused. */
    boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** Whether the track comes over the network rather than from the assets or a saved copy. */
    boolean isStreaming() {
        return hasTrack() && streaming;
    }

    AudioItem getCurrentItem() {
        // Once Stopped, null is returned even though currentItem still holds the last item.
        return hasTrack() ? currentItem : null;
    }

    /** The track's title, or its uri when it has none; no_track when there is no track. */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as no title.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** In milliseconds; -1 while no track is prepared. */
    int getPosition() {
        // The player is asked only while Playing or Paused: during Preparing it is not ready, and
        // once Stopped it has been released and set to null.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is prepared or its length is not known, as for a stream. */
    int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek outside Playing or Paused is dropped, and no broadcast is sent.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no list held, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
