/*
 * Plays a playlist with MediaPlayer, handling start intents on the main thread in onStartCommand.
 * A track starts in startTrack, which replaces the player, sets its source, enters Preparing and
 * calls prepareAsync. onPrepared starts playback, onCompletion moves on or stops, and failures go
 * to fail. Each state change passes through setState, which copies the state into the playlist and
 * broadcasts it. The static instance lets the playlist manager's calls reach the running service.
 */
package com.briverel.khashiah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets by openFd of folder/url, remote tracks by URL. It is
 * driven by start intents (START, PLAY, PAUSE, STOP, PREV, NEXT) and tells its clients what happens
 * through local broadcasts. A PLAY for a playlist it does not hold sends that playlist's load
 * intent and plays once the playlist manager hands the playlist over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.briverel.khashiah.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/** The running service, for the playlist manager's static hand-over. */
	private static AudioService instance;

	/** The track that a pending autoplay plays. */
	public int trackIndex;

	/**
	 * Its current index marks the track being played.
	 */
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * prepared is true only from onPrepared until the player is released. It guards the duration,
	 * position and seek calls, which MediaPlayer does not allow before preparation.
	 */
	private boolean prepared;
	private boolean playRequested;
	/**
	 * autoPlay is true while waiting for a requested playlist to arrive. A loaded hand-over, stop,
	 * or a cancelled load intent clears it.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private PendingIntent pendingLoadIntent;
	private LocalBroadcastManager broadcastManager;

	public static void playlistLoaded(Playlist loaded) {
		handOver(loaded, false);
	}

	public static void playlistExpanded(Playlist expanded) {
		handOver(expanded, true);
	}

	/**
	 * A service waiting for the playlist plays the pending track of a loaded one; for an expanded
	 * one it sends the load intent again, since the expanded copy is saved to the file that intent
	 * reads. A service holding the playlist takes a loaded copy and keeps its current track.
	 */
	private static void handOver(final Playlist handed, final boolean expanded) {
		// The hand-over is posted to the main looper so it never runs at the same time as
		// onStartCommand, which also runs there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if(service == null || handed == null) return;
				// A hand-over for any other playlist falls through to the copy check below.
				if(service.autoPlay && handed.id != null && handed.id.equals(service.pendingPlaylistId)) {
					if(expanded) {
						// autoPlay stays true, so the loaded copy that follows starts playback.
						service.sendLoadIntent();
					} else {
						service.autoPlay = false;
						service.setPlaylist(handed);
						// trackIndex is the PLAY request's TRACK_INDEX and may be -1. startTrack
						// does nothing if the playlist gives no item for it.
						service.startTrack(service.trackIndex);
					}
				} else if(!expanded && handed.matches(service.playlist) && handed != service.playlist) {
					AudioItem current = service.getCurrentItem();
					// The loop does not break, so with duplicate URLs the last match wins. For
					// example, a URL at indexes 2 and 5 selects 5.
					for(int i = 0; i < handed.getSize(); i++) {
						if(AudioItem.isSameTrack(current, handed.getItem(i))) {
							handed.setCurrentIndex(i);
						}
					}
					// The player keeps running untouched. Only the playlist object and its
					// recorded state change.
					handed.playbackState = service.state;
					service.setPlaylist(handed);
				}
			}
		});
	}

	private void sendLoadIntent() {
		try {
			// With no load intent, nothing is sent and autoPlay stays set.
			if(pendingLoadIntent != null) pendingLoadIntent.send();
		} catch(PendingIntent.CanceledException e) {
			autoPlay = false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The field is cleared only if no newer instance has replaced it.
		if(instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing.
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action)) {
			play(intent);
		} else if(ACTION_PAUSE.equals(action)) {
			// Pause works only from Playing. A track still preparing cannot be paused.
			if(state == PlaybackState.Playing) {
				player.pause();
				playRequested = false;
				setState(PlaybackState.Paused);
			}
		} else if(ACTION_STOP.equals(action)) {
			stop();
			stopSelf();
		} else if(ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
			// previousTrack and advance return whether the selection moved. Without a playlist,
			// nothing moves.
			boolean moved = playlist != null && (ACTION_PREV.equals(action) ? playlist.previousTrack()
					: playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL));
			// Stopped, only the selection moves; the state broadcast has clients show it.
			if(moved && state != PlaybackState.Stopped) {
				startTrack(playlist.getCurrentIndex());
			} else if(moved) {
				setState(state);
			}
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * TRACK_INDEX names the track; without one (or -1) a paused track resumes, or else the current
	 * or first track plays. A paused request for the paused track resumes it.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		// For a missing or different playlist, the request is stored and the load intent is sent.
		// The current player keeps running until handOver starts the new track.
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingLoadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			trackIndex = index;
			autoPlay = true;
			playRequested = true;
			sendLoadIntent();
			return;
		}
		// A request for an empty or missing playlist is dropped.
		if(playlist == null || playlist.getSize() == 0) return;
		// Resuming restarts the paused player without preparing it again.
		if(state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
			player.start();
			playRequested = true;
			setState(PlaybackState.Playing);
			return;
		}
		if(index < 0) {
			index = playlist.getCurrentIndex();
			if(index < 0) {
				// With no current track, a manual advance picks the starting one.
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				index = playlist.getCurrentIndex();
			}
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if(item == null) return;
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playRequested = true;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED is sent before the source is set, so it is sent even when the track then
		// fails.
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		try {
			if(item.isLocalAsset()) {
				String folder = playlist.folder;
				// For example, folder "music" and url "a.mp3" give "music/a.mp3". An empty folder
				// uses the url as it is.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
			// prepareAsync returns at once, and onPrepared or onError follows later.
			player.prepareAsync();
		} catch(IOException | RuntimeException e) {
			fail();
		}
	}

	private void fail() {
		String title = getTitle();
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
	}

	private void stop() {
		releasePlayer();
		playRequested = false;
		// Clearing autoPlay keeps a pending hand-over from starting playback after a stop.
		autoPlay = false;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
		// The prepared flag is reset even when there was no player.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if(playlist != null) {
			playlist.playbackState = newState;
		}
		// PLAYER_TYPE is always 0 here.
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		// Each broadcast gets CATEGORY_DEFAULT so that receivers filtering on it match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance refuses, for example at the end of the list, playback stops.
		if(playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.COMPLETED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean hasTrack() {
		return player != null;
	}

	/** -1 until the player has started. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** -1 until the player has started. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getTitle() {
		AudioItem item = getCurrentItem();
		if(item == null) return "";
		// An empty or null title falls back to the URL.
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// A remote track counts as streaming only while it is Playing, not while it is Preparing
		// or Paused.
		return isPlaying() && item != null && item.isRemote();
	}

	public boolean isPlayRequested() {
		return playRequested;
	}

	public void seekTo(int position) {
		// A seek before preparation is ignored, and no POSITION_CHANGED is sent.
		if(prepared) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
					.putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			// Without a playlist, the repeat mode is dropped.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getPlayAction() {
		// These getters let clients build control intents without copying the action strings.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
