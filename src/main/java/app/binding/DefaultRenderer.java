/*
 * Turns each value of a choice into the text found under the option's key, a dot and the value,
 * falling back to the value's own text.
 */
package app.binding;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the values of a choice by their texts: key.VALUE looked up in the context.
 */
class DefaultRenderer extends DefaultListCellRenderer {
  private final Bean bean;
  private final BindingContext context;

  DefaultRenderer(Bean bean, BindingContext context) {
    this.bean = bean;
    this.context = context;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean selected, boolean focus) {
    String text = value == null ? "" : String.valueOf(value);
    if (context != null && value != null) {
      String key = ObjectUtil.getKey(bean) + "." + value;
      String t = context.getString(key);
      // getString returns the key itself when it has no text, so for an option named size the
      // value SMALL stays SMALL unless size.SMALL has a text.
      text = key.equals(t) ? text : t;
    }
    return super.getListCellRendererComponent(list, text, index, selected, focus);
  }
}
