/*
 * Runs the map screen. onCreate looks up the map, the small compass and two text views, then
 * builds a CompassView; compass and location work start on resume and stop on pause. Two
 * FixListener instances, one per provider, write each fix into the CompassView's fields, recentre
 * the map and refresh the coordinate text, which prefers the GPS fix over the network one. The
 * public start, stop, invalidate and redraw methods let other code switch providers and repaint,
 * and they keep CompassView's updating flags in step with the registered listeners. The menu opens
 * settings and calibration, and its style dialog previews a style before saving it.
 */
package com.zaltevik.mapcompass;

import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The map screen: a map centred on the latest fix, the small compass, the heading and the
 * coordinates. CompassView holds the compass and location state and calls back here to redraw.
 */
public class MapCompassActivity extends Activity {
	
	/**
	 * Preference key for the compass style, stored as a 1-based int; wherever it is read here, a
	 * missing key gives style 2.
	 */
	public static final String STYLE_PREF = "StylePref";
	/**
	 * Preference key that stops onCreate from opening RatingActivity once it is true.
	 */
	public static final String NEVER_RATING_PREF = "NeverRatingPref";
	
	private SharedPreferences pref;
	private CompassView compassView;
	private MapCompass mapCompass;
	private MapView mapView;
	private TextView angleText;
	private TextView coordinateText;
	private LocationManager locationManager;
	/**
	 * Each provider has its own listener, so removeUpdates can stop one without the other; the
	 * boolean decides which set of CompassView fields a fix fills.
	 */
	private final LocationListener networkListener = new FixListener(false);
	private final LocationListener gpsListener = new FixListener(true);
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mapView = (MapView)findViewById(R.id.map_view);
        // Street level.
        mapView.getController().setZoom(17);
        mapCompass = (MapCompass)findViewById(R.id.map_compass);
        angleText = (TextView)findViewById(R.id.angle_text);
        coordinateText = (TextView)findViewById(R.id.coordinate_text);
        // Built after the views are looked up, so callbacks into invalidateMapCompass,
        // redrawMapAngleResult or resetCoordinateShowing find them set.
        compassView = new CompassView(this);
        
        // Checked on every creation, and a missing key counts as false, so the rating screen opens
        // each time until the flag is saved as true.
        if(!pref.getBoolean(NEVER_RATING_PREF, false))
        	startActivity(new Intent(this, RatingActivity.class));
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Settings changed on the settings screen take effect here.
    	compassView.renewData();
    	compassView.initiateCompassNetwork();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Stops what resume started: the orientation sensor, the network listener and, through
    	// stopGPSLocationUpdate, the GPS listener. CompassView's flags are reset to match.
    	compassView.stopOrientationCompassSensor();
    	locationManager.removeUpdates(networkListener);
    	compassView.networkLocationUpdating = false;
    	stopGPSLocationUpdate();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.map_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Every item, known or not, is reported as handled.
    	if(item.getItemId() == R.id.menu_settings)
    		startActivity(new Intent(this, CompassPreferenceActivity.class));
    	else if(item.getItemId() == R.id.menu_compass_style)
    		showStyleDialog();
    	else if(item.getItemId() == R.id.menu_calibration)
    		startActivity(new Intent(this, CalibrationActivity.class));
    	return true;
    }
    
    /**
     * Picking a style previews it on the compass; OK saves it and Cancel puts the saved one back.
     */
    private void showStyleDialog()
    {
    	new AlertDialog.Builder(this)
    		.setTitle(R.string.compass_style_string)
    		.setSingleChoiceItems(R.array.compass_style_entries, pref.getInt(STYLE_PREF, 2) - 1, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Only a preview: tempStyle holds the choice and the compass is redrawn with
    				// it, while the preference stays untouched.
    				compassView.tempStyle = which + 1;
    				mapCompass.renewCompass(which + 1);
    			}
    		})
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				compassView.commitStyleTheme();
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Clears the pending choice and redraws with the stored style, so a cancelled
    				// preview leaves nothing behind.
    				compassView.tempStyle = 0;
    				mapCompass.renewCompass(pref.getInt(STYLE_PREF, 2));
    			}
    		})
    		.show();
    }
    
    public void startNetworkLocationUpdate()
    {
    	// A minimum time and distance of zero ask the provider for every update it gives.
    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
    	compassView.networkLocationUpdating = true;
    }
    
    public void startGPSLocationUpdate()
    {
    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
    	compassView.gpsLocationUpdating = true;
    }
    
    public void stopGPSLocationUpdate()
    {
    	locationManager.removeUpdates(gpsListener);
    	compassView.gpsLocationUpdating = false;
    }
    
    public void invalidateMapView()
    {
    	mapView.invalidate();
    }
    
    public void invalidateMapCompass()
    {
    	// The heading is copied into the compass before invalidating, because its next draw reads
    	// angleResult from its own field.
    	mapCompass.angleResult = compassView.angleResult;
    	mapCompass.invalidate();
    }
    
    public void redrawMapAngleResult()
    {
    	// For example, angleResult 90 and direction E give "90° E".
    	angleText.setText(compassView.angleResult + "\u00B0 " + compassView.direction);
    }
    
    /**
     * Shows the GPS fix when one is known, else the network fix, in the chosen format and unit.
     */
    public void resetCoordinateShowing()
    {
    	// Visibility follows the setting on every call, even before any fix. With neither fix
    	// known, the text is left as it was.
    	coordinateText.setVisibility(compassView.displayCoordinate ? View.VISIBLE : View.GONE);
    	if(compassView.gpsCoordinateKnow)
    		coordinateText.setText(formatFix(compassView.gpsLatitude, compassView.gpsLongitude, compassView.gpsAltitude));
    	else if(compassView.coordinateKnow)
    		coordinateText.setText(formatFix(compassView.latitude, compassView.longitude, compassView.altitude));
    }
    
    private String formatFix(double latitude, double longitude, double altitude)
    {
    	// 1 m = 3.2808 ft
    	if(compassView.altitudeUnitString.equals("ft")) altitude *= 3.2808;
    	// Locale.US keeps the decimal point a dot whatever the device language.
    	return formatDegrees(latitude) + ", " + formatDegrees(longitude) + "\n"
    			+ String.format(Locale.US, "%.1f %s", altitude, compassView.altitudeUnitString);
    }
    
    private String formatDegrees(double value)
    {
    	// Only the sign is kept apart, so that the splitting below works on the magnitude and only
    	// the degrees carry the minus.
    	String sign = value < 0 ? "-" : "";
    	// Rounded in the last unit shown, so that 59.999 minutes never shows as 60.
    	if(compassView.coordinateFormatString.equals("DD\u00B0MM.MMMM'"))
    	{
    		// 600000 is 60 minutes times 10000 steps per minute. For -33.8568 that gives 20314080
    		// steps: 33 degrees, and 514080 / 10000.0 = 51.4080 minutes, shown as -33°51.4080'.
    		long units = Math.round(Math.abs(value) * 600000);
    		return String.format(Locale.US, "%s%d\u00B0%07.4f'", sign, units / 600000, units % 600000 / 10000.0);
    	}
    	if(compassView.coordinateFormatString.equals("DD\u00B0MM'SS.SS\""))
    	{
    		// 360000 is 3600 seconds times 100 hundredths. For 33.8568 that gives 12188448: 33
    		// degrees; 12188448 / 6000 = 2031 whole minutes, 51 after % 60; and 2448 / 100.0 =
    		// 24.48 seconds, shown as 33°51'24.48".
    		long units = Math.round(Math.abs(value) * 360000);
    		return String.format(Locale.US, "%s%d\u00B0%02d'%05.2f\"", sign, units / 360000, units / 6000 % 60, units % 6000 / 100.0);
    	}
    	// Any other format string falls back to signed decimal degrees with six places, so
    	// 48.8583701 shows as 48.858370°.
    	return String.format(Locale.US, "%.6f\u00B0", value);
    }
    
    private class FixListener implements LocationListener
    {
    	private final boolean gps;
    	
    	FixListener(boolean gps)
    	{
    		this.gps = gps;
    	}
    	
    	@Override
    	public void onLocationChanged(Location location)
    	{
    		// Fixes land in separate field sets, so a later network fix never overwrites the GPS
    		// fix that resetCoordinateShowing prefers.
    		if(gps)
    		{
    			compassView.gpsLatitude = location.getLatitude();
    			compassView.gpsLongitude = location.getLongitude();
    			compassView.gpsAltitude = location.getAltitude();
    			compassView.gpsCoordinateKnow = true;
    		}
    		else
    		{
    			compassView.latitude = location.getLatitude();
    			compassView.longitude = location.getLongitude();
    			compassView.altitude = location.getAltitude();
    			compassView.coordinateKnow = true;
    		}
    		// The map recentres on a fix from either provider, even a network fix while the text
    		// still shows the GPS one.
    		mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
    		resetCoordinateShowing();
    	}
    	
    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    	
    	@Override
    	public void onProviderEnabled(String provider) {}
    	
    	@Override
    	public void onProviderDisabled(String provider) {}
    }
}
