/*
 * Checks MainActivity's start state: the action bar, a drawer with four entries, a visible add
 * button, stored people loaded into the list, rows and button inside the window, and the daily
 * alarm. It also provides two helpers that the other test classes use. addPerson writes straight
 * to the database through PersonOpenHelper, and loadedList waits for the background reload to fill
 * the people list.
 */
package com.rallenex.parabenslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Waits for reload's worker thread to hand the people to the list. */
	public static ListView loadedList(MainActivity activity) throws InterruptedException {
		// Passing null as the old adapter means waiting until the list has any adapter at all.
		return PeopleListTest.reloaded(activity, null);
	}

	/**
	 * Opens a new PersonOpenHelper on each call. The birthday text is stored as given: other tests
	 * pass "yyyy-MM-dd", a yearless "MM-dd" or null.
	 */
	public static void addPerson(String name, String birthday) {
		Person person = new Person();
		person.setName(name);
		person.setBirthday(birthday);
		new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1).addPerson(person);
	}

	@Test
	public void startsWithDrawerAddButtonAndStoredPeople() throws Exception {
		addPerson("Ana", "1990-03-07");
		addPerson("Bruno", "1985-11-20");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(activity.getSupportActionBar());
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_add).getVisibility());
		ListView drawer = (ListView) activity.findViewById(R.id.navList);
		assertEquals(4, drawer.getAdapter().getCount());

		ListView list = loadedList(activity);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String first = ((TextView) row.findViewById(R.id.etPreferenceTitle)).getText().toString();
		row = list.getAdapter().getView(1, null, list);
		String second = ((TextView) row.findViewById(R.id.etPreferenceTitle)).getText().toString();
		// The two titles are sorted before comparing, so this check does not depend on the list's
		// order, which the OrderBy preference and days-to-birthday decide.
		assertEquals("[Ana, Bruno]", java.util.Arrays.asList(first, second).stream().sorted().collect(java.util.stream.Collectors.toList()).toString());

		// the rows and the add button lie inside the window, above the banner
		View content = activity.findViewById(android.R.id.content);
		// A child count of 2 means both rows were actually laid out, not merely present in the
		// adapter.
		assertTrue(list.getHeight() > 0 && list.getChildCount() == 2);
		assertTrue(list.getBottom() <= content.getHeight());
		View add = activity.findViewById(R.id.action_add);
		assertTrue(add.getTop() >= 0 && add.getBottom() <= content.getHeight());

		// the first launch sets the daily check at notTime (14:00 by default); a second one replaces it
		ShadowAlarmManager.ScheduledAlarm alarm = DailyCheckTest.runAlarmService(shadowOf(activity).getNextStartedService());
		DailyCheckTest.assertNextAt(alarm, 14, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		DailyCheckTest.runAlarmService(shadowOf(activity).getNextStartedService());
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Exactly one scheduled alarm after two launches shows that the second scheduling did not
		// add another alarm beside the first.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}
}
