/*
 * Keeps an in-memory map of audio items (URLs, download state, local paths) as an Android service
 * and coordinates the helper services that download, load, save and update such maps. Requests
 * arrive through onStartCommand or the public methods; work goes out to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as intents. Their replies come back as
 * local broadcasts to four inner receivers registered in onCreate, which update the current map,
 * the watched URLs and the pending load and save names, then re-broadcast results under this
 * service's own ACTION_ constants. While downloads are watched the service runs in the foreground
 * with a progress notification; when the watched count falls to zero it saves the map if it
 * changed and leaves the foreground.
 */
package com.brivorio.ringtonesdragonballforandroid;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One AudioCacheMap, held in cache, is current at a time and currentFileName names the file it
 * belongs to; most public methods act on it and return a neutral value once onDestroy has set it
 * to null.
 */
public class AudioCacheService extends Service implements CacheStatusCallback {
	/**
	 * Shared by every instance and created lazily by putCache, so it stays null until the first
	 * store and getCache checks for that; a ConcurrentHashMap allows access from several threads
	 * but rejects null keys and values.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * URLs whose downloads this service is watching; reset to null when it empties, so every
	 * reader treats null as empty.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	// Number of downloads being watched. When it goes back to 0 the foreground
	// notification is stopped.
	private int activeDownloads;

	/**
	 * Optional listener that statusListener forwards each status change to; null means nothing is
	 * forwarded.
	 */
	private CacheStatusCallback.StatusListener callback;

	/**
	 * Empty until openCache or switchCache names a file, and download() sends it with each request
	 * so replies can be matched to this map.
	 */
	private String currentFileName = "";
	/**
	 * A file name to load once the pending save has been answered; every saver reply loads it and
	 * clears it.
	 */
	private String queuedFileName = "";

	/**
	 * Saves under currentFileName only when a change is newer than the last successful save;
	 * called when watched downloads finish and from onDestroy.
	 */
	private void saveIfChanged()
	{
		if(hasPendingChanges())
			saveFile(currentFileName);
	}

	/**
	 * Stores a private preference flag "notfound_" plus the name, e.g. notfound_old.cache = true,
	 * which makes requestMerge skip that file from then on; apply writes it in the background.
	 */
	private static void markNotFound(Context context, String name)
	{
		if(name == null || name.length() <= 0)
			return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null)
			return;
		editor.putBoolean("notfound_" + name, true);
		editor.apply();
	}

	/**
	 * Name the saver is currently writing; startSave drops a second request for the same name, and
	 * saver replies for any other name are ignored.
	 */
	private String pendingSaveFile;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Each of the three saver replies is acted on only when its file name equals pendingSaveFile,
	 * then clears that name and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;

				// Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
				// hasPendingChanges still reports the changes and a later saveIfChanged tries
				// again.
				markSaved();
				broadcastSaved(filename);
				pendingSaveFile = "";
				// A file queued while the save ran is loaded only now, after the saver has
				// answered.
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;

				broadcastCancelled(filename);
				pendingSaveFile = "";
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;

				// The generic error carries an empty EXTRA_FILE and no message.
				sendError();
				pendingSaveFile = "";
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Both times are milliseconds from System.currentTimeMillis and start at 0, so nothing counts
	 * as pending until markChanged runs; e.g. a change at 1000 after a save at 900 is pending,
	 * while equal times are not.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * A null or empty name is ignored, and a null map removes the entry, because ConcurrentHashMap
	 * cannot hold null values.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if(filename == null || filename.length() <= 0)
			return;
		if(caches == null)
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if(caches == null)
			return;
		if(cache != null)
			caches.put(filename, cache);
		else
			caches.remove(filename);
	}

	/**
	 * Returns null for an empty name, before any map was stored, or when nothing is stored under
	 * that name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if(filename == null || filename.length() <= 0 || caches == null)
			return null;
		return caches.get(filename);
	}

	/**
	 * Dropping the set once empty keeps the rule that null means no watched URLs.
	 */
	void removeDownload(String url)
	{
		if(pendingUrls != null)
		{
			pendingUrls.remove(url);
			if(pendingUrls.isEmpty())
				pendingUrls = null;
		}
	}

	/**
	 * download() relies on this to ignore a second request for a URL it is already watching.
	 */
	final boolean isQueued(String url)
	{
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * ArraySet ignores duplicates, so tracking the same URL twice leaves one entry.
	 */
	private void trackDownload(String url)
	{
		if(pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(url);
	}

	/**
	 * Called by statusListener on every status change and after each load or merge, so any of
	 * those makes saveIfChanged write.
	 */
	void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	void markSaved()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	private boolean hasPendingChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Always saves the current map, even when onStartCommand passes a name other than
	 * currentFileName.
	 */
	private void saveFile(String filename)
	{
		startSave(filename, cache);
	}

	/**
	 * The map is stored in caches under filename and only the name goes in the intent; a request
	 * for a different name replaces pendingSaveFile, so the earlier save's reply will then be
	 * ignored.
	 */
	private void startSave(String filename, AudioCacheMap newCache)
	{
		if(filename == null || filename.length() <= 0 || newCache == null || filename.equals(pendingSaveFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(filename, newCache);
		intent.putExtra(EXTRA_FILENAME, filename);
		pendingSaveFile = filename;
		// ContextCompat starts a foreground service on API 26 and later and a plain service before
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Set only by loadFile; merge requests from requestMerge never set it, so their replies are
	 * told apart by EXTRA_MERGE_AND_DELETE instead.
	 */
	private String pendingLoadFile;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles loader replies, splitting them into merge requests and ordinary loads of the current
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{

					// A failed merge (current file, or no map stored under the name) returns false
					// and broadcasts nothing.
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						if(mergeAndDelete(filename))
						{
							markChanged();
							broadcastLoaded(filename);
							return;
						}
					}
					else if(filename.equals(currentFileName))
					{
						// switchCache stored a fresh map under this name before starting the load;
						// if that same map is still stored, no merge happens, otherwise the map
						// used while loading is merged by AudioCacheMap.merge into the stored one.
						switchCache(filename, true);
						if(filename.equals(queuedFileName))
							queuedFileName = "";
						markChanged();
						broadcastLoaded(filename);
						pendingLoadFile = "";
					}
				}
			}

			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingLoadFile))
				{
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge request the file is flagged so requestMerge will not ask for it
				// again; for an ordinary load only the pending file produces an error broadcast.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(pendingLoadFile))
				{
					sendError();
					pendingLoadFile = "";
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge requests are dropped without a broadcast.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (filename != null && filename.equals(pendingLoadFile)) {
						sendError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	// Merges the loaded cache into the current one, then deletes its file and marks it as not found.
	private boolean mergeAndDelete(String filename)
	{
		if(filename == null || filename.length() <= 0 || filename.equals(currentFileName))
			return false;
		AudioCacheMap cache = getCache(filename);
		if(cache == null)
			return false;
		if(cache != null) // We know it's not null.
		{
			// The loaded map takes over both listeners and, after merge is called on it with the
			// old current map, becomes current and is stored under currentFileName, not under its
			// own name.
			cache.deleteListener = fileDeleteListener;
			cache.statusListener = statusListener;
			if(cache != this.cache && this.cache != null)
				cache.merge(this.cache);
			this.cache = cache;
			putCache(currentFileName, this.cache);
		}
		// The file is deleted in the background and its result is ignored; e.g. merging "b" into
		// current "a" leaves caches with "a" mapped to the map loaded from b, no "b" entry, and
		// notfound_b set.
		File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if(file.exists())
		{
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success)
				{
				}
			});
			deleteTask.execute(path);

		}
		markNotFound(this, filename);
		if(filename != null && filename.length() > 0)
		{
			if(caches != null)
				caches.remove(filename);
		}
		return true;
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
	 * file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				if(key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra(EXTRA_PATH);
				// Autoplay fires before the DOWNLOADED broadcast, and a CanceledException is
				// ignored so the download is still reported.
				if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					// This downloaded file should now be ready to play.
					if(autoplayIntent != null)
					{
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {

						}
					}
				}
				// Only a watched URL is unwatched and counted as finished; an unwatched one is
				// just re-broadcast.
				if(isQueued(key))
				{
					removeDownload(key);
					broadcastDownloaded(key, path);
					onDownloadFinished();
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				// Cancel and error replies only unwatch the URL and broadcast nothing.
				if(key != null && key.length() > 0 && isQueued(key))
				{
					removeDownload(key);
					onDownloadFinished();
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0 && isQueued(key))
				{
					removeDownload(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * Without a stored map a fresh empty map becomes current at once, is stored under the name,
	 * and a load starts whose LOADED reply calls this again; with a stored map that map is adopted
	 * with this service's listeners and, when asked, merge is called on it with the outgoing map.
	 */
	private void switchCache(String newFileName, boolean saveChangesToOldCache)
	{
		AudioCacheMap newCache = getCache(newFileName);
		if(newCache == null)
		{
			cache = new AudioCacheMap(fileDeleteListener);
			cache.statusListener = statusListener;
			putCache(newFileName, cache);
			loadFile(newFileName);
		}
		else
		{
			newCache.deleteListener = fileDeleteListener;
			newCache.statusListener = statusListener;
			if(saveChangesToOldCache && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		// Set only after loadFile has run; the loader's reply arrives later and is matched against
		// this name.
		currentFileName = newFileName;
	}

	/**
	 * Ignores empty names and a repeat of the load already pending; uses a plain startService,
	 * unlike saves.
	 */
	final void loadFile(String filename)
	{
		if(filename == null || filename.length() <= 0 || filename.equals(pendingLoadFile))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		pendingLoadFile = filename;
		startService(intent);
		if(filename.equals(queuedFileName))
			queuedFileName = "";
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles FileDownloader replies; each carries the cache file name that was current when the
	 * download was requested.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String updaterFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// A reply for another file is still applied when the URL exists in the current map;
			// e.g. a download requested under "a" after switching to "b" updates b only if b holds
			// that URL.
			boolean currentFile = updaterFileName != null && updaterFileName.equals(currentFileName);
			if ("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				// && binds tighter than ||, so this returns when the URL is empty, or when the
				// reply is for another file and the URL is not in the current map.
				if(url == null || url.length() <= 0 || !currentFile && !cache.contains(url))
					return;

				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
				trackDownload(url);
				broadcastDownloading(url, toPath);
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if(url == null || url.length() <= 0)
					return;

				if(currentFile || cache.contains(url))
				{
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setCached(url, true);
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						// This downloaded file should now be ready to play.
						if(autoplayIntent != null)
						{
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					// Read before removeDownload, which clears the membership isQueued checks.
					boolean onDownloadFinished = currentFile || isQueued(url);
					removeDownload(url);
					broadcastDownloaded(url, toPath);
					if(onDownloadFinished)
						onDownloadFinished();
				}

				// Downloads for another cache file are recorded by the AudioCacheUpdater.
				if(!currentFile)
				{
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					sendSetDownloaded(updaterFileName, url, path, intent);
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if(url == null || url.length() <= 0 || !currentFile && !cache.contains(url))
					return;

				long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				// Shows only the last path segment, e.g. /data/x/tone.mp3 gives tone.mp3.
				String from = toPath != null ? getFileName(toPath) : "";
				final Notification notification = getNotificationBuilder().setContentText(from).setProgress((int)totalBytes, (int)progressBytes, false).build();
				// Uses the same id as startForeground, so this replaces the foreground
				// notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if(url == null || url.length() <= 0 || !currentFile && !cache.contains(url))
					return;
				cache.setStatus(url, CacheItem.CacheState.CANCELLED);

				if(currentFile || isQueued(url))
				{
					removeDownload(url);
					onDownloadFinished();
				}
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if(url == null || url.length() <= 0 || !currentFile && !cache.contains(url))
					return;
				cache.setStatus(url, CacheItem.CacheState.ERROR);
				final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// With a message, the error broadcast carries the message in EXTRA_FILE; otherwise
				// the generic sendError is used.
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction(ACTION_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_FILE, message);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					sendError();
				}
				if(currentFile || isQueued(url))
				{
					removeDownload(url);
					onDownloadFinished();
				}

			}
		}
	}

	/**
	 * Like every broadcast helper here, sends through LocalBroadcastManager with CATEGORY_DEFAULT,
	 * so only receivers in this process see it.
	 */
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a cached file was removed, from the delete listener or deleteCachedFile.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent from the downloader and updater receivers once a file is on disk.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only after the saver confirms a save.
	 */
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after an ordinary load or a successful merge.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by saver and loader cancel replies.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Assigned in onCreate; every broadcast helper needs onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Built once and reused, so settings persist between builds; download() resets the text to ""
	 * but a progress bar set by a PROGRESS reply stays. The channel id matches the one created in
	 * onCreate, and setOnlyAlertOnce keeps repeated progress updates quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);

		return notificationBuilder;
	}


	/**
	 * Unlike sendError, carries both the file or URL and a readable message.
	 */
	final void broadcastError(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);

		broadcastManager.sendBroadcast(intent);
	}

	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to every map this service makes current, turning delete results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String url, String path, boolean success)
		{
			if(success)
			{
				broadcastDeleted(url, path);
			}
			else
			{
				broadcastError(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created with the instance; onCreate attaches statusListener and onDestroy sets this to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(fileDeleteListener);
	/**
	 * Each status change marks the map changed so saveIfChanged will write it, broadcasts the
	 * state by its enum name, then forwards to callback.
	 */
	private CacheStatusCallback.StatusListener statusListener = new CacheStatusCallback.StatusListener() {

		@Override
		public void onStatusChanged(String URL, CacheItem.CacheState status)
		{
			markChanged();
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, URL);
			broadcastManager.sendBroadcast(intent);
			if (callback != null)
				callback.onStatusChanged(URL, status);

		}
	};

	/**
	 * Copies every extra of the downloader's broadcast, including any autoplay PendingIntent, then
	 * sets the file name, key and path; returns without sending if any of the three is null or
	 * empty.
	 */
	private void sendSetDownloaded(final String audioCacheFileName, final String key, final String path, final Intent intent) {
		if (audioCacheFileName == null || audioCacheFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;

		final Intent updaterIntent = new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if(intent != null)
			updaterIntent.putExtras(intent.getExtras());
		updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
		updaterIntent.putExtra(EXTRA_KEY, key);
		updaterIntent.putExtra(EXTRA_PATH, path);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Keeps the text after the last '/', e.g. a/b/c.mp3 gives c.mp3; '\\' is looked for only when
	 * no '/' exists, and a path with neither is returned unchanged.
	 */
	static String getFileName(String filePath) {
		if (filePath == null)
			return "";

		int start = filePath.lastIndexOf('/');
		if (start < 0)
			start = filePath.lastIndexOf('\\');

		if (start >= 0)
			filePath = filePath.substring(start + 1);

		return filePath;
	}

	/**
	 * Receivers call this for current-file downloads that download() did not count, so the count
	 * can go below zero.
	 */
	void onDownloadFinished()
	{
		--activeDownloads; // Decrement how many downloads we're watching for. If it's 0, call stopForeground(true).
		if(activeDownloads <= 0)
		{
			activeDownloads = 0; // Just in case. Clean up any bad state if it needs cleaning up.
			// Saving comes before stopForeground(true), which also removes the notification.
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns true when the URL was already watched, already cached, or a download was started;
	 * false when caching is disabled or no download could start.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isQueued(url))
			return true;
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The count rises and the service enters the foreground before any check, so the
		// ALREADY_IN_CACHE and disabled-cache exits call onDownloadFinished to balance it.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if(cache != null && url != null && url.length() > 0)
		{
			if(!overwrite && cache.isDownloaded(url))
			{
				String existingPath = cache.getPath(url);
				// A downloaded entry whose file is missing falls through and is downloaded again.
				if(new File(existingPath).exists())
				{
					cache.setStatus(url, CacheItem.CacheState.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction(ALREADY_IN_CACHE);
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra(EXTRA_FROM_URI, url);
					cachedIntent.putExtra(EXTRA_TO_PATH, existingPath);
					broadcastManager.sendBroadcast(cachedIntent);
					onDownloadFinished();
					return true;
				}
			}
			if(!CachePreferences.isCacheEnabled())
			{
				onDownloadFinished();
				return false;
			}

			// The entry gets a fresh file name inside the cache folder before the downloader is
			// told the target path.
			cache.setStatus(url, CacheItem.CacheState.QUEUED);
			new File(cache.getFolder()).mkdirs();
			String filename = cache.createFileName(url);
			cache.setFileName(url, filename);

			Intent intent = new Intent(this, FileDownloader.class);

			intent.putExtra(EXTRA_FROM_URI, url);
			intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
			intent.putExtra(EXTRA_ACCEPT_HEADER, TYPE_AUDIO);
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The downloader echoes this name back, and FileDownloaderReceiver compares it with
			// currentFileName to route the reply.
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if(autoplayIntent != null)
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

			intent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add(TYPE_HTML);
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
			startService(intent);
			trackDownload(url);
			return true;
		}
		return false;
	}

	/**
	 * Each of these setters does nothing after onDestroy has cleared cache.
	 */
	public final void setStatus(String url, CacheItem.CacheState status)
	{
		if(cache != null)
			cache.setStatus(url, status);
	}


	public final void setCached(String URL, boolean cached)
	{
		if(cache != null)
			cache.setCached(URL, cached);
	}

	public final void setProgress(String URL, int progress)
	{
		if(cache != null)
			cache.setProgress(URL, progress);
	}

	/**
	 * Requests a download without overwrite, autoplay or a PendingIntent.
	 */
	public final boolean startDownload(String URL)
	{
		return download(URL, false, false, null);
	}

	// Asks the loader to load another cache file so it can be merged into the current one and deleted.
	public final void requestMerge(String filename)
	{
		if(filename.length() <= 0)
			return;
		// A name flagged by markNotFound is never requested again; this service does not clear the
		// flag.
		boolean notFound = false;
		SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(preferences != null)
			notFound = preferences.getBoolean("notfound_" + filename, false);
		if(!notFound && !filename.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			// The loader's reply with EXTRA_MERGE_AND_DELETE set is routed to mergeAndDelete.
			startService(intent);
		}
	}

	// Switches to another cache file, saving the current one first.
	public final void openCache(String filename)
	{
		if(filename.length() <= 0)
			return;
		if(cache != null)
		{
			if(filename.equals(currentFileName))
				return;
			// On the first open there is no name to save under, so the unnamed map is merged into
			// the new file's map rather than saved.
			if(currentFileName == null || currentFileName.length() <= 0)
			{
				switchCache(filename, true);
				return;
			}
			// Stores the map under its old name and starts saving it before switching, and the
			// switch then passes false so it is not merged into the new file.
			putCache(currentFileName, cache);
			saveFile(currentFileName);
		}
		switchCache(filename, false);
	}

	public final void cancelDownload(String URL)
	{
		if(cache != null && URL != null && URL.length() > 0)
		{
			CacheItem.CacheState state = cache.getStatus(URL);
			// Only queued or running downloads are cancelled; the status change and unwatching
			// happen when the CANCELLED broadcast returns.
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				// FileDownloader cancels the download and reports back with a broadcast.
				Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, URL);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * These getters return an empty item, false or "" once cache is null.
	 */
	public final CacheItem getCacheItem(String url)
	{
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	public final boolean isCached(String url)
	{
		return cache != null ? cache.contains(url) : false;
	}

	public final boolean isReady(String url)
	{
		return cache != null ? cache.isDownloaded(url) : false;
	}

	public final String getCachedPath(String url)
	{
		return cache != null ? cache.getPath(url) : "";
	}

	/**
	 * Returns false when caching is disabled or the URL is not downloaded; true when there is no
	 * path, when the missing file's entry is reset at once, or when a background delete starts
	 * whose result is broadcast.
	 */
	public final boolean deleteCachedFile(final String URL)
	{
		if(cache == null || URL == null || URL.length() <= 0 || !CachePreferences.isCacheEnabled())
			return false;

		if(!cache.isDownloaded(URL))
			return false;

		final String path = cache.getPath(URL);
		if(path == null || path.length() <= 0)
			return true;
		if(!new File(path).exists())
		{
			cache.setCached(URL, false); // Make sure the state machine is set to ready.
			cache.setStatus(URL, CacheItem.CacheState.READY);
			return true;
		}

		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onComplete(boolean success)
			{
				if(success)
				{
					cache.setCached(URL, false);
					cache.setStatus(URL, CacheItem.CacheState.READY);
					broadcastDeleted(URL, path);
				}
				else
				{
					broadcastError(URL, getString(R.string.unable_to_delete_file, path));
				}
			}
		});
		deleteTask.execute(path);
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is made for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen and without badge, light or vibration.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheChannel.setShowBadge(false);
			audioCacheChannel.enableLights(false);
			audioCacheChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheChannel);
		}

		// Replaces a missing map or the shared EMPTY map so status changes have a real map with
		// listeners.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(fileDeleteListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is registered once; the pending save and load names are reset with their
		// receivers so stale names from before cannot filter replies.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				pendingSaveFile = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				pendingLoadFile = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	@Override
	public void onDestroy()
	{
		// We don't want to receive any more intents if we're not running.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind instead of onBind for later binds.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
			// Every action, not only START, returns START_NOT_STICKY.
			return START_NOT_STICKY; // If this gets killed while not in use, we don't want to recreate it.
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			// An empty name falls back to currentFileName; with EXTRA_ONLY_IF_CHANGED set, the
			// save runs only when changes are pending.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges())
				saveFile(filename);
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			// Same fallback to currentFileName; nothing is loaded when both names are empty.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			if(filename != null && filename.length() > 0) {
				loadFile(filename);
			}
		}
		else if(action.equals(ACTION_SET_ITEM))
		{

		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE)) {
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Status broadcasts put the state's enum name here and the URL in EXTRA_FILE.
	 */
	public static final String EXTRA_STATUS = "com.brivorio.ringtonesdragonballforandroid.extra.STATUS";
	public static final String EXTRA_FILE = "com.brivorio.ringtonesdragonballforandroid.extra.FILE";
	public static final String ACTION_STATUS_CHANGE = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.SAVED"; // SAVED and LOADED are for the filename.
	public static final String ACTION_LOADED = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.LOADED";

	private NotificationManager unusedGuard = null;

	// Intent data:
	public static final String ACTION_START = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DELETE";
	public static final String EXTRA_OVERWRITE = "com.brivorio.ringtonesdragonballforandroid.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_FROM_URI = "com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.brivorio.ringtonesdragonballforandroid.extra.TO_PATH";

	public static final String ACTION_DOWNLOADING = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DELETED = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.DELETED";
	public static final String ALREADY_IN_CACHE = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String EXTRA_FILENAME = "com.brivorio.ringtonesdragonballforandroid.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.brivorio.ringtonesdragonballforandroid.extra.ERROR_MESSAGE";
	public static final String ACTION_ERROR = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.ERROR";
	public static final String ACTION_CANCELLED = "com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast.CANCELLED";

	/**
	 * Extras exchanged only between this service and the helper services it starts.
	 */
	private static final String EXTRA_ONLY_IF_CHANGED = "com.brivorio.ringtonesdragonballforandroid.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_MERGE_AND_DELETE = "com.brivorio.ringtonesdragonballforandroid.extra.MERGE_AND_DELETE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivorio.ringtonesdragonballforandroid.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.brivorio.ringtonesdragonballforandroid.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.brivorio.ringtonesdragonballforandroid.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivorio.ringtonesdragonballforandroid.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_KEY = "com.brivorio.ringtonesdragonballforandroid.extra.KEY";
	private static final String EXTRA_PATH = "com.brivorio.ringtonesdragonballforandroid.extra.PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.brivorio.ringtonesdragonballforandroid.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.brivorio.ringtonesdragonballforandroid.extra.TOTAL_BYTES";

	/**
	 * Sent as the Accept header and as the one refused MIME type for downloads.
	 */
	private static final String TYPE_AUDIO = "audio/*";
	private static final String TYPE_HTML = "text/html";

}
