/*
 * Gives the LED color calls and mic and camera hooks empty bodies for subclasses to override.
 */
package com.solbetor.system;

public class ILEDController
{
	public void yellow()
	{
		
	}
	
	public void red()
	{
		
	}
	
	public void off()
	{
		
	}
	
	public void green()
	{
		
	}
	
	public void MicStateChanged( boolean bIsOn )
	{		
	}
	
	public void CameraStateChanged( boolean bIsOn )
	{		
	}
}
