package com.meldaren.handler;

import com.meldaren.object.Reminder;

/**
 * Receiver for Reminder objects.
 *
 */
public interface ReminderReceiver {

	/**
	 * Called once before the rows of one query are delivered, even when there are none.
	 */
	public void onStartReceiveReminders();

	public void onReceiveReminder(Reminder r);

	public void onStopReceiveReminders();

}
