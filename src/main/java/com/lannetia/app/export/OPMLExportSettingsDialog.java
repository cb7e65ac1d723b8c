/*
 * Modal dialog for choosing OPML export options. It shows a direction combo box, an
 * include-equation checkbox and a Unicode combo box, then Cancel and OK buttons. The constructor
 * reads the controller's current attributes as strings into three Boolean fields, and each
 * control's listener keeps its field up to date as the user changes it. OK closes the window by
 * posting WINDOW_CLOSING and builds a new attributes map from those fields; Cancel only closes the
 * window. After the modal dialog returns, a caller reads getExportAttributes, which is null unless
 * OK was pressed.
 */
package com.lannetia.app.export;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

public class OPMLExportSettingsDialog extends JDialog {

	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
	private static final int sComboMagnetRange = 20;
	/**
	 * Static so the nested enums can read their labels when their constants are initialized.
	 */
	private static ResourceBundle bndl = FLRes.getInstance().getBundle();

	/**
	 * Stays null until OK is pressed, which is how a caller tells OK apart from Cancel or closing
	 * the window.
	 */
	private OPMLExportAttributes opmlExportAttrs = null;

	private JButton mOkButton;
	private JButton mCancelButton;
	private FLDocumentController mController;
	private JComboBox mDirectionComboBox;
	private JComboBox mUnicodeComboBox;
	private JCheckBox mIncludeEquationCheckBox;
	private Boolean mForward;
	private Boolean mUnicode;
	private Boolean mIncludeEquation;

	public OPMLExportSettingsDialog(FLDocumentController controller) {
		super(controller.myWindow().getFrame(), true);

		mController = controller;

		OPMLExportAttributes attrs = mController.getOPMLExportAttrs();
		// Values are read as Strings, the form that loadFromPreferences and refreshFromPreferences
		// store. parseBoolean returns true only for "true" in any letter case, and false for
		// anything else, including null.
		mForward = Boolean.parseBoolean((String)attrs.get(OPMLExportAttributes.FORWARD));
		if(mForward == null) mForward = OPMLExportAttributes.FORWARD_DEFAULT;
		mUnicode = Boolean.parseBoolean((String)attrs.get(OPMLExportAttributes.UNICODE));
		if(mUnicode == null) mUnicode = OPMLExportAttributes.UNICODE_DEFAULT;
		mIncludeEquation = Boolean.parseBoolean((String)attrs.get(OPMLExportAttributes.INCLUDE_EQUATION));
		if(mIncludeEquation == null) mIncludeEquation = OPMLExportAttributes.INCLUDE_EQUATION_DEFAULT;

		// Makes the WINDOW_CLOSING events posted by OK and Cancel dispose the dialog.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container c = getContentPane();
		c.setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) c, OUTSIDE_BORDER);
		c.add(createDialogContents(), BorderLayout.CENTER);
		
		JRootPane rp = getRootPane();
		// Enter triggers OK. mOkButton is already set at this point because createDialogContents
		// built it through makeButtons.
		rp.setDefaultButton(mOkButton);

		AppRes.addCloseActionToDialog(this);

		// Packed before centering so the window's final size is known when it is centred.
		pack();
		UiUtils.centerWindow(this);
		setResizable(false);
	}

	private JComponent createDialogContents() {
		Box box = new Box(BoxLayout.Y_AXIS);

		// The controls must exist before they are placed in the grid below. They take their
		// initial state from the three Boolean fields, so the constructor must set those fields
		// first.
		makeDirectionComboBox();
		makeUnicodeComboBox();
		makeIncludeEquationCheckBox();

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		int oldgridwidth = gbc.gridwidth;

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		
		JPanel panel = new JPanel(gbl);
		
		JLabel directionLabel = new JLabel(bndl.getString("fl.opml.direction.1") + ": ", SwingConstants.RIGHT);
		gbl.setConstraints(directionLabel, gbc);
		panel.add(directionLabel);
		
		// In GridBagLayout, a default-width label is followed by RELATIVE, which takes the
		// next-to-last cell, and REMAINDER, which ends the row. The first row is therefore label,
		// combo box, hint label.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbl.setConstraints(mDirectionComboBox, gbc);
		panel.add(mDirectionComboBox);

		JLabel directionHintLabel = new JLabel(" " + bndl.getString("fl.opml.direction.2"), SwingConstants.LEFT);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(directionHintLabel, gbc);
		panel.add(directionHintLabel);
		// gridwidth is still REMAINDER, so this 4-pixel strut fills a row of its own and spaces
		// out the option rows.
		Component extraVerticalSpace = Box.createVerticalStrut(4);
		gbl.setConstraints(extraVerticalSpace, gbc);
		panel.add(extraVerticalSpace);

		JLabel equationLabel = new JLabel(bndl.getString("fl.opml.include.equation") + ": ", SwingConstants.RIGHT);
		// Resetting gridwidth to 1 starts a new row with a single-cell label.
		gbc.gridwidth = 1;
		gbl.setConstraints(equationLabel, gbc);
		panel.add(equationLabel);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(mIncludeEquationCheckBox, gbc);
		panel.add(mIncludeEquationCheckBox);

		extraVerticalSpace = Box.createVerticalStrut(4);
		gbl.setConstraints(extraVerticalSpace, gbc);
		panel.add(extraVerticalSpace);

		JLabel unicodeLabel = new JLabel(bndl.getString("fl.opml.unicode") + ": ", SwingConstants.RIGHT);
		gbc.gridwidth = 1;
		gbl.setConstraints(unicodeLabel, gbc);
		panel.add(unicodeLabel);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(mUnicodeComboBox, gbc);
		panel.add(mUnicodeComboBox);

		// Stacks the options grid above the button row.
		UiUtils.packIntoBox(box, panel);
		UiUtils.packIntoBox(box, makeButtons());

		setTitle(bndl.getString("fl.opml.export.settings"));
		
		return box;
	}

	private void makeDirectionComboBox() {
		mDirectionComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
		mDirectionComboBox.addItem(Direction.FORWARD);
		mDirectionComboBox.addItem(Direction.REVERSE);
		// The initial selection is set before the listener is added, so it does not fire the
		// listener.
		mDirectionComboBox.setSelectedItem(mForward ? Direction.FORWARD : Direction.REVERSE);
		mDirectionComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				// Comparing by identity works because each enum constant is a single instance. The
				// popup is hidden explicitly after each choice.
				mForward = box.getSelectedItem() == Direction.FORWARD;
				box.setPopupVisible(false);
			}
		});
	}

	private void makeUnicodeComboBox() {
		mUnicodeComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
		mUnicodeComboBox.addItem(Unicode.YES);
		mUnicodeComboBox.addItem(Unicode.NO);
		mUnicodeComboBox.setSelectedItem(mUnicode ? Unicode.YES : Unicode.NO);
		mUnicodeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				mUnicode = box.getSelectedItem() == Unicode.YES;
				box.setPopupVisible(false);
			}
		});
	}
	
	private void makeIncludeEquationCheckBox() {
		// The action updates the field on each user toggle. The later setSelected call sets the
		// initial state without firing this action.
		mIncludeEquationCheckBox = new JCheckBox(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				mIncludeEquation = mIncludeEquationCheckBox.isSelected();
			}
		});
		mIncludeEquationCheckBox.setSelected(mIncludeEquation);
	}

	private JComponent makeButtons() {
		Box buttonColumn = new Box(BoxLayout.X_AXIS);

		mOkButton = new JButton(AppRes.r.get("app.ok"));
		ActionListener okAction = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JComponent cmp = (JComponent) e.getSource();
				JRootPane rp = cmp.getRootPane();
				// The root pane's parent is this dialog.
				Window w = (Window) rp.getParent();

				// The close event is queued and handled after this listener returns, so the
				// attributes map below is built before the dialog is disposed.
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
						new WindowEvent(w, WindowEvent.WINDOW_CLOSING));

				// Stores Boolean objects, not the strings that loading from preferences produces.
				opmlExportAttrs = new OPMLExportAttributes();
				opmlExportAttrs.put(OPMLExportAttributes.FORWARD, mForward);
				opmlExportAttrs.put(OPMLExportAttributes.UNICODE, mUnicode);
				opmlExportAttrs.put(OPMLExportAttributes.INCLUDE_EQUATION, mIncludeEquation);
				
			}
		};

		mOkButton.addActionListener(okAction);

		mCancelButton = new JButton(AppRes.r.get("app.cancel"));
		ActionListener cancelAction = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JComponent cmp = (JComponent) e.getSource();
				JRootPane rp = cmp.getRootPane();
				Window w = (Window) rp.getParent();

				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
						new WindowEvent(w, WindowEvent.WINDOW_CLOSING));

			}
		};
		mCancelButton.addActionListener(cancelAction);

		buttonColumn.add(Box.createHorizontalGlue());
		buttonColumn.add(mCancelButton);
		buttonColumn.add(Box.createHorizontalStrut(10));
		buttonColumn.add(mOkButton);

		BorderUtils.addEmptyBorder(buttonColumn, GAP, 0, 0, 0);

		return buttonColumn;
	}

	/**
	 * Null unless OK was pressed.
	 */
	public OPMLExportAttributes getExportAttributes() {
		return opmlExportAttrs;
	}

	/**
	 * toString returns the localized label that the combo box displays.
	 */
	private static enum Direction {
		FORWARD(bndl.getString("fl.opml.direction.forward")),
		REVERSE(bndl.getString("fl.opml.direction.reverse"));

		private String d;

		private Direction(String description) {
			d = description;
		}

		public String toString() {
			return d;
		}
	}

	private static enum Unicode {
		YES(bndl.getString("fl.opml.unicode.yes")),
		NO(bndl.getString("fl.opml.unicode.no"));

		private String d;

		private Unicode(String description) {
			d = description;
		}

		public String toString() {
			return d;
		}
	}

}
