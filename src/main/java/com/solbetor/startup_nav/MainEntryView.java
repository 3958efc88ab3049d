/*
 * Runs the startup screen that lists saved controller definitions, tracks whether each one can be
 * reached, and starts a login to one of them. Two Timer tasks poll RTSPLIB discovery every 500 ms
 * on their own threads, update each cell's local or remote state, post redraws to the UI thread
 * and, in AUTO startup mode with a single definition, call ExecuteConnect themselves.
 * ExecuteConnect stops both timers, records m_pSelectedCell, and either pushes a password screen
 * or starts a thread that runs this view's run(). run() logs in through HLCommunicationServer,
 * then opens GViewerActivity on success or restarts the timers on failure. The timer fields,
 * m_pSelectedCell, m_bInRemoteQuery, m_pWelcomeView and the static g_eStartupMode are the state
 * these threads share.
 */
package com.solbetor.startup_nav;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.CConnectionListener;
import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

public class MainEntryView extends StartupView implements View.OnClickListener, Runnable
{
	/**
	 * Forwards login status text to the selected cell. The text is stored on the definition on the
	 * calling thread, but the cell redraw is posted to the UI thread, because run() drives the
	 * login from ConnectThread.
	 */
	public class CMyConnectionListener extends CConnectionListener {
	    
	    public CMyConnectionListener()
	    { super(null); }
	    
	    @Override
	    public void OnStatusChanged(String sStatus)
	    {
	        System.out.println("OnStatusChanged->" + sStatus);
	        if (m_pSelectedCell != null)
	        {
	            // Copied into a final local so the posted Runnable redraws this cell even if
	            // m_pSelectedCell changes before it runs.
	            final MyControllerCell pCell = m_pSelectedCell;
	            m_pSelectedCell.Def().SetConnectionText(sStatus);
	            m_pControllersView.GetActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run() { pCell.UpdateStatus(); } 
	            });
	        }
	    }
	}; 
	
	public static enum MAINENTRY_STARTUP_MODE
	{ 
	    MAINENTRY_STARTUP_MODE_AUTO, 
	    MAINENTRY_STARTUP_MODE_MANUAL; 
	};
	
	/**
	 * AUTO lets the timer tasks connect without a tap. It becomes MANUAL when the welcome view
	 * closes or a remote auto-connect starts, and run() sets it back to AUTO after every login
	 * attempt.
	 */
	public static MAINENTRY_STARTUP_MODE g_eStartupMode = MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_AUTO;
		
	/**
	 * One pass per 500 ms tick. The pass refreshes local discovery, then for each cell ages its
	 * error counter, finds a matching discovered system, stores the local index and may
	 * auto-connect. The while loop body always ends in return, so it acts as a guard that skips
	 * the whole pass while the welcome view is shown.
	 */
	class QueryLocalAvailabilityTask extends TimerTask
	{
		MyControllersActivity m_pContext;
		
		public QueryLocalAvailabilityTask(MyControllersActivity pContext)
		{ m_pContext = pContext; }

		@Override
		public void run()
		{
			RTSPLIB.CheckLocalDiscovery();
			MyControllersContent pContent = m_pList.Content();
			
			while (m_pWelcomeView == null)
			{
				for (int i=0; i<pContent.NCells(); i++)
				{
					final MyControllerCell pCell = pContent.Cell(i);
					ControllerDef pDef = pCell.Def();
					
					boolean bDiff = false;
					
					// run() sets the counter to 8 after a failed login. At one decrement per 500
					// ms pass, the failure text is cleared after 8 passes, about 4 seconds, and
					// auto-connect stays blocked until then.
					int iErrorCounter = pDef.ErrorCounter();
					if (iErrorCounter > 0)
					{
						iErrorCounter--;
						pDef.ErrorCounter(iErrorCounter);
						if (iErrorCounter == 0)
						{
							pDef.SetConnectionText("");
							bDiff = true;
						}
					}
					
					int nControllers = RTSPLIB.NLocalDiscovery();
					int iThisIdx = -1;
					String szThisName = null;
					// Stops at the first hit. A definition flagged AnySystem matches whatever is
					// found first, so if discovery lists "A" then "B", it takes index 0 and name
					// "A".
					for (int iFound=0; iFound<nControllers && iThisIdx == -1; iFound++)
					{
						String szName = RTSPLIB.LocalDiscoverySystem(iFound);
						if (szName.equals(pDef.toString()) || pDef.AnySystem())
						{
							iThisIdx = iFound;
							szThisName = szName;
						}
					}
					
					// AnySystem definitions adopt the discovered name as well as the index. Others
					// only get the index, which is -1 when nothing matched. SetLocal's result
					// decides whether a redraw is posted.
					if (pDef.AnySystem())
					{				
						if (szThisName != null && pDef.SetLocal(szThisName, iThisIdx))
						{ bDiff = true; }
					}
					else if (pDef.SetLocal(iThisIdx))
					{ bDiff = true; }
					
					if (bDiff)
					{
						// The timer field is checked again on the UI thread because the timer may
						// have been stopped between posting and running.
						m_pContext.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{ if (m_pLocalSearchTimer != null) pCell.UpdateStatus(); } 
						});
					}

					// Auto-connect needs exactly one saved definition and AUTO startup mode.
					boolean bAutoStart = (m_pControllersView.GetPrefs().NControllerDef() == 1);
					if (MainEntryView.g_eStartupMode != MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_AUTO)
					{ bAutoStart = false; }
					
					// Timer.cancel does not interrupt a pass that is already running.
					// StopSearchTimers and ExecuteConnect null this field, so checking it here
					// ends the pass instead of connecting after a stop.
					if (m_pLocalSearchTimer == null)
					{ return; }
					
					// Connects only if the system was found, no recent failure is pending, the
					// definition allows auto-connect or matches any system, it is the only cell,
					// and no password screen is up.
					if (bAutoStart && iThisIdx != -1 && 
						iErrorCounter < 1 && 
						(pCell.Def().AutoConnect() || pCell.Def().AnySystem()) &&
						m_pList.Content().NCells() == 1 &&
						!m_pControllersView.HasPasswordScreen())
					{ ExecuteConnect(pCell); }
				}
				return;
			}
		}
	};
	
	/**
	 * Queries remote availability for each cell that needs it and may start a remote auto-connect.
	 * Remote discovery is begun at most once per pass, and only when some cell needs a query, and
	 * it is cancelled on every exit path after it has begun.
	 */
	class QueryRemoteAvailabilityTask extends TimerTask
	{
		MyControllersActivity m_pContext;
		
		public QueryRemoteAvailabilityTask(MyControllersActivity pContext)
		{ m_pContext = pContext; }

		@Override
		public void run()
		{
			// Each Timer has its own thread, so a task from a replaced timer could still be
			// mid-query when a new timer fires. This flag keeps such passes from overlapping, and
			// the pass is also skipped while the welcome view is shown.
			if (m_bInRemoteQuery || m_pWelcomeView != null)
			{ return; }
			
			boolean bStarted = false;
			MyControllersContent pContent = m_pList.Content();
			for (int i=0; i<pContent.NCells(); i++)
			{
				final MyControllerCell pCell = pContent.Cell(i);
				final ControllerDef pDef = pCell.Def();
				
				boolean bNeeded = true;
				// Cells already known as remote whose RemoteQueryTime is below 10000 are not
				// queried again. AnySystem cells are never queried remotely.
				if (pDef.IsRemote() && pDef.RemoteQueryTime() < 10000)
				{ bNeeded = false; }
				if (pDef.AnySystem())
				{ bNeeded = false; }

				if (!bNeeded)
				{ continue; }

				m_bInRemoteQuery = true;

				if (!bStarted)
				{ 
				    RTSPLIB.BeginRemoteDiscovery(); 
				    bStarted = true;
				}

				boolean bDiff = true;
				int iResult = RTSPLIB.QueryRemoteAvailability(pDef.toString());
				if (pDef.SetRemote(iResult))
				{ bDiff = true; }

				// The timer was cancelled while querying, so end the remote discovery and clear the
				// busy flag here too or the next started timer would skip every pass.
				if (m_pRemoteSearchTimer == null)
				{ 
					RTSPLIB.CancelRemoteDiscovery();
					m_bInRemoteQuery = false;
					return; 
				}

				if (bDiff)
				{
					m_pContext.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{ if (m_pRemoteSearchTimer != null) pCell.UpdateStatus(); } 
					});
				}

				boolean bAutoStart = (m_pControllersView.GetPrefs().NControllerDef() == 1);
				if (MainEntryView.g_eStartupMode != MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_AUTO)
				{ bAutoStart = false; }
				// Same single-definition, AUTO-mode and no-password-screen rules as the local
				// task, plus no pending failure count.
				if (bAutoStart && iResult != 0 && pDef.ErrorCounter() < 1 && !m_pControllersView.HasPasswordScreen())
				{ /* Kick off Remote System ? */
					if (pDef.AutoConnect())
					{
						// Switching to MANUAL keeps later passes from starting another automatic
						// connect. Without a stored password, ExecuteConnect pushes a password
						// view, so it is posted to the UI thread. With one, it is called directly
						// from this timer thread.
						g_eStartupMode = MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_MANUAL;
						RTSPLIB.CancelRemoteDiscovery();
						if (!pDef.HavePassword())
						{
						    System.out.println("Remote System found, prompting for password");
							m_pControllersView.GetActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{ ExecuteConnect(pCell); }
							});
						}
						else
						{ ExecuteConnect(pCell); }
					
						m_bInRemoteQuery = false;
						return;
					}
				}
			} 

			if (bStarted)
			{ RTSPLIB.CancelRemoteDiscovery(); }
			m_bInRemoteQuery = false;
		}
	};
		
	ImageView				m_pLogo = null;
	TextView				m_pLabelVersion = null;
	TextView				m_pLabelSystems = null;
	TextView                m_pHelpLink = null;
	
	MyControllersListView	m_pList = null;
	
 	ImageButton				m_pLockButton = null;
	ImageButton				m_pAddButton = null;
	ImageButton				m_pConfigButton = null;
	
	boolean					m_bEditMode = false;

	/**
	 * null means stopped. Both tasks and their posted Runnables read these fields to notice a
	 * stop.
	 */
	Timer					m_pLocalSearchTimer = null;
	Timer					m_pRemoteSearchTimer = null;

	/**
	 * Thread running this view's run(). ExecuteConnect refuses to start another while it is alive.
	 */
	Thread					m_pConnectThread = null;
	boolean					m_bInRemoteQuery = false;
	/**
	 * Cell being connected. It is kept while the password screen is shown so OnActivate can resume
	 * the login.
	 */
	MyControllerCell		m_pSelectedCell = null;

	/**
	 * Non-null only while the first-run welcome view is shown. Both search tasks skip their passes
	 * meanwhile.
	 */
	WelcomeView				m_pWelcomeView = null;

	/**
	 * Builds the children in order: logo, version label, systems label, list, add, lock and config
	 * buttons, then the welcome view and help link. The logo comes from a drawable for two
	 * application types and from the manifest's LOGIN_BACKGROUND meta-data for two others. Add and
	 * lock start disabled and transparent until edit mode reveals them.
	 */
	@SuppressLint("NewApi")
    public MainEntryView(Context ctx, MyControllersView pView) 
	{
		super(ctx, pView);

		m_pLogo = new ImageView(ctx);
		
		int iIconResourceID = 0;
		
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_G:
		case GConnectActivity.APPLICATION_TYPE_G_MDU:
			m_pLogo.setImageResource(R.drawable.elan);
			break;
			
		case GConnectActivity.APPLICATION_TYPE_VALIANT:			
		case GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT:
		
		    try
		    {
		        Activity pActivity = pView.GetActivity();
		        // If the application has no meta-data, metaData is null and getInt throws. The
		        // catch below prints it and the logo stays empty.
		        Bundle bundle = pActivity.getPackageManager().getApplicationInfo(pActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		        iIconResourceID = bundle.getInt("LOGIN_BACKGROUND");
		        
		        m_pLogo.setImageResource(iIconResourceID);
		    }
		    catch (Exception e)
		    { e.printStackTrace(); }
		    
			break;
		}
		
		addView(m_pLogo);
		
		pView.GetActivity();
		
		String  szVersion = RTSPLIB.CoreVersionString();

		Prefs	pPrefs = m_pControllersView.GetPrefs();
		
		m_pLabelVersion = AddLabel(ctx, szVersion);
		m_pLabelVersion.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		m_pLabelVersion.setGravity(Gravity.RIGHT);
		
		String szSystems = "Systems";
		// "Connect" for fewer than two definitions, otherwise "Systems". OnActivate reapplies the
		// same threshold.
		if (pPrefs.NControllerDef() < 2)
		{ szSystems = "Connect"; }

			
		m_pLabelSystems = AddLabel(ctx, szSystems);
		// Combines into opaque mid-grey, 0xFF808080.
		m_pLabelSystems.setTextColor(0xFF000000 | 0x00808080);
		m_pLabelSystems.setGravity(Gravity.LEFT);
		
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
		    m_pLabelVersion.setTextColor(NILES_COLOR);
		    m_pLabelSystems.setTextColor(0xFF000000 | 0x00FFFFFF);
		    m_pLabelSystems.setShadowLayer(6, 3, 3, 0xFF000000);
		    break;
		    
		default:
		    break;
		}

		m_pList = new MyControllersListView(ctx, pView, this);
		addView(m_pList);
			
		int iAddID = R.drawable.add_button;
		int iLockID = R.drawable.lock_button;
		int iGearID = R.drawable.gear_button;
		
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
		    iAddID = R.drawable.niles_add_button;
		    iLockID = R.drawable.niles_lock_button;
		    iGearID = R.drawable.niles_gear_button;
		    break;
			
		default:
			break;
		}
		
		m_pAddButton = new ImageButton(ctx);
		m_pAddButton.setImageResource(iAddID);
		m_pAddButton.setScaleType(ImageView.ScaleType.FIT_XY);
		m_pAddButton.setAdjustViewBounds(true);
		m_pAddButton.setPadding(0,0,0,0);
		m_pAddButton.setBackgroundResource(0);
		m_pAddButton.setEnabled(false);
		addView(m_pAddButton);
		m_pAddButton.setOnClickListener(this);
		
		m_pLockButton = new ImageButton(ctx);
		m_pLockButton.setImageResource(iLockID);
		m_pLockButton.setScaleType(ImageView.ScaleType.FIT_XY);
		m_pLockButton.setAdjustViewBounds(true);
		m_pLockButton.setPadding(0,0,0,0);
		m_pLockButton.setBackgroundResource(0);
		m_pLockButton.setEnabled(false);
		addView(m_pLockButton);
		m_pLockButton.setOnClickListener(this);

		m_pConfigButton = new ImageButton(ctx);
		m_pConfigButton.setImageResource(iGearID);
		m_pConfigButton.setScaleType(ImageView.ScaleType.FIT_XY);
		m_pConfigButton.setAdjustViewBounds(true);
		m_pConfigButton.setPadding(0,0,0,0);
		m_pConfigButton.setBackgroundResource(0);
		addView(m_pConfigButton);
		m_pConfigButton.setOnClickListener(this);
		
		int iAPI = Build.VERSION.SDK_INT;
		// View.setAlpha exists from Honeycomb on. Below that, these buttons stay drawn but
		// disabled.
		if (iAPI >= Build.VERSION_CODES.HONEYCOMB)
		{ m_pAddButton.setAlpha(0.0f); }
		
		if (iAPI >= Build.VERSION_CODES.HONEYCOMB)
		{ m_pLockButton.setAlpha(0.0f); }
		
		if (pPrefs.m_bFirstRun)
		{
			// Added after the list so it draws on top of it.
			m_pWelcomeView = new WelcomeView(ctx, m_pControllersView, this);
			addView(m_pWelcomeView);
		}
	
        switch (GConnectActivity.s_iApplicationType)
        {
        case GConnectActivity.APPLICATION_TYPE_VALIANT: 
            // Only the APPLICATION_TYPE_VALIANT build gets a help link. It starts transparent, and
            // SetEditMode shows or hides it.
            m_pHelpLink = AddLabel(ctx, ""); 
            m_pHelpLink.setClickable(true);
            m_pHelpLink.setOnClickListener(this); 
            m_pHelpLink.setGravity(Gravity.RIGHT);
            m_pHelpLink.setShadowLayer(6, 3, 3, 0xFF000000);
            m_pHelpLink.setText(Html.fromHtml("<u>Help</u>"));
            m_pHelpLink.setEnabled(true);
            m_pHelpLink.setAlpha(0.0f); 
            break;
        
        default:
            break;
        }
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// The measure specs are passed through unchanged to the list and welcome view. The labels
		// get ButtonSize as their height spec value. The logo is measured in onLayout instead.
		RectI rThis = new RectI(0,0,widthMeasureSpec,heightMeasureSpec);

		if (m_pWelcomeView != null)
		{ m_pWelcomeView.measure(rThis.m_iDX, rThis.m_iDY); }

		m_pLabelVersion.measure(rThis.m_iDX, m_pControllersView.ButtonSize());
		m_pLabelSystems.measure(rThis.m_iDX, m_pControllersView.ButtonSize());
		if (m_pHelpLink != null)
		{ m_pHelpLink.measure(rThis.m_iDX, m_pControllersView.ButtonSize()); }
		
		m_pList.measure(rThis.m_iDX, rThis.m_iDY);
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	@SuppressLint("NewApi")
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		RectI rThis = new RectI(l,t,r-l,b-t);

		boolean bLS = false;
	
		int iBtnSize = m_pControllersView.ButtonSize();
		int iInset = iBtnSize / 8;

		{
			// Takes a top strip of button size plus inset, then a square at its right, trimmed by
			// the inset on its right and top. With ButtonSize 80 and inset 10, config gets an
			// 80x80 square, add sits 90 px to its left, and lock 180 px.
			RectI rButton = rThis.BreakOffTop(iBtnSize + iInset);
			rButton = rButton.BreakOffRight(iBtnSize + iInset);
			rButton.BreakOffRight(iInset);
			rButton.BreakOffTop(iInset);
			MyControllersView.Layout(m_pConfigButton, rButton);
			rButton.m_iX -= (iBtnSize + iInset);
			MyControllersView.Layout(m_pAddButton, rButton);
			rButton.m_iX -= (iBtnSize + iInset);
			MyControllersView.Layout(m_pLockButton, rButton);
		}
			
        if (m_pHelpLink != null)
        {
            RectI rHelp = new RectI(rThis);
            rHelp = rHelp.BreakOffBottom(iBtnSize);
            rHelp.BreakOffRight(iInset);
            MyControllersView.Layout(m_pHelpLink, rHelp);
        }		
		
		// Outside edit mode, add is shifted right by one button size and lock by two, stacking
		// both under the config button. SetEditMode animates between the same values.
		int iOffset = 0;
		
		if (!m_bEditMode)
		{ iOffset = iBtnSize; }
	
		m_pAddButton.setTranslationX(iOffset);
		
		m_pLockButton.setTranslationX(iOffset * 2);

		RectI rLogo;
		// In landscape, the logo area takes 50% of the height when there are fewer than two
		// systems and no welcome view, else 25%, and grows by the version label height. On a 720
		// px tall view with one system that is 360 px. In portrait it takes 50% with fewer than
		// three systems and no welcome view, else 40%.
		if (rThis.m_iDX > rThis.m_iDY)
		{
			rLogo = rThis;
			bLS = true;
			
			int iNSystems = m_pControllersView.GetPrefs().NControllerDef();
			if (iNSystems < 2 && m_pWelcomeView == null)
			{ rLogo = rLogo.BreakOffTop(rLogo.m_iDY * 50 / 100); }
			else
			{ rLogo = rLogo.BreakOffTop(rLogo.m_iDY * 25 / 100); }
			
			rLogo.m_iDY += m_pLabelVersion.getMeasuredHeight();
		}
		else
		{
			int iNSystems = m_pControllersView.GetPrefs().NControllerDef();
			if (iNSystems < 3 && m_pWelcomeView == null)
			{ rLogo = rThis.BreakOffTop(rThis.m_iDY * 50 / 100); }
			else
			{ rLogo = rThis.BreakOffTop(rThis.m_iDY * 40 / 100); }
			
			bLS = false;
		}

		// 250 carries no MeasureSpec mode bits, so it is measured UNSPECIFIED, which gives the
		// image's own size for its aspect ratio. The logo gets 70% of the area width. For a 1000
		// px area and a 400x100 image that is 700x175. In landscape, the height is 70% of the
		// area, capped at ButtonSize, and the width follows the ratio.
		m_pLogo.measure(250,250);			
		int iDXLogo = rLogo.m_iDX * 70 / 100;
		int iDYLogo = iDXLogo * m_pLogo.getMeasuredHeight() / m_pLogo.getMeasuredWidth();
		if (bLS)
		{
			iDYLogo = rLogo.m_iDY * 70 / 100;
			iDYLogo = Math.min(iDYLogo, m_pControllersView.ButtonSize());
			iDXLogo = iDYLogo * m_pLogo.getMeasuredWidth() / m_pLogo.getMeasuredHeight();
		}
		
		RectI rSystems = rThis.BreakOffTop(m_pLabelSystems.getMeasuredHeight());
		
		MyControllersView.Layout(m_pLabelSystems, rSystems);

		// Shrinks the logo area around its centre to the logo size plus one button row. That
		// bottom row is then split off for the version label.
		rLogo.CenterDownToX(iDXLogo);
		rLogo.CenterDownToY(iDYLogo + iBtnSize);

		RectI rVersion = rLogo.BreakOffBottom(iBtnSize);
		
		MyControllersView.Layout(m_pLogo, rLogo);
		MyControllersView.Layout(m_pLabelVersion, rVersion);
	
		MyControllersView.Layout(m_pList, rThis);

		// While the welcome view is in its SHOW state, the list is pushed a full width off to the
		// right and the label and config button are hidden. DismissWelcomeView animates them back.
		if (m_pWelcomeView != null)
		{ 
			MyControllersView.Layout(m_pWelcomeView, rThis); 
			if (m_pWelcomeView.m_eState == WelcomeView.WELCOMEVIEW_STATE.WELCOMEVIEW_STATE_SHOW)
			{
				m_pList.setTranslationX(rThis.m_iDX);
				m_pLabelSystems.setAlpha(0.0f);
				m_pConfigButton.setAlpha(0.0f);
			}
		}
	}

	/**
	 * Refreshes the cells and restarts searching. A selected cell holding a user-entered password
	 * means the password screen just closed, so the login resumes on a new ConnectThread.
	 * Otherwise the selection is dropped.
	 */
	@Override
	public void OnActivate() 
	{
		Prefs pPrefs = m_pControllersView.GetPrefs();
		
		UpdateStatus();
		m_pList.Content().ResetState();
		StartSearchTimers();
		
		if (pPrefs.NControllerDef() > 1)
		{ m_pLabelSystems.setText("Systems"); }
		else
		{ m_pLabelSystems.setText("Connect"); }
		
		if (m_pSelectedCell != null && m_pSelectedCell.Def().GetUserPassword() != null)
		{
			m_pSelectedCell.Def().SetConnectionText("Connecting...");
			m_pConnectThread = new Thread(this, "ConnectThread");
			m_pConnectThread.start();
		}
		else
		{ m_pSelectedCell = null; }
    }

	@Override
	public void OnDeactivate() 
	{ StopSearchTimers(); }

	void UpdateStatus()
	{
	}

	/**
	 * Alloc a new cell from the content list
	 */
	public MyControllerCell AllocNewCell(Context ctx, Prefs pPrefs)
	{ return m_pList.AllocNewCell(ctx, this, pPrefs); }

	public void DeleteCell(MyControllerCell pCell, Prefs pPrefs)
	{ m_pList.DeleteCell(pCell, pPrefs); }

	/**
	 * start search timers
	 */
	void StartSearchTimers()
	{
		if (!m_pControllersView.HasPasswordScreen())
		{
			RTSPLIB.BeginNetworkDiscovery(GConnectActivity.s_iApplicationType, 0);

			if (m_pLocalSearchTimer == null)
			{
				m_pLocalSearchTimer = new Timer();
				m_pLocalSearchTimer.schedule(new QueryLocalAvailabilityTask(m_pControllersView.GetActivity()), 0, 500);
			}

			if (m_pRemoteSearchTimer == null)
			{
				m_pRemoteSearchTimer = new Timer();
				m_pRemoteSearchTimer.schedule(new QueryRemoteAvailabilityTask(m_pControllersView.GetActivity()), 0, 500);
			}
		}
	}
	/**
	 * Nulling the fields is what stops a pass that is already running, since cancel only prevents
	 * future runs.
	 */
	void StopSearchTimers()
	{
		if (m_pLocalSearchTimer != null)
		{ m_pLocalSearchTimer.cancel(); }

		m_pLocalSearchTimer = null;			
		if (m_pRemoteSearchTimer != null)
		{ m_pRemoteSearchTimer.cancel(); }

		m_pRemoteSearchTimer = null;
		
		RTSPLIB.CancelNetworkDiscovery();
	}

	/**
	 * The help link opens the browser. Config toggles edit mode. Add leaves edit mode and opens an
	 * add-new editor for a fresh cell, prefilled with a discovered name when exactly one unsaved
	 * system was found: discovered A, B and C with A and B saved gives C. Lock opens password
	 * configuration.
	 */
	@Override
	public void onClick(View v)
	{
        if (v != null)
        {
            if (v == m_pHelpLink)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/help"));
                m_pControllersView.GetActivity().startActivity(browserIntent);
            }
            else
            {
                if (v == m_pConfigButton)
                { SetEditMode(!m_bEditMode); }
    
                if (v == m_pAddButton)
                {
                    SetEditMode(false);
                    Context ctx = m_pControllersView.getContext();
                    Prefs pPrefs = m_pControllersView.GetPrefs();
                    MyControllerCell pCell = AllocNewCell(ctx, pPrefs);
                    // AllocNewCell may return null, and then no editor is opened.
                    if (pCell == null)
                    { return; }
    
                    String  szDefaultName = null;
                    int     iNCandidates = 0;
                    for (int i=0; i<RTSPLIB.NLocalDiscovery(); i++)
                    {
                        String szSysName = RTSPLIB.LocalDiscoverySystem(i);
                        boolean bHaveIt = false;
                        for (int iTest=0; iTest<pPrefs.NControllerDef(); iTest++)
                        {
                            String sTest = pPrefs.ControllerDefs(iTest).toString();
                            if (sTest.equals(szSysName))
                            { bHaveIt = true; }
                        }
                        if (!bHaveIt)
                        {
                            szDefaultName = szSysName;
                            iNCandidates++;
                        }
                    }
    
                    if (iNCandidates == 1 && szDefaultName != null)
                    { pCell.Def().SetName(szDefaultName); }
    
                    SystemDefView pConfig = new SystemDefView(m_pControllersView.getContext(), m_pControllersView, pCell, SystemDefView.SYSTEM_VIEW_CTX.SYSTEM_VIEW_CTX_ADDNEW, m_pList);
                    m_pControllersView.PushView(pConfig);
                }
    
                if (v == m_pLockButton)
                {
                    SetEditMode(false);
                    PasswordConfigView pConfig = new PasswordConfigView(m_pControllersView.getContext(), m_pControllersView, PasswordConfigView.PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CONFIG);
                    m_pControllersView.PushView(pConfig);
                }
            }
        }
	}
	
	/**
	 * animate the welcome view away
	 */
	@SuppressLint("NewApi")
    public AnimatorSet DismissWelcomeView()
	{
		ObjectAnimator[] pAnimators = new ObjectAnimator[4];
		int iDX = m_pList.getWidth();
		pAnimators[0] = ObjectAnimator.ofFloat(m_pConfigButton, "alpha", 1.0f);
		pAnimators[1] = ObjectAnimator.ofFloat(m_pLabelSystems, "alpha", 1.0f);
		pAnimators[2] = ObjectAnimator.ofFloat(m_pList, "translationX", 0.0f);
		pAnimators[3] = ObjectAnimator.ofFloat(m_pWelcomeView, "translationX", -iDX);

		AnimatorSet pSet = new AnimatorSet();
		pSet.playTogether(pAnimators); 
		pSet.setDuration(250);
		return pSet;
	}
	
	/**
	 * callback for dismissal of welcome view
	 * @param eResult - close disposition
	 */
	public void OnWelcomeViewDismissed(WelcomeView.WELCOMEVIEW_RESULT eResult)
	{
		String szAutoName = m_pWelcomeView.m_szSystemName;
    
		removeView(m_pWelcomeView);
		m_pWelcomeView = null;
    
		if (eResult == WelcomeView.WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_DEMO)
		{
			m_pControllersView.WritePrefs();
			StartSearchTimers();
		}
		else
		{
			MyControllerCell pCell = m_pList.Content().Cell(0);
			String szName = null;
			int     iNCandidates = 0;
			g_eStartupMode = MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_MANUAL;

			// AUTOCLOSE uses the name the welcome view found. Otherwise the same count of unsaved
			// discovered systems as in onClick decides the name.
			if (eResult == WelcomeView.WELCOMEVIEW_RESULT.WELCOMEVIEW_RESULT_AUTOCLOSE)
			{ 
				szName = szAutoName;
				iNCandidates = 1;
			}
			else
			{
				Prefs pPrefs = m_pControllersView.GetPrefs();
				for (int i=0; i<RTSPLIB.NLocalDiscovery(); i++)
				{
					String szSysName = RTSPLIB.LocalDiscoverySystem(i);
					boolean bHaveIt = false;
					for (int iTest=0; iTest<pPrefs.NControllerDef(); iTest++)
					{
						String sTest = pPrefs.ControllerDefs(iTest).toString();
						if (sTest.equals(szSysName))
						{ bHaveIt = true; }
					}
        
					if (!bHaveIt) 
					{
						szName = szSysName;
						iNCandidates++;
					}
				}
			}
			
			switch (GConnectActivity.s_iApplicationType)
			{
			default:
				// Any name count other than exactly one falls back to "New System", then the
				// editor is opened for the user to finish the definition.
				if (szName == null || iNCandidates != 1)
				{ szName = "New System"; } /* no usable name found, just call it 'New System' */
        
				pCell.Def().ResetPassword();
				pCell.Def().SetName(szName);
				pCell.UpdateData();
				m_pControllersView.WritePrefs();
				OnEditCell(pCell);
				break;
        
			case GConnectActivity.APPLICATION_TYPE_VALIANT:
				// Marks the definition as matching any system, so the local task adopts the first
				// discovered name. This branch restarts searching instead of opening the editor.
				pCell.Def().Flags(ControllerDef.FLAG_ANY_SYSTEM);
				pCell.Def().ResetPassword();
				pCell.Def().SetName(szName);
				pCell.UpdateData();
				m_pControllersView.WritePrefs();
				StartSearchTimers();
				break;
			}
		}
	}

	/**
	 * utility for editing a cell
	 * @param pCell
	 */
	public void OnEditCell(MyControllerCell pCell)
	{
		SetEditMode(false);
		SystemDefView pConfig = new SystemDefView(m_pControllersView.getContext(), m_pControllersView, pCell, SystemDefView.SYSTEM_VIEW_CTX.SYSTEM_VIEW_CTX_EDIT, m_pList);
		m_pControllersView.PushView(pConfig);
	}

	/**
	 * utility for clicking a cell, if possible, connect
	 * @param pCell
	 */
	public void OnClickCell(MyControllerCell pCell)
	{
		if (m_bEditMode)
		{ SetEditMode(false); }
		else
		{ 
			GViewerActivity.g_szHeader = null;
			GViewerActivity.g_iHeaderSize = 0;
			if (!ExecuteConnect(pCell))
			{ pCell.Deselect(); }
			else
			{
				if (m_pList.Content().NCells() > 1)
				{
					TextView pHeader = new TextView(m_pControllersView.GetActivity());
					pHeader.setText(pCell.Def().toString());
					pHeader.setTextSize(9.0f);
					pHeader.setGravity(Gravity.CENTER);

					pHeader.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST));
					GViewerActivity.g_iHeaderSize = pHeader.getMeasuredHeight();
					GViewerActivity.g_szHeader = pCell.Def().toString();
				}
			}
		}
	}

	/**
	 * set edit mode on all visible cells and animate the config button to an active state
	 * @param bEdit -- true if edit
	 */
	@SuppressLint("NewApi")
    protected void SetEditMode(boolean bEdit)
	{
		MyControllersContent pContent = m_pList.Content();
		for (int i=0; i<pContent.NCells(); i++)
		{ pContent.Cell(i).SetEditMode(bEdit); }

		ObjectAnimator[] pAnimators = new ObjectAnimator[4];
		
		int iDefaultID = R.drawable.gear_button;
		int iActiveID = R.drawable.gear_button_active;
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			iDefaultID = R.drawable.niles_gear_button;
			iActiveID = R.drawable.niles_gear_button_active;
			break;
		}

		if (bEdit)
		{
			int iAlpha = 1;
			boolean bEnabled = true;
			
			if (GConnectActivity.s_iApplicationType == GConnectActivity.APPLICATION_TYPE_VALIANT)
			{
				ControllerDef pDef = m_pControllersView.GetPrefs().ControllerDefs(0);
				if ((pDef.Flags() & ControllerDef.FLAG_ANY_SYSTEM) != 0)
				{
					iAlpha = 0;
					bEnabled = false;
				}
			}
			
			pAnimators[0] = ObjectAnimator.ofFloat(m_pAddButton, "alpha", iAlpha);
			pAnimators[1] = ObjectAnimator.ofFloat(m_pLockButton, "alpha", iAlpha);
			pAnimators[2] = ObjectAnimator.ofFloat(m_pAddButton, "translationX", 0.0f);
			pAnimators[3] = ObjectAnimator.ofFloat(m_pLockButton, "translationX", 0.0f);
			
			m_pAddButton.setEnabled(bEnabled);
			m_pLockButton.setEnabled(bEnabled);
			m_pConfigButton.setImageResource(iActiveID);
		
			if (m_pHelpLink != null)
			{ 
			    m_pHelpLink.setAlpha(1.0f); 
			    m_pHelpLink.setEnabled(true);
            }
		}
		else
		{
			pAnimators[0] = ObjectAnimator.ofFloat(m_pAddButton, "alpha", 0.0f);
			pAnimators[1] = ObjectAnimator.ofFloat(m_pLockButton, "alpha", 0.0f);
			pAnimators[2] = ObjectAnimator.ofFloat(m_pAddButton, "translationX", m_pControllersView.ButtonSize());
			pAnimators[3] = ObjectAnimator.ofFloat(m_pLockButton, "translationX", m_pControllersView.ButtonSize() * 2);

			m_pAddButton.setEnabled(false);
			m_pLockButton.setEnabled(false);
			m_pConfigButton.setImageResource(iDefaultID);

			if (m_pHelpLink != null)
			{ 
			    m_pHelpLink.setAlpha(0.0f);
			    m_pHelpLink.setEnabled(false);
		    }
	    }

		AnimatorSet pSet = new AnimatorSet();
		pSet.playTogether(pAnimators);
		pSet.setDuration(250);
		pSet.start();
		m_bEditMode = bEdit;
	}

	/**
	 * execute a connect by creating a thread 
	 * @param pCell
	 * @return true if a connect or a password prompt was started
	 */
	protected boolean ExecuteConnect(MyControllerCell pCell)
	{
		boolean bResult = false;
		
		if (!RTSPLIB.IsConnected() && (m_pConnectThread == null || !m_pConnectThread.isAlive()))
		{
			if (m_pRemoteSearchTimer != null)
			{ m_pRemoteSearchTimer.cancel(); }
			m_pRemoteSearchTimer = null;
			
			if (m_pLocalSearchTimer != null)
			{ m_pLocalSearchTimer.cancel(); }
			m_pLocalSearchTimer = null;

			m_pSelectedCell = pCell;
			
			ControllerDef pDef = pCell.Def();
			if (!pDef.IsLocal() && !pDef.HavePassword())
			{
				PasswordEntryView pView = new PasswordEntryView(m_pControllersView.getContext(), m_pControllersView, pCell);
				m_pControllersView.PushView(pView);
				bResult = true;
			}
			else
			{ 
				pCell.Def().SetConnectionText("Connecting...");
				m_pConnectThread = new Thread(this, "ConnectThread");
				m_pConnectThread.start();
				m_pControllersView.GetActivity().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{ pCell.UpdateStatus(); } 
				});
				
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Runs on ConnectThread. With no selected cell it only restarts searching. A negative local
	 * index means a remote login, using the stored password, else the user-entered one, else an
	 * empty string. Otherwise it logs in to the discovered system by index.
	 */
	@Override
	public void run()
	{
		if (m_pSelectedCell == null)
		{ StartSearchTimers(); }
		else
		{
			CMyConnectionListener pListener = new CMyConnectionListener();
			boolean bSuccess;
			Activity pActivity = m_pControllersView.GetActivity();
			final ControllerDef pDef = m_pSelectedCell.Def();
			if (pDef.LocalIndex() < 0)
			{	
				String systemName = pDef.toString();
				String password = pDef.Password();
				if (!pDef.HavePassword())
				{ password = pDef.GetUserPassword(); }
				if (password == null)
				{ password = ""; }
				
				// Remote login by system name and password.
				bSuccess = HLCommunicationServer.instance().ExecuteRemoteLogin(pActivity.getApplicationContext(), systemName, password, pActivity, pListener);
			}
			else
			{ bSuccess = HLCommunicationServer.instance().ExecuteLoginDiscoverySystem(pActivity.getApplicationContext(), pDef.LocalIndex(), pActivity, pListener); }
			
			g_eStartupMode = MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_AUTO;
			if (bSuccess)
			{ 
			    if (m_pSelectedCell != null)
			    { m_pSelectedCell.Def().SetUserPassword(null); }
			    
			    // Searching stops before the viewer opens. GViewerActivity is started from the UI
			    // thread.
			    StopSearchTimers();
	            RTSPLIB.CancelNetworkDiscovery();
                m_pControllersView.GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    { 
                        pDef.SetConnectionText("");

                        Activity pActivity = m_pControllersView.GetActivity();
						Intent mainActivity = new Intent(pActivity, GViewerActivity.class);
                        pActivity.startActivityForResult(mainActivity, 0);			
                    }
			    });
			}
			else
			{
			    // After a failure, the connection is closed and the entered password dropped, so
			    // the next attempt asks again. An error count of 8 blocks auto-connect for eight
			    // local passes while the failure text stays visible.
			    RTSPLIB.CloseConnection();
			    pDef.SetUserPassword(null);
			    pDef.ErrorCounter(8);
			    StartSearchTimers();
			}
		}
	}
}
