/*
 * Holds one saved controller: its name, password, flag bits and live status fed in by SetLocal,
 * SetRemote, SetConnectionText and ErrorCounter. A local index of 0 or more means found on the
 * local network, a positive remote state means reachable remotely, and State() ranks connection
 * text, then local, then remote. SetLocal and SetRemote return true only when the shown status
 * changes, telling the caller to refresh.
 */
package com.solbetor.startup_nav;

public class ControllerDef 
{

	/**
	 * Each flag is its own bit so they combine, e.g. 1|2 = 3 is a password plus auto-connect.
	 */
	public static final int FLAG_HAVE_PASSWORD = 1;
	public static final int FLAG_AUTO_CONNECT = 2;
	public static final int FLAG_ANY_SYSTEM = 4;

	private String  m_szName;
	private String  m_szPassword;
	private String  m_szState;
	private String  m_szLocalName;
	private String  m_szConnectionText;
	private int 	m_iFlags; 
	private String  m_szUserPassword; 
	private int 	m_iLocalIndex; 
	private int     m_iErrorCounter;
	private int		m_iRemoteState;
	private long    m_lRemoteQueryTime;

	public ControllerDef(String szName, String szPassword, int iFlags)
	{
		m_szName = szName;
		m_szPassword = szPassword;
		m_szState = "Offline";
		m_szConnectionText = "";
		m_iLocalIndex = -1;
		m_iFlags = iFlags;
	}

	public String toString()
	{
		return m_szName;
	}
	
	public int Flags(){ return m_iFlags; }
	public void Flags(int iNew){ m_iFlags = iNew; }
	
	/**
	 * Clears identity and status text but keeps the auto-connect and any-system bits, the error
	 * counter and the remote state.
	 */
	public void Reset() 
	{ 
		m_szName = "";
		m_szPassword = "";
		m_iFlags &= ~FLAG_HAVE_PASSWORD;
		m_szState = "";
		m_szConnectionText = "";
		m_iLocalIndex = -1;
	}

	public void SetUserPassword( String szPass ) { m_szUserPassword = szPass; }
	public String GetUserPassword() { return m_szUserPassword; }
	public String Password(){ return m_szPassword; }
	public boolean HavePassword(){ return (m_iFlags & FLAG_HAVE_PASSWORD) != 0; }
	public int LocalIndex(){ return m_iLocalIndex; }

	public boolean AutoConnect(){ return (m_iFlags & FLAG_AUTO_CONNECT) != 0; }
	public boolean AnySystem(){ return (m_iFlags & FLAG_ANY_SYSTEM) != 0; }
	public void AnySystem(boolean bNew)
	{
		if( bNew )
		m_iFlags |= FLAG_ANY_SYSTEM;
		else
		m_iFlags &= ~FLAG_ANY_SYSTEM;
	}

	public String LocalName() { return m_szLocalName == null ? "Searching Local Network..." : m_szLocalName; }

	public void AutoConnect( boolean bNew )
	{
		if( bNew )
		m_iFlags |= FLAG_AUTO_CONNECT;
		else
		m_iFlags &= ~FLAG_AUTO_CONNECT;
	}
	
	public int ErrorCounter() { return m_iErrorCounter; }
	public void ErrorCounter( int iNew ){ m_iErrorCounter = iNew; }

	public boolean IsLocal(){ return m_iLocalIndex >= 0; }
	public boolean IsRemote(){ return m_iRemoteState != 0; }

	public boolean IsOnline()
	{
		return m_iLocalIndex >= 0 || m_iRemoteState > 0;
	}

	public boolean IsConnecting(){ return m_szConnectionText != null && !m_szConnectionText.isEmpty(); }
	public boolean IsErrorState(){ return m_iErrorCounter > 0; }

	public String State()
	{
		// Expects non-null connection text, as the constructor and Reset leave it; a non-empty
		// text hides the online state.
		return !m_szConnectionText.isEmpty() ? m_szConnectionText :
			m_iLocalIndex >= 0 ? "Online Local Network" :
				m_iRemoteState > 0 ? "Online Remote" : "Searching...";
	}

	public void SetConnectionText( String szStatus ){ m_szConnectionText = szStatus; }
	public void SetName( String szName ){ m_szName = szName; }

	public void SetPassword( String szPassword )
	{
		m_szPassword = szPassword;
		m_iFlags |= FLAG_HAVE_PASSWORD;
	}

	public void ResetPassword()
	{
		m_szPassword = "";
		m_iFlags &= ~FLAG_HAVE_PASSWORD;
	}

	public boolean SetLocal( String szName, int iIdx )
	{
		if( szName == null )
		szName = "Unknown";
		boolean bRet = false;
		if( !szName.equals( m_szLocalName ) )
		{
			bRet = true;
			m_szLocalName = szName;
		}
		// Besides a name change, only a switch between found and not found sets the result: index
		// 3 to 5 updates silently, 3 to -1 returns true, and two negatives leave the index as is.
		if( iIdx >= 0 || m_iLocalIndex >= 0 )
		{
			if( iIdx < 0 || m_iLocalIndex < 0 )
			{
				m_iLocalIndex = iIdx;
				bRet = true;
			}
			else
			m_iLocalIndex = iIdx;
		}
		return bRet;
	}

	public boolean SetLocal( int iIdx )
	{
		boolean bRet = false;
		if( iIdx >= 0 || m_iLocalIndex >= 0 )
		{
			if( iIdx < 0 || m_iLocalIndex < 0 )
			{
				m_iLocalIndex = iIdx;
				bRet = true;
			}
			else
			m_iLocalIndex = iIdx;
		}
		return bRet;
	}

	public boolean SetRemote( int iRemoteState ){
		boolean bRet = false;
		// Any nonzero state stamps the query time, even when unchanged; a change while found
		// locally returns false because State() shows local first.
		if (iRemoteState != 0) m_lRemoteQueryTime = System.currentTimeMillis();
		if( iRemoteState != m_iRemoteState )
		{
			m_iRemoteState = iRemoteState;
			if( m_iLocalIndex < 0 )
			bRet = true;
		}
		return bRet; 
	}
	
	public long RemoteQueryTime () {
		// Milliseconds since the last nonzero SetRemote; before any such call the stamp is 0, so
		// this is the full current epoch time.
		return System.currentTimeMillis() - m_lRemoteQueryTime;
	} 

}
