/*
 * Java entry points into the native RTSPNDK library, which the static initializer loads when the
 * class is first used. The calls cover local and remote system discovery, and connecting by name,
 * address or credentials. They also drive a main window through create, run, render, touch and
 * orientation calls, ending with destroy. The rest send and receive raw bytes on the connection
 * and pass camera images and audio frames to native code. The class holds no state of its own.
 */
package com.solbetor.graphics;

import android.os.SystemClock;
import android.util.Log;

import com.solbetor.CConnectionListener;
import com.solbetor.controller.JNIDelegate;

public class RTSPLIB {
    //------------------------------------------------------------------------------
    public static final int MAINWND_CONNECTION_LOST     =0;
    public static final int MAINWND_EXIT_TO_LAUNCHER   =1;
    public static final int MAINWND_TERMINATE           =2;
    //------------------------------------------------------------------------------
    static {
        // bDone is set before the 100 ms sleep, so an interrupt during that sleep is caught below
        // and still ends the loop with the library loaded. A failed attempt waits with
        // SystemClock.sleep, which ignores interrupts.
        boolean bDone = false;
        int iTries = 0;

        // A library that still fails after ten tries, 100 ms apart, is given up; its natives then
        // throw when called.
        while (!bDone && iTries++ < 10) {
            try {
                System.loadLibrary("RTSPNDK");
                bDone = true;
                Thread.sleep(100);
            } catch (Throwable t) {
                Log.e("RTSPLIB", "Failed to load: "+t.getMessage());
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * These five discovery calls are static synchronized, so they lock RTSPLIB.class and never run
     * at the same time as each other; the natives after them take no Java lock.
     */
    public static synchronized native String  LocalDiscoverySystem(int iIndex);
    public static synchronized native boolean CheckLocalDiscovery();
    public static synchronized native int     NLocalDiscovery();
    public static synchronized native void    BeginNetworkDiscovery(int iApplicationType, int iTimeout);
    public static synchronized native void    CancelNetworkDiscovery();
    public static native void BeginRemoteDiscovery();
    public static native void CancelRemoteDiscovery();
    public static native boolean ConnectDiscoverySystem(int iIndex);
    public static native byte[] GetImageResource(int iResourceID);
    public static native void MainWndStop();
    public static native int MainWndRun(JNIDelegate pDelegate);
    public static native boolean ConnectToSystemName(CConnectionListener pConnection, String szName, int iTimeout);
    public static native boolean ConnectToAddress(CConnectionListener pConnection, byte[] byAddress);
    public static native boolean ConnectTo(CConnectionListener pConnection, String szName, String szPassword);
    public static native void MainWndDestroy();
    public static native boolean MainWndWaitDestroy();
    public static native void MainWndOnGLContextCreated();
    public static native void MainWndOnGLContextLost();
    public static native boolean MainWndCreate(int iDX, int iDY, int iDesiredRemoteDX, int iDesiredRemoteDY, int iMaxBitrateKbps, int iClientType, int iNProxy);
    public static native int MainWndRenderFrame();
    public static native void MainWndOrientationChange(int iOrientation, int iW, int iH);
    public static native int MainWndOnTouchDown1(int iX, int iY);
    public static native int MainWndOnTouchMove1(int iX, int iY);
    public static native int MainWndOnTouchUp(int iX, int iY);
    public static native int MainWndOnTouchDown2(int iX1, int iY1, int iX2, int iY2);
    public static native int MainWndOnTouchMove2(int iX1, int iY1, int iX2, int iY2);
    public static native int WaitConnectionRequest(String szUniqueName, byte[] pGUID);
    public static native int QueryRemoteAvailability(String sSystemName);
    public static native void SetLocalPath(String szPath);
    public static native boolean IsConnected();
    public static native void CloseConnection();
    public static native boolean WaitReadState(int iTimeout);
    public static native int Recv(byte[] byBuffer, int iOffset, int iSize);
    public static native boolean Send(byte[] byData, int iOffset, int iSize, int iTimeout);
    public static native String CoreVersionString();
    public static native boolean ProcessCameraImage(byte[] pImageData, int iWidth, int iHeight, int iAngle, int iEncodeType);
    public static native boolean ProcessAudioFrame(short[] pSamples, int iNSamples, int iSamplesPerSec, int iProcessAEC, int iLatency);
    public static native boolean SetBacklightPower(int iBacklightPower, int iPlatformType);
    public static native int CalculateCheckSum(String szString);
    public static native void SetProductID(int iID);

    //------------------------------------------------------------------------------
}
