package net.mivorio.dev710560.app826776;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets (in the playlist's audio
 * folder), files in the audio cache, and remote files or live streams by URL. Screens bind to it
 * and start it with its actions; it tells them what it does with local broadcasts, and shows a
 * foreground notification while it plays.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	public enum FocusState
	{
		Focused, NoFocus
	}

	/** The media player, with the operations its source allows. */
	static class PlayerControl extends MediaPlayer
	{
		enum Operation
		{
			SEEK_TO
		}

		/** A live stream has no duration, so it can't seek. */
		boolean supports(Operation operation)
		{
			return getDuration() > 0;
		}
	}

	/** Requests and abandons audio focus, and pauses or resumes playback as the focus changes. */
	final class FocusListener implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType)
		{
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.Focused;
				if (resumeRequested && playbackState == PlaybackState.Paused)
					startPlayer();
				resumeRequested = false;
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				pause(true);
			}
			else if (playbackState == PlaybackState.Playing)
			{
				// A passing loss: play on when the focus comes back.
				pause(false);
				resumeRequested = true;
			}
		}
	}

	private static final String PREFIX = "net.mivorio.dev710560.app826776.";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** Times a track that fails while playing is opened again before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** The running service, which the playlist managers hand loaded playlists to. */
	private static AudioService instance;

	PlaybackState playbackState = PlaybackState.Stopped;
	PlayerControl player;
	FocusState focusState = FocusState.NoFocus;
	FocusListener focusListener;
	/** Failures of the current track so far; screens reset it when they hand over a playlist. */
	public int retryCount;
	private boolean resumeRequested;
	private AudioFocusRequest focusRequest;
	private Playlist playlist;
	private boolean streaming;
	private int playerType;
	private String notificationText = "";
	private boolean foreground;
	/** A playlist asked for by PLAY, being loaded by its manager, and the track to play then. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/** The track the player was last opened on, and its index. */
	private AudioItem openItem;
	private int openIndex = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playbackState == PlaybackState.Playing)
			{
				broadcastPosition();
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** Called by the playlist managers, on their worker thread, with a playlist they loaded. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (instance != null)
				instance.adoptPendingPlaylist(playlist);
		});
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	private void adoptPendingPlaylist(Playlist loaded)
	{
		if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId))
		{
			pendingPlaylistId = null;
			setPlaylist(loaded);
			if (loaded.isValidIndex(pendingTrackIndex))
				playTrack(pendingTrackIndex);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		focusListener = new FocusListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		stop();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action != null)
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (getPlayAction().equals(action))
			startPlayback(intent);
		else if (getPauseAction().equals(action))
			pause(true);
		else if (getStopAction().equals(action))
			stop();
		else if (getNextAction().equals(action))
			skip();
		else if (getPreviousAction().equals(action))
			rewind();
		// START only keeps the service running for the screens that bind to it.
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}

	/** The AudioAttributes usage. */
	int getAudioUsage()
	{
		return AudioAttributes.USAGE_MEDIA;
	}

	/** The AudioAttributes content type. */
	int getAudioContentType()
	{
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
	}

	void requestAudioFocus()
	{
		if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.requestFocus(getAudioFocusRequest())
				: focusListener.requestFocus(AudioManager.STREAM_MUSIC)))
			focusState = FocusState.Focused;
	}

	AudioFocusRequest getAudioFocusRequest()
	{
		if (focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		return focusRequest;
	}

	void abandonAudioFocus()
	{
		if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(getAudioFocusRequest())
				: focusListener.abandonFocus()))
			focusState = FocusState.NoFocus;
	}

	protected void onSourceChanged(String sourcePath)
	{
	}

	protected void onMediaInfo(String infoType, long infoValue)
	{
	}

	protected void onPlaybackStart()
	{
	}

	protected void onPlaybackStop()
	{
	}

	protected void onPlaybackPause()
	{
	}

	protected void onPlaybackComplete()
	{
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if (item == null)
			return "";
		return TextUtils.isEmpty(item.title) ? item.uri : item.title;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is open and ready: playing or paused. */
	public boolean isPrepared()
	{
		return isPlaying() || isPaused();
	}

	/** The track plays from a URL, not from the app's assets or the cache. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** In milliseconds; -1 when no track is ready or it has no end. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when no track is ready. */
	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared() && player.supports(PlayerControl.Operation.SEEK_TO))
		{
			player.seekTo(position);
			broadcastPosition();
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether playback resumes by itself when the audio focus comes back after a passing loss. */
	public void setResumeRequested(boolean resumeRequested)
	{
		this.resumeRequested = resumeRequested;
	}

	/**
	 * PLAY: the TRACK_INDEX track (the current one by default) of the playlist PLAYLIST_ID (the
	 * current one by default). Another playlist is loaded first by its PLAYLIST_LOAD_INTENT. The
	 * paused current track resumes; the playing one goes on.
	 */
	void startPlayback(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
		{
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			setNotificationText(intent.getStringExtra(EXTRA_TITLE));
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
				broadcastError(e.toString());
			}
			return;
		}
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// The screens select the track in the shared playlist before they send PLAY, so the open
		// track, not the playlist's current index, tells a resume from a new track.
		boolean isOpen = index == openIndex && AudioItem.isSameTrack(playlist.getItem(index), openItem);
		if (isOpen && isPaused())
			startPlayer();
		else if (!isOpen || isStopped())
			playTrack(index);
	}

	/** URL: plays the intent's data URL, titled by its TITLE extra, as a playlist of its own. */
	void playUrl(Intent intent)
	{
		AudioItem item = new AudioItem();
		item.uri = intent.getDataString();
		item.title = intent.getStringExtra(EXTRA_TITLE);
		setPlaylist(new Playlist(null, null, Collections.singletonList(item)));
		playTrack(0);
	}

	void pauseIfPlaying()
	{
		if (isPlaying())
			pause(true);
	}

	void playIfPaused(Intent intent)
	{
		if (isPaused())
			startPlayer();
	}

	/** Opens the track at the index and prepares it; onPrepared starts it. */
	void playTrack(int index)
	{
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		openIndex = index;
		openItem = item;
		player = new PlayerControl();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			streaming = false;
			if (cache != null && cache.isInCache(item.uri))
			{
				player.setDataSource(cache.getFilePath(item.uri));
			}
			else if (item.isAsset())
			{
				String path = TextUtils.isEmpty(playlist.audioFolder) ? item.uri : playlist.audioFolder + "/" + item.uri;
				try (AssetFileDescriptor file = getAssets().openFd(path))
				{
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				}
			}
			else
			{
				player.setDataSource(item.uri);
				streaming = true;
			}
		}
		catch (IOException | RuntimeException e)
		{
			broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
			stop();
			return;
		}
		onSourceChanged(item.uri);
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		onMediaInfo("duration", mediaPlayer.getDuration());
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getNowPlayingText());
		startPlayer();
	}

	/** Starts or resumes the prepared player, in the foreground. */
	void startPlayer()
	{
		requestAudioFocus();
		player.start();
		retryCount = 0;
		setPlaybackState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
		foreground = true;
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	void pause(boolean abandonFocus)
	{
		if (isPlaying())
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			stopForeground(false);
			foreground = false;
		}
		if (abandonFocus)
			abandonAudioFocus();
	}

	void stop()
	{
		releasePlayer();
		resumeRequested = false;
		if (playbackState != PlaybackState.Stopped)
			setPlaybackState(PlaybackState.Stopped);
		abandonAudioFocus();
		stopForeground(true);
		foreground = false;
	}

	/** Moves to the next track, as the playlist's modes say, and plays it. */
	void skip()
	{
		if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL))
			playTrack(playlist.getCurrentIndex());
	}

	/** Moves to the previous track, as the playlist's modes say, and plays it. */
	void rewind()
	{
		if (playlist != null && playlist.movePrevious())
			playTrack(playlist.getCurrentIndex());
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		onPlaybackComplete();
		if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		if (retryCount < MAX_RETRIES && playlist != null)
		{
			retryCount++;
			playTrack(playlist.getCurrentIndex());
		}
		else
		{
			broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
			stop();
		}
		return true;
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if (state == PlaybackState.Playing)
			onPlaybackStart();
		else if (state == PlaybackState.Paused)
			onPlaybackPause();
		else if (state == PlaybackState.Stopped)
			onPlaybackStop();
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** The text of the playing notification. */
	void setNotificationText(String text)
	{
		notificationText = text != null ? text : "";
		if (foreground)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
	}

	private android.app.Notification buildNotification()
	{
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.audio_notification_playing))
				.setContentText(notificationText)
				.setOngoing(true)
				.build();
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void broadcastPosition()
	{
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
				.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
