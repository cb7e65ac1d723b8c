/*
 * Shows a modal dialog that asks for a string, integer or double and returns it, or returns null
 * when the dialog is closed without OK. Each static request method builds the dialog in its mode,
 * blocks in setVisible until the dialog is disposed, then reads the field through getValue. A
 * FieldListener on the text field keeps OK enabled only while the text is non-empty and parses in
 * the mode. On Enter or focus loss, it restores the text from when focus was gained if the edited
 * text does not parse.
 */
package com.lannetia.app.scripting;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class TextFieldDialog extends JDialog {
	private static final int OUTSIDE_BORDER = 16;
	private static final int GAP = 8;
	/**
	 * The mode selects how getValue parses the field and how FieldListener validates it.
	 */
	private static final int STRING_MODE = 1;
	private static final int INTEGER_MODE = 2;
	private static final int DOUBLE_MODE = 3;
	
	
	private JTextField	mInputField;
	private JButton		mOKButton;
	private final int	mMode;
	/**
	 * Set only by the OK button, so cancelling or closing makes getValue return null.
	 */
	private boolean		mClickedOK;

	public static String requestString(Frame parent, String message, String title, String initialValue) {
		TextFieldDialog thisClass = new TextFieldDialog(parent, message, title, initialValue, STRING_MODE);
		// The dialog is modal, so this call returns only after OK, cancel or close has disposed
		// it.
		thisClass.setVisible(true);
		return (String)thisClass.getValue();
	}
	
	public static Integer requestInteger(Frame parent, String message, String title, Integer initialValue) {
		TextFieldDialog thisClass = new TextFieldDialog(parent, message, title, initialValue, INTEGER_MODE);
		thisClass.setVisible(true);
		return (Integer)thisClass.getValue();
	}
	
	public static Double requestDouble(Frame parent, String message, String title, Double initialValue) {
		TextFieldDialog thisClass = new TextFieldDialog(parent, message, title, initialValue, DOUBLE_MODE);
		thisClass.setVisible(true);
		return (Double)thisClass.getValue();
	}
	
	@SuppressWarnings("boxing")
	private TextFieldDialog(Frame owner, String message, String title, Object initialValue, int mode) {
		super(owner, title, true);

		BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
		AppRes.addCloseActionToDialog(this);
		mMode = mode;
		getContentPane().setLayout(new BorderLayout(GAP,GAP));

		add(new JLabel(message), BorderLayout.NORTH);

		// A null initial value starts the field empty, which leaves OK disabled until something is
		// typed.
		mInputField = new JTextField(initialValue != null ? initialValue.toString() : "");
		// The listener registers itself on the field in its constructor, so no reference to it
		// needs to be kept.
		new FieldListener(mInputField, mMode);
		add(mInputField, BorderLayout.CENTER);

		{
			Box box = new Box(BoxLayout.X_AXIS);
			add(box, BorderLayout.SOUTH);
			box.add(Box.createHorizontalGlue());
			// The 200-pixel strut gives the button row a minimum width, and the glue before it
			// keeps the buttons at the right.
			box.add(Box.createHorizontalStrut(200));
			box.add(Box.createHorizontalGlue());
			mOKButton = new JButton(AppRes.r.get("app.ok"));
			// Non-empty initial text enables OK without validation; the typed initial values of
			// the integer and double requests always convert to text that parses.
			mOKButton.setEnabled(mInputField.getText().length() > 0);
			mOKButton.addActionListener(event -> {
				mClickedOK = true;
				dispose();
			});
			box.add(mOKButton);

			JButton cancelButton = new JButton(AppRes.r.get("app.cancel"));
			cancelButton.addActionListener(e -> dispose());
			box.add(cancelButton);
			getRootPane().setDefaultButton(mOKButton);
		}

		pack();
		UiUtils.centerWindow(this);
		toFront();
	}

	/**
	 * Parses only after OK was clicked. For example, "12.5" fails Integer.parseInt but passes
	 * Double.parseDouble, so it keeps OK disabled in integer mode but not in double mode.
	 */
	private Object getValue() {
		if (mClickedOK) {
			String s = mInputField.getText();
			switch (mMode) {
			case STRING_MODE:
				return s;
			case INTEGER_MODE:
				return Integer.parseInt(s);
			case DOUBLE_MODE:
				return Double.parseDouble(s);
			}
		}
		return null;
	}

	private class FieldListener implements  ActionListener, FocusListener, DocumentListener { 
		JTextField	mField;
		String		mLastText;
		boolean		mChanged;
		/**
		 * Holds the same value as the dialog's mMode, kept separately by the listener.
		 */
		int			mMode;

		public FieldListener(JTextField field, int mode) {
			mMode = mode;
			mField = field;
			mField.addActionListener(this);
			mField.addFocusListener(this);
			mField.getDocument().addDocumentListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			processAction();
		}

		@Override
		public void focusGained(FocusEvent e) {
			// Snapshot of the text at focus gain, put back if the edits made since then do not
			// parse.
			mLastText = mField.getText();
			mChanged = false;
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			processUpdate();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			processUpdate();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			processUpdate();
		}

		@Override
		public void focusLost(FocusEvent e) {
			processAction();
		}

		/**
		 * Acts only when the text changed since focus gain or the last check. Empty text just
		 * disables OK, and text that fails to parse in the mode is replaced by mLastText with a
		 * beep.
		 */
		private void processAction() {
			if (! mChanged) {
				return;
			}

			String s = mField.getText();
			if (s.length() == 0) {
				mOKButton.setEnabled(false);
			}
			else {
				if (mMode == INTEGER_MODE) {
					try {
						@SuppressWarnings("unused")
						int i = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						// setText fires document events that run processUpdate and set mChanged
						// again.
						mField.setText(mLastText);
						Toolkit.getDefaultToolkit().beep();
					}
				}
				else if (mMode == DOUBLE_MODE) {
					try {
						@SuppressWarnings("unused")
						double d = Double.parseDouble(s);
					} catch (NumberFormatException e) {
						mField.setText(mLastText);
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
			// Cleared last, after any restoring setText, so the restore does not count as a new
			// pending edit.
			mChanged = false;
		}

		/**
		 * Runs on every document change: it enables OK only for non-empty text that parses in the
		 * mode, and marks the text for the next processAction check.
		 */
		private void processUpdate() {
			String s = mField.getText();
			boolean enabled = false;
			
			if (s.length() > 0) {
				if (mMode == INTEGER_MODE) {
					try {
						@SuppressWarnings("unused")
						int i = Integer.parseInt(s);
						enabled = true;
					} catch (NumberFormatException e) {
					}
				}
				else if (mMode == DOUBLE_MODE) {
					try {
						@SuppressWarnings("unused")
						double d = Double.parseDouble(s);
						enabled = true;
					} catch (NumberFormatException e) {
					}
				}
				else {
					enabled = true;
				}
			}
			
			mOKButton.setEnabled(enabled);
			mChanged = true;
		}


	}
}
