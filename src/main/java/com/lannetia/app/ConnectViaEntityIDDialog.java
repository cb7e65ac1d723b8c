/*
 * Modal dialog that finds one entity of the document's graph by the number typed into its field
 * and hands it, with the chosen direction, back to whoever opened it. The constructor builds the
 * form, preselects the direction from the document's stored choice, and wires Connect to choose
 * and Cancel to dispose. choose scans the graph's entities for one whose getTypeID equals the
 * parsed number and closes the dialog only on a match. Because the dialog is modal, the caller
 * reads getVertex and getAsSuccessor after setVisible returns.
 */
package com.lannetia.app;

import com.lorrerel.app.AppRes;
import com.lorrerel.graph.Vertex;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks for the entity ID of the entity to connect the selection to, and whether the selection
 * becomes its predecessors or its successors.
 */
public class ConnectViaEntityIDDialog extends JDialog {
	private final FLDocument mDocument;
	private final JTextField mIDField = new JTextField(6);
	private final JRadioButton mAsSuccessor = new JRadioButton(FLRes.r.get("fl.connect.via.entity.id.as.successor"));
	private final JLabel mMessage = new JLabel(" ");
	/**
	 * Set only by choose on a match; it stays null after a cancel or close, which is how callers
	 * tell a cancel from a choice.
	 */
	private Vertex mVertex;

	public ConnectViaEntityIDDialog(Frame owner, FLDocument document) {
		super(owner, FLRes.r.get("fl.command.connect.via.entity.id"), true);
		mDocument = document;
		// Only the successor button's state is read later; the ButtonGroup makes the two
		// exclusive, so not-successor means predecessor.
		JRadioButton asPredecessor = new JRadioButton(FLRes.r.get("fl.connect.via.entity.id.as.predecessor"));
		ButtonGroup group = new ButtonGroup();
		group.add(asPredecessor);
		group.add(mAsSuccessor);
		(document.getConnectViaEntityIDAsSuccessor() ? mAsSuccessor : asPredecessor).setSelected(true);

		JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
		JPanel idRow = new JPanel(new BorderLayout(8, 0));
		idRow.add(new JLabel(FLRes.r.get("fl.connect.via.entity.id.prompt")), BorderLayout.LINE_START);
		idRow.add(mIDField, BorderLayout.CENTER);
		form.add(idRow);
		form.add(asPredecessor);
		form.add(mAsSuccessor);
		form.add(mMessage);

		JButton connect = new JButton(FLRes.r.get("fl.command.connect"));
		connect.addActionListener(e -> choose());
		JButton cancel = new JButton(AppRes.r.get("app.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new GridLayout(1, 0, 8, 0));
		buttons.add(connect);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout(8, 8));
		add(form, BorderLayout.CENTER);
		add(UiUtils.wrapInBorderLayout(buttons, BorderLayout.EAST), BorderLayout.PAGE_END);
		// Pressing Enter in the ID field runs choose through this default button.
		getRootPane().setDefaultButton(connect);
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), 12);
		AppRes.addCloseActionToDialog(this);
		pack();
		UiUtils.centerWindow(this);
	}

	private void choose() {
		try {
			// Surrounding spaces are allowed; text such as "12a" or an empty field throws
			// NumberFormatException and ends at the message below.
			int id = Integer.parseInt(mIDField.getText().trim());
			// The scan is linear, and the first entity whose getTypeID matches wins, so with
			// duplicate IDs the one met first in iteration order is taken.
			for (Vertex vertex : mDocument.graph().entities()) {
				if (mDocument.graph().getTypeID(vertex) == id) {
					mVertex = vertex;
					dispose();
					return;
				}
			}
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		// Reached both when parsing fails and when no entity matches; the dialog stays open for
		// another try.
		mMessage.setText(FLRes.r.get("fl.connect.via.entity.id.unknown"));
	}

	/** The entity chosen, or null when the dialog was cancelled. */
	public Vertex getVertex() {
		return mVertex;
	}

	public boolean getAsSuccessor() {
		return mAsSuccessor.isSelected();
	}
}
