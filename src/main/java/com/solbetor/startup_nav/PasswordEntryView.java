/*
 * Builds a password prompt for the system held by a controller cell: small captions, the system's
 * name, a text field and a checkbox that switches the field between masked and visible text.
 * OnPostCreate focuses the field and raises the keyboard. OnOK and OnCancel each hide the keyboard
 * and write a result into the cell's definition through SetUserPassword: the typed text on OK,
 * null on cancel. The toolbar it supplies carries the words Cancel, Connect and Enter Password.
 * onLayout stacks the children top to bottom, using button and spacer sizes taken from the
 * controllers view.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solbetor.geometry.RectI;

public class PasswordEntryView extends StartupView implements View.OnClickListener {
    TextView m_pLabelSystem=null;
    TextView m_pLabelSystemName=null;
    TextView m_pLabelPass=null;
    EditText m_pTFPass=null;
    /**
     * Supplies the displayed system name and receives the password through Def(); the constructor
     * dereferences it at once, so it must not be null.
     */
    MyControllerCell m_pCell=null;
    CheckBox m_pCBShow=null;

    public PasswordEntryView(Context ctx,MyControllersView pView,MyControllerCell pCell)
    {
    super(ctx,pView);
    m_pCell=pCell;
    m_pLabelSystem=AddLabelSmall(ctx,"System");
    m_pLabelSystemName=AddLabel(ctx,pCell.Def().toString());
    m_pLabelPass=AddLabelSmall(ctx,"Password");
    m_pTFPass=AddTextField(ctx);
    m_pCBShow=AddCheckBox(ctx,"Show Password");
    m_pLabelSystemName.setTextAppearance(ctx,android.R.style.TextAppearance_Large);
    m_pLabelSystemName.setTextColor(0xff0080ff);
    // Starts masked, replacing the visible-password type that AddTextField sets; onClick switches
    // between the two variations.
    m_pTFPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    m_pCBShow.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {
    // Works in the view's own coordinates from 0,0, with the size taken from the bounds passed in.
    RectI rThis=new RectI(0,0,r-l+1,b-t+1);
    if (rThis.m_iDX>rThis.m_iDY) // landscape
      {
      }
    int iButtonSize=m_pControllersView.ButtonSize();
    int iSpacerSize=m_pControllersView.SpacerSize();
    int iSmallSpace=iButtonSize/8;
    // Insets by one spacer on every side; e.g. a 480-wide view with a 16 spacer leaves 448
    // starting at x=16.
    rThis.m_iDX-=2*iSpacerSize;
    rThis.m_iDY-=2*iSpacerSize;
    rThis.m_iX+=iSpacerSize;
    rThis.m_iY+=iSpacerSize;
    // Children may be at most the inset width and one button size tall; the measured heights then
    // size the caption and checkbox rows.
    int iSpecDX=MeasureSpec.makeMeasureSpec(rThis.m_iDX,MeasureSpec.AT_MOST);
    int iSpecDY=MeasureSpec.makeMeasureSpec(iButtonSize,MeasureSpec.AT_MOST);
    m_pLabelSystem.measure(iSpecDX,iSpecDY);
    m_pLabelSystemName.measure(iSpecDX,iSpecDY);
    m_pLabelPass.measure(iSpecDX,iSpecDY);
    m_pTFPass.measure(iSpecDX,iSpecDY);
    m_pCBShow.measure(iSpecDX,iSpecDY);
    // Both caption rows use the Password label's measured height, so the two small labels get
    // equal strips.
    int iDYLabel=m_pLabelPass.getMeasuredHeight();
    // Each BreakOffTop takes the next strip from the top of what remains; calls whose result is
    // dropped only leave gaps, so reordering them shifts every later child.
    MyControllersView.Layout(m_pLabelSystem,rThis.BreakOffTop(iDYLabel));
    rThis.BreakOffTop(iSpacerSize/2);
    MyControllersView.Layout(m_pLabelSystemName,rThis.BreakOffTop(iButtonSize));
    // A full button-height gap separates the system name from the password block.
    rThis.BreakOffTop(iButtonSize);
    MyControllersView.Layout(m_pLabelPass,rThis.BreakOffTop(iDYLabel));
    rThis.BreakOffTop(iSpacerSize);
    MyControllersView.Layout(m_pTFPass,rThis.BreakOffTop(iButtonSize));
    rThis.BreakOffTop(iSpacerSize/2);
    int iCBSize=m_pCBShow.getMeasuredHeight();
    MyControllersView.Layout(m_pCBShow,rThis.BreakOffTop(iCBSize));
    }

    public void OnCancel()
    {
    InputMethodManager imm=(InputMethodManager)m_pControllersView.GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(m_pTFPass.getWindowToken(),0);
    // Null records that no password was entered, as opposed to an empty one.
    m_pCell.Def().SetUserPassword(null);
    }

    public boolean OnOK()
    {
    InputMethodManager imm=(InputMethodManager)m_pControllersView.GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(m_pTFPass.getWindowToken(),0);
    // An empty field yields an empty string rather than null, so a blank entry stays distinct from
    // a cancel.
    String szPass=m_pTFPass.getText().toString();
    m_pCell.Def().SetUserPassword(szPass);
    return true;
    }

    public void OnPostCreate()
    {
    // The field must have focus before showSoftInput; SHOW_IMPLICIT marks the request as not
    // explicitly made by the user.
    m_pTFPass.requestFocus();
    InputMethodManager lManager=(InputMethodManager)m_pControllersView.GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    lManager.showSoftInput(m_pTFPass,InputMethodManager.SHOW_IMPLICIT);
    }

    public ToolBarContent CreateToolBarView(Context ctx)
    {
    return new ToolBarContent(ctx,m_pControllersView,
        "Cancel","Connect","Enter Password");
    }

    @Override
    public void onClick(View v)
    {
    // The checked state picks the visible or the masked variation of a text input.
    if (v==m_pCBShow)
      {
      if (m_pCBShow.isChecked())
        m_pTFPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      else 
        m_pTFPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
      } 
    }
}
