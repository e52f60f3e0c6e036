/*
 * Shows one screen's audio playlist as a list with transport controls, plays tracks through a
 * bound AudioService and tracks download state through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio509954_PlaylistManager.
 * The manager answers through local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist_ and a sync with the service. The skip buttons and several row commands first ask
 * isPlayingThisPlaylist whether the service holds this same playlist: if so they command the
 * service, otherwise they only move the local selection. onStart binds both services and registers
 * the receivers, onStop saves the playlist and undoes each of these, and shuffle and repeat modes
 * live in shared preferences and are pushed to both playlists.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so onItemClick, onCreateItemContextMenu and
 * onContextItemSelected all index rows by their position in playlist_.
 */
public class Audio509954 extends AndromoActivity
      implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
   private static boolean enabled_ = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the "material"
    * theme is enabled.
    */
   private static AndromoActivity.ThemeHelper sActivityHelper_ = new AndromoActivity.ThemeHelper();

   /**
    * Managed dialog ids: showDialog and removeDialog pass them, onCreateDialog builds the dialog
    * for each, and onPrepareDialog fills the info dialog or starts the metadata query before each
    * showing.
    */
   final static int DIALOG_TRACK_INFO = 2;
   final static int DIALOG_GETTING_TRACK_INFO = 3;

   private int toolbarColor_;
   /**
    * Last text given to setStatusText, kept so it survives recreation under "StatusText" and so
    * refreshPlaybackUi and the broadcast handlers can tell whether the title line still shows the
    * no_track placeholder.
    */
   private String statusText_;  // now playing

   /**
    * Filled from the binder in onServiceConnected and set to null only in onDestroy, so it can
    * still refer to the service after onStop has unbound it; serviceBound_ tracks the binding
    * itself.
    */
   private AudioService audioService_;
   private AudioServiceReceiver audioServiceReceiver_;
   private boolean cacheServiceBound_;
   /**
    * Null until the cache service connects and again after onStop; the cache commands check it,
    * and several fall back to a start request with an intent when it is null.
    */
   private AudioCacheService audioCacheService_;
   private SetRingtoneReceiver ringtoneReceiver_;
   private PlaylistManagerReceiver playlistManagerReceiver_;
   private LocalBroadcastManager localBroadcastManager_;
   /**
    * Started each time the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask syncTask_;
   /**
    * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
    * its scroll offset from it.
    */
   private View trackInfoView_;

   /**
    * Content of the track info dialog. setTrackInfo fills these strings, onPrepareDialog shows a
    * section only when its string is non-empty, and onSaveInstanceState and onCreate carry them
    * across recreation so a showing dialog can be rebuilt with the same text and scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info the waiting dialog is fetching, and the task doing the fetch. The item must
    * be set before showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to
    * choose the task; the progress dialog's cancel listener and onDestroy cancel the task, and
    * showTrackInfo clears both when the answer arrives.
    */
   AudioItem pendingItem;
   MetadataTask pendingTask;
   /**
    * A live stream whose uri equals this value gets no HTML fetch: isNewStreamUrl returns false
    * and its info is shown with ShoutcastInfo.none(). It is carried across recreation under
    * "LastBad7Html".
    */
   volatile String lastBadUrl;

   /**
    * True when the track arrays can be expanded by the playlist manager; it decides whether
    * onRestart reloads or re-expands and whether onStop saves the playlist.
    */
   private boolean playlistExpandable_;
   /**
    * Asks for track 0 to be played as soon as both the service and a playlist are ready; onCreate
    * resets it to false, and onServiceConnected and updateTrackList clear it once they act on it.
    */
   private boolean startPlaybackPending_;
   private boolean retainedInstance_;
   protected RecyclerView trackList_;
   protected LinearLayoutManager layoutManager_;
   /**
    * Refresh action whose expanded action view serves as the progress indicator; null until
    * onCreateOptionsMenu keeps the item, and null when the menu drops it.
    */
   private MenuItem refreshMenuItem_;
   /**
    * Records a progress request made before the menu existed; onCreateOptionsMenu starts the
    * progress when it finds this set, and it is saved under "StartProgressWhenActionReady".
    */
   private boolean progressStartPending_;
   /**
    * Whether the options menu keeps its refresh item; set when the playlist can be expanded and
    * saved under "NeedRefreshAction".
    */
   private boolean refreshNeeded_;
   /**
    * True while the track info dialog is meant to be on screen; its OK button and cancel listener
    * clear it, and a true value after recreation makes onCreate load the playlist with a maximum
    * age of 0.
    */
   boolean showingTrackInfo;
   private Playlist playlist_;
   private CacheSession cacheInfo_;
   /**
    * View lookups cached on first use; onStop drops trackTitleView_ and seekBar_ so they are
    * looked up again on the next start.
    */
   private SeekBar seekBar_;
   private TextView currentTimeView_;
   private TextView totalTimeView_;
   private TextView trackTitleView_;
   private ImageButton playButton_;
   private ImageButton pauseButton_;
   /**
    * Resource id of the app name, -1 until onCreate looks it up; both share commands use it for
    * their fallback text.
    */
   int appNameId_ = -1;

   /**
    * Permission set passed to requestPermissions for the ringtone, notification and alarm
    * commands.
    */
   private final static String[] permissionsNeededList = {
         Manifest.permission.WRITE_EXTERNAL_STORAGE
   };
   /**
    * Which sound a permission request is for: 1 ringtone, 2 notification, 3 alarm, or -1 when no
    * request is open. The same number is the request code, so the cases 1 to 3 of
    * onRequestPermissionsResult map back to it; permissionRequestTrack_ holds the row index and is
    * cleared together with it.
    */
   private int permissionRequestIndex_ = -1;  // ringtone, notification, alarm
   private int permissionRequestTrack_ = -1;  // used by permissionRequestIndex

   private PlayerType playerType_ = PlayerType.STREAM;
   /**
    * Created on first use and reused, so each new message replaces the text of the same toast
    * instead of creating another one.
    */
   private Toast toast_ = null;
   /**
    * Colors for the controls: active for buttons and times, inactive for the shuffle and repeat
    * indicators when off. applyControlColors replaces these defaults from the toolbar theme or the
    * toolbar swatch.
    */
   private int activeColor_ = 0xDFFFFFFF;
   private int inactiveColor_ = 0xDFFFFFFF;
   /**
    * serviceBound_ is set when the audio service connects; serviceBindPending_ is set when
    * bindService is called and stays set until onStop. onStart binds only when both are false and
    * onStop unbinds when either is true, so a start that binds is matched by a stop that unbinds.
    */
   private boolean serviceBound_ = false;
   private boolean serviceBindPending_ = false;
   /**
    * Each sound or share entry of the row menu is added, and its command run, only while its flag
    * is true.
    */
   private boolean ringtoneMenuEnabled_ = true;
   private boolean notificationMenuEnabled_ = true;
   private boolean alarmMenuEnabled_ = true;
   private boolean shareMenuEnabled_ = true;
   /**
    * Pins the share item to the toolbar when true; otherwise onCreateOptionsMenu removes it.
    */
   private boolean showShareAction_ = true;
   /**
    * Visibility the blink runnable applies on its next tick; it flips on each tick.
    */
   private boolean blinkVisible_ = false;
   /**
    * Created with the activity on the main thread, so runnables posted to it run where dialogs may
    * be shown or removed.
    */
   private final Handler handler_ = new Handler();
   private int lastRotation_ = -1;
   /**
    * Row to play once service and playlist are both ready, read from the "AutoPlayTrack" extra on
    * a fresh start; -1 means none. Whichever of onServiceConnected and updateTrackList first runs
    * with both ready consumes it.
    */
   private int autoPlayTrack_ = -1;

   /**
    * Binding callbacks for the audio service. On connect it reconciles the service's playlist with
    * playlist_ and then performs any pending autoplay.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The binder carries the service in serviceRef; the code below checks the result for null
         // before calling the service.
         audioService_ = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound_ = true;
         // Refreshed first so the controls show the service's state before any playlist change
         // below.
         refreshPlaybackUi();

         // A service paused on this same playlist makes the current time blink, as a Paused
         // broadcast would.
         if (audioService_ != null && isPlayingThisPlaylist()
               && audioService_.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         // Three outcomes: the service holds a non-empty list that isSamePlaylist says is this
         // one, and the screen adopts the service's copy with its current index and state; the
         // service holds nothing or an empty list, and it gets playlist_; or it holds a different
         // non-empty list, and neither side changes, so the other playback carries on.
         if (playlist_ != null && audioService_ != null)
         {
            Playlist oldPlaylist = audioService_.getPlaylist();
            if (oldPlaylist != null && oldPlaylist.size() != 0)
            {
               if (playlist_.isSamePlaylist(oldPlaylist))
               {
                  // keep the service's copy of the playlist
                  playlist_ = oldPlaylist;
                  audioService_.trackIndex = 0;
                  audioService_.setAutoPlay(false);
                  // The adapter is pointed at the same copy so the rows reflect the service's
                  // current track.
                  AudioListAdapter adapter = (AudioListAdapter) trackList_.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(oldPlaylist);
               }
            }
            else
            {
               audioService_.setPlaylist(playlist_);
               audioService_.trackIndex = 0;
               audioService_.setAutoPlay(false);
            }

            // An autoplay row from the intent wins over startPlaybackPending_; both are cleared so
            // a later reconnect does not start playback again.
            if (autoPlayTrack_ >= 0)
            {
               playTrack(autoPlayTrack_);
               autoPlayTrack_ = -1;
               startPlaybackPending_ = false;
            }
            else if (startPlaybackPending_)
            {
               playTrack(0);
               startPlaybackPending_ = false;
            }
         }

         // Indicators come from the saved modes, not from either playlist.
         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService_ keeps its last value until onDestroy.
         serviceBound_ = false;
      }
   };

   /**
    * Binding callbacks for the cache service; a connect starts a CacheSyncTask over the current
    * playlist.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCacheService_ = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound_ = true;
         // The service is pointed at "audio_cache.dat" and then asked to merge
         // "Audio509954_cache.dat"; the sync task is started only after both calls return.
         audioCacheService_.setCurrentFile("audio_cache.dat");
         audioCacheService_.mergeCache("Audio509954_cache.dat");
         syncTask_ = new CacheSyncTask();
         // activity must be set before execute because doInBackground reads every field through
         // it.
         syncTask_.activity = Audio509954.this;
         syncTask_.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound_ = false;
         cacheInfo_ = null;
      }
   };

   // toggles the current time text while playback is paused
   private BlinkTimer blinkHelper_ = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView_ != null)
         {
            // Shows or hides the time by the current flag and then flips it, so successive ticks
            // alternate, starting hidden while blinkVisible_ is false; stopBlinking leaves the
            // view visible.
            currentTimeView_.setVisibility(blinkVisible_ ? View.VISIBLE : View.INVISIBLE);
            blinkVisible_ = !blinkVisible_;
         }
      }
   });

   /**
    * Polls the service once per second for the position. It reposts itself only while isPlaying is
    * true, so a pause, stop or finished track ends the loop; refreshPlaybackUi starts it again.
    */
   private Runnable progressUpdater_ = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService_ != null && seekBar_ != null)
         {
            int progress = audioService_.getPosition();
            // -1 means the service has no position; the time then reads 0:00.
            if (progress != -1)
            {
               seekBar_.setProgress(progress);
               setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
               seekBar_.setProgress(progress);
               setCurrentTimeText("0:00");
            }

            if (audioService_.isPlaying())
               seekBar_.postDelayed(progressUpdater_, 1000L);
         }
      }
   };


   /**
    * Builds the share text for one item, wrapped in R.string.listening_to. A title gets its
    * non-empty artist, album and year in parentheses, e.g. title "Song", artist "Band", no album
    * and year "1999" give "Song (Band, 1999)". With an empty or null title the uri alone is used,
    * and with no item or no uri the placeholder is filled with "".
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlaying = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistDefined = (artist != null && artist.length() > 0);
            boolean albumDefined = (album != null && album.length() > 0);
            boolean yearDefined = (year != null && year.length() > 0);

            if (artistDefined || albumDefined || yearDefined)
            {
               title += " (";

               if (artistDefined)
               {
                  title += artist;

                  if (albumDefined)
                     title += ", " + album;

                  if (yearDefined)
                     title += ", " + year;
               }
               else if (albumDefined)
               {
                  title += album;

                  if (yearDefined)
                     title += ", " + year;
               }
               else if (yearDefined)
                  title += year;

               title += ")";
            }

            // Web items also carry their address: "Song (Band)" with uri u becomes "Song (Band)
            // u".
            nowPlaying = item.isWebUri()
                  ? ((title.length() > 0 ? (title + " ") : title) + item.uri)
                  : title;
         }
         else
         {
            String url = item.uri;
            if (url != null && url.length() > 0)
               nowPlaying = item.uri;
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Second step of the ringtone, notification and alarm commands, reached once settings may be
    * written. Without storage permission it asks for it, with an explanation first when the
    * platform advises one, and returns; the answer comes back in onRequestPermissionsResult with
    * the sound number as request code. With permission it sets the sound at once and clears the
    * pending request.
    */
   private void requestStorageForSound(int sound, int whichTrackNumber)
   {
      // Stored first so the dialog listeners and onRequestPermissionsResult know which sound and
      // row the request is for.
      permissionRequestIndex_ = sound;
      permissionRequestTrack_ = whichTrackNumber;

      // Check Android permission for file write
      String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
      {
         // explain to the user why we need to write to storage; once the
         // user taps OK, the app requests the permission
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
         {
            // showConfirmDialog wires this one listener to both OK and Cancel, so it tells them
            // apart by the button id; only OK makes the request.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int id)
               {
                  switch (id)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored sound number as the request code.
                        ActivityCompat.requestPermissions(Audio509954.this, permissionsNeededList, permissionRequestIndex_);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestIndex_ = -1;
                        permissionRequestTrack_ = -1;
                        break;
                  }
               }
            };

            // Dismissing the dialog without a button drops the request as Cancel does.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  permissionRequestIndex_ = -1;
                  permissionRequestTrack_ = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            return;
         }

         // No explanation needed: the request goes out at once, and the pending state stays set
         // for the result callback.
         ActivityCompat.requestPermissions(this, permissionsNeededList, sound);
         return;
      }

      // Permission already held: 1, 2 and 3 pick ringtone, notification and alarm; any other
      // number does nothing.
      switch (sound)
      {
         case 1:
            setTrackAsSound(whichTrackNumber, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setTrackAsSound(whichTrackNumber, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setTrackAsSound(whichTrackNumber, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      permissionRequestIndex_ = -1;
      permissionRequestTrack_ = -1;
   }

   /**
    * Asks the playlist manager service to load "Audio509954_playlist.json", accepting a saved copy
    * up to the given age; DateUtils.DAY_IN_MILLIS is 86,400,000 ms. The result arrives as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void startPlaylistLoad(long maxCacheAgeMilliseconds)
   {
      Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.action.LOAD",
            null, this, Audio509954_PlaylistManager.class);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME",
            "Audio509954_playlist.json");
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxCacheAgeMilliseconds);
      startService(intent);
   }

   /**
    * Fills the info dialog strings from an item and optional stream info. With null or the none()
    * sentinel, the title is the item title and the stream section is empty. Otherwise a non-empty
    * song title follows two line separators, e.g. "Radio" and "Song" give "Radio", a blank line,
    * "Song", and the stream section lists online or offline status, listeners, peak, maximum and
    * bitrate, one per line. Artist, album and year are emptied, so onPrepareDialog hides those
    * sections.
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
   {
      // none() is compared by identity, so only that shared instance counts as no info.
      if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.none())
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      else
      {
         String newline = System.getProperty("line.separator");

         trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
               ? (item.title + newline + newline + shoutcastInfo.getSongTitle())
               : item.title;

         trackInfoShoutcast = getString(shoutcastInfo.online != 0
               ? R.string.metadata_status_online
               : R.string.metadata_status_offline);
         trackInfoShoutcast += newline + getString(
               R.string.metadata_current_listeners,
               shoutcastInfo.currentListeners,
               shoutcastInfo.uniqueListeners);
         trackInfoShoutcast += newline + getString(
               R.string.metadata_peak_listeners,
               shoutcastInfo.peakListeners);
         trackInfoShoutcast += newline + getString(
               R.string.metadata_max_listeners,
               shoutcastInfo.maxListeners);
         trackInfoShoutcast += newline + getString(
               R.string.metadata_bitrate,
               shoutcastInfo.bitrate);
      }

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called when a metadata query has its answer. The pending task and item are cleared at once so
    * a cancel of the waiting dialog no longer finds them; the dialog swap is posted to handler_,
    * which removes the waiting dialog, fills the strings, resets the scroll offset to the top and
    * shows the info dialog.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
   {
      pendingTask = null;
      pendingItem = null;
      if (handler_ != null)
      {
         handler_.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(item, shoutcastInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewStreamUrl(item.uri);
            }
         });
      }
   }

   /** The query is over: its task and item are let go, so a cancel no longer finds them. */
   void endTrackInfoRequest()
   {
      pendingTask = null;
      pendingItem = null;
   }

   /** The info dialog shows new text, so it opens at the top. */
   void updateTrackInfoText()
   {
      trackInfoScrollY = 0;
   }

   /** The waiting dialog goes once the query has its answer. */
   void stopTrackInfoProgress()
   {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
   }

   /**
    * Sets the shuffle button's icon and tint: SEQUENTIAL uses the shuffle icon in the inactive
    * color, SHUFFLE keeps the current icon in the active color, and any other value falls back to
    * the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;
         switch (mode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor_;
               break;

            case SHUFFLE:
               color = activeColor_;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor_, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
    * saved preference, then shows the message if one is given. On SHUFFLE the local list is
    * reshuffled, and the rows are redrawn for either mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist_ != null)
      {
         playlist_.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist_.shuffle();
         if (trackList_.getAdapter() != null)
            trackList_.getAdapter().notifyDataSetChanged();
      }

      Playlist servicePlaylist;
      if (audioService_ != null)
         servicePlaylist = audioService_.getPlaylist();
      else
         servicePlaylist = null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         // On SHUFFLE the service's list is reshuffled unless hasSameOrder reports it already in
         // the local list's order; with no local list it is reshuffled.
         if (mode == Playlist.ShuffleMode.SHUFFLE
               && (playlist_ != null ? !servicePlaylist.hasSameOrder(playlist_) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            // Stored as the enum name; getSavedShuffleMode turns it back with valueOf. commit
            // writes synchronously before returning.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Sets the repeat indicator: OFF shows the repeat icon in the inactive color, ONE_TRACK the
    * repeat-one icon and ALL_TRACKS the repeat icon, both in the active color; other values get
    * the inactive look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         int color;
         switch (mode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor_;
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor_;
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               color = activeColor_;
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor_, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a repeat mode to the service, the local playlist, the indicator and the saved
    * "REPEAT_MODE" preference. Options menu callers pass a null message, so only the indicator
    * button shows a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService_ != null)
         audioService_.setRepeatMode(mode);

      if (playlist_ != null)
         playlist_.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Shows an OK/Cancel dialog with one click listener on both buttons; dismissing it by back or
    * an outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows one of play and pause. Pause appears only when the service is playing and holds this
    * playlist, so playback of another list still shows play here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = playing && isPlayingThisPlaylist();

      if (playButton_ == null)
         playButton_ = (ImageButton) findViewById(R.id.play);

      if (playButton_ != null)
         playButton_.setVisibility(showPause ? View.GONE : View.VISIBLE);

      if (pauseButton_ == null)
         pauseButton_ = (ImageButton) findViewById(R.id.pause);

      if (pauseButton_ != null)
         pauseButton_.setVisibility(showPause ? View.VISIBLE : View.GONE);
   }

   /**
    * True only when the cache service is bound, the name is non-empty and a file exists at the
    * path the service gives for it.
    */
   private boolean isCachedFileAvailable(String filename)
   {
      return audioCacheService_ != null && filename != null && filename.length() > 0
            && new File(audioCacheService_.getFilePath(filename)).exists();
   }

   /**
    * False for a null url and for the url recorded in lastBadUrl; onPrepareDialog fetches stream
    * HTML only when this is true.
    */
   private boolean isNewStreamUrl(String url)
   {
      return url != null && !url.equals(lastBadUrl);
   }

   /**
    * First step for the sound commands where the app may not write system settings. OK opens the
    * system page for this package with request code 50, and onActivityResult then resumes with
    * requestStorageForSound if the grant was given. Cancel or dismiss drops the request.
    */
   private void requestWriteSettings(int sound, int whichTrackNumber)
   {
      permissionRequestIndex_ = sound;
      permissionRequestTrack_ = whichTrackNumber;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int id)
               {
                  switch (id)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.WelbeNex.hitampink.InsuranceCompanies"));
                        startActivityForResult(intent, 50);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestIndex_ = -1;
                        permissionRequestTrack_ = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  permissionRequestIndex_ = -1;
                  permissionRequestTrack_ = -1;
               }
            });
   }

   // hands a newly loaded playlist to the audio service, keeping the current track
   private void syncServicePlaylist(Playlist playlist)
   {
      // The new playlist is handed over only when the service exists. It gets the playlist even
      // when it had none. If its playlist differs from the one shown (matches fails) and is not
      // the same playlist, nothing changes and the service keeps what it plays.
      if (audioService_ != null && playlist != null)
      {
         Playlist servicePlaylist = audioService_.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepareMerge();
            if (!servicePlaylist.matches(playlist_))
            {
               if (!servicePlaylist.isSamePlaylist(playlist))
                  return;

               // The service's index may no longer point at what it plays. When it is -1 or its
               // item differs from getCurrentItem, the playing item is looked up in the new list,
               // first as an item and then by uri; e.g. a track at index 3 that moved to index 5
               // in the loaded list gives 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService_.getCurrentItem()))
               {
                  AudioItem currentItem = audioService_.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = playlist.indexOf(currentItem);
                     if (index == -1)
                        index = playlist.indexOf(currentItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index not valid in the new list, such as -1 when nothing is playing or the
               // track is gone, leaves the new list's own current index.
               if (playlist.isValidIndex(index))
                  playlist.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state.
            playlist.playerState = audioService_.getState();
         }
         audioService_.setPlaylist(playlist);
         audioService_.trackIndex = 0;
      }
   }

   /**
    * Shows a short toast; null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast_ == null)
            toast_ = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast_ != null)
         {
            toast_.setText(message);
            toast_.show();
         }
      }
   }

   /**
    * Sets the control colors. -1 means take the active color from the primary text color of the
    * toolbar theme, keeping the previous value when there is no such theme. The inactive color is
    * derived from the active one through the toolbar theme, or equals it without one. Buttons,
    * title and times get the active color; shuffle and repeat start inactive until
    * updateIndicators recolors them.
    */
   private void applyControlColors(int activeColor)
   {
      if (activeColor == -1)
      {
         int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
            activeColor_ = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyle(this, toolbarTheme));
      }
      else
      {
         activeColor_ = activeColor;
      }

      inactiveColor_ = activeColor_;
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         inactiveColor_ = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor_);

      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
         playView.setColorFilter(activeColor_, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
         pauseView.setColorFilter(activeColor_, PorterDuff.Mode.SRC_IN);

      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setTextColor(activeColor_);

      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(activeColor_);

      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
         prevView.setColorFilter(activeColor_, PorterDuff.Mode.SRC_IN);

      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
         nextView.setColorFilter(activeColor_, PorterDuff.Mode.SRC_IN);

      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
         shuffleView.setColorFilter(inactiveColor_, PorterDuff.Mode.SRC_IN);

      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
         repeatView.setColorFilter(inactiveColor_, PorterDuff.Mode.SRC_IN);

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setTextColor(activeColor_);
   }

   /**
    * Asks SetRingtoneService to set one row as ringtone, notification or alarm sound, passing the
    * item, the playlist folder and the RingtoneManager type. It refuses with a long toast when
    * external storage is not mounted, there is no playlist or row, the row is a live stream, or a
    * ringtone is asked for on a device without telephony.
    */
   private void setTrackAsSound(int trackIndex, int soundType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist_ != null)
         {
            AudioItem item;
            if (playlist_.isValidIndex(trackIndex))
               item = playlist_.getItem(trackIndex);
            else
               item = null;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.AUDIO_FOLDER",
                     playlist_.folder);
               intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_TYPE",
                     soundType);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView_ == null)
         totalTimeView_ = (TextView) findViewById(R.id.time_total);

      if (totalTimeView_ != null)
         totalTimeView_.setText(text);
   }

   /**
    * Plays one row: the local current index is set, then, when the adapter has that row and a
    * service reference exists, the service gets playlist_ and a play request with the index. If
    * the service is not bound, the same intent binds it and the UI refresh waits for
    * onServiceConnected; otherwise the UI refreshes now.
    */
   private void playTrack(int index)
   {
      if (playlist_ != null)
         playlist_.setCurrentIndex(index);

      AudioListAdapter adapter = (AudioListAdapter) trackList_.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService_ != null)
      {
         audioService_.setPlaylist(playlist_);
         audioService_.trackIndex = 0;
         audioService_.setAutoPlay(false);

         Intent intent = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
         intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing it makes refreshPlaybackUi take the now playing text from the service, since
         // it replaces the status whenever trackTitleView_ is null.
         trackTitleView_ = null;

         if (!serviceBound_)
         {
            serviceBindPending_ = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView_ == null)
         currentTimeView_ = (TextView) findViewById(R.id.time_current);

      if (currentTimeView_ != null)
         currentTimeView_.setText(text);
   }

   /**
    * Returns "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name, e.g. TYPE_NOTIFICATION gives the
    * notification_sound string; any type other than alarm, ringtone or notification throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType)
   {
      int resId;
      if (soundType != RingtoneManager.TYPE_ALARM)
      {
         switch (soundType)
         {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;

            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;

            default:
               throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      else
      {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   /**
    * Records the text even when the title view is missing, so it is still saved with the instance
    * state.
    */
   private void setStatusText(String text)
   {
      statusText_ = text;

      if (trackTitleView_ == null)
         trackTitleView_ = (TextView) findViewById(R.id.track_title);

      if (trackTitleView_ != null)
         trackTitleView_.setText(text);
   }

   /**
    * Rebuilds the playlist from the resource arrays through the manager service. An empty playlist
    * with this screen's name, saved modes and class name as id is handed over, then the EXPAND
    * request names the four resource arrays and the JSON file, with SAVE_AFTER_EXPANDING set. The
    * refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio509954_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Audio509954/playlist_950719_714959_509954";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      builder.id = getClass().getName();
      // Set before the request is sent, since the request itself carries only resource ids and the
      // file name.
      Audio509954_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio509954_track_files);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio509954_track_titles);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio509954_track_descriptions);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio509954_track_types);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME",
            "Audio509954_playlist.json");
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(intent);
      startRefreshProgress();
   }

   /**
    * Shows playlist_ in the list and may start autoplay. The first call creates the adapter, later
    * ones swap its playlist, and the row saved under "listIndex" is scrolled to each time.
    * Autoplay needs both a playlist and a service.
    */
   private void updateTrackList()
   {
      if (trackList_ == null)
         return;

      if (trackList_.getAdapter() == null)
      {
         trackList_.setAdapter(new AudioListAdapter(this, this, this, playlist_,
               R.layout.audio_list_row_audio509954));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter) trackList_.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist_);
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager_ != null)
            layoutManager_.scrollToPosition(listIndex);
      }

      if (playlist_ != null && audioService_ != null)
      {
         if (autoPlayTrack_ >= 0)
         {
            boolean samePlaylist = playlist_.isSamePlaylist(audioService_.getPlaylist());
            // Plays only when the service is stopped, or paused on another playlist, since &&
            // binds before ||. A service paused on this playlist keeps its paused track and the
            // request is dropped.
            if (audioService_.isStopped() || audioService_.isPaused() && !samePlaylist)
               playTrack(autoPlayTrack_);
            autoPlayTrack_ = -1;
         }
         else
         {
            // Without a pending start the flags are left untouched.
            if (!startPlaybackPending_)
               return;

            boolean samePlaylist = playlist_.isSamePlaylist(audioService_.getPlaylist());
            if (audioService_.isStopped() || audioService_.isPaused() && !samePlaylist)
               playTrack(0);
         }
         startPlaybackPending_ = false;
      }
   }

   /**
    * Modes are kept in this named file, while list position and player state go to the activity's
    * own getPreferences file.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.WelbeNex.hitampink.InsuranceCompanies.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved repeat mode, "OFF" when none is stored. valueOf throws on a stored name that
    * is not a RepeatMode. The playlist and service fallbacks apply only when no preferences object
    * is returned.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      SharedPreferences preferences = getAudioPreferences();
      Playlist.RepeatMode mode;
      if (preferences != null)
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      else
         mode = null;

      if (mode == null)
      {
         if (playlist_ != null)
            return playlist_.repeatMode;

         if (audioService_ != null)
            return audioService_.getRepeatMode();

         mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Same as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      SharedPreferences preferences = getAudioPreferences();
      Playlist.ShuffleMode mode;
      if (preferences != null)
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      else
         mode = null;

      if (mode == null)
      {
         if (playlist_ != null)
            return playlist_.shuffleMode;

         if (audioService_ != null)
            return audioService_.getShuffleMode();

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    * player state and current index; updateTrackList scrolls back to the row.
    */
   private void saveListState()
   {
      if (layoutManager_ != null)
      {
         int firstVisible = layoutManager_.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               if (playlist_ != null)
               {
                  editor.putString("playerState", playlist_.playerState.name());
                  editor.putInt("currentTrack", playlist_.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service reference and playlist_ exist and isSamePlaylist says the service holds
    * this screen's list. Controls use it to choose between commanding the service and only moving
    * the local selection.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService_ != null && playlist_ != null && playlist_.isSamePlaylist(audioService_.getPlaylist());
   }

   /**
    * From VERSION_CODES.M on, writing system settings needs the user's grant; earlier versions
    * allow it.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      return true;
   }

   /**
    * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager
    * counts as telephony.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action to show progress, or records the request until onCreateOptionsMenu
    * has created the item.
    */
   private void startRefreshProgress()
   {
      if (refreshMenuItem_ != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem_);
         progressStartPending_ = false;
      }
      else
      {
         // the menu isn't ready yet; start once it is
         progressStartPending_ = true;
      }
   }

   /**
    * Moves the bar and the time text back to zero, looking the bar up if it is not cached.
    */
   private void resetSeekBar()
   {
      if (seekBar_ == null)
         seekBar_ = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar_ != null)
         seekBar_.setProgress(0);

      setCurrentTimeText("0:00");
   }

   /**
    * Collapses the refresh action and drops any request still waiting for the menu.
    */
   private void stopRefreshProgress()
   {
      if (refreshMenuItem_ != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem_);

      progressStartPending_ = false;
   }

   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar is
    * looked up again each time because onStop drops it; with no bar nothing changes. When the
    * service holds this playlist the bar is enabled and, if a track is loaded, sized to its
    * duration and set to its position, with polling started while it plays; otherwise every
    * control returns to the no_track state and the rows are redrawn.
    */
   private void refreshPlaybackUi()
   {
      seekBar_ = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar_ != null)
      {
         if (audioService_ != null && isPlayingThisPlaylist())
         {
            seekBar_.setEnabled(true);
            if (audioService_.hasTrack())
            {
               seekBar_.setMax(audioService_.getDuration());

               // The title is taken from the service only when the view cache was dropped, no text
               // is set, or the placeholder is shown; text set by broadcasts is otherwise kept.
               if (trackTitleView_ == null || statusText_ == null
                     || statusText_.equals(getString(R.string.no_track)))
               {
                  setStatusText(audioService_.getNowPlayingText());
               }

               int position = audioService_.getPosition();
               String positionText;
               if (position != -1)
               {
                  seekBar_.setProgress(position);
                  positionText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar_.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTimeText(positionText);

               int duration = audioService_.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               if (audioService_.isPlaying())
                  seekBar_.postDelayed(progressUpdater_, 1000L);
            }
            else
            {
               seekBar_.setProgress(0);
            }

            // Only user drags act: they seek the service when it still holds this playlist, and
            // move the time text even when it does not; programmatic setProgress calls arrive with
            // fromUser false.
            seekBar_.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService_ != null)
                  {
                     if (isPlayingThisPlaylist())
                        audioService_.seekTo(progress);

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            updatePlayPauseButtons(audioService_.isPlaying());
            return;
         }

         seekBar_.setEnabled(false);
         seekBar_.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setStatusText(getString(R.string.no_track));
         stopBlinking();

         RecyclerView.Adapter adapter = trackList_.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   /**
    * Hands playlist_ to the manager through setCurrentPlaylist and asks it to write
    * "Audio509954_playlist.json"; a PLAYLIST_SAVED broadcast follows.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.action.SAVE",
            null, this, Audio509954_PlaylistManager.class);
      intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.FILENAME",
            "Audio509954_playlist.json");
      Audio509954_PlaylistManager.setCurrentPlaylist(playlist_);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinkHelper_ != null)
         blinkHelper_.start();
   }

   /**
    * Stops the blink and leaves the time visible; skipped when the time view was never looked up.
    */
   private void stopBlinking()
   {
      if (blinkHelper_ != null && currentTimeView_ != null)
      {
         blinkHelper_.stop();
         currentTimeView_.setVisibility(View.VISIBLE);
      }
   }

   private void updateIndicators()
   {
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu. The group id names the command and the item id carries the row, which
    * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 15 play,
    * 16 pause, 17 stop, 18 restart, 11 download and play, 12 add to queue, 13 cancel download, 19
    * delete. Rows outside the playlist get no entries.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist_ != null && playlist_.isValidIndex(position))
      {
         AudioItem item = playlist_.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // A ringtone needs telephony, so the entry is left out on devices without it.
         if (ringtoneMenuEnabled_ && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationMenuEnabled_)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmMenuEnabled_)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareMenuEnabled_)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

         if (item != null)
         {
            // The playback and download commands are offered only where they apply to the row.
            boolean playingRow = isPlayingThisPlaylist() && playlist_.isCurrent(position) && audioService_.hasTrack();
            // Without the cache service the row is checked against CacheItem.empty().
            CacheItem cached = audioCacheService_ != null ? audioCacheService_.getItem(item.uri) : CacheItem.empty();
            boolean downloading = cached.state == CacheItem.DownloadState.QUEUED
                  || cached.state == CacheItem.DownloadState.DOWNLOADING;
            // Pause replaces play only for the row the service is playing now; !playingRow is
            // tested first, so audioService_ is not read when playingRow is false.
            if (!playingRow || !audioService_.isPlaying())
               menu.add(15, position, 0, R.string.audio_context_menu_play);
            else
               menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (playingRow)
               menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // Restart is offered on the playing row or any row with saved progress.
            if (playingRow || cached.progress > 0)
               menu.add(18, position, 0, R.string.audio_context_menu_restart);
            // Download entries appear only for downloadable rows that are neither saved nor queued
            // or downloading.
            if (item.isDownloadable() && !cached.downloaded && !downloading)
            {
               menu.add(11, position, 0, R.string.audio_context_menu_download);
               menu.add(12, position, 0, R.string.audio_context_menu_add_to_queue);
            }
            // Cancel needs the bound service, since group 13 calls it directly.
            if (downloading && audioCacheService_ != null)
               menu.add(13, position, 0, R.string.audio_context_menu_cancel);
            if (cached.downloaded)
               menu.add(19, position, 0, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio509954_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * The up arrow to the parent is offered only when the "material" theme is enabled.
    */
   @Override
   protected boolean isParentReachable()
   {
      return sActivityHelper_.isThemeEnabled(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 comes from requestWriteSettings. If settings may now be written and a sound
    * request is still stored, it continues with the storage step; otherwise the request is
    * dropped. Every result is also passed to super.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (permissionRequestIndex_ != -1 && permissionRequestTrack_ != -1)
               requestStorageForSound(permissionRequestIndex_, permissionRequestTrack_);
         }
         else
         {
            permissionRequestIndex_ = -1;
            permissionRequestTrack_ = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();
      if (id == R.id.play)
      {
         // Play pushes playlist_ to the service and starts it at the local current index, 0
         // without a playlist, so this button also takes over a service that held another list.
         if (audioService_ != null)
         {
            audioService_.setPlaylist(playlist_);
            audioService_.trackIndex = 0;
            Intent intent = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX",
                  playlist_ != null ? playlist_.getCurrentIndex() : 0);
            intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService_ != null)
            startService(new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass()));
      }
      else if (id == R.id.stop)
      {
         if (audioService_ != null)
            startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
      }
      else if (id == R.id.prev)
      {
         // Skip commands go to the service only when it holds this playlist; otherwise only the
         // local selection moves and the rows are redrawn, with no playback.
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService_.getPreviousAction(), null, this, audioService_.getClass()));
            return;
         }

         if (playlist_ != null)
         {
            playlist_.previous();
            RecyclerView.Adapter adapter = trackList_.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService_.getNextAction(), null, this, audioService_.getClass()));
            return;
         }

         if (playlist_ != null)
         {
            playlist_.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList_.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles from the saved mode, not from the playlist field.
         if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
         switch (getSavedRepeatMode())
         {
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

   /**
    * Runs a row menu command; the group id picks the command and the item id is the row. Groups
    * handled here return true even when a precondition fails and nothing happens, since break
    * falls through to the final return true; unknown groups go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int itemId = menuItem.getItemId();
      // -1 marks an item that is not one of the row entries.
      if (itemId == -1)
         return super.onContextItemSelected(menuItem);

      int groupId = menuItem.getGroupId();
      if (groupId == 6)
      {
         if (playlist_ != null)
         {
            AudioItem item = playlist_.getItem(itemId);
            if (item != null)
            {
               item.type.isLiveStream();
               // The item is stored before showDialog because onPrepareDialog reads pendingItem to
               // start the query.
               pendingItem = item;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      switch (groupId)
      {
         case 1:
            // Sound commands: where the app may not write settings the settings page comes first;
            // requestStorageForSound then handles the storage permission and the actual change.
            if (ringtoneMenuEnabled_)
            {
               if (canWriteSettings())
                  requestStorageForSound(1, itemId);
               else
                  requestWriteSettings(1, itemId);
               return true;
            }
            break;

         case 2:
            if (notificationMenuEnabled_)
            {
               if (canWriteSettings())
                  requestStorageForSound(2, itemId);
               else
                  requestWriteSettings(2, itemId);
               return true;
            }
            break;

         case 3:
            if (alarmMenuEnabled_)
            {
               if (canWriteSettings())
                  requestStorageForSound(3, itemId);
               else
                  requestWriteSettings(3, itemId);
               return true;
            }
            break;

         case 4:
            if (shareMenuEnabled_)
            {
               Intent intent = null;
               if (playlist_ != null)
               {
                  AudioItem item = playlist_.getItem(itemId);
                  if (item != null)
                  {
                     // Share text is built from the row, with the app name as fallback when it
                     // comes out empty.
                     String text = buildNowPlayingText(item);
                     String shareText = text.length() == 0
                           ? getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, appNameId_))
                           : text;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         case 11:
            // download the track, then play it
            if (playlist_ != null)
            {
               AudioItem item = playlist_.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // The play and load PendingIntents each get a fresh request code from
                  // IdGenerator.next(), so neither is matched with an existing PendingIntent of
                  // the same intent and handed back with old extras.
                  int requestCode = IdGenerator.next();
                  Playlist playlist = playlist_;
                  String title = item.title;

                  // The play intent names the row, player type 0, the playlist id, the manager's
                  // action prefix and a non-empty title, and carries a PendingIntent that starts a
                  // load of the saved playlist file.
                  Intent playIntent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                     playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_ID", playlist.id);
                  playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio509954_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.TITLE", title);

                  Intent loadIntent = Audio509954_PlaylistManager.createLoadIntent(this, "Audio509954_playlist.json");
                  playIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  // This PendingIntent goes to the cache service as the autoplay intent, directly
                  // when the service is bound, or as the AUTOPLAY_INTENT extra of a DOWNLOAD
                  // request otherwise.
                  PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (service != null)
                  {
                     if (audioCacheService_ != null)
                     {
                        audioCacheService_.download(item.uri, false, true, service);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent(
                              "com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY_INTENT",
                              service);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }

                  // A null PendingIntent ends with an error toast; the command still counts as
                  // handled.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;

         case 12:
            // download the track without playing it
            if (playlist_ != null)
            {
               AudioItem item = playlist_.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // A bound service queues the download directly; otherwise a DOWNLOAD request
                  // with AUTOPLAY false starts the service.
                  if (audioCacheService_ != null)
                  {
                     audioCacheService_.queueDownload(item.uri);
                     return true;
                  }

                  Intent downloadIntent = new Intent(
                        "com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            break;

         case 13:
            // Cancelling needs the bound cache service; without it nothing happens and the command
            // still counts as handled.
            if (playlist_ != null && audioCacheService_ != null)
            {
               AudioItem item = playlist_.getItem(itemId);
               if (item != null)
               {
                  audioCacheService_.cancelDownload(item.uri);
                  return true;
               }
            }
            break;

         // Groups 14 and 15 both play the row through playTrack.
         case 14:
         case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            if (audioService_ != null && playlist_ != null
                  && playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrent(itemId))
            {
               audioService_.trackIndex = 0;
               audioService_.setAutoPlay(false);
               startService(new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass()));
               return true;
            }
            break;

         case 17:
            if (audioService_ != null && playlist_ != null
                  && playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrent(itemId))
            {
               audioService_.trackIndex = 0;
               audioService_.setAutoPlay(false);
               startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
               return true;
            }
            break;

         case 18:
            // rewind the track to its start
            if (audioService_ != null && playlist_ != null)
            {
               // On the service's current row the player seeks to 0 and saved progress is reset;
               // on any other row only the saved progress is reset, which needs the cache service.
               // The rows are redrawn when anything changed.
               boolean changed = false;
               if (playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrent(itemId))
               {
                  audioService_.trackIndex = 0;
                  audioService_.setAutoPlay(false);
                  audioService_.seekTo(0);
                  if (audioCacheService_ != null)
                     audioCacheService_.setItemProgress(playlist_.getItemUri(itemId), 0);
                  changed = true;
               }
               else if (audioCacheService_ != null)
               {
                  audioCacheService_.setItemProgress(playlist_.getItemUri(itemId), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = trackList_.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;

         case 19:
            // delete the cached file
            if (playlist_ != null)
            {
               AudioItem item = playlist_.getItem(itemId);
               if (item != null)
               {
                  if (audioCacheService_ != null)
                  {
                     // A bound service deletes directly; otherwise a DELETE request starts it with
                     // the row's uri.
                     audioCacheService_.deleteCachedFile(item.uri);
                     return true;
                  }

                  Intent deleteIntent = new Intent(
                        "com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI", item.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Sets up the screen in a fixed order: control and list views first, then state from
    * savedInstanceState, then the autoplay row from the intent, then the playlist, which is loaded
    * or expanded by the manager, built at once from resources, or left to a manager job already
    * running. Volume keys, ads and control colors come last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager_ = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio509954_activity_title);

      // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the
      // inflated root's own id, which onToolbarSwatchReady looks up as music_controls.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton_ == null)
         playButton_ = (ImageButton) findViewById(R.id.play);
      if (playButton_ != null)
         playButton_.setOnClickListener(this);

      if (pauseButton_ == null)
         pauseButton_ = (ImageButton) findViewById(R.id.pause);
      if (pauseButton_ != null)
         pauseButton_.setOnClickListener(this);

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // trackList_ must exist here; later methods call it without a null check.
      trackList_ = (RecyclerView) findViewById(R.id.recycler);
      trackList_.setHasFixedSize(true);
      layoutManager_ = new LinearLayoutManager(this);
      trackList_.setLayoutManager(layoutManager_);

      if (appNameId_ == -1)
         appNameId_ = AdSlotProvider.getDefaultTitleId(this);

      boolean restoringTrackInfo;
      if (savedInstanceState != null)
      {
         // A pending info query counts as restoring the info dialog too.
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText_ = savedInstanceState.getString("StatusText");
         if (statusText_ != null)
            setStatusText(statusText_);

         progressStartPending_ = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded_ = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable_ = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      // A recreated screen does not read the track to autoplay again.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack_ = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      startPlaybackPending_ = false;

      // When the manager is neither loading nor expanding this screen starts the work; otherwise
      // it waits for that job's broadcast.
      if (!Audio509954_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandable playlists go through the manager; others are built at once from the four
         // resource arrays with the saved modes and shown.
         playlistExpandable_ = Playlist.isExpandable(this, R.array.Audio509954_track_types,
               R.array.Audio509954_track_files);
         if (playlistExpandable_)
         {
            refreshNeeded_ = true;
            // One day is the maximum accepted age of the saved playlist on a fresh
            // start. When track info is showing or being restored, 0 is passed instead.
            startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio509954/playlist_950719_714959_509954";
            Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio509954_track_files,
                  R.array.Audio509954_track_titles, R.array.Audio509954_track_descriptions,
                  R.array.Audio509954_track_types);
            resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getSavedShuffleMode();
            resourceBuilder.repeatMode = getSavedRepeatMode();
            resourceBuilder.id = getClass().getName();
            playlist_ = resourceBuilder.build();
            updateTrackList();
         }
      }
      else
      {
         // A recreated screen already got these flags from the saved state.
         if (savedInstanceState == null)
         {
            refreshNeeded_ = playlistExpandable_ = Playlist.isExpandable(this, R.array.Audio509954_track_types,
                  R.array.Audio509954_track_files);
         }

         // Shows progress for an expansion already under way; its PLAYLIST_EXPANDED broadcast
         // stops it.
         if (Audio509954_PlaylistManager.isExpanding(this))
            startRefreshProgress();
      }

      // Volume keys control music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null)
         lastRotation_ = defaultDisplay.getRotation();

      // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a text color.
      applyControlColors(-1);
   }

   /**
    * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView_ for
    * onPrepareDialog, and OK or cancel clear showingTrackInfo. The waiting dialog is
    * indeterminate; cancelling it stops a running query and removes the dialog so the next
    * showDialog builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            trackInfoView_ = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView_).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();

         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return dialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Inflates the options menu. The share item is pinned with its icon when showShareAction_ is
    * set, otherwise removed. The refresh item is kept only when refreshNeeded_ is set, and a
    * progress request made before this point is started now; otherwise the item is removed and
    * refreshMenuItem_ cleared so the progress calls skip it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction_)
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

      if (refreshNeeded_)
      {
         refreshMenuItem_ = menu.findItem(R.id.refresh);
         if (progressStartPending_)
            startRefreshProgress();
      }
      else
      {
         refreshMenuItem_ = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running metadata query, drops the service reference and stops the blink timer
    * before the activity goes away.
    */
   @Override
   protected void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService_ = null;
      blinkHelper_.stop();
      super.onDestroy();
   }

   /**
    * Handles the options menu. Refresh saves the list position and expands again; share builds its
    * text from the service's now playing text and web uri when it has a track, else from the local
    * current item, with the app name as fallback. The shuffle items report not handled after
    * applying the mode, so super also sees them; repeat items need a playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.repeat_mode_all:
            if (playlist_ != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist_ != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist_ != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.share:
         {
            String text = "";
            if (audioService_ != null && audioService_.hasTrack())
            {
               String nowPlaying = audioService_.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                  text = getString(R.string.listening_to, nowPlaying);

               AudioItem currentItem = audioService_.getCurrentItem();
               if (currentItem != null && currentItem.isWebUri())
               {
                  if (text.length() > 0)
                     text = text + " ";
                  text = text + currentItem.uri;
               }
            }
            else if (playlist_ != null && playlist_.getCurrentIndex() != -1)
            {
               text = buildNowPlayingText(playlist_.getCurrentItem());
            }

            String shareText = text.length() == 0
                  ? getString(R.string.listening_to, AdSlotProvider.getDefaultTitle(this, appNameId_))
                  : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            if (audioService_ != null)
               startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
            handled = true;
            break;

         default:
            handled = false;
            break;
      }

      if (!handled)
         return super.onOptionsItemSelected(item);

      return true;
   }

   /**
    * Saves the list position and player state each time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      saveListState();
      retainedInstance_ = false;
   }

   /**
    * Runs each time a managed dialog is shown: it fills the info dialog, or starts the metadata
    * query for the waiting dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView_ != null)
         {
            TextView titleView = (TextView) trackInfoView_.findViewById(R.id.title_text);
            if (titleView != null)
            {
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                     ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            }

            // Each section has a heading, a divider line and a text; all three are shown when the
            // string is non-empty and hidden otherwise. setTrackInfo empties artist, album and
            // year, so those sections stay hidden after it.
            View artistHeading = trackInfoView_.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView_.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView_.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView_.findViewById(R.id.album_heading);
            View albumLine = trackInfoView_.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView_.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView_.findViewById(R.id.year_heading);
            View yearLine = trackInfoView_.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView_.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView_.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView_.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView_.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView_.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView_.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView_.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // restore the scroll position once the dialog is laid out
                  final ScrollView scrollView = (ScrollView) trackInfoView_.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the dialog has laid out its content.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // Chooses the query by item kind: a live stream with a new url gets an HTML fetch, a live
         // stream at lastBadUrl is shown at once with no stream info, an asset gets an
         // AssetMetadataTask on its file descriptor, and anything else a StreamMetadataTask on its
         // uri. Each task reports through a listener holding this activity and the item.
         final AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (isNewStreamUrl(item.uri))
               {
                  pendingItem = item;
                  HtmlFetchTask task = new HtmlFetchTask(new TrackDataListener(this, item));
                  pendingTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               showTrackInfo(item, ShoutcastInfo.none());
               return;
            }

            pendingItem = item;
            TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);

            if (item.isAsset())
            {
               AssetMetadataTask task = new AssetMetadataTask(listener);
               pendingTask = task;
               try
               {
                  String fileName = item.uri;
                  Playlist source = playlist_ != null ? playlist_ : Audio509954_PlaylistManager.getCurrentPlaylist();
                  String folder = source != null ? source.folder : null;
                  // Assets sit under the playlist folder when one is set: folder "f" and url
                  // "a.mp3" give "f/a.mp3". An empty or null folder uses the url alone. A
                  // recreated screen whose list is still loading takes the folder from the
                  // manager's list.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  // openFd throws IOException when the asset is missing or cannot be opened, which
                  // leads to the default info below.
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (handler_ != null)
                  {
                     // The default info is posted to the main thread after the pending state is
                     // cleared.
                     handler_.post(new DefaultTrackInfoRunnable(this, item));
                  }
                  return;
               }
            }

            StreamMetadataTask task = new StreamMetadataTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         // No pending item, e.g. after recreation once the query had ended: the waiting dialog is
         // removed by a posted runnable after this show completes.
         if (handler_ != null)
         {
            handler_.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            int checkedId = R.id.repeat_mode_off;
            switch (getSavedRepeatMode())
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the sound number stored by requestStorageForSound: 1 ringtone, 2
    * notification, 3 alarm. The sound is set only when the first result is a grant; an empty
    * result array, as given for an interrupted request, sets nothing. The pending request is
    * cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(permissionRequestTrack_, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(permissionRequestTrack_, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(permissionRequestTrack_, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      permissionRequestIndex_ = -1;
      permissionRequestTrack_ = -1;
   }

   /**
    * Returning to a stopped screen with an expandable playlist: an EXPANDED status makes it expand
    * again, a SAVED status loads the saved copy if at most a day old, and any other status starts
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable_)
      {
         AdLoader.resume();
         PlaylistStatus status = Audio509954_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED)
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainedInstance_ = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back: the pending query item, lastBadUrl, the info dialog state and
    * strings, the progress and refresh flags, the expandable flag and the status text. The scroll
    * offset is read from the dialog only while it is showing; otherwise no offset is written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView_ != null)
      {
         View scrollView = trackInfoView_.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady", progressStartPending_);
      outState.putBoolean("NeedRefreshAction", refreshNeeded_);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable_);
      outState.putString("StatusText", statusText_);
   }

   /**
    * When neither bound nor pending, binds the audio service with a START request and the cache
    * service; registers the three receivers with the local broadcast manager if they are not
    * registered. onStop undoes each. Refreshing the UI at the end shows the state known before the
    * service connects.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerType_ = PodcastPreferences.getPlayerType(this);

      if (!serviceBound_ && !serviceBindPending_)
      {
         serviceBindPending_ = true;
         Intent intent = new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.START", null, this,
               AudioService.class);
         intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound and unbound together with the audio service, keyed on the
         // audio service flags.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver_ == null)
      {
         IntentFilter filter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver_ = new AudioServiceReceiver();
         if (audioServiceReceiver_ != null)
            localBroadcastManager_.registerReceiver(audioServiceReceiver_, filter);
      }

      if (ringtoneReceiver_ == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver_ = new SetRingtoneReceiver();
         if (ringtoneReceiver_ != null)
            localBroadcastManager_.registerReceiver(ringtoneReceiver_, filter);
      }

      if (playlistManagerReceiver_ == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver_ = new PlaylistManagerReceiver();
         if (playlistManagerReceiver_ != null)
            localBroadcastManager_.registerReceiver(playlistManagerReceiver_, filter);
      }

      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
    * refresh progress.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable_ && !Audio509954_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (syncTask_ != null)
      {
         syncTask_.cancel(true);
         syncTask_ = null;
      }

      if (serviceBound_ || serviceBindPending_)
      {
         unbindService(audioServiceConnection);
         unbindService(cacheServiceConnection);
         audioCacheService_ = null;
         serviceBound_ = false;
         serviceBindPending_ = false;
      }

      if (audioServiceReceiver_ != null)
      {
         localBroadcastManager_.unregisterReceiver(audioServiceReceiver_);
         audioServiceReceiver_ = null;
      }

      if (ringtoneReceiver_ != null)
      {
         localBroadcastManager_.unregisterReceiver(ringtoneReceiver_);
         ringtoneReceiver_ = null;
      }

      if (playlistManagerReceiver_ != null)
      {
         localBroadcastManager_.unregisterReceiver(playlistManagerReceiver_);
         playlistManagerReceiver_ = null;
      }

      trackTitleView_ = null;
      seekBar_ = null;
      stopRefreshProgress();
   }

   /**
    * -1 for the background means no swatch color, leaving the controls background as is; the text
    * color goes to applyControlColors, where -1 falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      if (backgroundColor != -1)
      {
         toolbarColor_ = backgroundColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(toolbarColor_);
      }
      applyControlColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.WelbeNex.hitampink.InsuranceCompanies.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Receives the playlist manager's results: a loaded or expanded playlist is adopted and synced
    * to the service, a missing saved copy triggers expansion, and an ERROR_EXPANDING status stops
    * the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action))
         {
            // updateService must be decided before playlist_ is replaced below. The check
            // compares the service's playlist with the one this activity showed until now;
            // afterwards it would compare against the new playlist instead.
            boolean updateService = true;
            // False without a service, or when the service holds another list; a service with a
            // null list still gets the new one.
            if (audioService_ == null
                  || audioService_.getPlaylist() != null && !audioService_.getPlaylist().isSamePlaylist(playlist_))
            {
               updateService = false;
            }

            // Saved modes are read before playlist_ changes, since their fallbacks read playlist_.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist playlist = Audio509954_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
               playlist_ = playlist;
               playlist_.repeatMode = repeatMode;
               playlist_.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist_);
               updateTrackList();
               updateIndicators();
               // A loaded playlist is written back at once through the manager.
               savePlaylist();

               if (updateService)
               {
                  audioService_.setPlaylist(playlist_);
                  audioService_.trackIndex = 0;
               }

               refreshPlaybackUi();

               if (audioService_ != null && isPlayingThisPlaylist()
                     && audioService_.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
            return;
         }

         // No usable saved copy: rebuild it from the resource arrays.
         if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
         {
            expandPlaylist();
            return;
         }

         // Same adoption as PLAYLIST_LOADED, without saving, since the expand request already
         // asked the manager to save, and without the UI refresh; the refresh progress stops
         // either way.
         if ("com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
         {
            boolean updateService = true;
            if (audioService_ == null
                  || audioService_.getPlaylist() != null && !audioService_.getPlaylist().isSamePlaylist(playlist_))
            {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist playlist = Audio509954_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
               playlist_ = playlist;
               playlist_.repeatMode = repeatMode;
               playlist_.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist_);
               updateTrackList();
               updateIndicators();

               if (updateService)
               {
                  audioService_.setPlaylist(playlist_);
                  audioService_.trackIndex = 0;
               }
            }
            stopRefreshProgress();
            return;
         }

         if (!"com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.WelbeNex.hitampink.InsuranceCompanies.Audio509954.PlaylistManager.broadcast.ERROR"
               .equals(action))
         {
            // Only an ERROR broadcast reaches here; valueOf throws if the status name is not a
            // PlaylistStatus.
            String statusName = intent.getStringExtra(
                  "com.WelbeNex.hitampink.InsuranceCompanies.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               switch (PlaylistStatus.valueOf(statusName))
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Follows the audio service's local broadcasts, but only while the service holds this screen's
    * playlist; broadcasts arriving otherwise are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist())
            return;

         if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.STATE");
            intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.PLAYER_TYPE", 0);

            // valueOf throws if the state extra is missing or not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // Preparing: title from the service, pause shown, blink off, bar and time at zero.
               case Preparing:
                  if (audioService_ != null)
                     setStatusText(audioService_.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar_ != null)
                     seekBar_.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               // Stopped: the title is blanked unless it already shows the placeholder.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText_ != null && !statusText_.equals(getString(R.string.no_track)))
                     setStatusText("");
                  break;

               // Playing: a full refresh, which also restarts position polling.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change.
            RecyclerView.Adapter adapter = trackList_.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar_ != null)
            {
               int position = intent.getIntExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.SEEK_POSITION", 0);
               seekBar_.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.WelbeNex.hitampink.InsuranceCompanies.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.extra.NOW_PLAYING_TEXT");
            if (text != null && text.length() != 0)
            {
               // Text arriving while the service is stopped is blanked unless the placeholder is
               // shown; empty or missing text becomes the placeholder.
               if (audioService_ != null && audioService_.getState() == AudioService.PlaybackState.Stopped
                     && statusText_ != null && !statusText_.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            else
            {
               text = getString(R.string.no_track);
            }
            setStatusText(text);
            return;
         }

         if (!"com.WelbeNex.hitampink.InsuranceCompanies.broadcast.TRACK_CHANGED".equals(action)
               && "com.WelbeNex.hitampink.InsuranceCompanies.broadcast.ERROR".equals(action))
         {
            // An ERROR broadcast shows its message, if any, in the title line.
            String errorMessage = intent.getStringExtra(
                  "com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setStatusText(errorMessage);
         }
      }
   }

   // brings the cache state of each track in line with the files and the player
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by the connection callback before execute.
       */
      Audio509954 activity;

      /**
       * Runs on a background thread and reads the activity's playlist and services through
       * activity. With the audio service it also aligns play states; without it only the
       * saved-file flags are checked. Returns whether any entry changed.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist playlist = activity.playlist_;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService_ != null)
         {
            boolean storageReady = NetworkUtils.isStorageReadable();
            boolean downloadsAllowed = NetworkUtils.canDownload();

            if (activity.audioService_ != null)
            {
               boolean playingThisPlaylist = activity.playlist_.isSamePlaylist(activity.audioService_.getPlaylist());
               // When the service plays another playlist, rows are compared against
               // AudioItem.empty() instead of the playing item.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService_.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist_.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist_.getItem(i);
                  if (item == null)
                     continue;

                  String url = item.uri;
                  boolean isCurrent = item.matches(currentItem);
                  if (activity.audioCacheService_.hasItem(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService_.getItem(url);
                     // A saved entry whose file is gone, or whose storage is not readable, is
                     // marked unsaved.
                     if (cacheItem.downloaded)
                     {
                        if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                        {
                           activity.audioCacheService_.setItemSaved(url, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
                     {
                        // An entry in DOWNLOADED state without the saved flag is marked saved if
                        // its file is there, or reset to NONE if not.
                        if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                           activity.audioCacheService_.setItemSaved(url, true);
                        else
                           activity.audioCacheService_.setItemStatus(url, CacheItem.DownloadState.NONE);
                        changed = true;
                     }

                     // status is the state read before the updates above.
                     CacheItem.DownloadState status = cacheItem.state;
                     // Queued entries are queued again when downloads are allowed; a PLAYING or
                     // STREAMING entry that is not the service's current track on this playlist is
                     // set to STOPPED.
                     if (downloadsAllowed && status == CacheItem.DownloadState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           activity.audioCacheService_.queueDownload(item.uri);
                     }
                     else if ((status == CacheItem.DownloadState.PLAYING || status == CacheItem.DownloadState.STREAMING)
                           && (!playingThisPlaylist || !isCurrent))
                     {
                        activity.audioCacheService_.setItemStatus(url, CacheItem.DownloadState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current row takes its state from the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused; when the player is neither, the row is left as
                  // it is.
                  if (playingThisPlaylist && isCurrent)
                  {
                     CacheItem.DownloadState newStatus;
                     if (activity.audioService_.isPlaying())
                     {
                        if (activity.audioService_.isStreaming())
                           newStatus = CacheItem.DownloadState.STREAMING;
                        else
                           newStatus = CacheItem.DownloadState.PLAYING;
                     }
                     else
                     {
                        if (!activity.audioService_.isPaused())
                           continue;
                        newStatus = CacheItem.DownloadState.PAUSED;
                     }
                     activity.audioCacheService_.setItemStatus(url, newStatus);
                     changed = true;
                  }
               }
            }
            else
            {
               // Without the audio service only the saved-file checks run.
               int count = activity.playlist_.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist_.getItem(i);
                  if (item == null)
                     continue;

                  String url = item.uri;
                  if (activity.audioCacheService_.hasItem(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService_.getItem(url);
                     if (cacheItem.downloaded)
                     {
                        if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                           continue;
                        activity.audioCacheService_.setItemSaved(url, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED)
                           continue;

                        if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                           activity.audioCacheService_.setItemSaved(url, true);
                        else
                           activity.audioCacheService_.setItemStatus(url, CacheItem.DownloadState.NONE);
                     }
                     changed = true;
                  }
               }
            }
         }
         else if (activity.playlist_ != null)
         {
            AudioCacheService cacheService = activity.audioCacheService_;
         }
         // changed stays false when the playlist or the cache service is missing.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Redraws the rows only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.trackList_ != null)
         {
            RecyclerView.Adapter adapter = activity.trackList_.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
