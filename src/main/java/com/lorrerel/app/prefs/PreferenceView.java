/*
 * Holds the panes in a tree with a hidden root. Choosing a leaf replaces the view area's content
 * with that pane's view, headed by its name when asked, and repacks the dialog. The modal dialog
 * is made on the first launch and reused after that, while each launch puts in a new tree model.
 * install must come before launch, or the tree and view area are never added.
 */
package com.lorrerel.app.prefs;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * The preferences window's content: a tree of panes on the left and the chosen pane's view on
 * the right. A subclass builds its panes, installs itself, then launches the window.
 */
public abstract class PreferenceView extends JPanel {
  private static final long serialVersionUID = 1L;
  /**
   * An empty root until launch sets the real model.
   */
  private final JTree mTree = new JTree(new DefaultMutableTreeNode());
  private final JScrollPane mTreeScroller = new JScrollPane(mTree);
  private final JPanel mViewArea = new JPanel(new BorderLayout());
  private JDialog mDialog;

  protected PreferenceView() {
    super(new BorderLayout());
    mTree.setRootVisible(false);
    // Choosing a node that is not a leaf leaves the current pane in view.
    mTree.addTreeSelectionListener(e -> {
      Object node = mTree.getLastSelectedPathComponent();
      if (node instanceof PreferenceLeafUiNode)
        showPane((PreferenceLeafUiNode) node);
    });
  }

  public void setTreeVisible(boolean visible) {
    mTreeScroller.setVisible(visible);
  }

  /** Lays the tree and the view area out in view. */
  protected void install(PreferenceView view) {
    view.add(mTreeScroller, BorderLayout.LINE_START);
    view.add(mViewArea, BorderLayout.CENTER);
  }

  /** Shows the window with these panes, the first one chosen. */
  protected void launch(PreferenceUiNode[] nodes, TreeCellRenderer renderer) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    for (PreferenceUiNode node : nodes)
      root.add(node);
    mTree.setModel(new DefaultTreeModel(root));
    mTree.setCellRenderer(renderer);
    // Row 0 is the first pane, since the root is hidden; choosing it runs showPane before the
    // dialog exists on the first launch, so the pack below sizes it.
    if (nodes.length > 0)
      mTree.setSelectionRow(0);
    if (mDialog == null) {
      // The dialog is modal, so setVisible below blocks until it closes.
      mDialog = new JDialog(AbstractApplication.app().getTopJFrame(), AppRes.r.get("app.preferences"), true);
      mDialog.setContentPane(this);
      AppRes.addCloseActionToDialog(mDialog);
    }
    mDialog.pack();
    mDialog.setLocationRelativeTo(mDialog.getOwner());
    mDialog.setVisible(true);
  }

  private void showPane(PreferenceLeafUiNode leaf) {
    // The previous pane's view and heading are removed before the new one is added.
    mViewArea.removeAll();
    JComponent view = leaf.getView();
    if (leaf.isShowNameInView()) {
      JLabel heading = new JLabel(leaf.getName());
      heading.setFont(heading.getFont().deriveFont(Font.BOLD));
      heading.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
      mViewArea.add(heading, BorderLayout.NORTH);
    }
    if (view != null)
      mViewArea.add(view, BorderLayout.CENTER);
    // The components changed after layout, so the area is laid out and painted again.
    mViewArea.revalidate();
    mViewArea.repaint();
    // Repacking resizes the dialog to fit the new pane.
    if (mDialog != null)
      mDialog.pack();
  }
}
