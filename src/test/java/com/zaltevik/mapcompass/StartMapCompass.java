/*
 * Builds the map screen step by step and turns off the map's network tile loading before start. It
 * then sends one network fix and four identical orientation readings, idling the main looper after
 * each so that every callback has run. The whole window is drawn into a bitmap for the PNG, and
 * the two texts are printed. Latitude, longitude, altitude and heading come from system
 * properties, with defaults when a property is absent.
 */
package com.zaltevik.mapcompass;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Starts the map screen in Robolectric, the app's host here, with an orientation sensor and the
 * location providers present, and feeds it the heading and network fix given on the command line
 * as a device would. Writes target/map-screen.png and prints the heading and coordinates texts.
 * Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMapCompass {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		// Only create runs here, so the map can be changed before start, resume and visible run
		// the rest of the lifecycle.
		ActivityController<MapCompassActivity> controller = Robolectric.buildActivity(MapCompassActivity.class).create();
		// No map tiles offline.
		((MapView) controller.get().findViewById(R.id.map_view)).setUseDataConnection(false);
		MapCompassActivity activity = controller.start().postCreate(null).resume().visible().get();

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// Each value can be overridden with a system property of the same name, for example
		// -Dheading=180 instead of the default 90.
		fix.setLatitude(Double.parseDouble(System.getProperty("latitude", "48.858370")));
		fix.setLongitude(Double.parseDouble(System.getProperty("longitude", "2.294481")));
		fix.setAltitude(Double.parseDouble(System.getProperty("altitude", "35")));
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		float heading = Float.parseFloat(System.getProperty("heading", "90"));
		// Four readings, because the screen updates its heading only on every fourth reading.
		for (int i = 0; i < 4; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] {heading, 0, 0}).setTimestamp(System.nanoTime()).build());
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Sized to the window, so the map, compass and texts are drawn together in one image.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist; otherwise FileOutputStream throws and nothing
		// is written.
		try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Heading: " + ((TextView) activity.findViewById(R.id.angle_text)).getText());
		System.out.println("Coordinates: " + ((TextView) activity.findViewById(R.id.coordinate_text)).getText());
	}
}
