/*
 * Keeps sounds sent by the gateway in Android SoundPool instances and plays them, with a separate
 * ringer pool that is created on first use. RegisterSound and SetDefaultSound write WAV bytes from
 * an HLMessage to a file, unload any sample already registered under the same key, load the file
 * and record the new sample ID in a name-keyed map. PlaySound looks the name up and plays it.
 * Loads and plays share the volatile m_bLoading flag: every load sets it and onLoadComplete clears
 * it for either pool, so a play can wait briefly for a pending load. One instance is shared
 * through Instance and is torn down with destroy, which also deletes the saved files.
 */
package com.solbetor.system;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.solbetor.GConnectActivity;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////////////
public class HLMediaPlayer implements SoundPool.OnLoadCompleteListener
{
	/**
	 * System audio service; SetVolume and GetVolume use it to read and set stream levels.
	 */
	AudioManager m_AudioManager;
	
	private SoundPool m_soundPool;
	/**
	 * Maps a sound key, either the decimal message index or DEFAULT_SOUND_NAME, to the sample ID
	 * that m_soundPool.load returned; before a key is registered again, its old sample is
	 * unloaded.
	 */
	private HashMap<String,Integer> m_soundMap;

	private HashMap<String,Integer> m_ringerMap;							// Separate pool just for ringers
	private SoundPool m_ringerPool;											// For ringer sounds - these will be played OUTSIDE of the default pool

	/**
	 * Set true before each load and cleared by onLoadComplete for any sample in either pool, with
	 * no per-sample tracking; it is volatile because the play threads in PlaySound poll it.
	 */
	private volatile boolean	m_bLoading;
	/**
	 * Private app directory where saved sounds are written; it is emptied both when the player is
	 * created and in destroy.
	 */
	private File            m_soundDirectory;
	private Vibrator        m_pVibrator;                                    // Non-null when client supports vibration

	public	enum			SOUND_CTX
	{
		SOUND_CTX_DEFAULT,													// Default context: uses the default pool and the passed (or default) volume
		SOUND_CTX_RINGER,													// Ringer context: Uses ringer pool and Vol passed in HLM IGNORED
	};
	
	/**
	 * The one shared instance; Instance sets it and destroy resets it to null, so the next
	 * Instance call builds a fresh player.
	 */
	private	static	HLMediaPlayer		g_pInstance = null;
    public  static  final short         BIAS = 132;
    public  static  int                 g_iDefaultVolume = 0;               // Volume used when the play request passes no positive volume

	public  static  final   String      DEFAULT_SOUND_NAME = "default";
	
	private static final String         SOUND_DIRECTORY_NAME = "sounds";
	
	/**
	 * Private, so a player is only ever built through Instance.
	 */
	private HLMediaPlayer(Context ctx)
	{
        m_soundMap = new HashMap<String,Integer>();
        m_ringerMap = new HashMap<String,Integer>();
		// The default pool plays up to five sounds at once on the music stream; the last argument
		// is the sample-rate quality, left at 0.
		m_soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        m_ringerPool = null;
		m_bLoading = false;
		
		// Get handle on AudioManager
		m_AudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		
		// When this service starts, delete all the old sound files if there are any
		m_soundDirectory = ctx.getDir(SOUND_DIRECTORY_NAME, Context.MODE_PRIVATE);
		// Registered before any load, so every completion in this pool clears m_bLoading.
		m_soundPool.setOnLoadCompleteListener(this);
		// listFiles returns null when the directory cannot be listed, hence the null check; files
		// left from an earlier run are removed so they are not picked up again by name.
		File[] oldSounds = m_soundDirectory.listFiles();
		if(oldSounds != null)
		{
			for(File f: oldSounds)
			{
				f.delete();
			}
		}

        m_pVibrator = null;
        // Vibration is only set up when IsTPx is false; while m_pVibrator stays null, PlaySound
        // prints a message instead of vibrating.
        if(!GConnectActivity.IsTPx())                                      // Note: All TPx devices do NOT support vibration
        {
            m_pVibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }
	}
	
	/**
	 * Clears the singleton first, then releases both pools (the ringer pool only if it was ever
	 * created) and deletes every file in the sound directory; the object is not usable afterwards
	 * because its pools are released.
	 */
	public void destroy()
	{
		g_pInstance = null;
		m_soundPool.release();
		if(m_ringerPool != null)
			m_ringerPool.release();

		
		// Delete any sound files
		File[] oldSounds = m_soundDirectory.listFiles();
		if(oldSounds != null)
		{
			for(File f: oldSounds)
			{
				f.delete();
			}
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Save the default sound into the sound directory and load it into the sound pool.
    //
    public void SetDefaultSound(HLMessage message) throws IOException
    {
        // The old default sample is unloaded and removed from the map before its file is
        // overwritten, so DEFAULT_SOUND_NAME never points at a stale sample ID.
        Integer ISoundIdx;

        // First: Unload any existing default
        ISoundIdx = m_soundMap.remove(DEFAULT_SOUND_NAME);
        if(ISoundIdx != null)
        {
            m_soundPool.unload(ISoundIdx);
        }

        File f = new File(m_soundDirectory, DEFAULT_SOUND_NAME);
        FileOutputStream fo = new FileOutputStream(f);

        message.getInt();                                                   // Skip "Size" field
        int iFileSize = message.getInt();                                   // Get wave file size
        // WAV bytes start at HEADER_SIZE + 8, past the two ints just read; exactly iFileSize bytes
        // are written, so nothing after the WAV data goes into the file.
        fo.write(message.asByteArray(), HLMessage.HEADER_SIZE + 8, iFileSize);
        fo.close();
        // Set before load, so a PlaySound issued right after this waits for onLoadComplete.
        m_bLoading = true;
        ISoundIdx = m_soundPool.load(f.getPath(), 0);
        m_soundMap.put(DEFAULT_SOUND_NAME, ISoundIdx);
    }

	/**
	 * Registers a sound under the decimal string of its index and picks a path by message ID. LOAD
	 * and LOAD_RINGER load an existing resource file, located from a 16-byte MD5 placed right
	 * after the index. SAVE and SAVE_RINGER store the WAV as a resource and then load it. Any
	 * other ID writes the WAV into the private sound directory. Ringer variants go to the ringer
	 * pool and fall back to the default pool only when GetRingerPool returns false.
	 */
	public void RegisterSound(HLMessage message) throws IOException
	{	
		int iFileSize;
		int idx;
		
			// The first int of the body is the sound index; for example 7 becomes the key "7" that
			// PlaySound looks up.
			idx = message.getInt();
			String name = Integer.toString(idx);

            switch(message.getMessageID())
            {
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD:   System.out.println("2:HLM_TSCLIENT_REGISTER_WAV_LOAD" + idx);                 break;
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE:   System.out.println("2:HLM_TSCLIENT_REGISTER_WAV_SAVE" + idx);                 break;
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER:  System.out.println("2:HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER  " + idx);            break;
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER:  System.out.println("2:HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER  " + idx);            break;
            }

            // The LOAD cases read nothing more; every other ID first reads a size int, which moves
            // the MD5 to after the WAV data.
            switch(message.getMessageID())
            {
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD:                              // Load File with NAME only (No file written) MD5 in array
                case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER:
                {
                    int iOffset;
                    byte pMD5[] = new byte[16];
                    Integer ISoundIdx;

                    // LOAD layout: header, 4-byte index, then the 16-byte MD5.
                    iOffset = HLMessage.HEADER_SIZE +
                            4;                                              // Offset of MD5
                    System.arraycopy(message.asByteArray(), iOffset, pMD5, 0, 16);

                    String szMD5 = ResourceManager.Instance().GetAbsolutePath(pMD5);

                    m_bLoading = true;

					// Put ringers into separate pool so they don't mix with 'regular' sounds
					if(message.getMessageID() == HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER)
					{
						// A ringer returns as soon as it is loaded into the ringer pool; if the
						// pool cannot be had, control drops through and registers it in the
						// default pool, where PlaySound's ringer context still finds it after
						// vibrating.
						if(GetRingerPool())
						{
							ISoundIdx = m_ringerMap.remove(name);
							if(ISoundIdx != null)
							{
								m_ringerPool.unload(ISoundIdx);
							}
							ISoundIdx = m_ringerPool.load(szMD5, 0);
							m_ringerMap.put(name, ISoundIdx);
							System.out.println("Ringer pool loaded OK");
							return;
						}else{
							System.err.println("ERROR: Could not alloc ringer pool");
						}
					}

                    ISoundIdx = m_soundMap.remove(name);
                    if(ISoundIdx != null)
                    {
                        m_soundPool.unload(ISoundIdx);
                    }
                    ISoundIdx = m_soundPool.load(szMD5, 0);
                    m_soundMap.put(name, ISoundIdx);
                }
                break;

                default:                                                    // All other cases, get file size for proper pointer to MD5, etc
                {
                    // The second int is the WAV byte count; the data itself starts at HEADER_SIZE
                    // + 8.
                    iFileSize = message.getInt();
                    switch(message.getMessageID())
                    {
                        case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE:
                        case HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER:   // Save File and register by NAME
                        {
                            Integer ISoundIdx;
                            byte pMD5[] = new byte[16];

                            // The MD5 follows the WAV data once that data is padded by DWORDAlign,
                            // so its offset is header + 4-byte index + 4-byte size + padded data
                            // length.
                            int iFileSizeCorrected = message.DWORDAlign(iFileSize);
                            int iOffset = HLMessage.HEADER_SIZE +
                                    8 +
                                    iFileSizeCorrected;
                            System.arraycopy(message.asByteArray(), iOffset, pMD5, 0, 16);
                            // The same WAV bytes go through SaveResourceRaw and are then written
                            // again to the path GetAbsolutePath gives for that MD5; that path is
                            // the one loaded below.
                            ResourceManager.Instance().SaveResourceRaw(pMD5, message.asByteArray(),   HLMessage.HEADER_SIZE+8, iFileSize);
                            String szMD5 = ResourceManager.Instance().GetAbsolutePath(pMD5);

                            File f = new File(szMD5);
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(message.asByteArray(), HLMessage.HEADER_SIZE+8, iFileSize);
                            fo.close();
                            m_bLoading = true;

							// Note: Separate pool for ringers so they don't mix with regular sounds
							if(message.getMessageID() == HLMsgDefs.HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER)
							{
								// Same ringer routing as the LOAD case: the ringer pool when it is
								// available, otherwise the default pool below.
								if(GetRingerPool())
								{
									ISoundIdx = m_ringerMap.remove(name);
									if(ISoundIdx != null)
									{
										if(m_ringerPool != null)
										{
											m_ringerPool.unload(ISoundIdx);
										}
									}
									ISoundIdx = m_ringerPool.load(f.getPath(), 0);
									m_ringerMap.put(name, ISoundIdx);
									System.out.println("Ringer pool loaded OK");
									return;
								}else{
									System.err.println("ERROR: Could not alloc ringer pool");
								}
							}

                            ISoundIdx = m_soundMap.remove(name);
                            if(ISoundIdx != null)
                            {
                                m_soundPool.unload(ISoundIdx);
                            }
                            ISoundIdx = m_soundPool.load(f.getPath(), 0);
                            m_soundMap.put(name, ISoundIdx);

                        }
                        // Both SAVE paths end here, so the outer break is only reached from the
                        // LOAD cases.
                        return;

                        // Reached for IDs such as HLM_TSCLIENT_REGISTER_WAV; the file in the sound
                        // directory is named by the index, so a later message with the same index
                        // overwrites it.
                        default:                                            // All OTHER cases - save to the sound directory and register by NAME
                        {
                            File f = new File(m_soundDirectory, name);
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(message.asByteArray(), HLMessage.HEADER_SIZE + 8, iFileSize);
                            fo.close();
                            m_bLoading = true;
                            Integer ISoundIdx = m_soundPool.load(f.getPath(), 0);
                            m_soundMap.put(name, ISoundIdx);
                            return;
                        }
                    }
                }
            }
	}

	/**
	 * Plays a registered sound by key. In the ringer context with a ringer pool, a hit plays at
	 * full volume, vibrates for 500 ms and returns. A miss, or having no ringer pool, vibrates and
	 * then falls through to the default pool at the computed volume. The default-pool play runs on
	 * a new thread so the caller is not blocked while a load is pending; an unknown key plays
	 * nothing.
	 */
	public void PlaySound(String name, int iGCLVolume, SOUND_CTX eCTX)
	{
        if(eCTX == SOUND_CTX.SOUND_CTX_RINGER)
        {
            System.out.println("PlaySound Ringer");
        }else{
            System.out.println("PlaySound Pool");
        }
        if((eCTX == SOUND_CTX.SOUND_CTX_RINGER) && (m_ringerPool != null))
		{
			Integer ISBingId = m_ringerMap.get(name);
			if(ISBingId != null)
			{
				m_ringerPool.play(ISBingId, 1.0f, 1.0f, 0, 0, 1.0f);

                // Note: Vibrator is only ENABLED for RINGER context - We are either playing an existning sound, or a ringer beep
                if(m_pVibrator!= null)
                {
                    System.out.println("Vibrate");
                    m_pVibrator.vibrate(500);
                }else{
                    System.out.println("Vibrate null");
                }

                return;
			}else{
				System.err.println("Can't find ringer sound " + name);
			}
		}

        if(eCTX == SOUND_CTX.SOUND_CTX_RINGER)                              // Ringer without a ringer sound: still vibrate, then play from the default pool
        {
            if(m_pVibrator != null)
            {
                System.out.println("Vibrate");
                m_pVibrator.vibrate(500);
            }else{
                System.out.println("Vibrate null");
            }
        }

        // Passed Volume is DEFAULT, convert to scaled range
        float fVol = (iGCLVolume > 0) ?                                     // If passed volume is POSITIVE, convert to float in range [0:1]
            iGCLVolume/100.0f      :                                        // Passed value is non-zero? Use THIS
            g_iDefaultVolume/100.0f;                                        // Passed 0 (default)? Use DEFAULT value

		// Example: iGCLVolume 40 gives 0.4; 0 or a negative value uses g_iDefaultVolume, which is
		// 0 unless assigned elsewhere and then gives silence.
		final float fVolFinal = fVol;

		Integer ISoundIdx = m_soundMap.get(name);
		if(ISoundIdx != null)
		{
			final Integer ISoundIdxFinal = ISoundIdx;
			Thread playSoundThread =  new Thread(new Runnable() {

				@Override
				public void run() {
					// Wait (up to 10 x 250ms) for a pending load to complete
					int iWait = 10;
					// Polls at most 10 times at 250 ms each, so a play waits up to 2.5 s and then
					// plays even if m_bLoading is still true; because the flag is shared, a
					// pending load in either pool delays it.
					while(iWait > 0 && m_bLoading)
					{
						iWait--;
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					System.currentTimeMillis();
					// Priority 0, no looping and normal rate 1.0, with equal left and right
					// volume.
					m_soundPool.play(ISoundIdxFinal, fVolFinal, fVolFinal, 0, 0, 1.0f);
				}
			});
			playSoundThread.start();
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void SetVolume(int iVol, int StreamType)
    {
        int iMax;


        // A value of 0 or below leaves the stream unchanged. Example: iVol 50 with a maximum of 15
        // gives 750 / 100 = 7 by integer division.
        if(iVol > 0)
        {
            iMax = m_AudioManager.getStreamMaxVolume(StreamType);
            int iNow = m_AudioManager.getStreamVolume(StreamType);
            int iTarget = (iVol*iMax)/100;
            System.out.println("SetVolume Max=" + iMax + " Now=" + iNow + " Target=" + iTarget);
            m_AudioManager.setStreamVolume(StreamType,iTarget,0);                             // Calculate volume in range [0:Max]
            m_AudioManager.getStreamVolume(StreamType);
        }
    }
    /**
     * Reports the system stream level as a percentage of its maximum, rounded down; for example 7
     * of 15 gives 700 / 15 = 46. It always reads STREAM_SYSTEM, whatever stream SetVolume was
     * given.
     */
    public int GetVolume()
    {
        int iMax = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        int iNow = m_AudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

        return iMax == 0 ? 0 : (iNow * 100) / iMax;                         // Calculate volume % in [0:100] range
    }


	/**
	 * Returns the shared player and creates it on the first call; ctx is only used then, and a
	 * null ctx before creation returns null. On TPx devices the music stream is raised to its
	 * maximum right after creation.
	 */
	public static HLMediaPlayer Instance(Context ctx)
	{
		if(g_pInstance == null)
		{
            if(ctx == null)
            {
                return null;
            }
			g_pInstance = new HLMediaPlayer(ctx);

            if(GConnectActivity.IsTPx())
            {
                g_pInstance.SetVolume(100, AudioManager.STREAM_MUSIC);
            }
		}
		return g_pInstance;
	}
	
	/**
	 * Both pools register this listener, so it runs after each finished load in either pool and
	 * clears the shared flag whatever the status or sample.
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
	{
		m_bLoading = false;
	}

    // Allocate the ringer sound pool if needed; return TRUE if it is available
    public boolean GetRingerPool()
    {
        boolean bReady = true;

        // The ringer pool is created on first use with two streams on the ring stream, so ringers
        // follow the ring volume rather than the music stream; it gets the same load listener, and
        // later calls reuse it.
        if(m_ringerPool == null)
        {
            m_ringerPool = new SoundPool(2,AudioManager.STREAM_RING,0);
            if(m_ringerPool  != null)
            {
                m_ringerPool.setOnLoadCompleteListener(this);
            }else
            {
                System.err.println("ERROR: Could not create RingerPool");
                bReady = false;
            }
        }
        if(m_ringerPool == null)
        {
            bReady = false;
        }

        return bReady;
    }
}
