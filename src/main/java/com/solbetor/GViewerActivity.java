/*
 * Hosts the remote viewer: when RTSPLIB reports a live connection it builds a full-screen
 * HLSurfaceView, registers itself with the client session as text-input handler and surface owner,
 * and starts command processing; otherwise it sends the user to a login screen and finishes. Other
 * code drives it through the static g_pInstance and public methods that start or stop the local
 * camera preview, the echo-cancelling recorder, wake locks and a slide-in text entry overlay. Most
 * of these post their work to the main looper, so it runs on the UI thread whichever thread calls
 * them. Lifecycle callbacks report backlight, resume and pause state to the server and release
 * capture resources.
 */
package com.solbetor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.communication.BackgroundConnectionService;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ClientSession;
import com.solbetor.controller.ResourceManager;
import com.solbetor.controller.ScreenManager;
import com.solbetor.graphics.FontServer;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.graphics.RTSPProfile;
import com.solbetor.graphics.RTSPServer;
import com.solbetor.opengl.HLSurfaceRenderer;
import com.solbetor.opengl.HLSurfaceView;
import com.solbetor.sound.AECRecorder;
import com.solbetor.startup_nav.MainEntryView;
import com.solbetor.startup_nav.MyControllersActivity;
import com.solbetor.system.HLMsgDefs;
import com.solbetor.system.ILEDController;
import com.solbetor.system.ITP7LEDController;

/**
 * Main container for the viewer
 */
public class GViewerActivity extends ThinClientActivity implements ITextInputHandler,
                                                                   Animation.AnimationListener,
                                                                   SensorEventListener {
    //
    // View Requests from external Apps!
    //
    public static final int LOGIN               = 0;
    /**
     * Shares the value 0 with LOGIN, so a result returned under either code takes the LOGIN branch
     * in onActivityResult.
     */
    public static final int DISCONNECT_LOGIN    = 0;
    /**
     * Passed to TextView.setTextSize, which reads it as scaled pixels.
     */
    public static final int HEADER_TEXT_SIZE    = 9;

    //
    // IPC
    //
    public static GViewerActivity   g_pInstance                   = null;
    public static boolean           g_bTerminateOnDisconnect      = false;
    /**
     * When non-null, LoadView lays a black header strip with this text over the top of the
     * surface.
     */
    public static String			g_szHeader                    = null;
    /**
     * Added to the top margin of the camera preview in the two upper corners, so the preview sits
     * below the header strip.
     */
    public static int			    g_iHeaderSize                 = 0;

    /**
     * Static, so it outlives any one instance: SetWakeLock acquires and releases it, and onCreate
     * checks it to keep the screen on in a newly created instance while it is held.
     */
    protected static PowerManager.WakeLock g_ScreenWaitLock       = null;
    /**
     * Picked in onCreate by platform type; static so getLEDController can hand it out without an
     * instance, and it is null until the first onCreate.
     */
    static ILEDController m_sLEDController           = null;

    //
    // Main View
    //
    protected HLSurfaceView         m_pMainView                   = null;
    /**
     * The text overlay now on screen, or null when there is none; a cancel moves it to
     * m_pOutgoingTextEntry while it slides out.
     */
    protected TextEntryView         m_pTextEntry                  = null;
    /**
     * Holds the entry while its slide-out animation runs; onAnimationEnd clears it and removes the
     * view.
     */
    protected TextEntryView         m_pOutgoingTextEntry          = null;
    /**
     * Created lazily by the first RunCamera start and reused by later starts;
     * onConfigurationChanged only resizes it when it exists.
     */
    protected CameraPreview         m_pCamPreview                 = null;
    protected int                   m_hAudio_Handle               = -1;
    /**
     * Non-null only while a recorder is running; RunAudioRecorder uses this to refuse a second
     * start and to know what to stop.
     */
    protected AECRecorder           m_pAECRecorder                = null;

    //
    // Out intent to the screen
    //
    WifiManager.MulticastLock       m_MulticastLock               = null;
    /**
     * Partial wake lock that onCreate acquires on TPx platforms to keep the CPU running.
     */
    PowerManager.WakeLock           m_CPU_WaitLock                = null;
    PowerManager.WakeLock           m_ScreenWaitLock              = null;
    /**
     * Tracks whether RunCamera has added FLAG_KEEP_SCREEN_ON, so the flag is added once per start
     * and cleared once per stop.
     */
    boolean                         m_bScreen_WaitLock            = false;

    //
    // Camera Preview Data
    //
    int                             m_iCamPreviewSize             = 96;
    /**
     * Margin in pixels between the preview and the two parent edges of its corner.
     */
    int                             m_iCamPreviewOffset           = 10;
    /**
     * Packs two corner codes: the low 16 bits apply at ROTATION_0 and the high 16 bits at any
     * other rotation, e.g. 0x00020001 puts the preview upper-left at ROTATION_0 and upper-right
     * otherwise.
     */
    int                             m_iCamPositions               = 0;
    RelativeLayout                  m_pCamLayout                  = null;
    RelativeLayout.LayoutParams     m_pCamLayoutParams            = null;
    /**
     * Non-null while the panel options dialog is up; it blocks a second dialog in onKeyDown and
     * makes onPause skip the in-place pause branch.
     */
    public PanelOptionDialog        m_pPanelDialog                = null;
    /**
     * Only stopped here, when RunCamera stops the camera.
     */
    protected MediaCodecCapture     m_pMediaCodecCapture          = null;

    //
    // Settings
    //

    private SharedPreferences        mPref;
    private Resources                mR;
    /**
     * commit writes synchronously; mPref is only set in onCreate on TPx platforms, so this must
     * not be called before that branch has run.
     */
    void writePreference(int key_id, boolean value) {
        mPref.edit().putBoolean(getString(key_id), value).commit();
    }

    //
    // TP7 Addresses
    //

    protected int m_iTP7_Rotation = 0;

    /**
     * Re-sizes and re-anchors an existing camera preview when the screen orientation changes;
     * portrait swaps the camera dimensions so the preview follows the screen, e.g. a 640x480
     * camera in portrait gives iDX=480, iDY=640 and a 72x96 preview for size 96.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // m_pCamLayoutParams is set together with the preview in RunCamera, so it exists whenever
        // this branch runs.
        if( m_pCamPreview != null ) {
            int      iDX       = m_pCamPreview.CameraDX();
            int      iDY       = m_pCamPreview.CameraDY();
            int      iOrientation = GConnectActivity.IsTPx()?Surface.ROTATION_0:Surface.ROTATION_0;

            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    iOrientation   = Surface.ROTATION_0;
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    iOrientation = Surface.ROTATION_90;
                    iDX = m_pCamPreview.CameraDY();
                    iDY = m_pCamPreview.CameraDX();
                    break;

                default:
                    break;
            }

            int   iPreviewDX = m_iCamPreviewSize;
            int   iPreviewDY = m_iCamPreviewSize;

            // Scales the shorter side by the aspect ratio with integer division, so fractions are
            // truncated.
            if( iDX > iDY ) {
                iPreviewDY = (m_iCamPreviewSize*iDY)/iDX;
            }
            else {
                iPreviewDX = (m_iCamPreviewSize*iDX)/iDY;
            }

            // removeRule exists from API 17; there the old corner rules are stripped and the same
            // params edited in place, while older systems get fresh params set on the view because
            // rules cannot be removed.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                m_pCamLayoutParams.removeRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                m_pCamLayoutParams.removeRule( RelativeLayout.ALIGN_PARENT_TOP );
                m_pCamLayoutParams.removeRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                m_pCamLayoutParams.removeRule( RelativeLayout.ALIGN_PARENT_LEFT );

                m_pCamLayoutParams.width  = iPreviewDX;
                m_pCamLayoutParams.height = iPreviewDY;

                InitPreviewLayoutParams(iOrientation, m_pCamLayoutParams);
            }
            else {
                m_pCamLayoutParams = new RelativeLayout.LayoutParams(iPreviewDX, iPreviewDY );
                InitPreviewLayoutParams(iOrientation, m_pCamLayoutParams);

                m_pCamPreview.setLayoutParams(m_pCamLayoutParams);
            }

            // Applies the new size and corner rules on the next layout pass.
            m_pCamPreview.requestLayout();
        }
    }

    /**
     * Request code LOGIN is the one used for the connect screen in onCreate. Success builds the
     * viewer; anything else returns to searching and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == LOGIN) {
            if(resultCode == RESULT_OK) {
                // No saved state exists after returning from the login screen, so the view is
                // built from scratch.
                LoadView(null);
			}
			else {
				System.out.println( "Give up.");
				// Puts the shared connect state back to searching before finishing, as the other
				// exit paths that return to connecting do.
				GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
				finish();
			}
		}
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must run before LoadView calls setContentView, since Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (GConnectActivity.IsTPx() == false)
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The proximity listener registered here is removed in onDestroy; readings go to
        // onSensorChanged.
        if (GConnectActivity.IsZykronix()) {
            SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
            if (sm != null) {
                Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (sensor != null)
                    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Published before anything else so other code can reach this instance through
        // g_pInstance.
        g_pInstance     = this;
        m_pPanelDialog  = null;
        // TP7 gets its own LED controller, switched off at start; other platforms use the base
        // controller.
        if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7) {
            m_sLEDController = new ITP7LEDController();
            m_sLEDController.off();
        } else {
            m_sLEDController = new ILEDController();
        }

        // Create a flag to wake the screen
        boolean               bWakeFromG    = false;
        // Empty "cid" or "pw" values count as missing; the wake-up path is taken only when both
        // are present and non-empty, e.g. cid "x" with pw "" leaves bWakeFromG false.
        Bundle MyExtras = getIntent().getExtras();
		if( MyExtras != null ) {
			String         szConnectName         = MyExtras.getString("cid");
			String         szConnectPass         = MyExtras.getString("pw");
			if( szConnectName != null && szConnectName.length() < 1 )
				szConnectName = null;
			if( szConnectPass != null && szConnectPass.length() < 1 )
				szConnectPass = null;

            bWakeFromG = true;
			if( szConnectName == null     )
                bWakeFromG = false;
			if( szConnectPass == null     )
                bWakeFromG = false;
		}

	    try {
            // Any failure loading the asset is swallowed, leaving FontServer with whatever
            // typeface it already had.
            final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/app_font.ttf");
            if (tf != null)
                FontServer.SetTypeFace(tf);
        }
        catch(Exception e) {}

        //
        // Init the controller, fonts etc...
        //
        RTSPServer.Init();

        //
        // Wake up the G-Controller
        //
        if( GConnectActivity.IsTPx() ) {
            // Held for the life of the process on TPx so the CPU keeps running.
            m_CPU_WaitLock    = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                                                    "g!Viewer");
            m_CPU_WaitLock.acquire();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            // On other platforms a held static wake lock means SetWakeLock is active, so this new
            // window also keeps the screen on.
            if( g_ScreenWaitLock!= null ) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        if( bWakeFromG == true )    {
            // Uses the same value as flags and mask, so only these three bits change: turn the
            // screen on, show over the lock screen and dismiss the keyguard.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                                 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

            GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_G;
            GConnectActivity.Init( this.getBaseContext());
        }

        // Initialises the resource manager only if no instance exists yet.
        if( ResourceManager.Instance() == null )
            ResourceManager.Init( this.getBaseContext() );

        // Without a live connection, saved state is reset and a login screen started: TPx
        // platforms start GConnectActivity for a LOGIN result, others start g_LoginClass or, when
        // it is null, MyControllersActivity.
        if( RTSPLIB.IsConnected() == false ) {
            System.out.println( "GViewerActivity:onCreate, not connected, reverting to launcher");
            Prefs.ResetState( this.getApplicationContext() );

            Class   g_LoginClass = GConnectActivity.g_LoginClass;
            if (GConnectActivity.IsTPx()) {
                Intent launchConnect = new Intent(this, GConnectActivity.class);
                startActivityForResult(launchConnect, LOGIN);
            } else {
                Intent launchConnect = new Intent(this, g_LoginClass != null ? g_LoginClass : MyControllersActivity.class);
                startActivity(launchConnect);
            }

            GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
            finish();
		}
		else {
			// Builds the view only once per instance.
			if( m_pMainView == null ) {
				LoadView(savedInstanceState);

	            if (GConnectActivity.IsTPx()) {
	                // mPref and mR are assigned only here, so writePreference, getPrefBoolean and
	                // the panel dialog depend on this branch having run.
	                mPref = PreferenceManager.getDefaultSharedPreferences(this);
	                mR = this.getResources();

	                boolean mOrientation = getPrefBoolean(
	                        R.string.pref_orientation_landscape_key,
	                        mR.getBoolean(R.bool.pref_orientation_landscape_default));

	                // On TPx platforms other than TP4, the landscape preference picks landscape
	                // with rotation 0, otherwise reverse portrait with rotation 90, kept in
	                // m_iTP7_Rotation.
	                if(GConnectActivity.s_iPlatformType != GConnectActivity.PLATFORM_TYPE_TP4){
		                int iOrientation;
		                if (mOrientation){
		                    iOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		                    m_iTP7_Rotation = Surface.ROTATION_0;
		                } else {
		                    iOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		                    m_iTP7_Rotation = Surface.ROTATION_90;
		                }

		                // Only changes the requested orientation when it differs from the current
		                // one.
		                if (this.getRequestedOrientation() != iOrientation)
		                    this.setRequestedOrientation(iOrientation);
		            }
	            }
	        }

	        // Runs on TP4 whether or not the view was just built.
	        if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4) {
	            TP4Init();
	        }
		}
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void TP4Init() {
        // This snippet hides the system bars.
        int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private boolean getPrefBoolean(int key_id, boolean default_value) {

        // mR resolves the key id to its string before the lookup, with default_value used when the
        // key is absent.
        return mPref.getBoolean(mR.getString(key_id), default_value);
    }

	private void LoadView(Bundle instanceState) {
        // The session must already exist; without one the activity returns to searching and
        // finishes.
        ClientSession         pSession          = HLCommunicationServer.instance().getClientSession();

        if( pSession == null ) {
            System.out.println( "ERROR: LoadView will null session" );

            GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
            finish();
		}
		else {
            //
            // Now watch the display
			//
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN );

			// The surface view fills the window; later overlays are added on top with
			// addContentView.
			m_pMainView  = new HLSurfaceView( getApplicationContext() );
			setContentView(m_pMainView);

            if( g_szHeader != null ) {
				TextView	pHeader = new TextView(this);
				pHeader.setText(g_szHeader);
				pHeader.setTextSize(HEADER_TEXT_SIZE);
				pHeader.setGravity(Gravity.LEFT);
				pHeader.setPadding(10,0,0,0);
				pHeader.setBackgroundColor(Color.BLACK);
				pHeader.setTextColor(0xFF0059B2);
				pHeader.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST));

				// Added as an overlay on the surface rather than replacing it, matching the parent
				// width and wrapping its height.
				addContentView(pHeader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Both are set before command processing starts below.
            pSession.m_TextInputHandler = this;
            pSession.setSurfaceView( m_pMainView );
			//
			// Start the communication engine
			//
			if( BackgroundConnectionService.g_bServiceStartup == false ) {
				System.out.printf( "LoadView->startCommandProcessing" );
				HLCommunicationServer.instance().startCommandProcessing();
			}
        }
	} //LoadView

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
        System.err.println( "**********************" );
        System.err.println( "RESUME" );
        System.err.println( "**********************" );
        // Set before super.onResume so SetWakeLock sees the activity as active from here on.
        m_bActivityActive = true;

        super.onResume();

		// TPx with a connection reports backlight state; other platforms with a connection resume
		// the view and notify the server; with no connection the activity returns to searching and
		// finishes.
		if( GConnectActivity.IsTPx() && RTSPLIB.IsConnected() ) {
            if( HLSurfaceRenderer.m_bEnableRendering ) {
                // Reports 1 for on, or 0 when ScreenManager says the screen is off.
                int iIsOn = 1;

                //
                // If the screen is off then report it as off
                //
                if( ScreenManager.IsScreenOff() )
                    iIsOn = 0;

			    HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_BACKLIGHT_NOTIFY);
                msg.putInt( iIsOn );
			    HLCommunicationServer.instance().sendMessage(msg);
			}

            if( m_pMainView != null )
                m_pMainView.onResume();
        }
        else if( RTSPLIB.IsConnected() ) {
            // Stops StopConnectionService now that the viewer is in the foreground again.
            this.stopService(new Intent(this, StopConnectionService.class));

			if( m_pMainView != null ) {
				m_pMainView.onResume();

                if( !GConnectActivity.IsTPx() ) {
					HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_RESUME_NOTIFY);
					HLCommunicationServer.instance().sendMessage(msg);
            	}
            }
        }
        else {
            GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
            finish();
        }
	}

	@Override
	protected void onPause() {
        System.err.println( "**********************" );
        System.err.println( "PAUSE" );
        System.err.println( "**********************" );
        // Cleared first so SetWakeLock treats the activity as inactive while pausing.
        m_bActivityActive = false;

        super.onPause();

        if( m_ScreenWaitLock != null ) {
            m_ScreenWaitLock.release();
            m_ScreenWaitLock = null;
        }

        // In-place pause on a connected TPx platform with no panel dialog up: rendering stops and
        // the screen is reported and set off, while camera, audio and the connection are left
        // running.
        if( RTSPLIB.IsConnected() == true && m_pPanelDialog == null && GConnectActivity.IsTPx() ) {
            final ClientSession pSession = HLCommunicationServer.instance().getClientSession();
            final HLSurfaceRenderer pRenderer = pSession.getRenderer();

            //
            // In place pause: stop the renderer
            //
            pRenderer.EnableRendering( false );

            HLMessage msg = new HLMessage((short)0, HLMsgDefs.HLM_TSCLIENT_BACKLIGHT_NOTIFY);
            msg.putInt( 0 );
            HLCommunicationServer.instance().sendMessage(msg);

            ScreenManager.UserActivity();
            ScreenManager.SetScreenState( 0 );

            // Repeats the screen-off request one second later on a plain thread, not the UI
            // thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    ScreenManager.SetScreenState(0);
                }
            });

            t.start();
        }
        else {
            // Both calls only post their work, so ReleaseAll below runs before the posted stops.
            RunAudioRecorder( false );
            RunCamera( false, null );

			if( m_pCamPreview != null ) {
                m_pCamPreview.ReleaseAll();
            }

            // A start from the background service leaves the view and connection unpaused.
            if( BackgroundConnectionService.g_bServiceStartup == true ) {
                System.out.println( "This is a service startup.  Ignoring Pause Here");
                //
                // This is a startup from background service,
                // so no pause should happen
                //
            }
            else if( m_pMainView != null ) {
                m_pMainView.onPause();

                if( !GConnectActivity.IsTPx() ) {
					HLCommunicationServer.instance().onPause(this);
				}
            }
		}
	} //onPause


	@Override
	protected void onStop() {
        System.err.println( "**********************" );
        System.err.println( "STOP" );
        System.err.println( "**********************" );
		// Runs on every platform, so camera and audio are stopped here even after the in-place
		// pause, which left them running.
		RunAudioRecorder( false );
        RunCamera( false, null );
        if( m_ScreenWaitLock != null ) {
            m_ScreenWaitLock.release();
            m_ScreenWaitLock = null;
        }
                        
        if( m_pCamPreview != null ) {
            m_pCamPreview.ReleaseAll();
        }

        super.onStop();
	} //onStop

	@Override
	protected void onDestroy() {
        // Returns at once on TPx; elsewhere it posts the release of the static wake lock and the
        // clearing of the window flags it added.
        SetWakeLock(false);
        // The proximity listener that onCreate registers on TP4 and TP12.
        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        if (sm != null)
            sm.unregisterListener(this);
        System.err.println( "**********************" );
        System.err.println( "DESTROY" );
        System.err.println( "**********************" );

        super.onDestroy();
        // Called after super.onDestroy so the server is told last.
        HLCommunicationServer.instance().onDestroy(this);
	} //End onDestroy

    @Override
    public void onBackPressed() {
        // Back first closes an open text entry; only then does the server get a chance to consume
        // it, and if it does not, or no server exists, the main window is stopped.
        if( m_pTextEntry != null ) {
            m_pTextEntry.Dismiss();
        }
        else if( HLCommunicationServer.instance() == null ||
                 !HLCommunicationServer.instance().HandleBackButton() ) {
            RTSPLIB.MainWndStop();
        }
    }//onBackPressed

    /**
     * Clears saved state and the stored controller location, closes the connection and finishes
     * back to searching.
     */
    public void GoLoginPage() {
        Prefs.ResetState( this.getApplicationContext() );
        HLCommunicationServer.instance().resetControllerLocation(this);
        RTSPLIB.CloseConnection();

        GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
        finish();

        // Must follow finish so the slide-right exit replaces the default transition, mirroring
        // the slide-left entry in onCreate.
        if (GConnectActivity.IsTPx() == false)
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	}

    /**
     * Cancelling an entry that is still showing posts its own runnable before this one, and both
     * run on the main looper with zero delay, so they run in that order. The cancel moves the old
     * view to m_pOutgoingTextEntry and clears m_pTextEntry, so the runnable below then builds a fresh
     * TextEntryView for this message.
     */
    @Override
    public void BeginUserTextEntry( final HLMessage msg ) {
        if( m_pTextEntry != null ) {
            if( m_pTextEntry.getVisibility() != View.INVISIBLE ) {
                CancelUserTextEntry();
            }
        }

        Handler     h = new Handler(getMainLooper());

        h.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              // A null field means no entry exists or the last one was cancelled,
                              // so a fresh view is built for this message.
                              if (m_pTextEntry == null) {
                                  m_pTextEntry = new TextEntryView(getApplicationContext(), msg);
                              }
                              final ClientSession pS = HLCommunicationServer.instance().getClientSession();

                              m_pTextEntry.m_pEdit.setEnabled(true);
                              m_pTextEntry.Load(msg, pS);

                              WindowManager winMan = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                              DisplayMetrics displayMetrics = new DisplayMetrics();
                              winMan.getDefaultDisplay().getMetrics(displayMetrics);

                              // A GONE entry is taken to be already attached and is only made
                              // visible again; in any other state it is added to the window as a
                              // full-screen overlay.
                              if (m_pTextEntry.getVisibility() == View.GONE)
                                  m_pTextEntry.setVisibility(View.VISIBLE);
                              else {
                                  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                          ViewGroup.LayoutParams.FILL_PARENT,
                                          ViewGroup.LayoutParams.FILL_PARENT);
                                  addContentView(m_pTextEntry, params);
                              }

                              // Slides up from one screen height below to its place over 500 ms,
                              // e.g. from 1280 pixels down on a 1280-pixel-tall display.
                              TranslateAnimation translate = new TranslateAnimation(0, 0, displayMetrics.heightPixels, 0);
                              translate.setDuration(500);
                              m_pTextEntry.setAnimation(translate);
                              translate.start();

                              // Focus comes before showSoftInput so the keyboard attaches to this
                              // edit field.
                              m_pTextEntry.m_pEdit.requestFocus();

                              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                              imm.showSoftInput(m_pTextEntry.m_pEdit, InputMethodManager.SHOW_IMPLICIT);
                              m_pTextEntry.setVisibility(View.VISIBLE);
                          }
                      }, 0);
    }

    @Override
    public void CancelUserTextEntry() {
        // Does nothing without an entry; the real work is posted to the main looper.
        if( m_pTextEntry != null ) {
            final GViewerActivity activity = this;
            Handler         h         = new Handler( this.getMainLooper() );
            h.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  // Checked again because another posted task may have cleared the
                                  // entry before this runs.
                                  if (m_pTextEntry != null) {
                                      System.out.println("CancelUserTextEntry");
                                      WindowManager winMan = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                                      DisplayMetrics displayMetrics = new DisplayMetrics();
                                      winMan.getDefaultDisplay().getMetrics(displayMetrics);

                                      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                      // Closes the keyboard using the entry's window token before
                                      // the slide-out starts.
                                      imm.hideSoftInputFromWindow(m_pTextEntry.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                      m_pTextEntry.m_pEdit.setEnabled(false);
                                      m_pTextEntry.clearAnimation();

                                      // Slides down from its place to one screen height below over
                                      // 500 ms; the listener is this activity, so onAnimationEnd
                                      // finishes the removal.
                                      TranslateAnimation translate = new TranslateAnimation(0, 0, 0, displayMetrics.heightPixels);
                                      translate.setDuration(500);
                                      m_pTextEntry.setAnimation(translate);
                                      translate.setAnimationListener(activity);
                                      translate.start();
                                      System.out.println("CancelUserTextEntry->AnimationStarted");

                                      // Moved aside now, not when the animation ends, so a
                                      // following BeginUserTextEntry finds a null field and builds
                                      // a new view.
                                      m_pOutgoingTextEntry = m_pTextEntry;
                                      m_pTextEntry = null;
                                  }
                              }
                          }, 0);
        }
    }

    /**
     * Only the slide-out animation in CancelUserTextEntry has this listener, so this runs after a
     * cancel. It hides the old view and then removes it from the window, after the current draw,
     * since the next entry builds a new one.
     */
    @Override
    public void onAnimationEnd(Animation arg0) {
		if( m_pOutgoingTextEntry != null ) {
			System.out.println( "CancelUserTextEntry->AnimationEnded");
			// Captured because the field is cleared before the posted removal runs.
			final TextEntryView pOld = m_pOutgoingTextEntry;
			m_pOutgoingTextEntry.clearAnimation();
			m_pOutgoingTextEntry.setVisibility(View.GONE);
			m_pOutgoingTextEntry.m_pEdit.setEnabled(false);
			m_pOutgoingTextEntry = null;
			new Handler( getMainLooper() ).post(new Runnable() {
				@Override
				public void run() {
					((ViewGroup) pOld.getParent()).removeView(pOld);
				}
			});
		}

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// On TP7 the soft-right key sends the same proximity message as the sensor: value 1,
		// rendering enabled and the screen forced on.
		if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7) {
		    if( keyCode == KeyEvent.KEYCODE_SOFT_RIGHT ) {
		        HLMessage msg = new HLMessage((short) 0, HLMsgDefs.HLM_TSCLIENT_PROX_SENSOR);
		        msg.putInt(1);
		        HLCommunicationServer.instance().sendMessage(msg);
		        HLSurfaceRenderer.m_bEnableRendering = true;
		        ScreenManager.EnsureScreenOn();
		    }
		    else if ( keyCode == KeyEvent.KEYCODE_POWER ) {
		        // The key is passed to super as -1, so the base class never handles it as the
		        // power key.
		        keyCode = -1;
		
		        // Holding power until the key has repeated 40 times shows the panel dialog. A
		        // non-null m_pPanelDialog stops it from being shown again while held. The Cancel
		        // item clears it, as does cancelling the dialog with back or an outside touch.
		        if(( event.getRepeatCount() >= 40 ) && ( m_pPanelDialog == null)) {
		            Log.d("KeyCode Logger", "Put Up Reset/Shutdown options");
		            m_pPanelDialog = new PanelOptionDialog(this);
				    m_pPanelDialog.show();
		        }
		    }
		}

        return (super.onKeyDown( keyCode, event ));
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
		// Consumes every power key release on TP7, so it never reaches the base class.
		if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7 && keyCode == KeyEvent.KEYCODE_POWER) {
			return (true);

		}

        return (super.onKeyUp( keyCode, event ));
    }


    /**
     * Takes effect only when a preview is next created or re-laid out; an existing preview is not
     * resized here.
     */
    public void SetCameraPreviewOpts( int iSize, int iOffset, int iPositions) {
        m_iCamPreviewSize = iSize;
        m_iCamPreviewOffset = iOffset;
        m_iCamPositions = iPositions;
    }
        
    /**
     * Starting is refused on platform types 1 and 3 unless the TP7 camera setting is on; stopping
     * is always allowed. pProfile must be non-null when bRun is true.
     * @return false when a start is refused
     */
    public boolean RunCamera(final boolean bRun, final RTSPProfile       pProfile) {
		if( (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7 || GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
				&& GConnectActivity.s_bEnableCameraTP7 == false
				&& bRun == true
		   ) {
			System.err.println("ERROR: Cannot start camera, prohibited by user setting");
			return false;
		}

		final GViewerActivity   activity = this;
		Handler                 h        = new Handler( this.getMainLooper() );
		h.postDelayed(new Runnable() {
							@Override
							public void run() {
								if( bRun == true ) {
									// Keeps the screen on for the whole capture, adding the flag
									// only once.
									if( m_bScreen_WaitLock == false ) {
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
										m_bScreen_WaitLock = true;
									}

		                            int iDX = pProfile.m_iResDX;
		                            int iDY = pProfile.m_iResDY;

									System.out.println("Starting Camera at " + iDX + " x " + iDY);
									ClientSession pSession = HLCommunicationServer.instance().getClientSession();
									HLSurfaceRenderer pRenderer = pSession.getRenderer();

									// A new preview is created, sized, anchored and shown; the
									// Start call is made only when an existing preview is reused.
									if (m_pCamPreview == null) {
			                            m_pCamPreview = new CameraPreview(getApplicationContext(), iDX, iDY, activity);
		                                m_pCamPreview.EncodeType( pProfile.PayloadType() );
		                                int iDXWnd = iDX;
		                                int iDYWnd = iDY;

		                                WindowManager winManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		                                Display display = winManager.getDefaultDisplay();

		                                // Non-tablets swap width and height at rotations 0 and
		                                // 180, tablets at 90 and 270, e.g. 640x480 on a non-tablet
		                                // at rotation 0 gives a 480x640 window and a 72x96 preview
		                                // for size 96.
		                                if( !m_pCamPreview.m_bIsTablet ) {
		                                    switch(display.getRotation()) {
		                                        case Surface.ROTATION_0:
		                                        case Surface.ROTATION_180:
		                                            iDXWnd = iDY;
		                                            iDYWnd = iDX;
		                                            break;
		                                    }
		                                }
		                                else {
		                                    switch(display.getRotation()) {
		                                        case Surface.ROTATION_90:
		                                        case Surface.ROTATION_270:
		                                            iDXWnd = iDY;
		                                            iDYWnd = iDX;
		                                            break;
		                                    }
		                                }

		                                int   iPreviewDX = m_iCamPreviewSize;
		                                int   iPreviewDY = m_iCamPreviewSize;

		                                if( iDXWnd > iDYWnd ) {
		                                    iPreviewDY = (m_iCamPreviewSize*iDYWnd)/iDXWnd;

		                                }
		                                else {
		                                    iPreviewDX = (m_iCamPreviewSize*iDXWnd)/iDYWnd;
		                                }

		                                m_pCamLayoutParams = new RelativeLayout.LayoutParams(iPreviewDX, iPreviewDY );
		                                // The corner comes from the renderer's orientation, so it
		                                // follows the remote view rather than the device rotation.
		                                InitPreviewLayoutParams( pRenderer.GetOrientation(), m_pCamLayoutParams );

		                                // The wrapping layout fills the window, so the preview's
		                                // corner rules are measured against the whole screen.
		                                m_pCamLayout = new RelativeLayout(getApplicationContext());
		                                m_pCamLayout.addView(m_pCamPreview, m_pCamLayoutParams);

		                                RelativeLayout.LayoutParams 	rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		                                addContentView(m_pCamLayout, rlp);
		                                m_pCamPreview.setVisibility(View.VISIBLE);
		                            } else {
		                                // Reusing a preview applies the new profile's encoding and
		                                // resolution before starting it again.
		                                m_pCamPreview.EncodeType(pProfile.PayloadType());
		                                m_pCamPreview.SetSize(pProfile.m_iResDX, pProfile.m_iResDY );
				                        m_pCamPreview.setVisibility(View.VISIBLE);

										m_pCamPreview.Start( getApplicationContext() );
									}
								} else {
									if( m_pMediaCodecCapture != null )
										m_pMediaCodecCapture.Stop();
																
									if( m_bScreen_WaitLock == true ) {
										getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
										m_bScreen_WaitLock = false;
									}                   

									// The LED controller is told the camera is off on every stop,
									// even if no preview exists.
									m_sLEDController.CameraStateChanged( false );

									System.out.println( "Stopping Camera");
									if( m_pCamPreview != null ) {
										m_pCamPreview.Stop();
									}
									System.out.println( "Camera Stopped");
									
								}
							}
						}, 0);
		// Returns true once the work is posted, even if the posted start later fails.
		return true;
    } //RunCamera
        
    void InitPreviewLayoutParams( int iOrientation, RelativeLayout.LayoutParams    params ) {
        int iPosition;

        // ROTATION_0 reads the low half of m_iCamPositions; any other value reads the high half.
        if( iOrientation == Surface.ROTATION_0 ) {
            iPosition = m_iCamPositions & 0x0000FFFF;
        }
        else {
            iPosition = (m_iCamPositions>>16)&0x0000FFFF;
        }

        // Codes 0 to 3 pick a corner; any other code adds no rule, leaving the preview at the
        // layout's top-left with no margin.
        switch(iPosition) {
            case 0:     //    'LL'
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.leftMargin            = m_iCamPreviewOffset;
                params.bottomMargin          = m_iCamPreviewOffset;
                break;

            case 1:     //    'UL'
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.leftMargin            = m_iCamPreviewOffset;
                // Upper corners add the header height, e.g. offset 10 with g_iHeaderSize 20 gives
                // a top margin of 30.
                params.topMargin             = m_iCamPreviewOffset+g_iHeaderSize;
                break;

            case 2:     //    'UR'
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.rightMargin           = m_iCamPreviewOffset;
                params.topMargin             = m_iCamPreviewOffset+g_iHeaderSize;
                break;

            case 3:     //    'LR'
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.rightMargin           = m_iCamPreviewOffset;
                params.bottomMargin          = m_iCamPreviewOffset;
                break;
        }
    } //InitPreviewLayoutParams

    public void RunAudioRecorder(final boolean bRun) {
        final GViewerActivity   activity = this;
        Handler                 h        = new Handler( this.getMainLooper() );
        h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A start while a recorder exists is ignored; if Create returns null the field
				// stays null, so a later start tries again.
				if( bRun == true ) {
					System.out.println( "Starting Audio Recorder");
					if( m_pAECRecorder != null ) {
                        System.out.println( "AEC Audio Recorder already running");
					}
					else {
						m_pAECRecorder = AECRecorder.Create(activity, getApplicationContext());
                        if( m_pAECRecorder != null ) {
                            m_pAECRecorder.Run();

                            System.out.println( "AEC Audio Recorder Created OK");
                        }
                    }
                }
				else {
					System.out.println( "Stopping Recorder");
					// Stop then clears the field, so the next start creates a new recorder.
					if( m_pAECRecorder != null ) {
						m_pAECRecorder.Stop();
						m_pAECRecorder = null;
					}
				}
			}
		}, 0);
    } //RunRecorder

    public void Terminate() {
        System.err.println( "**************************" );
        System.err.println( "Terminate: Stopping Viewer" );
        System.err.println( "**************************" );
        HLCommunicationServer   pServer = HLCommunicationServer.instance();

        // Stops command processing before the connection itself.
        if( pServer != null ) {
            pServer.stopCommandProcessing();
            pServer.stopConnection();
        }

        GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;

		// When MyControllersActivity is running, this activity just finishes and that screen is
		// set to manual startup mode; otherwise the home screen is launched and System.exit ends
		// the whole process, so nothing after it runs.
		if (MyControllersActivity.g_eState == MyControllersActivity.MY_CONTROLLERS_ACTIVITY_STATE.MY_CONTROLLERS_ACTIVITY_STATE_RUNNING) {
			MainEntryView.g_eStartupMode = MainEntryView.MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_MANUAL;
			
	        System.err.println( "Exiting with finish()");
	        finish();
		} else {
	        System.err.println( "Exiting with HOME activity");

	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
	        System.exit(0);
		}
    }


    /**
     * Last proximity reading; it starts at 100 so the first near reading counts as a change from
     * far to near.
     */
    protected float m_fProxSensor = 100.0f;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near means below 50, or below 17 on TP4.
        int iSensorThreshold = 50;
        if(GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4) {
            iSensorThreshold = 17;
        }

        // Only the proximity sensor that onCreate registers is handled. This sends the same message as
        // the soft-right key on platform type 1.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float fValues[] = event.values;
            // Fires only on the far-to-near crossing, e.g. 100 then 5 sends the message, while 5
            // then 3 does not.
            if (fValues[0] < iSensorThreshold && m_fProxSensor >= iSensorThreshold) {
                HLMessage msg = new HLMessage((short) 0, HLMsgDefs.HLM_TSCLIENT_PROX_SENSOR);
                msg.putInt(1);
                HLCommunicationServer.instance().sendMessage(msg);
                HLSurfaceRenderer.m_bEnableRendering = true;
                ScreenManager.EnsureScreenOn();
            }

            m_fProxSensor = fValues[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static ILEDController getLEDController() {
        return m_sLEDController;
    }

    /**
     * True between onResume and onPause; SetWakeLock uses it to decide whether to bring the viewer
     * forward.
     */
    public boolean m_bActivityActive = false;

	/**
	 * Does nothing on TPx. A lock request while the activity is not active vibrates once for 500
	 * ms and starts the viewer in a new task from the application context; the lock and window
	 * flags are then changed in a posted runnable.
	 */
	public void SetWakeLock(final boolean bLock) {
        if( GConnectActivity.IsTPx()== true ) {
            return;
        }
        if(bLock) {
			if (m_bActivityActive == false) {
				Intent ViewerIntent = new Intent(getBaseContext(), GViewerActivity.class);
				ViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					// The third element stays 0, and a repeat index of -1 plays the pattern once.
					long pattern[] = new long[3];
					pattern[0] = 0;
					pattern[1] = 500;

					v.vibrate(pattern, -1);
				}
				this.getApplication().startActivity(ViewerIntent);
			}
		}

		Handler handler = new Handler(this.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int iFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				iFlags|=WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
				iFlags|=WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				iFlags|=WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				iFlags|=WindowManager.LayoutParams.FLAG_FULLSCREEN;
				iFlags|=WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
				iFlags|=WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				iFlags|=WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

				Window pWindow = getWindow();

				if(bLock) {
					// A lock that is already held makes a repeated lock request a no-op; a release
					// without a held lock likewise changes nothing.
					if(g_ScreenWaitLock == null) {
						// A partial wake lock keeps only the CPU running; the window flags added
						// with it turn on and keep on the screen.
						g_ScreenWaitLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Intercom");
						g_ScreenWaitLock.acquire();
						if( pWindow != null )
							pWindow.addFlags(iFlags);
					}					
				} else {

					if(g_ScreenWaitLock!=null) {
						g_ScreenWaitLock.release();
						g_ScreenWaitLock = null;

						if( pWindow != null ) {
							// FULLSCREEN is removed from the mask so the full-screen mode set in
							// LoadView survives the release.
							iFlags&=~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							pWindow.clearFlags(iFlags);
						}
					}
				}
			}
		}, 1);
	}

    /**
     * Builder for the power-key options dialog: item 0 resets the first-launch and launched
     * preferences to their defaults and finishes with the exit-to-panel state, item 1 asks
     * PowerManager to reboot, item 2 clears m_pPanelDialog.
     */
    private class PanelOptionDialog extends AlertDialog.Builder {
        public PanelOptionDialog(final GViewerActivity ctx) {
            super(ctx);
            final GViewerActivity activity = ctx;
            setTitle("TP7 Options");
            setItems(new CharSequence[] { "Configure Panel", "Reboot", "Cancel"},
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        PowerManager pm = (PowerManager)activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        switch (whichButton)
                        {
                            case 0:
                                Log.d("KeyCode Logger", "Configure Panel pressed");
                                // Reads activity.mR, which is only set in the TPx branch of
                                // onCreate.
                                activity.writePreference(R.string.pref_first_time_launch_key,
                                        activity.mR.getBoolean(R.bool.pref_first_time_launch_default));
                                activity.writePreference(R.string.pref_gviewer_launched_key,
                                        activity.mR.getBoolean(R.bool.pref_gviewer_launched_default));
                                GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_EXIT_TO_PANEL;
                                ctx.finish();
                                break;
                            case 1:
                                Log.d("KeyCode Logger", "Reboot pressed");
                                pm.reboot("The System is now Rebooting...");
                                break;
                            case 2:
                                Log.d("KeyCode Logger", "Cancel pressed");
                                activity.m_pPanelDialog = null;
                                break;
                            default:
                                Log.d("KeyCode Logger", "Unknown Item Pressed:" + whichButton);
                        }
                    }
                });
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.m_pPanelDialog = null;
                }
            });
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // On power key release while the dialog is up, a thread checks 50 times at 50
                    // ms intervals, about 2.5 seconds, and reports user activity whenever the
                    // screen is off.
                    if((keyCode == KeyEvent.KEYCODE_POWER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PowerManager pm = (PowerManager)activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                for(int i=0; i < 50; i++) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {

                                    }

                                    if (pm.isScreenOn() == false) {
                                        pm.userActivity(SystemClock.uptimeMillis(), false);
                                    }
                                }
                            }
                        }).start();
                    }
                    // Returns false so the dialog still handles every key in its usual way.
                    return false;
                }
            });
        }
    }
}
