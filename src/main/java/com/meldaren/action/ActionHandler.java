/*
 * Runs Actions, holding back later ones while a blocking action is in flight. commit sends an
 * action at once unless a blocking action is pending or no network is available; otherwise the
 * action joins a FIFO queue. The queue drains when a connectivity broadcast reports a connection
 * or when the blocking action ends. Action callbacks report back through completed, failed and
 * retryLater. destroy unregisters the receiver that the constructor registers.
 */
package com.meldaren.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.AQuery;
import com.meldaren.App;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Class to handle asynchronous calling to the API
 */
public class ActionHandler {
	/**
	 * At most one non-parallel action; set in execute before its request goes out and cleared by
	 * completed, failed or retryLater.
	 */
	private Action blockingAction;
	private Queue<Action> queue = new LinkedList<Action>();
	static AQuery aquery;
	private ConnectivityManager connManager;
	private App app;
	private BroadcastReceiver connectionChangeReceiver;
	

	public ActionHandler(App appInstance) {
		app = appInstance;
		connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		aquery = new AQuery(appInstance);
		connectionChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (!noConnectivity) {
					processQueue();
				}
			}
		};
		app.registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void destroy() {
		app.unregisterReceiver(connectionChangeReceiver);		
	}

	public void commit(Action action) {
		if (blockingAction != null || !hasConnection()) {
			queue.add(action);
		} else {
			execute(action);
		}
	}

	/**
	 * Counts Wi-Fi or mobile as usable when isAvailable is true, which does not require an
	 * established connection.
	 */
	private boolean hasConnection() {
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable());
	}

	private void execute(Action action) {
		if (!action.allowParallelActions) {
			blockingAction = action;
		}
		action.perform(aquery, this);
	}

	public void completed(Action action) {
		if (action == blockingAction) {
			blockingAction = null;
			processQueue();
		}
	}

	private void processQueue() {
		// Stops as soon as an executed action becomes blocking: with the queue [parallel A,
		// blocking B, C], A and B start and C waits for B to end.
		while (queue.size() > 0 && hasConnection() && blockingAction == null) {
			Action action = queue.remove();
			execute(action);
		}
	}
	
	public void failed(Action action) {
		// A refused answer ends the action as completion does, so the queue behind it goes on.
		completed(action);
	}

	public void retryLater(Action action) {
		// The action is only queued and stops blocking; it runs on the next connectivity
		// broadcast or blocking completion, not right away.
		if (action == blockingAction)
			blockingAction = null;
		queue.add(action);
	}

}
