/*
 * Gives a small non-modal window over the top frame. Each title entered in it is trimmed and added
 * as an entity to the front document through that document's window. The field is then cleared so
 * the next title can be typed at once.
 */
package com.lannetia.app;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Quick capture: a small window in which each title typed and entered becomes a new entity of the
 * front document (of the class selected in its domain tree).
 */
public class QuickCreateEntityDialog extends JDialog {
	private final JTextField mTitleField = new JTextField(30);

	/**
	 * Only builds the dialog; the caller shows it.
	 */
	public static QuickCreateEntityDialog makeDialog() {
		return new QuickCreateEntityDialog();
	}

	private QuickCreateEntityDialog() {
		super(FLApplication.myApp().getTopJFrame(), FLRes.r.get("fl.quick.capture.title"), false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(8, 8));
		add(new JLabel(FLRes.r.get("fl.quick.capture.prompt")), BorderLayout.PAGE_START);
		add(mTitleField, BorderLayout.CENTER);
		mTitleField.addActionListener(e -> addEntity());
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), 12);
		AppRes.addCloseActionToDialog(this);
		pack();
		UiUtils.centerWindow(this);
	}

	private void addEntity() {
		String title = mTitleField.getText().trim();
		FLDocument document = FLApplication.myApp().getTopDocument(true);
		// When the text is blank, there is no front document, or the check fails, nothing is added
		// and the typed text is kept in the field.
		if (title.isEmpty() || document == null || !FLApplication.checkNotCrippled()) {
			return;
		}
		document.myDocumentController().myWindow().addEntityOfSelectedClassWithTitle(title, false, false);
		mTitleField.setText("");
	}
}
