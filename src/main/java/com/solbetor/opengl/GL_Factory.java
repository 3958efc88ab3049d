package com.solbetor.opengl;

public class GL_Factory 
{
	///////////////////////////////////////////////////////////////
	// Types
	///////////////////////////////////////////////////////////////

	static public enum HL_IMAGE_ROTATION
	{
		HL_IMAGE_ROTATION_0,
		HL_IMAGE_ROTATION_90,
		HL_IMAGE_ROTATION_180,
		HL_IMAGE_ROTATION_270
	}
	
	///////////////////////////////////////////////////////////////
	// Compute smallest power of two (at least 32) not less than value
	///////////////////////////////////////////////////////////////
	
	public static int pow2(int value)
	{	
		// For example, pow2(100) returns 128, and any value of 32 or less returns 32.
		int iReturn = 32; // start at the smallest

		while(iReturn < value)
			iReturn *= 2;
		
		return iReturn;
	}
}
