/*
 * Base view group for the startup screens. It holds the controllers view, which supplies button
 * sizes and the activity. It also offers helpers that create styled labels, a bordered single-line
 * text field, text and image buttons and a checkbox; each helper adds its view as a child before
 * returning it. Subclasses such as the password entry screen call these helpers in their
 * constructors and place the children in their own onLayout, since the base onLayout places
 * nothing. The remaining public methods are empty or neutral defaults, and a subclass overrides
 * the screen events it cares about.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbetor.GConnectActivity;

public class StartupView extends ViewGroup
{
    /**
     * Set by the constructor and read by the helpers for border and padding sizes, so it must not
     * be null.
     */
    MyControllersView m_pControllersView;
    public static final int NILES_COLOR=0xff194379;

    public StartupView(Context ctx,MyControllersView pView)
    {
    super(ctx);
    m_pControllersView=pView;
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {
    }

    /**
     * Medium, white, single-line label; AddLabelSmall differs only in text size and colour.
     */
    TextView AddLabel(Context ctx,String szLabel)
    {
    TextView pText=new TextView(ctx);
    pText.setSingleLine();
    pText.setText(szLabel);
    pText.setTextAppearance(ctx,android.R.style.TextAppearance_Medium);
    pText.setTextColor(0xffffffff);
    pText.setGravity(Gravity.CENTER_VERTICAL);
    // Children are added in call order, which is also their drawing order.
    addView(pText);
    return pText;
    }

    TextView AddLabelSmall(Context ctx,String szLabel)
    {
    TextView pText=new TextView(ctx);
    pText.setSingleLine();
    pText.setText(szLabel);
    pText.setTextAppearance(ctx,android.R.style.TextAppearance_Small);
    pText.setTextColor(0xff808080);
    pText.setGravity(Gravity.CENTER_VERTICAL);
    addView(pText);
    return pText;
    }

    /**
     * Bordered single-line field that shows characters as typed by default; callers wanting
     * masking set another input type afterwards.
     */
    EditText AddTextField(Context ctx)
    {
    EditText pText=new EditText(ctx);
    addView(pText);
    pText.setTextAppearance(ctx,android.R.style.TextAppearance_Medium);
    pText.setTextColor(0xffffffff);
    // Gives the keyboard a Done action instead of moving to a next field.
    pText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // setBackground exists only from API 16; older releases use the deprecated
    // setBackgroundDrawable with the same Border.
    final int sdk=Build.VERSION.SDK_INT;
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN)
      pText.setBackground(new Border(m_pControllersView.ButtonSize()/4,m_pControllersView.ButtonSize())); 
    else
      pText.setBackgroundDrawable(new Border(m_pControllersView.ButtonSize()/4,m_pControllersView.ButtonSize())); 
    // Left padding of a third of a button size keeps text off the border; e.g. a button size of 96
    // gives 32 pixels.
    pText.setPadding(m_pControllersView.ButtonSize()/3,0,0,0);
    pText.setSingleLine();
    pText.setGravity(Gravity.CENTER_VERTICAL);
    pText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    return pText;
    } 

    /**
     * Text button whose transparent fill is replaced by the Border set later, so only the border
     * drawable remains as background.
     */
    Button AddButton(Context ctx,String szLabel)
    {
    Button pBtn=new Button(ctx);
    pBtn.setTextAppearance(ctx,android.R.style.TextAppearance_Widget_Button);
    pBtn.setPadding(0,0,0,0);
    pBtn.setBackgroundColor(0x00000000); 
    pBtn.setTextColor(0xffffffff);
    pBtn.setText(szLabel);
    pBtn.setGravity(Gravity.CENTER);
    final int sdk=Build.VERSION.SDK_INT;
    // setTextAlignment needs API 17; gravity already centres the text, so the else branch only
    // repeats it.
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN_MR1)
      pBtn.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    else pBtn.setGravity(Gravity.CENTER);
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN)
      pBtn.setBackground(new Border(m_pControllersView.ButtonSize()/3,m_pControllersView.ButtonSize())); 
    else
      pBtn.setBackgroundDrawable(new Border(m_pControllersView.ButtonSize()/3,m_pControllersView.ButtonSize())); 
    // Keeps the label's case as given instead of the theme's all-caps button style.
    pBtn.setAllCaps(false);
    addView(pBtn);
    return pBtn;
    }

    /**
     * Image variant: the picture is scaled to fit inside a padding of an eighth of a button size,
     * e.g. 12 pixels for a button size of 96.
     */
    ImageButton AddButton(Context ctx,int iResID)
    {
    ImageButton pBtn=new ImageButton(ctx);
    pBtn.setPadding(0,0,0,0);
    pBtn.setBackgroundColor(0x00000000); 
    pBtn.setImageResource(iResID);
    final int sdk=Build.VERSION.SDK_INT;
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN_MR1)
      pBtn.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN)
      pBtn.setBackground(new Border(m_pControllersView.ButtonSize()/3,m_pControllersView.ButtonSize())); 
    else
      pBtn.setBackgroundDrawable(new Border(m_pControllersView.ButtonSize()/3,m_pControllersView.ButtonSize())); 
    int iPad=m_pControllersView.ButtonSize()/8;
    pBtn.setPadding(iPad,iPad,iPad,iPad);
    pBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
    addView(pBtn);
    return pBtn;
    }

    /**
     * Checkbox with white button-style text; its click listener is left to the caller.
     */
    CheckBox AddCheckBox(Context ctx,String szLabel)
    {
    CheckBox pBtn=new CheckBox(ctx);
    pBtn.setTextAppearance(ctx,android.R.style.TextAppearance_Widget_Button);
    pBtn.setBackgroundColor(0x00000000); 
    pBtn.setTextColor(0xffffffff);
    pBtn.setText(szLabel);
    final int sdk=Build.VERSION.SDK_INT;
    if (sdk>=Build.VERSION_CODES.JELLY_BEAN_MR1)
      pBtn.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    // Only one application type gets a text shadow of radius 6 offset by 3 pixels; every other
    // type keeps plain text.
    switch (GConnectActivity.s_iApplicationType)
      {
      case GConnectActivity.APPLICATION_TYPE_VALIANT:
        pBtn.setShadowLayer(6,3,3,0xff000000);
        break;
      default:
        break;
      }
    pBtn.setAllCaps(false);
    addView(pBtn);
    return pBtn;
    }

    public ToolBarContent CreateToolBarView(Context ctx)
    {
    return new ToolBarContent(ctx,m_pControllersView);
    }

    /**
     * Default OK result is true without storing anything; subclasses return their own.
     */
    public boolean OnOK()
    { return true; }

    /**
     * These hooks do nothing by default, so a subclass overrides only those it needs.
     */
    public void OnCancel()
    { }

    public void OnDismiss()
    { }

    public void OnActivate()
    { }

    public void OnDeactivate()
    { }

    public void OnPostCreate()
    { }
}
