/*
 * Scroll pane around a string list filled with the local graphics environment's font family names,
 * which are fetched once and cached. performCellSizing later sets the pane's height on the event
 * thread so that only whole rows show inside its parent panel.
 */
package com.lorrerel.app.fontdialog;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ScrollingFontList extends JScrollPane {
	private FontList list;
    /**
     * Null until the first getKnownFonts call; after that it holds the cached array of names.
     */
    private String[] knownFonts = null;

	public ScrollingFontList() {
		super();
		list = new FontList();
        getViewport().setView(list);

        list.setListData(getKnownFonts());
	}

    public String[] getKnownFonts() 
    { 
        if (knownFonts == null) { 
        	GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment(); 
        	String[] source = e.getAvailableFontFamilyNames();
        	int l = source.length;
        	knownFonts = new String[l]; 
        	for (int ix = 0; ix < l; ix++) { 
        		knownFonts[ix] = source[ix]; 
        	} 
        }
    	return knownFonts;
    }
    
    public JList<String> getList() { 
    	return list; 
    }
    
    private class FontList extends JList<String>
    {
      Dimension minSize;
      
      public FontList()
      {
        super();
      }
      
      /**
       * The minimum size defaults lazily to 120x480 unless it was set through setMinimumSize.
       */
      public Dimension getMinimumSize() {
    	if (minSize == null) {
    		minSize = new Dimension(120, 480);
    	}
        return minSize;
      }
      
      public void setMinimumSize( Dimension minSize ) {
        this.minSize = minSize;
      }
    }
    
    public void performCellSizing()
    {
      // Deferred with invokeLater so that it runs on the event thread after the current event
      // finishes.
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          int cellHeight = getList().getFixedCellHeight();
          Rectangle bounds = getBounds();
          // Requires the pane to sit directly in a JPanel that has a border, and the pane itself
          // to have a border; otherwise the cast or the getBorderInsets call fails.
          JComponent parent = (JPanel)getParent();
          Insets listInsets = getBorder().getBorderInsets( ScrollingFontList.this );
          Insets panelInsets = parent.getBorder().getBorderInsets( parent );
          
          // Counts the rows that fit below the pane's top inside the parent's bordered area. With
          // a fixed cell height of 16, parent height 500, border insets 20 and 5 and pane y 25,
          // this gives (500-20-5-25)/16 = 28 rows; with 1-pixel scroll pane insets the height
          // becomes 28*16+2 = 450.
          int cellCount = (parent.getBounds().height - panelInsets.top - panelInsets.bottom - bounds.y) / cellHeight;
          int vanillaHeight = cellHeight * cellCount + listInsets.top + listInsets.bottom;

          setBounds( bounds.x, bounds.y, bounds.width, vanillaHeight );
          setPreferredSize( new Dimension( bounds.width, vanillaHeight ) );
        }
      } );
    }

  }
