/*
 * Serves as the launch screen that works out the device platform and product flavour from manifest
 * metadata, prepares native and shared singletons, shows a LoginView, and runs local discovery of
 * controllers until one is logged into, then opens GViewerActivity. Discovery results arrive
 * through the IDiscoveryListener callbacks. A single system is logged into on the calling thread.
 * Several systems open ControllerListActivity, and the index picked there is logged into on a
 * background thread through run(). The static g_eState decides what the lifecycle callbacks and
 * activity results do. Status and busy updates are posted to the main looper, so background
 * threads can make them.
 */
package com.solbetor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;

import com.zalmelio.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solbetor.communication.BackgroundConnectionService;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.IDiscoveryListener;
import com.solbetor.communication.SystemLocator;
import com.solbetor.controller.ResourceManager;
import com.solbetor.controller.ScreenManager;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.sound.CAlsaInterface;
import com.solbetor.system.CADBInterface;

import java.io.IOException;

public class GConnectActivity extends ThinClientActivity implements IDiscoveryListener, Runnable
{	   
	/**
	 * Phases of the connect flow; onResume, onStop and onActivityResult each branch on the current
	 * value held in g_eState.
	 */
	public static enum GCONNECT_STATE
	{
		GCONNECT_STATE_SEARCHING, GCONNECT_STATE_LIST_VIEW, GCONNECT_STATE_CONNECTING,  GCONNECT_STATE_EXIT_TO_PANEL, GCONNECT_STATE_SHUTDOWN, GCONNECT_STATE_VIEWER
	}

	public static final int PLATFORM_TYPE_DEFAULT = 0;
	public static final int PLATFORM_TYPE_TP7 = 1;
	public static final int PLATFORM_TYPE_TP4 = 2;
	public static final int PLATFORM_TYPE_TP12 = 3;
	
	public static final int APPLICATION_TYPE_INVALID = -1;
	public static final int APPLICATION_TYPE_G = 0;
	public static final int APPLICATION_TYPE_VALIANT = 1;
	public static final int APPLICATION_TYPE_SPEAKERCRAFT= 2;
	public static final int APPLICATION_TYPE_G_MDU = 3;
	
	
	/**
	 * Reset to SEARCHING in onCreate; onResume finishes this activity when it finds EXIT_TO_PANEL
	 * and moves it on to SHUTDOWN.
	 */
	public static GCONNECT_STATE g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
	
	private SystemLocator			g_pSystemLocator = null;
	private SharedPreferences 		m_SharedPrefs;
	private Resources 				m_Resources;

	/**
	 * Passed to the GCM register call in GCM_Register.
	 */
	static final String 			SENDER_ID = "YOUR_GCM_SENDER_ID";
	

	/**
	 * Set by GetPlatformType from the CBCP_PLATFORM metadata, both in onCreate and again in Init.
	 */
	public static int s_iPlatformType = PLATFORM_TYPE_DEFAULT;
	/**
	 * Stays INVALID until onCreate matches the CBCP_TYPE metadata; Init throws while it is still
	 * INVALID.
	 */
	public static int s_iApplicationType = APPLICATION_TYPE_INVALID;	
	
	public static boolean 			s_bSupportsLocalLogin  = true;
	/**
	 * Cleared for VALIANT and SPEAKERCRAFT and for any touch panel platform, whatever the
	 * application type.
	 */
	public static boolean 			s_bSupportsRemoteLogin = true;
	/**
	 * Read from preferences only on touch panel platforms; elsewhere it keeps its initial true.
	 */
	public static boolean 			s_bEnableCameraTP7 = true;
	
	public static String			DEVICE_ID = "Unknown";
	public static String 			g_sVersionName = "-";
	/**
	 * Four parts of the controller version, filled by SetVersionInfo and compared by
	 * ControllerVersionGreaterThanOrEqualTo.
	 */
	protected static int 			g_iCtlrVersion1 = 0;
	protected static int 			g_iCtlrVersion2 = 0;
	protected static int 			g_iCtlrVersion3 = 0;
	protected static int 			g_iCtlrVersion4 = 0;
	public static Class			 g_LoginClass = null;
	
	protected static GoogleCloudMessaging 	g_pGCM = null;
	
	
	/**
	 * Request code for both the viewer and the controller list activities, so onActivityResult
	 * tells them apart by result code, not by request code.
	 */
	public static final int FIND_CONTROLLER = 0;
	/**
	 * Index of the system picked in ControllerListActivity; -1 makes run() do nothing.
	 */
	protected int m_iLocalSystemIndex = -1;
	/**
	 * Delays in milliseconds; SetBusy posts after GRACE_PERIOD_IMMEDIATE, i.e. 100 ms.
	 */
	protected static final int GRACE_PERIOD_IMMEDIATE = 100;
	protected static final int GRACE_PERIOD_DEFAULT = 1000;
    protected static final int GRACE_PERIOD_FROMBACK = 2000;

	LoginView m_pLoginView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
	     super.onCreate(savedInstanceState);	     
	     
	     // Starts the background service only when its class name is not among the running
	     // services.
	     if (!IsMyServiceRunning(BackgroundConnectionService.class)) {
		     startService(new Intent(getBaseContext(), BackgroundConnectionService.class));
	     }
	     
	     Bundle MyExtras = getIntent().getExtras();
	     
	     g_sVersionName = RTSPLIB.CoreVersionString();

	     // The platform must be known before the IsTPx checks that follow.
	     s_iPlatformType = GetPlatformType(this.getApplicationContext());

		if(s_iPlatformType == PLATFORM_TYPE_TP7)
		{
			CAlsaInterface.InitDSP();	//Init ADSP + SDSP        for TP7 
		}
		
		if(IsTPx())
		{
		   CADBInterface.InitADB(); //Init ADB for touch panels        
		}
		
		GViewerActivity.g_bTerminateOnDisconnect = false;
		// Each new launch starts searching again, whatever state an earlier instance left behind.
		g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
		 
		if (g_pSystemLocator == null) 
		{
			g_pSystemLocator = new SystemLocator(this.getApplicationContext(), this);
        }
		
	
		// Window features must be requested before any content view is set, which happens only in
		// loadView at the end of onCreate.
		requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility (false);
		
		Context ctx = this.getApplicationContext();
		
		m_SharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_Resources = this.getResources();
		
		if(IsTPx())
		{
			s_bEnableCameraTP7 = getPrefBoolean(R.string.pref_camera_enabled_key, true);
			
			if(ScreenManager.g_pInstance == null)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				ScreenManager.g_pInstance = new ScreenManager(pm);
			}
		}
		
		
		// Substrings are tested in order, so "g! MDU" is matched before the shorter "g!" and
		// becomes G_MDU, not G. Any exception, such as missing metadata or a null type string, is
		// swallowed and leaves s_iApplicationType INVALID, which Init then rejects.
		try {
			HLCommunicationServer.g_Version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    String appType = bundle.getString("CBCP_TYPE");
		    
		    if(appType.contains("auriel"))
		    {
		    	s_iApplicationType = APPLICATION_TYPE_VALIANT;
		    	s_bSupportsRemoteLogin = false;
		    }
		    else if(appType.contains("SPEAKERCRAFT_MRC"))
		    {
		    	s_iApplicationType = APPLICATION_TYPE_SPEAKERCRAFT;
		    	s_bSupportsRemoteLogin = false;
		    }
		    else if(appType.contains("g! MDU"))
		    {
		    	s_iApplicationType = APPLICATION_TYPE_G_MDU;
		    }
		    else if(appType.contains("g!"))
		    {
		    	s_iApplicationType = APPLICATION_TYPE_G;		
		    }
		    
		    if(this.IsTPx())
			{
				s_bSupportsRemoteLogin = false;
			}
		} 
		catch (Exception e) {  }
		
		// The MDU flavour reports G's product id (0) to the native library; every other type
		// passes its own value, INVALID included.
		if(s_iApplicationType == APPLICATION_TYPE_G_MDU)
		{
			RTSPLIB.SetProductID(APPLICATION_TYPE_G);
		}
		else
		{
			RTSPLIB.SetProductID(s_iApplicationType);
		}

		
		// Must run after the application type is set, because Init throws a RuntimeException while
		// it is still INVALID.
		Init(ctx);
		
		Prefs MyPrefs = new Prefs();
		MyPrefs.Read(this.getApplicationContext());
		// GCM registration happens only for the G type on a device that is not a touch panel.
		if (!IsTPx() && s_iApplicationType == APPLICATION_TYPE_G)
		{
			GCM_Init(this, this.getApplicationContext());
		}
		 
		if (MyExtras != null)
		{
			String szConnectName = MyExtras.getString("cid");
			String szConnectPass = MyExtras.getString("pw");
			if ( szConnectName != null && szConnectName.length() < 1) { }
			if ( szConnectPass != null && szConnectPass.length() < 1) { }

		}
		
		
		// TP4 is excluded here, so only TP7, TP12 and any other touch panel type set an
		// orientation. The orientation is requested only when it differs from the current request.
		if(IsTPx() && (s_iPlatformType != PLATFORM_TYPE_TP4))
		{
			if(s_iPlatformType == PLATFORM_TYPE_TP12)
			{
			  int iOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		       // TP12 stays in landscape unless the preference is explicitly false, in which case
		       // it uses reverse portrait; the default comes from a boolean resource.
		       if (getPrefBoolean(R.string.pref_orientation_landscape_key, m_Resources.getBoolean(R.bool.pref_orientation_landscape_default)) == false) {
		    		   iOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		       }

		       if (getRequestedOrientation() != iOrientation) {
		           this.setRequestedOrientation(iOrientation);
		       }
				
			}
			else  //TP7
			{
 			   boolean bLandscape = getPrefBoolean(R.string.pref_orientation_landscape_key, m_Resources.getBoolean(R.bool.pref_orientation_landscape_default));
 			   int iOrientation = (bLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	
 			   if (getRequestedOrientation() != iOrientation) {
 			       setRequestedOrientation(iOrientation);
 			   }
			}
        }
		
        // Writes the text "5" to the reserved-namespace local socket; an IOException only logs,
        // and the finally block closes the socket in both cases.
        if(s_iPlatformType == PLATFORM_TYPE_TP4) //Write a timeout value to the TP4 "DisplayTimeout" socket
        {
        	
        	final LocalSocket sender = new LocalSocket();
        	try {
				
                 String szTimeout = "5";
        		 sender.connect(new LocalSocketAddress("DisplayTimeout", LocalSocketAddress.Namespace.RESERVED));
        		 sender.getOutputStream().write(szTimeout.getBytes());
        		 sender.getOutputStream().flush();
        	     sender.getOutputStream().close();			 
				}
        	    catch(IOException e)
        	    {			    	
			    	System.err.println("ERROR setting display timeout");
			    }
        	    finally
        	    {
					try {
						sender.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
        	    }
        }
       
		// The LoginView must exist before any posted status or busy update runs, since each one
		// dereferences m_pLoginView.
		loadView();
	}
	
	 /**
	  * Static so it can be called without this activity. It records the package version, platform,
	  * device id and native file path, and it creates the ResourceManager once. The caller must
	  * have set s_iApplicationType beforehand.
	  */
	 public static void Init(Context ctx)
	 {
	    try {
			HLCommunicationServer.g_Version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} 
	    catch (Exception e) {  }
	    
		s_iPlatformType = GetPlatformType(ctx);
	    
	 	DEVICE_ID = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	 	HLSurfaceRenderer.m_bEnableRendering = true;

		String sPath = ctx.getFilesDir().getAbsolutePath();
		RTSPLIB.SetLocalPath(sPath);	 	
	 		 	
	 	if(ResourceManager.Instance() == null)
	 	{
	 		ResourceManager.Init(ctx);
	 	}

	 	if(s_iApplicationType == APPLICATION_TYPE_INVALID)
	 	{
	 		throw new RuntimeException("Application type not determined");
	 	}	 
	}
	
	public static void SetVersionInfo(int iV1, int iV2, int iV3, int iV4)
	{
		g_iCtlrVersion1 = iV1;
		g_iCtlrVersion2 = iV2;
		g_iCtlrVersion3 = iV3;
		g_iCtlrVersion4 = iV4;
	}
	
	public static boolean ControllerVersionGreaterThanOrEqualTo(int iV1, int iV2, int iV3, int iV4)
	{
		boolean bResult = false;
		if(g_iCtlrVersion1 >= iV1)
		{
		  if (g_iCtlrVersion1 > iV1) 
		  {
			  bResult = true;
		  }
		  else if(g_iCtlrVersion2 >= iV2)
		  {
			  if(g_iCtlrVersion2 > iV2)
			  {
				  bResult = true;
			  }
			  else if(g_iCtlrVersion3 >= iV3)
			  {
				  if(g_iCtlrVersion3 > iV3)
				  {
					  bResult = true;
				  }
				  else if(g_iCtlrVersion4 >= iV4)
				  {
					  if(g_iCtlrVersion4 > iV4)
					  {
						  bResult =	true;
					  }
					  else
					  {
						  bResult =	true;					  
					  }
				  }
			  }
		  }
	   }
		
		return bResult;
	
	}
	 
    /**
     * The key is a string resource id, resolved to its text before the preference lookup.
     */
    private boolean getPrefBoolean(int keyId, boolean dflt) {
        return m_SharedPrefs.getBoolean(m_Resources.getString(keyId), dflt);
    }
	    
	/**
	 * The viewer's result returns to onActivityResult under FIND_CONTROLLER.
	 */
	public void onLoginSucceeded() 
	{
	      System.out.println("Login succeeded, Starting Viewer Activity...");
	      Intent ViewerActivity = new Intent(this,GViewerActivity.class);
	      startActivityForResult(ViewerActivity,FIND_CONTROLLER);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStop()
	{
		System.out.println("*************************");
		System.out.println("ConnectActivity: onPause");
		System.out.println("*************************");

		// Discovery is stopped only while searching; while the list is shown, a login is running
		// or the viewer is open, the locator is left as it is.
		if (g_eState != GCONNECT_STATE.GCONNECT_STATE_SEARCHING) 
		{
			System.err.println("Ignoring pause, controller list state");
		} 
		else 
		{
			StopLocalDiscovery();
		}
		super.onStop();

	}

	/**
	 * VIEWER and SHUTDOWN only resume. EXIT_TO_PANEL moves to SHUTDOWN and finishes. SEARCHING
	 * restarts discovery. LIST_VIEW and CONNECTING only log.
	 */
	@Override
	public void onResume()     
	{
		System.out.println("*************************");
		System.out.println("ConnectActivity: onResume");
		System.out.println("*************************");

		if (g_eState == GCONNECT_STATE.GCONNECT_STATE_VIEWER) 
		{
			super.onResume();
		} 
		else if (g_eState == GCONNECT_STATE.GCONNECT_STATE_SHUTDOWN) 
		{
			super.onResume();
		}
		else if (g_eState == GCONNECT_STATE.GCONNECT_STATE_EXIT_TO_PANEL)
		{
			g_eState = GCONNECT_STATE.GCONNECT_STATE_SHUTDOWN;
			System.out.println("Exit to config, ConnectActivity Closing");
			super.onResume();
		       	this.finish();           
		} 
		else 
		{
			if (g_eState != GCONNECT_STATE.GCONNECT_STATE_SEARCHING) 
			{
				System.err.println("Ignoring resume, controller list state");
			}
			else
			{
				BeginLocalDiscovery();
			}
			super.onResume();
		}
	}

	@Override
	protected void onDestroy() 
	{
		if(this.isFinishing())
		{
			System.err.println("GConnectActivity finishing");
		}
		else
		{
			System.out.println("GConnectActivity onDestroy");
		}
		
		// The locator is stopped whether or not the activity is finishing.
		g_pSystemLocator.stopLocalDiscovery();
		super.onDestroy();
	}

	 private void loadView() 
	 {		
		 m_pLoginView = new LoginView(this.getApplicationContext(), this);
		 setContentView(m_pLoginView);
	  }
	
	public void onLoginFailed() 
	{
		BeginLocalDiscovery();
	}

	/**
	 * SHUTDOWN takes in any result without acting, and EXIT_TO_PANEL closes this activity. For
	 * FIND_CONTROLLER, a cancel from the viewer or the list restarts the search. An OK carries the
	 * chosen SystemIndex, and the login then runs on its own thread through run(). Any other
	 * request code resets to SEARCHING and restarts discovery.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	      super.onActivityResult(requestCode, resultCode, data);
	      
	      if (g_eState == GCONNECT_STATE.GCONNECT_STATE_SHUTDOWN) 
	      {
	      }
	      else if (g_eState == GCONNECT_STATE.GCONNECT_STATE_EXIT_TO_PANEL) 
	      {
	    	  g_eState = GCONNECT_STATE.GCONNECT_STATE_SHUTDOWN;
	    	  this.finish();	    	  
	      } 
	      else if (requestCode == FIND_CONTROLLER)
	      {
	          if (resultCode == Activity.RESULT_CANCELED)  // initiate local discovery again
	          {
	        	 BeginLocalDiscovery();
	        	 g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;

	          } 
	          else if (resultCode == Activity.RESULT_OK)   // a system was picked from the controller list
	          {
	        	      Bundle MyBundle = data.getExtras();
	        	      m_iLocalSystemIndex = MyBundle.getInt("SystemIndex");
	        	      
					  Thread MyThread = new Thread(this, "LocalConnectThread");
					  MyThread.start();

	          } 
	      } 
	      else 
	      {
    	  	g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
			onLoginFailed();
	      }
   }
	
	/**
	 * LIST_VIEW keeps onStop and onResume from touching discovery while the list activity is in
	 * front.
	 */
	@Override
	public void OnFoundMultiSystem() 
	{  
		  System.out.println("Found Multiple Systems, Starting List Activity");
		  g_eState = GCONNECT_STATE.GCONNECT_STATE_LIST_VIEW;
		  Intent launchControllerList = new Intent(this,ControllerListActivity.class);
		  startActivityForResult(launchControllerList, FIND_CONTROLLER);
	}

	/**
	 * Always logs into discovery entry 0. The state is set to VIEWER before the login call. On
	 * failure it returns to SEARCHING and onLoginFailed restarts discovery. The return value
	 * reports whether the login succeeded.
	 */
	@Override
	public boolean OnFoundSingleSystem() 
	{  
		boolean bLoginSucceeded = false;
		
		System.out.println("Found single system");
		
	    postUpdateStatus(R.string.logging, 0);
		  
		g_eState = GCONNECT_STATE.GCONNECT_STATE_CONNECTING;
		
		HLCommunicationServer commServer = HLCommunicationServer.instance();
		// The name is taken before login so it can be saved as the last local connection on
		// success.
		String sName = RTSPLIB.LocalDiscoverySystem(0);
		
		CConnectionListener pListener = new CConnectionListener(this);
		g_eState = GCONNECT_STATE.GCONNECT_STATE_VIEWER;
		if(commServer.ExecuteLoginDiscoverySystem(this.getApplicationContext(), 0, this, pListener) == true)
		{
			// Stops the native discovery once a login has succeeded.
			RTSPLIB.CancelNetworkDiscovery();

			m_pLoginView.SaveLocalConnectionState(this.getApplicationContext(), sName);
			this.postUpdateStatus(R.string.connected, 0);
			
			bLoginSucceeded = true;
			onLoginSucceeded();
		} 
		else 
		{
			g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
			onLoginFailed();
		}

		return bLoginSucceeded;
	}
	
	
	@Override
	public void SetStatus(String szMsg)
	{
		this.postUpdateStatus(szMsg, 0);
	}

	/**
	 * Shows the busy indicator after 100 ms and the searching text after 200 ms, while the locator
	 * is started at once.
	 */
	public void BeginLocalDiscovery()
	{
		  SetBusy(true);
		  postUpdateStatus(R.string.searching, 200);
		  g_pSystemLocator.startLocalDiscovery();
	}

	public void StopLocalDiscovery()	{
			  SetBusy(false);
			  postUpdateStatus("Idle", 200);
			  g_pSystemLocator.stopLocalDiscovery();
	}
 
	/**
	 * Each overload builds a Handler on the main looper, so the LoginView is only touched on the
	 * UI thread even when called from run().
	 */
	public void postUpdateStatus(final String status, long delay) 
	{
		Handler h = new Handler(this.getMainLooper());

		h.postDelayed(new Runnable() { 
	    	public void run() {m_pLoginView.UpdateStatus(status);} }, delay); 	   
      }

	public void postUpdateStatus(final int status, long delay) 
	{
		Handler h = new Handler(this.getMainLooper());

		h.postDelayed(new Runnable() { 
	    	public void run() {m_pLoginView.UpdateStatus(status);} }, delay); 	   
      }
	
	public void postUpdateStatus(final String sText) 
	{
		Handler h = new Handler(this.getMainLooper());

		h.postDelayed(new Runnable() { 
	    	public void run() {m_pLoginView.UpdateStatus(sText);} }, 0); 	   
      }

	public void SetBusy(final boolean bBusy)
	{
		Handler h = new Handler(this.getMainLooper());

		h.postDelayed(new Runnable() { 
	    	public void run() {m_pLoginView.SetBusy(bBusy);} }, GRACE_PERIOD_IMMEDIATE); 	   
      }

	/**
	 * Body of the LocalConnectThread started from onActivityResult. Native discovery is cancelled
	 * and the busy indicator cleared whether the login succeeds or fails. Success saves the system
	 * name, sets VIEWER and opens the viewer; failure sets SEARCHING and restarts discovery.
	 */
	@Override
	public void run() 
	{
		CConnectionListener pListener = new CConnectionListener(this);
  
		if(m_iLocalSystemIndex != -1)
		{
			g_eState = GCONNECT_STATE.GCONNECT_STATE_CONNECTING;
			String sName = RTSPLIB.LocalDiscoverySystem(m_iLocalSystemIndex);
		
			boolean bLoginSucceeded = HLCommunicationServer.instance().ExecuteLoginDiscoverySystem(this.getApplicationContext(), m_iLocalSystemIndex, this, pListener);	

			RTSPLIB.CancelNetworkDiscovery();
		
			SetBusy(false);
		
			if(bLoginSucceeded)
			{
				m_pLoginView.SaveLocalConnectionState(this.getApplicationContext(), sName);
				g_eState = GCONNECT_STATE.GCONNECT_STATE_VIEWER;
		 
				onLoginSucceeded();
			}
			else
			{
				g_eState = GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
				
				if(m_iLocalSystemIndex != -1)
				{
					BeginLocalDiscovery();
				}
			}
		}
	}
	
	/**
	 * Initialize Google Cloud Messaging
	 */
	public static boolean GCM_Init(final Activity pActivity, final Context ctx)
	{
	    // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
	    if (GCM_CheckPlayServices(pActivity, ctx)) 
	    {
	        // The registration id is read from Prefs, and registration runs only when it comes
	        // back empty. True means Play Services is present, not that registration has finished,
	        // since GCM_Register is asynchronous.
	        g_pGCM = GoogleCloudMessaging.getInstance(pActivity);	        
	        String regid = GCM_GetRegistrationId(ctx);

	        if (regid.isEmpty()) 
	        {
	            GCM_Register(pActivity, ctx);
	        }	        
	        return true;
	    } 
	    else 
	    {
	        System.err.println("No valid Google Play Services APK found.");
	    }
	    
	    return false;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	static boolean GCM_CheckPlayServices(final Activity pActivity, final Context ctx) 
	{
	    // Only ConnectionResult.SUCCESS counts; every other status returns false without prompting
	    // the user.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
	    return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private static String GCM_GetRegistrationId(final Context ctx) 
	{
		Prefs MyPrefs = new Prefs();
		MyPrefs.Read(ctx);
		String registrationId = MyPrefs.m_sRegistrationId;

	    if (registrationId.isEmpty()) 
	    {
	        System.err.println("Registration not found.");
	        return "";
	    }
	    
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = MyPrefs.m_iRegistrationVersion;
	    int currentVersion = GCM_GetAppVersion(ctx);
	    
	    // For example, an id stored under version 12 while the package is now version 13 yields
	    // "", so GCM_Init registers again.
	    if (registeredVersion != currentVersion) 
	    {
	        System.err.println("App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	

	private static int GCM_GetAppVersion(final Context ctx) 
	{
	    try 
	    {
	        PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        // A missing own package is treated as fatal and surfaces as an unchecked exception.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
    public static boolean IsTPx()
    {
    	// True for TP4, TP7 and TP12; false for DEFAULT.
    	return ((s_iPlatformType == PLATFORM_TYPE_TP4) || (s_iPlatformType == PLATFORM_TYPE_TP7) || (s_iPlatformType == PLATFORM_TYPE_TP12));
    }

    
    public static boolean IsZykronix()
    {
    	// Covers TP4 and TP12 but not TP7.
    	return ((s_iPlatformType == PLATFORM_TYPE_TP4) || (s_iPlatformType == PLATFORM_TYPE_TP12));
    }

    
	/**
	 * Registration runs on an AsyncTask thread, and this method returns true at once, before it
	 * completes. The new id and the current app version are written together to Prefs so that
	 * GCM_GetRegistrationId can detect a later version change. The id is posted to the controller
	 * only when a server instance exists and the native link is connected. An IOException is only
	 * logged, and nothing is stored.
	 */
	public static boolean GCM_Register(final Activity pActivity, final Context ctx)
	{	
					
		new AsyncTask() 
		{
	        @Override
	        protected Object doInBackground(final Object... params) 
	        {
	            String msg;
	            
	            try 
	            {
	                if (g_pGCM == null) 
	                {
	                    g_pGCM = GoogleCloudMessaging.getInstance(ctx);
	                }
	                
	                String regid = g_pGCM.register(SENDER_ID);
	                msg = "Device registered";
	                Prefs MyPrefs = new Prefs();
	            	MyPrefs.Read(ctx);
	            	MyPrefs.m_sRegistrationId = regid;
	            	MyPrefs.m_iRegistrationVersion = GCM_GetAppVersion(ctx);
	            	MyPrefs.Write(ctx);

	            	if((HLCommunicationServer.instance() != null) && RTSPLIB.IsConnected())
	            	{	
		            	HLCommunicationServer.instance().PostRegistrationInfo(regid);
	            	}

	            } 
	            catch (IOException ex) 
	            {
	                msg = "Error :" + ex.getMessage();
	            }
	            System.out.println(msg);
	            return msg;
	        }

	    }.execute(null, null, null);
		return true;
	}
    
	/**
	 * Matches by fully qualified class name against every running service the ActivityManager
	 * reports.
	 */
	private boolean IsMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
    /**
     * Makes up to five attempts to read CBCP_PLATFORM. Any exception, including a null metadata
     * bundle, sleeps 2 s and retries, so it can block for about 10 s. A missing key or an unknown
     * value still ends the loop and gives DEFAULT. For example, "TP7" gives 1.
     */
    private static int GetPlatformType(final Context ctx)
    {
    	int iPlatform = PLATFORM_TYPE_DEFAULT; // 0 == default
    	
    	// Retry a few times in case the package info is not available yet
    	for(int i = 0; i < 5; i++)
    	{
           try 
           {
	    	 PackageManager pm = ctx.getPackageManager();
	    	 ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
	    	 Bundle b =  ai.metaData;    	 
	    	 String platform = b.getString("CBCP_PLATFORM");
	    	 if( platform != null)
	    	 {
	    	   if(platform.equals("TP4"))
	    	   {
	    		   iPlatform = PLATFORM_TYPE_TP4;
	    	   }
	    	   else if(platform.equals("TP7"))
	    	   {
	    		   iPlatform = PLATFORM_TYPE_TP7;
	    	   }
	    	   else if(platform.equals("TP12"))
	    	   {
	    		   iPlatform = PLATFORM_TYPE_TP12;
	    	   }
	    	 }
	    	 break;
          } 
	     catch(Exception e) 
		 {
			   try 
			   {
				   Thread.sleep(2000);
			   }
			   catch(InterruptedException IE)
			   {
				   IE.printStackTrace();
			   }
		 }	      
    	}
    	 return iPlatform;
    }
    
}
