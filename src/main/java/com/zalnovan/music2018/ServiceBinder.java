package com.zalnovan.music2018;

import android.os.Binder;

/**
 * What a client that binds AudioCacheService gets: the running service.
 */
public class ServiceBinder extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
