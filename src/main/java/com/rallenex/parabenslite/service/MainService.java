/*
 * Runs one birthday check: it loads the people from the database and finds whose birthday is today
 * and whose is exactly the configured number of days ahead. For today's birthdays it can send SMS
 * through SmsManager, whose sent and delivered reports go out as broadcasts with the actions
 * SMSReceiver handles. It can also send e-mails through SendEmailThread, whose results post
 * notifications via sendEmailNotification. After the scan it posts at most one summary for today
 * and one for upcoming birthdays, both opening BirthdayPeopleToday with the matched ids.
 * Preferences loaded at the start steer each step, and the emailCount and smsCount counters keep
 * the ids of individual notifications apart.
 */
package com.rallenex.parabenslite.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.rallenex.parabenslite.BirthdayPeopleToday;
import com.rallenex.parabenslite.NotificationActivity;
import com.rallenex.parabenslite.email.SendEmailThread;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.interfaces.EmailEventInterface;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.EmailSendType;
import com.rallenex.parabenslite.util.NotificationType;
import com.rallenex.parabenslitelite.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainService extends IntentService {

    /**
     * Bumped before each use, so the first e-mail result gets id 101 and the first SMS gets
     * message number 1001. Each new service instance starts again from these values.
     */
    private int emailCount = 100;
    private int smsCount = 1000;

    private SharedPreferences prefs;

    /**
     * For each phone an SMS goes to, collects the country code joined directly to the stored
     * number, without the "+" that internationalNumber adds. It is rebuilt empty on every run.
     */
    private ArrayList<String> phones;

    /**
     * Filled by onHandleIntent. If the database read throws ParseException, it keeps its previous
     * value (null on a first run), and the loop over it then throws into the outer catch, so
     * nothing is sent.
     */
    List<Person> people = null;

    private static final String NOTIFICATION_CHANNEL_ID = "happyBirthday";

    /**
     * The name is given to the IntentService worker thread.
     */
    public MainService() {
        super("MainService is up!");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O on, run as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground(1, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).build());
        }
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // The work runs here, on the IntentService's own worker thread, so the service stops only
        // once the notifications, SMS and e-mails are done.
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            int daysToNotification = 1;

            // This is the lead time in days for the upcoming-birthday notice; a non-numeric
            // "ShowNotification" value leaves it at 1. With 0 the upcoming match equals today, so
            // today's people appear in both lists.
            try {daysToNotification = Integer.parseInt(prefs.getString("ShowNotification","1"));} catch(Exception ignore) {}

            // "Notification" gates only today's summary and "Notification2" only the upcoming one;
            // neither affects sending.
            boolean showBirthday = prefs.getBoolean("Notification",true);
            boolean showFutureBirthday = prefs.getBoolean("Notification2",true);

            PersonOpenHelper db = new PersonOpenHelper(getApplicationContext(), null, null, 1);
            db.getWritableDatabase();

            // notificationDays runs parallel to notificationPeople, with one entry per matched
            // person, each equal to daysToNotification.
            List<Integer> birthdayPeople = new ArrayList<>();
            List<Integer> notificationPeople = new ArrayList<>();
            List<Integer> notificationDays = new ArrayList<>();

            // db.close() runs only when the read succeeds.
            try {
                people = db.getPeopleByName();
                db.close();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            phones = new ArrayList<>();


            for(Person p : people) {

                // Both start at the current moment. day then gets this person's birthday in the
                // current year with the time of day kept, so only day and month are compared.
                Calendar calCurr = Calendar.getInstance();
                Calendar day = Calendar.getInstance();

                // Three parts are read as year-month-day with the year dropped; otherwise the
                // first two are read as month-day. Months are decremented because Calendar counts
                // them from 0, so "1990-06-13" and "06-13" both give 13 June this year. A
                // non-numeric part throws and ends the whole run via the outer catch. In a year
                // without 29 February, the lenient Calendar rolls "02-29" to 1 March, which is
                // then matched.
                String[] birthday = p.getBirthday().split("-");

                if(birthday.length == 3)
                    day.set(calCurr.get(Calendar.YEAR) , Integer.parseInt(birthday[1])-1,Integer.parseInt(birthday[2]));
                else day.set(calCurr.get(Calendar.YEAR), Integer.parseInt(birthday[0])-1, Integer.parseInt(birthday[1]));


                // Today's birthdays are collected whether or not the summary is enabled, so SMS
                // and e-mail go out even when "Notification" is off.
                if(day.get(Calendar.DAY_OF_MONTH) == calCurr.get(Calendar.DAY_OF_MONTH) &&
                        day.get(Calendar.MONTH) == calCurr.get(Calendar.MONTH)) {

                    birthdayPeople.add(p.getId());

                    // Each non-empty phone number is sent in international form. The person's
                    // own message is used first; if it is empty, the "Text2" preference is
                    // used, and failing that the default greeting.
                    if(prefs.getBoolean("AutoSendSMS",false)) {
                        if(p.getPhone0() != null && !p.getPhone0().equals("")) {
                            phones.add(getCountryZipCode() + p.getPhone0());
                            if (!p.getMessage().equals("")) {
                                // Each of the two numbers gets its own sendSMS call, and so its
                                // own message number and its own report notifications.
                                sendSMS(internationalNumber(p.getPhone0()), p.getMessage(), p.getId(), p.getName());
                            } else sendSMS(internationalNumber(p.getPhone0()), prefs.getString("Text2", getResources().getString(R.string.happybirthday)), p.getId(), p.getName());
                        }
                        if(p.getPhone1() != null && !p.getPhone1().equals("")) {
                            phones.add(getCountryZipCode() + p.getPhone1());
                            if (!p.getMessage().equals("")) {
                                sendSMS(internationalNumber(p.getPhone1()), p.getMessage(), p.getId(), p.getName());
                            } else sendSMS(internationalNumber(p.getPhone1()), prefs.getString("Text2", getResources().getString(R.string.happybirthday)), p.getId(), p.getName());
                        }
                    }
                    // Each non-empty address gets its own SendEmailThread, run in turn
                    // on this thread. Its listener reports the result through
                    // sendEmailNotification.
                    if(prefs.getBoolean("AutoSendEmail",false)) {
                        if(p.getEmail0() != null && !p.getEmail0().equals("")) {

                            SendEmailThread emailRunnable = new SendEmailThread(getApplicationContext());
                            // The sender account comes from "EmailAccount". The recipient and the
                            // address reported back to the listener are the same.
                            emailRunnable.setFrom(prefs.getString("EmailAccount",""));
                            emailRunnable.setSendAlert(false);
                            emailRunnable.setTo(p.getEmail0());
                            emailRunnable.setPerson(p);
                            emailRunnable.setEmail(p.getEmail0());

                            emailRunnable.addEmailListener(new EmailEventInterface() {
                                @Override
                                public void onEmailSent(EmailSendType wasSent, Person person, String email) {
                                    // sendEmailNotification is synchronized on this service, like
                                    // sendSMS, so the counter updates of the two never interleave.
                                    sendEmailNotification(wasSent, person, email);
                                }
                            });

                            emailRunnable.run();

                        }
                        // The second address repeats the same steps with its own SendEmailThread
                        // and listener.
                        if(p.getEmail1() != null && !p.getEmail1().equals("")) {

                            SendEmailThread emailRunnable = new SendEmailThread(getApplicationContext());
                            emailRunnable.setFrom(prefs.getString("EmailAccount",""));
                            emailRunnable.setSendAlert(false);
                            emailRunnable.setTo(p.getEmail1());
                            emailRunnable.setPerson(p);
                            emailRunnable.setEmail(p.getEmail1());

                            emailRunnable.addEmailListener(new EmailEventInterface() {
                                @Override
                                public void onEmailSent(EmailSendType wasSent, Person person, String email) {
                                    sendEmailNotification(wasSent, person, email);
                                }
                            });

                            emailRunnable.run();

                        }
                    }
                }
                // Adding the lead time to now and matching day and month selects birthdays
                // exactly N days away, also across the new year. For example, N=3 on 10 June
                // matches 13 June, and on 30 December it matches 2 January.
                calCurr.add(Calendar.DATE, daysToNotification);
                if(day.get(Calendar.DAY_OF_MONTH) == calCurr.get(Calendar.DAY_OF_MONTH) &&
                        day.get(Calendar.MONTH) == calCurr.get(Calendar.MONTH)) {
                    notificationPeople.add(p.getId());
                    notificationDays.add(daysToNotification);
                }

            }

            if(birthdayPeople.size() > 0 && showBirthday) {

                // The id list is copied into an int array, the form stored as the "people" extra.
                int[] ids = new int[birthdayPeople.size()];

                for (int i = 0; i < birthdayPeople.size(); i++) ids[i] = birthdayPeople.get(i);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher);

                // The wording follows the count: one person gets the appStarted title with
                // appStarted2, and three people get "3 " followed by appStarted3 under the
                // appStarted0 title.
                if(ids.length == 1) {
                    mBuilder.setContentTitle(getResources().getString(R.string.appStarted));
                    mBuilder.setContentText(ids.length + " " + getResources().getString(R.string.appStarted2));
                } else {
                    mBuilder.setContentTitle(getResources().getString(R.string.appStarted0));
                    mBuilder.setContentText(ids.length + " " + getResources().getString(R.string.appStarted3));
                }

                // The sound comes from "NotSound" as in the other notifications, and vibration is
                // added with the default pattern.
                mBuilder.setSound(Uri.parse(prefs.getString("NotSound", "")));
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

                Intent resultIntent = new Intent(getApplicationContext(), BirthdayPeopleToday.class);

                resultIntent.putExtra("people", ids);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                stackBuilder.addParentStack(BirthdayPeopleToday.class);

                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 here and 1 for the upcoming notice keep the two PendingIntents
                // apart. Both target BirthdayPeopleToday, and extras do not make intents distinct,
                // so a shared code would let FLAG_UPDATE_CURRENT overwrite one list with the
                // other.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id per notice type means each run replaces the previous summary instead
                // of adding another.
                mNotificationManager.notify(NotificationType.BIRTHDAY.ordinal(), mBuilder.build());
                // With "OpenScreen" the list is also opened at once. FLAG_ACTIVITY_NEW_TASK is
                // required because a service has no task to start the activity in.
                if(prefs.getBoolean("OpenScreen",false)) {
                    Intent birthdayScreenIntent = new Intent(getApplicationContext(), BirthdayPeopleToday.class);
                    birthdayScreenIntent.putExtra("people", ids);
                    birthdayScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(birthdayScreenIntent);
                }
            }

            if(notificationPeople.size() > 0 && showFutureBirthday) {


                // days holds one entry per id, all equal to the lead time, and is passed alongside
                // the ids.
                int[] ids = new int[notificationPeople.size()];
                int[] days = new int[notificationDays.size()];

                for (int i = 0; i < notificationPeople.size(); i++) ids[i] = notificationPeople.get(i);
                for (int i = 0; i < notificationDays.size(); i++) days[i] = notificationDays.get(i);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(getResources().getString(R.string.warning0));
                // Only the text varies with the count; the title is always warning0.
                if(ids.length == 1) {
                    mBuilder.setContentText(ids.length + " " + getResources().getString(R.string.appStarted2));

                } else {
                    mBuilder.setContentText(ids.length + " " + getResources().getString(R.string.appStarted3));

                }
                mBuilder.setSound(Uri.parse(prefs.getString("NotSound","")));
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);


                Intent resultIntent = new Intent(getApplicationContext(), BirthdayPeopleToday.class);

                resultIntent.putExtra("people", ids);
                resultIntent.putExtra("days", days);


                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                stackBuilder.addParentStack(BirthdayPeopleToday.class);

                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                1,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(NotificationType.BNOTIFICATION.ordinal(), mBuilder.build());

            }
        } catch(Exception e) { e.printStackTrace(); }
    }


    /**
     * This is called from the e-mail listeners, and it is synchronized. Each call takes a new
     * emailCount, which serves as both notification id and request code, so results never replace
     * each other. The branches differ only in the title.
     */
    public synchronized void sendEmailNotification(EmailSendType wasSent, Person person, String email) {
        emailCount++;
        // Any result other than EMAILSENT takes the error branch.
        if(wasSent==EmailSendType.EMAILSENT) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.emailsuccess0))
                            .setContentText(person.getName());
            String notSound = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("NotSound","");
            mBuilder.setSound(Uri.parse(notSound));
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            // Creates an Intent for the Activity

            Intent resultIntent = new Intent(this, NotificationActivity.class);
            resultIntent.putExtra("person",person.getId());
            resultIntent.putExtra("email", email);
            resultIntent.putExtra("success",wasSent.toString());
            resultIntent.putExtra("notification", emailCount);
            resultIntent.putExtra("type", NotificationType.EMAIL.ordinal());

            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your application
            // to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(NotificationActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            emailCount,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds an anonymous Notification object from the builder, and passes it to the NotificationManager
            mNotificationManager.notify(emailCount, mBuilder.build());
        } else {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.error1))
                            .setContentText(person.getName());
            String notSound = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("NotSound","");
            mBuilder.setSound(Uri.parse(notSound));
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            // Creates an Intent for the Activity

            Intent resultIntent = new Intent(this, NotificationActivity.class);
            resultIntent.putExtra("person",person.getId());
            resultIntent.putExtra("email", email);
            resultIntent.putExtra("success",wasSent.toString());
            resultIntent.putExtra("notification", emailCount);
            resultIntent.putExtra("type", NotificationType.EMAIL.ordinal());

            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your application
            // to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(NotificationActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            emailCount,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds an anonymous Notification object from the builder, and passes it to the NotificationManager
            mNotificationManager.notify(emailCount, mBuilder.build());
        }
    }

    /**
     * Sends one message to one number and asks for sent and delivered reports. Each call takes a
     * new smsCount, which serves as message number and request code, and in SMSReceiver as
     * notification id. A failure to send is only logged, so it yields no notification.
     */
    public synchronized void sendSMS(String phoneNumber, String message, int pId, String name) {

        smsCount++;

        try {
            // The reports are addressed to this app: from Android O on, a broadcast with only an
            // action does not reach a receiver declared in the manifest.
            Intent sent = new Intent("in.wptrafficanalyzer.sent");
            sent.setPackage(getPackageName());
            sent.putExtra("person",pId);
            sent.putExtra("phonenumber", phoneNumber);
            sent.putExtra("messageno", smsCount);
            sent.putExtra("name", name);

            // This intent differs from sent only by its action. That is enough for the two
            // PendingIntents below to stay separate, although they share smsCount as request code.
            Intent delivered = new Intent("in.wptrafficanalyzer.delivered");
            delivered.setPackage(getPackageName());

            delivered.putExtra("person",pId);
            delivered.putExtra("phonenumber", phoneNumber);
            delivered.putExtra("messageno", smsCount);
            delivered.putExtra("name", name);

            PendingIntent piSent = PendingIntent.getBroadcast(getBaseContext(), smsCount, sent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent piDelivered =  PendingIntent.getBroadcast(getBaseContext(), smsCount, delivered, PendingIntent.FLAG_UPDATE_CURRENT);

            SmsManager sms = SmsManager.getDefault();
            // divideMessage splits the text into parts that each fit one SMS. If it returns no
            // parts, neither branch sends anything.
            ArrayList<String> messages = sms.divideMessage(message);
            if(messages.size() == 1) { // Sending a single-part message
                sms.sendTextMessage(phoneNumber, null, message, piSent, piDelivered);
            } else if(messages.size() > 1){ // Sending a longer message

                ArrayList<PendingIntent> piSents = new ArrayList<>();
                ArrayList<PendingIntent> piDelivereds = new ArrayList<>();

                // Every part gets the same pair, since getBroadcast with an equal intent and
                // request code returns the same PendingIntent. Each part's report therefore
                // carries this message's number and lands on the same notification.
                for(int i = 0; i < messages.size(); i++) {
                    PendingIntent piS = PendingIntent.getBroadcast(getBaseContext(), smsCount, sent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent piD =  PendingIntent.getBroadcast(getBaseContext(), smsCount, delivered, PendingIntent.FLAG_UPDATE_CURRENT);
                    piSents.add(piS);
                    piDelivereds.add(piD);
                }
                sms.sendMultipartTextMessage(phoneNumber, null, messages, piSents, piDelivereds);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The number with "+" and the SIM country's code in front, unless it already starts with "+" or
     * no code is known for the SIM; then it is dialled as stored.
     */
    private String internationalNumber(String phone) {
        String code = getCountryZipCode();
        // Example with code "49": "1701234" becomes "+491701234", while "+331234" is kept as it
        // is.
        return phone.startsWith("+") || code.equals("") ? phone : "+" + code + phone;
    }

    /**
     * Looks up the upper-cased SIM country ISO code in the CountryCodes array, whose entries are
     * read as "code,ISO". It returns the code of the first match, or an empty string when none
     * matches. An entry without a comma makes fields[1] throw. For example, an entry "49,DE" and a
     * SIM reporting "de" give "49".
     */
    public String getCountryZipCode(){
        String countryZipCode="";
        TelephonyManager manager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryID= manager.getSimCountryIso().toUpperCase();
        String[] countryCodes=this.getResources().getStringArray(R.array.CountryCodes);
        for(int i=0;i<countryCodes.length;i++){
            String[] fields=countryCodes[i].split(",");
            if(fields[1].trim().equals(countryID.trim())){
                countryZipCode=fields[0];
                break;
            }
        }
        return countryZipCode;
    }

}
