/*
 * Relays each status string to the GConnectActivity given at construction through its
 * postUpdateStatus method.
 */
package com.solbetor;

public class CConnectionListener {
	public CConnectionListener(GConnectActivity pActivity)
	{
		m_pActivity = pActivity;
	}
	public void 			OnStatusChanged(String sStatus)
	{
		m_pActivity.postUpdateStatus(sStatus);
	}
	protected GConnectActivity 	m_pActivity;
	
}
