/*
 * Robolectric tests drive MapCompassActivity through shadow services. Readings are pushed to the
 * listeners of a shadow orientation sensor, and the shadow location manager delivers simulated
 * fixes, after which the main looper is idled so queued callbacks run before the assertions. The
 * tests check the heading and coordinate texts, pixels of the small compass drawn into a bitmap,
 * started intents, registered listeners and saved preferences. setUp marks the rating prompt as
 * declined so that no extra activity is started. Settings changes are applied with a pause and a
 * resume, as the screen applies them on return from settings.
 */
package com.zaltevik.mapcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MapCompassActivityTest {

	private SharedPreferences pref;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	/**
	 * One sensor instance is kept so that the events built in reading() carry the same sensor that
	 * start() registered.
	 */
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// Saved before any activity is built, so onCreate finds the flag and opens no rating
		// screen.
		pref.edit().putBoolean(MapCompassActivity.NEVER_RATING_PREF, true).commit();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private ActivityController<MapCompassActivity> start() {
		// The sensor must be added before the activity is built; noOrientationSensorShowsToast
		// builds without it and gets the toast instead.
		shadowOf(sensorManager).addSensor(orientation);
		return Robolectric.buildActivity(MapCompassActivity.class).setup();
	}

	private void reading(float azimuth) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {azimuth, 0, 0}).setTimestamp(1).build());
	}

	private void heading(float azimuth) {
		// Four readings, because the heading text and the compass change only on every fourth
		// reading, as everyFourthReadingSetsHeadingAndTurnsCompass shows.
		for (int i = 0; i < 4; i++) reading(azimuth);
	}

	private void fix(String provider, double latitude, double longitude, double altitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		// The fix is delivered through the main looper, so idling it runs onLocationChanged before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TextView text(MapCompassActivity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	/** Draws the small compass as the screen does and reads one pixel, at fractions of its size. */
	private static int compassPixel(MapCompassActivity activity, double x, double y) {
		View compass = activity.findViewById(R.id.map_compass);
		// Real pixels need GraphicsMode NATIVE, which is set on the tests that call this; (0.5,
		// 0.1) reads the top centre, where the north tip sits when facing north.
		Bitmap bitmap = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) (compass.getWidth() * x), (int) (compass.getHeight() * y));
	}

	private static void restart(ActivityController<MapCompassActivity> controller) {
		// Runs onPause and then onResume, the path on which settings changes take effect.
		controller.pause().resume();
	}

	@Test
	public void mapScreenShowsMapAndCompassAndOffersRatingWhileFlagUnset() {
		MapCompassActivity activity = start().get();
		assertTrue(activity.findViewById(R.id.map_view) instanceof MapView);
		assertTrue(activity.findViewById(R.id.map_compass) instanceof MapCompass);
		// With the flag set in setUp, no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Removing the key makes getBoolean fall back to false, so the next start opens the rating
		// screen.
		pref.edit().remove(MapCompassActivity.NEVER_RATING_PREF).commit();
		activity = start().get();
		assertEquals(RatingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyFourthReadingSetsHeadingAndTurnsCompass() {
		MapCompassActivity activity = start().get();
		// North up: the triangle's tip is at the top.
		assertTrue(Color.alpha(compassPixel(activity, 0.5, 0.1)) > 0);
		// Three readings are not enough: the text stays empty.
		for (int i = 0; i < 3; i++) reading(90.7f);
		assertEquals("", text(activity, R.id.angle_text).getText().toString());
		reading(90.7f);
		// 90.7 shows as 90, so the heading is cut to whole degrees, not rounded.
		assertEquals("90° E", text(activity, R.id.angle_text).getText().toString());
		// Heading east: north, and so the tip, is on the left.
		assertEquals(0, Color.alpha(compassPixel(activity, 0.5, 0.1)));
		assertTrue(Color.alpha(compassPixel(activity, 0.1, 0.5)) > 0);
		// 300 falls in the north-west sector.
		heading(300);
		assertEquals("300° NW", text(activity, R.id.angle_text).getText().toString());
	}

	@Test
	public void noOrientationSensorShowsToast() {
		Robolectric.buildActivity(MapCompassActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.could_not_detect_orientation_sensor),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trueNorthAddsDeclinationAtFixAndMagneticNorthKeepsAzimuth() {
		ActivityController<MapCompassActivity> controller = start();
		MapCompassActivity activity = controller.get();
		heading(100);
		// No fix yet: no declination is known.
		assertEquals("100° E", text(activity, R.id.angle_text).getText().toString());
		fix(LocationManager.NETWORK_PROVIDER, 61.2, -149.9, 0);
		// Computed for the same position and the current time, to predict what the screen adds;
		// the next check makes sure the correction is large enough to see.
		float declination = new GeomagneticField(61.2f, -149.9f, 0, System.currentTimeMillis()).getDeclination();
		assertTrue(declination > 10);
		heading(30);
		// 30 plus the declination stays below 360 and in NE; the int cast matches the screen's
		// whole degrees.
		assertEquals((int) (30 + declination) + "° NE", text(activity, R.id.angle_text).getText().toString());
		heading(355);
		// 355 plus the declination passes 360, so the expected value wraps by subtracting 360 and
		// lands in N.
		assertEquals((int) (355 + declination - 360) + "° N", text(activity, R.id.angle_text).getText().toString());

		// Switching to magnetic north and restarting drops the correction, so 100 stays 100 even
		// though a fix is known.
		pref.edit().putString("CompassNorthPref", "Magnetic North").commit();
		restart(controller);
		heading(100);
		assertEquals("100° E", text(activity, R.id.angle_text).getText().toString());
	}

	@Test
	public void networkFixCentresMapAndShowsDegreesAndMetres() {
		MapCompassActivity activity = start().get();
		fix(LocationManager.NETWORK_PROVIDER, 48.8583701, 2.2944813, 35.04);
		// Six decimal places turn 48.8583701 into 48.858370, and 35.04 m shows as 35.0 m.
		assertEquals("48.858370°, 2.294481°\n35.0 m", text(activity, R.id.coordinate_text).getText().toString());
		MapView map = (MapView) activity.findViewById(R.id.map_view);
		assertEquals(48.85837, map.getMapCenter().getLatitude(), 1e-4);
		assertEquals(2.29448, map.getMapCenter().getLongitude(), 1e-4);
	}

	@Test
	public void gpsFixWinsInChosenFormatAndUnitAndSettingsApplyOnReturn() {
		// GPS on, feet, and degrees with decimal minutes, all saved before the first start.
		pref.edit().putBoolean("GPSLocationPref", true).putString("AltitudeUnitPref", "ft")
				.putString("CoordinateFormatPref", "DD°MM.MMMM'").commit();
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MapCompassActivity> controller = start();
		MapCompassActivity activity = controller.get();
		fix(LocationManager.GPS_PROVIDER, -33.8568, 151.2153, 100);
		// A later network fix does not replace the GPS fix in the text.
		fix(LocationManager.NETWORK_PROVIDER, 10, 20, 0);
		// -33.8568 gives 33°51.4080' and 151.2153 gives 151°12.9180'; 100 m times 3.2808 is
		// 328.08, printed as 328.1 ft.
		assertEquals("-33°51.4080', 151°12.9180'\n328.1 ft", text(activity, R.id.coordinate_text).getText().toString());

		pref.edit().putString("AltitudeUnitPref", "m").putString("CoordinateFormatPref", "DD°MM'SS.SS\"").commit();
		restart(controller);
		// No new fix is sent: the restart alone reformats the stored GPS fix in degrees, minutes
		// and seconds and in metres.
		assertEquals("-33°51'24.48\", 151°12'55.08\"\n100.0 m", text(activity, R.id.coordinate_text).getText().toString());
	}

	@Test
	public void coordinatesHiddenWhileSwitchedOff() {
		pref.edit().putBoolean("DisplayCoordinatePref", false).commit();
		ActivityController<MapCompassActivity> controller = start();
		fix(LocationManager.NETWORK_PROVIDER, 1, 2, 3);
		// Hidden even though a fix arrived.
		assertEquals(View.GONE, text(controller.get(), R.id.coordinate_text).getVisibility());

		pref.edit().putBoolean("DisplayCoordinatePref", true).commit();
		restart(controller);
		assertEquals(View.VISIBLE, text(controller.get(), R.id.coordinate_text).getVisibility());
	}

	@Test
	public void gpsUpdatesRunOnlyWhileSwitchedOnAndInFront() {
		pref.edit().putBoolean("GPSLocationPref", true).commit();
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MapCompassActivity> controller = start();
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		pref.edit().putBoolean("GPSLocationPref", false).commit();
		restart(controller);
		// After the setting is turned off and the screen restarted, only the network listener
		// remains.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// No GPS listener is registered, so this fix reaches nothing and the text stays empty.
		fix(LocationManager.GPS_PROVIDER, 1, 2, 3);
		assertEquals("", text(controller.get(), R.id.coordinate_text).getText().toString());

		// Pause removes the network listener and every sensor listener.
		controller.pause();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void menuOpensSettingsAndCalibration() {
		MapCompassActivity activity = start().get();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(CompassPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_calibration);
		assertEquals(CalibrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void styleIsPreviewedCancelledAndCommitted() {
		// Expected centre colours of styles 2, 4 and 5.
		int blue = 0xFF1976D2, orange = 0xFFF57C00, purple = 0xFF7B1FA2;
		MapCompassActivity activity = start().get();
		// With no style saved, the default style 2 is drawn.
		assertEquals(blue, compassPixel(activity, 0.5, 0.5));

		shadowOf(activity).clickMenuItem(R.id.menu_compass_style);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item index 3 is style 4; the preview turns the compass orange.
		shadowOf(dialog).clickOnItem(3);
		assertEquals(orange, compassPixel(activity, 0.5, 0.5));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(blue, compassPixel(activity, 0.5, 0.5));
		// Cancel restored the default and saved nothing.
		assertTrue(!pref.contains(MapCompassActivity.STYLE_PREF));

		shadowOf(activity).clickMenuItem(R.id.menu_compass_style);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item index 4 is style 5, which OK saves as 5.
		shadowOf(dialog).clickOnItem(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, pref.getInt(MapCompassActivity.STYLE_PREF, 0));
		// A newly started screen draws purple, so the saved style is read back on creation.
		assertEquals(purple, compassPixel(start().get(), 0.5, 0.5));
	}
}
