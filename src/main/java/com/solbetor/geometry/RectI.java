/*
 * Integer rectangle kept as origin plus size, used to carve a layout area into pieces. Each
 * BreakOff method cuts a strip from one side, returns it as a new rectangle and shrinks this one
 * to what remains, so repeated calls peel strips off in turn. The CenterDown methods shrink one
 * dimension around the current midpoint. GetRect gives an exclusive right and bottom, while XRight
 * and YBottom give the inclusive last pixel.
 */
package com.solbetor.geometry;

import android.graphics.Rect;

public class RectI
{
    /**
     * The origin is the top-left corner; m_iDX and m_iDY are width and height, not right and
     * bottom coordinates.
     */
    public int m_iX;
    public int m_iY;
    public int m_iDX;
    public int m_iDY;
    //--------------------------------------------------------------
    public RectI()
    {
        m_iX = 0;
        m_iY = 0;
        m_iDX = 0;
        m_iDY = 0;
    }
    //--------------------------------------------------------------
    public RectI(RectI pOther)
    {
        m_iX = pOther.m_iX;
        m_iY = pOther.m_iY;
        m_iDX = pOther.m_iDX;
        m_iDY = pOther.m_iDY;
    }
    //--------------------------------------------------------------
    public RectI(int iX, int iY, int iDX, int iDY)
    {
        m_iX = iX;
        m_iY = iY;
        m_iDX = iDX;
        m_iDY = iDY;
    }
    //--------------------------------------------------------------
    public RectI BreakOffLeft(int iDX)
    {
        // The strip is clamped to the current width, so asking for more takes everything: x 10,
        // width 30, BreakOffLeft(50) returns x 10 width 30 and leaves x 40 width 0.
        int dxLeft = Math.min(iDX, m_iDX);
        RectI r = new RectI(m_iX, m_iY, dxLeft, m_iDY);
        m_iX += dxLeft;
        m_iDX -= dxLeft;
        return r;
    }
    //--------------------------------------------------------------
    public RectI BreakOffRight(int iDX)
    {
        int dxRight = Math.min(iDX, m_iDX);
        // The strip sits at the right edge, e.g. x 10, width 30, BreakOffRight(8) returns x 32
        // width 8; only the width shrinks.
        RectI r = new RectI(m_iX + m_iDX - dxRight, m_iY, dxRight, m_iDY);
        m_iDX -= dxRight;
        return r;
    }
    //--------------------------------------------------------------
    public RectI BreakOffTop(int iDY)
    {
        int dyTop = Math.min(iDY, m_iDY);
        RectI r = new RectI(m_iX, m_iY, m_iDX, dyTop);
        m_iY += dyTop;
        m_iDY -= dyTop;
        return r;
    }
    //--------------------------------------------------------------
    public RectI BreakOffBottom(int iDY)
    {
        int dyBottom = Math.min(iDY, m_iDY);
        RectI r = new RectI(m_iX, m_iY + m_iDY - dyBottom, m_iDX, dyBottom);
        m_iDY -= dyBottom;
        return r;
    }
    //--------------------------------------------------------------
    public void CenterDownToX(int iDX)
    {
        // Integer halving rounds toward zero: x 0, width 9, CenterDownToX(4) gives midpoint 4 and
        // new x 2.
        int iXMid = (m_iX + m_iDX / 2);
        m_iX = iXMid - iDX / 2;
        m_iDX = iDX;
    }
	//--------------------------------------------------------------
    public void CenterDownToY(int iDY)
    {
	    int iYMid = (m_iY + m_iDY / 2);
        m_iY = iYMid - iDY / 2;
        m_iDY = iDY;
    }
 	//--------------------------------------------------------------
    public Rect GetRect() 
    {
        // Rect takes right and bottom as exclusive edges, so right is x plus width, one more than
        // XRight.
        return new Rect(m_iX, m_iY, m_iX+m_iDX, m_iY+m_iDY);
	}
    //--------------------------------------------------------------
    public int XRight() { return  (m_iX + m_iDX - 1); }
    //--------------------------------------------------------------
    public int YBottom() { return  (m_iY + m_iDY - 1); }
    //--------------------------------------------------------------
    public boolean IsEqualTo(RectI pOther)
    {
        if (m_iX!=pOther.m_iX)
            return false;
        if (m_iY!=pOther.m_iY)
            return false;
        if (m_iDX!=pOther.m_iDX)
            return false;
        if (m_iDY!=pOther.m_iDY)
            return false;
        return true;
    }
    //--------------------------------------------------------------
    public void Translate(int iDX, int iDY)
    {
        m_iX += iDX;
        m_iY += iDY;
    }
    //--------------------------------------------------------------
}
