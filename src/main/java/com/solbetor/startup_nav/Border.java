/*
 * A Drawable that paints a rounded rectangle filling its bounds, first as a filled shape and then
 * as a 2-pixel anti-aliased outline in a second color with the same corner radius. Bounds arrive
 * through onBoundsChange and are kept for both drawing and intrinsic size, so draw relies on
 * bounds having been set first.
 */
package com.solbetor.startup_nav;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class Border extends Drawable
{
	protected int m_iRad;
	protected int m_iDefaultHeight;
	public Rect bounds_rect;
	public Paint paint;

	public Border (int iRad, int iDefaultHeight) {
		paint = new Paint();
		m_iRad = iRad;
		m_iDefaultHeight = iDefaultHeight;
	}

	 @Override
	 public void onBoundsChange(Rect bounds) {
		 bounds_rect = bounds;
	 }

	@Override
	public void draw(Canvas canvas) { 
		RectF r = new RectF(bounds_rect);
		paint.setColor (0x60404040);
		paint.setStyle (Paint.Style.FILL);
		canvas.drawRoundRect (r, m_iRad, m_iRad, paint);
		paint.setStyle (Paint.Style.STROKE);
		paint.setColor (0x96ffffff); 
		paint.setAntiAlias (true);
		paint.setStrokeWidth (2);
		// Pulls each edge in half a pixel so less of the stroke, which straddles the path, lands
		// outside the bounds.
		r.left   += 0.5;
		r.right  -= 0.5;
		r.top    += 0.5; 
		r.bottom -= 0.5;
		canvas.drawRoundRect (r, m_iRad, m_iRad, paint);
	}
	
	@Override
	public void setAlpha (int alpha) {
	}
	
	@Override
	public void setColorFilter (ColorFilter cf) {
	}
	
	@Override
	public int getOpacity () {
		return PixelFormat.TRANSLUCENT;
	}
	 
	@Override
	public int getIntrinsicWidth ()
	{
	    return bounds_rect == null ? m_iDefaultHeight : bounds_rect.right - bounds_rect.left;
	}

	@Override
	public int getIntrinsicHeight () {
	    return bounds_rect == null ? m_iDefaultHeight : bounds_rect.bottom - bounds_rect.top;
	}
}
