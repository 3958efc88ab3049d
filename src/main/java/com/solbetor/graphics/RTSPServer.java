package com.solbetor.graphics;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.solbetor.GConnectActivity;
import com.solbetor.communication.HLMessage;

import java.util.ArrayList;
import java.util.List;

public class RTSPServer 
{
	static RTSPServer g_pInstance = null;
	
	// All the profiles for the RTP cameras
	static List<RTSPProfile> m_pProfiles = null;

	// Initiate the RTSP server
	public static void Init()
	{
		if(g_pInstance == null)
			g_pInstance = new RTSPServer();
	}
	
	// Method to get the general camera configuration
	// NOTE: Notice we are sort of faking an RTSP server to make things generic across all platforms
	public static void LoadCameraConfig(HLMessage pMsg)
	{
		System.out.println("LoadCameraConfig");
		// Check if profiles are loaded, return zero if not supported
		if(m_pProfiles == null)
		{
			// With no profiles loaded, two zero ints keep the same two leading ints as the loaded
			// case, and no audio profile follows.
			pMsg.putInt(0);
			pMsg.putInt(0);
		}
		else
		{
			pMsg.putInt(0);
		
			// With the flag off the video count is zero, but the audio profile is still written
			// after it.
			if(GConnectActivity.s_bEnableCameraTP7 == false)
				pMsg.putInt(0);
			else
			{
				pMsg.putInt(m_pProfiles.size());
				
				// Just write all the profiles we got
				for(int iProfile = 0; iProfile < m_pProfiles.size(); iProfile++)
				{
					RTSPProfile pP = m_pProfiles.get(iProfile);
					pP.WriteTo(pMsg);
				}
			}
			
			// Now write the audio profile
			RTSPProfile pAudioProfile = new RTSPProfile();
			pAudioProfile.URL(":1554/streamid=1");
			pAudioProfile.ContentBase(":1554/streamid=Audio");
			pAudioProfile.ControlURL(":1554/streamid=Audio");
			pAudioProfile.PayloadType(RTSP.RTSP_PAYLOAD_OPUS);
			pAudioProfile.TransportType(0);
			pAudioProfile.ResDX(0);
			pAudioProfile.ResDY(0);
			pAudioProfile.GOV(0);
			pAudioProfile.FrameRate(0);
			pAudioProfile.Bitrate(0);

			// Write it!
			pMsg.putInt(1);
			pAudioProfile.WriteTo(pMsg);
			System.out.println("Load Camera Config Done");
		}
	}

	// Load default RTP stream properties to support our default webcam logic
	@SuppressWarnings("deprecation")
	static public void LoadDefaults()
	{
		System.out.println("LoadDefaults");
		if(m_pProfiles == null)
		{
			int iGOV = 30;
			int iFrameRate = 20;
			int iBitrate = 400000;

			// The list is created before the camera is opened, so a failure leaves it empty but
			// non-null, and later calls never retry.
			m_pProfiles = new ArrayList<RTSPProfile>();
    		try
    		{
	    		Camera MyCam = Camera.open(Camera.getNumberOfCameras()-1);
	    		List<Camera.Size> pResolutions = MyCam.getParameters().getSupportedPreviewSizes();
	    		// The camera is released as soon as the preview sizes are read.
	    		MyCam.release();

	    		// idx counts only accepted profiles, so each Video<n> name matches its list
	    		// position as used by GetProfile.
	    		int idx = 0;
	    		
	    		// On this platform type, offer all encoding/resolution combinations
	    		if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7)
    			{
		    		// Every accepted size is added as type 2, then all again as type 3. With 3
		    		// accepted sizes, indices 0-2 are type 2 and 3-5 are type 3.
		    		for(int iEncodeType = 0; iEncodeType < 2; iEncodeType++) // Enable AVC first
		    		{
			    		for(int i = 0; i < pResolutions.size(); i++)
			    		{
		    				Camera.Size sz = pResolutions.get(i);
			    				
				    		RTSPProfile pProfile = new RTSPProfile();
				    		pProfile.URL(":1554/streamid=0");
				    		String sURL = ":1554/streamid=Video" + Integer.toString(idx) + " ";
				    		pProfile.ContentBase(sURL);
				    		pProfile.ControlURL(sURL);
				    		
				    		switch(iEncodeType)
				    		{
				    		case 0:
					    		pProfile.PayloadType(RTSP.RTSP_PAYLOAD_H264);
					    		pProfile.VideoFormatTag(RTSP.RTSP_FORMAT_TAG_H264);
				    			break;
				    		case 1:
					    		pProfile.PayloadType(RTSP.RTSP_PAYLOAD_VP8);
					    		pProfile.VideoFormatTag(RTSP.RTSP_FORMAT_TAG_VP8);
				    			break;
				    		}
				    			
				    		pProfile.TransportType(0);
				    		pProfile.ResDX(sz.width);
				    		pProfile.ResDY(sz.height);
				    		pProfile.GOV(iGOV);
				    		pProfile.FrameRate(iFrameRate);
				    		pProfile.Bitrate(iBitrate);
				    		
				    		// Throw out small embedded images
				    		boolean bOK = true;
				    		
				    		// Throw out goofy images that decoder won't take
				    		if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
				    		{
				    			// A width of 176 is dropped (176 % 32 = 16), while 320 is kept.
				    			if((sz.width % 32) != 0)
				    				bOK = false;
				    		}
				    		
				    		// This applies to every platform in this branch, so 160x120 is always
				    		// skipped.
				    		if(sz.width <= 160)
				    			bOK = false;
				    		
				    		if(bOK)
				    		{
					    		// Add it!
					    		m_pProfiles.add(pProfile);
					    		idx++;
				    		}
			    		}
		    		}
    			}
	    		else
	    		{
		    		for(int i = 0; i < pResolutions.size(); i++)
		    		{
	    				Camera.Size sz = pResolutions.get(i);
	    				
		    			RTSPProfile pProfile = new RTSPProfile();
			    		pProfile.URL(":1554/streamid=0");
			    		String sURL = ":1554/streamid=Video" + Integer.toString(idx) + " ";
			    		pProfile.ContentBase(sURL);
			    		pProfile.ControlURL(sURL);
			    		
			    		// Here each resolution gets a single encoding, and no size is filtered
			    		// out.
			    		if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
			    		{
				    		pProfile.PayloadType(RTSP.RTSP_PAYLOAD_H264);
				    		pProfile.VideoFormatTag(RTSP.RTSP_FORMAT_TAG_H264);
			    		}
			    		else
			    		{
				    		pProfile.PayloadType(RTSP.RTSP_PAYLOAD_VP8);
				    		pProfile.VideoFormatTag(RTSP.RTSP_FORMAT_TAG_VP8);
			    		}
			    			
			    		pProfile.TransportType(0);
			    		pProfile.ResDX(sz.width);
			    		pProfile.ResDY(sz.height);
			    		pProfile.GOV(iGOV);
			    		pProfile.FrameRate(iFrameRate);
			    		pProfile.Bitrate(iBitrate);
			    		
			    		boolean bOK = true;
			    		
			    		if(bOK)
			    		{
				    		// Add it!
				    		m_pProfiles.add(pProfile);
				    		idx++;
			    		}
		    		}
	    		}
    		}
    		catch(Exception e)
    		{
    		}
		}
	}
	
	// Method to load up an advertised profile
	public static RTSPProfile GetProfile(int idx)
	{
		if(m_pProfiles != null)
    	{
    		// A negative or out-of-range index, or profiles never loaded, yields null.
    		if(idx >= 0 && idx < m_pProfiles.size())
    			return m_pProfiles.get(idx);
    	}

		return null;
	}
	
	// This is the method to load up the names of all codecs supporting
	// a given encoding type
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void LoadCodecs(boolean bEncoder, int iType, HLMessage pMsg)
	{
		// What are we looking for?		
		String szType = null;
		// Only types 2 and 3 map to a MIME type. Any other value writes a count of zero and no
		// names.
		switch(iType)
		{
		case RTSP.RTSP_PAYLOAD_H264:
			szType = "video/avc";
			break;
		case RTSP.RTSP_PAYLOAD_VP8:
			szType = "video/x-vnd.on2.vp8";
			break;
		}

		if(szType == null)
			pMsg.putInt(0);
		else
		{
			// Older SDK levels also write a zero count.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{	
				// Get all codec informations
				List<MediaCodecInfo> pCodecs = new ArrayList<MediaCodecInfo>();
				for(int i = 0; i < MediaCodecList.getCodecCount(); i++)
				{
					MediaCodecInfo pInfo = MediaCodecList.getCodecInfoAt(i);
					// If the direction matches...
					if(pInfo.isEncoder() == bEncoder)
					{
						boolean bOK = false;
						String[] szTypes = pInfo.getSupportedTypes();
						// The loop stops at the first matching type, so each codec is listed once.
						for(int iThisType = 0; iThisType < szTypes.length && bOK == false; iThisType++)
						{
							if(szType.equals(szTypes[iThisType]) == true)
								bOK = true;
						}
						
						if(bOK == true)
							pCodecs.add(pInfo);
					}
				}
				
				// Write how many we have
				pMsg.putInt(pCodecs.size());
				
				// Write the names
				for(int i = 0; i < pCodecs.size(); i++)
				{
					MediaCodecInfo pInfo = pCodecs.get(i);					
					pMsg.putString(pInfo.getName());
				}	
			} // end if can support this method of decoding
			else
				pMsg.putInt(0);
		}
	}
}
