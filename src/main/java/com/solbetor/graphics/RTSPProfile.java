/*
 * Describes one media stream (URLs, credentials, payload and transport codes, resolution, GOV,
 * frame rate, bitrate and optional startup bytes) and moves it through an HLMessage. ReadFrom and
 * WriteTo use the same fixed field order, so a field added to one must go at the same position in
 * the other. Package-private setters let same-package code fill a profile, and other code reads it
 * through the getters or the public numeric fields.
 */
package com.solbetor.graphics;

import com.solbetor.communication.HLMessage;

public class RTSPProfile 
{
    protected String m_sURL = null;
    /**
     * User name and password have no setter; only ReadFrom fills them.
     */
    protected String m_sUserName = null;
    protected String m_sPassword = null;
    protected String m_sContentBase = null;
    protected String m_sControlURL = null;

    protected int m_ePayloadType = 0;
    protected int m_eTransport = 0;
    protected int m_iVideoFormatTag = 0;
    /**
     * Count of startup bytes, written to the message separately from the bytes themselves.
     */
    protected int m_iNStartupData = 0;
    protected byte[] m_pStartupData = null;

    public int m_iResDX = 0;
    public int m_iResDY = 0;
    public int m_iGOV = 0;
    public int m_iFrameRate = 0;
    public int m_iBitrate = 0;

	void URL(String sNew)           { m_sURL = sNew; }
    void ContentBase(String sNew)   { m_sContentBase = sNew; }
    void ControlURL(String sNew)    { m_sControlURL = sNew; }
    void PayloadType(int eType)     { m_ePayloadType = eType; }
    void TransportType(int eType)   { m_eTransport = eType; }
    void VideoFormatTag(int iTag)   { m_iVideoFormatTag = iTag; }
    void ResDX(int iVal)            { m_iResDX = iVal; }
    void ResDY(int iVal)            { m_iResDY = iVal; }
    void GOV(int iVal)              { m_iGOV = iVal; }
    void FrameRate(int iVal)        { m_iFrameRate = iVal; }
    void Bitrate(int iVal)          { m_iBitrate = iVal; }

    public void ReadFrom(HLMessage pMSG)
    {
		// Wire order: five strings, then nine ints, then the startup bytes only when the count is
		// positive.
		m_sURL = pMSG.getString();
		m_sControlURL = pMSG.getString();
        m_sUserName = pMSG.getString();
        m_sPassword = pMSG.getString();
        m_sContentBase = pMSG.getString();
        m_ePayloadType = pMSG.getInt();
        m_eTransport = pMSG.getInt();
        m_iVideoFormatTag = pMSG.getInt();
        m_iResDX = pMSG.getInt();
        m_iResDY = pMSG.getInt();
        m_iGOV = pMSG.getInt();
        m_iFrameRate = pMSG.getInt();
        m_iBitrate = pMSG.getInt();
        m_iNStartupData = pMSG.getInt();

        // With a zero or negative count nothing more is read and m_pStartupData keeps its previous
        // value, so take the length from NStartupData() rather than from the array.
        if (m_iNStartupData>0) {
            m_pStartupData = new byte[m_iNStartupData];
            pMSG.getByteArray(m_pStartupData, m_iNStartupData);
        }
    }
    //----------------------------------------------------------------------
    public void WriteTo(HLMessage pMSG)
    {
        pMSG.putString(m_sURL);
        pMSG.putString(m_sControlURL);
        pMSG.putString(m_sUserName);
        pMSG.putString(m_sPassword);
        pMSG.putString(m_sContentBase);
        pMSG.putInt(m_ePayloadType);
        pMSG.putInt(m_eTransport);
        pMSG.putInt(m_iVideoFormatTag);
        pMSG.putInt(m_iResDX);
        pMSG.putInt(m_iResDY);
        pMSG.putInt(m_iGOV);
        pMSG.putInt(m_iFrameRate);
        pMSG.putInt(m_iBitrate);
        pMSG.putInt(m_iNStartupData);

        // Only the array is passed here, so its length must match m_iNStartupData, because
        // ReadFrom reads back exactly that many bytes.
        if (m_iNStartupData>0) {
            pMSG.putByteArray(m_pStartupData);
        }
    }
    //----------------------------------------------------------------------
    public String URI() { return m_sURL; }
    //----------------------------------------------------------------------
    public String ControlURL() { return m_sControlURL; }
    //----------------------------------------------------------------------
    public String UserName() { return m_sUserName; }
    //----------------------------------------------------------------------
    public String Password() { return m_sPassword; }
    //----------------------------------------------------------------------
	public int Transport() { return m_eTransport; }
    //----------------------------------------------------------------------
	public int PayloadType() { return m_ePayloadType; }
    //----------------------------------------------------------------------
    public int VideoFormatTag() { return m_iVideoFormatTag; }
    //----------------------------------------------------------------------
    public int Bitrate() { return m_iBitrate; }
    //----------------------------------------------------------------------
    public int NStartupData() { return m_iNStartupData; }
    //----------------------------------------------------------------------
    public byte[] StartupData() { return m_pStartupData; }
    //----------------------------------------------------------------------
}
