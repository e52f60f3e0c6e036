/*
 * Runs a screen that lists one audio playlist and drives playback of it through a bound
 * AudioService, with an AudioCacheService for downloads and saved progress. onCreate either builds
 * the playlist straight from resource arrays or asks the Audio512719_PlaylistManager service to
 * load or expand it, and that service answers through PlaylistManagerReceiver, which installs the
 * result, hands it to the player and redraws the list. onStart binds both services and registers
 * three local broadcast receivers, and onStop releases all of them, so every service-dependent
 * path checks for a null audioService or cacheService. Player broadcasts move the controls only
 * while the service is playing this same playlist. Shuffle and repeat modes are stored in a shared
 * preferences file, and each row's context menu carries the track index as the item id and the
 * chosen action as the group id.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click handler for the control bar and as the row-click and row-context-menu listener
 * that AudioListAdapter is built with in refreshTrackList.
 */
public class Audio512719 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener{

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;
	private Toast toast = null;
	/**
	 * serviceBinding is set as soon as bindService is called and stays set until onStop, so
	 * onStart never binds twice while a connection is pending; serviceBound is set only once
	 * onServiceConnected runs.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheServiceBound;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;

	private int toolbarSwatchColor;
	private CacheSyncTask cacheSyncTask;
	private String statusText;
	/**
	 * showingTrackInfo is true while the track info dialog is up; needRefreshAction decides
	 * whether the refresh menu item is kept; progressWhenReady remembers that refresh progress was
	 * asked for before the menu existed; the four MenuEnabled flags and shareOptionEnabled gate
	 * the matching menu entries.
	 */
	boolean showingTrackInfo, needRefreshAction, playlistExpandable, progressWhenReady,
			retainingConfig, ringtoneMenuEnabled = true, notificationMenuEnabled = true,
			alarmMenuEnabled = true, shareMenuEnabled = true, shareOptionEnabled = true;
	/**
	 * Each of these uses -1 for "none". pendingRequestCode and pendingTrackIndex carry a set-as
	 * request across the permission dialogs and the system settings screen, and every way out of
	 * that flow resets both to -1.
	 */
	private int autoPlayTrack = -1, pendingRequestCode = -1, pendingTrackIndex = -1, displayRotation = -1;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the visibility that the next blink tick applies before flipping it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * there and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
    private static boolean sEnabled = true;

	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton, pauseButton;

	/**
	 * "Audio" lowercased is "audio", and appending "_event" gives "audio_event".
	 */
	private static String getEventName() {
		String actName = "Audio";
		actName = actName.toLowerCase();
		actName += "_event";
		return actName;
	}

	/**
	 * Stays -1 until onCreate asks AdSlotProvider for it; the share paths use it for their
	 * fallback title.
	 */
	int defaultTitleId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio512719_activity_title);
	}

	/**
	 * Request codes 1, 2 and 3 are the set-as types that requestWriteThenSetAs passes to
	 * requestPermissions, mapped back here to ringtone, notification and alarm. An empty result
	 * array, which happens when the request is interrupted, or a denial leaves the track
	 * unchanged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		switch (requestCode) {

			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		// Cleared for every request code, so a retry has to start again from the context menu.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service's playlist counts
	 * as the same one by isSamePlaylist; the broadcast receiver, next and previous and the seek
	 * bar all rely on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Starting colors for the control icons until applyToolbarColors replaces them with theme or
	 * swatch colors.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF; 
	/**
	 * A toolbarColor of -1 means no tint was supplied, so the primary text color of the toolbar
	 * theme becomes the accent; if the theme attribute is missing, accentColor keeps its previous
	 * value. iconColor is the theme's inactive version of that accent, used for the shuffle and
	 * repeat indicators when they are off.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyle(this, toolbarThemeId));
				accentColor = toolbarColor;
			}
		} else {
			accentColor = toolbarColor;
		}

		iconColor = accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, toolbarThemeId), accentColor);
		}
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Exactly one of the two buttons is visible at a time; pause shows only when the service is
	 * playing and its playlist is this one, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so no runtime check
	 * exists and the answer is always true.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Looks the view up on first use and caches it; when the layout has no such view the call does
	 * nothing.
	 */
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

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title shown so it can be saved across recreation and compared
		// with the no-track text elsewhere.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * OFF and any unknown value draw the plain repeat icon in the inactive color, ALL_TRACKS draws
	 * it in the accent color, and ONE_TRACK switches to the repeat-one icon in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the enum
	 * name under REPEAT_MODE. The options menu passes null, so only the toolbar button shows a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * With a preferences file the stored name, or OFF by default, decides the result, and
	 * Enum.valueOf throws if the stored text is not an exact constant name; the playlist, service
	 * and OFF fallbacks apply only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {

		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedRepeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (savedRepeatMode == null) {

			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return savedRepeatMode;
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
	 * value reset the shuffle drawable and the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode savedShuffleMode) {

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			switch (savedShuffleMode) {
				case SHUFFLE: {
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Turning shuffle on reorders the local list right away and redraws the rows; turning it off
	 * only records the mode and does not restore any earlier order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		// The service's list is reshuffled only when hasSameOrder says it differs from the freshly
		// shuffled local list, or when there is no local list, so a list the two sides share is
		// not shuffled twice.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = false;
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					shuffle = true;
				}

				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Same lookup as getSavedRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as both the stored
	 * default and the last fallback.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {

		Playlist.ShuffleMode playlistShuffleMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistShuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (playlistShuffleMode == null) {
			if (playlist != null) {
				playlistShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistShuffleMode = audioService.getShuffleMode();
			} else {
				playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistShuffleMode;
	}

	/**
	 * A single Toast is reused, so rapid taps replace its text instead of queueing one toast per
	 * tap; null or empty messages show nothing.
	 */
	private void showToast(String message) {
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
	 * The manager reads the saved JSON file if it is younger than maxAge milliseconds and answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes one day normally and 0 when
	 * track info is being restored.
	 */
	private void loadPlaylist(final long maxAge) {

		Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.action.LOAD", null, this, Audio512719_PlaylistManager.class);

		// Info needed to load the Playlist.
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio512719_playlist.json");
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The local index always moves, but playback starts only when the adapter has an item at that
	 * index and the service is bound; the play intent carries the index, and the service first
	 * receives this playlist with autoplay off.
	 */
	private void playTrackAt(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clearing the cached view makes refreshPlaybackUi treat the title as unset and fill
			// it from the service's now-playing text.
			trackTitleView = null;

			// When the service is not bound yet, it is bound with the same play intent and the UI
			// refresh waits for onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Registers an empty playlist shell with the saved modes and this class name as id, then asks
	 * the manager to fill it from the four resource arrays and save it; the refresh progress stays
	 * up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio512719_PlaylistManager.class);

		// Info needed to expand the Playlist.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = "Audio512719/playlist_950719_714959_512719";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio512719_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID", R.array.Audio512719_track_files);
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio512719_track_titles);
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio512719_track_descriptions);
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio512719_track_types);
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio512719_playlist.json");

		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Does nothing until currentTimeView has been looked up; the view is made visible so blinking
	 * starts from a shown state.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first call builds the adapter with this activity as context, click listener and
	 * context-menu listener; later calls only swap in the current playlist. The scroll position
	 * saved as listIndex by savePlaybackState is restored each time.
	 */
	private void refreshTrackList() {

		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {

			AudioListAdapter adapter = new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio512719
			);
			trackList.setAdapter(adapter);

		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			int firstVisibleItemIndex = state.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}

		// A pending autoplay starts only when the service is stopped, or paused on a different
		// playlist, so a list that is already playing is not restarted. autoPlayTrack is consumed
		// either way.
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (playFirstPending) {

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, the method returns here and playFirstPending is left as it
				// is.
				return;
			}

			playFirstPending = false;
		}
	}

	/**
	 * Each tick applies timeBlinkVisible and then flips it: starting from false, the first tick
	 * hides the time and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			}
	);

	/**
	 * Maps each service state onto the controls: Preparing shows the new title and a zero position
	 * with the time blinking, Playing does a full refresh, Paused stops blinking so the paused
	 * time stays visible, and Stopped resets the position. The adapter is redrawn afterwards so
	 * row indicators follow the state.
	 */
	private void onPlayerStateChanged(AudioService.PlaybackState playerState) {

		switch (playerState) {

			case Preparing: {
				if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				startTimeBlink();

				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");

				break;
			}

			case Playing:
				refreshPlaybackUi();
				updatePlayPauseButtons(true);
				startTimeBlink();
				break;

			case Paused:
				updatePlayPauseButtons(false);
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
				break;

			case Stopped: {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					seekBar.setProgress(0);
				}

				setCurrentTimeText("0:00");
				updatePlayPauseButtons(false);
				startTimeBlink();
				// A real track title is blanked on stop, while the no-track label is left in
				// place.
				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					setTrackTitle("");
				}
				break;
			}

			default:
				break;
		}

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignored until refreshPlaybackUi has found the seek bar; the position uses the same units as
	 * the seek bar maximum, which comes from getDuration.
	 */
	private void onServicePositionChanged(int position) {

		if (seekBar != null) {
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		}
	}

	/**
	 * A named file shared by this screen for shuffle and repeat; the list position goes to
	 * getPreferences instead, whose file is named after the activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.WelbeNex.hitampink.InsuranceCompanies.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio512719_activity_title);

		// The control bar is a ViewStub swapped for the music_controls layout before any control
		// is looked up, so every findViewById below depends on this inflation.
		ViewStub viewStubControls = (ViewStub) findViewById(R.id.music_controls);

		if (viewStubControls != null) {
			viewStubControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			viewStubControls.setInflatedId(View.NO_ID);

			View controlsView = viewStubControls.inflate();

			if (controlsView == null) {
				viewStubControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView is required by the layout; unlike the controls it is used without a
		// null check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		trackList.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
		}

		boolean restoringTrackInfo = false;

		// State restored after recreation. A track-info dialog that was shown or pending sets
		// restoringTrackInfo, which forces a fresh playlist load below with maxAge 0.
		if (savedInstanceState != null) {

			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not read the track to autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// While the manager is neither loading nor expanding, an expandable playlist is loaded
		// from its saved file, and any other playlist is built directly from the resource arrays
		// and shown at once.
		if (!Audio512719_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio512719_track_types,
					R.array.Audio512719_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist up to a day old is reused unless track info is pending.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);

			} else {

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.name = "Audio512719/playlist_950719_714959_512719";
				playlistExpander = playlistExpander.withResources(
						this,
						R.array.Audio512719_track_files,
						R.array.Audio512719_track_titles,
						R.array.Audio512719_track_descriptions,
						R.array.Audio512719_track_types
				);
				playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		} else {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio512719_track_types,
						R.array.Audio512719_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if (Audio512719_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch color
		// arrives.
		applyToolbarColors(-1);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {

			int viewId = view.getId();

			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist; nothing happens while the service is unbound.
			if (viewId == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", startIndex);

					intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.next) {

				if (isPlayingThisPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.prev) {

				if (isPlayingThisPlaylist()) {

					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {

				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

				if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

				switch (savedRepeatMode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * If the menu exists, the refresh item's action view is expanded to show progress; otherwise
	 * progressWhenReady is set so onCreateOptionsMenu shows it once the item exists.
	 */
	private void showRefreshAction() {
		boolean needProgress = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			needProgress = true;
		}

		progressWhenReady = needProgress;
	}

	/**
	 * Also clears progressWhenReady, so a later menu rebuild does not bring the progress back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private MenuItem refreshMenuItem;

	/**
	 * Share is pinned to the toolbar with an icon when enabled, and the refresh item is kept only
	 * for an expandable playlist; refreshMenuItem is null whenever there is no refresh action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs before each showing of the menu, so the radio items in the shuffle and repeat submenus
	 * always reflect the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				int menuItemId = (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				int menuItemId;

				switch (savedRepeatMode) {

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		// The shuffle and repeat cases fall through on purpose: an earlier case fills the mode and
		// later cases only fill it while it is still null, so each item ends up with its own
		// value. The repeat items need a loaded playlist, otherwise they stay unhandled and go to
		// the superclass.
		switch (item.getItemId()) {

			// Shuffle mode
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			case R.id.shuffle_mode_on:
				if (shuffleMode == null) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}

				setShuffleMode(shuffleMode, null);
				break;

			// Repeat mode
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
				}

			case R.id.repeat_mode_single:
				if (repeatMode == null) {
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
					}
				}

			case R.id.repeat_mode_all:
				if (repeatMode == null) {
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					}
				}

				if (repeatMode != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}

				break;

			// Share text comes from the service's now-playing text plus the item's web uri when
			// the service has a track, otherwise from the playlist's current item.
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {

					// If the service is running then share its now-playing text.
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem sharedItem = audioService.getCurrentItem();

					if (sharedItem != null && sharedItem.isWebUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += sharedItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedAudioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(selectedAudioItem);
				}

				handled = true;

				// Covers a service track with no usable title and no web uri, and the case where
				// neither branch ran.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, defaultTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The list position is saved before the playlist is rebuilt from resources.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsThenSetAs;
		// once the permission is granted, the saved request continues with the storage permission
		// step, and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteThenSetAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds the two managed dialogs. The track info dialog keeps its inflated view in
	 * trackInfoView so onPrepareDialog can fill it on each showing, and both ways of closing it
	 * clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		Context context = this;

		switch (id) {

			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG_ID: {

				dialog = new ProgressDialog(context);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the wait stops the running fetch and drops the pending item;
				// removeDialog discards the cached dialog, so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (metadataTask != null) {

							metadataTask.cancel(true);
							metadataTask = null;

							pendingAudioItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog each optional field appears with its heading
	 * and divider line only when it has text; for the waiting dialog it starts the fetch that fits
	 * the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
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

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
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

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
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

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
							// Posting waits until the dialog has been laid out, since scrolling an
							// unmeasured ScrollView would have no effect; the restored offset
							// comes from onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {

			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {

					// A live stream whose uri equals lastBadUrl skips the fetch and shows empty
					// info right away.
					if (isNewStreamUrl(audioItem.uri)) {
						pendingAudioItem = audioItem;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio512719ShoutcastListener(this, audioItem));
						metadataTask = htmlTask;
						htmlTask.execute(audioItem.uri);
					} else {
						handler.post(new Audio512719UpdateTask(this, audioItem));
					}
				} else {
					pendingAudioItem = audioItem;
					TrackInfoCallback listener = new Audio512719TrackInfoCallback(this, audioItem);

					// Bundled assets are read through a file descriptor; anything else is treated
					// as a uri that StreamMetadataTask reads.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;

						try {
							String uri = audioItem.uri;

							// Assets are opened relative to playlist.folder: folder "music" and
							// uri "a.mp3" give "music/a.mp3". A null or empty folder uses the uri
							// as it is. A recreated screen whose list is still loading takes the
							// folder from the manager's list.
							Playlist source = playlist != null ? playlist : Audio512719_PlaylistManager.getCurrentPlaylist();
							String path = source != null ? source.folder : null;
							if (path == null || "".equals(path)) {
								path = uri;
							} else {
								path += "/" + uri;
							}

							// openFd throws IOException when the asset cannot be opened, which
							// lands in the catch block: the request state is cleared and the
							// waiting dialog is closed with an error toast.
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {

							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;

							if (handler != null) {
								handler.post(new AssetFailureRunnable(this, audioItem));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						metadataTask = streamTask;
						streamTask.execute(audioItem.uri);
					}
				}
			} else {

				// With no pending item, for example when the dialog was restored without one, the
				// dialog is closed with an error; the close is posted so it runs after showDialog
				// has finished.
				if (handler != null) {
					handler.post(new NoPendingRunnable(this));
				}
			}
		}
	}

	/**
	 * Saves the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when there is none (for example an empty list),
	 * together with the playlist's player state and current index; refreshTrackList reads
	 * listIndex back.
	 */
	private void savePlaybackState() {
		
		if (layoutManager != null) {
			int itemToShow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemToShow == RecyclerView.NO_POSITION) {
				itemToShow = 0;
			}

			SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);

			if (appPrefs != null) {
				SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", itemToShow);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * When the screen comes back from being stopped, an expandable playlist is brought up to date:
	 * after an expansion it is expanded again, after a save it is reloaded if under a day old, and
	 * any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();

		if (playlistExpandable) {

			AdLoader.resume();

			PlaylistStatus playlistStatus = Audio512719_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {

				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the open dialog so the description reopens where the
		// user left it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Set when the activity is being recreated for a configuration change; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player with a START intent and the cache service together, so onStop can
		// release both as a pair.
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to get notified when the AudioService broadcasts messages.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilters = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED");
			audioServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED");
			audioServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED");
			audioServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR");
			audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilters);
			}
		}
		
		// Register to get notified when the SetRingtoneService broadcasts messages.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceFilters = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR");
			ringtoneServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilters);
			}
		}

		// Register to get notified when the PlaylistManager broadcasts messages.
		if (playlistReceiver == null) {
			IntentFilter playlistServiceFilters = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistServiceFilters.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.ERROR");
			playlistServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistServiceFilters);
			}
		}
		
		// Runs before the connection arrives as well, which shows the disabled no-track state
		// until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Re-finds the seek bar every time because onStop drops it. When the service is playing this
	 * list the bar is enabled, its maximum set to the track duration and the position filled in;
	 * otherwise everything returns to the zeroed, blinking no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					// A position or duration of -1 means the service has no value yet, and it is
					// shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second position updates, which continue only while the
					// service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only drags by the user seek, and only when the service is playing this
						// list; otherwise the time label moves alone.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		
		super.onStop();

		// Writes the playlist back through the manager unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio512719_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still waiting for its connection is released too. serviceBinding is cleared
		// together with serviceBound, so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheService = null;
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {

			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {

			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The playlist travels to the manager through its static setCurrentPlaylist slot, and the SAVE
	 * intent tells it which file to write.
	 */
	private void savePlaylistToFile() {

		Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.action.SAVE", null, this, Audio512719_PlaylistManager.class);

		// Info needed to save the Playlist.
		intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME", "Audio512719_playlist.json");

		Audio512719_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The set-as type 1, 2 or 3 doubles as the permission request code so
	 * onRequestPermissionsResult can map the answer back. With storage permission already granted
	 * the track is set at once and the pending values are cleared; otherwise they stay set until
	 * the permission answer arrives.
	 */
	private void requestWriteThenSetAs(final int setAsType, final int trackIndex) {

		pendingRequestCode = setAsType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {

			switch (setAsType) {

				case 1:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		} else {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio512719.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setAsType);
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Explains the need, then opens the system screen that lets this app modify system settings;
	 * the answer comes back as request 50 in onActivityResult, which continues the flow.
	 */
	private void requestWriteSettingsThenSetAs(int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// Open the screen where the user can allow this app to modify system settings.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.WelbeNex.hitampink.InsuranceCompanies"));
						startActivityForResult(settingsIntent, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist is loaded, that the index
	 * is valid, that the item is not a live stream and, for ringtones, that the device has
	 * telephony; only then does SetRingtoneService receive the item, the playlist folder and the
	 * type.
	 */
	private void setTrackAs(int trackIndex, int setAsType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSetAsTypeName(setAsType)),
								Toast.LENGTH_LONG).
								show();

					} else if (!hasTelephony() && 
					           (setAsType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).
						show();
						
					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_TYPE", setAsType);

						startService(intent);
					}

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(setAsType)),
					Toast.LENGTH_LONG).
					show();
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
	 * without a voice radio.
	 */
	private boolean hasTelephony () {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Accepts only the three RingtoneManager type constants, which are all that setTrackAs is
	 * called with here, and throws for anything else.
	 */
	private String getSetAsTypeName(int setAsType) {
		int typeNameId;

		switch (setAsType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setAsType);
		}

		return getString(typeNameId);
	}

	/**
	 * Refreshes the position every second and reschedules itself only while the service is
	 * playing, so pausing or stopping ends the loop until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int serviceSeekPosition = audioService.getPosition();

					if (serviceSeekPosition != -1) {
						seekBar.setProgress(serviceSeekPosition);
						setCurrentTimeText(TimeFormatter.format(serviceSeekPosition));
					} else {
						seekBar.setProgress(serviceSeekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	
	/**
	 * The fetch is cancelled and the blink timer stopped so neither keeps calling back into a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so playback started
	 * from another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED".equals(intentAction)) {

				String stateExtra = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.STATE");
				intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of an AudioService.PlaybackState
				// constant. Enum.valueOf throws on anything else, including null.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateExtra);
				onPlayerStateChanged(playerState);

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED".equals(intentAction)) {

				// A missing position extra is read as 0.
				int serviceSeekPosition = intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.SEEK_POSITION", 0);
				onServicePositionChanged(serviceSeekPosition);

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

				String nowPlayingText = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track label; while the service is stopped, a real title
				// already on screen is blanked instead, the same as the Stopped case in
				// onPlayerStateChanged.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
					        audioService.getState() == AudioService.PlaybackState.Stopped &&
					        statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED".equals(intentAction)) {

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR".equals(intentAction)) {

				String errorMessage = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping the service's current track
	 * selected. A service holding a different playlist, by isSamePlaylist, is left untouched, and
	 * a service with no playlist simply receives the new one.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepareMerge();

				// The callers assign playlist before calling, so this compares the service's list
				// with the new one.
				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the service's current track selected in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the track being played.
					// Otherwise the track is searched for in the new list, first as an item and
					// then by uri: with the service index at -1 while playing X, and X at position
					// 5 of the new list, position 5 is selected.
					if (currentIndex == -1 ||
							!AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's playback state so the new list shows the right play state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

				// Computed before the playlist field is replaced, so it tells whether the service
				// held no list or the old one; it can only be true when audioService is not null.
				boolean isCurrentList = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isCurrentList = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio512719_PlaylistManager.getCurrentPlaylist();

				// The loaded list takes the saved shuffle and repeat modes, is handed to the
				// service, redrawn and written back to the file, and the controls are refreshed; a
				// paused service gets a steady time display instead of a blinking one.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					savePlaylistToFile();

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

				boolean isCurrentList = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isCurrentList = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio512719_PlaylistManager.getCurrentPlaylist();

				// Same installation as after a load, without a save, because expandPlaylist asked
				// the manager to save after expanding, and without a controls refresh.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshAction();

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio512719.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

				String status = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS");

				if (status != null) {

					// Enum.valueOf throws if the status text is not an exact PlaylistStatus name;
					// only an expansion error changes anything, hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch color of -1 leaves the control bar background unchanged; the text tint is passed
	 * on, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textTint) {

		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
			if (playerView != null) {
				playerView.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(textTint);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isThemeEnabled(this, "material");
	}

	private static AndromoActivity.ThemeHelper sParentChecker = new AndromoActivity.ThemeHelper();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Texts for the track info dialog, filled by showTrackInfo and carried across recreation
	 * through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	
	private View trackInfoView;
	
	/**
	 * The running track-info query; it is non-null only while a query is in progress, and
	 * cancelling the waiting dialog cancels it.
	 */
	MetadataTask metadataTask;

	/**
	 * The item whose info is wanted. It must be set before showDialog for the waiting dialog,
	 * because onPrepareDialog reads it to choose and start the fetch.
	 */
	AudioItem pendingAudioItem;
	
	/**
	 * The stream uri that live-stream fetches are skipped for, saved under the LastBad7Html key;
	 * volatile makes a write from any thread visible to readers on others.
	 */
	volatile String lastBadUrl;

	private boolean playFirstPending;

	/**
	 * Returns true for any non-null uri that differs from lastBadUrl; a null uri never counts as
	 * new.
	 */
	private boolean isNewStreamUrl(String url) {
		boolean isNew = false;
		
		if (url != null && !url.equals(lastBadUrl)) {
			isNew = true;
		}
		
		return isNew;
	}
	
	/**
	 * Ids for the two managed dialogs built in onCreateDialog; any other id goes to the
	 * superclass.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Posted when an asset cannot be opened: closes the waiting dialog and names the failing uri
	 * in a toast.
	 */
	private final class AssetFailureRunnable implements Runnable {
		private final Audio512719 activity;
		private final AudioItem audioItem;

		private AssetFailureRunnable(Audio512719 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

			Toast.makeText( activity,
					getString( R.string.error_not_getting_audio_track_assets,
							audioItem.uri ),
							Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Posted when the waiting dialog is shown with no pending item.
	 */
	private final class NoPendingRunnable implements Runnable {
		private final Audio512719 activity;

		private NoPendingRunnable(Audio512719 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

			Toast.makeText(activity, R.string.error_getting_track_info_first, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On success it shows the item's own title and description with no stream data, ignoring the
	 * metadata passed in; on failure it clears the request state and posts the error runnable.
	 */
	private final class MetadataFetchListener implements TrackInfoCallback {
		private final Audio512719 activity;
		private final AudioItem audioItem;

		private MetadataFetchListener(Audio512719 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		public void onTrackInfo(TrackInfo meta) {
			activity.showTrackInfo(audioItem, ShoutcastInfo.none());
		}

		public void onAudioMetadataFailure(Exception e) {
			e.printStackTrace();
			activity.metadataTask = null;
			activity.pendingAudioItem = null;

			if (handler != null) {
				handler.post(new MetadataErrorRunnable(activity));
			}
		}
	}

	/**
	 * Passes the stream status info on to showTrackInfo; on error the uri and code are ignored and
	 * only the generic error is shown.
	 */
	private final class HtmlFetchListener implements HtmlFetchTask.Listener {
		private final Audio512719 activity;
		private final AudioItem audioItem;

		private HtmlFetchListener(Audio512719 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		public void onTrackData(ShoutcastInfo info) {
			activity.showTrackInfo(audioItem, info);
		}

		public void onError(String uri, int code) {
			activity.metadataTask = null;
			activity.pendingAudioItem = null;

			if (handler != null) {
				handler.post(new MetadataErrorRunnable(activity));
			}
		}
	}

	/**
	 * Closes the waiting dialog and shows the generic metadata error.
	 */
	private final class MetadataErrorRunnable implements Runnable {
		private final Audio512719 activity;

		private MetadataErrorRunnable(Audio512719 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

			Toast.makeText(activity, R.string.error_getting_metadata, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The request state is cleared at once, while the dialog work is posted to the main-thread
	 * handler, so this can be called from a fetch callback. With stream data the title becomes the
	 * item title, two line breaks and the song title, for example "Radio", a blank line, then
	 * "Tune", and a five-line status block is built.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo decoded) {
		
		metadataTask = null;
		pendingAudioItem = null;
		
		if (handler != null) { 
			handler.post(
					new Runnable () { 
						@Override
						public void run () {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

							String newLine = System.getProperty("line.separator");

							String shoutcastData = "";
							
							if (decoded != null && decoded != ShoutcastInfo.none()) {
								
								if (decoded.getSongTitle().length() > 0) {
									trackInfoTitle = audioItem.title + newLine + newLine + decoded.getSongTitle();
								} else {
									trackInfoTitle = audioItem.title;
								}

								// A nonzero online value picks the online wording; the listener
								// counts and bitrate are formatted into their string resources.
								shoutcastData = getString(decoded.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, decoded.currentListeners, decoded.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, decoded.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, decoded.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, decoded.bitrate);
								
							} else {
								
								trackInfoTitle = audioItem.title;
							}

							trackInfoShoutcast = shoutcastData;
							// Artist, album and year are cleared so no text from an earlier track
							// remains in the dialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG_ID);
							isNewStreamUrl(audioItem.uri);
						}
					}
			);
		}
	}

	/** The query is over: its task and item are let go, so a cancel no longer finds them. */
	void endTrackInfoRequest() {
		metadataTask = null;
		pendingAudioItem = null;
	}

	/** The info dialog shows new text, so it opens at the top. */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/** The waiting dialog goes once the query has its answer. */
	void stopTrackInfoProgress() {
		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * On connect the service reference is taken from the binder, the controls are refreshed and a
	 * paused service gets a steady time display. serviceBinding stays set; onStop clears it
	 * together with serviceBound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {

				if (audioService.getState() == AudioService.PlaybackState.Paused) {

					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			}

			if (playlist != null && audioService != null) {

				// Give the service our playlist if it has none yet.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with the same playlist gives its own instance to this screen and the
				// adapter, so both sides work on one list object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {

					playlist = servicePlaylist;

					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play requested through the intent takes precedence over a pending
				// first-track play. Both are consumed here, so refreshTrackList will not repeat them.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {

					playTrackAt(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the cache service at audio_cache.dat, merges this screen's own cache file into
		// it, then starts CacheSyncTask to reconcile cache entries with the files and the player.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio512719_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise true only if
	 * the file at the service's path for that name exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id holds the track index, the group id the chosen action.
		int menuItemId = item.getItemId();

		// An id of -1 does not come from a track row, so the superclass handles it; each group
		// below returns true even when its checks leave nothing to do.
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {

			// Track info
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						// showDialog leads to onPrepareDialog, which reads pendingAudioItem and
						// starts the matching fetch.
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				return true;
			}

			// Set as ringtone
			case 1: {
				if (ringtoneMenuEnabled) {
					// Without the write-settings permission the system settings screen comes
					// first; the storage permission follows in requestWriteThenSetAs, and
					// setTrackAs runs last.
					if (canWriteSettings()) {
						requestWriteThenSetAs(1, menuItemId);
					} else {
						requestWriteSettingsThenSetAs(1, menuItemId);
					}
				}
				return true;
			}

			// Set as notification sound
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteThenSetAs(2, menuItemId);
					} else {
						requestWriteSettingsThenSetAs(2, menuItemId);
					}
				}
				return true;
			}

			// Set as alarm sound
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteThenSetAs(3, menuItemId);
					} else {
						requestWriteSettingsThenSetAs(3, menuItemId);
					}
				}
				return true;
			}

			// Share
			case 4: {
				if (shareMenuEnabled) {

					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedAudioItem = playlist.getItem(menuItemId);

						if (selectedAudioItem != null) {
							String shareText = buildNowPlayingText(selectedAudioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, defaultTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(menuItemId);

					if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {

						// Builds a PLAY intent carrying the track index, playlist id, manager
						// prefix, title and a PendingIntent that reloads the saved playlist, then
						// wraps it in a PendingIntent that the cache service fires after the
						// download. Intent equality ignores extras, so the fresh request codes
						// keep these PendingIntents from being merged with earlier ones.
						int requestCode = IdGenerator.next();

						String trackTitle = selectedAudioItem.title;

						Intent playIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", menuItemId);
						playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_MANAGER_PREFIX", Audio512719_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Audio512719_PlaylistManager.createLoadIntent(this, "Audio512719_playlist.json");
						playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent playTask = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playTask != null) {

							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the same uri and autoplay data.
							if (cacheService != null) {
								cacheService.download(selectedAudioItem.uri, false, true, playTask);

							} else {

								Intent downloadIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", selectedAudioItem.uri);
								downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT", playTask);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			// Queue download
			case 12: {
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(menuItemId);

					if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {

						if (cacheService != null) {
							cacheService.queueDownload(selectedAudioItem.uri);

						} else {

							Intent downloadIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", selectedAudioItem.uri);
							downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}

			// Cancel download
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (playlist != null && cacheService != null) {
					AudioItem selectedAudioItem = playlist.getItem(menuItemId);

					if (selectedAudioItem != null) {
						cacheService.cancelDownload(selectedAudioItem.uri);
					}
				}
				return true;
			}

			// Play
			case 14:
			case 15: {
				playTrackAt(menuItemId);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause
			case 16: {
				// Pause and stop act only on the row that is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {

					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// Stop
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {

					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// Reset track progress
			case 18: {
				// The playing row is also rewound in the service; any other row only has its
				// stored progress cleared, which needs the cache service. The rows are redrawn
				// only if something was reset.
				if (audioService != null && playlist != null) {

					boolean isReset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {

						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
						}

						isReset = true;

					} else if (cacheService != null) {

						cacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);

						isReset = true;
					}

					if (isReset) {

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Delete downloaded file
			case 19: {
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(menuItemId);

					if (selectedAudioItem != null) {

						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedAudioItem.uri);

						} else {

							Intent deleteIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", selectedAudioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Every entry uses the action as its group id and the row position as its item id, matching
	 * onContextItemSelected; a position outside the playlist gets no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			if (audioItem != null) {
				// The playback and download commands are offered only where they apply to the row.
				boolean playingRow = isPlayingThisPlaylist() && playlist.isCurrent(position) && audioService.hasTrack();
				CacheItem cached = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
				boolean downloading = cached.state == CacheItem.DownloadState.QUEUED
						|| cached.state == CacheItem.DownloadState.DOWNLOADING;
				// Play and pause are exclusive: pause appears only on the playing row while the
				// service is actually playing; the short-circuit skips audioService when the row
				// is not playing.
				if (!playingRow || !audioService.isPlaying()) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				} else {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (playingRow) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (playingRow || cached.progress > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				// Download and queue appear only for a downloadable track that is neither
				// downloaded nor queued or downloading; cancel appears while queued or
				// downloading, and delete once downloaded.
				if (audioItem.isDownloadable() && !cached.downloaded && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download);
					menu.add(12, position, 0, R.string.audio_context_menu_add_to_queue);
				}
				if (downloading && cacheService != null) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel);
				}
				if (cached.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Appends whichever of album, artist and year exist in brackets, comma-separated in that
	 * order, so title Song with album A and artist B gives "Song (A, B)", then a web uri after a
	 * space. Without a title the uri, or an empty string, is used. The result is always formatted
	 * through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String nowPlaying = "";

		if (audioItem != null) {

			String itemTitle = audioItem.title;

			if (itemTitle != null && itemTitle.length() > 0) {

				String album = audioItem.album;
				String artistName = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {

					itemTitle += " (";

					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artistName;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							itemTitle += artistName;
							if (hasYear) {
								itemTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								itemTitle += year;
							}
						}
					}

					itemTitle += ")";
				}

				if (audioItem.isWebUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += audioItem.uri;
				}

			} else {

				itemTitle = audioItem.uri;

				if (itemTitle != null && itemTitle.length() > 0) {
					itemTitle = audioItem.uri;
				} else {
					itemTitle = "";
				}
			}

			nowPlaying = itemTitle;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runs on a worker thread and walks the playlist, stopping early once cancelled, since onStop
	 * cancels it. For items with a cache entry it makes the downloaded flag agree with the files
	 * on disk, requeues queued downloads when downloading is allowed and marks stale PLAYING or
	 * STREAMING entries STOPPED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {

			Playlist currentPlaylist = playlist;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null) {

				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean canDownload = NetworkUtils.canDownload();

				if (audioService != null) {

					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {

							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (cacheService.hasItem(uri)) {

								CacheItem cacheItem = cacheService.getItem(uri);

								// Bring the cache state in line with the files that really exist.
								if (cacheItem.downloaded) {
									if (!(storageReadable && isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemSaved(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
									}
									changed = true;
								}

								// Read from the entry fetched before the updates above, so a
								// change made in this iteration is not seen here.
								CacheItem.DownloadState state = cacheItem.state;

								if (canDownload && state == CacheItem.DownloadState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									cacheService.setItemStatus(uri, CacheItem.DownloadState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player; when the service is neither playing nor paused, it is
							// left alone.
							if (isSamePlaylist && isCurrentItem) {

								CacheItem.DownloadState newState;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.DownloadState.STREAMING;
									} else {
										newState = CacheItem.DownloadState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.DownloadState.PAUSED;
								}

								cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {

					// Without a player only the file checks run; entries already in agreement are
					// skipped and any other reconciled entry counts as a change.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {

							String uri = audioItem.uri;

							if (cacheService.hasItem(uri)) {

								CacheItem cacheItem = cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemSaved(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The rows are redrawn only when an uncancelled run changed at least one entry.
			if (!isCancelled() && changed && trackList != null) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
