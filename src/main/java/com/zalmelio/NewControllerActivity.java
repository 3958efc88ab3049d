/*
 * Collects a name, password and save-password choice on the shared controller form and adds them
 * to Prefs as a new controller. The checkbox starts checked, and unchecking it clears and disables
 * the password field. The OK action reads Prefs fresh, calls AddController, writes Prefs back and
 * opens a new controller list. Any other menu item behaves like Back.
 */
package com.zalmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solbetor.Prefs;

public class NewControllerActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_controller);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		final CheckBox cbPass = (CheckBox)findViewById(R.id.save_pass);
		// Checked before the listener is attached, so this initial state does not run it.
		cbPass.setChecked(true);
		
		cbPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				final EditText tfPass = (EditText)findViewById(R.id.new_pass);

				if ( isChecked )
				{
					tfPass.setEnabled(true);
				}
				else
				{
					// Clearing as well as disabling means an unchecked box sends an empty password
					// string to AddController.
					tfPass.setText("");
					tfPass.setEnabled(false);
				}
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
	        	final EditText 	tfName 		= (EditText)	findViewById(R.id.new_name);
	        	final EditText 	tfPass 		= (EditText)	findViewById(R.id.new_pass);
	        	final CheckBox 	cbPass 		= (CheckBox)	findViewById(R.id.save_pass);
	        	
	        	String 	szName 		= tfName.getText().toString();
	        	String 	szPass 		= tfPass.getText().toString();
	        	// Passed to AddController beside the text; when false, the text is empty because
	        	// of the listener above.
	        	boolean bPass 		= cbPass.isChecked();

	    		// Read fresh at save time, so the new entry is added to the currently stored set
	    		// rather than one loaded earlier.
	    		Prefs MyPrefs = new Prefs();
	    		MyPrefs.Read(this.getApplicationContext());

	    		MyPrefs.AddController(szName, szPass, bPass, false, false);
	    		
	    		MyPrefs.Write(this.getApplicationContext());
	    		
	            // Starts a new list screen, which rebuilds its rows from Prefs; the old list and this
	            // screen close.
	            Intent intent = new Intent( this, MyControllersListActivity.class ) ;
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
	        }
			
	        break;
			
	        default:
	        	// Any other item, including the home/up button, acts like Back so the slide-right
	        	// animation runs.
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
}
