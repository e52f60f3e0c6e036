/*
 * Runs an audio playlist screen. It builds or loads the playlist and shows it in a RecyclerView.
 * It binds to AudioService for playback and to AudioCacheService for downloads, and mirrors their
 * state in a control bar with play, pause, skip, shuffle, repeat, a seek bar and time labels.
 * Binding and the three local broadcast receivers are set up in onStart and torn down in onStop,
 * so service callbacks and broadcasts reach the screen only while it is started. Loading,
 * expanding and saving the playlist run in Audio509949_PlaylistManager through startService
 * intents; their results come back as broadcasts that replace the playlist field, merge it into
 * the service and refresh the list. Long-press menus on rows set sounds, share, show track info or
 * manage the cache, and the shuffle and repeat modes live in shared preferences.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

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
import android.graphics.PorterDuff;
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

public class Audio509949 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the material theme is on for the current context.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean enabled = true;

    /**
     * The event name comes from a fixed word, not from the activity title: "Audio" lowercased plus
     * the suffix gives "audio_event".
     */
    static private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio509949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, so the list can change without
        // touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reported reachable only when the theme helper says the material theme is
        // enabled for this context.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each flag gates both the entry added in onCreateItemContextMenu and the matching branch in
     * onContextItemSelected. Turning one off hides the entry, and a selection for it then falls
     * through to the final return.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu to keep the share action pinned on the toolbar or to remove it
     * from the menu.
     */
    private boolean showShare = true;

    /**
     * Filled when the AudioService binding connects and cleared in onDestroy. Most methods check
     * it for null because it is absent until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered and
     * unregistered through this one manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means the default title id has not been looked up yet. onCreate fills it, and both share
     * paths use it to pick a fallback title when there is no track text.
     */
    int defaultTitleId = -1;
    /**
     * Parked sound request: the type (1 ringtone, 2 notification, 3 alarm) and the list index,
     * held while a permission prompt or the settings page is open. Both go back to -1 when the
     * request is carried out, refused or cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources can be expanded into a larger playlist. The list is then
     * loaded and saved through the manager, and the refresh action is offered. Saved in the
     * instance state so that a recreated screen does not have to work it out again.
     */
    private boolean playlistIsExpandable;
    private View trackInfoView;
    private CacheSession cacheSession;

    /**
     * serviceBinding marks a bind that was asked for but has not connected yet. With serviceBound
     * it stops onStart from binding twice and tells onStop whether there is anything to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text put into the title view. It is kept even while the view reference is null and
     * saved in the instance state, so a recreated screen can show it at once.
     */
    private String statusText;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509949_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a stub, and the stub is hidden if inflation gives no
        // view. The bar may be absent, so every button below gets its listener only after a null
        // check.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View container = stub.inflate();

            if (container == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) v.setOnClickListener(this);
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) v.setOnClickListener(this);

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setOnClickListener(this);
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) v.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full relayout
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs once per instance; the -1 check keeps a value that is already set.
        if (defaultTitleId == -1) defaultTitleId = AdSlotProvider.getDefaultTitleId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A screen that was showing track info counts as restoring. So does a screen that was
            // still fetching it, set by the gettingTrackItem check below. Restoring makes the
            // playlist load further down use an age limit of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back at once lets updateControls keep it later, since it
            // replaces the title only when none is shown or the no-track placeholder is shown.
            if (statusText != null) setTrackTitle(statusText);
            // The options menu is rebuilt after onCreate, so a spinner requested before recreation
            // is remembered here and started once the refresh item exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. A value of 0 or more is played once the playlist
            // and service are both ready. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, this screen decides how to obtain a playlist. When a load or
        // expansion is already running, its result will reach PlaylistManagerReceiver, so only the
        // refresh flags and the spinner are set.
        if (!Audio509949_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio509949_track_types, R.array.Audio509949_track_files);
            if (playlistIsExpandable)
            {
                // An expandable list needs the refresh action in the menu, since the user can ask
                // for a new expansion from there.
                needRefreshAction = true;
                // The age limit is one day. It is 0 instead when
                // track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A fixed list is built straight from the four track arrays, with the stored
                // shuffle and repeat modes, and shown at once. Its name and id are the same ones
                // that expandPlaylist gives the shell it builds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio509949/playlist_950719_714959_509949";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio509949_track_files,  R.array.Audio509949_track_titles, R.array.Audio509949_track_descriptions, R.array.Audio509949_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start works the flags out again; after recreation they were already
            // read from the saved state above.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio509949_track_types, R.array.Audio509949_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the spinner now. It is stopped by PLAYLIST_EXPANDED or by
            // an expanding error.
            if (Audio509949_PlaylistManager.isExpanding(this)) showRefreshing();
        }

        // The hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager winman = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display winDisplay = winman.getDefaultDisplay();
        if (winDisplay != null) lastRotation = winDisplay.getRotation();

        // -1 tells applyToolbarColors to take the colors from the toolbar theme until a palette
        // swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The delayed ad load fills the same layout that onCreate passed to the loader.
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor)
    {
        if (lightVibrantColor != -1)
        {
            toolbarColor = lightVibrantColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) control.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(darkVibrantColor);
    }

    private int toolbarColor;

    // A color of -1 means the colors are taken from the toolbar theme.
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // If the theme has no toolbar style, activeColor keeps its previous value, which
            // starts as the field's initial color.
            if (themeStyle != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyle(this, themeStyle));
                activeColor = accentColor;
            }
        }
        else
        {
            activeColor = accentColor;
        }

        // The inactive color starts equal to the active one and is dimmed from it only when a
        // toolbar style exists. The shuffle and repeat indicators use it; play, pause, skip and
        // the text labels use the active color.
        inactiveColor = activeColor;
        int themeStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, themeStyle), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its own colors with the tint.
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect the cache service gets its working file and merges this screen's cache file into
     * it. Then a CacheSyncTask checks the playlist entries against the cache. The task is
     * cancelled in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder carries a reference to the service instance; the cast relies on this
            // connection being bound only to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio509949_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and the session are reset here; audioCacheService keeps its last
            // value, and the other methods test it for null, not this flag.
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Set before binding so that another onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
            // Bind to the service; the connection arrives in serviceConnection.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same step. onStop unbinds it under the same flags,
            // so the two bindings begin and end together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Register BroadcastReceiver
            // to receive event from our service
            IntentFilter intentFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Register BroadcastReceiver
            // to receive event from our service
            IntentFilter intentFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Register BroadcastReceiver
            // to receive event from our service
            IntentFilter intentFilter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Get current events and state from service.
        updateControls();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge on as the age limit
     * in milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.action.LOAD", null, this, Audio509949_PlaylistManager.class);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio509949_playlist.json");
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies manager results on the main thread. A loaded or expanded list replaces the field,
     * takes the stored shuffle and repeat modes, is merged into the service and is shown. A failed
     * load falls back to expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced. The service counts as playing this
                // screen's list when it has no list yet or its list is the same as the old one,
                // and only then is the new list pushed to it below.
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio509949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The modes come from preferences rather than from the file, so a choice the
                    // user made while the load was running is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging gives the new list the service's current track and player state and
                    // hands it to the service; see mergePlaylist.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back right away. The expanded branch skips this
                    // because the expand request already asks the manager to save.
                    savePlaylistToFile();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateControls();
                    // A paused track makes the elapsed time blink, the same rule
                    // onServiceConnected applies.
                    if (audioService != null && isPlayingCurrent())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // PLAYLIST_NOT_LOADED starts a fresh expansion from the track resources, which
                // also shows the spinner.
                expandPlaylist();
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio509949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded list came back.
                hideRefreshing();
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws if the status extra does not name a PlaylistStatus constant.
                    // A missing extra is skipped by the null check above.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list itself is handed over through the manager's static current-playlist slot before the
     * service starts; the intent carries only the file name.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.action.SAVE", null, this, Audio509949_PlaylistManager.class);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio509949_playlist.json");
        Audio509949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audio509949_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();

        if (cacheSyncTask != null)
        {
            // Passing true lets the task be interrupted, and the loop in doInBackground also stops
            // as soon as isCancelled turns true.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            // Both flags clear so the next onStart binds again. A deliberate unbind does not call
            // onServiceDisconnected, so audioService keeps its last value until onDestroy.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, progressRunnable returns at its next tick without reposting, which
        // ends the once-a-second loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Ticks once a second while the service is playing. It moves the seek bar and the elapsed time
     * to the service position and reposts itself on the seek bar. The loop ends when playback
     * stops, the service is gone or seekBar was cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService == null) return;

            if (seekBar == null) return;

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                // A position of -1 is passed to setProgress as it is, and ProgressBar clamps it to
                // the bottom of its range; the label shows "0:00".
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Reposting only while playing ends the loop on pause or stop; updateControls starts
            // it again when playback resumes.
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
        }
    };

    /**
     * The view is looked up on first use and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTime(String timeText)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    private void setTimeTotal(String timeText)
    {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(timeText);
    }

    /**
     * statusText is set even when the view is missing, so the text can still be saved and shown
     * after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Builds a playlist shell with this screen's name, id and modes, without calling
     * withResources, and parks it in the manager. It then asks the manager service to expand that
     * shell from the four track arrays and to save the result to the playlist file. The spinner
     * starts now.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509949_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio509949/playlist_950719_714959_509949";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio509949_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509949_track_files);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509949_track_titles);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509949_track_descriptions);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509949_track_types);
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio509949_playlist.json");
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Installs the adapter on the first call and swaps its playlist afterwards, then scrolls to
     * the row saved by savePlaybackState. When both the list and the service are present, it plays
     * any pending autoplay request.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509949));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 is used when nothing was saved; the stored value is the first fully visible
            // row at the last pause.
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(selectedIndex);
        }

        if (playlist != null && audioService != null)
        {
             // A track asked for by the launching intent wins over playFirstPending. Playback
             // starts only when the service is stopped, or is paused on a different list, so a
             // list that is already playing is not restarted. Both requests are cleared either
             // way, so each is used once.
             if (autoPlayTrack >= 0)
             {
                 boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                 if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent) playTrack(autoPlayTrack);
                 autoPlayTrack = -1;
                 playFirstPending = false;
             }
             else if (playFirstPending)
             {
                 boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                 if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent) playTrack(0);
                 playFirstPending = false;
             }
        }
    }

    private int autoPlayTrack = -1;
    /**
     * Asks the next refreshList or service connection to play track 0; whichever handles it clears
     * it.
     */
    private boolean playFirstPending = false;

    private boolean retainingInstance;

    /**
     * The shuffle and repeat modes live in a named preferences file, which any screen can open by
     * the same name. savePlaybackState uses this activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.WelbeNex.hitampink.InsuranceCompanies.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With no stored value, the default name makes valueOf return SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        // The stored string must be a ShuffleMode constant name, or valueOf throws. The fallback
        // chain below runs only when no preferences object is available.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getPlaylistMode for the repeat mode. An unset key gives OFF, and a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * mode name. commit writes synchronously, so a getRepeatMode call right after reads the new
     * value. A null or empty toast text shows no toast, which is how the options-menu path calls
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Turning shuffle on reorders the local list and redraws the rows. The service's list gets the
     * mode too and is shuffled only when its order differs from the local one, or when there is no
     * local list. Turning shuffle off changes the mode fields only; this method reorders neither
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the two lists already share one order, shuffling the service's list again
                // would make them differ, so it is left as it is.
                boolean needToUpdate = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needToUpdate) audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * SHUFFLE tints the indicator with the active color and keeps its current drawable. SEQUENTIAL
     * and any other mode show the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color. Any other mode falls back to the
     * dimmed repeat icon and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int baseColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(baseColor);
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas and skipping empty parts, then the uri for web items. For example, title
     * "Song", no artist, album "Live", year "1999" and a web uri give "Song (Live, 1999) "
     * followed by the uri. The result is then passed through the listening_to format string.
     */
    private String buildTrackText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = trackTitle;
                // Each part is added only when it is non-empty, so with only a year the text is
                // "Song (1999)", and with none of the three no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The uri is appended only for web items that have a title; an item without a
                // title already uses the uri alone below.
                if (item.isWebUri())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View source)
    {
        if (source == null) return;

        int id = source.getId();

        // Code to play track
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this screen's list to the service, so the button plays this
                // list from its current index, or from index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Code to pause playback
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Code to stop playback
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Code to skip to previous track
        if (id == R.id.prev)
        {
            // isPlayingCurrent is true only with a service present, so the service calls in this
            // branch do not meet a null reference.
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // With no matching service the button moves the highlight in the list without
                    // playing anything.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Code to skip to next track
        if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL is passed as the reason, as a user press rather than the end of a
                    // track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The button toggles between the two modes. Any mode other than SEQUENTIAL counts as on,
        // so the next press turns it off.
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode newMode = getPlaylistMode();
            if (newMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }

        // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
        // toast naming the new mode.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode newMode = getRepeatMode();
            switch (newMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3) once the external storage
     * write permission is held. Without it, the type and track are parked and either a rationale
     * dialog or the system prompt is shown. The type doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundOrRequestPermission(int type, int track)
    {
        pendingRequestType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type is the request code here, read when OK is
                                // pressed; the track stays parked for the result callback.
                                ActivityCompat.requestPermissions(Audio509949.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            // Cancel, or any other button, drops the parked request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(this.getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A type other than 1 to 3 sets nothing, and the parked request is still cleared
            // below.
            switch (type)
            {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Explains the need first, then on OK opens the system page where the user can let this
     * package change system settings. The result comes back in onActivityResult under request code
     * 50 with the type and track still parked.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingRequestType = type;
        pendingTrack = track;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is given as a literal, so the settings page opens for
                        // whatever package this string names.
                        intent.setData(Uri.parse("package:" + "com.WelbeNex.hitampink.InsuranceCompanies"));

                        Audio509949.this.startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrack != -1) setSoundOrRequestPermission(pendingRequestType, pendingTrack);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone. Each failed check shows a toast and stops. Success hands the item,
     * the playlist folder and the sound type to SetRingtoneService, whose answer arrives at
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        String extstate = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extstate))
        {
            if (playlist != null)
            {
                // An index out of range, such as the -1 of a cleared parked track, gives the
                // could-not-get-item toast instead of an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String text = this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Other types throw, so callers pass one of
     * the three types.
     */
    private String getSoundTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Before API 23 there is no special write-settings permission to hold, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * One Toast reused by showToast, so quick mode changes replace the text instead of stacking
     * new toasts.
     */
    private Toast toast = null;

    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;

        // Play the track the user selected.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * State of the track info dialog: the running fetch, the texts it fills, whether it is open
     * and its scroll offset. All but the task are saved in onSaveInstanceState so the dialog can
     * be rebuilt after rotation.
     */
    MetadataTask metadataTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * isNewStreamUrl treats a URL equal to this as not new, and onPrepareDialog then skips
     * fetching it. Marked volatile so a write on one thread is seen on others.
     */
    volatile String lastBadUrl;
    int trackInfoScrollY;

    /**
     * The item whose info the wait dialog is fetching; non-null means a fetch is asked for or
     * running. It is saved as a parcelable, so a recreated screen restarts the fetch when the wait
     * dialog is prepared again.
     */
    AudioItem gettingTrackItem;
    /**
     * Created with the activity on the main thread, so its posts run there; fetch callbacks use it
     * to touch the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Both colors start equal and are replaced by applyToolbarColors in onCreate and again when a
     * swatch arrives.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem podItem = playlist.getItem(position);
        if (podItem != null)
        {
            menu.setHeaderTitle(podItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone as well as its flag.
        if (ringtoneEnabled && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        if (podItem != null)
        {
            // The playback and download commands are offered only where they apply to the row.
            boolean playingRow = isPlayingCurrent() && playlist.isCurrent(position) && audioService.hasTrack();
            // Without a bound cache service the checks below read CacheItem.empty() instead of a
            // live cache entry.
            CacheItem cached = audioCacheService != null ? audioCacheService.getItem(podItem.uri) : CacheItem.empty();
            boolean downloading = cached.state == CacheItem.DownloadState.QUEUED || cached.state == CacheItem.DownloadState.DOWNLOADING;
            // Pause replaces play only on the row that is playing right now.
            if (playingRow && audioService.isPlaying()) menu.add(16, position, 0, R.string.audio_context_menu_pause);
            else menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (playingRow) menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // Restart is offered on the playing row or on any row whose cached progress is above
            // zero.
            if (playingRow || cached.progress > 0) menu.add(18, position, 0, R.string.audio_context_menu_restart);
            // Download and queue are offered only for downloadable rows that are neither
            // downloaded nor queued or downloading; cancel and delete cover those other states.
            if (podItem.isDownloadable() && !cached.downloaded && !downloading)
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_add_to_queue);
            }
            if (downloading && audioCacheService != null) menu.add(13, position, 0, R.string.audio_context_menu_cancel);
            if (cached.downloaded) menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Lists status, current and unique listeners, peak, maximum and bitrate on separate lines
     * joined with the platform line separator. Each line comes from a format string resource.
     */
    private String buildTrackInfoText(ShoutcastInfo trackData)
    {
        String newline = System.getProperty("line.separator");
        String trackInfoText = "";
        // Any non-zero value of online reads as online.
        boolean isOnline = trackData.online != 0;
        trackInfoText += this.getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
        trackInfoText += newline + this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners));
        trackInfoText += newline + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners));
        trackInfoText += newline + this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners));
        trackInfoText += newline + this.getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));

        return trackInfoText;
    }

    /**
     * With stream data, a non-empty song title goes under the item title after a blank line: "My
     * Station", two separators, then "Song A". Without data only the item title is used and the
     * stream section is empty. Artist, album and year are cleared in both cases, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo trackData)
    {
        // ShoutcastInfo.none() is compared by identity as a sentinel for "no data". It gets the same
        // handling as null.
        if (trackData != null && trackData != ShoutcastInfo.none())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackData.getSongTitle().length() > 0 ? item.title + newline + newline + trackData.getSongTitle() : item.title;
            trackInfoShoutcast = buildTrackInfoText(trackData);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends. It clears the fetch state at once, then on the main thread swaps
     * the wait dialog for the info dialog, opened at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackData)
    {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler == null) return;

        handler.post(new Runnable()
        {
            public void run()
            {
                // removeDialog drops the managed wait dialog entirely, so the next showDialog(3)
                // creates it anew.
                removeDialog(3);
                applyTrackInfo(item, trackData);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStreamUrl(item.uri);
            }
        });
    }

    /** The request is over: its task and item are let go, so a cancel or a recreate no longer finds them. */
    void clearTrackInfo()
    {
        metadataTask = null;
        gettingTrackItem = null;
    }

    /** The info dialog shows new text, so it opens at the top; onPrepareDialog fills its views. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The info dialog takes the place of the waiting dialog, which goes. */
    void showTrackInfoDialog()
    {
        removeDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancel clears showingTrackInfo, so the next save
                            // does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the wait stops the fetch and forgets the item, so a
                            // recreated screen does not start it again. With no fetch running, the
                            // cancel only closes the dialog.
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                return dialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    private boolean isNewStreamUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    //This method is called once the menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledHere = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll row is saved before the expansion replaces the list, so refreshList
                // can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledHere = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledHere = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledHere = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledHere = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledHere = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledHere = true;
                }
                break;
            // Prefers the service's now-playing text and current item. Without a service track it
            // falls back to the list's current item, and with neither it shares the default title.
            case R.id.share:
            {
                String listenText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String aTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as if it were a title.
                    if (aTitle != null && aTitle.length() > 0 && !aTitle.equals(this.getString(R.string.no_track)))
                    {
                        listenText = this.getString(R.string.listening_to, aTitle);
                    }
                    AudioItem pItem = audioService.getCurrentItem();
                    if (pItem != null && pItem.isWebUri())
                    {
                        if (listenText.length() > 0) listenText += " ";
                        listenText += pItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem pItem = playlist.getCurrentItem();
                        listenText = buildTrackText(pItem);
                    }
                }
                if (listenText.length() == 0) listenText = this.getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, defaultTitleId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                this.startActivity(shareIntent);
                handledHere = true;
                break;
            }
        }

        if (!handledHere)
        {
            if (!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio509949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are stored on every pause, so refreshList can scroll
        // back once the screen is rebuilt.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then starts
     * it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private void hideRefreshing()
    {
        // The refresh item shows progress while its action view is expanded, so collapsing it
        // stops the spinner.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    private void showRefreshing()
    {
        // Without the menu yet, the request is remembered and carried out in onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Null while the menu is not built or when the refresh action was removed.
     */
    private MenuItem refreshItem;

    //Method to retrieve the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu to add items to the action bar if present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShare set, the share action is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only for expandable lists, and a spinner asked for earlier
        // starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshing();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the no-title string instead.
                    if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));

                    // Each section has a heading, a rule and a text, and all three are shown or
                    // hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (hr != null) hr.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (hr != null) hr.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (hr != null) hr.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (hr != null) hr.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (hr != null) hr.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (hr != null) hr.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (hr != null) hr.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (hr != null) hr.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (hr != null) hr.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting lets the new text be laid out before the scroll is applied.
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            if (scrollView != null) scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (hr != null) hr.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (gettingTrackItem != null)
                {
                    final AudioItem pItem = gettingTrackItem;
                    // Live streams are fetched with HtmlFetchTask and answered by the listener.
                    // When the URL equals lastBadUrl, an update task is posted instead of
                    // fetching.
                    if (pItem.type.isLiveStream())
                    {
                        if (isNewStreamUrl(pItem.uri))
                        {
                            gettingTrackItem = pItem;
                            HtmlFetchTask task = new HtmlFetchTask(new Audio509949ShoutcastListener(this, pItem));
                            metadataTask = task;
                            task.execute(new String[]{pItem.uri});
                        }
                        else
                        {
                            handler.post(new Audio509949UpdateTask(this, pItem));
                        }
                    }
                    else
                    {
                        gettingTrackItem = pItem;
                        TrackInfoCallback callback = new Audio509949TrackInfoCallback(this, pItem);

                        // Bundled assets are read through an asset file descriptor; other items
                        // are read from their uri by a stream task.
                        if (pItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try
                            {
                                String filePath = pItem.uri;
                                Playlist source = playlist != null ? playlist : Audio509949_PlaylistManager.getCurrentPlaylist();
                                String sourceFolderName = source != null ? source.folder : null;
                                // The asset path joins the playlist folder and the item uri. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the uri alone. A recreated screen whose
                                // list is still loading takes the folder from the manager's list.
                                String fileName = sourceFolderName != null && !"".equals(sourceFolderName) ? sourceFolderName + "/" + filePath : filePath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the info dialog is shown with the item's own fields and no
                                // stream data.
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null) handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(pItem, ShoutcastInfo.none());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{pItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the wait dialog is removed in a later pass, because
                    // it is still being shown while this method runs.
                    if (handler != null) handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(modeId);
                if (mi != null) mi.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(modeId);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Left out when no fetch is pending, which onCreate then reads back as null.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int listIndex = item.getItemId();
        if (listIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1: // Ringtone
            {
                if (ringtoneEnabled)
                {
                    // Changing a system sound needs the write-settings permission first; the
                    // storage permission step follows only once it is held.
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(1, listIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, listIndex);
                        return true;
                    }
                }
                break;
            }
            case 2: // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(2, listIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                        return true;
                    }
                }
                break;
            }
            case 3: // Alarm Clock
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(3, listIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                        return true;
                    }
                }
                break;
            }
            case 4: // Share track
                // The share text is built from the selected row, not from the playing track as in
                // the toolbar share action.
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem pItem = playlist.getItem(listIndex);
                        if (pItem != null)
                        {
                            String listenText = buildTrackText(pItem);
                            if (listenText.length() == 0) listenText = this.getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, defaultTitleId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6: // See track information
                if (playlist != null)
                {
                    AudioItem pItem = playlist.getItem(listIndex);
                    if (pItem != null)
                    {
                        pItem.type.isLiveStream();
                        // The item must be set before showDialog(3): onPrepareDialog reads it to
                        // start the fetch, and with null it would just remove the wait dialog.
                        gettingTrackItem = pItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and plays it when done. A play intent with the index, playlist id,
            // manager prefix and title is wrapped in a PendingIntent, together with a second
            // PendingIntent that reloads the playlist file. It goes to the bound cache service
            // directly, or else through a DOWNLOAD start intent.
            case 11: // Download
                if (playlist != null)
                {
                    AudioItem pItem = playlist.getItem(listIndex);
                    if (pItem != null && pItem.isDownloadable() && !pItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct; with the same code
                        // and an equal intent, the system would return the earlier one and its old
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist sourcePlaylist = playlist;
                        String playTitle = pItem.title;
                        Intent serviceIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", listIndex);
                        serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
                        if (sourcePlaylist != null) serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_ID", sourcePlaylist.id);
                        serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_MANAGER_PREFIX", Audio509949_PlaylistManager.getActionPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TITLE", playTitle);
                        Intent playlistIntent = Audio509949_PlaylistManager.createLoadIntent(this, "Audio509949_playlist.json");
                        serviceIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(pItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", pItem.uri);
                                intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", true);
                                intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues the download without autoplay, through the bound cache service or else
            // through a start intent.
            case 12: // Cache
                if (playlist != null)
                {
                    AudioItem pItem = playlist.getItem(listIndex);
                    if (pItem != null && pItem.isDownloadable() && !pItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(pItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", pItem.uri);
                            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // Stop, but keep in the cache
                // Cancelling needs the bound cache service; there is no start-intent fallback
                // here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem pItem = playlist.getItem(listIndex);
                    if (pItem != null)
                    {
                        audioCacheService.cancelDownload(pItem.uri);
                        return true;
                    }
                }
                break;

            // Both play entries start the row through playTrack, which also hands the list to the
            // service.
            case 14: // Swipe right
            case 15:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Swipe left
                // Pause and stop act only when the service is playing this list and this row is
                // its current one.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(listIndex))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(listIndex))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18: // Long press
                // Restart seeks the playing row back to 0 and clears its cached progress. Any
                // other row only has its cached progress cleared, which needs the cache service.
                // The rows are then redrawn to show the reset.
                if (audioService != null && playlist != null)
                {
                    boolean isReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(listIndex))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        isReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        isReset = true;
                    }

                    if (isReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete
                // Deletes the cached file through the bound service, or else through a DELETE
                // start intent.
                if (playlist != null)
                {
                    AudioItem pItem = playlist.getItem(listIndex);
                    if (pItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(pItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", pItem.uri);
                            this.startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A known group whose checks fail still returns true here, so the base class does not see
        // it.
        return true;
    }

    /**
     * Runs off the main thread to bring the playlist's cache entries in line with the files on
     * disk and with what the service is playing. It redraws the rows on the main thread when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean canPlayOffline = NetworkUtils.isStorageReadable();
                boolean autoDownload = NetworkUtils.canDownload();
                if (audioService != null)
                {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row
                    // below counts as the playing one.
                    AudioItem nowPlaying = isPlayingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isSameItem = item.matches(nowPlaying);
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem oldItem = audioCacheService.getItem(uri);
                                // An entry marked saved whose file is gone, or that cannot be read
                                // offline, is marked not saved.
                                if (oldItem.downloaded)
                                {
                                    if (!(canPlayOffline && cachedFileExists(oldItem.fileName)))
                                    {
                                        audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (oldItem.state == CacheItem.DownloadState.DOWNLOADED)
                                {
                                    if (canPlayOffline && cachedFileExists(oldItem.fileName))
                                    {
                                        audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.DownloadState state = oldItem.state;
                                // With downloading allowed, queued entries are queued again so
                                // they resume.
                                if (autoDownload && state == CacheItem.DownloadState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) audioCacheService.queueDownload(item.uri);
                                }
                                else if (state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
                                {
                                    if (!isPlayingCurrent || !isSameItem)
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is left as it
                            // is.
                            if (isPlayingCurrent && isSameItem)
                            {
                                CacheItem.DownloadState state;
                                if (audioService.isPlaying())
                                {
                                    state = audioService.isStreaming() ? CacheItem.DownloadState.STREAMING : CacheItem.DownloadState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    state = CacheItem.DownloadState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and no entry is treated as
                    // playing.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (canPlayOffline && cachedFileExists(cacheItem.fileName)) continue;
                                    audioCacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) continue;
                                    if (canPlayOffline && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changedResult = (Boolean) o;
            // A cancelled task leaves the list alone; onStop cancels the task when the screen
            // stops.
            if (isCancelled()) return;

            if (changedResult && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // True when the cache service is known and its file for the given name exists on disk.
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Flips the elapsed-time label between shown and hidden to mark a paused track; stopBlink ends
     * it and leaves the label shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // On connect the screen adopts the service's list if it is the same list, or pushes
            // its own list to a service with none. It then plays a pending autoplay request and
            // redraws the controls and indicators.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();
            if (audioService != null && isPlayingCurrent())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist nowPlaying = audioService.getPlaylist();
                // A service with a non-empty list keeps it. If that list is the same as this
                // screen's, the screen switches to the service's object so both see one current
                // index and state; a different non-empty list is left alone.
                if (nowPlaying != null && nowPlaying.size() != 0)
                {
                    boolean isSameList = Audio509949.this.playlist.isSamePlaylist(nowPlaying);
                    if (isSameList)
                    {
                        Audio509949.this.playlist = nowPlaying;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(nowPlaying);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshList, this plays the pending track without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending == true)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Turns service broadcasts into control updates, but only while the service plays this
     * screen's list; events for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrent()) return;

            if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.STATE");
                intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws for
                // null or an unknown name.
                AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(state);
                switch (trackState)
                {
                    // Preparing shows the new title and the pause button and resets the position
                    // to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    // Stopped resets the bar and clears the title, unless the title is the
                    // no-track placeholder.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(Audio509949.this.getString(R.string.no_track))) setTrackTitle("");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                }

                // The rows are redrawn for every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, real text becomes an empty
                // title unless the placeholder is already shown.
                if (text == null || text.length() == 0)
                {
                    text = Audio509949.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(Audio509949.this.getString(R.string.no_track))) text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Syncs the control bar with the service. When the service plays this list, it enables the
     * seek bar, sets its range to the track duration, fills the title and times, and starts the
     * progress loop if playing. Otherwise it resets everything to zero with the no-track title.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is shown, so an error message set by the receiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
                    {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }

                    String timeString;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    // A duration of -1 shows "0:00" as the total.
                    position = audioService.getDuration();
                    if (position != -1)
                    {
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        timeString = "0:00";
                    }
                    setTimeTotal(timeString);

                    if (audioService.isPlaying())
                    {
                        // Update timer for seek indicator every second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            // Empty
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // Empty
                        }

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingCurrent())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTimeTotal("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Active is forced false when the service is not playing
     * this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isActive)
    {
        isActive = isActive && isPlayingCurrent();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes the row current, hands the list to the service and sends a play intent with the index.
     * The item comes from the adapter, so a row the adapter lacks plays nothing. With no binding
     * yet, the same intent is used to bind and onServiceConnected refreshes the controls;
     * otherwise they are refreshed now.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // A null title view makes updateControls take the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void stopBlink()
    {
        // The timer is stopped only when the time view exists; before that there is no label to
        // show again.
        if (blinkTimer != null)
        {
            if (timeCurrentView != null)
            {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the player state
     * name and the current track. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        int selectedIndex = 0;
        if (layoutManager != null)
        {
            selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) selectedIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", selectedIndex);
                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        prefEditor.putInt("currentTrack", currentTrack);
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Hands a newly loaded list to the service while keeping its place. When the service holds a
     * list, the new list takes its player state. If that list does not match this screen's list,
     * it must be the same playlist or the merge stops. The new list then takes the service's
     * current track.
     */
    private void mergePlaylist(Playlist sourcePlaylist)
    {
        if (audioService != null && sourcePlaylist != null)
        {
            Playlist destPlaylist = audioService.getPlaylist();
            if (destPlaylist != null)
            {
                Playlist.prepareMerge();
                if (!destPlaylist.matches(Audio509949.this.playlist))
                {
                    if (!destPlaylist.isSamePlaylist(sourcePlaylist)) return;

                    int index = destPlaylist.getCurrentIndex();
                    // The service's current index is trusted only when it points at the item the
                    // service is on. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, index 3 with the playing item at 5 in the
                    // new list gives 5.
                    if (index == -1 || !AudioItem.isSameTrack(destPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = sourcePlaylist.indexOf(item);
                            if (index == -1) index = sourcePlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A lookup that finds nothing gives -1, which isValidIndex rejects, so the new
                    // list keeps its own current index.
                    if (sourcePlaylist.isValidIndex(index))
                    {
                        sourcePlaylist.setCurrentIndex(index);
                    }
                }

                sourcePlaylist.playerState = audioService.getState();
            }

            // The service gets the new list even when it had none before, with its track index
            // reset to 0.
            audioService.setPlaylist(sourcePlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The running sync, kept so onStop can cancel it; each cache service connection starts a new
     * one.
     */
    private CacheSyncTask cacheSyncTask;
}
