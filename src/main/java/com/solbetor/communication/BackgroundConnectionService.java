/*
 * Waits in a background thread for connection requests and, when a beacon-connect message arrives,
 * reconnects to the address it carries and opens the viewer. Android starts the service, and
 * onCreate launches the thread that loops on RTSPLIB.WaitConnectionRequest. Each reply is parsed
 * as an HLMessage into an address, a code, an action verb and a text. A successful reconnect wakes
 * the screen, sets g_bServiceStartup and launches GViewerActivity with the code as both "cid" and
 * "pw". onTaskRemoved schedules a restart one second later, so the loop keeps running after the
 * task is removed.
 */
package com.solbetor.communication;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.system.HLMediaPlayer;
import com.solbetor.system.HLMsgDefs;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BackgroundConnectionService extends Service implements Runnable {
	protected Thread 	m_pThread = null;
	/**
	 * Cleared by onDestroy and set again by onStartCommand. It is volatile so the worker thread
	 * sees the change, but the loop checks it only after each WaitConnectionRequest returns, so a
	 * stop takes effect once the current wait ends.
	 */
	protected volatile boolean   m_bRun = true;
	/**
	 * Static flag, reset to false every time a wait returns and set to true only after a
	 * successful ExecuteReconnectDirect.
	 */
	public 	static boolean g_bServiceStartup = false;

	@Override
	public IBinder onBind(Intent arg0) {
		// Started service only: binding is not supported, so callers get no binder.
		return null;
	}
	
	@Override
	public void onCreate() {
		// One worker thread per service instance; onStartCommand, which may run many times, never
		// starts another.
		m_pThread = new Thread(this, "RemoteConnectThread");
		m_pThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		m_bRun = false;
		System.err.println( "BackgroundConnectionService stop signalled" );
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		m_bRun = true;
		System.out.println( "BackgroundConnectionService() has started");
		return START_STICKY; // run until explicitly stopped.
	}
	
	// Main thread loop
	@Override
	public void run() {
		byte[] byBuffer = new byte[1024];
		
		while ( m_bRun ) {
				
				String sDeviceID = Settings.Secure.getString( getApplicationContext().getContentResolver(),
				        Settings.Secure.ANDROID_ID );
				// Blocks until a request arrives or the call gives up; a nonzero result is the
				// number of bytes written into byBuffer, which is reused on every iteration.
				int iResult = RTSPLIB.WaitConnectionRequest( sDeviceID, byBuffer);
				
				// when we connect from the server we indicate there's NOT a startup
				//
				g_bServiceStartup = false;
				
				// Otherwise we probably timed out waiting for a connect message
				if ( iResult != 0 ) {
					System.out.println( "Got " + iResult + " bytes back on background connection socket" );

					HLMessage msg = new HLMessage( byBuffer, iResult );					
					switch ( msg.getMessageID() ) {
					case HLMsgDefs.HLM_TSCLIENT_BEACON_CONNECT:
						PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
						// The partial wake lock keeps the CPU running through the reconnect; it is
						// released at the end of this case whether or not the reconnect succeeds.
						PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "My CPU lock" );
						wakeLock.acquire();	
						
						byte[] byAddress = new byte[16];
						// Payload layout after the 8-byte header is 16 address bytes, 4 skipped
						// bytes, then three length-prefixed strings. The address is copied
						// straight from the buffer, so the read index is moved past it by hand.
						System.arraycopy( byBuffer, HLMessage.HEADER_SIZE, byAddress, 0, 16 );
						msg.SkipBytes( 16 );
						msg.SkipBytes( 4 );
 						String szCode   = msg.getString();
						String szActionVerb = msg.getString();
						String szMessage   = msg.getString();
					
						System.out.println( "Got CONNECTION Req: Code=" + szCode + " Action=" + szActionVerb + 
						" Msg:" + szMessage ); 
						
						GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_G_MDU;
						GConnectActivity.Init(getBaseContext());
						
						HLCommunicationServer.instance().ResetSessionID();
						
						if ( HLCommunicationServer.instance().ExecuteReconnectDirect( getBaseContext(), null,  byAddress, szCode ) ) {
							
							g_bServiceStartup = true;
							
							// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired,
							// and ON_AFTER_RELEASE keeps it lit briefly after the release below,
							// so the viewer appears even on a sleeping device.
							PowerManager.WakeLock wakeLockScreen = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "My CPU lock");
							wakeLockScreen.acquire();
							
							GViewerActivity.g_bTerminateOnDisconnect = true;
							Intent ViewerIntent = new Intent( getBaseContext(), GViewerActivity.class );
							// FLAG_ACTIVITY_NEW_TASK is required because the activity is started
							// from a service context rather than from an activity.
							ViewerIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							Bundle extras = new Bundle();
							extras.putString( "cid", szCode );
							extras.putString( "pw", szCode );
							ViewerIntent.putExtras( extras );
	

						       Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
						       if ( v != null ) {
								   long[] pattern = {500, 0, 500};
							       v.vibrate(pattern, -1);
						       } // TODO: fall back alert for the case of no vibrate service
						       
							if ( v != null ) v.vibrate( 500 );
							getApplication().startActivity( ViewerIntent );
							
							HLMediaPlayer.Instance( getBaseContext() ).SetVolume( 100, AudioManager.STREAM_MUSIC );
		
							wakeLockScreen.release();
						}
						wakeLock.release();
						
						break;			
					}
				}
		}
      
		
		System.err.println( "BackgroundConnectionService has stopped" );

	}
	
	@Override
	public void onTaskRemoved( Intent rootIntent ) {
	    Intent restartServiceIntent = new Intent( getApplicationContext(), this.getClass() );
	    restartServiceIntent.setPackage( getPackageName() );
	    // FLAG_ONE_SHOT lets this pending intent fire only once; request code 1 identifies it.
	    PendingIntent restartServicePendingIntent = PendingIntent.getService( getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT );
	    AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService( Context.ALARM_SERVICE );
	    // ELAPSED_REALTIME does not wake a sleeping device, so the restart happens one second
	    // later or at the next wakeup, whichever comes last.
	    alarmService.set( AlarmManager.ELAPSED_REALTIME,  SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent );
	    super.onTaskRemoved(rootIntent);
	}
	
}
