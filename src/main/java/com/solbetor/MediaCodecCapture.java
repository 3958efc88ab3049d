/*
 * Capture object whose Stop call returns at once without taking any action.
 */
package com.solbetor;

public class MediaCodecCapture
{
    public void Stop()
    {
    }
}
