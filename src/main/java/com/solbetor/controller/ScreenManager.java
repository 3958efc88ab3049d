package com.solbetor.controller;

import android.os.PowerManager;
import android.os.SystemClock;

import com.solbetor.GConnectActivity;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.system.HLMsgDefs;

import java.util.Timer;
import java.util.TimerTask;

/***************************************************
  Controls the backlight on the screen.
 ***************************************************/
public class ScreenManager
{
	/**
	 * While this is null, the static methods fall back: SetScreenState only switches the backlight
	 * on platform type 2, IsScreenOff reports false, and the other methods do nothing.
	 */
	public static ScreenManager g_pInstance = null;

	// A user activity event is injected into the power manager every
	// second while the screen is on.
	protected PowerManager m_pPowerManager = null;
	/**
	 * This records the requested state, not a reading of the actual backlight.
	 */
	protected boolean      m_bScreenOn     = true; // true, if screen is supposed to be on

	Timer m_Timer = null;

	/***************************************************
	  Creates a new instance of ScreenManager and inserts a user activity
	  every 1000 ms into the power manager.
	 ***************************************************/
	public ScreenManager( PowerManager pm )
	{
		m_pPowerManager = pm;

		// 0x80 is the "on" backlight level used throughout this class, and 0x00 is off.
		if (GConnectActivity.IsTPx())
			RTSPLIB.SetBacklightPower(0x80, GConnectActivity.s_iPlatformType);

		TimerTask MyTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// Activity is only injected while the screen is already on. This keeps it from
					// timing out but never wakes a screen that is off.
					if (m_pPowerManager != null && m_pPowerManager.isScreenOn())
						m_pPowerManager.userActivity(SystemClock.uptimeMillis(), false);
				}
			};
		m_Timer = new Timer();
		// The first run happens after 1000 ms, then it repeats every 1000 ms.
		m_Timer.schedule(MyTask, 1000, 1000);
	}

	/***************************************************
	  Turns on and off the screen
	 ***************************************************/
	public static void SetScreenState( int iState )
	{
		if ( g_pInstance == null )
		{
			// Without an instance, m_bScreenOn is not updated, so IsScreenOff and EnsureScreenOn
			// do not see this change.
			if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4)
			{
				if (iState == 0)
					RTSPLIB.SetBacklightPower(0x00, GConnectActivity.s_iPlatformType); //Disable backlight
				else{
					RTSPLIB.SetBacklightPower(0x80, GConnectActivity.s_iPlatformType);
				}
			}
		}
		else
			g_pInstance.InstanceSetScreenState(iState);
	}

	/***************************************************
	  If the screen was not supposed to be on, it turns it on.
	 ***************************************************/
	public static void EnsureScreenOn()
	{
		if (g_pInstance != null)
			g_pInstance.InstanceEnsureScreenOn();        
	}

	/***************************************************
	  Reports if the screen is off
	 ***************************************************/
	public static boolean IsScreenOff()
	{
		if (g_pInstance == null)
			return false;
		return g_pInstance.InstanceIsScreenOff();
	}

	/***************************************************
	  Disables the screen saver
	 ***************************************************/
	public static void UserActivity()
	{
		if(g_pInstance != null)
			g_pInstance.InstanceUserActivity();
	}

	// Instance Methods
	/***************************************************
	  Turns on or off the screen.
	 ***************************************************/
	protected void InstanceSetScreenState(int iState)
	{
		if (iState == 0){
			m_bScreenOn = false;
			RTSPLIB.SetBacklightPower(0x00, GConnectActivity.s_iPlatformType); //Disable backlight
		}
		else{
			m_bScreenOn = true;
			RTSPLIB.SetBacklightPower(0x80, GConnectActivity.s_iPlatformType);
		}
	}

	/***************************************************
	  Turns on the screen if it is not already on.
	 ***************************************************/
	protected void InstanceEnsureScreenOn()
	{
		if (!m_bScreenOn)
		{
			InstanceSetScreenState(1);

			// Message 20210 with value 1 reports that the screen was turned on locally. It is sent
			// only when the state actually changed from off.
			HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_BACKLIGHT_NOTIFY);
			msg.putInt(1);
			HLCommunicationServer.instance().sendMessage(msg);
		}

	}

	/***************************************************
	  Returns if the screen is off
	 ***************************************************/
	public boolean InstanceIsScreenOff()
	{
		return !m_bScreenOn;
	}

	/***************************************************
	  Disables the screen saver (It goes to sleep if there is no interaction)
	 ***************************************************/
	public void InstanceUserActivity()
	{
		m_pPowerManager.userActivity(SystemClock.uptimeMillis(), false);
	}
}
