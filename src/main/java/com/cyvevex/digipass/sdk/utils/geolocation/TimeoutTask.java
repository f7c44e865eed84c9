package com.cyvevex.digipass.sdk.utils.geolocation;

import java.util.TimerTask;

/**
 * Internal class to manage the timeout task.
 */
final class TimeoutTask extends TimerTask
{
	private GeolocationSDK sdk;

	/**
	 * Creates the timeout task for the given SDK instance.
	 * 
	 * @param sdk
	 *		SDK instance whose waiting period is ended by this task.
	 */
	TimeoutTask(GeolocationSDK sdk)
	{
		this.sdk = sdk;
	}
	
	@Override
	public final void run()
	{
		// Holding the lock while the flag is cleared and waiters are notified makes sure the
		// waiting loop sees the change when it wakes.
		synchronized (sdk.lock)
		{
			// Stop the waiting period.
			sdk.waiting = false;
			// Notify others components using this lock.
			sdk.lock.notifyAll();
		}
	}
}
