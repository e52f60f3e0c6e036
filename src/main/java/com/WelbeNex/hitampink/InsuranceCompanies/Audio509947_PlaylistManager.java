/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. Each step
 * records a status through setStatus, which keeps it in a field and in shared preferences, so the
 * static helpers can read it without a service instance. A successful load or expansion goes into
 * the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist
 * must supply it first. Outcomes go out as local broadcasts named from BROADCAST_PREFIX, and ERROR
 * broadcasts carry the status name.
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

public class Audio509947_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.action.";
	
	private static final String BROADCAST_PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.broadcast.";

	private static final String PREFERENCES_FILE = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager";

	/**
	 * Key under which setStatus stores the enum constant's name; readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREFS_LAST_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RESOURCE_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS_NAME = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared by every service instance and by the static getter and setter; it
	 * stays null until a load succeeds or a caller sets it.
	 */
	private static Playlist 
	currentPlaylist;
	
	/**
	 * Mirrors the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts
	 * read their status extra from here.
	 */
	private volatile PlaylistStatus 
	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader 
	loader;
	
	private volatile Playlist.PlaylistExpander 
	expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so once set, each later LOAD or
	 * EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean 
	cancelled;
	
	private LocalBroadcastManager 
	localBroadcastManager;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes queued intents one at a time, so a queued
			// CANCEL would only run after the current job had finished.
			if ((ACTION_PREFIX + "CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// Unless the recorded status is SAVING, a load or save in progress is cancelled, and a
		// running or finished expander is cancelled too.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isFinished()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) 
	{
		final Intent result = new Intent(ACTION_PREFIX + "LOAD", 
				null, context, Audio509947_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when
		// it is above 0; without this extra the 24 h default would apply.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	public Audio509947_PlaylistManager() 
	{
		// The name given to the superclass names its worker thread.
		super("Audio509947_PlaylistManager");
	}

	/**
	 * These helpers read the stored preference, not the field, so they report the last status
	 * written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_LAST_STATUS))
		{
			final String lastStatusName = preferences.getString(PREFS_LAST_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(lastStatusName);
		}
		return result;
	}
	
	public static String getPrefix() 
	{
		// The leading part shared by ACTION_PREFIX and BROADCAST_PREFIX, which add "action." or
		// "broadcast." after it.
		return "com.WelbeNex.hitampink.InsuranceCompanies.Audio509947.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) 
	{
		currentPlaylist = newPlaylist;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Without the extra, files older than 24 h count as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read before a
					// cancel arrived is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra carries the reason loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else 
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ((ACTION_PREFIX + "EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot of the static field, so a later setCurrentPlaylist does
				// not change the source mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing extra defaults to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesRes = intent.getIntExtra(
							EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesRes = intent.getIntExtra(
							EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, so the flag is still read and savePlaylist
					// later reports ERROR_SAVING; an empty filename skips saving.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist newPlaylist = null;
					// Checked before any expander is built; the early return leaves no further
					// status or broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id); 
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field so that onStartCommand() and
							// onDestroy() can cancel it
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null)
							{
								// Read the track data from resources
								final String[] newEntries = resources.getStringArray(
										filesRes);
								final String[] newTitles = resources.getStringArray(
										titlesRes);
								final String[] newDescriptions = resources.getStringArray(
										descriptionsRes);
								final String[] newTrackTypes = resources.getStringArray(
										trackTypesRes);
								// Copies the source playlist's folder, name, description and type,
								// so the expanded playlist keeps them.
								expander.folder = playlist.folder;
								expander.name = playlist.name;
								expander.description = playlist.description;
								expander.type = playlist.type;
								newPlaylist = expander.expand(
										newEntries, newTitles, newDescriptions, newTrackTypes)
										.build();
							}
						}
					}
					
					// Checked again after expand, because a CANCEL handled on the main thread can
					// call expander.cancel() while expand runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); 
					}
					else 
					{
						if (newPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId); 
						}
						else 
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then currentPlaylist is replaced and
							// broadcast; an optional save follows and moves the status from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (save)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// savePlaylist itself reports ERROR_SAVING when there is no current playlist or
				// the filename is null or empty.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "CANCEL").equals(action))
			{
				// Do nothing; the cancel request has already been processed in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, cancelled or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist result = null;
		// Kept in the field so that a CANCEL in onStartCommand can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long actualAgeMillisecs = currentMillisecs - loader.timestamp;
					// For example, with the 24 h default of 86,400,000 ms, a timestamp 90,000,000
					// ms old gives STALE; a timestamp in the future gives a negative age and is
					// stale too.
					if (maxAgeMillisecs > 0L && (actualAgeMillisecs < 0L || actualAgeMillisecs > maxAgeMillisecs))
					{
						// File not fresh enough to use. Return null
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, a null or empty filename and a failed write all end in the single
		// ERROR_SAVING report below.
		boolean error = false;
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Replaces any loader left from a load, so cancelling now reaches this save.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null)
				{
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
			else 
			{
				error = true;
			}
		}
		else 
		{
			error = true;
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries the filename only when it is not null.
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// Record status both in the field and in shared preferences,
		// where readStatus() reads it back
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_LAST_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller calls setStatus just before this.
		broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
