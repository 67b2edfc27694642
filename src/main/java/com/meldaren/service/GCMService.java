/*
 * Handles Google Cloud Messaging push intents. For a regular data message it refreshes the
 * wallpaper subscriptions and posts a notification that opens the app on the pushed wallpaper. The
 * message's "extension_id" and "wallpaper_id" choose which of the most recent wallpapers becomes
 * the app's current index. The wallpaper rotation timer is also pushed one interval ahead. Each
 * message posts with notification id 0, so a new push replaces the previous one.
 */
package com.meldaren.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.object.Wallpaper;
import com.meldaren.receiver.GCMReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class GCMService extends IntentService {
    private NotificationManager mNotificationManager;
    private App app;

    public GCMService() {
        super("FanCalGCMService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        app = (App) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted-message notices, and intents with empty extras, skip straight to
        // completing the wakeful intent.
        if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Debug.print("Received: " + extras.toString());
                try {
                    String extensionId = extras.getString("extension_id");
                    // A missing or non-numeric "wallpaper_id" throws NumberFormatException, which
                    // drops the message like the other failures below.
                    int wallpaperId = Integer.parseInt(extras.getString("wallpaper_id"));
                    String message = extras.getString("message");
                    // Runs synchronously so the database below already holds any wallpapers this
                    // push announced.
                    UpdateIntentService.getSubscriptions(this, App.getUuid());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setContentText(message != null ? message : "Notification na push bericht en downloaden wallpapers");
                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.icon);

                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launchIntent != null) {
                        // Pushing the next rotation a full interval ahead keeps the pushed
                        // wallpaper on screen instead of rotating away at once.
                        app.setNextWallpaperRotateTime(System.currentTimeMillis() + C.Const.WALLPAPER_ROTATION_INTERVAL);

                        // Defaults to index 0, so an unmatched or missing wallpaper opens the most
                        // recent one.
                        int i = 0;
                        Debug.print("Looking for wallpaper: " + wallpaperId + " from extension: " + extensionId);
                        List<Wallpaper> wallpapers = Database.getInstance(this).getMostRecentWallpapers();
                        for (int j = 0; wallpapers != null && j < wallpapers.size(); j++) {
                            Wallpaper w = wallpapers.get(j);
                            // Both ids must match. For example, with three wallpapers and a match
                            // only at position 2, the index becomes 2.
                            if (w.getExtension_id().equals(extensionId) && w.getId() == wallpaperId) {
                                i = j;
                                break;
                            }
                        }

                        app.setWallpaperIndex(i);

                        launchIntent.putExtra("start_with_wallpaper", true);
                        builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }

                    // Posted even without a launch intent; that notification then has no tap
                    // action.
                    mNotificationManager.notify(0, builder.build());
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after every handled message type and after the caught exceptions, so the wakeful
        // start of this intent is always completed on those paths.
        GCMReceiver.completeWakefulIntent(intent);
    }
}
