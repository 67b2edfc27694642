/*
 * Callback for asynchronous attendee loads: called once at start, once per row, then once at stop.
 */
package com.meldaren.handler;

import com.meldaren.object.Attendee;

/**
 * Receiver for Attendee objects.
 *
 */
public interface AttendeeReceiver {

	public void onStartReceiveAttendees();

	public void onReceiveAttendee(Attendee a);

	public void onStopReceiveAttendees();

}
