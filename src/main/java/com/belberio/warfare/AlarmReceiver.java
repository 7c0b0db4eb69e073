/*
 * Turns a fired alarm broadcast into a status-bar notification. onReceive reads the title, content
 * and sound extras under the keys that LocalNotificationManager defines, and hands them to
 * postNotification. postNotification builds a notification whose tap opens AppActivity and posts
 * it under the shared NOTIFICATION_ID.
 */
package com.belberio.warfare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver{
    static public int PushCount = 1;
    static public int NOTIFICATION_ID = 1;
    public AlarmReceiver(){}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String title = intent.getStringExtra(LocalNotificationManager.PushTitle);
        String content = intent.getStringExtra(LocalNotificationManager.PushContent);
        String sound = intent.getStringExtra(LocalNotificationManager.PushSound);
        postNotification(context, title, content,sound);
    }
    private void postNotification( final Context context, String title, String content, String sound)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                new Intent(context, AppActivity.class),
                0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setTicker(content);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setNumber(PushCount);

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification from the bar once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // An empty sound extra selects the system default sound. Any other value is resolved as a
        // resource of this package through an android.resource URI.
        if(sound.isEmpty())
        {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }else
        {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        }

        // Every notification uses the same id, so a newly posted one replaces whichever is still
        // showing.
        notificationManager.notify(NOTIFICATION_ID,notification);
    }
}
