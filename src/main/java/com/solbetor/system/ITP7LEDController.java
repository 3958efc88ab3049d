/*
 * Drives a two-pin GPIO LED from mic and camera on/off reports, which are folded into one bit
 * state. Each real state change picks a color: camera on starts a timer task that alternates
 * yellow and red every second, mic alone shows red, and nothing on turns the LED off.
 */
package com.solbetor.system;

import com.cyratro.server.GPIOService;

import java.util.Timer;
import java.util.TimerTask;

public class ITP7LEDController extends ILEDController
{
	static {
        System.loadLibrary("gpio");
    }	
	/**
	 * Static, so every controller shares one timer thread for its blink tasks.
	 */
	static Timer m_pBlinkerTimer = new Timer( "Camera Blink Timer" );
	GPIOService m_gpioService = new GPIOService();
	
	/**
	 * Bit set of STATE_MIC_ON and STATE_CAMERA_ON, so it ranges from 0 to 3.
	 */
	protected int m_iState = 0;
	protected final int STATE_MIC_ON = 1;
	protected final int STATE_CAMERA_ON = 2;
	CameraBlinker m_pBlinkerTask = null;
	
	public ITP7LEDController() 
	{
	}

	@Override
	public void yellow() 
	{
		System.out.println("yellow");
		m_gpioService.SetGPIOHigh( 97 );
		m_gpioService.SetGPIOHigh( 96 );
	}

	@Override
	public void green() 
	{
		System.out.println("green");
		m_gpioService.SetGPIOLow( 96 );
		m_gpioService.SetGPIOHigh( 97 );
	}

	@Override
	public void red() 
	{
		System.out.println("red");
		m_gpioService.SetGPIOLow( 97 );
		m_gpioService.SetGPIOHigh( 96 );
	}

	@Override
	public void off() 
	{
		System.out.println("off");
		m_gpioService.SetGPIOLow( 97 );
		m_gpioService.SetGPIOLow( 96 );
	}
	
	@Override
	public synchronized void MicStateChanged( boolean bIsOn )
	{
		// Works on a copy so UpdateState runs only when the bit really flips; repeating the same
		// report does nothing.
		int iThisState = m_iState;
		if ( bIsOn )
			iThisState |= STATE_MIC_ON;
		else	
			iThisState &= ~STATE_MIC_ON;
		
		if ( iThisState != m_iState ) {
			m_iState = iThisState;
			UpdateState();
		}
	}
	
	@Override
	public synchronized void CameraStateChanged( boolean bIsOn )
	{
		int iThisState = m_iState;
		if ( bIsOn )
			iThisState |= STATE_CAMERA_ON;
		else	
			iThisState &= ~STATE_CAMERA_ON;
	
		if ( iThisState != m_iState ) {
			m_iState = iThisState;
			UpdateState();
		}
	}
	
	protected void UpdateState()
	{
	// Camera on, with or without mic (2 or 3), wins over mic alone.
	switch( m_iState )
		{
		case STATE_CAMERA_ON:
		case (STATE_MIC_ON|STATE_CAMERA_ON):
			// Creates a task only when none runs, so going from 2 to 3 keeps the current blink
			// instead of stacking a second one.
			if ( m_pBlinkerTask == null ) {
				m_pBlinkerTask = new CameraBlinker( this );
				// Zero delay shows yellow at once, then one tick every 1000 ms.
				m_pBlinkerTimer.scheduleAtFixedRate( m_pBlinkerTask, 0, 1000 );
			}
			break;
			
		case STATE_MIC_ON:
			if ( m_pBlinkerTask != null ) {
				m_pBlinkerTask.cancel();
				m_pBlinkerTask = null;
			}
			red();
			break;
			
		case 0:
		default:
			// Also catches any value outside 0 to 3.
			if ( m_pBlinkerTask != null ) {
				m_pBlinkerTask.cancel();
				m_pBlinkerTask = null;
			}
			off();
			break;
		}
	}
	
	// Blinks the LED yellow once every four ticks, red otherwise, while the camera is on
	private static class CameraBlinker extends TimerTask
	{
		ILEDController	m_pLEDController;
		
		int m_iRunCount = 0;
		
		CameraBlinker( ILEDController pLEDController )
		{
			m_pLEDController = pLEDController;
		}
		
		@Override public void run()
		{
			if ( (m_iRunCount%4) == 0 ) {
				m_pLEDController.yellow();
				// Resetting on each yellow keeps the count cycling 0 to 3: count 0 gives yellow
				// and becomes 1, counts 1 to 3 give red, and then the count is back to 4 and the
				// cycle repeats.
				m_iRunCount = 0;
			} else {
				m_pLEDController.red();
			}
			m_iRunCount++;
		}
	}
}
