package com.briverel.khashiah;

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
import android.content.res.Resources;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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

import com.briverel.khashiah.CacheItem.CacheItemState;
import com.briverel.khashiah.Playlist.RepeatMode;
import com.briverel.khashiah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport and mode buttons and as the PlaylistAdapter's
 * item and menu listener, so row taps arrive in onTrackSelected and long presses in
 * populateContextMenu; the overrides further down supply the layout, colours, title, class list
 * and ad decision that AndromoActivity asks for.
 */
public class Audio94301 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
	// Ad state shared by all instances of this activity
	private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
	
	private static boolean autoStartEnabled = true;
	
	/**
	 * Partially transparent white until applyThemeColors replaces it with the given title colour
	 * or a colour derived from the toolbar theme; used for the transport icons, time and title
	 * text, and for the active shuffle and repeat states.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Marks the inactive shuffle and repeat states; applyThemeColors sets it to the primary
	 * colour, or to the toolbar theme colour blended with primary when that theme attribute
	 * resolves.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * -1 until onCreate finds this class's position in the activity_000_classes array; the share
	 * actions pass it to Constants.getAppName for their fallback text.
	 */
	int activityIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * True only after onServiceConnected runs, while bindRequested turns true as soon as
	 * bindService is called; onStart checks both so no second bind is issued while one is pending,
	 * and onStop unbinds only when bindRequested is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Obtained from the LocalBinder's serviceReference and may be null when that reference yields
	 * nothing, which is why every use checks it; onDestroy drops it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Each flag gates both adding its context menu entry in populateContextMenu and acting on that
	 * entry in onContextItemSelected; the ringtone entry additionally needs hasCellular.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Set to false to disable share button on the action bar
	private boolean showShareAction = true;
	
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Read and flipped by the blinker on each tick, so the current time label alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private PlaylistManagerReceiver playlistReceiver;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a service and a
     * playlist consumes it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the first showToast call and reused afterwards, so quick mode changes replace the
     * text of one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Auxiliary receiver for audio cache updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // We don't have a use for this yet.
        }
    }
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Adopts the bound service, redraws the controls, then reconciles the service's playlist
		// with this activity's and runs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast expects the service to hand back a LocalBinder; get() may return null, and
			// the checks below allow for that.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the controls first show whatever the
			// service already plays; when its playlist does not match this one, refreshPlaybackUi
			// shows the idle state instead.
			refreshPlaybackUi();
			if(audioService != null) {
				// A service paused on this playlist makes the current time label blink, as the
				// Paused broadcast would.
				if(isServicePlayingPlaylist()) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinkTimer();
					}
				}
			}
			if(playlist != null) {
				if(audioService != null) {
					Playlist spl = audioService.getPlaylist();
					// A service with no playlist or an empty one gets this activity's playlist
					// with autoplay off, so binding alone never starts sound; playback starts only
					// through the pending auto-play checks below.
					if(spl == null || spl.getSize() == 0) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When the service already holds an equivalent playlist, the activity
						// adopts the service's instance so both share one object, including its
						// current index, and the adapter is pointed at it. A non-matching service
						// playlist is left alone.
						if(playlist.matches(spl)) {
							playlist = spl;
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(spl);
							}
						}
					}
					
					// Check if we need to auto play a different track after binding
					if(autoPlayTrack >= 0) {
						// autoPlayTrack takes precedence over autoPlayFirst; both are cleared so a
						// later refreshPlaylistView does not start playback again.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if(autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			// The saved preferences win over the playlist's own modes, so the icons show the
			// user's last choice even when the service's playlist carries other values.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
			// again and onStop still unbinds.
			serviceBound = false;
		}		
	};

	/**
	 * True when Playlist.hasSavedPlaylist finds a saved file; it decides whether onCreate loads
	 * from that file, whether onRestart re-syncs, and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once the service and the playlist are both present;
	 * onServiceConnected and refreshPlaylistView play it and clear the flag.
	 */
	private boolean autoPlayFirst;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Last text sent to the title view, kept even when the view is missing; it is compared with
	 * the no_track string to decide whether the service title or a stopped state may replace it,
	 * and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Background colour of the controls bar, set by applyColors only when a colour other than -1
	 * is passed.
	 */
	private int controlsColor;

	/**
	 * The refresh spinner can be requested before the options menu exists, so
	 * startProgressWhenReady remembers the request until onCreateOptionsMenu finds
	 * refreshMenuItem; needRefreshAction decides whether the refresh item stays in the menu at
	 * all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True from the moment showTrackInfoDialog shows the info dialog until its OK or cancel
	 * handler runs; saved in instance state so onCreate forces a fresh playlist load while it is
	 * set.
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's playlist. After a match in onServiceConnected it can be the very object the
	 * service holds, so changes to its modes or index are then seen by the service as well.
	 */
	private Playlist playlist;
	/**
	 * Started each time the cache service binds and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the info dialog, set in onCreateDialog and filled in onPrepareDialog;
	 * destroyTrackInfoDialog clears it along with the dialog.
	 */
	private View trackInfoView;
	
    /**
     * Contents of the info dialog, kept in fields so onSaveInstanceState can save them and
     * onPrepareDialog can refill a dialog recreated after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity knows
     * a fetch was running, and showTrackInfoDialog clears it once the result is shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; onDestroy and the progress dialog's cancel handler cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose statistics fetch returned null, written from the task's
     * listener. hasNewHtml rejects this URL, so a second info request for the same stream shows
     * the dialog with no statistics instead of fetching again. Saved in instance state.
     */
    volatile String lastBadHtml;
    
    /**
     * Tracks the cache service binding; audioCacheService is set in the same callback and is what
     * the rest of the code checks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    /**
     * On binding, points the cache service at the shared audio_cache.dat file, asks for this
     * activity's own cache file to be merged in, and starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;
			AudioCacheService service = audioCacheService;
			final String filename = "audio_cache.dat";
			
			if(filename.length() > 0) {
				// Three cases: no map loaded yet selects the shared file with false; a map whose
				// current name is empty selects it with true; a map for another file is registered
				// under its old name, saved, then replaced by the shared file. Nothing happens
				// when the shared file is already current.
				if(service.cacheMap != null) {
					if(!filename.equals(service.currentFileName)) {
						if(service.currentFileName == null || service.currentFileName.length() <= 0) {
							service.selectCacheFile(filename, true);
						} else {
							AudioCacheService.registerMap(service.currentFileName, 
																service.cacheMap);
							service.saveCache(service.currentFileName);
							service.selectCacheFile(filename, false);
						}
					}
				} else {
					service.selectCacheFile(filename, false);
				}
			}

			Intent intent = null;
			final String activityCacheFileName = "Audio94301_cache.dat";
			
			// Unless the service has recorded this per-activity file as not found, or it is
			// already current, AudioCacheLoader is started with the file name and the
			// merge-and-delete flag.
			if(activityCacheFileName.length() > 0 && !AudioCacheService.wasNotFound(service, activityCacheFileName)) {
				if(!activityCacheFileName.equals(service.currentFileName)) {
					intent = new Intent(service, AudioCacheLoader.class);
					intent.putExtra("com.briverel.khashiah.extra.FILENAME", activityCacheFileName);
					intent.putExtra("com.briverel.khashiah.extra.MERGE_AND_DELETE", true);
					service.startService(intent);
				}
			}
			// Each bind starts a new sync task holding a reference to this activity; onStop
			// cancels it before unbinding.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio94301.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheCallback = null;
		}
	};
	private AudioCacheApi cacheCallback;
		
    /* Toggles the visibility of the current time view so it blinks. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the label and the next one
				// shows it again, giving one full blink every two ticks.
				currentTimeView.setVisibility(blinkVisible 
														? View.VISIBLE 
														: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}		
	});
    
    /**
     * Shows the progress action view on the refresh item, or, when the menu is not built yet,
     * records the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
		startProgressWhenReady = refreshMenuItem == null;
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		}
	}

	/**
	 * Clears the pending request too, so a later menu build does not restart a spinner that has
	 * already been stopped.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the controls from the service. When the service plays this playlist and has a
	 * track, it copies duration, position and title into the views and schedules progressUpdater
	 * if playing; without a track the seek bar is reset to 0. Otherwise it disables the seek bar
	 * and shows the idle state with the no_track title.
	 */
	private void refreshPlaybackUi() {
        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
	        if(audioService != null && isServicePlayingPlaylist()) {
		        seekBar.setEnabled(true);                    
	            if(audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
		            // The service title replaces the label only when nothing is shown or it still
		            // reads no_track, so now-playing text delivered by broadcast is not
		            // overwritten.
		            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		            	setTrackTitle(audioService.getTitle());
		            }
                    // The service reports -1 for position or duration when the player has not
                    // started; both labels then show 0:00, e.g. a 185000 ms duration shows as its
                    // formatted time while -1 shows 0:00.
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
	                    seekBar.setProgress(pos);
	                    setCurrentTimeText(TimeFormatter.format(pos));
	                } else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
                    pos = audioService.getDuration();
                    if(pos != -1) {
                    	setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                    	setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // One post starts the loop: progressUpdater reposts itself every second
                        // for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
	            } else {
	                seekBar.setProgress(0);
	            }
	
	            // The listener is reinstalled on each refresh. Only user drags seek, and only
	            // while the service still plays this playlist; the time label follows the thumb in
	            // either case.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isServicePlayingPlaylist()) {
		                        audioService.seekTo(progress);
							}
	                        setCurrentTimeText(TimeFormatter.format(progress));
	                    }
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						// Ignore
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// Ignore
					}
	            	
	            });
	            // updatePlayPauseButtons also requires the playlists to match before it shows the
	            // pause button.
	            updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	        	seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Makes the time label visible again so the idle state never leaves it hidden
				// mid-blink.
				restartTimeBlink();
                // Notify adapter that current track may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        }
        }
	}
		
	/**
	 * The intent carries only the file name, so the playlist itself travels through the manager's
	 * static current-playlist slot, which is filled just before the SAVE request is sent.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.briverel.khashiah.Audio94301.PlaylistManager.action.SAVE", null, Audio94301.this, Audio94301_PlaylistManager.class);
    	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.FILENAME", "Audio94301_playlist.json");
		Audio94301_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}
	
	/**
	 * Skips silently when the blinker or the time view is not available yet.
	 */
	private void restartTimeBlink() {
		if(blinker != null && currentTimeView !=  null) {
			blinker.restart();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the listening_to share text for one item. With a title, whichever of album, artist
	 * and year are present go in parentheses in that order, comma separated, and remote items
	 * append their URL; without a title the URL alone is used. Example: title Song, artist Band,
	 * year 1999, no album gives Song (Band, 1999). An empty result returns empty so callers can
	 * substitute the app name.
	 */
	private String buildListeningText(AudioItem item) {
		String shareMsg = "";
        if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
	        	String album = item.album;
	        	String artist = item.artist;
	        	String year = item.year;
		        	
		        boolean hasAlbum = (album != null && album.length() > 0);
		        boolean hasArtist = (artist != null && artist.length() > 0);
		        boolean hasYear = (year != null && year.length() > 0);
		        	
		        if(hasAlbum || hasArtist || hasYear) {
		        	shareMsg = title + " (";
		        	if(hasAlbum) {
		        		shareMsg += album;
		        		if(hasArtist) {
		        			shareMsg += ", " + artist;
		        		}
		        		if(hasYear) {
		        			shareMsg += ", " + year;
		        		}
		        	} else if(hasArtist) {
		        		shareMsg += artist;
		        		if(hasYear) {
		        			shareMsg += ", " + year;
		        		}
		        	} else if(hasYear) {
		        		shareMsg += year;
		        	}
		        	shareMsg += ")";
		        } else {
		        	shareMsg = title;
		        }
		        // Only remote items get the URL after the title; the URL-only branch below uses it
		        // whether or not the item is remote.
		        if(item.isRemote()) {
		        	if(shareMsg.length() > 0) {
		        		shareMsg += " ";
		        	}
		        	shareMsg += item.url;
		        }
			} else {
				String url = item.url;
				if(url != null && url.length() > 0) {
					shareMsg = item.url;
				} else {
					shareMsg = "";
				}
			}
		} else {
			shareMsg = "";
		}
		return shareMsg.length() > 0 ? getString(R.string.listening_to, shareMsg) : "";
	}

	/**
	 * Asks the manager service to load the saved JSON with the given age limit in milliseconds;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.briverel.khashiah.Audio94301.PlaylistManager.action.LOAD", null, Audio94301.this, Audio94301_PlaylistManager.class);
		intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.FILENAME", "Audio94301_playlist.json");
		intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state, then on the main-thread handler removes the progress dialog, fills
	 * the info fields and shows the info dialog. With statistics, the title gains the description
	 * and the statistics text lists online status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines; otherwise only the title is set. Artist, album and year are
	 * always reset to empty here.
	 */
	private void showTrackInfoDialog(final AudioItem item, final PlaybackItem playbackItem) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
			        String combined;
			        String nl = System.getProperty("line.separator");
			        // Both a null result and the empty PlaybackItem mean no statistics, so the
			        // statistics section stays empty and onPrepareDialog hides it.
			        if(playbackItem != null && playbackItem != PlaybackItem.empty()) {
			        	String description = playbackItem.getDescription();
			        	if(description.length() > 0) {
			        		trackInfoTitle = item.title + nl + nl + description;
			        	} else {
			        		trackInfoTitle = item.title;
			        	}        	
				        combined = getString(playbackItem.onlineStatus != 0 
				        					? R.string.metadata_status_online 
				        					: R.string.metadata_status_offline);

				        combined += nl + getString(R.string.metadata_current_listeners, 
				        						playbackItem.currentListeners, 
				        						playbackItem.uniqueListeners);
				        combined += nl + getString(R.string.metadata_peak_listeners,  
				        						playbackItem.peakListeners);
				        combined += nl + getString(R.string.metadata_max_listeners,  
				        						playbackItem.maxListeners);
				        combined += nl + getString(R.string.metadata_bitrate, 
				        						playbackItem.bitrate);
			        } else {
			        	combined = "";
			        	trackInfoTitle = item.title;
			        }
			        
			        trackInfoShoutcast = combined;
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
			        trackInfoScrollY = 0;
			        
			        showingTrackInfo = true;
			        showDialog(DIALOG_TRACK_INFO);
			        hasNewHtml(item.url);
				}			                	
			});
		}
	}
	
	
	void onTrackPlaybackPrepared(AudioItem item, PlaybackItem playbackItem) {
		showTrackInfoDialog(item, playbackItem);
	}

	/**
	 * Resets only the seek bar and labels; the service's position is left untouched.
	 */
	void resetPositionDurationIndicators() {
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
	}

	/** Keeps the info dialog's title first in a list of the last ten in the player's preferences. */
	void addToRecent() {
		if(trackInfoTitle == null || trackInfoTitle.length() == 0) return;
		String recent = trackInfoTitle;
		// The split limit of 10 caps the pieces read; the length check stops appending at ten
		// titles. Example: stored A and B (newline separated) with title B gives B then A, since
		// the duplicate is skipped and the new title goes first.
		for(String title : getPlayerPrefs().getString("RECENT", "").split("\n", 10)) {
			if(title.length() > 0 && !title.equals(trackInfoTitle) && recent.split("\n").length < 10) {
				recent += "\n" + title;
			}
		}
		getPlayerPrefs().edit().putString("RECENT", recent).commit();
	}

	void destroyTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
		trackInfoView = null;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon with the secondary colour, SHUFFLE keeps the current
	 * drawable and tints it with the primary colour, and any other value gets the icon with the
	 * secondary tint.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null) {
			int color;
			switch(mode) { 
				case SEQUENTIAL:
					btn.setImageDrawable(getResources()
												.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					btn.setImageDrawable(getResources()
												.getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist, reshuffling it on SHUFFLE, then to the
	 * service's playlist. On SHUFFLE the service list copies the activity's shuffled order when
	 * the sizes agree, so both play the same sequence, and reshuffles on its own otherwise. The
	 * icon, the PLAYLIST_MODE preference and an optional toast follow.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMsg) {
		Playlist spl = null;
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffleItems();
			}
		}
		if(audioService != null) {
			spl = audioService.getPlaylist();
		}
		if(spl != null) {
			spl.shuffleMode = mode;
		    if(mode == ShuffleMode.SHUFFLE) {
		    	boolean copied = false;
		    	if(playlist != null) {
			    	Playlist other = playlist;
			    	// Copying needs the service list to be empty or the same size; e.g. 12
			    	// shuffled entries copy onto a 12-item service list but not onto a 10-item
			    	// one, which is then shuffled separately.
			    	if(other != null && other.shuffledItems != null && 
			    			   (spl.items == null || spl.items.size() == 0 ||
			    					   other.shuffledItems.size() == spl.items.size())) {
			    		spl.shuffledItems = new ArrayList<>(other.shuffledItems);
			    		copied = true;
			    	}
		    	}
		    	if(!copied) {
		    		spl.shuffleItems();
		    	}
		    }
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				// Stored by enum name; savedShuffleMode turns it back into a constant with
				// valueOf.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in primary,
	 * ALL_TRACKS the repeat icon in primary; any other value shows the repeat icon with the
	 * secondary tint.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if(btn != null) {
			int color;
			switch(mode) { 
				case OFF:
					btn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					btn.setImageDrawable(getResources()
												.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.getAttrColor(Audio94301.this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					btn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, then updates the icon, stores
	 * REPEAT_MODE by enum name and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The same click listener receives both OK and Cancel, so callers switch on the button
	 * constant; dismissing with back or an outside touch goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(Audio94301.this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is requested and the
	 * service is playing this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean play) {
		play = play && isServicePlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and given the activity so CacheSyncTask can call it from its background thread; false
	 * when the cache service is gone or the name is null or empty.
	 */
	private static boolean fileExistsInCache(Audio94301 activity, String fileName) {
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * The time views are found lazily and cached; onStop does not clear these two, unlike the
	 * title view and seek bar.
	 */
	private void setCurrentTimeText(String curTimeStr) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(curTimeStr);
		}
	}

	private void setTotalTimeText(String totalTimeStr) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}
	
	/**
	 * Selects the index in the playlist, then, if the adapter has an item there and the service
	 * exists, hands the playlist to the service with autoplay off and sends the play action
	 * carrying the index. Nothing is sent without a service.
	 */
	private void playTrack(int trackIndex) {
		
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        // The adapter lookup decides whether the index is playable; an index with no item leaves
        // only the playlist selection changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if(adapter != null) {
        	currentItem = adapter.getItem(trackIndex);
        }
        if(currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), 
					null, 
					Audio94301.this, 
					audioService.getClass());
			intent.putExtra("com.briverel.khashiah.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                // Binds with the same play intent; onServiceConnected then reconciles playlists
                // and redraws, while a bound service redraws at once.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
	}

    /* Starts SetRingtoneService to set the item at index as a sound (ringtone, notification, etc.)
     * if there is an item at index and an external media storage is present.
     */
	private void setAsSound(int index, int type) {
        if(isExternalStorageMounted()) {
	        if(playlist != null) {
	            AudioItem item = null;
	            if(playlist.isValidIndex(index)) {
	            	item = playlist.getItem(index);
	            }
	            if(item != null) {
                    // Live streams cannot be saved as a sound, and a ringtone is refused on
                    // devices without a phone radio, where notification and alarm sounds still
                    // work.
                    if(item.streamInfo.isLiveStream()) {
                        Toast.makeText(this,
                        		getString(R.string.unable_to_set_live_stream, 
                        					getSoundTypeName(type)),
									   Toast.LENGTH_LONG).show();
                    } else if(!hasCellular() && type == RingtoneManager.TYPE_RINGTONE){
                    	Toast.makeText(this,
                    				   R.string.unable_to_set_ringtone_on_wifi,
                    				   Toast.LENGTH_LONG).show();
                    } else {
	                    // SetRingtoneService receives the item, the playlist folder and the
	                    // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.briverel.khashiah.SetRingtoneService.AUDIO_ITEM", item);
	                    intent.putExtra("com.briverel.khashiah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    intent.putExtra("com.briverel.khashiah.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService(intent);
                    }
	            } else {
                    Toast.makeText(this,
                    		R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
	            }
            } else {
                Toast.makeText(this,
                		R.string.error_no_playlist,
					   Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
            		getString(R.string.unable_to_set_no_external_storage,
            					getSoundTypeName(type)),
            					Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches
     * onSaveInstanceState and the later comparisons with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
           	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
    
    
    /* Gets a string name for one of the RingtoneManager.TYPE_* codes. */
    private String getSoundTypeName(int type) {
        int id;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types are accepted; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * automatic playlist with the current modes goes into the static slot, the intent names the
     * four arrays and the JSON file and asks for a save after expanding, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.briverel.khashiah.Audio94301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94301_PlaylistManager.class);
    	Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
		plb.id = "Audio94301/playlist_0";
		plb.source = Playlist.PlaylistSource.AUTOMATIC;
		plb.shuffleMode = currentShuffleMode();
		plb.repeatMode = currentRepeatMode();
		plb.ownerClass = getClass().getName();
		Audio94301_PlaylistManager.setCurrentPlaylist(plb.build());
	    // The four array ids are the same ones onCreate reads when it builds the playlist in
	    // memory.
	    intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94301_track_files);
    	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94301_track_titles);
     	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94301_track_descriptions);
    	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94301_track_types);
    	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.FILENAME", "Audio94301_playlist.json");
    	intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
	 * then consumes a pending auto-play. The track starts only if the service has a play request
	 * or is paused on a different playlist, but the request is cleared either way, so it is tried
	 * once. With no service yet the request waits for onServiceConnected.
	 */
	private void refreshPlaylistView() {
    	if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    	} else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if(adapter != null) {
	            adapter.setPlaylist(playlist);
	        }
        }
        restoreListPosition();
        if(playlist != null) {
        	if(audioService != null) {
        		if(autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if(audioService.isPlayRequested() || (audioService.isPaused() && !isCurrentPlaylist)) {
            			playTrack(autoPlayTrack);
                    }
        			autoPlayTrack = -1;
        		} else if(autoPlayFirst) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if(audioService.isPlayRequested() || (audioService.isPaused() && !isCurrentPlaylist)) {
            			playTrack(0);
                    }
        		} else {
        			return;
        		}
    			autoPlayFirst = false;
        	}
        }
	}

	/*
	 * Hands the given playlist to the playback service, keeping the
	 * service's current track selected if the new playlist contains it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.prepareComparison();
				Playlist current = playlist;
				boolean same = true;
				// The comparison uses the playlist field rather than newPlaylist; both receiver
				// paths assign the new list to that field first, so in practice the new list is
				// compared field by field with the service's current one. A null field counts as
				// different.
				if(current != oldPlaylist) {
					if(current instanceof Playlist) {
						if(!ObjectUtils.equal(oldPlaylist.source, current.source)
								|| !ObjectUtils.equal(oldPlaylist.id, current.id)
								|| !ObjectUtils.equal(oldPlaylist.repeatSetting, current.repeatSetting)
								|| !ObjectUtils.equal(oldPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(oldPlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(oldPlaylist.titles, current.titles)
								|| !ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(oldPlaylist.descriptions, current.descriptions)
								|| !ObjectUtils.equal(oldPlaylist.items, current.items)
								|| !ObjectUtils.equal(oldPlaylist.shuffledItems, current.shuffledItems)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if(!same) {
					// A changed list that does not match the service's old one returns before
					// setPlaylist, leaving the service's list untouched.
					if(!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// If the old selection still names the service's current item, that index is
					// reused on the new list. Otherwise the current item is searched in the new
					// list, first with equals, then by case-insensitive URL; e.g. a URL found at
					// index 3 gives selection 3.
					int selection = oldPlaylist.getCurrentIndex();
					if(selection == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(selection), audioService.getCurrentItem())) {
						// Update the track selection from the new playlist.
						AudioItem item = audioService.getCurrentItem();
						selection = -1;
						if(item != null) {
							if(newPlaylist.items != null) {
								int count = newPlaylist.items.size();
								for(int i = 0; i < count; i++) {
									if(item.equals(newPlaylist.items.get(i))) {
										selection = i;
										break;
									}
								}
							}
							if(selection == -1) {
								// Try to match by URL instead.
								String itemUrl = item.url;
								if(newPlaylist.items != null && itemUrl != null) {
									int count = newPlaylist.items.size();
									for(int i = 0; i < count; i++) {
										if(itemUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											selection = i;
											break;
										}
									}
								}
							}
						}
					}
					// isValidIndex keeps a failed search's -1 from being applied, so the new list
					// keeps its own index then.
					if(newPlaylist.isValidIndex(selection)) {
						newPlaylist.setCurrentIndex(selection);
					}
				}
				// The new list takes over the service's playback state, which saveListState later
				// records.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	
    /**
     * Looked up by a fixed name, so repeat mode, shuffle mode and recent titles are shared by
     * every activity that uses this name; the list position goes to getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.briverel.khashiah.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * savedRepeatMode defaults to OFF when nothing is stored, so it returns null only when
	 * getPlayerPrefs does; only then do the playlist, service and OFF fallbacks apply.
	 */
	private RepeatMode currentRepeatMode() {
		RepeatMode result = savedRepeatMode();
		if(result == null) {
			if(playlist != null) {
				result = playlist.repeatMode;
			} else if(audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as currentRepeatMode: the stored value, falling back to SEQUENTIAL, wins unless
	 * the preferences are unavailable.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode result = savedShuffleMode();
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Posts the blinker's first tick after its delay unless it is already running, so repeated
	 * Paused events do not queue extra ticks.
	 */
	private void startBlinkTimer() {
		if(blinker != null) {
			BlinkTimer timer = blinker;
			if(!timer.running) {
				timer.handler.postDelayed(timer.tick, timer.delayMillis);
				timer.running = true;
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private RepeatMode savedRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return result;
	}

	private ShuffleMode savedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Scrolls to the index saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null){
			int scrollIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state and current index, in this activity's private preferences.
	 */
	private void saveListState() {
		if(layoutManager != null){
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null) {
					ed.putInt("listIndex", index);
					if(playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	
	
	/* Determines if the playback service's playlist matches this activity's playlist. */
	private boolean isServicePlayingPlaylist() {
		// Matching is decided by Playlist.matches, so an equivalent list counts even when it is
		// another instance.
		return (audioService != null && playlist != null 
				   && playlist.matches(audioService.getPlaylist()));
	}

	/*
     * Determines whether the android.permission.WRITE_SETTINGS option has been granted.
     * This is only needed on Marshmallow and later; it returns true on earlier versions.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
	
	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/* Determines if external storage is available or not. */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Reloads the banner into contentAdLayout after the base class has handled the ad removal.
	 */
	@Override
	public void adsRemovedHook() {
		super.adsRemovedHook();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	
	/*
	 * PlaylistItemListener interface
	 * 
	 * Receiver for track selection events.
	 */
	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored; otherwise the track is played and a Play event is
		// logged.
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getString(R.string.Audio94301_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio94301");
		}
	}
	
	/**
	 * Receives playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist matches this activity's, so
			// playback started from another playlist never changes this screen.
			if(isServicePlayingPlaylist()) {
				if("com.briverel.khashiah.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.briverel.khashiah.extra.STATE");
					intent.getIntExtra("com.briverel.khashiah.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state;
					// valueOf throws if the STATE extra is null or not a PlaybackState name.
					state = AudioService.PlaybackState.valueOf(stateName);
					switch(state) {
					// Preparing already shows the pause button and resets position to 0:00, before
					// the track actually plays.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						restartTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null) {
				        	seekBar = (SeekBar) findViewById(R.id.seekbar);                    
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						restartTimeBlink();

						// Stopped blanks the title unless it already reads no_track.
						if(statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
						    setTrackTitle("");
						}
				        break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						restartTimeBlink();
						break;
					// Paused starts the blink, while Preparing, Stopped and Playing restart it
					// with the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinkTimer();
						break;
					default:
						break;
					}
					
                    // Notify adapter that current track may have changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else if("com.briverel.khashiah.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
                        int pos = intent.getIntExtra("com.briverel.khashiah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if("com.briverel.khashiah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.briverel.khashiah.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; real text arriving while the service is stopped
					// is blanked unless no_track is already shown.
					if(nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if(audioService != null && 
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(
													getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				    setTrackTitle(nowPlaying);
				} else if("com.briverel.khashiah.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.briverel.khashiah.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.briverel.khashiah.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the set-sound result and error broadcasts but takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.briverel.khashiah.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed here.
			} else if("com.briverel.khashiah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager service's replies: a loaded or expanded playlist replaces the
	 * activity's, a missing saved file triggers expansion from resources, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	// Decided before the playlist is replaced: the service keeps being fed this
		    	// activity's list only if it had none or its list matched the old one.
		    	boolean serviceManagesPlayer = true;
		    	if(audioService == null
		    			|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
		    		serviceManagesPlayer = false;
		    	}
				// Get current modes before changing our playlist to one
				// that might have default values
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist spl = Audio94301_PlaylistManager.getCurrentPlaylist();
				if(spl != null) {
	    			playlist = spl;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			// syncServicePlaylist runs before the adapter refresh, so the new list already
	    			// carries the service's selection when the rows are redrawn.
	    			syncServicePlaylist(playlist);
					refreshPlaylistView();
	    			updateShuffleIcon(currentShuffleMode());
	    			updateRepeatIcon(currentRepeatMode());
	                // A loaded list is written back at once; the expanded branch below does not
	                // save, since expandPlaylist's intent already carries SAVE_AFTER_EXPANDING.
	                savePlaylist();
	                if(serviceManagesPlayer) {
	    				audioService.setPlaylist(playlist);
	    				audioService.trackIndex = 0;
	                }
	                // Update metadata and start timer if appropriate.
	                refreshPlaybackUi();
					if(audioService != null) {
						if(isServicePlayingPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlinkTimer();
							}
						}
					}	
				}
			} else if("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    	boolean serviceManagesPlayer = true;
		    	if(audioService == null
		    			|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
		    		serviceManagesPlayer = false;
		    	}
				// Get current modes before changing our playlist to one
				// that might have default values
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist spl = Audio94301_PlaylistManager.getCurrentPlaylist();
				if(spl != null) {
	    			playlist = spl;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
					refreshPlaylistView();
	    			updateShuffleIcon(currentShuffleMode());
	    			updateRepeatIcon(currentRepeatMode());
	                if(serviceManagesPlayer) {
	    				audioService.setPlaylist(playlist);
	    				audioService.trackIndex = 0;
	                }
				}
				// Stops the spinner even when the manager had no playlist in its slot.
				stopRefreshAnimation();
			} else if("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.briverel.khashiah.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
					// screen.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void applyLayout() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected void applyColors(int bgColor, int titleColor) {
		// -1 means no colour was given: the controls keep their background and applyThemeColors
		// derives the colours from the theme.
		if(bgColor != -1) {
			controlsColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(titleColor);
	}

	/**
	 * Primary is the given colour, or an automatic colour from the toolbar theme; if neither
	 * applies it keeps its previous value. Secondary is primary blended with the toolbar theme
	 * colour, or primary itself without that attribute.
	 */
	private void applyThemeColors(int color) {
		if(color != -1) {
			primaryColor = color;
		} else {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(attr != 0) {
				primaryColor = ThemeUtils.getAutoColor(ThemeUtils.getThemeColor(this, attr));
			}
		}
		
		// Play, pause, prev, next and the time and title texts get primary; shuffle and repeat
		// start in secondary until their update methods recolour them.
		secondaryColor = primaryColor;
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(attr != 0) {
			secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, attr), primaryColor);
		}

		ImageView imgView;
		imgView = (ImageView) findViewById(R.id.play);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imgView != null) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imgView != null) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getCategoryName() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio94301_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// Computed once per process: ads are enabled exactly when AdHelper returns an ad unit for
		// this context, since the first operand is always false.
		if(!adState.checked) {
			adState.adsEnabled = !"none".equals("none") || AdHelper.getAdUnit(this) != null;
			adState.checked = true;
		}
		return adState.adsEnabled;
	}
	
	/**
	 * Inflates the controls stub, wires the buttons to onClick, finds this activity's index,
	 * restores dialog and menu state, then chooses the playlist source: a saved file is loaded
	 * through the manager unless a load or expansion is already running, otherwise a playlist is
	 * built in memory from the resource arrays.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.Audio94301_activity_title);
        }
                
    	// Inflating replaces the stub in the layout; NO_ID lets the inflated controls keep their
    	// own id.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if(stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		View view = stub.inflate();
    		if(view == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}
    	
    	if(playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if(playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	
    	if(pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	    	
    	ImageButton btn;
    	btn = (ImageButton) findViewById(R.id.prev);
    	if(btn != null) {
    		btn.setOnClickListener(this);
    	}
    	btn = (ImageButton) findViewById(R.id.next);
    	if(btn != null) {
    		btn.setOnClickListener(this);
    	}
    	btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if(btn != null) {
    		btn.setOnClickListener(this);
    	}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
    	if(btn != null) {
    		btn.setOnClickListener(this);
    	}
		
		// The recycler is dereferenced without a check, so the audio_main layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingInfo = false;
		
		// Compares the package name plus each entry with this class's full name; e.g. entry
		// Audio94301 under package P matches P.Audio94301. No match leaves -1.
		if(activityIndex == -1) {
			Resources res = getResources();
			final String [] classNames = res.getStringArray(R.array.activity_000_classes);
			final String myClass = getClass().getName(); // Fully qualified name of this activity
			final String packagePrefix = getPackageName() + ".";
			for(int i = 0, len = classNames.length; i < len; i++) {
				String className = packagePrefix + classNames[i];
				if(myClass.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				// A saved in-progress fetch counts as showing info, which forces a fresh load
				// below.
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        Intent intent = getIntent();
        if(intent != null) {
        	// A non-negative AutoPlayTrack picks a track to start once the service and the
        	// playlist are both ready.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		autoPlayFirst = false;
        // 86400000 ms is 24 hours, the age limit passed for an ordinary load.
        if(!Audio94301_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
	        if(playlistExpandable) {
	    		needRefreshAction = true;
	    		// Force reloading if we're currently on or viewing
	    		// the track info dialog.
	    		loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
	        } else {
	    		// The in-memory playlist uses the same id as expandPlaylist, with builderSource
	    		// set to the resource arrays and the current modes.
	    		Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
	    		plb.id = "Audio94301/playlist_0";
	    		plb.builderSource = Playlist.PlaylistBuilder.PlaylistBuilderSource.RESOURCE_ARRAYS;
	    		Resources res = getResources();
	    		plb.setResources(
	    					res.getStringArray(R.array.Audio94301_track_files), 
	    					res.getStringArray(R.array.Audio94301_track_titles),
	    					res.getStringArray(R.array.Audio94301_track_descriptions),
	    					res.getStringArray(R.array.Audio94301_track_types));
	    		plb.source = Playlist.PlaylistSource.AUTOMATIC;
	    		plb.shuffleMode = currentShuffleMode();
	    		plb.repeatMode = currentRepeatMode();
	    		plb.ownerClass = getClass().getName();
	    		playlist = plb.build();
	            refreshPlaylistView();
	        }
        } else {
			// While a load or expansion is running, its broadcast will deliver the playlist; only
			// the flags are set here, and the spinner resumes if an expansion is in flight.
			if(savedInstanceState == null) {
	    		playlistExpandable = Playlist.hasSavedPlaylist(Audio94301.this);
	    		needRefreshAction = playlistExpandable;
			}
			if(Audio94301_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }
    	// Hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
        	displayRotation = display.getRotation();
        }
		applyThemeColors(-1);
    }

	/**
	 * Fills the long-press menu for one row. The item id is the track index and the group id
	 * selects the action onContextItemSelected runs: 6 track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. An invalid index adds nothing; a null item gets a generic
	 * header and no info entry.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int trackIndex) {
    	if(playlist == null) return;
        if(!playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        
        if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio, matching the check in
        // setAsSound.
        if(ringtoneMenuEnabled && 
                hasCellular()) {
	        menu.add(1, 
	                    trackIndex, 
	                    0, 
	                    R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) {
		    menu.add(2, 
		                trackIndex, 
		                0, 
		                R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
		    menu.add(3, 
		                trackIndex, 
		                0, 
		                R.string.audio_context_menu_alarm_sound);
		}
		if(shareMenuEnabled) {
		    menu.add(4,
		    			trackIndex,
		    			0,
		    			R.string.audio_context_menu_share);
		}
	}

    /**
     * Ids of the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
	
    /**
     * Share is pinned to the action bar when showShareAction is set; the refresh item exists only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			item.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if(needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		if(startProgressWhenReady) {
    			startRefreshAnimation();
    		}
        } else {
    		refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // Delegates to the base class's createOptionsMenu with the same inflater, which decides
        // the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        boolean consumed = false;
        // Handled items set consumed; any item left unconsumed is passed to the base class.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	consumed = true;
        	break;
        case R.id.refresh:
    		// The scroll position is saved before expanding so restoreListPosition returns to it
    		// after the refresh.
    		saveListState();
	        expandPlaylist();
	        getEventName();
	        getString(R.string.Audio94301_activity_title);
	        Analytics.logEvent("Audio", "Refresh", "Audio94301");
	        consumed = true;
        	break;
		case R.id.repeat_mode_all:
			// Repeat choices need a playlist; without one they fall through to the base class.
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
        case R.id.share: {
			// Prefers the service's title and, for a remote item, its URL; otherwise the
			// playlist's selected item; an empty result falls back to the app name. The service
			// branch applies whenever it has a track, whatever playlist it plays.
			String shareMsg = "";
			if(audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareMsg = getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if(playingItem != null && playingItem.isRemote()) {
		        	if(shareMsg.length() > 0) {
		        		shareMsg += " ";
		        	}
		        	shareMsg += playingItem.url;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				shareMsg = buildListeningText(playlist.getCurrentItem());
			}
			if(shareMsg.length() == 0) {
				shareMsg = getString(R.string.listening_to, Constants.getAppName(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
			startActivity(intent);
			consumed = true;
        	break;
        }
		// consumed stays false for the shuffle items, so the base class also receives them after
		// the mode is set.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
        case R.id.stop:
            if(audioService != null) {
        		Intent intent = new Intent(
        				audioService.getStopAction(), 
        				null, 
        				Audio94301.this, 
        				audioService.getClass());
            	startService(intent);
            }
            consumed = true;
        	break;
        default:
        	break;
        }

    	return consumed ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * Empty or null messages are ignored; the one toast is reused and retexted.
     */
    private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes every time the
	 * menu opens, so they follow changes made with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				menuItem = subMenu.findItem(currentShuffleMode() == ShuffleMode.SEQUENTIAL 
												? R.id.shuffle_mode_off 
												: R.id.shuffle_mode_on);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				int repeatItem = R.id.repeat_mode_off;
				switch(currentRepeatMode()) {
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(repeatItem);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	

	/**
	 * The item id carries the track index and the group id the action. An id of -1 and unknown
	 * groups go to the base class; every handled group returns true even when its checks made it
	 * do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
        int trackIndex = item.getItemId();
        if(trackIndex == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        int groupId = item.getGroupId();
		switch(groupId) {
        case 6:
        	// Stores the item and opens the progress dialog; onPrepareDialog starts the fetch that
        	// fits the item.
        	if(playlist == null) break;
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
            	trackInfoItem = audioItem;
            	showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            break;
		// Settings write access is checked first; without it the system settings page is offered,
		// and onActivityResult continues with the storage permission.
		case 1:
        	if(!ringtoneMenuEnabled) break;
	    	if(canWriteSettings()) {
		        requestStoragePermission(groupId, trackIndex);
	        } else {
	    		requestWriteSettingsPermission(groupId, trackIndex);
	        }
			break;
		case 2:
        	if(!notificationMenuEnabled) break;
	    	if(canWriteSettings()) {
		        requestStoragePermission(groupId, trackIndex);
	        } else {
	    		requestWriteSettingsPermission(groupId, trackIndex);
	        }
			break;
		case 3:
        	if(!alarmMenuEnabled) break;
	    	if(canWriteSettings()) {
		        requestStoragePermission(groupId, trackIndex);
	        } else {
	    		requestWriteSettingsPermission(groupId, trackIndex);
	        }
			break;
        case 4:
        {
        	if(!shareMenuEnabled) break;
        	// Shares one row's text, falling back to the app name; errors are shown as toasts and
        	// nothing is started.
        	intent = null;
        	if(playlist != null) {
            	AudioItem currentItem = playlist.getItem(trackIndex);
            	if(currentItem != null) {
            		String shareMsg = buildListeningText(currentItem);
					if(shareMsg.length() == 0) {
						shareMsg = getString(R.string.listening_to, Constants.getAppName(this, activityIndex));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        	if(intent != null) {
        		startActivity(intent);
        	}
        	break;
        }
        // Download then play: a play intent for AudioService carries the index, playlist id,
        // manager prefix, title and a PendingIntent that reloads the saved playlist; it is wrapped
        // in a PendingIntent and handed to the cache download as the action to run afterwards.
        // Live streams and items without stream info are skipped.
        case 11: {
        	if(playlist == null) break;
    		AudioItem fullItem = playlist.getItem(trackIndex);
    		if(fullItem == null || !fullItem.hasStreamInfo() || fullItem.streamInfo.isLiveStream()) break;
    	    // PendingIntents are matched without their extras, so a fresh request code keeps each
    	    // track's play intent from replacing an earlier one.
    	    int downloadIntentId = RequestCodes.next();
    		Playlist savedPlaylist = playlist;
    		String title = fullItem.title;
            
    		intent = new Intent(
            		"com.briverel.khashiah.audio.action.PLAY", 
            		null, 
            		Audio94301.this, 
            		AudioService.class);
            intent.putExtra("com.briverel.khashiah.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.briverel.khashiah.extra.PLAYER_TYPE", 0);
            if(savedPlaylist != null) {
            	intent.putExtra("com.briverel.khashiah.extra.PLAYLIST_ID", savedPlaylist.id); 
            }
            intent.putExtra("com.briverel.khashiah.extra.PLAYLIST_MANAGER_PREFIX", 
            				Audio94301_PlaylistManager.getPrefix());
            if(title != null && !title.isEmpty()) {
            	intent.putExtra("com.briverel.khashiah.extra.TITLE", title);
            }
            Intent loadIntent = Audio94301_PlaylistManager.createLoadIntent(this, "Audio94301_playlist.json");
            intent.putExtra("com.briverel.khashiah.extra.PLAYLIST_LOAD_INTENT", 
            		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    		PendingIntent pendingIntent = PendingIntent.getService(
                    									this, 
                    									downloadIntentId, 
                    									intent, 
                    									0);
            if(pendingIntent != null) {
                // A bound cache service takes the request directly; otherwise the same request is
                // sent as a DOWNLOAD intent with AUTOPLAY set.
                if(audioCacheService != null) {
                    audioCacheService.download(fullItem.url, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.briverel.khashiah.AudioCache.action.DOWNLOAD", 
                            				null, 
                            				getApplicationContext(), 
                            				AudioCacheService.class);
                    downloadIntent.putExtra("com.briverel.khashiah.extra.FROM_URI", 
                    					fullItem.url);
                    downloadIntent.putExtra("com.briverel.khashiah.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.briverel.khashiah.extra.AUTOPLAY_INTENT", 
                    											pendingIntent);
                	startService(downloadIntent);
                }
                getEventName();
                getString(R.string.Audio94301_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio94301");
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
        	break;
        }
        // Download only: same skip rules as above, with AUTOPLAY false when the request goes by
        // intent.
        case 12: {
            if(playlist == null) break;
            AudioItem fullItem = playlist.getItem(trackIndex);
            if(fullItem == null || !fullItem.hasStreamInfo() || fullItem.streamInfo.isLiveStream()) break;
            if(audioCacheService == null) {
                intent = new Intent("com.briverel.khashiah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.briverel.khashiah.extra.FROM_URI", fullItem.url);
            	intent.putExtra("com.briverel.khashiah.extra.AUTOPLAY", false);
            	startService(intent);
            } else {
            	audioCacheService.downloadItem(fullItem.url);
            }
            break;
        }
        // Cancels a queued or running download through FileDownloader, passing the URL, the
        // current time and the cache file name; it needs a bound cache service with a loaded map.
        case 13: {
        	if(playlist == null) break;
        	if(audioCacheService == null) break;
        	audioItem = playlist.getItem(trackIndex);
        	if(audioItem != null) {
        		AudioCacheService service = audioCacheService;
        		String url = audioItem.url;
        		if(service.cacheMap != null 
        				&& url != null 
        				&& url.length() > 0) 
        		{
        			CacheItemState state = service.cacheMap.getItemState(url);
        	    	if(state == CacheItemState.QUEUED 
        	    			|| state == CacheItemState.DOWNLOADING) {
        	    		intent = new Intent("com.briverel.khashiah.FileDownloader.action.CANCEL", 
        	    										null, 
        	    										service.getApplicationContext(), 
        	    										FileDownloader.class);
        	    		intent.putExtra("com.briverel.khashiah.extra.FROM_URI", url);
        	    		intent.putExtra("com.briverel.khashiah.extra.TIMESTAMP", System.currentTimeMillis());
        	    		intent.putExtra("com.briverel.khashiah.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
        	    		service.startService(intent);
        	    	}
        		}
        	}
        	break;
        }
        // Both groups play the row the same way a tap does.
        case 14: // fall through
        case 15:
        	playTrack(trackIndex);
        	getEventName();
        	getString(R.string.Audio94301_activity_title);
        	Analytics.logEvent("Audio", "Play", "Audio94301");
            break;
        // Pause and stop act only when the service plays this playlist and the row is playable;
        // both reset the service's track index and turn autoplay off first.
        case 16:
        	if(audioService != null && playlist != null
        			&& playlist.matches(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
	    		audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
	    		intent = new Intent(
	    				audioService.getPauseAction(), 
	    				null, 
	    				Audio94301.this, 
	    				audioService.getClass());
	    		startService(intent);
        	}
        	break;
        case 17:
        	if(audioService != null && playlist != null
        			&& playlist.matches(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
	    		audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
	    		intent = new Intent(
	    				audioService.getStopAction(), 
	    				null, 
	    				Audio94301.this, 
	    				audioService.getClass());
	    		startService(intent);
        	}
        	break;
        // When this playlist is playing and the row is playable, the service rewinds to 0; in both
        // branches the cached size for the row's URL is set to 0 if the cache service is bound,
        // and the rows are redrawn.
        case 18: {
        	if(audioService == null || playlist == null) break;
			boolean refreshNeeded = false;
			if(playlist.matches(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
    			audioService.trackIndex = 0;
    			audioService.setAutoPlay(false);
    			audioService.seekTo(0);
    			if(audioCacheService != null) {
    				audioCacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
    			}
    			refreshNeeded = true;
			} else if(audioCacheService != null) {
				audioCacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
    			refreshNeeded = true;
			}
			if(refreshNeeded) {
                // Notify adapter that the download info has been cleared
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
        	break;
        }
        // Deletes the row's cached file, directly through a bound cache service or with a DELETE
        // intent otherwise.
        case 19: {
            if(playlist == null) break;
            audioItem = playlist.getItem(trackIndex);
            if(audioItem == null) break;
            if(audioCacheService == null) {
                intent = new Intent("com.briverel.khashiah.AudioCache.action.DELETE", 
                							null, 
                							getApplicationContext(), 
                							AudioCacheService.class);
    			intent.putExtra("com.briverel.khashiah.extra.FROM_URI", audioItem.url);
    			startService(intent);
            } else {
            	audioCacheService.deleteItem(audioItem.url);
            }
        	break;
        }
        default: return super.onContextItemSelected(item);
        }
        return true;
	}
	
	/**
	 * False for null or for the URL whose last live statistics fetch failed.
	 */
	private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the title, using
	 * track_has_no_title when empty, and shows artist, album, year, statistics and description
	 * each with its heading and divider only when non-empty. For the progress dialog it starts the
	 * fetch that fits the item.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// trackInfoView is set in onCreateDialog, which runs before the first prepare; after
			// destroyTrackInfoDialog the dialog is rebuilt and the view set again.
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
		        {
					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if(trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if(trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        }
		        {
					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if(trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if(trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        }
		        {
					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if(trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if(trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        }
		        {
					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}
						if(trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        }
		        {
					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if(trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the saved scroll offset is applied after the new text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if(trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        }
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			// With no item the progress dialog is removed on the next handler turn rather than
			// inside the prepare call.
			if(item == null) {
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			} else if(item.streamInfo.isLiveStream()) {
				// Only fetch the stream statistics if the last attempt
				// for this URL didn't fail.
		        if(hasNewHtml(item.url)) {
		        	trackInfoItem = item;
		        	// Live streams fetch stream statistics; a null result records the URL in
		        	// lastBadHtml, and a failed URL later shows the dialog straight away with
		        	// empty statistics.
		        	ShoutcastInfoTask task = new ShoutcastInfoTask(new OnTrackInfoListener() {
	            		@Override
	            		public void onTrackInfo(PlaybackItem info) {
	            			if(info == null) {
	            				lastBadHtml = item.url;
	            			}
	            			showTrackInfoDialog(item, info);
			        	}
			        });
		        	trackInfoTask = task;
			        task.execute(new String[] { item.url });
		        } else {
		        	showTrackInfoDialog(item, PlaybackItem.empty());
		        }
			} else {
				this.trackInfoItem = item;
				OnTrackInfoListener listener = new OnTrackInfoListener() {
					@Override
            		public void onTrackInfo(PlaybackItem info) {
						showTrackInfoDialog(item, info);
			        }
			    };
				// Local assets are opened from the playlist folder and read by AssetInfoTask;
				// other items go to RemoteInfoTask with their URL.
				if(item.isLocalAsset()) {
					AssetInfoTask loader = new AssetInfoTask(listener);
			        trackInfoTask = loader;
					try {
						String url = item.url;
						String folder = playlist.folder;
						// Example: folder music and url a.mp3 give music/a.mp3; a null or empty
						// folder uses the url alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
				        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						// When the asset cannot be opened the task is dropped and the dialog is
						// shown with empty info.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
				        if(handler != null) {
				        	handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(item, PlaybackItem.empty());
								}
				        	});
				        }
					}
				} else {
			        RemoteInfoTask loader = new RemoteInfoTask(listener);
			        trackInfoTask = loader;
			        loader.execute(new String[] { item.url });
				}
			}
		}
	}
	
    /**
     * Found lazily by the methods that use them; onStop nulls the title view and seek bar so they
     * are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	LocalBroadcastManager broadcastManager;
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
    public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Saves the scroll position and playback selection whenever the screen leaves the foreground.
	 */
	@Override
    public void onPause() {
    	super.onPause();
    	saveListState();
    	retainingConfig = false;
    }
	
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Remembers the action and track, then asks for WRITE_EXTERNAL_STORAGE, with an explanation
	 * dialog first when the system suggests one, and returns. When already granted, it runs
	 * setAsSound for codes 1 to 3 and clears the pending pair. The request code is the context
	 * menu group, so onRequestPermissionsResult maps it back to the sound type.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, 
										Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				 != PackageManager.PERMISSION_GRANTED) 
		{
	        // Should we show an explanation?
	        if(ActivityCompat.shouldShowRequestPermissionRationale(Audio94301.this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
	        {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int btn) {
                            switch(btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as it stands when OK is pressed.
                                ActivityCompat.requestPermissions(Audio94301.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dlg) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
	        } else {
               ActivityCompat.requestPermissions(Audio94301.this,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
	        }
	        return;
		}
		// Codes 1, 2 and 3 are the ringtone, notification and alarm groups from
		// populateContextMenu.
		switch(requestCode) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * -1 means nothing pending; the pair carries the chosen action across the settings page and
     * the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /*
     * Ask the user for permission to modify settings. The storage
     * permission is requested after returning from the settings
     * screen (see method onActivityResult).
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch(btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system write-settings page for this package; request code
                            // 50 routes the return to onActivityResult.
                            intent.setData(Uri.parse("package:com.briverel.khashiah"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);                   

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);        
        // The item is saved only while a fetch is in progress, so onCreate knows to force a fresh
        // load.
        if(trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
	/*
	 * Called by the framework when the user answers yes or no to a permission 
	 * request dialog.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; a denial does
        // nothing, and the pending pair is cleared in every case.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * With a saved playlist, refreshes ads and re-syncs: an EXPANDED status re-expands from
     * resources and a SAVED status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
        if(playlistExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status = Audio94301_PlaylistManager.getStatus(Audio94301.this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
        }
    }
    
	/**
	 * Binds AudioService once, guarded by the two flags, binds the cache service on every start,
	 * registers the three local receivers if they are not registered, then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
        	bindRequested = true;
			Intent intent = new Intent(
					"com.briverel.khashiah.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			intent.putExtra("com.briverel.khashiah.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and always unbound in onStop, so those two calls must stay
        // balanced.
        bindService(new Intent("com.briverel.khashiah.AudioCache.action.START", null, this, AudioCacheService.class),
        		cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field again.
        if(audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.briverel.khashiah.broadcast.STATE_CHANGED");
        	filter.addAction("com.briverel.khashiah.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.briverel.khashiah.broadcast.POSITION_CHANGED");
        	filter.addAction("com.briverel.khashiah.broadcast.TRACK_CHANGED");
        	filter.addAction("com.briverel.khashiah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if(audioServiceReceiver != null) {
        		broadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
        }
        if(ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.briverel.khashiah.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.briverel.khashiah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if(ringtoneReceiver != null) {
        		broadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }
        if(playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if(playlistReceiver != null) {
        		broadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }
    	refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and forgets the title view and
	 * seek bar.
	 */
	@Override
	public void onStop() {
		super.onStop();

	    if (playlistExpandable) {
	    	if(!Audio94301_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
	    	}
	    }
	    if(cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
	    // Unbinding only when a bind was requested avoids unbinding a connection that was never
	    // bound.
	    if(bindRequested) {
	    	unbindService(audioServiceConnection);
	    	serviceBound = false;
	    	bindRequested = false;
	    }
	    unbindService(cacheServiceConnection);
	    cacheBound = false;
        if(audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
    	trackTitleView = null;
    	seekBar = null;
    	stopRefreshAnimation();
	}
	
	/**
	 * Play hands this playlist to the service and starts its selected index, 0 when there is no
	 * playlist; pause and stop send the service's own actions.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
    			Intent intent = new Intent(
    					audioService.getPlayAction(), 
    					null, 
    					Audio94301.this, 
    					audioService.getClass());
    			intent.putExtra("com.briverel.khashiah.extra.TRACK_INDEX", 
    						playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.briverel.khashiah.extra.PLAYER_TYPE", 0);
            	startService(intent);
            	getEventName();
            	getString(R.string.Audio94301_activity_title);
            	Analytics.logEvent("Audio", "Play", "Audio94301");
            }
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), 
						null, 
						Audio94301.this, 
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						Audio94301.this, 
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
        	// Prev and next go to the service when it plays this playlist; otherwise only the
        	// local selection moves and the rows are redrawn, with a toast when there is no
        	// playlist.
        	if(isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, Audio94301.this, audioService.getClass()));
        	} else if(playlist != null) {
        		playlist.previousTrack();
                // Notify adapter that current track may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if(id == R.id.next) {
        	if(isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio94301.this, audioService.getClass()));
        	} else if(playlist != null) {
        		playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                // Notify adapter that current track may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each with its own toast.
			ShuffleMode mode = currentShuffleMode();
			if(mode == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			RepeatMode mode = currentRepeatMode();
			switch(mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Builds the info dialog around audio_track_info and keeps its view for onPrepareDialog; OK
	 * and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		View trackInfoContentView;
		switch(id) {
		case DIALOG_TRACK_INFO: 
			LayoutInflater factory = LayoutInflater.from(Audio94301.this);
			trackInfoContentView = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = trackInfoContentView;
            dialog = new AlertDialog.Builder(Audio94301.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoContentView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
			            public void onClick(DialogInterface dialog, int which) {
							// Clear state when users click OK.
							showingTrackInfo = false;
			            }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Clear state when users cancel
							showingTrackInfo = false;
						}					
			        })
			        .create();
			return dialog;
			
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate progress dialog; cancelling it cancels the running task and removes
			// the dialog so it is rebuilt next time.
			dialog = new ProgressDialog(Audio94301.this);
			ProgressDialog progress = (ProgressDialog) dialog;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
	            new DialogInterface.OnCancelListener() {
				    @Override
					public void onCancel(DialogInterface dialog) {
				    	if(trackInfoTask != null) {
				    		trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		trackInfoItem = null;
				    		removeDialog(DIALOG_GETTING_TRACK_INFO);
				    	}
				    }
		        }
			);
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

    /**
     * Return from the write-settings page: with access granted and a pending action, continue with
     * the storage permission; otherwise drop the pending action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Background pass that reconciles the cache records of each playlist row with the files on
	 * storage and with the service's current track; onPostExecute redraws the rows when anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

	    /**
	     * Set before execute; the task reads the activity's playlist and both services directly
	     * from this reference.
	     */
	    Audio94301 activity;

        @Override
        protected void onCancelled() {
        }

		@Override
        protected Boolean doInBackground(Object[] params) {
            // Cache metadata may have changed.
            boolean changed = false;
            // Storage counts as readable when mounted read-write or read-only.
            if(activity.playlist != null && activity.audioCacheService != null) {
	            String state = Environment.getExternalStorageState();
	            boolean canAccess = false;
	            if(Environment.MEDIA_MOUNTED.equals(state) 
	                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	            {
	                canAccess = true;
	            }

	            boolean autoDownload = AutoDownloadPrefs.isEnabled();
	        	if(activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem item;
					// When the service plays another playlist, an empty item is compared instead,
					// so no row counts as current.
					if(isServicePlaylist) {
		                item = activity.audioService.getCurrentItem();
					} else {
						item = AudioItem.createEmpty();
					}
		            for(int i = 0, len = activity.playlist.getSize(); i < len && !isCancelled(); i++) {
		                AudioItem fullItem = activity.playlist.getItem(i);
		                if(fullItem != null) {
	                        String url = fullItem.url;
	                        boolean isCurrentItem = false;
				            // URLs are normalized and compared ignoring case, so two spellings of
				            // the same address mark the same row as current.
				            if(item != null && fullItem.url != null && item.url != null) {
		                		isCurrentItem = AudioItem.normalize(fullItem.url)
		                							.equalsIgnoreCase(AudioItem.normalize(item.url));
				            }
                			if(activity.audioCacheService.isItemPresent(url)) {
            					CacheItem cacheItem = activity.audioCacheService.getItem(url);
	            				// A pinned entry loses its pin when its file is gone or storage is
	            				// unreadable; a downloaded unpinned entry is pinned if its file
	            				// exists and reset to NONE otherwise.
	            				if(cacheItem.pinned) {
		            				if(!(canAccess && fileExistsInCache(activity, cacheItem.fileName))) {
	            						activity.audioCacheService.setItemPinned(url, false);
	            						changed = true;
	            					}
                				} else if(cacheItem.state == CacheItemState.DOWNLOADED) {
		            				if(canAccess && fileExistsInCache(activity, cacheItem.fileName)) {
		            					activity.audioCacheService.setItemPinned(url, true);
		            				} else {
    		            				activity.audioCacheService.setItemState(url, CacheItemState.NONE);
		            				}
                        			changed = true;
                				}
                				CacheItemState itemState = cacheItem.state;
	            				// With auto-download on, queued non-live items are downloaded;
	            				// rows still marked PLAYING or STREAMING that are not the
	            				// service's current item are set to STOPPED.
	            				if(autoDownload && itemState == CacheItemState.QUEUED) {
	                				if(fullItem.hasStreamInfo() && !fullItem.streamInfo.isLiveStream()) {
			            				activity.audioCacheService.downloadItem(fullItem.url);
	                				}
	            				} else if((itemState == CacheItemState.PLAYING || itemState == CacheItemState.STREAMING) 
	                					&& (!isServicePlaylist || !isCurrentItem)) 
	                			{
		            				activity.audioCacheService.setItemState(url, CacheItemState.STOPPED);
		            				changed = true;
	                			}
            				}
            				// The current row's state follows the service: STREAMING or PLAYING
            				// while playing, PAUSED while paused; any other service state leaves
            				// it unchanged.
            				if(isServicePlaylist && isCurrentItem) {
		            			if(activity.audioService.isPlaying()) {
		            				if(activity.audioService.isStreaming()) {
		            					activity.audioCacheService.setItemState(url, CacheItemState.STREAMING);
		            				} else {
			            				activity.audioCacheService.setItemState(url, CacheItemState.PLAYING);
		            				}
		            				changed = true;
		            			} else if(activity.audioService.isPaused()) {
		            				activity.audioCacheService.setItemState(url, CacheItemState.PAUSED);
		            				changed = true;
		            			}
            				}
			            }
	                }
			    } else {
			    	// Without a bound playback service only the pin and file checks run.
			    	for(int i = 0, len = activity.playlist.getSize(); i < len && !isCancelled(); i++) {
		                AudioItem fullItem = activity.playlist.getItem(i);
		                if(fullItem != null) {
                            String url = fullItem.url;
                			if(activity.audioCacheService.isItemPresent(url)) {
           						CacheItem item = activity.audioCacheService.getItem(url);
	            				if(item.pinned) {
	            					if(!(canAccess && fileExistsInCache(activity, item.fileName))) {
	            						activity.audioCacheService.setItemPinned(url, false);
	            						changed = true;
	            					}
	                			} else if(item.state == CacheItemState.DOWNLOADED) {
		            				if(canAccess && fileExistsInCache(activity, item.fileName)) {
		            					activity.audioCacheService.setItemPinned(url, true);
		            				} else {
    		            				activity.audioCacheService.setItemState(url, CacheItemState.NONE);
		            				}
                       				changed = true;
	                			}
                			}
		                }
		            }
			    }
		    }
            return changed;
		}
		
        @Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task or an unchanged cache leaves the rows as they are.
			if(!isCancelled() && changed && activity.recyclerView != null) {
	            // Notify adapter that current track may have changed
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if(adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
		}
	}
    
    /**
     * Copies the position into the seek bar and label, then reposts itself every second while the
     * service reports playing; a pause or stop ends the loop until refreshPlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
            if(audioService != null) {
                if(seekBar != null) {
	                // A position of -1 is passed to the seek bar unchanged while the label shows
	                // 0:00.
	                int curTime = audioService.getCurrentPosition();
	                // The AudioService returns -1 if the player isn't started.
	                if (curTime != -1) {
	                    seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
	                } else {
	                    seekBar.setProgress(curTime);
                        setCurrentTimeText("0:00");
	                }
	                
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
    	
    };
}
