/*
 * Builds one collapsible inspector panel from resource strings looked up under a key prefix,
 * together with the Swing pieces an InspectorPane arranges: a vertical button shown while
 * minimized, a title bar with a close box, a palette box holding the title bar above this panel,
 * and a strut or splitter below it. The constructor reads labels, shortcut, ident, icon and the
 * resize flag before prepareComponents builds the pieces, since the button and title bar read
 * those fields. Visibility requests from the button and the close box go through the attached
 * pane, so setInspectorPane has to be called before either is clicked. The nested UI classes paint
 * the minimized button as a rounded, rotated button with its shortcut underlined.
 */
package com.lorrerel.app.inspector;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.graphics.AWT;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.Platform;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class InspectorPanel extends JPanel {
	/**
	 * Shared by the title label, every minimized button and the placeholder button, so they all
	 * measure text with the same 10-point font.
	 */
	private static Font titleFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Visibility states passed to InspectorPane.setVisibility and kept in mVisibility; the
	 * minimized button's toggle treats any state other than VISIBILITY_MINIMIZED, hidden included,
	 * as one to minimize from.
	 */
	public static final int VISIBILITY_OPEN      = 0;
	public static final int VISIBILITY_MINIMIZED = 1;
	public static final int VISIBILITY_HIDDEN    = 2;
	
	protected InspectorPane mPane;
	protected String mPanelLabel;
	protected String mButtonLabel;
	protected String mShortcut;
	protected Icon mIcon;
	protected GenericTitleBar mTitleBar;
	protected JComponent mPalette;
	protected Component mPaletteStrut;
	protected boolean mHasSplitter;
	protected Component mButtonStrut;
	protected VerticalButton mButton;
	protected int mVisibility;
	protected String mIdent;

	/**
	 * Resolves each setting from res under prefix: the prefix itself is the fallback panel label,
	 * the panel label is the fallback button label, and shortcut, ident, icon and resize fall back
	 * to null. prepareComponents runs last because it reads all of these fields.
	 */
	public InspectorPanel(Res res, String prefix) {
		mPanelLabel = res.getString(prefix, prefix);
		mButtonLabel = res.getString(prefix + ".button", mPanelLabel);
		mShortcut = res.getString(prefix + ".shortcut", null);
		mIdent = res.getString(prefix + ".ident", null);
		// A shortcut value longer than three characters is taken as another resource key and
		// replaced by that key's value, which may be null; values of up to three characters are
		// used as the shortcut text itself.
		if (mShortcut != null && mShortcut.length() > 3) {
			mShortcut = res.getString(mShortcut, null);
		}
		String iconName = res.getString(prefix + ".icon", null);
		if (iconName != null) {
			mIcon = res.getIcon(iconName);
		}

		String resize = res.getString(prefix + ".resize", null);

		// Only the exact string true enables the splitter; any other value or a missing key gives
		// the fixed strut.
		mHasSplitter = resize != null && resize.equals("true");

		prepareComponents();
	}

	/**
	 * Registers this panel with the pane. The toggle button, the close box, contentChanged and the
	 * splitter all dereference mPane, so they throw a NullPointerException until this is called.
	 */
	public void setInspectorPane(InspectorPane pane) {
		mPane = pane;
		mPane.addInspectorPanel(this);
	}
	
	public InspectorPane getPane() {
		return mPane;
	}
	
    protected void contentChanged() {
		mPane.validate();
    }

    /**
     * Forwards to the pane only when one is attached, then records the value, so a visibility set
     * before setInspectorPane is just stored.
     */
    public void setVisibility(int visibility) {
    	if (mPane != null) {
    		mPane.setVisibility(this, visibility);
    	}
    	mVisibility = visibility;
    }
    
    public int getVisibility() {
    	return mVisibility;
    }
    
    public void setHasSplitter(boolean hasSplitter) {
    	mHasSplitter = hasSplitter;
    }
    
    public boolean hasSplitter() {
    	return mHasSplitter;
    }
	
    /**
     * Updates the title bar text but not the palette's InspectorBox label, which keeps the name
     * given at construction.
     */
    public void setPanelLabel(String title) {
    	mPanelLabel = title;
    	mTitleBar.setTitle(title);
    }

    public String getPanelLabel() {
    	return mPanelLabel;
    }

    /**
     * The text is set exactly as given, so the shortcut prefix the constructor adds is not added
     * here.
     */
    public void setButtonLabel(String title) {
    	mButtonLabel = title;
    	mButton.setText(title);
    }

    public String getButtonLabel() {
    	return mButtonLabel;
    }
    
    public String getIdent() {
    	return mIdent;
    }
    
    /**
     * Only the field changes; the button built in prepareComponents keeps its original text and
     * underline.
     */
    public void setShortcut(String shortcut) {
    	mShortcut = shortcut;
    }
    
    public String getShortcut() {
    	return mShortcut;
    }
    
    /**
     * Likewise only stored; the button and the title bar keep the icon they were built with.
     */
    public void setIcon(Icon icon) {
    	mIcon = icon;
    }
    
    public Icon getIcon() {
    	return mIcon;
    }

	/**
	 * Defaults for a panel without an adjustable height: setPanelHeight ignores its value and
	 * getPanelHeight reports 0. SplitterSizingControl drives these two methods while dragging, so
	 * dragging changes nothing unless a subclass overrides them.
	 */
	public boolean hasPanelHeight() {
		return false;
	}

	public void setPanelHeight(int height) {
	}

	public int getPanelHeight() {
		return 0;
	}
    
	protected void prepareComponents() {

		Platform.getPlatform();

		// The button label is built as shortcut + ": " + label, or just the label when the
		// shortcut is null.
		mButton = new VerticalButton(mButtonLabel, mIcon, mShortcut);
		mButton.setFont(titleFont);
		// Clicking toggles: minimized goes to open, and open or hidden goes to minimized. The
		// request goes straight to the pane rather than through setVisibility, so this listener
		// itself does not update mVisibility.
		mButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int visibility = mVisibility == InspectorPanel.VISIBILITY_MINIMIZED ?
						InspectorPanel.VISIBILITY_OPEN : InspectorPanel.VISIBILITY_MINIMIZED;
				mPane.setVisibility(InspectorPanel.this, visibility);
			}
		});

		// Created after the button and before the palette, which adds it; it reads mPanelLabel and
		// mIcon, both already set by the constructor.
		createGenericTitleBar();

		// The palette is what the pane lays out: the title bar on top and this panel's content
		// below, both inside an etched border.
		mPalette = new InspectorBox(BoxLayout.Y_AXIS, mPanelLabel);
		mPalette.add(mTitleBar);
		mPalette.add(this);

		BorderUtils.addEtchedBorder(mPalette);

		// A 3-pixel gap used next to the minimized button; the palette strut below is either a
		// draggable splitter or a fixed 1 by 3 strut, depending on the resize setting.
		mButtonStrut = Box.createVerticalStrut(3);
		
		if (mHasSplitter) {
			mPaletteStrut = new SplitterSizingControl(this);
		} else {
			mPaletteStrut = new MyStrut();
		}

	}
    
    private void createGenericTitleBar() {
		mTitleBar = new GenericTitleBar();
    }
    
    public JButton getMinimizedButton() {
    	return mButton;
    }
    
    public JPanel getTitleBar() {
    	return mTitleBar;
    }
    
    public JComponent getPalette() {
    	return mPalette;
    }

    public Component getPaletteStrut() {
    	return mPaletteStrut;
    }

    public Component getButtonStrut() {
    	return mButtonStrut;
    }

	/**
	 * Builds a button with the same font and rotated preferred size as a minimized button labelled
	 * M, but its UI paints nothing, so it reserves the space such a button would take.
	 */
	static JButton makePlaceholderMinimizedButton() {
		VerticalButton r = new VerticalButton("M", null, null);
		r.setFont(titleFont);
		r.mySetUI(new NoDrawRotatedButtonUI(270));

		return r;
	}

	// =========================================================================
	
	static class VerticalButton extends JButton {
    	
    	/**
    	 * Computed on the first getInsets call and reused after that, so later border changes no
    	 * longer affect it.
    	 */
    	private Insets mInsets;
    	private String mShortcut;
    	private boolean mSelected;
    	/**
    	 * The rotated UI stored by mySetUI; setUI and updateUI reinstall it, so a look-and-feel
    	 * update does not replace the rotated painting.
    	 */
    	BasicButtonUI mUI;
    	
    	// =========================================================================
    	
    	VerticalButton(String text) {
			// The JButton constructor already calls updateUI while mUI is still null, which
			// installs the look-and-feel UI; mySetUI then replaces it with the rotated one.
			super(text);
			mySetUI(new RotatedButtonUI(RotatedButtonUI.COUNTERCLOCKWISE));
		}

    	VerticalButton(String text, String shortcut) {
			// The shortcut is always prefixed here, so callers pass a non-null one.
			super(shortcut + ": " + text);
			mShortcut = shortcut;
			mySetUI(new RotatedButtonUI(RotatedButtonUI.COUNTERCLOCKWISE));
		}

		VerticalButton(Icon icon) {
    		super(icon);
			mySetUI(new RotatedButtonUI(RotatedButtonUI.COUNTERCLOCKWISE));
		}

		VerticalButton(String text, Icon icon) {
			super(text, icon);
			mySetUI(new RotatedButtonUI(RotatedButtonUI.COUNTERCLOCKWISE));
		}
		
		VerticalButton(String text, Icon icon, String shortcut) {
			super(shortcut == null ? text : shortcut + ": " + text, icon);
			mShortcut = shortcut;
			mySetUI(new RotatedButtonUI(RotatedButtonUI.COUNTERCLOCKWISE));
		}

		/**
		 * An overload taking BasicButtonUI, not an override of AbstractButton.setUI(ButtonUI);
		 * calls that resolve here keep the stored rotated UI and ignore the argument once mUI is
		 * set.
		 */
		public void setUI(BasicButtonUI ui) {
			super.setUI(mUI != null ? mUI : ui);
		}
		
	    private void mySetUI(BasicButtonUI ui) {
	    	super.setUI(ui);
	    	mUI = ui;
	    }
	    
	    @Override
		public void updateUI() {
			// Swing calls this on look-and-feel changes; it keeps the rotated UI once one is
			// stored and falls back to the UIManager's UI during construction.
			super.setUI(mUI != null ? mUI : (BasicButtonUI)UIManager.getUI(this));
		}
		
		public String getShortcut() {
			return mShortcut;
		}
		
	    @Override
		public Insets getInsets() {
	    	if (mInsets == null) {
	    		Insets insets = super.getInsets();
	    		mInsets = new Insets(insets.top, 6, insets.bottom, 6);
	    	}
	        return mInsets;
	    }
	    
	    @Override
		public Insets getInsets(Insets insets) {
	    	Insets myInsets = getInsets();
	    	if (insets == null) {
	    		return myInsets;
	    	}
	        insets.set(myInsets.top, myInsets.left, myInsets.bottom, myInsets.right);
	        return insets;
	    }
	    
		@Override
		public void setSelected(boolean selected) {
			mSelected = selected;
		}

		@Override
		public boolean isSelected() {
			return mSelected;
		}
	}
    
	// =========================================================================

	static class RotatedButtonUI extends BasicButtonUI {

	    /**
	     * Angles in degrees. getPreferredSize swaps the dimensions for any non-zero angle, while
	     * paint rotates only for 90 and 270 and paints every other value unrotated.
	     */
	    public static final int UNROTATED = 0;
	    public static final int CLOCKWISE = 90;
	    public static final int COUNTERCLOCKWISE = 270;

	    protected int angle;

	    public RotatedButtonUI(int angle) {
	    	super();
	    	this.angle = angle;
	    }
	    
	    // ---------------------------------------------------------------------
	    
	    public Dimension getPreferredSize(JComponent c) { 
	    	if (angle == UNROTATED) {
	    		return super.getPreferredSize(c);
	    	} else {
	    		// A quarter turn swaps the axes, so an unrotated size of 80 by 20 becomes 20 by
	    		// 80.
	    		Dimension d = super.getPreferredSize(c);
	    		return new Dimension(d.height, d.width);
	    	}
	    }
	    
	    /**
	     * Scratch rectangles shared by every instance of this UI and overwritten on each paint
	     * call.
	     */
	    private static Rectangle paintIconR = new Rectangle();
	    private static Rectangle paintTextR = new Rectangle();
	    private static Rectangle paintViewR = new Rectangle();
	    private static Insets paintViewInsets = new Insets(0, 0, 0, 0);
	    
	    // ---------------------------------------------------------------------
	    
	    public void paint(Graphics g, JComponent c) {
	    	AWT.setHighQualityRenderingHints((Graphics2D)g);

	    	VerticalButton b = (VerticalButton)c;

	    	String text = b.getText();
	    	Icon icon = (b.isEnabled()) ? b.getIcon() : b.getDisabledIcon();

	    	if (icon == null && text == null) {
	    		return;
	    	}

	    	FontMetrics fm = g.getFontMetrics();
	    	paintViewInsets = c.getInsets(paintViewInsets);

	    	int cw = c.getWidth(); 
	        int ch = c.getHeight();
	        if (angle == CLOCKWISE || angle == COUNTERCLOCKWISE) {
	        	// the view rectangle is laid out in rotated coordinates
	        	paintViewR.width = ch - (paintViewInsets.top + paintViewInsets.bottom);
	        	paintViewR.height = cw - (paintViewInsets.left + paintViewInsets.right);
	        	// Rotated x runs along the component's height, so the top inset becomes the x
	        	// offset: a 22 by 100 button with insets 4, 6, 4, 6 (top, left, bottom, right)
	        	// gives a view 92 by 10 at (4, 6).
	        	paintViewR.x = paintViewInsets.top;
	        	paintViewR.y = paintViewInsets.left;
	        } else {
	        	paintViewR.width = cw - (paintViewInsets.left + paintViewInsets.right);
	        	paintViewR.height = ch - (paintViewInsets.top	+ paintViewInsets.bottom);
	        	paintViewR.x = paintViewInsets.left;
	        	paintViewR.y = paintViewInsets.top;
	        }

	    	// layout the text and icon
	    	paintIconR.width = paintIconR.height = paintIconR.x = paintIconR.y = 0;
	    	paintTextR.width = paintTextR.height = paintTextR.x = paintTextR.y = 0;
	    	// Positions the icon and the text inside the view rectangle in the same rotated
	    	// coordinates and writes the results into paintIconR and paintTextR, which is why both
	    	// were zeroed first.
	    	SwingUtilities.layoutCompoundLabel( 
	    			fm, 
	    			text, 
	    			icon, 
	    			b.getVerticalAlignment(), 
	    			b.getHorizontalAlignment(), 
	    			b.getVerticalTextPosition(), 
	    			b.getHorizontalTextPosition(), 
	    			paintViewR, 
	    			paintIconR, 
	    			paintTextR, 
	    			b.getIconTextGap());

	    	Graphics2D g2d = (Graphics2D)g;
	    	// Saved so the rotation and translation are undone at the end of paint.
	    	AffineTransform tr = g2d.getTransform();

	    	int buttonWidth, buttonHeight;
	    	if (angle == CLOCKWISE) {
	    		// A quarter turn plus a shift by the component width maps a rotated point (x, y)
	    		// to (cw minus y, x), so the text runs from top to bottom.
	    		g2d.rotate(Math.PI/2); 
	    		g2d.translate(0, -cw); 
	    		// Width and height are taken in rotated space and reduced by 2, so the rounded
	    		// rectangle drawn at (1, 1) keeps a one-pixel margin.
	    		buttonWidth = ch - 2;
	    		buttonHeight = cw - 2;
	    	} else if (angle == COUNTERCLOCKWISE) {
	    		// Turning by minus a quarter and shifting by the component height maps (x, y) to
	    		// (y, ch minus x), so the text runs from the bottom edge upward.
	    		g2d.rotate( - Math.PI/2); 
	    		g2d.translate(-ch, 0); 
	    		buttonWidth = ch - 2;
	    		buttonHeight = cw - 2;
	    	} else {
	    		buttonWidth = cw - 2;
	    		buttonHeight = ch - 2;
	    	}

    		// Unselected buttons get a fill of Button.background interpolated toward black by 0.2;
    		// selected ones show only the outline drawn next.
    		if (!((JButton) c).isSelected()) {
			    final Paint previousPaint = ((Graphics2D)g).getPaint();
    			g.setColor(AWT.interpolateLinear(UIManager.getColor("Button.background"), Color.BLACK, 0.2f));
    			g.fillRoundRect(1, 1, buttonWidth, buttonHeight, 6, 6);
    			((Graphics2D)g).setPaint(previousPaint);
    		}
	    	g.setColor(UIManager.getColor("Label.foreground"));
	        ((Graphics2D)g).setStroke(new BasicStroke(0.7f));
            g.drawRoundRect(1, 1, buttonWidth, buttonHeight, 6, 6);

	    	if (icon != null) {
	    		icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
	    	}

	        if (text != null) {
				paintText(g, c, paintTextR, text);

				String shortcut = b.getShortcut();

				if (shortcut != null) {
					// The underline spans the shortcut's width from the start of the text, which
					// begins with the shortcut, and sits half the descent above the bottom of the
					// text.
					Rectangle2D shortcutBounds = fm.getStringBounds(shortcut, g);
					int shortcutX = paintTextR.x;
					int shortcutY = (int)paintTextR.getMaxY() - fm.getDescent() / 2;
					g.drawLine(shortcutX, shortcutY, shortcutX + (int)shortcutBounds.getWidth(), shortcutY);
				}
	        }

	    	// Restores the saved transform so anything painted after this button is not rotated.
	    	g2d.setTransform(tr);
	    }
	}

	// =========================================================================

	static class NoDrawRotatedButtonUI extends RotatedButtonUI {
	    /**
	     * Inherits the rotated preferred size but draws nothing, so the placeholder button takes
	     * up space without being seen.
	     */
	    public NoDrawRotatedButtonUI(int angle) {
	    	super(angle);
	    }
	    
	    @Override
		public void paint(Graphics g, JComponent c) {
		}
	    
	}

	// =========================================================================
	
	private class GenericTitleBar extends JPanel {
		JLabel mTitleLabel;

		/**
		 * The close box on the east minimizes through the pane, the label with a leading space
		 * fills the centre, and the icon, if any, sits on the west; all of this reads mPanelLabel,
		 * mIcon and mPane from the enclosing panel.
		 */
		public GenericTitleBar() {
			setLayout(new BorderLayout());
			setBackground(UIManager.getColor("Button.background"));
			setBorder(new EmptyBorder(2, 2, 2, 2));
			final JButton button = new JButton(AppRes.r.getSVGIcon(AppRes.r.get("app.generic.close.box"), 9.0f));
			button.setPressedIcon(AppRes.r.getSVGIcon(AppRes.r.get("app.generic.close.box.pressed"), 9.0f));
			button.setBorder(new EmptyBorder(0, 0, 0, 0));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent se) {
					mPane.setVisibility(InspectorPanel.this, InspectorPanel.VISIBILITY_MINIMIZED);
				}
			});
			add(button, BorderLayout.EAST);
			mTitleLabel = new JLabel(" " + mPanelLabel);
			mTitleLabel.setFont(titleFont);
			add(mTitleLabel, BorderLayout.CENTER);
			
			if (mIcon != null) {
				JLabel iconLabel = new JLabel(mIcon);
				add(iconLabel, BorderLayout.WEST);
			}
		}

		public void setTitle(String title) {
			// Keeps the same leading space as the constructor, so the title's indent does not
			// change.
			mTitleLabel.setText(" " + title);
		}
		
	}
	
	// =========================================================================

	static class InspectorBox extends Box {
		private String mName;
		
		InspectorBox(int axis, String name) {
			super(axis);
			mName = name;
		}
		
		String getLabel() {
			return mName;
		}
	}
	
    // =========================================================================
	
    private class MyStrut extends JPanel {
    	/**
    	 * Shared by the minimum and preferred sizes: one pixel wide and three high, the gap used
    	 * below a palette without a splitter.
    	 */
    	Dimension fixedSize = new Dimension(1, 3);
    	
        MyStrut() {
        }

        // Handle the size correctly.
        @Override
		public Dimension getMinimumSize() {
            return fixedSize;
        }
        
        @Override
		public Dimension getPreferredSize() {
            return fixedSize;
        }
    }
}
