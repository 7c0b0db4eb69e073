/*
 * Schedules and cancels local notifications that arrive as broadcasts to AlarmReceiver.
 * addNotification runs on the GL thread and builds an intent carrying the title, content and
 * sound. It wraps that intent in a PendingIntent whose request code is the current PushCount and
 * picks an AlarmManager call by API level. It then stores the code in SharedPreferences and
 * increments PushCount. removeAllNotifications clears the notification being shown and rebuilds a
 * matching PendingIntent for each stored code, so it can cancel each pending alarm. Both methods
 * use the GL thread, so PushCount and requestCodeSet are touched from one thread.
 */
package com.belberio.warfare;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocalNotificationManager {
    /**
     * AlarmReceiver reads the extras back with these same keys.
     */
    static public String PushTitle = "PushTitle";
    static public String PushContent = "PushContent";
    static public String PushSound = "PushSound";


    /**
     * This names the preferences file and the key of its string set of request codes.
     */
    static public String RequestCodeXML = "RequestCodes";
    static public String RequestCode = "RequestCode";

    /**
     * This is the request code for the next alarm. It restarts at 0 in each process, so codes
     * repeat across launches.
     */
    static public int PushCount = 0;

    /**
     * This in-memory set takes in the stored codes and is then written whole over the stored set
     * on every addNotification.
     */
    static private Set<String> requestCodeSet = new HashSet<String>();

    static public void addNotification(final int triggerAfterSecond, final String title, final String content, final boolean isRepeat, final int intervalSecond, final String sound)
    {

        final Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // removeAllNotifications builds the same action, because PendingIntent matching
                // compares the action, component and request code.
                String action = context.getPackageName() + ".AlarmReceiver";
                Log.d("Notification","addNotification(" + triggerAfterSecond + "," + title + "," + content + "," + isRepeat + "," + intervalSecond + "," + sound + ")");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // For example, a triggerAfterSecond of 60 sets the alarm one minute from now.
                calendar.add(Calendar.SECOND, triggerAfterSecond);


                AlarmManager alarmManager = (AlarmManager) AppActivity.getContext().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(AppActivity.getContext(), AlarmReceiver.class);
                intent.setAction(action);
                intent.putExtra(PushTitle, title);
                intent.putExtra(PushContent, content);
                intent.putExtra(PushSound, sound);

                // Extras are not compared when matching, so FLAG_CANCEL_CURRENT cancels any
                // earlier PendingIntent with this code and action. A reused code therefore
                // supersedes the earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(AppActivity.getContext(), PushCount, intent, PendingIntent.FLAG_CANCEL_CURRENT);


                // Below API 21 the alarm uses set and setRepeating, and API 21 and 22 use
                // setExact. From API 23 one-shot alarms use setAlarmClock. The interval is
                // converted to milliseconds in int arithmetic, so 3600 seconds becomes 3,600,000
                // ms, and intervals above 2,147,483 seconds overflow.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    if(isRepeat)
                    {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond*1000, pendingIntent);
                    }
                    else
                    {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
                else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    if(isRepeat)
                    {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond * 1000, pendingIntent);
                    }
                    else
                    {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
                else
                {
                    if(isRepeat)
                    {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond * 1000, pendingIntent);
                    }
                    else
                    {
                        // The same PendingIntent also serves as the alarm clock's show intent.
                        AlarmManager.AlarmClockInfo alc = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),pendingIntent);
                        alarmManager.setAlarmClock(alc,pendingIntent);
                    }
                }

                // Codes are stored as strings because SharedPreferences has no int-set type. The
                // codes stored by earlier launches are kept, so their alarms can still be cancelled.
                requestCodeSet.add(String.valueOf(PushCount));
                SharedPreferences settings = AppActivity.getContext().getSharedPreferences(RequestCodeXML, 0);
                requestCodeSet.addAll(settings.getStringSet(RequestCode, new HashSet<String>()));
                SharedPreferences.Editor editor = settings.edit();
                editor.putStringSet(RequestCode, requestCodeSet);
                // commit writes synchronously, so the code is stored before PushCount moves on.
                editor.commit();


                // The counter advances only after the alarm is set and its code is saved.
                PushCount ++;
            }
        });


    }
    static public void  removeAllNotifications()
    {

        final Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                //首先清理通知栏
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only one id needs cancelling, because AlarmReceiver posts every notification
                // under NOTIFICATION_ID.
                notificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);

                //删除所有未被触发的通知
                AlarmManager alarmManager = (AlarmManager)AppActivity.getContext().getSystemService(Context.ALARM_SERVICE);

                Set<String> tempRequestCodeSet = new HashSet<String>();
                SharedPreferences settings = context.getSharedPreferences(RequestCodeXML, 0);
                // The stored set is only iterated here and never modified.
                tempRequestCodeSet = settings.getStringSet(RequestCode, tempRequestCodeSet);


                String pushAction = context.getPackageName() + ".AlarmReceiver";
                for (String requestCode : tempRequestCodeSet) {
                    int intRequestCode = Integer.parseInt(requestCode);
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    intent.setAction(pushAction);
                    // The rebuilt intent carries no extras but still matches the scheduled one,
                    // because extras are not part of matching.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    alarmManager.cancel(pendingIntent);
                }

                // Only the in-memory set is cleared. The stored set keeps its codes, and the next
                // addNotification takes them in again.
                requestCodeSet.clear();
            }
        });

    }
}
