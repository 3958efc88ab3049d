/*
 * Keeps a vertical list of up to 100 SystemCell rows, one per system name, each 125 pixels high
 * with no gap between rows. FlagAllSystems, EnsureSystem and RemoveFlaggedSystems work together as
 * a mark-and-sweep. A caller can flag every cell, call EnsureSystem for each name found so
 * existing cells are unflagged and new names get cells, then remove the cells still flagged.
 */
package com.solbetor.startup_nav;

import android.content.Context;
import android.view.ViewGroup;

import com.solbetor.geometry.RectI;

public class NetworkScanContent extends ViewGroup
{
	SystemCell[] m_pCells;
	int m_iNCells;

    private static final int CELL_SIZE = 125;

	private static final int MAX_CELLS = 100;

	public NetworkScanContent(Context ctx)
	{
		super(ctx);
		
		m_pCells = new SystemCell[MAX_CELLS];
		m_iNCells = 0;
	}
	
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        final int iDY = CELL_SIZE;

        for (int i=0; i<m_iNCells; i++) {
    		RectI rLabel = new RectI(0, iDY*i, r-l, iDY);
    		
    		MyControllersView.Layout(m_pCells[i], rLabel);
    	}
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	for (int i=0; i<m_iNCells; i++) {
    		m_pCells[i].measure(widthMeasureSpec, CELL_SIZE);
        }
    
    	// The height is simply rows times 125; for example, 4 systems give 500 pixels.
    	setMeasuredDimension(widthMeasureSpec, m_iNCells*CELL_SIZE);
    }

	
    // ____________________________________________________________________________
	// Control

	void FlagAllSystems()
	{
		for (int i=0; i<m_iNCells; i++) {
			m_pCells[i].SetFlag(true);
		}
	}
	
	void RemoveFlaggedSystems()
	{
		for (int i=0; i<m_iNCells; ) { // note: flat, does not increment because we delete
			if (m_pCells[i].GetFlag()) {
				removeView(m_pCells[i]);
				--m_iNCells;
				
				// Shifting later cells down keeps the live cells contiguous. Because i stays put,
				// the shifted cell is checked next.
				for (int j=i; j<m_iNCells; j++) {
					m_pCells[j] = m_pCells[j+1];
				}
			}
			else
				i++;
		}		
	}

	void EnsureSystem(Context ctx, String szName, SystemDefView pSysDefView, boolean bKnownSystem)
	{
		for (int i=0; i<m_iNCells; i++) {
			// Names are compared by exact string equality, and a repeated name only clears the
			// flag of the existing cell.
			if (m_pCells[i].GetSystemName().equals(szName)) {
				m_pCells[i].SetFlag(false);
				return;
			}
		}
		
		// Once 100 cells exist, further names are ignored without notice.
		if (m_iNCells < MAX_CELLS) {
			SystemCell pNewCell = new SystemCell(ctx, szName, pSysDefView, bKnownSystem);
			m_pCells[m_iNCells] = pNewCell;
			
			m_iNCells++;

			addView(pNewCell);
		}
	}

	void DeselectAll()
	{
		for (int i=0; i<m_iNCells; i++) {
			m_pCells[i].Deselect();
		}
	}
}
