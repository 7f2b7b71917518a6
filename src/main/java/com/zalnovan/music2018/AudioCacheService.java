/*
 * Keeps a cache map of audio items keyed by URI string, answers the CacheStore queries from it,
 * and hands the slow work to separate services: FileDownloader fetches files, AudioCacheSaver
 * writes the map, and AudioCacheLoader reads one back. Three inner receivers, registered in
 * onCreate, take those services' result broadcasts, update the map or the loading and saving
 * fields, and send matching broadcasts of their own. The loading and saving flags and file names
 * stop duplicate requests and let stale results be ignored, and pendingFileName carries a file
 * that play wants loaded once the current cache has finished saving. onDestroy unregisters the
 * receivers, asks for a final save and then nulls cacheMap, which is why each delegating method
 * checks it for null.
 */
package com.zalnovan.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	String cacheFileName = "";//Cache file that has been loaded, if any
	/**
	 * Set by loadCache and cleared when the loader reports LOADED, CANCELLED or ERROR for the
	 * matching file, or when onCreate or onDestroy resets it.
	 */
	boolean loading;
	/**
	 * The file a load is in flight for; empty when none. Loader broadcasts for any other name are
	 * ignored, and loadCache refuses to start this name again.
	 */
	String loadingFileName;
	/**
	 * Set by saveCache and cleared when the saver reports any outcome for savingFileName.
	 */
	boolean saving;
	/**
	 * The file a save is in flight for; empty when none. Only saver broadcasts carrying this exact
	 * name are acted on.
	 */
	String savingFileName;
	CacheListener listener;
	/**
	 * File that play asked for while another cache was loaded. The saver receiver loads it after
	 * the save ends, whether that save succeeded, was cancelled or failed.
	 */
	String pendingFileName = "";

	/**
	 * Replaced by the map parcelled in the loader's LOADED broadcast, and set to null in
	 * onDestroy.
	 */
	CacheStore cacheMap = new AudioCacheMap();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, so cacheMap must really be an
	 * AudioCacheMap or the cast fails. Only a repeat of the file already being saved is refused. A
	 * save to a different name overwrites savingFileName, so the earlier save's broadcasts no
	 * longer match and are ignored.
	 */
	private void saveCache(String filename)
	{

		if (filename == null || filename.length() <= 0 )
			return;

		if (cacheMap == null)
			return;

		// No point in overlapping multiple saves to the same file
		if ((filename.equals(savingFileName)))
			return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		saverIntent.putExtra("com.zalnovan.music2018.extra.AUDIO_CACHE",(AudioCacheMap)cacheMap);
		saverIntent.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);

		// Recorded before the service starts, so the saver receiver can match the result against
		// savingFileName.
		saving = true;
		savingFileName = filename;

		this.startService(saverIntent);
	}

	@Override
	public final CacheItem getItem(String uri_string)
	{
		// With no map, for example after onDestroy, callers get an empty item instead of null.
		return cacheMap != null ? cacheMap.getItem(uri_string) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheListener l)
	{
		listener = l;
	}

	@Override
	public final void setProgress(String uri_string, int value)
	{
		if (cacheMap != null)
			cacheMap.setProgress(uri_string, value);
	}

	@Override
	public final void setItemProgress(String uri_string, int value, CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setItemProgress(uri_string, value, status);
	}

	@Override
	public final void setStatus(String uri_string, CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(uri_string, status);
	}

	@Override
	public final void setFilePath(String uri_string, String path)
	{
		if (cacheMap != null)
			cacheMap.setFilePath(uri_string, path);
	}

	/**
	 * Sent by the downloader receiver. The autoplay flag is passed on exactly as download put it
	 * into the request.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnovan.music2018.extra.TO_PATH", toPath);
		intent.putExtra("com.zalnovan.music2018.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(intent);
	}

	@Override
	public final void setAvailable(String uri_string, boolean value)
	{
		if (cacheMap != null)
			cacheMap.setAvailable(uri_string, value);
	}

	/**
	 * Returns true in two cases: the item is already cached and its file exists, so only
	 * ALREADY_IN_CACHE is broadcast; or a FileDownloader start was requested. It returns false for
	 * a null or empty URI, a missing map, or no connectivity. An item the map calls cached whose
	 * file has gone from disk falls through and is fetched again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cacheMap == null || fromUri == null ||
				!(fromUri.length() > 0))
			return false;

		if (!overwrite &&
				cacheMap.isCached(fromUri))
		{
			String toPath = cacheMap.getFilePath(fromUri);

			File f = new File(toPath);
			if (f.exists())
			{
				// Marks the item READY, so a cache hit never goes through QUEUED or DOWNLOADING.
				cacheMap.setStatus(fromUri, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
				intent.putExtra("com.zalnovan.music2018.extra.TO_PATH", toPath);
				intent.putExtra("com.zalnovan.music2018.extra.AUTOPLAY", autoplay);

				this.sendBroadcast(intent);
				return true;
			}
		}

		// Checked only after the cache-hit path, so cached items can still be served offline.
		if (!ConnectivityUtil.isAvailable())
			return false;

		cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

		File dir = new File(cacheMap.getCacheDirectory());

		// The result is ignored; an existing directory makes mkdirs return false without harm.
		dir.mkdirs();

		String filename = cacheMap.getFileName(fromUri);

		// TO_PATH below is read back from the map after this call, so the downloader gets the path
		// in whatever form the map stores it.
		cacheMap.setFilePath(fromUri, filename);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnovan.music2018.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		intent.putExtra("com.zalnovan.music2018.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.zalnovan.music2018.extra.AUTOPLAY", autoplay);
		// The overwrite argument only decides whether the cache-hit shortcut is skipped; the
		// downloader is always given false here.
		intent.putExtra("com.zalnovan.music2018.extra.OVERWRITE", false);
		// Besides the audio Accept header, text/html is passed as a type the downloader should not
		// accept.
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.zalnovan.music2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

		this.startService(intent);

		return true;
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage and broadcastErrorFile, but FILE is
	 * empty and no ERROR_MESSAGE is sent, so listeners cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	/**
	 * The status goes out as its enum name, so a listener has to turn it back into CacheStatus
	 * with valueOf.
	 */
	final void broadcastStatusChange(String fileUri, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.STATUS", status.name());
		intent.putExtra("com.zalnovan.music2018.extra.FILE", fileUri);
		this.sendBroadcast(intent);
	}

	/**
	 * Unlike the DOWNLOADED broadcast, this one carries no autoplay flag.
	 */
	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnovan.music2018.extra.TO_PATH", toPath);


		this.sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String fromUri)
	{
		return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalnovan.music2018.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return cacheMap != null ? cacheMap.isCached(fromUri) : false;
	}

	@Override
	public final CacheStatus getStatus(String fromUri)
	{
		return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheStatus.NONE;
	}

	/**
	 * Listeners can tell this apart from the other ERROR broadcasts only by the ERROR_MESSAGE
	 * extra being present.
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.zalnovan.music2018.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
	}

	@Override
	public final String getFileUrl(String fromUri)
	{
		return cacheMap != null ? cacheMap.getFileUrl(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
	}

	/**
	 * Asks AudioCacheLoader to read the map from filename; the result arrives later through
	 * AudioCacheLoaderReceiver. The saving flag is not checked here, so a load can start while a
	 * save is still running.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() <= 0 )
			return;

		if (cacheMap == null)
			return;

		// No point in overlapping multiple loads of the same file
		if ((filename.equals(loadingFileName)))
			return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);

		loading = true;
		loadingFileName = filename;

		this.startService(loaderIntent);

		// Clears the pending request once its load has started, so a later save completion does
		// not load the same file a second time.
		if (filename.equals(pendingFileName))
			pendingFileName = "";
	}



	/**
	 * Switches the active cache to filename. Example: with cacheFileName "" it loads at once. With
	 * "a.dat" active, play("b.dat") records b.dat as pending and saves a.dat, and the saver
	 * receiver then loads b.dat. cacheFileName changes only when LOADED arrives, so a second
	 * play("a.dat") before then calls loadCache again, and the loadingFileName check drops that
	 * repeat.
	 */
	public final void play(String filename)
	{
		if (filename == null || filename.length() <= 0 )
			return;

		if (cacheFileName == null || cacheFileName.length() == 0)
		{
			loadCache(filename);
		}
		else if (!filename.equals(cacheFileName))
		{
			// Save the current cache first; the pending file is loaded once saving ends
			pendingFileName = filename;
			saveCache(cacheFileName);
		}
		else
		{
			// Just in case something weird is going on
			pendingFileName = "";
		}
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL request to FileDownloader, and its status changes only
	 * when the downloader later broadcasts CANCELLED. A QUEUED item, or one in any other status,
	 * is left as it is.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap == null || fromUri == null ||
				!(fromUri.length() > 0))
			return;

		CacheStatus status = cacheMap.getStatus(fromUri);

		if (status == CacheStatus.QUEUED)
		{
			// Nothing to do
		}
		else if (status == CacheStatus.DOWNLOADING)
		{
			Intent intent = new Intent("com.zalnovan.music2018.FileDownloader.action.CANCEL");
			intent.setClass(this, FileDownloader.class);
			intent.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
			this.startService(intent);
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, there is no connectivity, or the item
	 * is not cached. It returns true when the stored path is empty, even though nothing is
	 * deleted. An existing file is removed asynchronously by FileDeleteTask, with DeleteCallback
	 * given the URI and path. If the file is already gone, the entry is marked unavailable and
	 * READY straight away.
	 */
	public final boolean deleteItem(String fromUri)
	{
		if (cacheMap == null || fromUri == null ||
				!(fromUri.length() > 0) ||
				!ConnectivityUtil.isAvailable() ||
				!cacheMap.isCached(fromUri))
		{
			return false;
		}

		String toPath = cacheMap.getFilePath(fromUri);

		if (toPath == null || !(toPath.length() > 0))
			return true;

		File f = new File(toPath);
		if (f.exists())
		{
			FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, fromUri, toPath));
			deleteTask.execute(toPath);
		}
		else
		{
			cacheMap.setAvailable(fromUri, false);
			cacheMap.setStatus(fromUri, CacheStatus.READY);
		}

		return true;
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, but it names the file and carries no message.
	 */
	final void broadcastErrorFile(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalnovan.music2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnovan.music2018.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	/**
	 * Turns downloader broadcasts into item statuses: DOWNLOADING becomes DOWNLOADING, DOWNLOADED
	 * makes the item available and DOWNLOADED, CANCELLED becomes CANCELLED, and ERROR becomes
	 * ERROR. Each is relayed except CANCELLED. URIs that are empty or not in the current map are
	 * ignored, including any that were dropped when a load replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 &&
						service.cacheMap.hasItem(fileUri))
				{
					String toPath = intent.getStringExtra("com.zalnovan.music2018.extra.TO_PATH");

					service.cacheMap.setStatus(fileUri, CacheStatus.DOWNLOADING);

					service.broadcastDownloading(fileUri, toPath);
				}
			}

			if ("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 &&
						service.cacheMap.hasItem(fileUri))
				{
					String toPath = intent.getStringExtra("com.zalnovan.music2018.extra.TO_PATH");

					service.cacheMap.setAvailable(fileUri, true);
					service.cacheMap.setStatus(fileUri, CacheStatus.DOWNLOADED);

					// Defaults to false when the downloader leaves the flag out.
					boolean autoPlay = intent.getBooleanExtra("com.zalnovan.music2018.extra.AUTOPLAY", false);

					service.broadcastDownloaded(fileUri, toPath, autoPlay);

				}
			}
			else if ("com.zalnovan.music2018.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 &&
						service.cacheMap.hasItem(fileUri))
				{
					service.cacheMap.setStatus(fileUri, CacheStatus.CANCELLED);
				}
			}
			else if ("com.zalnovan.music2018.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 &&
						service.cacheMap.hasItem(fileUri))
				{
					service.cacheMap.setStatus(fileUri, CacheStatus.ERROR);

					String message = intent.getStringExtra("com.zalnovan.music2018.extra.ERROR_MESSAGE");

					// A non-empty message is forwarded with the URI. Otherwise the generic error
					// goes out, and it carries no URI.
					if (message != null && message.length() > 0)
					{
						service.broadcastErrorMessage(fileUri, message);
					}
					else
					{
						service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Each of the three outcomes ends the save and then loads any pending file. Because of that, a
	 * switch requested by play still goes ahead when the save of the old cache fails or is
	 * cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.zalnovan.music2018.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				// Matching on savingFileName drops results from a save that a newer saveCache call
				// has replaced.
				if (filename != null &&
						filename.equals(service.savingFileName))
				{
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFileName = "";

					if (service.pendingFileName != null && service.pendingFileName.length() > 0)
					{
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}

			else if ("com.zalnovan.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				if (filename != null &&
						filename.equals(service.savingFileName))
				{
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFileName = "";

					if (service.pendingFileName != null && service.pendingFileName.length() > 0)
					{
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
			else if ("com.zalnovan.music2018.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String file = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				if (file != null &&
						file.equals(service.savingFileName))
				{
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";

					if (service.pendingFileName != null && service.pendingFileName.length() > 0)
					{
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED the whole map is replaced by the one parcelled in the broadcast, and cacheFileName
	 * records its file. CANCELLED and ERROR only end the load, so the previous map and
	 * cacheFileName stay in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.zalnovan.music2018.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				if (filename != null &&
						filename.equals(service.loadingFileName))
				{
					service.cacheFileName = filename;
					// The new map replaces the old one and the ServiceCacheListener that onCreate
					// attached to it. Items held only in the old map are no longer seen by the
					// delegating methods.
					service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.zalnovan.music2018.extra.AUDIO_CACHE");

					if (filename.equals(service.pendingFileName))
						service.pendingFileName = "";

					// The loaded map gets a LoadedCacheListener built from this receiver, not the
					// service's listener.
					service.cacheMap.setListener(new LoadedCacheListener(this));

					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("com.zalnovan.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				if (filename != null &&
						filename.equals(service.loadingFileName))
				{
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("com.zalnovan.music2018.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

				if (filename != null &&
						filename.equals(service.loadingFileName))

				{
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	/**
	 * Replaces a null or EMPTY map with a fresh one, attaches the service listener, and sets up
	 * ConnectivityUtil before download or deleteItem can query it. Each receiver is registered at
	 * most once, because the null checks guard a second onCreate. The loading and saving state is
	 * reset when its receiver is registered.
	 */
	@Override
	public void onCreate()
	{
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap();

		cacheMap.setListener(new ServiceCacheListener(this));
		ConnectivityUtil.init(this);

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zalnovan.music2018.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnovan.music2018.FileDownloader.broadcast.ERROR");
			// Filters match only with CATEGORY_DEFAULT, so the helper services' broadcasts must
			// include that category to be received.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// The BroadcastReceiver that tracks downloads
			downloaderReceiver = new FileDownloaderReceiver(this);

			if (downloaderReceiver != null)
			{
				this.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnovan.music2018.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.zalnovan.music2018.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnovan.music2018.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);

			if (saverReceiver != null)
			{
				this.registerReceiver(saverReceiver, intentFilter);

				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnovan.music2018.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.zalnovan.music2018.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnovan.music2018.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);

			if (loaderReceiver != null)
			{
				this.registerReceiver(loaderReceiver, intentFilter);

				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no callback reaches cacheMap after it is nulled below.
	 * The saving fields are reset before the final saveCache, so the duplicate check cannot refuse
	 * it. If no cache file was ever loaded, cacheFileName is empty and saveCache returns without
	 * saving.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFileName = "";
		}

		saveCache(cacheFileName);

		if (cacheMap != null)
		{
			// The listener is detached before the map reference is dropped. After this, every
			// delegating method returns its default value.
			cacheMap.setListener(null);
		}

		cacheMap = null;
	}

	/**
	 * Dispatches on the intent's action. When SAVE_CACHE or LOAD_CACHE carry no FILENAME, the
	 * fixed default cache file name is used. START, SET_ITEM and any unknown action do nothing,
	 * although START still creates the service, and onCreate sets it up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String intentAction = intent.getAction();

		if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

			saveCache(filename != null && filename.length() > 0 ?  filename : "com.zalnovan.music2018_cache.dat");
		}
		else if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");

			loadCache(filename != null && filename.length() > 0 ?  filename : "com.zalnovan.music2018_cache.dat");
		}
		else if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.DELETE"))
		{
			String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");
			deleteItem(fileUri);
		}
		else if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.SET_ITEM"))
		{
			// Nothing yet
		}

		else if (intentAction.equals("com.zalnovan.music2018.AudioCache.action.DOWNLOAD"))
		{
			String fileUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zalnovan.music2018.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.zalnovan.music2018.extra.AUTOPLAY", false);
			download(fileUri, overwrite, autoPlay);
		}

		// Returning START_NOT_STICKY tells the system not to recreate the service after killing it
		// unless start requests are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all have unbound.
		return true;
	}
}
