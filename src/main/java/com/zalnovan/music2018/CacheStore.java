/*
 * Per-URI cache records: setters for progress, status, file path and availability, lookups keyed
 * by the source URI, a listener slot, and derivation of the cache directory, the local file name
 * and the file URL.
 */
package com.zalnovan.music2018;

/**
 * The audio cache map: the cached file and status of each audio URI.
 */
public interface CacheStore
{
	CacheItem getItem(String uri_string);

	String getCacheDirectory();

	void setListener(CacheListener l);

	void setProgress(String uri_string, int value);

	void setItemProgress(String uri_string, int value, CacheStatus status);

	void setStatus(String uri_string, CacheStatus status);

	void setFilePath(String uri_string, String path);

	void setAvailable(String uri_string, boolean value);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileUrl(String fromUri);

	String getFileName(String fromUri);
}
