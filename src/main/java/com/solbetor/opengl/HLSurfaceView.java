/*
 * Creates the GLES 2.0 surface that hosts HLSurfaceRenderer, picks its EGL config, and tells the
 * renderer when pausing loses the GL context. The constructor must set the client version and
 * config chooser before setRenderer, and may set a render mode only after it, as GLSurfaceView
 * requires.
 */
package com.solbetor.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.solbetor.GConnectActivity;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class HLSurfaceView extends GLSurfaceView 
{
    HLSurfaceRenderer m_pRenderer = null;

    
    public HLSurfaceView(Context context) 
    {
        super(context);
        
        setEGLContextClientVersion(2);
        m_pRenderer = new HLSurfaceRenderer(this, context);
        setEGLConfigChooser(new HLConfigChooser());
        setRenderer(m_pRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // OnStartup returns true, so the view starts in continuous mode; the renderer's first
        // frame then sets the mode from native code.
        if (m_pRenderer.OnStartup())
            setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public HLSurfaceRenderer getRenderer()
    {
        return m_pRenderer;
    }
    
    
    @Override
    public void onPause() 
    {
    	// The GL thread is paused first, so the loss is reported after GL work has stopped.
    	super.onPause();
    	if (m_pRenderer != null)
    		m_pRenderer.OnGLContextLost();
    }    
    
    public class HLConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            int iNConfig[] = new int[1];
            int[] attribs = {
                0x3040, 4, // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 1,
                EGL10.EGL_NONE
            };

            // Discover how many configurations are matching our input attributes.
            egl.eglChooseConfig(display, attribs, null, 0, iNConfig);

            // Ensure we have at least one matching configuration parameter.
            if (iNConfig[0] <= 0)
                throw new RuntimeException("No Matching Configs");

            // Grab our configurations.
            EGLConfig[] configs = new EGLConfig[iNConfig[0]];
            // This second call fills the array sized from the count returned by the first.
            egl.eglChooseConfig(display, attribs, configs, configs.length, iNConfig);

            int iX = iNConfig[0];
            // On TP7 with at least six matches, the sixth config is used as is.
            if ((GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7) && (iX >= 6))
            {
                return configs[5];
            }
            
            // Otherwise pick a config by red size, alpha size and stencil size
            int[] MyValue = new int[1];
            int iIndex = 0;
            int iBPP = 0;
            int iMinBits = 256;
            int iMinAlpha = 256;
            for (int i = 0; i < iX; i++)
            {
                if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, MyValue))
                {
                    int iMyBPP = MyValue[0];
                    if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_ALPHA_SIZE, MyValue))
                    {
                        int iMyAlpha = MyValue[0];
                        if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, MyValue))
                        {
                            int iMyStencil = MyValue[0];
                            System.out.println(i + " BPP: " + iMyBPP + " ALPHA: " + iMyAlpha + " STENC: " + iMyStencil);
                            // A config qualifies only with a stencil buffer smaller than iMinBits,
                            // which becomes the chosen stencil size plus one, so later picks never
                            // have more stencil bits. Among those, more red bits win, or
                            // equal-or-more red with less alpha. Example: red 5/alpha 0/stencil 8
                            // is chosen, then red 8/alpha 8/stencil 8 replaces it since 8 < 9 and
                            // 8 > 5.
                            if ((iMyStencil > 0) && (iMyStencil < iMinBits))
                            {
	                            if (iMyBPP > iBPP || (iMyAlpha < iMinAlpha && iMyBPP >= iBPP))
                                {
                                    iBPP = iMyBPP;
                                    iIndex = i;
                                    iMinBits = iMyStencil+1;
                                    iMinAlpha = iMyAlpha;
                                }
                            }
                        }
                    }
                }
            }
            // If no config qualified, the first match is returned.
            return configs[iIndex];
        }
    }    
}
