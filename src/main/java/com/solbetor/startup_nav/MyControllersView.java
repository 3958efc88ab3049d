/*
 * Serves as the root screen. It holds a stack of up to ten StartupView screens laid out side by
 * side horizontally, with the main entry view at index 0, a toolbar across the top and, when an
 * app password is stored, a password screen that covers the main view until it is accepted.
 * PushView and PopView only move m_iTargetView and update the toolbar; the next onLayout then
 * slides every screen by translationX so the target fills the window. onAnimationEnd then drops
 * the screens above the active one and tells the top screen it is ready. Preferences are read once
 * in the constructor and shared with the screens through GetPrefs, and sizes derive from the
 * display's averaged DPI.
 */
package com.solbetor.startup_nav;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.GConnectActivity;
import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;

@SuppressLint("NewApi")
public class MyControllersView extends ViewGroup implements View.OnClickListener, Animator.AnimatorListener
{
	ToolBar m_pToolBar = null;
	/**
	 * m_iNViews counts live entries from index 0. After PopView, the popped screen stays counted
	 * until onAnimationEnd removes it.
	 */
	StartupView[] m_pViews = null;
	
	int m_iNViews = 0;

	/**
	 * m_iActiveView is the screen currently shown and m_iTargetView is the one the next layout
	 * slides to. They differ only between a push or pop and the following onLayout.
	 */
	int m_iActiveView = 0;
	int m_iTargetView = 0;
	
	Prefs m_pPrefs = null;
	
	MyControllersActivity m_pActivity;
	
	int m_iDPI;
	
	boolean m_bInit = false; // search timers started

	private static final int MAX_VIEWS = 10;
	
	PasswordConfigView m_pPasswordView;
	MainEntryView m_pMain;
	
	ImageView m_pImageView;
	
	// ____________________________________________________________________________
	// Construction/Initialization
	
	@SuppressLint("NewApi")
	public MyControllersView(Context context, MyControllersActivity pActivity)
	{
		super(context);
		
		m_pActivity = pActivity;
		
		m_pViews = new StartupView[MAX_VIEWS];
		m_iNViews = 0;
		
		m_pPrefs = new Prefs();
		m_pPrefs.Read(context);
		
		// calculate DPI information
		WindowManager winMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		winMan.getDefaultDisplay().getMetrics(displayMetrics);
		int iXDPI = (int) displayMetrics.xdpi;
		int iYDPI = (int) displayMetrics.ydpi;

		if (iXDPI == 0) iXDPI = displayMetrics.densityDpi;
		if (iYDPI == 0) iYDPI = displayMetrics.densityDpi;

		// backup
		if (Math.abs(iXDPI-iYDPI) > (iXDPI+iYDPI)/5) {
			iXDPI= displayMetrics.densityDpi;
			iYDPI= displayMetrics.densityDpi;
		}

		m_iDPI = (iXDPI+iYDPI)/2;
		
		// Create the content views
		
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_G:
		case GConnectActivity.APPLICATION_TYPE_G_MDU:
			m_pImageView = new ImageView(context);
			m_pImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			m_pImageView.setImageResource(R.drawable.butterfly_portrait);
			addView(m_pImageView);
			break;
			
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			m_pImageView = new ImageView(context);
			m_pImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			m_pImageView.setImageResource(R.drawable.auriel);
			addView(m_pImageView);
			break;

		default:
			break;
		}
		if (!m_pPrefs.m_sAppPassword.isEmpty()) {
			m_pPasswordView = new PasswordConfigView(context, this, PasswordConfigView.PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CHECK);
			addView(m_pPasswordView);
		}
		m_pMain = new MainEntryView(context, this);
		addView(m_pMain);
		m_pViews[0] = m_pMain;
		
		// With a password screen, the main view starts invisible and pushed down a full screen
		// height, to be animated in by OnPasswordOK.
		if (m_pPasswordView != null) {
			m_pMain.setAlpha(0);
			m_pMain.setTranslationY(displayMetrics.heightPixels);
		}
		
		m_iNViews = 1;
		
        m_pToolBar = new ToolBar(context, this);
        // The toolbar starts transparent; the transition in onLayout fades it in when the first
        // screen is pushed above the main one.
        m_pToolBar.setAlpha(0);
        addView(m_pToolBar);
        
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_G:
			setBackgroundColor(0xff000000);
			break;
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			setBackgroundColor(0xff658db6);
			break;
		case GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT:
			setBackgroundColor(0xff000000);
			break;
		default:
			break;
		}
        
        System.out.println("MyEntries View init");
	}
	
	
	// ____________________________________________________________________________
	// External Inputs
	
	boolean OnBackPressed()
	{
		// Back pops only when a screen sits above the main one; otherwise false lets the activity
		// handle the key.
		if (m_iNViews > 1) {
			m_pViews[m_iNViews-1].OnCancel();
			PopView();
			return true;
		}
		return false;
	}
	
	void OnPause()
	{
		m_pViews[m_iNViews-1].OnDeactivate();
	}
	
	void OnResume()
	{
		m_pViews[m_iNViews-1].OnActivate();
	}
	
	
	// ____________________________________________________________________________
	// API
	
	Prefs GetPrefs()
	{
		return m_pPrefs;
	}
	
	void WritePrefs()
	{
		m_pPrefs.Write(m_pActivity.getApplicationContext());
	}
	
	MyControllersActivity GetActivity()
	{
		return m_pActivity;
	}

	public int SpacerSize()
	{
		// SpacerSize is a tenth and ButtonSize a fifth of the averaged DPI, so ButtonSize is 64
		// pixels at 320 dpi.
		return (m_iDPI*10/100);
	}
	
	public int ButtonSize()
	{
		return (m_iDPI*20/100);
	}
	
	public MyControllerCell AllocNewCell()
	{
		return m_pMain.AllocNewCell(m_pActivity.getApplicationContext(), m_pPrefs);
	}
	
	public void DeleteCell(MyControllerCell pCell)
	{
		m_pMain.DeleteCell(pCell, m_pPrefs);
		WritePrefs();
	}
	
	public void OnPasswordOK()
	{
		// Fades the main view in, fades the password view out and slides the main view back up,
		// all together over 250 ms. The password view is removed in onAnimationEnd once it reports
		// Validated.
		if (m_pPasswordView != null)
		{
			ObjectAnimator[] pAnimators = { 
					ObjectAnimator.ofFloat(m_pMain, "alpha", 1.0f), 
					ObjectAnimator.ofFloat(m_pPasswordView, "alpha", 0.0f), 
					ObjectAnimator.ofFloat(m_pMain, "translationY", 0.0f) 
			};
					
			AnimatorSet pSet = new AnimatorSet();
			pSet.playTogether(pAnimators);
			pSet.setDuration(250);
			pSet.addListener(this);
			pSet.start();
		}
	}
	
	
	// ____________________________________________________________________________
	// Layout
	
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
        m_pToolBar.measure(widthMeasureSpec, heightMeasureSpec);
        
    	if (m_pPasswordView != null) {
    		m_pPasswordView.measure(widthMeasureSpec, heightMeasureSpec);
    	}
    	
        for (int i=0; i<m_iNViews; i++) {
        	m_pViews[i].measure(widthMeasureSpec, heightMeasureSpec);
        }
    	
    	setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		RectI rThis = new RectI(l, t, r-l+1, b-t+1);
		RectI rViews = new RectI(rThis);
		
		// The layout counts as landscape when it is wider than tall, and landscape gets a shorter
		// toolbar.
		boolean bLS = rThis.m_iDX > rThis.m_iDY;
		
		Layout(m_pImageView, rThis);
		
		// At ButtonSize 64, the toolbar is 83 pixels high in portrait and 70 in landscape.
		int iToolBarSize = ButtonSize() * 130/100;
		if (bLS) iToolBarSize = ButtonSize() * 110/100;
		
        RectI rToolBar = new RectI(0, 0, r, iToolBarSize);
        Layout(m_pToolBar, rToolBar);
        
		if (m_pPasswordView != null) {
			Layout(m_pPasswordView, rThis);
		}
        
        for (int i=0; i<m_iNViews; i++) {
        	RectI rThisView = new RectI(rViews);
        	// Screen i is placed i widths to the right, so the stack forms a horizontal strip and
        	// translationX decides which screen is visible.
        	rThisView.Translate(rViews.m_iDX*i, 0);
        	
        	if (i > 0) rThisView.BreakOffTop(iToolBarSize); // take out our tool-bar if we're not the top-level screen
        	
        	Layout(m_pViews[i], rThisView);
        }
        
        // Perform transition
		if ((m_iTargetView != m_iActiveView) || changed) {
			RectI rMyToolBar = rToolBar;
			RectI rMyViews = rViews;
			
			int iActiveView = m_iActiveView;
			
			m_iActiveView = m_iTargetView;
			
			int iNToolBarAnimations = 0;
			
			// Two toolbar animators are reserved only for a move from the main screen to screen 1
			// or for any move back to the main screen; between deeper screens the toolbar stays as
			// it is.
			if ((m_iTargetView == 1 && iActiveView == 0) || (m_iTargetView == 0)) {
				iNToolBarAnimations = 2;
			}

			ObjectAnimator[] pAnimators = new ObjectAnimator[m_iNViews + iNToolBarAnimations];
			
			// When no toolbar slots are reserved, the loop below overwrites entries 0 and 1 with
			// screen animators, so only the screens move.
			if (m_iTargetView > 0 && iActiveView == 0) { // slide in from the top
				pAnimators[0] = ObjectAnimator.ofFloat(m_pToolBar, "alpha", 1);
				pAnimators[1] = ObjectAnimator.ofFloat(m_pToolBar, "translationY", 0);
			}
			else { // slide off the top
				pAnimators[0] = ObjectAnimator.ofFloat(m_pToolBar, "alpha", 0);
				pAnimators[1] = ObjectAnimator.ofFloat(m_pToolBar, "translationY", -rMyToolBar.m_iDY);
			}
			
			// Every screen shifts by the same amount. For example, with a 1080-pixel width and
			// target 2, all screens move to -2160, so screen 2, placed at 2160, lands at 0.
			int iDXTrans = -m_iTargetView * rMyViews.m_iDX;
			
			for (int i=0; i<m_iNViews; i++) {
				ObjectAnimator pDX = ObjectAnimator.ofFloat(m_pViews[i], "translationX", iDXTrans);
				pAnimators[i+iNToolBarAnimations] = pDX;
			}
			
			AnimatorSet pSet = new AnimatorSet();
			pSet.playTogether(pAnimators);
			pSet.setDuration(250);
			pSet.addListener(this);
			pSet.start();
		}
		
		// The main view's search timers start only once, on the first layout.
		if (!m_bInit) {
			m_pMain.StartSearchTimers();
			m_bInit = true;
		}
	}
	
	public static void Layout(View pView, RectI r)
	{
		// Converts the origin-and-size rectangle into the left, top, right and bottom edges that
		// View.layout takes. A null view is skipped, which covers the image view that only some
		// application types create.
		if (pView != null)
			pView.layout(r.m_iX, r.m_iY, r.m_iX+r.m_iDX, r.m_iY+r.m_iDY);
	}
	
	public static void LayoutCenter(TextView pView, RectI r)
	{
		r.CenterDownToX(pView.getMeasuredWidth());
		r.CenterDownToY(pView.getMeasuredHeight());
		
		pView.layout(r.m_iX, r.m_iY, r.m_iX+r.m_iDX, r.m_iY+r.m_iDY);
	}
	
	
	// ____________________________________________________________________________
	// Touch Events
	
	@Override
	public void onClick(View v)
	{
		// Back cancels the top screen and pops it; Next pops only if the top screen's OnOK
		// accepts.
		if (v == m_pToolBar.GetBackButton()) {
			m_pViews[m_iNViews-1].OnCancel();
			PopView();
		}
		if (v == m_pToolBar.GetNextButton()) {
			if (m_pViews[m_iNViews-1].OnOK()) {
				PopView();
			}
		}
    }
	
	
	// ____________________________________________________________________________
	// Views Stack
	
	public boolean HasPasswordScreen() { return m_pPasswordView != null; }
	
	public void PushView(StartupView pView)
	{
		// The current top screen is deactivated before the new one is added above it.
		m_pViews[m_iNViews-1].OnDeactivate();

		addView(pView);

		if (m_pViews[m_iNViews] != null) {
			removeView(m_pViews[m_iNViews]);
		}
				
		ToolBarContent pToolBarContent = pView.CreateToolBarView(m_pActivity.getApplicationContext());
		m_pToolBar.SetContentView(pToolBarContent, 1);
		// The new screen becomes the target, and the following layout slides to it. No OnActivate
		// is called on it here; it receives OnPostCreate from onAnimationEnd.
		m_pViews[m_iNViews] = pView;
		++m_iNViews;

		m_iTargetView = m_iNViews-1;
		
		System.out.println("Push View: now have " + m_iNViews);
	}
	
	public void PopView()
	{
		// dismiss the current view and activate the one below it
		m_pViews[m_iNViews-1].OnDismiss();
		m_pViews[m_iNViews-1].OnDeactivate();

		// PopView needs at least two screens. m_iNViews is not lowered here but in onAnimationEnd
		// after the slide, so the popped screen stays in place while it slides out.
		m_pViews[m_iNViews-2].OnActivate();
		
		m_iTargetView = m_iNViews-2;

		ToolBarContent pToolBarContent = m_pViews[m_iTargetView].CreateToolBarView(m_pActivity.getApplicationContext());
		m_pToolBar.SetContentView(pToolBarContent, -1);

		// The layout request lets onLayout see the changed target and start the slide.
		requestLayout();
		
		int iNNow = m_iNViews-1;
		System.out.println("Pop View: now have " + iNNow);
	}

	
	// ____________________________________________________________________________
	// Animation Listener

	@Override
	public void onAnimationStart(Animator animation) {}

	@Override
	public void onAnimationEnd(Animator animation) {
		
		System.out.println("OnAnimationEnd active view = " + m_iActiveView + " nview " + m_iNViews);
		
		// The same listener serves both the password fade and the screen slides, so the password
		// view is removed only once it reports Validated.
		if (m_pPasswordView != null && m_pPasswordView.Validated()) {
			removeView(m_pPasswordView);
			m_pPasswordView = null;

			m_pMain.OnActivate();
		}
		
		// first, get rid of hidden views
		while (m_iActiveView < m_iNViews-1) {
			--m_iNViews;
			removeView(m_pViews[m_iNViews]);
			m_pViews[m_iNViews] = null;
		}
		
		// now, notify the active view that it is active
		m_pViews[m_iNViews-1].OnPostCreate();
		
		requestLayout();
	}

	@Override
	public void onAnimationCancel(Animator animation) {}

	@Override
	public void onAnimationRepeat(Animator animation) {}
}
