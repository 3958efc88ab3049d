/*
 * Carries traffic for one remote session over the connection held by RTSPLIB. getMessage
 * reassembles one framed HLMessage at a time from the stream and keeps partial bytes in m_pBuffer
 * between calls. sendMessage writes a message's header and payload on one of two contexts.
 * startCommandProcessing launches a single thread that runs the native window loop. When that loop
 * returns, the thread tears the connection down and either sends the viewer back to login or
 * terminates it, depending on the result.
 */
package com.solbetor.communication;

import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.controller.ClientSession;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.startup_nav.MainEntryView;
import com.solbetor.system.HLMsgDefs;

public class IPCommunicationServer  
{
	public static final int DEFAULT_BUFFER_SIZE = 256000;
	public static final int READ_TIMEOUT_MILLIS = 8000;

	private	AsyncCommunicator	asyncCommunicator;
	
	/**
	 * Receive buffer shared by successive getMessage calls; messages whose payload fits in it
	 * minus the header are returned in place from it.
	 */
	public final byte []       	m_pBuffer = new byte[DEFAULT_BUFFER_SIZE];
	/**
	 * Number of bytes currently held in the receive buffer.
	 */
	public int           		m_iNBuffer;
	/**
	 * Length of the message last returned from m_pBuffer; it is dropped from the front at the
	 * start of the next getMessage call.
	 */
	public int           		m_iNDequeue;

	
	private class AsyncCommunicator extends Thread
	{
        private ClientSession m_clientSession;

		public AsyncCommunicator( ClientSession clientSession ) {
			m_clientSession = clientSession;
			setName( "AsyncCommunicator Thread" );
		}
		
		@Override
	    public void run() {
			
			// Two rectangles are expected, and the sizes of both are passed to MainWndCreate.
			RectI []pDims = m_clientSession.GetDimensions();
			RTSPLIB.MainWndCreate( pDims[0].m_iDX, pDims[0].m_iDY, pDims[1].m_iDX, pDims[1].m_iDY,  
					GViewerActivity.g_iHeaderSize, HLSurfaceRenderer.g_Orientation, GConnectActivity.s_iPlatformType );

			// Blocks for the life of the session; the result selects the teardown path below.
			int iResult = RTSPLIB.MainWndRun( m_clientSession );
			RTSPLIB.MainWndDestroy();
			 
			// the network connection is lost, kill the client
			m_clientSession.Invalidate();
 
			// There are three outcomes. IsTPx always returns to login. Result 1 with a live viewer
			// switches the startup mode to manual and returns to login. Otherwise, result 2
			// terminates the viewer and any other result returns to login.
			if ( GConnectActivity.IsTPx() ) {				
				System.err.println( "Connection Lost, returning to Login View" );
				RTSPLIB.MainWndWaitDestroy();
				RTSPLIB.CloseConnection();
				if ( GViewerActivity.g_pInstance != null )
					GViewerActivity.g_pInstance.GoLoginPage();
			} else if ( iResult == 1 && GViewerActivity.g_pInstance != null ) {
					   MainEntryView.g_eStartupMode = MainEntryView.MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_MANUAL;
					   RTSPLIB.MainWndWaitDestroy();
					   RTSPLIB.CloseConnection();
				       GViewerActivity.g_pInstance.GoLoginPage();
			} else {
			  RTSPLIB.MainWndWaitDestroy();
			  RTSPLIB.CloseConnection();
			  if ( iResult == 2 ) {
				  GViewerActivity pViewer = GViewerActivity.g_pInstance;
				  if ( pViewer != null ) {
					  pViewer.Terminate();
				  }
			  }
			  else if ( GViewerActivity.g_pInstance != null ) {
				  GViewerActivity.g_pInstance.GoLoginPage();
			  }
			}
		}
	}

	public boolean sendMessage( byte[] bytes, int length, int iCTX ) {
		return RTSPLIB.Send( bytes, 0, length, iCTX );
	}
	public boolean sendMessage( HLMessage message ) {
		int iCTX = 0;
		// Touch, button-touch and rotation notifications go on context 1; every other message uses
		// context 0.
		switch ( message.getMessageID() ) {
		case HLMsgDefs.HLM_TSCLIENT_ROTATION_NOTIFY:
		case HLMsgDefs.HLM_TSCLIENT_BUTTON_TOUCH_NOTIFY:
		case HLMsgDefs.HLM_TSCLIENT_TOUCH_NOTIFY:
			iCTX = 1;
			break;
		}
		// Sends only the header plus payload, not the spare capacity of the array.
		return sendMessage( message.asByteArray(), message.getLength(), iCTX );
	}


	public void startCommandProcessing( ClientSession clientSession ) {
		System.out.println( ">>>>>> Starting Command Processing <<<<<<< " );
		
        // The field is never cleared, so only the first call ever starts a thread; later calls
        // only log.
        if (asyncCommunicator == null) {
            asyncCommunicator = new AsyncCommunicator( clientSession );
            asyncCommunicator.start();
		}
	}

	public void stopCommandProcessing() {
        RTSPLIB.CloseConnection();
	}
	
    public HLMessage getMessage()  {
    	byte[] pThisBuffer = null;
    	HLMessage pMsg = null;
    	
    	int iRet;
      	int iMsgSize;
    	final int iTotalHdrSize = HLMessage.HEADER_SIZE;
    	
    	if ( m_iNDequeue > 0 ) {
    		// cleanup whatever is left from last time    	
        	m_iNBuffer -= m_iNDequeue;
        	// Shifts any bytes past the returned message to the front. This overwrites the
        	// previously returned message, so a caller must finish with it before calling again.
        	System.arraycopy( m_pBuffer, m_iNDequeue, m_pBuffer, 0, m_iNBuffer );
        	m_iNDequeue = 0;
    	}
    	
    	// Read at least the header, recv returns 0 if socket is disconnected
    	// So a WaitRead is needed
      	while ( m_iNBuffer < iTotalHdrSize ) {
      		// Waits up to 10 seconds per read. On timeout or disconnect it returns null, and any
      		// header bytes already counted in m_iNBuffer are kept for the next call.
      		if ( !RTSPLIB.WaitReadState( 10000 ) ) {
      			System.out.println( "Dead read waiting for a header" );
      			return pMsg;
      		}
      		// Asks only for the header bytes still missing.
      		iRet =   iTotalHdrSize - m_iNBuffer;
      		iRet = RTSPLIB.Recv( m_pBuffer, m_iNBuffer, iRet );
      		m_iNBuffer += iRet;
      		
      		if ( !RTSPLIB.IsConnected() ) {
      			return pMsg;      			
      		}
      	}
		
    	// lets figure out what we have here
      	int iMessageSize = HLMessage.extractDataSize( m_pBuffer );

		pThisBuffer = m_pBuffer; // by default
		
		// A negative size, or one above 1,000,000, is treated as a corrupt stream and returns
		// null.
		if ( iMessageSize < 0 ) {
			System.out.println( "ERROR: Bad Message Size < 0" );
			return pMsg;
		} else if ( iMessageSize > m_pBuffer.length - HLMessage.HEADER_SIZE ) {
			if ( iMessageSize <= 1000000 ) {
				// this is OK, but I need more buffer
				pThisBuffer = new byte[ iMessageSize + HLMessage.HEADER_SIZE  ];
				System.arraycopy( m_pBuffer, 0, pThisBuffer, 0, m_iNBuffer );
			} else {
				System.out.println( "ERROR: Message Size too big, stream corrupted" );
				return pMsg;
			}
		} else {
			// read the rest of what we need.
			iMsgSize = iMessageSize + iTotalHdrSize;
			do { 
		      	if ( m_iNBuffer < iMsgSize ) {
	        		// The rest of a standard message may take up to 30 seconds per wait.
	        		if ( !RTSPLIB.WaitReadState( 30000 ) ) {
	        			System.out.println( "Error: Dead read after message header STD message" );
	        			return pMsg;
	        		}      					
		      		iRet =   iTotalHdrSize + iMessageSize - m_iNBuffer;
		      		iRet = RTSPLIB.Recv( m_pBuffer, m_iNBuffer, iRet );
		      		m_iNBuffer += iRet;

		      		if ( !RTSPLIB.IsConnected() ) {
		      			return pMsg;      			
		      		}
		      	} else {
		      		break;
		      	}	
			} while ( true );
      	
			iMsgSize = iMessageSize + iTotalHdrSize;
			
			// Marks this message for removal at the start of the next call, since it still
			// occupies m_pBuffer.
			m_iNDequeue = iMsgSize;    	
			pMsg = new HLMessage( pThisBuffer, iMsgSize );
	    	
	    	return pMsg;
		}

		int iTotalMsgSize = iTotalHdrSize + iMessageSize;
		do { // complete the data transmission
	      	if ( m_iNBuffer < iTotalMsgSize ) {
        		if ( !RTSPLIB.WaitReadState( 10000 ) ) {
        			System.out.println( "Error: Dead read after message header LARGE message" );
        			return pMsg;
        		}      					
	      		iRet =   iTotalHdrSize + iMessageSize - m_iNBuffer;
	      		// Reads into the dedicated array, not into m_pBuffer.
	      		iRet = RTSPLIB.Recv( pThisBuffer, m_iNBuffer, iRet );
	      		m_iNBuffer += iRet;

	      		if ( !RTSPLIB.IsConnected() ) {
	      			return pMsg;      			
	      		}
	      	} else {
	      		break;
	      	}	
		} while ( true );

      	iMsgSize = iMessageSize + iTotalHdrSize;

		// The whole message now lives in its own array, so the shared buffer is emptied.
		m_iNDequeue = 0;
		m_iNBuffer  = 0;			
		pMsg = new HLMessage( pThisBuffer, iMsgSize );
    	
    	return pMsg;

	}
	
}
