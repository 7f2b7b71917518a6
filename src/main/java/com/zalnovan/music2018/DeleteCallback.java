package com.zalnovan.music2018;

/**
 * Handles the outcome of a FileDeleteTask for one cached URI.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	public DeleteCallback(AudioCacheService service, String fromUri, String toPath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	final void onDeleted(boolean deleted)
	{
		if (deleted)
		{
			// The same flags as deleteItem sets when the file is already gone
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		}
		else
		{
			service.broadcastErrorFile(toPath);
		}
	}
}
