package com.meldaren.handler;

import org.joda.time.DateTime;

/**
 * Receiver for count objects
 *
 */
public interface CountReceiver {

	/**
	 * Delivered on the handler's callback thread, either straight away from the cache or once the
	 * query completes.
	 */
	public void onReceiveCount(int count);

	public DateTime getDate();

}
