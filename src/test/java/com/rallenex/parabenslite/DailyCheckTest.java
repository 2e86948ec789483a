/*
 * Robolectric tests of the daily birthday check from broadcast to result. A broadcast to
 * AlarmReceiver starts MainService, which is run until it stops itself. The tests then read the
 * notifications and the intents they open, the SMS recorded by the shadow SmsManager, and the
 * e-mail received by a local GreenMail SMTP server. People are stored through PersonOpenHelper
 * with birthdays computed relative to today, and preferences switch notices, lead time, e-mail and
 * SMS on or off. The static helpers are also used by BirthdayScreenTest. The reboot test follows
 * AlarmService from the boot broadcast to the daily alarm it schedules and to that alarm firing.
 */
package com.rallenex.parabenslite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.receiver.AlarmReceiver;
import com.rallenex.parabenslite.service.AlarmService;
import com.rallenex.parabenslite.service.MainService;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslitelite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static NotificationManager nm() {
		return (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
	}

	/** A birthday `ahead` days from today; year 0 stores it as "MM-dd". */
	static String day(int ahead, int year) {
		// The calendar starts at now, so results depend on the day the test runs.
		Calendar c = Calendar.getInstance();
		// Calendar rolls over month and year ends. From 31 December, ahead 1 gives "01-01", or
		// "1990-01-01" with year 1990; the birth year is kept as given.
		c.add(Calendar.DATE, ahead);
		// Locale.US keeps ASCII digits and zero padding whatever the default locale, matching the
		// "MM-dd" form.
		String md = String.format(Locale.US, "%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		return year == 0 ? md : year + "-" + md;
	}

	/** Stores a person as NewPersonActivity does (empty strings for blank fields); returns the id. */
	static int person(String name, String birthday, String email, String phone, String message) throws Exception {
		Person p = new Person();
		p.setName(name);
		p.setBirthday(birthday);
		p.setEmail0(email);
		p.setEmail1("");
		p.setPhone0(phone);
		p.setPhone1("");
		p.setMessage(message);
		PersonOpenHelper db = new PersonOpenHelper(app(), null, null, 1);
		db.addPerson(p);
		// The id is read back by name and the first match is taken, so names must be unique within
		// a test.
		return db.getByName(name).get(0).getId();
	}

	static void idle() {
		// Runs the main looper's queued tasks, so broadcasts, receivers and posted callbacks
		// finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a broadcast as the system does and returns the service intent the receiver started. */
	static Intent broadcast(Intent intent) {
		// Cleared first, so getNextStartedService returns the service this broadcast started and
		// not one left from an earlier step.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(intent);
		idle();
		return shadowOf(app()).getNextStartedService();
	}

	/** The daily alarm's broadcast: AlarmReceiver starts MainService, which is run to its end. */
	static MainService dailyCheck() throws Exception {
		return runMainService(broadcast(new Intent(app(), AlarmReceiver.class)));
	}

	/** Runs the service until it stops itself; by then its notifications, SMS and e-mails are done. */
	static MainService runMainService(Intent started) throws Exception {
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		// The start id passed here is the one the loop below waits to see in getStopSelfId.
		ServiceController<MainService> c = Robolectric.buildService(MainService.class, started).create().startCommand(0, 7);
		// Polls up to 750 times at 20 ms, about 15 seconds, while MainService works off the main
		// thread. If the time runs out, the loop just ends and the assertions run on whatever was
		// done.
		for (int i = 0; i < 750 && shadowOf(c.get()).getStopSelfId() != 7; i++) Thread.sleep(20);
		// Idling afterwards delivers anything the service posted to the main looper before it
		// stopped.
		idle();
		return c.get();
	}

	static String title(Notification n) {
		// Returns null for a missing notification, so assertNull(title(...)) checks that nothing
		// was posted under an id.
		CharSequence t = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
		return t == null ? null : t.toString();
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static Intent target(Notification n) {
		Intent[] all = shadowOf(n.contentIntent).getSavedIntents();
		// A content intent can hold several intents, and the last one is the activity that opens
		// on top.
		return all[all.length - 1];
	}

	static String tv(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dailyAlarmPostsTodayAndUpcomingNotifications() throws Exception {
		int ana = person("Ana", day(0, 1990), "", "", "");
		int bia = person("Bia", day(0, 0), "", "", "");
		int caio = person("Caio", day(1, 2000), "", "", "");
		person("Duda", day(10, 1995), "", "", "");

		MainService service = dailyCheck();

		// Id 0 holds today's notice and id 1 the upcoming one.
		Notification today = shadowOf(nm()).getNotification(0);
		assertEquals("Birthdays today!", title(today));
		assertEquals("2 people have a birthday", text(today));
		assertEquals(BirthdayPeopleToday.class.getName(), target(today).getComponent().getClassName());
		// People appear in the order they were stored. Duda, 10 days ahead, is in neither notice
		// with the default settings.
		assertArrayEquals(new int[] {ana, bia}, target(today).getIntArrayExtra("people"));
		// The today intent carries no days array, which makes BirthdayPeopleToday build person
		// fragments.
		assertNull(target(today).getIntArrayExtra("days"));

		Notification soon = shadowOf(nm()).getNotification(1);
		assertEquals("Birthday reminder", title(soon));
		assertEquals("1 person has a birthday", text(soon));
		assertArrayEquals(new int[] {caio}, target(soon).getIntArrayExtra("people"));
		// Caio's days-left value sits at the same index as his id.
		assertArrayEquals(new int[] {1}, target(soon).getIntArrayExtra("days"));

		// Android O+ drops a notification without a channel; the app's channel is "happyBirthday".
		assertEquals("happyBirthday", today.getChannelId());
		assertEquals("happyBirthday", soon.getChannelId());
		// The foreground notice that MainService shows while it runs must also use the channel.
		assertEquals("happyBirthday", shadowOf(service).getLastForegroundNotification().getChannelId());
	}

	@Test
	public void dailyCheckSwitchesLeadTimeSingularAndOpenScreen() throws Exception {
		int eva = person("Eva", day(0, 1980), "", "", "");
		int fabio = person("Fabio", day(3, 1970), "", "", "");
		person("Gil", day(1, 1970), "", "", "");

		// Notification off: no today notice; a lead time of 3 days finds Fabio only.
		prefs().edit().putBoolean("Notification", false).putString("ShowNotification", "3").commit();
		dailyCheck();
		// title() of a missing notification is null, so this asserts no today notice was posted.
		assertNull(title(shadowOf(nm()).getNotification(0)));
		Notification soon = shadowOf(nm()).getNotification(1);
		assertArrayEquals(new int[] {fabio}, target(soon).getIntArrayExtra("people"));
		assertArrayEquals(new int[] {3}, target(soon).getIntArrayExtra("days"));
		// With OpenScreen not set, no activity starts.
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Notification2 off and OpenScreen on: singular today notice, the screen opens at once.
		nm().cancelAll();
		prefs().edit().putBoolean("Notification", true).putBoolean("Notification2", false)
				.putBoolean("OpenScreen", true).commit();
		dailyCheck();
		Notification today = shadowOf(nm()).getNotification(0);
		assertEquals("Birthday today!", title(today));
		assertEquals("1 person has a birthday", text(today));
		// With Notification2 off, no upcoming notice is posted even though Fabio and Gil are
		// within the 3-day lead time.
		assertNull(title(shadowOf(nm()).getNotification(1)));
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(BirthdayPeopleToday.class.getName(), opened.getComponent().getClassName());
		assertArrayEquals(new int[] {eva}, opened.getIntArrayExtra("people"));

		// a lead time that reaches 2 January of next year finds that birthday
		Calendar now = Calendar.getInstance();
		// Days left in this year plus 2. On 15 December of a 365-day year that is 365 - 349 + 2 =
		// 18, which lands on 2 January.
		int lead = now.getActualMaximum(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR) + 2;
		int hugo = person("Hugo", day(lead, 1990), "", "", "");
		prefs().edit().putBoolean("Notification2", true).putString("ShowNotification", String.valueOf(lead)).commit();
		dailyCheck();
		int[] upcoming = target(shadowOf(nm()).getNotification(1)).getIntArrayExtra("people");
		assertEquals(hugo, upcoming[upcoming.length - 1]); // by name, after any other found
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket frees it, either for the
		// GreenMail server or to stay unbound so that sends fail.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void mailSettings(int port) {
		// E-mail settings for MainService: a local SMTP host on the given port, no authentication
		// and no cryptography. Text is the greeting used for people without their own message, as
		// Bia's mail below shows.
		prefs().edit().putBoolean("AutoSendEmail", true).putString("EmailAccount", "me@parabens.test")
				.putString("EmailProvider", "127.0.0.1").putString("EmailPort", String.valueOf(port))
				.putString("EmailAuth", app().getString(R.string.none)).putBoolean("Cryptography", false)
				.putString("Text", "Happy birthday from Text").commit();
	}

	/** The result notification (e-mail or SMS) for a person, found by name. */
	static Notification notice(String name) {
		// Only a notice whose text is the person's name and that opens NotificationActivity
		// matches, so today and upcoming notices are never returned.
		for (Notification n : shadowOf(nm()).getAllNotifications())
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null && text(n).equals(name)
					&& NotificationActivity.class.getName().equals(target(n).getComponent().getClassName()))
				return n;
		return null;
	}

	@Test
	public void birthdayEmailGoesOutAndResultScreenCloses() throws Exception {
		int port = freePort();
		// GreenMail accepts each message on the chosen port and keeps it for reading back.
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			mailSettings(port);
			int ana = person("Ana", day(0, 1990), "ana@parabens.test", "", "Parabéns, Ana!");
			person("Bia", day(0, 1991), "bia@parabens.test", "", "");
			// Duda has no e-mail and Caio's birthday is two days away, so only Ana and Bia are
			// expected to get mail.
			person("Duda", day(0, 1992), "", "", "");
			person("Caio", day(2, 1990), "caio@parabens.test", "", "");

			dailyCheck();

			List<String> got = new ArrayList<>();
			// Each message is reduced to its first recipient, its subject and its first body part.
			// Sorting makes the check independent of send order.
			for (MimeMessage m : smtp.getReceivedMessages())
				got.add(((InternetAddress) m.getAllRecipients()[0]).getAddress() + " " + m.getSubject() + " "
						+ ((MimeMultipart) m.getContent()).getBodyPart(0).getContent());
			java.util.Collections.sort(got);
			assertEquals("[ana@parabens.test Happy birthday! Parabéns, Ana!, "
					+ "bia@parabens.test Happy birthday! Happy birthday from Text]", got.toString());

			Notification n = notice("Ana");
			assertEquals("E-mail sent", title(n));
			assertEquals("happyBirthday", n.getChannelId());
			assertEquals("E-mail sent", title(notice("Bia")));
			Intent shown = target(n);
			// The result notice opens NotificationActivity with the person's id, the address used
			// and the outcome code.
			assertEquals(ana, shown.getIntExtra("person", 0));
			assertEquals("ana@parabens.test", shown.getStringExtra("email"));
			assertEquals("EMAILSENT", shown.getStringExtra("success"));

			NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
			assertEquals("E-mail sent", tv(screen, R.id.tvError));
			assertEquals("The birthday e-mail was sent to Ana!\n\nE-mail address (ana@parabens.test)", tv(screen, R.id.tvError1));
			// Closing the screen cancels only Ana's result notice, as the next two checks show.
			screen.findViewById(R.id.buttonClose1).performClick();
			assertNull(notice("Ana"));
			assertTrue(notice("Bia") != null);
			assertTrue(screen.isFinishing());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void emailFailureAndSwitchedOff() throws Exception {
		// nothing listens on this port: the send fails
		mailSettings(freePort());
		person("Ana", day(0, 1990), "ana@parabens.test", "", "");
		// An address without '@' gets a different error text, the one checked below with
		// emailerror3.
		person("Bia", day(0, 1991), "bia-no-at", "", "");

		dailyCheck();
		Notification n = notice("Ana");
		assertEquals("Sending failed", title(n));
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, target(n)).setup().get();
		assertEquals("Could not send the e-mail to Ana!\n\nThe e-mail server did not take the message.", tv(screen, R.id.tvError));
		// With no server on the port, the address line follows an empty cause part, hence the
		// leading blank lines.
		assertEquals("\n\nE-mail address (ana@parabens.test)", tv(screen, R.id.tvError1));

		screen = Robolectric.buildActivity(NotificationActivity.class, target(notice("Bia"))).setup().get();
		assertEquals("Could not send the e-mail to Bia!\n\n" + app().getString(R.string.emailerror3) + " bia-no-at",
				tv(screen, R.id.tvError));

		// With AutoSendEmail off, the check posts no e-mail result notices but still posts the
		// today notice.
		nm().cancelAll();
		prefs().edit().putBoolean("AutoSendEmail", false).commit();
		dailyCheck();
		assertNull(notice("Ana"));
		assertEquals("Birthdays today!", title(shadowOf(nm()).getNotification(0)));
	}

	static ShadowSmsManager sms() {
		// The shadow records each text MainService sends, read through
		// getLastSentTextMessageParams.
		return shadowOf(SmsManager.getDefault());
	}

	/** A phone with a SIM of the given country; Robolectric has no SMS service of its own to ask for the subscription. */
	static void simCountry(String iso) {
		// Every ISms call is answered by its return type: asBinder gets a new Binder, int methods
		// return 1, boolean methods false, and all others null.
		ISms isms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, m, args) -> m.getName().equals("asBinder") ? new Binder()
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, isms);
		// The SIM country decides the prefix for numbers without '+': "pt" gives +351 and "br"
		// gives +55 in the tests below.
		shadowOf((TelephonyManager) app().getSystemService(Application.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	@Test
	public void birthdaySmsGoesOutAndDeliveryReportShows() throws Exception {
		simCountry("pt");
		prefs().edit().putBoolean("AutoSendSMS", true).commit();
		int ana = person("Ana", day(0, 1990), "", "912345678", "Parabéns, Ana!");
		person("Duda", day(0, 1992), "", "", "");
		person("Caio", day(1, 1990), "", "934567890", "");

		dailyCheck();

		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		// 912345678 with SIM country pt becomes +351912345678.
		assertEquals("+351912345678", sent.getDestinationAddress());
		assertEquals("Parabéns, Ana!", sent.getText());

		// From Android O on, only reports addressed to the app reach its manifest receiver.
		String app = RuntimeEnvironment.getApplication().getPackageName();
		assertEquals(app, shadowOf(sent.getSentIntent()).getSavedIntent().getPackage());
		assertEquals(app, shadowOf(sent.getDeliveryIntent()).getSavedIntent().getPackage());
		// Firing the sent and delivery PendingIntents with RESULT_OK plays the radio's reports
		// back to the app's receiver.
		sent.getSentIntent().send(Activity.RESULT_OK);
		sent.getDeliveryIntent().send(Activity.RESULT_OK);
		idle();
		Notification n = notice("Ana");
		assertEquals("SMS delivered", title(n));
		assertEquals("happyBirthday", n.getChannelId());
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, target(n)).setup().get();
		assertEquals("SMS delivered", tv(screen, R.id.tvError));
		assertEquals("The birthday SMS was delivered to Ana!\n\nPhone number (+351912345678)", tv(screen, R.id.tvError1));
		assertEquals(ana, target(n).getIntExtra("person", 0));
	}

	@Test
	public void smsTextFallbacksAndErrorReports() throws Exception {
		simCountry("br");
		// Text2 is the SMS greeting used when the person has no message of their own.
		prefs().edit().putBoolean("AutoSendSMS", true).putString("Text2", "Feliz aniversário").commit();
		person("Bia", day(0, 1991), "", "", "");
		PersonOpenHelper db = new PersonOpenHelper(app(), null, null, 1);
		Person bia = db.getByName("Bia").get(0);
		// Bia's only number is phone1, so that number is used; with SIM country br it gets the +55
		// prefix.
		bia.setPhone1("11987654321");
		db.updatePerson(bia);

		dailyCheck();
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("+5511987654321", sent.getDestinationAddress());
		assertEquals("Feliz aniversário", sent.getText());

		// a failed send posts the error notice, and the screen names the cause
		sent.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		idle();
		Notification n = notice("Bia");
		assertEquals("Sending failed", title(n));
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, target(n)).setup().get();
		assertEquals("Could not send the SMS to Bia !\n\nThere is no mobile service.", tv(screen, R.id.tvError));
		// A cancelled delivery report changes Bia's notice so that its screen shows the
		// not-delivered text.
		sent.getDeliveryIntent().send(Activity.RESULT_CANCELED);
		idle();
		screen = Robolectric.buildActivity(NotificationActivity.class, target(notice("Bia"))).setup().get();
		assertEquals("The SMS was not delivered to Bia!", tv(screen, R.id.tvError));

		// no own message and no Text2: the default greeting
		prefs().edit().remove("Text2").commit();
		dailyCheck();
		assertEquals("Happy birthday!", sms().getLastSentTextMessageParams().getText());

		// a number stored with "+" is sent as it is, and so is any number when the SIM's country is unknown
		bia.setPhone1("+351912345678");
		db.updatePerson(bia);
		dailyCheck();
		assertEquals("+351912345678", sms().getLastSentTextMessageParams().getDestinationAddress());
		// An empty country leaves numbers without a prefix.
		simCountry("");
		bia.setPhone1("11987654321");
		db.updatePerson(bia);
		dailyCheck();
		assertEquals("11987654321", sms().getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void afterRebootTheDailyAlarmIsSetAgainAndFiresTheCheck() throws Exception {
		prefs().edit().putString("notTime", "23:59").commit();
		// The boot broadcast makes AlarmReceiver start AlarmService, which schedules the daily
		// alarm and stops itself.
		ShadowAlarmManager.ScheduledAlarm alarm = runAlarmService(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNextAt(alarm, 23, 59);
		// Firing the alarm delivers its broadcast to AlarmReceiver, which starts MainService.
		alarm.operation.send();
		idle();
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// a time already past today moves the first alarm to tomorrow
		prefs().edit().putString("notTime", "0:0").commit();
		// 0:00 has always passed by the time the test runs, so the alarm must be at the coming
		// midnight, within one day.
		assertNextAt(runAlarmService(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED))), 0, 0);
	}

	static ShadowAlarmManager.ScheduledAlarm runAlarmService(Intent started) throws Exception {
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		AlarmManager am = (AlarmManager) app().getSystemService(Application.ALARM_SERVICE);
		// The start id passed here is the one the loop waits to see in getStopSelfId, for up to
		// about 5 seconds.
		ServiceController<AlarmService> c = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 250 && shadowOf(c.get()).getStopSelfId() != 1; i++) Thread.sleep(20);
		// peek leaves the alarm scheduled, so the caller can still fire its operation.
		return shadowOf(am).peekNextScheduledAlarm();
	}

	/** The alarm is the next hh:mm:01 to come, within a day, repeats daily and goes to AlarmReceiver. */
	static void assertNextAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
		long now = System.currentTimeMillis();
		// The trigger must be strictly in the future and at most a day away, which rules out an
		// alarm left at a time already past today.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Calendar fields are unpadded, so midnight reads "0:0:1". Second 1 means the alarm fires
		// just after the minute starts.
		assertEquals(hour + ":" + minute + ":1", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The daily alarm must go to AlarmReceiver, the same receiver that handles the boot
		// broadcast.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
