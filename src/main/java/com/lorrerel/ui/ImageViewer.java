/*
 * Builds a dialog that paints a Paintable shifted so the top-left corner of its frame sits at the
 * canvas origin. It can let the user drag a rectangle over the picture and reports that rectangle
 * in the picture's own coordinates. The Settings built by makeImageViewerSettings decide which
 * parts the constructor creates: the scroll pane, the drag listener, the frame outline and the
 * buttons. The paint code and the drag listener share mClipBox in canvas coordinates. OK sets
 * mAccepted before disposing, so getClipBox returns null until OK has been pressed.
 */
package com.lorrerel.ui;

import com.lorrerel.app.AppRes;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.Paintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 * Shows a picture so the user can drag out the part of it to keep.
 */
public class ImageViewer extends JDialog {
  private static final long serialVersionUID = 1L;

  /** Which parts the viewer offers. */
  public static class Settings {
    final boolean mScroll;
    final boolean mClip;
    final boolean mOk;
    final boolean mCancel;
    final boolean mFrame;

    Settings(boolean scroll, boolean clip, boolean ok, boolean cancel, boolean frame) {
      mScroll = scroll;
      mClip = clip;
      mOk = ok;
      mCancel = cancel;
      mFrame = frame;
    }
  }

  private final Paintable mView;
  /**
   * Held in canvas coordinates, not picture coordinates; null until a drag starts, and cleared
   * again by each new press.
   */
  private Rectangle mClipBox;
  private boolean mAccepted;

  /**
   * scroll puts the picture in a scroll pane, clip lets a part be dragged out, ok and cancel give
   * those buttons, frame outlines the picture.
   */
  public static Settings makeImageViewerSettings(boolean scroll, boolean clip, boolean ok, boolean cancel, boolean frame) {
    return new Settings(scroll, clip, ok, cancel, frame);
  }

  public static ImageViewer createAndShowDialog(Object parent, Paintable view, Settings settings, boolean modal) {
    // A Window is checked separately because getWindowAncestor returns the window that contains a
    // component, not the window itself. A parent that is neither a Component nor a Window,
    // including null, leaves the dialog without an owner.
    Window owner = parent instanceof Component ? SwingUtilities.getWindowAncestor((Component) parent) : null;
    if (parent instanceof Window)
      owner = (Window) parent;
    ImageViewer viewer = new ImageViewer(owner, view, settings, modal);
    // For a modal dialog this call blocks until the dialog is disposed, so the returned viewer
    // already holds the user's choice.
    viewer.setVisible(true);
    return viewer;
  }

  private ImageViewer(Window owner, Paintable view, final Settings settings, boolean modal) {
    super(owner, AppRes.r.get("app.image"), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    mView = view;
    final Rect2 frame = view.getFrame();
    final JComponent canvas = new JComponent() {
      @Override
      protected void paintComponent(Graphics g) {
        // Works on a copy so the translation does not carry over to the outline and the clip box,
        // which are drawn in canvas coordinates.
        Graphics2D g2 = (Graphics2D) g.create();
        // For example, a frame whose minimum corner is (50, 20) has that point drawn at canvas (0,
        // 0).
        g2.translate(-frame.xMin(), -frame.yMin());
        mView.paint(g2);
        g2.dispose();
        if (settings.mFrame) {
          g.setColor(Color.GRAY);
          // One is subtracted so the outline stays inside the canvas pixels.
          g.drawRect(0, 0, (int) frame.width() - 1, (int) frame.height() - 1);
        }
        if (mClipBox != null) {
          g.setColor(Color.BLUE);
          g.drawRect(mClipBox.x, mClipBox.y, mClipBox.width, mClipBox.height);
        }
      }
    };
    // Rounding up keeps a fractional edge visible; a width of 100.4 gives 101 pixels.
    canvas.setPreferredSize(new Dimension((int) Math.ceil(frame.width()), (int) Math.ceil(frame.height())));
    if (settings.mClip) {
      MouseAdapter drag = new MouseAdapter() {
        private int mX;
        private int mY;

        @Override
        public void mousePressed(MouseEvent e) {
          mX = e.getX();
          mY = e.getY();
          // A click without a drag leaves the box null, so getClipBox then returns the whole
          // picture.
          mClipBox = null;
          canvas.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
          // Min and abs keep the width and height positive when the drag goes up or left; pressing
          // at (80, 60) and dragging to (30, 90) gives (30, 60, 50, 30).
          mClipBox = new Rectangle(Math.min(mX, e.getX()), Math.min(mY, e.getY()), Math.abs(e.getX() - mX), Math.abs(e.getY() - mY));
          canvas.repaint();
        }
      };
      canvas.addMouseListener(drag);
      canvas.addMouseMotionListener(drag);
    }
    JPanel content = new JPanel(new BorderLayout());
    content.add(settings.mScroll ? new JScrollPane(canvas) : canvas, BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    if (settings.mCancel) {
      JButton cancel = new JButton(AppRes.r.get("app.cancel"));
      // Closes without setting mAccepted, so getClipBox returns null.
      cancel.addActionListener(e -> dispose());
      buttons.add(cancel);
    }
    if (settings.mOk) {
      JButton ok = new JButton(AppRes.r.get("app.ok"));
      ok.addActionListener(e -> {
        mAccepted = true;
        dispose();
      });
      buttons.add(ok);
      // Makes Enter press OK.
      getRootPane().setDefaultButton(ok);
    }
    content.add(buttons, BorderLayout.PAGE_END);
    setContentPane(content);
    // Sizes the dialog to the canvas's preferred size plus the button row.
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * The part dragged out, in the picture's own coordinates; the whole picture when none was
   * dragged; null when the user cancelled.
   */
  @Nullable
  public Rectangle getClipBox() {
    if (!mAccepted)
      return null;
    Rect2 frame = mView.getFrame();
    // A drag along only one axis leaves a box with zero width or height, which counts as no
    // selection.
    if (mClipBox == null || mClipBox.isEmpty())
      return new Rectangle((int) frame.xMin(), (int) frame.yMin(), (int) Math.ceil(frame.width()), (int) Math.ceil(frame.height()));
    // Shifts the box back by the frame's origin; a box at (10, 5, 30, 20) over a frame starting at
    // (50, 20) becomes (60, 25, 30, 20).
    return new Rectangle(mClipBox.x + (int) frame.xMin(), mClipBox.y + (int) frame.yMin(), mClipBox.width, mClipBox.height);
  }
}
