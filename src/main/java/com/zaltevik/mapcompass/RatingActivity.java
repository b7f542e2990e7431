/*
 * Shows a rating prompt in a title-less window that covers 85% of the screen in each direction,
 * with four button handlers that each close it. Rating and sending feedback set the never-rating
 * flag only when the target activity actually launches. Choosing never sets the flag directly, and
 * choosing later leaves it untouched. The flag lives in the default shared preferences under a key
 * defined by MapCompassActivity.
 */
package com.zaltevik.mapcompass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class RatingActivity extends Activity {
	
	private SharedPreferences pref;
    private SharedPreferences.Editor pref_editor;
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        pref_editor= pref.edit();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Display display = getWindowManager().getDefaultDisplay(); 
	    int screenWidth = display.getWidth();
	    int screenHeight = display.getHeight();
        
        setContentView(R.layout.rating_layout);
        // Example: a 480x800 display gives a 408x680 window.
        getWindow().setLayout((int)(0.85*screenWidth), (int)(0.85*screenHeight));
        
        
        
    }
    


    /*
     * Called by the system when the device configuration changes while your
     * activity is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

    
    /**
     * Public with a single View parameter, the form a layout onClick handler needs.
     */
    public void onRateItClick(View v)
    {
    	// Builds the store details URI for this package; if no activity can open it, the flag is
    	// not set and a failure toast is shown instead.
    	Uri uri = Uri.parse("market://details?id=" + getPackageName());
    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	try 
    	{
    		startActivity(goToMarket);  
    		pref_editor.putBoolean(MapCompassActivity.NEVER_RATING_PREF, true);
            pref_editor.commit();    	
	    	Toast.makeText(this, getString(R.string.thank_you_string), Toast.LENGTH_LONG).show();
    	}
	    catch (ActivityNotFoundException e) 
	    {
	    	Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	    
    	// Runs in both outcomes, so the prompt always closes.
    	finish();
    	
    }
    
    public void onLaterClick(View v)
    {
    	finish();
    }
    
    public void onNeverClick(View v)
    {
    	pref_editor.putBoolean(MapCompassActivity.NEVER_RATING_PREF, true);
        pref_editor.commit();
        finish();
    }
    
    
    
    public void onEmailUsClick(View v)
    {
    	// A send intent with the message/rfc822 type lets the user pick a mail app, and the
    	// subject and recipient are passed as extras.
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - Camera Compass");
    	
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        emailIntent.setType("message/rfc822");     
        try
        {
        	startActivity(emailIntent);
    
        	// Sending feedback also counts as a response and stops the prompt. On failure the flag stays unchanged.
        	pref_editor.putBoolean(MapCompassActivity.NEVER_RATING_PREF, true);
        	pref_editor.commit();
        	Toast.makeText(this, getString(R.string.thank_you_string), Toast.LENGTH_LONG).show();
        }
        catch (ActivityNotFoundException e)
        {
        	Toast.makeText(this, getString(R.string.launch_email_fail_string), Toast.LENGTH_LONG).show();
        }
        // Closes the prompt whether or not a mail app was found.
        finish();
    }


    
}
