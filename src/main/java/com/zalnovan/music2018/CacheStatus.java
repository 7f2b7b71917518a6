package com.zalnovan.music2018;

/**
 * Where one cached URI stands.
 */
public enum CacheStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
