/*
 * Shows the device camera's preview in a child SurfaceView and passes each NV21 preview frame,
 * with a rotation angle and the chosen payload type, to RTSPLIB.ProcessCameraImage. Surface
 * callbacks drive the camera's life: surfaceCreated opens the highest-numbered camera, and
 * surfaceChanged (also called from onLayout) queues four callback buffers, sets display
 * orientation and parameters and starts the preview. surfaceDestroyed then releases the camera.
 * Two rotation tables, picked by m_bIsTablet, set both the on-screen orientation and the per-frame
 * angle, and onPreviewFrame reapplies orientation through SetCameraRotation whenever the display
 * rotation changes. Start, Stop and ReleaseAll let the owning viewer rebuild or tear down the view
 * and camera, and a false result from frame processing makes the viewer stop the camera.
 */
package com.solbetor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solbetor.graphics.RTSP;
import com.solbetor.graphics.RTSPLIB;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

//----------------------------------------------------------------------------
// CameraPreview()
//----------------------------------------------------------------------------

class CameraPreview extends  ViewGroup implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Child view the preview draws into; surfaceDestroyed and Stop set it to null, which tells
     * Start to build a fresh one and makes onLayout, onPreviewFrame and SetCameraRotation skip
     * their work.
     */
    SurfaceView 	mSurfaceView = null;
    SurfaceHolder 	mHolder = null;
	/**
	 * Preview width and height; they set the camera preview size and the frame buffer size, not
	 * the layout or surface size.
	 */
	int m_iDX;
	int m_iDY;
	/**
	 * Last display rotation applied to the camera; -1 until surfaceChanged reads it, so no real
	 * rotation ever matches the starting value.
	 */
	int m_iCameraRotation = (-1);
	/**
	 * True between startPreview and stopPreview; each stop path checks it so stopPreview is only
	 * called on a running preview.
	 */
	boolean m_bPreviewRunning;
	/**
	 * Creates and attaches the SurfaceView at once so its surface callbacks reach this object;
	 * m_bIsTablet is set for three listed platform types or when the display's natural orientation
	 * is landscape.
	 */
	CameraPreview(Context context, int iDX, int iDY, GViewerActivity pViewer)
	{
		super(context);

		m_pViewer = pViewer;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
		mSurfaceView.setVisibility(VISIBLE);
		mSurfaceView.setZOrderOnTop(true);
		mSurfaceView.setZOrderMediaOverlay(true);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Push-buffer type, which the camera preview needs on older Android versions; newer
        // versions set it automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		m_iDX = iDX;
		m_iDY = iDY;
		//
		// Certain platform types are always treated as tablets
		//
		if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
			m_bIsTablet = true;
		if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7)
			m_bIsTablet = true;

		if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP4)
			m_bIsTablet = true;
		//
		// Does this device have a different portrait/landscape orientation?
		//
		Display mDisplay = ((WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int iDefaultRotation = mDisplay.getRotation();
		// At rotation 0 or 180 the reported size is the natural one, so width > height means a
		// landscape-natural device; at 90 or 270 the sides are swapped, so width < height means
		// the same. Example: 1280x800 reported at ROTATION_0 marks a tablet.
		switch(iDefaultRotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			if (mDisplay.getWidth() > mDisplay.getHeight())
				m_bIsTablet = true;
			break;
		default:
			if (mDisplay.getWidth() < mDisplay.getHeight())
				m_bIsTablet = true;
			break;
		}
		System.out.println("Default Rotation = "+iDefaultRotation);
	}
	public void SetSize(int iDX, int iDY)
	{
		m_iDX = iDX;
		m_iDY = iDY;
	}
	/**
	 * Changing the payload type releases any encoder built for the old type; setting the same type
	 * keeps it.
	 */
	public void EncodeType(int iType)
	{
		if (iType != m_iEncodeType)
		{
			if (m_pEncoder != null)
				m_pEncoder.release();
			m_pEncoder = null;
		}

		m_iEncodeType = iType;
	}

	public int CameraDX()
	{
		return m_iDX;
	}
	public int CameraDY()
	{
		return m_iDY;
	}

	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
		System.out.println("Got Surface Changed fmt "+format+" width "+w+" height "+h);
        if (mCamera != null)
		{
			if (m_bPreviewRunning)
			{
				if (m_pEncoder != null)
				{
					m_pEncoder.stop();
					m_pEncoder.release();
					m_pEncoder = null;
					m_iFrameNo = 0;
				}
				mCamera.stopPreview();
        		m_bPreviewRunning = false;
				requestLayout();
			}
			//
			// Get the current camera rotation (0,1,2,3)
			//
			Display mDisplay = ((WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			m_iCameraRotation = mDisplay.getRotation();
			//
			// Create buffers for camera
			//
			m_ImageBuffers = new byte[N_BUFFERS][];
			int	i;
			// NV21 uses 12 bits per pixel: a full Y plane plus a half-size interleaved VU plane,
			// e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
			int iImageSize = (((m_iDX * m_iDY) * 3) / 2);
			for (i=0;i<N_BUFFERS;i++)
			{
				m_ImageBuffers[i] = new byte[iImageSize];
				// With setPreviewCallbackWithBuffer, frames arrive only in queued buffers and are
				// dropped when none is free.
				mCamera.addCallbackBuffer(m_ImageBuffers[i]);
			}
			// Restarts the ring index in step with the queue order just set up.
			m_iWptr = 0;
			//
			// Does this device have a different portrait/landscape orientation?
			//
			int iAngle;
			Camera.CameraInfo pInfo = new Camera.CameraInfo();
			// The camera that surfaceCreated opened: the highest-numbered one.
			Camera.getCameraInfo(Camera.getNumberOfCameras()-1, pInfo);
			int iDefaultOrientation = pInfo.orientation;
			// Tablets use 360 minus the rotation angle, e.g. ROTATION_90 gives 270.
			if (m_bIsTablet)
			{
				//
				// Now fix camera error depending on current rotation
				//
				switch(m_iCameraRotation)
				{
				case Surface.ROTATION_0:
	  				mCamera.setDisplayOrientation(0);
					break;
				case Surface.ROTATION_90:
					mCamera.setDisplayOrientation(270);
					break;
				case Surface.ROTATION_180:
					mCamera.setDisplayOrientation(180);
					break;
				case Surface.ROTATION_270:
					mCamera.setDisplayOrientation(90);
					break;
				default:
					break;
				}
			}
			else
			{
				iAngle = 0;
				// Phone table: ROTATION_0 gives 90 and each later step subtracts 90. A camera
				// mounted at 90 degrees adds 180, so ROTATION_0 then gives 270.
				switch(m_iCameraRotation)
				{
				case Surface.ROTATION_0:
					iAngle = 90;
					break;
				case Surface.ROTATION_90:
					iAngle = 0;
					break;
				case Surface.ROTATION_180:
					iAngle = 270;
					break;
				case Surface.ROTATION_270:
					iAngle = 180;
					break;
				default:
					break;
				}
				if (iDefaultOrientation==90)
					iAngle = (iAngle + 180);
				// Keeps the result in 0..270, the angles setDisplayOrientation accepts.
				iAngle = (iAngle % 360);
				mCamera.setDisplayOrientation(iAngle);
			}
			//
			// Init Camera parameters
			//
        	InitCameraParameters(mCamera);
			//
			// Set the preview callback
			//
        	mCamera.setPreviewCallbackWithBuffer(this);
			//
			// Start the preview
			//
			mCamera.startPreview();
        	m_bPreviewRunning = true;
        }
        else
        	System.err.println("Camera is NULL");
    }


	/**
	 * An existing camera is only rebound to the new holder; otherwise the highest-numbered camera
	 * is opened, the same id the orientation code reads info from. Exceptions are only logged, and
	 * a failed open leaves mCamera null, so surfaceChanged then reports a null camera.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			if (mCamera != null) 
			{
				mCamera.setPreviewDisplay(mHolder);
				InitCameraParameters(mCamera);
				System.out.println("Already got a camera!");
			} 
			else 
			{
				int iCameraID = (Camera.getNumberOfCameras()-1);
				// since we'll want to get the video in a nonstandard orientation, we'll rotate the camera display instead of the data.
				mCamera = Camera.open(iCameraID);
				mCamera.setPreviewDisplay(mHolder);
			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR: Can get a camera");
		}

	}

    /**
     * Releases the encoder first, then the preview and camera; dropping mSurfaceView without
     * removing it makes the next Start remove the old child and build a new SurfaceView.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
	{
		System.err.printf("Camera:Got surfaceDestroyed");
		if (m_pEncoder != null)
		{
			m_pEncoder.stop();
			m_pEncoder.release();
			m_pEncoder = null;
			m_iFrameNo = 0;
		}
		if (mCamera != null)
		{
			if (m_bPreviewRunning)
				mCamera.stopPreview();
			m_bPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
		mSurfaceView = null;
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        // After surfaceDestroyed or Stop has dropped the view, layout does nothing.
        if (mSurfaceView != null)
        {
		    if (changed) 
			{
				// A size change reruns the whole camera setup; the zeros are only logged, because
				// surfaceChanged reads m_iDX and m_iDY instead.
				surfaceChanged(mHolder,0,0,0);
		    }
		    int iDX = (r-l);
		    int iDY = (b-t);
    	    // The preview fills this group's bounds, given in its own coordinates from 0,0.
    	    mSurfaceView.layout(0, 0, iDX, iDY);
		}
    }
   //------------------------------------------------------------------
   // onPreviewFrame()
   //------------------------------------------------------------------
   public void onPreviewFrame(byte[] data, Camera camera) 
   {
	   // Frames still arriving after the camera is released are ignored.
	   if (mCamera == null)
		   return;
	   // Buffers go back to the camera in the same round-robin order they were queued, with the
	   // index wrapping after N_BUFFERS: 0,1,2,3,0.
	   mCamera.addCallbackBuffer(m_ImageBuffers[m_iWptr]);
	   m_iWptr++;
	   if (m_iWptr >= N_BUFFERS)
		   m_iWptr = 0;
	   if (mSurfaceView != null)
	   {
		   Display mDisplay = ((WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		   int iCameraRotation = mDisplay.getRotation();
		   // Device rotation is picked up frame by frame; SetCameraRotation restarts the preview
		   // with the new display orientation.
		   if (iCameraRotation != m_iCameraRotation)
			   SetCameraRotation(iCameraRotation);
	   }
	   //
	   // Map the camera rotation (0,1,2,3) to an image angle
	   //
	   int iAngle = 0;
	   // Tablet frame angle is the rotation times 90, e.g. ROTATION_270 gives 270.
	   if (m_bIsTablet)
	   {
		   switch(m_iCameraRotation)
		   {
		   case Surface.ROTATION_0:
			   iAngle = 0;
			   break;
		   case Surface.ROTATION_90:
			   iAngle = 90;
			   break;
		   case Surface.ROTATION_180:
			   iAngle = 180;
			   break;
		   case Surface.ROTATION_270:
			   iAngle = 270;
			   break;
		   default:
			   break;
		   }
	   }
	   else
	   {
		   // Phone frame angle: ROTATION_0 gives 270 and each later step adds 90 modulo 360, plus
		   // 180 for a camera mounted at 90. Example: ROTATION_180 gives 90, then 270 with that
		   // mount.
		   switch(m_iCameraRotation)
		   {
		   case Surface.ROTATION_0:
			   iAngle = 270;
			   break;
		   case Surface.ROTATION_90:
			   iAngle = 0;
			   break;
		   case Surface.ROTATION_180:
			   iAngle = 90;
			   break;
		   case Surface.ROTATION_270:
			   iAngle = 180;
			   break;
		   default:
			   break;
		   }
		   Camera.CameraInfo pInfo = new Camera.CameraInfo();
		   Camera.getCameraInfo(Camera.getNumberOfCameras()-1, pInfo);
		   if (pInfo.orientation == 90)
			   iAngle = ((iAngle + 180) % 360);
	   }
	   // Gets the raw NV21 frame, the preview dimensions, the angle just derived and the current
	   // payload type; a false result has the viewer stop the camera.
	   if (!RTSPLIB.ProcessCameraImage(data,m_iDX, m_iDY,iAngle,m_iEncodeType))
	   {
		   System.err.println("ProcessCameraImage returns FALSE, stopping camera");
		   m_pViewer.RunCamera(false,null);
	   }
	}
	// 
	// Start()
	//
	public void Start(Context context)
	{
		System.out.printf("Camera:Start");
        // A kept view is made visible and reattached if it was detached, and a camera still open
        // resumes its preview; otherwise a new SurfaceView is built whose surfaceCreated callback
        // reopens the camera.
        if (mSurfaceView != null)
        {
			System.out.println("Surfview exists!");
			mSurfaceView.setVisibility(VISIBLE);
			mSurfaceView.setZOrderOnTop(true);
			mSurfaceView.setZOrderMediaOverlay(true);
			if (mSurfaceView.getParent() == null)
				addView(mSurfaceView);
			if (mCamera != null)
			{
				mCamera.startPreview();
        		m_bPreviewRunning = true;
			}
		}
		else
		{
			// surfaceDestroyed lets go of the view without removing it; it goes before the new one.
			removeAllViews();
			mSurfaceView = new SurfaceView(context);
			mSurfaceView.setVisibility(VISIBLE);
			mSurfaceView.setZOrderOnTop(true);
			mSurfaceView.setZOrderMediaOverlay(true);
        	addView(mSurfaceView);
        	// Install a SurfaceHolder.Callback so we get notified when the
        	// underlying surface is created and destroyed.
        	mHolder = mSurfaceView.getHolder();
        	mHolder.addCallback(this);
        	mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	//
	// Stop() called by the application to stop the video.
	//
	public void Stop()
	{
		// Unlike surfaceDestroyed, clears the frame callback before releasing and detaches the
		// view, so Start later builds a new one.
		if (mCamera != null)
		{
			if (m_bPreviewRunning)
				mCamera.stopPreview();
        	m_bPreviewRunning = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		if (m_pEncoder != null)
		{
			m_pEncoder.stop();
			m_pEncoder.release();
			m_pEncoder = null;
			m_iFrameNo = 0;
		}
		if (mSurfaceView != null)
			removeView(mSurfaceView);
		mSurfaceView = null;
	}

	//
	// SetCameraRotation()
	//
	public void SetCameraRotation(int iRotation)
	{
		//
		// Is this a real change in camera rotation?
		//
		if (mCamera == null)
			return;
		// Nothing to do without a camera, for an unchanged rotation, or once the view has been
		// dropped.
		if (iRotation == m_iCameraRotation)
			return;
		if (mSurfaceView == null)
			return;
		// The orientation is changed while the preview is stopped, and the preview is then
		// restarted with the buffer callback.
		if (m_bPreviewRunning)
		{
			mCamera.stopPreview();
		}
		m_bPreviewRunning = false;
		m_iCameraRotation = iRotation;
		//
		// Now fix camera error depending on current rotation
		//
		if (m_bIsTablet)
		{
			// Same tablet table as surfaceChanged.
			switch(m_iCameraRotation)
			{
			case Surface.ROTATION_0:
				mCamera.setDisplayOrientation(0);
				break;
			case Surface.ROTATION_90:
				mCamera.setDisplayOrientation(270);
				break;
			case Surface.ROTATION_180:
				mCamera.setDisplayOrientation(180);
				break;
			case Surface.ROTATION_270:
				mCamera.setDisplayOrientation(90);
				break;
			default:
				break;
			}
		}
		else
		{
			// As in surfaceChanged, a camera mounted at 90 turns a further 180.
			Camera.CameraInfo pInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(Camera.getNumberOfCameras()-1, pInfo);
			// Example: ROTATION_180 on a camera mounted at 90 gives (270 + 180) % 360 = 90, the
			// same angle surfaceChanged computes.
			int iMountAngle = (pInfo.orientation == 90) ? 180 : 0;
			switch(m_iCameraRotation)
			{
			case Surface.ROTATION_0:
				mCamera.setDisplayOrientation((90 + iMountAngle) % 360);
				break;
			case Surface.ROTATION_90:
				mCamera.setDisplayOrientation(iMountAngle);
				break;
			case Surface.ROTATION_180:
				mCamera.setDisplayOrientation((270 + iMountAngle) % 360);
				break;
			case Surface.ROTATION_270:
				mCamera.setDisplayOrientation((180 + iMountAngle) % 360);
				break;
			default:
				break;
			}
		}
		
		// Registers the buffer callback again so frames keep landing in the ring buffers after the
		// restart.
		mCamera.setPreviewCallbackWithBuffer(this);
		mCamera.startPreview();
		m_bPreviewRunning = true;
	}

	//
	// InitCameraParameters()
	//
	void InitCameraParameters(Camera pCamera)
	{
		// Reads, edits and writes back the whole parameter set; surfaceCreated calls this for a
		// reused camera and surfaceChanged calls it before starting the preview.
		Camera.Parameters parameters = pCamera.getParameters();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			//
			// Tell the camera we are creating a video even though we aren't really...
			//
			try 
			{
				// Looked up by reflection so the call is only made where the method exists; any
				// failure is ignored and the other parameters are still applied.
				Method SetParam = parameters.getClass().getDeclaredMethod("setRecordingHint", boolean.class);
				if (SetParam != null)
					SetParam.invoke(parameters, true);
			}
			catch (Exception e) 
			{
			}

		}
		//
		// Now set camera size and format/preview frame rate
		//
		parameters.setPreviewSize(m_iDX,m_iDY);
		// NV21 matches the buffer size computed in surfaceChanged and the data handed to
		// ProcessCameraImage.
		parameters.setPreviewFormat(ImageFormat.NV21);
		// Only this platform type gets a fixed 30 fps; others keep the camera default.
		if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP12)
		{
			parameters.setPreviewFrameRate(30);
		}
		pCamera.setParameters(parameters);
	}
	//
	// ReleaseAll()
	//
	public void ReleaseAll()
	{
		// Same teardown as Stop, but the encoder and view are released only when a camera is open.
		if (mCamera != null)
		{
			if (m_bPreviewRunning)
				mCamera.stopPreview();
        	m_bPreviewRunning = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			if (m_pEncoder != null)
			{
				m_pEncoder.stop();
				m_pEncoder.release();
				m_pEncoder = null;
				m_iFrameNo = 0;
			}
			if (mSurfaceView != null)
				removeView(mSurfaceView);
			mSurfaceView = null;
		}
	}
	//
	// CreateEncoder()
	//
	protected MediaCodec CreateEncoder(int iDX, int iDY, int iEncodeType)
	{
		String szType;
		// Maps the payload type to an encoder MIME type; other types give null.
		switch(iEncodeType)
		{
		case RTSP.RTSP_PAYLOAD_H264:
		    szType = "video/avc";
			break;
		case RTSP.RTSP_PAYLOAD_VP8:
		    szType = "video/x-vnd.on2.vp8";
			break;
		default:
			return (null);
		}
		MediaCodec pEncoder = null;
		try {
			pEncoder = MediaCodec.createEncoderByType(szType);
			if (pEncoder == null)
				return (null);
		} catch (Exception e) {
			// pEncoder is still null here, so a failed creation also returns null.
			return (pEncoder);
		} 
		MediaFormat MyFormat = MediaFormat.createVideoFormat(szType, iDX, iDY);
		mHolder.getSurface();
		// Encoder settings: planar YUV 4:2:0 input, 384000 bits/s, 15 frames/s and a key frame
		// every second.
		MyFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
	    MyFormat.setInteger(MediaFormat.KEY_BIT_RATE, 384000);
	    MyFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
	    MyFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
	    pEncoder.configure(MyFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	    pEncoder.start();
		// The buffer arrays stored in these fields belong to this started codec instance.
		m_pEncoderInputBuffers = pEncoder.getInputBuffers();
		m_pEncoderOutputBuffers = pEncoder.getOutputBuffers();
		return (pEncoder);
	}
    Camera mCamera;
	/**
	 * Size of the preview buffer ring.
	 */
	protected final int					N_BUFFERS = 4;
	byte[][]							m_ImageBuffers;
	int 								m_iWptr;
	GViewerActivity						m_pViewer;
	/**
	 * Reset to 0 whenever the encoder is released.
	 */
	int									m_iFrameNo = 0;
	int									m_iEncodeType;
	/**
	 * Released on a payload type change, on surface change or destruction, and by Stop.
	 */
	MediaCodec 							m_pEncoder = null;
	ByteBuffer[]						m_pEncoderInputBuffers = null;
	ByteBuffer[]						m_pEncoderOutputBuffers = null;
	boolean m_bIsTablet;
	
}
