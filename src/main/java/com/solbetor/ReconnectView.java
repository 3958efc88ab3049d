/*
 * Shows a centered status message with an indeterminate spinner while a background thread
 * reconnects through HLCommunicationServer. Nothing happens until BeginReconnect starts that
 * thread. The listener carries progress text back to the main thread, which updates the label and
 * forces a new layout. On success the activity's onLoginSucceeded runs. On failure, saved
 * preferences and controller location are cleared and a new GConnectActivity replaces the current
 * one.
 */
package com.solbetor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.geometry.RectI;

public class ReconnectView extends ViewGroup
{

    TextView m_pStatus = null;
    ProgressBar m_pProgress = null;
    GConnectActivity m_pGActivity = null;
    int m_iDX = 0;
    int m_iDY = 0;
    String m_sSysName = null;
    String m_sSysPass = null;
    int m_iSessionId = 0;
    /**
     * Counts how many more layout passes may run while the size is unchanged. Every pass
     * re-measures and resizes the label, and then requests another layout.
     */
    int m_iUpdate = 2;

    public ReconnectView( Context ctx, GConnectActivity pGActivity, String sSysName, String sSysPass, int iSessionId )
    {
        super( ctx );
        
        m_pGActivity = pGActivity;

        m_sSysName = sSysName;
        m_sSysPass = sSysPass;
        m_iSessionId = iSessionId;

        m_pStatus = new TextView( ctx );
        m_pProgress = new ProgressBar( ctx );
        
        m_pStatus.setGravity( Gravity.CENTER );
        m_pStatus.setTextAppearance( ctx, android.R.style.TextAppearance_Medium );

        if ( (sSysName != null) )
            m_pStatus.setText( "Connecting to " + sSysName + ", please wait..." );
        else
            m_pStatus.setText( "Reconnecting, please wait..." );
        
        m_pProgress.setIndeterminate( true );
        m_pProgress.setVisibility( View.VISIBLE );

        addView( m_pStatus );
        addView( m_pProgress ) ;
        
        // A zero size means the first real layout always counts as a size change, so both children
        // get positioned.
        m_iDX = m_iDY = 0;
    }

    @Override
    protected void onLayout( boolean changed, int iX, int iY, int iDX, int iDY )
    {
        boolean bLayout = true;

        // With an unchanged size the children are not moved, but the label is still resized until
        // the counter runs out. Starting from 2, two such passes run and the third returns early.
        if ( ( iDX == m_iDX && iDY == m_iDY ) )
        {
            bLayout = false;
            
            if ( m_iUpdate == 0 )
                return;
            else
                m_iUpdate--;
        }

        m_iDX = iDX;
        m_iDY = iDY;

        // The raw value 500 carries the unspecified measure mode, so each child reports its
        // natural size.
        m_pStatus.measure( 500, 500 );
        m_pProgress.measure( 500, 500 );

        int iDYStatus = m_pStatus.getMeasuredHeight( );
        // The label spans the full width and is vertically centered. With a height of 800 and a
        // text height of 40, it starts at y 380.
        RectI rStatus = new RectI( 0, iDY/2 - iDYStatus/2, iDX, iDYStatus );
        
        int iDXProg = m_pProgress.getMeasuredWidth( );
        int iDYProg = m_pProgress.getMeasuredHeight( );
        // The spinner is centered horizontally at three quarters of the height. At 480x800 with a
        // 48x48 bar, it lands at x 216, y 576.
        RectI rProgress = new RectI( iDX/2 - iDXProg/2, iDY*3/4 - iDYProg/2, iDXProg, iDYProg  );

        if ( bLayout )
        {
            SetPosition( m_pProgress, rProgress );
            SetPosition( m_pStatus, rStatus );
        }
        
        m_pStatus.setHeight( iDYStatus );
        m_pStatus.setWidth( rStatus.m_iDX );
        // This triggers another onLayout, and m_iUpdate is what keeps the chain from looping
        // forever.
        m_pStatus.requestLayout( );
    }

    protected void SetPositionCenter( View pView, int iXC, int iYC, int iDX, int iDY )
    {
        pView.layout( iXC-iDX/2, iYC-iDY/2, iXC-iDX/2+iDX, iYC-iDY/2+iDY );
    }

    protected void SetPosition( View pView, RectI rect )
    {
        pView.layout( rect.m_iX, rect.m_iY, rect.m_iX+rect.m_iDX, rect.m_iY+rect.m_iDY );
    }
    
    /**
     * ExecuteReconnect runs on its own thread, so the UI thread stays free to draw the spinner.
     */
    public void BeginReconnect( )
    {
        ReconnectTask MyTask = new ReconnectTask( );
        Thread MyThread = new Thread( MyTask, "Reconnect" );
        MyThread.start( );
    }
    
    public class CReconnectListener extends CConnectionListener
    {
        TextView m_pView;
        
        public CReconnectListener( TextView pView )
        {
            super( null );
            m_pView = pView;
        }

        @Override
        public void OnStatusChanged( final String sStatus )
        {
            // Status callbacks can arrive on the reconnect thread, and views may only be changed
            // on the main thread. Zeroing the stored size forces the next layout to reposition the
            // children for the new text.
            Handler h = new Handler( m_pGActivity.getMainLooper( ) );
            h.postDelayed( new Runnable( )
            { 
                public void run( ) 
                { 
                    m_pView.setText( sStatus );
                    m_iDX = m_iDY = 0;
                    m_iUpdate = 1;
                    requestLayout( );
                }
            }, 1 );
        }        
    }    
    
    public class ReconnectTask implements Runnable
    {
        public void run( )
        {
            CConnectionListener pListener = new CReconnectListener( m_pStatus );
            
            System.out.println( "ReconnectView::run call ExecuteReconnect" );
            
            // Success resumes the viewer; a failure clears saved state and controller location and
            // opens a fresh connect screen.
            if ( HLCommunicationServer.instance( ).ExecuteReconnect( m_pGActivity.getApplicationContext( ), pListener, m_sSysName, m_sSysPass ) )
            {
                System.out.println( "Reconnect Success" );
                m_pGActivity.onLoginSucceeded( );
            }
            else
            {
                Prefs.ResetState( m_pGActivity.getApplicationContext( ) );
                HLCommunicationServer.instance( ).resetControllerLocation( m_pGActivity );
                
                // go back to connect page
                
                Intent mainActivity = new Intent( m_pGActivity, GConnectActivity.class );
                // Finishing after starting the new connect screen takes this activity off the back
                // stack.
                m_pGActivity.startActivityForResult( mainActivity, 0 );
                m_pGActivity.finish( );
            }
        }
    }    
}
