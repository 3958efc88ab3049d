/*
 * Bridges native session callbacks to the Android side: messages become HLMessage objects for one
 * CommandHandler built with this session, while sound, camera and recorder requests go to the
 * shared HLMediaPlayer or whichever GViewerActivity is current. The viewer is read from
 * GViewerActivity.g_pInstance on every call, and the start calls report -1 when it is absent. The
 * surface view and text handler stay attached until unload clears them.
 */
package com.solbetor.controller;

import android.media.AudioManager;
import android.os.PowerManager;

import com.solbetor.GViewerActivity;
import com.solbetor.ITextInputHandler;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.graphics.RTSPProfile;
import com.solbetor.graphics.RTSPServer;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.opengl.HLSurfaceView;
import com.solbetor.system.HLMediaPlayer;
import com.solbetor.system.HLMsgDefs;
import com.solbetor.system.ILEDController;

import java.io.IOException;

/**
 * The session with one controller: the native main loop calls back into it, and the controller's
 * messages go through it to a CommandHandler.
 */
public class ClientSession extends JNIDelegate
{
	public ITextInputHandler	m_TextInputHandler = null;

	private int					m_iSessionId;
	private PowerManager		m_pPowerManager;
	/**
	 * Null until SetDimensions; the array is kept as given, not copied.
	 */
	private RectI[]				m_pDimensions = null;
	private HLSurfaceView		m_pSurfaceView = null;
	private CommandHandler		m_pCommandHandler = new CommandHandler(this);

	public ClientSession(int iSessionId, PowerManager pm)
	{
		m_iSessionId = iSessionId;
		m_pPowerManager = pm;
	}

	public int getSessionId()					{ return m_iSessionId; }
	public void setSessionId(int iSessionId)	{ m_iSessionId = iSessionId; }
	public void SetDimensions(RectI[] pDims)	{ m_pDimensions = pDims; }
	public RectI[] GetDimensions()				{ return m_pDimensions; }
	public void setSurfaceView(HLSurfaceView v)	{ m_pSurfaceView = v; }

	public HLSurfaceRenderer getRenderer()
	{
		return m_pSurfaceView == null ? null : m_pSurfaceView.getRenderer();
	}

	public HLMediaPlayer getMediaPlayer()
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		// A fresh lookup each call: the player is fetched with the current viewer's application
		// context, or null when no viewer exists.
		return HLMediaPlayer.Instance(pViewer == null ? null : pViewer.getApplicationContext());
	}

	public void unload()
	{
		m_TextInputHandler = null;
		m_pSurfaceView = null;
	}

	public void OnGLContextLost()
	{
		RTSPLIB.MainWndOnGLContextLost();
	}

	public void ping()
	{
		HLCommunicationServer.instance().sendMessage(new HLMessage((short)0, HLMsgDefs.HLM_PING_SERVERA));
	}

	public void playPressSound()
	{
		HLMediaPlayer pPlayer = getMediaPlayer();
		if (pPlayer != null)
			pPlayer.PlaySound(HLMediaPlayer.DEFAULT_SOUND_NAME, 0, HLMediaPlayer.SOUND_CTX.SOUND_CTX_DEFAULT);
	}

	public void setSoundFiledata(HLMessage msg)
	{
		try {
			getMediaPlayer().SetDefaultSound(msg);
		} catch (IOException e) {
			// An IO failure is only printed; the message is not retried.
			System.err.println("ERROR: default sound not saved: " + e.getMessage());
		}
	}

	public void RegisterSound(HLMessage msg)
	{
		try {
			getMediaPlayer().RegisterSound(msg);
		} catch (IOException e) {
			System.err.println("ERROR: sound not registered: " + e.getMessage());
		}
	}

	// Payload: sound index, volume (0 for the default volume)
	public void PlaySound(HLMessage msg)
	{
		int iIdx = msg.getInt();
		int iVolume = msg.getInt();
		// The index becomes its decimal text as the sound name, so index 3 plays sound "3"; a
		// play-ring message uses the ringer context, any other ID the default one.
		getMediaPlayer().PlaySound(Integer.toString(iIdx), iVolume,
				msg.getMessageID() == HLMsgDefs.HLM_TSCLIENT_PLAY_RING ? HLMediaPlayer.SOUND_CTX.SOUND_CTX_RINGER
						: HLMediaPlayer.SOUND_CTX.SOUND_CTX_DEFAULT);
	}

	//------------------------------------------------------------------------------
	// Callbacks of the native main loop
	//------------------------------------------------------------------------------
	@Override
	public void HandleMessage(byte[] pData, int iLen)
	{
		// Runs on the native caller's thread; each buffer becomes one message handed straight to
		// the shared CommandHandler.
		m_pCommandHandler.processCommand(new HLMessage(pData, iLen));
	}

	@Override
	public void Invalidate()
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		// Does nothing unless terminate-on-disconnect is set and a viewer exists.
		if (GViewerActivity.g_bTerminateOnDisconnect && pViewer != null)
			pViewer.Terminate();
	}

	@Override
	public void SetSystemVolume(int iVolume)
	{
		getMediaPlayer().SetVolume(iVolume, AudioManager.STREAM_SYSTEM);
	}

	@Override
	public void RegisterWav(int iIdx, byte[] pData, int iLen)
	{
		// Rebuilds the layout of a register-WAV message so RegisterSound can read it: index,
		// length, then the bytes; the extra 8 covers the two ints, so a 100-byte sound asks for
		// 108.
		HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV, iLen + 8);
		msg.putInt(iIdx);
		msg.putInt(iLen);
		msg.putBytes(pData, iLen);
		// Reading restarts just past the header, at the index written first.
		msg.m_iReadIndex = HLMessage.HEADER_SIZE;
		RegisterSound(msg);
	}

	@Override
	int StartAudioRecorder()
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		// -1 tells the native loop the recorder was not started.
		if (pViewer == null)
			return -1;
		pViewer.RunAudioRecorder(true);
		return 0;
	}

	@Override
	void StopAudioRecorder()
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		if (pViewer != null)
			pViewer.RunAudioRecorder(false);
	}

	@Override
	int StartCamera(int iVideoIDX)
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		RTSPProfile pProfile = RTSPServer.GetProfile(iVideoIDX);
		if (pViewer == null || pProfile == null)
			return -1;
		// 0 only when a viewer exists, a profile is found for the index and the camera starts;
		// otherwise -1.
		return pViewer.RunCamera(true, pProfile) ? 0 : -1;
	}

	@Override
	void StopCamera()
	{
		GViewerActivity pViewer = GViewerActivity.g_pInstance;
		if (pViewer != null)
			pViewer.RunCamera(false, null);
	}

	@Override
	void NotifyCameraActive(int isActive)
	{
		ILEDController pLED = GViewerActivity.getLEDController();
		if (pLED != null)
			pLED.CameraStateChanged(isActive != 0);
	}

	@Override
	int VideoEncodeFormat(int iVideoIDX)
	{
		RTSPProfile pProfile = RTSPServer.GetProfile(iVideoIDX);
		return pProfile == null ? 0 : pProfile.VideoFormatTag();
	}

	// Width in the high 16 bits, height in the low 16 bits
	@Override
	int VideoEncodeResolution(int iVideoIDX)
	{
		RTSPProfile pProfile = RTSPServer.GetProfile(iVideoIDX);
		// Example: 1280 by 720 packs as 1280 << 16 | 720 = 83886800; a height above 65535 would
		// spill into the width bits, and 0 means no profile.
		return pProfile == null ? 0 : (pProfile.m_iResDX << 16) | pProfile.m_iResDY;
	}
}
