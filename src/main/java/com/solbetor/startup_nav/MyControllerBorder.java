/*
 * A View that fills its whole canvas with one rounded rectangle whose radius is half the height,
 * giving semicircular ends; overriding draw rather than onDraw skips the usual background and
 * child drawing.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class MyControllerBorder extends View 
{
	public MyControllerBorder (Context ctx) {
		super(ctx);
	}

	@Override 
	public void onDraw (Canvas canvas)
	{
		
	}
	
	@Override
	public void draw (Canvas canvas) 
	{
		RectF r = new RectF (0, 0, canvas.getWidth(), canvas.getHeight());
		int iRad = canvas.getHeight()/2;
		Paint p = new Paint();
		p.setColor (0x35ffffff);
		p.setStyle (Paint.Style.FILL);
		canvas.drawRoundRect (r, iRad, iRad, p);
	}
}
