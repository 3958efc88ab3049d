/*
 * Draws each frame through native RTSPLIB calls and forwards touches to them, with y shifted up by
 * the viewer header height. The native render result decides whether the view renders continuously
 * or on request. On TPx platforms a down near the left, right or top edge is held back while the
 * renderer watches for a swipe. A long, straight enough drag sends a swipe message to the server;
 * otherwise the timer, a timeout, drift or release ends tracking and delivers the held-back down.
 * Surface size and orientation live in static fields and go to native code and, when changed, to
 * Prefs.
 */
package com.solbetor.opengl;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.communication.BackgroundConnectionService;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ClientSession;
import com.solbetor.controller.ScreenManager;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.system.HLMsgDefs;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HLSurfaceRenderer implements GLSurfaceView.Renderer
{
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    protected static final int INVALID_POINTER = -1;
    /**
     * Edge swipe limits in pixels: a down within SWIPE_EDGE_MARGIN of an edge starts tracking,
     * travel beyond SWIPE_MIN_EDGE_DIST along the swipe axis completes it, and drift beyond
     * SWIPE_ORTHO_MAX across that axis ends it.
     */
    protected static final int SWIPE_MIN_EDGE_DIST = 100;
    protected static final int SWIPE_EDGE_MARGIN = 50;
    protected static final int SWIPE_ORTHO_MAX = 75;
    /**
     * Milliseconds after the down during which a move may still complete a swipe.
     */
    protected static final int SWIPE_MAX_MOTION_TIME = 200;

    enum SWIPE_TRACKING_STATE { SWIPE_TRACKING_STATE_NONE, SWIPE_TRACKING_STATE_LEFT, SWIPE_TRACKING_STATE_RIGHT, 
    							SWIPE_TRACKING_STATE_TOP, SWIPE_TRACKING_STATE_BOTTOM };

    /**
     * Bits in the int returned by the native touch calls; the volume itself sits in bits 8 to 14.
     */
    private static final int MAINWND_PLAYSOUND = 1;
    private static final int MAINWND_SETVOLUME = 2;
    
	static Timer s_pTimer = new Timer("Surface Timer");
	static Timer m_pSwipeTimer = null;

    public static boolean m_bEnableRendering = true;
    
    public static float[] mModelMatrix = new float[16];
    public static float[] mProjectionMatrix = new float[16];
    public static float[] mViewMatrix = new float[16];
    
    /**
     * Last surface width and height from onSurfaceChanged, both 0 until the first call; m_iDX
     * serves as the right edge for swipe detection.
     */
    public static int m_iDX = 0;
    public static int m_iDY = 0;    
    
    /**
     * Static so every reader sees the latest value: ORIENTATION_LANDSCAPE when wider than tall,
     * otherwise ORIENTATION_PORTRAIT.
     */
    public static int g_Orientation = 0;
    
    private GLSurfaceView m_view;
    /**
     * Last value returned by MainWndRenderFrame, kept so the view's render mode is changed only
     * when that value changes.
     */
    public int m_iRenderMode = -1;

    boolean m_bNotifyAnimationComplete = false;
    boolean m_bEnableAnimations = true;

    /**
     * Start time in ms for the debug timer, 0 when it is not running.
     */
    private long m_lDebugTimer = 0;
    protected boolean m_bAnimationLock = false;
    
    /**
     * Edge being tracked for a swipe; any value but NONE means a touch down is being held back.
     */
    protected SWIPE_TRACKING_STATE m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE;
    /**
     * Where and when (ms) the tracked down happened; the point is replayed as the down if no swipe
     * follows.
     */
    protected Point m_ptSwipeEntry = null;
    protected long m_lSwipeEntry = 0;
    
    public int m_iFrameCounter = 0;
    
    /**
     * Pointer ids of the first and second finger, INVALID_POINTER when unused; a valid
     * m_PointerID1 sends downs and moves through the two-pointer native calls.
     */
    protected int m_PointerID0 = INVALID_POINTER;
    protected int m_PointerID1 = INVALID_POINTER;

    protected int m_iNContinuousRenderLock = 0;
    
	/**
	 * Runs on the swipe timer's own thread 100 ms after a tracked edge down, unless cancelled
	 * first, and hands the held-back down to native code.
	 */
	class SwipeTimerTask extends TimerTask 
	{
	    public void run() 
	    {
	    	int iResult = EndSwipeTracking();
	    	ClientSession pSession = HLCommunicationServer.instance().getClientSession();
	    	if ((iResult & MAINWND_PLAYSOUND) != 0 && pSession != null)
	    		pSession.playPressSound();
	    }	
	}   

	/**
	 * Ends swipe tracking without a swipe. A still-held edge press is sent as a touch down at the
	 * entry point, once, whether the timer thread or the UI thread ends it. Returns the native
	 * result, or 0 when nothing was held.
	 */
	synchronized int EndSwipeTracking()
	{
		int iResult = 0;
		if (m_eSwipeTrack != SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE)
			iResult = RTSPLIB.MainWndOnTouchDown1(m_ptSwipeEntry.x, m_ptSwipeEntry.y - GViewerActivity.g_iHeaderSize);
		m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE;
		return iResult;
	}
    
    public class TouchListener implements View.OnTouchListener
    {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // getAction packs the action in the low byte and, for pointer downs and ups, the
            // pointer index above it; for other actions that index is 0.
            int iAction = event.getAction() & MotionEvent.ACTION_MASK;
            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            int iX = (int)event.getX(pointerIndex);
            int iY = (int)event.getY(pointerIndex);
            int iXMax = 0;
            int iResult = 0;

            // One view reference is used for the whole event; with no view the event is not
            // consumed.
            GLSurfaceView view = m_view;
            if (view == null)
                return false;
            
            if (GConnectActivity.IsTPx())
            {
            	// Only TPx platforms track swipes, and they use the surface width as the right
            	// edge.
            	iXMax = m_iDX;
            }
            
            switch (iAction) 
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // Any touch turns rendering back on after EnableRendering(false) and wakes the
                    // screen.
                    m_bEnableRendering = true;
                    ScreenManager.EnsureScreenOn();
                    if (GConnectActivity.IsTPx())
                    {
                    	// The checks run in order and later ones win, so a down in the top-left
                    	// corner tracks TOP. Example on a 1280-wide surface: x = 1250 is past 1230
                    	// and tracks RIGHT.
                    	if (iX < SWIPE_EDGE_MARGIN)
                    	{
                    		m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_LEFT;
                    		m_lSwipeEntry = System.currentTimeMillis();
                    	}
                    	if (iX > iXMax - SWIPE_EDGE_MARGIN)
                    	{
                    		m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_RIGHT;
                    		m_lSwipeEntry = System.currentTimeMillis();
                    	}                    	
                    	if (iY < SWIPE_EDGE_MARGIN)
                    	{
                    		m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_TOP;
                    		m_lSwipeEntry = System.currentTimeMillis();
                    	}                    	
                    	if (m_eSwipeTrack != SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE)
                    		m_ptSwipeEntry = new Point(iX, iY);
                    }
                    // ACTION_DOWN always belongs to pointer index 0; a pointer down takes the id
                    // at its action index.
                    if (iAction == MotionEvent.ACTION_POINTER_DOWN)
                        m_PointerID1 = event.getPointerId(event.getActionIndex());
                    else
                        m_PointerID0 = event.getPointerId(0);
                    // While a swipe is tracked, the down is held back and delivered later by the
                    // timer, on release, or when tracking ends without a swipe. A second finger
                    // sends pointer 0 together with the new pointer, and nothing is sent if only
                    // one pointer is reported.
                    if (m_eSwipeTrack == SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE)
                    {
                        if (m_PointerID1 != INVALID_POINTER)
                        {
                            if (event.getPointerCount() <= 1)
                                break;
                            int iX0 = (int)event.getX(0);
                            int iY0 = (int)event.getY(0);
                            iResult = RTSPLIB.MainWndOnTouchDown2(iX0, iY0 - GViewerActivity.g_iHeaderSize, iX, iY - GViewerActivity.g_iHeaderSize);
                        }
                        else
                            iResult = RTSPLIB.MainWndOnTouchDown1(iX, iY - GViewerActivity.g_iHeaderSize);
                    }
                    else
                    {
                    	// Only one swipe timer runs: a pending one from an earlier down is
                    	// cancelled before a new 100 ms one starts.
                    	if (m_pSwipeTimer != null)
                    		m_pSwipeTimer.cancel();
                        m_pSwipeTimer = new Timer();
                        m_pSwipeTimer.schedule(new SwipeTimerTask(), 100);
                   	}
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Pointer 0 and pointer 1 are sent as a pair here; the single-pointer move
                    // below is sent for every move as well.
                    if ((m_PointerID1 != INVALID_POINTER) && (event.getPointerCount() > 1))
                    {
                        int iX1 = (int)event.getX(1);
                        int iY1 = (int)event.getY(1);
                        RTSPLIB.MainWndOnTouchMove2(iX, iY - GViewerActivity.g_iHeaderSize, iX1, iY1 - GViewerActivity.g_iHeaderSize);
                    }
                    if (GConnectActivity.IsTPx() && m_eSwipeTrack != SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE)
                    {
                		// After 200 ms tracking drops to NONE, as it does on drift below, and the
                		// held-back down is sent; this move is still checked against the entry point.
                		if (System.currentTimeMillis() - m_lSwipeEntry > SWIPE_MAX_MOTION_TIME)
                			iResult = EndSwipeTracking();
                		
                		// Travel from the entry point on each axis, used both to cancel the timer
                		// and to decide the swipe.
                		int iDX = Math.abs(iX - m_ptSwipeEntry.x);
                		int iDY = Math.abs(iY - m_ptSwipeEntry.y);
                		//cancel timer if out of wiggle room
                		if (iDX > 32 || iDY > 32)
                		{
		            		if (m_pSwipeTimer != null)
			                {
			                    m_pSwipeTimer.cancel();
			                    m_pSwipeTimer = null;
			                }
                		}
                		switch (m_eSwipeTrack)
                		{
                		case SWIPE_TRACKING_STATE_LEFT:
                		case SWIPE_TRACKING_STATE_RIGHT:
                			// Example for LEFT from (10, 400): a move to (120, 430) gives iDX 110
                			// and iDY 30, so the swipe is sent; a move to (60, 480) gives iDY 80,
                			// which ends tracking and sends the held-back down.
                			if (iDY > SWIPE_ORTHO_MAX)
                				iResult = EndSwipeTracking();
                			else if (iDX > SWIPE_MIN_EDGE_DIST)
                			{
                				ProcessSwipeDetection(m_eSwipeTrack);
                			}
                			break;
                		case SWIPE_TRACKING_STATE_TOP:
                		case SWIPE_TRACKING_STATE_BOTTOM:
                			if (iDX > SWIPE_ORTHO_MAX)
                				iResult = EndSwipeTracking();
                			else if (iDY > SWIPE_MIN_EDGE_DIST)
                			{
                				ProcessSwipeDetection(m_eSwipeTrack);
                			}
                			break;
                		default:
                			break;
                		}
                    }
                    // The move is always passed on, swipe or not, and its result bits are merged
                    // with any from ending tracking.
                    iResult |= RTSPLIB.MainWndOnTouchMove1(iX, iY - GViewerActivity.g_iHeaderSize);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                        // Lifting any finger ends tracking first, so a held-back down reaches
                        // native code before the up.
                        iResult = EndSwipeTracking();
                    int iId = event.getPointerId(event.getActionIndex());
                    // When the first finger lifts, the second one becomes pointer 0 and
                    // two-pointer mode ends.
                    if (iId == m_PointerID0)
                    {
                        m_PointerID0 = m_PointerID1;
                        m_PointerID1 = INVALID_POINTER;
                    }
                    iResult |= RTSPLIB.MainWndOnTouchUp(iX, iY - GViewerActivity.g_iHeaderSize);
                    break;

                default:
                    // Ignore all other events
                    break;
            }

            // Result bits: bit 0 asks for a press sound, bit 1 asks for a volume change, and bits
            // 8 to 14 hold the volume (0 to 127). Example: 0x3202 gives volume 0x32 = 50.
            // With no session there is nothing to play the sound or set the volume on.
            ClientSession pSession = HLCommunicationServer.instance().getClientSession();
            if ((iResult & MAINWND_PLAYSOUND) != 0 && pSession != null)
                pSession.playPressSound();
            if ((iResult & MAINWND_SETVOLUME) != 0 && pSession != null)
            {
                int iVolume = (iResult >> 8) & 0x7f;
                pSession.getMediaPlayer().SetVolume(iVolume, 1);
            }
     
            // Touches may change what native code draws, so a frame is requested even in on-demand
            // mode.
            view.requestRender();
            return true;
        }
    }
    
    
    /**
     * Takes the initial orientation from the display size, which onSurfaceChanged later replaces
     * with the surface size, and installs the touch listener on the view.
     */
    public HLSurfaceRenderer(HLSurfaceView view, Context ctx)
    {
        m_view = view;
        
        WindowManager winMan = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new  DisplayMetrics();
        winMan.getDefaultDisplay().getMetrics(metrics);
        
        g_Orientation = ORIENTATION_PORTRAIT;
        if (metrics.widthPixels > metrics.heightPixels)
            g_Orientation = ORIENTATION_LANDSCAPE;

        view.setOnTouchListener(new TouchListener());
        
    }

    
    public void OnInvalidate()
    {
    }
    
    public boolean OnStartup()
    {
        return true;
    }

    public GLSurfaceView GetView()
    {
        return m_view;
    }
    
    @Override
    public void onDrawFrame(GL10 gl) 
    {
        // Runs on the GL thread: the first frame after the background service sets its startup
        // flag starts server command processing, then clears the flag so this happens once.
        if (BackgroundConnectionService.g_bServiceStartup)
        {
            HLCommunicationServer.instance().startCommandProcessing();
            BackgroundConnectionService.g_bServiceStartup = false;
        }

        // With rendering off, each frame is only cleared to opaque black and native code is not
        // asked to draw.
        if (!m_bEnableRendering)
        {
            GLES20.glClearColor(0,0,0,1.0f);
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            return;
        }
        m_iFrameCounter++;
        
        
         
        // A result of 0 means native code needs no more frames, so the view redraws only on
        // request; any other value keeps it drawing continuously.
        int iResult = RTSPLIB.MainWndRenderFrame();
        if (iResult != m_iRenderMode)
        {
            if (iResult == 0)
                m_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            else
            {
                m_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                // The counter then counts frames since continuous rendering last started.
                m_iFrameCounter = 0;
            }
            m_iRenderMode = iResult;
        }

	// On TP12 the GL thread waits here until all GL commands have completed before the frame is
	// handed on.
	if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
            GLES20.glFinish();

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        // The previous orientation and the old m_iDX/m_iDY must be read before they are
        // overwritten, since the Prefs check below compares against them.
        int iOldOrientation = g_Orientation;

        if (width > height)
            g_Orientation = ORIENTATION_LANDSCAPE;
        else
            g_Orientation = ORIENTATION_PORTRAIT;

        RTSPLIB.MainWndOrientationChange(g_Orientation, width, height);
        
        m_view.requestRender();
        
        // Metrics are stored only when orientation or size changed, not on TPx, and only while a
        // viewer activity exists; the first call counts as a change unless the surface is 0 by 0.
        if ((iOldOrientation != g_Orientation || (m_iDX != width || m_iDY != height)) && !GConnectActivity.IsTPx() && (GViewerActivity.g_pInstance != null))
        {
        	Context ctx = GViewerActivity.g_pInstance.getApplicationContext(); 
            Prefs MyPrefs = new Prefs();
            MyPrefs.Read(ctx);
            MyPrefs.RegisterMetrics(ctx, g_Orientation, width, height);
        }
        
        m_iDX = width;
        m_iDY = height;

        m_view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	// Called on the GL thread whenever GLSurfaceView creates a new EGL context, which can
    	// follow a pause that lost the previous one.
    	RTSPLIB.MainWndOnGLContextCreated();    	
    }
    
    /**
     * Called from HLSurfaceView.onPause after the GL thread has paused; tells native code and any
     * client session that GL state is gone.
     */
    public void OnGLContextLost()
    {
        RTSPLIB.MainWndOnGLContextLost();
       	ClientSession pSession = HLCommunicationServer.instance().getClientSession();
    	if (pSession != null)
    		pSession.OnGLContextLost();
    }
    
    public int GetOrientation()
    {
        return g_Orientation;
    }
    
    public void StartDebugTimer()
    {
        m_lDebugTimer = System.currentTimeMillis();        
    }

    /**
     * Prints the label and the ms since StartDebugTimer, then resets, so it prints nothing until a
     * new start.
     */
    public void EndDebugTimer(String sDebug)
    {
        if (m_lDebugTimer != 0)
        {
            long lTime = System.currentTimeMillis() - m_lDebugTimer;
            System.out.println(sDebug + " " + lTime);
            m_lDebugTimer = 0;
        }
    }
    
    public void EnableAnimations()
    {
        m_bEnableAnimations = true;
    }

    public void DisableAnimations()
    {
        m_bEnableAnimations = false;
    }
    
    /**
     * Maps the tracked edge to 0 to 3 and sends it to the server as a swipe message. Clearing
     * tracking afterwards drops the held-back down instead of sending it; NONE returns early and
     * sends nothing.
     */
    public void ProcessSwipeDetection(SWIPE_TRACKING_STATE eType)
    {
    	int iType = 0;
    	switch (eType)
    	{
    	case SWIPE_TRACKING_STATE_LEFT:
    		iType = 0;
    		break;
    	case SWIPE_TRACKING_STATE_RIGHT:
			iType = 1;
			break;
    	case SWIPE_TRACKING_STATE_TOP:
			iType = 2;
			break;
    	case SWIPE_TRACKING_STATE_BOTTOM:
			iType = 3;
			break;
		default:
			return;
    	}
    	HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_SWIPE_DETECT);
    	msg.putInt(iType);
        HLCommunicationServer.instance().sendMessage(msg);
        
    	m_eSwipeTrack = SWIPE_TRACKING_STATE.SWIPE_TRACKING_STATE_NONE;
    }
    
    /**
     * Sets the static flag shared by all renderers and requests a frame so the change shows at
     * once.
     */
    public void EnableRendering(boolean bEnable) {
    	m_bEnableRendering = bEnable;
    	m_view.requestRender();
    }
}
