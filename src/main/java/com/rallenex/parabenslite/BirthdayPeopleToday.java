package com.rallenex.parabenslite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.fragment.BirthdayNotificationFragment;
import com.rallenex.parabenslite.fragment.BirthdayPersonFragment;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslitelite.R;

import java.text.ParseException;

/**
 * Shows the people of the "people" ids: a BirthdayPersonFragment each for today's birthdays, or,
 * when the parallel "days" are given, a BirthdayNotificationFragment each for upcoming ones.
 */
public class BirthdayPeopleToday extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.birthday_people_today);

		int[] people = getIntent().getIntArrayExtra("people");
		int[] days = getIntent().getIntArrayExtra("days");

		PersonOpenHelper db = new PersonOpenHelper(this, null, null, 1);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < people.length; i++) {
			Person person = null;
			try {
				person = db.getPersonById(people[i]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A person removed since the notification was posted is left out.
			if (person == null) {
				continue;
			}
			Fragment fragment;
			if (days == null) {
				BirthdayPersonFragment birthdayFragment = new BirthdayPersonFragment();
				birthdayFragment.setPerson(person);
				fragment = birthdayFragment;
			} else {
				BirthdayNotificationFragment notificationFragment = new BirthdayNotificationFragment();
				notificationFragment.setPerson(person);
				notificationFragment.setDays(days[i]);
				fragment = notificationFragment;
			}
			transaction.add(R.id.llBirthdayPeople, fragment);
		}
		db.close();
		transaction.commit();
	}
}
