/*
 * A bar that holds the current ToolBarContent and, while switching, the previous one.
 * SetContentView swaps them and records a direction, and the next onLayout runs a 250 ms
 * cross-fade with a half-width slide. The outgoing content stays a child at zero alpha until the
 * next SetContentView removes it. onDraw fills the bar with a vertical gradient whose colours
 * depend on the application type, then strokes a translucent border. Back and next button lookups
 * are passed to the current content.
 */
package com.solbetor.startup_nav;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;
import android.widget.Button;

import com.solbetor.GConnectActivity;
import com.solbetor.geometry.RectI;

public class ToolBar extends ViewGroup
{
    Paint               m_pPaint = null;
    RectF               m_Rect = null;
    ToolBarContent      m_pContentOld = null;
    ToolBarContent      m_pContentCur = null;
    /**
     * Positive slides the new content in from the right, negative from the left; zero means no
     * animation pending.
     */
    int                 m_iAnimateDir = 0;
    MyControllersView   m_pView;

    public ToolBar(Context ctx, MyControllersView pView)
    {
        super(ctx);

        m_pView = pView;

        m_pPaint = new Paint();
        m_Rect   = new RectF(0.0f,0.0f,0.0f,0.0f);

        // Giving the ViewGroup a background also lets its onDraw run, so the gradient is drawn.
        setBackgroundColor(0x00000000);

        // The bar starts with a content, so the later null checks matter only if a null is swapped
        // in.
        m_pContentCur = new ToolBarContent(ctx, pView);
        addView(m_pContentCur);
    }

    // ------------------------------------------------------------------------------
    //
    // ToolBar::GetBackButton
    //
    // ------------------------------------------------------------------------------
    Button GetBackButton()
    {
        return m_pContentCur != null ? m_pContentCur.GetBackButton() : null;
    }

    // ------------------------------------------------------------------------------
    //
    // ToolBar::GetNextButton
    //
    // ------------------------------------------------------------------------------
    Button GetNextButton()
    {
        return m_pContentCur != null ? m_pContentCur.GetNextButton() : null;
    }

    // ------------------------------------------------------------------------------
    //
    // ToolBar::onMeasure
    //
    // ------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both children get the bar's specs, so the outgoing content keeps its size during a swap.
        if(m_pContentCur != null)
           m_pContentCur.measure(widthMeasureSpec, heightMeasureSpec);
        if(m_pContentOld != null)
            m_pContentOld.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    // ------------------------------------------------------------------------------
    //
    // ToolBar::onLayout
    //
    // ------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Kept for onDraw, which sizes the gradient and border from it.
        m_Rect = new RectF(0.0f,0.0f,r - l,b - t);
        RectI rContent = new RectI(0,0, r - l, b - t);

        // Slide distance is half the width, e.g. 240 px on a 480 px bar.
        int iDX = rContent.m_iDX / 2;

        if(m_pContentCur != null)
        {
            // Both contents fill the whole bar and overlap; only translation and alpha separate
            // them.
            m_pContentCur.measure(rContent.m_iDX, rContent.m_iDY);
            m_pView.Layout(m_pContentCur, rContent);
        }

        if(m_pContentOld != null)
        {
            m_pContentOld.measure(rContent.m_iDX, rContent.m_iDY);
            m_pView.Layout(m_pContentOld, rContent);
        }

        // Animates only when both contents exist. m_iAnimateDir is reset afterwards so later
        // layout passes, a change of size among them, do not replay the slide.
        if(m_iAnimateDir != 0 && m_pContentOld != null && m_pContentCur != null)
        {
            ObjectAnimator pAnimators[] = new ObjectAnimator[4];

            pAnimators[0] = ObjectAnimator.ofFloat(m_pContentCur, "alpha", new float[] {0.0f,  1.0f});
            pAnimators[1] = ObjectAnimator.ofFloat(m_pContentOld, "alpha", new float[] {1.0f,  0.0f});

            if(m_iAnimateDir > 0)
            {
                // Forward: the old content slides left while the new one arrives from the right,
                // e.g. old 0 to -240 and new 240 to 0.
                pAnimators[2] = ObjectAnimator.ofFloat(m_pContentOld, "translationX", new float[] {0.0f,  -iDX});
                pAnimators[3] = ObjectAnimator.ofFloat(m_pContentCur, "translationX", new float[] {iDX, 0.0f});
            }
            else
            {
                // Backward mirrors this: the old content moves right and the new one comes from
                // the left.
                pAnimators[2] = ObjectAnimator.ofFloat(m_pContentOld, "translationX", new float[] {0.0f,  iDX});
                pAnimators[3] = ObjectAnimator.ofFloat(m_pContentCur, "translationX", new float[] {-iDX, 0.0f});
            }

            AnimatorSet pSet = new AnimatorSet();
            pSet.playTogether(pAnimators);
            pSet.setDuration(250);
            pSet.start();

            m_iAnimateDir = 0;
        }
    }


    // ------------------------------------------------------------------------------
    //
    // ToolBar::SetContentView
    //
    // ------------------------------------------------------------------------------
    void SetContentView(ToolBarContent pView, int iDir)
    {
        // The content before the current one is dropped first, so at most the old and the new
        // content remain as children.
        if(m_pContentOld != null)
        {
            removeView(m_pContentOld);
            m_pContentOld = null;
        }

        m_pContentOld = m_pContentCur;
        m_pContentCur = pView;

        if(m_pContentOld != null)
        {
            // The new content starts invisible so it does not show at full alpha before the fade
            // begins in onLayout.
            m_pContentCur.setAlpha(0.0f);
            // Zero slides as a negative direction does; it must not read as no transition.
            m_iAnimateDir = (iDir != 0) ? iDir : -1;
        }
        else
            m_iAnimateDir = 0;

        addView(pView);

        invalidate();
        // Marks the bar for a layout pass, where onLayout starts the pending animation; addView
        // also requests layout.
        forceLayout();
    }

    // ------------------------------------------------------------------------------
    //
    // ToolBar::onDraw
    //
    // ------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas c)
    {
        final int iColorT_0 = 0xFFA0A0A0;
        final int iColorB_0 = 0xFF909090;
        final int iColorT_1 = 0xC8FFFFFF;
        final int iColorB_1 = 0xC0FFFFFF;
        final int iColorB   = 0x40FFFFFF;
        int iT = iColorT_0;
        int iB = iColorB_0;
        // Only this application type overrides the default top and bottom colours.
        switch (GConnectActivity.s_iApplicationType)
        {
            case GConnectActivity.APPLICATION_TYPE_VALIANT:
                iT = iColorT_1;
                iB = iColorB_1;
                break;
        }

        // The gradient runs top to bottom over m_Rect, which has zero size until the first layout.
        Shader gradient = new LinearGradient(0, 0, 0, m_Rect.bottom, iT, iB, Shader.TileMode.CLAMP);
        m_pPaint.setShader(gradient);
        m_pPaint.setStyle(Paint.Style.FILL);
        c.drawRect(m_Rect, m_pPaint);

        // The shader is cleared so the border uses the plain translucent colour.
        m_pPaint.setShader(null);
        m_pPaint.setStyle(Paint.Style.STROKE);
        m_pPaint.setColor(iColorB);
        m_pPaint.setStrokeWidth(2.0f);
        c.drawRect(m_Rect, m_pPaint);
    }
}
