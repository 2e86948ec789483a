/*
 * Robolectric tests for MainActivity's navigation drawer. Each test builds the activity, clicks
 * drawer rows by position through clickDrawer, and checks the intents, toasts, log lines and
 * preferences that follow. Positions 0 to 3 are settings, rate, help and buy. The buy row and the
 * ad behaviour both turn on the "isPremium" flag in the preferences that DailyCheckTest.prefs
 * returns. The interstitial check goes through birthdayScreenRequestsAnAd, which stores a person
 * with MainActivityTest.addPerson and then starts BirthdayPeopleToday.
 */
package com.rallenex.parabenslite;

import static com.rallenex.parabenslite.DailyCheckTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallenex.parabenslitelite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * Builds the row view from the adapter instead of taking a laid-out child, so any position can
	 * be clicked. performItemClick then calls the list's item click listener with the position as
	 * both position and id.
	 */
	private static void clickDrawer(MainActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.navList);
		View row = drawer.getAdapter().getView(position, null, drawer);
		drawer.performItemClick(row, position, position);
	}

	@Test
	public void settingsRateAndHelpEntriesOpenTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ListView drawer = (ListView) activity.findViewById(R.id.navList);
		// Row 2 is checked to be "Help" first, which confirms the position-to-entry mapping that
		// the clicks below rely on.
		View row = drawer.getAdapter().getView(2, null, drawer);
		assertEquals("Help", ((TextView) row.findViewById(R.id.text1)).getText().toString());

		// Settings is launched for a result, so it is read with getNextStartedActivityForResult,
		// while rate and help use plain starts. Each getNext call consumes the intent it returns,
		// so clicks and reads must alternate in this order.
		clickDrawer(activity, 0);
		assertEquals(SettingsActivity.class.getName(),
				shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

		clickDrawer(activity, 1);
		Intent rate = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.rallenex.parabenslitelite",
				rate.getDataString());

		clickDrawer(activity, 2);
		Intent help = shadow.getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help intent is replayed into a fresh HelpActivity so its displayed text can be
		// compared with the help_text string.
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(helpActivity.getString(R.string.help_text),
				textOf(helpActivity.findViewById(android.R.id.content)));
	}

	/**
	 * Depth-first search that returns the first non-empty TextView text under view, or "" when
	 * nothing below has text. This finds the help text wherever it sits inside the content tree.
	 */
	private static String textOf(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = textOf(group.getChildAt(i));
				if (!text.isEmpty()) return text;
			}
		}
		return "";
	}

	@Test
	public void buyThroughTheStoreLeavesTheUserUnpaidWithAds() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.adView));
		// The setup and the inventory query ran and saved the user as not premium.
		assertTrue(prefs().contains("isPremium"));
		// The default of true makes this fail unless the key was actually written as false.
		assertFalse(prefs().getBoolean("isPremium", true));

		clickDrawer(activity, 3);
		// The buy click here is expected to log "Error purchasing" under the tag "Phys timer",
		// leave the flag false and show no toast.
		assertTrue(logged("Phys timer", "Error purchasing"));
		assertFalse(prefs().getBoolean("isPremium", true));
		assertNull(ShadowToast.getTextOfLatestToast());

		// The birthday screen requests its interstitial ad for a user who is not premium.
		assertTrue(birthdayScreenRequestsAnAd());
	}

	/**
	 * Scans every ShadowLog entry for the tag and matches on a substring, so extra detail in the
	 * message does not matter.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	/**
	 * The "people" extra {1} names the stored person by the row id that the first insert into this
	 * test's empty table gets. The result is true if anything was logged under "InterstitialAd"
	 * while the screen was set up.
	 */
	private static boolean birthdayScreenRequestsAnAd() {
		MainActivityTest.addPerson("Ana", "1990-03-07");
		Intent screen = new Intent(RuntimeEnvironment.getApplication(), BirthdayPeopleToday.class);
		screen.putExtra("people", new int[] {1});
		Robolectric.buildActivity(BirthdayPeopleToday.class, screen).setup();
		return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
	}

	@Test
	public void premiumUserGetsNoAdsNoBillingAndNoInterstitial() {
		// The flag is committed synchronously before the activity is built, so onCreate already
		// sees a premium user.
		prefs().edit().putBoolean("isPremium", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.adView));
		// A billing helper would have queried the store and saved the user as not premium.
		assertTrue(prefs().getBoolean("isPremium", false));

		clickDrawer(activity, 3);
		// For a premium user the buy entry shows the you_are_premium toast instead of starting a
		// purchase.
		assertEquals(activity.getString(R.string.you_are_premium), ShadowToast.getTextOfLatestToast());
		assertFalse(birthdayScreenRequestsAnAd());
	}
}
