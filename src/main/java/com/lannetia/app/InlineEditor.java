/*
 * Lays a text field over an entity's or group's shape on the canvas so its title can be typed in
 * place, then writes the new title back to the document. beginInlineEdit maps the key to an
 * element and puts the field in the frame's popup layer over the shape. It wires Enter, Escape and
 * focus loss to one shared close routine, and commit applies any change. A key that is not an
 * entity or group sends focus to the note field instead.
 */
package com.lannetia.app;

import com.lannetia.display.CanvasComponent;
import com.lorrerel.RKey;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.shape.AbstractShape;

import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLayeredPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Edits the title of an entity or group in place: a text field laid over the element on the
 * canvas. Enter or leaving the field keeps the new title, Escape drops it.
 */
public class InlineEditor {
	private InlineEditor() {
	}

	public static void beginInlineEdit(RKey key, FLDocument doc, FLDocumentWindow window) {
		EID eid = GraphUtils.eidForKey(key);
		CanvasComponent canvas = window.getCanvasComponent();
		// The eid is null when the key names no graph element, and then the shape lookup is
		// skipped.
		AbstractShape<RKey> shape = eid == null ? null : canvas.shapeForKey(eid);
		if (shape == null || !(doc.isEntity(eid) || doc.isGroup(eid))) {
			// Parts other than titles are edited in the note field.
			window.giveFocusToNoteField(false);
			return;
		}
		JLayeredPane layer = window.getFrame().getLayeredPane();
		// The shape's frame is in canvas coordinates, so it is converted to the layered pane's
		// coordinates to place the field over the shape.
		Rectangle bounds = SwingUtilities.convertRectangle(canvas, shape.screenFrame().asRectangle(), layer);
		String oldTitle = doc.titleForElement(eid);
		JTextField field = new JTextField(oldTitle);
		// The width is at least 80; the height is the shape's height capped at 40 but never below
		// the field's preferred height. For example, a 50×100 shape with preferred height 22 gives
		// an 80×40 field, and a 200×10 shape gives 200×22.
		field.setBounds(bounds.x, bounds.y, Math.max(bounds.width, 80), Math.max(field.getPreferredSize().height, Math.min(bounds.height, 40)));
		// This is a one-element array so the lambdas can change it. Once close has run, a later
		// focusLost finds it set and commits nothing, and close itself runs only once.
		boolean[] closed = {false};
		Runnable close = () -> {
			if (!closed[0]) {
				closed[0] = true;
				layer.remove(field);
				layer.repaint();
				canvas.requestFocusInWindow();
			}
		};
		field.addActionListener(e -> {
			commit(doc, eid, oldTitle, field.getText());
			close.run();
		});
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Escape closes without committing, and the flag it sets keeps the focus loss
					// that may follow from committing the typed text.
					close.run();
				}
			}
		});
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!closed[0]) {
					commit(doc, eid, oldTitle, field.getText());
					close.run();
				}
			}
		});
		// The field is added before selectAll and the focus request so that it is in the window
		// when it asks for focus.
		layer.add(field, JLayeredPane.POPUP_LAYER);
		field.selectAll();
		field.requestFocusInWindow();
	}

	/**
	 * Nothing is set when the text equals the old title, or when checkNotCrippled returns false.
	 */
	private static void commit(FLDocument doc, EID eid, String oldTitle, String title) {
		if (!title.equals(oldTitle) && FLApplication.checkNotCrippled()) {
			doc.setTitleForElement(title, eid);
		}
	}
}
