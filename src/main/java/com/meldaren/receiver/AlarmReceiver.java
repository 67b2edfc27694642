/*
 * Turns an alarm broadcast into a notification for a scheduled TV or radio item, or re-schedules
 * all notifications when the device finishes booting. Every notification detail comes from the
 * intent's extras: "title", "channel", "icon", "starttime" and "id". The "id" extra serves as both
 * the notification id and the share action's request code. A later alarm with the same id
 * therefore replaces both the earlier notification and its share text.
 */
package com.meldaren.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.meldaren.C;
import com.meldaren.R;
import com.meldaren.util.NotificationHelper;

import org.joda.time.format.DateTimeFormat;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms set with the alarm service are cleared on reboot, so the boot broadcast only
        // rebuilds the schedule and posts nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationHelper.scheduleNotifications(context);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String title = intent.getStringExtra("title");
            String channel = intent.getStringExtra("channel");
            String icon = intent.getStringExtra("icon");
            // A missing start time falls back to now plus the configured notification offset, so
            // the shown time is never left empty.
            long starttime = intent.getLongExtra("starttime", System.currentTimeMillis() + C.Const.NOTIFICATION_OFFSET);

            String shareTitle;
            String shareText;
            // Only the icon name "icon_109_white" selects the radio share strings; any other name,
            // null included, gets the TV wording.
            if ("icon_109_white".equals(icon)) {
                shareTitle = context.getString(R.string.share_title_radio, title);
                shareText = context.getString(R.string.share_text_radio, title, channel);
            } else {
                shareTitle = context.getString(R.string.share_title_tv, title);
                shareText = context.getString(R.string.share_text_tv, title, channel);
            }

            builder.setTicker(title);
            builder.setContentTitle(title);

            // getIdentifier returns 0 when no drawable has that name, and then the large icon is
            // simply left out.
            int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (id != 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), id));
            }
            builder.setSmallIcon(R.drawable.icon_notification);
            // Reads as channel, short local time, then title, for example "Ch1 - 20:30: News".
            builder.setContentText(channel + " - " + DateTimeFormat.shortTime().print(starttime) + ": " + title);
            builder.setAutoCancel(true);
            // The share intent's request code is the notification's id, so each notification keeps
            // its own share text; the others use request code 0 with FLAG_UPDATE_CURRENT.
            builder.addAction(
                    R.drawable.ic_share,
                    context.getString(R.string.notification_share),
                    PendingIntent.getActivity(
                            context,
                            intent.getIntExtra("id", 0),
                            new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, shareText)
                                    .putExtra(Intent.EXTRA_SUBJECT, shareTitle),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(
                    R.drawable.ic_ok,
                    context.getString(R.string.notification_join_conversation),
                    PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/search?q=%23bnn")),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // Shows the programme's start time in the notification rather than the moment it was
            // posted.
            builder.setWhen(starttime);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent can be null, and then tapping the notification does nothing beyond
            // auto-cancelling it.
            if (launchIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            nm.notify(intent.getIntExtra("id", 0), builder.build());
        }
    }
}
