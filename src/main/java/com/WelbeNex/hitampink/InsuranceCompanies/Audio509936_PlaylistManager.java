/*
 * Runs playlist loading, expansion and saving as queued background work, records each outcome as a
 * status both in memory and in private SharedPreferences, and reports results to the app through
 * local broadcasts. onStartCommand catches CANCEL on the main thread and flags or cancels the
 * current loader and expander. onHandleIntent then handles LOAD, EXPAND and SAVE one at a time on
 * the worker thread. The static currentPlaylist links the steps: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE read it, so an EXPAND or SAVE needs a prior LOAD or
 * setCurrentPlaylist. Static helpers read the stored status for callers outside the service.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it hands each queued intent to onHandleIntent in turn on one worker thread,
 * so a LOAD, EXPAND or SAVE never overlaps another within one instance.
 */
public class Audio509936_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies"
            + ".Audio509936.PlaylistManager.";

    private static final String PREFS_NAME = "com.WelbeNex.hitampink.InsuranceCompanies"
            + ".Audio509936.PlaylistManager";

    /**
     * getActionPrefix() can run in a static initializer because ACTION_PREFIX is a compile-time
     * constant, so it is already set when these fields are built.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Receivers must use these exact keys; this prefix lacks the Audio509936 segment that the
     * action prefix has.
     */
    private static final String EXTRA_PREFIX = "com.WelbeNex.hitampink"
            + ".InsuranceCompanies.PlaylistManager.extra.";

    // for LOAD, EXPAND and SAVE actions, and most broadcasts
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    //for LOAD action only
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // for ERROR and PLAYLIST_NOT_LOADED broadcasts
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // for PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // for EXPAND action only
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name that getStatus reads back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance while the process lives; a new instance's
     * EXPAND and SAVE still see the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read on the main thread by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so a CANCEL on the main thread reaches whichever loader or expander the worker
     * thread is using right now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which Android runs before onStartCommand and onHandleIntent, so every send
     * finds it ready.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio509936_PlaylistManager()
    {
        super("Audio509936_PlaylistManager");
    }

    /**
     * Returns null when reading is cancelled or fails, the file is stale or missing, or an
     * IOException occurs. A cancel leaves the status as the caller set it (LOADING); a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // Time is taken before the read, so age is measured from when loading started.
            long nowTime = System.currentTimeMillis();

            loader.load(this, filename);

            if ( loader.isCancelled()
                    || loader.hasFailed() ) {
                // Reading was cancelled or failed; nothing to return.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // With the one-day default (86400000 ms), a file stamped two days ago has an age of
            // 172800000 and is STALE; a stamp in the future gives a negative age and is STALE too.
            // maxAgeMS of 0 or less skips the check.
            long age = nowTime - loader.timestamp;

            if ( (maxAgeMS > 0)
                    && ( (age < 0)
                         || (age > maxAgeMS) ) ) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Validates input, wraps the playlist in a new loader that writes it to filename, then
     * broadcasts PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ( (playlist == null)
                || (filename == null)
                || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared loader field, so a CANCEL arriving now marks this saving loader as
        // CANCELLED.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent statusIntent = new Intent();

            statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(statusIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so a getStatus call made right after returns the new value; a
     * stored in-progress value such as LOADING stays until a later setStatus replaces it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor edit = prefs.edit();

        if (edit == null) return;

        edit.putString(STATUS_KEY, newStatus.name());
        edit.commit();
    }


    /**
     * EXTRA_STATUS is taken from the status field, so callers set the failure status before
     * calling; null filename or id are left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent statusIntent = new Intent();

        statusIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Reads only the stored value, so any context can call it without a service instance; valueOf
     * throws IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs == null) return status;

        if (prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
            return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING) );
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so the write isn't flagged as cancelled; the
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null)
                    && (loader.isLoading()
                        || loader.isSaving() ) ) {
                // stop the loader if it is still busy
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( (expander != null)
                && (expander.isPending()
                    || expander.isRunning() ) ) {
            // cancel expanding if its in progress
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null)
        {
            final String action = intent.getAction();
            // LOADING is stored first, so the failure paths below overwrite it with the final
            // outcome.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ( (filename == null)
                        || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                Playlist newPlaylist = loadPlaylist(filename, maxAgeMS);


                // Cancellation wins over a loaded result: the playlist is dropped and
                // currentPlaylist kept. The expander from an earlier EXPAND on this instance is
                // checked too, so one cancelled then also makes this load report
                // CANCELLED_LOADING.
                if ( cancelled
                        || ( (loader != null)
                                && loader.isCancelled() )
                        || ( (expander != null)
                            && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent statusIntent = new Intent();

                        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a load that succeeded and wasn't
                        // cancelled.
                        Audio509936_PlaylistManager.currentPlaylist = newPlaylist;

                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
                else {
                    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why.
                    final Intent statusIntent = new Intent();

                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(statusIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from a prior LOAD or setCurrentPlaylist; without
                // one it fails at once.
                final Playlist playlist = Audio509936_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                boolean expansionSucceeded = true;
                Playlist newPlaylist = null;
                String playlistID = playlist.id;

                // Callers must supply all four ids: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test, since "".equals(null) is false; with the flag
                // set, savePlaylist then rejects it with ERROR_SAVING.
                if ( !"".equals(filename) ) {
                    saveAfterExpanding = intent .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                // This flag is checked only before expansion starts. A cancel during expand()
                // or build() is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    expansionSucceeded = false;
                    return;
                }
                else {
                    Resources resources = Audio509936_PlaylistManager.this.getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander( playlist.id,
                                playlist.name );

                        if (expander == null) {
                            newPlaylist = null;
                        }
                        else {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The constructor takes only id and name, so the remaining metadata is
                            // copied over from the source playlist.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expander.artwork = playlist.artwork;

                            newPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                }

                // A cancel during expand() or build() discards even a built playlist and leaves
                // currentPlaylist unchanged.
                if ( (expander != null)
                        && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // Status becomes EXPANDED before the broadcast below and before any save, so it is
                // stored as EXPANDED until saving begins.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                }
                else {
                    expansionSucceeded = false;

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

                if (newPlaylist != null) {
                    final Intent statusIntent = new Intent();

                    statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio509936_PlaylistManager.currentPlaylist = newPlaylist;

                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(statusIntent);
                }

                // Only a successful expansion is saved, writing the new playlist to filename;
                // status then moves from SAVING to SAVED or ERROR_SAVING.
                if ( expansionSucceeded
                        && saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is current or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, so a CANCEL acts on running work at once
     * instead of waiting behind it in the queue. Unlike onDestroy, it cancels the loader even
     * during a save. The CANCEL intent is still passed to super, where it reaches onHandleIntent
     * and does nothing; stopSelf() ends in onDestroy, which cancels busy work again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio509936_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Callers start the service with this intent; a max age of 0 turns off the staleness check, so
     * a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio509936_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
