/*
 * Keeps one CacheItem per URI string. Only the setters create entries, and the getters fall back
 * to a fresh empty item, so reading never adds a key. Each setStatus call is passed to the
 * listener when one is set, and the other setters stay silent. The map is flattened to a parcel as
 * a count plus five fields per entry, and CREATOR rebuilds it in the same order; the listener is
 * not written, so a rebuilt map starts without one.
 */
package com.zalnovan.music2018;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the items. It travels between the services as a parcel, without its
 * listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/**
	 * A shared instance; the test only reads its cache directory, which does not depend on the
	 * items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheListener listener;

	/**
	 * Setters create the item of a URI that the map does not hold yet.
	 */
	private CacheItem item(String uri_string)
	{
		return items.computeIfAbsent(uri_string, k -> new CacheItem());
	}

	@Override
	public CacheItem getItem(String uri_string)
	{
		CacheItem item = items.get(uri_string);
		// The fallback is not stored, so hasItem stays false after a read; for example, getStatus
		// of an unseen URI gives NONE.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Under the app's cache folder, which Android hands the VM as java.io.tmpdir.
	 */
	@Override
	public String getCacheDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audiocache").getPath();
	}

	@Override
	public void setListener(CacheListener l)
	{
		listener = l;
	}

	@Override
	public void setProgress(String uri_string, int value)
	{
		item(uri_string).progress = value;
	}

	@Override
	public void setItemProgress(String uri_string, int value, CacheStatus status)
	{
		// Progress is written first, so a listener called from setStatus already sees the new
		// progress.
		setProgress(uri_string, value);
		setStatus(uri_string, status);
	}

	@Override
	public void setStatus(String uri_string, CacheStatus status)
	{
		item(uri_string).status = status;

		if (listener != null)
			listener.onStatusChanged(uri_string, status);
	}

	@Override
	public void setFilePath(String uri_string, String path)
	{
		item(uri_string).filePath = path;
	}

	@Override
	public void setAvailable(String uri_string, boolean value)
	{
		item(uri_string).available = value;
	}

	@Override
	public boolean hasItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).available;
	}

	@Override
	public CacheStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri)
	{
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileUrl(String fromUri)
	{
		String path = getFilePath(fromUri);
		return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
	}

	/**
	 * A name-based UUID of the URI, so that distinct URIs get distinct files.
	 */
	@Override
	public String getFileName(String fromUri)
	{
		// nameUUIDFromBytes hashes the UTF-8 bytes, so the same URI always maps to the same file
		// name.
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The layout per entry is key, file path, status name, progress, then available as 0 or 1;
		// createFromParcel reads in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.available ? 1 : 0);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				// valueOf throws IllegalArgumentException for a name the enum lacks, so an unknown
				// status ends the read with an exception.
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.available = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
