/*
 * Builds an inspector sidebar with a west column of minimize toggle buttons and a center scroll
 * area that stacks the palettes of shown panels. Panels are registered in order with
 * addInspectorPanel, and then addDone is called once; that registration order decides where each
 * button and palette sits later. setVisibility moves a panel's components between the two areas,
 * re-inserting them at positions counted from the earlier panels. It then posts
 * INSPECTOR_VISIBILITY_CHANGED. A resize listener keeps the scroll pane no taller than the pane,
 * and ScrollableBox makes scrolling snap to inspector box edges.
 */
package com.lorrerel.app.inspector;

import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class InspectorPane extends JPanel {
  public static final String INSPECTOR_VISIBILITY_CHANGED = "InspectorVisibilityChanged";
  /**
   * Registration order of every panel, including hidden ones; setVisibility walks it to find
   * insert positions.
   */
  LinkedList<InspectorPanel> mPanels = new LinkedList<InspectorPanel>();
  Box mMiniArea;
  Box mPaletteArea;
  JScrollPane mPaletteScrollPane;
  /**
   * True while mMiniPlaceholder is the mini area's only child, so it can be removed before a real
   * button is inserted.
   */
  boolean mUsingMiniPlaceholder;
  JButton mMiniPlaceholder;
  int mMinWidth;
  /**
   * One Dimension reused as the scroll pane's preferred size on each resize.
   */
  Dimension mPaletteScrollPaneSize = new Dimension();
  
  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  boolean locked;

  public InspectorPane(int minWidth) {
    setLayout(new BorderLayout());
    mMinWidth = minWidth;

    mMiniArea = new Box(BoxLayout.Y_AXIS);
    mMiniArea.setBorder(new EmptyBorder(0, 0, 0, 4));
    add(mMiniArea, BorderLayout.WEST);
    
    mPaletteArea = new ScrollableBox(BoxLayout.Y_AXIS);
    
    mPaletteScrollPane = new JScrollPane(mPaletteArea,
        JScrollPane.VERTICAL_SCROLLBAR_NEVER,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mPaletteScrollPane.setBorder(new EmptyBorder(0,0,0,0));
    JComponent cp3 = UiUtils.wrapInBorderLayout(mPaletteScrollPane, BorderLayout.NORTH);
    add(cp3, BorderLayout.CENTER);
    
    // A strut in NORTH holds the pane at least minWidth wide, even when the mini column and
    // palettes are narrower.
    Component strut = Box.createHorizontalStrut(minWidth);
    add(strut, BorderLayout.NORTH);
    
    mMiniPlaceholder = InspectorPanel.makePlaceholderMinimizedButton();
  }

  public int getMinWidth() {
    return mMinWidth;
  }

  // Visibility values: 0 = shown in the palette, 1 = minimized, 2 = not present
  public void addInspectorPanel(InspectorPanel panel) {
    // Panels at visibility 2 are still recorded here but get no components; each shown or
    // minimized panel adds a component followed by its strut, two children per panel.
    mPanels.add(panel);
    switch (panel.getVisibility()) {
      case 0: {
        JButton button = panel.getMinimizedButton();
        button.setSelected(true);
        mMiniArea.add(button);
        mMiniArea.add(panel.getButtonStrut());
        mPaletteArea.add(panel.getPalette());
        Component strut = panel.getPaletteStrut();
        if (!panel.hasSplitter()) {
          // Without a splitter, the strut takes the pane's background so it reads as plain
          // spacing.
          strut.setBackground(getBackground());
        }
        mPaletteArea.add(strut);
        break;
      }
      case 1: {
        JButton button = panel.getMinimizedButton();
        button.setSelected(false);
        mMiniArea.add(button);
        mMiniArea.add(panel.getButtonStrut());
        break;
      }
    }
  }

  public void addDone() {
    // Call once after the last addInspectorPanel: the placeholder fills an otherwise empty mini
    // column.
    if (mMiniArea.getComponentCount() == 0) {
      mMiniArea.add(mMiniPlaceholder);
      mUsingMiniPlaceholder = true;
    }
    ComponentAdapter l = new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        resizeScrollPane();
      }
    };
    addComponentListener(l);
    // Listening on both the pane and the palette box means resizeScrollPane reruns when the window
    // changes size or when palettes are added or removed.
    mPaletteArea.addComponentListener(l);
  }
  
  /**
   * Clamps the scroll pane to the room inside the pane; e.g. pane 500 tall with insets 10 and 10
   * gives 480, so a 600-tall palette box gets 480 plus a scrollbar, while a 300-tall one gets 300
   * and no scrollbar.
   */
  private void resizeScrollPane() {
    Insets insets = getInsets();
    int paneHeight = getHeight();
    int height = paneHeight - insets.top - insets.bottom;
    int idealHeight = (int)mPaletteArea.getBounds().getHeight();
    int realHeight = Math.min(height, idealHeight);
    mPaletteScrollPaneSize.setSize(mMinWidth, realHeight);
    mPaletteScrollPane.setPreferredSize(mPaletteScrollPaneSize);
    mPaletteScrollPane.setVerticalScrollBarPolicy(
      realHeight < idealHeight ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    validate();
    repaint();
  }

  public void setVisibility(InspectorPanel panel, int visibility) {
    int originalVisibility = panel.getVisibility();
    boolean addToPalette = false;
    boolean removeFromPalette = false;
    boolean addToMini = false;
    boolean removeFromMini = false;
    boolean fixSelected = false;
    boolean selectedFlag = false;
    
    // When the visibility is unchanged, no components move, but the placeholder check, validate
    // and the notification still run.
    if (originalVisibility != visibility) {
      switch (visibility) {
        case 0: {
          addToPalette = true;
          fixSelected = true;
          selectedFlag = true;
          if (originalVisibility == 2) {
            addToMini = true;
          }
          break;
        }
        case 1: {
          fixSelected = true;
          selectedFlag = false;
          // Going from shown to minimized keeps the button already in the mini area and only drops
          // the palette; only a panel coming from 2 needs a new button.
          if (originalVisibility == 0) {
            removeFromPalette = true;
          }
          else {
            addToMini = true;
          }
          break;
        }
        case 2: {
          removeFromMini = true;
          if (originalVisibility == 0) {
            removeFromPalette = true;
          }
          break;
        }
      }
      
      // Removals run before insertions, and the index scans below count only other panels, so the
      // target panel's stale mVisibility is never counted.
      if (removeFromPalette) {
        mPaletteArea.remove(panel.getPalette());
        mPaletteArea.remove(panel.getPaletteStrut());
      }
      
      if (removeFromMini) {
        mMiniArea.remove(panel.getMinimizedButton());
        mMiniArea.remove(panel.getButtonStrut());
      }
      
      if (addToPalette) {
        // Counts the children of earlier shown panels to keep palettes in registration order; e.g.
        // if the first and third panels are shown and this is the fourth, index is 4.
        Iterator<InspectorPanel> it = mPanels.iterator();
        int index = 0;
        while (it.hasNext()) {
          InspectorPanel ip = it.next();
          if (ip == panel) {
            break;
          }
          if (ip.getVisibility() == 0) {
            index += 2; // skip the palette and the strut that follows it
          }
        }
        JComponent palette = panel.getPalette();
        mPaletteArea.add(palette, index);
        // updateComponentTreeUI refreshes the re-added palette to the current look and feel.
        SwingUtilities.updateComponentTreeUI(palette);
        Component strut = panel.getPaletteStrut();
        mPaletteArea.add(strut, index + 1);
        SwingUtilities.updateComponentTreeUI(strut);
        if (!panel.hasSplitter()) {
          strut.setBackground(getBackground());
        }
      }
      
      if (addToMini) {
        // The placeholder goes first so that it does not shift the computed index.
        if (mUsingMiniPlaceholder) {
          mMiniArea.remove(mMiniPlaceholder);
          mUsingMiniPlaceholder = false;
        }
        Iterator<InspectorPanel> it = mPanels.iterator();
        int index = 0;
        while (it.hasNext()) {
          InspectorPanel ip = it.next();
          if (ip == panel) {
            break;
          }
          // Only earlier panels at visibility 1 are counted here.
          if (ip.getVisibility() == 1) {
            index += 2; // skip the button and the strut that follows it
          }
        }
        
        JButton button = panel.getMinimizedButton();
        mMiniArea.add(button, index);
        SwingUtilities.updateComponentTreeUI(button);
        Component strut = panel.getButtonStrut();
        mMiniArea.add(strut, index + 1);
        SwingUtilities.updateComponentTreeUI(strut);
      }
      
      if (fixSelected) {
        panel.getMinimizedButton().setSelected(selectedFlag);
      }
    }
    
    if (mMiniArea.getComponentCount() == 0) {
      mMiniArea.add(mMiniPlaceholder);
      mUsingMiniPlaceholder = true;
    }
    validate();
    // Assigned only after all moves, so the index scans above read the old value only for other
    // panels.
    panel.mVisibility = visibility;
    NotificationCenter.defaultCenter().postNotification(
      new Notification(INSPECTOR_VISIBILITY_CHANGED, this, panel));
  }

  /**
   * Called with a screen y while a splitter is dragged; diff is how far that y lies below the
   * bottom of the scroll pane's parent. E.g. pane top 100, parent 400 tall, drag at 530 gives diff
   * 30, so the view scrolls until a point 30 pixels past its bottom is visible.
   */
  public void draggingSplitter(int inScreenY) {
    Point p = mPaletteScrollPane.getLocationOnScreen();
    Container c = mPaletteScrollPane.getParent();
    Rectangle cb = c.getBounds();
    int diff = inScreenY - (p.y + cb.height);
    
    if (diff > 0) {
      JViewport vp = mPaletteScrollPane.getViewport();
      Rectangle vr = vp.getViewRect();
      Rectangle r = new Rectangle(vr.x, vr.y + vr.height + diff, 1, 1);
      vp.scrollRectToVisible(r);
    }
  }

  /**
   * mPaletteArea is the only ScrollableBox the pane builds, so the methods below read this same
   * box's children.
   */
  private class ScrollableBox extends Box implements Scrollable {

    ScrollableBox(int orientation) {
      super(orientation);
    }

    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    /**
     * Down: the distance from the visible top to the next InspectorBox that starts below it, or 1
     * if none does. Up: the distance back to the last box starting above the visible top, or to
     * the top of the view. E.g. boxes at 0, 200 and 450 with the view top at 300 give 150 down and
     * 100 up.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      int value = 1;
      if (direction > 0) {
        Component[] components = mPaletteArea.getComponents();
        for (Component component : components) {
          if (component instanceof InspectorPanel.InspectorBox && component.getY() > visibleRect.getMinY()) {
            value = (int) (component.getY() - visibleRect.getMinY());
            return value;
          }
        }
      }
      else {
        int prevY = 0;
        for (Component component : mPaletteArea.getComponents()) {
          if (component instanceof InspectorPanel.InspectorBox) {
            if (component.getY() >= visibleRect.getMinY()) {
              break;
            }
            prevY = component.getY();
          }
        }
        value = (int) (visibleRect.getMinY() - prevY);
      }
      return value;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // Takes the last box that starts inside the view after its top. It stops at the first box
      // past the bottom once one is found. If no box starts inside the view, it takes the first
      // box past it. E.g. view 0 to 400 with boxes at 0, 200 and 450 scrolls 200. A box exactly at
      // the bottom edge is returned at once.
      if (direction > 0) {
        int prevY = 0;
        for (Component component : mPaletteArea.getComponents()) {
          if (component instanceof InspectorPanel.InspectorBox && component.getY() > visibleRect.getMinY()) {
            if (component.getY() == visibleRect.getMaxY()) {
              return (int) (component.getY() - visibleRect.getMinY());
            }
            if (component.getY() > visibleRect.getMaxY() && prevY > 0) {
              break;
            }
            prevY = component.getY();
          }
        }
        if (prevY > 0) {
          return (int) (prevY - visibleRect.getMinY());
        }
      }
      else {
        // pageTop is one viewport height above the current top; at 0 or less, the fall-through
        // return scrolls straight to the top.
        double pageTop = visibleRect.getMinY() - visibleRect.getHeight();
        if (pageTop > 0) {
          int prevY = Integer.MAX_VALUE;
          int nextY = Integer.MAX_VALUE;
          Component lastComponent = null;
          visible: {
            // Scans boxes from the bottom up: nextY marks the first box found starting below the
            // visible top. prevY follows boxes from pageTop on. lastComponent keeps one whose
            // bottom reaches past the visible top. The labelled break ends the scan.
            List<Component> list = Arrays.asList(mPaletteArea.getComponents());
            Collections.reverse(list);
            for (Component component : list) {
              if (!(component instanceof InspectorPanel.InspectorBox)) {
                continue;
              }
              if (nextY == Integer.MAX_VALUE && component.getY() > visibleRect.getMinY()) {
                nextY = component.getY();
                continue;
              }
              if (nextY != Integer.MAX_VALUE && component.getY() >= pageTop) {
                prevY = component.getY();
                if (prevY + component.getHeight() > visibleRect.getMinY()) {
                  lastComponent = component;
                }
                continue;
              }
              if (prevY == Integer.MAX_VALUE) {
                lastComponent = component;
                continue;
              }
              int pad = lastComponent == null ? -1
                  : (int) (visibleRect.getHeight() - (lastComponent.getY() + lastComponent.getHeight()) - component.getY());
              if (pad < 0) {
                if (lastComponent == null || prevY == visibleRect.getMinY()) {
                  lastComponent = component;
                  prevY = component.getY();
                }
                break visible;
              }
              else {
                prevY = component.getY();
              }
            }
          }
          // Fallbacks in order: scroll to prevY, else to lastComponent's top when a box below the
          // view was seen, else one full viewport height.
          if (prevY != Integer.MAX_VALUE) {
            return (int) (visibleRect.getMinY() - prevY);
          }
          if (nextY != Integer.MAX_VALUE && lastComponent != null) {
            return (int) (visibleRect.getMinY() - lastComponent.getY());
          }
          return (int) visibleRect.getHeight();
        }
      }
      return (int) visibleRect.getMinY();
    }

    /**
     * The box always takes the viewport's width but keeps its own height, so only vertical
     * scrolling is possible.
     */
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
