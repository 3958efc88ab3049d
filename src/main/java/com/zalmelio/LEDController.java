/*
 * Drives a two-colour LED through GPIO pins 96 and 97 according to microphone and camera state.
 * MicStateChanged and CameraStateChanged fold their flag into a two-bit state and call UpdateState
 * only when that state changes. UpdateState shows solid red for the microphone alone and turns the
 * LED off when neither is on. When the camera is on, it starts a blinker task on the shared timer.
 */
package com.zalmelio;

import com.solbetor.system.ILEDController;
import com.cyratro.server.GPIOService;

import java.util.Timer;
import java.util.TimerTask;

final public class LEDController extends ILEDController
{
    static LEDController m_sInstance = new LEDController();

    static
    {
        System.loadLibrary("gpio");
    }
    
    public static LEDController instance()
    {
        return m_sInstance;
    }
    
    private LEDController()
    {
        m_pBlinkerTimer = new Timer( "Camera Blink Timer" );
    }
    
    /**
     * Both pins high lights red and green together, which shows as yellow.
     */
    public void yellow()
    {
        System.out.println( "yellow" );        
        m_gpioService.SetGPIOHigh( 97 ); // Green
        m_gpioService.SetGPIOHigh( 96 ); // Red
    }

    public void green()
    {
        System.out.println( "green" );        
        m_gpioService.SetGPIOLow( 96 ); // Red
        m_gpioService.SetGPIOHigh( 97 ); // Green
    }

    public void red()
    {
        System.out.println( "red" );        
        m_gpioService.SetGPIOLow( 97 ); // Green
        m_gpioService.SetGPIOHigh( 96 ); // Red
    }

    public void off()
    {
        System.out.println( "off" );        
        m_gpioService.SetGPIOLow( 97 ); // Green
        m_gpioService.SetGPIOLow( 96 ); // Red
    }
    
    @Override
    public synchronized void MicStateChanged( boolean bIsOn )
    {
        // Works on a copy so UpdateState runs only when the flag actually flips; e.g. state 0x3
        // with bIsOn true stays 0x3 and nothing is redrawn.
        int iThisState = m_iState;
        
        if ( bIsOn )
        {
            iThisState |= STATE_MIC_ON;
        }
        else
        {
            iThisState &= ~( STATE_MIC_ON );
        }
        
        if ( iThisState != m_iState )
        {
            m_iState = iThisState;
            UpdateState();
        }
    }

    @Override
    public synchronized void CameraStateChanged( boolean bIsOn )
    {
        int iThisState = m_iState;
        
        if ( bIsOn )
        {
            iThisState |= STATE_CAMERA_ON;
        }
        else
        {
            iThisState &= ~( STATE_CAMERA_ON );
        }
        
        if ( iThisState != m_iState )
        {
            m_iState = iThisState;
            UpdateState();
        }
    }
    
    /**
     * Reached from the synchronized setters, so m_iState is stable here; the cases cover the four
     * values 0..3 the two flags can form.
     */
    protected void UpdateState()
    {
        switch( m_iState )
        {
        case STATE_MIC_ON:
            // Camera off, Microphone on, solid red
            if ( null != m_pBlinkerTask )
            {
                // Cancelled first so a pending tick cannot overwrite the solid red set just below.
                m_pBlinkerTask.cancel();
                m_pBlinkerTask = null;
            }
            red();
            break;            
        case STATE_MIC_ON | STATE_CAMERA_ON:
        case STATE_CAMERA_ON:
            // Camera on, Microphone off/on, blink yellow
            if ( null == m_pBlinkerTask )
            {
                m_pBlinkerTask = new CameraBlinker( this );                    
                // First tick fires immediately, then every 1000 ms.
                m_pBlinkerTimer.scheduleAtFixedRate( m_pBlinkerTask, 0, 1000 );
            }
            break;
        default:
            // Camera off, Microphone off, LED off
            if ( null != m_pBlinkerTask )
            {
                m_pBlinkerTask.cancel();
                m_pBlinkerTask = null;
            }
            off();
        }
        
    }

    protected final int STATE_MIC_ON = 0x1;
    protected final int STATE_CAMERA_ON = 0x2;
    protected int m_iState = 0;
    /**
     * Null whenever no blink is active; a cancelled TimerTask cannot be rescheduled, so a new one
     * is built each time.
     */
    CameraBlinker m_pBlinkerTask = null;
    Timer m_pBlinkerTimer;
    GPIOService m_gpioService = new GPIOService();

    private static class CameraBlinker extends TimerTask
    {
        CameraBlinker( LEDController pLedController )
        {
            m_pLEDController = pLedController;
        }
        
        public void run()
        {
            // Yellow on every fourth tick, red on the rest: counts 0,1,2,3 give yellow, red, red,
            // red, a 4 s cycle; resetting to 0 keeps the counter small.
            if ( ( m_iRunCount % 4 ) == 0 )
            {
                m_pLEDController.yellow();
                m_iRunCount = 0;
            }
            else
            {
                m_pLEDController.red();
            }
            
            ++m_iRunCount;
        }
        
        LEDController m_pLEDController;
        int m_iRunCount = 0;
    };
}
