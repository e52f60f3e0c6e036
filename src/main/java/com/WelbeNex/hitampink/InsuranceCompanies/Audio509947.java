/*
 * Runs a screen that lists the tracks of one playlist and controls two bound services: a playback
 * service and an audio cache service. It reaches them through start intents, direct calls on the
 * bound objects and local broadcasts. The playlist is either built at once from resource arrays
 * or, when those arrays call for expansion, loaded, expanded and saved by
 * Audio509947_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop saves the list, unbinds
 * and unregisters. Each row's context menu offers playback, download, cache, share, track info and
 * system sound commands, the last gated by the write settings and storage permissions.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player bar and as the row click and row context menu listener
 * for AudioListAdapter, so all three kinds of input arrive in this one class and act on the same
 * playlist and service fields.
 */
public class Audio509947 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    // saved state and preference keys
    private static final String PLAYER_STATE = "playerState";
    /**
     * Written together with PLAYER_STATE and LIST_INDEX by savePlaybackState into the activity's
     * own preferences from getPreferences, a different store from the PREFS_NAME file that holds
     * the shuffle and repeat modes.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * The instance state keys from here on restore the track info dialog after recreation: whether
     * it was open, the item whose query was pending, the text of each section and its scroll
     * offset.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key under which lastBadUrl is saved; onCreate reads it back, so a stream uri already
     * held there is still skipped by isNewStreamUrl after recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Restored in onCreate; when the manager is still busy on a recreated screen, the saved value
     * is kept rather than recomputed from the resource arrays.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds progressPending, so a refresh spinner requested before the options menu existed is
     * still shown once the recreated screen builds its menu.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Holds needRefresh, which decides in onCreateOptionsMenu whether the refresh item stays in
     * the menu.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Saved only while the info dialog is showing, and read back with a default of 0, so in every
     * other case the dialog reopens at the top.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the text last passed to setTrackTitle; onCreate puts it back into the title view, so
     * the bar keeps its text before the service reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Name of the shared preferences file opened by getPrefs; within this class it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String PREFS_NAME = "com.WelbeNex.hitampink.InsuranceCompanies.AudioActivity";
    /**
     * Stores the shuffle mode as its enum name, e.g. "SHUFFLE". getShuffleMode turns it back with
     * valueOf, so renaming a constant would make stored values fail to parse.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Int extra of the starting intent naming the row to play once the playlist and the service
     * are both ready.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    // audio service actions, broadcasts and extras
    private static final String ACTION_AUDIO_START = "com.WelbeNex.hitampink.InsuranceCompanies.audio.action.START";
    /**
     * Action of the play intent that the download command wraps in a PendingIntent; the other
     * playback commands take their action strings from the bound service instead.
     */
    private static final String ACTION_AUDIO_PLAY = "com.WelbeNex.hitampink.InsuranceCompanies.audio.action.PLAY";
    /**
     * Local broadcasts from the playback service; AudioServiceReceiver listens for these five
     * actions between onStart and onStop.
     */
    private static final String STATE_CHANGED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR";
    /**
     * Index of the row to play within the playlist handed to the service.
     */
    private static final String EXTRA_TRACK_INDEX = "com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX";
    /**
     * Each intent in this class that sets this extra sets it to 0, regardless of the playerType
     * field read in onStart.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.TITLE";
    /**
     * Holds a PendingIntent asking the playlist manager to load the saved playlist file; it
     * travels inside the deferred play intent of the download command.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries the track uri to the cache service when it is reached by a start intent rather than
     * by a direct call on the bound object.
     */
    private static final String EXTRA_FROM_URI = "com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.WelbeNex.hitampink.InsuranceCompanies.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.WelbeNex.hitampink.InsuranceCompanies.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE";

    // audio cache service actions
    private static final String CACHE_DOWNLOAD_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD";
    /**
     * Cache actions go out through startService only while audioCacheService is not bound; while
     * it is bound, the matching method is called on it directly.
     */
    private static final String CACHE_DELETE_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DELETE";

    // ringtone service actions and extras
    private static final String RINGTONE_SET_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneReceiver listens for this action and RINGTONE_SET_ACTION as the reply to a
     * request started by setAsSound.
     */
    private static final String RINGTONE_ERROR_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR";
    /**
     * Extras of the SetRingtoneService start intent: the parcelable AudioItem, the playlist folder
     * and a RingtoneManager type constant.
     */
    private static final String RINGTONE_AUDIO_ITEM_KEY = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER_KEY = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_KEY = "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_TYPE";

    // playlist manager actions, broadcasts and extras
    private static final String PLAYLIST_LOAD_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.action.LOAD";
    /**
     * LOAD is sent with PLAYLIST_FILENAME and a max age. SAVE goes with the list handed over
     * through setCurrentPlaylist. EXPAND is given the ids of the four resource arrays.
     */
    private static final String PLAYLIST_SAVE_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.action.EXPAND";
    /**
     * Replies from the manager, handled by PlaylistManagerReceiver; after LOADED and EXPANDED the
     * list is read from Audio509947_PlaylistManager.getCurrentPlaylist.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; loadPlaylist is called with either PLAYLIST_AUTO_EXPAND_TIME or 0.
     */
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist sets this to true; unlike the LOADED branch, the EXPANDED branch of
     * PlaylistManagerReceiver does not start a save itself.
     */
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of a PlaylistStatus constant carried by error broadcasts and parsed back with valueOf.
     */
    private static final String PLAYLIST_EXTRA_STATUS = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS";
    /**
     * One file name is shared by load, save, expand and the load PendingIntent, so all of them act
     * on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio509947_playlist.json";
    /**
     * Given as the name to each PlaylistExpander, both in the direct build in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio509947/playlist_950719_714959_509947";

    /**
     * Each of these codes serves twice: as the request code given to requestPermissions and as the
     * switch key for the sound type, so onRequestPermissionsResult maps 1 back to
     * RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int REQUEST_SAVE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_SAVE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write settings screen, checked in onActivityResult; it is kept
     * apart from the storage codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These values serve as context menu group ids, not item ids. The sound
     * entries share the same numbering as the REQUEST_SAVE_STORAGE codes, but the two sets are
     * never compared with each other.
     */
    private static final int IDC_RINGTONE = 1;
    private static final int IDC_NOTIFICATION_TONE = 2;
    private static final int IDC_ALARM_TONE = 3;
    private static final int IDC_SHARE = 4;
    private static final int IDC_TRACK_INFO = 6;
    private static final int IDC_RESTART = 18;
    private static final int IDC_DELETE = 19;
    /**
     * IDC_START shares the IDC_PLAY branch in onContextItemSelected.
     */
    private static final int IDC_START = 14;
    private static final int IDC_PLAY = 15;
    private static final int IDC_PAUSE = 16;
    private static final int IDC_STOP = 17;
    private static final int IDC_DOWNLOAD = 11;
    private static final int IDC_ADD_TO_QUEUE = 12;
    private static final int IDC_CANCEL = 13;
    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog
     * refills it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts the track info query, because onPrepareDialog launches
     * the background task for trackInfoItem.
     */
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
    /**
     * One day in milliseconds. A saved playlist older than this is
     * not reused as is.
     */
    private static final long PLAYLIST_AUTO_EXPAND_TIME = DateUtils.DAY_IN_MILLIS;
    /**
     * Returns "audio_event": "Audio" lowercased to "audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Static, so a single instance serves every Audio509947 created in the process.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeEnabled(this, "material");
    }
    /**
     * Last text put into the track title view; comparing it with R.string.no_track tells whether a
     * real title is already shown.
     */
    private String statusText;
    /**
     * True when the track type and file arrays call for the playlist manager; onStop and onRestart
     * deal with the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks to play row 0 once both the playlist and the service are ready. onCreate sets it to
     * false, and each place that acts on it resets it afterwards.
     */
    private boolean autoPlayFirst;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy. It stays null
     * until the binding connects, so callers check it or go through isPlayingThisPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound cache service, set by cacheConnection and cleared in onStop; while it is null, cache
     * commands are sent as start intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true when the platform asks for a non-configuration instance, and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The list shown by the adapter; after onServiceConnected adopts the service's equivalent
     * list, this field and the service hold the same object.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate asks AdSlotProvider for it; it is used to produce the fallback share
     * title.
     */
    int defaultTitleId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheLoader;
    /**
     * Background reconciliation started when the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * refreshPlaybackUi looks this up again on each call, and onStop sets it to null, so a view
     * from before a stop is not reused.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item, kept only while needRefresh is true; null means the spinner has
     * nowhere to show yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress ran before the menu existed; onCreateOptionsMenu then expands
     * the refresh item.
     */
    private boolean progressPending;
    /**
     * True when the playlist can be expanded; it keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    private int toolbarColor;
    /**
     * The sound request and row waiting for a permission answer; -1 in both means nothing is
     * waiting. Each refusal, cancel or completed request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button and by
     * cancelling, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the shown toast instead of
     * queuing a second one.
     */
    private Toast toast = null;

    /**
     * Starting tints; applyToolbarColors replaces them at the end of onCreate and again when
     * onToolbarSwatchReady supplies swatch colours.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * serviceBound turns true in onServiceConnected, and bindRequested marks a bindService call
     * already made; together they keep onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the sound and share commands. Each is checked when the context menu is built
     * and again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is forced into the toolbar or removed from the options
     * menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1; // from the starting intent

    /**
     * Receives the playback service once it is bound. Besides storing it, this catches up on
     * autoplay requests that arrived before the service was available.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // If serviceRef.get() returns null, audioService stays null and refreshPlaybackUi
            // below resets the controls to idle.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync below, so it compares the service's list with this
            // screen's playlist as they are at connect time.
            refreshPlaybackUi();
            // A paused track from this playlist makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's list, with
                // trackIndex 0 and autoplay off; playback is then started only by the autoplay
                // checks below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // play service has no playlist or an empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // lists are equivalent, so use the service's playlist
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted object, so the rows reflect the list
                    // the service works on.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // if a track has been selected, then play it after connecting to the media player
                if (autoPlayTrack >= 0) {
                    // A track named by the starting intent comes before autoPlayFirst. Both are
                    // cleared, so a later reconnect does not play again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons come from the stored modes, not from the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache file is set and merged before the sync task starts, so the task reads the cache as
     * both calls leave it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio509947_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread through this
            // reference.
            cacheTask.activity = Audio509947.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheLoader = null;
        }
    };


    // handler to post work to the thread running this activity
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the elapsed time text between visible and invisible; stopBlinking stops
     * the timer and makes the text visible again, so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and re-posts itself on the seek bar every 1000 ms while the
     * service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 is shown as "0:00" rather than being formatted.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // queue up the next update
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets, then
     * the uri for web items, all wrapped in R.string.listening_to. Without a title, the uri alone
     * is used; a null item passes an empty argument to the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only if at least one of the three parts is present, so a bare
                // title gets no empty "()". For example, title "Song", album "A", no artist and
                // year "1999" give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        // Without an album the artist leads, e.g. "Song (Artist, 1999)"; with only
                        // a year the bracket holds the year alone.
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Web items get their uri after the text, separated by a single space.
                if (item.isWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The format resource receives the built text as its argument, even when that text is
        // empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other row is
     * played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if ((position < 0)) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its command as the group id and the row position as the item id.
     * onContextItemSelected reads them back in that layout, so both methods must keep it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only when the row has an item, since the query needs its
                // uri and type.
                menu.add(IDC_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add additional menu items only if the specific menu command is enabled
            if (ringtoneEnabled && hasPhoneCapability()) {
                menu.add(IDC_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(IDC_NOTIFICATION_TONE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(IDC_ALARM_TONE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(IDC_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The playback and download commands are offered only where they apply to the row.
                boolean playingRow = isPlayingThisPlaylist() && playlist.isCurrent(position) && audioService.hasTrack();
                // With no cache service, CacheItem.empty() is read, so the download, cancel and
                // delete entries follow what that empty item reports.
                CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                boolean downloading = cached.state == CacheItem.DownloadState.QUEUED
                        || cached.state == CacheItem.DownloadState.DOWNLOADING;
                // Play is offered for every other row and for this row while paused or stopped;
                // pause replaces it only while this row is playing.
                if (!playingRow || !audioService.isPlaying()) {
                    menu.add(IDC_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                else {
                    menu.add(IDC_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (playingRow) {
                    menu.add(IDC_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart appears for the playing row, or for any row whose saved progress is
                // above 0.
                if (playingRow || cached.progress > 0) {
                    menu.add(IDC_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
                // Download and add to queue are offered together, only for downloadable items that
                // are neither downloaded nor queued nor downloading.
                if (item.isDownloadable() && !cached.downloaded && !downloading) {
                    menu.add(IDC_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(IDC_ADD_TO_QUEUE, position, 0, R.string.audio_context_menu_add_to_queue);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(IDC_CANCEL, position, 0, R.string.audio_context_menu_cancel);
                }
                if (cached.downloaded) {
                    menu.add(IDC_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the user returns from the system write settings screen, the sound request saved by
     * requestWriteSettingsPermission is resumed if access is now granted, and dropped otherwise.
     * The decision rests on canWriteSettings, not on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cancel in between would have reset
                    // them to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play, pause and stop go to the bound service as start intents built
     * from the service's own action strings. Previous and next either drive the service or only
     * move this screen's current row.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Without a bound service the play button does nothing.
            if (audioService != null) {
                // since this is our player, our playlist is now the active playlist
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current row is played, or row 0 without a playlist, so a row
                // chosen with previous and next while idle is the one that starts.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this list, the service moves the track. Otherwise only
            // the local current index moves and the rows are redrawn, and a later play starts from
            // there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between the two modes and shows the matching message as a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes an entry built by onCreateItemContextMenu: the item id is the row and the group id
     * is the command. Commands look the row up again in the current playlist, so a list replaced
     * while the menu was open is read as it is now.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int trackIndex = menuItem.getItemId();
        // An item id of -1 does not come from a row entry, so the item goes to the superclass
        // unchanged.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case IDC_TRACK_INFO: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Stored before the dialog is shown, because onPrepareDialog reads
                        // trackInfoItem and closes the waiting dialog at once if it is null.
                        trackInfoItem = item;
                        // the info is queried when the waiting dialog is prepared
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            }
            case IDC_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write settings access comes first. Without it, the request and row are kept,
                    // the user is sent to the settings screen, and onActivityResult continues from
                    // there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_STORAGE_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case IDC_NOTIFICATION_TONE: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_STORAGE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case IDC_ALARM_TONE: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_STORAGE_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_STORAGE_ALARM, trackIndex);
                    }
                }
                break;
            }
            case IDC_START:
            case IDC_PLAY: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case IDC_PAUSE: {
                // Pause, stop and restart act on the service only when this screen's list is the
                // service's list and the chosen row is its current track.
                if ((audioService != null) && (playlist != null)) {
                    // if the playlist is playing from the audio service, and it is playable
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case IDC_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    // if the playlist is playing from the audio service, and it is playable
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case IDC_CANCEL: {
                if ((playlist != null) && (audioCacheService != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case IDC_DELETE: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String uriString = item.uri;
                        // A bound cache service deletes the file directly and the break leaves the
                        // switch; otherwise the delete goes to the service as a start intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(uriString);
                            break;
                        }
                        Intent intent = new Intent(CACHE_DELETE_ACTION,
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, uriString);
                        startService(intent);
                    }
                }
                break;
            }
            case IDC_ADD_TO_QUEUE: {
                if ((playlist != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Live streams are excluded even when isDownloadable reports true.
                        boolean valid = item.isDownloadable() && !item.type.isLiveStream();
                        if (valid) {
                            String uriString = item.uri;
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(uriString);
                            }
                            else {
                                Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, uriString);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case IDC_DOWNLOAD: {
                if ((playlist != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean valid = item.isDownloadable() && !item.type.isLiveStream();
                        if (valid) {
                            // A fresh request code per download keeps each PendingIntent separate.
                            // With flags 0, the same code and an equal intent, the platform would
                            // return the existing PendingIntent with its old extras.
                            int requestCode = IdGenerator.next();
                            String name = item.title;
                            // This play intent is not sent now: it is wrapped in a PendingIntent
                            // and handed to the cache service together with the download request.
                            Intent intent = new Intent(ACTION_AUDIO_PLAY,
                                    null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio509947_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, name);
                            }
                            // A second PendingIntent, asking the playlist manager to load the
                            // saved playlist, travels as an extra of the play intent.
                            Intent loadIntent = Audio509947_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            // If no PendingIntent is returned, the user gets a toast and no
                            // download is started.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
                                        show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a start intent with EXTRA_AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case IDC_RESTART: {
                boolean updated = false;
                if ((audioService != null) && (playlist != null)) {
                    // if the playlist is playing from the audio service, and it is playable
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // The playing track jumps to position 0, and its saved resume point in the
                        // cache is reset too, so both agree.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            // this is not the current item from the audio service
                            // so just update the saved resume position
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    // The rows are redrawn only when something was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case IDC_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The text comes from buildNowPlayingText; the default title is used
                            // only if that text comes back empty.
                            String title = buildNowPlayingText(item);
                            if (title.length() == 0) {
                                String defaultTitle = AdSlotProvider.getDefaultTitle(this, defaultTitleId);
                                title = getString(R.string.listening_to, defaultTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen, restores the track info and refresh state, and reads the autoplay row
     * from the starting intent on a fresh start. It then either builds the playlist at once or
     * hands it to the playlist manager, or waits for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field of the same name. Together with hasGettingTrackInfo, it
        // records whether the track info dialog was open or pending before recreation, which
        // chooses the load age below.
        boolean showingTrackInfo = false;
        boolean hasGettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        // Local broadcasts go through this manager; onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509947_activity_title);

        // The control bar is inflated from music_controls; with NO_ID as the inflated id, the
        // inflated root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }
        // The buttons are looked up only if not cached yet; updatePlayButtons looks them up the
        // same way later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used here without a null check, and playTrack and the receivers rely on
        // it later, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the default title id has not been looked up yet.
        if (defaultTitleId == -1) {
           defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
        }

        // Restores the track info dialog state, the title text and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A non-null item means a track info query was still running when the screen went
            // away.
            hasGettingTrackInfo = (trackInfoItem != null);

            // get the track as it was
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null) {
                // The title bar shows the saved text until the service connects and
                // refreshPlaybackUi replaces it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the starting intent named no track to autoplay. A recreated screen does not
            // read it again, so the track is not restarted.
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the playlist is prepared here. When it is busy, the screen
        // only restores its flags and waits for the manager's broadcast, leaving playlist null
        // until then.
        if (!Audio509947_PlaylistManager.isLoadingOrExpanding(this)) {

            boolean expandable = Playlist.isExpandable(this, R.array.Audio509947_track_types,
                    R.array.Audio509947_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefresh = true;
                // If the track info dialog was open or pending, the load asks for a max age of 0
                // instead of one day.
                long maxAgeMillis = (showingTrackInfo || hasGettingTrackInfo) ? 0 : PLAYLIST_AUTO_EXPAND_TIME;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored modes, so it is ready before any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                expander = expander.withResources(this, R.array.Audio509947_track_files,
                        R.array.Audio509947_track_titles, R.array.Audio509947_track_descriptions,
                        R.array.Audio509947_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives, so
                // lists from both paths carry one id.
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509947_track_types,
                        R.array.Audio509947_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or marks it pending if the menu is
            // not built yet.
            if(Audio509947_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // want the volume to change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * The platform keeps each managed dialog built here, and later shows only call
     * onPrepareDialog, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int button) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // reopened after recreation and its scroll offset is no longer
                                // saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // cancelling the dialog interrupts the track info query
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Only a running query is cancelled; removeDialog discards the dialog, so
                        // the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The menu is inflated fresh each time, and the share and refresh entries are kept or removed
     * according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only while needRefresh is set; a spinner requested
        // earlier is shown now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    /**
     * Cancels a running query and drops the service reference and the blinker. The service
     * bindings themselves are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Any case that leaves eventHandled false, including both shuffle entries, also passes the
     * item to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean eventHandled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                eventHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and playback state are saved before the expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // With a track in the service, its now playing text is used unless it equals the
                // no_track text. A web item's uri follows after a space, and the uri stands alone
                // when there is no text.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        boolean showUri = item.isWebUri();
                        if (showUri) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += item.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the playlist's current row is described, if there
                    // is one.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Any empty result falls back to the default title wrapped in listening_to.
                if (title.length() == 0) {
                    String defaultTitle = AdSlotProvider.getDefaultTitle(this, defaultTitleId);
                    title = getString(R.string.listening_to, defaultTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                eventHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The repeat entries apply only when a playlist exists; otherwise they go on to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (!eventHandled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog and when the platform restores a managed dialog after recreation.
     * For the info dialog it fills the fields. For the waiting dialog it starts the query, so a
     * restored waiting dialog queries again from the saved trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled if the dialog is not meant to show or its view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the no-title text instead.
                String title = getString(R.string.track_has_no_title);
                if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                }
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: heading, line and text are shown only for a
            // non-empty value and are all hidden otherwise, so text left from an earlier track is
            // not visible.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                // this will display "Description" as a heading followed by a horizontal line
                // and the descriptionText
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });

                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_WAITING_FOR_TRACK_INFO) {
            // Copied to a final local, so the posted runnables below can still use the item after
            // trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item there is nothing to query; the removal is posted, so it runs after
                // this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // now try to get info about this audio if it is available
            if (item.type.isLiveStream()) {
                // A uri equal to lastBadUrl is not fetched again. Empty info is shown instead.
                if (isNewStreamUrl(item.uri)) {
                    // The fetch reports to Audio509947ShoutcastListener, and the task is stored so
                    // that cancelling the waiting dialog can stop it.
                    trackInfoItem = item;
                    HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio509947ShoutcastListener(this, item));
                    trackInfoTask = htmlTask;
                    htmlTask.execute(item.uri);
                }
                else {
                    // A uri already in lastBadUrl is not fetched; Audio509947UpdateTask is posted
                    // for the item instead.
                    handler.post(new Audio509947UpdateTask(this, item));
                }
            }
            else {
                trackInfoItem = item;
                TrackInfoCallback listener = new Audio509947TrackInfoCallback(this, item);
                // Local items are read from the app's assets. The playlist folder goes in front of
                // the uri, so folder "audio" and uri "a.mp3" open "audio/a.mp3". A recreated screen
                // whose list is still loading takes the folder from the manager's list.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    AssetManager assets = getAssets();
                    try {
                        String assetPath = item.uri;
                        Playlist source = playlist != null ? playlist : Audio509947_PlaylistManager.getCurrentPlaylist();
                        String baseFolder = source != null ? source.folder : null;
                        if (baseFolder != null && !"".equals(baseFolder)) {
                            assetPath = baseFolder + "/" + assetPath;
                        }
                        // openFd throws IOException for an asset it cannot open, which ends the
                        // request and shows a toast naming the item.
                        AssetFileDescriptor afd = assets.openFd(assetPath);
                        assetTask.execute(afd);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                    // For example, title "Intro" and uri "a.mp3" give "Intro
                                    // (a.mp3)" as the argument of track_has_no_information.
                                    final String msg = item.title + " (" + item.uri + ")";
                                    final String detailedMsg = getString(R.string.track_has_no_information, msg);
                                    Toast.makeText(Audio509947.this, detailedMsg, Toast.LENGTH_LONG).
                                            show();
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    // Any other non-live item has its metadata read from its uri by
                    // StreamMetadataTask.
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                menuItem = shuffleSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code tells which sound was asked for; a granted first result applies it to
     * pendingTrackIndex. The pending pair is cleared afterwards in every case, including denial
     * and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_STORAGE_RINGTONE: {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as denied.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SAVE_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SAVE_STORAGE_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from stopped, the manager's last status decides the next step: an
     * expanded list is expanded again, and a saved one is reloaded with the one day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio509947_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_AUTO_EXPAND_TIME);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The scroll offset is read from the live scroll view
     * and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending query's item is saved; if it is absent, onCreate treats the query as
        // over.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start cycle, registers the three local receivers, and then
     * brings the controls in line with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            // bind the service
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);

            // The bind intent carries the START action and player type 0; binding alone does not
            // pass the intent to the service's onStartCommand.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same flags, so onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register receivers here
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // synchronize this activity with the state of the audio service
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is handed to the manager for saving on each stop, unless the manager
        // is already saving or expanding.
        if (playlistExpandable && !Audio509947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the task's onPostExecute skip its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is released too. bindRequested is reset
        // together with serviceBound, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            audioCacheService = null;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release resources
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        hideRefreshProgress();
    }

    /**
     * A vibrant value of -1 leaves the control bar background as it is; the muted value, -1
     * included, is passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbVibrant, int rgbMuted) {
        if (rgbVibrant != -1) {
            toolbarColor = rgbVibrant;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(rgbMuted);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Sets the active tint from the given colour, or from the toolbar theme's primary text colour
     * when -1 is given. The inactive tint is derived from the theme. Active goes to the buttons,
     * title and times, inactive to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int mutedColor) {
        // no muted color was given, so derive one from the toolbar theme
        if (mutedColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // If no toolbar theme is found, activeColor keeps its previous value.
            if (themeId != 0) {
                int style = ThemeUtils.getStyle(this, themeId);
                mutedColor = ThemeUtils.getPrimaryTextColor(style);
                activeColor = mutedColor;
            }
        }
        else {
            activeColor = mutedColor;
        }
        // inactiveColor starts equal to activeColor and stays so when no toolbar theme is found.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int style = ThemeUtils.getStyle(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(style, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Text of the track info sections, filled by fillTrackInfo for streams, shown by
     * onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item of the running track info query; non-null means the query is pending, and
     * onSaveInstanceState keeps it so a restored waiting dialog queries again.
     */
    AudioItem trackInfoItem;
    /**
     * The running query, kept so that cancelling the waiting dialog or onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream uri that isNewStreamUrl declines to fetch again; volatile, so a write on one thread
     * is seen by reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Content view of the info dialog, set in onCreateDialog.
     */
    private View trackInfoView;
    private static boolean sEnabled = true;

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used by setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the icon,
     * stores the mode and shows the message. Switching to SEQUENTIAL only sets the mode; nothing
     * is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changed = true;
                if (playlist != null) {
                    // our playlist has already been shuffled above
                    changed = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (changed) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        // The menu paths pass null and show no toast; the button path passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, then on this screen's list, updates the icon, stores the mode
     * name in the PREFS_NAME file, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        int iconColor;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIcon.setImageDrawable(shuffleDrawable);
                iconColor = inactiveColor;
                break;
            }
            case SHUFFLE: {
                iconColor = activeColor;
                break;
            }
            default: {
                Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIcon.setImageDrawable(shuffleDrawable);
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and unknown modes use the plain drawable with the inactive tint, and ONE_TRACK uses the
     * repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        int iconColor;
        switch (repeatMode) {
            case OFF: {
                Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIcon.setImageDrawable(repeatDrawable);
                iconColor = inactiveColor;
                break;
            }
            case ONE_TRACK: {
                Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatIcon.setImageDrawable(repeatDrawable);
                iconColor = activeColor;
                break;
            }
            case ALL_TRACKS: {
                Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIcon.setImageDrawable(repeatDrawable);
                // The colorPrimary filter set here is replaced by the SRC_IN filter at the end, so
                // ALL_TRACKS ends with the plain drawable tinted activeColor.
                iconColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(iconColor);
                iconColor = activeColor;
                break;
            }
            default: {
                Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIcon.setImageDrawable(repeatDrawable);
                iconColor = inactiveColor;
                break;
            }
        }
        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * A null uri never counts as new. Any uri other than lastBadUrl does.
     */
    private boolean isNewStreamUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service gives for it exists; the sync task calls it from its background thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the song title follows the item
     * title after a blank line, and five lines list status, listeners, peak, maximum and bitrate.
     * Without it only the title is set. Artist, album and year are cleared, so their sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.none() is compared by identity as the marker for no info.
        if (info != null && info != ShoutcastInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // An online value of 0 selects the offline text; any other value selects online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Releases the query's task and item at once, then posts the dialog change to the handler so
     * it runs on the activity's thread. The posted work swaps the waiting dialog for the info
     * dialog, opened at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The result is not used; this call only compares the uri with lastBadUrl.
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /** The query is over: its task and item are let go, so a cancel no longer finds them. */
    void endTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog shows new text, so it opens at the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** The waiting dialog goes once the query has its answer. */
    void stopTrackInfoProgress() {
        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without that
     * service the device counts as capable.
     */
    private boolean hasPhoneCapability() {
        boolean hasCapability = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    // the device has no telephony radio
                    hasCapability = false;
                    break;
                }
                default : {
                    break;
                }
            }
        }
        return hasCapability;
    }
    /**
     * Below Build.VERSION_CODES.M there is no runtime grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Stores the request and row, then asks the user. OK opens the system write settings page for
     * this package with REQUEST_WRITE_SETTINGS; Cancel, back or any other button clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.WelbeNex.hitampink.InsuranceCompanies"));
                        startActivityForResult(changeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
    }
    /**
     * The second gate of the sound flow: writing needs the storage permission. If it is granted,
     * the sound is applied at once and the pending pair cleared. If not, a rationale dialog or a
     * direct request follows, and onRequestPermissionsResult finishes with the stored row.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // check if permissions need to be requested first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ask for write permission
                                ActivityCompat.requestPermissions(Audio509947.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);
                return;
            }
            else {
                // The request code is the sound's own code, 1 to 3, which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch(requestCode) {
                case REQUEST_SAVE_STORAGE_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SAVE_STORAGE_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SAVE_STORAGE_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks in order: storage mounted, playlist present, row valid, not a live stream, and a
     * phone radio for ringtones. Each failure shows a toast. If all pass, SetRingtoneService is
     * started with the item, the folder and the type, and its reply goes to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if(state == null || !Environment.MEDIA_MOUNTED.equals(state)) {
            // no external storage
            String soundTypeName = getSoundTypeName(soundType);
            String msgText = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast toast = Toast.makeText(this, msgText, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if(item.type.isLiveStream()) {
                    // cannot get ringtones from live streams
                    String soundTypeName = getSoundTypeName(soundType);
                    String msgText = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast toast = Toast.makeText(this, msgText, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (hasPhoneCapability() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // cannot set this sound as a ringtone
                    String msgText = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast toast = Toast.makeText(this, msgText, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(RINGTONE_AUDIO_ITEM_KEY, item);
                intent.putExtra(RINGTONE_AUDIO_FOLDER_KEY, playlist.folder);
                intent.putExtra(RINGTONE_TYPE_KEY, soundType);
                startService(intent);
                return;

            }
            else {
                String errorMsg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).
                        show();
                return;
            }
        }
        else {
            String errorMsg = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).
                    show();
            return;
        }
    }
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; back or a
     * tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Asks the manager to load the saved file, passing the largest age in milliseconds to accept;
     * the reply arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this,
                Audio509947_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * The list travels through the manager's static current playlist, not in the intent, so
     * setCurrentPlaylist must run before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this,
                Audio509947_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio509947_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds a playlist with the name, modes and id but without the resource arrays, registers it
     * with the manager, and asks the manager to fill it from the four arrays and save it
     * afterwards. The spinner starts here and stops on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(),
                Audio509947_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist initialPlaylist = expander.build();
        Audio509947_PlaylistManager.setCurrentPlaylist(initialPlaylist);

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio509947_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio509947_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio509947_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio509947_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * Shows the current playlist, creating the adapter the first time and swapping its list after
     * that. It then restores the saved scroll row and handles a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio509947));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // LIST_INDEX comes from the activity's own preferences, written by savePlaybackState;
            // it is 0 when nothing was saved.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if a track has been selected, then play the selected track
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on another list, so a
            // track already playing or paused on this list is left alone. The request is cleared
            // either way, so it is used at most once.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }
    /**
     * Reads the stored mode name, with OFF when nothing was stored; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, service
     * and OFF fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * The same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * The shuffle and repeat modes live in this file, while the list state lives in the activity's
     * getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstCompletelyVisible);
                    if(playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when this screen's list is the service's list; previous, next, seeking and the pause,
     * stop and restart commands act on the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Brings the bar in line with the service. If this list is not in the service, the bar resets
     * to zero and "no track". Otherwise it gets duration, position, title and play state, and
     * polling starts while playing. Returns early if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // update the track title if none is shown yet
            if ((trackTitleView == null) || (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {
                // The service text is used only if no title is shown yet, so text set earlier by a
                // broadcast stays.
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            String currentTime;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            String totalTime;
            int totalPosition = audioService.getDuration();
            if (totalPosition != -1) {
                totalTime = TimeFormatter.format(totalPosition);
            }
            else {
                totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // The listener is set on each call. Only drags by the user seek, and only while this list
        // is in the service, though the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                String currentTime = TimeFormatter.format(progress);
                setCurrentTimeText(currentTime);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayButtons(audioService.isPlaying());
    }
    /**
     * Does nothing until the time view has been looked up once.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Play and pause swap places: pause shows only if playing is true and this list is in the
     * service, so a service playing another list still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Marks the row current, hands this list to the service and sends the play intent for that
     * row. The adapter item is read only to check that the row exists; without it, or without a
     * service, nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if(item != null && audioService != null) {
            // since this is our player, our playlist is now the active playlist
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // force the track title view to be looked up again
            trackTitleView = null;

            // If the service is not bound yet, the play intent is used to bind it and the bar
            // refreshes on connect; otherwise the bar refreshes now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    // brings the service's playlist in line with the given playlist, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service list does not match this screen's list, it is synced only if it
                // is the same playlist as the new one; a different playlist is left in the service
                // unchanged.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // sync the playlist's items so that they are at the same location
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the playing track.
                    // Otherwise the playing item is searched in the new list by item, then by uri;
                    // e.g. a track at row 3 that moved to row 5 makes row 5 current.
                    if (trackIndex == -1 ||
                            (!AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(audioServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(audioServiceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service with trackIndex 0.
                newPlaylist.playerState = audioService.getState();
            }
            // update the playlist for the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    /**
     * Applies playback broadcasts to the bar, ignoring every one while this screen's list is not
     * the service's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = isPlayingThisPlaylist();
            if (!isCurrent) {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateCode = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                    // Preparing shows the pause button and resets the time to zero before playback
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking time until a later state stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop, a shown title is blanked, while the no_track text is left as it
                        // is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after any state broadcast, so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                // get title
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying  == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // New text arriving while the service is stopped and a title is shown blanks
                    // the title instead.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if (!TRACK_CHANGED_ACTION.equals(action) && ERROR_ACTION.equals(action)) {
                // Only ERROR puts its message into the title; TRACK_CHANGED takes no action here.
                String title = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }
    /**
     * Handles the manager's replies: a loaded or expanded list replaces this screen's list, a
     * missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the list is replaced, so it compares the service with the old
                // list; a service with no list counts as current, and an unbound service does not.
                boolean isCurrentList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio509947_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back, and savePlaylist also makes the adopted
                    // object the manager's current playlist.
                    savePlaylist();

                    if (isCurrentList) {
                        // isCurrentList is false whenever audioService is null, so this call has a
                        // service to act on.
                        audioService.setPlaylist(playlist);
                        // set the track to 0 (but don't start playing automatically)
                        audioService.trackIndex = 0;
                    }

                    // keep things synchronized
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No saved list could be used, so the playlist is built anew by expansion.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean isCurrentList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio509947_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        // set the track to 0 (but don't start playing automatically)
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a list.
                hideRefreshProgress();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status == null) {
                    return;
                }
                // valueOf throws for an unknown name; only ERROR_EXPANDING changes the screen, by
                // stopping the spinner.
                PlaylistStatus statusId = PlaylistStatus.valueOf(status);
                switch(statusId) {
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Off the main thread, reconciles the cache service's record of each row with the files on
     * disk and with the service's playback, then redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio509947 activity;
        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean itemChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage readability and download permission are checked once per run, not once
                // per item.
                boolean allowCaching = NetworkUtils.isStorageReadable();
                boolean allowDownloading = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared, so no row of
                    // this list counts as current.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // A row marked downloaded whose file is gone, or whose storage cannot
                            // be read, is marked unsaved.
                            if (cacheItem.downloaded) {
                                boolean isSaved = allowCaching && activity.cacheFileExists(cacheItem.fileName);
                                if (!isSaved) {
                                    activity.audioCacheService.setItemSaved(key, false);
                                    itemChanged = true;
                                }
                            }
                            else {
                                // A DOWNLOADED state without the downloaded flag is settled by the
                                // file: if present the row is marked saved, if absent the state
                                // resets to NONE.
                                if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean isSaved = allowCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (isSaved) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }

                            CacheItem.DownloadState state = cacheItem.state;
                            // A queued item is queued again while downloads are allowed; a row
                            // left PLAYING or STREAMING that is not the service's current track
                            // becomes STOPPED.
                            if (allowDownloading && state == CacheItem.DownloadState.QUEUED) {
                                boolean queueDownload = item.isDownloadable() && !item.type.isLiveStream();
                                if (queueDownload) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.DownloadState.PLAYING ||
                                    state == CacheItem.DownloadState.STREAMING) &&
                                    (!isCurrentList || !isCurrentItem)
                                    ) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.STOPPED);
                                itemChanged = true;
                            }
                        }
                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged otherwise.
                        if (isCurrentList && isCurrentItem) {
                            boolean updateState = true;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.PAUSED);
                            }
                            else {
                                updateState = false;
                            }
                            if (updateState) {
                                itemChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the saved flags are checked; a downloaded
                    // row whose file is present is skipped without counting as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean isSaved = allowCaching && activity.cacheFileExists(cacheItem.fileName);
                                if (!isSaved) {
                                    activity.audioCacheService.setItemSaved(key, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isSaved = allowCaching && activity.cacheFileExists(cacheItem.fileName);
                                if (isSaved) {
                                    activity.audioCacheService.setItemSaved(key, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.DownloadState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(itemChanged);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled in onStop does not touch the views.
            if(isCancelled()) {
                return;
            }
            boolean itemChanged = ((Boolean)result).booleanValue();
            if (itemChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
