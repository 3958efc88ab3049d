/*
 * Builds a toolbar row holding a title, a left button and an optional right button, all created by
 * the first constructor, with both buttons reporting clicks to the given MyControllersView. Text
 * and accent colors start as white and blue and switch to black and a darker blue only for the
 * VALIANT application type. onMeasure hands the parent's specs straight to each child that exists.
 * onLayout then re-measures the buttons and places them at the left and right edges of the view.
 * The second constructor creates no children, so every layout step checks each one for null.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solbetor.GConnectActivity;
import com.solbetor.geometry.RectI;

public class ToolBarContent extends ViewGroup
{
    protected TextView m_pTitle = null;
    protected Button m_pButtonL = null;
    /**
     * Stays null when szNext is null, so GetNextButton can return null.
     */
    protected Button m_pButtonR = null;

    public ToolBarContent( Context cxt, MyControllersView pView, String szPrev, String szNext, String szTitle )
    {
        super( cxt );

        int iTextColor = 0xFFffFFff;
        int iAltColor = 0xFF00a8ff;
        // Only the VALIANT case overrides the colors; every other application type keeps the
        // defaults set just above.
        switch ( GConnectActivity.s_iApplicationType )
        {
            case GConnectActivity.APPLICATION_TYPE_VALIANT:
                iTextColor = 0xFF000000;
                iAltColor = 0xFF0000ff;
                break;
        }

        m_pTitle = new TextView( cxt );
        m_pTitle.setText( szTitle );
        m_pTitle.setTextAppearance(cxt, android.R.style.TextAppearance_Small);
        m_pTitle.setTextColor( iTextColor );
        addView( m_pTitle );

        m_pButtonL = new Button( cxt );
        m_pButtonL.setTextAppearance(cxt, android.R.style.TextAppearance_Small);
        m_pButtonL.setPadding(5, 5, 5, 5);
        // A fully transparent background, so only the accent-colored text marks the button.
        m_pButtonL.setBackgroundColor( 0 );
        m_pButtonL.setTextColor( iAltColor );
        m_pButtonL.setText( szPrev );
        m_pButtonL.setGravity( Gravity.CENTER );
        m_pButtonL.setAllCaps( false );
        // Both buttons share one listener, so its onClick tells them apart only by the View it
        // receives.
        m_pButtonL.setOnClickListener(pView);
        addView( m_pButtonL );

        if ( szNext != null )
        {
            m_pButtonR = new Button(cxt);
            m_pButtonR.setTextAppearance(cxt, android.R.style.TextAppearance_Small);
            m_pButtonR.setPadding(5, 5, 5, 5);
            m_pButtonR.setBackgroundColor(0);
            m_pButtonR.setTextColor( iAltColor );
            m_pButtonR.setText(szNext);
            m_pButtonR.setGravity( Gravity.CENTER );
            m_pButtonR.setAllCaps( false );
            m_pButtonR.setOnClickListener(pView);
            addView(m_pButtonR);
        }
    }

    /**
     * Creates no children: GetBackButton and GetNextButton return null, and the null checks in
     * onMeasure and onLayout skip all three.
     */
    public ToolBarContent( Context cxt, MyControllersView pView )
    {
        super( cxt );
    }

    public Button GetBackButton()
    {
        return m_pButtonL;
    }

    public Button GetNextButton()
    {
        return this.m_pButtonR;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        if ( m_pTitle != null )
        {
            m_pTitle.measure( widthMeasureSpec, heightMeasureSpec );
        }
        if ( m_pButtonL != null )
        {
            m_pButtonL.measure( widthMeasureSpec, heightMeasureSpec );
        }
        if ( m_pButtonR != null )
        {
            m_pButtonR.measure( widthMeasureSpec, heightMeasureSpec );
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        // Coordinates are local to this view, and one pixel is added in each direction, e.g. l=0
        // and r=320 give a width of 321.
        RectI rThis = new RectI( 0, 0, (r-l) + 1, (b-t) + 1 );
        if (m_pTitle != null)
        {
            // The title is centered within a copy of the whole area before any button slot is
            // taken from rThis.
            RectI rTitle = new RectI( rThis );
            MyControllersView.LayoutCenter(m_pTitle, rTitle);
        }
        if (m_pButtonL != null)
        {
            m_pButtonL.measure( rThis.m_iDX, rThis.m_iDY );
            // The slot comes from the button's freshly measured width, then is narrowed to its
            // measured height; setWidth and setHeight pin the button to that slot's size before it
            // is placed.
            RectI rButton = rThis.BreakOffLeft( m_pButtonL.getMeasuredWidth() );
            rButton.CenterDownToY( m_pButtonL.getMeasuredHeight() );
            m_pButtonL.setWidth(rButton.m_iDX);
            m_pButtonL.setHeight(rButton.m_iDY);
            MyControllersView.Layout( m_pButtonL, rButton );
        }
        if (m_pButtonR != null)
        {
            m_pButtonR.measure( rThis.m_iDX, rThis.m_iDY );
            // Same steps as the left button, but the slot is taken from the right edge.
            RectI rButton = rThis.BreakOffRight( m_pButtonR.getMeasuredWidth() );
            rButton.CenterDownToY( m_pButtonR.getMeasuredHeight() );
            m_pButtonR.setWidth(rButton.m_iDX);
            m_pButtonR.setHeight(rButton.m_iDY);
            MyControllersView.Layout( m_pButtonR, rButton );
        }
    }
}
