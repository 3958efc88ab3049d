/*
 * Measures text and renders strings into OpenGL alpha textures, returning results as packed 4-byte
 * ints. SetFontName loads a typeface from assets and makes it the shared g_typeFace. Every
 * measuring and rendering method builds its own TextPaint from that typeface and from a size
 * passed through GetCorrectedFontSize, which shrinks the requested size until one line's spacing
 * fits in that many pixels and caches the answer. CreateGLDIB creates and uploads a texture, so it
 * must run on a thread with a current GL context; its result and GetTextExtent's are fixed-layout
 * byte arrays filled by Pack.
 */
package com.solbetor.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.solbetor.GConnectActivity;
import com.solbetor.opengl.GL_Factory;
import com.solbetor.system.ByteHelper;

public class FontServer {
    //------------------------------------------------------------------------------
    public static final int HL_HLEFT    = 0x0001;
    /**
     * Alignment bits combined into CreateGLDIB's iFormat; only HL_HLEFT and HL_HRIGHT are read
     * there, and neither one means centered.
     */
    public static final int HL_HCENTER  = 0x0002;
    public static final int HL_HRIGHT   = 0x0004;
    //------------------------------------------------------------------------------
    public static final int HL_VBOTTOM  = 0x0008;
    public static final int HL_VCENTER  = 0x0010;
    public static final int HL_VTOP     = 0x0020;
    /**
     * Mask that selects the three vertical alignment bits of a format word.
     */
    public static final int HL_VFLAGS   = HL_VBOTTOM | HL_VCENTER | HL_VTOP;
    //------------------------------------------------------------------------------
    public static final int MAX_FONT_MAP = 200;
    //------------------------------------------------------------------------------
    public enum TEXT_RENDER_MODE
    {
        TEXT_RENDER_MODE_ANDROID,
        TEXT_RENDER_MODE_NATIVE
    }
    public static TEXT_RENDER_MODE g_eRenderMode = TEXT_RENDER_MODE.TEXT_RENDER_MODE_ANDROID;
    //------------------------------------------------------------------------------
    // FONT MANAGEMENT CODE
    //------------------------------------------------------------------------------
    protected static Typeface m_pFont;
    /**
     * Asset-relative path of the last requested font, kept even when loading was skipped or
     * failed.
     */
    protected static String m_szFontName;
    //------------------------------------------------------------------------------
    private static int[] g_FontSizeMap = null; // regular request font size => actual font size
    //------------------------------------------------------------------------------
    private static Typeface g_typeFace = null;
    //------------------------------------------------------------------------------
    public static Typeface GetFont() { return m_pFont; }
    //------------------------------------------------------------------------------
    public static void SetTypeFace(Typeface typeFace)
    {
        // Every TextPaint built in this class uses this typeface; when it is null the paint keeps
        // its default.
        g_typeFace = typeFace;
    }
    //------------------------------------------------------------------------------
    public static Typeface GetTypeFace() { return g_typeFace; }
    //------------------------------------------------------------------------------
    public static void SetFontName(Context ctx, String szName)
    //------------------------------------------------------------------------------
    {
        // Clearing m_pFont first makes GetFont() return null after a skipped or failed load, while
        // g_typeFace keeps whatever was set before.
        m_szFontName = "fonts/" + szName + ".ttf";
        m_pFont = null;
        boolean bG_App = false;

        // Only application types 0 and 3, or a device for which IsTPx() is true, load the asset
        // font; all others keep the current typeface.
        switch (GConnectActivity.s_iApplicationType) {
            case 0:
            case 3:
                bG_App = true;
                break;
            default:
                break;
        }

        if (bG_App || GConnectActivity.IsTPx()) {
            try {
                // Any exception from createFromAsset, such as a missing asset, is swallowed, so a
                // bad name silently falls back.
                m_pFont = Typeface.createFromAsset(ctx.getAssets(), m_szFontName);
                SetTypeFace(m_pFont);
            } catch (Exception e){

            }
        }
    }
    //------------------------------------------------------------------------------
    public static int GetCorrectedFontSize(int iSize)
    //------------------------------------------------------------------------------
    {
        int iCorrectedSize = iSize;

        // The cache is allocated on first call; a 0 entry marks a size not yet computed.
        if (g_FontSizeMap== null) {
            g_FontSizeMap = new int[MAX_FONT_MAP];
            for (int i=0; i<MAX_FONT_MAP; i++) {
                g_FontSizeMap[i] = 0;
            }
        }

        // Only sizes 1 to MAX_FONT_MAP minus 1 are cached; zero, negative or larger sizes are
        // measured again on every call.
        if (iSize > 0 && iSize < MAX_FONT_MAP && g_FontSizeMap[iSize]!=0) {
            iCorrectedSize = g_FontSizeMap[iSize];
        } else {
            TextPaint p = new TextPaint();

            if (FontServer.g_typeFace!=null)
                p.setTypeface(FontServer.g_typeFace);

            p.setAlpha(255);
            iCorrectedSize = iSize;
            p.setTextSize(iCorrectedSize);
            // Adding 0.5 before the int cast rounds the positive font spacing to the nearest
            // pixel.
            int iLineSize = (int) (p.getFontSpacing()+0.5f);

            // Step the text size down until one line's spacing fits in the requested pixel height,
            // never below 5: if size 20 spaces 23 pixels and size 17 spaces 20, a request for 20
            // yields 17. Cached entries reflect the typeface current when first computed, so set
            // the typeface before the first lookup.
            while (iLineSize > iSize && iCorrectedSize > 5) {
                iCorrectedSize--;
                p.setTextSize(iCorrectedSize);
                iLineSize = (int) (p.getFontSpacing()+0.5f);
            }

            if (iSize > 0 && iSize < MAX_FONT_MAP)
                g_FontSizeMap[iSize] = iCorrectedSize;
        }

        return iCorrectedSize;
    }
    //------------------------------------------------------------------------------
    public static byte[] GetTextExtent(int iFontSize, String szText)
    //------------------------------------------------------------------------------
    {
        // Ink width goes at byte 0 and ink height at byte 4, each as a 4-byte int from Pack.
        byte byResult[]=new byte[8];

            TextPaint p = new TextPaint();

            Typeface pTypeFace = FontServer.GetTypeFace();
            if (pTypeFace!=null)
                p.setTypeface(pTypeFace);

            p.setAlpha(255);
            p.setTextSize(FontServer.GetCorrectedFontSize(iFontSize));
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.LEFT);
            p.setColor(0xFFFFFFFF);

            Rect rect = new Rect();
            // getTextBounds gives the bounding box of the drawn glyphs, not the advance width that
            // measureText would return.
            p.getTextBounds(szText, 0, szText.length(), rect);

            FontServer.Pack(byResult, 0, rect.width());
            FontServer.Pack(byResult, 4, rect.height());
        return byResult;
    }

    //------------------------------------------------------------------------------
    public static int MaxCharsInLine(int iFontSize, String szText, int iDXMax, int iMaxSearchSize)
    //------------------------------------------------------------------------------
    {
        TextPaint p = new TextPaint();

        Typeface pTypeFace = FontServer.GetTypeFace();
        if (pTypeFace!=null)
            p.setTypeface(pTypeFace);

        p.setAlpha(255);
        p.setTextSize(FontServer.GetCorrectedFontSize(iFontSize));
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(0xFFFFFFFF);

        Rect rect = new Rect();
        p.getTextBounds(szText, 0, szText.length(), rect);

        // Linear search: drop one character at a time from the end until the text fits.

        int iLen = szText.length();

        // Each pass remeasures the first iLen characters, so the result is the longest prefix
        // whose ink fits in iDXMax. It is 0 for an empty string or when not even one character
        // fits.
        while (rect.width() > iDXMax && iLen > 0) {
            iLen--;
            p.getTextBounds(szText, 0, iLen, rect);
        }

        return iLen;
    }
    //------------------------------------------------------------------------------
    public static byte[] CreateGLDIB(int iFontSize, String szText, int iFormat, int iDXMax, int iDYMax, int iTruncMethod, int iMaxLines)
    //------------------------------------------------------------------------------
    {
        TextPaint p = new TextPaint();

        Typeface pTypeFace = FontServer.GetTypeFace();
        if (pTypeFace!=null)
            p.setTypeface(pTypeFace);

        p.setAlpha(255);
        p.setTextSize(FontServer.GetCorrectedFontSize(iFontSize));
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(0xFFFFFFFF);

        Rect rect = new Rect();
        p.getTextBounds(szText, 0, szText.length(), rect);

        // One line's height in pixels; the texture is at least this tall, so text without
        // ascenders or descenders still gets a full line.
        int iLineSize = (int) (p.getFontSpacing()+0.5f);
        int iDYTex=Math.max(iLineSize, rect.height());
        int iDXTex=rect.width();

        CharSequence paintChars = szText;
        StaticLayout sl = null;

        // Text containing a newline is laid out by StaticLayout at the widest line's width. Left
        // maps to ALIGN_NORMAL, right to ALIGN_OPPOSITE, and anything else is centered. The height
        // becomes line count times line height, e.g. three lines at 24 pixels give 72.
        if (szText.indexOf('\n') >= 0) { // Should I check to see if iDXTex fits within the given box?
            SpannableString s = new SpannableString(szText);
            Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_CENTER;

            if ((iFormat & HL_HLEFT) != 0)
                layoutAlign = Layout.Alignment.ALIGN_NORMAL;
            else if ((iFormat & HL_HRIGHT) != 0)
                layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;

            iDXTex = (int) StaticLayout.getDesiredWidth(s, p);
            sl = new StaticLayout(s, p, iDXTex, layoutAlign, 1.0f, 0.0f, false);
            iDYTex = sl.getLineCount()*iLineSize;
        }

        // The width before any clamping, returned as the last int so a caller can compare it with
        // the drawn width.
        int iDXCritical = iDXTex;

        // Text wider than iDXMax is clamped to it. Method 0 ellipsizes single-line text at the end
        // and leaves a multi-line layout to be cut by the draw-time clip. Method 1 rewraps the
        // whole string at the clamped width.
        if (iDXMax < iDXTex) {
            iDXTex = iDXMax;

            if (iTruncMethod ==0) {
                if (sl==null)
                    paintChars =  TextUtils.ellipsize(paintChars, p, iDXTex, TextUtils.TruncateAt.END);
            } else if (iTruncMethod==1) {
                SpannableString s = new SpannableString(szText);
                Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_CENTER;

                if ((iFormat & HL_HLEFT)!=0)
                    layoutAlign = Layout.Alignment.ALIGN_NORMAL;
                else if ((iFormat & HL_HRIGHT)!=0)
                    layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;
                sl = new StaticLayout(s, p, iDXTex, layoutAlign, 1.0f, 0.0f, false);
                int iNLines = sl.getLineCount();
                // Lines are capped at the number of whole lines that fit in iDYMax, kept at one or
                // more, and capped again by iMaxLines when that is positive. For example, 5
                // wrapped lines with iDYMax 70 and line height 24 give 2 lines, 48 pixels high.
                // Extra lines are hidden only by the clip when drawing.
                iNLines = Math.min(iNLines, iDYMax/iLineSize);
                iNLines = Math.max(iNLines, 1);
                if (iMaxLines > 0)
                    iNLines=Math.min(iNLines, iMaxLines);

                iDYTex = iNLines*iLineSize;
            } else {
                System.out.println("UNKNOWN TRUNCATE METHOD:"+iTruncMethod);
                paintChars =  TextUtils.ellipsize(paintChars, p, iDXTex, TextUtils.TruncateAt.END);
            }
        }

        // Vertical center of the drawn area, halved with integer division.
        int iYCTex = iDYTex/2;

        // HardwareOptimized Textures Require Multiple of 4
        int iDYAlloc;
        int iDXAlloc;

        // On TP7 only the width is rounded up to a multiple of 4, so 37 becomes 40 and 36 stays
        // 36; other platforms size both sides through GL_Factory.pow2.
        if (GConnectActivity.s_iPlatformType == GConnectActivity.PLATFORM_TYPE_TP7) {
            iDYAlloc = iDYTex;
            iDXAlloc = (iDXTex / 4) * 4;
            if (iDXAlloc < iDXTex)
                iDXAlloc += 4;
        } else {
            iDYAlloc = GL_Factory.pow2(iDYTex);
            iDXAlloc = GL_Factory.pow2(iDXTex);
        }

        int[] iGLTexID = new int[1];

        // A zero size, such as from empty text, skips the bitmap and texture and leaves texture id
        // 0 in the result.
        if (iDXAlloc > 0 && iDYAlloc > 0) {
            // ALPHA_8 stores only the coverage of the drawn text, not its color.
            Bitmap bmp = Bitmap.createBitmap(iDXAlloc, iDYAlloc, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bmp);

            // For a single line, shifting x by -rect.left starts the ink at column 0, and putting
            // the baseline at iDYTex minus the descent keeps descenders inside the drawn height.
            // Layouts are clipped to the drawn size, which cuts off rows past the line cap and
            // text past the clamped width.
            if (sl==null)
                canvas.drawText(paintChars, 0, paintChars.length(), -rect.left, iDYTex - p.descent(), p);
            else {
                canvas.clipRect(new Rect(0,0,iDXTex,iDYTex));
                sl.draw(canvas);
            }

            // These calls act on the calling thread's current GL context; the new texture stays
            // bound to GL_TEXTURE_2D afterwards, with repeat wrapping and nearest filtering.
            GLES20.glGenTextures(1, iGLTexID, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iGLTexID[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,  GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,  GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,  GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,  GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
            // texImage2D has copied the pixels into GL, so the bitmap can be released at once.
            bmp.recycle();
        }

        // Seven 4-byte ints: texture id, allocated width and height, drawn width and height,
        // vertical center, and width before clamping.
        byte byResult[]=new byte[7*4];
        Pack(byResult, 0, iGLTexID[0]);
        Pack(byResult, 1*4, iDXAlloc);
        Pack(byResult, 2*4, iDYAlloc);
        Pack(byResult, 3*4, iDXTex);
        Pack(byResult, 4*4, iDYTex);
        Pack(byResult, 5*4, iYCTex);
        Pack(byResult, 6*4, iDXCritical);

        return byResult;
    }
    //------------------------------------------------------------------------------
    static void Pack(byte[] pArray, int iOffset, int iVal) {
        // Copies the four bytes that ByteHelper.getLittleEndianInt returns into pArray at iOffset;
        // the array needs room for iOffset plus 4.
        byte[] temp = ByteHelper.getLittleEndianInt(iVal);
        pArray[iOffset+0] = temp[0];
        pArray[iOffset+1] = temp[1];
        pArray[iOffset+2] = temp[2];
        pArray[iOffset+3] = temp[3];
    }
    //------------------------------------------------------------------------------
}
