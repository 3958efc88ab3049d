/*
 * Holds the audio parameters a device uses for recording: playback sample rate, frame size in
 * samples, latency, record rate, and whether the platform already cancels echo. Detect builds one
 * instance. It uses fixed values on the TP7 platform; elsewhere it starts from 16 kHz defaults and
 * refines them with a platform AEC query and a hard-coded table of manufacturer and model strings.
 * The table lookup also reads the platform's preferred output rate and buffer size by reflection
 * on newer APIs, but Detect keeps only its latency and AEC flag. Instances never change once
 * built.
 */
package com.solbetor.sound;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.solbetor.GConnectActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AndroidAudioDevice
{
	/**
	 * Counts samples per read, not bytes; AECRecorder sizes its short buffer from it.
	 */
	protected int m_iPlaybackSampleRate;
	protected int m_iPlaybackFrameSize;
	/**
	 * Passed by AECRecorder in AUTO mode as the latency argument of the native frame call; table
	 * entries range from 0 to 500.
	 */
	protected int m_iPlaybackLatency;
	protected int m_iRecordSampleRate;
	/**
	 * True when echo is cancelled below the app, which in AUTO mode turns native echo processing
	 * off.
	 */
	protected boolean m_bHasAEC;

	public AndroidAudioDevice(int iPlaybackSampleRate, int iPlaybackFrameSize, int iPlaybackLatency, int iRecordSampleRate, boolean bHasAEC)
	{
		m_iPlaybackSampleRate = iPlaybackSampleRate;
		m_iPlaybackFrameSize = iPlaybackFrameSize ;
		m_iPlaybackLatency = iPlaybackLatency;
		m_iRecordSampleRate  = iRecordSampleRate;
		m_bHasAEC            = bHasAEC;
	}

	public int PlaybackSampleRate()
	{
		return m_iPlaybackSampleRate;
	}

	public int PlaybackFrameSize()
	{
		return m_iPlaybackFrameSize;
	}
	
	public int PlaybackLatency()
	{
		return m_iPlaybackLatency;
	}
	
	public int RecordSampleRate()
	{
		return m_iRecordSampleRate;
	}
	
	public boolean HasAEC()
	{
		return m_bHasAEC;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static AndroidAudioDevice Detect(Activity activity, Context ctx)
	{
		// TP7 values are fixed and claim AEC, so no query or table lookup happens there.
		if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7)
		{
        	return new AndroidAudioDevice(16000, 320, 100, 16000, true);
		}
		else // assumed mobile
		{
			boolean bHasAEC = DeviceClaimsAEC();
			int  iPlaybackSampleRate = 16000;
			int  iRecordSampleRate   = 16000;
			// 10*32 = 320 samples, which is 20 ms at 16000 Hz.
			int  iPlaybackFrameSize  = 10*32;
			int  iPlaybackLatency  = 100;

			// check for known devices
			String sMan = Build.MANUFACTURER;
			String sMod = Build.MODEL;

			// Build.MANUFACTURER and Build.MODEL are matched exactly, case included.
			AndroidAudioDevice pDevice = KnownDevice(activity, sMan, sMod);
			// Only the AEC flag and latency are taken from a match, so the rates and frame size
			// stay at the defaults above. A table value of false never clears a platform claim:
			// platform true plus table false still gives true.
			if (pDevice != null)
			{
				// Use known values preferentially
				if (pDevice.HasAEC())
					bHasAEC = true;
				iPlaybackLatency = pDevice.PlaybackLatency();
			}
   			// Unmatched devices keep latency 100.
   			return new AndroidAudioDevice(iPlaybackSampleRate, iPlaybackFrameSize, iPlaybackLatency, iRecordSampleRate, bHasAEC);
  		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected static boolean DeviceClaimsAEC()
	{
		// Checked through reflection so this class never links to AcousticEchoCanceler directly.
		// Passing the class to invoke works because isAvailable is static. Any reflection or
		// invoke failure is printed and treated as no AEC.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				Class<?> aecClass= Class.forName("android.media.audiofx.AcousticEchoCanceler");
				if (aecClass != null)
				{
					Method  method = aecClass.getDeclaredMethod("isAvailable");
					if (method != null)
					{
						if (method.invoke(aecClass) == Boolean.TRUE)
						{
							System.out.println("Device claims AEC support");
							return true;
						}
					}
				}
			}
			catch(Exception e)
			{
				System.out.println("Reflection Error checking for aec support");
			}
		}
		return false;
	}

	// Table of known devices with tuned playback latency and AEC support
	protected static AndroidAudioDevice KnownDevice(Activity activity, String sMan, String sMod)
	{
		// Returns null for any pair not listed, including a listed manufacturer with an unlisted
		// model, since only a match moves latency off -1.
		int  iPlaybackSampleRate = 16000;
		int  iRecordSampleRate   = 16000;
		int  iPlaybackFrameSize  = 10*32;
	    int  iPlaybackLatency  = -1;  // This will be filled in for known devices
	    boolean bHasAEC        = false;
	    
	    // The blocks are separate ifs, not else-ifs, so all of them run and the last matching
	    // assignment wins; a model string listed twice gets the same values from each entry.
	    if (sMan.equals("HTC"))
	    {
	    	if (sMod.equals("Nexus One"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 300;
	    	}
	    	if (sMod.equals("HTC One X"))
	    	{
	    		iPlaybackLatency   = 150;
	    	}
	    	if (sMod.equals("HTC One SV"))
	    	{
	    		iPlaybackLatency   = 200;
	    	}
	    	if (sMod.equals("HTC Desire"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 250;
	    	}
	    	if (sMod.equals("HTC Sensation Z710e"))
	    	{
	    		iPlaybackLatency   = 200;
	    	}
	    	if (sMod.equals("HTC Wildfire"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 270;
	    	}
	    }

	    // Entries marked with AEC all carry latency 0; the others give the delay AECRecorder
	    // passes in AUTO mode.
	    if (sMan.equals("samsung"))
	    {
	    	if (sMod.equals("GT-S5360"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 250;
	    	}
	    	if (sMod.equals("GT-S5360L"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 250;
	    	}
	    	if (sMod.equals("GT-S6102"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-S5570"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 160;
	    	}
	    	if (sMod.equals("GT-S5300"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-S5830i"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 200;
	    	}
	    	if (sMod.equals("GT-S5830"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 170;
	    	}
	    	if (sMod.equals("GT-S5660"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 160;
	    	}
	    	if (sMod.equals("GT-I9000"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 200;
	    	}
	    	if (sMod.equals("GT-I9001"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 150;
	    	}
	    	if (sMod.equals("GT-I9070"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SPH-D700"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 200;
	    	}
	    	if (sMod.equals("GT-I9100"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
		    if (sMod.equals("GT-I9100P"))
		    {
		    	bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
		    if (sMod.equals("GT-S7562"))
		    {
		    	bHasAEC        = true;
		        iPlaybackLatency   = 0;
	        }
	        if (sMod.equals("SCH-I415"))
	        {
	        	bHasAEC        = true;
	            iPlaybackLatency   = 0;
	        }
	        if (sMod.equals("SCH-I425"))
	        {
	        	bHasAEC        = true;
	            iPlaybackLatency   = 0;
	        }
	        if (sMod.equals("SCH-I535"))
	        {
	        	bHasAEC        = true;
	            iPlaybackLatency   = 0;
	        }
	    	if (sMod.equals("SPH-D710"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-I9300"))  //Galaxy S3
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SAMSUNG-SGH-I747"))  // Galaxy S3 ATT Retail
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SPH-L710"))  // Galaxy S3 Sprint
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SPH-D710"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SGH-T999"))  // Galaxy S3 T-Mobile
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SAMSUNG-SGH-I337"))  // Galaxy S4 ATT Retail
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-I9195"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-N7000"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-N7100"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-N7105"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("SGH-T889"))
	    	{
	    		bHasAEC        = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("Nexus S"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 180;
	    	}
	    	if (sMod.equals("Galaxy Nexus"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 120;
	    	}
	    	if (sMod.equals("GT-S5570I"))
	    	{
	    		bHasAEC        = false;
	    		iPlaybackLatency   = 250;
	    	}
	    	if (sMod.equals("GT-P3100"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-P7500"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-P7510"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-I915"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-I8190N"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	    	if (sMod.equals("GT-I8190"))
	    	{
	    		bHasAEC    = true;
	    		iPlaybackLatency   = 0;
	    	}
	     }
	
	    // Entries here and below set latency only, so bHasAEC stays false for them.
	    if (sMan.equals("Sony Ericsson"))
	    {
	    	if (sMod.equals("ST15a"))
	    	{
	    		iPlaybackLatency   = 150;
	    	}
	    	if (sMod.equals("S51SE"))
	    	{
	    		iPlaybackLatency   = 150;
	    	}
	    	if (sMod.equals("SK17i"))
	    	{
	    		iPlaybackLatency   = 140;
	    	}
	        if (sMod.equals("ST17i"))
	        {
	        	iPlaybackLatency   = 130;
	        }
	        if (sMod.equals("ST18i"))
	        {
	        	iPlaybackLatency   = 140;
	        }
	        if (sMod.equals("ST25i"))
	        {
	        	iPlaybackLatency   = 320;
	        }
	        if (sMod.equals("ST27i"))
	        {
	        	iPlaybackLatency   = 320;
	        }
	        if (sMod.equals("LT15i"))
	        {
	        	iPlaybackLatency   = 150;
	        }
	        if (sMod.equals("LT18i"))
	        {
	        	iPlaybackLatency   = 150;
	        }
	        if (sMod.equals("LT26i"))
	        {
	        	iPlaybackLatency   = 230;
	        }
	        if (sMod.equals("LT26ii"))
	        {
	        	iPlaybackLatency   = 230;
	        }
	        if (sMod.equals("LT28h"))
	        {
	        	iPlaybackLatency   = 210;
	        }
	        if (sMod.equals("MT11i"))
	        {
	        	iPlaybackLatency   = 150;
	        }
	        if (sMod.equals("MT15i"))
	        {
	        	iPlaybackLatency   = 150;
	        }
	        if (sMod.equals("ST15i"))
	        {
	        	iPlaybackLatency   = 150;
	        }
	      }
	         
	      if (sMan.equals("LGE"))
	      {
	          if (sMod.equals("Nexus 4"))
	          {
	             iPlaybackLatency   = 230;
	          }
	          if (sMod.equals("LS670"))   // Optimus S
	          {
	             iPlaybackLatency   = 170;
	          }
	      }
	
	      if (sMan.equals("motorola"))
	      {
	          if (sMod.equals("DROID RAZR"))
	          {
	             iPlaybackLatency   = 400;
	          }
	          if (sMod.equals("MB860"))
	          {
	             iPlaybackLatency   = 200;
	          }
	          if (sMod.equals("XT907"))
	          {
	             iPlaybackLatency   = 500;
	          }
	          if (sMod.equals("DROIX X2"))  // Milestone X2
	          {
	             iPlaybackLatency   = 320;
	          }
	      }
	
	      if (sMan.equals("asus"))
	      {
	    	  if (sMod.equals("Nexus 7"))
	    	  {
	    		  iPlaybackLatency   = 170;
	    	  }
	    	  if (sMod.equals("K00E"))
	    	  {
	    		  iPlaybackLatency   = 200;
	    	  }
	      }
	
	      if (sMan.equals("amazon"))
	      {
	    	  if (sMod.equals("KFTT"))
	    	  {
	    		  iPlaybackLatency = 200;
	    	  }
	      }
	      // -1 survives only when nothing matched; 0 is a real value for devices with AEC.
	      if (iPlaybackLatency < 0)
	      {
	          // Unlisted manufacturer / model, cannot tune latency
	          return null; 
	      }
	      
	      // Runs only for matched devices on JELLY_BEAN_MR1 and later, and needs a non-null
	      // activity for getSystemService.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	      {
	          // get default playback sample rate and frame size for this device
	    	  AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	          if (am != null)
	          {
	    	      try
	              {            
	            	  // getDeclaredMethod and getDeclaredField throw rather than return null. So a
	            	  // missing member, failed invoke or unparseable string jumps to the empty
	            	  // catch, keeping whatever was already set. If the rate is read and the frame
	            	  // size fails, the result has the new rate and the 320-sample frame.
	            	  Method getPropertyGetMethod = am.getClass().getDeclaredMethod("getProperty",new Class[]{String.class});
	            	  if (getPropertyGetMethod != null)
	                  {
	                	  Field pSampleRate = am.getClass().getDeclaredField("PROPERTY_OUTPUT_SAMPLE_RATE");
	                      if (pSampleRate != null)
	                      {
	                          // The key is a static field, so the object passed to get is ignored.
	                          // The property comes back as a string; for example "48000" would set
	                          // both rates to 48000.
	                          String sampleRate = (String) getPropertyGetMethod.invoke(am, pSampleRate.get(am.getClass()));
	                          iPlaybackSampleRate = Integer.parseInt(sampleRate);
	                          iRecordSampleRate = iPlaybackSampleRate;	// issue - do we need to resample??
	                      }
	                      Field pFrameSize  = am.getClass().getDeclaredField("PROPERTY_OUTPUT_FRAMES_PER_BUFFER");
	                      if (pFrameSize != null)
	                      {
	                          String framesPerbuffer = (String) getPropertyGetMethod.invoke(am, pFrameSize.get(am.getClass()));
	                          // Replaces the 320-sample default with the platform's frames per
	                          // buffer.
	                          iPlaybackFrameSize = Integer.parseInt(framesPerbuffer);
	                      }
	                  }
	              }
	              catch (Exception e)
	              {
	              }
	         }
	      }

	      // Carries whatever overrides applied, though Detect reads only latency and the AEC flag
	      // from it.
	      return new AndroidAudioDevice(iPlaybackSampleRate, iPlaybackFrameSize, iPlaybackLatency, iRecordSampleRate, bHasAEC);
	  }
}
