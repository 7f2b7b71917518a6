package com.zalnovan.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap, off the main thread, and
 * broadcasts LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");
		File file = getFileStreamPath(filename);

		Intent result = new Intent("com.zalnovan.music2018.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);

		// A file that does not exist yet starts a new, empty cache
		AudioCacheMap map = new AudioCacheMap();
		if (file.exists())
		{
			Parcel parcel = Parcel.obtain();
			try
			{
				byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (IOException | RuntimeException e)
			{
				result.setAction("com.zalnovan.music2018.AudioCacheLoader.broadcast.ERROR");
			}
			finally
			{
				parcel.recycle();
			}
		}

		result.putExtra("com.zalnovan.music2018.extra.AUDIO_CACHE", map);
		sendBroadcast(result);
	}
}
