/*
 * Shows an upcoming birthday for one person inside a host activity and lets the user dismiss it.
 * The caller sets the person and the day count before the view is created. onCreateView fills in
 * the name, the days remaining, the age or a fixed phrase, the message and the optional picture.
 * The close button cancels the birthday notification and finishes the host activity.
 */
package com.rallenex.parabenslite.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.util.NotificationType;
import com.rallenex.parabenslitelite.R;

import java.util.Calendar;

public class BirthdayNotificationFragment extends Fragment {
	
	private Person person;
	/**
	 * A value of 1 shows the tomorrow text; any other value is shown as a number between two
	 * phrases.
	 */
	private int days;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the fragment supplies no view.
		if (container == null) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.person_notification, container, false);
		
		TextView tvName = view.findViewById(R.id.tvBirthdayNotName);
		tvName.setText(person.getName());
		
		TextView tvDaysToBirthday = view.findViewById(R.id.tvDaysToBirthday);
		if (days == 1)
			tvDaysToBirthday.setText(view.getContext().getResources().getString(R.string.tomorrow));
		else
			tvDaysToBirthday.setText(view.getContext().getResources().getString(R.string.birthdaynot0) + " " +
					String.valueOf(days) + " " + view.getContext().getResources().getString(R.string.birthdaynot1_1));
		
		Calendar cal = Calendar.getInstance();
		// The birthday is read as year-month-day with the year first; age is the current year
		// minus that year.
		String[] birthday = person.getBirthday().split("-");
		int age = cal.get(Calendar.YEAR) - Integer.parseInt(birthday[0]);
		
		// Only a three-part birthday shows the computed age, using the singular phrase when it is
		// 1; any other form shows a fixed phrase in place of a number.
		if (birthday.length == 3) {
			TextView tvAge = view.findViewById(R.id.tvBirthdayNotAge);
			tvAge.setText(view.getContext().getResources().getString(R.string.birthdaynot2) + " " +
					String.valueOf(age) + " " + (age == 1?view.getContext().getResources().getString(R.string.birthdaynot3_1):
					view.getContext().getResources().getString(R.string.birthdaynot3)));
		} else {
			TextView tvAge = view.findViewById(R.id.tvBirthdayNotAge);
			tvAge.setText(view.getContext().getResources().getString(R.string.birthdaynot2) + " " +
					view.getContext().getResources().getString(R.string.birthdaynot5));
		}
		
		TextView tvBirthdayNotMessage = view.findViewById(R.id.tvBirthdayMessage);
		tvBirthdayNotMessage.setText(R.string.birthdaynot4);
		
		// The picture is held as encoded image bytes; without it the image view keeps what the
		// layout gave it.
		if (person.getPicture() != null) {
			ImageView iv = view.findViewById(R.id.ivBirthdayPicture);
			byte[] blob = person.getPicture();
			Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			iv.setImageBitmap(bmp);
		}
		
		Button buttonClose = view.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationManager mNotificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification whose id is the ordinal of BNOTIFICATION, then closes
				// the hosting activity.
				mNotificationManager.cancel(NotificationType.BNOTIFICATION.ordinal());
				getActivity().finish();
			}
		});
		
	    return view;
	}
	
	public Person getPerson() { return person; }
	public void setPerson(Person person) { this.person = person; }
	public int getDays() { return days; }
	public void setDays(int days) { this.days = days; }
	
}
