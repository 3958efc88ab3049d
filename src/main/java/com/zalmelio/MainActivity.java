/*
 * Runs a setup screen on one supported board model, where the user picks landscape or
 * reverse-portrait orientation and camera on or off with two sliders and matching buttons, and
 * launches GConnectActivity. Every choice is stored at once in the default SharedPreferences
 * through the getPref and writePreference helpers, while the sliders and text colours only mirror
 * those values. On any other model, onCreate launches GConnectActivity straight away. On the
 * board, a main-thread Handler polls and launches GConnectActivity by itself once Ethernet is up
 * with a non-loopback address, the setup is neither first-launch nor Wi-Fi-only, and no slider
 * touch has come within five seconds. Camera changes show a progress dialog that a background task
 * dismisses after a timeout.
 */
package com.zalmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalmelio.ui.CustomSliderView;
import com.solbetor.GConnectActivity;
import com.solbetor.ThinClientActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Setup screen with orientation and camera sliders. On other devices than the
 * supported board, or when an Ethernet connection is available, it starts
 * GConnectActivity.
 */

public class MainActivity extends ThinClientActivity implements View.OnTouchListener{

    static {
        // The handler passed here logs the throwable with its stack trace under a fixed tag and
        // then ends the whole process with exit status 10.
        ThinClientActivity.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("TP7ErrorHandler", "Uncaught Exception", ex);
                System.exit(10);
            }
        });
    }

    private static final String TAG = MainActivity.class.getName();
    public static final int TIMEOUT_COUNT = 30;
    /**
     * Set in onCreate only on the supported model, once the orientation already matches the
     * preference, and cleared in onDestroy. While it is null, instance() throws, so the click
     * handlers, slider refreshes and waitforConfiguring paths that go through instance() need a
     * live setup screen.
     */
    private static MainActivity instance;
    private static ArrayList<Activity> activities = new ArrayList<Activity>();

    static final boolean IsInstantiated()
    {
        return instance != null;
    }

    /**
     * Unlike IsInstantiated, this never returns null: callers get the live screen or a
     * RuntimeException.
     */
    public static final MainActivity instance()
    {
       if (instance == null)
       {
        throw new RuntimeException("GLauncher not instantiated yet");
       }
       return instance;
    }

    TextView UnderLineWirelessSSID;
    Button startGapp;
    Button factoryreset;
    Button disableGapp;
    Button txtCameraOn;
    Button txtCameraOff;
    Button txtLandscape;
    Button txtPortrait;
    Resources mR;
    SharedPreferences mPref;
    WifiManager mWifiManager;
    List<ScanResult> mWifiList;
    List<WifiConfiguration> mWifiConfiguration;
    WifiInfo mWifiInfo;
    ProgressDialog progressDialog = null;
    public ConnectivityManager mConnectivityManager;
    CustomSliderView sliderOrientation = null;
    CustomSliderView sliderCamera  = null;
    /**
     * Pixel thresholds for slider gestures: a horizontal swipe must exceed 160 in portrait or 400
     * in landscape, and a vertical drift above 100 cancels the gesture.
     */
    private static final int SWIPE_MIN_PORTRAIT_DISTANCE = 160;
    private static final int SWIPE_MIN_LANDSCAPE_DISTANCE = 400;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    /**
     * Static and shared by both sliders: ACTION_DOWN stores the start point and ACTION_UP the end
     * point, so a gesture is judged only from its first and last coordinates.
     */
    private static int silderPositon1X;
    private static int silderPositon2X ;
    private static int silderPositon1Y;
    private static int silderPositon2Y ;
    /**
     * Time in milliseconds of the last slider touch, or of creation, which the poll compares with
     * AUTOSTART_DELAY before launching on its own.
     */
    private long m_lUserActivity = 0;
    private static long AUTOSTART_DELAY = 5*1000;
    public static final int WAIT_FOR_SCAN_RESULT = 5000;
    public static final int WAIT_FOR_CAMERA_RESULT = 1000;
    /**
     * Milliseconds the camera task waits before returning and letting onPostExecute close the
     * progress dialog.
     */
    public static final int SET_CAMERA_TIMEOUT = 5000;
    public final String reSetting = "Resetting...";
    public final String cameraSetting = "Configuring Camera...";
    public boolean mScanResultIsAvailable = false;
    /**
     * Polled by CamereConfigThread, which clears it when it starts and sets it true itself once
     * SET_CAMERA_TIMEOUT has passed.
     */
    public boolean mCameraResultIsAvailable = false;
    public NetworkInfo networkinfo=null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts creation as user activity, so the automatic launch waits at least AUTOSTART_DELAY
        // after the screen appears.
        ResetUserActivity();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Any model other than the one supported board skips all setup and goes straight to
        // GConnectActivity, leaving instance null and starting no poll.
        if(!(Build.MODEL.equals("SABRESD-MX6DQ")))
        {
            Intent intent = new Intent(MainActivity.this, GConnectActivity.class);
            intent.putExtra("key", "Start g! application");
            startActivity(intent);
        }
        else
        {
            setContentView(R.layout.main);
            mPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            mR = getResources();
            // The stored orientation choice decides the requested orientation before the layout is
            // wired; the same key is later rewritten by the slider, the buttons and factory reset.
            boolean mOrientationLandscape = getPrefBoolean(R.string.pref_orientation_landscape_key,
                    mR.getBoolean(R.bool.pref_orientation_landscape_default));
            if(mOrientationLandscape)
            {
                if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            else
            {
                if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    // When reverse portrait still has to be requested, onCreate returns before any
                    // views, managers or the poll are set up; the rest only runs on a pass where
                    // the orientation already matches. The landscape branch has no such return.
                    return;
                }
            }
            // Set only after the orientation is settled, because the view wiring below and later
            // handlers reach the views through instance().
            instance = this;
            LoadViewByfindingAllViewsById(mOrientationLandscape);
            mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Seeds networkinfo; getEthernetConnectedWithIP reads it again on every call.
            networkinfo = mConnectivityManager.getActiveNetworkInfo();


            // The first poll runs 1 s after creation. The runnable then reposts itself every 1.5 s
            // whatever the outcome, until onDestroy removes it.
            mTrackEthConnectionHandler.postDelayed(runnable, 1000);

            boolean mWifiOnly = getPrefBoolean(R.string.pref_wifi_only_key,
                    mR.getBoolean(R.bool.pref_wifi_only_default));

            boolean mFirstTimeLauncher = getPrefBoolean(R.string.pref_first_time_launch_key,
                    mR.getBoolean(R.bool.pref_first_time_launch_default));

            // Four cases: on first launch, message 1 (Wi-Fi-only) or 10 goes to the message
            // handler after 250 ms; after that, Wi-Fi-only hides mainLayout and sends message 1,
            // otherwise the launched flag is reset and the start button is shown if Ethernet is
            // connected.
            if(mFirstTimeLauncher)
            {
                if(mWifiOnly)
                {
                    mMainActivityMessageHandler.sendEmptyMessageDelayed(1,250);
                }
                else
                {
                    mMainActivityMessageHandler.sendEmptyMessageDelayed(10,250);
                }
            }
            else
            {
                if(mWifiOnly)
                {
                    instance().findViewById(R.id.mainLayout).setVisibility(View.GONE);
                    mMainActivityMessageHandler.sendEmptyMessageDelayed(1,250);
                }
                else
                {
                    // Resetting the launched flag to its resource default matters because the poll
                    // only launches on its own while this flag reads false.
                    writePreference(R.string.pref_gviewer_launched_key, mR.getBoolean(R.bool.pref_gviewer_launched_default));
                    // Only the visible button is switched on here; the launch itself waits for a
                    // click or for the poll.
                    if (getEthernetConnectedWithIP()) {
                        enableStartGapp(true);
                    }
                }
            }
        }
    }



    /**
     * Walks every network interface in enumeration order and returns the first non-loopback
     * address of any of them, whatever its interface type or address family. It returns null when
     * none is found or the lookup throws SocketException.
     */
    public String getEthernetIpAddress() {
        try {
            for (Enumeration<?> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration<?> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex) {
            Log.e("We got Exception here", ex.toString());
        }
        return null;
    }

    /**
     * Changes only the label colours and the thumb; the camera preference is written by
     * waitforConfiguring, not here.
     */
    public void setToCameraDisabledOnSlider()
    {

            txtCameraOn.setTextColor(mR.getColor(R.color.color_cameraon_unselected));
            txtCameraOff.setTextColor(mR.getColor(R.color.color_cameraoff_selected));
            sliderCamera.setSliderThumbPositionToRight();
    }

    public void setToCameraEnabledOnSlider()
    {
        txtCameraOn.setTextColor(mR.getColor(R.color.color_cameraon_selected));
        txtCameraOff.setTextColor(mR.getColor(R.color.color_cameraoff_unselected));
        sliderCamera.setSliderThumbPositionToLeft();

    }

    /**
     * Visual only, like the camera variants: the orientation preference is written by the callers.
     */
    public void setToPortraitOnSlider()
    {
        txtLandscape.setTextColor(mR.getColor(R.color.color_landscape_unselected));
        txtPortrait.setTextColor(mR.getColor(R.color.color_portrait_selected));
        sliderOrientation.setSliderThumbPositionToRight();

    }

    public void setToLandscapeOnSlider()
    {
        txtLandscape.setTextColor(mR.getColor(R.color.color_landscape_selected));
        txtPortrait.setTextColor(mR.getColor(R.color.color_portrait_unselected));
        sliderOrientation.setSliderThumbPositionToLeft();
    }

    /**
     * Rebuilds the orientation slider from the stored preference, falling back to the resource
     * default when the key is absent.
     */
    protected void refreshOrientationOnSlider()
    {
        boolean mOrientationLandscape = instance().getPrefBoolean(R.string.pref_orientation_landscape_key,
                MainActivity.instance().mR.getBoolean(R.bool.pref_orientation_landscape_default));

        if(mOrientationLandscape)
        {
              setToLandscapeOnSlider();
        }
        else
        {
                setToPortraitOnSlider();
        }

    }

    /**
     * Reads the stored camera choice and shows it; LoadViewByfindingAllViewsById calls this once
     * after wiring so the camera slider starts in step with the preference.
     */
    protected void refreshCameraOnSlider()
    {
        boolean mCameraPref = instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                instance().mR.getBoolean(R.bool.pref_camera_enabled_default));

        if(mCameraPref)
        {
            setToCameraEnabledOnSlider();
        }
        else
        {
            setToCameraDisabledOnSlider();
        }

    }


    /**
     * Exactly one of the two buttons is visible after each call: false shows the disabled button
     * in its colour and hides the start button, true does the reverse.
     */
    public void enableStartGapp(boolean mEnableStartGapp)
    {
        if(!mEnableStartGapp)
        {
            instance().disableGapp.setVisibility(View.VISIBLE);
            instance().startGapp.setVisibility(View.GONE);
            instance().disableGapp.setTextColor(mR.getColor(R.color.color_gapp_button_disabled));

        }
        else
        {
            instance().disableGapp.setVisibility(View.GONE);
            instance().startGapp.setVisibility(View.VISIBLE);
            instance().startGapp.setTextColor(mR.getColor(R.color.color_gapp_button_enabled));
        }
    }

    /**
     * Overwrites all seven stored Wi-Fi fields with their string resource defaults, each with its
     * own synchronous commit.
     */
    public void resetPersistedWifiParams()
    {
        writePreference(R.string.pref_wifi_password_key, mR.getString(R.string.pref_wifi_password_default));
        writePreference(R.string.pref_wifi_ssid_key, mR.getString(R.string.pref_wifi_ssid_default));
        writePreference(R.string.pref_wifi_type_key, mR.getString(R.string.pref_wifi_type_default));
        writePreference(R.string.pref_wifi_ip_key, mR.getString(R.string.pref_wifi_ip_default));
        writePreference(R.string.pref_wifi_subnet_key, mR.getString(R.string.pref_wifi_subnet_default));
        writePreference(R.string.pref_wifi_gateway_key, mR.getString(R.string.pref_wifi_gateway_default));
        writePreference(R.string.pref_wifi_dns_key, mR.getString(R.string.pref_wifi_dns_default));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        // The threshold follows the stored orientation, not the current screen, so it is 400
        // whenever the landscape preference is true.
        int miniSwipeDistance=SWIPE_MIN_PORTRAIT_DISTANCE;
        boolean mLandscape = getPrefBoolean(R.string.pref_orientation_landscape_key,mR.getBoolean(R.bool.pref_orientation_landscape_default));
        if(mLandscape)
        {
            miniSwipeDistance=SWIPE_MIN_LANDSCAPE_DISTANCE;
        }

        // Every event on either slider, not only a finished swipe, postpones the automatic launch.
        ResetUserActivity();
        if(v.getId()==R.id.sliderCamera)
        {
            if(action==MotionEvent.ACTION_DOWN){
                silderPositon1X = (int) event.getX();
                silderPositon1Y = (int) event.getY();

            }
            else if (action==MotionEvent.ACTION_UP){
                silderPositon2X = (int) event.getX();
                silderPositon2Y = (int) event.getY();
                try {
                    // More than 100 pixels of vertical drift consumes the gesture without any
                    // change.
                    if (Math.abs(silderPositon1Y - silderPositon2Y) > SWIPE_MAX_OFF_PATH )
                    {
                        return true;
                    }
                    else if ((Math.abs(silderPositon1X - silderPositon2X) < miniSwipeDistance ))
                    {
                          // A short move counts as a tap, and the slider's own touch X decides the
                          // side: above the threshold means off, from 0 up to one below it means
                          // on, and exactly the threshold or a negative value does nothing.
                          int xPosition = sliderCamera.getTouchXPosition();
                          if(xPosition > miniSwipeDistance)
                             {

                                 // The configuring dialog and task only run when the stored value
                                 // actually changes; the slider is redrawn either way.
                                 if(MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                                         MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                                 {

                                     waitforConfiguring(false);
                                 }

                                 setToCameraDisabledOnSlider();
                             }
                          else if(xPosition < miniSwipeDistance && xPosition >=0)
                           {


                             if(!MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                                     MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                             {
                                 waitforConfiguring(true);
                             }

                             setToCameraEnabledOnSlider();

                           }

                     }
                    else if (silderPositon1X - silderPositon2X > miniSwipeDistance) {
                        // A leftward swipe, where the start X is larger than the end X, selects
                        // camera on.
                        if(!MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                                MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                        {
                            waitforConfiguring(true);
                        }

                        setToCameraEnabledOnSlider();
                    }
                    else if (silderPositon2X - silderPositon1X > miniSwipeDistance) {
                        // A rightward swipe selects camera off.
                        if(MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                                MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                        {
                            waitforConfiguring(false);
                        }


                        setToCameraDisabledOnSlider();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Uses the same static start and end fields as the camera slider, so each slider relies on
        // its own DOWN coming before its UP.
        if(v.getId()==R.id.sliderOrientation)
        {
            if(action==MotionEvent.ACTION_DOWN){
                silderPositon1X = (int) event.getX();
                silderPositon1Y = (int) event.getY();

            }
            else if (action==MotionEvent.ACTION_UP)
            {

                 silderPositon2X = (int) event.getX();
                 silderPositon2Y = (int) event.getY();
                 try {
                 if (Math.abs(silderPositon1Y - silderPositon2Y) > SWIPE_MAX_OFF_PATH )
                 {
                     return true;
                 }
                 else if ((Math.abs(silderPositon1X - silderPositon2X) < miniSwipeDistance ))
                 {
                    int xPosition = sliderOrientation.getTouchXPosition();
                    if(xPosition > miniSwipeDistance)
                    {

                         // The preference is committed before message 13 is posted 50 ms later, so
                         // the handler reads the new value; 14 is the landscape counterpart.
                         writePreference(R.string.pref_orientation_landscape_key, false);
                         setToPortraitOnSlider();
                         mMainActivityMessageHandler.sendEmptyMessageDelayed(13, 50);

                    }
                    else if(xPosition < miniSwipeDistance && xPosition >=0)
                    {

                            writePreference(R.string.pref_orientation_landscape_key, true);
                            setToLandscapeOnSlider();
                            mMainActivityMessageHandler.sendEmptyMessageDelayed(14, 50);

                    }

                 }
                 else if (silderPositon1X - silderPositon2X > miniSwipeDistance) {
                     writePreference(R.string.pref_orientation_landscape_key, true);
                     setToLandscapeOnSlider();
                     mMainActivityMessageHandler.sendEmptyMessageDelayed(14, 50);
                 }
                 else if (silderPositon2X - silderPositon1X > miniSwipeDistance) {

                     writePreference(R.string.pref_orientation_landscape_key, false);
                     setToPortraitOnSlider();
                     mMainActivityMessageHandler.sendEmptyMessageDelayed(13, 50);

                 }
                 } catch (Exception e) {
                 }
            }

        }
        // Returns true for every event, so each slider consumes every touch it passes here.
        return true;
    }

    @Override
    protected void onResume()
    {
         super.onResume();
    }

    @Override
    protected void onPause()
    {
         super.onPause();
    }

    @Override
    protected void onDestroy() {
         super.onDestroy();
         // Stops the polling runnable, which would otherwise keep reposting itself every 1.5 s
         // after the screen is gone.
         mTrackEthConnectionHandler.removeCallbacks(runnable);
         // From here on instance() throws until a new screen on the supported model reaches its
         // assignment in onCreate.
         instance = null;
         activities.remove(this);

    }

    /**
     * Calls finish on each Activity held in the static activities list.
     */
    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /**
     * Keys are string resource ids, resolved to the stored key text before the lookup; the second
     * argument is the value returned when the key is absent.
     */
    boolean getPrefBoolean(int key, boolean value) {
        return mPref.getBoolean(mR.getString(key), value);
    }

    String getPrefString(int key, String value) {
        return mPref.getString(mR.getString(key), value);
    }

    /**
     * commit writes synchronously on the calling thread, so a read right after it already sees the
     * new value.
     */
    void writePreference(int key, String value) {
        mPref.edit().putString(getString(key), value).commit();
    }

    void writePreference(int key, boolean value) {
        mPref.edit().putBoolean(getString(key), value).commit();
    }

    private void LoadViewByfindingAllViewsById(boolean isLandscapeOrientation)
    {

        txtLandscape = (Button) findViewById(R.id.txtLandscape);
        // The text button does the same as a leftward swipe on the orientation slider: commit
        // landscape, redraw, then post message 14.
        txtLandscape.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    writePreference(R.string.pref_orientation_landscape_key, true);
                    setToLandscapeOnSlider();
                    mMainActivityMessageHandler.sendEmptyMessageDelayed(14, 50);

                }
        });

        txtPortrait = (Button) findViewById(R.id.txtPortrait);
        txtPortrait.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    writePreference(R.string.pref_orientation_landscape_key, false);
                    setToPortraitOnSlider();
                    mMainActivityMessageHandler.sendEmptyMessageDelayed(13, 50);

                }
        });


        disableGapp = (Button) findViewById(R.id.disableGappbtn);
        startGapp = (Button) findViewById(R.id.startGappbtn);
        startGapp.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                // Both lookups are made, but their results are not kept.
                getPrefString(R.string.pref_wifi_ssid_key,getString(R.string.pref_wifi_ssid_default));
                getPrefString(R.string.pref_wifi_password_key,getString(R.string.pref_wifi_password_default));
                boolean mStartGapp = false;

                // Launch is allowed when Ethernet is the connected active network or the
                // Wi-Fi-only preference is set; otherwise the click does nothing.
                if(getEthernetConnectedWithIP())
                {
                    mStartGapp = true;
                }
                else
                {
                   boolean mWifiOnly = getPrefBoolean(R.string.pref_wifi_only_key,
                                                        mR.getBoolean(R.bool.pref_wifi_only_default));
                   if(mWifiOnly)
                   mStartGapp = true;
                   
                }

                if(mStartGapp)
                {
                        // Clearing first-launch and setting the launched flag keeps the poll from
                        // starting GConnectActivity a second time.
                        MainActivity.this.writePreference(R.string.pref_first_time_launch_key, false);
                        MainActivity.this.writePreference(R.string.pref_gviewer_launched_key, true);
                        Intent intent = new Intent(MainActivity.this, GConnectActivity.class);
                        startActivity(intent);
                }

                 }
        });


        factoryreset = (Button) findViewById(R.id.factoryresetbtn);
        factoryreset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Restores the five boolean preferences to their resource defaults and then
                    // resets the stored Wi-Fi fields.
                    writePreference(R.string.pref_camera_enabled_key,mR.getBoolean(R.bool.pref_camera_enabled_default));
                    writePreference(R.string.pref_wifi_only_key,mR.getBoolean(R.bool.pref_wifi_only_default));
                    writePreference(R.string.pref_first_time_launch_key,mR.getBoolean(R.bool.pref_first_time_launch_default));
                    writePreference(R.string.pref_orientation_landscape_key,mR.getBoolean(R.bool.pref_orientation_landscape_default));
                    writePreference(R.string.pref_gviewer_launched_key,mR.getBoolean(R.bool.pref_gviewer_launched_default));

                    // The camera slider is shown as enabled whatever the camera default is, and
                    // the start button is switched to its disabled look.
                    MainActivity.instance().setToCameraEnabledOnSlider();
                    MainActivity.instance().resetPersistedWifiParams();
                    MainActivity.instance().enableStartGapp(false);
                    // Wi-Fi is only ever switched off here, never on.
                    if (mWifiManager.isWifiEnabled())
                        mWifiManager.setWifiEnabled(false);

                    // Landscape is requested directly, while the orientation slider is left as it
                    // was.
                    if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    // Message 11 is posted one second later, after the preference writes above
                    // have been committed.
                    MainActivity.this.mMainActivityMessageHandler.sendEmptyMessageDelayed(11,1000);
                }
        });

        // Both sliders send their touches to onTouch; the orientation thumb is placed from the
        // argument, and the camera thumb and labels from the stored preference at the end.
        sliderOrientation = (CustomSliderView) findViewById(R.id.sliderOrientation);
        sliderOrientation.setDelegateOnTouchListener(this);
        if(isLandscapeOrientation)
        {
            sliderOrientation.setSliderThumbPositionToLeft();
        }
        else
        {
            sliderOrientation.setSliderThumbPositionToRight();
        }

        sliderCamera = (CustomSliderView) findViewById(R.id.sliderCamera);
        sliderCamera.setDelegateOnTouchListener(this);

        txtCameraOn = (Button) findViewById(R.id.txtCameraOn);
        txtCameraOn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Mirrors a tap on the left of the camera slider: configure only if the camera
                    // is currently stored as off.
                    if(!MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                            MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                    {
                        waitforConfiguring(true);
                    }
                    setToCameraEnabledOnSlider();

                }
        });
        txtCameraOff = (Button) findViewById(R.id.txtCameraOff);
        txtCameraOff.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if(MainActivity.instance().getPrefBoolean(R.string.pref_camera_enabled_key,
                            MainActivity.instance().mR.getBoolean(R.bool.pref_camera_enabled_default)))
                    {
                        waitforConfiguring(false);
                    }
                        setToCameraDisabledOnSlider();

                }
        });

        // Must come after the camera views above are assigned, since it touches the camera labels
        // and slider.
        refreshCameraOnSlider();
    }

    /**
     * Created with the activity on the main thread, so the poll and its launches run on the UI
     * thread.
     */
    final Handler mTrackEthConnectionHandler = new Handler();
    /**
     * Receives the numbered messages posted from onCreate, the orientation controls and factory
     * reset; it is handed this activity when it is created.
     */
    final MessagesHandler mMainActivityMessageHandler = new MessagesHandler(MainActivity.this);
    /**
     * One poll step. Nothing happens once the launched flag is true, so after a launch only
     * factory reset or the reset in onCreate lets it launch again.
     */
    private Runnable runnable = new Runnable() {
    @Override
    public void run() {

        boolean mGviewerLaunched = getPrefBoolean(R.string.pref_gviewer_launched_key,
                mR.getBoolean(R.bool.pref_gviewer_launched_default));

        if(!mGviewerLaunched)
        {
            if(getEthernetConnectedWithIP())
            {
                // getEthernetConnectedWithIP checks the network state only, so a non-loopback
                // address is required as well before launching.
                String IPaddress =  getEthernetIpAddress();
                if(IPaddress != null)
                {
                    boolean mWifiOnly = getPrefBoolean(R.string.pref_wifi_only_key,
                            mR.getBoolean(R.bool.pref_wifi_only_default));

                    boolean mFirstTimeLauncher = getPrefBoolean(R.string.pref_first_time_launch_key,
                            mR.getBoolean(R.bool.pref_first_time_launch_default));

                    //Start Gapp application

                    if (!mFirstTimeLauncher && !mWifiOnly)
                    {
                        // With no touches after creation, the polls run at about 1, 2.5, 4 and 5.5
                        // s; the first three fail the 5000 ms check and the fourth launches. The
                        // launched flag is written before startActivity so later polls stop.
                        if (System.currentTimeMillis() - m_lUserActivity > AUTOSTART_DELAY) {
                            writePreference(R.string.pref_gviewer_launched_key, true);
                            Intent intent = new Intent(MainActivity.this, GConnectActivity.class);
                            intent.putExtra("key", "Start g! application");
                            startActivity(intent);
                        }
                    }
                }
            }
        }
        mTrackEthConnectionHandler.postDelayed(this, 1500);
    }
    };

    /**
     * Reports true only when the active network exists, is CONNECTED and has the type name exactly
     * "ETHERNET"; no address is checked. Each call also refreshes the networkinfo field, and a
     * null active network gives false.
     */
    public boolean getEthernetConnectedWithIP()
    {
        boolean iEthernetConnected = false;
        networkinfo = mConnectivityManager.getActiveNetworkInfo();

         if (networkinfo != null) {
            if (networkinfo.getState() == NetworkInfo.State.CONNECTED && networkinfo.getTypeName().equals("ETHERNET"))
            {
                iEthernetConnected = true;
            }
            else
            {
                iEthernetConnected = false;
            }

            if(iEthernetConnected)
                System.out.println("The current connection is Ethernet");
         }
           return iEthernetConnected;
    }

    /**
     * Commits the new camera choice first, then shows a progress dialog with empty title and
     * message, and starts a new task that closes it later.
     */
    public synchronized void waitforConfiguring(boolean bCameraEnabled)
    {
        instance().writePreference(R.string.pref_camera_enabled_key,bCameraEnabled);
        // The dialog is kept in a field so onPostExecute can dismiss it and clear the reference.
        progressDialog = ProgressDialog.show(MainActivity.this, "", "");
        CamereConfigThread mCamereConfigThread= new CamereConfigThread();
        mCamereConfigThread.execute("", "");
    }

    protected void ResetUserActivity() {
        m_lUserActivity = System.currentTimeMillis();
    }

    /**
     * Holds no camera logic: it only waits in the background and then closes the dialog on the UI
     * thread.
     */
    class CamereConfigThread extends AsyncTask<String, Integer, String>
    {

        @Override
        protected String doInBackground(String... progress) {
            String result ="OK";
            // Cleared at the start of each run, so a true value left from an earlier run does not
            // end this wait at once.
            mCameraResultIsAvailable = false;
            long startTime = System.currentTimeMillis();
            // Spins until a camera result arrives or the timeout passes
            while ((!mCameraResultIsAvailable) ) {
                if(System.currentTimeMillis() - startTime > SET_CAMERA_TIMEOUT)
                {
                    mCameraResultIsAvailable  = true;
                    return result;
                }
           }
           // Reached only when the flag is set to true from outside the loop; onPostExecute closes
           // the dialog whichever result arrives.
           return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The null check and the reset keep a second onPostExecute from dismissing a dialog
            // that is already gone.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            super.onPostExecute(result);
        }
     }



   }
