/*
 * Tests for the people list in MainActivity: ordering by days to the next birthday or by name, row
 * text, date format per locale, search, and the context-menu actions call, e-mail, SMS, Facebook
 * and remove. People are seeded straight into the database with addPerson or addContact. Birthdays
 * are built relative to today with DailyCheckTest.day, so the expectations hold on any run date.
 * Because reload fills the list on a worker thread, every read of the list follows loadedList or
 * reloaded, which poll until the adapter object changes. The static helpers here are also used by
 * PersonFormTest.
 */
package com.rallenex.parabenslite;

import static com.rallenex.parabenslite.DailyCheckTest.day;
import static com.rallenex.parabenslite.MainActivityTest.addPerson;
import static com.rallenex.parabenslite.MainActivityTest.loadedList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslitelite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PeopleListTest {

	/** The age at the next birthday, offset days from today (a past day means next year's). */
	static String nextAge(int year, int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		if (offset < 0) c.add(Calendar.YEAR, 1);
		return String.valueOf(c.get(Calendar.YEAR) - year);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Renders one row fresh and joins title, summary, turning label, age and days-left with "|",
	 * so a single assertEquals covers the whole row.
	 */
	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.etPreferenceTitle) + "|" + text(row, R.id.etPreferenceSummary) + "|"
				+ text(row, R.id.etTurning) + "|" + text(row, R.id.etPersonAge) + "|" + text(row, R.id.etPersonDaysLeft);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Reads the adapter's items as Person objects, so this requires the adapter to hold Person
		// instances.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Person) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** Waits for a reload's worker thread to replace the list's adapter. */
	static ListView reloaded(MainActivity activity, Object old) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.pplListView);
		for (int i = 0; i < 200 && list.getAdapter() == old; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	static void orderBy(String value) {
		// The tests use the values "Remaining days" and "Name". The value is committed
		// synchronously so that the next reload reads it.
		DailyCheckTest.prefs().edit().putString("OrderBy", value).commit();
	}

	static void contextItem(MainActivity activity, int itemId, int position) {
		// Calls onContextItemSelected directly with a RoboMenuItem whose menu info carries the
		// position, skipping the long press. The tests use item id 0 for call, 1 for e-mail, 2 for
		// SMS, 3 for Facebook and 4 for remove.
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** Clicks item index of the choice dialog just shown and returns its offered items. */
	static List<Object> choose(int index) {
		// The offered items are collected before the click, so the caller can check both the
		// choices and the action taken for index.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<Object> offered = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) offered.add(items.getAdapter().getItem(i));
		shadowOf(items).performItemClick(index);
		return offered;
	}

	/**
	 * Uses a fixed birthday; null or "" contact fields let the tests exercise the missing-data
	 * toasts.
	 */
	static void addContact(String name, String phone0, String phone1, String email0, String email1, String facebookId) {
		Person p = new Person();
		p.setName(name);
		p.setBirthday("1990-03-07");
		p.setPhone0(phone0);
		p.setPhone1(phone1);
		p.setEmail0(email0);
		p.setEmail1(email1);
		p.setFacebookId(facebookId);
		new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1).addPerson(p);
	}

	@Test
	public void listShowsEveryPersonByDaysToNextBirthday() throws Exception {
		// Insertion order is shuffled. Dora's birthday was yesterday, so it is almost a year away
		// and must sort last even though Dora is added first.
		addPerson("Dora", day(-1, 1996));
		addPerson("Ana", day(20, 2000));
		addPerson("Carla", day(1, 2000));
		addPerson("Bia", day(0, 1996));

		ListView list = loadedList(Robolectric.buildActivity(MainActivity.class).setup().get());

		assertEquals(Arrays.asList("Bia", "Carla", "Ana", "Dora"), names(list));
		String[] b = day(0, 1996).split("-");
		// The summary repeats the stored month, day and year. Day 0 shows "Turns today" and
		// "Today!", day 1 shows "Tomorrow!", and larger offsets show "N days left".
		assertEquals("Bia|" + b[1] + "/" + b[2] + "/1996|Turns today|" + nextAge(1996, 0) + "|Today!", row(list, 0));
		b = day(1, 2000).split("-");
		assertEquals("Carla|" + b[1] + "/" + b[2] + "/2000|Turns|" + nextAge(2000, 1) + "|Tomorrow!", row(list, 1));
		b = day(20, 2000).split("-");
		assertEquals("Ana|" + b[1] + "/" + b[2] + "/2000|Turns|" + nextAge(2000, 20) + "|20 days left", row(list, 2));
		// For the passed birthday only the age is checked; it must be next year's age.
		assertEquals(nextAge(1996, -1), row(list, 3).split("\\|")[3]);
	}

	@Test
	public void orderFollowsOrderByPreference() throws Exception {
		orderBy("Remaining days");
		addPerson("Ana", day(20, 2000));
		addPerson("bruno", day(-2, 2000));
		addPerson("Carla", day(3, 2000));
		// Eva's birthday at 9 days sorts between Carla at 3 and Ana at 20, and bruno at -2 comes
		// last.
		addPerson("Eva", day(9, 2000).substring(5)); // "MM-dd", no year

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(activity);
		assertEquals(Arrays.asList("Carla", "Eva", "Ana", "bruno"), names(list));

		orderBy("Name");
		Object old = list.getAdapter();
		activity.reload();
		// Name order ignores case: lower-case "bruno" falls between Ana and Carla, where a plain
		// String comparison would put it last.
		assertEquals(Arrays.asList("Ana", "bruno", "Carla", "Eva"), names(reloaded(activity, old)));
	}

	@Test
	public void birthdayFollowsLanguageAndYearlessShowsUnknownAge() throws Exception {
		orderBy("Name");
		addPerson("Ana", "2000-03-07");
		addPerson("Bia", day(0, 1996));
		addPerson("Eva", "11-20");
		ListView list = loadedList(Robolectric.buildActivity(MainActivity.class).setup().get());
		Locale locale = Locale.getDefault();
		try {
			// Rows are rendered after each locale change, so the date order follows
			// Locale.getDefault at getView time: month first in English, day first in pt-BR, and
			// no year for a yearless birthday. The finally block restores the original locale for
			// later tests.
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("03/07/2000", row(list, 0).split("\\|")[1]);
			assertEquals("11/20", row(list, 2).split("\\|")[1]);
			Locale.setDefault(new Locale("pt", "BR"));
			assertEquals("07/03/2000", row(list, 0).split("\\|")[1]);
			assertEquals("20/11", row(list, 2).split("\\|")[1]);
			assertEquals("?", row(list, 2).split("\\|")[3]);
			// a row recycled from a birthday today shows the yearless person's own label
			View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
			assertEquals("Turns", text(recycled, R.id.etTurning));
		} finally {
			Locale.setDefault(locale);
		}

		// a person stored or updated without a birthday gets the default date
		addPerson("Zoe", null);
		PersonOpenHelper db = new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1);
		Person zoe = db.getByName("Zoe").get(0);
		assertEquals("2013-01-01", zoe.getBirthday());
		zoe.setBirthday(null);
		db.updatePerson(zoe);
		assertEquals("2013-01-01", db.getByName("Zoe").get(0).getBirthday());
	}

	@Test
	public void searchListsOnlyMatchingNames() throws Exception {
		addPerson("Ana", "1990-03-07");
		addPerson("Mariana", "1985-11-20");
		addPerson("Bruno", "1980-06-01");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(activity);

		((EditText) activity.findViewById(R.id.etFind)).setText("ana");
		activity.findViewById(R.id.ivFind2).performClick();

		assertEquals(Arrays.asList("Ana", "Mariana"), names(list));
	}

	@Test
	public void searchWithoutMatchIsEmptyAndEmptyFieldRestoresConfiguredOrder() throws Exception {
		addPerson("Ana", day(20, 2000));
		addPerson("Mariana", day(1, 2000));
		addPerson("Bruno", day(0, 2000));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(activity);
		EditText find = (EditText) activity.findViewById(R.id.etFind);

		// "zz" matches nobody, so the adapter is empty. Clearing the field restores everyone in
		// days order: Bruno at 0, Mariana at 1, Ana at 20.
		find.setText("zz");
		activity.findViewById(R.id.ivFind2).performClick();
		assertEquals(0, list.getAdapter().getCount());

		find.setText("");
		activity.findViewById(R.id.ivFind2).performClick();
		assertEquals(Arrays.asList("Bruno", "Mariana", "Ana"), names(list));
	}

	@Test
	public void callOffersPhonesAndDialsTheChosenOne() throws Exception {
		orderBy("Name");
		addContact("Ana", "912345678", "0213", "ana@example.com", "ana2@example.com", "100200");
		addContact("Bruno", null, null, null, null, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		loadedList(activity);

		// Ana sorts first by name, and item 0 offers both of her phones. Choosing the first must
		// dial it with a leading 0 added to the nine digits, while "0213" stays as stored in the
		// SMS case below.
		contextItem(activity, 0, 0);
		assertEquals(Arrays.asList("912345678", "0213"), choose(0));

		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0912345678", dial.getDataString());
	}

	@Test
	public void emailSmsAndFacebookOpenTheirAppsOrSayWhatIsMissing() throws Exception {
		orderBy("Name");
		addContact("Ana", "912345678", "0213", "ana@example.com", "ana2@example.com", "100200");
		addContact("Bruno", null, "", null, null, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		loadedList(activity);

		contextItem(activity, 1, 0);
		// choose(1) picks the second address. The mail goes out through a chooser wrapping a
		// SENDTO intent with a mailto Uri and a fixed subject.
		assertEquals(Arrays.asList("ana@example.com", "ana2@example.com"), choose(1));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("ana2@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("Happy birthday!", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		contextItem(activity, 2, 0);
		assertEquals(Arrays.asList("912345678", "0213"), choose(1));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:0213", sms.getDataString());

		// Facebook offers no choice dialog; it views the profile Uri built from the stored id.
		contextItem(activity, 3, 0);
		Intent fb = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("fb://profile/100200", fb.getDataString());

		String[] missing = new String[5];
		// Bruno at position 1 has null fields and an empty second phone. Every action must show a
		// toast and start no activity, so an empty string counts as missing just like null.
		for (int item = 0; item < 4; item++) {
			contextItem(activity, item, 1);
			missing[item] = ShadowToast.getTextOfLatestToast();
		}
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("This person has no phone number.", missing[0]);
		assertEquals("This person has no e-mail address.", missing[1]);
		assertEquals("This person has no phone number.", missing[2]);
		assertEquals("This person has no Facebook id.", missing[3]);
	}

	@Test
	public void removeDeletesThatPersonAndReloads() throws Exception {
		orderBy("Name");
		addPerson("Ana", "1990-03-07");
		addPerson("Bruno", "1985-11-20");
		addPerson("Carla", "1980-06-01");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(activity);

		Object old = list.getAdapter();
		// With name order, position 1 is Bruno; item 4 removes him and triggers a reload.
		contextItem(activity, 4, 1);

		assertEquals(Arrays.asList("Ana", "Carla"), names(reloaded(activity, old)));
		assertEquals(2, new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1).getPeopleByName().size());
	}
}
