/*
 * Renders combo box entries that are JMenuItems, copying each item's text, icons and enabled state
 * so that disabled entries appear greyed. Under a GTK look and feel it uses a bevelled border and
 * a white background for the closed combo box and a plain border for drop-down rows. Otherwise it
 * keeps one fixed padding border and takes its colors from the list.
 */
package com.lorrerel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ComboRenderer extends DefaultListCellRenderer {
    // also allows disabled items
    boolean m_isGTK = false;
    AbstractBorder m_listBorder;
    /**
     * Built only under GTK and stays null otherwise.
     */
    AbstractBorder m_comboBorder;
    public ComboRenderer() {
        super();
        m_isGTK = UIManager.getLookAndFeel().getName().startsWith("GTK");
        setOpaque(true);
        if (m_isGTK) {
            m_listBorder = new EmptyBorder(1,1,1,1);
            m_comboBorder = new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(1,1,1,1));
        }
        else {
            // Without GTK the border never changes, so it is set once here rather than for each
            // cell.
            setBorder(new EmptyBorder(1,1,1,1));
        }
    }
  
    @Override
    public Component getListCellRendererComponent
        (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	
        if (m_isGTK) {
             // Swing passes index -1 when painting the value shown in the closed combo box itself.
             if (index == -1) { // combo box
                setBorder(m_comboBorder);
                setBackground(Color.WHITE);
                setForeground(list.getForeground());
            }
            else { // drop down list
                if (isSelected) {
	                setBorder(m_listBorder);
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
                else {
	                setBorder(m_listBorder);
                    setBackground(SystemColor.window);
                    setForeground(list.getForeground());
                }
            }
        }
        else {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
        }
        if (value != null) {
        	if (value instanceof JMenuItem) {
	            setEnabled(((JMenuItem)value).isEnabled());
	            setText(((JMenuItem)value).getText());
	            setIcon(((JMenuItem)value).getIcon());
                setDisabledIcon(((JMenuItem)value).getDisabledIcon());
        	}
        	else {
	            // allow for non-menu items in list
	            setEnabled(false);
	            setText("");
	            setIcon(null);
	            setDisabledIcon(null);
        	}
        }
        return this;
    }
}
