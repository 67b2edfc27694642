package com.meldaren.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.meldaren.service.GCMService;

/**
 * Receives push messages and hands them to GCMService while holding a wake lock; the service
 * releases it with completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GCMService.class)));
        setResultCode(Activity.RESULT_OK);
    }
}
