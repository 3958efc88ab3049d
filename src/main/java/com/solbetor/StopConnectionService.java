package com.solbetor;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.graphics.RTSPLIB;

/**
 * Gives an open connection 30 seconds to close on its own, then stops it. The service is started,
 * never bound.
 */
public class StopConnectionService extends Service 
{
	private boolean m_bStopped;
	
	public StopConnectionService() 
	{
		m_bStopped = false;
	}

	@Override
	public IBinder onBind( Intent intent ) 
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		m_bStopped = false;
		
		// Is there a connection up?
		if ( !RTSPLIB.IsConnected() )
		{
			// With no connection, the service stops at once and no timer is started.
			stopSelf();
			
			return;
		}

		// Shut the connection down after 30 seconds unless it goes away first
		new CountDownTimer( 30*1000, 1000 )
		{
			public void onTick( long millisUntilFinished )
			{
				// Done?
				if( !RTSPLIB.IsConnected() || m_bStopped )
				{
					cancel();
					stopSelf();
				}
			}

			public void onFinish()
			{
				if ( !m_bStopped && RTSPLIB.IsConnected() )
				{
					System.out.println("Connection ShutDown");
					
					HLCommunicationServer.instance().stopConnection();
				}
				stopSelf();				
			}
		}.start(); 
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Keeps the running timer from stopping the connection after the service is gone.
		m_bStopped = true;
	}
	
	/**
	 * Returns START_STICKY only while a connection is up.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		// Is there a connection up?
		if ( !RTSPLIB.IsConnected() )
			return super.onStartCommand( intent, flags, startId);
			
		// The service is starting, due to a call to startService()
		return START_STICKY;
	}
}
