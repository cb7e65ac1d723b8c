/*
 * Modal font chooser with a font family list, an editable size box with an optional auto-size
 * checkbox, a four-entry style list and a live preview, all built once in the constructor and
 * shown by pickFont. The chosen family, style and size live in three fields that callers seed
 * through the setters or the pickFont overloads. pickFont pushes those fields into the controls,
 * and each control's listener writes its change back into the matching field and repaints the
 * preview with createFont. pickFont blocks in setVisible until the dialog closes and returns true
 * only when OK was pressed, after which the getters read the chosen values.
 */
package com.lorrerel.app.fontdialog;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RFontDialog extends JDialog
{
	/**
	 * Empty border in pixels around the content pane; GAP is both the BorderLayout spacing and the
	 * space above the button row.
	 */
	public final static int OUTSIDE_BORDER = 16;
	public final static int GAP = 8;
  
	/**
	 * Outcome of the latest pickFont call; being static, one value is shared by every dialog
	 * instance. pickFont clears it and only the OK listener sets it.
	 */
	static protected boolean result = false;
  
	/**
	 * Current selection: seeded by the setters, overwritten by the control listeners, and read by
	 * createFont and the getters.
	 */
	protected String selectedFamily;
	protected int selectedStyle;
	protected int selectedSize;

	protected JButton okButton;
	protected JButton cancelButton;
	protected ScrollingFontList fontList;
	protected JComboBox<String> fontSizeComboBox;
	protected JList<String> styleList;
	protected JPanel exampleLabel;
	protected JCheckBox autoCheckbox;

	/**
	 * Preview that draws a fixed sample string centred in the panel, using whatever font was last
	 * set on it.
	 */
	class FontExamplePanel extends JPanel
	{
		static final String text = "AaBbCc123";

		public FontExamplePanel()
		{
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(160, 80);
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			FontMetrics fontMetrics = g.getFontMetrics();
			Rectangle2D textRect = fontMetrics.getStringBounds(text, g);
			Rectangle paintRect = getBounds();

			// Centres the text box: with a 160x80 panel and a string 60 wide and 20 high with
			// ascent 15, x = (160-60)/2 = 50 and the baseline y = (80-20)/2 + 15 = 45, because
			// drawString positions text by its baseline, not its top.
			int x = (int) (paintRect.getWidth() - textRect.getWidth()) / 2;
			int y = (int) (paintRect.getHeight() - textRect.getHeight()) / 2 + fontMetrics.getAscent();

			g.drawString(text, x, y);
		}
	}

	/**
	 * List that reports a fixed 120x480 minimum size.
	 */
	class FontList extends JList<Object>
	{
	Dimension minSize = new Dimension(120, 480);

  FontList( Object[] f )
  {
	super( f );
  }
	
	@Override 
	public Dimension getMinimumSize() { 
		return minSize; 
	}
  }
  
  public RFontDialog( Frame parent )
  {
	  this(parent, false);
  }

  public RFontDialog( Frame parent, boolean withAutoSize )
  {
	// Modal, so setVisible in pickFont blocks until the dialog is closed.
	super( parent, true );
	  
    // Closing disposes the dialog; the OK and Cancel buttons close it by posting WINDOW_CLOSING,
    // so they go through this same path.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	getContentPane().setLayout( new BorderLayout( GAP, GAP ) );
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
    this.add( createDialogContents(withAutoSize), BorderLayout.CENTER );
	// Enter triggers Cancel, so pressing Enter never reports a pick.
	getRootPane().setDefaultButton( cancelButton );
	AppRes.addCloseActionToDialog(this);
    pack();
    UiUtils.centerWindow(this);
  }
  
  /**
   * Shows the dialog with the current fields preselected and returns whether the user confirmed
   * with OK.
   */
  public boolean pickFont()
  {
  	exampleLabel.setFont(createFont());
	// When these calls change a selection, they fire the control listeners, which write the values
	// back into the fields; a family that is not in the list leaves the list selection as it was.
	fontList.getList().setSelectedValue( selectedFamily, true );
	fontSizeComboBox.setSelectedItem( Integer.toString(selectedSize) );
	// Maps the style bits to the list order plain, bold, italic, bold-italic: BOLD gives 1 and
	// ITALIC adds 2, so BOLD|ITALIC gives index 3.
	styleList.setSelectedIndex( ((selectedStyle & Font.BOLD) != 0? 1 : 0) + ((selectedStyle & Font.ITALIC) != 0? 2 : 0) );
  	fontList.performCellSizing();
    // Reset before showing so that Cancel or a window close returns false; setVisible returns only
    // after the modal dialog has closed.
    result = false;
    this.setVisible(true);
    return result;
  }

  /**
   * Seeds all three fields and the auto-size checkbox before showing; the checkbox value is
   * ignored when the dialog was built without a checkbox.
   */
  public boolean pickFont(String family, int style, int size, boolean withAutoSize) {
	  setFontAll(family, style, size);
	  setAutoSize(withAutoSize);
	  return pickFont();
  }

  public boolean pickFont(String family, int style, int size) {
	  setFontAll(family, style, size);
	  return pickFont();
  }

  JComponent createDialogContents( boolean withAutoSize )
  {
	Box vbox = new Box( BoxLayout.Y_AXIS );
    UiUtils.packIntoBox( vbox, makeContent(withAutoSize) );
    UiUtils.packIntoBox( vbox, makeButtons() );
	setLabelText();
    return vbox;
  }
  
  protected JComponent makeContent( boolean withAutoSize )
  {
	Box hbox = new Box( BoxLayout.X_AXIS );
    hbox.add( makeFontList() );
    hbox.add( makeFontStyling(withAutoSize) );
    return hbox;
  }
  
  protected JComponent makeFontList()
  {
    JPanel panel = new JPanel();
    fontList = new ScrollingFontList();
    fontList.getList().addListSelectionListener( new ListSelectionListener()
    {
      public void valueChanged( ListSelectionEvent e )
      {
        // The family is read back from the list, so the field holds a listed family, or null when
        // the selection is cleared.
        selectedFamily = (String)fontList.getList().getSelectedValue();
  	    exampleLabel.setFont(createFont());
  	    exampleLabel.repaint();
      }
    } );
    panel.add( fontList );
	BorderUtils.addTitledBorder( panel, AppRes.r.get("app.font") );
    return panel;
  }
  
  protected JComponent makeFontStyling( boolean withAutoSize )
  {
    Box vbox = new Box( BoxLayout.Y_AXIS );
    
    vbox.add( makeFontSizeComboBox(withAutoSize) );
    vbox.add( makeFontStyleList() );
    vbox.add( makeFontExamplePanel() );
    
	return vbox;
  }
  
  protected JComponent makeFontSizeComboBox( boolean withAutoSize )
  {
    Box panel;
    String[] data;

    panel = new Box( BoxLayout.Y_AXIS );
    
    data = new String[] { "6", "8", "9", "10", "11", "12", "13", "14", "16", "18", "20", "24", "28", "32", "40", "44", "48", "54", "60" };
    fontSizeComboBox = new JComboBox<String>( data );
    fontSizeComboBox.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
      	// Typed text that is not an integer throws NumberFormatException here and is ignored, so
      	// selectedSize keeps its last valid value and the preview is unchanged.
      	try {
	      	selectedSize = Integer.parseInt((String)fontSizeComboBox.getSelectedItem());
	  	    exampleLabel.setFont(createFont());
	  	    exampleLabel.repaint();
      	} catch (Exception ex) {
      	}
      }
    } );
    // Editable, so sizes outside the preset list can be typed in.
    fontSizeComboBox.setEditable( true );
    fontSizeComboBox.setPreferredSize( new Dimension( 120, fontSizeComboBox.getPreferredSize().height ) );
    panel.add( fontSizeComboBox );
    
    if (withAutoSize) {
	    panel.add( Box.createVerticalStrut( 2 ) );
	    autoCheckbox = new JCheckBox( AppRes.r.get("app.auto.size") );
	    panel.add( autoCheckbox );
    }
    
	BorderUtils.addTitledBorder( panel, AppRes.r.get("app.size") );
    return panel;
  }
  
  protected JComponent makeFontStyleList()
  {
    JPanel panel;
    String[] styles;

    panel = new JPanel();
    
    styles = new String[] { AppRes.r.get("app.plain"), AppRes.r.get("app.bold"), AppRes.r.get("app.italic"), AppRes.r.get("app.bold.italic") };
    styleList = new JList<String>( styles );
    styleList.addListSelectionListener( new ListSelectionListener()
    {
      public void valueChanged( ListSelectionEvent e )
      {
        // No selection gives index -1, which matches no case, so the style stays unchanged while
        // the preview is still refreshed.
        switch( styleList.getSelectedIndex() )
        {
          case 0:
            selectedStyle = 0;
            break;
            
          case 1:
            selectedStyle = Font.BOLD;
            break;
            
          case 2:
            selectedStyle = Font.ITALIC;
            break;
            
          case 3:
            selectedStyle = Font.BOLD | Font.ITALIC;
            break;
        }
  	    exampleLabel.setFont(createFont());
  	    exampleLabel.repaint();
      }
    } );
    
    styleList.setBorder( BorderFactory.createEtchedBorder() );
    styleList.setPreferredSize( new Dimension( 120, styleList.getPreferredSize().height ) );
    panel.add( styleList );
    
	BorderUtils.addTitledBorder( panel, AppRes.r.get("app.style") );
    return panel;
  }
 
  protected JComponent makeFontExamplePanel() {
	  JPanel panel = new JPanel();
	  // exampleLabel is assigned only here, after the size and style listeners are registered;
	  // those listeners dereference it, so they depend on no selection event firing during
	  // construction.
	  exampleLabel = new FontExamplePanel();
    panel.add( exampleLabel );
	BorderUtils.addTitledBorder( panel, AppRes.r.get("app.example") );
    return panel;
  }

  protected JComponent makeButtons()
  {
    ActionListener al;
    
    Box hbox = new Box( BoxLayout.X_AXIS );
    
    okButton = new JButton( AppRes.r.get("app.ok") );
    al = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
		// Finds the enclosing window through the button's root pane and queues a close event
		// rather than closing the window directly.
		Window win = (Window) ((JButton) e.getSource()).getRootPane().getParent();
		Toolkit.getDefaultToolkit().getSystemEventQueue()
		    .postEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
        // Set right after the close event is queued; that event is processed later on the event
        // thread, so result is already true when setVisible returns in pickFont.
        result = true;
      }
    };
    okButton.addActionListener( al );
    
    hbox.add( Box.createHorizontalGlue() );
    hbox.add( okButton );
    hbox.add( Box.createHorizontalGlue() );
    
    cancelButton = new JButton( AppRes.r.get("app.cancel") );
    al = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
		Window win = (Window) ((JButton) e.getSource()).getRootPane().getParent();
		Toolkit.getDefaultToolkit().getSystemEventQueue()
		    .postEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
      }
    };
    cancelButton.addActionListener( al );
    
    hbox.add( Box.createHorizontalGlue() );
    hbox.add( cancelButton );
    hbox.add( Box.createHorizontalGlue() );

    BorderUtils.addEmptyBorder( hbox, GAP, 0, 0, 0 );
    return hbox;
  }
  
  protected void setLabelText()
  {
    this.setTitle( AppRes.r.get("app.choose.font") );
  }
  
  public String getFontFamily()
  {
    return selectedFamily;
  }
  
  public int getFontStyle()
  {
    return selectedStyle;
  }
  
  public int getFontSize()
  {
    return selectedSize;
  }
  
  /**
   * False when the dialog was built without the checkbox.
   */
  public boolean getAutoSize()
  {
    return autoCheckbox != null && autoCheckbox.isSelected();
  }
  
  /**
   * Builds the font from the three fields; it feeds the preview and gives callers the chosen font
   * after pickFont.
   */
  public Font createFont()
  {
    return new Font( selectedFamily, selectedStyle, selectedSize );
  }
  
  public void setFontFamily( String value ) {
	  this.selectedFamily = value;
  }
  
  public void setFontStyle( int value ) {
	  this.selectedStyle = value;
  }
  
  public void setFontSize( int value ) {
	  this.selectedSize = value;
  }
  
  public void setAutoSize( boolean value ) {
	  if (autoCheckbox != null) {
		  autoCheckbox.setSelected(value);
	  }
  }
  
  public void setFontAll( String family, int style, int size ) {
	  this.selectedFamily = family;
	  this.selectedStyle = style;
	  this.selectedSize = size;
  }
  
  /**
   * Copies family, style and size from an existing font so the dialog opens on that font.
   */
  public void setFontAll( Font font ) {
	  this.selectedFamily = font.getFamily();
	  this.selectedStyle = font.getStyle();
	  this.selectedSize = font.getSize();
  }
  
}
