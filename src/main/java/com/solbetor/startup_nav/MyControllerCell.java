/*
 * One row in the controller list, built for a single ControllerDef. A transparent button covering
 * the row takes taps, a label and a status line show the def's name and State(), and an edit
 * button sits off to the right, invisible, until SetEditMode slides it in and fades the status
 * out. UpdateStatus is the one place that maps the def's error, connecting and online state onto
 * text and colors, and the other refresh methods end by calling it. Sizes come from the
 * controllers view owned by the MainEntryView passed in, and colors from the global application
 * type.
 */
package com.solbetor.startup_nav;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.GConnectActivity;
import com.solbetor.geometry.RectI;

@SuppressLint("NewApi")
public class MyControllerCell extends ViewGroup implements View.OnClickListener
{
	TextView    m_pLabel;
	TextView    m_pStatus;
	boolean 	m_bFlag;
	boolean     m_bHaveTouch;
	ControllerDef 	m_pDef;
	MainEntryView   m_pMain;
	ImageButton 	m_pEditButton;
	boolean         m_bEditMode;
	public Button   m_pThisButton;

	@SuppressLint("NewApi")
	public MyControllerCell (Context ctx, ControllerDef pDef, MainEntryView pMain) 
	{
		super (ctx);

		m_pMain = pMain;

		m_pLabel = null;
		m_pStatus = null;
		m_bFlag = false;
		m_bHaveTouch = false;
		m_pDef = null;
		m_pEditButton = null;
		m_bEditMode = false;

		// Added first with zero alpha, so it is drawn under the text yet still receives touches
		// over the whole row.
		m_pThisButton = new Button (ctx);
		m_pThisButton.setAlpha (0.0f);
		addView (m_pThisButton);

		m_pDef = pDef;
		m_pLabel = new TextView (ctx);
		m_pLabel.setSingleLine();
		if (pDef.AnySystem()) {
			// For AnySystem defs the UpdateStatus call at the end of the constructor replaces this
			// with LocalName(), and the status text set below is likewise replaced by State().
			m_pLabel.setText ("Local System");
		} else {
			m_pLabel.setText (pDef.toString());
		}
		m_pLabel.setTextAppearance(ctx, android.R.style.TextAppearance_DeviceDefault_Large);
		m_pLabel.setTextColor (0xffffffff);
		m_pLabel.setGravity (Gravity.CENTER_VERTICAL);
		addView (m_pLabel);

		m_pStatus = new TextView (ctx);
		m_pStatus.setSingleLine ();
		m_pStatus.setText (pDef.toString());
		m_pStatus.setTextAppearance(ctx, android.R.style.TextAppearance_DeviceDefault_Small);
		m_pStatus.setTextColor (0xffffffff);
		m_pStatus.setGravity (Gravity.RIGHT); 
		addView (m_pStatus);

		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			m_pLabel.setShadowLayer (6, 3, 3, 0xff000000);
			m_pStatus.setShadowLayer (6, 3, 3, 0xff000000);
			break;
		default:
			break;
		}
		
		int iEditID = R.drawable.edit_button;
		switch( GConnectActivity.s_iApplicationType )
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			iEditID = R.drawable.niles_edit_button;
			break;
		default:
			break;
		}

		m_pEditButton = new ImageButton (ctx);
		m_pEditButton.setImageResource (iEditID);
		m_pEditButton.setScaleType (ImageView.ScaleType.FIT_XY); 
		m_pEditButton.setAdjustViewBounds (true);
		m_pEditButton.setPadding(0, 0, 0, 0);
		// Resource 0 removes the default button background so only the image shows.
		m_pEditButton.setBackgroundResource (0);
		addView (m_pEditButton);

		m_pEditButton.setOnClickListener (this);
		m_pEditButton.setAlpha (0.0f);

		UpdateStatus ();
		setClickable (true);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Children are measured with the row's own specs so their measured heights are ready when
		// onLayout places the status line and label.
		m_pLabel.measure(widthMeasureSpec, heightMeasureSpec);
		m_pStatus.measure(widthMeasureSpec, heightMeasureSpec);
		m_pEditButton.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) 
	{
		RectI rThis = new RectI (0, 0, r - l, b - t);
		MyControllersView.Layout (m_pThisButton, rThis); 
		int iButtonSize = m_pMain.m_pControllersView.ButtonSize ();
		RectI rButton = new RectI (rThis);
		rButton = rButton.BreakOffRight (iButtonSize);
		// Inset by 4 on every side: a button size of 48 leaves a 40-pixel-wide edit button, and
		// its height shrinks by 8.
		int iInset = 4;
		rButton.m_iX += iInset;
		rButton.m_iY += iInset;
		rButton.m_iDX -= 2*iInset;
		rButton.m_iDY -= 2*iInset;
		MyControllersView.Layout (m_pEditButton, rButton);
		
		rThis.BreakOffLeft (rThis.m_iDY/2);
		rThis.BreakOffRight (rThis.m_iDY/2);
		RectI rStatus = new RectI (rThis);
		rStatus = rStatus.BreakOffBottom (m_pStatus.getMeasuredHeight ());
		MyControllersView.Layout (m_pStatus, rStatus);
		rThis.CenterDownToY (m_pLabel.getMeasuredHeight());
		MyControllersView.Layout (m_pLabel, rThis); 
		// Same offset as SetEditMode, e.g. size 48 gives 48 + 6 = 54, enough to push the button
		// fully past its own width.
		int iOffset = iButtonSize + iButtonSize/8;
		
		// Re-applied on every layout so a new layout pass restores the non-edit look; in edit mode
		// the animated values are left alone.
		if (m_bEditMode) {
			m_pStatus.setAlpha (0.0f);
		} else { 
			m_pStatus.setAlpha (1.0f);
			m_pEditButton.setTranslationX (iOffset);
		} 		
	}
	
	public void SetEditMode (boolean bEditMode) 
	{
		// Only a real change animates; the three property animations run together for 250 ms, and
		// the row button is disabled while editing so the row itself stops taking taps.
		if (bEditMode != m_bEditMode) 
		{
			ObjectAnimator anims [] = new ObjectAnimator [3];
			int iButtonSize = m_pMain.m_pControllersView.ButtonSize ();
			int iOffset = iButtonSize + iButtonSize/8;
			if (bEditMode) 
			{
				anims [0] = ObjectAnimator.ofFloat (m_pEditButton, "alpha", 1.0f);
				anims [1] = ObjectAnimator.ofFloat (m_pEditButton, "translationX", 0);
				anims [2] = ObjectAnimator.ofFloat (m_pStatus, "alpha", 0.0f);
				m_pThisButton.setEnabled (false);
			} else {
				anims [0] = ObjectAnimator.ofFloat (m_pEditButton, "alpha", 0.0f);
				anims [1] = ObjectAnimator.ofFloat (m_pEditButton, "translationX", iOffset);
				anims [2] = ObjectAnimator.ofFloat (m_pStatus, "alpha", 1.0f);
				m_pThisButton.setEnabled (true);
			}
			AnimatorSet s = new AnimatorSet ();
			s.playTogether (anims);
			s.setDuration (250);
			s.start ();
			m_bEditMode = bEditMode;
		}
	} 
	
	/**
	 * Marks the controller as neither local nor remote, then refreshes the text and colors.
	 */
	public void ResetState() {
		m_pDef.SetLocal(-1);
		m_pDef.SetRemote(0);
		UpdateStatus ();
	}
	
	public ControllerDef Def () { return m_pDef; }
	void SetFlag( boolean bSet ){ m_bFlag = bSet; }
	boolean GetFlag( ){ return m_bFlag; }
	String GetSystemName(){ 
		return m_pLabel.getText().toString(); 
	}

	void Deselect()
	{
		setBackgroundColor( 0 );
		m_bHaveTouch = false;
	}
	
	public void UpdateData ()
	{
		if( m_pDef.AnySystem () )
		m_pLabel.setText( m_pDef.LocalName() );
		else
		m_pLabel.setText( m_pDef.toString() );
		// Also clears errors and status so a changed def starts from a searching state;
		// UpdateStatus must come last to show it.
		m_pDef.ErrorCounter( 0 );
		m_pDef.SetRemote( 0 );
		m_pDef.SetLocal( -1 );
		UpdateStatus ();
	}

	public void UpdateStatus ()
	{
		m_pStatus.setText (m_pDef.State ()); 
		if( m_pDef.AnySystem () )
		m_pLabel.setText( m_pDef.LocalName() );
		// Errors win over everything else: with an error counter of 2 and connection text set, the
		// row still gets the error background and text color.
		if( m_pDef.IsErrorState() )
		{
			setBackgroundColor (ErrorColor()); 
			m_pStatus.setTextColor( ErrorTextColor() );
		}
		else
		{
			if( m_pDef.IsConnecting () ) { 
				setBackgroundColor (ConnectingColor());
			} else { 
				setBackgroundColor (0x00000000);
			}
			if( m_pDef.IsOnline () ) {
				if( m_pDef.IsConnecting () ) { 
					m_pStatus.setTextColor (OnLineTextColor2());
				} else { 
					m_pStatus.setTextColor (OnLineTextColor1());
				}
			} else {  
				m_pStatus.setTextColor (OffLineTextColor());
			} 
		}
	}

	@Override
	public void onClick(View v) {
		if( v == m_pEditButton )
		m_pMain.OnEditCell( this );
	}
	
	
	/**
	 * Each color method switches on the global application type; the listed types share one color
	 * and every other type gets the default.
	 */
	protected int ErrorColor()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		case GConnectActivity.APPLICATION_TYPE_G:
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
		case GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT:
		case GConnectActivity.APPLICATION_TYPE_G_MDU: iColor = 0x80800000; break;
		default: iColor = 0xffff0000; break;
		}
		return iColor;
	}
	
	protected int ErrorTextColor()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		// With only a default branch, every application type gets the same color here, as in
		// OnLineTextColor2.
		default: iColor = 0xffff9090; break;
		} 
		return iColor;
	}
	
	
	protected int ConnectingColor()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		case GConnectActivity.APPLICATION_TYPE_G:
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
		case GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT:
		case GConnectActivity.APPLICATION_TYPE_G_MDU: iColor = 0xd0000060; break;
		default: iColor = 0xd0006000; break;
		}
		return iColor;
	}

	protected int OnLineTextColor1()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT: iColor = 0xfff0f0ff; break;
		default: iColor = 0xff8080ff; break;
		}
		return iColor;
	}
	
	protected int OnLineTextColor2()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		default: iColor = 0xff8080ff; break;
		}
		return iColor;
	}
	
	protected int OffLineTextColor()
	{
		int iColor;
		switch( GConnectActivity.s_iApplicationType )
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT: iColor = 0xffffffff; break;
		default: iColor = 0xff909090; break;
		}
		return iColor;
	}
}
