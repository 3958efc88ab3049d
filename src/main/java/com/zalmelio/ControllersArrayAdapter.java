/*
 * Draws each controller row of the list screen and runs a background timer that polls remote
 * availability. getView colours the row from the item's ControllerDef state and wires its edit
 * button to the owning activity's EditItem with that row's position. StartQueryTimer and
 * StopQueryTimer create and cancel a Timer. Every 5000 ms its task wraps the activity's
 * QueryRemoteAvailability between RTSPLIB begin and cancel remote discovery calls. The
 * m_bQueryRunning flag, shared with the task, skips a tick while an earlier query is still
 * running.
 */
package com.zalmelio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solbetor.startup_nav.ControllerDef;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

public class ControllersArrayAdapter extends ArrayAdapter 
{
	/**
	 * Null while no polling is scheduled; StartQueryTimer tests it, so repeated starts do not
	 * stack timers.
	 */
	Timer 						m_pRefreshTimer 					= null;
	boolean						m_bQueryRunning 					= false;

	MyControllersListActivity 	m_pActivity;
	
    
	public 	ControllersArrayAdapter(Context context, int resource, int textViewResourceId, ControllerDef[] objects, MyControllersListActivity activity) 
	{
		super(context, resource, textViewResourceId, objects);

		m_pActivity = activity;
	}

	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	    // ArrayAdapter inflates or reuses the row and fills the name TextView from the item's
	    // toString.
	    View view =super.getView(position, convertView, parent);
	    TextView pStatus;
	    
	    pStatus = ((TextView)view.findViewById(R.id.status));
	    ControllerDef pDef = (ControllerDef)getItem(position);

	    pStatus.setText(pDef.State());
	    
	    // Error state wins and gives a dark red row with pink text. Otherwise the background
	    // depends on whether the entry is connecting and the text colour on whether it is online,
	    // independently of each other.
	    if (pDef.IsErrorState())
	    {
		    view.setBackgroundColor(0xFF800000);
		    pStatus.setTextColor(0xFFFF9090);
	    }
	    else
	    {
	    	if (pDef.IsConnecting())
	    		view.setBackgroundColor(0xFF006000);
	    	else
	    		view.setBackgroundColor(0xFF000000);

	    	if ( pDef.IsOnline() )
	    		pStatus.setTextColor(0xFF00FF00);
	    	else
	    		pStatus.setTextColor(0xFF909090);
	    }
	    
	    ImageButton pButton = (ImageButton)view.findViewById(R.id.ControllerEdit);

	    final int iMyPosition = position; 
	    
	    // A new listener is set on every bind because a recycled row view still carries the
	    // listener of the position it showed before.
	    pButton.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	            m_pActivity.EditItem(iMyPosition);
	        }
	    });
	    
	    return(view);
	}
	
	public void StartQueryTimer()
	{
		if ( m_pRefreshTimer == null )
		{
			m_pRefreshTimer = new Timer();
			// The first run is immediate (delay 0), then it repeats every 5000 ms.
			m_pRefreshTimer.schedule(new QueryRemoteAvailabilityTask(m_pActivity), 0, 5000);
		}
	}
	
	public void StopQueryTimer()
	{
		if ( m_pRefreshTimer != null )
			m_pRefreshTimer.cancel();
	
		// Cleared so the next StartQueryTimer builds a new Timer, since a cancelled
		// java.util.Timer cannot be scheduled again.
		m_pRefreshTimer = null;
	}
	
	class QueryRemoteAvailabilityTask extends TimerTask
	{
		MyControllersListActivity m_pContext;
		
		public QueryRemoteAvailabilityTask(MyControllersListActivity pContext)
		{
			m_pContext = pContext;
		}
		
		@Override
		public void run() 
		{
			// Runs on the timer thread; if a query is still in progress, this tick does nothing.
			if ( !m_bQueryRunning )
			{
				m_bQueryRunning = true;
				
				RTSPLIB.BeginRemoteDiscovery();
		
				m_pContext.QueryRemoteAvailability();
				
				RTSPLIB.CancelRemoteDiscovery();
				
				m_bQueryRunning = false;
			}
		}
	}
}
