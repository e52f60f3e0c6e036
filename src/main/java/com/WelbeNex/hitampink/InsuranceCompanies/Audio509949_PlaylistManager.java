package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.WelbeNex.hitampink.InsuranceCompanies.Playlist.PlaylistExpander;
import com.WelbeNex.hitampink.InsuranceCompanies.Playlist.PlaylistLoader;
import com.WelbeNex.hitampink.InsuranceCompanies.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the process of loading, expanding, and saving playlists.
 * 
 */
public class Audio509949_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, so senders and receivers must use
	 * the same value. The extras use a shorter prefix without "Audio509949.".
	 */
	final static String ACTION_PREFIX
			= "com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager.";

	// ---  Fields used just within the scope of a single intent call -----------

	/** Used to load or save playlists */
	private volatile PlaylistLoader loader;

	/** Used to expand playlists that haven't been fully expanded yet */
	private volatile PlaylistExpander expander;

	/**
	 * Set in onCreate, which runs before any intent is handled. Broadcasts sent through it go only
	 * to receivers registered in this app.
	 */
	private LocalBroadcastManager broadcaster;

	/** Set to <tt>true</tt> by onStartCommand when CANCEL_ACTION intent is received */
	private volatile boolean cancelled;

	// ---  Persistent state (lasts across intent calls) -----------

	private static Playlist currentPlaylist;

	/**
	 * setStatus mirrors this into shared preferences. The static readers see only the persisted
	 * copy, never this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//  ---  State indicators that get persisted to shared prefs  ------------------------

	final static String PREF_FILE = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509949.PlaylistManager";

	/** Extra in an intent: name of a file to open */
	final static String EXTRA_FILENAME = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME";

	/** Extra in an intent: number of milliseconds after which file is stale */
	final static String EXTRA_MAX_AGE_MILLISECS
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra in an intent: resource id of the resource containing file names */
	final static String EXTRA_FILES_RES_ID
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID";

	/** Extra in an intent: resource id of the resource containing descriptions */
	final static String EXTRA_DESCRIPTIONS_RES_ID
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	final static String EXTRA_TITLES_RES_ID
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID";

	final static String EXTRA_TRACK_TYPES_RES_ID
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final static String EXTRA_SAVE_AFTER_EXPANDING
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra in a broadcast intent: name of the playlist manager's status */
	final static String EXTRA_STATUS
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS";

	/** Extra in a broadcast intent: id of the playlist concerned */
	final static String EXTRA_PLAYLIST_ID
			= "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.PLAYLIST_ID";

	//  ---  Action names for intents  ----------------------------------------------------

	/**
	 * Action for loading a playlist.
	 */
	private final static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action for expanding the currently loaded playlist.
	 */
	private final static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action for saving the currently loaded playlist.
	 */
	private final static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action for canceling an operation in progress.
	 */
	private final static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	/** Action for broadcasting a PLAYLIST_NOT_LOADED msg */
	final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	//  ---  Action names for broadcast intents -------------------------------------------

	/** Action for broadcasting a PLAYLIST_LOADED msg */
	final static String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Action for broadcasting a PLAYLIST_EXPANDED msg */
	final static String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Action for broadcasting a PLAYLIST_SAVED msg */
	final static String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Action for broadcasting an ERROR msg */
	final static String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Constructor */
	public Audio509949_PlaylistManager () {
		// IntentService uses this name for its worker thread.
		super ("Audio509949_PlaylistManager");
	}

	/**
	 * Create an Intent for loading a playlist from a file.
	 * 
	 * @param context
	 * @param filename The name of the file to load the playlist from.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// The explicit class means only this service receives the intent.
		Intent intent = new Intent (LOAD_ACTION, null, context, Audio509949_PlaylistManager.class);

		intent.putExtra (EXTRA_FILENAME, filename);
		// Zero means never stale. Passing it explicitly keeps the one-day default in
		// onHandleIntent from applying.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename Name of the file to be loaded
	 * @param maxAgeMillisecs Number of milliseconds after which contents of file is stale
	 * 			(zero or less: never stale)
	 * @return The loaded playlist, or <tt>null</tt> if the playlist is stale, not found,
	 * 			not loaded or could not be read.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus loadingStatus = PlaylistStatus.ERROR_LOADING;

		loader = new PlaylistLoader ();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis ();

				loader.load (this, filename);
				// If the loader was cancelled, null is returned and status is not changed here. A
				// failure without throwing sets ERROR_LOADING.
				if (!loader.isCancelled () && !loader.hasFailed ()) {
					long age = now - loader.timestamp;

					// A negative age, meaning a modification time in the future, also counts as
					// stale. Example: max age 86400000 with the file modified 25 hours ago gives
					// age 90000000, so the result is STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus (PlaylistStatus.STALE);
						return null;
					}
					// Read the loaded playlist and hand it to the audio service
					playlist = loader.readPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded (playlist);
				} else if (loader.hasFailed ()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				loadingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace ();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after one of the exceptions above.
			setStatus (loadingStatus);
		}
		return playlist;
	}

	/**
	 * Read a status item from the playlist manager's shared preferences.
	 * 
	 * @param context Context of the application that runs this code.
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		// Stays UNKNOWN until some status has been persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences (PREF_FILE,
				Audio509949_PlaylistManager.MODE_PRIVATE);

		if (pref != null && pref.contains ("STATUS")) {
			String statusName = pref.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());

			// A stored name that no longer matches an enum constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf (statusName);
		}
		return status;
	}

	/**
	 * Get the action prefix used for creating and sending intents.
	 * 
	 * @return The action prefix
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}

	/**
	 * Change the current playlist to a new one.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		// The field is static, so it is shared by all service instances and lasts only as long as
		// the process.
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 * 
	 * @param filename	Name of the file to store the playlist in. If <tt>null</tt> or "",
	 * 					or if there is no playlist, then an error is broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// error path below.
		if (playlist != null && filename != null && !"".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			loader = new PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent ();
				intent.setAction (PLAYLIST_SAVED);
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra (EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast (intent);
				return;
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		// Also reached after an IOException.
		setStatus (PlaylistStatus.ERROR_SAVING);
		// broadcastError puts the current status into the intent, so ERROR_SAVING must be set
		// first.
		broadcastError (filename, null);
	}

	/**
	 * Change status and write it to shared preferences.
	 * 
	 * @param newStatus The new status of the playlist manager.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences pref = getSharedPreferences (PREF_FILE,
				Audio509949_PlaylistManager.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit ();

			if (editor != null) {
				editor.putString ("STATUS", newStatus.name ());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit ();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();

		intent.setAction (ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling, because the broadcast carries whatever status is
		// current.
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast (intent);
	}

	/**
	 * Get the playlist that's currently loaded, or was last loaded.
	 * 
	 * @return The current, or last, playlist. If nothing is loaded, or the system has
	 * 			been restarted since the last loaded playlist, then <tt>null</tt> is
	 * 			returned.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Does status indicate that a playlist is currently being expanded?
	 * 
	 * @return <tt>true</tt> iff a playlist is currently being expanded
	 */
	static boolean isExpanding (ContextWrapper context) {
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Does status indicate that a playlist is currently being loaded or expanded?
	 * 
	 * @return <tt>true</tt> iff a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Does status indicate that a playlist is currently being saved or expanded?
	 * 
	 * @return <tt>true</tt> iff a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate ();
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// While the status is SAVING the loader is left running. Otherwise a running load or save
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading () || loader.isSaving ())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending () || expander.isRunning ()) {
				expander.cancel ();
			}
		}
		super.onDestroy ();
	}

	/**
	 * Called by the system for each intent we send to this client.
	 * 
	 * @param intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction ();

		if (LOAD_ACTION.equals (action)) {
			setStatus (PlaylistStatus.LOADING);
			String filename = intent.getStringExtra (EXTRA_FILENAME);
			// Default maximum age: one day
			long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals (filename)) {
				Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

				// The cancel flags are set from onStartCommand on another thread while this runs.
				if (!cancelled && (loader == null || !loader.isCancelled ())
						&& (expander == null || !expander.isCancelled ())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent ();

							broadcastIntent.setAction (PLAYLIST_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after an uncancelled load that
							// produced a playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_FILENAME, filename);
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast (broadcastIntent);
						}
						return;
					} else {
						// No playlist was loaded, so tell listeners why
						Intent broadcastIntent = new Intent ();

						broadcastIntent.setAction (PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
						broadcastIntent.putExtra (EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast (broadcastIntent);
						return;
					}
				}
				//
				// Loading was cancelled
				//
				setStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastError (filename, null);
			} else {
				//
				// There's no file name to load by
				//
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
			}

		} else if (EXPAND_ACTION.equals (action)) {
			//
			// Expand currentPlaylist
			//
			setStatus (PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist originalPlaylist = currentPlaylist;

			if (originalPlaylist != null) {
				String originalPlaylistId = originalPlaylist.id;
				// A missing extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals (filename)
						&& intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

				// This handles a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, originalPlaylist.id);
					return;
				} else {
					//
					// Expand the playlist
					//
					if (originalPlaylist != null) {
						Resources resources = getResources ();

						if (resources != null) {
							expander = new PlaylistExpander (originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								// Read the string arrays from the resources
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);

								// Set up the expander with some values from the original playlist
								expander.sourceFiles = originalPlaylist.sourceFiles;
								expander.sourceDescriptions = originalPlaylist.sourceDescriptions;
								expander.sourceTitles = originalPlaylist.sourceTitles;
								expander.sourceTypes = originalPlaylist.sourceTypes;

								// Expand the playlist
								playlist = expander.expand (files, titles, descriptions, trackTypes).build ();
							}
						}
					}
				}

				//
				// Playlist is done expanding
				//
				if (expander != null && expander.isCancelled ()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, originalPlaylistId);
				} else {
					//
					// The playlist was not cancelled
					//
					if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						//
						// Playlist was successfully expanded, so tell the audio service,
						// then broadcast a message about its full expansion.
						//
						AudioService.onPlaylistExpanded (playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent ();

							broadcastIntent.setAction (PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// It is set before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast (broadcastIntent);
						}
						// The expanded playlist is saved. Status moves through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist (playlist, filename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, originalPlaylistId);
					}
				}
			} else {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}

		} else if (SAVE_ACTION.equals (action)) {
			// savePlaylist sets SAVING again only when its inputs are usable.
			setStatus (PlaylistStatus.SAVING);
			savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
		} else if (CANCEL_ACTION.equals (action)) {
			// Do nothing - this action is handled by onStartCommand()

		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs while onHandleIntent may be busy with earlier intents, so cancelling
		// here takes effect immediately. A queued CANCEL_ACTION would wait its turn.
		if (intent != null && CANCEL_ACTION.equals (intent.getAction ())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel ();
			}
			// Stopping the service makes onDestroy run its own cancellation of the loader and
			// expander.
			this.stopSelf ();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand (intent, flags, startId);
	}
}
