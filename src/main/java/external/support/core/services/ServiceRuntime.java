package external.support.core.services;

import android.app.Service;
import android.content.Context;

/**
 * What a background service needs of the app while the app itself may not run: the service's
 * context, kept from init() until shutdown().
 */
public class ServiceRuntime
{
	private static Context context;

	public static synchronized void init(Service service)
	{
		context = service.getApplicationContext() != null ? service.getApplicationContext() : service;
	}

	public static synchronized void shutdown()
	{
		context = null;
	}

	public static synchronized Context getContext()
	{
		return context;
	}

	public static synchronized boolean isRunning()
	{
		return context != null;
	}
}
