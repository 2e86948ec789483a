/*
 * Robolectric tests of the birthday people screen. They open BirthdayPeopleToday either from a
 * real daily-check notification or from a hand-built intent. They then check the fragment texts,
 * which contact buttons are enabled, and what the close, postpone, repeat and cancel-repetition
 * buttons do to notifications and alarms. People, dates, preferences and the daily check come from
 * DailyCheckTest's helpers. Steps in the postpone test run in order, because each button leaves an
 * alarm or a setting that the next opening reads.
 */
package com.rallenex.parabenslite;

import static com.rallenex.parabenslite.DailyCheckTest.day;
import static com.rallenex.parabenslite.DailyCheckTest.nm;
import static com.rallenex.parabenslite.DailyCheckTest.person;
import static com.rallenex.parabenslite.DailyCheckTest.prefs;
import static com.rallenex.parabenslite.DailyCheckTest.target;
import static com.rallenex.parabenslite.PeopleListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rallenex.parabenslite.fragment.BirthdayNotificationFragment;
import com.rallenex.parabenslite.fragment.BirthdayPersonFragment;
import com.rallenex.parabenslite.receiver.AlarmReceiver;
import com.rallenex.parabenslitelite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BirthdayScreenTest {

	/**
	 * Ages are checked against the current year, so expected values such as YEAR - 1990 move with
	 * the clock.
	 */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	static BirthdayPeopleToday open(Intent intent) {
		// setup() takes the activity through create, start and resume, so its fragments are
		// attached and their views exist when this returns.
		return Robolectric.buildActivity(BirthdayPeopleToday.class, intent).setup().get();
	}

	/**
	 * Builds the intent the notifications carry. A null days array leaves the extra out, which
	 * gives person fragments; an array gives notification fragments.
	 */
	static Intent screen(int[] people, int[] days) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BirthdayPeopleToday.class);
		i.putExtra("people", people);
		if (days != null) i.putExtra("days", days);
		return i;
	}

	static List<View> shown(BirthdayPeopleToday activity, Class<?> kind) {
		List<View> views = new ArrayList<>();
		// Asserts that every fragment is of the expected kind, so a mixed screen fails here. Views
		// come back in the order the fragments were added, which follows the people array.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			assertEquals(kind, f.getClass());
			views.add(f.getView());
		}
		return views;
	}

	static String enabled(View v) {
		// Joins four booleans in call, e-mail, SMS, Facebook order; "truetruetruefalse" means all
		// but Facebook are enabled.
		return "" + v.findViewById(R.id.buttonCall).isEnabled() + v.findViewById(R.id.buttonSendEmail).isEnabled()
				+ v.findViewById(R.id.buttonSendSMS).isEnabled() + v.findViewById(R.id.buttonSendFacebook).isEnabled();
	}

	static AlarmManager am() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Application.ALARM_SERVICE);
	}

	@Test
	public void birthdayNotificationOpensTodayScreenAndCloses() throws Exception {
		// Ana has an e-mail and a phone and Bia has neither, which the enabled() strings below
		// compare.
		person("Ana", day(0, 1990), "ana@parabens.test", "912345678", "");
		person("Bia", day(0, 1991), "", "", "");
		DailyCheckTest.dailyCheck();
		// Id 0 is the notice the daily check posts for today's birthdays.
		Notification n = shadowOf(nm()).getNotification(0);

		BirthdayPeopleToday activity = open(target(n));
		List<View> views = shown(activity, BirthdayPersonFragment.class);
		assertEquals(2, views.size());
		View ana = views.get(0);
		assertEquals("Today is the birthday of Ana !", text(ana, R.id.tvBirthdayNotName));
		assertEquals("Turns today " + (YEAR - 1990) + " years old", text(ana, R.id.tvBirthdayNotAge));
		assertEquals("Send your wishes to Ana", text(ana, R.id.tvSendMessage));
		assertEquals("Automatic e-mail is off.", text(ana, R.id.tvEmailSent));
		// Ana, with phone and e-mail but no Facebook id, gets every button enabled except
		// Facebook; Bia gets none.
		assertEquals("truetruetruefalse", enabled(ana));
		assertEquals("Today is the birthday of Bia !", text(views.get(1), R.id.tvBirthdayNotName));
		assertEquals("falsefalsefalsefalse", enabled(views.get(1)));

		ana.findViewById(R.id.buttonClose).performClick();
		// One fragment's close button cancels the whole today notification and finishes the
		// activity.
		assertNull(shadowOf(nm()).getNotification(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upcomingScreenShowsDaysLeftAndAge() throws Exception {
		int caio = person("Caio", day(1, 2000), "", "", "");
		// Dora, born last year, gets the singular age text, and Eli, stored without a year, gets
		// the yearless text.
		int dora = person("Dora", day(3, YEAR - 1), "", "", "");
		int eli = person("Eli", day(3, 0), "", "", "");
		// A notification posted under id 1, the upcoming notice's id, lets the close click be seen
		// to cancel it.
		nm().notify(1, new Notification());

		// days runs parallel to people: Caio is 1 day away, Dora and Eli 3.
		BirthdayPeopleToday activity = open(screen(new int[] {caio, dora, eli}, new int[] {1, 3, 3}));
		List<View> views = shown(activity, BirthdayNotificationFragment.class);
		// Each line is name, days-left text and age text, joined by '|'.
		assertEquals("Caio|Tomorrow!|Turns " + (YEAR - 2000) + " years old", line(views.get(0)));
		assertEquals("Dora|Birthday in 3 days|Turns 1 year old", line(views.get(1)));
		assertEquals("Eli|Birthday in 3 days|Turns a year older", line(views.get(2)));

		views.get(0).findViewById(R.id.buttonClose).performClick();
		assertNull(shadowOf(nm()).getNotification(1));
		assertTrue(activity.isFinishing());
	}

	static String line(View v) {
		return text(v, R.id.tvBirthdayNotName) + "|" + text(v, R.id.tvDaysToBirthday) + "|" + text(v, R.id.tvBirthdayNotAge);
	}

	@Test
	public void postponeRepeatAndCancelRepetition() throws Exception {
		// Postpone is 3 hours and repeat is every 2 hours, as assertAlarm checks below.
		// AutoSendEmail changes the tvEmailSent text.
		prefs().edit().putString("PostponeNotification", "3").putString("RepeatNotification", "2")
				.putBoolean("AutoSendEmail", true).commit();
		int[] bia = {person("Bia", day(0, 0), "", "", "")};

		BirthdayPeopleToday activity = open(screen(bia, null));
		View v = shown(activity, BirthdayPersonFragment.class).get(0);
		// A birthday without a year shows an empty age.
		assertEquals("", text(v, R.id.tvBirthdayNotAge));
		assertEquals("The birthday e-mail is sent automatically.", text(v, R.id.tvEmailSent));
		// Cancel repetition is disabled while no repetition has been set.
		assertFalse(v.findViewById(R.id.buttonCancelRepetition).isEnabled());
		v.findViewById(R.id.buttonPostpone).performClick();
		assertEquals("The reminder was postponed.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// getNextScheduledAlarm removes the alarm it returns, so the repeat check below sees only
		// the alarm set by Repeat.
		ShadowAlarmManager.ScheduledAlarm once = shadowOf(am()).getNextScheduledAlarm();
		assertAlarm(once, 3, 0);

		// A new activity is opened because postponing finished the previous one.
		v = shown(open(screen(bia, null)), BirthdayPersonFragment.class).get(0);
		v.findViewById(R.id.buttonRepeat).performClick();
		assertEquals("The reminder will repeat.", ShadowToast.getTextOfLatestToast());
		// peek leaves the repeating alarm in place so the cancel step can remove it.
		assertAlarm(shadowOf(am()).peekNextScheduledAlarm(), 2, 2 * AlarmManager.INTERVAL_HOUR);

		activity = open(screen(bia, null));
		v = shown(activity, BirthdayPersonFragment.class).get(0);
		assertTrue(v.findViewById(R.id.buttonCancelRepetition).isEnabled());
		v.findViewById(R.id.buttonCancelRepetition).performClick();
		// Cancelling removes the repeating alarm, leaving no alarm scheduled at all.
		assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());
		assertTrue(activity.isFinishing());
		v = shown(open(screen(bia, null)), BirthdayPersonFragment.class).get(0);
		// A screen opened after cancelling has the button disabled again, so the repeat state is
		// read on each opening.
		assertFalse(v.findViewById(R.id.buttonCancelRepetition).isEnabled());
	}

	/** An RTC alarm to AlarmReceiver about `hours` from now, repeating every `interval` ms (0: once). */
	static void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int hours, long interval) {
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(interval, alarm.getIntervalMs());
		// A one-minute tolerance covers the time between the click and this check. For hours 3,
		// the trigger must fall within 60 s of now plus 3 hours.
		long expected = System.currentTimeMillis() + hours * AlarmManager.INTERVAL_HOUR;
		assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 60000);
		// The PendingIntent must target AlarmReceiver, which turns the alarm into a MainService
		// start.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
