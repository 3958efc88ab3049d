package com.solbetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbetor.startup_nav.ControllerDef;

/**
 * Holds the app settings in memory. Read loads them from the default SharedPreferences, and Write
 * stores them back, with every value kept as a string.
 */
public class Prefs 
{
	// Local, Remote or None
	public static final String PREF_USER_MODE		= "localRemote";
	/**
	 * These string codes are what gets stored for PREF_USER_MODE and PREF_LAST_STATE. They are
	 * separate from the MODE_ integers they map to.
	 */
	public static final String PREF_LOCAL_ID		= "1";
	public static final String PREF_REMOTE_ID		= "2";
	public static final String PREF_NONE_ID		= "3";

	// If input mode is remote, need to save the user name and password
	public static final String PREF_REM_USERNAME	= "user_name";
	public static final String PREF_REM_PASSWORD	= "password";
	
	public static final String PREF_REM_PASSWORD_SAVE	= "password_save";

	// If local, need the user address book name
	public static final String PREF_LOCAL_USERNAME = "local_user_name";
	
	// Save the GCM registration ID
	public static final String PREF_GCM_ID = "gcm_id";
	public static final String PREF_GCM_VERSION = "gcm_version";	
	
	// Save last connection state
	public static final String PREF_LAST_STATE = "last_state";

	// Put the background communication option here
	public static final String PREF_ENABLE_BG_COMM = "background_comm";
	
	// H264 codec set
	public static final String PREF_H264_DEC 	= "h264_dec";
	public static final String PREF_H264_ENC 	= "h264_enc";
	
	// VP8 codec set
	public static final String PREF_VP8_DEC 	= "vp8_dec";
	public static final String PREF_VP8_ENC 	= "vp8_enc";

	// Connection modes
	public static final int MODE_LOCAL	= 0;
	public static final int MODE_REMOTE = 1;
	public static final int MODE_NONE	= 2;
	
	// What is the user interface type? 0, single controller, or 1 multi controller
	public static final int UI_MODE_SINGLE = 0;
	public static final int UI_MODE_MULTI  = 1;		
	public int	m_iUIMode;					// What GUI to use?
    
    // What resolution is this device?
    public int 	m_iDX_PT;					// What is the dx in portrait mode
    public int	m_iDY_PT;					// What is the dy in portrait mode
    public int	m_iDX_LS;					// What is the dx in landscape mode
    public int	m_iDY_LS;					// What is the dy in landscape mode
    
    // What is H264 codec?
    public String	m_szH264_Decoder;					// What is the h264 decoder
    public String	m_szH264_Encoder;					// What is the h264 encoder
    
    // What is VP8 codec?
    public String	m_szVP8_Decoder;					// What is the vp8 decoder
    public String	m_szVP8_Encoder;					// What is the vp8 encoder    
    
    // What was the last connection state?
    public int m_iLastConnectionState;
    
    // Selected connection mode
    public int m_iConnectionMode;					// What mode was selected?
    public String m_sRemoteSystemName;		// Name of remote system
    public String m_sRemotePassword;				// Pass for remote system
    public boolean m_bRemotePassword;				// Flag to save the password

    // Name of the local system
    public String m_sLocalSystemName;    

    public boolean m_bFirstRun;						// Is this the first run of the app?
    
	/**
	 * These are static, so every Read on any instance, including the one in ResetState, overwrites
	 * the values that all instances see.
	 */
	public static String m_sRegistrationId;			// GCM registration
	public static int    m_iRegistrationVersion;	// Version of GCM we used

	public String m_sAppPassword;
 
	public static final int MAX_CTLR_DEF = 20;
	/**
	 * Slots can hold gaps after DeleteController. ControllerDefs and NControllerDef skip null
	 * entries, and Read refills from slot 0 with no gaps.
	 */
	ControllerDef m_pControllerDef[] = new ControllerDef[ MAX_CTLR_DEF ];
	
	public Prefs()
    {
    	m_iUIMode   = UI_MODE_SINGLE;    	
    	m_iDX_PT	= 0;	
    	m_iDY_PT	= 0;
    	m_iDX_LS	= 0;
    	m_iDY_LS	= 0;
    	
    	m_szH264_Decoder = "";
    	m_szH264_Encoder = "";
    	
    	m_szVP8_Decoder = "";
    	m_szVP8_Encoder = "";
    }
    
    public void Read( Context pContext )
    {
    	// Remember if this is the first time
    	m_bFirstRun = false;
    	
        // Get the app's shared preferences
        SharedPreferences applicationPrefs = PreferenceManager.getDefaultSharedPreferences( pContext );
        
        // Default to remote connections
        String connectionModeString = applicationPrefs.getString( PREF_USER_MODE, PREF_REMOTE_ID );

        // Any stored value other than the remote code yields MODE_LOCAL, including the none code.
        m_iConnectionMode = Prefs.MODE_LOCAL;

        if ( connectionModeString.equals( PREF_LOCAL_ID ) )
        	m_iConnectionMode = Prefs.MODE_LOCAL;
        
        if ( connectionModeString.equals( PREF_REMOTE_ID ) )
        	m_iConnectionMode = Prefs.MODE_REMOTE;

       // What is the remote system name
    	m_sRemoteSystemName = applicationPrefs.getString( PREF_REM_USERNAME, "" );
    	m_sRemotePassword = applicationPrefs.getString( PREF_REM_PASSWORD, "" );

       // What is the local system name
    	m_sLocalSystemName = applicationPrefs.getString( PREF_LOCAL_USERNAME, "" );

    	// When both remote fields are empty, this counts as a first run and the demo credentials
    	// are swapped in. The FirstRun key below can still clear the flag, but not the
    	// credentials.
    	if ( m_sRemoteSystemName.equals("") && m_sRemotePassword.equals( "" ) )
    	{
        	m_bFirstRun = true;

    		// Demo system defaults per application type
    		switch ( GConnectActivity.s_iApplicationType )
    		{
    			// Application types 0 and 3 share the same defaults. An unlisted type leaves both
    			// fields empty.
    			case GConnectActivity.APPLICATION_TYPE_G:
    			case GConnectActivity.APPLICATION_TYPE_G_MDU:
    			{
    				m_sRemoteSystemName = "g!";
    	    		m_sRemotePassword = "guest";
    				break;	
    			}
						
    			case GConnectActivity.APPLICATION_TYPE_VALIANT:
    			{
    				m_sRemoteSystemName = "Auriel Demo";
    	    		m_sRemotePassword = "DEMO_PASSWORD";
    				break;					
    			}
    			
    			case GConnectActivity.APPLICATION_TYPE_SPEAKERCRAFT:
    			{
    				m_sRemoteSystemName = "MRA-664 Demo";
    	    		m_sRemotePassword = "guest";
    				break;					
    			}    
    		}
    	}

       // Should we remember remote password
        String sSavePassword = applicationPrefs.getString( PREF_REM_PASSWORD_SAVE, "TRUE" );
        // Only the exact text "TRUE" turns saving on, and a missing key counts as "TRUE".
        if ( sSavePassword.equals("TRUE" ) )  
        	m_bRemotePassword = true;
        else
        	m_bRemotePassword = false;
        
        // What is the last connection state
        String connectionStateString = applicationPrefs.getString( PREF_LAST_STATE, "" );

        // Default, not connected
        m_iLastConnectionState = Prefs.MODE_NONE;

        if ( connectionStateString.equals( PREF_LOCAL_ID ) )
        	m_iLastConnectionState = Prefs.MODE_LOCAL;
        
        if ( connectionStateString.equals( PREF_REMOTE_ID ) )
        	m_iLastConnectionState = Prefs.MODE_REMOTE;

        if ( connectionStateString.equals( PREF_NONE_ID ) )
        	m_iLastConnectionState = Prefs.MODE_NONE;
        
        // See what the registration id is
        m_sRegistrationId = applicationPrefs.getString( PREF_GCM_ID, "" );
        
        // See what the version of it is
        m_iRegistrationVersion = Integer.valueOf( applicationPrefs.getString( PREF_GCM_VERSION, "0" ) );

        m_iDX_PT = Integer.valueOf( applicationPrefs.getString( "DX_PT", "0" ) );
        m_iDY_PT = Integer.valueOf( applicationPrefs.getString( "DY_PT", "0" ) );
        m_iDX_LS = Integer.valueOf( applicationPrefs.getString( "DX_LS", "0" ) );
        m_iDY_LS = Integer.valueOf( applicationPrefs.getString( "DY_LS", "0" ) );
        
        m_szH264_Decoder = applicationPrefs.getString( Prefs.PREF_H264_DEC, "" );
        m_szH264_Encoder = applicationPrefs.getString( Prefs.PREF_H264_ENC, "" );
        
        m_szVP8_Decoder = applicationPrefs.getString( Prefs.PREF_VP8_DEC, "" );
        m_szVP8_Encoder = applicationPrefs.getString( Prefs.PREF_VP8_ENC, "" );
        
        m_iUIMode = Integer.valueOf( applicationPrefs.getString( "UIMODE", "0" ) );
        
        m_sAppPassword = applicationPrefs.getString( "AppPassword", "" );

        // Write always stores "NO", so m_bFirstRun can only be true before the first Write.
        String sFirstRun = applicationPrefs.getString( "FirstRun", "YES" );
        if ( !sFirstRun.equals( "YES" ) )
        	m_bFirstRun = false;

        // Controller definitions
    	int iDef = 0;
    	
		for ( int i=0; i<MAX_CTLR_DEF; i++ )
		{
			String sName  = "MyControllersName"+i;
			String sPass  = "MyControllersPass"+i;
			String sFlag  = "MyControllersFlag"+i;
			
	        String sNameVal = applicationPrefs.getString( sName, "" );
	        String sPassVal = applicationPrefs.getString( sPass, "" );
	        String sFlagVal = applicationPrefs.getString( sFlag, "0" );
	        
	        // Write stores an empty string for unused slots. That fails to parse and leaves iFlags
	        // at 0.
	        int iFlags = 0;
	        try
	        {
	        	iFlags = Integer.valueOf( sFlagVal );
	        }
	        catch ( Exception e )
	        {}

	        // Entries with an empty name are dropped and later ones shift down, so a stored index
	        // and its slot index can differ.
	        if ( !sNameVal.isEmpty() )
	        	m_pControllerDef[ iDef++ ] = new ControllerDef( sNameVal, sPassVal, iFlags );
		}
		
		// Make sure our default controller is in the list (flag 1: has password)
		if ( iDef == 0 )
			m_pControllerDef[ iDef ] = new ControllerDef( m_sRemoteSystemName, m_sRemotePassword, ControllerDef.FLAG_HAVE_PASSWORD );
    }
    
    /**
     * Writes every field and all MAX_CTLR_DEF controller slots, then commits.
     */
    public void Write( Context pContext )
    {
        SharedPreferences applicationPrefs = PreferenceManager.getDefaultSharedPreferences( pContext );
        SharedPreferences.Editor editor = applicationPrefs.edit();

        // MODE_NONE matches no case here, so the previously stored mode stays as it was.
        switch ( m_iConnectionMode )
        {
        case MODE_LOCAL:
            editor.putString( PREF_USER_MODE, PREF_LOCAL_ID );
        	break;
        	
        case MODE_REMOTE:
            editor.putString( PREF_USER_MODE, PREF_REMOTE_ID );
        	break;
        }
        
        editor.putString( PREF_REM_USERNAME, "" );
        editor.putString( PREF_REM_PASSWORD, "" );
        editor.putString( PREF_LOCAL_USERNAME, "" );
        
        if ( m_bRemotePassword )
        	editor.putString( PREF_REM_PASSWORD_SAVE, "TRUE" );
        else
        	editor.putString( PREF_REM_PASSWORD_SAVE, "FALSE" );
        
        switch ( m_iLastConnectionState )
        {
	        case MODE_LOCAL: 
	    		editor.putString( PREF_LAST_STATE, PREF_LOCAL_ID );
	    		break;
	    			
	        case MODE_REMOTE: 
	
	    		editor.putString( PREF_LAST_STATE, PREF_REMOTE_ID );
	    		break;
	    		
	        case MODE_NONE: 
	
	    		editor.putString( PREF_LAST_STATE, PREF_NONE_ID );
	    		break;        	
        } 

        editor.putString( PREF_GCM_ID, m_sRegistrationId );
        editor.putString( PREF_GCM_VERSION, Integer.toString( m_iRegistrationVersion ) );

        editor.putString( "DX_PT", Integer.toString( m_iDX_PT ) );
        editor.putString( "DY_PT", Integer.toString( m_iDY_PT ) );
        editor.putString( "DX_LS", Integer.toString( m_iDX_LS ) );
        editor.putString( "DY_LS", Integer.toString( m_iDY_LS ) );
        
        editor.putString( "UIMODE", Integer.toString( m_iUIMode ) );
        
        editor.putString( "AppPassword", m_sAppPassword );
        
        editor.putString( "FirstRun", "NO" );
        
        editor.putString( PREF_H264_DEC, m_szH264_Decoder );
        editor.putString( PREF_H264_ENC, m_szH264_Encoder );
        
        editor.putString( PREF_VP8_DEC, m_szVP8_Decoder );
        editor.putString( PREF_VP8_ENC, m_szVP8_Encoder );
        
		// Every slot is written, so a slot cleared in memory also clears its stored name, and the
		// next Read compacts the list.
		for ( int i=0; i<MAX_CTLR_DEF; i++ )
		{
			String sName  = "MyControllersName"+i;
			String sPass  = "MyControllersPass"+i;
			String sFlag  = "MyControllersFlag"+i;
			
			String sNameVal = "";
			String sPassVal = "";
			String sFlagVal = "";

			if ( m_pControllerDef[ i ] != null )
			{
				sNameVal = m_pControllerDef[ i ].toString();
				sPassVal = m_pControllerDef[ i ].Password();
				
				// Flags: 1 has password, 2 auto connect, 4 any system
				int iFlags = 0;
				// For example, a password plus auto connect stores "3", and Read hands that value
				// back to ControllerDef.
				if ( m_pControllerDef[ i ].HavePassword() )
					iFlags |= ControllerDef.FLAG_HAVE_PASSWORD;
				if ( m_pControllerDef[ i ].AutoConnect() )
					iFlags |= ControllerDef.FLAG_AUTO_CONNECT;
				if ( m_pControllerDef[ i ].AnySystem() )
					iFlags |= ControllerDef.FLAG_ANY_SYSTEM;

				sFlagVal = Integer.toString( iFlags );
			}

			editor.putString( sName, sNameVal );
			editor.putString( sPass, sPassVal );
			editor.putString( sFlag, sFlagVal );
		}
      
        // commit writes synchronously on the calling thread.
        editor.commit();        
    }
    
    /**
     * Orientation 0 stores into the landscape pair and any other value into the portrait pair. An
     * unchanged size returns early and skips the full Write.
     */
    public void RegisterMetrics( Context pContext, int nOrientationCurrent, int W, int H )
    {
    	// Orientation 0 is landscape
    	if ( nOrientationCurrent == 0 )
    	{
    		if (W == m_iDX_LS && H == m_iDY_LS)
    			return;
    		
    		m_iDX_LS = W;
    		m_iDY_LS = H;
    	}
    	else
    	{
    		if (W == m_iDX_PT && H == m_iDY_PT)
    			return;
    		
    		m_iDX_PT = W;
    		m_iDY_PT = H;
    	}
    	
    	Write( pContext );
    }
    
    /**
     * Uses a fresh instance loaded from storage. It writes only when the stored state is not
     * already MODE_NONE.
     */
    public static void ResetState( Context pContext )
    {
    	Prefs MyPrefs = new Prefs();
    	MyPrefs.Read( pContext );
    	if ( MyPrefs.m_iLastConnectionState != Prefs.MODE_NONE )
    	{
    		MyPrefs.m_iLastConnectionState = Prefs.MODE_NONE;
    		MyPrefs.Write( pContext );
    	}	
    }
    
    /**
     * iDef counts occupied slots, not array positions. Returns null when iDef is negative or fewer
     * than iDef+1 entries exist.
     */
    public ControllerDef ControllerDefs( int iDef )
    {
    	int iD = 0;
    	
    	for ( int i=0; i<MAX_CTLR_DEF; i++ )
    	{
    		if ( m_pControllerDef[ i ] != null )
    		{
    			if ( iD == iDef )
    				return m_pControllerDef[ i ];
    			
    			iD++;
    		}
    	}

    	return null;        		
    }
    
	/**
	 * Flag 4 is never set here. Without bAllowDup, an entry whose name equals sName is replaced in
	 * place. Returns null when all slots are full and no name matched.
	 */
	public ControllerDef AddController( String sName, String sPass, boolean bHavePassword, boolean bAllowDup, boolean bAutoConnect )
    {
		int iFlags = 0;
		if ( bHavePassword )
			iFlags |= ControllerDef.FLAG_HAVE_PASSWORD;
		if ( bAutoConnect )
			iFlags |= ControllerDef.FLAG_AUTO_CONNECT;
		
		ControllerDef pDef = new ControllerDef( sName, sPass, iFlags );
		int iEmpty = -1;
		
		for ( int i=0; i<MAX_CTLR_DEF; i++ )
    	{
			// The first empty slot is kept for after the loop, so names stored after a gap are
			// still compared.
			if ( m_pControllerDef[ i ] == null )
			{
				// Found an empty slot
				if ( iEmpty == -1 )
					iEmpty = i;
				continue;
			}

			if ( !bAllowDup )
			{
				String szFind = m_pControllerDef[ i ].toString();
				if ( szFind.equals( sName ) )
				{
					// Reset the controller with the new info
					m_pControllerDef[ i ] = pDef;
					return pDef;
				}
			}
    	}
		if ( iEmpty != -1 )
		{
			m_pControllerDef[ iEmpty ] = pDef;
			return pDef;
		}
		return null;
    }
    
    /**
     * Matches by reference and clears every slot holding that object, leaving gaps rather than
     * shifting entries.
     */
    public void DeleteController( ControllerDef pDef )
    {
    	// Remove it from the definition list
    	for ( int i=0; i<MAX_CTLR_DEF; i++ )
    	{
    		if ( m_pControllerDef[ i ] == pDef )
    			m_pControllerDef[ i ] = null;
    	}
    }
    
    public int NControllerDef()
    {
    	int iDef = 0;
    	for ( int i=0; i<MAX_CTLR_DEF; i++ )
    	{
    		if ( m_pControllerDef[ i ] != null )
    			iDef++;
    	}
    	return iDef;
    }
}
