/*
 * Edits one saved controller entry, chosen by index, on the same layout used for new controllers.
 * onCreate reads Prefs, takes the ControllerDef at the "ControllerIdx" extra and fills the name,
 * password and save-password fields. The OK action stores the name and either the password or a
 * reset into that entry. The delete action asks for confirmation and then resets the entry. Both
 * then write Prefs and return to a freshly started controller list. m_pDef and m_pPrefs are kept
 * as fields so the menu handlers change and write the same loaded Prefs object.
 */
package com.zalmelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solbetor.startup_nav.ControllerDef;
import com.solbetor.Prefs;

public class EditControllerActivity extends Activity 
{
	ControllerDef 	m_pDef;
	Prefs			m_pPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_controller);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Defaults to index 0 when the key is absent, but getExtras() returns null if the intent
		// has no extras at all, so callers must always put one.
		int iIdx = getIntent().getExtras().getInt( "ControllerIdx", 0 );
		
		m_pPrefs = new Prefs();
		m_pPrefs.Read(getApplicationContext());
		
		m_pDef = m_pPrefs.ControllerDefs(iIdx);
		
		final EditText 	tfName 		= (EditText)		findViewById(R.id.new_name);
		final EditText 	tfPass 		= (EditText)		findViewById(R.id.new_pass);
		final CheckBox 	cbPass 		= (CheckBox)		findViewById(R.id.save_pass);
		
		tfName.setText( m_pDef.toString() );
		tfPass.setText( m_pDef.Password() );
		// The box is set before the listener is attached, so this initial state does not run the
		// listener.
		cbPass.setChecked( m_pDef.HavePassword() );
		
		cbPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Looked up again here because the local from onCreate is not needed by this
				// listener.
				final EditText tfPass = (EditText)findViewById(R.id.new_pass);

				if ( isChecked )
				{
					tfPass.setEnabled(true);
				}
				else
				{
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
	    // Slides right on leaving, the reverse of the slide-left set in onCreate.
	    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.action_ok:
	        {
	        	final EditText tfName 		= (EditText)	findViewById(R.id.new_name);
	        	final EditText tfPass 		= (EditText)	findViewById(R.id.new_pass);
	        	final CheckBox cbPass 		= (CheckBox)	findViewById(R.id.save_pass);
	        	
	        	String szName 			= tfName.getText().toString();
	        	String szPass 			= tfPass.getText().toString();

	    		m_pDef.SetName(szName);

	        	
	    		// The password text is stored only when the box is checked. Otherwise
	    		// ResetPassword is called even if the field holds text.
	    		if ( cbPass.isChecked() )
	    		{
	    			m_pDef.SetPassword(szPass);
	    		}
	    		else
	    			m_pDef.ResetPassword();
	    		
	    		m_pPrefs.Write(getApplicationContext());

	            // Returns by starting a new list screen, which reads Prefs again in its onCreate; the
	            // old list and this screen close.
	            Intent intent = new Intent( this, MyControllersListActivity.class ) ;
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
	        }
			
	        break;
			
	        case R.id.action_delete:
	        {
	    	    // One listener serves both buttons; only BUTTON_POSITIVE acts, so "No" just
	    	    // dismisses the dialog.
	    	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    	    	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
				        switch (which)
				        {
				        	case DialogInterface.BUTTON_POSITIVE:
				        	{
				        		// The reset reaches storage through Write, and the new list screen
				        		// then rebuilds its rows from what was written.
				        		m_pDef.Reset();
				        		m_pPrefs.Write(getApplicationContext());

				    		    Intent intent = new Intent( EditControllerActivity.this, MyControllersListActivity.class ) ;
				    		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		    startActivity(intent);
				    		    finish();
				        	}
				            break;
				        }
					}
				};

			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
			    builder.setMessage("Delete " + m_pDef.toString() + "?").setPositiveButton("Yes", dialogClickListener)
			        .setNegativeButton("No", dialogClickListener).show();
	        }
			
	        break;
	        
	        default:
	        	// Any other item, including the action bar home/up button, behaves like Back so
	        	// the exit animation runs.
	        	this.onBackPressed();
	    }
		    
	    // Every item is reported as handled.
	    return true;
	}
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.edit_controller_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
}
