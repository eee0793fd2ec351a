/*
 * Plays one list of audio tracks. The list is built straight from resource arrays, or loaded and
 * expanded by a playlist manager service, then shown in a RecyclerView and played through a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers; onStop saves an expandable playlist, unbinds both services and unregisters
 * every receiver. Manager broadcasts install the new playlist and pass it to the service through
 * syncPlaylistWithService. Playback broadcasts drive the seek bar, times, title and play/pause
 * buttons, and cache broadcasts rerun CacheSyncTask. Context menu actions set sounds after
 * permission checks, share tracks, show metadata and manage downloads.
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

public class Audio358429 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
    /**
     * Static, so every instance shares one checker; in this class it is only consulted by
     * isParentReachable for the "material" feature.
     */
    private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();
    private static boolean defaultEnabled = true;
    /**
     * Handed to AppConfig.getAppTitle when a share message would otherwise be empty, so the shared
     * text names the app instead; it starts at -1.
     */
    int defaultTitleResId = -1;

	// Audio service
	private AudioService audioService;
	
	// Broadcast stuff
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. That keeps a receiver from being registered
	 * twice within one start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Playlist & track info
	private Playlist playlist;
    /**
     * The metadata lookup in flight for the track info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoLookupTask metadataTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheEvents cacheEvents;
	/* HTML that caused a parsing error, or the stream URI whose lookup returned no track info,
	 * to prevent retrying.
	 */
	volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks that need the playlist manager to expand. It is
     * saved across recreation and decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    
	// Accepting track changes
	private boolean autoPlayFirst;
	
	// Screen orientation changes
	private boolean retainingInstance;
	
	// Screen layout & list
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshTrackList to scroll back to the saved row and by saveListPosition to find the
	 * first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu replays
	 * the spinner once the refresh item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item at all. It is true only for
	 * expandable playlists, and refreshPending is meaningful only while it is true.
	 */
	private boolean needRefreshAction;
	
	// Dialogs & context menu item attributes
	boolean showingTrackInfo;
	/**
	 * These trackInfo fields hold what the track info dialog shows. They are filled by
	 * showTrackInfo or the tag callback, read by onPrepareDialog, and saved in onSaveInstanceState
	 * and restored in onCreate so an open dialog keeps its contents across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState
	 * while the dialog shows, reset to 0 for new info, and reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. A non-null value survives recreation through the
     * bundle, and onCreate then treats track info as pending, which changes the max age passed to
     * the playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The inflated dialog body from onCreateDialog; onPrepareDialog and onSaveInstanceState look
     * up their child views in it.
     */
    private View trackInfoView;
	
	// Music controls
	private SeekBar seekBar;
	/**
	 * Views found lazily through findViewById and cached. onStop clears trackTitleView and
	 * seekBar, and playTrackAt clears trackTitleView, so they are looked up again and
	 * updateControls treats the title as not yet set.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text put into the title view, kept even when the view is missing. Comparing it with
	 * R.string.no_track decides whether updateControls and the receivers replace or blank the
	 * title, and it is saved in the bundle.
	 */
	private String statusText;
	
	// Service binding & cache service
	private boolean cacheServiceBound;
	/**
	 * Filled from the binder in cacheServiceConnection. CacheSyncTask and the download context
	 * menu actions use it directly when it is non-null, and otherwise fall back to starting the
	 * service with an intent.
	 */
	private AudioCacheService audioCacheService;
	
	// Toolbar color
	private int toolbarColor;
	
	// Permissions
	private int pendingRequestType = -1;
	/**
	 * A permission request remembers the chosen action and track row in pendingRequestType and
	 * pendingPosition until the answer arrives. -1 in both means nothing is pending, and every
	 * path that finishes or abandons a request resets both together.
	 */
	private int pendingPosition = -1;
    
    // Pending player type
    private PlayerType playerType = PlayerType.STREAM;
    
    // Toasts
    private Toast toast = null;
    
    // Media controls tint
    private int activeColor = -536870913;
    /**
     * Both colors start with the same fixed value until applyToolbarTheme, called with -1 at the
     * end of onCreate, replaces them. activeColor tints the transport controls and texts, and
     * inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = -536870913;
	
	// Request codes
	final static int REQUEST_TYPE_RINGTONE = 1;
    /**
     * These codes serve both as the requestPermissions request codes and as the switch keys in
     * requestPermissionThenSave and onRequestPermissionsResult, so the three values must stay
     * distinct.
     */
    final static int REQUEST_TYPE_NOTIFICATION_SOUND = 2;
    final static int REQUEST_TYPE_ALARM_SOUND = 3;
		
    // Service state
	private boolean audioServiceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while the first
     * connection is still outstanding. onStop unbinds when either this flag or audioServiceBound
     * is set, then clears both.
     */
    private boolean bindingPending = false;

	// Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS_RATIONALE = 50;
	
	// Dialog IDs
    static final int DIALOG_SCROLLABLE_MESSAGE = 2;
    /**
     * IDs for the managed dialog API: showDialog creates a dialog through onCreateDialog once and
     * then runs onPrepareDialog before every showing, until removeDialog discards it.
     */
    static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
	
    // Whether or not this device can set ringtones
    private boolean canSetRingtone = false;
    
    // Whether or not this device can set notification sounds
    private boolean canSetNotification = false;
    
    // Whether or not this device can set alarm sounds
    private boolean canSetAlarm = false;
    
    // Whether or not we can share tracks
    private boolean canShare = true;
    /**
     * showShareAction decides whether onCreateOptionsMenu keeps the share toolbar action; canShare
     * and the canSet flags above decide which entries populateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean showShareAction = true;
    
    // Blinking of the current time while paused
    private boolean blinkVisible = false;
    
    // Cache synchronization 
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    final private Handler handler = new Handler();

    /**
     * Set from the default display's rotation in onCreate.
     */
    private int lastRotation = -1;
    
    // Track to play automatically as soon as the service is ready
    private int autoPlayTrack = -1;

    /**
     * On connection the activity reconciles playlists with the service. It adopts the service's
     * instance when both hold the same playlist, hands its own playlist over when the service has
     * none, and leaves a different list playing. It then honours the pending auto-play request and
     * refreshes the shuffle and repeat indicators from the saved preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        /** The service has started, so bind to local interface type and cache reference */
        @Override
        public final void onServiceConnected(
        		ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which is why each later step checks audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Runs before the playlists are reconciled, so the controls reflect whatever the
            // service already plays. A paused playlist of this screen makes the current time start
            // blinking.
            updateControls();
            // Start blinking if this playlist is paused
            if (audioService != null && isPlaylistPlaying() && 
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkingTitle();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as "nothing playing", so this screen's
                // playlist is pushed to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Accept playlist from service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's object means index, playback state and shuffle
                        // order changed by the service are seen here without copying. The adapter
                        // is switched to the same object so list rows match what plays.
                        playlist = servicePlaylist;
                        // retryCount is reset and resume requests are cleared wherever a playlist
                        // is handed to the service.
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send playlist to service 
                    audioService.setPlaylist(playlist);
                    // Same reset as when adopting the service's playlist, applied after this
                    // screen's playlist is pushed to the service.
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }
                // Auto play if requested
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning
                    // none. It takes precedence over autoPlayFirst, and both are consumed here so
                    // refreshTrackList does not start playback a second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Update shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            // The indicators show the modes read from preferences, not the modes of the service's
            // playlist.
            updateRepeatIndicator(getRepeatMode());
        }
        
        /** The service has unexpectedly disconnected -- i.e. crashed */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy sets it to null.
            audioServiceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // selectCache must run before loadCache so the screen's cache file is loaded into the
            // selected cache. syncCache then reconciles the loaded entries with this playlist.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache(getCacheFileName());
            syncCache();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheEvents are cleared; audioCacheService itself keeps its
            // reference.
            cacheServiceBound = false;
            cacheEvents = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible while a track is paused.
     * stopBlinkingTitle stops the Blinker and forces the view visible, because a tick may have
     * left it hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
        	// The time view is found lazily, so a tick before the first lookup does nothing.
        	if (currentTimeView == null) return;
        	
        	// Animate
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refreshes the seek bar and elapsed time and posts itself again 1000 ms later while the
     * service reports playing, so the loop ends by itself once playback stops. updateControls
     * starts it whenever the service plays a prepared track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00; that value is still passed to setProgress.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
	
    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. With title
     * "Song", album "A" and artist "B" the inner text is "Song (A, B)". With only a year it is
     * "Song (Year)". Remote items get " " and their URI appended. With no title the URI alone is
     * used, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
	    // Returns "" when there is no item, or when the item has neither title nor URI; the caller
	    // then falls back to the app title.
	    String artistAlbumText = "";
	    
	    if (item != null) {
	        String trackTitle = item.title;
	        if (trackTitle != null && trackTitle.length() > 0) {
	            String album = item.album;
	            String artist = item.artist;
	            String year = item.year;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            // Album, artist and year appear in that order, comma-separated. Example: title
	            // "Song", no album, artist "B" and year "1999" gives "Song (B, 1999)"; with none
	            // of them the parentheses are left out entirely.
	            boolean hasAlbumInfo = hasAlbum || hasArtist || hasYear;
	            
	            String text = trackTitle;
	            if (hasAlbumInfo) {
	                text += " (";
	                if (hasAlbum) {
	                    text += album;
	                    if (hasArtist) {
	                        text += ", ";
	                        text += artist;
	                    }
	                    if (hasYear) {
	                        text += ", ";
	                        text += year;
	                    }
	                } else {
	                    if (hasArtist) {
	                        text += artist;
	                        if (hasYear) {
	                            text += ", ";
	                            text += year;
	                        }
	                    } else {
	                        if (hasYear) {
	                            text += year;
	                        }
	                    }
	                }
	                text += ")";
	            }
	            
	            // Remote items carry their URI so the shared text links to the stream; with a
	            // title "Song" and URI "u" the result is "Song u".
	            if (item.isRemote()) {
	                if (text.length() > 0) {
	                    text += " ";
	                }
	                text += item.uri;
	            }
	            
	            artistAlbumText = text;
	        } else {
	            // Without a title only the URI is used, and the remote check is skipped.
	            String url = item.uri;
	            if (url != null && url.length() > 0) {
	                artistAlbumText = item.uri;
	            }
	        }
	    }
	    
        // The inner text is formatted into R.string.listening_to only when non-empty, so callers
        // can test the returned length for emptiness.
        return artistAlbumText.length() == 0 ? "" : getString(R.string.listening_to, artistAlbumText);
    }
	
	// Asks user for permission to write to external storage
	private void requestPermissionThenSave(int requestType, int position) {
        // Store user choice for when permission is granted
		pendingRequestType = requestType;
        // Stored before any dialog or request so the asynchronous answer in
        // onRequestPermissionsResult knows which sound type and track row to apply.
        pendingPosition = position;
        
        // Three outcomes: permission already granted sets the sound at once; a rationale dialog is
        // shown first when the platform asks for one; otherwise the system permission request
        // starts directly with requestType as its request code.
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal. The user must confirm the dialog before the system
            // prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Dialog to request permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still equals requestType here, so
                                    // onRequestPermissionsResult receives the same request code as
                                    // in the direct path.
                                    ActivityCompat.requestPermissions(Audio358429.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling the rationale dialog drops the
                                    // remembered choice, so a later grant cannot act on it.
                                    pendingRequestType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Request permission for this app
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
		} else {
			// Permission has already been granted
            switch (requestType) {
            // A requestType outside the three codes sets nothing but still clears the pending
            // state below.
            case REQUEST_TYPE_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_TYPE_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_TYPE_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The action was carried out directly, so no permission answer will arrive to clear
            // these.
            pendingRequestType = -1;
            pendingPosition = -1;
		}
	}
	
    /**
     * Sends the manager's LOAD action with the playlist file name and a maximum age in
     * milliseconds. The manager answers through PlaylistManagerReceiver with PLAYLIST_LOADED, or
     * with PLAYLIST_NOT_LOADED, which makes this screen expand from resources instead.
     */
    private void startExpandPlaylistService(long maxAgeMilliseconds) {
        // Load saved playlist asynchronously
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.LOAD", 
                null, 
                this, 
                getPlaylistManagerClass());
        // Extra keys are fixed strings that the manager must read under the same names.
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
	/** Shows a simple permission dialog box */    
    private void showPermissionDialog(String message, 
            DialogInterface.OnClickListener okListener, 
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the "which" argument;
        // cancelling through back or an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
	
	// Helpers
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // Cleared first so a lookup that has finished is no longer cancelled or restored after
        // recreation.
        metadataTask = null;
        gettingTrackInfoItem = null;
        // No status at all: the lookup failed
        if (trackInfo == null) {
            // A null result marks a failed lookup. The URI is remembered so that the next request
            // for the same live stream skips the network fetch in onPrepareDialog and shows the
            // item without stream details.
            lastBadHtml = item.uri;
            handler.post(new Audio358429TrackInfoUnavailableRunnable(this));
            return;
        }
		// Lookup callbacks may arrive off the UI thread; posting moves the dialog work onto the
		// thread that owns the views.
		if (handler != null)
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Removing the progress dialog, not just dismissing it, makes the next request
				// build a fresh one whose onPrepareDialog starts a new lookup.
				removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
				String head = item.title;
				String shoutcastStatus = "";
				// TrackMetadata.empty() means there are no stream details, and only the item title
				// is shown.
				if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
					// TrackMetadata.empty() is compared by identity, so only that exact instance
					// counts as "no stream details".
					String newline = System.getProperty("line.separator");
					// With item title "Radio" and current song "Song X" the title becomes "Radio",
					// a blank line and "Song X", using the platform line separator.
					if (trackInfo.getCurrentSong().length() > 0) {
						trackInfoTitle = item.title + newline + newline + trackInfo.getCurrentSong();
					} else {
						trackInfoTitle = item.title;
					}
                    // The status block lists online or offline, current and unique listeners,
                    // peak, maximum and bitrate on separate lines, each formatted from a string
                    // resource.
                    shoutcastStatus = getString(
                            trackInfo.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					shoutcastStatus += getString(R.string.metadata_current_listeners, 
					        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
					shoutcastStatus += getString(R.string.metadata_peak_listeners, 
					        trackInfo.peakListeners) + newline;
					shoutcastStatus += getString(R.string.metadata_max_listeners, 
							trackInfo.maxListeners) + newline;
					shoutcastStatus += getString(R.string.metadata_bitrate, trackInfo.bitrate);
				} else {
					trackInfoTitle = head;
				}
                trackInfoShoutcast = shoutcastStatus;
				// The tag fields are cleared so values from a previous track's dialog do not show
				// beside stream details.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog triggers onPrepareDialog, which reads the fields set above, so they
				// must all be assigned before this call.
				showDialog(DIALOG_SCROLLABLE_MESSAGE);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with inactiveColor, SHUFFLE keeps the current icon
	 * and tints it with activeColor, and any other mode resets the icon with the inactive tint and
	 * returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
	
	/**
	 * Updates the local playlist, the service's playlist, the indicator, the stored preference and
	 * an optional toast, in that order. Turning shuffle on shuffles the local list at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Set playlist shuffle mode & shuffle if necessary
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Set shuffle mode in audio service's playlist & shuffle if necessary
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service may hold its own playlist object or the one this screen adopted in
        // onServiceConnected, so its mode is set separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or when its order
            // differs from the freshly shuffled local one, so the two keep the same sequence.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                  && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        // Store shuffle mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so getShuffleMode reads the new value on its next call.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        // Show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
	}
    
    /**
     * OFF shows the plain repeat icon with inactiveColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon. Both active modes end tinted with activeColor by the final
     * setColorFilter call; any other mode takes the default branch and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            // ONE_TRACK is the only mode that changes the icon shape, so the user can tell it from
            // ALL_TRACKS.
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeColor;
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Same sequence as setShuffleMode, but without reordering: service, local playlist, indicator,
     * the REPEAT_MODE preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Set repeat mode in audio service
        if (audioService != null) {
            // The service is told even when it plays another screen's playlist.
            audioService.setRepeatMode(mode);
        }
        
        // Set repeat mode in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        // Store repeat mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        // Show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
	
	/**
	 * Exactly one of the play and pause buttons is visible at a time; the buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
	    // Reported playback counts only when the service plays this screen's playlist, so another
	    // screen's playing list still shows the play button here.
	    playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // Hide playButton
                playButton.setVisibility(View.GONE);
            } else {
                // Show playButton
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                // Show pauseButton
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pauseButton
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * False for null or for the URI whose last lookup failed, so only a new stream triggers a
	 * network fetch.
	 */
	private boolean isNewHtml(String html) {
	    return html != null && !html.equals(lastBadHtml);
	}
	
	private boolean canWriteSettings() {
        // Writing system settings needs a user grant only from API 23 (M) on; older versions grant
        // it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
	}
	
	/* Asks the user to allow this app to write system settings, then saves. */
    private void requestWriteSettingsThenSave(int requestType, int position) {
        // Store user choice for when permission is granted
        pendingRequestType = requestType;
        // Stored before the dialog so onActivityResult can continue with the storage permission
        // after the system settings screen returns.
        pendingPosition = position;
        
        // Dialog to request permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request permission 
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system's write-settings page for this package. The result
                            // comes back to onActivityResult under
                            // REQUEST_WRITE_SETTINGS_RATIONALE.
                            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826776"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RATIONALE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                });
    }
	/**
	 * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
	 * toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // makeText runs with an empty text once; the real text is set on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
	/**
	 * Derives activeColor from the given toolbar title color, or from the toolbar theme's primary
	 * text color when the color is -1. inactiveColor comes from the theme's secondary text color,
	 * and both are applied to each control found.
	 */
	private void applyToolbarTheme(int color) {
        // -1 means no custom color. If the theme attribute is also missing, activeColor keeps its
        // earlier value.
        if (color == -1) {
            // No custom toolbar color, use themed color instead
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the indicators use the active color too, so off and on modes
        // look alike.
        inactiveColor = activeColor;
        // getSecondaryTextColor receives activeColor as well, so the inactive shade depends on the
        // chosen active color.
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
	
	/**
	 * Checks run in this order: external storage mounted, playlist present, valid row, not a live
	 * stream, and telephony present when a ringtone is asked for. Each failure shows a long toast
	 * and returns; on success SetRingtoneService receives the item, the audio folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int position, int setAs) {
	    // Make sure external storage is available
	    String state = Environment.getExternalStorageState();
        // Storage must be mounted because the track is written out before it is set as a sound;
        // any other state shows a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage is available
            
            // Get selected AudioItem
            AudioItem selectedItem = null;
            // An invalid position leaves selectedItem null and reaches the "could not get selected
            // item" toast.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
            } else {
                // No playlist
                Toast.makeText(
                        this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (selectedItem != null) {
                // Live streams have no fixed file, so they cannot become sounds.
                if (selectedItem.trackType.isLiveStream()) {
                    // Selected item is a live stream, which can't be set as a sound
                    Toast.makeText(
                            this, 
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAs)), 
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else {
                // Could not get selected item
                Toast.makeText(
                        this, 
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            
            // Ringtones can't be set on devices without telephony
            if (!isVoiceCapable() && setAs == RingtoneManager.TYPE_RINGTONE) {
                // isVoiceCapable is false only when the phone type is none, as on Wi-Fi-only
                // devices.
                Toast.makeText(
                        this, 
                        R.string.unable_to_set_ringtone_on_wifi, 
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            
            // Set sound
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The outcome is broadcast back to SetRingtoneReceiver, registered in onStart.
            intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_TYPE", setAs);
            startService(intent);
        } else {
            // External storage is unavailable
            Toast.makeText(
                    this, 
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setAs)), 
                    Toast.LENGTH_LONG)
                    .show();
        }
	}
	
	/**
	 * Like the other text setters, it looks the view up lazily and skips silently when the layout
	 * has none.
	 */
	private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}
	
	/**
	 * Selects the row in the local playlist, pushes the playlist into the service and starts
	 * playback of that index. A position the adapter cannot resolve does nothing further.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);    
        }
        // The item is resolved through the adapter so the row tapped on screen is the one checked.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
		if (audioItem == null) {
			return;
		}
		// Without a bound service nothing plays; only the local current index has moved.
		if (audioService != null) {
			// Ensure playlist is loaded into audio service
	        audioService.setPlaylist(playlist);
	        audioService.retryCount = 0;
	        audioService.setResumeRequested(false);
	        
            // Start audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index to play; it is the same position set on the playlist
            // above.
            intent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", position);
            // startService is needed as well as binding, so playback keeps going after this screen
            // unbinds in onStop.
            startService(intent);

            // Clearing the cached view makes updateControls treat the title as unset and show the
            // new track's now-playing text.
            trackTitleView = null;
			// When not yet bound, the controls are refreshed by onServiceConnected instead of
			// here.
			if (!audioServiceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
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
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts.
	 */
	private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        // Any other type throws, so callers must pass only the three RingtoneManager constants.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
	
    /**
     * Sets statusText even when the view is absent, so the saved state and later comparisons still
     * see the latest title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
	
	/**
	 * Stores a playlist with no tracks yet, carrying title, folder, id and the saved modes, in the
	 * manager's static slot. It then sends EXPAND with the resource array IDs and asks the manager
	 * to save the result; PlaylistManagerReceiver picks up the expanded list when
	 * PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.EXPAND", 
                null, 
                getApplicationContext(), 
                getPlaylistManagerClass());
        // The class name serves as playlist id, so isSamePlaylist can tell this screen's list from
        // other screens' lists in the shared service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(getTitleResId()));
        expander.audioFolder = getAudioFolder();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager reads this playlist from its static slot instead of from the intent.
        setManagerPlaylist(expander.toPlaylist());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Show progress spinner indicator
        showRefreshItem();
	}
	
    /** Call this to refresh the list of tracks */
    private void refreshTrackList() {
    	// Does nothing before onCreate has found the RecyclerView.
    	if (recyclerView == null) {
    		return;
    	}
    	// The adapter is created once and afterwards only given the new playlist object.
    	if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio358429));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveListPosition under "listIndex", defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        
        // Handle AutoPlayTrack and AutoPlay
        if (playlist == null || audioService == null) {
            // Auto-play needs both a playlist and a bound service; onServiceConnected handles it
            // when binding completes later.
            return;
        }
        // autoPlayTrack, when set, wins over autoPlayFirst and is consumed whether or not playback
        // starts.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped service always
            // starts the track, a paused service only when it was paused on another playlist, and
            // a playing service is never interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending request autoPlayFirst stays as it is; otherwise the request is
            // consumed below whether or not playback started.
            if (!autoPlayFirst) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrackAt(0);
            }
        }
        // Reached after either auto-play branch, so autoPlayFirst is consumed together with
        // autoPlayTrack.
        autoPlayFirst = false;
    }
    
    // Shared preferences
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys hold the enum constant names, written with mode.name() and read back with valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * A named preferences file, separate from the activity's own getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app826776.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The stored name, or OFF when none is stored, is returned whenever getPrefs gives a file. The
     * playlist, service and OFF fallbacks run only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf requires the stored string to match a RepeatMode constant exactly.
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Falls back to the local playlist first, then the service, then OFF.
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	/** Saves current list position */
	private void saveListPosition() {
		// Called from onPause and before a refresh, so the scroll position survives leaving the
		// screen and re-expanding.
		if (layoutManager != null) {
	        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	        // -1 means no row is completely visible, for example with an empty list, and is stored
	        // as row 0.
	        if (firstVisible == -1) {
	            firstVisible = 0;
	        }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", firstVisible);
	                if (playlist != null) {
	                    // The playback state is stored by enum name, next to the current track
	                    // index.
	                    editor.putString("playerState", playlist.playbackState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                // commit is synchronous, so the values are on disk before onPause returns.
	                editor.commit();
	            }
	        }
        }
	}

	/**
	 * Identifies the playlist by isSamePlaylist, not by object identity, so a freshly loaded copy
	 * of this screen's list still counts as the one playing.
	 */
	private boolean isPlaylistPlaying() {
	    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager is treated as voice capable; only PHONE_TYPE_NONE blocks
	 * ringtones.
	 */
	private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Wi-Fi-only tablets report PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Hands a newly loaded playlist to the audio service, keeping the service's current track */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing until both a service and a loaded playlist exist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no service playlist the new list is handed over without any index or state copying.
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            // Compares with the previous local playlist; when they are equivalent the track index
            // is not searched again.
            if (!servicePlaylist.isEquivalentTo(playlist)) {
                // If the service plays a different screen's playlist it keeps it, and the new list
                // is not handed over.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is reused only while it still points at the service's
                // current item; otherwise the item is searched in the new list, first as an item
                // and then by URI.
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service playlist has index 3, but its current item has moved to row
                // 5 in the new list. The mismatch sends the search to the new list, which finds
                // row 5.
                if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found, -1, leaves the new playlist's own current index untouched.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copying the service's playback state keeps the list rows showing playing or paused
            // correctly after the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The new playlist replaces whatever the service held, with retries reset.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }
    
	/** Runs the cache state synchronization, cancelling a run still in progress */
	private void syncCache() {
		// An AsyncTask runs only once, so a new task replaces any running one, and the old one is
		// cancelled so two syncs do not write cache states at the same time.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// outerActivity must be set before execute, since doInBackground reads all state through
		// it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.outerActivity = this;
		cacheSyncTask.execute();
	}

	// Cache state synchronization task
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * doInBackground runs on a worker thread and reads the activity's playlist and service
		 * fields through this reference, without locking.
		 */
		Audio358429 outerActivity; 
		
		/**
		 * Returns Boolean true when any cache entry was changed, so onPostExecute knows whether to
		 * redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Check each entry in playlist, and update cache items accordingly
	        boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                // Cache settings
                boolean saveLocalFiles = CacheSettings.isSaveLocalFilesEnabled();
                // Read once per run, so a settings change takes effect on the next sync.
                boolean automaticallyCache = CacheSettings.isAutoCacheEnabled();
                // Get current and playing tracks
                if (outerActivity.audioService != null) {
                    // Audio service is available
                    boolean isPlayingPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // When another playlist is playing, the current track is AudioItem.empty(),
                    // which is used for comparison instead of null.
                    AudioItem currentTrack = isPlayingPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once; the loop stops early when the task is cancelled.
                    int numTracks = outerActivity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Allow cancelling
                        if (isCancelled()) {
                            // Stops between tracks once syncCache or onStop has cancelled the
                            // task.
                            break;
                        }
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item == null) {
                            // Track does not exist
                           continue;
                        }
                        String uri = item.uri;
                        // Compared with isSameAs, not by object identity, so copies of the current
                        // item also match.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        // Update cache entry based on current state and cache settings 
                        if (outerActivity.audioCacheService.isTracked(uri)) {
                            // Only URIs the cache already tracks are reconciled; untracked tracks
                            // skip to the playback update below.
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            // For a downloaded asset the cached copy counts only while local file
                            // saving is on and the named file still exists; otherwise the entry is
                            // taken out of the cache.
                            if (cacheItem.downloaded) {
                                // Asset, look for cached file if saving local files is enabled
                                boolean fileShouldExist = saveLocalFiles 
                                        && outerActivity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 
                                        && (new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                // Marking it missing lets the list row stop showing it as cached.
                                if (!fileShouldExist) {
                                    outerActivity.audioCacheService.setInCache(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Stream
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A stream marked DOWNLOADED is confirmed as cached when its
                                    // file exists, or reset to NONE when it is gone; either way
                                    // the row needs redrawing.
                                    boolean fileShouldExist = saveLocalFiles 
                                            && outerActivity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 
                                            && (new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileShouldExist) {
                                        outerActivity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // Read after the file checks above, from the same cacheItem object.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is queued again only while automatic caching is on,
                            // and only when it is cacheable and not a live stream.
                            if (automaticallyCache && state == CacheItem.CacheState.QUEUED) {
                                // Make sure track is in queue to download if automatic caching is enabled, and it is not a live stream
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    // Re-enqueueing restores the download queue from the saved
                                    // cache states after a restart.
                                    outerActivity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A track marked as playing that is not the current track of the playing playlist is stopped
                                if (!isPlayingPlaylist || !isCurrentTrack) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is cleared to STOPPED.
                                    outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Update current track state
                        if (isPlayingPlaylist && isCurrentTrack) {
                            // The current track of this playlist becomes STREAMING or PLAYING
                            // while playing, and PAUSED when paused.
                            if (outerActivity.audioService.isPlaying()) {
                                if (outerActivity.audioService.isStreaming()) {
                                    outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (outerActivity.audioService.isPaused()) {
                                outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // Any other service state leaves the entry as it is and does not
                                // set changed.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // No audio service
                    int numTracks = outerActivity.playlist.size();
                    // Without a service there is no current track, so only the on-disk file checks
                    // run.
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (outerActivity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            // Same rule as above: a downloaded asset whose file is still present
                            // is skipped, and one without a file is taken out of the cache.
                            if (cacheItem.downloaded) {
                                boolean fileShouldExist = saveLocalFiles 
                                        && outerActivity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 
                                        && (new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                // continue skips changed = true, so an unchanged entry causes no
                                // redraw.
                                if (fileShouldExist) {
                                    continue;
                                } else {
                                    outerActivity.audioCacheService.setInCache(uri, false);
                                }
                                changed = true;
                            } else {
                                // Only DOWNLOADED streams are checked; other states are left as
                                // they are.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileShouldExist = saveLocalFiles 
                                            && outerActivity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 
                                            && (new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileShouldExist) {
                                        outerActivity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        // Reset cache state
                                        outerActivity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }                    
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService acs = outerActivity.audioCacheService; 
            }
			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}
		
		/**
		 * Runs on the UI thread, so notifying the adapter here is permitted.
		 */
		@Override 
		protected final void onPostExecute(Object result) {
		    // This is needed to refresh cache state feedback in individual list items
			Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw, because a newer sync will report its own result.
            if (!isCancelled() && changed && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
		
		@Override
		protected final void onCancelled() {
		    
		}
	}

    // -------------------------------------------------------------------------
    //	Helper methods
    // -------------------------------------------------------------------------
	private void showRefreshItem() {
	    // Expanding the refresh item's action view shows the progress spinner; with no menu yet
	    // the request is deferred.
	    if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
	        refreshPending = false;
	    } else {
	        // onCreateOptionsMenu calls this method again once the refresh item exists.
	        refreshPending = true;
	    }
	}
	
	private void hideRefreshItem() {
        // The deferred flag is cleared in any case, so a spinner requested earlier will not appear
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
	}
	
    private void updateControls() {
        // Looked up again on each call because onStop clears the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service is absent or plays another playlist, every control is reset, the
            // title shows R.string.no_track and the method returns early.
            if (audioService == null || !isPlaylistPlaying()) {
                // Audio service unavailable or playlist for this activity is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinkingTitle();
                
                // Reset cache feedback for any items that were playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws rows that may still show this playlist as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are valid only once the service reports the track prepared;
            // before that the bar stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was never looked up, the saved text is
                // null, or it shows the no-track text. A restored now-playing or error text
                // therefore survives until playTrackAt clears the cached view.
                if (trackTitleView != null && statusText != null) {
                    if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                } else {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // A position of -1 is shown as 0:00 with the bar at 0.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int millis = audioService.getDuration();
                if (millis != -1) {
                    setTotalTimeText(TimeFormatter.format(millis));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progress loop; progressUpdater stops posting itself once
                // playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}  
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}  
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {  
                    // Only user drags seek. The service seeks only when it plays this playlist,
                    // but the time label always follows the thumb.
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        // Example: dragging to progress 65000 shows the time that TimeFormatter
                        // makes of 65000 ms.
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }  
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Saving goes through the manager service under this screen's playlist file name.
        Intent intent = new Intent(
                getPlaylistManagerPrefix() + "action.SAVE", 
                null, 
                this, 
                getPlaylistManagerClass());
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // The manager reads the playlist from its static slot, so it must be set before the intent
        // is sent.
        setManagerPlaylist(playlist);
        startService(intent);
    }
    
    /*
     * The values that are this screen's own. A screen that shows other tracks with its own
     * playlist manager (Audio358431, Audio358436, Audio358441) overrides them with its own.
     */
    protected int getTitleResId() { return R.string.Audio358429_activity_title; }
    /**
     * Each of these getters names a resource array or file that belongs only to this screen, so
     * the playlist, cache and audio folder of different screens stay apart.
     */
    protected int getTrackFilesResId() { return R.array.Audio358429_track_files; }
    protected int getTrackTitlesResId() { return R.array.Audio358429_track_titles; }
    protected int getTrackDescriptionsResId() { return R.array.Audio358429_track_descriptions; }
    protected int getTrackTypesResId() { return R.array.Audio358429_track_types; }
    protected String getPlaylistFileName() { return "Audio358429_playlist.json"; }
    protected String getCacheFileName() { return "Audio358429_cache.dat"; }
    protected String getAudioFolder() { return "Audio358429/playlist_826776_710560_358429"; }
    /**
     * Together with the getters below, ties this screen to Audio358429_PlaylistManager; subclasses
     * return their own manager.
     */
    protected Class<?> getPlaylistManagerClass() { return Audio358429_PlaylistManager.class; }
    /** "net.mivorio.dev710560.app826776.Audio358429.PlaylistManager.", which starts its actions and broadcasts */
    protected String getPlaylistManagerPrefix() { return Audio358429_PlaylistManager.getPrefix(); }
    /**
     * Reads the manager's static current playlist, where loaded and expanded results are left
     * before the broadcasts arrive.
     */
    protected Playlist getManagerPlaylist() { return Audio358429_PlaylistManager.getCurrentPlaylist(); }
    /**
     * Writes the static slot that the SAVE and EXPAND actions read.
     */
    protected void setManagerPlaylist(Playlist playlist) { Audio358429_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * Lets onCreate skip starting a second load while the manager is still busy with this screen's
     * list.
     */
    protected boolean isManagerLoadingOrExpanding() { return Audio358429_PlaylistManager.isLoadingOrExpanding(this); }
    protected boolean isManagerExpanding() { return Audio358429_PlaylistManager.isExpanding(this); }
    protected boolean isManagerSavingOrExpanding() { return Audio358429_PlaylistManager.isSavingOrExpanding(this); }
    /**
     * Gives the manager's last recorded outcome, which onRestart uses to choose between expanding
     * and loading.
     */
    protected PlaylistStatus readManagerStatus() { return Audio358429_PlaylistManager.readStatus(this); }
    /**
     * Builds the LOAD intent that the download-then-play action wraps in a PendingIntent for the
     * service.
     */
    protected Intent createManagerLoadIntent(String fileName) { return Audio358429_PlaylistManager.createLoadIntent(this, fileName); }

    // -------------------------------------------------------------------------
    // Activity overrides 
    // -------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        // audio_main holds the RecyclerView, the music_controls stub and the ad container looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" feature check passes.
        return featureChecker.isFeatureEnabled(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the list of parent class names from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(getTitleResId());
        // Music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls come from a ViewStub, so they must be inflated before any of their
        // buttons can be found below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // RecyclerView & adapter (if needed)
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Restore state
        boolean trackInfoPending;
        // On recreation the dialog fields, title text and refresh flags come back from the bundle
        // under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	// Restore dialog state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending starts as the dialog flag and also becomes true when a metadata
            // lookup was in progress.
            showingTrackInfo = trackInfoPending;
            // The key must match the one onSaveInstanceState writes, so renaming one requires
            // renaming the other.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved mid-lookup means the progress dialog will be prepared again after
            // recreation.
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore track title & now playing
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before any service connection keeps the earlier now-playing or
            // error text on screen.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restore refresh action property
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored before the menu is built, so onCreateOptionsMenu decides the refresh item
            // correctly.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        
        // Get intent
        Intent intent = getIntent();
        if (intent != null) { 
            // A row to start playing as soon as the service and playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate never asks to auto-play the first track, so only an explicit AutoPlayTrack
        // starts playback.
        autoPlayFirst = false;

        // Load or expand playlist
        boolean loaded = isManagerLoadingOrExpanding();
        // When the manager is not already busy, an expandable list is loaded through it and any
        // other list is built in place.
        if (!loaded) {
            // Expansion is needed when the resource arrays contain tracks that must be resolved by
            // the manager.
            playlistIsExpandable = Playlist.hasResourceTracks(this, 
                    getTrackTypesResId(), 
                    getTrackFilesResId());
            if (playlistIsExpandable) {
                // Display progress spinner in action bar
                needRefreshAction = true;
                // 0 when a track info dialog is showing or pending, otherwise 1000 * 60 * 60 * 24
                // = 86,400,000 ms, one day.
                long maxAge;
                // trackInfoPending already includes the saved dialog flag.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    // Computed in long arithmetic because of the 1000L literal.
                    maxAge = 1000L * 60 * 60 * 24;
                }
                startExpandPlaylistService(maxAge);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getString(getTitleResId()));
                // The audio folder prefixes asset paths when metadata is read in onPrepareDialog.
                expander.audioFolder = getAudioFolder();
                // The four arrays are read in order files, titles, descriptions, types and are
                // expected to be index-aligned.
                Playlist.PlaylistExpander loader = expander.addTracks(
                        getResources().getStringArray(getTrackFilesResId()), 
                        getResources().getStringArray(getTrackTitlesResId()), 
                        getResources().getStringArray(getTrackDescriptionsResId()), 
                        getResources().getStringArray(getTrackTypesResId()));
                loader.source = Playlist.PlaylistSource.AUTOMATIC;
                loader.shuffleMode = getShuffleMode();
                loader.repeatMode = getRepeatMode();
                loader.playlistId = getClass().getName();
                // The saved shuffle and repeat modes are applied before the playlist is shown.
                playlist = loader.toPlaylist();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is already busy, the expandable flag is
            // recomputed; after recreation the restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.hasResourceTracks(this, 
                        getTrackTypesResId(), 
                        getTrackFilesResId());
            }
            // Shows the spinner only while an expansion, not a plain load, is running.
            if (isManagerExpanding()) {
                // Expansion pending
                showRefreshItem();
            }
        }

        // Change the system volume controls to adjust media volume, instead of ring volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ad layout
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Get current screen rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // getRotation gives one of the Surface rotation constants.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Make sure toolbar & controls have default color set
        applyToolbarTheme(-1);
	}

    @Override
    protected void onStart() {
        // Runs on every return to the foreground, so bindings and receivers are restored after
        // each onStop.
        super.onStart();
        
        // Load player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if not bound to it already
        if (!audioServiceBound && !bindingPending) {
            // Flagged before bindService so a quick second onStart cannot bind again.
            bindingPending = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, this, 
                    AudioService.class);
            // Player type 0 is sent with the START action used for binding.
            intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // The flag holds bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create audio service receiver if necessary
        if (audioServiceReceiver == null) {
            // Listens for playback state, now-playing text, position, track change and error
            // broadcasts from AudioService.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Register the receiver
                broadcastManager.registerReceiver(
                        audioServiceReceiver, 
                        intentFilter);
            }
        }
        
        // Create SetRingtoneReceiver if necessary
        if (setRingtoneReceiver == null) {
            // Listens for the success and error results of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826776.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, 
                        intentFilter);
            }
        }
        
        // Create PlaylistManagerReceiver if necessary
        if (playlistManagerReceiver == null) {
            // Action names are built from the manager prefix, so each screen hears only its own
            // manager.
            IntentFilter intentFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, 
                        intentFilter);
            }
        }
        
        // Create the cache service receiver if necessary
        if (audioCacheServiceReceiver == null) {
            // Any download, deletion or cache load reruns syncCache.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        
        // Update controls in case information is already available
        updateControls();
    }
    
	@Override
    protected void onStop() {
        super.onStop();
        // Saves only when no save or expansion is already in progress, since expansion saves its
        // own result.
        if (playlistIsExpandable && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
        // Cancelled so the background sync does not read fields while the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the playback service
        if (audioServiceBound || bindingPending) {
            // Also unbinds a bind still pending, so the connection is not leaked when the screen
            // stops before it completes.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        // Unbound only if the bind succeeded, matching the flag set from bindService's return
        // value.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Cleared so the next onStart and updateControls look up fresh views.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshItem();
    }
	
    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        // Drops the service reference; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save dialog state
        if (gettingTrackInfoItem != null) {
            // Stored only during a lookup, so onCreate can tell whether one was pending.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // Stored even when null, so a restored screen does not refetch a stream known to fail.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save refresh action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // The refresh flags let onCreateOptionsMenu rebuild the spinner after rotation.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Save track title & now playing state
        savedInstanceState.putString("StatusText", statusText);
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the framework keeps a non-configuration instance and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list reopens at the same row.
        saveListPosition();
        retainingInstance = false;
    }
    
	@Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager, so other lists are left as they are.
        if (playlistIsExpandable) {
            AdHelper.refreshAds();
            // The manager's last status chooses between expanding again from resources and
            // reloading the saved file with a one-day maximum age.
            PlaylistStatus newStatus = readManagerStatus();
            // EXPANDED means the manager last expanded rather than loaded, so it is asked to
            // expand again.
            if (newStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (newStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist without blocking
                startExpandPlaylistService(1000 * 60 * 60 * 24);
            }
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int newToolbarTitleColor) {
        // toolbarBackgroundColor is -1 if no swatch color is available
        if (toolbarBackgroundColor != -1) {
            // Kept so the color can be reused; the controls' background is tinted to match the
            // toolbar.
            toolbarColor = toolbarBackgroundColor;
            // Colorize media controls background
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Style music controls accordingly
        applyToolbarTheme(newToolbarTitleColor);
    }
    
    // -------------------------------------------------------------------------
    //	Overridden Activity notification methods
    // -------------------------------------------------------------------------
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen is handled here; every other code is passed to super.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS_RATIONALE:
            // Re-checked on return because the settings screen does not report the grant in
            // resultCode.
            if (canWriteSettings()) {
                // Permission granted
                if (pendingRequestType != -1 && pendingPosition != -1) {
                    // Continues with the storage permission step, which may set the sound at once
                    // if storage access is already granted.
                    requestPermissionThenSave(pendingRequestType, pendingPosition);
                }
            } else {
                // Permission denied
                pendingRequestType = -1;
                pendingPosition = -1;
            }
            default:
                break;
        }
        // Every result, handled or not, also goes to super.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the sound type chosen earlier; an empty grantResults array means
        // the prompt was dismissed.
        switch (requestCode) {
        case REQUEST_TYPE_RINGTONE:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set as ringtone
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            // The stored row is used, since the permission callback carries no position of its
            // own.
            break;
        case REQUEST_TYPE_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set as notification sound
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_TYPE_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set as alarm sound
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, so a later unrelated grant cannot reuse an old choice.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog API builds each dialog once per ID and caches it; content changes
        // happen in onPrepareDialog.
        switch (id) {
        case DIALOG_SCROLLABLE_MESSAGE:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // inner views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Dialog 
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops a later recreation from
                        // reopening the dialog.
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
            
        case DIALOG_PROGRESS_GETTING_TRACK_INFO:
            // An indeterminate spinner shown while metadata loads; it is removed when the result
            // arrives or the user cancels.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and removes the dialog so the next request
                    // starts fresh.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Runs before each showing, so every field change since the last showing is applied here.
	    super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_SCROLLABLE_MESSAGE:
            // Nothing is filled in unless track info is flagged as showing and the dialog body
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows R.string.track_has_no_title.
            if (textView != null) {
            	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
            			? trackInfoTitle 
            			: getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each section of artist, album, year, stream status and description, with its
            // heading, line and text, is shown only when its text is non-empty, and hidden
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // The stream status block is filled only for live streams by showTrackInfo; for tagged
            // files it is empty and hidden.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // before layout would be clamped to the old content height.
                    final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Restores the offset saved in onSaveInstanceState, or 0 for new info.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                               scroller.scrollTo(0, trackInfoScrollY);
                            }
                       });
                    }
                    // The description is the last section, so returning here skips nothing else.
                    return;
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_PROGRESS_GETTING_TRACK_INFO:
            // Preparing the progress dialog is what starts the lookup, so showDialog with this ID
            // must only be called after gettingTrackInfoItem is set.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                // With no item the dialog removes itself on the next UI loop pass.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    });
                return;
            }
            // Live streams are queried for stream details; other tracks for their file tags.
            if (item.trackType.isLiveStream()) {
                // A stream that failed before is shown at once with TrackMetadata.empty(), without
                // a network request.
                if (!isNewHtml(item.uri)) {
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Set again so the pending lookup survives recreation until its callback arrives.
                gettingTrackInfoItem = item;
                // The listener receives the stream details and passes them on to showTrackInfo.
                MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio358429StreamInfoListener(this, item));
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }
            // Tag lookups report through the ShowTrackInfo callback, which fills artist, album and
            // year.
            gettingTrackInfoItem = item;
            // The tags (artist, album, year) go to the dialog through the tag callback
            TrackInfoCallback listener = new Audio358429ShowTrackInfoCallback(this, item);
            // Assets are read from the APK through an AssetFileDescriptor; everything else is
            // fetched by URI.
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                metadataTask = assetTask;
                try {
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty folder
                    // leaves the uri alone.
                    String filename = item.uri;
                    String audioFolder = playlist != null ? playlist.audioFolder : getAudioFolder();
                    // The local playlist's folder is preferred; getAudioFolder is used only when
                    // no playlist is loaded.
                    if (audioFolder != null && !"".equals(audioFolder)) {
                        filename = audioFolder + "/" + filename;
                    }
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                } catch (IOException e) {
                    // On a missing asset the lookup is dropped and the dialog shows the item
                    // without tags.
                    e.printStackTrace();
                    metadataTask = null;
                    gettingTrackInfoItem = null;
                    if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    });
                }
                return;
            }
            // Non-asset files are read over HTTP by StreamMetadataTask.
            StreamMetadataTask httpTask = new StreamMetadataTask(listener);
            metadataTask = httpTask;
            httpTask.execute(new String[]{item.uri});
            break;
      }
    }
    
    // -------------------------------------------------------------------------
    //  Implementing View.OnClickListener interface
    // -------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
        // Clicks can arrive with a null view, which is ignored.
        if (v == null) {
            return;
        }
        // The play, pause, previous, next, shuffle and repeat buttons all share this listener.
        switch (v.getId()) {
        case R.id.play:
            // Make sure playlist is loaded into audio service
            if (audioService != null) {
                // Play hands this screen's playlist to the service first, so the button always
                // plays this screen's list, even when another list was active.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            } else {
                break;
            }
            // Starts at the playlist's current index, or 0 without a playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "net.mivorio.dev710560.app826776.extra.TRACK_INDEX", 
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
            startService(intent);
           // Track play event
		   getAnalyticsEventName();
		   getActivityTitleForAnalytics();
            break;
        case R.id.pause:
            // Pause and stop go to the service whatever playlist it plays.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:      
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // No service call is made, so nothing plays until the user presses play.
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:      
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the playlist's
            // field.
            Playlist.ShuffleMode mode = getShuffleMode();
            String toast = null;
            // Any mode other than SEQUENTIAL is treated as on and switched off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, toast);
            break;
        case R.id.indicator_repeat:
            // Cycle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each new mode.
            toast = null;
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                toast = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                toast = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                toast = getString(R.string.repeat_is_off);
                break;
            // An unknown mode leaves everything unchanged.
            default:
                return;
            }
            setRepeatMode(repeatMode, toast);
            break;
        default:
            break;
        }
	}
	
	// Item click listener interface
    @Override
    public final void onItemClicked(int position) {
        // A negative position, such as a detached row, is ignored.
        if (position < 0) {
            return;
        }
        // Tapping a row always restarts that track through the service.
        playTrackAt(position);
	    // Track play event
	    getAnalyticsEventName();
	    getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no menu items.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
        AudioItem item = playlist.getItem(position);
		if (item != null) {
	        menu.setHeaderTitle(item.title);
	        // Each item's group ID names the action and its item ID is the row position;
	        // onContextItemSelected reads both back.
	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // The ringtone entry also requires telephony, checked each time the menu is built.
        if (canSetRingtone && isVoiceCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (canShare) {
		    menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  {
        // Checks the radio items in the shuffle and repeat submenus to match the stored modes each
        // time the menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int idToCheck = currentMode == Playlist.ShuffleMode.SEQUENTIAL 
                        ? R.id.shuffle_mode_off 
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF is the default, so unknown modes also check it.
                int idToCheck = R.id.repeat_mode_off;
                switch (currentMode) {
                case ONE_TRACK:
                    idToCheck = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    idToCheck = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatSubMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from audio_list_options_menu, then the share and refresh items are
        // kept or removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner deferred before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshItem clears refreshPending once the action view is expanded.
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to super.
        boolean handled = false;
        switch (item.getItemId()) {
        // The shuffle cases leave handled false, so super also receives them after the mode
        // changes.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes are handled only when a playlist is loaded.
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
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            // Shows the "no current track" toast every time and is reported as handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // The text comes from the local current item until the service has a prepared track,
            // then from the service's now-playing text.
            String playingTrackText = "";
            // Before the service is prepared, buildNowPlayingText describes the local current
            // item, if any.
            if (audioService == null || !audioService.isPrepared()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingTrackText = buildNowPlayingText(playlist.getCurrentItem());
                }
            } else {
                String nowPlayingText = audioService.getNowPlayingText();
                // The no-track text is not shared as if it were a song.
                if (nowPlayingText != null && nowPlayingText.length() > 0
                		&& !nowPlayingText.equals(getString(R.string.no_track))) {
                    playingTrackText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    // Remote items carry their URI, the same way buildNowPlayingText appends it.
                    if (audioItem.isRemote()) {
                        if (playingTrackText.length() > 0) {
                            playingTrackText += " ";
                        }
                        playingTrackText += audioItem.uri;
                    }
                }
            }
            // Falls back to the app title inside R.string.listening_to.
            if (playingTrackText.length() == 0) {
                playingTrackText = getString(R.string.listening_to, AppConfig.getAppTitle(this, defaultTitleResId));
            }
            // Create the Intent.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Plain-text ACTION_SEND lets any text-sharing app receive it.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playingTrackText);

            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The row is saved before expanding, so the list returns to it once the new playlist
            // arrives.
            saveListPosition();
            expandPlaylist();
            // Track refresh action event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID carries the row position set in populateContextMenu.
		int trackIndex = item.getItemId();
		// -1 marks an item not from a track row; it goes to super.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
        // The group ID selects the action. Groups 1 to 4 and 6 come from populateContextMenu; the
        // higher groups are handled here as well.
        switch (item.getGroupId()) {
        case 1:
            // Set as ringtone
            if (canSetRingtone) {
                // When system settings cannot be written yet, the user is sent to that grant
                // first; the storage permission follows in onActivityResult.
                if (canWriteSettings()) {
                    requestPermissionThenSave(REQUEST_TYPE_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsThenSave(REQUEST_TYPE_RINGTONE, trackIndex);
                }
            }
            break;
        case 2:
            // Set as notification sound
            if (canSetNotification) {
                if (canWriteSettings()) {
                    requestPermissionThenSave(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsThenSave(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case 3:
            // Set as alarm sound
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    requestPermissionThenSave(REQUEST_TYPE_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsThenSave(REQUEST_TYPE_ALARM_SOUND, trackIndex);
                }
            }
            break;
        case 4:
            // Share track
            if (canShare) {
                // Get track at trackIndex
                Intent intent = null;
                // Sharing a row uses that row's item, not the playing one.
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackText = buildNowPlayingText(track);
                        // Falls back to the app title when the item has neither title nor URI.
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppConfig.getAppTitle(this, defaultTitleResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // No intent is started when a toast was shown instead.
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            // View track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Show progress dialog / get and show track info
                    gettingTrackInfoItem = track;
                    // Preparing the progress dialog starts the lookup for gettingTrackInfoItem.
                    showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11:
            // Download the track, then play it
            if (playlist == null) {
                break;
            }
            // Downloads only cacheable items that are not live streams.
            AudioItem track = playlist.getItem(trackIndex);
            if (track == null) {
                break;
            }
            // Live streams and uncacheable items are ignored without feedback.
            if (!track.isCacheable() || track.trackType.isLiveStream()) {
                break;
            }
            // A fresh request code keeps this PendingIntent from replacing an earlier one for
            // another track.
            int requestCode = IdGenerator.nextId();
            // Play track intent
            Playlist currentPlaylist = playlist;
            String itemTitle = track.title;
            Intent playIntent = new Intent(
                    "net.mivorio.dev710560.app826776.audio.action.PLAY", 
                    null, 
                    this, 
                    AudioService.class);
            // The play intent names the track index, player type, playlist id and manager prefix,
            // so the service can load the right playlist when the download completes.
            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
                playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            // The title is added only when present.
            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev710560.app826776.extra.TITLE", itemTitle);
            }
            // Load playlist intent
            Intent loadPlaylistIntent = createManagerLoadIntent(getPlaylistFileName());
            // The load PendingIntent lets the service reload this playlist from its saved file;
            // FLAG_IMMUTABLE stops the receiver from changing it.
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
            playIntent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            // Pending play track intent
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            // Without a PendingIntent the download would never lead to playback, so the action
            // stops with a toast.
            if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download intent (with pending play track intent)
            if (audioCacheService != null) {
                // Cache service is bound, start download immediately
                audioCacheService.downloadFile(track.uri, false, true, pendingIntent);
            } else {
                // Start cache service and download
                Intent downloadIntent = new Intent(
                        "net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD", 
                        null, 
                        getApplicationContext(), 
                        AudioCacheService.class);
                // When the cache service is not bound, the download is started through an intent
                // with autoplay and the PendingIntent to fire afterwards.
                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 12:
            // Cache track from selected list item
            if (playlist == null) {
                break;
            }
            track = playlist.getItem(trackIndex);
            if (track == null) {
                break;
            }
            // Queues the file for download without playback; the same cacheable and non-live rule
            // applies.
            if (!track.isCacheable() || track.trackType.isLiveStream()) {
                break;
            }
            // Bound service queues directly; otherwise DOWNLOAD is sent with AUTOPLAY false.
            if (audioCacheService != null) {
                // Cache service is bound
                audioCacheService.enqueueDownload(track.uri);
            } else {
                // Start cache service 
                Intent downloadIntent = new Intent(
                        "net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD", 
                        null, 
                        getApplicationContext(), 
                        AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            break;
        case 13:
            // Cancel caching of selected track
            if (playlist == null 
                    || audioCacheService == null) {
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            track = playlist.getItem(trackIndex);
            if (track == null) {
                break;
            }
            // The download for this item's URI is cancelled.
            audioCacheService.cancelDownload(track.uri);
            break;
        case 14:
        case 15:
            // Groups 14 and 15 both play the selected row.
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause track from selected list item if it is the active track
            if (audioService == null || playlist == null) {
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays.
            boolean playingListIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isActiveTrackSelected = playlist.isCurrentIndex(trackIndex);
            // Other rows and other screens' playlists are left alone.
            if (playingListIsActive && isActiveTrackSelected) {
                // Retries and resume are reset before pausing so the service does not restart the
                // track on its own.
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            // Stop track from selected list item if it is the active track
            if (audioService == null || playlist == null) {
                break;
            }
            playingListIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            isActiveTrackSelected = playlist.isCurrentIndex(trackIndex);
            // Same conditions as pause, ending in the stop action.
            if (playingListIsActive && isActiveTrackSelected) {
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                startService(stopIntent);
            }
            break;
        case 18:
            // Reset position of selected track
            if (audioService == null || playlist == null) {
                break;
            }
            // Resetting seeks the playing track to 0; for any other row only the stored cache
            // position is reset.
            playingListIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            isActiveTrackSelected = playlist.isCurrentIndex(trackIndex);
            boolean changed = false;
            // The list redraws only when a position was actually changed.
            if (playingListIsActive && isActiveTrackSelected) {
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);
                audioService.seekTo(0);
                changed = true;
                if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                }
            } else {
                // Without a bound cache service a non-playing row cannot be reset.
                if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                }
            }
            // Rows may show the stored position, so they are redrawn.
            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            // Remove cached track
            if (playlist == null) {
                break;
            }
            track = playlist.getItem(trackIndex);
            if (track == null) {
                break;
            }
            // Deletes through the bound service or, when unbound, by sending DELETE with the URI.
            if (audioCacheService != null) {
                // Cache service is bound
                audioCacheService.deleteFile(track.uri);
            } else {
                // Start cache service 
                Intent deleteIntent = new Intent(
                        "net.mivorio.dev710560.app826776.AudioCache.action.DELETE", 
                        null, 
                        getApplicationContext(), 
                        AudioCacheService.class);
                deleteIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", track.uri);
                startService(deleteIntent);
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
	}
    
    /**
     * Registered in onStart for the cache's DOWNLOADED, DELETED and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Each broadcast cancels any running sync and starts a new one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // An item was downloaded or deleted, or the cache file was loaded
            syncCache();
        }

    }

	/**
	 * Keeps the controls in step with AudioService's broadcasts. Each handler assumes it runs on
	 * the UI thread, as local broadcasts delivered to onReceive do.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 

		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another screen's playlist are ignored, so these controls show only
			// this playlist.
			if (!isPlaylistPlaying()) {
				return;
			}
	        if ("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED".equals(action)) {
	            // The state name is turned back into the enum with valueOf.
	            String stateString = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.STATE");
	            intent.getIntExtra("net.mivorio.dev710560.app826776.extra.PLAYER_TYPE", 0);
	            // Preparing, playing, paused and stopped each set the title, buttons, seek bar and
	            // blinking differently.
	            switch (AudioService.PlaybackState.valueOf(stateString)) {
	            // Preparing shows the new title, the pause button and a reset bar before the
	            // duration is known.
	            case Preparing:
	            	if (audioService != null) {
		                setTrackTitleText(audioService.getNowPlayingText());
		            }
                    updatePlayPauseButtons(true);
	            	stopBlinkingTitle();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
	                setCurrentTimeText("0:00");
	                break;
	            case Playing:
					// Playing rebuilds all controls, which also restarts the progress loop.
					updateControls();
                    updatePlayPauseButtons(true);
	            	stopBlinkingTitle();
	                break;
	            // Paused shows the play button and blinks the elapsed time.
	            case Paused:
                    updatePlayPauseButtons(false);
                    startBlinkingTitle();
	                break;
	            // Stopped resets the bar and time and shows the play button.
	            case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
	            	stopBlinkingTitle();
	            	// The title is blanked unless it already shows the no-track text.
	            	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            	    setTrackTitleText("");
	            	}
	                break;
	            default:
	                break;
	            }
	            // Every state change redraws the rows so the playing marker follows.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates both the bar and the time label from the broadcast position in
                // milliseconds.
                if (seekBar != null) {
    	            int position = intent.getIntExtra("net.mivorio.dev710560.app826776.extra.SEEK_POSITION", 0);
    	            seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// An empty text shows the no-track text.
            	String text = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.NOW_PLAYING_TEXT");
                // Null and empty text are treated alike.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, a new non-empty text is blanked unless the title shows the
                    // no-track text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    		&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	text = "";
                    }
            	}
                setTrackTitleText(text);
            } else if ("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED".equals(action)) {
		    } else if ("net.mivorio.dev710560.app826776.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message keeps the current one.
                String text = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app826776.SetRingtoneService.ERROR".equals(action)) {
            } 
        }
    }

    /**
     * Installs playlists broadcast by this screen's playlist manager and reacts to its load,
     * expand and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist loadedPlaylist = null;
                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays this screen's earlier copy.
                boolean playingSetChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read from preferences so the loaded file does not override the user's stored
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the loaded playlist in its static slot before broadcasting.
                loadedPlaylist = getManagerPlaylist();                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, which also keeps the current track index.
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list again, including the reapplied modes.
                    savePlaylist();
                    // Set in service if this activity is rebinding
                    if (playingSetChanged) {
                        // The service gets the new instance, so its playlist matches what this
                        // screen shows.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Start blinking if this playlist is paused
                    if (audioService != null && isPlaylistPlaying() && 
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkingTitle();
                    }
                }
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no usable saved file the playlist is built from resources instead.
                expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedPlaylist = null;
                // Same steps as a load, but without a save, because the EXPAND request already
                // asked the manager to save.
                boolean playingSetChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Shared service sync, as in the load branch.
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Set in service if this activity is rebinding
                    if (playingSetChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was found.
                hideRefreshItem();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do after the playlist is saved
            } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                // The error's status name decides which step failed.
                String stringValue = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // Current status determines event type
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    // Only an expansion failure needs handling here, to hide the spinner.
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Playlist could not be expanded
                        hideRefreshItem();
                        break;
                    case ERROR_SAVING:
                        // Playlist could not be saved
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts the blinking loop that toggles the elapsed time's visibility.
     */
    private void startBlinkingTitle() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }
    
    /**
     * Skips until the time view exists.
     */
    private void stopBlinkingTitle() {
    	if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // Forced visible, because the last tick may have hidden it.
            currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
}
