/*
 * Drives a client's connection to a controller through an IPCommunicationServer. It connects by
 * discovery, system name, address or remote credentials, then runs a challenge/response login.
 * After that it performs a session-creation handshake that carries screen metrics and capability
 * flags, and on TPx platforms an optional self-update of the APK. Every login path ends in
 * ExecuteLogin, which sends requests and reads the replies synchronously through
 * m_ipServer.getMessage until it gets a wanted reply, a rejection or a null. One shared instance
 * holds the current IP server, the client session and the back-button setting, and m_lock guards
 * swapping the IP server and the activity recorded on pause.
 */
package com.solbetor.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.solbetor.CConnectionListener;
import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.StopConnectionService;
import com.solbetor.controller.ClientSession;
import com.solbetor.controller.ResourceManager;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.graphics.RTSPServer;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.system.HLEncoder;
import com.solbetor.system.HLMsgDefs;
import com.solbetor.system.SurfaceType;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HLCommunicationServer {

	public final static int LOGIN_SUCCESS = 0;
	/**
	 * Milliseconds allowed for the session-creation phase of ExecuteLogin, measured from just
	 * before its second wait loop.
	 */
	private static final int LOGIN_TIMEOUT = 6000;
	public static final long SEARCH_TIMEOUT = 1500;
	
	/**
	 * Packed as major*100000 + minor*1000 + build: ExecuteLogin splits it for the session request,
	 * and CheckAPKVersion compares it whole with the controller's number.
	 */
	public static int g_Version = 0;
	
	private ClientSession m_clientSession = null;
	private IPCommunicationServer m_ipServer = null;
	/**
	 * Holds the 16-byte password used by the latest login, either the challenge-encoded one or the
	 * blank array.
	 */
	byte[] m_sEncodedPwd = null;
	private boolean m_bReconnecting = false;
	/**
	 * Set from the controller's session-created reply; while it is false, HandleBackButton sends
	 * nothing.
	 */
	private boolean m_bHandleBackButton = false;
	/**
	 * Activity recorded by onPause while connected, so that stopConnection can finish it later;
	 * read and written under m_lock.
	 */
	private GViewerActivity m_activity = null;
	
	private static HLCommunicationServer g_pInstance = null;
	/**
	 * Guards replacing m_ipServer in the start and stop methods, and guards m_activity.
	 */
	private static Object m_lock = new Object();
	
	/**
	 * Creates the shared instance lazily on the first call and returns that same object
	 * afterwards.
	 */
	static public HLCommunicationServer instance() {
		if (g_pInstance == null) 
		{
			g_pInstance = new HLCommunicationServer();
		}
		return g_pInstance;
	}
	
	private HLCommunicationServer()
	{
		
	}
	

	
	public boolean HandleBackButton()
	{
		boolean sent = false;
		
		// Forwards the press only while connected and after the controller enabled it; returns
		// false otherwise, and also when sendMessage fails.
		if (RTSPLIB.IsConnected() && m_bHandleBackButton)
		{
			HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_BACKBUTTON);
			sent = sendMessage(msg);
		}
		return sent;
	}

	/**
	 * Stops the stop service and drops the IP server, leaving the client session in place.
	 */
	public void resetControllerLocation(Activity act) {
		act.stopService(new Intent(act, StopConnectionService.class));
		stopCommandProcessing();
	}
	
	
	public ClientSession getClientSession()
	{
		return m_clientSession;
	}
	
	
	public boolean sendMessage(HLMessage message)
	{
		// Returns false instead of failing while no IP server exists, for example before any login
		// or after stopCommandProcessing.
		return m_ipServer == null ? false : m_ipServer.sendMessage(message);
	}	
	

	
	
	public boolean ExecuteLoginDiscoverySystem(Context appContext, int iIndex, Activity pActivity, CConnectionListener pListener)
	{

		boolean result = false;
		// Discovery is cancelled on both outcomes; only a successful connect creates a fresh IP
		// server and runs a login with a null password, which ExecuteLogin replaces with a blank
		// one.
		if (RTSPLIB.ConnectDiscoverySystem(iIndex) == false)
		{
			RTSPLIB.CancelNetworkDiscovery();
		}
		else
		{
			RTSPLIB.CancelNetworkDiscovery();
			m_ipServer = new IPCommunicationServer();
			
			result = ExecuteLogin(null, appContext, pActivity, pListener);
		}
		return result;
	}
	
	/**
	 * Unloads and forgets the session so that the next ExecuteLogin allocates a new ClientSession
	 * with id 0.
	 */
	public void ResetSessionID()
	{
		if(m_clientSession!=null)
			m_clientSession.unload();
		m_clientSession = null;
	}
	/**
	 * Needs m_ipServer already set. It runs two blocking exchanges: the login request until an
	 * answer or a rejection arrives, then the version and session requests until the session reply
	 * arrives. A null read, a rejection, bad parameters, an old controller version or a late reply
	 * all end it with false; true means the session id and back-button setting are stored.
	 */
	private boolean ExecuteLogin(byte[] encPwd, Context s_appContext, Activity pActivity, CConnectionListener pListener)
	{
		boolean result = false;


		// -----------------------------------------
		// Login phase 1
		if(encPwd==null)
		{
			// Sixteen bytes matches the length that createLoginMessage writes before the password.
			encPwd = new byte[16];  // blank password
		}

		
		
		m_sEncodedPwd = encPwd;
		
		
		System.out.println("send login message");
    	HLMessage msg = createLoginMessage(encPwd);
    	if (sendMessage(msg))
    	{
    		boolean loginProcessed = false;
    		
    		// -----------------------------------------
    		// Waiting for response
    		System.out.println("Waiting for LOGIN response...");
    		// Replies other than the login answer or the rejection are logged and skipped; a null
    		// read is reported to the listener as a request timeout.
    		while (!loginProcessed)
    		{
    			HLMessage MsgIn =  m_ipServer.getMessage();
    			if(MsgIn == null)
				{
    				if (pListener != null)
    				{
    					pListener.OnStatusChanged("Request Timeout");
    				}
        			System.out.println("No Response");
  
					return false;
				}
				else if (MsgIn.getMessageID() == HLMsgDefs.HLM_CLIENTLOGINA)
    			{
    				System.out.println("HLM_CLIENTLOGINA");
    				if (pListener != null)
    				{
    					pListener.OnStatusChanged("Login OK");
    				}
    				
    				loginProcessed = true;
    				break;
    			}
    			else if (MsgIn.getMessageID() == HLMsgDefs.HLM_CLIENTLOGINREJECTED)
    			{
    				System.out.println("HLM_CLIENTLOGINREJECTED");
    				if (pListener != null)
    				{
    					pListener.OnStatusChanged("Login Rejected");
    				}
    				
    				return false;
    			}
    			else
    			{
        			System.out.println("IGNORED MSG:"+MsgIn.getMessageID());
    			}
    		}
    		

    		// CHECK APK
    		if (GConnectActivity.IsTPx() && !CheckAPKVersion(s_appContext))
    		{
    			return false;
    		}
    		

    		// Allocate Session Data
	  		if (m_clientSession == null)
	  		{
		    	PowerManager pm = null;
		    	// Without an activity the session gets a null PowerManager.
		    	if(pActivity!=null)
		    		pm = (PowerManager) pActivity.getSystemService(Context.POWER_SERVICE);
		    	m_clientSession = new ClientSession(0,pm);
	  		}
	  		
			System.out.println("Local Client Session Created");
				
			// update metrics
			WindowManager winMan = (WindowManager)s_appContext.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			winMan.getDefaultDisplay().getMetrics(displayMetrics);
			
			// g_Orientation becomes 0 when the display is wider than it is tall, otherwise 1, and
			// it indexes pRect below.
			HLSurfaceRenderer.g_Orientation = 1;     // portrait/landscape
			if (displayMetrics.widthPixels>displayMetrics.heightPixels)
				HLSurfaceRenderer.g_Orientation = 0;     // portrait/landscape
			

			
			int iXDPI = (int)displayMetrics.xdpi;
			int iYDPI = (int)displayMetrics.ydpi;		
			// A zero physical DPI reading on either axis falls back to densityDpi.
			if (iXDPI==0) iXDPI = displayMetrics.densityDpi;
			if (iYDPI==0) iYDPI = displayMetrics.densityDpi;		
			
			// When the axes differ by more than a fifth of their sum, both use densityDpi: 100 and
			// 200 differ by 100, above 300/5 = 60, so both are replaced; 160 and 240 differ by 80,
			// equal to 400/5, so they are kept.
			if (Math.abs(iXDPI-iYDPI)>(iXDPI+iYDPI)/5)
			{
				iXDPI = displayMetrics.densityDpi;		
				iYDPI = displayMetrics.densityDpi;		
			}
			
			
			
			RectI pRect[] = new RectI[2];
			pRect[0] = new RectI();
			pRect[1] = new RectI();
			
			// Only the slot for the current orientation gets live metrics; the other slot stays
			// zero unless preferences fill it below.
			pRect[HLSurfaceRenderer.g_Orientation].m_iDX =	displayMetrics.widthPixels;
			pRect[HLSurfaceRenderer.g_Orientation].m_iDY =	displayMetrics.heightPixels;

			
			
			// On non-TPx devices the other orientation's size comes from stored preferences: the
			// _PT fields fill slot 1 in orientation 0, and the _LS fields fill slot 0 otherwise.
			// The current metrics are then registered for later use.
			if (!GConnectActivity.IsTPx() && s_appContext!=null)
			{
				Prefs MyPrefs = new Prefs();
				MyPrefs.Read(s_appContext);
				
				if (HLSurfaceRenderer.g_Orientation==0)
				{
					pRect[1].m_iDX = MyPrefs.m_iDX_PT;
					pRect[1].m_iDY = MyPrefs.m_iDY_PT;
				}
				else
				{
					pRect[0].m_iDX = MyPrefs.m_iDX_LS;
					pRect[0].m_iDY = MyPrefs.m_iDY_LS;	
				}
				
				MyPrefs.RegisterMetrics(s_appContext, HLSurfaceRenderer.g_Orientation, displayMetrics.widthPixels, displayMetrics.heightPixels);
			}
						
			m_clientSession.SetDimensions(pRect);			
			

			
	    	// The version answer is read in the second wait loop together with the session reply,
	    	// so this request goes out before that loop starts.
	    	HLMessage requestMsg = new HLMessage((short)0, HLMsgDefs.HLM_SYSCONFIG_GETVERSIONQ);
	    	if(!sendMessage(requestMsg))
	    		return false;

			// client capability flags
			int iCaps =0;
			iCaps |= 0x0000007F;
			iCaps |= 0x00007C00;
			iCaps |= 0x00008000;
			iCaps |= 0x1FFF0000;
			
			
			
			
			// iCaps goes out as the second int of the session request and iExtCaps as the
			// thirteenth.
			int iExtCaps = 0;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_SWIPE;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_TEXT_ATLAS;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_PANEL_1;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_LIST_HEADERS;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_HITTEST_FIX;
			iExtCaps |= SurfaceType.TSCLIENT_EXT_CAPS_CONTROLS_3;

			// config messgage (screen config)
			HLMessage pOutMsg = new HLMessage((short)0,HLMsgDefs.HLM_TSCLIENT_CREATE_SESSIONQ, 10000);
			pOutMsg.putInt(m_clientSession.getSessionId());
			pOutMsg.putInt(iCaps);
			pOutMsg.putInt(pRect[0].m_iDX);
			pOutMsg.putInt(pRect[0].m_iDY- GViewerActivity.g_iHeaderSize);
			pOutMsg.putInt(pRect[1].m_iDX);
			pOutMsg.putInt(pRect[1].m_iDY-GViewerActivity.g_iHeaderSize);
			pOutMsg.putInt(HLSurfaceRenderer.g_Orientation);
			pOutMsg.putInt(0);  // rotation
			pOutMsg.putInt(iXDPI);
			pOutMsg.putInt(iYDPI);


			// Version 
			int iVersion = g_Version/1000;
			int iBuild = g_Version - iVersion*1000;

			int iVersionMajor = iVersion/100;
			int iVersionMinor = iVersion - iVersionMajor*100;
			
			int iVersionCode = (iVersionMajor<<16) | iVersionMinor;
			int iBuildNumber = iBuild;
			
			pOutMsg.putInt(iVersionCode);
			pOutMsg.putInt(iBuildNumber);
			pOutMsg.putInt(iExtCaps);


				// LoadDefaults runs before LoadCameraConfig, and Read runs before LoadConfig; each
				// pair then appends to pOutMsg after the fixed fields.
				RTSPServer.LoadDefaults();
				
				RTSPServer.LoadCameraConfig(pOutMsg);
				ResourceManager.Instance().Read();
				ResourceManager.Instance().LoadConfig(pOutMsg);
				
				System.out.println("CamConfig done");
			
			
			
			if(!sendMessage(pOutMsg))
				return false;
			// -----------------------------------------
			// Waiting for session created
			loginProcessed = false;
			
			// The 6000 ms limit is checked only when a message arrives and before its id is
			// matched, so even the wanted reply fails if it comes late.
			long lTimerStart = System.currentTimeMillis();
			
			System.out.println("Waiting for SESSION init...");
    		while (!loginProcessed)
    		{
    			// Messages other than those handled below are dropped without logging in this
    			// loop.
    			HLMessage MsgIn =  m_ipServer.getMessage();
    			if(MsgIn == null)
				{
    				System.err.println("ERROR: No response from login");
					return false;
				}
    			else if (System.currentTimeMillis()-lTimerStart > LOGIN_TIMEOUT)
    			{
    				// timeout
    				System.err.println("ERROR: Timeout while waiting for login response");
    				return false;
    			}
    			else if (MsgIn.getMessageID() == HLMsgDefs.HLM_SYSCONFIG_GETVERSIONA)
    			{
    				// Extract and check version
    				String sVersion = MsgIn.getString();
    				// Skips one int between the version string and the four version parts.
    				MsgIn.getInt();
    				int iV1 = MsgIn.getInt();
    				int iV2 = MsgIn.getInt();    				
    				int iV3 = MsgIn.getInt();    				
    				int iV4 = MsgIn.getInt();    				
    				
    				
    	        	System.out.println("System Version : " + sVersion + "(" + iV1+"."+iV2+"."+iV3+"."+iV4);
    	        	GConnectActivity.SetVersionInfo(iV1,iV2,iV3,iV4);
    				
    				
    				if (pListener != null)
    				{
    					pListener.OnStatusChanged("System Version : " + sVersion);
    				}

    				// A controller whose first version part is below 6 is refused; with a
    				// listener, the error stays shown for two seconds before returning.
    				if (iV1 < 6)
    				{
    					if (pListener != null)
    					{
    						pListener.OnStatusChanged("Error: " + sVersion);
    						try
    						{
    							Thread.sleep( 2000 );
    						}
    						catch (Exception e) {}
    						
    					}
    					System.err.println("ERROR: Bad controller version");
    					return false;
    				}
    			}
    			else if (MsgIn.getMessageID() == HLMsgDefs.HLM_TSCLIENT_CREATE_SESSIONA)
    			{
        			m_clientSession.setSessionId(MsgIn.getInt());

        			int iBackButtonSetting = MsgIn.getInt();
        			// Set through instance(), which is this same shared object.
        			instance().m_bHandleBackButton = iBackButtonSetting != 0;
        			
        			
        			System.out.println("OK: Session Created");

    				loginProcessed = true;
					break;
    			}
        		else if (MsgIn.getMessageID() == HLMsgDefs.HLM_BAD_PARAMETERS)
            	{
            		System.err.println("ERROR: HLM_BAD_PARAMETERS");
            		return false;
            	}
        		else if (MsgIn.getMessageID() == HLMsgDefs.HLM_CLIENTLOGINREJECTED)
        		{
        			System.err.println("ERROR: HLM_CLIENTLOGINREJECTED");
        			return false;
				}
    		}    		    		

            
    		result = true;
    	
    		// Non-TPx devices then send the stored registration id; Prefs is read first so that
    		// the static m_sRegistrationId is filled.
    		if (!GConnectActivity.IsTPx() && s_appContext!=null)
    		{
				Prefs MyPrefs = new Prefs();
				MyPrefs.Read(s_appContext);
			    PostRegistrationInfo(Prefs.m_sRegistrationId);
    		}
    	}
		
		return result;
	}
	

	/**
	 * Already connected with no name, it returns false and keeps the link; given a name, it drops
	 * the IP server and retries. It tries the named system on WiFi with a 5000 ms search first,
	 * then remote credentials: the given password, or the stored remote password only when the
	 * stored name equals the requested one.
	 */
	public boolean ExecuteReconnect(Context appContext, CConnectionListener pListener, String pSpecSysName, String pSpecSysPass)
	{
		System.out.println("ExecuteReconnect::Reconnecting...");
		boolean result = false;
		if (RTSPLIB.IsConnected())
		{
			if(pSpecSysName==null)
				return result;
			else
			{
				if (m_ipServer != null)
		    	{
		       		m_ipServer.stopCommandProcessing();
		       		m_ipServer = null;
		    	}
			}
		}
		
		System.out.println("Reconnect started");
		
		Prefs MyPrefs = new Prefs();
		MyPrefs.Read(appContext);
		
		String sSystemName = pSpecSysName;
		
		
		System.out.println("Looking for " + sSystemName + " on WiFi...");
		
		// check any wifi systems
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If WiFi is missing or the search fails, control falls through to the remote attempt.
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi != null && mWifi.isAvailable() == true)
		{
			System.out.println("WiFi is Available");

			if (RTSPLIB.ConnectToSystemName(pListener, sSystemName, 5000) == true)
			{
				System.out.println("Execute Reconnect Connected, logging in....");
				return ExecuteLoginWithConnection(appContext, pSpecSysPass, null, pListener);
			}
		}
		else
		{
			System.out.println("WiFi not available");
		}
		
		// reconnect to same system name and pass?	
		System.out.println("Not found on wifi");
    	
    	if(pSpecSysName!=null && pSpecSysPass!=null)
    	{
			boolean bConnected = RTSPLIB.ConnectTo(pListener, pSpecSysName, pSpecSysPass);
            if(bConnected)
            {
		        result = ExecuteLoginWithConnection(appContext, pSpecSysPass, null, pListener); 
            }

    	}
    	else
    	{
    		// Without a password, reconnect goes on only to the stored remote system; any other
    		// name stops here.
    		if (MyPrefs.m_sRemoteSystemName.equals(sSystemName) == false)
    		{
        		System.out.println("Don't have password for " + sSystemName + " Stopping here.");
        		return false;
    		}
    		System.out.println("Trying for remote connection");
    		if (RTSPLIB.ConnectTo(pListener, MyPrefs.m_sRemoteSystemName, MyPrefs.m_sRemotePassword) == false)
        	{
        		// no luck?
        		System.out.printf("No Luck there. stopping now.");
        		return false;
        	}
        	else
        	{
		        result = ExecuteLoginWithConnection(appContext, MyPrefs.m_sRemotePassword, null, pListener);
        	}
    	}

		return result;
	}
	
	/**
	 * Drops any current IP server, connects straight to the given address, and logs in with szCode
	 * as the password.
	 */
	public boolean ExecuteReconnectDirect(Context appContext, CConnectionListener pListener, byte[] pAddress, String szCode)
	{
		System.out.println("ExecuteReconnect::Reconnecting...");
		if (RTSPLIB.IsConnected())
		{
			if (m_ipServer != null)
	    	{
	       		m_ipServer.stopCommandProcessing();
	       		m_ipServer = null;
	    	}
		}
	    		
		boolean bConnected = RTSPLIB.ConnectToAddress(pListener, pAddress);
		if(!bConnected)
			return false;
				

		return ExecuteLoginWithConnection(appContext, szCode, null, pListener);
	}
	
	/**
	 * Connects by name and password, then logs in with the same password and the caller's
	 * activity, which supplies the session's PowerManager.
	 */
	public boolean ExecuteRemoteLogin(Context appContext, String systemName, String password, Activity activity, CConnectionListener pListener)
	{
		if(!RTSPLIB.ConnectTo(pListener, systemName, password))
			return false;

		return ExecuteLoginWithConnection(appContext, password, activity, pListener);
	}
	
	/**
	 * Creates a fresh IP server, requests a challenge string and waits for its answer, skipping
	 * other messages; a null read ends with false. The password is encoded against the challenge
	 * by HLEncoder and stored in m_sEncodedPwd before ExecuteLogin runs.
	 */
	public boolean ExecuteLoginWithConnection(Context appContext, String sPassword, Activity pActivity, CConnectionListener pListener)
	{
		boolean result = false;
		
		boolean challengeReceived = false;
		
		
		m_ipServer = new IPCommunicationServer();
		// initiate challenge/response
		HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_CHALLENGESTRINGQ);
		sendMessage(msg);
		
		if (pListener != null)
		{
			pListener.OnStatusChanged("Waiting for Challenge...");
		}
		
		while (!challengeReceived)
		{
			msg =  m_ipServer.getMessage();
			if (msg != null)
			{
				if (msg.getMessageID() == HLMsgDefs.HLM_CHALLENGESTRINGA)
				{
					challengeReceived = true;
					break;
				}
			}
			else
			{
				if (pListener != null)
				{
					pListener.OnStatusChanged("Connection Timeout");
				}
				return result;
			}
		}
		if (pListener != null)
		{
			pListener.OnStatusChanged("Logging in...");
		}
		String challengeString = msg.getString();
		HLEncoder encoder  = new HLEncoder(sPassword);
		m_sEncodedPwd = encoder.getEncryptedPassword(challengeString);

		result =  ExecuteLogin(m_sEncodedPwd, appContext, pActivity, pListener);
		return result;
	}
	
	
	/**
	 * Method invoked on onPause event of host Activity
	 */
	public void onPause(GViewerActivity act) {
		
		// When the reconnect flag is set, this pause only clears it: no notice is sent and no
		// service is started.
		if (m_bReconnecting)
		{
			m_bReconnecting = false;
		}
		else
		{
			if (m_ipServer != null)
			{
				HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_PAUSE_NOTIFY);
				sendMessage(msg);
			}
			
			// If the client is connected
			if (RTSPLIB.IsConnected())
			{
				synchronized(m_lock)
				{
					m_activity = act;
				}
		 		if(!GConnectActivity.IsTPx())
		 			act.startService(new Intent(act, StopConnectionService.class));
			}
		}
	}
	
	public boolean onResume(GViewerActivity act)
	{
		// Command processing restarts only when connected and BackgroundConnectionService is not
		// in startup; the resume notice goes out whenever an IP server exists and the link is up.
		act.stopService(new Intent(act, StopConnectionService.class));
		if(RTSPLIB.IsConnected() && !BackgroundConnectionService.g_bServiceStartup)
		{
			System.out.printf("onResume->startCommandProcessing");
			startCommandProcessing();
		}
		if (m_ipServer != null)
		{
			if (RTSPLIB.IsConnected())
			{
				HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_RESUME_NOTIFY);
				sendMessage(msg);
			}
		}

		return true;
	}
	

	
	/**
	 * Creates login message
	 * 
	 * @param encodedPwd encoded password
	 * @return initialized message
	 */
	private HLMessage createLoginMessage(byte[] encodedPwd) {
	    HLMessage login;

	    
		// The platform type picks the processor code, falling back to HL_PROC_ANDROID when no TP
		// type matches.
		int iThisProc = HLMsgDefs.HL_PROC_ANDROID;
		if (GConnectActivity.s_iPlatformType==GConnectActivity.PLATFORM_TYPE_TP7) iThisProc = HLMsgDefs.HL_PROC_TP7;
		if (GConnectActivity.s_iPlatformType==GConnectActivity.PLATFORM_TYPE_TP4) iThisProc = HLMsgDefs.HL_PROC_TP4;
		if (GConnectActivity.s_iPlatformType==GConnectActivity.PLATFORM_TYPE_TP12) iThisProc = HLMsgDefs.HL_PROC_TP12;
	    
	    System.out.println("CreateLoginMsg");
	    String deviceId = GConnectActivity.DEVICE_ID;
	    
	    // Non-TPx devices send the model name in the MAC slot; TPx devices send an interface
	    // hardware address from GetMacAddress.
	    String szMACAddress = android.os.Build.MODEL;
	    if (GConnectActivity.IsTPx())
	    {
	    	szMACAddress = GetMacAddress();
	    }
	    
	    login = new HLMessage((short) 0, HLMsgDefs.HLM_CLIENTLOGINQ, 1024);
	    String sOS = android.os.Build.VERSION.RELEASE;
	    String sTime = null;
	    // On TPx the build time is appended to the OS release, in parentheses, as an RFC 3339
	    // string.
	    if (GConnectActivity.IsTPx())
	    {
	    	long lTime = Build.TIME;
			Time time = new Time();
			time.set(lTime);
			sTime = time.format3339(false);
	    }
	    if(sTime!=null)
	    	sOS += " (" + sTime +")";
		String sVersion = "-";
		if (GConnectActivity.g_sVersionName != null)
		{
			sVersion = GConnectActivity.g_sVersionName;
		}
		// Field order: two ints, the app version or "-" when unknown, the password length 16, the
		// password, the processor code, the device id twice, the OS string and the MAC string.
		login.putInt(370);
	    login.putInt(0);
	    login.putString(sVersion);
	    login.putInt(16);
	    login.putByteArray(encodedPwd);
	    login.putInt(iThisProc);
	    login.putString(deviceId);
	    login.putString(deviceId);
	    
	    login.putString(sOS);
	    login.putString(szMACAddress);
	    
	    return login;
	}
	
	/**
	 * Stops and drops the IP server under m_lock; once it is null, further calls do nothing.
	 */
	public void stopCommandProcessing() {
		synchronized(m_lock)
		{
			if (m_ipServer != null)
			{
				m_ipServer.stopCommandProcessing();
				m_ipServer = null;
			}
		}
	}
	
	/**
	 * Creates an IP server if none exists and starts processing for the current client session,
	 * which is still null before any login.
	 */
	public void startCommandProcessing() {
		
		synchronized(m_lock)
		{
			if (m_ipServer == null)
			{
				m_ipServer = new IPCommunicationServer();
			}
			m_ipServer.startCommandProcessing(m_clientSession);
		}
	}
	
	
	public void onDestroy(Activity act)
	{
		act.stopService(new Intent(act, StopConnectionService.class));

		stopCommandProcessing();
	}


	/**
	 * Same as stopCommandProcessing, but also finishes the activity recorded in onPause, all under
	 * m_lock.
	 */
	public void stopConnection() {
		synchronized(m_lock)
		{
			if (m_ipServer != null)
			{
				m_ipServer.stopCommandProcessing();
				m_ipServer = null;
			}
			
			if (m_activity != null)
				m_activity.finish();
		}
	}
	

	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean CheckAPKVersion(Context ctx)
	{
		// Asks the controller for this platform's APK version with sender id 1234 and waits for a
		// reply whose id is the request id plus one. Messages from other senders are discarded. A
		// null read or a bad-parameter answer leaves result true, so the login continues.
		boolean result = true;
		short iMsgID = 0;
		
		switch (GConnectActivity.s_iPlatformType)
		{
			case GConnectActivity.PLATFORM_TYPE_TP7: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP7_VERSIONQ; break;
			case GConnectActivity.PLATFORM_TYPE_TP4: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP4_VERSIONQ; break;
			case GConnectActivity.PLATFORM_TYPE_TP12: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP12_VERSIONQ; break;
		}
		
		short MyID = 1234;
		HLMessage msg = new HLMessage(MyID, iMsgID);
		if (sendMessage(msg))
		{
			while (true)
			{
				HLMessage MsgIn =  m_ipServer.getMessage();
    			if(MsgIn == null)
				{
					break;
				}
    			else if (MsgIn.getSenderID() == MyID)
    			{
	    			if (MsgIn.getMessageID() == iMsgID+1)
	    			{	
	    				int iControllerVersion = MsgIn.getInt();
	    				return CheckAPKVersion(ctx, iControllerVersion);
	    			}
	    			else if (MsgIn.getMessageID() == HLMsgDefs.HLM_BAD_PARAMETERS)
	    			{
						break;
	    			}
    			}
    			else
    			{
    				System.err.println("WARN: Discarding Message ID:"+MsgIn.getMessageID());
    			}
			}
		}
		return result;
	}

	
	protected boolean CheckAPKVersion(Context ctx, int iControllerVersion)
	{
		// Returns false only when the controller reports a newer version and that version was
		// downloaded, verified and installed, followed by a reboot request with 5 s pauses before
		// and after it. An equal or lower controller version changes nothing.
		boolean result = true;
		

		if (iControllerVersion != g_Version)
		{	
			if (iControllerVersion < g_Version)
			{
				// do not downgrade
			}
			else
			{
				if (DownloadAPK(ctx))
				{
					if (InstallAPK(ctx))
					{
						try {
							Thread.sleep( 5000 );
						} catch (InterruptedException e) {}
						
						Reboot(ctx);

						try {
							Thread.sleep( 5000 );
						} catch (InterruptedException e) {}
	
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	protected boolean DownloadAPK(Context ctx)
	{
		// Requests the APK with sender id 4321 and writes each FILEDATA chunk into this platform's
		// file in app storage. iSize starts at 1 so the loop runs until the first chunk reports
		// the total: a total of 300 sent as 200 and 100 ends after the second chunk. Other senders
		// are skipped, while a null read or any other id aborts with false.
		boolean result = false;
		short iMsgID = 0;
		
		switch (GConnectActivity.s_iPlatformType)
		{
			case GConnectActivity.PLATFORM_TYPE_TP7: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP7_APKQ; break;
			case GConnectActivity.PLATFORM_TYPE_TP4: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP4_APKQ; break;
			case GConnectActivity.PLATFORM_TYPE_TP12: iMsgID = HLMsgDefs.HLM_SYSCONFIG_GET_TP12_APKQ; break;
		}
		
		short MySenderID = 4321;
		HLMessage msg = new HLMessage(MySenderID, iMsgID);
		if (!sendMessage(msg))
		{
			return result;
		}
		
		String sFileName = "";
		switch (GConnectActivity.s_iPlatformType)
		{
			case GConnectActivity.PLATFORM_TYPE_TP7: sFileName = "tp7.apk"; break;
			case GConnectActivity.PLATFORM_TYPE_TP4: sFileName = "tp4.apk"; break;
			case GConnectActivity.PLATFORM_TYPE_TP12: sFileName = "tp12.apk"; break;
		}
		String sPath = ctx.getFilesDir().getAbsolutePath()+"/"+sFileName;
		System.out.println("Writing new APK to: "+sPath);
		FileOutputStream outputStream = null;
		try
		{
			outputStream = ctx.openFileOutput(sFileName, ctx.MODE_WORLD_READABLE);
			int iDownloaded = 0;
			int iSize = 1;
			while (iDownloaded < iSize)
			{
				HLMessage MsgIn =  m_ipServer.getMessage();
				if(MsgIn == null)
				{
					outputStream.close();
					return false;
				}
    			else if (MsgIn.getSenderID() == MySenderID)
    			{
    				if (MsgIn.getMessageID() == HLMsgDefs.HLM_SYSCONFIG_FILEDATA)
    				{
	    				// Each chunk repeats the total size and carries its own length; its bytes
	    				// are written from the message's read position, just after those two ints.
	    				iSize = MsgIn.getInt();									
	    				int iChunkSize = MsgIn.getInt();
	    				iDownloaded += iChunkSize;
	    				
	    				outputStream.write(MsgIn.asByteArray(), MsgIn.getReadPosition(), iChunkSize);
    				}
    				else
	    			{
	    				outputStream.close();
	    				return false;
	    			}
    			}
			}
			
    		outputStream.close();

    		// Only a package of this app signed with the same key is installed
    		PackageInfo pNewInfo = ctx.getPackageManager().getPackageArchiveInfo(sPath, PackageManager.GET_SIGNATURES);
    		Signature[] pOwnSignatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    		result = pNewInfo != null && ctx.getPackageName().equals(pNewInfo.packageName)
    				&& pOwnSignatures != null && pOwnSignatures.length > 0 && Arrays.equals(pOwnSignatures, pNewInfo.signatures);
		}
		catch (Exception e)
		{
			// Any exception, such as a write or package lookup failure, leaves result false after
			// closing the stream.
			if (outputStream != null)
				try { outputStream.close(); } catch (IOException eClose) { }
			System.err.println("ERROR: Can't write new APK to :"+sPath);
		}

		return result;
	}
	
	protected boolean InstallAPK(Context ctx)
	{
		// Runs pm install -r on the downloaded file through a shell: sh on TP4 and TP12, su
		// elsewhere. The launcher is then disabled; TP4 and TP12 disable and re-enable their own
		// package, and other platforms get a reboot command. True means the commands were written
		// and the process ended without an I/O or interrupt exception.
		boolean result = false;
		
		String sFileName = "";
		switch (GConnectActivity.s_iPlatformType)
		{
			case GConnectActivity.PLATFORM_TYPE_TP7: sFileName = "tp7.apk"; break;
			case GConnectActivity.PLATFORM_TYPE_TP4: sFileName = "tp4.apk"; break;
			case GConnectActivity.PLATFORM_TYPE_TP12: sFileName = "tp12.apk"; break;
		}
		String sPath = ctx.getFilesDir().getAbsolutePath()+"/"+sFileName;
		String commands = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r " + sPath;
		
	       try
	       {
	    	   Process process;
	    	   
	    	   if (GConnectActivity.s_iPlatformType==GConnectActivity.PLATFORM_TYPE_TP4)
	    	   {
	    		   process = Runtime.getRuntime().exec("sh");
	    	   }
	    	   else if (GConnectActivity.s_iPlatformType==GConnectActivity.PLATFORM_TYPE_TP12)
	    		   process = Runtime.getRuntime().exec("sh");
	    	   else
	    		   process = Runtime.getRuntime().exec("su");
	    	   
	    	   
	    	   InputStream stderr = process.getErrorStream();
	    	   
	    	   DataOutputStream os = new DataOutputStream(process.getOutputStream());
	    	   os.writeBytes(commands+"\n");
	    	   os.writeBytes("pm disable com.android.launcher\n");
	    	   
	    	   
	    	   if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4)
	    	   {
	    		   os.writeBytes("pm disable com.tp7\n");
		    	   os.writeBytes("pm enable com.tp7\n");
	    	   }
	    	   else if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
	    	   {
	    		   os.writeBytes("pm disable com.tp12\n");
		    	   os.writeBytes("pm enable com.tp12\n");
	    	   }
	    	   else
	    	   {
	    		   os.writeBytes("reboot\n");
	    	   }
	    	   os.writeBytes("exit\n");
	    	   
	    	   os.flush();
	    	   
	    	   int read;
	    	   byte[] buffer = new byte[4096];
	    	   String output = new String();
	    	   // output accumulates, so each print shows all the stderr text read so far.
	    	   while ((read = stderr.read(buffer)) > 0)
	    	   {
	    		   output += new String(buffer, 0, read);
	    		   System.out.println(output);
	    	   }
	    	   
	    	   System.out.println("InstallAPK: "+output);
	
	    	   process.waitFor();
	    	   result = true;
	       }
	       catch (IOException e)
	       {
	    	   System.err.println(e.toString());
	       } catch (InterruptedException e)
	       {
	    	   System.err.println(e.toString());
	       }
	       
		return result;
	}
	
	
	protected void Reboot(Context ctx)
	{
		// Requests a device reboot through PowerManager, passing a reason string.
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		pm.reboot("Acme apk update");
	}
	
	
	public void PostRegistrationInfo(String szRegistrationId)
	{
		// Sends the messaging type constant followed by the registration id; the send result is
		// not returned.
		HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_SET_MESSAGING_INFO,1024);
    	msg.putInt(HLMsgDefs.MESSAGING_INFO_TYPE_GCM_1);
    	msg.putString(szRegistrationId);
    	sendMessage(msg);
	}
	
	protected String GetMacAddress()
	{
		// Tries eth0, then wlan0, then any interface with a hardware address, and finally falls
		// back to the device id.
		String szMac = GetMacAddress("eth0");
		if (szMac == null)
		{
			szMac = GetMacAddress("wlan0");
			if (szMac == null)
			{
				szMac = GetMacAddress(null);
				if (szMac == null)
				{
					szMac = GConnectActivity.DEVICE_ID;
				}
			}
		}
		return szMac;
	}
	
	protected String GetMacAddress(String interfaceName)
	{
		// A null name matches every interface, so the first one with a hardware address wins.
		// Bytes are printed as two-digit uppercase hex joined by colons, so {0x0A, 0xFF} gives
		// 0A:FF; any exception yields null.
		String result = null;
	    try
	    {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces)
	        {
	            if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null)
	            	continue;
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // A zero-length address returns an empty string rather than null, which ends the
	            // fallback chain in GetMacAddress().
	            if (buf.length()>0)
	            	buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    }
	    catch (Exception e)
	    {
	    	
	    } 
	    return result;
	}
	

}
