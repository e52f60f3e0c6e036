/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load reads a
 * file through a PlaylistLoader and checks its age. Expand merges string-array resources into the
 * current playlist through a PlaylistExpander and can save the result afterwards. Save writes the
 * current playlist. The playlist that was loaded or expanded is kept in the static currentPlaylist
 * so later intents build on it. Every status change is held in a volatile field and also persisted
 * to shared preferences, where the static helpers read it.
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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public class Audio509954_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX_CLASS = "com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.";
	
	private static final String ACTION_PREFIX = ACTION_PREFIX_CLASS+"PlaylistManager.";
	/**
	 * Preference file name; setStatus writes only the "STATUS" key in it.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX_CLASS+"PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	/**
	 * Extra keys use their own prefix, without the class segment that actions and broadcasts
	 * carry, so both senders and receivers must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX_CLASS+"PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	/**
	 * Carried on loaded, expanded and error broadcasts, but private, so receivers outside this
	 * class cannot name the key.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	
	// Access to these members MUST BE THREAD SAFE since they are cross-referenced across
	// threads both within this class as well as outside of this class.
	@Getter(AccessLevel.PACKAGE)
	@Setter(AccessLevel.PACKAGE)
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus. broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save. onStartCommand and onDestroy reach it from the main
	 * thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and not cleared in this class; a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio509954_PlaylistManager() {
		super("Audio509954_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so they stay within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistStore holds the writer built in savePlaylist, so it is left
		// alone. Otherwise a running or pending load is marked cancelled by setting its state
		// directly.
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String sAction = intent.getAction();
			
			if (ACTION_LOAD.equals(sAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent sends 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlistLoaded = null;
				// A null or empty filename fails at once. broadcastError omits the filename extra
				// when it is null.
				if (sFilename==null || "".equals(sFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				} else {
					playlistLoaded = loadPlaylist(sFilename, maxAgeMillisecs);
					// Cancellation is checked only after the load returns. Any of the flag, the
					// loader state or a cancelled leftover expander makes the result
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
					} else if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load, so a
							// failed load keeps the earlier playlist for EXPAND and SAVE.
							currentPlaylist = playlistLoaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(sAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the rest of this branch works on one object
				// even if another thread sets it meanwhile.
				final Playlist unexpandedPlaylist = currentPlaylist;
				final String sPlaylistId = (unexpandedPlaylist==null ? null : unexpandedPlaylist.id);
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sPlaylistId);
				} else {
					// Each id defaults to 0 when absent, so callers must supply all four array
					// resources.
					final int iFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int iTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int iDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int iTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !("".equals(sFilename));
					
					Playlist expandedPlaylist = null;

					// Returns before building an expander, leaving currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// A fresh expander for each request, stored in the field so
							// onStartCommand or onDestroy can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(iFilesResId);
								final String[] titles = res.getStringArray(iTitlesResId);
								final String[] descriptions = res.getStringArray(iDescriptionsResId);
								final String[] types = res.getStringArray(iTrackTypesResId);
								// The expander gets the current playlist's source arrays plus the
								// four resource arrays. The object returned by expand is then
								// built into the new playlist.
								playlistExpander.sourceFiles = unexpandedPlaylist.sourceFiles;
								playlistExpander.sourceTitles = unexpandedPlaylist.sourceTitles;
								playlistExpander.sourceDescriptions = unexpandedPlaylist.sourceDescriptions;
								playlistExpander.sourceTypes = unexpandedPlaylist.sourceTypes;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancelled expander wins over a built result: the result is dropped and
					// currentPlaylist keeps the unexpanded playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// persisted EXPANDED status is overwritten.
							savePlaylist(expandedPlaylist, sFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(sAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, sFilename);
			}
		}
	}

	/**
	 * Returns null unless the load succeeded, was not cancelled and is fresh. A cancelled load
	 * leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long start_ms = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Age is measured from the start of this load back to the loader's timestamp.
					// Example: start 100000, timestamp 40000, age 60000, which is fresh under the
					// one-day default of 86400000. A timestamp later than the start gives a
					// negative age, which counts as stale. A maxAgeMillisecs of 0 or less skips
					// the check.
					final long lifespanMs = start_ms - playlistStore.timestamp;

					if (maxAgeMillisecs > 0 && (lifespanMs < 0 || lifespanMs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Wraps the playlist in a loader used for writing. On success it broadcasts PLAYLIST_SAVED and
	 * returns early. A null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes the preference synchronously on the calling worker thread. Once this
	 * returns, readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored name is converted back with
	 * valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus mediaManagerStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			mediaManagerStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return mediaManagerStatus;
	}

	/**
	 * True only for the persisted LOADING or EXPANDING status, not the in-memory field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		
		return loadingOrExpanding;
	}

	/**
	 * True only while the persisted status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expandingAudioPlaylist = false;
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			expandingAudioPlaylist = true;
		}
		
		return expandingAudioPlaylist;
	}
	
	/**
	 * True for SAVING or EXPANDING, the states that finish by writing a file or replacing
	 * currentPlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		
		return savingOrExpanding;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Max age 0 makes the load accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio509954_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches running work
	 * without waiting behind the worker. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, which matches no branch for it. stopSelf then lets onDestroy cancel
	 * anything still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
