/*
 * Holds one controller's name, password and connection details, and turns them into a status line
 * for display. Three inputs feed that line, in order of priority: free-form connection text, a
 * local-network index and a remote state. SetLocal and SetRemote return true only when the online
 * state shown to the user actually changes, so callers can tell when to refresh.
 */
package com.solbetor;

public class ControllerDef
{
    private String m_szName;
    private String m_szPassword;
    private boolean m_bHavePassword;
    private String m_szState;
    private String m_szConnectionText;
    /**
     * Negative means not found on the local network. The constructor and Reset both set it to -1.
     */
    private int m_iLocalIndex;
    private int m_iRemoteState;
    private int m_iErrorCounter;
    
    public ControllerDef( String szName, String szPassword, boolean bHavePassword )
    {
        m_szName = szName;
        m_szPassword = szPassword;
        m_bHavePassword = bHavePassword;
        m_szState = "Offline";
        m_szConnectionText = "";
        m_iLocalIndex = -1;
    }

    @Override
    public String toString( )
    {
        return m_szName;
    }

    public void Reset( )
    {
        m_szName = "";
        m_szPassword = "";
        m_bHavePassword = false;
        m_szState = "";
        m_szConnectionText = "";
        m_iLocalIndex = -1;
    }

    public String Password( ) { return m_szPassword; }
    public boolean HavePassword( ) { return m_bHavePassword; }
    public int LocalIndex( ) { return m_iLocalIndex; }
    public int ErrorCounter( ) { return m_iErrorCounter; }
    public void ErrorCounter( int iNew ) { m_iErrorCounter = iNew; }
    public boolean IsLocal( ) { return m_iLocalIndex >= 0; }
    public boolean IsOnline( ) { return m_iLocalIndex >= 0 || m_iRemoteState > 0; }
    public boolean IsConnecting( ) { return m_szConnectionText != null && !m_szConnectionText.isEmpty(); }
    public boolean IsErrorState( ) { return m_iErrorCounter > 0; }

    public String State( )
    {
        // Connection text wins while it is non-empty. After that, local beats remote. For example,
        // index 2 with remote state 1 still shows "Online Local Network".
        return ( !m_szConnectionText.isEmpty( ) ) 
            ? m_szConnectionText
            : ( ( m_iLocalIndex >= 0 ) ? "Online Local Network" : ( ( m_iRemoteState > 0 ) ? "Online Remote" : "Searching..." )  );
    }

    public void SetConnectionText( String szStatus )
    {
        m_szConnectionText = szStatus;
    }

    public void SetName( String szName )
    {
        m_szName = szName;
    }

    public void SetPassword( String szPassword )
    {
        m_szPassword = szPassword;
        m_bHavePassword = true;
    }

    public void ResetPassword( )
    {
        m_szPassword = "";
        m_bHavePassword = false;
    }

    /**
     * Returns true only when the controller enters or leaves the local network. From -1 to 3
     * returns true, 3 to 5 updates the index and returns false, and -1 to -1 changes nothing.
     */
    public boolean SetLocal( int iIdx )
    {
        boolean bChanged = false;

        if ( iIdx >= 0 || m_iLocalIndex >= 0 )
        {
            if ( iIdx >= 0 && m_iLocalIndex >= 0 )
            {
                m_iLocalIndex = iIdx;
            }
            else
            {
                m_iLocalIndex = iIdx;
                bChanged = true;
            }
        }

        return bChanged;
    }

    public boolean SetRemote( int iRemoteState )
    {
        boolean bChanged = false;

        // A remote change is reported only while the controller is not local. While it is local,
        // State hides the remote value, so the displayed text does not change.
        if ( iRemoteState != m_iRemoteState )
        {
            m_iRemoteState = iRemoteState;
            if ( m_iLocalIndex < 0 )
                bChanged = true;
        }

        return bChanged;
    }

}
