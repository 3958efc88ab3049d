/*
 * Image button whose height is three quarters of its given width. It shows an icon decoded by
 * GetBitmap from image bytes that RTSPLIB returns for a resource ID. Load scales that icon to 75%
 * of the button height, keeping its aspect ratio.
 */
package com.solbetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;

import com.solbetor.controller.ClientSession;
import com.solbetor.graphics.RTSPLIB;

public class TextEntryButton extends ImageButton
{
	int m_iDX, m_iDY;

	public TextEntryButton( Context pContext, int iWidth )
	{
		super( pContext );

		m_iDX = m_iDY = 128;

		m_iDX = iWidth;
		// For example, a width of 128 gives a height of 96.
		m_iDY = iWidth * 3 / 4;
	}

	public void Load( ClientSession pSession, int iMedBG, int iSelBG, int iIcon )
	{
		Bitmap pIcon = GetBitmap( iIcon );
		// An icon ID with no image leaves the button without one.
		if( pIcon == null )
			return;
		
		// Scale to 75% height while maintaining aspect
		int iDYIcon = m_iDY * 75 / 100;
		// Width follows the icon's own aspect ratio: a 96-high button gives a 72-high icon, so a
		// 200x100 source becomes 144x72.
		int iDXIcon = pIcon.getWidth() * iDYIcon / pIcon.getHeight();
		Bitmap pIconFixed = Bitmap.createScaledBitmap( pIcon, iDXIcon, iDYIcon, false );
		
    	setImageBitmap( pIconFixed );
	}

	protected int DX()
	{
		return m_iDX;
	}

	protected int DY()
	{
		return m_iDY;
	}

	public static Bitmap GetBitmap( int iID )
	{
		Bitmap pBitmap = null;

		// Get the resource buffer
		byte[] byBuffer = RTSPLIB.GetImageResource( iID );
		if( byBuffer != null )
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inDither = false;
			opt.inPurgeable = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inSampleSize = 1;

			// Yields null if the bytes cannot be decoded.
			pBitmap = BitmapFactory.decodeByteArray( byBuffer, 0, byBuffer.length, opt );
		}
		return pBitmap;
	}
}
