/*
 * Paints the whole canvas into an image, cuts out the element's on-screen frame and scales it by
 * the inverse of the canvas zoom. It then shows the result in an undecorated, non-modal dialog
 * centred on the pointer. A click, the pointer leaving, a key or loss of window focus each dispose
 * the dialog.
 */
package com.lannetia.app;

import com.lannetia.display.CanvasComponent;
import com.lorrerel.RKey;
import com.lorrerel.shape.AbstractShape;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Shows an element of a zoomed-out diagram at full size in a small window at the pointer; a click,
 * a key or leaving the window closes it.
 */
public class MagnifyView extends JDialog {
	public MagnifyView(JFrame owner, FLDocument document, CanvasComponent canvas, RKey key) {
		super(owner, false);
		setUndecorated(true);
		AbstractShape<RKey> shape = canvas.shapeForKey(key);
		// With no shape, or a frame wholly off the canvas, the constructor returns early and the
		// dialog is never made visible.
		if (shape == null) {
			return;
		}
		// The frame is clipped to the canvas size so getSubimage stays inside the painted image; a
		// shape partly scrolled out shows only its visible part.
		Rectangle frame = shape.screenFrame().asRectangle().intersection(new Rectangle(canvas.getSize()));
		if (frame.isEmpty()) {
			return;
		}
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		canvas.paint(g);
		g.dispose();
		// The scale is the inverse of the zoom fraction: at 0.25 it is 4, so a 30×20 frame becomes
		// 120×80, and at 1.0 the size is unchanged.
		double scale = 1.0 / canvas.getZoomFraction();
		Image part = image.getSubimage(frame.x, frame.y, frame.width, frame.height)
			.getScaledInstance((int) (frame.width * scale), (int) (frame.height * scale), Image.SCALE_SMOOTH);
		JLabel label = new JLabel(new ImageIcon(part));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				dispose();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				dispose();
			}
		});
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				dispose();
			}
		});
		add(label);
		pack();
		Point pointer = MouseInfo.getPointerInfo().getLocation();
		// Half the packed size is subtracted so the pointer lies at the dialog's centre.
		setLocation(pointer.x - getWidth() / 2, pointer.y - getHeight() / 2);
		setVisible(true);
	}
}
