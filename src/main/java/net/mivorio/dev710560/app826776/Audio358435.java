/*
 * Shows a list of audio tracks described by resource arrays, and plays, caches, shares or sets
 * them as system sounds through bound services. onCreate either builds the playlist straight from
 * the arrays or asks the playlist manager service to load or expand a saved JSON copy, and that
 * result comes back as a local broadcast. onStart binds the playback and cache services and
 * registers four local receivers. Their callbacks reconcile the activity's playlist with the
 * service's and keep the seek bar, times, title and buttons current, while CacheSyncTask
 * reconciles cache state in the background. onStop saves, unbinds and unregisters what onStart set
 * up.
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
 * Acts as the click listener for the transport buttons and mode indicators, the row click listener
 * and the row context menu builder of PlaylistAdapter. Shuffle and repeat modes are kept in the
 * named preferences file from getPrefs. List scroll position and playback state go into the
 * activity's own preferences from getPreferences.
 */
public class Audio358435 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" feature is
     * enabled for this activity.
     */
    private static FeatureChecker parentChecker = new FeatureChecker();
    /**
     * These fields hold the text and scroll offset for track info dialog 2. fillTrackInfo or the
     * tag callback in onPrepareDialog fills them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation under the "TrackInfo..." keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask is the task fetching it.
     * Both are cleared as soon as a result is posted, and the task is cancelled when progress
     * dialog 3 is cancelled or the activity is destroyed. pendingItem is also saved as a
     * parcelable so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoLookupTask pendingTask;
    /**
     * Set to an item's uri when postTrackInfo receives a null stream result. isNewTrackInfo then
     * reports that uri as not new, so a second request for the same live stream shows empty
     * metadata without starting another MetadataFetchTask.
     */
    volatile String lastErrorHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it. When it is
     * true in the saved state, onCreate passes a maximum age of 0 instead of one day to
     * loadPlaylistIfStale.
     */
    boolean showingTrackInfo;
    /**
     * Passed to AppConfig.getAppTitle when a share has no track text to use.
     */
    int sharedIconId = -1;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even if the title view could not be found.
     * Several places compare it with the no_track string to decide whether the service's
     * now-playing text should replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the return value of bindService in onStart and becomes true again on connection.
     * onStop only unbinds cacheConnection while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when Playlist.hasResourceTracks finds tracks in the resource arrays. In that case the
     * playlist lives in a JSON file handled by the playlist manager service: it is loaded or
     * expanded on create and restart, and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the playback connection start track 0 once both the playlist and
     * the service exist, and then clear it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The refresh action item, which is null until the options menu is created or when
     * needRefreshAction removed it. progressWhenReady remembers a spinner request made before the
     * menu existed, and onCreateOptionsMenu honours it.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheEvents cacheEvents;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Carries a pending "set as sound" request across the storage permission dialog, the system
     * write-settings screen and onRequestPermissionsResult. Codes 1, 2 and 3 mean ringtone,
     * notification and alarm, and -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so each showToast call replaces the text of the
     * previous message.
     */
    private Toast toast = null;
    /**
     * Both colors start at a fixed packed value. applyToolbarTheme overwrites them in onCreate and
     * again when the toolbar swatch is ready, and the indicator updates read them afterwards.
     */
    private int accentColor = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBinding becomes true when bindService is requested and serviceBound when the
     * connection arrives. onStart checks both so it does not bind twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added by populateContextMenu and the handling in
     * onContextItemSelected. Ringtone, notification and alarm start disabled and share starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it from the metadata callbacks runs on the
     * thread that built the activity and can touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of refreshList or onServiceConnected first has both a playlist and a service plays
     * it and resets the field to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Takes the service instance from the binder's serviceRef and then refreshes the playback UI.
     * The timer starts blinking when the service is paused on this activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio358435.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio358435.this.serviceBound = true;
            Audio358435.this.refreshPlaybackUi();
            if (Audio358435.this.audioService != null && Audio358435.this.isServicePlayingPlaylist()
                    && Audio358435.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio358435.this.startBlinking();
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, receives
            // the activity's playlist. If both describe the same playlist, the activity adopts the
            // service's instance, so the current index and playback state are shared, and the
            // adapter is pointed at it. A service on a different playlist is left alone.
            if (Audio358435.this.playlist != null && Audio358435.this.audioService != null) {
                Playlist servicePlaylist = Audio358435.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio358435.this.audioService.setPlaylist(Audio358435.this.playlist);
                    Audio358435.this.audioService.retryCount = 0;
                    Audio358435.this.audioService.setResumeRequested(false);
                } else if (Audio358435.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio358435.this.playlist = servicePlaylist;
                    Audio358435.this.audioService.retryCount = 0;
                    Audio358435.this.audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio358435.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshList, autoplay here does not check whether the service is stopped
                // or paused, so a connection that arrives after the playlist is ready starts the
                // requested track at once.
                if (Audio358435.this.autoPlayTrackIndex >= 0) {
                    Audio358435.this.playTrack(Audio358435.this.autoPlayTrackIndex);
                    Audio358435.this.autoPlayTrackIndex = -1;
                    Audio358435.this.autoPlayPending = false;
                } else if (Audio358435.this.autoPlayPending) {
                    Audio358435.this.playTrack(0);
                    Audio358435.this.autoPlayPending = false;
                }
            }

            Audio358435.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the last instance until onDestroy
            // sets it to null.
            Audio358435.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service selects "audio_cache.dat" and loads "Audio358435_cache.dat",
     * in that order, before CacheSyncTask runs, so the sync compares the playlist against loaded
     * cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio358435.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio358435.this.cacheBound = true;
            Audio358435.this.audioCacheService.selectCache("audio_cache.dat");
            Audio358435.this.audioCacheService.loadCache("Audio358435_cache.dat");
            Audio358435.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio358435.this.cacheBound = false;
            // cacheEvents is dropped with the connection; audioCacheService itself is not cleared,
            // so CacheSyncTask and the menu handlers can still reach the last instance.
            Audio358435.this.cacheEvents = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so the paused position
     * flashes at the Blinker's pace. stopBlinking halts it and makes the label visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio358435.this.currentTimeView != null) {
                Audio358435.this.currentTimeView.setVisibility(Audio358435.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio358435.this.blinkVisible = !Audio358435.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second. Each run reposts itself only while isPlaying() is true,
     * so polling stops by itself after a pause or stop. A position of -1 means the service reports
     * none, and the label then shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio358435.this.audioService != null && Audio358435.this.seekBar != null) {
                int position = Audio358435.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio358435.this.seekBar.setProgress(position);
                    Audio358435.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio358435.this.seekBar.setProgress(position);
                    Audio358435.this.setCurrentTimeText("0:00");
                }
                if (Audio358435.this.audioService.isPlaying()) {
                    Audio358435.this.seekBar.postDelayed(Audio358435.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", year "1999" and
     * uri "u" give "Song (Band, 1999) u" inside the listening_to string. With no title only the
     * uri is used; with neither, the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String extras = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String listening = title;

                // The parenthesised part joins only the non-empty fields with ", ". For example,
                // no artist, album "A" and year "2001" give "Title (A, 2001)", and only a year
                // "1999" gives "Title (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    listening += " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else {
                        listening += year;
                    }

                    listening += ")";
                }

                // Only remote items get their uri appended. listening always holds at least the
                // title here, so the space is always added before the uri.
                if (item.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }

                    listening += item.uri;
                }

                extras = listening;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    extras = item.uri;
                }
            }
        }

        // An empty result stays empty so callers can substitute their own fallback text instead of
        // an empty "listening to" sentence.
        return extras.length() == 0 ? "" : getString(R.string.listening_to, extras);
    }

    /**
     * The request is stored first so the rationale dialog's listener and
     * onRequestPermissionsResult can resume it. With storage permission already granted, the
     * request goes straight to setAsRingtone and the fields are cleared. Otherwise the user sees
     * the rationale dialog or the system prompt, and the request continues from there.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Only the positive button requests the permission, and its return
                            // keeps the pending fields for onRequestPermissionsResult. Negative,
                            // any other button and cancel all clear the fields, which drops the
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio358435.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    return;
                                default:
                                    break;
                            }

                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis along.
     * Callers pass DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The playlist manager service does the load. PlaylistManagerReceiver, registered in
        // onStart, handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that share this
        // action prefix, and NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.action.LOAD", null,
                this, Audio358435_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", "Audio358435_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart through the which argument.
        // Dismissing by back or outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Turns a live-stream metadata result into dialog text. Artist, album and year are cleared
     * because stream metadata does not fill them, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;

        // TrackMetadata.empty() is compared by identity and marks a result with no stream data; it
        // gives the same output as null.
        if (result != null && result != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            // With a current song, the title becomes the item title, a blank line and the song.
            // For example, "Radio" and "Tune" give "Radio", an empty line, then "Tune". Without
            // one, the title is the item title alone.
            if (result.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate. Any non-zero online value counts as
            // online.
            shoutcast = getString(
                    result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the result of a live-stream fetch. Pending state is cleared at once, while the
     * dialog work is posted to the main handler: it closes progress dialog 3, fills the fields,
     * resets the scroll and opens dialog 2. A null result records the uri in lastErrorHtml after
     * the dialog is shown.
     */
    void postTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (result == null) lastErrorHtml = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the accent color. SEQUENTIAL
     * restores the plain shuffle icon and the inactive tint. Any other mode takes the default
     * branch, which sets the inactive look and returns before the shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same instance after onServiceConnected. The indicator is then updated, the mode name stored
     * under PLAYLIST_MODE, and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity playlist or
            // hasSameOrder reports a different order. This skips a second shuffle when the
            // activity's list, just shuffled above, already gives the order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored. getShuffleMode reads it back with valueOf, which throws
                // for an unknown name, so renaming a ShuffleMode constant would make older stored
                // values fail to read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, while ONE_TRACK switches to the repeat-one
     * icon. OFF gets the inactive tint, and both active modes end with the accent tint applied at
     * the bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int color;

        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The order is service, activity playlist, indicator, then the REPEAT_MODE preference. A null
     * or empty message skips the toast, as the options-menu callers use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible when both buttons exist. Pause shows only when
     * playing is true and the service is on this activity's playlist, so playback of another list
     * leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastErrorHtml; null always gives false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Called from CacheSyncTask's background thread. It needs a bound cache service and a
     * non-empty name, and asks the service for the full path before checking that the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The positive button opens the system screen for modifying system settings for this package
     * with request code 50, and onActivityResult resumes from there. The other buttons and cancel
     * drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826776"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            break;
                    }

                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message without checking
     * it.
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
     * Hands a freshly loaded playlist to the service, carrying over the track the
     * service is currently on when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Called before the playlists are compared below.
            Playlist.ensureLoaded();

            // An index carry-over happens only when the service's list is not equivalent to the
            // activity's current one but does describe the same playlist as the new one. A service
            // holding some other playlist makes the method return without handing the new list
            // over.
            if (!servicePlaylist.isEquivalentTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int playingIndex = servicePlaylist.getCurrentIndex();

                // The service's own index is trusted only if that entry still matches the
                // service's current item. Otherwise the item is looked up in the new list by
                // identity and then by uri. For example, a track that moved from position 2 to 4
                // yields 4, and setCurrentIndex(4) follows.
                if (playingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null) {
                        playingIndex = newPlaylist.indexOf(playingItem);

                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    } else {
                        playingIndex = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's own current index as it
                // was.
                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }

            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist or passed the checks above; the new list then
        // replaces whatever the service held.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * A foregroundColor of -1 means the toolbar theme's primary text color is used as the accent,
     * if the theme attribute resolves. The inactive tint starts as the accent and becomes the
     * theme's secondary text color when the theme exists. Transport icons and time labels get the
     * accent, while the shuffle and repeat indicators get the inactive tint.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            accentColor = foregroundColor;
        }

        inactiveTint = accentColor;

        int toolbarThemeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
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
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and phone radio for the ringtone type. Each failure shows its own long toast and returns.
     * The actual work happens in SetRingtoneService, which receives the item, the playlist's audio
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // hasPhoneRadio counts a device without a TelephonyManager as having a radio, so only a
        // reported PHONE_TYPE_NONE blocks the ringtone type; notification and alarm sounds are not
        // affected.
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The item is read through the adapter, so refreshList must have installed one, and
     * recyclerView must already exist. Without an item or a service nothing is sent. The
     * activity's playlist is still moved to the index, however.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setResumeRequested(false);

        // The play intent carries the track index. When the service is not yet bound, the same
        // intent is used to bind, and onServiceConnected later refreshes the UI. Otherwise the UI
        // is refreshed now.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so that the next setTrackTitle looks the view up again.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the fixed name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio";
        StringBuilder sb = new StringBuilder();
        String lowerCase = activityName.toLowerCase();
        sb.append(lowerCase).append("_event");

        return sb.toString();
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty playlist skeleton with this activity's folder, id, title and stored modes
     * through the manager's static shared slot. The manager then expands the four resource arrays
     * into it and saves the JSON file. The PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING
     * status, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358435_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(R.string.Audio358435_activity_title));
        expander.audioFolder = "Audio358435/playlist_826776_710560_358435";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio358435_PlaylistManager.setSharedPlaylist(expander.toPlaylist());

        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358435_track_files);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358435_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358435_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358435_track_types);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", "Audio358435_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * On the first call the adapter is built with this activity as all three listeners; later
     * calls only swap its playlist. The list then scrolls to "listIndex" from the activity's own
     * preferences, which savePlaybackState writes.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358435);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only when the service is stopped, or is paused on a different playlist,
        // so a service already busy with this list is not restarted. The requested index is
        // consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }
            }

            // Reached after either autoplay branch, so a pending request is cleared even when the
            // service was busy and nothing was started.
            autoPlayPending = false;
        }
    }

    /**
     * The named file holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate from the
     * getPreferences file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app826776.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as the default name when the key is absent. The
     * playlist, the service and then OFF are consulted only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode. An absent PLAYLIST_MODE key reads as SEQUENTIAL, and a stored
     * name that no longer matches a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, so refreshList can
     * scroll back to it. With a playlist, the playback state name and current index are stored
     * too. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped; the play state itself is not checked.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the user's grant to modify system settings; earlier versions need
     * no grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view expands now. Otherwise progressWhenReady
     * remembers the request, and onCreateOptionsMenu calls this method again once the item exists.
     */
    private void startRefreshSpinner() {
        boolean progressPending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

        progressWhenReady = progressPending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. When the service is
     * absent or holds another playlist, the controls are reset to a disabled "no track" state and
     * the rows redrawn. Otherwise the state is read from the service and, during playback, the
     * once-per-second polling is started.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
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

        // Before the service is prepared only the progress is zeroed, and the title and times are
        // left as they were.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when nothing meaningful is shown. For
            // example, a title that reads no_track or was never set is replaced, while an error
            // message set earlier stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String timeText;
            if (position == -1) {
                seekBar.setProgress(0);
                timeText = "0:00";
            } else {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            }

            setCurrentTimeText(timeText);

            int duration = audioService.getDuration();

            if (duration == -1) {
                timeText = "0:00";
            } else {
                timeText = TimeFormatter.format(duration);
            }

            setTotalTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

        // A listener is installed on each call. User drags seek the service only while it holds
        // this playlist, and the time label follows the thumb either way. Changes made by code do
        // not seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes through the manager's static shared slot rather than the intent, so the
     * slot must be set before the service reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.action.SAVE", null,
                this, Audio358435_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", "Audio358435_playlist.json");
        Audio358435_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs a new CacheSyncTask; one still running is cancelled.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        if (blinkController == null || currentTimeView == null) {
            return;
        }

        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes the
     * same pairs and also handles groups 11 to 19. Ringtone also needs a phone radio.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358435_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The result comes from the shared static checker's "material" feature for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system settings screen. Once the grant is present, a
     * pending request moves on to the storage permission step, which clears the fields when it
     * finishes. Without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the service the activity's playlist and its current index, or 0 without a
        // playlist, and starts the play action with PLAYER_TYPE 0. Pause and stop only send the
        // service's own actions.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the activity playlist's cursor moves and the rows are redrawn, so nothing
            // starts playing. With no playlist a toast reports it.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes. The repeat indicator cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so two taps from OFF reach ALL_TRACKS
            // with the repeating_all_songs toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position set by populateContextMenu; -1 is treated as
        // not one of ours and goes to the superclass.
        int playlist_index = menuItem.getItemId();

        if (playlist_index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Only the item is remembered here. Showing progress dialog 3 triggers onPrepareDialog,
        // which starts the metadata fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(playlist_index);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need the system-settings grant and then storage permission, so the
        // request may pass through two permission screens before setAsRingtone runs.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, playlist_index);
                    } else {
                        requestWriteSettingsPermission(1, playlist_index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, playlist_index);
                    } else {
                        requestWriteSettingsPermission(2, playlist_index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, playlist_index);
                    } else {
                        requestWriteSettingsPermission(3, playlist_index);
                    }
                }
                return true;
            case 4:
                // The share text comes from buildNowPlayingText. When that is empty, a "listening
                // to" sentence built from the app title is used. Without a playlist or item a
                // toast is shown and no chooser starts.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlist_index);
                        if (item != null) {
                            String listening = buildNowPlayingText(item);
                            String label = listening.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppTitle(this, sharedIconId))
                                    : listening;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a non-live cacheable item and hands over an immutable
            // PendingIntent that later plays it. The play intent names the track index, playlist
            // id, manager action prefix and title, and carries a second PendingIntent that reloads
            // the saved JSON playlist first. A bound cache service gets a direct call; otherwise
            // an intent with the same data starts AudioCacheService.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlist_index);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId(),
                        // since PendingIntents that differ only in extras are treated as the same
                        // one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app826776.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", playlist_index);
                        playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358435_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio358435_PlaylistManager.createLoadIntent(this,
                                "Audio358435_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            // Only a successful hand-off breaks out to the analytics calls below;
                            // every other outcome of this group returns true directly.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Groups 12, 13 and 19 queue a download, cancel a download and delete the cached file
            // for the item's uri. Queue and delete fall back to an AudioCacheService intent when
            // the service is not bound, while cancel requires the bound service.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlist_index);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(playlist_index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Both groups play the selected row and then reach the analytics calls after the
            // switch.
            case 15:
                playTrack(playlist_index);
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. The retry count and resume request are reset before the action is
            // sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewinding the current track seeks the service to 0 and resets the cached position.
            // Any other row only gets its cached position reset, which needs the cache service.
            // Rows are redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(playlist_index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(playlist_index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlist_index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev710560.app826776.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated and the transport and indicator listeners attached before
        // the list is set up. recyclerView must exist in the layout, because later code calls it
        // without null checks.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358435_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
            // stub's inflated id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // Restores the fields written by onSaveInstanceState. A saved pendingItem also counts as
        // track info pending, so the playlist load below uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The launching intent may request a track to autoplay. The "fromNotification" extra
            // is read but not stored.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the JSON file and
        // arrives later by broadcast. A non-expandable one is built at once from the four resource
        // arrays with the stored modes and shown through refreshList.
        if (!Audio358435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio358435_track_types, R.array.Audio358435_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(R.string.Audio358435_activity_title));
                expander.audioFolder = "Audio358435/playlist_826776_710560_358435";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(getResources().getStringArray(R.array.Audio358435_track_files),
                        getResources().getStringArray(R.array.Audio358435_track_titles),
                        getResources().getStringArray(R.array.Audio358435_track_descriptions),
                        getResources().getStringArray(R.array.Audio358435_track_types));
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.toPlaylist();

                refreshList();
            }
        } else {
            // With the manager already loading or expanding, a fresh start only works out whether
            // a refresh action is needed. A running expansion shows the spinner, and the manager's
            // broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio358435_track_types, R.array.Audio358435_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio358435_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The current display rotation is recorded. applyToolbarTheme then runs with -1 so the
        // controls take the theme's colors before any toolbar swatch arrives.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs
        // before every show. Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog
        // can fill it. Dialog 3 is removed after each fetch, so the next one is freshly created.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and drops the
                        // dialog. Without a task, the dialog is just dismissed by the cancel.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when shareMenuVisible and removed otherwise. The
        // refresh item is kept only when needRefreshAction, and then a spinner request made
        // earlier is applied now that the item exists.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before super.onDestroy. onSaveInstanceState has already run by
        // then, so clearing pendingItem here does not affect the saved state.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll and playback state are saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // A prepared service supplies the text: its now-playing text, unless it is the
            // no_track string, plus the uri of a remote item. Without that, the activity
            // playlist's current item is used. If both give nothing, the app title fills a
            // "listening to" sentence, so the share always has text.
            case R.id.share: {
                String label = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (label.length() == 0) {
                    String appName = AppConfig.getAppTitle(this, sharedIconId);
                    label = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go to the superclass; false is returned only when the superclass
        // also declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the dialog view exists. Each section
            // (artist, album, year, stream, description) shows its heading, divider and text only
            // when its field is non-empty, and an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio358435.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Preparing progress dialog 3 starts the fetch. Live streams use MetadataFetchTask,
            // assets use AssetMetadataTask, and other items use StreamMetadataTask. Every path
            // ends in dialog 2 through the main handler, or in the unable_to_get_track_info toast
            // when a file's tags cannot be read.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri is recorded in lastErrorHtml skips the network and
                    // goes straight to dialog 2 with the empty result, which fillTrackInfo treats
                    // like null.
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio358435StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    postTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            // A null info posts the unavailable runnable. Otherwise dialog 2 uses
                            // the file's tags, falling back to the item title when the tag title
                            // is empty, with the item's description and no stream block.
                            mainHandler.post(info == null ? new Audio358435TrackInfoUnavailableRunnable(Audio358435.this) : new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        // Assets are opened relative to the playlist's audio folder, or the
                        // default folder when there is no playlist. For example, folder "F" and
                        // uri "a.mp3" open "F/a.mp3", and an empty folder opens the uri alone.
                        String folder = playlist != null ? playlist.audioFolder : "Audio358435/playlist_826776_710560_358435";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is simply
            // removed on the next main-loop turn.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus mark the stored modes as checked. Any shuffle mode other than SEQUENTIAL
        // marks "on", and any repeat mode other than ALL_TRACKS or ONE_TRACK marks "off".
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsSoundWithPermission, and permissionTrackIndex holds the
        // track index. A denial only clears the pending fields below, which happens for every
        // code.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. EXPANDED status runs the expansion again,
        // SAVED reloads the JSON file with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio358435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only when set, so onCreate reads null for "GettingTrackInfo" when
        // no fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // field and the saved key keep their earlier values.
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
    protected void onStart() {
        // The player type is read from preferences on each start. Binding uses a START action
        // intent with PLAYER_TYPE 0 and is skipped while a bind is already in place or under way.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The bind result is stored, so a failed bind leaves the flag false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears all four. This keeps a start-stop cycle from registering a
        // receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826776.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connection arrives, so the controls show the disabled no-track
        // state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio358435_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled before the cache service is unbound, because the task reads
        // that service from the background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so the next start looks them up again, and the spinner is
        // collapsed and any pending spinner request forgotten.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // A swatch of -1 leaves the controls background unchanged. The foreground color is passed
        // on, where -1 means the toolbar theme decides the accent.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app826776.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results for this activity: LOADED and EXPANDED adopt the
     * shared playlist, NOT_LOADED starts an expansion, and ERROR reads a status. attachToService
     * is worked out before the playlist is replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or holds the same
                // playlist as the activity's previous one. For example, a service playing another
                // activity's list gives false, so that list is not replaced.
                boolean attachToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist shared = Audio358435_PlaylistManager.getSharedPlaylist();

                // The loaded list takes the stored modes, is synced with the service, shown and
                // saved back. The UI is then refreshed and blinks if the service is paused on it.
                // A null shared playlist changes nothing.
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist shared = Audio358435_PlaylistManager.getSharedPlaylist();

                // Same adoption as for LOADED, without the save and the UI refresh; the spinner
                // stops whether or not a playlist was shared.
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            if (!"net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the cache's downloaded, deleted and loaded items, which the rows' cache state
     * follows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Broadcasts from the playback service are ignored unless the service holds this activity's
     * playlist. For state changes, the rows are redrawn after each state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);

                // Preparing shows the service's text and the pause button with the time reset.
                // Stopped resets the seek bar and blanks a real title. Playing refreshes
                // everything, and Paused shows play and starts the blinking timer.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826776.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A non-empty text arriving while the service is
                // stopped and a real title is already shown blanks the title instead, matching the
                // Stopped state handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR broadcasts that carry a message change anything, by showing the message
            // in the title; TRACK_CHANGED is not acted on here.
            if (!"net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app826776.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist item with the files on disk
     * and with what the audio service is currently doing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The background pass reads the activity's playlist
         * and services directly through it.
         */
        Audio358435 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable decides whether cached files count at all, and canDownload
                // decides whether queued items are handed to the downloader.
                boolean storageAvailable = CacheSettings.isSaveLocalFilesEnabled();
                boolean canDownload = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // servicePlaying means the service holds this playlist. When it does not,
                    // AudioItem.empty() stands as the current item for the isSameAs checks below.
                    boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from startCacheSync
                    // or onStop stops the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is absent, or whose local
                                // saving is disabled, is marked not in cache. A DOWNLOADED state
                                // without the flag is either confirmed when the file exists or
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are enqueued only with auto-cache on and a
                                // cacheable, non-live item. A PLAYING or STREAMING state on any
                                // item the service is not currently playing from this list becomes
                                // STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. In any other service state the item's record
                            // is left unchanged.
                            if (servicePlaying && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-file checks run; play
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returns whether any record changed, which onPostExecute uses to decide on redrawing
            // the rows.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only for a pass that finished uncancelled with
            // changes and while the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
