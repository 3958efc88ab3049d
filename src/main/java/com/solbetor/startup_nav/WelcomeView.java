/*
 * Shows a greeting label and two bordered buttons, whose texts depend on the application type,
 * offering a demo account or a connection to the user's own system. A click on a button, or a call
 * to AutoDismiss, moves the view from SHOW to HIDE, records the outcome in m_eResult and starts
 * the dismissal animation that MainEntryView supplies. When that animation ends, onAnimationEnd
 * passes the stored result back to MainEntryView. Layout puts the label at the top and stacks both
 * buttons, of equal width, upward from the bottom with half a button height between them.
 */
package com.solbetor.startup_nav;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbetor.GConnectActivity;
import com.solbetor.geometry.RectI;

public class WelcomeView extends StartupView implements View.OnClickListener,Animator.AnimatorListener
{
    enum WELCOMEVIEW_RESULT { WELCOMEVIEW_RESULT_DEMO,WELCOMEVIEW_RESULT_CONFIG,WELCOMEVIEW_RESULT_AUTOCLOSE };

    /**
     * Set only by AutoDismiss, along with the AUTOCLOSE result.
     */
    public String m_szSystemName = null;

    protected TextView m_pMsg = null;
    protected Button m_pBtn1 = null;
    protected Button m_pBtn2 = null;

    protected MainEntryView m_pMain = null;
    enum WELCOMEVIEW_STATE { WELCOMEVIEW_STATE_SHOW, WELCOMEVIEW_STATE_HIDE };
    public WELCOMEVIEW_STATE m_eState = WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_SHOW;
    /**
     * Starts as CONFIG, so a click from a View that is neither button still dismisses with CONFIG.
     */
    public WELCOMEVIEW_RESULT m_eResult = WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_CONFIG;

    public WelcomeView( Context cxt, MyControllersView pView, MainEntryView pMain )
    {
        super( cxt, pView );

        if ( GConnectActivity.s_iApplicationType == GConnectActivity.APPLICATION_TYPE_VALIANT ) // AURIEL2.0
        {
            m_pMsg = AddLabel(cxt, "Welcome to Auriel 2.0");
            m_pBtn1 = AddButton(cxt, "Continue with Demo Account" );
            m_pBtn2 = AddButton(cxt, "Connect to My System" );
        }
        else
            {
                m_pMsg = AddLabel(cxt, "Welcome to g!Mobile 7");
                m_pBtn1 = AddButton(cxt, "Continue with Demo Account" );
                m_pBtn2 = AddButton(cxt, "Configure my system now" );
            }

        m_eState = WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_SHOW;
        m_pMain = pMain;
    }

    /**
     * Each button gets white text, a Border background and horizontal padding sized from
     * ButtonSize, and this view as its click listener. For example, a ButtonSize of 80 gives
     * Border(20, 80) and 80 pixels of left and right padding.
     */
    @Override
    Button AddButton( Context cxt, String szText )
    {
        Button pButton = new Button( cxt );
        pButton.setTextAppearance(cxt, android.R.style.TextAppearance_Widget_Button);
        pButton.setPadding(0, 0, 0, 0);

        pButton.setBackgroundColor(0);
        pButton.setTextColor(0xFFffFFff); //White

        pButton.setText(szText);
        pButton.setGravity(Gravity.CENTER);
        final int iAPI = Build.VERSION.SDK_INT;
        // setTextAlignment exists only from API 17, so older devices fall back to gravity alone.
        if ( iAPI >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            pButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        else
        {
            pButton.setGravity(Gravity.CENTER);
        }

        final int iButtonSize = m_pControllersView.ButtonSize();
        // setBackground was added in API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if ( iAPI >= Build.VERSION_CODES.JELLY_BEAN ) {
            pButton.setBackground(new Border(iButtonSize / 4, iButtonSize));
        }
        else
        {
            pButton.setBackgroundDrawable(new Border( iButtonSize / 4, iButtonSize));
        }
        pButton.setAllCaps(false);
        int iPad = iButtonSize;
        pButton.setPadding(iPad, 0, iPad, 0);
        addView(pButton);

        pButton.setOnClickListener(this);
        return pButton;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        final int iButtonSize = m_pControllersView.ButtonSize();

        int iDXMax = MeasureSpec.getSize( widthMeasureSpec );
        // Children may use at most three quarters of the width, e.g. 1080 gives 810, and at most
        // one ButtonSize of height.
        iDXMax = iDXMax * 75 / 100;
        int iDYMax = iButtonSize;
        m_pMsg.measure( MeasureSpec.makeMeasureSpec(iDXMax, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iDYMax, MeasureSpec.AT_MOST) );
        m_pBtn1.measure( MeasureSpec.makeMeasureSpec(iDXMax, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iDYMax, MeasureSpec.AT_MOST) );
        m_pBtn2.measure( MeasureSpec.makeMeasureSpec(iDXMax, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iDYMax, MeasureSpec.AT_MOST) );

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        RectI rThis = new RectI( 0, 0, r - l, b - t );
        // Both buttons are laid out at the larger measured width and height, so they match in
        // size.
        int iButtonDX = Math.max( m_pBtn1.getMeasuredWidth(), m_pBtn2.getMeasuredWidth() );
        int iButtonDY = Math.max( m_pBtn1.getMeasuredHeight(), m_pBtn2.getMeasuredHeight() );
        int iTextDY = m_pMsg.getMeasuredHeight();

        // Caps the used height at three button heights plus two label heights, e.g. buttons 100
        // and label 40 high cap it at 380 on any taller view.
        rThis.m_iDY = Math.min( rThis.m_iDY, iButtonDY * 3 + iTextDY * 2 );
        RectI rMsg = rThis.BreakOffTop( iTextDY );
        rMsg.CenterDownToX( m_pMsg.getMeasuredWidth() );
        MyControllersView.Layout( m_pMsg, rMsg );

        // Centers the button column horizontally at the common button width.
        rThis.CenterDownToX( iButtonDX );
        // The second button is placed first, at the bottom, so it ends up below the first.
        MyControllersView.Layout( m_pBtn2, rThis.BreakOffBottom( iButtonDY ) );

        // Leaves a gap of half a button height between the two buttons.
        rThis.BreakOffBottom( iButtonDY / 2 );
        MyControllersView.Layout( m_pBtn1, rThis.BreakOffBottom( iButtonDY ) );
    }

    @Override
    public void onClick(View v)
    {
        // Once hidden, by AutoDismiss or an earlier click, a click changes nothing.
        if ( m_eState != WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_SHOW )
            return;

        // A click from any other View leaves m_eResult unchanged.
        if ( v == m_pBtn1 )
            m_eResult = WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_DEMO;

        if ( v == m_pBtn2 )
            m_eResult = WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_CONFIG;


        // State turns to HIDE before the animation starts, so further clicks during the animation
        // return at the guard above.
        m_eState = WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_HIDE;
        AnimatorSet pSet = m_pMain.DismissWelcomeView();
        pSet.addListener( this );
        pSet.start();
    }

    /**
     * Behaves like a click but records AUTOCLOSE and the system name. It acts only while the view
     * is still shown, so a second call, or a call after a click, does nothing.
     */
    public void AutoDismiss(String szSystemName )
    {
        if ( m_eState == WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_SHOW )
        {
            m_eState = WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_HIDE;
            m_eResult = WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_AUTOCLOSE;
            m_szSystemName = szSystemName;

            // Posting to the activity's main looper runs the animation on the UI thread even when
            // AutoDismiss is called from another thread, after a 50 ms delay.
            Handler handler = new Handler( m_pMain.m_pControllersView.GetActivity().getMainLooper() );
            handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    AnimatorSet pSet = m_pMain.DismissWelcomeView();
                    pSet.addListener(WelcomeView.this);
                    pSet.start();
                }
            },50);
        }
    }

    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Runs once per dismissal animation and reports whichever result was recorded before the
        // animation started.
        m_pMain.OnWelcomeViewDismissed(m_eResult);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }
}
