/*
 * Lists the saved controllers, keeps their local and remote availability current, and logs in to
 * the one the user taps. onCreate sets global app values, loads Prefs into a compact array and
 * binds it to ControllersArrayAdapter. It also starts two pollers: a 500 ms local-discovery task
 * in this class and the adapter's 5000 ms remote task. onPause, onStop and the paths to other
 * screens stop the polling and cancel network discovery, and onResume restarts them. A tap either
 * opens PasswordEntryActivity or starts a connect thread running run(). Entry changes from the
 * pollers and the login listener reach the list through runOnUiThread and onContentChanged.
 */
package com.zalmelio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.solbetor.CConnectionListener;
import com.solbetor.startup_nav.ControllerDef;
import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.controller.ResourceManager;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

public class MyControllersListActivity extends ListActivity implements Runnable 
{
	/**
	 * Timer of the local poll. It is null while stopped, and onResume and the failure path of
	 * run() test that before making a new one.
	 */
	Timer						m_pRefreshTimer						= null;
	/**
	 * Holds only the non-null Prefs entries in slot order, so a list position indexes it directly.
	 */
	ControllerDef[]				m_pControllers						= null;
	Thread						m_pConnectThread					= null;
	/**
	 * The entry being connected. It is set on the UI thread in onListItemClick and read by run()
	 * and the listener on other threads.
	 */
	ControllerDef				m_pSelected							= null;
	ControllersArrayAdapter		m_pAdapter							= null;
		
	@Override
	@SuppressLint("NewApi") @TargetApi(14) 
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate(savedInstanceState);
		
		GConnectActivity.s_iApplicationType = 4;
		GConnectActivity.s_iPlatformType    = GConnectActivity.PLATFORM_TYPE_DEFAULT;
		
		// Initialises ResourceManager only the first time, so recreating this screen keeps the
		// existing instance.
		if ( ResourceManager.Instance() == null )
		    ResourceManager.Init(this.getBaseContext());
		
		String sPath = getApplicationContext().getFilesDir().getAbsolutePath();

		RTSPLIB.SetLocalPath( sPath );
		RTSPLIB.SetProductID(0);
		
		GConnectActivity.g_LoginClass = MyControllersListActivity.class;
		
	    Prefs MyPrefs = new Prefs();
	    MyPrefs.Read(this.getApplicationContext());

	    // Assumes NControllerDef equals the number of non-null slots among the MAX_CTLR_DEF read
	    // below. For example, filled slots 0 and 3 with a count of 2 become positions 0 and 1, and
	    // a larger count of filled slots would overrun the array.
	    m_pControllers = new ControllerDef[MyPrefs.NControllerDef()];
	    
	    int iN = 0;
	    
	    for ( int i = 0; i < Prefs.MAX_CTLR_DEF; i++ )
	    {
	    	ControllerDef pDef = MyPrefs.ControllerDefs(i);
	    	
	    	if ( pDef != null )
	    	{
	    		m_pControllers[iN++] = pDef;
	    	}
	    }
	    
	    // Rows use controllers_list_item, with R.id.name receiving each entry's toString.
	    m_pAdapter = new ControllersArrayAdapter(this.getApplicationContext(), R.layout.controllers_list_item, R.id.name, m_pControllers, this);

	    this.setListAdapter(m_pAdapter);
	    
		setContentView(R.layout.controllers_list);

		getActionBar().setDisplayShowHomeEnabled(true);
		
		ListView lv = getListView();   
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setSelector(android.R.color.holo_red_dark);

		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		
		// Local poll: first run at once, then every 500 ms, alongside the adapter's remote poll.
		m_pRefreshTimer = new Timer();
		m_pRefreshTimer.schedule(new QueryLocalAvailabilityTask(this), 0, 500);
		m_pAdapter.StartQueryTimer();
		
		RTSPLIB.BeginNetworkDiscovery( 0, 0 );
	}
		
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Both onPause and onStop call this; StopQueries tolerates repeats because it null-checks
		// the timer.
		StopQueries();

		RTSPLIB.CancelNetworkDiscovery();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();

		StopQueries();

		RTSPLIB.CancelNetworkDiscovery();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

	    // onResume also follows onCreate, and this check keeps it from adding a second local timer
	    // in that case.
	    if ( m_pRefreshTimer == null )
	    {
			m_pRefreshTimer = new Timer();
			m_pRefreshTimer.schedule(new QueryLocalAvailabilityTask(this), 0, 500);
	    }
	    
		m_pAdapter.StartQueryTimer();
		
		RTSPLIB.BeginNetworkDiscovery(0, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.controller_list_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		// Only one connect attempt at a time; a tap while the thread is alive just clears the
		// selection highlight.
		if ( m_pConnectThread == null || !m_pConnectThread.isAlive() )
		{
			StopQueries();
			
			m_pSelected = m_pControllers[position];
			
			// A remote entry with no stored password goes to the password screen. A local entry,
			// or a remote one with a password, is connected from here on a new thread.
			if ( !m_pSelected.IsLocal() && !m_pSelected.HavePassword() )
			{
				StopQueries();

				RTSPLIB.CancelNetworkDiscovery();

				Intent intent = new Intent(this, PasswordEntryActivity.class) ;
	            intent.putExtra( "SystemName", m_pSelected.toString() );
				startActivity(intent);
			}
			else
			{
				m_pControllers[position].SetConnectionText("Connecting...");
				
				onContentChanged();
				
				v.setSelected(true);
				
				// The new thread executes this activity's run().
				m_pConnectThread = new Thread(this,"RemoteConnectThread");
				m_pConnectThread.start();
			}
		}
		else
		{
			getListView().clearChoices();
			getListView().requestLayout();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case R.id.action_new_controller:
	    	{
				StopQueries();
				
				RTSPLIB.CancelNetworkDiscovery();
				
			    Intent intent = new Intent( this, NewControllerActivity.class ) ;
			    startActivity(intent);
	    	}
	    	return true;

	    	default:
	    		return super.onOptionsItemSelected( item );
	    }
	}
	
	public void EditItem( int iIdx )
	{
		StopQueries();
		
		RTSPLIB.CancelNetworkDiscovery();
		
		Intent intent = new Intent( this, EditControllerActivity.class ) ;
		intent.putExtra( "ControllerIdx", iIdx );
		
		startActivity(intent);
	}
	
	/**
	 * Stops both pollers; network discovery is cancelled separately by each caller that needs it.
	 */
	protected void StopQueries()
	{
		if ( m_pRefreshTimer != null )
			m_pRefreshTimer.cancel();
	
		m_pRefreshTimer = null;
		
		m_pAdapter.StopQueryTimer();
	}
	
	/**
	 * Called on the adapter's timer thread between its begin and cancel remote discovery calls.
	 * Each entry is queried by its toString name, and the list refresh is posted to the UI thread.
	 */
	public void QueryRemoteAvailability()
	{
		boolean bDiff = true;
		
		for ( int i = 0; i < m_pControllers.length; i++ )
		{
			int iResult = RTSPLIB.QueryRemoteAvailability( m_pControllers[i].toString() );

			if ( m_pControllers[i].SetRemote( iResult ) )
				bDiff = true;
		}
		
		if ( bDiff )
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					onContentChanged();
				}
			});
		}
	}
	
    @Override
    public void run()
    {
    	// Runs on the connect thread; m_pSelected was set before the thread started.
    	if ( m_pSelected != null )
    	{
    		boolean retCode;

    		CMyConnectionListener pListener = new CMyConnectionListener();

    		// A negative local index means local discovery has not matched the entry. Login then
    		// goes the remote way with name and stored password; otherwise it uses the discovery
    		// slot.
    		if ( m_pSelected.LocalIndex() < 0 )
    		{
	            String systemName = m_pSelected.toString();
	            String password	  = m_pSelected.Password();
	
	            retCode = HLCommunicationServer.instance().ExecuteRemoteLogin(getApplicationContext(), systemName, password, this, pListener );
    		}
    		else
    		{
    	    	RTSPLIB.LocalDiscoverySystem( m_pSelected.LocalIndex() );

    			retCode = HLCommunicationServer.instance().ExecuteLoginDiscoverySystem( getApplicationContext(), m_pSelected.LocalIndex(), this, pListener );
    		}
    		
    		if ( retCode )
    		{
        		RTSPLIB.CancelNetworkDiscovery();
        		
        		m_pSelected.SetConnectionText("");
        		
	            Intent mainActivity = new Intent( MyControllersListActivity.this, GViewerActivity.class ) ;
	            startActivityForResult(mainActivity,0);
	            
	            // The list closes once the viewer starts.
	            finish();	// Suicide!
    		}
    		else
    		{
    			// Starts a countdown that the 500 ms local task decrements. The error status is
    			// cleared after 8 ticks, about 4 seconds.
    			m_pSelected.ErrorCounter(8);
    			
    			runOnUiThread(new Runnable() 
    				{
    					@Override
    					public void run() 
    					{
    						getListView().clearChoices();
    						getListView().requestLayout();
    					}
    				});

    			// Restarts the polling stopped at the tap; the null check keeps a single local
    			// timer.
    			if ( m_pRefreshTimer == null )
    			{
    				m_pRefreshTimer = new Timer();
    				m_pRefreshTimer.schedule(new QueryLocalAvailabilityTask(this), 0, 500);
    			}

        		m_pAdapter.StartQueryTimer();
    		}
    	}
	}
    
	/**
	 * Receives login status on the login's thread, stores it as the selected entry's connection
	 * text and posts a list refresh.
	 */
	public class CMyConnectionListener extends CConnectionListener
	{
		public CMyConnectionListener()
		{
			super(null);
		}
		
		@Override
		public void OnStatusChanged(String sStatus) 
		{
    		if ( m_pSelected != null )
    		{
        		m_pSelected.SetConnectionText(sStatus);
        		
        		runOnUiThread(new Runnable() 
        		{
        			@Override
        			public void run() 
        			{
        				onContentChanged();
        			}
        		});
    		}
		}
	}
	
	class QueryLocalAvailabilityTask extends TimerTask
	{
		MyControllersListActivity m_pContext;
		
		public QueryLocalAvailabilityTask(MyControllersListActivity pContext)
		{
			m_pContext = pContext;
		}
		
		@Override
		public void run() 
		{
			boolean bDiff = false;
			int		iThis;

			// First pass counts down error counters. An entry set to 8 on failure reaches 0 on the
			// eighth tick, and its connection text is then cleared.
			for ( iThis = 0; iThis < m_pControllers.length; iThis++ )
			{
				int iErrorCounter = m_pControllers[iThis].ErrorCounter();
				
				if ( iErrorCounter > 0 )
				{
					--iErrorCounter;
					m_pControllers[iThis].ErrorCounter(iErrorCounter);
					
					if ( iErrorCounter == 0 )
					{
						m_pControllers[iThis].SetConnectionText("");
						
						bDiff = true;
					}
				}
			}
			
			// Refreshes discovery results before reading their count and names.
			RTSPLIB.CheckLocalDiscovery();
			
			int nControllers = RTSPLIB.NLocalDiscovery();
			
			for ( iThis = 0; iThis < m_pControllers.length; iThis++ )
			{
				// Stays -1 when no discovered name equals the entry's toString, which run() then
				// treats as not local.
				int iThisIdx = -1;
				
				// Stops at the first match, so duplicate discovered names map to the lowest index.
				for ( int i = 0; i < nControllers && iThisIdx == -1; i++ )
				{
					String szName = RTSPLIB.LocalDiscoverySystem(i);

					if ( szName.equals( m_pControllers[iThis].toString() ) )
						iThisIdx = i;
				}

				// A true result from SetLocal marks the list for refresh.
				if ( m_pControllers[iThis].SetLocal( iThisIdx ) )
					bDiff = true;
			}

			if ( bDiff )
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						m_pContext.onContentChanged();
					}
				});
			}
		}
	}	
}
