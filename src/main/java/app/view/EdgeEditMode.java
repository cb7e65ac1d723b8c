package app.view;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JTextField;

import app.geom.NodeBox;
import app.graph.model.Node2;

/**
 * Edits the text of a node's first label in place: a text field over the label takes the new
 * text; Enter keeps it.
 */
public class EdgeEditMode extends MouseTool implements ActionListener {
  private JTextField field;
  private Node2 node;

  public boolean canEdit(Node2 node) {
    // Only nodes with at least one label can be edited.
    return getGraph().getNodeRealizer(node).getLabelCount() > 0;
  }

  /** Shows the text field over the label of the node; false if there is no view to show it in. */
  public boolean edit(Node2 node, EventObject event) {
    if (view == null) {
      return false;
    }
    this.node = node;
    NodeLabel label = getGraph().getNodeRealizer(node).getLabel();
    NodeBox b = label.getBoundingBox();
    field = new JTextField(label.getText());
    field.addActionListener(this);
    view.add(field);
    // The field covers the label in view coordinates, at least 60 pixels wide and 6 taller than
    // the zoomed label.
    field.setBounds(new Rectangle(view.toViewX(b.x), view.toViewY(b.y),
        Math.max(60, (int) (b.width * view.getZoom())), (int) (b.height * view.getZoom()) + 6));
    field.requestFocusInWindow();
    return true;
  }

  /** Removes the text field without changing the label. */
  public void cancelEdit() {
    if (field != null) {
      view.remove(field);
      view.repaint();
      field = null;
    }
    node = null;
    stop();
  }

  /**
   * The text field fires this on Enter; the text is stored, then the field is removed through
   * cancelEdit.
   */
  public void actionPerformed(ActionEvent e) {
    getGraph().setNodeLabelText(node, field.getText());
    getGraph().updateAllViews();
    cancelEdit();
  }
}
