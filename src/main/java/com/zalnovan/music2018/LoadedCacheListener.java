package com.zalnovan.music2018;

/**
 * The listener of a map that AudioCacheLoader has loaded: it broadcasts through the receiver's
 * service.
 */
public class LoadedCacheListener extends ServiceCacheListener
{
	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
