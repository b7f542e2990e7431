package com.zaltevik.mapcompass;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

import android.widget.ZoomButtonsController;

/**
 * Test host only: Robolectric's shadow empties ZoomButtonsController's constructor, so the map's
 * zoom calls would reach fields that were never set. These do nothing instead.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
	@Implementation protected void setZoomInEnabled(boolean enabled) {}
	@Implementation protected void setZoomOutEnabled(boolean enabled) {}
	@Implementation protected void setVisible(boolean visible) {}
	@Implementation protected boolean isVisible() { return false; }
	@Implementation protected boolean onTouch(android.view.View v, android.view.MotionEvent event) { return false; }
}
