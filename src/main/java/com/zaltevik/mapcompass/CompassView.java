/*
 * Turns orientation-sensor readings into a compass heading and keeps the compass state that the
 * hosting MapCompassActivity uses. The sensor listener acts on every fourth reading. It adds
 * magnetic declination when true north is chosen and a position is known, and stores the result as
 * a whole-degree heading with a compass-point label. It then asks the activity to redraw its map
 * views. Context is cast to MapCompassActivity in several places, so the view must be created by
 * that activity. Only the one-argument constructor loads settings from the default shared
 * preferences, and renewData re-reads them after they change.
 */
package com.zaltevik.mapcompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class CompassView extends View 
{  
	
	private Context context;   
	
    
    private Resources res;
    
    
    
    
    public int mode = 1;
    private boolean locking = false;
    
    private boolean verticalMode = false;
    private boolean horizontalMode = false;
    
        
    
    
    public boolean networkAvailable = false;
    public boolean networkLocationUpdating = false;
    public boolean addressKnow = false;
    public boolean coordinateKnow = false;
    
    public boolean gpsAvailable = false;
    public boolean gpsLocationUpdating = false;
    public boolean gpsAddressKnow = false;
    public boolean gpsCoordinateKnow = false;
    
    /**
     * Last raw orientation values (azimuth, pitch, roll); only the azimuth o_x feeds the heading.
     */
    private float o_x = 0;
    private float o_y = 0;
    private float o_z = 0;
    
    
    /**
     * Counts accepted sensor events so the heading is recomputed only on every fourth one.
     */
    private float sensorUpdateCounter = 0;
  
   
    
    public String direction = "N";
    public String firstAddress= "";
    public String secondAddress = "";
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    
    
    
    
    
    /**
     * tempStyle holds a chosen style that is not yet committed, and 0 means there is none;
     * currentStyle is the style last saved.
     */
    public int tempStyle = 0;
    public int currentStyle = 0;
    
    /**
     * Heading in whole degrees from 0 to 359, written by the sensor listener and read by
     * setDirection.
     */
    public int angleResult = 0;
    
    
    
    /**
     * GPS counterparts of the network location fields; when gpsCoordinateKnow is set, these take
     * precedence for the declination.
     */
    public String gpsFirstAddress = "";
    public String gpsSecondAddress = "";
    public double gpsLatitude = 0;
    public double gpsLongitude = 0;
    public double gpsAltitude = 0;
    
    
    
    
    
    
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_editor;
    
    private boolean displayAddress = true;
    public boolean displayCoordinate = true;
    private boolean gpsLocation = false;
    
    /**
     * Defaults used until preferences are read. The two- and three-argument constructors never
     * read preferences, so those instances keep these values.
     */
    private String compassNorthString = "True North";
    private String sensorRateString = "Fast";
    public String coordinateFormatString = "1";
    public String altitudeUnitString = "m";
    
    
    
    
    
     
    
    // Get the instance of Compass activity and save that
    public CompassView(Context ctx, AttributeSet attrs, int defStyle) 
    {
    	super(ctx, attrs, defStyle);    
    	context = ctx;     
    } 
    
    public CompassView(Context ctx, AttributeSet attrs) 
    {
    	super(ctx, attrs);    
    	context = ctx;     
    }
    
    public CompassView(Context ctx) 
    {
    	super(ctx);    
    	context = ctx;   	
    	
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The editor is kept for commitStyleTheme to save the chosen style.
        pref_editor= pref.edit();
        
        displayCoordinate = pref.getBoolean("DisplayCoordinatePref", true);
        gpsLocation = pref.getBoolean("GPSLocationPref", false);
        compassNorthString = pref.getString("CompassNorthPref", "True North");
        sensorRateString = pref.getString("SensorRatePref", "Fast");
        altitudeUnitString = pref.getString("AltitudeUnitPref", "m");
        coordinateFormatString = pref.getString("CoordinateFormatPref", "DD.DDDDDD\u00B0");
                
        
        
    	
    }
    
    
	/**
	 * The sensor starts first. The availability flags are refreshed before the GPS check below so
	 * it sees current values. Network updates always start, and GPS updates start only when the
	 * provider is enabled and GPS location is turned on in settings.
	 */
	public void initiateCompassNetwork()
	{
		startOrientationCompassSensor();
        setNetworkAvailability();
        setGPSAvailability();
    	((MapCompassActivity) context).startNetworkLocationUpdate();
    	
    	
    	if(gpsAvailable && gpsLocation)
    		((MapCompassActivity) context).startGPSLocationUpdate();
    	
	}
	
   
    
    
    
    @Override  
    public void onDraw(Canvas canvas)
    {  
    	super.onDraw(canvas); 

    	
    	
    }  
    
    
    
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	super.onTouchEvent(event);
    	
    	
    	return true;
    }
    
        
 
    public void setDirection()
    {
    	// Splits the circle into eight 45-degree sectors, each centered on a compass point, with
    	// north wrapping around 0. Because headings are whole degrees, 340 and 22 both give N,
    	// while 23 gives NE.
    	if(angleResult >= 337.5 || angleResult < 22.5) direction = context.getString(R.string.n_string);
    	else if(angleResult >= 22.5 && angleResult < 67.5) direction = context.getString(R.string.ne_string);
    	else if(angleResult >= 67.5 && angleResult < 112.5) direction = context.getString(R.string.e_string);
    	else if(angleResult >= 112.5 && angleResult < 157.5) direction = context.getString(R.string.se_string);
    	else if(angleResult >= 157.5 && angleResult < 202.5) direction = context.getString(R.string.s_string);
    	else if(angleResult >= 202.5 && angleResult < 247.5) direction = context.getString(R.string.sw_string);
    	else if(angleResult >= 247.5 && angleResult < 292.5) direction = context.getString(R.string.w_string);
    	else if(angleResult >= 292.5 && angleResult < 337.5) direction = context.getString(R.string.nw_string);
    }
    
	
	

	private SensorEventListener orientationListener   = new SensorEventListener() {
        
        @Override
        public void onSensorChanged(SensorEvent event) 
        {
            // Events are skipped while locking is true, which freezes the stored values and the
            // heading.
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && locking == false)
            { 
            	o_x = event.values[0];
            	o_y = event.values[1];
            	o_z = event.values[2];
            	sensorUpdateCounter ++;
            	// Only every fourth event recomputes and redraws, which limits drawing work; the
            	// raw values above are still stored on each event.
            	if(sensorUpdateCounter % 4 == 0)
            	{
            		// True North adds the magnetic declination at the known fix; Magnetic North keeps
            		// the azimuth.
            		float azimuth = o_x;
            		if(compassNorthString.equals("True North") && (gpsCoordinateKnow || coordinateKnow))
            			azimuth += gpsCoordinateKnow ? declination(gpsLatitude, gpsLongitude, gpsAltitude) : declination(latitude, longitude, altitude);
            		// Adding 360 before the modulo keeps a negative sum in range: azimuth 2 with
            		// declination -10 gives (-8+360)%360 = 352, and azimuth 350 with +15 gives
            		// 725%360 = 5. The cast truncates fractions.
            		angleResult = (int)((azimuth + 360) % 360);
	            	setDirection();
	            	
	            	((MapCompassActivity) context).invalidateMapView();
	            	((MapCompassActivity) context).invalidateMapCompass();
	            	((MapCompassActivity) context).redrawMapAngleResult();
	            	invalidate();
            	}
            }
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };
    
    


    private float declination(double lat, double lon, double alt)
    {
    	// Returns the angle between magnetic and true north at that position at the current time;
    	// a positive value means east.
    	return new GeomagneticField((float)lat, (float)lon, (float)alt, System.currentTimeMillis()).getDeclination();
    }

    public void startOrientationCompassSensor()
    {   	
    	// Any unknown setting falls back to normal.
    	int sensorRate = SensorManager.SENSOR_DELAY_NORMAL;
    	
    	// "Fast" asks for the fastest delivery rate the sensor supports.
    	if(sensorRateString.equals("Normal")) sensorRate = SensorManager.SENSOR_DELAY_NORMAL;
    	else if(sensorRateString.equals("Fast")) sensorRate = SensorManager.SENSOR_DELAY_FASTEST;
    	
    	SensorManager sensors = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);   
        Sensor orientmeter = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Without an orientation sensor nothing is registered, and the user gets a long toast
        // instead.
        if (orientmeter != null)
        	sensors.registerListener(orientationListener, orientmeter, sensorRate);
        else
        	Toast.makeText(context, context.getString(R.string.could_not_detect_orientation_sensor), Toast.LENGTH_LONG).show();
    }
    
    
    
    
    public void stopOrientationCompassSensor()
    {
    	SensorManager sensors = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);   
        Sensor orientmeter = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Removes the same listener object that startOrientationCompassSensor registered.
        if (orientmeter != null)
        	sensors.unregisterListener(orientationListener, orientmeter);
        
    }




	public void setNetworkAvailability() 
	{
		
		ConnectivityManager connectivity =
        	(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			// Reset before the scan so an earlier true does not carry over, and any connected or
			// connecting network sets it. If the array is null, the previous value is kept.
			networkAvailable = false;
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
					networkAvailable = true;
				}
			}
		}
		invalidate();
	}
	
	public void setGPSAvailability()
	{
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// This reflects whether the GPS provider is enabled, not whether a fix has been obtained.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			gpsAvailable = true;
		else
			gpsAvailable = false;
	}




	public void commitStyleTheme() 
	{
		// When tempStyle is zero, nothing is stored, but the editor is still committed and the
		// pending value stays cleared.
		if(tempStyle != 0)
		{
			currentStyle = tempStyle;
        	pref_editor.putInt(MapCompassActivity.STYLE_PREF, currentStyle);
		}
        pref_editor.commit();
        tempStyle = 0;
	}

	public void renewData() 
	{
		// pref is only set by the one-argument constructor; otherwise this call does nothing at
		// all.
		if(pref != null)
		{
	        displayCoordinate = pref.getBoolean("DisplayCoordinatePref", true);
	        gpsLocation = pref.getBoolean("GPSLocationPref", false);
	        compassNorthString = pref.getString("CompassNorthPref", "True North");
	        sensorRateString = pref.getString("SensorRatePref", "Fast");
	        altitudeUnitString = pref.getString("AltitudeUnitPref", "m");
	        coordinateFormatString = pref.getString("CoordinateFormatPref", "DD.DDDDDD\u00B0");
	        
	        ((MapCompassActivity) context).resetCoordinateShowing();
	        
	        // GPS updates that are running are stopped when GPS location has been switched off.
	        // Switching it on does not start them here.
	        if(gpsLocation == false && gpsLocationUpdating == true)
	        	((MapCompassActivity) context).stopGPSLocationUpdate();
	        
	        invalidate();
		}
	}



}
