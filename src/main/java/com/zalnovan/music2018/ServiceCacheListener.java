package com.zalnovan.music2018;

/**
 * Broadcasts each status change of the service's map through the service.
 */
public class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri_string, CacheStatus status)
	{
		service.broadcastStatusChange(uri_string, status);
	}
}
