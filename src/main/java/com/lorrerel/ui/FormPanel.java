package com.lorrerel.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A form: rows of a label and the control it names, the labels in one column and the controls in
 * the next.
 */
public class FormPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private final boolean mLabelsTrailing;
  private final int mHGap;
  private final int mVGap;
  private final List<JComponent[]> mRows = new ArrayList<>();

  public FormPanel() {
    this(true, 6, 6);
  }

  /** labelsTrailing puts each label against its control; hGap and vGap space the columns and rows. */
  public FormPanel(boolean labelsTrailing, int hGap, int vGap) {
    super(new GridBagLayout());
    mLabelsTrailing = labelsTrailing;
    mHGap = hGap;
    mVGap = vGap;
  }

  /** Adds a row and returns the label made for it. */
  public JLabel addWidget(String label, JComponent widget) {
    JLabel labelView = new JLabel(label);
    addWidget(labelView, widget);
    return labelView;
  }

  public void addWidget(JComponent label, JComponent widget) {
    // Appends the row at the bottom.
    addWidget(mRows.size(), label, widget);
  }

  /** Puts the row at that index, moving the rows from there down. */
  public void addWidget(int row, JComponent label, JComponent widget) {
    if (label instanceof JLabel)
      ((JLabel) label).setHorizontalAlignment(mLabelsTrailing ? SwingConstants.TRAILING : SwingConstants.LEADING);
    // row must lie from 0 to the row count, or this throws.
    mRows.add(row, new JComponent[] { label, widget });
    layoutRows();
  }

  public void removeWidget(int row) {
    mRows.remove(row);
    layoutRows();
  }

  private void layoutRows() {
    // Every child is added again on each change, so grid rows always follow the list order after
    // an insert or removal.
    removeAll();
    for (int i = 0; i < mRows.size(); i++) {
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = i;
      // No gap above the first row. hGap lies only to the right of the label.
      c.insets = new Insets(i == 0 ? 0 : mVGap, 0, 0, mHGap);
      c.anchor = mLabelsTrailing ? GridBagConstraints.LINE_END : GridBagConstraints.LINE_START;
      c.gridx = 0;
      add(mRows.get(i)[0], c);
      c = new GridBagConstraints();
      c.gridy = i;
      c.gridx = 1;
      c.insets = new Insets(i == 0 ? 0 : mVGap, 0, 0, 0);
      c.anchor = GridBagConstraints.LINE_START;
      c.fill = GridBagConstraints.HORIZONTAL;
      // Only the control column takes extra width, so labels keep their preferred widths.
      c.weightx = 1;
      add(mRows.get(i)[1], c);
    }
    revalidate();
  }
}
