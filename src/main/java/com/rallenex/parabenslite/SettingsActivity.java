/*
 * Builds a settings screen that shows each stored preference as a summary line and keeps those
 * summaries current when values change. It also runs the actions behind its buttons: a test email,
 * wiping the people table, and backing people up to or restoring them from a text file on external
 * storage. The activity's onCreate records network state and swaps in PrefFragment.
 * PrefFragment.onCreate loads the preference XML, fills the summaries, wires the click listeners
 * and only then registers its change listener. Backup and restore run on worker threads and share
 * one static ProgressDialog with onDestroy, and report back to the caller through setResult with
 * an "update" or "setAlarm" extra.
 */
package com.rallenex.parabenslite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.rallenex.parabenslite.email.SendEmailThread;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.interfaces.EmailEventInterface;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.EmailSendType;
import com.rallenex.parabenslite.util.Encrypter;
import com.rallenex.parabenslite.util.TimePreference;
import com.rallenex.parabenslite.util.Util;
import com.rallenex.parabenslitelite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * Hosts PrefFragment as its whole content. Its own onSharedPreferenceChanged and ShowNotification
 * repeat the fragment's summary logic and result toasts, but work against the activity instead of
 * the fragment.
 */
public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	private SharedPreferences prefs;
	/**
	 * Written by isOnline() on every creation of the activity. Being static, the last value
	 * written is shared by all instances.
	 */
	private static boolean isOnline = false;
	/**
	 * Static so the static PrefFragment and its worker threads can reach it. Backup, restore and
	 * onDestroy all use this single slot, so starting a second job replaces the reference held for
	 * the first.
	 */
	private static ProgressDialog progress;
	/**
	 * The preference XML that PrefFragment.onCreate inflates. It is static because the nested
	 * fragment is static and has no outer instance to read it from.
	 */
	private static int prefsInt = R.xml.preferences;
	/**
	 * Request codes passed with the storage permission requests: this one for backup, which asks
	 * for write access, and the next for restore, which asks for read access. They let the
	 * permission result tell the two actions apart.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private static final int REQUEST_CODE_ASK_PERMISSIONS_RESTORE = 234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the fragment is attached, so the flag is already set while the preferences
		// are being built.
		isOnline();
		AddResourceApi11AndGreater();
	}

	/**
	 * replace on android.R.id.content removes whatever fragment already sits in the content
	 * container, so only one PrefFragment is shown.
	 */
	protected void AddResourceApi11AndGreater() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefFragment()).commit();
	}

	/**
	 * Static nested fragment, so the platform can re-create it on its own. It reaches the activity
	 * only through getActivity(), which is null once the fragment is detached.
	 */
	public static class PrefFragment extends PreferenceFragment {
		/**
		 * Default shared preferences, set in onCreate. Every summary and every action in the
		 * fragment reads from this one instance.
		 */
		private SharedPreferences prefs;
		/**
		 * Kept in a field because SharedPreferences holds registered change listeners only weakly.
		 * A listener referenced nowhere else could be collected and would stop receiving changes.
		 */
		private OnSharedPreferenceChangeListener listener;

		/**
		 * Runs each time the screen leaves the foreground, so a password typed into the dialog is
		 * rewritten through Encrypter.encryptPass before the user moves on.
		 */
		@Override
		public void onPause() {
			super.onPause();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			String emailPass = prefs.getString("EmailPassword", "");
			// Only a value that does not contain the fixed string is passed to encryptPass and
			// written back; a value that contains it is left untouched on every later pause. An
			// empty or missing password also lacks the string, so it is passed through as well.
			if (!emailPass.contains("\u0437o[jh^fogh~sdfjsdu\u0437[yr")) {
				emailPass = Encrypter.encryptPass(emailPass);
				// apply() writes asynchronously and notifies change listeners on the main thread.
				// For this key the fragment's listener only resets the summary to asterisks.
				prefs.edit().putString("EmailPassword", emailPass).apply();
			}
		}

		@Override
		public void onDestroy() {
			// A backup or restore still running would otherwise dismiss the dialog after its
			// window is gone, which throws.
			if (progress != null) progress.dismiss();
			super.onDestroy();
		}

		/**
		 * Fills every summary from stored values and stores defaults for empty list preferences,
		 * then attaches the button handlers. The change listener is registered last, so the
		 * defaults written here raise no summary callbacks.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(prefsInt);
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			EditTextPreference showNotification = (EditTextPreference) findPreference("ShowNotification");
			// An empty or missing value shows "1 " plus the birthdaynot1 text. Any other value is
			// shown raw, followed by that text and "(s)", so a stored "3" gives "3
			// <birthdaynot1>(s)".
			if (prefs.getString("ShowNotification", "").equals("")) {
				showNotification.setSummary("1 "
						+ getActivity().getResources().getString(
								R.string.birthdaynot1));
			} else {
				showNotification.setSummary(prefs.getString("ShowNotification",
						"1 " + getActivity().getResources().getString(
								R.string.birthdaynot1))
						+ " "
						+ getActivity().getResources().getString(
								R.string.birthdaynot1) + "(s)");
			}

			EditTextPreference postponeNotification = (EditTextPreference) findPreference("PostponeNotification");
			if (prefs.getString("PostponeNotification", "").equals("")) {
				postponeNotification.setSummary("1 "
						+ getActivity().getResources().getString(R.string.hour));
			} else {
				// The stored text must parse as an integer, or parseInt throws
				// NumberFormatException and the screen fails to build. Exactly 1 picks the
				// singular string: "1" gives "1 <hour>", while "0" or "4" uses the plural hours
				// string.
				int pn = Integer.parseInt(prefs.getString(
						"PostponeNotification", "1"));
				if (pn == 1) {
					postponeNotification.setSummary(pn
							+ " "
							+ getActivity().getResources().getString(
									R.string.hour));
				} else {
					postponeNotification.setSummary(pn
							+ " "
							+ getActivity().getResources().getString(
									R.string.hours));
				}
			}

			// Same rules as the postpone summary: empty shows one hour, 1 is singular, any other
			// integer is plural, and non-numeric text throws.
			EditTextPreference repeatNotification = (EditTextPreference) findPreference("RepeatNotification");
			if (prefs.getString("RepeatNotification", "").equals("")) {
				repeatNotification.setSummary("1 "
						+ getActivity().getResources().getString(R.string.hour));
			} else {
				int pn = Integer.parseInt(prefs.getString("RepeatNotification",
						"1"));
				if (pn == 1) {
					repeatNotification.setSummary(pn
							+ " "
							+ getActivity().getResources().getString(
									R.string.hour));
				} else {
					repeatNotification.setSummary(pn
							+ " "
							+ getActivity().getResources().getString(
									R.string.hours));
				}
			}

			ListPreference orderBy = (ListPreference) findPreference("OrderBy");
			// A list with no value is set to its first entry. setValueIndex stores that value, so
			// the getString just below reads it instead of the fallback.
			if (orderBy.getValue() == null || orderBy.getValue().equals("")) {
				orderBy.setValueIndex(0);
			}
			// The summary shows the stored value itself, not the entry label the list displays for
			// it.
			orderBy.setSummary(prefs.getString("OrderBy", getActivity()
					.getResources().getString(R.string.remaining_days)));

			RingtonePreference notSound = (RingtonePreference) findPreference("NotSound");
			// A fixed summary text; the chosen sound is not shown.
			notSound.setSummary(R.string.pref_notsound_sumary);

			EditTextPreference text = (EditTextPreference) findPreference("Text");
			// Falls back to the happybirthday text while no message is stored.
			text.setSummary(prefs.getString("Text", getActivity()
					.getResources().getString(R.string.happybirthday)));

			ListPreference emailServer = (ListPreference) findPreference("EmailServer");
			// This first summary is overwritten at the end of this block, after a missing value
			// has been replaced by the first entry.
			emailServer.setSummary(prefs.getString("EmailServer", ""));
			if (emailServer.getValue() == null || emailServer.getValue().equals("")) {
				emailServer.setValueIndex(0);
			}
			emailServer.setSummary(prefs.getString("EmailServer", getActivity()
					.getResources().getString(R.string.gmail)));

			EditTextPreference emailAccount = (EditTextPreference) findPreference("EmailAccount");
			emailAccount.setSummary(prefs.getString("EmailAccount", ""));

			EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
			// Masked regardless of what is stored, including when nothing is.
			emailPassword.setSummary("******");

			ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
			emailAuth.setSummary(prefs.getString("EmailAuth", ""));
			if (emailAuth.getValue() == null || emailAuth.getValue().equals("")) {
				emailAuth.setValueIndex(0);
			}
			emailAuth.setSummary(prefs.getString("EmailAuth", getActivity()
					.getResources().getString(R.string.none)));

			EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
			// The host and port fallbacks here only fill the summary when the key is missing;
			// nothing is stored by these lines.
			emailProvider.setSummary(prefs.getString("EmailProvider",
					"smtp.gmail.com"));

			EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
			emailPort.setSummary(prefs.getString("EmailPort", "465"));

			Preference button = findPreference("emailTest");
			// The test message goes from the EmailAccount address back to the same address, with
			// the Text preference as its body. The flags setSendTest(true) and setSendAlert(false)
			// are passed to SendEmailThread as they stand.
			OnPreferenceClickListener blistener = new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Toast.makeText(getActivity(), R.string.sending,
							Toast.LENGTH_SHORT).show();
					SendEmailThread emailRunnable = new SendEmailThread(
							getActivity());
					emailRunnable
							.setFrom(prefs.getString("EmailAccount", ""));
					emailRunnable.setSendAlert(false);
					emailRunnable.setSendTest(true);
					emailRunnable.setTo(prefs.getString("EmailAccount", ""));
					// This Person is built only to carry the recipient address and the message
					// into the sender.
					Person person = new Person();
					person.setEmail0(prefs.getString("EmailAccount", ""));
					person.setMessage(prefs.getString("Text", ""));
					emailRunnable.setPerson(person);
					emailRunnable
							.addEmailListener(new EmailEventInterface() {

								// onEmailSent can arrive on the sending thread, so the toast is
								// posted to the UI thread, where it checks that the screen is
								// still shown.
								public void onEmailSent(EmailSendType wasSent,
										Person person, String message) {
									// Inside PrefFragment the name ShowNotification resolves to
									// the fragment's own inner class. That class checks
									// getActivity(); the activity's class of the same name does
									// not.
									ShowNotification notification = new ShowNotification();
									notification.setWasSent(wasSent);
									new Handler(Looper.getMainLooper()).post(notification);
								}
							});
					// A new plain Thread runs the sender, so the click handler returns at once and
					// the UI thread is not held while the send works.
					Thread emailThread = new Thread(emailRunnable);
					emailThread.start();
					return true;
				}
			};
			button.setOnPreferenceClickListener(blistener);

			Preference buttonRemove = findPreference("RemoveData");
			// Asks for confirmation first. Only the yes button touches the database; no closes the
			// dialog with nothing changed.
			OnPreferenceClickListener brmlistener = new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder removeconfirm = new AlertDialog.Builder(
							getActivity());
					removeconfirm.setTitle(R.string.warning0);
					removeconfirm
							.setMessage(R.string.pref_removeallpeopleconfirm)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Runs inside the dialog callback on the UI thread, so
											// the database call blocks the screen until it
											// returns.
											PersonOpenHelper db = new PersonOpenHelper(
													getActivity(), null,
													null, 1);
											db.getWritableDatabase();
											db.emptyPerson();
											db.close();
											Toast.makeText(getActivity(),
													R.string.dataremoved,
													Toast.LENGTH_SHORT).show();
											// After this screen finishes, the result reaches the
											// activity that started it for a result. Backup,
											// restore and an OrderBy change all set the same
											// "update" extra.
											Intent resultIntent = new Intent();
											resultIntent.putExtra("update",
													"update");
											getActivity().setResult(RESULT_OK,
													resultIntent);
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Do nothing
										}
									});
					removeconfirm.show();
					return true;
				}
			};
			buttonRemove.setOnPreferenceClickListener(brmlistener);

			Preference buttonBackup = findPreference("Backup");
			// Backup flow: confirm, check the write permission, show the progress dialog, then
			// write all people on a worker thread.
			OnPreferenceClickListener bkplistener = new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder backupconfirm = new AlertDialog.Builder(
							getActivity());
					backupconfirm.setTitle(R.string.warning0);
					backupconfirm.setMessage(R.string.confirmbackup)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Without the write permission, only the request is
											// made on this tap; no dialog appears and no thread
											// starts.
											int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
								                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
											if(permissionCheck ==PackageManager.PERMISSION_GRANTED){
												// The click callback already runs on the UI thread,
												// so runOnUiThread runs this at once. That means
												// progress is assigned before the worker thread
												// below can dismiss it.
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														progress = ProgressDialog
																.show(getActivity(),
																		getResources()
																				.getString(
																						R.string.loading),
																		getResources()
																				.getString(
																						R.string.loading1),
																		true);
														progress.show();
													}
												});
												// Database reads and file writes run on a separate
												// thread. Every toast and dialog call from this
												// thread is posted back with runOnUiThread.
												// The activity is taken while the screen is shown:
												// the fragment may be detached before the thread
												// ends, and getActivity() is then null.
												final Activity activity = getActivity();
												// Every path inside this thread ends with db.close,
												// the progress dismissal and setResult, whether the
												// write succeeded or one of the exceptions was
												// caught.
												new Thread(new Runnable() {
													public void run() {
														PersonOpenHelper db = new PersonOpenHelper(
																activity, null,
																null, 1);
														db.getWritableDatabase();
														try {
															// People are written in the order getPeopleByName
															// returns them. This call is where the
															// ParseException caught below can come from.
															List<Person> people = db
																	.getPeopleByName();
															// Will write to
															// /parabens/data.txt
															File folder = new File(
																	Environment
																			.getExternalStorageDirectory()
																			.getPath()
																			+ "/parabens");
															// mkdirs creates the parabens folder and any missing
															// parent under the external storage root.
															if (!folder.exists()) {
																folder.mkdirs();
															}
															File file = new File(
																	Environment
																			.getExternalStorageDirectory()
																			.getPath()
																			+ "/parabens/data.txt");
		
															if (!file.exists()) {
																file.createNewFile();
															}
															// FileWriter without an append flag truncates the
															// file, so each backup replaces the previous
															// data.txt instead of adding to it.
															FileWriter writer = new FileWriter(
																	file);
															// One record per person, each ended by ;
															for (Person person : people) {
																// Separate fields by ,
																writer.append(Util.backupField(person
																		.getName())
																		+ ",");
																// The birthday is written as getBirthday() returns
																// it, without backupField. For example, name "Ana",
																// birthday B and phone "5" give the record
																// "Ana,B,Phone0:5,;".
																writer.append(person
																		.getBirthday()
																		+ ",");
																// Optional fields are written only when non-null and
																// non-empty, each with its label. Restore finds them
																// by label rather than by position, and a person
																// with no email or phone takes only the first two
																// fields.
																if (person.getEmail0() != null
																		&& !person
																				.getEmail0()
																				.equals("")) {
																	writer.append("Email0:"
																			+ Util.backupField(person.getEmail0())
																			+ ",");
																}
																if (person.getEmail1() != null
																		&& !person
																				.getEmail1()
																				.equals("")) {
																	writer.append("Email1:"
																			+ Util.backupField(person.getEmail1())
																			+ ",");
																}
																if (person.getPhone0() != null
																		&& !person
																				.getPhone0()
																				.equals("")) {
																	writer.append("Phone0:"
																			+ Util.backupField(person.getPhone0())
																			+ ",");
																}
																if (person.getPhone1() != null
																		&& !person
																				.getPhone1()
																				.equals("")) {
																	writer.append("Phone1:"
																			+ Util.backupField(person.getPhone1())
																			+ ",");
																}
																if (person.getFacebookId() != null
																		&& !person
																				.getFacebookId()
																				.equals("")) {
																	writer.append("FacebookId:"
																			+ Util.backupField(person.getFacebookId())
																			+ ",");
																}
																if (person.getMessage() != null
																		&& !person
																				.getMessage()
																				.equals("")) {
																	writer.append("Message:"
																			+ Util.backupField(person.getMessage())
																			+ ",");
																}
																// No line break is ever written, so the whole backup
																// is one line of records, each ending in ';'.
																// Restore depends on this because it reads only the
																// first line. backupField escapes ',', ';' and line
																// breaks in the values, since restore splits on ','
																// and ';'.
																writer.append(";");
																// Flushing after each record pushes it to the file
																// before the next person is written.
																writer.flush();
															}
															writer.close();
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			activity,
																			R.string.backupsuccess,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														} catch (final IOException e) {
															// On an IO failure the user sees the generic error
															// toast; the progress dialog is still dismissed
															// further down.
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			activity,
																			R.string.genericerror,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
															e.printStackTrace();
														} catch (final ParseException e) {
															// ParseException is caught apart from IOException
															// but gets the same generic error toast.
															e.printStackTrace();
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			activity,
																			R.string.genericerror,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														}
														// Reached after success or after either caught
														// exception. setResult below also runs in every
														// case, so the caller gets the update extra even
														// when nothing was written.
														db.close();
														activity.runOnUiThread(new Runnable() {
															public void run() {
																// Dismisses whatever dialog the static progress
																// field holds at this moment.
																progress.dismiss();
															}
														});
														Intent resultIntent = new Intent();
														resultIntent.putExtra("update",
																"update");
														activity.setResult(RESULT_OK,
																resultIntent);
													}
												}).start();
											}else{
												// Uses REQUEST_CODE_ASK_PERMISSIONS, which marks
												// this as the write request made for backup.
												ActivityCompat.requestPermissions(getActivity(),
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														REQUEST_CODE_ASK_PERMISSIONS);
											}
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// User cancelled the dialog
										}
									});
					backupconfirm.show();
					return true;
				}
			};
			buttonBackup.setOnPreferenceClickListener(bkplistener);

			Preference buttonRestore = findPreference("Restore");
			OnPreferenceClickListener brestlistener = new OnPreferenceClickListener() {
				// Restore flow: confirm, check the read permission, show the progress dialog, then
				// parse data.txt on a worker thread and add each person to the database.
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder restoreconfirm = new AlertDialog.Builder(
							getActivity());
					restoreconfirm.setTitle(R.string.warning0);
					restoreconfirm
							.setMessage(R.string.confirmrestore)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
								                    Manifest.permission.READ_EXTERNAL_STORAGE);
											// Without the read permission, only the request is
											// made, with REQUEST_CODE_ASK_PERMISSIONS_RESTORE;
											// nothing is read on this tap.
											if(permissionCheck ==PackageManager.PERMISSION_GRANTED){
											
												// As in backup, this runs at once on the UI thread,
												// so progress exists before the worker starts.
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														progress = ProgressDialog
																.show(getActivity(),
																		getResources()
																				.getString(
																						R.string.loading),
																		getResources()
																				.getString(
																						R.string.loading1),
																		true);
														progress.show();
													}
												});
												// The activity is taken while the screen is shown:
												// the fragment may be detached before the thread
												// ends, and getActivity() is then null.
												final Activity activity = getActivity();
												new Thread(new Runnable() {
													public void run() {
														// The database stays open for the whole restore and
														// is closed after the try, whatever happened inside
														// it.
														PersonOpenHelper db = new PersonOpenHelper(
																activity, null,
																null, 1);
														db.getWritableDatabase();
		
														try {
															// /parabens/data.txt
															File folder = new File(
																	Environment
																			.getExternalStorageDirectory()
																			.getPath()
																			+ "/parabens");
		
															// A missing parabens folder and a missing data.txt
															// both end in the same bkpnotfound toast.
															if (folder.exists()) {
																File file = new File(
																		Environment
																				.getExternalStorageDirectory()
																				.getPath()
																				+ "/parabens/data.txt");
																if (!file.exists()) {
																	activity.runOnUiThread(new Runnable() {
																		public void run() {
																			Toast.makeText(
																					activity,
																					R.string.bkpnotfound,
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																} else {
																	// Three readers are chained: bytes from the file,
																	// decoded with the platform default charset by
																	// InputStreamReader, then buffered so readLine can
																	// return the first line.
																	FileInputStream in = new FileInputStream(
																			file);
																	InputStreamReader inputStreamReader = new InputStreamReader(
																			in);
																	BufferedReader bufferedReader = new BufferedReader(
																			inputStreamReader);
																	// Only one readLine call is made, so any text after
																	// the first line break is never read.
																	String line;
																	// The whole backup is on the first line
																	line = bufferedReader
																			.readLine();
																	// Split people by ; (an empty file has no line)
																	String[] peopleData = line != null ? line
																			.split(";") : new String[0];
																	// A record without at least a name and a birthday is
																	// skipped. The trailing ',' after the last
																	// field is dropped by split, so "Ana,X,Phone0:5,"
																	// gives three fields.
																	for (int i = 0; i < peopleData.length; i++) {
																		// Split fields by ,
																		String[] personData = peopleData[i]
																				.split(",");
																		if (personData.length < 2) continue;
																		// Unescaping happens only after both splits, so a
																		// separator restored here cannot split the record
																		// again.
																		for (int j = 0; j < personData.length; j++)
																			personData[j] = Util.restoredField(personData[j]);
																		// initialize a
																		// Person
																		Person p = new Person();
																		// Name is
																		// mandatory
																		p.setName(personData[0]);
																		// Birthday as
																		// well
																		p.setBirthday(personData[1]);
																		// Fields after the first two are matched by label,
																		// not position, so they may appear in any order.
																		// Each field is tested against all six labels with
																		// contains, and replaceAll strips the label with its
																		// colon, so "Phone0:5" becomes "5".
																		if (personData.length > 2) {
																			for (int j = 2; j < personData.length; j++) {
																				if (personData[j]
																						.contains("Email0")) {
																					p.setEmail0(personData[j]
																							.replaceAll(
																									"Email0:",
																									""));
																				}
																				if (personData[j]
																						.contains("Email1")) {
																					p.setEmail1(personData[j]
																							.replaceAll(
																									"Email1:",
																									""));
																				}
																				if (personData[j]
																						.contains("Phone0")) {
																					p.setPhone0(personData[j]
																							.replaceAll(
																									"Phone0:",
																									""));
																				}
																				if (personData[j]
																						.contains("Phone1")) {
																					p.setPhone1(personData[j]
																							.replaceAll(
																									"Phone1:",
																									""));
																				}
																				if (personData[j]
																						.contains("Message")) {
																					p.setMessage(personData[j]
																							.replaceAll(
																									"Message:",
																									""));
																				}
																				if (personData[j]
																						.contains("FacebookId")) {
																					p.setFacebookId(personData[j]
																							.replaceAll(
																									"FacebookId:",
																									""));
																				}
																			}
																		}
																		// Add person to DB, skipping
																		// known Facebook ids
																		if (p.getFacebookId() != null) {
																			// A person with a FacebookId is added only when no
																			// stored person has that id. A person without one is
																			// always added, so restoring the same file twice
																			// stores those people twice.
																			if (db.getPersonByFacebookId(p
																					.getFacebookId()) == null) {
																				db.addPerson(p);
																			}
																		} else {
																			db.addPerson(p);
																		}
																	}
																	// The streams are closed on this path, after every
																	// record has been handled.
																	in.close();
																	inputStreamReader
																			.close();
																	bufferedReader
																			.close();
																	// restoresuccess is shown even when every record was
																	// skipped or the file was empty.
																	activity.runOnUiThread(new Runnable() {
																		public void run() {
																			Toast.makeText(
																					activity,
																					R.string.restoresuccess,
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																}
		
															} else {
																// The folder itself is missing, so there is nothing
																// to read.
																activity.runOnUiThread(new Runnable() {
																	public void run() {
																		Toast.makeText(
																				activity,
																				R.string.bkpnotfound,
																				Toast.LENGTH_SHORT)
																				.show();
																	}
																});
															}
														} catch (final IOException e) {
															// Any IO failure while opening or reading the file
															// ends here with the generic error toast.
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			activity,
																			R.string.genericerror,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
															e.printStackTrace();
														}
														// As in backup, close, dismiss and setResult run
														// after every outcome.
														db.close();
														activity.runOnUiThread(new Runnable() {
															public void run() {
																progress.dismiss();
															}
														});
														Intent resultIntent = new Intent();
														resultIntent.putExtra("update",
																"update");
														activity.setResult(RESULT_OK,
																resultIntent);
													}
												}).start();
											}else{
												ActivityCompat.requestPermissions(getActivity(),
														new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
														REQUEST_CODE_ASK_PERMISSIONS_RESTORE);
											}
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// User cancelled the dialog
										}
									});
					restoreconfirm.show();
					return true;
				}
			};
			buttonRestore.setOnPreferenceClickListener(brestlistener);

			Preference buttonImport = findPreference("importButton");
			OnPreferenceClickListener bimlistener = new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The import button only shows the unavailable message; its summary is set
					// just below.
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.unavailable),
							Toast.LENGTH_LONG).show();
					return true;
				}
			};
			buttonImport.setOnPreferenceClickListener(bimlistener);
			buttonImport.setSummary(R.string.facecontacts);

			// Pads each part to two digits, so a stored "9:5" shows as "09:05". A value without a
			// colon has one part and skips the padding. When the key is absent, the empty string
			// splits into one part and the summary falls back to "14:00".
			TimePreference notTime = (TimePreference) findPreference("notTime");
			String ntt[] = prefs.getString("notTime", "").split(":");
			if (ntt.length > 1) {
				String hourh = ntt[0];
				String hourm = ntt[1];
				if (hourh.length() == 1) {
					hourh = "0" + hourh;
				}
				if (hourm.length() == 1) {
					hourm = "0" + hourm;
				}
				notTime.setSummary(hourh + ":" + hourm);
			} else {
				notTime.setSummary(prefs.getString("notTime", "14:00"));
			}

			// Updates the matching summary whenever a preference is written while this fragment's
			// listener is registered. Some keys also set a result or show a toast.
			listener = new OnSharedPreferenceChangeListener() {

				public void onSharedPreferenceChanged(
						SharedPreferences sharedPreferences, String key) {
					// Callbacks can arrive after the fragment is detached, when getActivity() is
					// null and the resource lookups below would fail; such changes are ignored.
					if (getActivity() != null) {
						// Keys are compared case-insensitively. The branches repeat the formatting
						// from onCreate, so a summary matches what a freshly built screen would
						// show.
						if (key.equalsIgnoreCase("ShowNotification")) {
							EditTextPreference showNotification = (EditTextPreference) findPreference("ShowNotification");
							if (sharedPreferences.getString("ShowNotification",
									"").equals("")) {
								showNotification.setSummary("1 "
										+ getActivity().getResources()
												.getString(
														R.string.birthdaynot1));
							} else {
								showNotification.setSummary(sharedPreferences
										.getString(
												"ShowNotification",
												"1 "
														+ getActivity()
																.getResources()
																.getString(
																		R.string.birthdaynot1))
										+ " "
										+ getActivity().getResources()
												.getString(
														R.string.birthdaynot1)
										+ "(s)");
							}
						} else if (key
								.equalsIgnoreCase("PostponeNotification")) {
							EditTextPreference postponeNotification = (EditTextPreference) findPreference("PostponeNotification");
							if (sharedPreferences.getString(
									"PostponeNotification", "").equals("")) {
								postponeNotification.setSummary("1 "
										+ getActivity().getResources()
												.getString(R.string.hour));
							} else {
								// Reads through the fragment's prefs rather than the callback's
								// argument. The listener is registered only on prefs, so both
								// refer to the same instance here.
								int pn = Integer.parseInt(prefs.getString(
										"PostponeNotification", "1"));
								if (pn == 1) {
									postponeNotification.setSummary(pn
											+ " "
											+ getActivity().getResources()
													.getString(R.string.hour));
								} else {
									postponeNotification.setSummary(pn
											+ " "
											+ getActivity().getResources()
													.getString(R.string.hours));
								}
							}
						} else if (key
								.equalsIgnoreCase("RepeatNotification")) {
							EditTextPreference repeatNotification = (EditTextPreference) findPreference("RepeatNotification");
							if (sharedPreferences.getString(
									"RepeatNotification", "").equals("")) {
								repeatNotification.setSummary("1 "
										+ getActivity().getResources()
												.getString(R.string.hour));
							} else {
								int pn = Integer.parseInt(prefs.getString(
										"RepeatNotification", "1"));
								if (pn == 1) {
									repeatNotification.setSummary(pn
											+ " "
											+ getActivity().getResources()
													.getString(R.string.hour));
								} else {
									repeatNotification.setSummary(pn
											+ " "
											+ getActivity().getResources()
													.getString(R.string.hours));
								}
							}
						} else if (key.equalsIgnoreCase("OrderBy")) {
							ListPreference orderBy = (ListPreference) findPreference("OrderBy");
							orderBy.setSummary(prefs.getString("OrderBy",
									getActivity().getResources().getString(
											R.string.remaining_days)));
							// A sort-order change sets the same update result as backup and
							// restore.
							Intent resultIntent = new Intent();
							resultIntent.putExtra("update", "update");
							getActivity().setResult(RESULT_OK, resultIntent);
						} else if (key.equalsIgnoreCase("Text")) {
							EditTextPreference text = (EditTextPreference) findPreference("Text");
							text.setSummary(prefs.getString("Text", ""));
						} else if (key.equalsIgnoreCase("Text2")) {
							EditTextPreference text2 = (EditTextPreference) findPreference("Text2");
							text2.setSummary(prefs.getString("Text2", ""));
						} else if (key.equalsIgnoreCase("EmailServer")) {
							// A missing EmailServer key counts as the first choice, because the
							// default passed to getString equals the string it is compared with.
							// The first branch stores port 465 and the second port 587. Both set
							// authentication to index 1 and check Cryptography. Any other server
							// value only updates its own summary.
							if (sharedPreferences.getString("EmailServer",
									getResources().getString(R.string.gmail))
									.equals(getResources().getString(
											R.string.gmail))) {
								ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
								emailAuth.setSummary(prefs.getString(
										"EmailAuth", "STARTTLS"));
								// setValueIndex stores the value. When that changes the stored
								// value, this listener runs again with key EmailAuth, whose branch
								// refreshes that summary.
								emailAuth.setValueIndex(1);
								CheckBoxPreference auth = (CheckBoxPreference) findPreference("Cryptography");
								auth.setChecked(true);
								EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
								// The provider and port summaries are read before the new values
								// are put, so they show the old values. Once the put changes a
								// stored value, this listener runs again with that key and its
								// branch refreshes the summary.
								emailProvider.setSummary(prefs.getString(
										"EmailProvider", ""));
								EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
								emailPassword.setSummary("******");
								prefs.edit()
										.putString(
												"EmailPassword",
												prefs.getString(
														"EmailPassword", ""))
										.apply();
								prefs.edit()
										.putString("EmailProvider",
												"smtp.gmail.com").apply();
								EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
								emailPort.setSummary(prefs.getString(
										"EmailPort", ""));
								// Written with apply, like the other stores in this branch, so the
								// write finishes in the background.
								prefs.edit().putString("EmailPort", "465")
										.apply();
							} else if (sharedPreferences.getString(
									"EmailServer",
									getResources().getString(R.string.hotmail))
									.equals(getResources().getString(
											R.string.hotmail))) {
								ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
								emailAuth.setSummary(prefs.getString(
										"EmailAuth", "STARTTLS"));
								emailAuth.setValueIndex(1);
								CheckBoxPreference auth = (CheckBoxPreference) findPreference("Cryptography");
								auth.setChecked(true);
								EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
								emailProvider.setSummary(prefs.getString(
										"EmailProvider", ""));
								EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
								emailPassword.setSummary("******");
								prefs.edit()
										.putString(
												"EmailPassword",
												prefs.getString(
														"EmailPassword", ""))
										.apply();
								prefs.edit()
										.putString("EmailProvider",
												"smtp.live.com").apply();
								EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
								emailPort.setSummary(prefs.getString(
										"EmailPort", ""));
								prefs.edit().putString("EmailPort", "587")
										.apply();
							}
							ListPreference emailServer = (ListPreference) findPreference("EmailServer");
							emailServer.setSummary(prefs.getString(
									"EmailServer",
									getResources().getString(R.string.gmail)));
						} else if (key.equalsIgnoreCase("EmailAccount")) {
							EditTextPreference emailAccount = (EditTextPreference) findPreference("EmailAccount");
							emailAccount.setSummary(prefs.getString(
									"EmailAccount", ""));
						} else if (key.equalsIgnoreCase("EmailPassword")) {
							EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
							emailPassword.setSummary("******");
						} else if (key.equalsIgnoreCase("EmailAuth")) {
							ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
							emailAuth.setSummary(prefs.getString(
									"EmailAuth",
									getActivity().getResources().getString(
											R.string.none)));
						} else if (key.equalsIgnoreCase("EmailProvider")) {
							EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
							emailProvider.setSummary(prefs.getString(
									"EmailProvider", ""));
						} else if (key.equalsIgnoreCase("EmailPort")) {
							EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
							emailPort.setSummary(prefs.getString("EmailPort",
									""));
						} else if (key.equalsIgnoreCase("notTime")) {
							TimePreference notTime = (TimePreference) findPreference("notTime");
							String ntt[] = prefs.getString("notTime", "")
									.split(":");
							// Same two-digit padding as in onCreate, so "7:5" shows as "07:05".
							if (ntt.length > 0) {
								String hourh = ntt[0];
								String hourm = ntt[1];
								if (hourh.length() == 1) {
									hourh = "0" + hourh;
								}
								if (hourm.length() == 1) {
									hourm = "0" + hourm;
								}
								notTime.setSummary(hourh + ":" + hourm);
							} else {
								notTime.setSummary(prefs.getString("notTime",
										"14:00"));
							}
							// A time change sets the setAlarm extra instead of update.
							Intent resultIntent = new Intent();
							resultIntent.putExtra("setAlarm", "setAlarm");
							getActivity().setResult(RESULT_OK, resultIntent);
						}else if (key.equalsIgnoreCase("AutoSendSMS")){
							// The cost notice appears only when the option is turned on, not when
							// it is turned off.
							if (sharedPreferences.getBoolean("AutoSendSMS",false)){
								Toast.makeText(getActivity(), R.string.smscost, Toast.LENGTH_SHORT).show();
							}
						}else if (key.equalsIgnoreCase("AutoSendEmail")){
							if (sharedPreferences.getBoolean("AutoSendEmail",false)){
								Toast.makeText(getActivity(), R.string.emailcost, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			};
			// Registered last, after the defaults above were stored, so those writes produced no
			// summary callbacks.
			prefs.registerOnSharedPreferenceChangeListener(listener);

		}

		/**
		 * Runnable posted to the main looper with the test email's outcome. setWasSent must be
		 * called before it runs, because a switch on a null value throws NullPointerException.
		 */
		public class ShowNotification implements Runnable {
			private EmailSendType wasSent;

			public void setWasSent(EmailSendType wasSent) {
				this.wasSent = wasSent;
			}

			public void run() {
				// The screen was left before the send ended: no one to tell.
				if (getActivity() == null) return;
				// Each handled EmailSendType shows its own long toast; a value with no case shows
				// nothing.
				switch (wasSent) {
				case FROMEMPTY:
					Toast.makeText(getActivity(), R.string.emailerror1,
							Toast.LENGTH_LONG).show();
					break;
				case TOEMPTY:
					Toast.makeText(getActivity(), R.string.emailerror2,
							Toast.LENGTH_LONG).show();
					break;
				case INVALIDEMAIL:
					Toast.makeText(getActivity(), R.string.emailerror3,
							Toast.LENGTH_LONG).show();
					break;
				case EMAILSENT:
					Toast.makeText(getActivity(), R.string.emailsuccess2,
							Toast.LENGTH_LONG).show();
					break;
				case UNSUPORTEDENCODING:
					Toast.makeText(getActivity(), R.string.emailerror5,
							Toast.LENGTH_LONG).show();
					break;
				case MESSAGEEXCEPTION:
					Toast.makeText(getActivity(), R.string.emailerror7,
							Toast.LENGTH_LONG).show();
					break;
				case EMPTYMESSAGE:
					Toast.makeText(getActivity(), R.string.emailerror4,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}

	/**
	 * Sets the static flag: true when the active network is connected or connecting, false when
	 * getActiveNetworkInfo returns null or reports neither.
	 */
	public void isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			isOnline = true;
		} else {
			isOnline = false;
		}
	}

	/**
	 * A nested PreferenceScreen opens in its own dialog. After the framework handles the click,
	 * that dialog's window gets a fresh copy of the activity's window background through
	 * getConstantState().newDrawable(), so the nested screen looks like the main one.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null)
			if (preference instanceof PreferenceScreen)
				if (((PreferenceScreen) preference).getDialog() != null)
					((PreferenceScreen) preference)
							.getDialog()
							.getWindow()
							.getDecorView()
							.setBackgroundDrawable(
									this.getWindow().getDecorView()
											.getBackground().getConstantState()
											.newDrawable());
		// Returns false whatever super returned.
		return false;
	}

	/**
	 * Activity-level copy of the fragment's change handling, using the activity's findPreference,
	 * resources and setResult. Unlike the fragment's listener, it writes with commit, which blocks
	 * until the values are saved.
	 */
	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (this != null) {
			if (key.equalsIgnoreCase("ShowNotification")) {
				EditTextPreference showNotification = (EditTextPreference) findPreference("ShowNotification");
				if (sharedPreferences.getString("ShowNotification", "")
						.equals("")) {
					showNotification.setSummary("1 "
							+ getResources().getString(R.string.birthdaynot1));
				} else {
					showNotification.setSummary(sharedPreferences.getString(
							"ShowNotification",
							"1 "
									+ getResources().getString(
											R.string.birthdaynot1))
							+ " "
							+ getResources().getString(R.string.birthdaynot1)
							+ "(s)");
				}
			} else if (key.equalsIgnoreCase("PostponeNotification")) {
				EditTextPreference postponeNotification = (EditTextPreference) findPreference("PostponeNotification");
				if (sharedPreferences.getString("PostponeNotification", "")
						.equals("")) {
					postponeNotification.setSummary("1 "
							+ getResources().getString(R.string.hour));
				} else {
					// Same integer rule as in the fragment: non-numeric text throws
					// NumberFormatException.
					int pn = Integer.parseInt(prefs.getString(
							"PostponeNotification", "1"));
					if (pn == 1) {
						postponeNotification.setSummary(pn + " "
								+ getResources().getString(R.string.hour));
					} else {
						postponeNotification.setSummary(pn + " "
								+ getResources().getString(R.string.hours));
					}
				}
			} else if (key.equalsIgnoreCase("RepeatNotification")) {
				EditTextPreference repeatNotification = (EditTextPreference) findPreference("RepeatNotification");
				if (sharedPreferences.getString("RepeatNotification", "")
						.equals("")) {
					repeatNotification.setSummary("1 "
							+ getResources().getString(R.string.hour));
				} else {
					int pn = Integer.parseInt(prefs.getString(
							"RepeatNotification", "1"));
					if (pn == 1) {
						repeatNotification.setSummary(pn + " "
								+ getResources().getString(R.string.hour));
					} else {
						repeatNotification.setSummary(pn + " "
								+ getResources().getString(R.string.hours));
					}
				}
			} else if (key.equalsIgnoreCase("OrderBy")) {
				ListPreference orderBy = (ListPreference) findPreference("OrderBy");
				orderBy.setSummary(prefs.getString("OrderBy",
						getResources().getString(R.string.remaining_days)));
				Intent resultIntent = new Intent();
				resultIntent.putExtra("update", "update");
				setResult(RESULT_OK, resultIntent);
			} else if (key.equalsIgnoreCase("Text")) {
				EditTextPreference text = (EditTextPreference) findPreference("Text");
				text.setSummary(prefs.getString("Text", ""));
			} else if (key.equalsIgnoreCase("Text2")) {
				EditTextPreference text2 = (EditTextPreference) findPreference("Text2");
				text2.setSummary(prefs.getString("Text2", ""));
			} else if (key.equalsIgnoreCase("EmailServer")) {
				// Same server choice as in the fragment: a missing key matches the first branch,
				// authentication goes to index 1, and the port becomes 465 or 587.
				if (sharedPreferences.getString("EmailServer",
						getResources().getString(R.string.gmail)).equals(
						getResources().getString(R.string.gmail))) {
					ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
					emailAuth.setSummary(prefs.getString("EmailAuth",
							"STARTTLS"));
					emailAuth.setValueIndex(1);
					CheckBoxPreference auth = (CheckBoxPreference) findPreference("Cryptography");
					auth.setChecked(true);
					EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
					emailProvider.setSummary(prefs.getString("EmailProvider",
							""));
					EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
					emailPassword.setSummary("******");
					// commit writes synchronously on the calling thread and returns only after the
					// value is saved.
					prefs.edit()
							.putString(
									"EmailPassword",
									prefs.getString("EmailPassword", ""))
							.commit();
					prefs.edit().putString("EmailProvider", "smtp.gmail.com")
							.commit();
					EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
					emailPort.setSummary(prefs.getString("EmailPort", ""));
					prefs.edit().putString("EmailPort", "465").commit();
				} else if (sharedPreferences.getString("EmailServer",
						getResources().getString(R.string.hotmail)).equals(
						getResources().getString(R.string.hotmail))) {
					ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
					emailAuth.setSummary(prefs.getString("EmailAuth",
							"STARTTLS"));
					emailAuth.setValueIndex(1);
					CheckBoxPreference auth = (CheckBoxPreference) findPreference("Cryptography");
					auth.setChecked(true);
					EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
					emailProvider.setSummary(prefs.getString("EmailProvider",
							""));
					EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
					emailPassword.setSummary("******");
					prefs.edit()
							.putString(
									"EmailPassword",
									prefs.getString("EmailPassword", ""))
							.commit();
					prefs.edit().putString("EmailProvider", "smtp.live.com")
							.commit();
					EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
					emailPort.setSummary(prefs.getString("EmailPort", ""));
					prefs.edit().putString("EmailPort", "587").commit();
				}
				ListPreference emailServer = (ListPreference) findPreference("EmailServer");
				emailServer.setSummary(prefs.getString("EmailServer",
						getResources().getString(R.string.gmail)));
			} else if (key.equalsIgnoreCase("EmailAccount")) {
				EditTextPreference emailAccount = (EditTextPreference) findPreference("EmailAccount");
				emailAccount.setSummary(prefs.getString("EmailAccount", ""));
			} else if (key.equalsIgnoreCase("EmailPassword")) {
				EditTextPreference emailPassword = (EditTextPreference) findPreference("EmailPassword");
				emailPassword.setSummary("******");
			} else if (key.equalsIgnoreCase("EmailAuth")) {
				ListPreference emailAuth = (ListPreference) findPreference("EmailAuth");
				emailAuth.setSummary(prefs.getString("EmailAuth", getResources()
						.getString(R.string.none)));
			} else if (key.equalsIgnoreCase("EmailProvider")) {
				EditTextPreference emailProvider = (EditTextPreference) findPreference("EmailProvider");
				emailProvider.setSummary(prefs.getString("EmailProvider", ""));
			} else if (key.equalsIgnoreCase("EmailPort")) {
				EditTextPreference emailPort = (EditTextPreference) findPreference("EmailPort");
				emailPort.setSummary(prefs.getString("EmailPort", ""));
			} else if (key.equalsIgnoreCase("notTime")) {
				TimePreference notTime = (TimePreference) findPreference("notTime");
				// Same two-digit padding as the fragment, so "9:5" shows as "09:05".
				String ntt[] = prefs.getString("notTime", "").split(":");
				if (ntt.length > 0) {
					String hourh = ntt[0];
					String hourm = ntt[1];
					if (hourh.length() == 1) {
						hourh = "0" + hourh;
					}
					if (hourm.length() == 1) {
						hourm = "0" + hourm;
					}
					notTime.setSummary(hourh + ":" + hourm);
				} else {
					notTime.setSummary(prefs.getString("notTime", "14:00"));
				}
				// As in the fragment, a time change sets the setAlarm extra rather than update.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("setAlarm", "setAlarm");
				setResult(RESULT_OK, resultIntent);
			}else if (key.equalsIgnoreCase("AutoSendSMS")){
				// The cost notice appears only when the option is switched on.
				if (sharedPreferences.getBoolean("AutoSendSMS",false)){
					Toast.makeText(this, R.string.smscost, Toast.LENGTH_SHORT).show();
				}
			}else if (key.equalsIgnoreCase("AutoSendEmail")){
				if (sharedPreferences.getBoolean("AutoSendEmail",false)){
					Toast.makeText(this, R.string.emailcost, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The activity's version of the test-email result runnable. It shows its toasts on
	 * SettingsActivity.this directly, with no check that the screen is still shown. Like the
	 * fragment's copy, it needs setWasSent called before it runs.
	 */
	public class ShowNotification implements Runnable {
		private EmailSendType wasSent;

		public void setWasSent(EmailSendType wasSent) {
			this.wasSent = wasSent;
		}

		public void run() {
			switch (wasSent) {
			case FROMEMPTY:
				Toast.makeText(SettingsActivity.this, R.string.emailerror1,
						Toast.LENGTH_LONG).show();
				break;
			case TOEMPTY:
				Toast.makeText(SettingsActivity.this, R.string.emailerror2,
						Toast.LENGTH_LONG).show();
				break;
			case INVALIDEMAIL:
				Toast.makeText(SettingsActivity.this, R.string.emailerror3,
						Toast.LENGTH_LONG).show();
				break;
			case EMAILSENT:
				Toast.makeText(SettingsActivity.this, R.string.emailsuccess2,
						Toast.LENGTH_LONG).show();
				break;
			case UNSUPORTEDENCODING:
				Toast.makeText(SettingsActivity.this, R.string.emailerror5,
						Toast.LENGTH_LONG).show();
				break;
			case MESSAGEEXCEPTION:
				Toast.makeText(SettingsActivity.this, R.string.emailerror7,
						Toast.LENGTH_LONG).show();
				break;
			case EMPTYMESSAGE:
				Toast.makeText(SettingsActivity.this, R.string.emailerror4,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

}
