/*
 * Turns the sent and delivered reports of the SMS that MainService.sendSMS sends into user
 * notifications. onReceive reads the report's action and result code, plus the person id, phone
 * number, message number and name that sendSMS put in the extras, and hands them to
 * sendSMSNotification. A sent report yields a notification only when it failed. A delivered report
 * always yields one, either success or error. Each notification opens NotificationActivity with
 * the same data, and its id is the message number, so a later report for a message replaces the
 * earlier one.
 */
package com.rallenex.parabenslite.receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rallenex.parabenslite.NotificationActivity;
import com.rallenex.parabenslite.util.NotificationType;
import com.rallenex.parabenslitelite.R;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Passed as the state of a failed delivery report. Any state other than Activity.RESULT_OK
     * takes the error branch of sendSMSNotification, so this value only has to differ from it.
     */
    private final static int NOTDELIVERED = 76;

    /**
     * Channel the notifications are posted on; MainService posts on the same channel id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "happyBirthday";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();

        // For a sent report, success is silent, and the raw failure code from the result is passed
        // on as state, so it reaches NotificationActivity in the "smssent" extra.
        if(actionName.equals("in.wptrafficanalyzer.sent"))
            if(getResultCode()!=Activity.RESULT_OK) {
                sendSMSNotification(getResultCode(), intent.getIntExtra("person", 0), intent.getStringExtra("phonenumber"), context, intent.getIntExtra("messageno", 0), intent.getStringExtra("name"));
            }

        // A delivery report always notifies: RESULT_OK becomes the success notification, and any
        // other code is replaced by NOTDELIVERED.
        if(actionName.equals("in.wptrafficanalyzer.delivered")) {
            if(getResultCode()==Activity.RESULT_OK) {
                sendSMSNotification(Activity.RESULT_OK, intent.getIntExtra("person", 0), intent.getStringExtra("phonenumber"), context, intent.getIntExtra("messageno", 0), intent.getStringExtra("name"));
            } else {sendSMSNotification(NOTDELIVERED, intent.getIntExtra("person", 0), intent.getStringExtra("phonenumber"), context, intent.getIntExtra("messageno", 0), intent.getStringExtra("name"));}
        }
    }


    /**
     * Posts one notification for a message report. The two branches differ only in the title;
     * text, sound, extras, back stack and ids are built the same way.
     */
    public synchronized void sendSMSNotification(int state, int pId, String phoneNumber, Context context, int messageno, String name) {

        if (state == Activity.RESULT_OK ) { // SMS delivered
             NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getResources().getString(R.string.smssuccess0))
                    .setContentText(name);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The sound is read from the "NotSound" preference on each call, so a changed
                    // setting applies to the next report.
                    String notSound = prefs.getString("NotSound","");
                    mBuilder.setSound(Uri.parse(notSound));


                    Intent resultIntent = new Intent(context, NotificationActivity.class);

                    resultIntent.putExtra("person", pId);
                    resultIntent.putExtra("smssent", state);
                    resultIntent.putExtra("notification", messageno);
                    resultIntent.putExtra("type", NotificationType.SMS.ordinal());
                    resultIntent.putExtra("phonenumber",phoneNumber);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(NotificationActivity.class);

                    stackBuilder.addNextIntent(resultIntent);
                    // Using messageno as the request code keeps each message's PendingIntent
                    // separate, so FLAG_UPDATE_CURRENT refreshes only this message's extras and
                    // not those behind another message's notification.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    messageno,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The notification id is messageno too, so a delivery report for a message
                    // replaces any notification already posted for that message.
                    mNotificationManager.notify(messageno, mBuilder.build());

        } else {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getResources().getString(R.string.error1))
                            .setContentText(name);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String notSound = prefs.getString("NotSound", "");

            mBuilder.setSound(Uri.parse(notSound));
            Intent resultIntent = new Intent(context, NotificationActivity.class);
            resultIntent.putExtra("person", pId);
            // Here state is either the failure code of a sent report or NOTDELIVERED, which lets
            // NotificationActivity tell the outcomes apart.
            resultIntent.putExtra("smssent", state);
            resultIntent.putExtra("notification", messageno);
            resultIntent.putExtra("type", NotificationType.SMS.ordinal());
            resultIntent.putExtra("phonenumber", phoneNumber);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addParentStack(NotificationActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            messageno,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(messageno, mBuilder.build());

        }

    }

}
