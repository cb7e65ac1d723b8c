package app.binding;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer that hands its work to another one, which may be replaced.
 */
class RendererHolder implements ListCellRenderer {
  private ListCellRenderer delegate;

  void setDelegate(ListCellRenderer delegate) {
    this.delegate = delegate;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean selected, boolean focus) {
    // A delegate must be set first; before setDelegate, rendering any cell throws
    // NullPointerException.
    return delegate.getListCellRendererComponent(list, value, index, selected, focus);
  }
}
