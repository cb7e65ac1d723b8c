/*
 * Provides the draggable horizontal bar placed under a resizable inspector panel. A press records
 * the screen position and the panel's current height, then adds a motion listener and an
 * application-wide key listener for the length of the drag. Each drag sets the panel height to the
 * starting height plus the vertical screen distance moved and tells the pane where the splitter
 * is. Releasing removes both listeners, and Escape restores the starting height before doing the
 * same. The bar paints two gradients chosen for a light or dark panel background, with a dimple
 * image centred on top.
 */
package com.lorrerel.app.inspector;

import com.lorrerel.app.AppRes;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.RCursor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class SplitterSizingControl extends JPanel implements MouseListener, MouseMotionListener, AWTEventListener {

    /**
     * Height is fixed at 7 for the minimum, preferred and maximum sizes while width ranges from 2
     * upward, so layouts stretch the bar across the full width.
     */
    private Dimension internalMinimumSize = new Dimension(2, 7);
    private Dimension internalMaximumSize = new Dimension(Integer.MAX_VALUE, 7);

    private InspectorPanel panel;
    private int startY;
    private int currentY;
    private int startHeight;
    private int yOffset;
    private boolean isDragging;

    /**
     * Gradient stops for the top, middle and bottom of the bar, one set for each background
     * brightness.
     */
    private static Color lightColorTop = new Color(209, 211, 212);
    private static Color lightColorMiddle = new Color(237, 237, 237);
    private static Color lightColorBottom = new Color(199, 199, 199);
    private static Color darkColorTop = new Color(32, 32, 32);
    private static Color darkColorMiddle = new Color(64, 64, 64);
    private static Color darkColorBottom = new Color(48, 48, 48);

    private static Image dimpleImage = AppRes.r.getImage(AppRes.r.get("app.splitter.dimple.image"));

    public SplitterSizingControl(InspectorPanel inspectorPanel) {
        this.panel = inspectorPanel;
        setOpaque(true);
        addMouseListener(this);
        setCursor(RCursor.getVertSplitterCursor());
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle bounds = getBounds();

        ColorRGB backgroundColor = new ColorRGB(UIManager.getColor("Panel.background"));
        // Chooses the dark set whenever Panel.background counts as dark, so the bar follows the
        // current look and feel on each repaint.
        boolean darkBackground = backgroundColor.isDarkColor();

        final GradientPaint gp1;

        gp1 = new GradientPaint(0f, 0f, darkBackground ? darkColorTop : lightColorTop, 0f, bounds.height / 2f,
                darkBackground ? darkColorMiddle : lightColorMiddle);

        ((Graphics2D) g).setPaint(gp1);
        // The top half fades from the top colour to the middle colour and the bottom half from
        // middle to bottom; in both sets the middle is brightest, giving a ridge.
        g.fillRect(0, 0, bounds.width, bounds.height / 2);

        final GradientPaint gp2;

        gp2 = new GradientPaint(0f, bounds.height / 2f, darkBackground ? darkColorMiddle : lightColorMiddle, 0f, bounds.height, darkBackground ? darkColorBottom : lightColorBottom);

        ((Graphics2D) g).setPaint(gp2);
        g.fillRect(0, bounds.height / 2, bounds.width, bounds.height);

        int dimpleImageWidth = dimpleImage.getWidth(null);
        int dimpleImageHeight = dimpleImage.getHeight(null);

        // Centres the dimple: a 100 by 7 bar with a 20 by 5 image puts it at (40, 1).
        int x = (bounds.width - dimpleImageWidth) / 2;
        int y = (bounds.height - dimpleImageHeight) / 2;

        g.drawImage(dimpleImage, x, y, x + dimpleImageWidth, y + dimpleImageHeight, 0, 0, dimpleImageWidth, dimpleImageHeight, null);
    }

    @Override
    public Dimension getMinimumSize() {
        return internalMinimumSize;
    }

    @Override
    public Dimension getPreferredSize() {
        return internalMaximumSize;
    }

    @Override
    public Dimension getMaximumSize() {
        return internalMaximumSize;
    }

    public void mouseClicked(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
        // Screen coordinates keep the measured distance unaffected by the bar itself moving as the
        // panel grows; pressing at local y 3 with the bar at screen y 400 gives 403.
        currentY = startY = evt.getPoint().y + getLocationOnScreen().y;
        startHeight = this.panel.getPanelHeight();
        this.yOffset = evt.getY();
        this.isDragging = true;
        addMouseMotionListener(this);
        // Key events from the whole application reach eventDispatched only while dragging, so
        // Escape cancels the drag wherever focus is.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
    }

    public void mouseReleased(MouseEvent evt) {
        this.isDragging = false;
        removeMouseMotionListener(this);
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);

    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mouseDragged(MouseEvent evt) {
        if (this.isDragging) {
            currentY = evt.getPoint().y + getLocationOnScreen().y;
            // Continuing the example, dragging to screen y 433 with a starting height of 120 sets
            // the height to 150.
            this.panel.setPanelHeight(currentY - startY + startHeight);
            this.panel.getPane().draggingSplitter(currentY + this.yOffset);
        }
    }

    public void mouseMoved(MouseEvent evt) {
    }

    public void eventDispatched(AWTEvent event) {

        if (event instanceof KeyEvent) {

            KeyEvent keyEvent = (KeyEvent) event;

            if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {

                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    this.panel.setPanelHeight(startHeight);

                    // mouseReleased ignores its argument, so null is passed to end the drag and
                    // remove both listeners; no further drag events are received after that.
                    mouseReleased(null);
                }
            }
        }
    }
}
