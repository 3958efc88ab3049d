/*
 * A list row for one system: an icon from the wifi_icon drawable at the left, the system name, and
 * a Save button at the right that is dimmed and disabled when the known-system flag is set.
 * onMeasure caps the button at limits derived from the controllers view's button size. onLayout
 * carves the row from both ends, using the row height as its unit. The row claims touch gestures
 * that start on it. Tapping Save highlights the row and passes its name to the owning
 * SystemDefView through OnSelectLocal, and Deselect clears that highlight.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.geometry.RectI;

public class SystemCell extends ViewGroup implements View.OnClickListener {
    TextView m_pLabel=null;
    /**
     * Set and read only through SetFlag and GetFlag; nothing here acts on it.
     */
    boolean m_bFlag=false;
    /**
     * Set on ACTION_DOWN and cleared by Deselect; an ACTION_UP is claimed only while it is set.
     */
    boolean m_bHaveTouch=false;
    SystemDefView m_pSysDefView=null;
    ImageView m_pIcon=null;
    Button m_pButton=null;

    public SystemCell(Context ctx,String szLabel,SystemDefView pSystemDefView,boolean bKnownSystem)
    {
    super(ctx);
    m_pSysDefView=pSystemDefView;
    m_pLabel=new TextView(ctx);
    m_pLabel.setSingleLine();
    m_pLabel.setText(szLabel);
    m_pLabel.setTextAppearance(ctx,android.R.style.TextAppearance_Medium);
    m_pLabel.setTextColor(0xffffffff);
    m_pLabel.setGravity(Gravity.CENTER_VERTICAL);
    addView(m_pLabel);  
    m_pIcon=new ImageView(ctx);
    m_pIcon.setImageResource(R.drawable.wifi_icon);
    addView(m_pIcon);  
    m_pButton=new Button(ctx);
    m_pButton.setTextAppearance(ctx,android.R.style.TextAppearance_Widget_Button);
    m_pButton.setPadding(0,0,0,0);
    m_pButton.setBackgroundColor(0x00000000); 
    m_pButton.setTextColor(0xffffffff);
    m_pButton.setText("Save");
    m_pButton.setGravity(Gravity.CENTER);
    final int sdk=Build.VERSION.SDK_INT;
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN_MR1)
      m_pButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    else m_pButton.setGravity(Gravity.CENTER);
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN)
      m_pButton.setBackground(new Border(pSystemDefView.m_pControllersView.ButtonSize()/4,pSystemDefView.m_pControllersView.ButtonSize())); 
    else
      m_pButton.setBackgroundDrawable(new Border(pSystemDefView.m_pControllersView.ButtonSize()/4,pSystemDefView.m_pControllersView.ButtonSize())); 
    m_pButton.setAllCaps(false);
    m_pButton.setPadding(0,0,0,0);
    addView(m_pButton);
    // A disabled button delivers no clicks, so a known system can never be selected through Save.
    if (bKnownSystem)
      {
      m_pButton.setEnabled(false);
      m_pButton.setAlpha(0.5f);
      }
    m_pButton.setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
    m_pLabel.measure(widthMeasureSpec,heightMeasureSpec);
    m_pIcon.measure(widthMeasureSpec,heightMeasureSpec);
    int iButtonSize=m_pSysDefView.m_pControllersView.ButtonSize();
    // Caps the button at 150% of the button size wide and 80% tall, e.g. 144 by 76 for a button
    // size of 96.
    int iDXMax=iButtonSize*150/100;
    int iDYMax=iButtonSize*80/100;
    m_pButton.measure(MeasureSpec.makeMeasureSpec(iDXMax,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(iDYMax,MeasureSpec.AT_MOST));
    setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {
    RectI rThis=new RectI(0,0,r-l,b-t);
    // Reserves a right margin of a quarter of the row height, e.g. 25 pixels on a 100-pixel row,
    // before the button strip.
    rThis.BreakOffRight(rThis.m_iDY/4);
    int iButtonDX=m_pButton.getMeasuredWidth();
    int iButtonDY=m_pButton.getMeasuredHeight();
    RectI rButton=rThis.BreakOffRight(iButtonDX);
    // Centres the button vertically at its measured height; setHeight and setWidth pin it to that
    // rectangle.
    rButton.CenterDownToY(iButtonDY);
    m_pButton.setHeight(rButton.m_iDY);
    m_pButton.setWidth(rButton.m_iDX);
    MyControllersView.Layout(m_pButton,rButton);
    // Left side: a quarter-height margin, a square icon as wide as the row is tall, another
    // quarter-height gap, then the label fills the rest, centred at its own height.
    rThis.BreakOffLeft(rThis.m_iDY/4);
    RectI rIcon=rThis.BreakOffLeft(rThis.m_iDY);
    MyControllersView.Layout(m_pIcon,rIcon);
    rThis.BreakOffLeft(rThis.m_iDY/4);
    rThis.CenterDownToY(m_pLabel.getMeasuredHeight());
    MyControllersView.Layout(m_pLabel,rThis);
    }

    void SetFlag(boolean bSet)
    { m_bFlag=bSet; }

    boolean GetFlag()
    { return m_bFlag; }

    String GetSystemName()
    {
    // The label text doubles as the system's name passed to OnSelectLocal.
    return m_pLabel.getText().toString();
    }

    void Deselect()
    { 
    setBackgroundColor(0x00000000); // transparent
    m_bHaveTouch=false;
    }

    @Override 
    public boolean onTouchEvent(MotionEvent ev)
    {
    boolean bAccept=false;
    // Masking strips pointer-index bits so the switch sees the plain action code.
    final int iAction=MotionEventCompat.getActionMasked(ev);
    switch (iAction)
      {
      // Claiming the down is what makes the framework deliver the rest of the gesture to this
      // view.
      case MotionEvent.ACTION_DOWN:
        bAccept=true;
        m_bHaveTouch=true;
        break;
      case MotionEvent.ACTION_UP:
        // An up counts only after this view claimed the matching down.
        if (m_bHaveTouch)
          bAccept=true;
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_MOVE:
      default:
        break;
      }
    return bAccept;
    }

    public void onClick(View v)
    { 
    // The highlight is set before the owner is notified and stays until Deselect clears it.
    setBackgroundColor(0xff0000ff); // blue highlight
    m_pSysDefView.OnSelectLocal(GetSystemName());
    }
}
