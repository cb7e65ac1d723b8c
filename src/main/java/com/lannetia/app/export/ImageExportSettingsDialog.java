/*
 * Builds a modal dialog that edits image export settings, starting from the controller's saved
 * export attributes. The flags passed in decide which sections appear: output size and resolution,
 * a selection-halo checkbox, and a save-ink checkbox. Internally, width and height are always held
 * in pixels and resolution in pixels per inch. The text fields only show those numbers in the
 * chosen units: valueAndUnitsToField converts a value into field text, and each field's document
 * listener converts typed text back with fieldUnitsToValue. When OK is pressed, the values are
 * written into an attribute map that callers read from getExportAttributes after the modal dialog
 * returns.
 */
package com.lannetia.app.export;

import com.lorrerel.app.AppRes;
import com.lorrerel.app.FixedPointTextFilter;
import com.lorrerel.app.IntegerTextFilter;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;
import com.lannetia.app.export.ImageExportAttributes.DocSizeUnits;
import com.lannetia.app.export.ImageExportAttributes.ResolutionUnits;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class ImageExportSettingsDialog extends JDialog {
	/**
	 * Bit flags for the constructor; FLAG_ALL is 1|2|4, so it turns on every section.
	 * OUTSIDE_BORDER and GAP are pixel spacings used for the content pane border and layout gaps.
	 */
	public static final int FLAG_SHOW_HALO = 1;
	public static final int FLAG_SAVE_INK = 2;
	public static final int FLAG_SIZE_SETTINGS = 4;
	public static final int FLAG_ALL = 7;
	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
	
	private static final int sComboMagnetRange = 20;
	
	private JButton mOkButton;
	private JButton mCancelButton;
    private JComboBox mWidthUnitsComboBox;
    private JComboBox mHeightUnitsComboBox;
    private JComboBox mResUnitsComboBox;
	private JTextField mWidthField;
	private JTextField mHeightField;
	private JTextField mResField;
	private DocSizeUnits mWidthUnits;
	private DocSizeUnits mHeightUnits;
	private ResolutionUnits mResUnits;
	/**
	 * mWidth and mHeight are the chosen output size in pixels. mBaseWidth and mBaseHeight are the
	 * measured print-frame size; they serve as the 100% reference for PERCENT units and fix the
	 * aspect ratio when one side is edited.
	 */
	private int mWidth;
	private int mHeight;
	private int mBaseWidth;
	private int mBaseHeight;
	/**
	 * Always stored in pixels per inch, whatever unit the resolution combo box shows.
	 */
	private int mResolution;
	private boolean mDrawSelectionHalo;
	private boolean mSaveInk;
	
	private ResourceBundle bndl = FLRes.getInstance().getBundle();
	/**
	 * Stays null until OK is pressed, so after Cancel or closing the window getExportAttributes
	 * returns null.
	 */
	private ImageExportAttributes exportAttrs;
	private ImageExportAttributes savedAttrs;
	private FLDocumentController mController;

	public ImageExportSettingsDialog(FLDocumentController controller) {
		this(controller, ImageExportSettingsDialog.FLAG_ALL);
	}

	public ImageExportSettingsDialog(FLDocumentController controller, int flags) {
		super(controller.myWindow().getFrame(), true);
		mController = controller;
		// Each section below falls back to a default when the saved attribute is null: halo on,
		// save ink off, pixel units, pixels per inch.
		savedAttrs = mController.getImageExportAttrs();

		if ((flags & FLAG_SHOW_HALO) != 0) {
			Boolean drawHaloAttr = (Boolean)savedAttrs.get("ExportDrawSelection");
			mDrawSelectionHalo = drawHaloAttr != null ? drawHaloAttr : true;
		}

		if ((flags & FLAG_SAVE_INK) != 0) {
			Boolean saveInkAttr = (Boolean)savedAttrs.get("ExportSaveInk");
			mSaveInk = saveInkAttr != null ? saveInkAttr : false;
		}

		if ((flags & FLAG_SIZE_SETTINGS) != 0) {
			mWidthUnits = (DocSizeUnits)savedAttrs.get("ExportWidthUnits");
			if (mWidthUnits == null) mWidthUnits = DocSizeUnits.PIXELS;
			mHeightUnits = (DocSizeUnits)savedAttrs.get("ExportHeightUnits");
			if (mHeightUnits == null) mHeightUnits = DocSizeUnits.PIXELS;
			mResUnits = (ResolutionUnits)savedAttrs.get("ExportResolutionUnits");
			if (mResUnits == null) mResUnits = ResolutionUnits.PIXELS_PER_INCH;

			// shut off export options while finding bounds of print frame.
			mController.getCanvasComponent().setPrintOptions(-2);
			// The print frame is read while print options are set to -2 and are then reset. The
			// frame size therefore does not depend on whatever options were active before.
			Rect2i f = mController.getCanvasComponent().getPrintFrame();
			mController.getCanvasComponent().resetPrintOptions();
			
			// Resolution always starts at 72 here; it is not read from the saved attributes. The
			// base size adds 36 pixels to each dimension of the frame. For example, a 500x400
			// frame gives a base and starting size of 536x436.
			mResolution = 72;

			Delta2i d = f.size.add(36, 36);

			mWidth = mBaseWidth = d.dx;
			mHeight = mBaseHeight = d.dy;
		}
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Container dialogContentPane = getContentPane();
		dialogContentPane.setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent)dialogContentPane, OUTSIDE_BORDER);
		// createDialogContents must run after the size fields above are set, because the text
		// fields are created from mWidth, mHeight and mResolution. It also creates mOkButton,
		// which is then made the default button.
		add(createDialogContents(flags), BorderLayout.CENTER);
		getRootPane().setDefaultButton(mOkButton);

		if ((flags & FLAG_SIZE_SETTINGS) != 0) {
			// This needs both the resolution field and the unit fields to exist, so it can only
			// run after createDialogContents.
			setResolutionFieldProperties();
		}
		
		AppRes.addCloseActionToDialog(this);
		pack();
		UiUtils.centerWindow(this);
		
		if ((flags & FLAG_SIZE_SETTINGS) != 0) {
			// The fields were created showing plain pixel numbers. These calls re-render them in
			// the saved units and set each filter's decimal places. Setting the text fires the
			// document listeners, but the parsed value equals the stored one, so nothing changes.
			valueAndUnitsToField(mWidth, mWidthUnits, mWidthField, mBaseWidth);
			valueAndUnitsToField(mHeight, mHeightUnits, mHeightField, mBaseHeight);
			valueAndUnitsToField(mResolution, mResUnits, mResField);
		}
	}
	
	/**
	 * Lays out sections top to bottom in a vertical Box; each flag adds its section only if set.
	 * The button row is always added last.
	 */
	private JComponent createDialogContents(int flags) {
		Box panel = new Box(BoxLayout.Y_AXIS);

		if ((flags & FLAG_SIZE_SETTINGS) != 0) {
			int i;
			
			makeWidthField();
			makeWidthUnitsComboBox();
			makeHeightField();
			makeHeightUnitsComboBox();
			makeResField();
			makeResUnitsComboBox();

		    GridBagLayout gridbag = new GridBagLayout();
		    GridBagConstraints c = new GridBagConstraints();

		    // Keeps the default gridwidth so each later row can restore it for its label and
		    // field. REMAINDER makes the combo box and the strut after it end their rows.
		    i = c.gridwidth;
		    
		    JPanel contentPane = new JPanel(gridbag);

			JLabel label = new JLabel(bndl.getString("fl.width") + ": " , JLabel.RIGHT);
		    c.fill = GridBagConstraints.BOTH;
		    c.weightx = 1.0;
		    c.weighty = 1.0;
		    gridbag.setConstraints(label, c);
		    contentPane.add(label);
		    gridbag.setConstraints(mWidthField, c);
		    contentPane.add(mWidthField);
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    gridbag.setConstraints(mWidthUnitsComboBox, c);
		    contentPane.add(mWidthUnitsComboBox);
		    Component strut = Box.createVerticalStrut(GAP / 2);
		    gridbag.setConstraints(strut, c);
		    contentPane.add(strut);
		    
			label = new JLabel(bndl.getString("fl.height") + ": " , JLabel.RIGHT);
		    c.gridwidth = i;
		    gridbag.setConstraints(label, c);
		    contentPane.add(label);
		    gridbag.setConstraints(mHeightField, c);
		    contentPane.add(mHeightField);
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    gridbag.setConstraints(mHeightUnitsComboBox, c);
		    contentPane.add(mHeightUnitsComboBox);
		    strut = Box.createVerticalStrut(GAP / 2);
		    gridbag.setConstraints(strut, c);
		    contentPane.add(strut);

			label = new JLabel(bndl.getString("fl.resolution") + ": ", JLabel.RIGHT);
		    c.gridwidth = i;
		    gridbag.setConstraints(label, c);
		    contentPane.add(label);
		    gridbag.setConstraints(mResField, c);
		    contentPane.add(mResField);
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    gridbag.setConstraints(mResUnitsComboBox, c);
		    contentPane.add(mResUnitsComboBox);
		    
		    UiUtils.packIntoBox(panel, contentPane);
		    
		}

		if ((flags & FLAG_SHOW_HALO) != 0) {
	    	JCheckBox haloBox = new JCheckBox(FLRes.r.get("fl.export.draw.selection.halo"));
	    	haloBox.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			JCheckBox box = (JCheckBox)e.getSource();
	    			mDrawSelectionHalo = box.isSelected();
	    		}
	    	});
	    	// With an empty selection, the box is disabled and unchecked. setSelected does not
	    	// fire an ActionEvent, so mDrawSelectionHalo keeps its saved value, and OK writes that
	    	// value.
	    	if ((mController.myDocument()).selection().size() == 0) {
	    		haloBox.setEnabled(false);
	    		haloBox.setSelected(false);
	    	} else {
	    		haloBox.setSelected(mDrawSelectionHalo);
	    	}
		    UiUtils.packIntoBox(panel, haloBox);
		}
		
		if ((flags & FLAG_SAVE_INK) != 0) {
	    	JCheckBox inkBox = new JCheckBox(FLRes.r.get("fl.export.save.ink"));
	    	inkBox.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			JCheckBox box = (JCheckBox)e.getSource();
	    			mSaveInk = box.isSelected();
	    		}
	    	});
	    	inkBox.setSelected(mSaveInk);
		    UiUtils.packIntoBox(panel, inkBox);
		}

	    UiUtils.packIntoBox(panel, makeButtons(flags));
	    
		setTitle(bndl.getString("fl.image.export.settings"));

		return panel;
	}

	/**
	 * The width field's listener turns any edit into pixels and rescales the height to keep the
	 * base aspect ratio.
	 */
	private void makeWidthField() {
		mWidthField = FixedPointTextFilter.createFixedPointOnlyField(0, 6);
		mWidthField.setText(Integer.toString(mWidth));
		mWidthField.getDocument().addDocumentListener(new DocumentListener(){
	    	public void insertUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	public void removeUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}
	    	
	    	public void changedUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	// Any parse failure is ignored, and the previous mWidth is kept. This covers empty
	    	// text and partial input, including the momentary empty text while setText replaces
	    	// the contents. A parsed zero becomes 1 px. Height uses integer division: with base
	    	// 536x436 and width 268, height = 436*268/536 = 218. Updating the height field fires
	    	// the height listener; it stops when the re-parsed height equals mHeight.
	    	private void change(Document doc) {
	    		try {
	    			int value = fieldUnitsToValue(doc.getText(0, doc.getLength()), mWidthUnits, mBaseWidth);
	    			if (value == 0) value = 1;
	    			if (value != mWidth) {
	    				mWidth = value;
	    				mHeight = mBaseHeight * mWidth / mBaseWidth;
	    				valueAndUnitsToField(mHeight, mHeightUnits, mHeightField, mBaseHeight);
	    			}
	    		} catch (Exception ex) {}
	    	}
	    });
	}

	/**
	 * Changing units keeps the pixel width and only redraws the field in the new units. It then
	 * re-checks whether the resolution field should be enabled.
	 */
	private void makeWidthUnitsComboBox() {
		mWidthUnitsComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
		mWidthUnitsComboBox.addItem(DocSizeUnits.PIXELS);
		mWidthUnitsComboBox.addItem(DocSizeUnits.INCHES);
		mWidthUnitsComboBox.addItem(DocSizeUnits.CM);
		mWidthUnitsComboBox.addItem(DocSizeUnits.PERCENT);
		mWidthUnitsComboBox.setSelectedItem(mWidthUnits);
	    mWidthUnitsComboBox.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				mWidthUnits = (DocSizeUnits)cb.getSelectedItem();
		    	cb.setPopupVisible(false);
				valueAndUnitsToField(mWidth, mWidthUnits, mWidthField, mBaseWidth);
				setResolutionFieldProperties();
	    	}
	    });
	}

	/**
	 * This mirrors makeWidthField with the roles swapped: a height edit rescales the width by
	 * mBaseWidth/mBaseHeight.
	 */
	private void makeHeightField() {
		mHeightField = FixedPointTextFilter.createFixedPointOnlyField(0, 6);
		mHeightField.setText(Integer.toString(mHeight));
		mHeightField.getDocument().addDocumentListener(new DocumentListener(){
	    	public void insertUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	public void removeUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}
	    	
	    	public void changedUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	private void change(Document doc) {
	    		try {
	    			int value = fieldUnitsToValue(doc.getText(0, doc.getLength()), mHeightUnits, mBaseHeight);
	    			// As with width, a zero height is raised to 1 px, and exceptions from
	    			// incomplete text are ignored.
	    			if (value == 0) value = 1;
	    			if (value != mHeight) {
	    				mHeight = value;
	    				mWidth = mBaseWidth * mHeight / mBaseHeight;
	    				valueAndUnitsToField(mWidth, mWidthUnits, mWidthField, mBaseWidth);
	    			}
	    		} catch (Exception ex) {}
	    	}
	    });
	}

	private void makeHeightUnitsComboBox() {
		mHeightUnitsComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
		mHeightUnitsComboBox.addItem(DocSizeUnits.PIXELS);
		mHeightUnitsComboBox.addItem(DocSizeUnits.INCHES);
		mHeightUnitsComboBox.addItem(DocSizeUnits.CM);
		mHeightUnitsComboBox.addItem(DocSizeUnits.PERCENT);
		mHeightUnitsComboBox.setSelectedItem(mHeightUnits);
	    mHeightUnitsComboBox.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				mHeightUnits = (DocSizeUnits)cb.getSelectedItem();
		    	cb.setPopupVisible(false);
				valueAndUnitsToField(mHeight, mHeightUnits, mHeightField, mBaseHeight);
				setResolutionFieldProperties();
	    	}
	    });
	}

	/**
	 * Resolution is entered as a whole number, up to 4 characters wide.
	 */
	private void makeResField() {
		mResField = IntegerTextFilter.createIntegerOnlyField(4);
		mResField.setText(Integer.toString(mResolution));
		mResField.getDocument().addDocumentListener(new DocumentListener(){
	    	public void insertUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	public void removeUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}
	    	
	    	public void changedUpdate(DocumentEvent e){
	    		change(e.getDocument());
	    	}

	    	private void change(Document doc) {
	    		try {
	    			int value = fieldUnitsToValue(doc.getText(0, doc.getLength()), mResUnits);
	    			// A parsed zero falls back to 72 ppi. A new resolution leaves the pixel sizes
	    			// as they are and only refreshes the inch and cm text. For example, 288 px
	    			// shows as 4.0 inches at 72 ppi and 2.0 at 144 ppi. Re-parsing 2.0 at 144
	    			// gives 288 again, so the sizes stay put.
	    			if (value == 0) value = 72;
	    			if (value != mResolution) {
	    				mResolution = value;
	    				valueAndUnitsToField(mWidth, mWidthUnits, mWidthField, mBaseWidth);
						valueAndUnitsToField(mHeight, mHeightUnits, mHeightField, mBaseHeight);
	    			}
	    		} catch (Exception ex) {}
	    	}
	    });
	}

	/**
	 * Switching resolution units only re-renders mResolution. Rewriting the field text fires the
	 * resolution listener, which parses the shown number back into pixels per inch.
	 */
	private void makeResUnitsComboBox() {
		mResUnitsComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
		mResUnitsComboBox.addItem(ResolutionUnits.PIXELS_PER_INCH);
		mResUnitsComboBox.addItem(ResolutionUnits.PIXELS_PER_CM);
		mResUnitsComboBox.setSelectedItem(mResUnits);
	    mResUnitsComboBox.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				mResUnits = (ResolutionUnits)cb.getSelectedItem();
		    	cb.setPopupVisible(false);
				valueAndUnitsToField(mResolution, mResUnits, mResField);
	    	}
	    });
	}

    /**
     * Both buttons close the dialog by posting WINDOW_CLOSING to the system event queue. With
     * DISPOSE_ON_CLOSE, that disposes the dialog once the event is handled.
     */
    private JComponent makeButtons(int flags) {
		Box box = new Box(BoxLayout.X_AXIS);

		mOkButton = new JButton(AppRes.r.get("app.ok"));
	    ActionListener okAction = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		JButton b = (JButton)e.getSource();
	    		Window dlog = (Window)(b.getRootPane()).getParent();
	    		Toolkit tk = Toolkit.getDefaultToolkit();
	    		EventQueue q = tk.getSystemEventQueue();
	    		// The close event is queued and only handled after this listener returns on the
	    		// event thread. So the put calls below finish before the modal dialog stops
	    		// blocking its caller.
	    		q.postEvent(new WindowEvent(dlog, WindowEvent.WINDOW_CLOSING));
	    		
	    		// exportAttrs is the same object as savedAttrs, so these put calls change the map
	    		// obtained from the controller in the constructor. Only the keys for enabled
	    		// sections are written.
	    		exportAttrs = savedAttrs;
	    		
	    		if ((flags & FLAG_SIZE_SETTINGS) != 0) {
		    		exportAttrs.put("Width", mWidth);
		    		exportAttrs.put("Height", mHeight);
		    		exportAttrs.put("Resolution", mResolution);
		    		exportAttrs.put("ExportWidthUnits", mWidthUnits);
		    		exportAttrs.put("ExportHeightUnits", mHeightUnits);
		    		exportAttrs.put("ExportResolutionUnits", mResUnits);
	    		}

	    		if ((flags & FLAG_SHOW_HALO) != 0) {
		    		exportAttrs.put("ExportDrawSelection", mDrawSelectionHalo);
	    		}

	    		if ((flags & FLAG_SAVE_INK) != 0) {
		    		exportAttrs.put("ExportSaveInk", mSaveInk);
	    		}
	    	}
	    };
	    mOkButton.addActionListener(okAction);
	    mCancelButton = new JButton(AppRes.r.get("app.cancel"));
	    ActionListener cancelAction = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		JButton b = (JButton)e.getSource();
	    		Window dlog = (Window)(b.getRootPane()).getParent();
	    		Toolkit tk = Toolkit.getDefaultToolkit();
	    		EventQueue q = tk.getSystemEventQueue();
	    		q.postEvent(new WindowEvent(dlog, WindowEvent.WINDOW_CLOSING));
	    	}
	    };
	    mCancelButton.addActionListener(cancelAction);

	    box.add(Box.createHorizontalGlue());
	    box.add(mCancelButton);
	    box.add(Box.createHorizontalStrut(10));
	    box.add(mOkButton);

	    BorderUtils.addEmptyBorder(box, 8, 0, 0, 0);
			    
		return box;
    }

    /**
     * Resolution only affects the inch and cm conversions. The field is enabled when width or
     * height uses one of those units, and disabled when both are pixels or percent.
     */
    private void setResolutionFieldProperties() {
    	mResField.setEnabled((mWidthUnits.equals(DocSizeUnits.INCHES) || mWidthUnits.equals(DocSizeUnits.CM)) ||
    			(mHeightUnits.equals(DocSizeUnits.INCHES) || mHeightUnits.equals(DocSizeUnits.CM)));    	
    }
    
	public ImageExportAttributes getExportAttributes() { return exportAttrs; }
	
	/**
	 * Converts a pixel size into field text in the given units and sets the field filter's decimal
	 * places: 0 for pixels, 3 otherwise. The field's document filter must be a
	 * FixedPointTextFilter. At 72 ppi, 144 px shows as 2.0 inches or 5.08 cm (144*2.54/72). With
	 * base 536, 268 px shows as 50.0 percent.
	 */
	public void valueAndUnitsToField(int value, DocSizeUnits units, JTextField field, int base) {
		switch (units) {
		case PIXELS:
			((FixedPointTextFilter)((PlainDocument)field.getDocument()).getDocumentFilter()).setDecimalPlaces(0);
			field.setText(Integer.toString(value));
			break;
		case INCHES:
			((FixedPointTextFilter)((PlainDocument)field.getDocument()).getDocumentFilter()).setDecimalPlaces(3);
			field.setText(Float.toString((float)value / (float)mResolution));
			break;
		case CM:
			((FixedPointTextFilter)((PlainDocument)field.getDocument()).getDocumentFilter()).setDecimalPlaces(3);
			field.setText(Float.toString((float)value * 2.54f / (float)mResolution));
			break;
		case PERCENT:
			((FixedPointTextFilter)((PlainDocument)field.getDocument()).getDocumentFilter()).setDecimalPlaces(3);
			field.setText(Float.toString((float)value * 100f / (float)base));
			break;
		}
	}

	/**
	 * This is the inverse of the size conversion above, rounding to the nearest pixel. At 72 ppi,
	 * 5.08 cm gives round(5.08*72/2.54) = 144. Parse errors are thrown to the caller. The final
	 * return 0 is only reached for a unit none of the cases handles, and callers then raise 0 to
	 * 1.
	 */
	public int fieldUnitsToValue(String str, DocSizeUnits units, int base) {
		switch (units) {
		case PIXELS:
			return Integer.parseInt(str); 
		case INCHES:
			return Math.round(Float.parseFloat(str) * (float)mResolution); 
		case CM:
			return Math.round(Float.parseFloat(str) * (float)mResolution / 2.54f); 
		case PERCENT:
			return Math.round(Float.parseFloat(str) * (float)base / 100f);
		}
		return 0;
	}
	
	/**
	 * Pixels per cm are shown truncated toward zero: 72 ppi displays as 28 (72/2.54 = 28.35).
	 */
	public void valueAndUnitsToField(int value, ResolutionUnits units, JTextField field) {
		switch (units) {
		case PIXELS_PER_INCH:
			field.setText(Integer.toString(value));
			break;
		case PIXELS_PER_CM:
			field.setText(Integer.toString((int)((float)value / 2.54f)));
			break;
		}
	}
	
	
	/**
	 * Converts typed resolution to pixels per inch, rounding to the nearest unit: 28 ppcm becomes
	 * round(71.12) = 71 ppi. Integer.parseInt throws on empty or non-numeric text, and the field
	 * listener ignores that exception.
	 */
	public int fieldUnitsToValue(String str, ResolutionUnits units) {
		switch (units) {
		case PIXELS_PER_INCH:
			return Integer.parseInt(str); 
		case PIXELS_PER_CM:
			return Math.round((float)Integer.parseInt(str) * 2.54f);
		}
		return 0;
	}
}
