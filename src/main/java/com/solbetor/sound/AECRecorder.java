/*
 * Captures mono 16-bit PCM from the microphone on a worker thread and passes each frame to
 * RTSPLIB.ProcessAudioFrame, along with a flag for whether that native call should cancel echo and
 * a latency value. Create picks an AudioRecord and, on the mobile path, attaches the platform
 * echo-cancel and gain effects. Run starts the thread and Stop clears a shared volatile flag. The
 * thread itself stops and releases the recorder and effects when its loop ends. The static mode
 * and delay fields are read once at thread start, so changing them affects only later recordings.
 */
package com.solbetor.sound;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.Log;

import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.graphics.RTSPLIB;

import java.lang.reflect.Method;

public class AECRecorder implements Runnable
{
    /**
     * Values for g_iAEC_Mode: AUTO takes the AEC flag and latency from the device, while ON and
     * OFF force the flag and use g_iAEC_Delay as the latency.
     */
    public static final int AEC_MODE_AUTO = 0;
    public static final int AEC_MODE_ON   = 1;
    public static final int AEC_MODE_OFF  = 2;
    public static int       g_iAEC_Mode  = AEC_MODE_AUTO;
    public static int       g_iAEC_Delay = 300;

    AudioRecord      m_pRecorder  = null;
    /**
     * Written by Stop on the caller's thread and read by the worker loop, hence volatile.
     */
    volatile boolean m_bRun       = false;
    Thread           m_pThread    = null;
    /**
     * Held as Object rather than the effect classes, so Release can free them by reflection; null
     * when the effect was not created and always null on the TP7 path.
     */
    Object           m_pAEC       = null;
    Object           m_pAGC       = null;

    protected AndroidAudioDevice m_pDevice = null;
    protected int m_iMicLevel = 0;

    public AECRecorder(AudioRecord pRecorder, AndroidAudioDevice pDevice, Object pAEC, Object pAGC)
    {
        m_pRecorder       = pRecorder;
        m_pDevice         = pDevice;
        m_pAEC            = pAEC;
        m_pAGC            = pAGC;
    }

    // Static constructor - defined to permit a constructor to return null;
    public static AECRecorder Create(Activity activity, Context ctx)
    {
        // Returns null only when no AudioRecord could be initialized; missing effects still give a
        // working recorder.
        AndroidAudioDevice ThisDevice = AndroidAudioDevice.Detect(activity, ctx);
        AECRecorder pObject = null;
	AudioRecord pRecorder = null;

	if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7)
	{
    	    pRecorder = GetAudioRecord(ThisDevice);
    	    if (pRecorder == null)
       	        return pObject;
    	    pObject = new AECRecorder(pRecorder, ThisDevice, null, null);
 	}
        else // Mobile
        {
            pRecorder = GetAudioRecord(ThisDevice);
            if (pRecorder == null)
                return pObject;
            Object pAEC = null;
            Object pAGC = null;
            // Effects are attached only on JELLY_BEAN and later; below that both stay null, and
            // run() in AUTO mode then leaves echo cancellation to the native code unless the
            // device reports AEC.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                pAEC = CreateAEC(pRecorder);
                pAGC = CreateAGC(pRecorder);
            }
            pObject = new AECRecorder(pRecorder, ThisDevice, pAEC, pAGC);
        }
        return pObject;
    }

    @SuppressLint("NewApi")
	protected static Object CreateAEC(AudioRecord pRecorder)
    {
        // Any failure (no effect on this device, null from create, or an exception) gives null,
        // which run() reads as no platform echo cancellation.
        if (!AcousticEchoCanceler.isAvailable())
           return null;

        AcousticEchoCanceler pAEC = null;
        try
        {
            pAEC = AcousticEchoCanceler.create(pRecorder.getAudioSessionId());
            if (pAEC == null)
                return null;
            pAEC.setEnabled(true);
            System.out.println("AEC enabled");
        }
        catch(Exception e)
        {
            System.out.println("Can't create AEC");
            return null;
        }
        return pAEC;
    }

  
    @SuppressLint("NewApi")
	protected static Object CreateAGC(AudioRecord pRecorder)
    {
        if (!AutomaticGainControl.isAvailable())
           return null;

        AutomaticGainControl pAGC = null;
        try
        {
        	pAGC = AutomaticGainControl.create(pRecorder.getAudioSessionId());
            if (pAGC == null)
                return null;
            pAGC.setEnabled(true);
            System.out.println("AGC enabled");
        }
        catch(Exception e)
        {
            System.out.println("Can't create AGC");
            return null;
        }
        return pAGC;
    }


    /**
     * Only the TP7 platform tries VOICE_COMMUNICATION first; every platform falls back to MIC, and
     * null means neither source initialized.
     */
    protected static AudioRecord GetAudioRecord(AndroidAudioDevice pDevice)
    {
        if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7)
        {
	     // Try voice communication input type
            AudioRecord pRecorder = GetAudioRecord(pDevice,AudioSource.VOICE_COMMUNICATION);
            if (pRecorder != null)
            {
               System.out.println("Created Audio Recorder for VOICE_COMMUNICATION");
               return pRecorder;
            }		
        }
        // try regular mic
        AudioRecord pRecorder = GetAudioRecord(pDevice,AudioSource.MIC);
        if (pRecorder != null)
        {
            System.out.println("Created Audio Recorder for MIC");
            return pRecorder;
        }
        return null;
    }

    protected static AudioRecord GetAudioRecord(AndroidAudioDevice pDevice, int iInput)
    {
        AudioRecord pRecorder = null;
        try
        {
            // The buffer is ten times the minimum for mono 16-bit at the device record rate, so
            // the recorder can hold ten minimum buffers of audio between reads.
            pRecorder = new AudioRecord(iInput,
                                        pDevice.RecordSampleRate(),
                                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                        10 * AudioRecord.getMinBufferSize(pDevice.RecordSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                 
        }
        catch (IllegalArgumentException e)
        {
           return pRecorder; //null
        }
        // An AudioRecord can be constructed yet fail to initialize; it is released here so an
        // unusable object does not keep its native resource.
        if (pRecorder.getState() != AudioRecord.STATE_INITIALIZED)
        {
           pRecorder.release();
           pRecorder = null;
        }
        return pRecorder;
    }

    /**
     * The recorder is stopped and released when the worker finishes, so each instance records only
     * once, and Run must follow a non-null Create.
     */
    public void Run()
    {
        // create the worker thread
        m_bRun     = true;
        m_pThread  = new Thread(this, "AudioRecorder");
        m_pThread.setPriority(Thread.NORM_PRIORITY + 1);
        m_pThread.start();
    }

    /**
     * Only requests the stop: the worker exits after its current read returns and does all cleanup
     * itself, so callers must not release the recorder.
     */
    public void Stop()
    {
        m_bRun = false;
        System.out.println("AECRecorder Signal Stop");
    }

    /**
     * Frees the effects through reflection, so no effect class is referenced directly; failures
     * are ignored and the fields are cleared either way, so a second call does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void Release()
    {
        // Clean up AEC object if we have them
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
       {
          if (m_pAEC != null)
          {
             try
    	     {
    	         Method method = m_pAEC.getClass().getMethod("release",(Class[])null);
    	         if (method != null)
    	             method.invoke(m_pAEC);
    	     }
    	     catch(Exception e)
    	     {
    	      //NOP
    	     }
           }
           if (m_pAGC != null)
           {
               try
               {
                   Method method = m_pAGC.getClass().getMethod("release",(Class[])null);
                   if (method != null)
                       method.invoke(m_pAGC);
               }
               catch(Exception e)
               {
                 //NOP
               }
           }
       }
       // Null out our objects
       m_pAEC = null;
       m_pAGC = null;
    }

    @Override
    public void run()
    {
       // Determine audio feature flags
       boolean bProcAEC = true;
       // Example: in AUTO mode on a table device listed with AEC and latency 0, HasAEC is true, so
       // the native call gets flag 0 and latency 0. With mode ON it gets flag 1 and g_iAEC_Delay,
       // 300 by default.
       int  iLatency = 0;

       // A null device sends AUTO into the else branch as well, giving the manual delay with the
       // AEC flag left on.
       if ((g_iAEC_Mode == AEC_MODE_AUTO) && (m_pDevice != null))
       {
          iLatency = m_pDevice.PlaybackLatency();
          if (m_pDevice.HasAEC())
             bProcAEC = false;
          if (m_pAEC != null)
             bProcAEC = false;
       }
       else
       {
           if (g_iAEC_Mode == AEC_MODE_OFF)
              bProcAEC = false;
           iLatency = g_iAEC_Delay;  // Manually tuned delay
       }

       // Both ways out of this block, the flag cleared by Stop or the native call refusing a
       // frame, reach the shared cleanup below, so the mic state change and releases always
       // follow.
       checkAudioRecord:
       {
           // Begin the recording loop
           System.out.println("AECRecorder Startup");
           m_pRecorder.startRecording();

           // Runs after startRecording; a failed exec is only logged and recording continues.
           if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4)
           {
               // set digital input gain
   			Log.i("MainActivity.OnCreate", "Setting Digital Input Gain to 127");
   			try {
   				Runtime.getRuntime().exec(
   						"tinymix 7 127 127");
   				Log.i("MainActivity.OnCreate", "Setting Digital Input Gain to 127 Exec succeeded");
   			} catch (Exception e) {
   	           Log.e("MainActivity.OnCreate", "Setting Digitial Input Gain Exec failed",e);
   			}
           }
           //Capture audio from the mic and transmit it
           int  iFrameSize = m_pDevice.PlaybackFrameSize();
           // One read per playback frame: the default 320 samples at 16000 Hz is 20 ms of audio
           // per call.
           short MyBuf[] = new short[iFrameSize];

           GViewerActivity.getLEDController().MicStateChanged(true);

           // Recording sample rate
           int iHZ = m_pDevice.RecordSampleRate();

           while(m_bRun)
           {
               // This read blocks until data arrives, and the native call receives the count
               // actually returned, not the buffer length.
               int iN = m_pRecorder.read(MyBuf,0,iFrameSize);
               // A false return from the native side ends recording as if Stop had been called.
               if (!RTSPLIB.ProcessAudioFrame(MyBuf, iN, iHZ, bProcAEC ? 1 : 0, iLatency))
               {
                  m_bRun = false;
                  break checkAudioRecord;
               }
            }
        }
       // We're all done with recording
       GViewerActivity.getLEDController().MicStateChanged(false);
       // The recorder is stopped before it is released; Release then frees the effects bound to
       // this recorder's session.
       m_pRecorder.stop();
       m_pRecorder.release();
       Release();
       System.out.println("AECRecorder Shutdown OK");
    }
}
