/*
 * An IntentService that downloads URIs to files on its single worker thread, in arrival order,
 * while CANCEL intents bypass that queue in onStartCommand and mark a URI in a shared concurrent
 * set. onHandleIntent clears any earlier mark, then calls fetch unless the target exists and
 * OVERWRITE is false. fetch checks the HTTP code and content type, broadcasts DOWNLOADING and
 * copies the body, stopping between reads once the URI is marked. The outcome picks the action of
 * one final broadcast that carries FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.zalnovan.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time in the order they come, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	/**
	 * onStartCommand writes this set on the main thread and the worker thread reads it, so it has
	 * to be a concurrent set.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A CANCEL acts at once rather than waiting behind the queued downloads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("com.zalnovan.music2018.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI"));
			return START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.zalnovan.music2018.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.zalnovan.music2018.extra.TO_PATH");
		File file = new File(toPath);
		// A cancel that arrived before this download began is dropped here, so only a transfer
		// already running can be cancelled.
		cancelled.remove(fromUri);

		Intent result = new Intent("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
		result.putExtra("com.zalnovan.music2018.extra.TO_PATH", toPath);
		result.putExtra("com.zalnovan.music2018.extra.AUTOPLAY", intent.getBooleanExtra("com.zalnovan.music2018.extra.AUTOPLAY", false));

		// Without OVERWRITE a file already at TO_PATH is kept and reported as downloaded
		if (intent.getBooleanExtra("com.zalnovan.music2018.extra.OVERWRITE", false) || !file.exists())
		{
			String error = fetch(intent, fromUri, file);
			if (error != null)
			{
				result.setAction("com.zalnovan.music2018.FileDownloader.broadcast.ERROR");
				result.putExtra("com.zalnovan.music2018.extra.ERROR_MESSAGE", error);
			}
			else if (cancelled.remove(fromUri))
			{
				file.delete();
				result.setAction("com.zalnovan.music2018.FileDownloader.broadcast.CANCELLED");
			}
		}

		sendBroadcast(result);
	}

	/**
	 * Returns null when the transfer ended or was cancelled, else what went wrong. A cancel leaves
	 * its URI in cancelled.
	 */
	private String fetch(Intent intent, String fromUri, File file)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.zalnovan.music2018.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 404, returns "HTTP 404 " plus the reason
			// phrase before any file is opened.
			if (code < 200 || code > 299)
				return "HTTP " + code + " " + connection.getResponseMessage();

			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalnovan.music2018.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters after ";" are ignored, so "text/html; charset=utf-8" is compared as
			// "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				return "Unacceptable content type " + type;

			Intent downloading = new Intent("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADING");
			downloading.addCategory(Intent.CATEGORY_DEFAULT);
			downloading.putExtra("com.zalnovan.music2018.extra.FROM_URI", fromUri);
			downloading.putExtra("com.zalnovan.music2018.extra.TO_PATH", file.getPath());
			sendBroadcast(downloading);

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;
				// The cancel mark is checked before each read of up to 8192 bytes, so a read that
				// is already blocked finishes first.
				while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			return null;
		}
		catch (IOException e)
		{
			// An I/O failure deletes whatever was written, so no partial file stays behind.
			file.delete();
			return e.toString();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
