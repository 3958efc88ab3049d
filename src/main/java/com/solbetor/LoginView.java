/*
 * A black login screen that manually places four children: an icon taken from the app's manifest
 * metadata, a status line, the core version string and an indeterminate progress spinner. The
 * constructor reads the saved Prefs, decides whether the display is small format, and builds the
 * children. onLayout then positions them by format and orientation. The status setters mark the
 * view as needing layout and request it, so onLayout re-runs its placement even when the size has
 * not changed. SetBusy fades the spinner in or out, and the Save methods update and write the
 * shared Prefs.
 */
package com.solbetor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;

public class LoginView extends ViewGroup {
	ImageView					m_pGIcon = null;
	TextView					m_pStatus = null;
	TextView					m_pVersion = null;
	ProgressBar					m_pProgress = null;

	boolean						m_bInAnimation = false;
	int							m_iDX = 0;
	int 						m_iDY = 0;
	boolean						m_bSmallFormat = false;
	boolean						m_bNeedLayout = false;

	GConnectActivity			m_pActivity = null;
	Prefs						m_pPrefs = null;

	public LoginView(Context ctx,
		GConnectActivity pActivity) {
		super(ctx);

		// load local preferences from the default file
		m_pPrefs = new Prefs();
		m_pPrefs.Read(ctx);

		int iIconResourceID = 0;

		try {
			ApplicationInfo ai = pActivity.getPackageManager().getApplicationInfo(pActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// getInt returns 0 when the key is absent, and a null metadata bundle throws into the
			// catch below, so in either case the icon resource id stays 0.
			iIconResourceID =				bundle.getInt(		"LOGIN_BACKGROUND");
		} catch (Exception pkgException) {
			pkgException.printStackTrace();
		}

		m_pActivity = pActivity;

		// detect tablet vs. phone; ideally would like to get the actual
		// physical display dimensions; apparently these are complicated...
		WindowManager winMan = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics	displayMetrics = new DisplayMetrics();
		winMan.getDefaultDisplay().getMetrics(displayMetrics);
		int iDXPix =	displayMetrics.widthPixels;
		int iDYPix =	displayMetrics.heightPixels;
		int iXDPI =		(int)displayMetrics.xdpi;

		// The longer side is used as the width so the tablet test gives the same answer in either
		// orientation.
		if(iDXPix < iDYPix)
			iDXPix = iDYPix;		// maintain DX

		if(iXDPI <= 0) {
			// if the DPI is not recognized then assume its not a tablet (it may be...)
			m_bSmallFormat = true;
		} else {
			// For example, 1920 px at 320 dpi is 6 inches, under 8.5, so it is small format.
			float fInchesWidth = ((float)iDXPix) / ((float)iXDPI);
			if(fInchesWidth < 8.5f) {
				m_bSmallFormat = true;
			}
		}

		m_pGIcon =		new ImageView(	ctx);
		m_pStatus =		new TextView(	ctx);
		m_pVersion =	new TextView(	ctx);
		m_pProgress =	new ProgressBar(ctx);

		m_pGIcon.setImageResource(iIconResourceID);
		m_pStatus.setGravity(Gravity.CENTER);
		m_pStatus.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);

		m_pVersion.setGravity(Gravity.CENTER);
		m_pVersion.setTextAppearance(ctx, android.R.style.TextAppearance_Small);

		String szVersion = RTSPLIB.CoreVersionString();
		m_pVersion.setText(szVersion);
		m_pStatus.setText("   ");

		m_pProgress.setIndeterminate(true);

		addView(m_pGIcon);
		addView(m_pStatus);
		addView(m_pVersion);
		addView(m_pProgress);
		setBackgroundColor(Color.BLACK);

		m_pProgress.setVisibility(View.INVISIBLE);
	}


	@Override
	protected void onLayout(boolean changed, int iX, int iY, int iDX, int iDY) {
		// Placement runs only after a size change or after a status update set m_bNeedLayout; the
		// flag is cleared at once so the next pass skips unless something changes again.
		if(iDX != m_iDX ||
			iDY != m_iDY ||
			m_bNeedLayout) {
			m_bNeedLayout = false;
			m_iDX = iDX;
			m_iDY = iDY;

			int iDXLabel = 0;
			int iDYCred = 0;
			int iDYControls = 0;
			int iDXCred = iDXLabel * 5;
			int iDXSpacing = iDXLabel * 7;

			// The measured sizes of the spinner and version label feed every placement below.
			m_pProgress.measure(500, 500);
			int iDXProg = m_pProgress.getMeasuredWidth();
			int iDYProg = m_pProgress.getMeasuredHeight();

			m_pVersion.measure(500, 500);
			int iDXVers = m_pVersion.getMeasuredWidth();
			int iDYVers = m_pVersion.getMeasuredHeight();

			// make sure cred box fits on screen
			iDXCred = Math.min(iDXCred, iDX - 20);

			int iYCred;
			int iYControls;
			int iDYBackground;
			int iOffsetControls;
			iYCred = 0;
			iYControls = iYCred + iDYCred;
			iDYBackground = iDYControls;
			iOffsetControls = iDYCred + iDYControls;

			// Compact mode applies to a small-format screen in landscape or to any screen shorter
			// than 300 px.
			if((m_bSmallFormat && m_iDX > m_iDY)	|| m_iDY < 300)
			{
				iYControls = iYCred + iOffsetControls / 2;
				iYCred = iYControls;
			}

			if(m_bSmallFormat) {
				if(iDX > iDY) {
					// horizontal format
					int iIconSize = iDX / 4;
					int iIconCenterX = (iDXCred + iDX) / 2;
					int iIconCenterY = (iDY) / 2 - iDYBackground;
					SetPositionCenter(m_pGIcon, iIconCenterX, iIconCenterY, iIconSize, iIconSize);

					RectI rVers = new RectI(
						iIconCenterX - iDXVers / 2, iIconCenterY + iIconSize / 2,
						iDXVers, iDYVers);
					SetPosition(m_pVersion, rVers);

					iYControls = iDY * 60 / 100;
				} else {
					// vertical format
					int iIconSize = iDX * 40 / 100;
					int iIconCenterX = iDX / 2;
					int iIconCenterY = iDY * 75 / 100 - iDYBackground;
					// This keeps room under the icon for the spinner and two version-label
					// heights. For example, with iDY 1000, iDX 600, icon 240, spinner 48, label 30
					// and no background: 750 versus 1000-48-60-120 = 772, so the centre stays at
					// 750.
					iIconCenterY = Math.min(iIconCenterY, iDY - iDYProg - iDYVers * 2 - iIconSize / 2 - iDYBackground);

					SetPositionCenter(m_pGIcon, iIconCenterX, iIconCenterY, iIconSize, iIconSize);
					RectI rVers = new RectI(
						iIconCenterX - iDXVers / 2, iIconCenterY + iIconSize / 2,
						iDXVers, iDYVers);
					SetPosition(m_pVersion, rVers);

					iYControls = iDY * 35 / 100 - iDYBackground;
					// The controls must also end above the icon's top edge.
					iYControls = Math.min(iYControls, iIconCenterY - (iIconSize + iDYCred) / 2 - iDYBackground);
				}
			} else {
				if(iDX > iDY) {
					// landscape format
					int iIconSize = iDY / 3;
					int iIconCenterX = iDX / 2;
					int iIconCenterY = iDY - iDYProg * 2 - iIconSize / 2;
					SetPositionCenter(m_pGIcon, iIconCenterX, iIconCenterY, iIconSize, iIconSize);

					RectI rVers = new RectI(
						iDYVers, iDY - iDYVers, iDXVers, iDYVers);
					SetPosition(m_pVersion, rVers);

					iYControls = iYCred = iDY * 35 / 100;
				} else {
					// portrait format
					int iIconSize = iDX / 3;
					int iIconCenterX = iDX / 2;
					int iIconCenterY = iDY * 30 / 100;
					SetPositionCenter(m_pGIcon, iIconCenterX, iIconCenterY, iIconSize, iIconSize);

					RectI rVers = new RectI(
						iIconCenterX - iDXVers / 2, iIconCenterY + iIconSize / 2,
						iDXVers, iDYVers);
					SetPosition(m_pVersion, rVers);

					iYControls = iDY * 2 / 3;
				}
			}

			m_pStatus.measure(iDX, iDY);
			// The status row is at least as tall as the spinner and is anchored to the bottom edge
			// across the full width.
			int iDYStatus = Math.max(iDYProg, m_pStatus.getMeasuredHeight());
			RectI rStatus = new RectI(
				0, iDY - iDYStatus, 
				iDX, iDYStatus);

			if(m_bSmallFormat &&
				iDX > iDY) {
				rStatus.BreakOffLeft(iDXCred);
			}

			RectI rProgress;
			if(m_bSmallFormat) {
				// On small format the spinner sits in the bottom-left corner of the status row.
				rProgress = new RectI(rStatus.m_iX, rStatus.m_iY + rStatus.m_iDY - iDYProg, iDXProg, iDYProg);
				} else {
				rProgress = new RectI(rStatus);
				// On larger screens the spinner is raised by its own height plus 5 px, so it sits
				// just above the status row.
				rProgress.m_iY -= (5 + iDYProg);
				rProgress.CenterDownToX(iDXProg);
			}

			SetPosition(m_pProgress, rProgress);
			SetPosition(m_pStatus, rStatus);

			m_pStatus.setHeight(iDYStatus);
			m_pStatus.setWidth(rStatus.m_iDX);
		}
	}


	/**
	 * Lays out a view of the given size around a centre point; for example, centre 300 with size
	 * 240 spans 180 to 420.
	 */
	protected void SetPositionCenter(View pView, int iXC, int iYC, int iDX, int iDY) {
		pView.layout(
			iXC - iDX / 2, iYC - iDY / 2,
			iXC - iDX / 2 + iDX, iYC - iDY / 2 + iDY);
	}


	protected void SetPosition(View pView, RectI rect) {
		pView.layout(
			rect.m_iX, rect.m_iY,
			rect.m_iX + rect.m_iDX, rect.m_iY + rect.m_iDY);
	}


	/**
	 * Records a last connection state of 1 and persists it.
	 */
	public void SaveNoneConnectionState(Context ctx) {
		// can't be connected if local or web controller
		m_pPrefs.m_iLastConnectionState = 1;

		m_pPrefs.Write(ctx);
	}


	public void SaveLocalConnectionState(Context ctx, String sSystemName) {
		m_pPrefs.m_iConnectionMode = Prefs.MODE_LOCAL;
		m_pPrefs.m_iLastConnectionState = Prefs.MODE_LOCAL;

		// On IsTPx builds, the discovered system name renames the first saved controller, or a new
		// controller entry is added if none exist.
		if(GConnectActivity.IsTPx()) {
			// update to reflect discovered system name
			if(m_pPrefs.NControllerDef() > 0)
				m_pPrefs.ControllerDefs(0).SetName(sSystemName); else
				m_pPrefs.AddController(sSystemName, "", false, false, false);
		}

		m_pPrefs.Write(ctx);
	}


	public void SetBusy(boolean bBusy) {
		// Busy fades the spinner from alpha 0 to 1; idle fades it from 1 to 0.
		float	fA1 = bBusy ? 0.0f : 1.0f;
		float	fA2 = 1.0f - fA1;

		// If the spinner is already in the target visibility the method returns, so repeated calls
		// do not restart the fade.
		if(bBusy)
		{
			if(m_pProgress.getVisibility() == View.VISIBLE)
				return;
			} else {
			if(m_pProgress.getVisibility() == View.INVISIBLE)
				return;
		}

		AlphaAnimation alpha = new AlphaAnimation(fA1, fA2);
		alpha.setDuration(250);
		m_pProgress.setAnimation(alpha);

		alpha.start();

		if(bBusy)
			m_pProgress.setVisibility(View.VISIBLE);
			else
			m_pProgress.setVisibility(View.INVISIBLE);
	}


	public void UpdateStatus(int iMsgID) {
		// -1 means there is no message to show; setting m_bNeedLayout forces onLayout to place the
		// new text even though the view size is unchanged.
		if(iMsgID != -1) {
			// setting the text can throw; such failures are ignored
			try{
				m_bNeedLayout = true;
				m_pStatus.setText(iMsgID);
				requestLayout();
			} catch (Exception e) {
			}
		}
	}

	public void UpdateStatus(String sText) {
		m_bNeedLayout = true;
		m_pStatus.setText(sText);
		requestLayout();
	}

	/**
	 * Clears the text and, like the status setters, forces the next layout pass to reposition the
	 * status row.
	 */
	public void ResetStatus() {
		m_bNeedLayout = true;
		m_pStatus.setText("");
		requestLayout();
	}
}				// LoginView
