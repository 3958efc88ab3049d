/*
 * Stacks one cell per stored controller definition in a vertical column, with a thin border view
 * above the first cell, between cells and below the last. Taps on a cell's button are forwarded to
 * the main entry view. The cell array and the border array are fixed-size and share the count
 * m_iNCells: slots below it are live, and the border array holds one more live entry than the cell
 * array. Adding and deleting go through the Prefs object as well as the view tree, so stored
 * definitions and shown cells stay paired.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solbetor.Prefs;
import com.solbetor.geometry.RectI;

public class MyControllersContent extends ViewGroup implements View.OnClickListener
{
	MyControllerCell[] m_pCells;
	MyControllerBorder[] m_pBorders;
	int m_iNCells;
	int m_iCellSize;
	
	MainEntryView m_pMainEntryView;

    private static final int CELL_SIZE = 175;
    private static final int BORDER_SIZE = 5;

	private static final int MAX_CELLS = 20;

	public MyControllersContent(Context ctx, MyControllersView pView, MainEntryView pMain)
	{
		super(ctx);
		
		m_pMainEntryView = pMain;
		
		Prefs pPrefs = pView.GetPrefs();
		m_iNCells = Math.min(MAX_CELLS, pPrefs.NControllerDef());
		// Cell height scales with the view's ButtonSize and is capped at CELL_SIZE. For example,
		// ButtonSize 64 gives 64*175/100 = 112 pixels, while ButtonSize 112 would give 196 and is
		// capped to 175.
		m_iCellSize = Math.min(CELL_SIZE, pView.ButtonSize()*CELL_SIZE/100);
		
		m_pCells = new MyControllerCell[MAX_CELLS];
		// There is one border more than there are cells, so n cells are framed by n+1 borders.
		m_pBorders = new MyControllerBorder[MAX_CELLS+1];
		
		for(int i=0; i<m_iNCells; i++) {
			MyControllerCell pCell = new MyControllerCell(ctx, pPrefs.ControllerDefs(i), pMain);
			
			addView(pCell);		
	        m_pCells[i] = pCell;
	        
	        pCell.m_pThisButton.setOnClickListener(this);
		}
		
		for (int i=0; i<=m_iNCells; i++) {
			MyControllerBorder pBorder = new MyControllerBorder(ctx);
			
			addView(pBorder);
			m_pBorders[i] = pBorder;
		}
	}

	
	// ____________________________________________________________________________
	// Layout
	
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        final int iDY = m_iCellSize;

        for (int i=0; i<m_iNCells; i++) {
    		// Each row is a border followed by a cell, so cell i starts at (iDY+5)*i+5. With iDY
    		// 175, cell 2 spans 365 to 540 and the border above it starts at 360.
    		RectI rLabel = new RectI(0, (iDY+BORDER_SIZE)*i + BORDER_SIZE, r-l, iDY);
    		
    		MyControllersView.Layout(m_pCells[i], rLabel);
    	}
   	
    	for (int i=0; i<=m_iNCells; i++) {
    		RectI rBorder = new RectI(0, (iDY+BORDER_SIZE)*i, r-l, BORDER_SIZE);
    		
    		MyControllersView.Layout(m_pBorders[i], rBorder);
    	}
    }
    
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	for (int i=0; i<m_iNCells; i++) {
    		m_pCells[i].measure(widthMeasureSpec, m_iCellSize);
        }
    
    	// The height covers n cells plus n+1 borders; for example, 3 cells of 175 give 525 + 20 =
    	// 545.
    	setMeasuredDimension(widthMeasureSpec, m_iNCells*m_iCellSize + (m_iNCells+1)*BORDER_SIZE);
    }
    	
    
	// ____________________________________________________________________________
	// Cells
	
	public int NCells()
	{
		return m_iNCells;
	}
	
	public MyControllerCell Cell(int iIdx)
	{
		// An out-of-range index returns null rather than throwing.
		if (iIdx < 0 || iIdx >= m_iNCells)
			return null;
		return m_pCells[iIdx];
	}

	public MyControllerCell AllocNewCell(Context ctx, MainEntryView pMain, Prefs pPrefs)
	{
		MyControllerCell pCell = null;
		
		if (m_iNCells < MAX_CELLS)
		{
			// The new definition is stored before any view exists. If Prefs returns null, nothing
			// changes and the method returns null.
			ControllerDef pDef = pPrefs.AddController("New System", "", true, true, false);
			if (pDef != null)
			{
				pCell = new MyControllerCell(ctx, pDef, pMain);
				pCell.m_pThisButton.setOnClickListener(this);
				
				m_pCells[m_iNCells] = pCell;

				++m_iNCells;

				MyControllerBorder pBorder = new MyControllerBorder(ctx);
				// The border for the new bottom edge goes at the incremented count, which keeps
				// one more border than cells.
				m_pBorders[m_iNCells] = pBorder;
				
				addView(pCell);
				addView(pBorder);
			}
		}
		
		return pCell;
	}
	
	public void DeleteCell(MyControllerCell pCell, Prefs pPrefs)
	{
		for (int i=0; i<m_iNCells; i++) {
			if (m_pCells[i] == pCell) {
				pPrefs.DeleteController(pCell.Def());
				removeView(pCell);
				// Layout places borders by index alone, so removing the last border keeps the
				// remaining ones evenly spaced whichever cell was deleted.
				removeView(m_pBorders[m_iNCells]);
	
				--m_iNCells;
				
				// Later cells shift down one slot so that the live cells stay contiguous from
				// index 0.
				for (int j=i; j<m_iNCells; j++) {
					m_pCells[j] = m_pCells[j+1];
				}
				
				break;
			}
		}
	}

	
	// ____________________________________________________________________________
	// Control
	
	void FlagAllSystems()
	{
		for (int i=0; i<m_iNCells; i++) {
			m_pCells[i].SetFlag(true);
		}
	}
	
	void ResetState()
	{
		for (int i=0; i<m_iNCells; i++) {
			m_pCells[i].ResetState();
		}
	}
	
	/**
	 * Unlike DeleteCell, this removes views only and leaves Prefs unchanged.
	 */
	void RemoveFlaggedSystems()
	{
		for (int i=0; i<m_iNCells; ) { // note: flat, does not increment because we delete
			if (m_pCells[i].GetFlag()) {
				removeView(m_pCells[i]);
				// As in DeleteCell, the bottom border goes with the cell.
				removeView(m_pBorders[m_iNCells]);
				--m_iNCells;
				
				for (int j=i; j<m_iNCells; j++) {
					m_pCells[j] = m_pCells[j+1];
				}
			}
			else
				i++;
		}		
	}

	void DeselectAll()
	{
		for (int i=0; i<m_iNCells; i++) {
			m_pCells[i].Deselect();
		}
	}


	@Override
	public void onClick(View v)
	{
		for (int i=0; i<m_iNCells; i++) {
			// The clicked view is matched against each cell's button, because the listener is
			// registered on the buttons rather than on the cells.
			if (v == m_pCells[i].m_pThisButton) {
				m_pMainEntryView.OnClickCell(m_pCells[i]);
				break;
			}
		}
	}
}
