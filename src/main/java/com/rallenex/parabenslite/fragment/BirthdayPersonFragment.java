/*
 * Builds the screen shown for a person whose birthday it is: a greeting, the age and the picture,
 * with buttons that dial, text, email or open a Facebook profile from the person's stored contact
 * fields, and buttons that close, postpone or repeat the birthday reminder. setPerson must be
 * called before the view is created, because onCreateView reads the person throughout. Default
 * shared preferences are the shared state: postpone and repeat read hour counts from them, a
 * repeat flag there enables or disables cancelling, and a stored check date lets non-premium users
 * see the interstitial ad only on the first screen of each day. Postpone and repeat schedule
 * broadcasts to AlarmReceiver with request codes 50 and 51, and cancel rebuilds the code 51
 * PendingIntent so the alarm manager can match and remove the repeating alarm.
 */
package com.rallenex.parabenslite.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.receiver.AlarmReceiver;
import com.rallenex.parabenslite.util.NotificationType;
import com.rallenex.parabenslitelite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayPersonFragment extends Fragment {

	/**
	 * Read by every listener when it is clicked, not when it is created, so the person must
	 * already be set when onCreateView runs and must stay set while the screen is shown.
	 */
	private Person person;
	/**
	 * Filled by checkPremium at the start of onCreateView; when true, no interstitial ad is
	 * requested.
	 */
	boolean mIsPremium = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view;

		// With no container the fragment shows no UI, so nothing is inflated and no preference,
		// including CheckDate, is read or written.
		if (container == null) {
			return null;
		}
		else {
			checkPremium();
			
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			view = inflater.inflate(R.layout.person_birthday, container, false);

			Button buttonCall = view.findViewById(R.id.buttonCall);
			buttonCall.setText(R.string.birthdaytoday11);

			// The button is disabled only when both phone fields are non-null and empty. A null
			// field leaves it enabled, and the click handler then skips null fields, so a click
			// with no usable number opens no dialog.
			if ((person.getPhone0() != null && person.getPhone0().equals(""))
					&& (person.getPhone1() != null && person.getPhone1().equals(
							""))) {
				buttonCall.setEnabled(false);
			}
			else {
				buttonCall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Joins the non-empty numbers with ';', e.g. "612345;+351999;". split
						// drops the trailing empty string, which leaves a two-item array. A stored
						// number that itself contains ';' becomes more than one item.
						String phone = "";

						if (person.getPhone0() != null) {
							if (!person.getPhone0().equals("")) {
								phone += person.getPhone0() + ";";
							}
						}

						if (person.getPhone1() != null) {
							if (!person.getPhone1().equals("")) {
								phone += person.getPhone1() + ";";
							}
						}

						if (phone.length() > 0) {
							final String[] phones = phone.split(";");

							// The index a dialog item reports is used directly as an index into
							// phones.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.choosephone);
							builder.setItems(phones,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											
											// The dialled number starts with '0' unless it is in
											// international form, so "612345" is dialled as
											// "0612345" and "+351612345" as it is.
											if(phones[id].charAt(0) != '0' && phones[id].charAt(0) != '+'){
												phones[id] = '0' + phones[id];
											}
											
											// ACTION_DIAL only opens the dialer with the number
											// filled in; the user still has to start the call.
											Intent call = new Intent(
													Intent.ACTION_DIAL);
											call.setData(Uri
													.parse("tel:"
															+ (phones[id])));
											startActivityForResult(call, 0);
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				});
			}

			Button buttonEmail = view.findViewById(R.id.buttonSendEmail);
			buttonEmail.setText(R.string.birthdaytoday12);

			// Same enabling rule as the phone buttons: disabled only when both email fields are
			// non-null and empty.
			if ((person.getEmail0() != null && person.getEmail0().equals(""))
					&& (person.getEmail1() != null && person.getEmail1().equals(
							""))) {
				buttonEmail.setEnabled(false);
			}
			else {
				buttonEmail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Built the same way as the phone list: non-empty addresses joined with
						// ';' and split back into dialog items.
						String email = "";

						if (person.getEmail0() != null) {
							if (!person.getEmail0().equals("")) {
								email += person.getEmail0() + ";";
							}
						}

						if (person.getEmail1() != null) {
							if (!person.getEmail1().equals("")) {
								email += person.getEmail1() + ";";
							}
						}

						if (email.length() > 0) {
							final String[] emails = email.split(";");

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.choosephone);
							builder.setItems(emails,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// fromParts encodes the address into the mailto URI.
											// The subject comes from a string resource, and the
											// chooser lets the user pick the mail app.
											Intent emailIntent = new Intent(
													Intent.ACTION_SENDTO,
													Uri.fromParts("mailto",
															emails[id], null));
											emailIntent.putExtra(
													Intent.EXTRA_SUBJECT,
													getResources().getString(
															R.string.birthdaytoday15));
											startActivity(Intent.createChooser(
													emailIntent, "Send email"));
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				});
			}

			Button buttonSMS = view.findViewById(R.id.buttonSendSMS);
			buttonSMS.setText(R.string.birthdaytoday13);

			// Same enabling rule as the call button, with the same two phone fields.
			if ((person.getPhone0() != null && person.getPhone0().equals(""))
					&& (person.getPhone1() != null && person.getPhone1().equals(
							""))) {
				buttonSMS.setEnabled(false);
			}
			else {
				buttonSMS.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String phone = "";

						if (person.getPhone0() != null) {
							if (!person.getPhone0().equals("")) {
								phone += person.getPhone0() + ";";
							}
						}

						if (person.getPhone1() != null) {
							if (!person.getPhone1().equals("")) {
								phone += person.getPhone1() + ";";
							}
						}

						if (phone.length() > 0) {
							final String[] phones = phone.split(";");

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.choosephone);
							builder.setItems(phones,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Unlike the dial path, no leading '0' is added here,
											// so the number is passed to the sms URI exactly as
											// stored.
											Intent smsIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.fromParts("sms",
															phones[id], null));
											startActivityForResult(smsIntent, 0);
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				});
			}

			Button buttonFacebook = view.findViewById(R.id.buttonSendFacebook);
			buttonFacebook.setText(R.string.birthdaytoday14);

			// Enabled only when a non-empty Facebook id is stored; null and empty both disable it.
			if (person.getFacebookId() == null
					|| (person.getFacebookId() != null && person.getFacebookId()
							.equals(""))) {
				buttonFacebook.setEnabled(false);
			}
			else {
				buttonFacebook.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							String facebookScheme = "fb://profile/" + person.getFacebookId();
							Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
							facebookIntent.setData(Uri.parse(facebookScheme));
							startActivity(facebookIntent);
						}
						catch (Exception e) {
							e.printStackTrace();
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://www.facebook.com/"
											+ person.getName())));
						}

					}
				});
			}

			TextView tvName = view.findViewById(R.id.tvBirthdayNotName);
			tvName.setText(view.getContext().getResources().getString(R.string.birthdaytoday0)
					+ " "
					+ person.getName()
					+ " "
					+ view.getContext().getResources().getString(R.string.birthdaytoday1));

			Calendar cal = Calendar.getInstance();

			// The birthday string is split on '-'. The age is the current year minus the first
			// part, so only the year counts. A first part later than the current year gives a
			// negative difference, which is clamped to 0.
			String[] birthday = person.getBirthday().split("-");
			int age = cal.get(Calendar.YEAR) - Integer.parseInt(birthday[0]);

			if (age < 0) {
				age = 0;
			}

			TextView tvAge = view.findViewById(R.id.tvBirthdayNotAge);
			// The age text is shown only when the birthday has exactly three '-'-separated parts;
			// any other shape leaves it blank.
			if (birthday.length == 3) {
				tvAge.setText(view.getContext().getResources().getString(R.string.birthdaytoday2)
						+ " " + String.valueOf(age)
						+ " "
						+ view.getContext().getResources().getString(R.string.birthdaytoday3));
			}
			else {
				tvAge.setText("");
			}

			TextView tvSendMessage = view.findViewById(R.id.tvSendMessage);
			tvSendMessage.setText(view.getContext().getResources().getString(R.string.birthdaytoday4)
					+ " " + person.getName());

			// The AutoSendEmail preference, false by default, chooses between the warning icon and
			// text and the auto-send icon and text.
			if (!prefs.getBoolean("AutoSendEmail", false)) {
				ImageView ivEmailSent = view.findViewById(R.id.ivEmailSent);
				ivEmailSent.setImageResource(R.drawable.ic_warning);

				TextView tvEmailSent = view.findViewById(R.id.tvEmailSent);
				tvEmailSent.setText(R.string.birthdaytoday5);
			}
			else {
				ImageView ivEmailSent = view.findViewById(R.id.ivEmailSent);
				ivEmailSent.setImageResource(R.drawable.ic_autosend);

				TextView tvEmailSent = view.findViewById(R.id.tvEmailSent);
				tvEmailSent.setText(R.string.emailautotext);
			}

			// The picture is stored as encoded image bytes. If decodeByteArray cannot decode them
			// it returns null, and the image view is left empty.
			if (person.getPicture() != null) {
				ImageView ivPicture = view.findViewById(R.id.ivBirthdayPicture);
				byte[] blob = person.getPicture();
				Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				ivPicture.setImageBitmap(bmp);
			}

			Button buttonClose = view.findViewById(R.id.buttonClose);
			buttonClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notification is cancelled by the BIRTHDAY ordinal, so that must be the
					// id it was posted under.
					NotificationManager mNotificationManager = (NotificationManager) v
							.getContext().getSystemService(
									Context.NOTIFICATION_SERVICE);
					mNotificationManager
							.cancel(NotificationType.BIRTHDAY.ordinal());

					getActivity().finish();
				}
			});

			Button buttonPostpone = view.findViewById(R.id.buttonPostpone);
			buttonPostpone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NotificationManager mNotificationManager = (NotificationManager) v
							.getContext().getSystemService(
									Context.NOTIFICATION_SERVICE);
					mNotificationManager
							.cancel(NotificationType.BIRTHDAY.ordinal());

					// Stays 0 when PostponeNotification does not parse as an integer, and the
					// alarm is then set for the current time.
					int time = 0;

					// Hours
					try {
						time = Integer
								.parseInt(prefs
										.getString(
												"PostponeNotification",
												"1"));
					}
					catch (Exception e) {
					}

					Calendar cur_cal = Calendar.getInstance();
					// Calendar is lenient, so an hour past 23 rolls into the next day, e.g. 22 + 3
					// gives 1 o'clock the following day.
					cur_cal.set(Calendar.HOUR_OF_DAY,
							cur_cal.get(Calendar.HOUR_OF_DAY) + time);

					// Set the alarm time
					Calendar cal = Calendar.getInstance();
					// Date and time-of-day fields are copied, the year too, so that a postpone past
					// midnight on 31 December lands in the new year. Milliseconds come from the
					// second getInstance call. Later sets win, so MONTH and DAY_OF_MONTH settle
					// the date.
					cal.set(Calendar.YEAR, cur_cal.get(Calendar.YEAR));
					cal.set(Calendar.DAY_OF_YEAR,
							cur_cal.get(Calendar.DAY_OF_YEAR));
					cal.set(Calendar.HOUR_OF_DAY,
							cur_cal.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cur_cal.get(Calendar.MINUTE));
					cal.set(Calendar.SECOND, cur_cal.get(Calendar.SECOND));
					cal.set(Calendar.DAY_OF_MONTH,
							cur_cal.get(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.MONTH, cur_cal.get(Calendar.MONTH));

					// Postpone the notification
					Intent intent = new Intent(getActivity(),
							AlarmReceiver.class);
					// Request code 50 keeps this alarm apart from the repeat alarm's 51. With the
					// same code and FLAG_UPDATE_CURRENT the PendingIntent matches, so a second
					// postpone replaces the first instead of adding another alarm. RTC does not
					// wake a sleeping device.
					PendingIntent sender = PendingIntent.getBroadcast(
							getActivity(), 50, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) getActivity()
							.getSystemService(Activity.ALARM_SERVICE);
					am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);

					Toast.makeText(getActivity(), R.string.postponed,
							Toast.LENGTH_LONG).show();

					getActivity().finish();
				}
			});

			Button buttonRepeat = view.findViewById(R.id.buttonRepeat);
			buttonRepeat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is stored as the string "true" or "false"; the check that enables
					// the cancel button reads it back.
					prefs.edit().putString("RepeatingAlarm", "true").commit();

					NotificationManager mNotificationManager = (NotificationManager) v
							.getContext().getSystemService(
									Context.NOTIFICATION_SERVICE);
					mNotificationManager
							.cancel(NotificationType.BIRTHDAY.ordinal());

					int time = 0;

					// Hours
					try {
						// The same hour count serves as the delay before the first alarm and as
						// the interval between repeats; it stays 0 if RepeatNotification does not
						// parse.
						time = Integer
								.parseInt(prefs
										.getString(
												"RepeatNotification",
												"1"));
					}
					catch (Exception e) {
					}

					Calendar cur_cal = Calendar.getInstance();
					cur_cal.set(Calendar.HOUR_OF_DAY,
							cur_cal.get(Calendar.HOUR_OF_DAY) + time);

					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, cur_cal.get(Calendar.YEAR));
					cal.set(Calendar.DAY_OF_YEAR,
							cur_cal.get(Calendar.DAY_OF_YEAR));
					cal.set(Calendar.HOUR_OF_DAY,
							cur_cal.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cur_cal.get(Calendar.MINUTE));
					cal.set(Calendar.SECOND, cur_cal.get(Calendar.SECOND));
					cal.set(Calendar.DAY_OF_MONTH,
							cur_cal.get(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.MONTH, cur_cal.get(Calendar.MONTH));

					Intent intent = new Intent(getActivity(),
							AlarmReceiver.class);
					PendingIntent sender = PendingIntent.getBroadcast(
							getActivity(), 51, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) getActivity()
							.getSystemService(Activity.ALARM_SERVICE);
					// The first alarm fires after time hours and then every time hours, e.g. 2
					// hours gives an interval of 7,200,000 ms.
					am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
							time * 60 * 60 * 1000, sender);

					Toast.makeText(getActivity(), R.string.repetition,
							Toast.LENGTH_LONG).show();

					getActivity().finish();
				}
			});

			final Button buttonCancelRepeat = view.findViewById(R.id.buttonCancelRepetition);
			buttonCancelRepeat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only while the button is enabled, and that follows the RepeatingAlarm
					// flag when the view is built.
					if (buttonCancelRepeat.isEnabled()) {
						prefs.edit().putString("RepeatingAlarm", "false")
								.commit();

						NotificationManager mNotificationManager = (NotificationManager) v
								.getContext().getSystemService(
										Context.NOTIFICATION_SERVICE);
						mNotificationManager
								.cancel(NotificationType.BIRTHDAY.ordinal());

						Intent intent = new Intent(getActivity(),
								AlarmReceiver.class);
						// Same receiver class, request code 51 and flag as the repeat button, so
						// this PendingIntent matches the registered one, which am.cancel needs in
						// order to remove the repeating alarm.
						PendingIntent sender = PendingIntent.getBroadcast(
								getActivity(), 51, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getActivity()
								.getSystemService(Activity.ALARM_SERVICE);
						am.cancel(sender);

						getActivity().finish();
					}
				}
			});

			// Any stored value other than "false" enables cancelling, including an unexpected
			// string.
			if (prefs.getString("RepeatingAlarm", "false").equals("false")) {
				buttonCancelRepeat.setEnabled(false);
			}
			else {
				buttonCancelRepeat.setEnabled(true);
			}
			
			// CheckDate holds the day (yyyy-MM-dd in the default locale) on which this screen was
			// last built. A missing or different value marks the first showing of the day.
			String date = prefs.getString("CheckDate", "");
			String currentDate  = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
			
			if (!mIsPremium && (date.equals("") || !date.equals(currentDate))) {
				try {
					// The ad is shown as soon as it loads. A load failure is ignored, and any
					// exception while setting up the ad is only logged.
					final InterstitialAd interstitial = new InterstitialAd(getActivity());
					interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

					AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);

					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							interstitial.show();
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Written on every view creation, premium or not, so a second screen on the same day
			// shows no ad.
			prefs.edit().putString("CheckDate", currentDate).commit();
		}

		return view;
	}

	public Person getPerson() {
		return person;
	}

	/**
	 * Must be called before the fragment's view is created; onCreateView and every click handler
	 * read this field.
	 */
	public void setPerson(Person person) {
		this.person = person;
	}
	
	/**
	 * Reads isPremium from default shared preferences, false when it is absent, and logs the
	 * result.
	 */
	private void checkPremium() {
		mIsPremium = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isPremium", false);

		Log.d("Phys Timer", "User is premium?: " + mIsPremium);
	}

}
