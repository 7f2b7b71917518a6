package com.zalnovan.music2018;

/**
 * One URI's entry in the cache map.
 */
public class CacheItem
{
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean available;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
