package com.lorrerel.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

/**
 * A strip of tabs, one for each document of a window, each with a close box. Its listeners hear
 * "select" when the user picks a tab, "open" when a tab is added as the selected one, and "close"
 * when the user clicks a tab's close box (getCloseProxy tells which).
 */
public class TabBar extends JComponent {
  private static final long serialVersionUID = 1L;
  private static final int TAB_HEIGHT = 24;
  private static final int CLOSE_SIZE = 14;

  /** What a tab stands for. */
  public interface Proxy {
    String getTabTitle();
  }

  private final List<Proxy> mProxies = new ArrayList<>();
  private final List<ActionListener> mListeners = new ArrayList<>();
  private Proxy mSelected;
  private Proxy mCloseProxy;

  public TabBar() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A press outside every tab does nothing; the first tab containing the point takes it.
        for (int i = 0; i < mProxies.size(); i++) {
          Rectangle tab = tabBounds(i);
          if (!tab.contains(e.getPoint()))
            continue;
          // The close box wins over selecting, so closing a background tab leaves the selection as
          // it was.
          if (closeBounds(tab).contains(e.getPoint())) {
            // Recorded before firing, so "close" listeners can read the tab from getCloseProxy.
            mCloseProxy = mProxies.get(i);
            fire("close");
          }
          else if (mProxies.get(i) != mSelected) {
            setTab(i);
          }
          return;
        }
      }
    });
  }

  public void addActionListener(ActionListener listener) {
    mListeners.add(listener);
  }

  private void fire(String command) {
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
    // Sent to a copy, so a listener may add listeners while the event is going out.
    for (ActionListener listener : new ArrayList<>(mListeners))
      listener.actionPerformed(event);
  }

  public int getTabCount() {
    return mProxies.size();
  }

  public List<Proxy> getProxies() {
    // A copy; changing it does not change the tabs.
    return new ArrayList<>(mProxies);
  }

  @Nullable
  public Proxy getSelectedProxy() {
    return mSelected;
  }

  /** The tab whose close box was clicked last. */
  @Nullable
  public Proxy getCloseProxy() {
    return mCloseProxy;
  }

  /** Adds a tab at the end; with select it becomes the selected one and "open" is sent. */
  public void addTab(Proxy proxy, boolean select) {
    mProxies.add(proxy);
    // The first tab added is selected even without select, but "open" is sent only with select.
    if (mSelected == null || select)
      mSelected = proxy;
    revalidate();
    repaint();
    if (select)
      fire("open");
  }

  /** Removes the tab; if it was selected its neighbour is, and with notify "select" is sent. */
  public void removeTab(Proxy proxy, boolean notify) {
    int index = mProxies.indexOf(proxy);
    if (index < 0)
      return;
    mProxies.remove(index);
    // So getCloseProxy does not go on naming a tab that is gone.
    if (mCloseProxy == proxy)
      mCloseProxy = null;
    if (mSelected == proxy) {
      // The tab that moves into the removed one's place, or the new last tab; with tabs A B C,
      // removing B selects C, removing C selects B.
      mSelected = mProxies.isEmpty() ? null : mProxies.get(Math.min(index, mProxies.size() - 1));
      // Nothing is sent when the bar becomes empty.
      if (notify && mSelected != null)
        fire("select");
    }
    revalidate();
    repaint();
  }

  /** Selects the tab and sends "select". */
  public void setTab(Proxy proxy) {
    // A proxy not in the bar is ignored and nothing is sent.
    if (mProxies.contains(proxy)) {
      mSelected = proxy;
      repaint();
      fire("select");
    }
  }

  public void setTab(int index) {
    // An index out of range throws from List.get.
    setTab(mProxies.get(index));
  }

  private Rectangle tabBounds(int index) {
    // Equal widths by integer division, at least one pixel: 3 tabs on 400 pixels are 133 wide
    // each, leaving one pixel unused at the right.
    int width = mProxies.isEmpty() ? 0 : Math.max(1, getWidth() / mProxies.size());
    return new Rectangle(index * width, 0, width, TAB_HEIGHT);
  }

  private static Rectangle closeBounds(Rectangle tab) {
    // A 14-pixel square 6 pixels in from the tab's left edge, centred vertically: y is (24 - 14) /
    // 2 = 5.
    return new Rectangle(tab.x + 6, tab.y + (tab.height - CLOSE_SIZE) / 2, CLOSE_SIZE, CLOSE_SIZE);
  }

  @Override
  public Dimension getPreferredSize() {
    // The height is always TAB_HEIGHT; only the width comes from the superclass.
    return new Dimension(super.getPreferredSize().width, TAB_HEIGHT);
  }

  @Override
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, TAB_HEIGHT);
  }

  /** Full height always, so a tall canvas below does not squeeze the tabs. */
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(0, TAB_HEIGHT);
  }

  @Override
  protected void paintComponent(Graphics g) {
    FontMetrics metrics = g.getFontMetrics();
    for (int i = 0; i < mProxies.size(); i++) {
      Rectangle tab = tabBounds(i);
      g.setColor(UIManager.getColor(mProxies.get(i) == mSelected ? "Panel.background" : "controlShadow"));
      g.fillRect(tab.x, tab.y, tab.width, tab.height);
      g.setColor(UIManager.getColor("controlDkShadow"));
      // One less than width and height, so the right and bottom edges fall inside the tab.
      g.drawRect(tab.x, tab.y, tab.width - 1, tab.height - 1);
      Rectangle close = closeBounds(tab);
      // The two strokes of an X inset 3 pixels within the close box.
      g.drawLine(close.x + 3, close.y + 3, close.x + close.width - 4, close.y + close.height - 4);
      g.drawLine(close.x + close.width - 4, close.y + 3, close.x + 3, close.y + close.height - 4);
      g.setColor(UIManager.getColor("Label.foreground"));
      String title = mProxies.get(i).getTabTitle();
      // Centred, but never starting before 14 + 10 = 24 pixels into the tab, so the title clears
      // the close box.
      int x = tab.x + Math.max(close.width + 10, (tab.width - metrics.stringWidth(title)) / 2);
      // Baseline chosen so the span from ascent to descent is centred in the tab's height.
      g.drawString(title, x, tab.y + (tab.height + metrics.getAscent() - metrics.getDescent()) / 2);
    }
  }
}
