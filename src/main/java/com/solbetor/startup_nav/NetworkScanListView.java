/*
 * Scrolls the network scan list and inspects touches before the rows receive them. A vertical drag
 * beyond the platform touch slop clears any row selection and is taken over as a scroll.
 * m_bScrolling and m_iCapY carry the gesture state from the down event through the moves until up
 * or cancel.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.solbetor.geometry.RectI;

public class NetworkScanListView extends ScrollView
{
	NetworkScanContent m_pContent = null;
	
	boolean m_bScrolling = false;
	int m_iCapY = 0;
	
	int m_iSlopY = 0;
	
	public NetworkScanListView(Context context)
	{
		super(context);
		
		m_pContent = new NetworkScanContent(context);
		addView(m_pContent);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        m_iSlopY = configuration.getScaledTouchSlop();
	}

	NetworkScanContent Content()
	{
		return m_pContent;
	}
	
	
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		m_pContent.measure(widthMeasureSpec, heightMeasureSpec);
    	setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
	
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	super.onLayout(changed, l, t, r, b);
    	
        // The content is placed at its full measured height, so rows beyond the visible area can
        // be scrolled to.
        RectI rThis = new RectI(0, 0, r-l, m_pContent.getMeasuredHeight());
        MyControllersView.Layout(m_pContent, rThis);
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int action = MotionEventCompat.getActionMasked(ev);
		// ScrollView tracks the pointer and start position it scrolls from once the touch is taken.
		super.onInterceptTouchEvent(ev);

		switch (action) {

		// down:
		case MotionEvent.ACTION_DOWN:
        	m_bScrolling = false;
 
        	// The down position is remembered so that later moves can be measured from it.
        	m_iCapY = (int) ev.getY();
			break;

			// move:
		case MotionEvent.ACTION_MOVE: {
			if (!m_bScrolling) {
				// a drag past the touch slop starts scrolling
				if (Math.abs(ev.getY() - m_iCapY) > m_iSlopY) {
					// Selection is cleared as soon as the drag is recognised, so a row touched at
					// the start of a scroll does not stay highlighted.
					m_pContent.DeselectAll();
					m_bScrolling = true;
				}
			} else {
				// Only the moves after the one that crossed the slop return true, which takes the
				// gesture away from the rows.
				return true;
			}
			break;
		}

			// cancel/up
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			m_bScrolling = false;
			break;

		default:
			break;
		}

		// Down, up, cancel and the move that crosses the slop all return false, so the rows keep
		// receiving those events.
		return false;
	}

}
