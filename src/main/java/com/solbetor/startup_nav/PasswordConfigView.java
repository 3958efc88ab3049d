/*
 * A four-digit passcode keypad that either checks an entered code against the stored app passcode
 * or, in config context, lets the user turn the passcode on, set it in two matching rounds, or
 * turn it off. The constructor builds the controls and calls SetState, which sets the prompt text
 * and which keys are enabled. Each key press goes from onClick to OnDigit. OnDigit appends to
 * m_szDigitsEntry and, on the fourth digit, posts a 250 ms delayed step on the main looper to
 * compare the code or move to the next state. OnOK writes the result back to Prefs and persists
 * it. m_pButtonDone stays null until CreateToolBarView runs.
 */
package com.solbetor.startup_nav;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbetor.GConnectActivity;
import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;

/**
 * Listens to its own keypad buttons and, in config context, to the enable checkbox; all clicks
 * arrive at onClick.
 */
public class PasswordConfigView extends StartupView implements View.OnClickListener {
	// members
	public enum PASSWORD_CONFIG_CTX {
		PASSWORD_CONFIG_CTX_CONFIG,
		PASSWORD_CONFIG_CTX_CHECK
	}
	
	/**
	 * Keypad in grid order: indices 0-8 show 1-9, index 9 is clear "X", index 10 is "0" and index
	 * 11 is back "<".
	 */
	Button    []		m_pDigits = null;
	/**
	 * Created only in config context and null in check context, so every use outside EnableButton
	 * depends on config context.
	 */
	CheckBox		m_pCBEnable = null;
	TextView		m_pPrompt1 = null;
	TextView		[]	m_pPromptDigits = null; 
	Button			m_pButtonDone = null;
	
	/**
	 * Holds the check entry, or the first of the two new-code entries; entering ENTER_2 keeps it
	 * so the confirmation can be compared against it.
	 */
	String		m_szEntry1 = "";
	String		m_szEntry2 = "";
	/**
	 * The passcode currently in force in this view, read from Prefs; empty means no passcode.
	 */
	String		m_szPassCode = "";
	/**
	 * Digits typed in the current round, never more than four because OnDigit returns early at
	 * four.
	 */
	String		m_szDigitsEntry = "";
	
	PASSWORD_STATE			m_eState = PASSWORD_STATE.PASSWORD_STATE_INIT;
	PASSWORD_CONFIG_CTX		m_eCTX = PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CHECK;			
	
	// control button indices
	static final int	DIGIT_INDEX_CLEAR = 9;
	static final int	DIGIT_INDEX_BACK = 11;
	
	// construct
	@SuppressLint("NewApi")
	public PasswordConfigView(Context ctx, MyControllersView pView, PASSWORD_CONFIG_CTX eCTX)
	{
		super(ctx, pView);
		
		// read password from prefs
		Prefs pPrefs = pView.GetPrefs();
		// The enable checkbox below starts ticked exactly when this stored value is non-empty.
		m_szPassCode = pPrefs.m_sAppPassword;
		
		// enable
		if (eCTX == PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CONFIG)
		{
			m_pCBEnable = AddCheckBox(ctx, "Enable App Passcode");
			m_pCBEnable.setOnClickListener(this);
			SetPasscodeEnabled(!m_szPassCode.isEmpty());		
		}
		
		// text
		m_pPrompt1 = AddLabel(ctx, "");
		m_pPrompt1.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
		
		// 4 digit fields
		m_pPromptDigits = new TextView[4];
		for (int i = 0; i < 4; i++)
		{
			TextView pDigit = AddLabel(ctx, "");
			pDigit.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
			pDigit.setGravity(Gravity.CENTER);
			m_pPromptDigits[i] = pDigit;
		}
		
		// prompt
		m_pPrompt1.setGravity(Gravity.CENTER); // text always centered
		
		// buttons
		m_pDigits= new Button[12]; // 10 digits plus clear and back
		m_eCTX = eCTX;
		for (int i = 0; i < 12; i++)
		{
			// Labels default to i+1, which is right for indices 0-8; the switch relabels indices
			// 9-11, so index 10 shows "0" rather than "11".
			String szDigit = Integer.toString(i + 1);
			switch (i)
			{
			case DIGIT_INDEX_CLEAR:  szDigit = "X"; break;
			case DIGIT_INDEX_BACK:   szDigit = "<"; break;
			case 10:				 szDigit = "0"; break;
			}
			m_pDigits[i] = AddButton(ctx, szDigit);
			// Every key starts disabled; SetState enables the digit keys when an entry round
			// begins.
			EnableButton(m_pDigits[i], false);
		}
		
		// shadows
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_VALIANT:
			m_pPrompt1.setShadowLayer(6, 3, 3, 0xD0000000);
			for (int i = 0; i < 4; i++)
				m_pPromptDigits[i].setShadowLayer(6, 3, 3, 0xD0000000);
			break;
		}	
		
		// check mode, or config mode with passcode enabled?
		if (eCTX == PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CHECK)
			SetState(PASSWORD_STATE.PASSWORD_STATE_CHECK);
		else if (!m_szPassCode.isEmpty()) // a passcode exists
			SetState(PASSWORD_STATE.PASSWORD_STATE_CHECK);
	}

	// measuring
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// calc sizes
		int iButtonSize = m_pControllersView.ButtonSize();
		int iTextSize = (iButtonSize * 300) / 100;
		int iFullSize = (iButtonSize * 100) / 100;
		int iLabelSize = m_pControllersView.ButtonSize();	
		  
		// set 
		m_pPrompt1.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(iLabelSize, MeasureSpec.AT_MOST));
		for (int i = 0; i < 4; i++)
			m_pPromptDigits[i].measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(iLabelSize, MeasureSpec.AT_MOST));
		if (m_pCBEnable != null) { m_pCBEnable.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(iLabelSize, MeasureSpec.AT_MOST)); } 		
		for (int i = 0; i < 12; i++) 
			m_pDigits[i].measure(MeasureSpec.makeMeasureSpec(iButtonSize*2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iButtonSize*2, MeasureSpec.AT_MOST));
						
		// container takes the given size
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);		
	}
	
	// layout
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Android's right and bottom edges are exclusive, so the size is r - l by b - t.
		RectI rThis = new RectI(0, 0, r - l, b - t);
		if (rThis.m_iDX > rThis.m_iDY)
		{
			// landscape
		}

		// spacing, sizes
		int iButtonSize = m_pControllersView.ButtonSize();
		int iSpacerSize = m_pControllersView.SpacerSize();
		// Insets the area by one spacer on every side; for example, a width of 400 with spacer 10
		// becomes x 10 and width 380.
		rThis.m_iDX -= iSpacerSize*2;
		rThis.m_iDY -= iSpacerSize*2;
		rThis.m_iX  += iSpacerSize;
		rThis.m_iY  += iSpacerSize;
		
		int iLabelSize = iButtonSize;
		int iGap = iButtonSize / 8;
		
		// spacer at the bottom
		rThis.BreakOffBottom(iButtonSize);
		
		// layout enable?
		if (m_pCBEnable != null)
		{
			// enable
			RectI rEnable = rThis.BreakOffTop(m_pCBEnable.getMeasuredHeight());
			rThis.BreakOffTop(iSpacerSize);
			MyControllersView.Layout(m_pCBEnable, rEnable);
		}
		
		// passcode prompt
		RectI rLabel1 = rThis.BreakOffTop(m_pPrompt1.getMeasuredHeight());
		rThis.BreakOffTop(iSpacerSize);
		
		// 4 digit pins
		RectI rLabel2 = rThis.BreakOffTop(rLabel1.m_iDY);
		rThis.BreakOffTop(iLabelSize);
		MyControllersView.Layout(m_pPrompt1, rLabel1);
		
		// digits
		int iDX = rLabel2.m_iDY;
		rLabel2.CenterDownToX(iDX*4);
		for (int i = 0; i < 4; i++)
		{
			RectI rDigit = rLabel2.BreakOffLeft(iDX);
			MyControllersView.Layout(m_pPromptDigits[i], rDigit);			
		}
		
		// digit buttons
		int iButtonDX = iButtonSize * 2;
		int iMaxSize = iButtonSize * 2;
		// The button width is capped at two button sizes and at a third of the remaining width
		// after two spacers. The height is capped at a quarter of the height after three spacers
		// and at the width. With button size 60, a 300x400 area and spacer 10, the width is
		// min(93,120)=93 and the height is min(92,93)=92.
		iButtonDX = Math.min(((rThis.m_iDX - iSpacerSize*2)/3), iButtonDX);
		int iButtonDY = Math.min(((rThis.m_iDY - iSpacerSize*3)/4), iButtonDX);
		// The gap between keys is half the spacer, though the caps above used the full spacer. In
		// the example the grid becomes 3*93+2*5=289 wide and 4*92+3*5=383 tall, then is centered.
		iSpacerSize = m_pControllersView.SpacerSize() / 2;
		int iDYAll = iButtonDY*4 + iSpacerSize * 3;
		int iDXAll = iButtonDX*3 + iSpacerSize * 2;
		rThis.CenterDownToX(iDXAll);
		rThis.CenterDownToY(iDYAll);
		for (int i = 0; i < 12; i++)
		{
			int iIdx = i;
			// Maps index to a 3-column grid: index 9 goes to row 3, column 0 ("X"); index 10 to
			// row 3, column 1 ("0"); index 11 to row 3, column 2 ("<").
			int iRow = iIdx/3;
			int iCol = iIdx%3;
			int iX = iCol * (iButtonDX+iSpacerSize);
			int iY = iRow * (iButtonDY+iSpacerSize);
			int iLeft = rThis.m_iX + iX;
			int iTop = rThis.m_iY + iY;
			RectI rDigit = new RectI(iLeft, iTop, iButtonDX, iButtonDY);
			MyControllersView.Layout(m_pDigits[i], rDigit);
		}
	}
	
	// check box
	public void onClick(View v)
	{
		if (v == m_pCBEnable)
		{
			// Ticking with an existing passcode changes nothing. Ticking without one starts entry
			// of a new code.
			if (m_pCBEnable.isChecked())
			{
				// no passcode yet? set one
				if (m_szPassCode.isEmpty())
					SetState(PASSWORD_STATE.PASSWORD_STATE_ENTER_1);
			}
			else
			{
				// Unticking clears only the in-memory passcode; Prefs change only when OnOK runs.
				SetState(PASSWORD_STATE.PASSWORD_STATE_INIT);
				
				// always turn off
				SetPasscodeEnabled(false);
				m_szPassCode = "";
			}
			return;
		}
		
		// check buttons
		for (int i = 0; i < 12; i++)
		{
			if (m_pDigits[i] == v)
			{
				// Index 10 is the digit 0; indices 0-8 are digits i+1.
				switch (i)
				{
				case DIGIT_INDEX_CLEAR: OnButtonClear(); break;
				case 10:				OnDigit(0); break;
				case DIGIT_INDEX_BACK:  OnButtonBack(); break;
				default:
					OnDigit(i + 1);
					break;
				}
				return;
			}
		}		
	}
	
	// ok
	public boolean OnOK()
	{
		// update passcode
		if (!m_pCBEnable.isChecked())
		{
			// set to nowt
			m_pControllersView.GetPrefs().m_sAppPassword = "";
		}
		else
		{
			m_pControllersView.GetPrefs().m_sAppPassword = m_szPassCode;
		}
		m_pControllersView.WritePrefs();
		return true;
	}
	
	// buttons
	protected void OnButtonClear()
	{
		// clear prompt
		for (int i = 0; i < 4; i++)
		{
			m_pPromptDigits[i].setInputType(InputType.TYPE_CLASS_TEXT);
			m_pPromptDigits[i].setText("-");
		}
		
		// The clear and back keys are disabled again because there is nothing left to remove.
		m_szDigitsEntry = "";
		EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
		EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
	}
	protected void OnButtonBack()
	{
		// backspace
		if (!m_szDigitsEntry.isEmpty())
		{
			 // The last typed digit sits at index length-1, so its cell reverts to the plain "-"
			 // placeholder.
			 int iIdx = m_szDigitsEntry.length()-1;
			// last digit         
			 if (iIdx >= 0 && iIdx < 4)
			 {
				m_pPromptDigits[iIdx].setInputType(InputType.TYPE_CLASS_TEXT);
				m_pPromptDigits[iIdx].setText("-");
			 }
			 
			 // remove from string
			 m_szDigitsEntry = m_szDigitsEntry.substring(0, m_szDigitsEntry.length()-1);
			 
			 // update digits
			 UpdateDigits();

			 // enable/disable buttons
			 if (m_szDigitsEntry.isEmpty())
			 {
				 EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
				 EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			 }
		}
	}
	
	protected void UpdateDigits()
	{
		for (int i = 0; i < 4; i++)
		{
			String szDigit = "-";
			// Each cell shows the digit typed at its position, or "-" past the end of the entry.
			if (i < m_szDigitsEntry.length()) { szDigit = m_szDigitsEntry.substring(i, i+1); }
			m_pPromptDigits[i].setText(szDigit);
		}
	}
	
	protected void OnDigit(int iDigit)
	{
		// 4 fields
		int iThisDigit = m_szDigitsEntry.length();
		// Only the first four presses fill a cell and lengthen the entry. A fifth press, before
		// the posted check resets the entry, changes nothing and posts no second check.
		if (iThisDigit >= 4)
			return;
		// The cell switches to a password input type before the digit is typed into it by key
		// events.
		if (iThisDigit >= 0 && iThisDigit < 4)
		{
			m_pPromptDigits[iThisDigit].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_pPromptDigits[iThisDigit].setText("");
			
			// Digit keycodes are consecutive from KEYCODE_0, so digit 7 produces KEYCODE_7; a key
			// down and a key up form one press.
			m_pPromptDigits[iThisDigit].dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN,iDigit+KeyEvent.KEYCODE_0,0));
			m_pPromptDigits[iThisDigit].dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_UP,iDigit+KeyEvent.KEYCODE_0,0));
			
			String szChar = Integer.toString(iDigit);
			m_szDigitsEntry += szChar;
		}
		
		// allow back and clear
		EnableButton(m_pDigits[DIGIT_INDEX_BACK], true);
		EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], true);
		
		// advance
		switch (m_eState)
		{
		case PASSWORD_STATE_CHECK:
			// The fourth digit triggers the comparison. It is delayed 250 ms so the last cell is
			// shown before the entry resets. An empty stored passcode never equals a four-digit
			// entry, so that case always loops back to CHECK.
			m_szEntry1 = m_szDigitsEntry;
			// done?
			if (m_szEntry1.length() == 4)
			{
				// validate
				Handler h = new Handler(m_pControllersView.GetActivity().getMainLooper());
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						// validate
						if (m_szEntry1.equals(m_szPassCode))
						{
							// activate
							if (m_eCTX == PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CONFIG)
							{
								// go back to initial state
								SetState(PASSWORD_STATE.PASSWORD_STATE_INIT);
							}
							else
							{
								// In check context, the controllers view is notified first, and
								// then the keypad is locked in VALIDATED, which Validated reports.
								m_pControllersView.OnPasswordOK();
								SetState(PASSWORD_STATE.PASSWORD_STATE_VALIDATED);
							}
						}
						else
						{
							// wrong passcode, try again
							SetState(PASSWORD_STATE.PASSWORD_STATE_CHECK);
						}
					}
				
				}, 250);
			}
			break;
						
		case PASSWORD_STATE_ENTER_1:
			m_szEntry1 = m_szDigitsEntry;
			
			// done?
			if (m_szEntry1.length() == 4)
			{
				Handler h = new Handler(m_pControllersView.GetActivity().getMainLooper());
				// After the delay the confirmation round starts; m_szEntry1 keeps the first code.
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						// advance
						SetState(PASSWORD_STATE.PASSWORD_STATE_ENTER_2);
					} 
				
				}, 250);
			}
			break;
			
		case PASSWORD_STATE_ENTER_2: // done? did they match?
			m_szEntry2 = m_szDigitsEntry;
			if (m_szEntry2.length() == 4)
			{
				// does it equal
				if (!m_szEntry2.equals(m_szEntry1))
				{
					// alert!
					Context ctx = this.m_pControllersView.GetActivity();
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx); 
					builder.setMessage("Passcodes Do not match"); 
					builder.setCancelable(true); 
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) { } });  
					AlertDialog dlg = builder.create();	
					dlg.show();
				}
				else
				{
					// OK! update current passcode
					m_szPassCode = m_szEntry2;
										
					// mark enabled
					SetPasscodeEnabled(true);
				}
				
				Handler h = new Handler(m_pControllersView.GetActivity().getMainLooper());
				// Either outcome returns to INIT after 250 ms, which turns the keypad off and
				// re-enables Done.
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						// back to default state
						SetState(PASSWORD_STATE.PASSWORD_STATE_INIT);
					} 
				
				}, 250);
			}
			break;
		}
	}

	// add toolbar view
	public ToolBarContent CreateToolBarView(Context ctx) 
	{
		// cancel/app/done
		ToolBarContent pContent = new ToolBarContent(ctx, m_pControllersView, "< Cancel", "Done", "Set App Passcode");

		// set done button for use
		m_pButtonDone = pContent.m_pButtonR;
		return pContent;
	}
	
	
	// add/enable/text support
	@SuppressLint("NewApi")
	protected Button AddButton(Context ctx, String szText)
	{
		Button pButton = new Button(ctx);
		pButton.setTextAppearance(ctx, android.R.style.TextAppearance_Widget_Button);
		pButton.setPadding(0, 0, 0, 0);
		pButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		pButton.setTextColor(0xffffffff);
		pButton.setText(szText);
		pButton.setGravity(Gravity.CENTER);
		
		// center
		int iAPI = Build.VERSION.SDK_INT;
		if (iAPI >= Build.VERSION_CODES.JELLY_BEAN_MR1) { pButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); }
		  else { pButton.setGravity(Gravity.CENTER); } 
		
		// border
		if (iAPI >= Build.VERSION_CODES.JELLY_BEAN) {
			// A Border drawable replaces the transparent background, with its first argument a
			// quarter of the button size; older APIs use the deprecated setter.
			Drawable pBorder = new Border(m_pControllersView.ButtonSize()/4, m_pControllersView.ButtonSize());
			pButton.setBackground(pBorder);
		} else {
			pButton.setBackgroundDrawable(new Border(m_pControllersView.ButtonSize()/4, m_pControllersView.ButtonSize()));
		}
		
		// no all caps
		pButton.setAllCaps(false); // Do not change name automatically
		pButton.setPadding(0, 0, 0, 0); // spacing
		
		addView(pButton);
		// All keypad clicks are routed to this view's onClick.
		pButton.setOnClickListener(this);
		return pButton;
	}
	/**
	 * Tolerates null, which covers m_pButtonDone before the toolbar exists and m_pCBEnable in
	 * check context; disabled buttons are drawn at half alpha.
	 */
	protected void EnableButton(Button pButton, boolean bEnable)
	{
		if (pButton != null)
		{
			pButton.setEnabled(bEnable);
			if (bEnable)
				pButton.setAlpha(1.0f);
			else
				pButton.setAlpha(.5f);
		}
	}
	
	// state
	protected void SetState(PASSWORD_STATE eState)
	{
		// save
		m_eState = eState;
		
		switch (eState)
		{
		// initial state
		case PASSWORD_STATE_INIT:
			EnableButton(m_pButtonDone, true);
			m_pPrompt1.setText("");
			m_szDigitsEntry = "";
			SetDigitsEntry("");			
			EnableButton(m_pCBEnable, true);
			// The loop covers the digits and clear (indices 0-10). Back and clear are then
			// disabled explicitly, so only the digit keys are live until something is typed.
			for (int i = 0; i < 11; i++)
				EnableButton(m_pDigits[i], false);			
			EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
			EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			break;
			
		case PASSWORD_STATE_CHECK:
			// The checkbox is disabled while the current code is being checked, so the passcode
			// cannot be turned off without entering it.
			EnableButton(m_pCBEnable, false);
			m_szEntry1 = "";
			m_szEntry2 = "";
			if (m_eCTX == PASSWORD_CONFIG_CTX.PASSWORD_CONFIG_CTX_CONFIG)
				m_pPrompt1.setText("Enter Current Passcode");
			else
				m_pPrompt1.setText("Enter Passcode");
			m_szDigitsEntry = "";
			SetDigitsEntry("-");			
			for (int i = 0; i < 11; i++)
				EnableButton(m_pDigits[i], true);			
			EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
			EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			break;
		case PASSWORD_STATE_ENTER_1:
			m_szEntry1 = "";
			m_szEntry2 = "";
			EnableButton(m_pButtonDone, false);
			m_pPrompt1.setText("Enter new Passcode");
			m_szDigitsEntry = "";
			SetDigitsEntry("-");			
			// Disables the checkbox directly, without the alpha change; this state is reached only
			// from the checkbox, so it exists.
			m_pCBEnable.setEnabled(false);
			for (int i = 0; i < 11; i++)
				EnableButton(m_pDigits[i], true);			
			EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
			EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			break;
		case PASSWORD_STATE_ENTER_2:
			// Only the confirmation is cleared, because m_szEntry1 must still hold the first
			// entry.
			m_szEntry2 = "";
			EnableButton(m_pButtonDone, false);
			m_pPrompt1.setText("Confirm Passcode");
			m_szDigitsEntry = "";
			SetDigitsEntry("-");			
			m_pCBEnable.setEnabled(false);
			for (int i = 0; i < 11; i++)
				EnableButton(m_pDigits[i], true);			
			EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
			EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			break;

		case PASSWORD_STATE_VALIDATED:
			// The cells are emptied and every key is disabled, leaving nothing to type after
			// validation.
			m_pPrompt1.setText("");
			m_szDigitsEntry = "";
			SetDigitsEntry("");			
			for (int i = 0; i < 11; i++)
				EnableButton(m_pDigits[i], false);			
			EnableButton(m_pDigits[DIGIT_INDEX_BACK], false);
			EnableButton(m_pDigits[DIGIT_INDEX_CLEAR], false);
			break;
		}
	}
	
	// valid?
	public boolean Validated()
	{
		return m_eState == PASSWORD_STATE.PASSWORD_STATE_VALIDATED;
	}
	
	// helper
	protected void SetDigitsEntry(String szAll)
	{
		// Applies the same plain text to all four cells: an empty string blanks them, and "-"
		// shows placeholders.
		for (int i = 0; i < 4; i++)
		{
			m_pPromptDigits[i].setInputType(InputType.TYPE_CLASS_TEXT);
			m_pPromptDigits[i].setText(szAll);
		}
	}

	// state
	enum PASSWORD_STATE
	{
		PASSWORD_STATE_INIT,
		PASSWORD_STATE_CHECK,
		PASSWORD_STATE_ENTER_1,
		PASSWORD_STATE_ENTER_2,
		PASSWORD_STATE_VALIDATED
	}
	
	// set enabled
	protected void SetPasscodeEnabled(boolean bEnabled)
	{
		// set, update color
		m_pCBEnable.setChecked(bEnabled);
		if (bEnabled)
		{
			m_pCBEnable.setText("Passcode Enabled");
			switch (GConnectActivity.s_iApplicationType)
			{
			case GConnectActivity.APPLICATION_TYPE_VALIANT:
				m_pCBEnable.setTextColor(0xffffffff);
				m_pCBEnable.setShadowLayer(6, 3, 3, 0xda000000);
				break;
			default:
				m_pCBEnable.setTextColor(0xffffffff);
				break;
			}
		}
		else
		{
			m_pCBEnable.setText("Enable Passcode");
			switch (GConnectActivity.s_iApplicationType)
			{
			case GConnectActivity.APPLICATION_TYPE_VALIANT:
				m_pCBEnable.setTextColor(NILES_COLOR);
				m_pCBEnable.setShadowLayer(6, 3, 3, 0);
				break;
			default:
				m_pCBEnable.setTextColor(0xffffffff);
				break;
			}			
		}
	}
}
