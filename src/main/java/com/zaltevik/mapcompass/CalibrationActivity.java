/*
 * Shows the calibration screen as a title-less window 95% of the screen wide and as tall as its
 * content, and closes it when the OK button is tapped.
 */
package com.zaltevik.mapcompass;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

public class CalibrationActivity extends Activity {
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can no longer be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Display display = getWindowManager().getDefaultDisplay(); 
	    int screenWidth = display.getWidth();
        
        setContentView(R.layout.calibration_layout);
        // Example: on a 480-pixel-wide display the window is (int)(0.95*480) = 456 pixels wide,
        // and its height wraps the layout.
        getWindow().setLayout((int)(0.95*screenWidth), LayoutParams.WRAP_CONTENT);
        
        Button btn_ok=(Button)findViewById(R.id.btn_calibrate_ok);
        btn_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closing is the button's only effect; nothing is saved or returned to the caller.
				finish();
			} 
        });
        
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


    
}
