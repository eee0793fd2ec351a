/*
 * Runs a playlist screen for audio tracks: it gets a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies. The list comes either straight from resource
 * arrays in onCreate or from a playlist manager service, which answers over LocalBroadcastManager
 * with loaded, not-loaded, expanded, saved or error broadcasts; a not-loaded answer leads to an
 * expand request. Playback and cache services also report by local broadcast, and the receivers
 * update the seek bar, time texts, play/pause buttons and list rows. The playlist field can be the
 * same object the service holds, and syncServicePlaylist carries the service's current track into
 * a replacement list. Services are bound and receivers registered in onStart and all released in
 * onStop, so code that needs a service checks audioService or audioCacheService for null first.
 */
package net.mivorio.dev710560.app826776;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so row taps arrive in onItemClicked and long presses in
 * populateContextMenu and onContextItemSelected.
 */
public class Audio358433 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * These three values serve two purposes: they are the request code given to requestPermissions,
   * and they are stored in pendingPermissionType to remember the sound type, so
   * onRequestPermissionsResult and requestStoragePermission map each back to a RingtoneManager
   * type.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
  /**
   * Request code for the system write-settings screen started with startActivityForResult;
   * onActivityResult matches it and then continues with the storage permission step.
   */
  private static final int PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: preparing
   * the progress dialog (3) starts the metadata lookup, and the info dialog (2) shows what the
   * lookup found.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

  /**
   * Context menu group ids. Items are added with the track position as item id, so
   * onContextItemSelected takes the action from the group id and the playlist position from the
   * item id of one MenuItem.
   */
  private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
  private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
  private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_PLAY_AUDIO_GROUP_ID = 11;
  private static final int CONTEXT_MENU_CACHE_AUDIO_GROUP_ID = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int CONTEXT_MENU_PLAY_AUDIO_GROUP_ID = 14;
  private static final int CONTEXT_MENU_PLAY_AUDIO_UI_GROUP_ID = 15;
  private static final int CONTEXT_MENU_PAUSE_AUDIO_GROUP_ID = 16;
  private static final int CONTEXT_MENU_STOP_AUDIO_GROUP_ID = 17;
  private static final int CONTEXT_MENU_SEEK_START_AUDIO_GROUP_ID = 18;
  private static final int CONTEXT_MENU_DELETE_AUDIO_GROUP_ID = 19;

  /**
   * 24 × 60 × 60 × 1000 milliseconds, sent to the playlist manager as the MAX_AGE_MILLISECS extra
   * of a load request in onCreate and onRestart.
   */
  private static final long ONE_DAY_MILLIS = 86400000L;

  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it about the
   * "material" feature.
   */
  private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();

  private static boolean debugLogging = true;

  /**
   * Non-null exactly while registered: onStart creates and registers it and onStop unregisters and
   * clears it, so the null check in onStart keeps a second registration from happening.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /** Broadcast receiver to handle messages from the SetRingtoneService */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev710560.app826776.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;

  /** Broadcast receiver to handle messages from the PlaylistManagerService */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A loaded list replaces the screen's list, but the shuffle and repeat modes stored in
      // preferences are reapplied over whatever modes the loaded list carried.
      if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
        // Must be computed before playlist is replaced, because it compares the service's list
        // with the list shown so far. It is also true when the service holds no playlist, so an
        // idle service is given the new list.
        boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = getManagerPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current index and playback state into the new list and hands it
          // to the service; see syncServicePlaylist for when the service keeps its own list.
          syncServicePlaylist(playlist);
          refreshTrackList();

          updateModeIcons();

          // Writes the list back through the manager's SAVE action so the reapplied modes are
          // stored with it.
          savePlaylist();

          if (isSameAsService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          updatePlayerUi();

          // updatePlayerUi does not start the blinking time display, so a session that is paused
          // on this playlist gets it restarted here.
          if (audioService != null && isServicePlayingPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // The manager could not load a saved list, so a build from the resource arrays is
        // requested; the outcome returns as PLAYLIST_EXPANDED or as an ERROR broadcast.
        expandPlaylist();
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // Handled like a load, except that nothing is saved here: expandPlaylist already sets
        // SAVE_AFTER_EXPANDING, so the manager writes the expanded list itself.
        boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = getManagerPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshTrackList();

          updateModeIcons();

          if (isSameAsService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Runs even when no list came back, so the spinner started by expandPlaylist does not stay
        // on.
        hideRefreshSpinner();
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
        // The status extra must be the name of a PlaylistStatus constant; valueOf throws
        // IllegalArgumentException for any other name. Only ERROR_EXPANDING needs handling, to
        // stop the refresh spinner.
        String statusName = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Broadcast receiver to handle messages from the AudioService */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is bound and plays this screen's playlist, so
      // playback started by another screen does not move this seek bar or change this title.
      if (!isServicePlayingPlaylist()) {
        return;
      }
      if ("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED".equals(action)) {
        // The PlayerState state has changed.
        String stateText = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.STATE");
        intent.getIntExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing extra (null) or an unknown name
        // makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is blanked only when it shows something other than the no-track string, so
            // that placeholder stays after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }
          // Paused keeps the play button visible and makes the current time blink until the next
          // Playing, Preparing or Stopped state stops it.
          case Paused:
          {
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          }
          // While preparing, the pause button is shown, the now-playing text becomes the title and
          // the bar and time start again from zero, before any position broadcast arrives.
          case Preparing:
          {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          default:
            break;
        }
        // Every state change rebinds all rows, so each row is drawn again against the new playback
        // state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same value drives both the bar and the current-time text; a broadcast without the
          // extra moves both to 0.
          int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826776.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String displayText = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.NOW_PLAYING_TEXT");
        // An empty or absent text shows the no-track string. A text that arrives while the service
        // is stopped and the title already shows something else blanks the title instead.
        if (displayText == null || displayText.length() == 0) {
          displayText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          displayText = "";
        }
        setTrackTitle(displayText);
      } else if ("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("net.mivorio.dev710560.app826776.broadcast.ERROR".equals(action)) {
        // An error broadcast without a message leaves the title as it is.
        String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /** Broadcast receiver to handle messages from the AudioCacheService */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any cache broadcast (loaded, downloaded or deleted) starts a new pass over the whole
      // playlist rather than updating one row.
      startCacheSync();
    }
  }

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Created in onCreate; every receiver is registered with it in onStart, so they receive only
   * broadcasts sent inside this app's process.
   */
  private LocalBroadcastManager localBroadcastManager;

  private AudioCacheEvents cacheEvents;
  /**
   * Set from bindService's return value in onStart and again on connection; onStop unbinds only
   * when it is true, and a failed bind is tried again on the next onStart.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose serviceRef points at the cache service; any other
      // binder makes the cast throw.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // The cache is selected and this screen's cache file loaded before the first sync pass,
      // which reads the cache's items through the service.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadCache(getCacheFileName());
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheEvents = null;
    }
  };
  /**
   * Set when playerConnection connects and cleared only in onDestroy. Binding finishes
   * asynchronously after onStart, which is why most methods check it for null before use.
   */
  private AudioService audioService;

  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * bindPending covers the time between bindService and onServiceConnected, so onStart does not
   * bind twice; onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * These flags gate both the context menu entries and their handlers; of the ringtone,
   * notification, alarm and share entries, only share starts enabled.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareAction = true;

  /**
   * Mirrors the title text. It is saved across restarts and compared with the no-track string to
   * decide whether a new now-playing text may replace the title.
   */
  private String statusText;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private boolean timeBlinkVisible = false;
  /**
   * Set by applyToolbarColors: accentColor tints the player controls, texts and active mode icons,
   * iconColor the inactive shuffle and repeat icons.
   */
  private int accentColor = 0xdfffffff;
  private int iconColor = 0xdfffffff;
  private int toolbarSwatch;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Each Blinker tick flips the current-time view between visible and invisible; nothing happens
   * until currentTimeView has been looked up.
   */
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Re-posts itself every 1000 ms on the seek bar while the service reports playing, so polling
   * ends by itself on pause or stop. A position of -1 means none is known and the time text falls
   * back to 0:00. After onStop clears seekBar, a queued run does nothing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          return;
        }
      }
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isServicePlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // A service with no list, or an empty one, is given the screen's list. If the service
      // already holds the same playlist, the screen adopts the service's instance instead, so both
      // share one current index and one order.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setResumeRequested(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A track named by the launching intent takes priority over the pending first-track
        // autoplay; both requests are cleared once acted on, so a later reconnect does not start
        // playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  int defaultTitleResId = -1;

  /**
   * Handler() binds to the looper of the thread that creates the activity, the main thread, so
   * runnables posted from the metadata callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Remember which sound type and track a permission flow was started for while the permission
   * dialog or settings screen is open; -1 means nothing pending, and each way out of the flow
   * resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private int displayRotation = -1;
  private boolean autoPlayPending;
  private boolean retainingConfig;

  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;

  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever comes first with a
   * list and a service present, onServiceConnected or refreshTrackList, consumes and clears it.
   */
  private int autoPlayTrack = -1;

  /**
   * needRefresh decides whether the refresh action stays in the options menu; refreshSpinning
   * remembers a spinner request made before refreshItem existed. Both are saved and restored
   * across restarts.
   */
  private boolean needRefresh;
  private boolean refreshSpinning;
  private MenuItem refreshItem;

  /**
   * The list shown by the adapter, null until it is built or the manager answers. After
   * onServiceConnected it can be the very object the service holds, so changing its index or order
   * also changes what the service sees.
   */
  private Playlist playlist;

  // This screen's own resources, files and playlist manager. A screen built on this one overrides
  // each with its own, so its own manager serves it.
  protected int getTitleResId() { return R.string.Audio358433_activity_title; }
  protected int getTrackFilesResId() { return R.array.Audio358433_track_files; }
  protected int getTrackTitlesResId() { return R.array.Audio358433_track_titles; }
  protected int getTrackDescriptionsResId() { return R.array.Audio358433_track_descriptions; }
  protected int getTrackTypesResId() { return R.array.Audio358433_track_types; }
  /**
   * The manager loads and saves the list under this file name; getCacheFileName is passed to the
   * cache service's loadCache.
   */
  protected String getPlaylistFileName() { return "Audio358433_playlist.json"; }
  protected String getCacheFileName() { return "Audio358433_cache.dat"; }
  /**
   * Folder of this screen's tracks; it is set on the list when it is built and used as the asset
   * folder for metadata lookups when no playlist exists.
   */
  protected String getAudioFolder() { return "Audio358433/playlist_826776_710560_358433"; }
  /**
   * Prefix of the manager's action and broadcast names: "action.LOAD" is sent as this prefix
   * followed by "action.LOAD", and the receivers filter on the same prefix.
   */
  protected String getPlaylistManagerPrefix() { return "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager."; }
  protected Class<?> getPlaylistManagerClass() { return Audio358433_PlaylistManager.class; }
  /**
   * The manager exchanges lists through static methods: setManagerPlaylist hands a list over
   * before a SAVE or EXPAND request, and getManagerPlaylist reads the result after a LOADED or
   * EXPANDED broadcast.
   */
  protected Playlist getManagerPlaylist() { return Audio358433_PlaylistManager.getCurrentPlaylist(); }
  protected void setManagerPlaylist(Playlist list) { Audio358433_PlaylistManager.setCurrentPlaylist(list); }
  protected boolean isManagerExpanding() { return Audio358433_PlaylistManager.isExpanding(this); }
  protected boolean isManagerLoadingOrExpanding() { return Audio358433_PlaylistManager.isLoadingOrExpanding(this); }
  protected boolean isManagerSavingOrExpanding() { return Audio358433_PlaylistManager.isSavingOrExpanding(this); }
  protected PlaylistStatus readManagerStatus() { return Audio358433_PlaylistManager.readStatus(this); }
  /**
   * Used in the download-and-play action to build a PendingIntent that can ask the manager to load
   * this screen's list.
   */
  protected Intent createManagerLoadIntent() { return Audio358433_PlaylistManager.createLoadIntent(this, getPlaylistFileName()); }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the "material" feature is enabled for this activity.
    return parentChecker.isFeatureEnabled(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Overridden with an empty body that does not call super, so the superclass's handling of this
   * hint never runs for this screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(getTitleResId());
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before onStart, which registers every receiver with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(getTitleResId());

    // The controls layout replaces the stub; setInflatedId(View.NO_ID) keeps the inflated root's
    // own id, and the stub is hidden if inflation gives no view.
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up here and again lazily in the helpers; a missing view is skipped, so a
    // layout without some controls still inflates and runs.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler: trackList is used without a null check in several
    // places, such as onClick and updatePlayerUi.
    trackList = findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    // True when track info was shown or being fetched before the restart.
    boolean retryPending;
    // Restores what onSaveInstanceState wrote; the key strings here must match the ones used there
    // exactly.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      retryPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved item means a metadata lookup was in progress, so it is kept along with the info
      // dialog state to be taken up again.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        retryPending = true;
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
        // Puts the saved title back before the service connects, so the screen does not flash an
        // empty title.
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      retryPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra gives -1; any negative value means nothing is played automatically, since
      // later code checks autoPlayTrack >= 0.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is idle, the list is obtained now. If hasResourceTracks reports tracks, the
    // list is requested from the manager; otherwise it is built right here from the four resource
    // arrays and shown at once.
    if (!isManagerLoadingOrExpanding()) {
      playlistExpandable = Playlist.hasResourceTracks(this, getTrackTypesResId(), getTrackFilesResId());
      if (playlistExpandable) {
        needRefresh = true;
        // Max age is 0 when a track info dialog was showing or being fetched before the restart,
        // otherwise one day; a plain first launch, for example, sends 86400000 ms.
        loadPlaylist(!showingTrackInfo && !retryPending ? ONE_DAY_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(getTitleResId()));
        // This folder must match the one used in expandPlaylist, so both build paths describe the
        // same playlist.
        expander.audioFolder = getAudioFolder();
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(getResources().getStringArray(getTrackFilesResId()),
                getResources().getStringArray(getTrackTitlesResId()), getResources().getStringArray(getTrackDescriptionsResId()),
                getResources().getStringArray(getTrackTypesResId()));
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = getClass().getName();
        playlist = resourceExpander.toPlaylist();
        refreshTrackList();
      }
    } else {
      // The manager is already working, so its broadcast will deliver the list once onStart
      // registers the receiver; only the flags are set (on a fresh start) and the spinner shown
      // while it expands.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasResourceTracks(this, getTrackTypesResId(), getTrackFilesResId());
        needRefresh = playlistExpandable;
      }
      if (isManagerExpanding()) {
        showRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to take the colours from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Builds the share line. Example: title "Intro", artist "Band", album "Live" gives "Intro (Band,
   * Live)"; a missing artist gives "Intro (Live)". Without a title, the location is used; with
   * neither, the text is empty.
   */
  private String getListeningText(AudioItem item) {
    String listeningText = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        listeningText = trackTitle;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          listeningText += " (";
          if (hasArtist) {
            listeningText += artist;
            if (hasAlbum) {
              listeningText += ", " + album;
            }
            if (hasYear) {
              listeningText += ", " + year;
            }
          } else if (hasAlbum) {
            listeningText += album;
            if (hasYear) {
              listeningText += ", " + year;
            }
          } else if (hasYear) {
            listeningText += year;
          }
          listeningText += ")";
        }
        // Remote items also get their uri appended after a space, so "Intro (Band, Live)" becomes
        // "Intro (Band, Live)", a space, then the uri.
        if (item.isRemote()) {
          if (listeningText.length() > 0) {
            listeningText += " ";
          }
          listeningText += item.uri;
        }
      } else {
        String address = item.uri;
        if (address != null && address.length() > 0) {
          listeningText = item.uri;
        }
      }
    }
    // Only a non-empty text is wrapped in the listening_to format; the empty string tells callers
    // to use their own fallback.
    return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) for refreshTrackList to
   * scroll back to, plus the list's playback state and current index. It uses the activity's own
   * preferences file, not the shared mode file of getAppPreferences, and commit writes
   * synchronously.
   */
  private void savePlaybackState() {
    if (trackLayoutManager != null) {
      int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when service and list both exist and the service's list is the same playlist by
   * isSamePlaylist; it says nothing about whether audio is actually playing.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Returns false only when the device reports no phone radio.
   */
  private boolean hasTelephony() {
    // Devices without a phone radio cannot set ringtones.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
    // returns false.
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * Expanding the refresh item's action view is how the spinner is shown; before
   * onCreateOptionsMenu has set refreshItem, the request is kept in refreshSpinning and replayed
   * there.
   */
  private void showRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    } else {
      // Start the spinner once the refresh action exists.
      refreshSpinning = true;
    }
  }

  /**
   * Also clears a parked request, so a menu created later does not start the spinner again.
   */
  void hideRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still reaches the saved
   * instance state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The pause button appears only when playing and the service plays this screen's list; otherwise
   * play is shown, so playback of another list never shows a pause button here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isServicePlayingPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only tints it with the accent colour; every other mode
   * resets the shuffle drawable in the plain icon colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
   * drawable and differ only in tint, icon colour against accent.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Stops only when the time view is known, and then forces it visible, since the last tick may
   * have left it hidden.
   */
  void stopTimeBlink() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The intent carries only the file name, so the list is handed to the manager before the SAVE
   * service request is started.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    setManagerPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * maxAgeMillisecs is passed through to the manager together with the file name; onCreate passes
   * 0 after a restart with track info open, otherwise one day.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent playlistIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(playlistIntent);
  }

  /**
   * Seeds the manager with a list built without tracks but carrying this screen's id, title,
   * folder, source and modes, and sends the four resource array ids for the manager to fill it. It
   * uses the application context, and the spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(getTitleResId()));
    expander.audioFolder = getAudioFolder();
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    setManagerPlaylist(expander.toPlaylist());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    playlistIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(playlistIntent);
    showRefreshSpinner();
  }

  /**
   * Keeps playback on the same track when the screen's list is replaced; callers have already set
   * the playlist field to newPlaylist. A service holding another playlist keeps it, since the
   * method returns before handing anything over. A service with no list simply receives
   * newPlaylist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();

        // Find the track in the new playlist that matches the service's current track.
        if (!servicePlaylist.isEquivalentTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if it is set and still points at the service's
          // current item; otherwise that item is searched in newPlaylist by equality, then by uri.
          // Example: index 4 no longer matches, indexOf finds the item at 2, so 2 becomes current.
          if (currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index that is still -1 or out of range leaves newPlaylist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // Copies the service's state so the list reports playing or paused as the service does,
        // even when the two lists were already equivalent.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to the
   * row saved by savePlaybackState; a missing saved value scrolls to row 0.
   */
  private void refreshTrackList() {

    if (trackList == null) {
      return;
    }

    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358433);
      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // A pending auto-play track, or the first track after a load, starts only when the service
      // is stopped, or is paused on another playlist. The request is cleared either way.
      if (autoPlayTrack >= 0) {
        // Example: autoPlayTrack 3 with the service paused on another playlist plays track 3;
        // paused on this same playlist it is not played, but the request is still cleared.
        boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
        return;
      } else if (autoPlayPending) {
        boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Applies the mode to both the screen's list and the service's list, updates the icon, stores
   * the mode under PLAYLIST_MODE for getShuffleMode, and shows the toast when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when its order differs from the screen's list
        // after that list's shuffle, or when the screen has no list.
        boolean needsShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
        if (needsShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The stored name wins; the fallbacks to the list, the service and SEQUENTIAL apply only when
   * getAppPreferences returns null. A stored name that is not a ShuffleMode constant makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
   * list; the mode is stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same lookup order as getShuffleMode: the stored REPEAT_MODE name, defaulting to OFF; an
   * unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * One named file shared by every screen that calls this, so shuffle and repeat choices carry
   * over between such screens.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("net.mivorio.dev710560.app826776.AudioActivity", MODE_PRIVATE);
  }

  /**
   * One Toast is reused and only its text replaced, so quick repeated mode changes reuse it
   * instead of creating a new toast each time.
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

  private Toast toast = null;

  /**
   * With -1 the accent is the toolbar theme's primary text colour, left unchanged when the theme
   * attribute resolves to 0; any other value is used as given.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int attributeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (attributeId != 0) {
        Context toolbarTheme = ThemeUtils.getThemedContext(this, attributeId);
        color = ThemeUtils.getPrimaryTextColor(toolbarTheme);
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    // iconColor starts as the accent and, when the toolbar theme exists, becomes its secondary
    // text colour derived with the accent.
    iconColor = accentColor;
    int attributeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (attributeId != 0) {
      Context toolbarTheme = ThemeUtils.getThemedContext(this, attributeId);
      iconColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, accentColor);
    }
    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView songText = findViewById(R.id.track_title);
    if (songText != null) {
      songText.setTextColor(accentColor);
    }
    TextView currentTimeText = findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColor);
    }
    ImageView prevIcon = findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColor);
    }
  }

  /**
   * Item whose metadata is being looked up: set before showDialog(GETTING_TRACK_INFO_DIALOG_ID),
   * read in onPrepareDialog, cleared when a lookup ends or is cancelled, and saved as
   * GettingTrackInfo across restarts.
   */
  AudioItem pendingItem;

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * True when hasResourceTracks found tracks for the manager to build from; it gates the save in
   * onStop and the reload in onRestart and is saved as PlaylistIsExpandable.
   */
  private boolean playlistExpandable;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is always shown on the toolbar with its icon;
    // otherwise it is removed from the menu.
    if (showShareAction) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the list is built by the manager; a spinner request made
    // before the menu existed is replayed once refreshItem is set.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs each time the menu opens, checking the submenu entries that match the stored modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items marked handled return true at once; the others go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();

    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The shuffle entries change the mode and leave handled false, so the item still goes on to
      // the superclass afterwards.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      // Repeat entries act only when a list exists; without one they fall through to the
      // superclass and the mode stays as it was.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      // Saves the visible row first, so the list can scroll back after the manager answers with
      // the rebuilt list.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // A prepared service supplies its now-playing text (skipped when it is the no-track string)
      // plus the uri of a remote item; otherwise the list's current item goes through
      // getListeningText; an empty result falls back to the app title. Example: text "Intro" on a
      // remote item shares "Intro" in listening_to, a space, then the uri.
      case R.id.share: {
        String listeningText = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.isRemote()) {
              if (listeningText.length() > 0) {
                listeningText += " ";
              }
              listeningText += audioItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          listeningText = getListeningText(currentItem);
        }
        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, AppConfig.getAppTitle(this, defaultTitleResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(intent);
        handled = true;
        break;
      }
    }

    // Returns false only when neither this method nor the superclass handled the item.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Binding and receiver registration happen here and are undone in onStop, so the screen reacts
   * to the services only while it is started; each step checks its own field so a repeated call
   * does not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;
      // Bound with a START action and player type 0; onServiceConnected completes the setup once
      // the service is reachable.
      Intent initIntent = new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, this, AudioService.class);
      initIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
      bindService(initIntent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Storing bindService's result means a bind that fails is simply tried again on the next
      // onStart.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826776.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev710560.app826776.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The cache's own item state changes are not listened to: the sync task makes them itself.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCache.broadcast.LOADED");
      filter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Before the service has connected, this shows the reset, disabled player; onServiceConnected
    // calls it again with the service.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A list built by the manager is saved on the way out unless the manager is already saving or
    // expanding it.
    if (playlistExpandable && !isManagerSavingOrExpanding()) {
      savePlaylist();
    }
    // onPostExecute checks isCancelled, so a pass cancelled here does not redraw the list
    // afterwards.
    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }
    // Unbinds even while the bind is still pending, because bindService has already been called
    // for it.
    if (serviceBound || bindPending) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Views are looked up again after restart; with seekBar null, a progressUpdater run still
    // queued does nothing.
    titleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  protected void onRestart() {
    // For lists built by the manager, the manager's status decides what happens: EXPANDED sends a
    // new expand request, SAVED a load that accepts a file up to one day old, and any other status
    // does nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refreshAds();
      PlaylistStatus status = readManagerStatus();
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls' background as it was, but foreground colours are
    // still applied, with -1 there also falling back to the theme.
    if (backgroundColor != -1) {
      toolbarSwatch = backgroundColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play gives the screen's list to the service and asks it to play the list's current index,
      // or 0 without a list; the outcome comes back as STATE_CHANGED broadcasts.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, previous and next go to the service; otherwise only
        // the list's current index moves and the rows are redrawn, without playing anything.
        if (isServicePlayingPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(previousIntent);
        } else if (playlist != null) {
          playlist.movePrevious();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.moveNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode rather than the
        // list's own field.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the visible row and playback state every time the screen leaves the foreground, which
    // is the state refreshTrackList scrolls back to.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys must match the ones onCreate reads. pendingItem is written only when a lookup is
    // running.
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog view only while it shows; otherwise no
    // TrackInfoScrollY is saved and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
        // views; both OK and cancel clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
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
      case GETTING_TRACK_INFO_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running lookup, forgets the item and removes the dialog, so the
        // next showDialog builds a fresh progress dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills every section from the trackInfo fields and hides sections whose text is empty; a
    // missing title shows the no-title string.
    if (id == TRACK_INFO_DIALOG_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
        }
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
          // The scroll is applied in a posted runnable so it runs after the dialog has laid out
          // its content; it is restored only when the description section is shown.
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
      // For live streams, a uri other than the one recorded in lastBadHtml is fetched with
      // MetadataFetchTask; the uri whose last lookup gave null info skips the fetch and shows
      // empty metadata at once.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          if (isNewTrackInfo(item.uri)) {
            pendingItem = item;
            MetadataFetchTask.Listener infoListener = new Audio358433StreamInfoListener(this, item);
            MetadataFetchTask infoTask = new MetadataFetchTask(infoListener);
            pendingTask = infoTask;
            infoTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingItem = item;
        // Dialog work is posted to uiHandler. A failed lookup (no tags read) removes the progress
        // dialog and shows a toast instead.
        TrackInfoCallback metadataListener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            pendingTask = null;
            pendingItem = null;
            if (info == null) {
              uiHandler.post(new TrackInfoErrorTask(Audio358433.this));
              return;
            }
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                // An empty or absent tag title falls back to the playlist item's title; the
                // description always comes from the item, and the stream status text is cleared.
                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
              }
            });
          }
        };
        // Asset tracks are read from the app's assets through a file descriptor, and their tags
        // are read by AssetMetadataTask.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          pendingTask = assetTask;
          try {
            String location = item.uri;
            String folder = playlist != null ? playlist.audioFolder : getAudioFolder();
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // gives "a.mp3" alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  fillStreamInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG_ID);
                }
              });
            }
            return;
          }
        }
        // Every item that is neither a live stream nor an asset is read by StreamMetadataTask from
        // its uri.
        StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
        pendingTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }
      // With no item to look up, the progress dialog is removed again at once.
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          }
        });
      }
    }
  }

  /** Shows or hides one heading/line/text group of the track info dialog; returns true if the text was shown. */
  private boolean showInfoSection(int headingId, int lineId, int textId, String text) {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView textView = trackInfoView.findViewById(textId);
    boolean hasText = text != null && text.length() > 0;
    int visibility = hasText ? View.VISIBLE : View.GONE;
    if (heading != null) {
      heading.setVisibility(visibility);
    }
    if (line != null) {
      line.setVisibility(visibility);
    }
    if (textView != null) {
      if (hasText) {
        textView.setText(text);
      }
      textView.setVisibility(visibility);
    }
    return hasText && textView != null;
  }

  /**
   * State of the info dialog, filled by the lookup callbacks or fillStreamInfo and read by
   * onPrepareDialog; all of it is saved and restored across restarts.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Uri of the last live stream whose lookup gave null info, saved under LastBad7Html;
   * isNewTrackInfo compares against it.
   */
  volatile String lastBadHtml;

  /**
   * The running lookup, kept so a cancel or onDestroy can stop it; each finish path clears it.
   */
  TrackInfoLookupTask pendingTask;

  /**
   * With real metadata the stream status text lists online or offline, current, peak and maximum
   * listeners and bitrate, one per line; with null or the empty() instance only the item title is
   * used. Artist, album and year are always cleared.
   */
  private void fillStreamInfo(AudioItem item, TrackMetadata info) {
    String shoutcastText;
    if (info != null && info != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      // Example: item title "Radio" and current song "Song" give "Radio", a blank line, then
      // "Song"; an empty current song leaves just "Radio".
      if (info.getCurrentSong().length() > 0) {
        trackInfoTitle = item.title + newline + newline + info.getCurrentSong();
      } else {
        trackInfoTitle = item.title;
      }
      String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

      String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
      String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
      shoutcastText = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
    } else {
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
   * Clears the pending lookup at once, then posts the dialog swap to uiHandler so it runs on the
   * UI thread even when called from a background callback.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    pendingTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          fillStreamInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          // Remembering a failed uri makes the next request for the same stream skip the fetch in
          // onPrepareDialog.
          if (info == null) lastBadHtml = item.uri;
        }
      });
    }
  }

  /**
   * False for null and for the uri recorded in lastBadHtml; true for any other uri.
   */
  private boolean isNewTrackInfo(String location) {
    return location != null && !location.equals(lastBadHtml);
  }

  /**
   * Needs the cache service to turn the name into a path; without the service, or with an empty
   * name, the file counts as absent, which the sync pass treats as not kept.
   */
  private boolean isCachedFilePresent(String location) {
    return audioCacheService != null && location != null && location.length() > 0
            && new File(audioCacheService.getFilePath(location)).exists();
  }

  @Override
  protected void onDestroy() {
    // Cancels an unfinished lookup and drops the item and service references before the superclass
    // teardown.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Checks in order: external storage mounted, a list, a valid index, not a live stream, and a
   * phone radio for ringtones only (notification and alarm sounds do not need one). Each failed
   * check shows its own toast; when all pass, SetRingtoneService gets the item, the list's folder
   * and the type.
   */
  private void setAsRingtone(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Below API 23 (M) the permission is taken as granted; from 23 on, Settings.System.canWrite
   * decides.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * Stores the pending request before asking; OK opens the system write-settings screen for this
   * package and the answer comes to onActivityResult, while Cancel, back or dismissal clears the
   * request.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int selectedPosition) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = selectedPosition;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826776"));
            startActivityForResult(intent, PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Just clear the pending request
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Just clear the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * Three paths: if already granted, the sound is set now; if a rationale should be shown, a
   * dialog asks first and OK requests the permission; otherwise it is requested at once. The
   * request code is the sound's request code, so the result handler knows which type to set.
   */
  private void requestStoragePermission(final int ringtoneType, final int selectedPosition) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = selectedPosition;
    // Example: NOTIFICATION_PERMISSION_REQUEST_CODE (2) with the permission held calls
    // setAsRingtone with TYPE_NOTIFICATION, then clears the pending request.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (pendingPermissionType) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST_CODE:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(
                      Audio358433.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Just clear the pending request
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Just clear the pending request
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
      };
      showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
    } else {
      // Request
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument.
   */
  private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(permissionRequest)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A sound is set only when the first result is granted; an empty result array or a denial does
    // nothing.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared in every case, including codes passed on to the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Success is judged by calling canWriteSettings again rather than by resultCode; with
    // permission and a pending request the flow goes on to the storage permission step, otherwise
    // the request is dropped.
    switch (requestCode) {
      case PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onItemClicked(int listIndex) {
    // Negative positions do not name a row and are ignored.
    if (listIndex < 0) {
      return;
    }
    playTrack(listIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the list's current index first, so the service, given this list, starts at that track.
   * The item comes from the adapter; when it or the service is missing, nothing is sent.
   */
  private void playTrack(int listIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setResumeRequested(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", listIndex);
      startService(playIntent);
      // Clearing titleView lets updatePlayerUi replace the title with the new now-playing text.
      titleView = null;

      // If the service is not bound yet, the play intent doubles as the bind intent, and
      // onServiceConnected updates the UI.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  @Override
  public void populateContextMenu(ContextMenu contextMenu, int position) {
    // Each item id is the row position, which onContextItemSelected reads back. Track info is
    // offered only for a non-null item, and the ringtone entry also needs a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasTelephony()) {
        contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        contextMenu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        contextMenu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    // An item id of -1 carries no position and goes straight to the superclass.
    if (id != -1) {
      int groupId = menuItem.getGroupId();
      switch (groupId) {
        // Sound entries first need write-settings permission (API 23 and up), then storage
        // permission; both flows end in setAsRingtone for the stored position.
        case CONTEXT_MENU_RINGTONE_GROUP_ID:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              requestStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
            } else {
              requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
            }
            return true;
          }
          break;
        case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
            }
            return true;
          }
          break;
        case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              requestStoragePermission(ALARM_PERMISSION_REQUEST_CODE, id);
            } else {
              requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, id);
            }
            return true;
          }
          break;
        // Shares the row's listening text, or the app title when the text is empty; a missing list
        // or item shows a toast instead.
        case CONTEXT_MENU_SHARE_GROUP_ID: {
          if (canShare) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(id);
              if (item != null) {
                String listeningText = getListeningText(item);
                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to, AppConfig.getAppTitle(this, defaultTitleResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        }
        // Stores the item and opens the progress dialog; preparing that dialog starts the actual
        // lookup in onPrepareDialog.
        case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              pendingItem = item;
              showDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
          break;
        }
        // Only cacheable, non-live items are queued; the bound cache service is called directly,
        // otherwise a DOWNLOAD intent starts the service with autoplay off.
        case CONTEXT_MENU_CACHE_AUDIO_GROUP_ID: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(item.uri);
                return true;
              }
              Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
              intent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
          break;
        }
        case CONTEXT_MENU_PLAY_AUDIO_GROUP_ID:
        case CONTEXT_MENU_PLAY_AUDIO_UI_GROUP_ID:
          playTrack(id);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        // Builds a play intent for this track and playlist, carrying a PendingIntent for the
        // manager's load request, and wraps it as an immutable PendingIntent handed to the cache
        // service with the download and autoplay on. A null PendingIntent shows an error toast.
        case CONTEXT_MENU_DOWNLOAD_PLAY_AUDIO_GROUP_ID: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {

              // Each PendingIntent gets a fresh request code from IdGenerator, so the play and
              // load intents do not match and replace each other.
              int pendingIntentId = IdGenerator.nextId();

              Playlist currentPlaylist = playlist;
              String trackTitle = item.title;
              Intent playIntent = new Intent("net.mivorio.dev710560.app826776.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", id);
              playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_ID", currentPlaylist.playlistId);
              }
              playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TITLE", trackTitle);
              }
              Intent loadIntent = createManagerLoadIntent();
              playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
              PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);

              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
                  intent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }
        // Pause and stop act only on the row that is the current track of the list the service is
        // playing.
        case CONTEXT_MENU_PAUSE_AUDIO_GROUP_ID:
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
          break;
        case CONTEXT_MENU_STOP_AUDIO_GROUP_ID:
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
          break;
        // For the playing row the service seeks to 0 and the cached position is reset too; for any
        // other row only the cached position is reset, which needs the cache service.
        case CONTEXT_MENU_SEEK_START_AUDIO_GROUP_ID:
          if (audioService != null && playlist != null) {
            boolean didSeek = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.retryCount = 0;
              audioService.setResumeRequested(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getItemUri(id), 0);
              }
              didSeek = true;
            } else if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getItemUri(id), 0);
              didSeek = true;
            }
            if (didSeek) {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        case CONTEXT_MENU_DELETE_AUDIO_GROUP_ID: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(item.uri);
                return true;
              }
              Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
              startService(intent);
              return true;
            }
          }
          break;
        }
        case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID: {
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
              return true;
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(menuItem);
      }
      // Groups that break out of the switch still return true here; only unknown groups and id -1
      // go to the superclass.
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Rebuilds the player panel from the service. When the service plays this list, the bar is
   * enabled and, once prepared, takes the duration as its maximum and shows position and times;
   * otherwise the bar is disabled and everything resets to 0:00 with the no-track title.
   */
  private void updatePlayerUi() {
    // Looked up afresh on each call, because onStop clears seekBar.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title view has been found yet or
          // the title is empty or the no-track string. A duration of -1, for example, shows a
          // total time of 0:00.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          String timeText;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            timeText = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          String totalTimeText;
          if (duration != -1) {
            totalTimeText = TimeFormatter.format(duration);
          } else {
            totalTimeText = "0:00";
          }
          setTotalTimeText(totalTimeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only drags by the user seek, and only while the service plays this list; the time text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekbar) {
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
        stopTimeBlink();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The latest sync pass, cancelled in onStop.
   */
  private PlaylistCacheTask playlistCacheTask;

  /**
   * Runs when the cache service connects and on every cache broadcast.
   */
  private void startCacheSync() {
    playlistCacheTask = new PlaylistCacheTask();
    playlistCacheTask.owner = this;
    playlistCacheTask.execute();
  }

  /**
   * Walks the whole playlist in the background and brings each tracked cache entry in line with
   * the files on disk and with what the service is playing, returning whether anything changed so
   * onPostExecute can redraw the rows.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; the pass reads the screen's playlist and both services
     * through it.
     */
    Audio358433 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;
      Playlist ownerPlaylist = owner.playlist;
      if (ownerPlaylist != null && owner.audioCacheService != null) {
        // keepExisting decides whether downloaded files count as kept at all; autoDownload lets
        // queued items be enqueued again.
        boolean keepExisting = CacheSettings.isSaveLocalFilesEnabled();
        boolean autoDownload = CacheSettings.isAutoCacheEnabled();
        if (owner.audioService != null) {
          boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another list is playing, the empty item is used, so isSameAs matches no row as
          // the current track.
          AudioItem playingItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = owner.playlist.size();
          for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
            AudioItem playlistItem = owner.playlist.getItem(playlistIndex);
            if (playlistItem != null) {
              String itemKey = playlistItem.uri;
              boolean isCurrentTrack = playlistItem.isSameAs(playingItem);
              if (owner.audioCacheService.isTracked(itemKey)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                // Items marked downloaded lose the flag unless keeping is enabled and the file
                // still exists.
                if (cacheItem.downloaded) {
                  if (!(keepExisting && owner.isCachedFilePresent(cacheItem.fileName))) {
                    owner.audioCacheService.setInCache(itemKey, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepExisting && owner.isCachedFilePresent(cacheItem.fileName)) {
                    owner.audioCacheService.setInCache(itemKey, true);
                  } else {
                    owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                // Queued items are enqueued again when auto-download is on; items marked playing
                // or streaming that are not the current track of the playing list are set to
                // STOPPED.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                    owner.audioCacheService.enqueueDownload(playlistItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                  owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current track follows the service: STREAMING or PLAYING while playing, PAUSED
              // when paused; in any other state its entry is left as it is.
              if (isPlayingPlaylist && isCurrentTrack) {
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                owner.audioCacheService.setItemState(itemKey, newState);
                result = true;
              }
            }
          }
        } else {
          // Without the playback service only file presence is checked; playing and paused states
          // stay as they are.
          int itemCount = owner.playlist.size();
          for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
            AudioItem playlistItem = owner.playlist.getItem(playlistIndex);
            if (playlistItem != null) {
              String itemKey = playlistItem.uri;
              if (owner.audioCacheService.isTracked(itemKey)) {
                // Check whether the file for this item is still there.
                CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                if (cacheItem.downloaded) {
                  if (keepExisting && owner.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setInCache(itemKey, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepExisting && owner.isCachedFilePresent(cacheItem.fileName)) {
                    owner.audioCacheService.setInCache(itemKey, true);
                  } else {
                    owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when the pass was not cancelled, changed something and the list view still
      // exists.
      if (!isCancelled() && changed.booleanValue() && owner.trackList != null) {
        RecyclerView.Adapter adapter = owner.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
