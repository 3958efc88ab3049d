/*
 * A view that paints one gray half as its thumb and records each touch's x before passing the
 * event on.
 */
package com.zalmelio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-position slider: draws its thumb on the left or right half and hands its touches to the
 * delegate listener with itself as the view.
 */
public class CustomSliderView extends View {

    private final Paint mThumbPaint = new Paint();
    private boolean mThumbLeft = true;
    /**
     * Whole pixels from the view's left edge, truncated from the event's float x.
     */
    private int mTouchX;
    private View.OnTouchListener mDelegate;

    public CustomSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setColor(Color.LTGRAY);
    }

    public void setSliderThumbPositionToLeft() {
        mThumbLeft = true;
        // invalidate is needed for the moved thumb to be painted.
        invalidate();
    }

    public void setSliderThumbPositionToRight() {
        mThumbLeft = false;
        invalidate();
    }

    public void setDelegateOnTouchListener(View.OnTouchListener listener) {
        mDelegate = listener;
    }

    public int getTouchXPosition() {
        return mTouchX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before delegating, so the listener can read getTouchXPosition during its onTouch.
        mTouchX = (int) event.getX();
        return mDelegate != null ? mDelegate.onTouch(this, event) : super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width 201 gives half 100: the left thumb covers 0 to 100 and the right one 100 to 201.
        int half = getWidth() / 2;
        canvas.drawRect(mThumbLeft ? 0 : half, 0, mThumbLeft ? half : getWidth(), getHeight(), mThumbPaint);
    }
}
