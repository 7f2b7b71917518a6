package com.zalnovan.music2018;

/**
 * Told of each status change of an item in a CacheStore.
 */
public interface CacheListener
{
	void onStatusChanged(String uri_string, CacheStatus status);
}
