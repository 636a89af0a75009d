/*
 * Keeps the in-memory audio cache for one current cache file and hands the slow work to separate
 * services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater records a finished download in a cache file that is not
 * current. Requests come in through the public methods or through action intents in
 * onStartCommand. Each job reports back through local broadcasts, which four inner receivers
 * registered in onCreate turn into item state changes and into this service's own AudioCache
 * broadcasts. loadingFileName and savingFileName hold the file whose load or save is running, so a
 * repeat request for the same file is skipped. activeDownloadCount rises with each download sent
 * out and keeps the service in the foreground until every result has come back. A static registry
 * shares the loaded maps, keyed by file name, across the process.
 */
package com.briverel.khashiah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a LocalBinder wrapping this instance. Started clients send action intents
 * handled by onStartCommand. cacheMap is the map that every item query and update uses, and
 * currentFileName is the file it belongs to.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles saver results only for the file in savingFileName, so a result for any other name is
     * ignored. On SAVED, CANCELLED and ERROR alike it clears savingFileName and then starts any
     * load that was queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briverel.khashiah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                if ((path != null) && (path.equals(AudioCacheService.this.savingFileName))) {
                    // hasUnsavedChanges compares lastChangeTime with this stamp. For example, a
                    // change at 1000 followed by a save at 1200 gives false, and any status change
                    // after 1200 makes the cache count as changed again.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.briverel.khashiah.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.briverel.khashiah.extra.FILENAME", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // savingFileName is cleared before the queued load starts, so startSaver will
                    // accept a later save under the same name again.
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null)
                        && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        // A non-empty queuedFileName is loaded once the save has finished. The
                        // field is then reset so the same file is not loaded twice.
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                if ((path != null) && (path.equals(AudioCacheService.this.savingFileName))) {
                    // Tells listeners which file's save was cancelled. savingFileName is still
                    // cleared, so a later save of that file is not blocked.
                    AudioCacheService.this.broadcastCancelled(path);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null)
                        && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                if ((path != null) && (path.equals(AudioCacheService.this.savingFileName))) {
                    // A failed save is reported as the generic error, whose FILE extra is empty.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null)
                        && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE folds the loaded map into the current
     * cache and removes the loaded file. A plain LOADED for the current file makes its map
     * current. A LOADED for a file that is no longer current only notifies listeners.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briverel.khashiah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                if ((path != null) && (path.length() > 0)) {
                    // The extra defaults to false when absent, so a plain load never deletes
                    // anything.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.briverel.khashiah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge this cache and delete its file
                        boolean broadcastNeeded = false;
                        // Merging the current file into itself is excluded: it would register the
                        // map under currentFileName and then delete that same file and remove its
                        // registry entry.
                        if ((path != null) && (path.length() > 0) && (!path.equals(AudioCacheService.this.currentFileName))) {
                            // Only a map already in the registry under path can be merged. If none
                            // is there, nothing changes and no broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getMap(path);
                            if (map != null) {
                                // The listeners are reattached so that deletions and status
                                // changes in the merged map reach this service.
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = mapStatusListener;
                                if ((map != AudioCacheService.this.cacheMap)
                                    && (AudioCacheService.this.cacheMap != null)) {
                                    // The items of the current map are merged into the loaded map,
                                    // which then replaces it. The check against the same object
                                    // keeps a map from merging with itself.
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = map;
                                // The merged map is registered under the current file name, so the
                                // next save writes it to the current file. The loaded file's own
                                // registry entry is removed below.
                                AudioCacheService.registerMap(
                                    AudioCacheService.this.currentFileName,
                                    AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(path);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete file asynchronously
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{filePath});
                                }
                                // Records the merged file as gone, so wasNotFound reports it from
                                // now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, path);
                                if ((path != null) && (path.length() > 0) && (caches != null)) {
                                    // Remove the map from the registry
                                    caches.remove(path);
                                }
                                // Set only when a map was actually merged, so a merge with nothing
                                // to take in sends no LOADED broadcast.
                                broadcastNeeded = true;
                            }
                        }
                        if (broadcastNeeded) {
                            // Only broadcast if we changed anything
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // Notify all those waiting for the file to be loaded
                            AudioCacheService.this.broadcastLoaded(path);
                        }
                    } else if (path.equals(AudioCacheService.this.currentFileName)) {
                        // A plain load only becomes the current cache for the file that is still
                        // current; another file's map stays in the registry, see below.
                        AudioCacheService.this.selectCacheFile(path, true);
                        // When the load finishes, a queued request for the same file is already
                        // satisfied, so it is dropped rather than loaded a second time.
                        if (path.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        // Taking in a loaded map counts as a change, so the next saveIfChanged
                        // writes the current file.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        // Notify all those waiting for the file to be loaded
                        AudioCacheService.this.broadcastLoaded(path);
                        // Cleared after the broadcast, so startLoader will again accept this file
                        // name.
                        AudioCacheService.this.loadingFileName = "";
                    } else if (path.equals(AudioCacheService.this.loadingFileName)) {
                        // A load for a file that was no longer current leaves cacheMap unchanged.
                        // Its map stays in the registry, and listeners are only told that it
                        // loaded.
                        AudioCacheService.this.broadcastLoaded(path);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                // Only a cancel for the load still being tracked is reported and clears
                // loadingFileName.
                if ((path != null) && (path.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(path);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.briverel.khashiah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briverel.khashiah.extra.MERGE_AND_DELETE", false);
                // A missing file that was meant to be merged is only recorded in preferences. No
                // error is broadcast for it.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, path);
                } else {
                    // A missing file on a plain load is reported as the generic error and frees
                    // loadingFileName.
                    if ((path != null) && (path.equals(AudioCacheService.this.loadingFileName))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briverel.khashiah.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Only the tracked plain load reports an
                // error and is cleared.
                if ((!mergeAndDelete) && (path != null) && (path.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the DOWNLOADED branch of
     * FileDownloaderReceiver starts for downloads that belong to a non-current cache file. A key
     * that is still in pendingDownloads also counts in activeDownloadCount and is released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briverel.khashiah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.briverel.khashiah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.briverel.khashiah.extra.AUTOPLAY", false);
                    // The PendingIntent travels in the extras copied from the downloader's
                    // broadcast, so playback can begin once the other cache file has recorded the
                    // download.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.briverel.khashiah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator cannot be sent. The
                                // exception is swallowed so that the bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service counted as pending lowers activeDownloadCount. Any
                    // other key just produces the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped once it is empty. isPendingDownload treats
                                // null as empty, and addPendingDownload creates a new set when
                                // needed.
                                pendingDownloads = null;
                            }
                        }
                        // Notify all those waiting for the file to be downloaded
                        broadcastDownloaded(key, path);
                        // For example, two downloads sent out make the counter 2. The first result
                        // leaves 1. The second brings it to 0, which saves a changed cache and
                        // leaves the foreground, removing the notification.
                        activeDownloadCount--;
                        // Clamped at zero, so extra results never leave the counter negative for
                        // the next download.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download this service did not count still produces the DOWNLOADED
                        // broadcast, but the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.briverel.khashiah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader broadcasts. A download counts as current when its
     * AUDIO_CACHE_FILENAME extra, set in download to the file that was current then, still equals
     * currentFileName. Broadcasts for other files are handled only for keys the current map
     * already holds. Each action has its own if, and only one of them matches any intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.briverel.khashiah.extra.AUDIO_CACHE_FILENAME");
            // Null when the downloader sent no cache file name, and in that case the download is
            // never treated as current.
            boolean isCurrent = (cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.currentFileName));
            if ("com.briverel.khashiah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI");
                // When the download is current, a key is handled even if cacheMap does not contain
                // it.
                if ((key != null) && (key.length() > 0) && (isCurrent || (AudioCacheService.this.cacheMap.contains(key)))) {
                    String path = intent.getStringExtra("com.briverel.khashiah.extra.TO_PATH");
                    // DOWNLOADING marks the key pending. The key is already pending from
                    // download(), and being a set, adding it again changes nothing.
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.briverel.khashiah.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.briverel.khashiah.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.briverel.khashiah.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.briverel.khashiah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // The current map is updated only when the download belongs to it or the map
                    // already has the key. A download for another cache file is also passed on
                    // below.
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(key))) {
                        String path = intent.getStringExtra("com.briverel.khashiah.extra.TO_PATH");
                        // A downloaded item is pinned before its state becomes DOWNLOADED.
                        AudioCacheService.this.cacheMap.setPinned(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.briverel.khashiah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.briverel.khashiah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed, because after removal
                        // isPendingDownload would return false and the counter would not come
                        // down.
                        boolean down = isCurrent || (isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Notify all those waiting for the file to be downloaded
                        broadcastDownloaded(key, path);
                        // The count comes down only for a current or pending download, matching
                        // the rise in download().
                        if (down) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is written into that file by
                    // AudioCacheUpdater, whose SAVED broadcast lands in AudioCacheUpdaterReceiver.
                    // If the current map also has the key, that map has already been updated above
                    // as well.
                    if (!isCurrent) {
                        String outFile = intent.getStringExtra("com.briverel.khashiah.extra.TO_PATH");
                        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                            && (key != null) && (key.length() > 0)
                            && (outFile != null) && (outFile.length() > 0)) {
                            // Record the download in the cache file it belongs to
                            final Intent serviceIntent = new Intent("com.briverel.khashiah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, autoplay ones
                                // included. The three explicit extras below are then set on top of
                                // them.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.briverel.khashiah.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.briverel.khashiah.extra.KEY", key);
                            serviceIntent.putExtra("com.briverel.khashiah.extra.PATH", outFile);
                            // startForegroundService is required on Android O and later to start a
                            // service from a background state. The started service must then call
                            // startForeground.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // PROGRESS only refreshes the notification. No item state changes here.
            if ("com.briverel.khashiah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || (AudioCacheService.this.cacheMap.contains(key)))) {
                    long progressBytes = intent.getLongExtra("com.briverel.khashiah.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.briverel.khashiah.extra.TOTAL_BYTES", 0L);
                    String file = intent.getStringExtra("com.briverel.khashiah.extra.TO_PATH");
                    String filename = "";
                    if (file != null) {
                        // Find filename from full path
                        int ind;
                        // Takes the text after the last '/' or, when there is none, after the last
                        // '\\', as getFileName does. For example, "cache/a/b.mp3" shows "b.mp3".
                        filename = file;
                        ind = filename.lastIndexOf('/');
                        if (ind < 0) {
                            ind = filename.lastIndexOf('\\');
                        }
                        if (ind >= 0) {
                            filename = filename.substring(ind + 1);
                        }
                    }
                    // The bar is determinate, with total bytes as its maximum and progress bytes
                    // as its value. For example, 1,250,000 of 5,000,000 bytes draws a quarter of
                    // the bar. The shared builder keeps this content text until download() resets
                    // it.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)(totalBytes), (int) (progressBytes), false)
                        .build();
                    // Update the notification
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel sets the state to CANCELLED and releases the counted download. No broadcast
            // is sent.
            if ("com.briverel.khashiah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                    && (isCurrent || (AudioCacheService.this.cacheMap.contains(key)))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // On error the state becomes ERROR and the downloader's message, if any, is broadcast.
            // Then the counted download is released exactly as for a cancel.
            if ("com.briverel.khashiah.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                    && (isCurrent || (AudioCacheService.this.cacheMap.contains(key)))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.briverel.khashiah.extra.ERROR_MESSAGE");
                    // The downloader's message goes into the FILE extra here, whereas
                    // broadcastErrorMessage puts the key there and the message under
                    // ERROR_MESSAGE. A missing or empty message falls back to the generic error.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.briverel.khashiah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.briverel.khashiah.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Raised by showForegroundNotification and lowered once for each counted download result. At
     * zero the service saves if changed and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Local broadcasts reach only receivers inside this process. It is set in onCreate, before any
     * receiver is registered.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Updated on each item status change and on each load or merge. It is compared with
     * lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Keys of downloads that are under way. It is null instead of empty, and isPendingDownload
     * allows for that.
     */
    private Set<String> pendingDownloads;

    // File name of the current cache
    String currentFileName = "";

    /**
     * The file a loader is running for. It starts as "" in onCreate and is reset to "" when a load
     * finishes or fails.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * An empty string means no load is waiting for the current save to finish.
     */
    private String queuedFileName = "";
    /**
     * The file a saver is running for. startSaver refuses a second save under the same name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    // Also told when an item's status changes
    private StatusListener externalStatusListener;

    // Caches held in memory, keyed by file name
    private static Map<String, AudioCacheMap> caches;

    /**
     * The capacity given to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Built once and then reused. Callers change its content text and progress before each build,
     * so the last values stay in it until they are set again. The "audio_cache" channel is created
     * in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the counter. Repeated startForeground calls with the same id only update
     * the one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last '/' or, if there is none, after the last '\\'. For example,
     * "a/b/c.mp3" gives "c.mp3". A key with neither separator is returned unchanged, and null
     * gives "".
     */
    static String getFileName(String key) {
        if (key == null) {
            return "";
        }
        int ind = key.lastIndexOf('/');
        if (ind < 0) {
            ind = key.lastIndexOf('\\');
        }
        if (ind >= 0) {
            key = key.substring(ind + 1);
        }
        return key;
    }

    /**
     * The set is created on first use and set back to null when it empties, so every add goes
     * through here.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Saves the current map under currentFileName only when something changed after the last save.
     * With an empty currentFileName, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    final void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * A save needs a non-empty name and a map, and is skipped while a save of that same name is
     * running. The intent carries only the file name, so the map is first put into the registry
     * under that name.
     */
    private void startSaver(final String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)
            && (!fileName.equals(this.savingFileName))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, map);
            saveIntent.putExtra("com.briverel.khashiah.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * If the registry has no map for fileName, a fresh empty map becomes current at once and a
     * load of the file begins. The LOADED broadcast then calls this method again, this time
     * finding the registered map. currentFileName is set in both branches.
     */
    final void selectCacheFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            AudioCacheService.registerMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = mapStatusListener;
            // With mergeCurrent set, the items of the previous current map are merged into the
            // newly selected one, unless both are the same object.
            if (mergeCurrent && (this.cacheMap != null) && (map != this.cacheMap))
                map.mergeFrom(this.cacheMap);
            this.cacheMap = map;
        }
        this.currentFileName = fileName;
    }

    /**
     * The test is strict, so a change made in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.caches != null))
            return AudioCacheService.caches.get(fileName);
        return null;
    }

    /**
     * Ignores a null or empty name. Passing a null cache removes the entry for that name.
     */
    public static void registerMap(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    // Remember that this file could not be found
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns whether we couldn't find this file before
    static boolean wasNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Attached to every map this service makes current. A successful delete is broadcast as
     * DELETED, and a failure is broadcast as an ERROR naming the file.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public void onItemDeleted(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * mapStatusListener is declared further down and is still null here, which is why onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);

    /**
     * Skipped for a null or empty name or while the same file is loading. It uses startService,
     * not startForegroundService as saving does.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.loadingFileName))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.briverel.khashiah.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loadIntent);
            // A load that is started directly takes the place of the same queued request.
            if (fileName.equals(this.queuedFileName))
                this.queuedFileName = "";
        }
    }

    /**
     * Every item status change in the current map marks the cache changed, is broadcast as
     * STATUS_CHANGE with the state's enum name, and is then passed on to externalStatusListener if
     * one is set.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState itemState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.briverel.khashiah.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.briverel.khashiah.extra.STATUS", itemState.name());
            intent.putExtra("com.briverel.khashiah.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, itemState);
            }
        }
    };

    /**
     * Each broadcast below carries CATEGORY_DEFAULT and goes only through the local broadcast
     * manager, so only receivers registered inside this process get it.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FROM_URI", key);
        intent.putExtra("com.briverel.khashiah.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FROM_URI", key);
        intent.putExtra("com.briverel.khashiah.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FROM_URI", key);
        intent.putExtra("com.briverel.khashiah.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, which tells this generic error apart from broadcastErrorMessage,
     * where FILE holds the item key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.briverel.khashiah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briverel.khashiah.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.briverel.khashiah.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Returns whether this item is being downloaded
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null)
                && (key != null)
                && (pendingDownloads.contains(key));
    }

    /**
     * After onDestroy cacheMap is null, and CacheItem.empty() is returned instead.
     */
    public final CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCachePath() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The path of a file in the cache folder.
     */
    public final String getCacheFilePath(String fileName) {
        // Joins the cache directory and fileName. For example, "/data/cache" and "a.mp3" give
        // "/data/cache/a.mp3".
        return new File(getCachePath(), fileName).getPath();
    }

    public final boolean downloadItem(String key) {
        // A plain download: it keeps an existing cached copy and has no autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true as soon as a cached item is found, even when the deletion runs later or the
     * path is empty. It returns false when auto download is disabled, the key is empty or the item
     * is not cached. On a successful asynchronous delete the item is unpinned, set to READY and
     * broadcast as DELETED.
     */
    public final boolean deleteItem(String key) {
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)
            && (AutoDownloadPrefs.isEnabled())) {
            if (this.cacheMap.isCached(key)) {
                final String fileName = key;
                final String path = this.cacheMap.getPath(fileName);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    AudioCacheService.this.cacheMap.setPinned(fileName, false);
                                    AudioCacheService.this.cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
                                    AudioCacheService.this.broadcastDeleted(fileName, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{path});
                    } else {
                        // A file that is already gone is treated as deleted at once, with no
                        // DELETED broadcast.
                        this.cacheMap.setPinned(fileName, false);
                        this.cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean download(final String uri, boolean overwrite, boolean autoplay,
        PendingIntent intent) {
        // A download in progress is not started twice, and the caller still gets true.
        if (isPendingDownload(uri)) {
            // Already downloading it
            return true;
        }
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Overwrite skips this check. Without it, a cached item whose file still exists is set
            // to READY and reported as ALREADY_IN_CACHE instead of being downloaded.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    this.cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (AutoDownloadPrefs.isEnabled()) {
                // The counter rises only for a download that goes out, so each result brings it
                // back down.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED until FileDownloader broadcasts DOWNLOADING.
                this.cacheMap.setState(uri, CacheItem.CacheItemState.QUEUED);
                File dir = new File(this.cacheMap.getDirectory());
                // The result of mkdirs is not checked. A directory that already exists is fine.
                dir.mkdirs();
                // The new file name must be set before getPath is called below, so that TO_PATH
                // points at the new name.
                String fileName = this.cacheMap.getNewFileName(uri);
                this.cacheMap.setFileName(uri, fileName);
                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.briverel.khashiah.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.briverel.khashiah.extra.TO_PATH", this.cacheMap.getPath(uri));
                serviceIntent.putExtra("com.briverel.khashiah.extra.ACCEPT_HEADER", "audio/*");
                // Autoplay extras
                serviceIntent.putExtra("com.briverel.khashiah.extra.AUTOPLAY", autoplay);
                // Records the cache file that is current now. If another file becomes current
                // before the result arrives, FileDownloaderReceiver sends the result to that
                // recorded file through AudioCacheUpdater.
                serviceIntent.putExtra("com.briverel.khashiah.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                serviceIntent.putExtra("com.briverel.khashiah.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    serviceIntent.putExtra("com.briverel.khashiah.extra.AUTOPLAY_INTENT", intent);
                }
                serviceIntent.putExtra("com.briverel.khashiah.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Responses of these MIME types are to be refused by the downloader, as the
                // existing comment says.
                serviceIntent.putStringArrayListExtra("com.briverel.khashiah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);
                // Added after the service is started. From here on, a repeat call returns true at
                // the top without starting a second download.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean isItemPresent(String key) {
        if (this.cacheMap != null) {
            // This and the item methods that follow pass the call to cacheMap. When there is no
            // map, as after onDestroy, each returns false or "" or does nothing.
            return this.cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(key);
        }
        return "";
    }

    public final void setItemSize(String key, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndState(key, size, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(key, pinned);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, because every receiver below is registered with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        // Create/update channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on Android O and later. Low importance with no lights, vibration
            // or badge keeps the download notification quiet, and it is hidden on the lock screen.
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",

                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the EMPTY map is replaced with a fresh one, so that the state updates
        // below have a real map to act on.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        }
        // Attached here because mapStatusListener was still null when the cacheMap field was
        // initialized.
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each receiver is registered only if it is not already set. onDestroy clears each one
        // again after unregistering it.
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briverel.khashiah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briverel.khashiah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briverel.khashiah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.briverel.khashiah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briverel.khashiah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briverel.khashiah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briverel.khashiah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briverel.khashiah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts as "" rather than null, so equals checks against savingFileName behave
                // the same before and after the first save.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briverel.khashiah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briverel.khashiah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.briverel.khashiah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briverel.khashiah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Set to "" for the same reason as savingFileName.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briverel.khashiah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.briverel.khashiah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.briverel.khashiah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onDestroy() {
        // All receivers are unregistered first, so no late result can change state during
        // teardown. Any save started below therefore reports to no receiver in this instance.
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Last chance to write changes. It runs before cacheMap is cleared, because startSaver
        // needs the map.
        saveIfChanged();
        if (this.cacheMap != null) {
            // The listeners are detached because the map may remain in the static registry after
            // this service is gone.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // From here on, the item methods return their empty fallbacks.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Dispatches on the action. SET_ITEM and any unknown action do nothing. DOWNLOAD and
        // DELETE take the item key from FROM_URI.
        if (action.equals("com.briverel.khashiah.AudioCache.action.START")) {
            // Just start the service - already done
        } else if (action.equals("com.briverel.khashiah.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache does nothing.
            if (((fileName == null) || (fileName.length() == 0))
                && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.briverel.khashiah.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a change happened after the last
            // save.
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCache(fileName);
            }
        } else if (action.equals("com.briverel.khashiah.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
            // The same fallback applies as for saving. startLoader ignores an empty name.
            if (((fileName == null) || (fileName.length() == 0))
                && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.briverel.khashiah.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.briverel.khashiah.AudioCache.action.DOWNLOAD")) {
            // Each of the intent's extras is passed straight to download, which itself ignores an
            // empty key.
            download(intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI"),
                    intent.getBooleanExtra("com.briverel.khashiah.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.briverel.khashiah.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra("com.briverel.khashiah.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.briverel.khashiah.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.briverel.khashiah.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

}
