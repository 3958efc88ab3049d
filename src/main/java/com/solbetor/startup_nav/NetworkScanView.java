/*
 * Shows a list of controllers found by local network discovery and refreshes it every half second
 * until the view is dismissed. The constructor starts discovery and a Timer. On each tick the
 * timer task starts discovery again. On the first tick, or whenever discovery reports a change, it
 * posts an update to the UI thread that rebuilds the list against the saved controller
 * definitions. OnDismiss stops both discovery and the timer.
 */
package com.solbetor.startup_nav;

import android.app.Activity;
import android.content.Context;

import com.solbetor.GConnectActivity;
import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkScanView extends StartupView {
	protected Timer							m_pRefreshTimer;
	/**
	 * Forces the first timer tick to fill the list even if discovery reports no change yet.
	 */
	protected boolean						m_bInit;
	NetworkScanListView	m_pList;
	SystemDefView m_pDefView;
	
	public NetworkScanView(Context context, MyControllersView pView, SystemDefView pDefView) {
		super(context, pView);
		m_pDefView = pDefView;
		RTSPLIB.BeginNetworkDiscovery(GConnectActivity.s_iApplicationType, 0);
		m_pList = new NetworkScanListView(context);
		addView(m_pList);
		m_bInit = true;
		m_pRefreshTimer = new Timer();
		// Runs at once (delay 0), then every 500 ms on the Timer's own thread, not the UI thread.
		m_pRefreshTimer.schedule(new RefreshTask(), 0, 500);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		m_pList.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Width is r - l, since Android's right edge is exclusive: l=0, r=100 gives 100.
		RectI rThis = new RectI(0, 0, r - l, b - t);
		m_pList.layout(0, 0, rThis.m_iDX, rThis.m_iDY);
	}

	@Override
	public ToolBarContent CreateToolBarView(Context context) {
		return new ToolBarContent(context, m_pControllersView, "< Back", null, "Search Local Network");
	}

	@Override
	public void OnDismiss() {
		RTSPLIB.CancelNetworkDiscovery();
		if (m_pRefreshTimer != null) {
			m_pRefreshTimer.cancel();
		}
		// Nulled so a second OnDismiss skips the cancel call.
		m_pRefreshTimer = null;
	}
	
	class RefreshTask extends TimerTask {
		public RefreshTask() {
			
		}
		
		@Override
		public void run() {
			RTSPLIB.BeginNetworkDiscovery(GConnectActivity.s_iApplicationType, 0);

			if (RTSPLIB
					.CheckLocalDiscovery()
					|| NetworkScanView.this.m_bInit) {
				NetworkScanView.this.m_bInit = false;
				Activity pActivity = NetworkScanView.this.m_pControllersView.GetActivity();
				final Context ctx = pActivity.getApplicationContext();

				// List and layout changes are posted here because views may only be touched on the
				// UI thread.
				pActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Flags every entry first, so any system not re-ensured in this pass is
						// dropped by RemoveFlaggedSystems below.
						NetworkScanView.this.m_pList.Content().FlagAllSystems();
						int nControllers = RTSPLIB.NLocalDiscovery();
						for (int i = 0; i < nControllers; i++) {
							String szName = RTSPLIB
									.LocalDiscoverySystem(i);
							// Check if this system is in the known list;
							boolean bKnownSystem = false;
							Prefs pPrefs = NetworkScanView.this.m_pControllersView.GetPrefs();
							// Stops at the first saved definition whose string equals the
							// discovered name.
							for (int iExisting = 0; ((iExisting < pPrefs
									.NControllerDef()) && (!bKnownSystem)); iExisting++) {
								ControllerDef pDef = pPrefs
										.ControllerDefs(iExisting);
								String s = pDef.toString();
								if (s.equals(szName)) {
									bKnownSystem = true;
								}
							}

							// Marks the entry as known when the name matched a saved controller.
							NetworkScanView.this.m_pList.Content().EnsureSystem(ctx, szName, m_pDefView, bKnownSystem);
						}
						System.out.println("Updated List");
						NetworkScanView.this.m_pList.Content().RemoveFlaggedSystems();
						NetworkScanView.this.m_pList.invalidate();
						
						NetworkScanView.this.requestLayout();
						NetworkScanView.this.m_pList.requestLayout();
						NetworkScanView.this.forceLayout();
					}
				});
			}
		}

	};
}
