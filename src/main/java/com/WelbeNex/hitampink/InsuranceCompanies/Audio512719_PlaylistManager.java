/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file with an
 * optional age limit, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its stage through
 * setStatus, which keeps it in a volatile field and in a private preferences file, so other
 * components can poll it through readStatus and its helpers. Results go out as local broadcasts,
 * and each error broadcast carries the status set just before it. The static currentPlaylist links
 * the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND and SAVE need a
 * prior LOAD, EXPAND or setCurrentPlaylist. CANCEL is intercepted in onStartCommand, which flags
 * the running loader or expander and stops the service.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled one at a time, in arrival order, on a single worker thread, except CANCEL,
 * which acts on the main thread in onStartCommand.
 */
public class Audio512719_PlaylistManager extends IntentService {

    /**
     * Used for both loading and saving: loadPlaylist and savePlaylist each replace it with a new
     * loader, and onDestroy and onStartCommand reach into it from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created for each EXPAND request and kept in a field so that a CANCEL arriving on the main
     * thread can call cancel on it while expand runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL in onStartCommand; nothing here resets it, and the LOAD and EXPAND paths
     * check it to report a cancel.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio512719_PlaylistManager() {
        super("Audio512719_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit;
     * the 24-hour default in onHandleIntent applies only to intents built without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio512719_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null for a missing file, a read error, a stale header, or a header read that was
     * cancelled or failed. A cancel leaves the status as the caller set it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load so the age below is measured from when this request started,
                // not from when reading finished.
                long timestamp = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With a 24-hour limit of 86,400,000 ms, a file stamped 25 hours earlier has an
                // age of 90,000,000 ms and is STALE; a stamp later than now gives a negative age
                // and is also STALE.
                long fileAge = timestamp - playlistStore.timestamp;
                // A limit of 0 or less skips the age check entirely.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                }

                // Reached only after the header checks pass; the parsed playlist goes to
                // AudioService here, before onHandleIntent broadcasts it.
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus persists, from the same preferences file and STATUS key, and returns
     * UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

        /**
         * An EXPAND with saving requested passes from EXPANDING through EXPANDED to SAVING, so
         * this is false during the EXPANDED step between them.
         */
        static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    /**
     * The returned string begins every action and broadcast name below, but not the EXTRA_ names,
     * which leave out the Audio512719 segment.
     */
    public static String getActionPrefix() {
        return "com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.";
    }

    private static final String ACTION_PLAYLIST_MANAGER_PREFIX =
            "com.WelbeNex.hitampink.InsuranceCompanies.";

    private static final String ACTION_LOAD =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            ACTION_PLAYLIST_MANAGER_PREFIX + "Audio512719.PlaylistManager.broadcast.ERROR";

    /**
     * This differs from AudioCacheLoader.EXTRA_FILENAME, so a filename put under one service's key
     * is not read by the other.
     */
    private static final String EXTRA_FILENAME =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            ACTION_PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * commit writes synchronously, so any readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any store is
     * made; otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status tells receivers which stage failed or was cancelled; the filename and
     * playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code set the current playlist so that EXPAND or SAVE can run without a prior
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** IntentService overrides **/

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it is ready before onHandleIntent, which sends every result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // Set before any check, so isLoadingOrExpanding reports true for the whole
                // request, including the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default for an absent extra is 24 hours, which is 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * AlarmManager.INTERVAL_HOUR);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source outranks the load result: even a playlist that
                    // loaded fully is reported as CANCELLED_LOADING and is not made current.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without a cancel keeps the status loadPlaylist set,
                            // such as NOT_FOUND, STALE or ERROR_LOADING, and that status goes out
                            // in EXTRA_STATUS.
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; without one it fails at once, and
                // the error carries neither a filename nor an ID.
                Playlist parent = currentPlaylist;
                String playlistID = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String outfile = null;
                boolean save = false;
                if (parent != null)
                    playlistID = parent.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource IDs must be supplied; 0, the default for an absent extra,
                // names no resource, and getStringArray throws Resources.NotFoundException for it.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                outfile = intent.getStringExtra(EXTRA_FILENAME);
                // A null outfile passes this test, so save can still be true and savePlaylist then
                // reports ERROR_SAVING; an empty outfile turns saving off.
                if (!"".equals(outfile))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parent.id);
                    return;
                } else if (parent != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the parent's ID and name and copies its
                        // description, artwork, category and options.
                        playlistExpander = new Playlist.PlaylistExpander(
                                parent.id, parent.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            playlistExpander.description = parent.description;
                            playlistExpander.artwork = parent.artwork;
                            playlistExpander.category = parent.category;
                            playlistExpander.options = parent.options;
                            expanded = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expand reports CANCELLED_EXPANDING
                // even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expanded != null) {
                    // The expanded playlist replaces the parent as current before any save, so a
                    // later SAVE writes the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (save) {
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        savePlaylist(expanded, outfile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null current playlist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy, so the flag and the cancel
            // calls reach a load or expand already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which repeats these cancels under its own
                // conditions.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }
}
