/*
 * Wraps the controller cell column in a vertical ScrollView and passes add and delete requests
 * straight to it. The column is laid out at its full measured height from the top so the scroll
 * view can scroll it. The touch slop from ViewConfiguration is read at construction.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;

public class MyControllersListView extends ScrollView implements View.OnTouchListener
{
	MyControllersContent m_pContent = null;
	
	boolean m_bScrolling = false;
	int m_iCapY = 0;
	
	int m_iSlopY = 0;


	public MyControllersListView(Context context, MyControllersView pView, MainEntryView pMain)
	{
		super(context);
		
		// The content is the scroll view's only child and is added here once.
		m_pContent = new MyControllersContent(context, pView, pMain);
		addView(m_pContent);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        m_iSlopY = configuration.getScaledTouchSlop();
	}

	MyControllersContent Content()
	{
		return m_pContent;
	}
	
	MyControllerCell AllocNewCell(Context ctx, MainEntryView pMain, Prefs pPrefs)
	{
		return m_pContent.AllocNewCell(ctx, pMain, pPrefs);
	}
	
	void DeleteCell(MyControllerCell pCell, Prefs pPrefs)
	{
		m_pContent.DeleteCell(pCell, pPrefs);
	}
	
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The content is measured with the same specs as the scroll view, but its own onMeasure
		// sets its height from its cell count.
		m_pContent.measure(widthMeasureSpec, heightMeasureSpec);
    	setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
	
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	super.onLayout(changed, l, t, r, b);
    	
        // The height comes from the content's measured height rather than the scroll view's
        // bounds, so a long list extends below the visible area and scrolls.
        RectI rThis = new RectI(0, 0, r-l+1, m_pContent.getMeasuredHeight());
        MyControllersView.Layout(m_pContent, rThis);
    }
    
    
    // ____________________________________________________________________________
    // Touch Events
    
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false leaves every touch to normal handling.
		return false;
	}

}
