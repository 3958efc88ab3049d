/*
 * Builds the Android form that edits or adds one controller definition: name and password fields,
 * a save-password checkbox, optional auto-connect and local-only checkboxes, a search button and,
 * when editing, an optional delete button. The constructor fills the form from the cell's
 * definition and starts a timer task that polls RTSPLIB network discovery every 500 ms from a
 * background thread. The task shows the search button when a discovered system name matches no
 * saved definition. OnOK rejects duplicate names, then writes the form back into the definition
 * and the prefs. OnCancel, OnDeactivate and OnSelectLocal stop the polling, and OnActivate
 * restarts it.
 */
package com.solbetor.startup_nav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelio.R;
import com.solbetor.GConnectActivity;
import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;
import com.solbetor.graphics.RTSPLIB;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for every button and checkbox; onClick tells them apart by
 * identity.
 */
public class SystemDefView extends StartupView implements View.OnClickListener
{
    public static final int OPT_SHOW_DEL_BUTTON = 0x2;

    TextView m_pLabelName = null;
    EditText m_pTFName = null;
    TextView m_pLabelPass = null;
    EditText m_pTFPass = null;
    ImageButton m_pSearchButton = null;
    CheckBox m_pAnySystemCB = null;
    CheckBox m_pSavePasswordCB = null;
    CheckBox m_pAutoConnectCB = null;
    /**
     * The cell being edited; its definition is captured once as m_pDef and edited in place by
     * OnOK.
     */
    MyControllerCell m_pCell = null;
    /**
     * OnOK's duplicate-name loop compares definitions by reference against this one, so the
     * definition being edited is never counted as a clash.
     */
    ControllerDef m_pDef = null;
    MyControllersListView m_pList = null;

    public enum SYSTEM_VIEW_CTX {SYSTEM_VIEW_CTX_EDIT, SYSTEM_VIEW_CTX_ADDNEW}

    /**
     * Chooses the toolbar title, whether a delete button is offered, and whether cancelling
     * removes the cell.
     */
    SYSTEM_VIEW_CTX m_eCTX = null;

    /**
     * Null whenever polling is stopped; StartTimerTask tests it so repeated activation never
     * starts a second timer.
     */
    Timer m_pLocalSearchTimer = null;

    /**
     * Last visibility the timer thread posted for the search button, so the UI thread is only
     * called when the visibility changes.
     */
    boolean m_bSearchButton = false;

    /**
     * Stays null unless editing with more than one definition; onLayout and onClick both test it.
     */
    ImageButton m_pDelButton = null;


    // ------------------------------------------------------------------------------
    //
    // SystemDefView::SystemDefView
    //
    // ------------------------------------------------------------------------------
    public SystemDefView(Context ctx, MyControllersView pView, MyControllerCell pCell, SYSTEM_VIEW_CTX eCTX, MyControllersListView pList)
    {
        super(ctx, pView);
        m_pCell     = pCell;
        // Must be set before Init, which reads the definition to fill every field.
        m_pDef      = pCell.Def();
        m_pList     = pList;
        m_eCTX      = eCTX;

        Init(ctx, eCTX);
        // Runs after Init because the task reads m_pSearchButton and m_pAnySystemCB.
        StartTimerTask();
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::StartTimerTask
    //
    // ------------------------------------------------------------------------------
    protected void StartTimerTask()
    {
        if(m_pLocalSearchTimer == null)
        {
            m_pLocalSearchTimer = new Timer();
            // Zero delay and a 500 ms period, so the first poll runs at once on the timer's own
            // thread, not the UI thread.
            m_pLocalSearchTimer.schedule(new QueryLocalAvailabilityTask(
                m_pControllersView.GetActivity()), 0, 500);
        }
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::StopTimerTask
    //
    // ------------------------------------------------------------------------------
    protected void StopTimerTask()
    {
        if(m_pLocalSearchTimer != null)
            m_pLocalSearchTimer.cancel();
        // A cancelled java.util.Timer cannot be rescheduled, so the field is cleared to let
        // StartTimerTask build a fresh one.
        m_pLocalSearchTimer = null;
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::Init
    //
    // ------------------------------------------------------------------------------
    protected void Init(Context ctx, SYSTEM_VIEW_CTX eCTX)
    {
        m_pLabelName = AddLabel(ctx, "System Name");
        m_pTFName = AddTextField(ctx);
        m_pLabelPass = AddLabel(ctx, "Password");
        m_pTFPass = AddTextField(ctx);

        m_pSearchButton = new ImageButton(ctx);
        m_pSearchButton.setImageResource(R.drawable.wifi_button);
        m_pSearchButton.setScaleType(ImageView.ScaleType.FIT_XY);
        m_pSearchButton.setAdjustViewBounds(true);
        m_pSearchButton.setPadding(0, 0, 0 ,0);
        m_pSearchButton.setBackgroundResource(0);
        addView(m_pSearchButton);
        m_pSearchButton.setOnClickListener(this);

        // The local-only checkbox exists only for this application type with exactly one
        // definition; otherwise the field stays null and every later use checks for that.
        if(GConnectActivity.s_iApplicationType == GConnectActivity.APPLICATION_TYPE_VALIANT &&
            m_pControllersView.GetPrefs().NControllerDef() == 1)
        {
            m_pAnySystemCB = AddCheckBox(ctx, "Local Connections Only");
            m_pAnySystemCB.setOnClickListener(this);
            m_pAnySystemCB.setChecked((m_pDef.Flags() & ControllerDef.FLAG_ANY_SYSTEM) != 0);
        }

        m_pSavePasswordCB = AddCheckBox(ctx, "Save Password");
        m_pSavePasswordCB.setOnClickListener(this);

        // Auto-connect also needs exactly one definition, so it exists whenever the local-only
        // checkbox does; SetLocalSystemMode relies on this.
        if(m_pControllersView.GetPrefs().NControllerDef() == 1)
        {
            m_pAutoConnectCB = AddCheckBox(ctx, "Connect Automatically");
            m_pAutoConnectCB.setOnClickListener(this);
            m_pAutoConnectCB.setChecked(m_pDef.AutoConnect());
        }

        m_pTFPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        m_pTFName.setText(m_pDef.toString());
        m_pTFPass.setText(m_pDef.Password());
        m_pSavePasswordCB.setChecked(m_pDef.HavePassword());

        // A definition without a stored password starts with the field disabled; onClick
        // re-enables it when save-password is ticked.
        if(m_pDef.HavePassword() == false)
            m_pTFPass.setEnabled(false);

        // Requiring more than one definition means the last remaining definition can never be
        // deleted from this form.
        if(eCTX == SYSTEM_VIEW_CTX.SYSTEM_VIEW_CTX_EDIT && m_pControllersView.GetPrefs().NControllerDef() > 1)
        {
            m_pDelButton = new ImageButton(ctx);
            m_pDelButton.setImageResource(R.drawable.trash_button);
            m_pDelButton.setScaleType(ImageView.ScaleType.FIT_XY);
            m_pDelButton.setAdjustViewBounds(true);
            m_pDelButton.setPadding(0, 0, 0 ,0);
            m_pDelButton.setBackgroundResource(0);
            addView(m_pDelButton);
            m_pDelButton.setOnClickListener(this);
        }

        // Runs after the fields are filled, since local mode blanks and greys them. Without the
        // Local Connections Only checkbox OnOK saves the fields, so they are left as filled.
        if(m_pAnySystemCB != null && (m_pDef.Flags() & ControllerDef.FLAG_ANY_SYSTEM) != 0)
            SetLocalSystemMode(true);
        // Starts fully transparent; the polling task raises it to 1 once an undefined system is
        // discovered.
        m_pSearchButton.setAlpha(0.f);
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::onLayout
    //
    // ------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Android's right and bottom edges are exclusive: l=0 and r=480 gives a width of 480.
        RectI rThis = new RectI(0,0, r - l, b - t);
        // Landscape when wider than tall; landscape puts each label beside its field instead of
        // above it.
        boolean bLS = false;
        if(rThis.m_iDX > rThis.m_iDY)
            bLS = true;
        int         iButtonSize = m_pControllersView.ButtonSize();
        int         iSpacerSize = m_pControllersView.SpacerSize();
        int         iCBSize;

        // Shrinks the area by one spacer on every side, e.g. 480x800 with spacer 10 becomes
        // 460x780 at (10,10).
        rThis.m_iDX -= (iSpacerSize * 2);
        rThis.m_iDY -= (iSpacerSize * 2);
        rThis.m_iX  += iSpacerSize;
        rThis.m_iY  += iSpacerSize;

        // The bottom strip is button size plus an eighth: with 64 px buttons the inset is 8, the
        // strip is 72 tall, and trimming 8 from the right and 8 from the bottom leaves a 64 px
        // row.
        int iInset = iButtonSize / 8;
        RectI rButtons = rThis.BreakOffBottom(iButtonSize + iInset);
        rButtons.BreakOffRight(iInset);
        rButtons.BreakOffBottom(iInset);

        // Buttons fill the strip from the right, with the delete button outermost and the search
        // button to its left, each followed by an inset gap.
        if(m_pDelButton != null)
        {
            m_pControllersView.Layout(m_pDelButton, rButtons.BreakOffRight(iButtonSize));
            rButtons.BreakOffRight(iInset);
        }

        if(m_pSearchButton != null)
        {
            m_pControllersView.Layout(m_pSearchButton, rButtons.BreakOffRight(iButtonSize));
            rButtons.BreakOffRight(iInset);
        }

        if(m_pAnySystemCB != null)
        {
            m_pAnySystemCB.measure(rThis.m_iDX, rThis.m_iDY);
            iCBSize = m_pAnySystemCB.getMeasuredHeight();
            m_pControllersView.Layout(m_pAnySystemCB, rThis.BreakOffTop(iCBSize));
            // Leaves a gap of one checkbox height under the local-only row.
            rThis.BreakOffTop(iCBSize);
        }

        m_pLabelName.measure(rThis.m_iDX, rThis.m_iDY);
        m_pLabelPass.measure(rThis.m_iDX, rThis.m_iDY);
        // Only the name label's height is used, for both label rows.
        int iDYLabel = m_pLabelName.getMeasuredHeight();

        if(bLS)
        {
            // Label column width is the wider label plus two spacers, so both fields start at the
            // same x.
            int iDXLabel = Math.max(m_pLabelName.getMeasuredWidth(), m_pLabelPass.getMeasuredWidth());
            iDXLabel += iSpacerSize * 2;

            RectI rName = rThis.BreakOffTop(iButtonSize);
            m_pControllersView.Layout(m_pLabelName, rName.BreakOffLeft(iDXLabel));
            m_pTFName.measure(rName.m_iDX, rName.m_iDY);
            m_pControllersView.Layout(m_pTFName, rName);
            rThis.BreakOffTop(iSpacerSize);

            // Measured with the name row's remaining size so both fields get the same width.
            m_pTFPass.measure(rName.m_iDX, rName.m_iDY);
            RectI rPass = rThis.BreakOffTop(iButtonSize);
            m_pControllersView.Layout(m_pLabelPass, rPass.BreakOffLeft(iDXLabel));
            m_pControllersView.Layout(m_pTFPass, rPass);
        }
        else
        {
            m_pControllersView.Layout(m_pLabelName, rThis.BreakOffTop(iDYLabel));
            rThis.BreakOffTop(iSpacerSize);
            RectI rName = rThis.BreakOffTop(iButtonSize);
            m_pTFName.measure(rName.m_iDX, rName.m_iDY);
            m_pControllersView.Layout(m_pTFName, rName);
            rThis.BreakOffTop(iSpacerSize);

            m_pTFPass.measure(rName.m_iDX, rName.m_iDY);
            m_pControllersView.Layout(m_pLabelPass, rThis.BreakOffTop(iDYLabel));
            rThis.BreakOffTop(iSpacerSize);
            RectI rPass = rThis.BreakOffTop(iButtonSize);
            m_pControllersView.Layout(m_pTFPass, rPass);
        }

        rThis.BreakOffTop(iSpacerSize);

        m_pSavePasswordCB.measure(rThis.m_iDX, rThis.m_iDY);
        iCBSize = m_pSavePasswordCB.getMeasuredHeight();
        m_pControllersView.Layout(m_pSavePasswordCB, rThis.BreakOffTop(iCBSize));

        // The auto-connect row sits directly under save-password with no gap.
        if(m_pAutoConnectCB != null)
        {
            m_pAutoConnectCB.measure(rThis.m_iDX, rThis.m_iDY);
            iCBSize = m_pSavePasswordCB.getMeasuredHeight();
            m_pControllersView.Layout(m_pAutoConnectCB, rThis.BreakOffTop(iCBSize));
        }
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::OnActivate
    //
    // ------------------------------------------------------------------------------
    public void OnActivate()
    {
        // Polling runs only while this form is active.
        StartTimerTask();
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::OnDeactivate
    //
    // ------------------------------------------------------------------------------
    public void OnDeactivate()
    {
        StopTimerTask();
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::OnCancel
    //
    // ------------------------------------------------------------------------------
    public void OnCancel()
    {
        // Polling stops first so the background task no longer touches this form once it is
        // dismissed.
        StopTimerTask();

        InputMethodManager imm = (InputMethodManager)m_pControllersView.GetActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_pTFName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_pTFPass.getWindowToken(), 0);
        // In the add-new context the cell exists only for this form, so cancelling removes it; an
        // edited cell is kept.
        if(m_eCTX == SYSTEM_VIEW_CTX.SYSTEM_VIEW_CTX_ADDNEW)
            m_pControllersView.DeleteCell(m_pCell);
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::OnOK
    //
    // ------------------------------------------------------------------------------
    public boolean OnOK()
    {
        InputMethodManager imm = (InputMethodManager)m_pControllersView.GetActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_pTFName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_pTFPass.getWindowToken(), 0);

        String sName = m_pTFName.getText().toString();
        String sPass = m_pTFPass.getText().toString();
        String szName;

        Prefs pPrefs = m_pControllersView.GetPrefs();
        int iNCtlrs = pPrefs.NControllerDef();
        ControllerDef pDef;

        // Exact, case-sensitive match against every other definition; on a clash a dialog is shown
        // and false is returned before anything is changed.
        for(int i = 0; i < iNCtlrs; ++i)
        {
            pDef = pPrefs.ControllerDefs(i);
            if(pDef != m_pDef)
            {
                szName = pDef.toString();
                if(szName.equals(sName))
                {
                    Context ctx = m_pControllersView.GetActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage("This system name is already in use");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                    return false;
                }
            }
        }

        boolean     bLocalMode = false;

        // The local-only choice is stored even when every other input is ignored.
        if(m_pAnySystemCB != null)
        {
            m_pDef.AnySystem(m_pAnySystemCB.isChecked());
            if(m_pAnySystemCB.isChecked())
                bLocalMode = true;
        }

        // In local mode the name and password are left as stored, because SetLocalSystemMode
        // blanked the fields.
        if(bLocalMode == false)
        {
            m_pDef.SetName(sName);

            // Unticking save-password clears any stored password rather than keeping the old one.
            if(m_pSavePasswordCB.isChecked())
                m_pDef.SetPassword(sPass);
            else
                m_pDef.ResetPassword();
        }

        if(m_pAutoConnectCB != null)
            m_pDef.AutoConnect(m_pAutoConnectCB.isChecked());

        // Prefs are written before the cell refreshes its display from the updated definition.
        m_pControllersView.WritePrefs();
        m_pCell.UpdateData();

        return true;
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::onClick
    //
    // ------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        if(v == m_pAnySystemCB)
        {
            SetLocalSystemMode(m_pAnySystemCB.isChecked());
            return;
        }

        if(v == m_pSavePasswordCB)
        {
            if(m_pSavePasswordCB.isChecked())
                m_pTFPass.setEnabled(true);
            else
            {
                // The field is cleared as well as disabled, so hidden text is not kept.
                m_pTFPass.setText("");
                m_pTFPass.setEnabled(false);
            }
        }
        if(v == m_pSearchButton)
        {
            // The scan view gets the activity's base context and this form as its owner;
            // OnSelectLocal is what fills the name and pops back.
            Context ctx = m_pControllersView.GetActivity().getBaseContext();
            NetworkScanView pView = new NetworkScanView(ctx, m_pControllersView, this);
            m_pControllersView.PushView(pView);
        }

        if(v == m_pDelButton)
        {
            Context ctx = m_pControllersView.GetActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Are you sure you want to delete this System?");
            // Only a Yes button is added; cancelable lets the dialog be dismissed without
            // deleting.
            builder.setCancelable(true);
            builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cell is deleted and this form popped, without OnOK's write-back.
                        m_pControllersView.DeleteCell(m_pCell);
                        m_pControllersView.PopView();
                    }
                });

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::CreateToolBarView
    //
    // ------------------------------------------------------------------------------
    public ToolBarContent CreateToolBarView(Context ctx)
    {
        if(m_eCTX == SYSTEM_VIEW_CTX.SYSTEM_VIEW_CTX_ADDNEW)
            return new ToolBarContent(ctx, m_pControllersView, "< Cancel", "Done", "Add New System");
        return new ToolBarContent(ctx, m_pControllersView, "< Cancel", "Done", "Edit System");
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::OnSelectLocal
    //
    // ------------------------------------------------------------------------------
    void OnSelectLocal(String szName)
    {
        // Stops polling before the name is set and the top view popped; it restarts only through
        // OnActivate or StartTimerTask.
        StopTimerTask();
        m_pTFName.setText(szName);
        m_pControllersView.PopView();
    }

    // ------------------------------------------------------------------------------
    //
    // SystemDefView::SetLocalSystemMode
    //
    // ------------------------------------------------------------------------------
    void SetLocalSystemMode(boolean bLocalMode)
    {
        float fAlpha = 1.0f;
        boolean bEnable = true;

        if(bLocalMode)
        {
            // Local mode dims the controls to half alpha, disables them and blanks both fields.
            fAlpha = 0.5f;
            bEnable = false;
            m_pTFName.setText("");
            m_pTFPass.setText("");
        }
        else
        {
            // Leaving local mode restores the stored definition, not anything typed before.
            m_pTFName.setText(m_pDef.toString());
            m_pTFPass.setText(m_pDef.Password());
        }

        m_pTFName.setAlpha(fAlpha);
        m_pTFPass.setAlpha(fAlpha);
        m_pAutoConnectCB.setAlpha(fAlpha);
        m_pSavePasswordCB.setAlpha(fAlpha);
        m_pLabelName.setAlpha(fAlpha);
        m_pLabelPass.setAlpha(fAlpha);

        m_pAutoConnectCB.setEnabled(bEnable);
        m_pSavePasswordCB.setEnabled(bEnable);
        m_pTFName.setEnabled(bEnable);
        // The password field follows the save-password checkbox, matching the rule used in Init.
        m_pTFPass.setEnabled(bEnable && m_pSavePasswordCB.isChecked());
    }

    // ----------------------------------------------------------------------------------------------------
    //
    // QueryLocalAvailabilityTask
    //
    // ----------------------------------------------------------------------------------------------------
    class QueryLocalAvailabilityTask extends TimerTask
    {
        /**
         * Used only to post search-button changes back to the UI thread.
         */
        MyControllersActivity      m_pContext;

        // ------------------------------------------------------------------------------
        //
        // QueryLocalAvailabilityTask::QueryLocalAvailabilityTask
        //
        // ------------------------------------------------------------------------------
        public QueryLocalAvailabilityTask(MyControllersActivity pContext)
        {
            m_pContext = pContext;
        }

        // ------------------------------------------------------------------------------
        //
        // QueryLocalAvailabilityTask::run
        //
        // ------------------------------------------------------------------------------
        public void run()
        {
            // Starts and checks discovery on every 500 ms tick, on the timer thread.
            RTSPLIB.BeginNetworkDiscovery(GConnectActivity.s_iApplicationType, 0);
            RTSPLIB.CheckLocalDiscovery();

            m_pList.Content();

            boolean     bShowIt = false;
            String      szName;
            ControllerDef pDef;
            boolean     bFoundIt;

            Prefs pPrefs = m_pControllersView.GetPrefs();

            int nControllers = RTSPLIB.NLocalDiscovery();
            int iFound, iLook;

            // Show the search button only if a discovered system is not yet defined
            for(iFound = 0; iFound < nControllers && bShowIt == false; ++iFound)
            {
                szName = RTSPLIB.LocalDiscoverySystem(iFound);
                bFoundIt = false;
                for(iLook = 0; iLook < pPrefs.NControllerDef() && bFoundIt == false; ++iLook)
                {
                    pDef = pPrefs.ControllerDefs(iLook);
                    if(szName.equals(pDef.toString()))
                        bFoundIt = true;
                }
                if(bFoundIt == false)
                    bShowIt = true;
            }

            // In local mode the search button is always hidden.
            if(m_pAnySystemCB != null && m_pAnySystemCB.isChecked())
                bShowIt = false;

            if(bShowIt != m_bSearchButton)
            {
                // A final copy is needed for the Runnable; m_bSearchButton is updated here, on the
                // timer thread, before the post.
                final boolean bMyShowIt = bShowIt;
                m_bSearchButton = bShowIt;
                m_pContext.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(bMyShowIt)
                                m_pSearchButton.setAlpha(1.0f);
                            else
                                m_pSearchButton.setAlpha(0.0f);
                        }
                    }
                );
            }
        }
    }
}
