/*
 * Lists the controllers found by RTSPLIB local discovery by display name and returns the picked
 * one's position in a SystemIndex extra with RESULT_OK. A Timer polls discovery every 500 ms and
 * replaces both name lists and the adapter when a change is reported. On TPx platforms, after more
 * than ten ticks it picks the controller named in prefs by itself. m_eState marks the list
 * dismissed once a choice is made or back is pressed, so onResume does not restart polling. onStop
 * cancels the timer.
 */
package com.solbetor;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalmelio.R;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

public class ControllerListActivity extends ListActivity
{
	/**
	 * ACTIVE while the list may still refresh; DISMISSED once a controller is picked or back is
	 * pressed.
	 */
	enum CONTROLLER_LIST_STATE
	{
		CONTROLLER_LIST_STATE_ACTIVE,
		CONTROLLER_LIST_STATE_DISMISSED
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		m_eState = CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_ACTIVE;

		// Display and system name arrays are parallel, so a clicked position also indexes the
		// system name list.
		int nControllers = RTSPLIB.NLocalDiscovery();
		m_sDisplayNames = new String[nControllers];
		m_sSystemNames = new String[nControllers];
		for (int i=0;i<nControllers;i++)
		{
			m_sDisplayNames[i] = FixName(RTSPLIB.LocalDiscoverySystem(i));
			m_sSystemNames[i] = RTSPLIB.LocalDiscoverySystem(i);
		}

		// Set our view from the "ControllerList" layout resource
		setListAdapter(new ArrayAdapter<String>(this,R.layout.controller_list,m_sDisplayNames));

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setTextFilterEnabled(true);
		//
		// Now set the item click listener
		//
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Ignores a position beyond the system name list, which the timer can replace.
				if (position >= m_sSystemNames.length)
					return;
				m_eState = CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_DISMISSED;
				m_pRefreshTimer.cancel();
				Intent pIntent = getIntent();
				pIntent.putExtra("SystemIndex",position);
				setResult(RESULT_OK, pIntent);
				finish();
            }
		});
		m_pRefreshTimer = new Timer();
		// First refresh runs at once, then every 500 ms.
		m_pRefreshTimer.schedule(new RefreshTask(this),0,500);
	 }


	@Override
	protected void onStop()
	{
		super.onStop();
		// A cancelled Timer cannot be rescheduled, so the field is nulled and onResume builds a
		// new one.
		if (m_pRefreshTimer != null)
			m_pRefreshTimer.cancel();
		m_pRefreshTimer = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (m_pRefreshTimer == null)
		{
			if (m_eState == CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_ACTIVE)
			{
				m_pRefreshTimer = new Timer();
				m_pRefreshTimer.schedule(new RefreshTask(this),0,500);
			}
		}
	}

	//
	// FixName()
	//
	protected String FixName(String sName)
	{
		// Replaces the seven-character prefix with a fixed label and a space and keeps the rest,
		// so that prefix followed by 1 becomes the label, a space and 1.
		if (sName.startsWith("VALIANT"))
		{
			String sNew = "MRC6430 ";
			sNew += sName.substring(7);
			return(sNew);
		}
		return (sName);
	}
	// Create refresh task
	class RefreshTask extends TimerTask
	{
		public RefreshTask(ControllerListActivity pContext)
		{
			m_pContext = pContext;
		}

		@Override
		public void run() 
		{
			int i;
			// Counts every tick, changed or not; at 500 ms per tick the 11th, about 5 s after
			// start, is the first with a count above 10.
			m_iCounter++;
			// The lists are rebuilt only when CheckLocalDiscovery returns true.
			if (RTSPLIB.CheckLocalDiscovery())
			{
				int nControllers = RTSPLIB.NLocalDiscovery();
				// Filled before they are shared, so the UI thread only ever sees complete arrays.
				final String[] sDisplayNames = new String[nControllers];
				String[] sSystemNames = new String[nControllers];
				for (i=0;i<nControllers;i++)
				{
					sDisplayNames[i] = FixName(RTSPLIB.LocalDiscoverySystem(i));
					sSystemNames[i] = RTSPLIB.LocalDiscoverySystem(i);
				}
				m_sDisplayNames = sDisplayNames;
				m_sSystemNames = sSystemNames;
				// This task runs on the Timer's thread, so the adapter is replaced on the UI
				// thread.
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						m_pContext.setListAdapter(new ArrayAdapter<String>(m_pContext,R.layout.controller_list,sDisplayNames));
					}
				});
			}
			//
			// On TPx platform after more than 10 refresh ticks automatically choose 
			// controller defined in prefs if it exists.
			//
			Prefs MyPrefs = new Prefs();
			MyPrefs.Read(getApplicationContext());
			String szMyCtlr = MyPrefs.m_sLocalSystemName;
			// The target is the local system name from prefs, or the first controller definition's
			// text when any exist.
			if (MyPrefs.NControllerDef() > 0)
				szMyCtlr = MyPrefs.ControllerDefs(0).toString();

			if (GConnectActivity.IsTPx())
			{
				if (m_iCounter > 10)
				{
					// Each matching entry posts a Runnable that marks the list dismissed, stops
					// the timer and returns that index as a click does.
					for (i=0;i<m_sSystemNames.length;i++)
					{
						if (m_sSystemNames[i].equals(szMyCtlr))
						{
							final int idx = i;
							runOnUiThread(new Runnable() 
							{
	            				public void run() 
								{
		            				m_eState = CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_DISMISSED;
									if (m_pRefreshTimer != null)
										m_pRefreshTimer.cancel();
									Intent pIntent = getIntent();
									pIntent.putExtra("SystemIndex",idx);
									setResult(RESULT_OK, pIntent);
									finish();
	            				}
							});
						}
					}
				}
			}
		}

		ControllerListActivity m_pContext;
	}

	@Override
	public void onBackPressed() 
	{
		// Stops the refresh before leaving; marking the list dismissed keeps onResume from
		// starting it again.
		m_pRefreshTimer.cancel();
	    super.onBackPressed();
		m_eState = CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_DISMISSED;
	    finish();
	}

	protected Timer 					m_pRefreshTimer;
	/**
	 * Static, so the arrays are shared across instances and replaced from the timer thread.
	 */
	static private String[] 			m_sDisplayNames;
	static private String[] 			m_sSystemNames;
	protected CONTROLLER_LIST_STATE 	m_eState = CONTROLLER_LIST_STATE.CONTROLLER_LIST_STATE_ACTIVE;
	/**
	 * Ticks counted by RefreshTask for the auto-select delay.
	 */
	protected int						m_iCounter;
}
