package com.lannetia.app.print;

import com.lorrerel.EnumPreference;
import com.lorrerel.RRuntimeException;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.NumberTextFilter;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLRes;
import com.lannetia.display.CanvasComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

/**
 * The second super argument makes the dialog modal, so setVisible(true) in showDialog blocks until
 * Print or Cancel posts a window-closing event, and mWasOK is read only after that.
 */
public class PrintPreview extends JDialog
 {


// Class Constants
// ---------------
	private static final int OUTSIDE_BORDER = 16;
	/**
	 * GAP is the spacing between the content pane's BorderLayout regions and above the button row;
	 * the thumbnail is drawn inside a PREVIEW_WIDTH by PREVIEW_HEIGHT pixel square.
	 */
	private static final int GAP = 8;
	private static final int PREVIEW_WIDTH = 196;
	private static final int PREVIEW_HEIGHT = 196;
	private static final Dimension TAB_AREA_SIZE = new Dimension(560, 250);

	/**
	 * Indices into mHeaderFooterFields and valid arguments of getHeaderFooterString; the first
	 * three make up the header array and the last three the footer array, each in left, middle,
	 * right order.
	 */
	public static final int FIELD_HEADER_LEFT = 0;
	public static final int FIELD_HEADER_MIDDLE = 1;
	public static final int FIELD_HEADER_RIGHT = 2;
	public static final int FIELD_FOOTER_LEFT = 3;
	public static final int FIELD_FOOTER_MIDDLE = 4;
	public static final int FIELD_FOOTER_RIGHT = 5;
	public static final int FIELD_HEADER_FOOTER_TOTAL = 6;
	/**
	 * Shared by mMargin and mMarginFields with different meanings: mMargin is indexed by an edge
	 * of the unrotated Paper, mMarginFields by the on-screen cell. In portrait the two agree, and
	 * in landscape the tables below translate between them.
	 */
	public static final int FIELD_MARGIN_LEFT = 0;
	public static final int FIELD_MARGIN_RIGHT = 1;
	public static final int FIELD_MARGIN_TOP = 2;
	public static final int FIELD_MARGIN_BOTTOM = 3;
	public static final int FIELD_MARGIN_TOTAL = 4;
	/**
	 * sPortraitToLandscape maps a paper edge to the landscape cell that shows it (paper left
	 * appears in the top cell, index 2), and sLandscapeToPortrait is its inverse (the left cell
	 * shows paper bottom, index 3). sNullOrientationChange is the identity used in portrait.
	 */
	private static final int[] sPortraitToLandscape = { 2, 3, 1, 0 };
	private static final int[] sLandscapeToPortrait = { 3, 2, 0, 1 };
	private static final int[] sNullOrientationChange = { 0, 1, 2, 3 };
	/**
	 * Lengths are kept in points, 72 to the inch, as in the conversions below: the default margin
	 * is one inch, and the smallest accepted paper width or height is three inches, which is 216
	 * points.
	 */
	private static final double sDefaultMargin = 1.0 * 72.0;
	private static final double sMinPageDimension = 3.0 * 72.0;
	
	
// Instance Variables
// ------------------

	// Buttons
	private JButton mPrintButton;
	private JButton mApplyButton;
	private JButton mCancelButton;


	// Preview Page
	private JLabel mPreviewImage;
	/**
	 * The spinner chooses the page makePreview draws; its value minus one is the page index, and
	 * its maximum is reset to pages wide times pages high whenever the grid changes.
	 */
	private JSpinner mPageNumSpinner;
	private JLabel mTotalPagesLabel;
	/**
	 * Text fields for the page grid. The committed counts live in mPagesWide and mPagesHigh, and
	 * NumPagesFieldFocusListener reconciles field and count when focus leaves.
	 */
	private JTextField mNumPagesWide;
	private JTextField mNumPagesHigh;
	private NumPagesFieldFocusListener mNumPagesFieldFocusListener = new NumPagesFieldFocusListener();

	
	// Settings and Header/Footer tabs
	private  JTextField[] mHeaderFooterFields = new JTextField[FIELD_HEADER_FOOTER_TOTAL];
	private JRadioButton mPortraitButton;
	private JRadioButton mLandscapeButton;
	private JTextField mPaperWidthField;
	private JTextField mPaperHeightField;
	private JComboBox mPaperSizeUnitsComboBox;
	/**
	 * True when the paper width and height fields show millimeters (units combo index 1), false
	 * for inches. Every parse of those fields goes through this flag, so it must stay in step with
	 * their text.
	 */
	private boolean mPaperSizeUnitsIsMillimeters;
		
	private JComboBox mPaperSizeComboBox;
	/**
	 * Turned off around programmatic writes to the width and height fields, so that those writes
	 * do not switch the size combo to CUSTOM.
	 */
	private PaperSizeFieldListener mpaperSizeFieldListener = new PaperSizeFieldListener();;

	/**
	 * One field per on-screen margin cell, shown in the unit given by mMarginUnitsIsMillimeters;
	 * that unit is tracked apart from the paper unit, although both start equal.
	 */
	private JTextField[] mMarginFields = new JTextField[FIELD_MARGIN_TOTAL];
	private JComboBox mMarginUnitsComboBox;
	private boolean mMarginUnitsIsMillimeters;
	private NumberTextFilter mPostiveFloatNumberFilter = new NumberTextFilter(true, true);
	private NumberTextFilter mPostiveIntegerNumberFilter = new NumberTextFilter(false, true);
	/**
	 * A single listener is attached to both paper fields and all four margin fields; it tells them
	 * apart by object identity.
	 */
	private PFP_PaperFieldFocusListener mPaperFieldFocusListener = new PFP_PaperFieldFocusListener();

	private JCheckBox mShowSelectionHaloCheckBox;
	private JCheckBox mSaveInkCheckBox;
	
	// State
	private boolean mWasOK;

	
	/**
	 * Current page grid. The printable is scaled so the drawing spans this many pages across and
	 * down, and their product is the total page count.
	 */
	private int mPagesWide = 1;
	private int mPagesHigh = 1;

	/**
	 * Margins in points, indexed by paper edge; setPaper turns them into the Paper's imageable
	 * area. A change of orientation moves the field text but leaves this array unchanged.
	 */
	private double[] mMargin = new double[FIELD_MARGIN_TOTAL];

	/**
	 * Last accepted paper size in points. The paper focus listener compares new input against
	 * these values to detect a change, and restores them on bad input.
	 */
	private double mPageWidth;
	private double mPageHeight;
	private Font smallLabelFont = new Font("SansSerif", Font.PLAIN, 11);

	// Other

	private static ResourceBundle bndl = FLRes.getInstance().getBundle();

	// Saved State

	private FLDocumentController mController;
	/**
	 * The object being previewed and printed; it reports page counts, sets scaling from a page
	 * grid and draws one page into a Graphics2D.
	 */
	MultiPagePrintable mPrintable;
	private PrinterJob mJob;
	/**
	 * mPrintPrefs holds the committed preferences returned by getPrintPreferences; mPreviewPrefs
	 * is a clone rebuilt from the controls after each change, so the preview can differ from them
	 * until saveSettings copies it back.
	 */
	private PrintPreferences mPrintPrefs;
	/**
	 * PageFormat.PORTRAIT or LANDSCAPE, as chosen by the radio buttons; setPaper stores it, and it
	 * selects the margin mapping table.
	 */
	private int mOrientation = PageFormat.PORTRAIT;
	private PrintPreferences mPreviewPrefs;
	/**
	 * Built by showInsertMenu on first use and reused after that; mInsertIndex records which
	 * header or footer field the next menu choice writes into.
	 */
	private JPopupMenu mInsertMenu;
	/**
	 * Copies of the six header and footer fields, taken by setWorkingHeaderFooterArrays just
	 * before each call into the printable, so that page counts allow for the current text.
	 */
	private String[] workHeaders;
	private String[] workFooters;
	private int mInsertIndex;
	
// Public Methods
// --------------

	public PrintPreview(FLDocumentController controller, MultiPagePrintable printable, PrinterJob job, PrintPreferences ppInfo)
	{
		super(controller.myWindow().getFrame(), true);
		
		mController = controller;
		mPrintable = printable;
		mPrintPrefs = ppInfo;
		mJob = job;

		// Orientation and paper unit are read before any control is built, because the builders
		// use them for the initial selections and field text. The unit comes from the PaperSize
		// matched by name; CUSTOM, the fallback, uses inches.
		mOrientation = mPrintPrefs.getPageFormat().getOrientation();
		PaperSize ps = PaperSize.fromPrintPreferences(mPrintPrefs);
		mPaperSizeUnitsIsMillimeters = ps != null ? ps.getIsMillimeters() : mPrintPrefs.isMillimeters();
		mMarginUnitsIsMillimeters = mPaperSizeUnitsIsMillimeters;

		// Closing disposes the dialog. Print and Cancel both close by posting WINDOW_CLOSING, and
		// that is what ends the modal setVisible call.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent)this.getContentPane(), OUTSIDE_BORDER);
		
		// The controls and mMargin must exist before setPreviewPrefs, because setPaper reads the
		// size combo, the width and height fields and mMargin, and setPreviewValues writes to the
		// spinner and the page fields.
		this.add(createDialogContents(), BorderLayout.CENTER);
		getRootPane().setDefaultButton(mPrintButton);
		AppRes.addCloseActionToDialog(this);
		// Pack before centering, so that centering uses the final window size.
		pack();
		UiUtils.centerWindow(this);
		// First preview: build mPreviewPrefs from the controls, take the printable's default page
		// grid, then queue the first thumbnail.
		setPreviewPrefs();
		setPreviewValues(true);
		changePreviewImage();
	}

	/**
	 * Only forwards to the constructor; the dialog is laid out but stays hidden until showDialog.
	 */
	public static	PrintPreview createPrintPreview(FLDocumentController controller, MultiPagePrintable printable, PrinterJob job, PrintPreferences ppInfo){

		return new PrintPreview(controller, printable, job, ppInfo);

	}

	/**
	 * Commits the dialog to the document: header and footer text, the preview preferences and both
	 * checkbox options. The preview preferences are cloned into mPrintPrefs and then rebuilt from
	 * the current controls by setPaper. If the clone throws CloneNotSupportedException,
	 * mPrintPrefs keeps its previous object and setPaper still applies the controls to it.
	 */
	private void saveSettings()
	{

		mController.myDocument().setHeadersFooters(
				new String[] {
					getHeaderFooterString(FIELD_HEADER_LEFT),
					getHeaderFooterString(FIELD_HEADER_MIDDLE),
					getHeaderFooterString(FIELD_HEADER_RIGHT)},
				new String[] {
					getHeaderFooterString(FIELD_FOOTER_LEFT),
					getHeaderFooterString(FIELD_FOOTER_MIDDLE),
					getHeaderFooterString(FIELD_FOOTER_RIGHT)},
				true);

		try{
			mPrintPrefs = (PrintPreferences)mPreviewPrefs.clone();
		}catch (CloneNotSupportedException e) {}


		// Running setPaper again after the clone makes the committed preferences match the
		// controls as they stand; for a CUSTOM size, the width and height are read straight from
		// the fields.
		setPaper(mPrintPrefs);
		mController.myDocument().setPrintPreferences(mPrintPrefs);
		mController.myDocument().setPrintShowSelectionHalo(mShowSelectionHaloCheckBox.isSelected());
		mController.myDocument().setPrintSaveInk(mSaveInkCheckBox.isSelected());

	}

	/**
	 * Shows the dialog. If it was closed with Print, it commits the settings, runs the platform
	 * print dialog and, when that is accepted, prints. Exceptions are caught and dropped, and the
	 * finally block restores the dark theme and resets the print options whether or not printing
	 * took place. Returns true only after a Print close.
	 */
	public boolean showDialog()
	{
		boolean darkModeSwitched = false;
		setVisible(true);
		if(mWasOK)
		{
			saveSettings();
			try {
				mPrintable.setPrintOptions(-2);
				mJob.setPrintable(mPrintable, mPrintPrefs.getPageFormat());

				if(mJob.printDialog()){

					// A canvas printed while the application is in dark mode switches to the light
					// theme for this job only; the flag tells the finally block to switch it back.
					if (mPrintable instanceof CanvasComponent && FLApplication.myApp().getDarkMode()) {
						((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sLightModeTheme);
						darkModeSwitched = true;
					}

					mJob.print();
					}
			} catch (Exception e) {

			} finally{
				if (darkModeSwitched) {
					((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sDarkModeTheme);
				}

				// Pairs with setPrintOptions(-2) above, so the printable leaves print mode even
				// after a cancelled print dialog or an exception.
				mPrintable.resetPrintOptions();
			}

		}
		return mWasOK;
	}

	/**
	 * Runs the same print sequence as showDialog without showing the dialog. saveSettings commits
	 * whatever the freshly built controls hold, and these mirror the preferences, headers and
	 * options the dialog was created with.
	 */
	public void directlyPrint(){

		boolean darkModeSwitched = false;
		saveSettings();
		try {
			mPrintable.setPrintOptions(-2);
			mJob.setPrintable(mPrintable, mPrintPrefs.getPageFormat());

			if(mJob.printDialog()){

				if (mPrintable instanceof CanvasComponent && FLApplication.myApp().getDarkMode()) {
					((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sLightModeTheme);
					darkModeSwitched = true;
				}

				mJob.print();
			}
		} catch (Exception e) {

		} finally{
			if (darkModeSwitched) {
				((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sDarkModeTheme);
			}

			mPrintable.resetPrintOptions();
		}

	}
	/**
	 * Returns null unless the dialog was closed with Print, so callers can tell a Print close from
	 * any other.
	 */
	public PrintPreferences getPrintPreferences()
	{
		return mWasOK ? mPrintPrefs : null;
	}

	/**
	 * place must be one of the FIELD_HEADER_* or FIELD_FOOTER_* indices, 0 to 5; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getHeaderFooterString(int place)
	{
		return mHeaderFooterFields[place].getText();

	}


// Instance Methods
// ----------------

	private JComponent createDialogContents()
	{
		// The builders called here also assign the control fields that the listeners and setPaper
		// read later.
		Box contents = new Box(BoxLayout.Y_AXIS);
		
		UiUtils.packIntoBox(contents, makePreviewArea());
		UiUtils.packIntoBox(contents, makeTabbedPane());
		UiUtils.packIntoBox(contents, makeButtons());

		setTitle(bndl.getString("fl.print"));
		
		return contents;
	}
	
	private JComponent makePreviewArea()
	{
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalStrut(40));
		box.add(makePageViewer());
		box.add(Box.createHorizontalStrut(30));
		box.add(makeNumPagesControls());
		box.add(Box.createHorizontalStrut(40));
		BorderUtils.addTitledBorder(box, bndl.getString("fl.preview"));
		return(box);
	}

	private JComponent makePageViewer()
	{
		JPanel panel = new JPanel(new BorderLayout());
		// The label has a fixed size, so the layout reserves the whole preview square whatever the
		// thumbnail's shape.
		mPreviewImage = new PreviewImageLabel(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		BorderUtils.addLoweredBevelBorder(mPreviewImage);
		panel.add(mPreviewImage, BorderLayout.NORTH);
		panel.add(Box.createVerticalStrut(6), BorderLayout.CENTER);
		panel.add(makePageSelector(), BorderLayout.SOUTH);
		return(panel);
	}

	private JComponent makePageSelector()
	{
		Box hbox = new Box(BoxLayout.X_AXIS);
		
		hbox.add(Box.createHorizontalStrut(50));
		hbox.add(new JLabel("Page "));
		
		// Value, minimum and maximum all start at 1; setPreviewValues and the page-count listener
		// raise the maximum once the page total is known.
		SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 1, 1);
		mPageNumSpinner = new JSpinner(model);
		ChangeListener cl = new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent e)
			{
				changePreviewImage();
				
			}
		};
		mPageNumSpinner.addChangeListener(cl);
		hbox.add(mPageNumSpinner);
		
		// fl.of.pages is a format string that takes the total page count.
		mTotalPagesLabel = new JLabel(" " + String.format(bndl.getString("fl.of.pages"), 1) + " ");
		hbox.add(mTotalPagesLabel);
		hbox.add(Box.createHorizontalStrut(50));

		return(hbox);
	}

	private JComponent makeNumPagesControls()
	{

		JPanel panel = new JPanel(new BorderLayout());
		mNumPagesWide = makeNumPageControl(bndl.getString("fl.number.pages.wide") + " ");
		// makeNumPageControl returns the field after placing it in a labelled panel, so getParent
		// is how the panel is reached for layout.
		panel.add(mNumPagesWide.getParent(), BorderLayout.NORTH);
		mNumPagesHigh = makeNumPageControl(bndl.getString("fl.number.pages.high") + " ");
		panel.add(mNumPagesHigh.getParent(), BorderLayout.CENTER);

		panel.add(makeNumPagesButtons(), BorderLayout.SOUTH);

		return(UiUtils.wrapInBorderLayout(panel, BorderLayout.NORTH));

	}

	private JTextField makeNumPageControl(String labelText)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(labelText), BorderLayout.WEST);
		JTextField field = new JTextField("1");
		field.setColumns(3);
		field.addFocusListener(mNumPagesFieldFocusListener);
		((AbstractDocument)(field.getDocument())).setDocumentFilter(mPostiveIntegerNumberFilter);
		panel.add(field, BorderLayout.EAST);
		return(field);
	}
	
	/**
	 * Builds Scale to Fit and Reset. Scale to Fit asks the printable for a grid based on both
	 * current counts and shows the pair it returns; Reset replaces the user's counts with the
	 * printable's defaults.
	 */
	private JComponent makeNumPagesButtons()
	{
		JPanel panel = new JPanel(new BorderLayout());
		JButton button = new JButton(bndl.getString("fl.scale.to.fit"));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The header and footer copies are refreshed first, because the scaling call reads
				// workHeaders and workFooters.
				PrintPreview.this.setWorkingHeaderFooterArrays();

				mPrintable.setPrintOptions(-2);
				Delta2i d = mPrintable.setPrintScalingFromPages(mPreviewPrefs.getPageFormat(), mPagesWide, mPagesHigh, workHeaders, workFooters);
				mPrintable.resetPrintOptions();

				// dx is the number of pages across and dy the number of pages down.
				mPagesWide = d.dx;
				mPagesHigh = d.dy;
				mNumPagesWide.setText(Integer.toString(mPagesWide));
				mNumPagesHigh.setText(Integer.toString(mPagesHigh));
				changePreviewImage();
			}
		});
		panel.add(button, BorderLayout.WEST);

		button = new JButton(bndl.getString("fl.reset"));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setPreviewValues(true);
				changePreviewImage();
			}
		});
		panel.add(button, BorderLayout.EAST);

		return(panel);
	}

	private JComponent makeTabbedPane()
	{

		JTabbedPane tabPanel = new JTabbedPane();
		tabPanel.addTab(bndl.getString("fl.settings"), null, makeSettingsTab(), bndl.getString("fl.settings.tip"));
		tabPanel.addTab(bndl.getString("fl.header.footer"), null, makeFooterHeaderTab(), bndl.getString("fl.header.footer.tip"));
		tabPanel.addTab(bndl.getString("fl.advanced"), null, makeAdvancedTab(), bndl.getString("fl.advanced.tip"));
		tabPanel.setPreferredSize(TAB_AREA_SIZE);
		return(tabPanel);		
	}


	private JPanel makeSettingsTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(makePaperControls(), BorderLayout.NORTH);
		panel.add(makeOrientationControls(), BorderLayout.CENTER);
		
		return((JPanel)UiUtils.wrapInBorderLayout(panel, BorderLayout.NORTH));
	}

	private  JComponent makePaperControls()
	{
		Box pnl = new Box(BoxLayout.Y_AXIS);
		pnl.add(makePaperSizeComcoBox());
		pnl.add(makePaperWidthHeightControls());
		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.paper"));
		return(pnl);
	}

	private  JComponent makePaperSizeComcoBox()
	{
		Box hbox = new Box(BoxLayout.X_AXIS);
		hbox.add(new JLabel(bndl.getString("fl.size.colon")));

		// Applies a predefined size: it writes the size's dimensions and unit into the controls,
		// updates the point sizes, resets all margins if they no longer fit, and rebuilds the
		// preview. A CUSTOM selection, including the one made by the width and height listener,
		// does nothing here, so typed dimensions stay.
		ActionListener paperListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				PaperSize ps = (PaperSize)((JComboBox)e.getSource()).getSelectedItem();
				if(!ps.isCustom()){
					// The document listener is off during these writes; otherwise they would
					// switch the combo straight back to CUSTOM.
					mpaperSizeFieldListener.setActive(false);
					mPaperWidthField.setText(Double.toString(ps.getWidth()));
					mPaperHeightField.setText(Double.toString(ps.getHeight()));
					// The flag is updated before the units combo is set, so when the combo's unit
					// listener runs it sees no change of unit and leaves the new text alone.
					mPaperSizeUnitsIsMillimeters = ps.getIsMillimeters();
					mPaperSizeUnitsComboBox.setSelectedIndex(mPaperSizeUnitsIsMillimeters ? 1 : 0);
					mpaperSizeFieldListener.setActive(true);
					// Example: A4 gives roundTo100th(210 / 25.4) = 8.27 inches, times 72 = 595.44
					// points wide.
					mPageWidth = ps.getWidth72();
					mPageHeight = ps.getHeight72();
					// Margins are reset only when they leave a negative printable width or height;
					// an area of exactly zero passes.
					if(((mPageWidth - mMargin[FIELD_MARGIN_LEFT] - mMargin[FIELD_MARGIN_RIGHT]) < 0.0)
					 || ((mPageHeight - mMargin[FIELD_MARGIN_TOP] - mMargin[FIELD_MARGIN_BOTTOM]) < 0.0)){
						fixMargins();
						showMarginsReducedAlert();
					}
					setPreviewPrefs();
					setPreviewValues(true);
					changePreviewImage();
				}
			}
		};
		mPaperSizeComboBox = new JComboBox<PaperSize>(PaperSize.getValidSizes());
		// The initial selection comes from the saved size name. The listener is added afterwards,
		// so this selection does not trigger it.
		mPaperSizeComboBox.setSelectedItem(PaperSize.fromPrintPreferences(mPrintPrefs));
		mPaperSizeComboBox.addActionListener(paperListener);
		hbox.add(mPaperSizeComboBox);

		return(hbox);
	}

	private  JComponent makePaperWidthHeightControls()
	{
		Box hbox = new Box(BoxLayout.X_AXIS);
		Paper paper = mPrintPrefs.getPageFormat().getPaper();
		mPageWidth = paper.getWidth();
		// The initial text is the Paper width turned from points into the display unit: 612 points
		// shows as 8.5 in inches or 215.9 in millimeters.
		mPaperWidthField = new JTextField(Double.toString(convertFromPixels(mPageWidth, mPaperSizeUnitsIsMillimeters)), 6);
		mPaperWidthField.getDocument().addDocumentListener(mpaperSizeFieldListener);
		((AbstractDocument)(mPaperWidthField.getDocument())).setDocumentFilter(mPostiveFloatNumberFilter);
		mPaperWidthField.addFocusListener(mPaperFieldFocusListener);
		mPageHeight = paper.getHeight();
		mPaperHeightField = new JTextField(Double.toString(convertFromPixels(mPageHeight, mPaperSizeUnitsIsMillimeters)), 6);
		((AbstractDocument)(mPaperHeightField.getDocument())).setDocumentFilter(mPostiveFloatNumberFilter);
		mPaperHeightField.getDocument().addDocumentListener(mpaperSizeFieldListener);
		mPaperHeightField.addFocusListener(mPaperFieldFocusListener);
		// Rewrites the width and height text in the newly chosen unit and takes mPageWidth and
		// mPageHeight from the converted values; choosing the unit already in use changes nothing.
		// It does not rebuild the preview, but it resets the margins if they no longer fit.
		ActionListener unitsListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				boolean newMillimeterSetting = ((JComboBox)e.getSource()).getSelectedIndex() == 1;
				mpaperSizeFieldListener.setActive(false);
				// Example: 8.5 inches becomes 215.9 in the field and 612.0 points; 210 mm becomes
				// 8.27 in the field and 595.28 points.
				if(newMillimeterSetting == true && mPaperSizeUnitsIsMillimeters == false){
					mPageWidth = fieldInchesToMillimeters(mPaperWidthField);
					mPageHeight = fieldInchesToMillimeters(mPaperHeightField);
				} else if(newMillimeterSetting == false && mPaperSizeUnitsIsMillimeters == true){
					mPageWidth = fieldMillimetersToInches(mPaperWidthField);
					mPageHeight = fieldMillimetersToInches(mPaperHeightField);
				}
				mpaperSizeFieldListener.setActive(true);
				mPaperSizeUnitsIsMillimeters = newMillimeterSetting;
				// Rounding can move the point size slightly (A4's 595.44 points from the size
				// table comes back from 210 mm as 595.28), so the margin fit is checked again.
				if(((mPageWidth - mMargin[FIELD_MARGIN_LEFT] - mMargin[FIELD_MARGIN_RIGHT]) < 0.0)
				 || ((mPageHeight - mMargin[FIELD_MARGIN_TOP] - mMargin[FIELD_MARGIN_BOTTOM]) < 0.0)){
					showMarginsTooLargeAlert();
					fixMargins();
				}
			}
		};
		// Index 0 is inches and index 1 is millimeters; each unit listener tests
		// getSelectedIndex() == 1.
		mPaperSizeUnitsComboBox = new JComboBox<String>(new String[] { bndl.getString("fl.units.inches"), bndl.getString("fl.units.mm") });
		mPaperSizeUnitsComboBox.setSelectedIndex(mPaperSizeUnitsIsMillimeters ? 1 : 0);

		mPaperSizeUnitsComboBox.addActionListener(unitsListener);
		hbox.add(Box.createHorizontalStrut(60));
		hbox.add(new JLabel(bndl.getString("fl.width.colon")));
		hbox.add(mPaperWidthField);
		hbox.add(Box.createHorizontalStrut(4));
		hbox.add(new JLabel(bndl.getString("fl.height.colon")));
		hbox.add(mPaperHeightField);
		hbox.add(Box.createHorizontalStrut(4));
		hbox.add(mPaperSizeUnitsComboBox);
		hbox.add(Box.createHorizontalStrut(60));

		return(hbox);

	}

	/**
	 * Each radio listener acts only when its button becomes selected and the orientation actually
	 * changes. It then moves the margin text to the rotated cells, rebuilds the preview
	 * preferences and recomputes the default page grid for the rotated page.
	 */
	private  JComponent makeOrientationControls()
	{
		Box pnl = new Box(BoxLayout.Y_AXIS);
		
		ActionListener listener;
		ButtonGroup orientation = new ButtonGroup();
		mPortraitButton = new JRadioButton(bndl.getString("fl.portrait"));
		if ( mOrientation == PageFormat.PORTRAIT)
			mPortraitButton.setSelected(true);
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean newVal = ((JRadioButton)e.getSource()).isSelected();
				if(newVal && mOrientation != PageFormat.PORTRAIT)
				{
					mOrientation = PageFormat.PORTRAIT;
					// changeMarginValues reads mOrientation, so the new orientation has to be
					// stored first.
					changeMarginValues();
					setPreviewPrefs();
					setPreviewValues(true);
					changePreviewImage();
				}
			}
		};
		mPortraitButton.addActionListener(listener);
		orientation.add(mPortraitButton);
		pnl.add(mPortraitButton);
		
		mLandscapeButton = new JRadioButton(bndl.getString("fl.landscape"));
		if ( mOrientation == PageFormat.LANDSCAPE)
			mLandscapeButton.setSelected(true);
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean newVal = ((JRadioButton)e.getSource()).isSelected();
				if(newVal && mOrientation != PageFormat.LANDSCAPE)
				{
					mOrientation = PageFormat.LANDSCAPE;
					changeMarginValues();
					setPreviewPrefs();
					setPreviewValues(true);
					changePreviewImage();
				}
			}
		};
		mLandscapeButton.addActionListener(listener);
		orientation.add(mLandscapeButton);
		pnl.add(mLandscapeButton);
		
		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.orientation"));
		return(pnl);
	}

// Header/Footer tab

	private JComponent makeFooterHeaderTab()
	{
		Box pnl = new Box(BoxLayout.Y_AXIS);
		pnl.add(makeHeaderControls());
		pnl.add(makeFooterControls());

		JButton button = new JButton(bndl.getString("fl.clear.all"));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clear All empties all six fields and then rebuilds the preview once, because
				// setText does not trigger the fields' focus handlers.
				for (int fld=0; fld<FIELD_HEADER_FOOTER_TOTAL; fld++)
					mHeaderFooterFields[fld].setText("");
				
				setPreviewValues(true);
				changePreviewImage();
			}
		});

		pnl.add(UiUtils.wrapInBorderLayout(button, BorderLayout.EAST));
		return((JPanel)UiUtils.wrapInBorderLayout(pnl, BorderLayout.NORTH));
	}


	private JComponent makeHeaderControls()
	{
		Box pnl = new Box(BoxLayout.X_AXIS);
		// The document's header and footer arrays are read at indices 0 to 2, so each must hold at
		// least three strings.
		String [] strs = mController.myDocument().getHeader();
		pnl.add(makeHeaderFooterPanel(FIELD_HEADER_LEFT, "left", strs[0]));
		pnl.add(Box.createHorizontalStrut(4));
		pnl.add(makeHeaderFooterPanel(FIELD_HEADER_MIDDLE, "middle", strs[1]));
		pnl.add(Box.createHorizontalStrut(4));
		pnl.add(makeHeaderFooterPanel(FIELD_HEADER_RIGHT, "right", strs[2]));
		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.header"));
		return(pnl);		
	}

	private JComponent makeFooterControls()
	{
		Box pnl = new Box(BoxLayout.X_AXIS);
		String [] strs = mController.myDocument().getFooter();
		pnl.add(makeHeaderFooterPanel(FIELD_FOOTER_LEFT, "left", strs[0]));
		pnl.add(Box.createHorizontalStrut(4));
		pnl.add(makeHeaderFooterPanel(FIELD_FOOTER_MIDDLE, "middle", strs[1]));
		pnl.add(Box.createHorizontalStrut(4));
		pnl.add(makeHeaderFooterPanel(FIELD_FOOTER_RIGHT, "right", strs[2]));
		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.footer"));
		return(pnl);					
	}

	/**
	 * number is the FIELD_* index: it is stored on the Insert button for the menu and used as the
	 * slot in mHeaderFooterFields. prefix picks the label key fl.<prefix>.
	 */
	private JComponent makeHeaderFooterPanel(int number, String prefix, String text)
	{
		JPanel pnl = new JPanel(new BorderLayout());
		JLabel label = new JLabel(bndl.getString("fl." + prefix));
		label.setFont(smallLabelFont);
		pnl.add(label, BorderLayout.WEST);
	
		JButton button = new InsertButton(bndl.getString("fl.insert"),number);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showInsertMenu((InsertButton)e.getSource());
			}							
		});
		button.setFont(smallLabelFont);
		pnl.add(button, BorderLayout.EAST);

		JTextField field = new JTextField(text, 12);
		// Stores the text when the field gains focus, and when it loses focus recomputes the page
		// grid and thumbnail only if the text changed, so tabbing through the fields causes no
		// redraw.
		field.addFocusListener(new FocusListener()
		{
			private String initialValue;
			public void focusGained(FocusEvent e)
			{
				initialValue = ((JTextField)e.getSource()).getText();
			}
			public void focusLost(FocusEvent e)
			{
				if(!initialValue.equals(((JTextField)e.getSource()).getText()))
				{
					setPreviewValues(true);
					changePreviewImage();
				}
			}
		});
		pnl.add(field,BorderLayout.SOUTH);
		mHeaderFooterFields[number] = field;
		return(pnl);
	}

	private void insertHeaderFooterText(String key)
	{
		// Inserts the resource text for key at the caret of the field chosen by the last Insert
		// button, replacing any selected text.
		boolean change = mHeaderFooterFields[mInsertIndex].getText().length() != 0;
		mHeaderFooterFields[mInsertIndex].replaceSelection(bndl.getString(key));
		if(!change)		// the field was empty - refresh the preview manually
		{
			setPreviewValues(true);
			changePreviewImage();
		}
		
	}

	/**
	 * Builds the token menu once; on each call it records the target field and places the menu at
	 * the button that opened it. Showing it is deferred with invokeLater, so the menu appears
	 * after the button's action event has finished.
	 */
	public void showInsertMenu(InsertButton invoker)
	{
		if(mInsertMenu == null)
		{
			mInsertMenu = new RPopupMenu();
			
			RMenuItem item = new RMenuItem(bndl.getString("fl.command.insert.document.name"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.document.name");
				}								
			});
			mInsertMenu.add(item);
			
			item = new RMenuItem(bndl.getString("fl.command.insert.author"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.author");
				}								
			});
			mInsertMenu.add(item);
			
			item = new RMenuItem(bndl.getString("fl.command.insert.title"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.title");
				}								
			});
			mInsertMenu.add(item);
			
			item = new RMenuItem(bndl.getString("fl.command.insert.page.number"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.page.number");
				}								
			});
			mInsertMenu.add(item);

			item = new RMenuItem(bndl.getString("fl.command.insert.page.of"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.page.of");
				}								
			});
			mInsertMenu.add(item);

			item = new RMenuItem(bndl.getString("fl.command.insert.date.printed"), true);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					insertHeaderFooterText("fl.token.date.printed");
				}								
			});
			mInsertMenu.add(item);
		}

		mInsertIndex = invoker.mButtonIndex;
		mInsertMenu.setInvoker(invoker);
		mInsertMenu.setLocation(invoker.getLocationOnScreen());

		final JPopupMenu finishedMenu = mInsertMenu;
		SwingUtilities.invokeLater(new Runnable() {
		
		    public void run() { finishedMenu.setVisible(true);   }});
	}

// Advanced tab
	private JComponent makeAdvancedTab()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(makeMarginControls(), BorderLayout.NORTH);
		panel.add(makeOtherOptionsCheckBoxes(), BorderLayout.CENTER);
		
		return((JPanel)UiUtils.wrapInBorderLayout(panel, BorderLayout.NORTH));
	}

	/**
	 * Derives the four margins in points from the saved Paper's imageable area, rounded to
	 * hundredths: left and top are the imageable origin, and right and bottom are what is left
	 * over. Example: Letter, 612 by 792, with imageable area 72, 72, 468, 648 gives 72 on every
	 * edge.
	 */
	private JComponent makeMarginControls()
	{

		Box pnl = new Box(BoxLayout.X_AXIS);
		Paper paper = mPrintPrefs.getPageFormat().getPaper(); 
		double byWidth = paper.getWidth();
		double byHeight = paper.getHeight();
		double byPWidth = paper.getImageableWidth();
		double byPHeight = paper.getImageableHeight();
		mMargin[FIELD_MARGIN_LEFT] = roundTo100th(paper.getImageableX());
		mMargin[FIELD_MARGIN_TOP] = roundTo100th(paper.getImageableY());
		mMargin[FIELD_MARGIN_RIGHT] = roundTo100th(byWidth - byPWidth - mMargin[FIELD_MARGIN_LEFT]);
		mMargin[FIELD_MARGIN_BOTTOM] = roundTo100th(byHeight - byPHeight - mMargin[FIELD_MARGIN_TOP]);

		// In landscape the left cell shows the paper's bottom margin, the right cell its top, the
		// top cell its left and the bottom cell its right.
		int[] sCellToPagePosition = sNullOrientationChange;
		if(mOrientation == PageFormat.LANDSCAPE)
			sCellToPagePosition = sLandscapeToPortrait;
		else
			sCellToPagePosition = sNullOrientationChange;
		pnl.add(addMarginField(FIELD_MARGIN_LEFT, "left", mMargin[sCellToPagePosition[FIELD_MARGIN_LEFT]]));
		pnl.add(Box.createHorizontalStrut(3));
		pnl.add(addMarginField(FIELD_MARGIN_RIGHT, "right", mMargin[sCellToPagePosition[FIELD_MARGIN_RIGHT]]));
		pnl.add(Box.createHorizontalStrut(3));
		pnl.add(addMarginField(FIELD_MARGIN_TOP, "top", mMargin[sCellToPagePosition[FIELD_MARGIN_TOP]]));
		pnl.add(Box.createHorizontalStrut(3));
		pnl.add(addMarginField(FIELD_MARGIN_BOTTOM, "bottom", mMargin[sCellToPagePosition[FIELD_MARGIN_BOTTOM]]));
		pnl.add(Box.createHorizontalStrut(3));

		// Only the field text is converted. mMargin already holds points and is not touched, which
		// is why the converters' return values are discarded here.
		ActionListener unitsListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				boolean newMillimeterSetting = ((JComboBox)e.getSource()).getSelectedIndex() == 1;
				if(newMillimeterSetting == true && mMarginUnitsIsMillimeters == false){
					fieldInchesToMillimeters(mMarginFields[FIELD_MARGIN_LEFT]);
					fieldInchesToMillimeters(mMarginFields[FIELD_MARGIN_RIGHT]);
					fieldInchesToMillimeters(mMarginFields[FIELD_MARGIN_TOP]);
					fieldInchesToMillimeters(mMarginFields[FIELD_MARGIN_BOTTOM]);
				} else if(newMillimeterSetting == false && mMarginUnitsIsMillimeters == true){
					fieldMillimetersToInches(mMarginFields[FIELD_MARGIN_LEFT]);
					fieldMillimetersToInches(mMarginFields[FIELD_MARGIN_RIGHT]);
					fieldMillimetersToInches(mMarginFields[FIELD_MARGIN_TOP]);
					fieldMillimetersToInches(mMarginFields[FIELD_MARGIN_BOTTOM]);
				}
				mMarginUnitsIsMillimeters = newMillimeterSetting;
			}
		};
		mMarginUnitsComboBox = new JComboBox<String>(new String[] { bndl.getString("fl.units.inches"), bndl.getString("fl.units.mm") });
		mMarginUnitsComboBox.setSelectedIndex(mMarginUnitsIsMillimeters ? 1 : 0);
		mMarginUnitsComboBox.addActionListener(unitsListener);
		pnl.add(mMarginUnitsComboBox);

		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.margins"));
		return(pnl);
	}

	/**
	 * position is the on-screen cell index. val is in points and is shown in the margin unit, so
	 * 72 points appears as 1.0 inch or 25.4 mm.
	 */
	private JComponent addMarginField(int position, String key, double val)
	{
		Box panel = new Box(BoxLayout.X_AXIS);
		panel.add(new JLabel(bndl.getString("fl." + key + ".colon")));
		JTextField field = new JTextField(Double.toString(convertFromPixels(val, mMarginUnitsIsMillimeters)), 6);
		((AbstractDocument)(field.getDocument())).setDocumentFilter(mPostiveFloatNumberFilter);
		// Margin fields share the paper focus listener, which finds them in mMarginFields to learn
		// which paper edge they edit.
		field.addFocusListener(mPaperFieldFocusListener);
		panel.add(field);
		mMarginFields[position] = field;
		return(panel);
	}

	/**
	 * Moves the margin text to the cells that show each paper edge after a rotation; mOrientation
	 * already holds the new value. Going to landscape, left moves to top, right to bottom, top to
	 * right and bottom to left; going to portrait, each moves back. All the text is read before
	 * any is written, so no value is overwritten before it moves.
	 */
	private void changeMarginValues(){
		String oldValues[] = new String[FIELD_MARGIN_TOTAL];
		int[] sValueFromPosition = mOrientation == PageFormat.LANDSCAPE ? sPortraitToLandscape : sLandscapeToPortrait;
		for(int position=0; position < FIELD_MARGIN_TOTAL; position++){
			oldValues[position] = mMarginFields[position].getText();
		}
		for(int position=0; position < FIELD_MARGIN_TOTAL; position++){
			mMarginFields[sValueFromPosition[position]].setText(oldValues[position]);
		}
	}
	
	/**
	 * Both checkboxes start from the document's values, and makePreview reads them live, so
	 * toggling one needs a redraw but not a new page count.
	 */
	private JComponent makeOtherOptionsCheckBoxes()
	{
		Box pnl = new Box(BoxLayout.Y_AXIS);
		
		mShowSelectionHaloCheckBox = new JCheckBox(bndl.getString("fl.export.draw.selection.halo"), mController.myDocument().getPrintShowSelectionHalo());
		mShowSelectionHaloCheckBox.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { changePreviewImage(); } });
		pnl.add(mShowSelectionHaloCheckBox);
		
		mSaveInkCheckBox = new JCheckBox(bndl.getString("fl.save.ink"), mController.myDocument().getPrintSaveInk());
		mSaveInkCheckBox.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { changePreviewImage(); } });
		pnl.add(mSaveInkCheckBox);
		
		BorderUtils.addTitledBorder(pnl, bndl.getString("fl.other.options"));
		return(pnl);
	}


// Buttons

	private JComponent makeButtons()
	{
		Box pnl = new Box(BoxLayout.X_AXIS);

		mPrintButton = new JButton(bndl.getString("fl.print"));
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Closing is requested by posting WINDOW_CLOSING to the event queue. That event is
				// handled after this listener returns, so mWasOK is already set when the dialog is
				// disposed and showDialog resumes.
				Window w = (Window)((JButton)e.getSource()).getRootPane().getParent();
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				mWasOK = true;
			}
		};
		mPrintButton.addActionListener(listener);

		mApplyButton = new JButton(bndl.getString("fl.apply"));
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Apply commits to the document but leaves the dialog open.
				saveSettings();
			}
		};
		mApplyButton.addActionListener(listener);

		mCancelButton = new JButton(AppRes.r.get("app.cancel"));
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Closes the same deferred way as Print; with mWasOK false, showDialog skips
				// saving and printing.
				Window w = (Window)((JButton)e.getSource()).getRootPane().getParent();
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				mWasOK = false;
			}
		};
		mCancelButton.addActionListener(listener);
	
		// Save as Defaults writes to the user preference node rather than the document. Paper
		// settings go through a new PrintPreferences built from the job and filled by setPaper,
		// together with the six header and footer strings and both checkboxes. A
		// BackingStoreException from sync is ignored, so a failed save gives no message.
		JButton saveDefaults = new JButton(bndl.getString("fl.save.as.defaults"));
		saveDefaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Preferences prefs = AbstractApplication.app().getUserPreferenceNode();
				PrintPreferences printPrefs = new PrintPreferences(mJob);
				setPaper(printPrefs);
				prefs.put("headerLeft", getHeaderFooterString(FIELD_HEADER_LEFT));
				prefs.put("headerMiddle", getHeaderFooterString(FIELD_HEADER_MIDDLE));
				prefs.put("headerRight", getHeaderFooterString(FIELD_HEADER_RIGHT));
				prefs.put("footerLeft", getHeaderFooterString(FIELD_FOOTER_LEFT));
				prefs.put("footerMiddle", getHeaderFooterString(FIELD_FOOTER_MIDDLE));
				prefs.put("footerRight", getHeaderFooterString(FIELD_FOOTER_RIGHT));
				prefs.put("paperName", printPrefs.getSizeName());
				prefs.put("paperSize", printPrefs.getPageSizeString());
				prefs.put("paperOrientation", printPrefs.getOrienationString());
				prefs.put("paperMargins", printPrefs.getMarginsString());
				prefs.putBoolean("showselhalo", mShowSelectionHaloCheckBox.isSelected());
				prefs.putBoolean("saveInk", mSaveInkCheckBox.isSelected());
				try {
					prefs.sync();
				} catch (BackingStoreException exc) {
					// Sad, but the preferences were not saved.
				}
			}
		});
		
		pnl.add(Box.createHorizontalGlue());
		pnl.add(saveDefaults);
		pnl.add(Box.createHorizontalStrut(20));
		pnl.add(mCancelButton);
		pnl.add(Box.createHorizontalStrut(10));
		pnl.add(mApplyButton);
		pnl.add(Box.createHorizontalStrut(10));
		pnl.add(mPrintButton);
		
		BorderUtils.addEmptyBorder(pnl, GAP, 0, 0, 0);

		return(pnl);
	}

// Utility methods

	private void showMarginsTooLargeAlert(){

				// Shown when a margin entry or a unit change leaves a negative printable width or
				// height.
				JOptionPane.showMessageDialog(
					PrintPreview.this,
					FLRes.r.getString("fl.error.margins.too.large", "Error: Margins too large!"));

	}

	/**
	 * Shown after fixMargins has reset every margin because the new paper was too small for them.
	 */
	private void showMarginsReducedAlert(){

				JOptionPane.showMessageDialog(
					PrintPreview.this,
					FLRes.r.getString("fl.warning.margins.reduces", "Warning: Margins were too large for new paper size and have been changed."));

	}

	/**
	 * Shown when a width or height under three inches is refused.
	 */
	private void showPaperTooSmallAlert(){

				JOptionPane.showMessageDialog(
					PrintPreview.this,
					FLRes.r.getString("fl.error.paper.too.small", "Error: Paper size too small!"));

	}

	/**
	 * Rounds to two decimal places with Math.round; for example, 8.2677 becomes 8.27.
	 */
	static double roundTo100th(double value) {
		return (double)Math.round(value * 100) / 100.0;
	}

	/**
	 * Turns inches or millimeters into points and rounds the point value: 210 mm gives 210 / 25.4
	 * × 72 = 595.28.
	 */
	static double convertToPixels(double dimension, boolean isMillimeters) {
		return roundTo100th((isMillimeters ? (dimension / 25.4) : dimension) * 72.0);
	}

	/**
	 * The inverse of convertToPixels, rounded in the display unit: 612 points gives 8.5 inches or
	 * 215.9 mm.
	 */
	static double convertFromPixels(double dimension, boolean isMillimeters) {
		return roundTo100th((isMillimeters ? (dimension * 25.4) : dimension) / 72.0);
	}
	
	/**
	 * Rewrites the field from inches to millimeters and returns the same length in points; text
	 * that does not parse throws NumberFormatException. Example: 8.5 becomes 215.9, and 612.0 is
	 * returned.
	 */
	static double fieldInchesToMillimeters(JTextField field) {
		double inches = Double.parseDouble(field.getText());
		field.setText(Double.toString(roundTo100th(inches * 25.4)));
		return roundTo100th(inches * 72.0);
	}

	/**
	 * Rewrites the field from millimeters to inches but computes the returned points from the
	 * unrounded inch value: 210 shows 8.27 and returns 595.28, not 8.27 × 72 = 595.44.
	 */
	static double fieldMillimetersToInches(JTextField field) {
		double mms = Double.parseDouble(field.getText());
		field.setText(Double.toString(roundTo100th(mms / 25.4)));
		return roundTo100th(mms / 25.4 * 72.0);
	}
	
	/**
	 * Fills printPrefs from the controls. The paper size comes from the selected PaperSize or, for
	 * CUSTOM, from the width and height text in the current unit; the imageable area comes from
	 * mMargin; then the orientation, size name and unit flag are stored. Example: Letter with
	 * one-inch margins gives 612 by 792 and imageable area 72, 72, 468, 648.
	 */
	void setPaper(PrintPreferences printPrefs) {
		Paper paper = new Paper();
		PaperSize ps = (PaperSize)mPaperSizeComboBox.getSelectedItem();
		if (ps.isCustom()) {
			paper.setSize(convertToPixels(Double.parseDouble(mPaperWidthField.getText()), mPaperSizeUnitsIsMillimeters),
					convertToPixels(Double.parseDouble(mPaperHeightField.getText()), mPaperSizeUnitsIsMillimeters));
		} else {
			paper.setSize(ps.getWidth72(), ps.getHeight72());
		}
		double marginLeft = mMargin[FIELD_MARGIN_LEFT];
		double marginRight = mMargin[FIELD_MARGIN_RIGHT];
		double marginTop = mMargin[FIELD_MARGIN_TOP];
		double marginBottom = mMargin[FIELD_MARGIN_BOTTOM];
		// mMargin is already indexed by paper edge, so the margins go into the Paper with no
		// orientation mapping.
		paper.setImageableArea(marginLeft, marginTop, paper.getWidth() - (marginLeft + marginRight), paper.getHeight() - (marginTop + marginBottom));
		// The unit flag comes from the PaperSize, so CUSTOM is recorded as inches whatever unit
		// its fields show.
		printPrefs.set(paper, mOrientation, ps.toPreferenceValue(), ps.getIsMillimeters());
	}

	/**
	 * Rebuilds mPreviewPrefs as a clone of the committed preferences with the controls applied on
	 * top, leaving mPrintPrefs unchanged; if the clone throws CloneNotSupportedException, the
	 * previous mPreviewPrefs stays.
	 */
	void setPreviewPrefs(){

		try {
			mPreviewPrefs = (PrintPreferences)mPrintPrefs.clone();
			setPaper(mPreviewPrefs);
		} catch (CloneNotSupportedException ex) {}

	}

	private void setWorkingHeaderFooterArrays() {
		workHeaders = new String[] {
			getHeaderFooterString(FIELD_HEADER_LEFT),
			getHeaderFooterString(FIELD_HEADER_MIDDLE),
			getHeaderFooterString(FIELD_HEADER_RIGHT)
		};
		workFooters = new String[] {
			getHeaderFooterString(FIELD_FOOTER_LEFT),
			getHeaderFooterString(FIELD_FOOTER_MIDDLE),
			getHeaderFooterString(FIELD_FOOTER_RIGHT)
		};
		
	}
	
	/**
	 * With useDefaultScaling true, asks the printable for its default grid under the preview page
	 * format and current headers, stores it in mPagesWide and mPagesHigh, and resets the spinner,
	 * the total label and the count fields to match.
	 */
	void setPreviewValues(boolean useDefaultScaling){

		Dimension d = new Dimension();
		mPrintable.setPrintOptions(-2);
		setWorkingHeaderFooterArrays();	

		// calcNumPages writes the number of pages across into the Dimension's width and the number
		// down into its height.
		mPrintable.calcNumPages(d, mPreviewPrefs.getPageFormat(), workHeaders, workFooters);

		int defaultNumPagesWide = (int)(d.getWidth()), defaultNumPagesHigh = (int)(d.getHeight());

		if (useDefaultScaling){
		
			mPagesWide = defaultNumPagesWide;
			mPagesHigh = defaultNumPagesHigh;

		}else{

			int heightOfCurrent = mPrintable.setPrintScalingFromPagesHigh(mPreviewPrefs.getPageFormat(), mPagesHigh, workHeaders, workFooters);
			int widthOfCurrent = mPrintable.setPrintScalingFromPagesWide(mPreviewPrefs.getPageFormat(), mPagesWide, workHeaders, workFooters);
			if (heightOfCurrent > defaultNumPagesWide || widthOfCurrent > defaultNumPagesHigh){
				mPagesWide = defaultNumPagesWide;
				mPagesHigh = defaultNumPagesHigh;
			}
		}
			
			mPrintable.resetPrintOptions();

			int numPages =  mPagesWide * mPagesHigh;

			// The spinner goes back to page 1 before its maximum changes, so its value never lies
			// above the new maximum; a 2 by 3 grid, for example, gives a maximum of 6.
			mPageNumSpinner.setValue(1);
			((SpinnerNumberModel)mPageNumSpinner.getModel()).setMaximum(numPages);
			mTotalPagesLabel.setText(" " + String.format(bndl.getString("fl.of.pages"), numPages));
		
			mNumPagesWide.setText(Integer.toString(mPagesWide));;
			mNumPagesHigh.setText(Integer.toString(mPagesHigh));;

	}		

	void changePreviewImage()
	{

		// Drawing is queued with invokeLater so it runs after the current event, once every field
		// and listener has been updated; several calls in one event queue several draws.
		SwingUtilities.invokeLater(new Runnable(){

				public void run(){

					PrintPreview.this.makePreview();
				}
		
		});

	}
	/**
	 * Sets every margin to one inch (72 points) and shows it in the margin unit; since all four
	 * values are equal, no orientation mapping is needed.
	 */
	void fixMargins(){

		for (int i=0; i<FIELD_MARGIN_TOTAL; i++){

			mMargin[i] = sDefaultMargin;
			mMarginFields[i].setText(Double.toString(convertFromPixels(sDefaultMargin, mMarginUnitsIsMillimeters)));
		}

	}


	
	/**
	 * Draws the spinner's page into an image whose longer side is 196 pixels and shows it on the
	 * preview label. Example: Letter portrait, 612 by 792, gives a 151 by 196 image drawn at scale
	 * 196 / 792 ≈ 0.2475.
	 */
	void makePreview() {

		PageFormat pageFormat = mPreviewPrefs.getPageFormat();
		
		double sizeRatio = Math.max(pageFormat.getWidth(), pageFormat.getHeight());
		double imageWidth = PREVIEW_WIDTH * pageFormat.getWidth() / sizeRatio;
		double imageHeight = PREVIEW_HEIGHT * pageFormat.getHeight() / sizeRatio;

		BufferedImage image = new BufferedImage((int)imageWidth, (int)imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D graphics = (Graphics2D)image.getGraphics();
		graphics.setBackground(Color.WHITE);
		// The ABGR image starts fully transparent, so it is filled white first to look like paper.
		graphics.fill(new Rectangle(0, 0, (int)imageWidth, (int)imageHeight));

		sizeRatio = 196.0 / sizeRatio;

		graphics.scale(sizeRatio, sizeRatio);

		
		try
		{
			// The spinner counts from one, while print takes a page index counting from zero.
			int pageNum = ((Integer)mPageNumSpinner.getValue()).intValue() - 1;
			setWorkingHeaderFooterArrays();

			mPrintable.setPrintOptions(-2);

			if (mPrintable instanceof CanvasComponent && FLApplication.myApp().getDarkMode()) {
				((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sLightModeTheme);
			}

			mPrintable.print(graphics, pageFormat, pageNum, workHeaders, workFooters,
					mShowSelectionHaloCheckBox.isSelected(),
					mSaveInkCheckBox.isSelected());

			if (mPrintable instanceof CanvasComponent && FLApplication.myApp().getDarkMode()) {
				((CanvasComponent) mPrintable).updateTheme(CanvasComponent.sDarkModeTheme);
			}

			// After the first draw, the existing ImageIcon gets the new image in place and the
			// label repaints; only the first draw creates an icon.
			ImageIcon icon = (ImageIcon)mPreviewImage.getIcon();
			if(icon != null)
			{
				icon.setImage(image);
				mPreviewImage.repaint();
			}
			else
				mPreviewImage.setIcon(new ImageIcon(image));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			mPrintable.resetPrintOptions();
		}

		graphics.dispose();
	}

// Other Classes
// -------------

	class PreviewImageLabel extends JLabel
	{
		/**
		 * The same size is returned as minimum, preferred and maximum, so the layout never resizes
		 * the thumbnail area.
		 */
		Dimension mMinSize;
		
		PreviewImageLabel(int width, int height)
		{
			mMinSize = new Dimension(width, height);
			setHorizontalAlignment(JLabel.CENTER);
			setVerticalAlignment(JLabel.CENTER);
		}

		public Dimension getMinimumSize()
		{
			return(mMinSize);
		}
		public Dimension getPreferredSize()
		{
			return(mMinSize);
		}
		public Dimension getMaximumSize()
		{
			return(mMinSize);
		}
	}

	class InsertButton extends JButton
	{
		/**
		 * The FIELD_* index of the header or footer field that this button's Insert menu writes
		 * into.
		 */
		int mButtonIndex;
		
		InsertButton(String text, int index)
		{
			super(text);
			mButtonIndex = index;
		}
	}

	/**
	 * Tidies a decimal entry when focus leaves: anything from a second dot on is dropped, and a
	 * leading dot gets a zero. For example, ".5" becomes "0.5", "1.2.3" becomes "1.2" and ".5.6"
	 * becomes "0.5"; text without a dot is left alone.
	 */
	private class PositiveFloatingPointFieldFocusListener implements FocusListener {

		public void focusGained(FocusEvent e)
		{}
		
		public void focusLost(FocusEvent e) {

			JTextField field = (JTextField)e.getComponent();
			String fieldTextValue = (String)field.getText();
			int firstDotPos = (int)(fieldTextValue.indexOf('.'));
			if (firstDotPos >= 0) {
				int secondDotPos = (int)(fieldTextValue.indexOf('.', firstDotPos + 1));
				if (secondDotPos >= 0) {
					if (firstDotPos == 0)
						field.setText("0" + fieldTextValue.substring(0,secondDotPos));
					else
						field.setText(fieldTextValue.substring(0,secondDotPos));
				} else if (firstDotPos == 0) {
					field.setText("0" + fieldTextValue);
				}
			}

		}
	}

	/**
	 * Commits paper and margin fields when focus leaves, after the base class has tidied the text.
	 * Accepted changes update mPageWidth, mPageHeight or mMargin and rebuild the preview; refused
	 * or unparseable input brings back the text for the stored value.
	 */
	private class PFP_PaperFieldFocusListener extends PositiveFloatingPointFieldFocusListener {

		public void focusLost(FocusEvent e) {

			super.focusLost(e);

			JTextField field = (JTextField)e.getSource();

			double value = 0.0;
			boolean widthOrHeightChanged = false;
			try {
				if(field == mPaperWidthField){
					// Example: 8.5 inches gives 612 points; a value equal to the stored width
					// counts as no change and causes no redraw.
					value = convertToPixels(Double.parseDouble(mPaperWidthField.getText()), mPaperSizeUnitsIsMillimeters);
					if(value != mPageWidth){
						// A width under 216 points is refused: the old width is shown again and
						// the method returns before any redraw.
						if(value < sMinPageDimension){
							mPaperWidthField.setText(Double.toString(convertFromPixels(mPageWidth, mPaperSizeUnitsIsMillimeters)));
							showPaperTooSmallAlert();
							return;
						}
						mPageWidth = value;
						widthOrHeightChanged = true;
						// A page that becomes too narrow for its left and right margins keeps its
						// new width, and all four margins are reset to one inch.
						if((mPageWidth - mMargin[FIELD_MARGIN_LEFT] - mMargin[FIELD_MARGIN_RIGHT]) < 0.0){
							fixMargins();
							showMarginsReducedAlert();
						}
					}
				} else if(field == mPaperHeightField){
					value = convertToPixels(Double.parseDouble(mPaperHeightField.getText()), mPaperSizeUnitsIsMillimeters);
					if(value != mPageHeight){
						if(value < sMinPageDimension){
							mPaperHeightField.setText(Double.toString(convertFromPixels(mPageHeight, mPaperSizeUnitsIsMillimeters)));
							showPaperTooSmallAlert();
							return;
						}
						mPageHeight = value;
						widthOrHeightChanged = true;
						if((mPageHeight - mMargin[FIELD_MARGIN_TOP] - mMargin[FIELD_MARGIN_BOTTOM]) < 0.0){
							fixMargins();
							showMarginsReducedAlert();
						}
					}
				} else {
					// Find which paper edge this cell shows: in landscape, paper edge p appears in
					// field sPortraitToLandscape[p].
					int[] sCellToPagePosition = sNullOrientationChange;
					if(mOrientation == PageFormat.LANDSCAPE)
						sCellToPagePosition = sPortraitToLandscape;
					for(int position=0; position < FIELD_MARGIN_TOTAL; position++){
						if(field == mMarginFields[sCellToPagePosition[position]]){
							value = convertToPixels(Double.parseDouble(field.getText()), mMarginUnitsIsMillimeters);
							if(value != mMargin[position]){
								// Example: on a 612-point-wide page with a 72-point left margin, a
								// right margin of 600 points leaves 612 − 72 − 600 = −60, so the
								// old margin and its text come back along with an error.
								double oldMargin = mMargin[position];
								mMargin[position] = value;
								// The flag is set before the fit check, so the preview is rebuilt
								// even when the margin is put back.
								widthOrHeightChanged = true;
								if(((mPageWidth - mMargin[FIELD_MARGIN_LEFT] - mMargin[FIELD_MARGIN_RIGHT]) < 0.0)
								|| ((mPageHeight - mMargin[FIELD_MARGIN_TOP] - mMargin[FIELD_MARGIN_BOTTOM]) < 0.0)){													
									field.setText(Double.toString(convertFromPixels(oldMargin, mMarginUnitsIsMillimeters)));
									showMarginsTooLargeAlert();
									mMargin[position] = oldMargin;
								}
							}
							break;
						}
					}
				}
			} catch (NumberFormatException nfe) {
				// Unparseable text, such as an empty field, is replaced by that field's stored
				// value in its current unit.
				if(field == mPaperWidthField)
					mPaperWidthField.setText(Double.toString(convertFromPixels(mPageWidth, mPaperSizeUnitsIsMillimeters)));
				else if(field == mPaperHeightField)
					mPaperHeightField.setText(Double.toString(convertFromPixels(mPageHeight, mPaperSizeUnitsIsMillimeters)));
				else {
					int[] sCellToPagePosition = sNullOrientationChange;
					if(mOrientation == PageFormat.LANDSCAPE)
						sCellToPagePosition = sPortraitToLandscape;
					for(int position=0; position < FIELD_MARGIN_TOTAL; position++){
						if(field == mMarginFields[sCellToPagePosition[position]]){
							field.setText(Double.toString(convertFromPixels(mMargin[position], mMarginUnitsIsMillimeters)));
							break;
						}
					}
				}
			}

			// Any width, height or margin entry that differed from its stored value rebuilds
			// mPreviewPrefs and resets the page grid to the printable's defaults.
			if(widthOrHeightChanged == true){
				setPreviewPrefs();
				setPreviewValues(true);
				changePreviewImage();
			}
		}

	}

	/**
	 * Turns any edit of the width or height field into a CUSTOM size selection; the code that
	 * writes those fields itself calls setActive(false) first.
	 */
	private class PaperSizeFieldListener implements DocumentListener {
		
		boolean active = true;
	  
	 public void setActive( boolean active )
	 {
		 this.active = active;
	 }
	 
	 public void insertUpdate(DocumentEvent e){
			handleUpdate(e);
	 }
	 public void removeUpdate(DocumentEvent e){
			handleUpdate(e);
	 }
	 public void changedUpdate(DocumentEvent e){
			handleUpdate(e);
	 }
	 private void handleUpdate(DocumentEvent e)
	 {
		 if (active) {
			 // Selecting CUSTOM triggers the size combo's listener, which ignores custom sizes, so
			 // the typed values stay.
			 mPaperSizeComboBox.setSelectedItem(PaperSize.CUSTOM);
		 }
	 }

	}
	
	/**
	 * Commits a page-count field when focus leaves: the new count sets one axis, and the printable
	 * returns the matching count for the other, after which the spinner range, total label and
	 * thumbnail are updated. Zero or unparseable input keeps the previous count, and an unchanged
	 * count does nothing.
	 */
	private class NumPagesFieldFocusListener implements FocusListener {

		public void focusGained(FocusEvent e)
		{}
		
		public void focusLost(FocusEvent e) {

			JTextField field = (JTextField)e.getComponent();
			boolean high = (field == mNumPagesHigh);

			int fieldValue = (high ? mPagesHigh : mPagesWide);
			int newValue = fieldValue;	// default, in case of a NumberFormatException
			try {
				newValue = Integer.parseInt(field.getText());
				if(newValue == 0) newValue = fieldValue;
			}
			catch(NumberFormatException nfe) {
				// keep the previous value
			}
			if(newValue != fieldValue)
			{
				// Writes the parsed number back, so "03" shows as "3".
				field.setText(Integer.toString(newValue));
				mPrintable.setPrintOptions(-2);
				setWorkingHeaderFooterArrays();
				if(high)
				{
					mPagesHigh = newValue;
					// Example: entering 2 pages high sets mPagesHigh to 2, and the number of pages
					// wide comes from setPrintScalingFromPagesHigh.
					mPagesWide = mPrintable.setPrintScalingFromPagesHigh(mPreviewPrefs.getPageFormat(), mPagesHigh, workHeaders, workFooters);
					mNumPagesWide.setText(Integer.toString(mPagesWide));
				}
				else
				{
					mPagesWide = newValue;
					mPagesHigh = mPrintable.setPrintScalingFromPagesWide(mPreviewPrefs.getPageFormat(), mPagesWide, workHeaders, workFooters);
					mNumPagesHigh.setText(Integer.toString(mPagesHigh));
				}
				mPrintable.resetPrintOptions();
				int numPages =  mPagesWide * mPagesHigh;
	
				mPageNumSpinner.setValue(1);
				((SpinnerNumberModel)mPageNumSpinner.getModel()).setMaximum(numPages);
				mTotalPagesLabel.setText(" " + String.format(bndl.getString("fl.of.pages"), numPages));

				changePreviewImage();
			}
		}

	}

/**
 * Predefined paper sizes plus CUSTOM, shown in the size combo by their display names. North
 * American and engineering sizes are given in inches and ISO sizes in millimeters, as the last
 * constructor argument says. The preference value is the resource text for fl.paper.<tag>, and
 * saved size names are matched against it.
 */
public static enum PaperSize implements EnumPreference {

	// Common paper sizes
	// N.American Sizes
	LETTER 		("letter", 8.5, 11.0, false),
	LEGAL    	("legal", 8.5, 14, false),
	LEDGER		("ledger", 11, 17, false),
	EXECUTIVE	("executive", 7.25, 10.5, false),
	FOLIO		("folio", 8.5, 13, false),
	INVOICE		("invoice", 5.5, 8.5, false),

	// ISO Sizes
	A0		("a0",	841,	1189, true),
	A1		("a1",	594,	841, true),
	A2		("a2",	420,	594, true),
	A3		("a3",	297,	420, true),
	A4		("a4",	210,	297, true),
	A5		("a5",	148,	210, true),
	A6		("a6",	105,	148, true),
	B0		("b0",	1000,	1414, true),
	B1		("b1",	707,	1000, true),
	B2		("b2",	500,	707, true),
	B3		("b3",	353,	500, true),
	B4		("b4",	250,	353, true),
	B5		("b5",	175,	250, true),
	B6		("b6",	125,	175, true),
	C0		("c0",	917,	1297, true),
	C1		("c1",	648,	917, true),
	C2		("c2",	458,	648, true),
	C3		("c3",	324,	458, true),
	C4		("c4",	229,	324, true),
	C5		("c5",	162,	229, true),
	C6		("c6",	114,	162, true),
	QUATRO	("quarto",	215,	275, true),

	// Engineering sizes
	ENGINEERING_A		("engineering.a",	8.5,	11, false),
	ENGINEERING_B		("engineering.b",	11,	17, false),
	ENGINEERING_C		("engineering.c",	17,	22, false),
	ENGINEERING_D		("engineering.d",	22,	34, false),
	ENGINEERING_E		("engineering.e",	24,	44, false),

	/**
	 * isCustom tests for a zero width, so no predefined size can have width 0.
	 */
	CUSTOM("custom", 0.0, 0.0, false);

    private final String sizeName;
    private final String displayName;
    private final double width;
    private final double height;
    private final boolean isMillimeters;

	/**
	 * Both names are looked up from the application resources for every constant when the enum
	 * class is initialized.
	 */
	private PaperSize(String tag, double width, double height, boolean isMillimeters) {
		this.sizeName = FLRes.r.get("fl.paper." + tag);
		this.displayName = FLRes.r.get("fl.paper." + tag + ".size");
		this.width = width;
		this.height = height;
		this.isMillimeters = isMillimeters;
	}
	
	@Override
	public String toPreferenceValue() {
		return sizeName;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	public boolean isCustom() {
		return width == 0.0;
	}

	public double getWidth() { return width; }
	public double getHeight() { return height; }
	public boolean getIsMillimeters() { return isMillimeters; }

	/**
	 * Converts to points, rounding the inch value first: A4 gives 8.27 × 72 = 595.44 wide, and 297
	 * mm gives 11.69 × 72 = 841.68 high.
	 */
	public double getWidth72() { return roundTo100th(isMillimeters ? (width / 25.4) : width) * 72.0; }
	public double getHeight72() { return roundTo100th(isMillimeters ? (height / 25.4) : height) * 72.0; }

	/**
	 * Matches the name against every valid size, CUSTOM included; an unknown name throws
	 * RRuntimeException, whereas fromPrintPreferences falls back to CUSTOM.
	 */
	public static PaperSize fromAttributeName(String name) {
		for (PaperSize ps : PaperSize.getValidSizes()) {
			if (ps.toPreferenceValue().equals(name)) return ps;
		}
		throw new RRuntimeException("Unknown PaperSize: " + name);
	}

	/**
	 * Builds the array once and caches it in PrintPreview.validSizes; its order is the size
	 * combo's order, with CUSTOM last, and every caller gets the same array.
	 */
	public static PaperSize[] getValidSizes() {
		PaperSize validSizes[] = PrintPreview.validSizes;
		if (validSizes == null) {
			PrintPreview.validSizes = validSizes = new PaperSize[] {
					LETTER,
					LEGAL,
					LEDGER,
					EXECUTIVE,
					FOLIO,
					INVOICE,
					A0,
					A1,
					A2,
					A3,
					A4,
					A5,
					A6,
					B0,
					B1,
					B2,
					B3,
					B4,
					B5,
					B6,
					C0,
					C1,
					C2,
					C3,
					C4,
					C5,
					C6,
					QUATRO,
					ENGINEERING_A,
					ENGINEERING_B,
					ENGINEERING_C,
					ENGINEERING_D,
					ENGINEERING_E, CUSTOM };
		}
		return validSizes;
	}

	/**
	 * Maps the stored size name back to a constant, returning CUSTOM when nothing matches.
	 */
	public static PaperSize fromPrintPreferences(PrintPreferences prefs) {
		
		String name = prefs.getSizeName();

		for (PaperSize ps : PaperSize.getValidSizes())
			if (ps.toPreferenceValue().equals(name))
				return ps;
		
		return CUSTOM;
		
	}
}

/**
 * Cache for PaperSize.getValidSizes; null until the first call.
 */
static PaperSize[] validSizes;

}
