/*
 * Routes each incoming HLMessage by its message ID to a handler: client session calls, static
 * settings on the media player, echo-cancelling recorder and renderer, activity methods on
 * GViewerActivity.g_pInstance, or the screen manager. Cases that carry data read it with
 * sequential getInt/getString calls, so the read order in each case is the message layout. Two
 * requests, codec configuration and Wi-Fi status, build a reply HLMessage and send it through the
 * HLCommunicationServer singleton. IDs with no case reach the default branch and are ignored.
 */
package com.solbetor.controller;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solbetor.GViewerActivity;
import com.solbetor.ITextInputHandler;
import com.solbetor.Prefs;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.graphics.RTSPServer;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.sound.AECRecorder;
import com.solbetor.sound.CAlsaInterface;
import com.solbetor.system.HLMediaPlayer;
import com.solbetor.system.HLMsgDefs;

public class CommandHandler {

	/***************************************************
	  Field Variables
	 ***************************************************/
	private ClientSession m_clientSession;

	/***************************************************
	  Creates a new instance of class CommandHandler bound to
	  the given client session.
	 ***************************************************/
	public CommandHandler(ClientSession clientSession) {
		super();
		m_clientSession = clientSession;
		if (null == m_clientSession) {
			System.err.println( "ERROR: null client session" );
		}
	}

	/***************************************************
	  Calls into the correct logic class based on the command id
	 ***************************************************/
	public void processCommand(HLMessage command) {
		// The ID alone picks the case; the payload is only read inside the chosen case.
		int iCmd = command.getMessageID();
		switch (iCmd) {

		case HLMsgDefs.HLM_PING_SERVERA:
			if ( m_clientSession != null ) {
				m_clientSession.ping();
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_DEFAULT_WAV:
			if ( m_clientSession != null ) {
				m_clientSession.setSoundFiledata(command);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_USERTEXT_ENTRY_START:{
				ITextInputHandler pHandler = m_clientSession.m_TextInputHandler;
				if (pHandler != null){
					HLMessage pCopy = command.CreateCopy();
					pHandler.BeginUserTextEntry(pCopy);
				}
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_USERTEXT_ENTRY_CANCEL:{
				ITextInputHandler pHandler = m_clientSession.m_TextInputHandler;
				if (pHandler != null){
					pHandler.CancelUserTextEntry();
				}
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_SET_OPTIONS:{
				// The first int is the default volume. The five following reads still advance the
				// read position and must stay in this order: int, string, int, string, int.
				int iVolumeDefault = command.getInt();
				// Remaining fields are read but not used
				command.getInt();
				command.getString();
				command.getInt();
				command.getString();
				command.getInt();
				HLMediaPlayer.g_iDefaultVolume = iVolumeDefault;
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_GO_LOGINPAGE:
			GViewerActivity.g_pInstance.GoLoginPage();
			break;

		case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV:
		case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD:
		case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE:
		case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER:
		case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER:
			if ( m_clientSession != null ) {
				m_clientSession.RegisterSound(command);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_PLAY_WAV:
		case HLMsgDefs.HLM_TSCLIENT_PLAY_RING:
			if ( m_clientSession != null ) {
				m_clientSession.PlaySound(command);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_SET_CAM_PREVIEW_OPTS:{
				// Three ints in this order: preview size, offset and vertical position, handed
				// straight to the activity.
				int iSizeX  = command.getInt();
				int iOffset = command.getInt();
				int iYPos   = command.getInt();
				GViewerActivity.g_pInstance.SetCameraPreviewOpts(iSizeX, iOffset, iYPos);
			}
			break;
		case HLMsgDefs.HLM_TSCLIENT_SET_AEC_OPTS:{
				int iMode     = command.getInt();
				int iDelay    = command.getInt();
				int iReserved = command.getInt();

				// These static values are only stored here; the recorder reads them from there.
				AECRecorder.g_iAEC_Mode  = iMode;
				AECRecorder.g_iAEC_Delay = iDelay;
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_TERMINATE:
			if (GViewerActivity.g_pInstance != null){
				GViewerActivity.g_pInstance.Terminate();
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_BACKLIGHT_CONTROL:{
				int iState= command.getInt();
				// A non-zero state turns rendering back on before the backlight changes, while
				// zero leaves the rendering flag as it is. ScreenManager.SetScreenState treats 0
				// as off and any other value as on.
				if ( iState != 0 ) {
					HLSurfaceRenderer.m_bEnableRendering = true;
				}
				ScreenManager.SetScreenState(iState);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_WAKELOCK:{
				if (GViewerActivity.g_pInstance != null){
					// Any non-zero int keeps the wake lock on. The int is read only when the
					// activity instance exists.
					boolean bKeepWakeLockOn = (command.getInt() != 0);
					GViewerActivity.g_pInstance.SetWakeLock(bKeepWakeLockOn);
				}
			}
			break;
		case HLMsgDefs.HLM_TSCLIENT_REGISTER_CTRL:{
				CAlsaInterface.ProcessRegisters(command);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_GET_CODEC_CONFIG:{
				Context pCTX = GViewerActivity.g_pInstance.getApplicationContext();
				Prefs   MyPrefs = new Prefs();

				MyPrefs.Read(pCTX);

				// Reply layout: the echoed sender ID, then for H264 (codec index 2) the stored
				// decoder name plus what LoadCodecs appends for decoders, then the encoder name
				// and encoder list. The same follows for VP8 (index 3). The receiver depends on
				// this order.
				int iSenderID = command.getInt();
				HLMessage Response = new HLMessage((short)0,HLMsgDefs.HLM_TSCLIENT_CODEC_CONFIG,2048);
				Response.putInt(iSenderID);

				Response.putString(MyPrefs.m_szH264_Decoder);

				RTSPServer.LoadCodecs(false,2,Response);
				Response.putString(MyPrefs.m_szH264_Encoder);
				RTSPServer.LoadCodecs(true ,2,Response);

				Response.putString(MyPrefs.m_szVP8_Decoder);
				RTSPServer.LoadCodecs(false,3,Response);
				Response.putString(MyPrefs.m_szVP8_Encoder);
				RTSPServer.LoadCodecs(true ,3,Response);

				HLCommunicationServer.instance().sendMessage(Response);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_SET_CODEC_CONFIG:{
				Context pCTX = GViewerActivity.g_pInstance.getApplicationContext();
				Prefs   MyPrefs = new Prefs();

				// Prefs are read first so the fields of MyPrefs not carried in this message keep
				// their stored values when Write runs.
				MyPrefs.Read(pCTX);

				// Four strings in fixed order: H264 decoder, H264 encoder, VP8 decoder, VP8
				// encoder.
				MyPrefs.m_szH264_Decoder = command.getString();
				MyPrefs.m_szH264_Encoder = command.getString();

				MyPrefs.m_szVP8_Decoder = command.getString();
				MyPrefs.m_szVP8_Encoder = command.getString();

				MyPrefs.Write(pCTX);
			}
			break;

		case HLMsgDefs.HLM_TSCLIENT_GET_WIFI_STATSQ:{
				// The reply is two ints, visibility and RSSI. If the manager is missing or Wi-Fi
				// is off, both stay 0. Wi-Fi enabled at -60 dBm replies (1, -60).
				int     iVisible = 0;
				int     iLevel   = 0; // RSSI in dBm
				Context pCTX = GViewerActivity.g_pInstance.getApplicationContext();
				WifiManager wifiManager = (WifiManager)pCTX.getSystemService(Context.WIFI_SERVICE);

				if (wifiManager!=null){
					if (wifiManager.isWifiEnabled()){
						iVisible = 1;
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						iLevel = wifiInfo.getRssi();
					}
				}

				HLMessage Response = new HLMessage((short)0,HLMsgDefs.HLM_TSCLIENT_GET_WIFI_STATSA);
				Response.putInt(iVisible);
				Response.putInt(iLevel);
				HLCommunicationServer.instance().sendMessage(Response);
			}
			break;

		default:
			break;
		}
	}

}
