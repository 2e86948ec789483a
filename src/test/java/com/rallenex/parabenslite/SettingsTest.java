/*
 * Robolectric tests that drive the settings screen the way a user does. MainActivity is started
 * and Settings is opened from its drawer; preferences are then tapped, typed into or chosen
 * through their dialogs. The result the screen sets is handed back to MainActivity to check the
 * reload or alarm it triggers. The fields main, started and settings are shared by the helpers, so
 * openSettings must run before any helper that reads them. Mail tests start a local GreenMail SMTP
 * server on a free port, and backup tests read and write parabens/data.txt under external storage.
 */
package com.rallenex.parabenslite;

import static com.rallenex.parabenslite.DailyCheckTest.day;
import static com.rallenex.parabenslite.DailyCheckTest.freePort;
import static com.rallenex.parabenslite.DailyCheckTest.idle;
import static com.rallenex.parabenslite.DailyCheckTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TimePicker;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.Encrypter;
import com.rallenex.parabenslitelite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity main;
	/**
	 * The intent MainActivity started for a result; returnToMain passes this same intent back so
	 * MainActivity can match the result to its request.
	 */
	private Intent started;
	private ActivityController<SettingsActivity> settings;
	/**
	 * Stays null unless startMail ran, which is why stopMail checks it before stopping.
	 */
	private GreenMail greenMail;

	@After
	public void stopMail() {
		// Most tests never start a server, so without this check the @After method would fail on
		// null.
		if (greenMail != null) greenMail.stop();
	}

	/** Starts MainActivity and opens Settings from its drawer, as the user does. */
	private void openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.navList);
		// Drawer item 0 is the entry these tests rely on to open Settings; the click only records
		// the start request, it does not run the activity.
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		// SettingsActivity is built from the recorded intent, so it gets whatever extras
		// MainActivity put on it.
		settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
	}

	private PreferenceFragment fragment() {
		// The preference fragment is expected to sit in android.R.id.content; every pref and click
		// lookup goes through this.
		return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Preference pref(String key) {
		return fragment().findPreference(key);
	}

	/** Taps a preference in the fragment's list. */
	private void click(String key) {
		// Preferences are matched by identity in the list's adapter, because the list position of
		// a key depends on the categories and items before it.
		ListView list = (ListView) fragment().getView().findViewById(android.R.id.list);
		int i = 0;
		while (list.getAdapter().getItem(i) != pref(key)) i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private void type(String key, String text) {
		click(key);
		((EditTextPreference) pref(key)).getEditText().setText(text);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	private void choose(String key, int index) {
		click(key);
		// The index counts the entries of the list dialog in order; in these tests, for example,
		// OrderBy index 1 gives "Name" and EmailServer index 0 gives "Gmail".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static String awaitToast(String expected) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 seconds, for a toast produced by background
		// work such as sending mail or writing the backup.
		for (int i = 0; i < 500 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			idle();
		}
		// The latest toast is returned even on timeout, so the caller's assertEquals shows the
		// text that actually appeared.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Hands the settings result back to MainActivity. */
	private void returnToMain() {
		Activity s = settings.get();
		// The result code and intent that SettingsActivity set are delivered to MainActivity as
		// the result for the started request.
		shadowOf(main).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	private List<String> mainList() throws InterruptedException {
		return PeopleListTest.names(MainActivityTest.loadedList(main));
	}

	private static List<String> people() throws Exception {
		List<String> people = new ArrayList<String>();
		// Reads the database directly rather than through the screen; each person is joined into
		// one "|" separated string, so a whole record compares in a single assert.
		for (Person p : new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1).getPeopleByName()) {
			people.add(p.getName() + "|" + p.getBirthday() + "|" + p.getEmail0() + "|" + p.getPhone0() + "|" + p.getFacebookId() + "|" + p.getMessage());
		}
		return people;
	}

	private static void addFullPerson() {
		Person p = new Person();
		p.setName("Bia");
		p.setBirthday("1980-05-02");
		p.setEmail0("bia@example.com");
		p.setPhone0("555");
		p.setFacebookId("42");
		// The comma and line break in the message check that backup escapes separators, as seen in
		// the expected "Oi%2C%0Atudo bem?".
		p.setMessage("Oi,\ntudo bem?");
		new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1).addPerson(p);
	}

	private static File backupFile() {
		return new File(Environment.getExternalStorageDirectory(), "parabens/data.txt");
	}

	private int startMail() throws Exception {
		int port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		greenMail.start();
		return port;
	}

	// The screen shows every stored setting, and a new order reloads the main list.
	@Test
	public void showsStoredSettingsAndNewOrderReloadsMainList() throws Exception {
		MainActivityTest.addPerson("Zoe", day(0, 1990));
		MainActivityTest.addPerson("Ana", day(-1, 1985));
		// Settings are stored as strings; notTime holds unpadded hour and minute, so "9:5" must be
		// shown as "09:05".
		prefs().edit().putString("ShowNotification", "3").putString("PostponeNotification", "1")
				.putString("RepeatNotification", "4").putString("notTime", "9:5").putString("Text", "Parabéns!")
				.putString("EmailServer", "Hotmail").putString("EmailAccount", "me@example.com")
				.putString("EmailPassword", "pw").putString("EmailAuth", "STARTTLS")
				.putString("EmailProvider", "smtp.live.com").putString("EmailPort", "587").commit();
		openSettings();
		// Before any change, the default order ("Remaining days" in the summaries below) puts Zoe
		// before Ana.
		assertEquals(Arrays.asList("Zoe", "Ana"), mainList());

		// Each entry is "key:class:summary"; "null" stands for a preference with no summary, and
		// the password shows only "******".
		String[] expected = {"ShowNotification:EditTextPreference:3 day(s)", "PostponeNotification:EditTextPreference:1 hour",
				"RepeatNotification:EditTextPreference:4 hours", "notTime:TimePreference:09:05",
				"OrderBy:ListPreference:Remaining days", "NotSound:RingtonePreference:" + text(R.string.pref_notsound_sumary),
				"Text:EditTextPreference:Parabéns!", "Text2:EditTextPreference:null", "EmailServer:ListPreference:Hotmail",
				"EmailAccount:EditTextPreference:me@example.com", "EmailPassword:EditTextPreference:******",
				"EmailAuth:ListPreference:STARTTLS", "Cryptography:CheckBoxPreference:null",
				"EmailProvider:EditTextPreference:smtp.live.com", "EmailPort:EditTextPreference:587",
				"emailTest:Preference:null", "Backup:Preference:null", "Restore:Preference:null",
				"RemoveData:Preference:null", "importButton:Preference:" + text(R.string.facecontacts)};
		for (String line : expected) {
			// The split limit of 3 keeps a summary that holds ":" whole, so
			// "notTime:TimePreference:09:05" gives the summary "09:05" rather than "09".
			String[] part = line.split(":", 3);
			Preference p = pref(part[0]);
			assertEquals(line, part[1], p.getClass().getSimpleName());
			assertEquals(line, part[2], String.valueOf(p.getSummary()));
		}

		choose("OrderBy", 1);
		assertEquals("Name", pref("OrderBy").getSummary());
		// Changing the order sets RESULT_OK with an "update" extra, which is what makes
		// MainActivity reload its list.
		assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
		assertEquals("update", shadowOf(settings.get()).getResultIntent().getStringExtra("update"));
		((ListView) main.findViewById(R.id.pplListView)).setAdapter(null);
		returnToMain();
		assertEquals(Arrays.asList("Ana", "Zoe"), mainList());
	}

	// Rule: edited values update their summaries as the code writes them; an empty count shows 1.
	@Test
	public void editedValuesUpdateSummaries() throws Exception {
		openSettings();
		type("ShowNotification", "5");
		type("PostponeNotification", "2");
		// An empty repeat count is shown as "1 hour", not as an empty value.
		type("RepeatNotification", "");
		type("Text", "Oi!");
		type("EmailAccount", "me@example.com");
		type("EmailProvider", "mail.example.com");
		type("EmailPort", "2525");
		choose("EmailAuth", 2);
		// The summaries use plural forms for counts above one, "5 day(s)" and "2 hours", while a
		// count of one gives "1 day" and "1 hour".
		assertEquals(Arrays.asList("5 day(s)", "2 hours", "1 hour", "Oi!", "me@example.com", "mail.example.com", "2525", "SSL/TLS"),
				Arrays.asList(summary("ShowNotification"), summary("PostponeNotification"), summary("RepeatNotification"),
						summary("Text"), summary("EmailAccount"), summary("EmailProvider"), summary("EmailPort"), summary("EmailAuth")));
		type("ShowNotification", "");
		type("PostponeNotification", "1");
		assertEquals(Arrays.asList("1 day", "1 hour"), Arrays.asList(summary("ShowNotification"), summary("PostponeNotification")));
		// Auto-send options only show a cost notice here; the test checks the toast, not the
		// stored value.
		click("AutoSendSMS");
		assertEquals(text(R.string.smscost), ShadowToast.getTextOfLatestToast());
		click("AutoSendEmail");
		assertEquals(text(R.string.emailcost), ShadowToast.getTextOfLatestToast());
	}

	private String summary(String key) {
		return String.valueOf(pref(key).getSummary());
	}

	// A picked reminder time is stored, shown and set as the daily alarm.
	@Test
	public void pickedReminderTimeSetsDailyAlarm() throws Exception {
		openSettings();
		click("notTime");
		TimePicker picker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		picker.setHour(7);
		picker.setMinute(5);
		button(AlertDialog.BUTTON_POSITIVE);

		// The pick is stored unpadded as "7:5", while the summary pads it to "07:05".
		assertEquals("7:5", prefs().getString("notTime", ""));
		assertEquals("07:05", pref("notTime").getSummary());
		// A time change returns a "setAlarm" extra, so MainActivity resets the alarm when it gets
		// the result.
		assertEquals("setAlarm", shadowOf(settings.get()).getResultIntent().getStringExtra("setAlarm"));
		returnToMain();
		assertAlarmAt(7, 5);
		assertEquals(text(R.string.alarmreset), ShadowToast.getTextOfLatestToast());
	}

	private void assertAlarmAt(int hour, int minute) {
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		DailyCheckTest.assertNextAt(shadowOf(am).getNextScheduledAlarm(), hour, minute);
	}

	// Rule: a time already passed today starts tomorrow; one still to come starts today.
	@Test
	public void alarmStartsAtTheNextOccurrence() throws Exception {
		openSettings();
		// "0:0" has already passed on any run day, so the next alarm falls tomorrow; "23:59" is
		// still to come, so it falls today.
		for (String time : new String[] {"0:0", "23:59"}) {
			// The time is written straight to preferences and the last result is handed back
			// again, so only MainActivity's alarm scheduling is exercised.
			prefs().edit().putString("notTime", time).commit();
			idle();
			returnToMain();
			String[] hm = time.split(":");
			assertAlarmAt(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
		}
	}

	// A known server fills its settings, and the password is kept encrypted once on leaving.
	@Test
	public void serverPresetsFillSettingsAndPasswordIsKeptEncrypted() throws Exception {
		openSettings();
		choose("EmailServer", 1);
		// Choosing Hotmail fills provider, port and security and turns on Cryptography, and the
		// summaries follow.
		assertEquals(Arrays.asList("Hotmail", "smtp.live.com", "587", "STARTTLS", true), mailSettings());
		assertEquals(Arrays.asList("smtp.live.com", "587", "STARTTLS"), Arrays.asList(pref("EmailProvider").getSummary(),
				pref("EmailPort").getSummary(), pref("EmailAuth").getSummary()));
		choose("EmailServer", 0);
		assertEquals(Arrays.asList("Gmail", "smtp.gmail.com", "465", "STARTTLS", true), mailSettings());

		type("EmailPassword", "s3cret");
		assertEquals("******", pref("EmailPassword").getSummary());
		// Leaving the screen is when the typed password is replaced by its encrypted form.
		settings.pause();
		String kept = prefs().getString("EmailPassword", "");
		assertNotEquals("s3cret", kept);
		assertEquals("s3cret", Encrypter.decryptPass(kept));
		// A second resume and pause must leave the stored value as it is, so an already encrypted
		// password is not encrypted again.
		settings.resume().pause();
		assertEquals(kept, prefs().getString("EmailPassword", ""));
	}

	private static List<Object> mailSettings() {
		SharedPreferences p = prefs();
		return Arrays.asList(p.getString("EmailServer", ""), p.getString("EmailProvider", ""), p.getString("EmailPort", ""),
				p.getString("EmailAuth", ""), p.getBoolean("Cryptography", false));
	}

	/** Points the mail settings at the local server, as the user types them. */
	private void useServer(String account, int port) {
		type("EmailAccount", account);
		type("EmailProvider", "127.0.0.1");
		type("EmailPort", String.valueOf(port));
	}

	// The test e-mail goes from the account to itself through the configured server.
	@Test
	public void testEmailReachesConfiguredServer() throws Exception {
		int port = startMail();
		openSettings();
		useServer("me@example.com", port);
		click("emailTest");

		assertEquals(text(R.string.emailsuccess2), awaitToast(text(R.string.emailsuccess2)));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("me@example.com", ((InternetAddress) mails[0].getFrom()[0]).getAddress());
		assertEquals("me@example.com", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains(text(R.string.emailtesttext)));
	}

	// Rule: account mistakes and a wrong server are reported; a corrected server is reached in the
	// same run, and with authentication the stored password is sent decrypted.
	@Test
	public void testEmailReportsMistakesAndFollowsCorrectedServer() throws Exception {
		int port = startMail();
		// With this user the server requires authentication, so the final send only passes if the
		// password "s3cret" is sent decrypted.
		greenMail.setUser("me@example.com", "me@example.com", "s3cret");
		openSettings();
		click("emailTest");
		// Nothing has been configured yet, which gives the first error message.
		assertEquals(text(R.string.emailerror1), awaitToast(text(R.string.emailerror1)));
		// The account has no "@" and the port has nothing listening, which the screen reports as
		// emailerror3.
		useServer("me.example.com", freePort());
		click("emailTest");
		assertEquals(text(R.string.emailerror3), awaitToast(text(R.string.emailerror3)));
		// With a valid account but still no server on the port, the error becomes emailerror7.
		type("EmailAccount", "me@example.com");
		click("emailTest");
		assertEquals(text(R.string.emailerror7), awaitToast(text(R.string.emailerror7)));

		type("EmailPort", String.valueOf(port));
		type("EmailPassword", "s3cret");
		choose("EmailAuth", 1);
		// Pausing makes the typed password be stored encrypted, and resuming returns to the screen
		// for the next tap.
		settings.pause().resume();
		click("emailTest");
		assertEquals(text(R.string.emailsuccess2), awaitToast(text(R.string.emailsuccess2)));
		// Exactly one message arrives, so none of the failed attempts reached the server.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	private void grantStorage() {
		// Both permissions are granted because backup needs write access and restore needs read
		// access.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private void confirm(String key) {
		click(key);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	// After "yes", every person is written to parabens/data.txt on one line.
	@Test
	public void backupWritesEveryPersonToDataFile() throws Exception {
		MainActivityTest.addPerson("Zoe", "1990-03-07");
		addFullPerson();
		grantStorage();
		openSettings();
		confirm("Backup");

		assertEquals(text(R.string.backupsuccess), awaitToast(text(R.string.backupsuccess)));
		// Records are joined by ";" and fields by ","; name and birthday come first, then tagged
		// fields as "Key:value," for those that are set, with "," and line breaks escaped as %2C
		// and %0A.
		assertEquals("Bia,1980-05-02,Email0:bia@example.com,Phone0:555,FacebookId:42,Message:Oi%2C%0Atudo bem?,;Zoe,1990-03-07,;",
				new String(Files.readAllBytes(backupFile().toPath()), "UTF-8"));
	}

	// A backup, then remove all, then restore gives back the same people, also where a name
	// or message holds ",", ";", "%" or a line break.
	@Test
	public void restoreAfterRemoveAllGivesBackThePeople() throws Exception {
		// The name holds ",", ";" and "%" so the round trip proves that escaping also covers the
		// escape character itself.
		MainActivityTest.addPerson("Souza, Zoe; 100%", "1990-03-07");
		addFullPerson();
		List<String> before = people();
		grantStorage();
		openSettings();
		confirm("Backup");
		awaitToast(text(R.string.backupsuccess));
		confirm("RemoveData");
		assertEquals(0, people().size());
		confirm("Restore");

		assertEquals(text(R.string.restoresuccess), awaitToast(text(R.string.restoresuccess)));
		assertEquals(before, people());
	}

	// Rule: without the storage permission backup and restore only ask for it; with no file restore
	// says so; a record whose Facebook id is already stored, or that has no birthday, is skipped.
	@Test
	public void backupAndRestoreRules() throws Exception {
		MainActivityTest.addPerson("Zoe", "1990-03-07");
		openSettings();
		confirm("Backup");
		// Without the permission, confirming Backup only asks for write access and writes no file.
		PermissionsRequest asked = shadowOf(settings.get()).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		confirm("Restore");
		asked = shadowOf(settings.get()).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		// Neither request was answered, so no backup exists and the one stored person is
		// untouched.
		assertFalse(backupFile().exists());
		assertEquals(1, people().size());

		grantStorage();
		confirm("Restore");
		// With permission but no file, restore reports it and stops.
		assertEquals(text(R.string.bkpnotfound), awaitToast(text(R.string.bkpnotfound)));

		addFullPerson();
		backupFile().getParentFile().mkdirs();
		String today = day(0, 2001);
		// Bia's record carries the already stored Facebook id 42 and is skipped, so her email and
		// message stay; "Dani" has no birthday and is skipped; only Caio is added.
		Files.write(backupFile().toPath(), ("Bia,1980-05-02,FacebookId:42,;Dani;Caio," + today + ",Email0:caio@example.com,FacebookId:77,Phone0:9,;").getBytes("UTF-8"));
		confirm("Restore");
		assertEquals(text(R.string.restoresuccess), awaitToast(text(R.string.restoresuccess)));
		// Restored people come back in name order alongside Zoe, who was already stored.
		assertEquals(Arrays.asList("Bia|1980-05-02|bia@example.com|555|42|Oi,\ntudo bem?", "Caio|" + today + "|caio@example.com|9|77|",
				"Zoe|1990-03-07|null|null||"), people());

		// the restored person without a message is sent the Text setting on the birthday
		DailyCheckTest.mailSettings(startMail());
		DailyCheckTest.dailyCheck();
		List<String> sent = new ArrayList<String>();
		for (MimeMessage m : greenMail.getReceivedMessages())
			sent.add(((InternetAddress) m.getAllRecipients()[0]).getAddress() + " " + GreenMailUtil.getBody(m).contains("Happy birthday from Text"));
		// Only Caio's birthday is today, so only he receives mail, and it carries the Text
		// setting.
		assertEquals(Arrays.asList("caio@example.com true"), sent);
	}

	// Remove all empties the people after "yes" and the main list follows.
	@Test
	public void removeAllEmptiesPeopleAndMainList() throws Exception {
		MainActivityTest.addPerson("Zoe", "1990-03-07");
		MainActivityTest.addPerson("Ana", "1985-11-20");
		openSettings();
		assertEquals(2, mainList().size());
		confirm("RemoveData");

		assertEquals(text(R.string.dataremoved), ShadowToast.getTextOfLatestToast());
		assertEquals(0, people().size());
		assertEquals("update", shadowOf(settings.get()).getResultIntent().getStringExtra("update"));
		((ListView) main.findViewById(R.id.pplListView)).setAdapter(null);
		returnToMain();
		assertEquals(0, mainList().size());
	}

	// Rule: "no" keeps the people; import is not available.
	@Test
	public void removeAllNoKeepsPeopleAndImportIsUnavailable() throws Exception {
		MainActivityTest.addPerson("Zoe", "1990-03-07");
		openSettings();
		click("RemoveData");
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, people().size());
		// A null result intent means "no" asks MainActivity for no reload.
		assertNull(shadowOf(settings.get()).getResultIntent());
		click("importButton");
		// Tapping import only shows a notice that it is unavailable.
		assertEquals(text(R.string.unavailable), ShadowToast.getTextOfLatestToast());
	}
}
