/*
 * Startup activity that picks the application type from the manifest metadata value CBCP_TYPE,
 * initializes the shared services for that type and then shows a MyControllersView, forwarding
 * back, pause and resume to it. The type has to be settled before GConnectActivity.Init,
 * RTSPLIB.SetProductID and the view, since cells read it for icons and colors.
 */
package com.solbetor.startup_nav;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.solbetor.GConnectActivity;
import com.solbetor.controller.ResourceManager;
import com.solbetor.graphics.RTSPLIB;

public class MyControllersActivity extends Activity
{ 
    public static enum MY_CONTROLLERS_ACTIVITY_STATE {
        MY_CONTROLLERS_ACTIVITY_STATE_RUNNING,
        MY_CONTROLLERS_ACTIVITY_STATE_DEFAULT
    }
    
	public static MY_CONTROLLERS_ACTIVITY_STATE g_eState = MY_CONTROLLERS_ACTIVITY_STATE.MY_CONTROLLERS_ACTIVITY_STATE_DEFAULT;
	
	MyControllersView m_pView;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		g_eState = MY_CONTROLLERS_ACTIVITY_STATE.MY_CONTROLLERS_ACTIVITY_STATE_RUNNING;
		// Defaults used when no metadata match is found: a value containing "auriel" selects
		// VALIANT, one containing "SPEAKERCRAFT_MRC" selects SPEAKERCRAFT, anything else stays G.
		GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_G;
		GConnectActivity.s_iPlatformType = GConnectActivity.PLATFORM_TYPE_DEFAULT;
		
		m_pView = null;
		try {
			// Load application bundle, looking for the app type
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo (getPackageName(), PackageManager.GET_META_DATA);
			String appType = ai.metaData.getString ("CBCP_TYPE");
			if (appType.contains ("auriel")) {
				GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_VALIANT;	
			}
			else if (appType.contains ("SPEAKERCRAFT_MRC")) {
				GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		GConnectActivity.Init (getBaseContext ());
		
		// Only the G and G_MDU types start GCM here; other types skip it.
		switch (GConnectActivity.s_iApplicationType)
		{
		case GConnectActivity.APPLICATION_TYPE_G:
		case GConnectActivity.APPLICATION_TYPE_G_MDU:
			GConnectActivity.GCM_Init (this, getBaseContext ());
			break;		
		}
		
		// Created only if no instance exists yet, so a recreated activity reuses the existing one.
		if (ResourceManager.Instance() == null) {
			ResourceManager.Init( getBaseContext() );
		}

		String sPath = this.getApplicationContext().getFilesDir().getAbsolutePath();
		RTSPLIB.SetLocalPath (sPath);
		RTSPLIB.SetProductID (GConnectActivity.s_iApplicationType);

		GConnectActivity.g_LoginClass = MyControllersActivity.class;
		m_pView = new MyControllersView (getBaseContext(), this);
		m_pView.setLayerType (View.LAYER_TYPE_NONE, null);
		setContentView (m_pView);
	}
	
	@Override
	public void onBackPressed () {
		// The view gets the first chance at Back; the default behaviour runs only when it reports
		// it did not handle it.
		if (!m_pView.OnBackPressed ()) {
			super.onBackPressed();
		}
	}
	
    @Override
    protected void onPause()
    { 
        super.onPause(); 
        // The view is null until onCreate finishes setting it up.
        if (m_pView != null) { 
        	m_pView.OnPause ();
        }
    }
 
    @Override
    protected void onResume() 
    { 
        super.onResume();
        if (m_pView != null) { 
        	m_pView.OnResume ();
        }
    }
}
