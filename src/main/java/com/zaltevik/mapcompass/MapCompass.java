/*
 * Draws a small compass dial bitmap that turns with the heading. onDraw rotates the canvas about
 * the view center by 360 minus angleResult and draws the bitmap stretched over the whole view. The
 * bitmap is loaded on the first draw that finds a measured size, using the style saved in the
 * default shared preferences, or 2 when none is saved. renewCompass later replaces it with another
 * style.
 */
package com.zaltevik.mapcompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

public class MapCompass extends View 
{  
	private Context context;   
	    
    private Resources res;
 
    /**
     * Style for the first bitmap load. The three-argument constructor does not read preferences,
     * so it keeps 1.
     */
    private int initialStyle = 1;
    
    private Paint smoothPaint;
    
    
    private Bitmap bit_map_compass;
    private int viewWidth = 0;
    private int viewHeight = 0;
    
    private Rect smallCompassRect;
       
    /**
     * Heading in degrees; the dial is turned against it on each draw.
     */
    public int angleResult = 0;
    
    
    
        
    
    // Get the instance of Compass activity and save that
    public MapCompass(Context ctx, AttributeSet attrs, int defStyle) 
    {
    	super(ctx, attrs, defStyle);    
    	context = ctx;     
    } 
    
    public MapCompass(Context ctx, AttributeSet attrs) 
    {
    	super(ctx, attrs);    
    	context = ctx; 
    	
    	res = context.getResources();
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	initialStyle = pref.getInt(MapCompassActivity.STYLE_PREF, 2);
    	    	
    	smoothPaint = new Paint();
    	smoothPaint.setAntiAlias(true);
    	// Filtering and anti-aliasing soften edges when the bitmap is drawn rotated.
    	smoothPaint.setFilterBitmap(true);
    	smoothPaint.setDither(true);
    	
    	
    }
    
    public MapCompass(Context ctx) 
    {
    	super(ctx);    
    	context = ctx;   	
       	
    	res = context.getResources();
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	initialStyle = pref.getInt(MapCompassActivity.STYLE_PREF, 2);
    	    	
    	smoothPaint = new Paint();
    	smoothPaint.setAntiAlias(true);
    	smoothPaint.setFilterBitmap(true);
    	smoothPaint.setDither(true);
    }
        
    
    @Override  
    public void onDraw(Canvas canvas)
    {  
    	// Sizes are only known after measuring, so the first draw records them, loads the bitmap
    	// and builds the target rectangle. If the measured size is still zero, this setup runs
    	// again on the next draw.
    	if(viewWidth == 0 || viewHeight == 0)
    	{
    		viewWidth = super.getMeasuredWidth();
        	viewHeight = super.getMeasuredHeight();
        	
        	renewCompass(initialStyle);
        	
        	smallCompassRect = new Rect(0, 0, viewWidth, viewHeight);
    	}
    	
    	canvas.save();
    	// Turns the dial against the heading: a heading of 90 gives 270 degrees clockwise, which
    	// is the same as 90 degrees counterclockwise.
    	canvas.rotate(360 - angleResult, viewWidth/2, viewHeight/2);
    	// A null source rectangle draws the whole bitmap into the view-sized rectangle.
    	canvas.drawBitmap(bit_map_compass, null, smallCompassRect, smoothPaint);
    	canvas.restore();	
    	
    	super.onDraw(canvas);	
    }  
    
    
    
    public void renewCompass(int style)
    {
    	// Does nothing until onDraw has recorded the view size, so calls made before the first
    	// draw have no effect.
    	if(viewWidth == 0 || viewHeight == 0) return;
    	// Each style decodes its drawable and scales it to the view size once, so drawing does not
    	// rescale every frame. A style outside 1 to 5 keeps the current bitmap but still
    	// invalidates.
    	if(style == 1)
    	{
    		bit_map_compass = BitmapFactory.decodeResource(res, R.drawable.subcompass_1); 
        	bit_map_compass = Bitmap.createScaledBitmap(bit_map_compass, viewWidth, viewHeight, true);
    	}
    	
    	else if(style == 2)
    	{
    		bit_map_compass = BitmapFactory.decodeResource(res, R.drawable.subcompass_2);
    		bit_map_compass = Bitmap.createScaledBitmap(bit_map_compass, viewWidth, viewHeight, true);
    	}
    	
    	else if(style == 3)
    	{
    		bit_map_compass = BitmapFactory.decodeResource(res, R.drawable.subcompass_3);
    		bit_map_compass = Bitmap.createScaledBitmap(bit_map_compass, viewWidth, viewHeight, true);
    	}
    	
    	else if(style == 4)
    	{
    		bit_map_compass = BitmapFactory.decodeResource(res, R.drawable.subcompass_4); 
    		bit_map_compass = Bitmap.createScaledBitmap(bit_map_compass, viewWidth, viewHeight, true);
    	}
    	
    	else if(style == 5)
    	{
    		bit_map_compass = BitmapFactory.decodeResource(res, R.drawable.subcompass_5);  
    		bit_map_compass = Bitmap.createScaledBitmap(bit_map_compass, viewWidth, viewHeight, true);
    	}
    	invalidate();
    }
    
    

    
    
    
}
