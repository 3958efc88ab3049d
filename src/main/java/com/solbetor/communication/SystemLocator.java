/*
 * Ownership of the search lives in one volatile field: start points it at a new thread, stop
 * clears it, and a running thread leaves its loop once the field no longer names it.
 */
package com.solbetor.communication;

import android.content.Context;

import com.solbetor.GConnectActivity;
import com.solbetor.graphics.RTSPLIB;

/**
 * Runs the native local discovery on its own thread and tells the listener what it found once a
 * search window (HLCommunicationServer.SEARCH_TIMEOUT) has passed with systems in the list.
 * Native discovery is left running, so the controller list can go on reading it.
 */
public class SystemLocator implements Runnable
{
	private IDiscoveryListener	m_pListener;
	private volatile Thread		m_pThread = null;

	public SystemLocator(Context ctx, IDiscoveryListener pListener)
	{
		m_pListener = pListener;
	}

	public synchronized void startLocalDiscovery()
	{
		// Starting again replaces the field, so an earlier thread sees it is no longer current and
		// ends without reporting.
		m_pThread = new Thread(this, "SystemLocator");
		m_pThread.start();
	}

	public synchronized void stopLocalDiscovery()
	{
		// No interrupt is sent; the thread notices after its current sleep.
		m_pThread = null;
	}

	@Override
	public void run()
	{
		Thread pThis = Thread.currentThread();
		m_pListener.SetStatus("Searching...");
		while (m_pThread == pThis)
		{
			RTSPLIB.BeginNetworkDiscovery(GConnectActivity.s_iApplicationType, 0);
			try
			{
				Thread.sleep(HLCommunicationServer.SEARCH_TIMEOUT);
			}
			catch (InterruptedException e)
			{
				return;
			}
			RTSPLIB.CheckLocalDiscovery();
			int nSystems = RTSPLIB.NLocalDiscovery();
			// Checked under the same lock as start and stop: a stop during the sleep means no
			// listener call, and zero systems start another round.
			synchronized (this)
			{
				if (m_pThread != pThis || nSystems == 0)
					continue;
				m_pThread = null;
			}
			m_pListener.SetStatus("Found " + nSystems + (nSystems == 1 ? " system" : " systems"));
			if (nSystems == 1)
				m_pListener.OnFoundSingleSystem();
			else
				m_pListener.OnFoundMultiSystem();
		}
	}
}
