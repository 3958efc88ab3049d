/*
 * Asks for the password of the remote controller named by the "SystemName" extra and tries a
 * remote login with it on a background thread. The keyboard Go action and the OK menu item both
 * read the password and disable the field. If no attempt is alive, they start run() on a new
 * thread and call invalidateOptionsMenu, so onPrepareOptionsMenu disables OK while the thread
 * runs. run() opens the viewer on success. On failure it restarts the list screen and re-enables
 * input. Login status text is shown through runOnUiThread.
 */
package com.zalmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solbetor.CConnectionListener;
import com.solbetor.GViewerActivity;
import com.solbetor.communication.HLCommunicationServer;

public class PasswordEntryActivity extends Activity implements Runnable 
{
	String 	m_szSystemName 	= null;
	/**
	 * Written on the UI thread before the connect thread starts, then read by run().
	 */
	String	m_szPassword	= null;
	Thread	m_pConnectThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.password_entry);
		
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_szSystemName = this.getIntent().getStringExtra( "SystemName" );

		TextView tvSystemName	= (TextView)	findViewById(R.id.system_name);
		tvSystemName.setText( "Connect to: " + m_szSystemName );
		
		final EditText 	tfPass 	= (EditText) findViewById(R.id.system_password);
		
		// Captured because inside the listener "this" is the listener, while the Thread needs this
		// activity as its Runnable.
		final PasswordEntryActivity activity = this;


		tfPass.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	            boolean handled = false;
	            
	            if (actionId == EditorInfo.IME_ACTION_GO) 
	            {
	        		// Go is ignored while an attempt is running.
	        		if ( m_pConnectThread == null || !m_pConnectThread.isAlive() )
	        		{
	        			m_szPassword = tfPass.getText().toString();

	        			m_pConnectThread = new Thread(activity,"RemoteConnectThread");
		        		
		        		tfPass.setEnabled(false);
		        		
	        			m_pConnectThread.start();
	        			
	        			PasswordEntryActivity.this.invalidateOptionsMenu();
	        			
	        			handled = true;
	        		}
	            }
	            // Returning false for other actions leaves them to default handling.
	            return handled;
	        }
	    });
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.action_ok:
	        {
	        	final EditText 	tfPass 		= (EditText)	findViewById(R.id.system_password);
	        	
	        	m_szPassword = tfPass.getText().toString();
	        	
	    		// The same one-attempt-at-a-time check as the Go action.
	    		if ( m_pConnectThread == null || !m_pConnectThread.isAlive() )
	    		{
	    			m_pConnectThread = new Thread(this,"RemoteConnectThread");
	    			m_pConnectThread.start();
		    		
		    		tfPass.setEnabled(false);
		    		
	    			PasswordEntryActivity.this.invalidateOptionsMenu();
	    		}
	        }
			
	        break;
			
	        default:
	        	this.onBackPressed();
	    }
		    
	    return true;
	}
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.new_controller_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Disables item 0 of new_controller_menu only while the thread is alive. The failure path
		// calls invalidateOptionsMenu again, so the menu is rebuilt enabled.
		if ( m_pConnectThread != null && m_pConnectThread.isAlive() )
		{
	    	MenuItem item = menu.getItem(0);
	    	item.setEnabled(false);
		}
		
		return(super.onPrepareOptionsMenu(menu));
	}
	
    @Override
    public void run()
    {
		// Runs on the connect thread; ExecuteRemoteLogin's boolean result selects the success or
		// failure path.
		CMyConnectionListener pListener = new CMyConnectionListener();
		
		if ( HLCommunicationServer.instance().ExecuteRemoteLogin(getApplicationContext(), m_szSystemName, m_szPassword, this, pListener) )
		{
            Intent mainActivity = new Intent( PasswordEntryActivity.this, GViewerActivity.class ) ;
            startActivityForResult(mainActivity,0);
            
            // Closes the password screen once the viewer starts.
            finish();	// Suicide!
		}
		else
		{
	        // On failure the list screen starts again, and this screen stays on the back stack with
	        // its field and OK enabled again for another try.
	        Intent intent = new Intent( PasswordEntryActivity.this, MyControllersListActivity.class ) ;
	        startActivity(intent);
	        
	        // This is the connect thread, so view changes are posted to the UI thread.
	        runOnUiThread(new Runnable() 
	        {
	        	@Override
	        	public void run() 
	        	{
	        		findViewById(R.id.system_password).setEnabled(true);
	        		invalidateOptionsMenu();
	        	}
	        });
		}
	}

	/**
	 * Status can arrive off the UI thread, so the text is copied to a final local and set on the
	 * status view through runOnUiThread.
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
    		final String szThisStatus = sStatus;
    		
    		runOnUiThread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    		    	TextView tfStatus 		= (TextView)	findViewById(R.id.connection_status);
    		    	
    		    	tfStatus.setText( szThisStatus );
    			}
    		});
		}
	}
}
