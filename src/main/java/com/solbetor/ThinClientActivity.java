/*
 * Activity that, when created, installs the handler last passed to the static setter as the
 * default uncaught exception handler for all threads. The setter must run before onCreate;
 * otherwise the default handler is left unchanged.
 */
package com.solbetor;

import android.app.Activity;
import android.os.Bundle;

public class ThinClientActivity extends Activity 
{
	private static Thread.UncaughtExceptionHandler s_pExceptionHandler = null;
	
	// Pass in an exception handler
	public static void setUncaughtExceptionHandler( Thread.UncaughtExceptionHandler pHandler )
	{
		s_pExceptionHandler = pHandler;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        
        if ( s_pExceptionHandler != null )
        	Thread.setDefaultUncaughtExceptionHandler( s_pExceptionHandler );
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    }    
}
