/*
 * Robolectric tests open the settings, calibration and rating screens directly and check what each
 * one does. The settings list shows each chosen value as its summary, and calibration's OK button
 * closes its screen. Each rating button closes the prompt and decides whether NEVER_RATING_PREF
 * becomes true. clickRating and neverRating are shared by the rating tests.
 */
package com.zaltevik.mapcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

/** The screens that the map screen opens: settings, calibration and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private RatingActivity clickRating(int button) {
		RatingActivity activity = Robolectric.setupActivity(RatingActivity.class);
		// Buttons are found by position among the children of the layout's root view; the tests
		// below use indexes 1 to 4 for rate it, later, never and email.
		ViewGroup content = activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(button).performClick();
		// Every button is expected to close the prompt, whatever else it does.
		assertTrue(activity.isFinishing());
		return activity;
	}

	private boolean neverRating() {
		return pref.getBoolean(MapCompassActivity.NEVER_RATING_PREF, false);
	}

	@Test
	public void settingsSummariesFollowValues() {
		CompassPreferenceActivity activity = Robolectric.setupActivity(CompassPreferenceActivity.class);
		// Opening the settings screen stores Fast as the sensor rate.
		assertEquals("Fast", pref.getString("SensorRatePref", null));
		ListPreference north = (ListPreference) activity.findPreference("CompassNorthPref");
		ListPreference rate = (ListPreference) activity.findPreference("SensorRatePref");
		ListPreference unit = (ListPreference) activity.findPreference("AltitudeUnitPref");
		ListPreference format = (ListPreference) activity.findPreference("CoordinateFormatPref");
		assertEquals("True North", north.getSummary());
		assertEquals("Meter (m)", unit.getSummary());
		assertEquals("DD.DDDDDD°", format.getSummary());

		// Setting a value changes its summary at once, without reopening the screen.
		north.setValue("Magnetic North");
		rate.setValue("Normal");
		unit.setValue("ft");
		format.setValue("DD°MM'SS.SS\"");
		assertEquals("Magnetic North", north.getSummary());
		assertEquals("Normal", rate.getSummary());
		assertEquals("Feet (ft)", unit.getSummary());
		assertEquals("DD°MM'SS.SS\"", format.getSummary());
	}

	@Test
	public void calibrationOkCloses() {
		Activity activity = Robolectric.setupActivity(CalibrationActivity.class);
		activity.findViewById(R.id.btn_calibrate_ok).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateItOpensStoreSetsFlagAndThanks() {
		Intent store = shadowOf(clickRating(1)).getNextStartedActivity();
		assertEquals("market://details?id=com.zaltevik.mapcompass", store.getDataString());
		assertTrue(neverRating());
		assertEquals(app.getString(R.string.thank_you_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateItOrEmailWithoutAppKeepsFlagUnset() {
		// With checkActivities on, starting an intent that no installed activity handles fails, as
		// on a device without a store or mail app.
		shadowOf(app).checkActivities(true);
		clickRating(1);
		// The failed launch leaves the flag unset, so the prompt will come back.
		assertFalse(neverRating());
		assertEquals(app.getString(R.string.launch_market_fail_string), ShadowToast.getTextOfLatestToast());
		clickRating(4);
		assertFalse(neverRating());
		assertEquals(app.getString(R.string.launch_email_fail_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterKeepsFlagUnsetAndNeverSetsIt() {
		// Later leaves the flag false, while never sets it.
		clickRating(2);
		assertFalse(neverRating());
		clickRating(3);
		assertTrue(neverRating());
	}

	@Test
	public void emailUsSendsFeedbackSetsFlagAndThanks() {
		Intent email = shadowOf(clickRating(4)).getNextStartedActivity();
		// Sent as ACTION_SEND, with the recipient in the first entry of the EXTRA_EMAIL array.
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(neverRating());
		assertEquals(app.getString(R.string.thank_you_string), ShadowToast.getTextOfLatestToast());
	}
}
