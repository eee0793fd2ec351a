/*
 * A playlist screen for audio tracks. It shows the tracks in a RecyclerView and drives a bound
 * AudioService for playback, while a bound AudioCacheService tracks downloaded copies of the
 * tracks. The playlist either comes from the playlist manager service or is built directly from
 * four resource arrays. Results from the manager, the player, the cache and the ringtone service
 * arrive as local broadcasts; onStart registers the receivers and onStop unregisters them. The
 * shared fields playlist, audioService and audioCacheService are set by the service connections
 * and receivers and read by every click, menu and dialog handler, so most handlers check them for
 * null first. Shuffle and repeat choices are stored in shared preferences and pushed to both the
 * screen's playlist and the service's playlist.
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
 * Acts as its own click listener, row-click listener and row context-menu listener. Every
 * playback, cache, menu and dialog path below reaches the per-screen resources and the manager
 * only through getTitleResId through createManagerLoadIntent.
 */
public class Audio358439 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sound kinds handed to setAsSound, and from there to SetRingtoneService as the RINGTONE_TYPE
     * extra. The values are 1, 2 and 4, not 1 to 3, so the permission request codes map to them
     * only through switch statements, not by value.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Gives the label used in the setAsSound error toasts. Any value other than the three
     * SOUND_TYPE constants throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the "material"
     * feature is enabled.
     */
    private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();
    /**
     * Holds the last swatch color from onToolbarSwatchReady, which paints the music controls
     * background with it. A callback color of -1 leaves both this field and the background
     * unchanged.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same resource as the toolbar title in onCreate, so overriding getTitleResId
        // changes both the toolbar title and this value.
        return getString(getTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable depends only on the "material" feature, checked
        // through the static parentChecker with this activity as context.
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so nothing from the superclass runs when
     * the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This screen's own values: its title, its track arrays, its files and asset folder, and its
     * playlist manager. A screen built on this one overrides each with its own, so its own
     * manager serves it.
     */
    protected int getTitleResId() {
        return R.string.Audio358439_activity_title;
    }

    protected int getTrackFilesResId() {
        return R.array.Audio358439_track_files;
    }

    protected int getTrackTitlesResId() {
        return R.array.Audio358439_track_titles;
    }

    protected int getTrackDescriptionsResId() {
        return R.array.Audio358439_track_descriptions;
    }

    protected int getTrackTypesResId() {
        return R.array.Audio358439_track_types;
    }

    protected String getPlaylistFileName() {
        return "Audio358439_playlist.json";
    }

    protected String getCacheFileName() {
        return "Audio358439_cache.dat";
    }

    protected String getAudioFolder() {
        return "Audio358439/playlist_826776_710560_358439";
    }

    /** The manager's class, for the intents sent to it. */
    protected Class<?> getPlaylistManagerClass() {
        return Audio358439_PlaylistManager.class;
    }

    /** The prefix of the manager's actions and broadcasts. */
    protected String getPlaylistManagerPrefix() {
        return Audio358439_PlaylistManager.getActionPrefix();
    }

    /**
     * Reads and writes the manager's static current playlist. This slot is how playlists pass
     * between this screen and the manager service: savePlaylist and expandPlaylist write it before
     * starting the service, and the LOADED and EXPANDED receivers read it back.
     */
    protected Playlist getManagerPlaylist() {
        return Audio358439_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio358439_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * These status queries decide flow elsewhere: onCreate avoids a second load while one is
     * running, onStop avoids saving during a save or expansion, and onRestart picks between
     * expanding and reloading.
     */
    protected PlaylistStatus readManagerStatus() {
        return Audio358439_PlaylistManager.readStatus(this);
    }

    protected boolean isManagerExpanding() {
        return Audio358439_PlaylistManager.isExpanding(this);
    }

    protected boolean isManagerLoadingOrExpanding() {
        return Audio358439_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isManagerSavingOrExpanding() {
        return Audio358439_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Used only by the download-then-play menu action, which wraps the intent in a PendingIntent
     * so the playlist can be reloaded through the manager after the download.
     */
    protected Intent createManagerLoadIntent() {
        return Audio358439_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    AudioItem pendingItem;	//should be non-null if and only if dialog is showing
    /**
     * True while the track info dialog should be shown. It is saved across recreation, set by
     * showTrackInfoFor, and cleared by the dialog's OK button or by cancelling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the view was missing. The playback
     * code compares it with the no_track string to decide whether an older message may be
     * replaced.
     */
    private String statusText;

    /**
     * The running metadata lookup. It is kept so that cancelling the progress dialog, or
     * onDestroy, can cancel it. It is null when no lookup runs and is cleared by showTrackInfoFor.
     */
    TrackInfoLookupTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back with bitrate 0. isDifferentFromLastBad
     * uses it to skip refetching that stream. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * refreshPending, when set, asks refreshList or the service connection to start track 0.
     * progressWhenReady holds a busy-indicator request made before the menu existed.
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable marks a playlist
     * that the manager builds from resource tracks.
     */
    private boolean refreshPending, progressWhenReady, needRefreshAction, playlistExpandable;
    /**
     * The screen's playlist. The manager's loaded or expanded copy can replace it, and so can the
     * service's own instance when onServiceConnected finds a matching playlist, so the object it
     * points to can change on any broadcast.
     */
    private Playlist playlist;

    private AudioCacheEvents cacheEvents;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private View trackInfoView;
    private ImageButton playButton, pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    //Puts a "busy" indicator on the refresh button
    private void showRefreshProgress() {
        // If the menu has not been created yet, the request is kept in progressWhenReady;
        // onCreateOptionsMenu replays it once the refresh item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also clears any request kept in progressWhenReady, so a later menu creation does not bring
     * back a busy indicator that has already finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private SharedPreferences getPrefs() {
        // The file name is a fixed string, not one built from the class, so a screen built on this
        // one reads and writes the same shuffle and repeat settings.
        return getSharedPreferences("net.mivorio.dev710560.app826776.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pfs = getPrefs();
        if (pfs != null) {
            // If the key is absent, the stored name defaults to OFF. valueOf throws if the stored
            // text names no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(pfs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pfs = getPrefs();
        if (pfs != null) {
            // Same pattern as repeat: a missing PLAYLIST_MODE key reads as SEQUENTIAL, and text
            // that names no ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(pfs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the screen playlist, redraws the icon, then stores it
     * with commit, which writes synchronously. msg is shown as a toast only if it is non-empty:
     * menu choices pass null, while the repeat button passes a description.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        this.updateRepeatIcon(mode);

        SharedPreferences pfs = getPrefs();
        if (pfs != null) {
            SharedPreferences.Editor editor = pfs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The screen playlist is reshuffled when shuffle turns on. The service's playlist is then
     * shuffled only when the screen has no playlist or hasSameOrder reports a different order, so
     * one instance shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) pl = audioService.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changed = true;
                if (playlist != null) changed = !pl.hasSameOrder(playlist);
                if (changed) pl.shuffle();
            }
        }
        this.updateShuffleIcon(mode);

        SharedPreferences pfs = getPrefs();
        if (pfs != null) {
            SharedPreferences.Editor editor = pfs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reuses one Toast, creating it on first use, so rapid button taps update the same toast
     * instead of making a new one each time. A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Created lazily by showToast and kept for the activity's lifetime.
     */
    private Toast toast = null;

    /**
     * Starting values, used until applyThemeColors in onCreate replaces the accent with one taken
     * from the toolbar theme. The tint is then derived from the accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * On connect, the UI is redrawn and blinking resumes if the service is paused on this
     * playlist, then the two playlists are reconciled. If the service holds a non-empty playlist
     * with the same identity, the screen adopts the service's instance; if the service's playlist
     * is null or empty, the screen's playlist is given to it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //The service is held by a weak reference and may already be gone
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Adopting the service's instance means the screen and the service work on one
                    // object, and the adapter then shows the service's current index and order.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pla != null) pla.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra. It is used once here
                // and reset to -1, so refreshList will not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are drawn from the stored preferences, not from the service's playlist,
            // after any playlist adoption above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to audio_cache.dat, loads this screen's own cache
     * file, and starts a CacheSyncTask that reconciles cache records with the playlist. The
     * binder's weak reference is read without a null check here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache(getCacheFileName());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only cacheEvents is dropped. audioCacheService keeps its last value.
            cacheEvents = null;
        }
    };

    /**
     * bindRequested marks a bindService call that has been made but may not have connected yet. It
     * keeps onStart from binding twice and lets onStop unbind even before onServiceConnected.
     * cacheBound stores bindService's own return value.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate the row menu entries and their handlers. The ringtone, notification and
     * alarm entries are added only when their flag is true, and share starts enabled.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false,
        alarmAllowed = false, shareAllowed = true, shareMenuVisible = true;

    /**
     * Action and extra names used to reach the cache service by startService when it is not bound;
     * when it is bound, the handlers call its methods directly.
     */
    private static final String ACTION_DOWNLOAD = "net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.mivorio.dev710560.app826776.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev710560.app826776.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev710560.app826776.extra.AUTOPLAY";
    private static final String EXTRA_TITLE = "net.mivorio.dev710560.app826776.extra.TITLE";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev710560.app826776.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev710560.app826776.extra.PLAYER_TYPE";

    /**
     * Each run flips the elapsed-time view between visible and invisible. startBlink starts the
     * blinker when playback is paused and stopBlink ends it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * After stopping, the view is forced visible, because the toggle may have ended in the
     * invisible state. Nothing happens while the view has not been found yet.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * An AsyncTask whose doInBackground runs off the main thread and reconciles the cache
     * service's records with the playlist items. It returns whether any record changed, so
     * onPostExecute can redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358439 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist thePlaylist = activity.playlist;
            boolean modified = false;
            if (thePlaylist != null && activity.audioCacheService != null) {
                // Two settings drive the result. isSaveLocalFilesEnabled decides whether cached
                // files found on disk still count, and isAutoCacheEnabled decides whether QUEUED
                // items get enqueued for download.
                final boolean useMediaStoreCache = CacheSettings.isSaveLocalFilesEnabled();
                final boolean keepDownloadedItems = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // playingItem is the service's current item only when the service plays this
                    // playlist; otherwise AudioItem.empty() is what each row is compared against.
                    final boolean playingOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nn = activity.playlist.size();
                    for (int ii = 0; ii < nn; ++ii) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) continue;
                        final String uri = item.uri;
                        boolean itemEquals = item.isSameAs(playingItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) { //Using MediaStore cache
                                //If file no longer exists, remove it from the cache
                                if (!(useMediaStoreCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The condition needs both the setting and the file, so a
                                    // downloaded record is also dropped whenever saving local
                                    // files is off.
                                    activity.audioCacheService.setInCache(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //Using single file cache
                                if (useMediaStoreCache && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setInCache(uri, true);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-caching on, QUEUED items that are cacheable and not live
                            // streams are passed to the download queue. Otherwise, a record still
                            // marked PLAYING or STREAMING whose item is not the service's current
                            // item of this playlist is set to STOPPED.
                            if (keepDownloadedItems && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingOurs || !itemEquals)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The service's current item of this playlist gets a state that mirrors
                        // playback: STREAMING or PLAYING while playing, PAUSED when paused. Any
                        // other playback state skips the row through continue, leaving its record
                        // as it was.
                        if (playingOurs && itemEquals) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemState(uri, state);
                            modified = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; playback states are
                    // never written.
                    int nn = activity.playlist.size();
                    for (int ii = 0; ii < nn; ++ii) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) continue;
                        final String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) { //Using MediaStore cache
                                if (!(useMediaStoreCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //Using single file cache
                                if (useMediaStoreCache && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setInCache(uri, true);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // list exists. onStop cancels the task, so a result that arrives after stopping is
            // dropped.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Each call starts a new task and keeps a reference only to the newest, which is the one
     * onStop cancels. It runs on connect and again whenever the cache receiver fires.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the method returns
     * true. From M onward, the user's grant is checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Refreshes the seek bar and the elapsed time each second. It reposts itself only while the
     * service is playing, so a pause or stop ends the loop, and refreshPlaybackUi starts it again.
     * A position of -1 is written to the bar unchanged but shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. canWriteSettings is checked again and
        // resultCode is ignored. If the grant is now present, the stored request goes on to the
        // storage step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog ids for the managed showDialog and removeDialog calls: the info dialog and the
     * progress dialog shown while its data loads.
     */
    private static final int ALERT_TRACK_INFO = 2;
    private static final int ALERT_GETTING_TRACK_INFO = 3;

    /**
     * Request code passed to startActivityForResult for the write-settings screen and checked in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes. They also pick the sound type, by switch, in
     * requestStoragePermissionAndSave and onRequestPermissionsResult; for example REQ_PERM_ALARM 3
     * maps to SOUND_TYPE_ALARM 4.
     */
    private static final int REQ_PERM_RINGTONE = 1;
    private static final int REQ_PERM_NOTIFICATION = 2;
    private static final int REQ_PERM_ALARM = 3;

    /**
     * Content of the info dialog. showTrackInfoFor sets these fields and onPrepareDialog reads
     * them; onSaveInstanceState and onCreate carry them across recreation, with the scroll offset
     * taken from the dialog's ScrollView.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * -1 means no request is pending. Both request methods set these values, and each outcome
     * (grant, denial, cancel, or completion) clears them.
     */
    private int pendingRequestCode = -1, pendingPosition = -1;

    /**
     * Second step of setting a sound. It records the request so that the permission callback can
     * finish it. position is the playlist row, passed on to setAsSound. A rationale dialog comes
     * first when Android says one is due. If permission is
     * already held, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermissionAndSave(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        boolean granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons. Only OK asks the system for
                                // the permission, and it passes the stored code so the callback
                                // knows which sound type to set.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio358439.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQ_PERM_RINGTONE:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case REQ_PERM_NOTIFICATION:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case REQ_PERM_ALARM:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps back to its sound type. The row comes from pendingPosition because
        // the callback carries none. An empty grantResults array counts as denied.
        switch (requestCode) {
            case REQ_PERM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, SOUND_TYPE_RINGTONE);
                }
                break;

            case REQ_PERM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case REQ_PERM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every code, including those passed on to super, so a stale row cannot be
        // reused by a later callback.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file. maxAge is in milliseconds:
     * onCreate passes 24 hours, or 0 when a track info dialog was showing or loading. The result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD",
                null, this, getPlaylistManagerClass());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The playlist is put in the manager's static slot rather than in the intent. That slot is set
     * before the service starts, and a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE",
                null, this, getPlaylistManagerClass());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Passed to AppConfig.getAppTitle for the share text used when there is nothing more specific
     * to share.
     */
    int defaultTitleResId = -1;
    /**
     * Builds the listening_to text: the title, then the non-empty artist, album and year in
     * parentheses with commas, then a space and the URL for remote items. For example, title
     * "Intro", artist "Band", album "Live" on a local item gives "Intro (Band, Live)". With no
     * title only the URL is used and the other fields are skipped. A null item, or one with
     * neither, gives an empty string.
     */
    private String buildListeningToText(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0)
                    msg = item.uri;
            } else {
                msg = item.title;
                boolean none = true;
                if (item.artist != null && item.artist.length() > 0) none = false;
                if (item.album != null && item.album.length() > 0) none = false;
                if (item.year != null && item.year.length() > 0) none = false;
                if (!none) {
                    msg += " (";
                    boolean more = false;
                    if (item.artist != null && item.artist.length() > 0) {
                        msg += item.artist;
                        more = true;
                    }
                    if (item.album != null && item.album.length() > 0) {
                        if (more)
                            msg += ", " + item.album;
                        else
                            msg += item.album;
                        more = true;
                    }
                    if (item.year != null && item.year.length() > 0) {
                        if (more)
                            msg += ", " + item.year;
                        else
                            msg += item.year;
                    }
                    msg += ")";
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) msg += " ";
                    msg += item.uri;
                }
            }
        }
        // Wraps the text in listening_to only when something was collected, so callers test for an
        // empty result and then fall back to the app title.
        return msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
    }

    /**
     * The same listener is set for both OK and Cancel, so it must switch on which button was
     * pressed; the cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Called from the lookup callbacks. It clears the task and pending item at once, then posts
     * the UI work to the main handler, which removes the progress dialog and shows the info
     * dialog.
     */
    void showTrackInfoFor(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ALERT_GETTING_TRACK_INFO);
                    //Build new subtitle and Shoutcast info
                    if (result == null || result == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        if (result.getCurrentSong().length() > 0)
                            trackInfoTitle = item.title + br + br + result.getCurrentSong();
                        else
                            trackInfoTitle = item.title;
                        // A nonzero online value picks the online label. The server lines are
                        // joined with the platform line separator, the same separator that puts
                        // the current song under the title after a blank line.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the dialog scrolled to the top, unlike a restore, which
                    // keeps the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ALERT_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the last message survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog state, the item of any running lookup, the menu flags and the status
        // text under the same keys onCreate reads back. The scroll offset is saved only while the
        // info dialog is shown and its view exists.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view;
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                //Save the scroll position for rotations etc.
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

    /**
     * Gives "audio_event", since the lower-cased "Audio" is joined with "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds the audio service once per start and the cache service if it is not bound. It
        // registers four local receivers, each only if not already registered, then redraws the
        // playback UI. onStop undoes each of these and nulls the receivers, so the next onStart
        // registers them again.
        super.onStart();
        IntentFilter filter;
        Intent serviceIntent;

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while an earlier one has not connected yet; playTrack
        // also sets it when it binds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            serviceIntent = new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826776.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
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

        // Downloads and deletions change what the rows show, so the cache records are synced again.
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache sync, unbinds the services and unregisters the receivers.
        super.onStop();
        if (playlistExpandable) {
            if (!isManagerSavingOrExpanding())
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a connection that arrived or is still pending. bindRequested is cleared so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        trackTitleView = null;
        seekBar = null;
        // The cached seekBar and title views are dropped so they are looked up fresh. Hiding the
        // progress also clears any request waiting for the menu.
        hideRefreshProgress();
    }

    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * A null URL gives false, and so does a URL equal to lastBadHtml. Example: after stream u
     * returned bitrate 0, lastBadHtml is u, so reopening u's info shows the empty result without
     * fetching.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = false;
        if (url != null) {
            //don't bother reloading the same as last time
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A missing TelephonyManager counts as supported. Otherwise PHONE_TYPE_NONE means unsupported,
     * which hides the ringtone entry in the row menu and makes setAsSound refuse ringtones.
     */
    private boolean isPhoneSupported() {
        boolean supported = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            supported = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return supported;
    }

    /**
     * Pause is shown only when playing is true and the service holds this screen's playlist; in
     * every other case play is shown instead. When both buttons are found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingOurPlaylist = false;
        if (playing && isPlaylistPlaying())
            playingOurPlaylist = true;
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playingOurPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingOurPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and uses the accent color. SEQUENTIAL
     * and any other mode set the shuffle drawable and use the tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator;
        int color;
        shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent color, while OFF and any other mode use the tint.
     * The filter set after the switch replaces any filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator;
        int color;
        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On the first call this creates the adapter; later calls give the existing adapter the
     * current playlist. Either way it then scrolls to the row that savePosition stored.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio358439));
        } else {
            PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }
        //Scroll to last scroll position
        SharedPreferences pfs = getPreferences(Context.MODE_PRIVATE);
        if (pfs != null) {
            int itemPosition = pfs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemPosition);
        }
        //Auto-play anything pending
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, so a session on this list is not restarted. autoPlayTrack is cleared
                // even when nothing plays.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else
                return;
            // Reached only through the autoplay or refresh branch; with neither pending the method
            // returned early and refreshPending stays as it was.
            refreshPending = false;
        }
    }

    /**
     * True whenever the service's playlist matches this screen's through isSamePlaylist, whatever
     * the playback state; false if either side is missing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) return false;
        Playlist playlistOfService = audioService.getPlaylist();
        return playlist.isSamePlaylist(playlistOfService);
    }

    /**
     * Sets the index, then, if the adapter has an item at that row and the service exists, hands
     * it the playlist and sends the play action with the index. If the service is not bound yet,
     * the same intent is used to bind and the method returns; onServiceConnected then redraws the
     * UI.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        if ((pla != null ? pla.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(serviceIntent);
            // The title view is dropped so refreshPlaybackUi finds it again and refreshes the
            // title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    //Hands the newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            // If the service plays some other playlist, one neither equivalent to the screen's nor
            // the same identity as list, the method returns and the service is left alone.
            // Otherwise list's current index follows the service's current item: its own index if
            // it still points at that track, else indexOf, else a match by URI.
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureLoaded();
                if (!playing.isEquivalentTo(playlist)) {
                    if (!playing.isSamePlaylist(list)) {
                        return;
                    }
                    int index = playing.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves list's current index as it was.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto list before list replaces the
                // service's playlist, so the adapter can show the same state.
                list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and sync it to the service. NOT_LOADED falls back to expanding from the
     * resource arrays, and that result arrives later as EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // changeService is decided before playlist is replaced. The service gets the new
                // list only when it exists and held either no playlist or one matching the old
                // screen playlist.
                boolean changeService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    changeService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = getManagerPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once. The expanded branch skips this step,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean changeService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    changeService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = getManagerPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion started the busy indicator, so it is cleared whether or not a playlist
                // came back.
                hideRefreshProgress();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by clearing the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another list does not change these controls.
            if (!isPlaylistPlaying()) return;
            if ("net.mivorio.dev710560.app826776.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a missing or unknown STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:	//stopped or idling
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real message is blanked on stop, but a no_track label already shown is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so the per-row playing markers follow
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev710560.app826776.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev710560.app826776.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev710560.app826776.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the current label is unset or is no_track.
                if (value == null || value.length() == 0)
                    value = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        value = "";
                }
                setTrackTitle(value);
            } else if ("net.mivorio.dev710560.app826776.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("net.mivorio.dev710560.app826776.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is and -1 comes back, together with
     * the playlist's playback state name and current index, in this activity's preferences;
     * refreshList scrolls back to that row.
     */
    private void savePosition() {
        //Save file-scrolled state
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1) itemPosition = 0;

            SharedPreferences localPrefs;
            SharedPreferences.Editor editor;
            localPrefs = getPreferences(Context.MODE_PRIVATE);
            editor = null;
            if (localPrefs != null) editor = localPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finds the seek bar again each call, and does nothing if it is absent. When the service plays
     * this list, it sets up the bar from duration and position once prepared; otherwise it
     * disables the bar and resets the times and title.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when its view was dropped, or the
                    // label is unset or no_track, so an error message set earlier stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar s, int val, boolean fromUser) {
                        // Only user drags seek and update the time. The updater's setProgress
                        // calls report fromUser false, so they do not seek back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) audioService.seekTo(val);
                            setCurrentTimeText(TimeFormatter.format(val));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts a playlist built from an expander holding only the screen's identity, folder and modes
     * into the manager's slot, then sends the four resource array ids and the file name so the
     * manager fills the playlist and saves it. Results arrive as EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null,
                getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(),
                getString(getTitleResId()));
        expander.audioFolder = getAudioFolder();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // getClass() gives the runtime class, so a screen built on this one gets its own playlist
        // id and expander name.
        expander.playlistId = getClass().getName();
        setManagerPlaylist(expander.toPlaylist());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID",
                getTrackFilesResId());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID",
                getTrackTitlesResId());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                getTrackDescriptionsResId());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                getTrackTypesResId());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        serviceIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Row to start once the playlist and service are ready, or -1 for none; onCreate reads it from
     * the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and listeners, restores saved dialog and menu state, then obtains the
        // playlist. The manager load or expansion is answered later by a broadcast, while a
        // playlist built directly is shown at once through refreshList.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has; onToolbarSwatchReady looks it up
            // as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A shown info dialog also counts as a lookup in progress, which makes the load below
            // use a max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // Skipped while the manager is already loading or expanding; the receiver then waits for
        // that job's broadcast instead of starting another.
        if (!isManagerLoadingOrExpanding()) {
            playlistExpandable = Playlist.hasResourceTracks(this,
                    getTrackTypesResId(), getTrackFilesResId());
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog gives 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // a restore with the info dialog up gives 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24L /* hours */ * 60 * 60 * 1000 : 0L);
            }
            else {
                // With no expandable tracks, the playlist is built synchronously from the four
                // resource arrays, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(),
                        getString(getTitleResId()));
                expander.audioFolder = getAudioFolder();
                Playlist.PlaylistExpander tracks = expander.addTracks(getResources().getStringArray(getTrackFilesResId()),
                        getResources().getStringArray(getTrackTitlesResId()),
                        getResources().getStringArray(getTrackDescriptionsResId()),
                        getResources().getStringArray(getTrackTypesResId()));
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.toPlaylist();
                refreshList();
            }
        }
        else {
            // On a restore the saved flags are kept; on a fresh start they are computed again. A
            // running expansion shows the busy indicator either way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        getTrackTypesResId(), getTrackFilesResId());
                needRefreshAction = playlistExpandable;
            }
            if (isManagerExpanding())
                showRefreshProgress();
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept as an always-shown action with its icon when shareMenuVisible is true, and
        // removed otherwise. The refresh item exists only when needRefreshAction is set, and a
        // busy state requested earlier is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked. Any
        // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK
        // or ALL_TRACKS checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode s = getShuffleMode();
                menuItem = submenu.findItem(s == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode p = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (p) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to super. The shuffle choices leave handled false, so super also sees
        // them, and the repeat choices take effect only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll row is saved first, so refreshList can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                //Share the current track, whether playing or not
                String shareMessage = "";
                // Share prefers the service's now-playing text once it is prepared, adding the URI
                // for remote items; next the screen's current item; last the app title. Example:
                // now playing "Song" from remote URI u gives the listening_to text for "Song", a
                // space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, title);
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem aiCurrent = playlist.getCurrentItem();
                    shareMessage = buildListeningToText(aiCurrent);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppConfig.getAppTitle(this, defaultTitleResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(share);
                handled = true;
                break;

            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and refilled by onPrepareDialog each time they
        // show. The info view is kept in trackInfoView for that refill and for saving the scroll.
        switch (id) {
            case ALERT_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case ALERT_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so it is rebuilt next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ALERT_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // In the info dialog, each optional section (artist, album, year, server, description)
        // shows its heading, divider and text only when its string is non-empty. The progress
        // dialog starts the lookup that fits the pending item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ALERT_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Post the scroll to allow the dialog change to be handled before scrolling
                            final ScrollView scroller = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            // The saved scroll is restored only when a description is present,
                            // since this is the only place it is applied.
                            if (scroller != null) scroller.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                break;

            case ALERT_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch server metadata unless this URI last returned bitrate 0;
                    // in that case the empty result is shown without a network call.
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            // A failed fetch reports onError, then onResult(null).
                            MetadataFetchTask.Listener cb = new MetadataFetchTask.Listener() {

                                @Override
                                public void onError(String text, int code) {
                                }

                                @Override
                                public void onResult(TrackMetadata result) {
                                    if (result != null) {
                                        // Bitrate 0 marks the URI so the next request skips
                                        // fetching it, and any other bitrate clears the mark. A
                                        // null result leaves the mark unchanged.
                                        if (result.bitrate == 0)
                                            lastBadHtml = item.uri;
                                        else
                                            lastBadHtml = null;
                                    }
                                    showTrackInfoFor(item, result);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(cb);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoFor(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    // The file's tags fill the dialog; a lookup that could not read the file ends in
                    // the unable_to_get_track_info toast.
                    TrackInfoCallback cb = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                new TrackInfoLoadCallback(Audio358439.this, item).onTrackInfo(info);
                                return;
                            }
                            trackInfoTask = null;
                            pendingItem = null;
                            new TrackInfoErrorRunnable(Audio358439.this).run();
                        }
                    };
                    // The asset path gets the playlist's folder as a prefix, or this screen's
                    // folder without a playlist. For example folder F and uri a.mp3 give F/a.mp3,
                    // which is opened as a descriptor for the task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String srcFolderPath = playlist != null ? playlist.audioFolder : getAudioFolder();
                            if (srcFolderPath != null && !"".equals(srcFolderPath))
                                assetPath = srcFolderPath + "/" + assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing only the item title and its description.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ALERT_GETTING_TRACK_INFO);
                                        showTrackInfoFor(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamMetadataTask httpTask = new StreamMetadataTask(cb);
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on the next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ALERT_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows a toast. On success the item, folder and type go
     * to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) item = playlist.getItem(position);
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneSupported() && type == SOUND_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_ITEM", item);
                    msgIntent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    msgIntent.putExtra("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(msgIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch takes any action.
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

    @Override
    public void onClick(View v) {
        // Views without a listener here never reach this method; the stop case is reached only if
        // a view with the stop id is wired elsewhere.
        if (v == null) return;
        int id = v.getId();
        switch (id) {
            case R.id.play:
                // Play hands the screen's playlist to the service and starts at its current index,
                // or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the screen's own index moves and the rows redraw, with nothing
                // played.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {	// Move the playing position manually without a player
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter pla = recyclerView.getAdapter();
                        if (pla != null) {
                            pla.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {	// Advance the playing position manually without a player
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter pla = recyclerView.getAdapter();
                        if (pla != null) {
                            pla.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mod = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                switch (mod) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClicked(int position) {
        // Negative rows are ignored; any other row is played through playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int rowIndex) {
        // Each entry uses its group id for the action and the row index as its item id, which
        // onContextItemSelected reads back as the position. A null item gets a generic header and
        // no info entry.
        if (playlist == null || !playlist.isValidIndex(rowIndex)) return;
        AudioItem item = playlist.getItem(rowIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneSupported())
            menu.add(CONTEXT_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(CONTEXT_NOTIFICATION_SOUND, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(CONTEXT_ALARM_SOUND, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(CONTEXT_SHARE_TRACK, rowIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Item id that sends the selection straight to super.
     */
    private static final int MENU_NONE = -1;
    /**
     * Group ids for the row menu. 6 and 1 to 4 are added by populateContextMenu.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index. Groups 11 to 19 handle download, cancel, play, pause,
        // stop, rewind and delete on that row. Only paths that break, 11 after starting a download
        // and 14 or 15, reach the calls after the switch.
        int id = item.getItemId();
        if (id == MENU_NONE)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(ALERT_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_RINGTONE:
                // Without the write-settings grant, the user is sent to grant it first, and
                // onActivityResult then continues with the storage step for this row.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSave(REQ_PERM_RINGTONE, id);
                    else
                        requestWriteSettingsAndSave(REQ_PERM_RINGTONE, id);
                }
                return true;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSave(REQ_PERM_NOTIFICATION, id);
                    else
                        requestWriteSettingsAndSave(REQ_PERM_NOTIFICATION, id);
                }
                return true;

            case CONTEXT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSave(REQ_PERM_ALARM, id);
                    else
                        requestWriteSettingsAndSave(REQ_PERM_ALARM, id);
                }
                return true;

            case CONTEXT_SHARE_TRACK:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            String listeningToMessage = buildListeningToText(ai);
                            if (listeningToMessage.length() == 0) {
                                listeningToMessage = getString(R.string.listening_to,
                                        AppConfig.getAppTitle(this, defaultTitleResId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) startActivity(share);
                }
                return true;

            // Builds a PLAY intent for this row and wraps it as an immutable PendingIntent that
            // the cache service can fire after the download. It carries the playlist id, the
            // manager prefix, the title, and a second PendingIntent that reloads the playlist
            // through the manager.
            case 11:	//download, then play
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        final int requestCode = IdGenerator.nextId();
                        Playlist thePlaylist = playlist;
                        String trackTitle = selected.title;
                        Intent intent = new Intent("net.mivorio.dev710560.app826776.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, id);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (thePlaylist != null) intent.putExtra(
                                "net.mivorio.dev710560.app826776.extra.PLAYLIST_ID", thePlaylist.playlistId);
                        intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_MANAGER_PREFIX",
                                getPlaylistManagerPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) intent.putExtra(
                                EXTRA_TITLE, trackTitle);
                        Intent playlistIntent = createManagerLoadIntent();
                        intent.putExtra("net.mivorio.dev710560.app826776.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Each PendingIntent gets a fresh IdGenerator request code, so it does not
                        // replace an earlier one with the same intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as an ACTION_DOWNLOAD intent carrying the autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;

            // Queues the download without playback: a direct call when the cache service is bound,
            // otherwise an ACTION_DOWNLOAD intent with autoplay false.
            case 12:	//download only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selected.uri);
                        } else {
                            Intent serviceIntent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the item is left alone and true
            // is still returned.
            case 13:	//cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(id);
                break;

            // Pause (16) and stop (17) act only when the row is the current index of the playlist
            // the service holds; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            // The current playing row seeks to 0 and its stored position is reset. Any other row
            // has only its stored cache position reset, and only when the cache service is bound.
            case 18:	//rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file, directly when the cache service is bound, otherwise by an
            // ACTION_DELETE intent.
            case 19:	//delete from cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selected.uri);
                        } else {
                            Intent serviceIntent = new Intent(ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this package.
     * The result returns through onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSave(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826776"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * -1 takes the accent from the toolbar theme's primary text color; any other value is used as
     * given. The tint is the theme's secondary text color derived from that accent, or the accent
     * itself when the theme attribute is 0.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = newAccentColor;
            }
        } else
            accentColor = newAccentColor;
        tintColor = accentColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        ImageView iView = findViewById(R.id.play);
        if (iView != null)
            iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iView = findViewById(R.id.pause);
        if (iView != null)
            iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tView = findViewById(R.id.track_title);
        if (tView != null)
            tView.setTextColor(accentColor);
        tView = findViewById(R.id.time_current);
        if (tView != null)
            tView.setTextColor(accentColor);
        iView = findViewById(R.id.prev);
        if (iView != null)
            iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iView = findViewById(R.id.next);
        if (iView != null)
            iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iView = findViewById(R.id.indicator_shuffle);
        if (iView != null)
            iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iView = findViewById(R.id.indicator_repeat);
        if (iView != null)
            iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        tView = findViewById(R.id.time_total);
        if (tView != null)
            tView.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastTextColor) {
        // A color of -1 leaves the controls background unchanged. The contrast text color always
        // goes to applyThemeColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again after the superclass handles the delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and drops the pending item and service reference, so callbacks
        // arriving after this find no lookup state or service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row, playback state and index each time the screen pauses.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Only manager-built playlists act here. EXPANDED starts a new expansion, SAVED reloads
        // with a 24-hour max age (86,400,000 ms), and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
}
