/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling one
 * intent at a time and reporting each outcome through local broadcasts. The current playlist is a
 * static field that the rest of the package reads and replaces. Status lives in an instance field
 * and is mirrored into private SharedPreferences, where getStatus and the isXxx helpers read it.
 * Cancel intents are caught in onStartCommand on the main thread, so they can reach a load or an
 * expand while it runs, through the cancelled flag and the active file or builder. Expand builds a
 * new playlist from four string-array resources and can chain a save of the result.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94301_PlaylistManager extends IntentService
{
  private static final String ACTION_BROADCAST_ERROR = "com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.briverel.khashiah.Audio94301.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_CANCEL = "com.briverel.khashiah.Audio94301.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.briverel.khashiah.Audio94301.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.briverel.khashiah.Audio94301.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.briverel.khashiah.Audio94301.PlaylistManager.action.SAVE";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briverel.khashiah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.briverel.khashiah.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.briverel.khashiah.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briverel.khashiah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.briverel.khashiah.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.briverel.khashiah.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briverel.khashiah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * This key in the prefs file holds the name of the last status set by setStatus.
   */
  private static final String PLAYLIST_STATUS_STORE_KEY = "STATUS";
  private static final String SHARED_PREFS_FILENAME = "com.briverel.khashiah.Audio94301.PlaylistManager";
  /**
   * This static field outlives each service instance. Save and expand read it, and it is replaced
   * only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio94301_PlaylistManager()
  {
    super("Audio94301_PlaylistManager");
  }

  /**
   * The error broadcast carries the current status name, so receivers can tell which step failed;
   * file name and playlist id are added only when they are non-null.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra("com.briverel.khashiah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  public static String getPrefix()
  {
    return "com.briverel.khashiah.Audio94301.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; otherwise it returns the last status any service
   * instance persisted.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PLAYLIST_STATUS_STORE_KEY)))
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_STORE_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; load intents without this extra
   * use one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio94301_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
   * status in every case except cancellation.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        // A cancelled load returns null without changing status; onHandleIntent then stores
        // CANCELLED_LOADING. A failed load stores ERROR_LOADING below.
        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.State.FAILED))
        {
          // Example: with a max age of 86400000 and a file timestamp two days old, the age is
          // 172800000, so the playlist is STALE and null is returned. A timestamp in the future
          // gives a negative age and also counts as stale.
          long age = now - this.playlistFile.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = new Playlist(this.playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the load here; onHandleIntent then stores the playlist in the
          // static field and broadcasts.
          AudioService.playlistLoaded(playlist);
        }
        else if (!this.playlistFile.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from save each end in
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(fileName);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }

  /**
   * commit writes the preference before returning, which is acceptable on the worker thread and
   * keeps getStatus in step with the field.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus(PLAYLIST_STATUS_STORE_KEY, newStatus);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running file is marked cancelled only when no save is under way, so a save is
    // left to finish; a pending or running builder is cancelled in any case.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.State.PENDING) || (this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)))
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderSource.PENDING) || (this.playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderSource.RUNNING)))
      this.playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Without this extra, a file older than one day counts as stale.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the load and overrides whatever status loadPlaylist set,
      // including FRESH.
      if ((cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        loadedIntent.putExtra("com.briverel.khashiah.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist already held in the static field, so a load must have
      // succeeded first.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = originalPlaylist.id;
      int filesResId = intent.getIntExtra("com.briverel.khashiah.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // A null file name passes this test; savePlaylist later rejects it with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, originalPlaylist.id);
        expandedPlaylist = null;
      }
      else if (originalPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder is kept in a field so that onStartCommand or onDestroy can cancel it
          // during the build.
          this.playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
          if (this.playlistBuilder != null)
          {
            String[] trackUrls = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.playlistBuilder;
            // The original playlist's default artist, year, album and image are copied onto the
            // builder, so the expanded playlist keeps them.
            builder.defaultArtist = originalPlaylist.defaultArtist;
            builder.defaultYear = originalPlaylist.defaultYear;
            builder.defaultAlbum = originalPlaylist.defaultAlbum;
            builder.defaultImage = originalPlaylist.defaultImage;
            expandedPlaylist = builder.addTracks(trackUrls, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A builder cancelled during the build overrides its result, and nothing is stored.
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the original playlist; after that the static field switches
        // to the expanded one, whose id the broadcast carries.
        AudioService.playlistExpanded(originalPlaylist);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.briverel.khashiah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
        {
          // The chained save runs in the same handler and sets its own statuses: SAVING, then
          // SAVED or ERROR_SAVING.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // cancelling is handled in onStartCommand
    ACTION_CANCEL.equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread even while the worker is busy, which lets a cancel
    // reach the load or expand in progress.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The flag is never cleared, so it holds for the rest of this service instance; a new
        // instance starts with it false.
        this.cancelled = true;
        if (this.playlistFile != null)
          this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if (this.playlistBuilder != null)
          this.playlistBuilder.cancel();
        // Stopping the service also leads to onDestroy, which repeats the cancellation for a
        // pending or running file or builder.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
