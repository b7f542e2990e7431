/*
 * Shows the settings screen from an XML resource and keeps the summary line under four list
 * preferences in step with their stored values. Summaries are filled in onResume and then
 * refreshed by the change listener, which is only registered between onResume and onPause. Three
 * summaries map the stored value to a localized label through the getter methods. The coordinate
 * format summary shows the stored value itself. Each lookup falls back to a prompt text when
 * nothing is stored.
 */
package com.zaltevik.mapcompass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class CompassPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    
    /**
     * These are looked up once in onCreate so that onResume and the listener can set summaries
     * without searching the screen again. Each lookup is cast, so every key must name a
     * ListPreference in the resource.
     */
    private ListPreference compassNorthPref;
    private ListPreference sensorRatePref;
    private ListPreference altitudeUnitPref;
    private ListPreference coordinateFormatPref;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preference_layout);
        // With readAgain false, the resource defaults are applied only the first time and never
        // replace values that are already stored.
        PreferenceManager.setDefaultValues(this, R.layout.preference_layout, false);
        
        //following part is about setting the summarize for my preference
        compassNorthPref = (ListPreference)getPreferenceScreen().findPreference("CompassNorthPref");
        sensorRatePref = (ListPreference)getPreferenceScreen().findPreference("SensorRatePref");
        altitudeUnitPref = (ListPreference)getPreferenceScreen().findPreference("AltitudeUnitPref");
        coordinateFormatPref = (ListPreference)getPreferenceScreen().findPreference("CoordinateFormatPref");
     }



	@Override
	public void onResume() {
		super.onResume();
		// Summaries are set here rather than in onCreate so they are current each time the screen
		// comes back to the front.
		compassNorthPref.setSummary(getCompassNorthString());
		sensorRatePref.setSummary(getSensorRateString());
		altitudeUnitPref.setSummary(getAltitudeUnitString());
		coordinateFormatPref.setSummary(coordinateFormatPref.getSharedPreferences().getString("CoordinateFormatPref", "Select the location coordinate format"));
		// Registered here and removed in onPause, so changes are only heard while the screen is
		// visible; the summaries set just above cover anything changed in the meantime.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}



	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) 
	{
		// Only these four keys update a summary; a change to any other key on the screen is
		// ignored.
		if(key.equals("CompassNorthPref"))			
			compassNorthPref.setSummary(getCompassNorthString());			
		else if(key.equals("SensorRatePref"))
			sensorRatePref.setSummary(getSensorRateString());
		else if(key.equals("AltitudeUnitPref"))
			altitudeUnitPref.setSummary(getAltitudeUnitString());
		else if(key.equals("CoordinateFormatPref"))
			coordinateFormatPref.setSummary(coordinateFormatPref.getSharedPreferences().getString("CoordinateFormatPref", "Select the location coordinate format"));
		
	}
	
	public String getCompassNorthString()
	{
		// Stored values are the English entry values. A match is swapped for its localized label,
		// so a stored "Magnetic North" shows magnetic_north_string. Any other value, or the prompt
		// used when nothing is stored, is returned unchanged.
		String returnResult = compassNorthPref.getSharedPreferences().getString("CompassNorthPref", "Display true north or magnetic north?");
		
		if(returnResult.equals("True North"))
			returnResult = getString(R.string.true_north_string);
		else if(returnResult.equals("Magnetic North"))
			returnResult = getString(R.string.magnetic_north_string);
		
		return returnResult;
	}
	
	public String getSensorRateString()
	{
		// Same mapping as above: a stored "Normal" or "Fast" becomes its localized speed label.
		String returnResult = sensorRatePref.getSharedPreferences().getString("SensorRatePref", "Set the sensor rate of compass");
		
		if(returnResult.equals("Normal"))
			returnResult = getString(R.string.normal_speed_string);
		else if(returnResult.equals("Fast"))
			returnResult = getString(R.string.fast_speed_string);
		
		return returnResult;
	}
	
	public String getAltitudeUnitString()
	{
		// A stored "ft" returns feet_string and "m" returns meter_string; anything else passes
		// through unchanged.
		String returnResult = altitudeUnitPref.getSharedPreferences().getString("AltitudeUnitPref", "Select the altitude unit. Meter(m) or Feet(ft)");
		
		if(returnResult.equals("m"))
			returnResult = getString(R.string.meter_string);
		else if(returnResult.equals("ft"))
			returnResult = getString(R.string.feet_string);
		
		return returnResult;
	}




 


    
}
