package com.solbetor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ClientSession;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.FontServer;
import com.solbetor.system.HLMsgDefs;

/**
 * A text prompt made of a title, an edit field, an icon and a cancel button. Submitting or
 * cancelling each sends one reply tagged with the responder ID from Load.
 */
public class TextEntryView extends ViewGroup implements TextView.OnEditorActionListener, View.OnClickListener 
{
	public EditText m_pEdit      = null;
	public TextView m_pTitle     = null;
	public ImageView m_pIcon     = null;
	public TextEntryButton m_pCancel = null;
		
	protected boolean m_bNeedLayout = true;
	protected int m_iDX = 0;
	protected int m_iDY = 0;
	
	int m_iResponderID = 0;
	
	int m_iMinTextWidth = 0;
	int m_iPrefTextWidth = 0;

	Typeface m_typeFace = null;

    public TextEntryView( Context pContext, HLMessage pMsg ) 
    {
        super( pContext );
        
        m_typeFace = FontServer.GetFont();
        
        // The title
        m_pTitle = new TextView( pContext );
        if ( m_typeFace != null )
        	m_pTitle.setTypeface( m_typeFace );
        
        m_pTitle.setTextSize( 20.0f );

        // Entry text
        m_pEdit = new EditText( pContext );
        if ( m_typeFace != null )
        	m_pEdit.setTypeface( m_typeFace );
        
        m_pEdit.setInputType( EditorInfo.TYPE_CLASS_TEXT );
		m_pEdit.setOnEditorActionListener( this );

		if ( 1 == GConnectActivity.s_iApplicationType )
		{
			// Application specific bg look and feel
			setBackgroundColor( 0x70000000 );
			// Title text
			m_pTitle.setTextColor( 0xFF10C7D2 );
		}
		else if ( 2 == GConnectActivity.s_iApplicationType )
		{
			setBackgroundColor( 0x707F7F7F );
			m_pTitle.setTextColor( 0xFF000000 );
			m_pEdit.setTextColor( 0xFF000000 );
		}
		else
		{
			setBackgroundColor( 0xDC000000 );
			m_pTitle.setTextColor( 0xFFFFFFFF );
		}
		
        m_pTitle.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
        
        addView( m_pTitle );
        addView( m_pEdit );
              
		WindowManager pWM = (WindowManager)pContext.getSystemService( Context.WINDOW_SERVICE );
		DisplayMetrics outMetrics = new DisplayMetrics();
		pWM.getDefaultDisplay().getMetrics( outMetrics );
		
		// Sized from the short screen side: 1080 gives 135 high and 180 wide, and TextEntryButton
		// then makes the button 135 tall.
		int iDim = Math.min( outMetrics.widthPixels, outMetrics.heightPixels );
		int iDY = iDim / 8;
		int iDX = iDY * 4 / 3;
		
		m_pCancel = new TextEntryButton( pContext, iDX );
        addView( m_pCancel );
        m_pCancel.setOnClickListener( this );
        
        // Contains an image
        m_pIcon = new ImageView( pContext );
        addView( m_pIcon );
        
    	// Must be clickable to be able to block clicks behind this
        setClickable( true );
        
    	// Measure this text for sizing
        float fTextSize = m_pEdit.getTextSize();
        
        TextPaint pPaint = new TextPaint();
        if ( m_typeFace != null )
        	pPaint.setTypeface( m_typeFace );
        
        pPaint.setTextSize( fTextSize );
        
        Rect sz = new Rect();
        // Twenty characters set the minimum width of the text column.
        String sTest = "12345678901234567890";
        pPaint.getTextBounds( sTest, 0, sTest.length(), sz );

        m_iMinTextWidth = sz.right - sz.left;        
    }
    
    /**
     * Fields must be read in the order the sender writes them: responder ID, title, text, icon ID,
     * then the three cancel button IDs.
     */
    public void Load( HLMessage pMessage, ClientSession pSession )
    {
    	// Responder ID
    	m_iResponderID = pMessage.getInt();
    	
    	// Next come the title, the edit field text and the icon
    	String sTitle        = pMessage.getString();
    	String sText         = pMessage.getString();
    	int    iIconID       = pMessage.getInt();
    	
    	// Remaining words specify the cancel button
    	int    iCancelID     = pMessage.getInt();
    	int    iCancelBGID1  = pMessage.getInt();
    	int    iCancelBGID2  = pMessage.getInt();
    	
    	// Set everything
    	m_pTitle.setText( sTitle );
    	m_pEdit.setText( sText );
    	m_pCancel.Load( pSession, iCancelBGID1, iCancelBGID2, iCancelID );
    	m_pIcon.setImageBitmap( TextEntryButton.GetBitmap( iIconID ) );
    	
    	// Measure this text for sizing
        float fTextSize = m_pEdit.getTextSize();
        
        TextPaint pPaint = new TextPaint();
        if ( m_typeFace != null )
        	pPaint.setTypeface( m_typeFace );
                
        pPaint.setTextSize( fTextSize );

        Rect sz = new Rect();
        
        // A previously widened layout must be redone
        if ( m_iPrefTextWidth > m_iMinTextWidth )
        	m_bNeedLayout = true;
        
        // The "WW" pad leaves room beyond the measured string, and the wider of text and title
        // wins.
        pPaint.getTextBounds( sText + "WW", 0, sText.length() + 2, sz );
        m_iPrefTextWidth = sz.right - sz.left;
        
        pPaint.getTextBounds( sTitle + "WW", 0, sTitle.length() + 2, sz );
        m_iPrefTextWidth = Math.max( m_iPrefTextWidth, sz.right - sz.left );
        
        if ( m_iPrefTextWidth > m_iMinTextWidth )
        	m_bNeedLayout = true;
        
        // Do we need to force a re-layout? - this gets the measurements done correctly and then onLayout will deal with it and
        // possible reset these measurements a second time if things don't fit
        if ( m_bNeedLayout )
        	requestLayout();
    }
    
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) 
    {
		RectI pRect = new RectI( l, t, r-l, b-t );
		
		// Children are laid out again only when the size changes or Load set the flag.
		if ( pRect.m_iDX != m_iDX || pRect.m_iDY != m_iDY || m_bNeedLayout )
		{
			m_iDX = pRect.m_iDX;
			m_iDY = pRect.m_iDY;
			
	    	// The full view
	    	m_bNeedLayout = false;

	        // Work from the top down
			pRect = pRect.BreakOffTop( pRect.m_iDY / 2 );

			// Size of text (as measured earlier in load)
			int iDXText = m_iMinTextWidth;
			// Uses the widest text measured in Load, and never goes narrower than the
			// twenty-character minimum.
			if ( m_iPrefTextWidth > m_iMinTextWidth )
				iDXText = m_iPrefTextWidth;
			
			// Size the edit and title
			int iSpacing = 0;
			m_pEdit.measure( iDXText, pRect.m_iDY );
			m_pTitle.measure( iDXText, pRect.m_iDY );
			int iDYEdit  = m_pEdit.getMeasuredHeight();
			int iDYTitle = m_pTitle.getMeasuredHeight();
			iSpacing = iDYEdit;
			// The icon starts at twice the edit height, and the spacing equals the edit height;
			// for example, an edit height of 48 gives a 96 icon and 48 spacing.
			int iDXIcon  = iDYEdit * 2;
			int iDXAll = 0;
			
			// Does the text need to be smaller?
			if ( iDXText > m_iMinTextWidth )
			{
				// Figure out how much space to give
				iDXText = Math.min( iDXText, pRect.m_iDX - ( iDXIcon + iSpacing ) );
				// The clamp may cut a widened text column, but never below the minimum.
				if ( iDXText < m_iMinTextWidth )
					iDXText = m_iMinTextWidth;
			}
			
			// The icon takes at most 90 percent of the width left after the text.
			iDXIcon = Math.min( iDXIcon, ( pRect.m_iDX - iDXText ) * 90 / 100 );
			iDXIcon = Math.min( iDXIcon, iDYEdit * 3 );
			
			iDXAll = iDXText + iDXIcon;
			
			// Figure out where the icon goes and nudge the text over to accomodate
			RectI pRectText = new RectI( pRect );
			// The whole block of icon, spacing and text is centred, then the icon and the spacing
			// are split off its left side.
			pRectText.CenterDownToX( iDXAll + iSpacing );
			
			// Position the icon
			RectI pRectIcon = pRectText.BreakOffLeft( iDXIcon );
			pRectText.BreakOffLeft( iSpacing );
			pRectIcon.CenterDownToY( iDXIcon );
			SetPosition( m_pIcon, pRectIcon );

			// Give the text room for top title and bottom edit
			pRectText.CenterDownToY( Math.max( iDYEdit * 2, iDYTitle * 2 + iDYEdit ) );
			// The title gets twice its measured height, and the edit field takes the bottom row.
			SetPosition( m_pTitle, pRectText.BreakOffTop( iDYTitle * 2 ) );
			m_pTitle.setWidth( pRectText.m_iDX );
			SetPosition( m_pEdit, pRectText.BreakOffBottom( iDYEdit ) );

			// Finally, the cancel button
			int iDXBtn = m_pCancel.DX();
			int iDYBtn = m_pCancel.DY();

			// The cancel button sits 4 pixels in from the top and right.
			RectI pRectBtn = new RectI( r - iDXBtn - 4, 4, iDXBtn, iDYBtn );
			SetPosition( m_pCancel, pRectBtn );
		}
    }

    protected void SetPosition( View pView, RectI pRect )
    {
    	pView.layout( pRect.m_iX, pRect.m_iY, pRect.m_iX + pRect.m_iDX, pRect.m_iY + pRect.m_iDY );
    }
	
	@Override
	public boolean onEditorAction( TextView view, int actionId, KeyEvent event ) 
	{
		// Any of these actions submits the text
		boolean bEnterPressed = true;

		// IME_ACTION_UNSPECIFIED has the same value, 0, as IME_NULL, which the Enter key reports,
		// so Enter also submits.
		switch( actionId )
		{
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_SEND:
			case EditorInfo.IME_ACTION_UNSPECIFIED:
				break;
			default:
				bEnterPressed = false;
		}
		
		if ( bEnterPressed )
		{
			// Get the string and send it up to the server
			String sText = m_pEdit.getText().toString();

			// Send output upstream (type text message from the UI)
			HLMessage pMessage = new HLMessage( (short) 0, HLMsgDefs.HLM_TSCLIENT_USERTEXT_RESULT );
			pMessage.putInt( m_iResponderID );
			
			// 1 marks submitted text, while Dismiss sends 0 with an empty string.
			pMessage.putInt( 1 );
			pMessage.putString( sText );

			HLCommunicationServer.instance().sendMessage( pMessage );

    		ClientSession pSession = HLCommunicationServer.instance().getClientSession();
        	// The entry ends only after the reply is sent, the same as in Dismiss.
        	pSession.m_TextInputHandler.CancelUserTextEntry();

			// Returning true consumes the action, so the editor takes no default step.
			return true;
		}

		return false;
	}

	@Override
	public void onClick( View view ) 
	{
		if ( view == m_pCancel )
			Dismiss();
	}
	
	public void Dismiss()
	{
		// Send output upstream (type text message from the UI)
		HLMessage pMessage = new HLMessage( (short) 0, HLMsgDefs.HLM_TSCLIENT_USERTEXT_RESULT );
		pMessage.putInt( m_iResponderID );
		
		pMessage.putInt( 0 );
		pMessage.putString( "" );
		
		HLCommunicationServer.instance().sendMessage( pMessage );
		
		ClientSession pSession = HLCommunicationServer.instance().getClientSession();
    	pSession.m_TextInputHandler.CancelUserTextEntry();
	}
}
