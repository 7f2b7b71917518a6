package com.zalnovan.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its marshalled parcel, to the app's private file FILENAME, off
 * the main thread, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.zalnovan.music2018.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.zalnovan.music2018.extra.AUDIO_CACHE");

		Intent result = new Intent("com.zalnovan.music2018.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zalnovan.music2018.extra.FILENAME", filename);

		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException e)
		{
			result.setAction("com.zalnovan.music2018.AudioCacheSaver.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}

		sendBroadcast(result);
	}
}
