/*
 * Builds a dialog of three check boxes, each started from the values last saved in the user's
 * preferences, above Cancel and OK buttons. Pressing OK builds a fresh attributes map from the
 * boxes and closes the dialog, while Cancel or closing leaves the result null. The dialog does not
 * save the choices itself; callers read them through getImportAttributes.
 */
package com.lannetia.app.importing;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Dialog for the project import options. After it closes, getImportAttributes gives the result,
 * which is null unless OK was pressed.
 */
public class DiagramImportSettingsDialog extends JDialog {
  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;

  private DiagramImportAttributes importAttrs;

  public DiagramImportSettingsDialog(Frame owner, boolean modal) {
    super(owner, modal);
    // Missing keys in the preference node take the attribute defaults.
    DiagramImportAttributes saved = DiagramImportAttributes.loadFromPreferences(FLApplication.myApp().getUserPreferenceNode());
    // Closing the window disposes it and leaves importAttrs null, the same as Cancel.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

    Box box = new Box(BoxLayout.Y_AXIS);
    JCheckBox newDocument = checkBox(box, "fl.import.new.document", saved, DiagramImportAttributes.NEW_DOCUMENT);
    JCheckBox pmDomain = checkBox(box, "fl.import.pm.domain", saved, DiagramImportAttributes.IMPORT_PM_DOMAIN);
    JCheckBox topGroup = checkBox(box, "fl.import.implicit.top.group", saved, DiagramImportAttributes.INCLUDE_IMPLICIT_TOP_GROUP);

    Box buttons = new Box(BoxLayout.X_AXIS);
    buttons.add(Box.createHorizontalGlue());
    JButton cancel = new JButton(AppRes.r.get("app.cancel"));
    cancel.addActionListener(e -> dispose());
    JButton ok = new JButton(AppRes.r.get("app.ok"));
    ok.addActionListener(e -> {
      // Set only here, so getImportAttributes is non-null only after OK.
      importAttrs = new DiagramImportAttributes();
      importAttrs.put(DiagramImportAttributes.NEW_DOCUMENT, newDocument.isSelected());
      importAttrs.put(DiagramImportAttributes.IMPORT_PM_DOMAIN, pmDomain.isSelected());
      importAttrs.put(DiagramImportAttributes.INCLUDE_IMPLICIT_TOP_GROUP, topGroup.isSelected());
      dispose();
    });
    buttons.add(cancel);
    buttons.add(Box.createHorizontalStrut(GAP));
    buttons.add(ok);
    box.add(Box.createVerticalStrut(GAP));
    box.add(buttons);

    add(box, BorderLayout.CENTER);
    // Enter presses OK.
    getRootPane().setDefaultButton(ok);
    AppRes.addCloseActionToDialog(this);
    setTitle(FLRes.r.get("fl.import.ms.project.settings"));
    // Packed before centring so the window has its final size when it is placed; it is made
    // non-resizable afterwards.
    pack();
    UiUtils.centerWindow(this);
    setResizable(false);
  }

  private static JCheckBox checkBox(Box box, String labelKey, DiagramImportAttributes saved, String key) {
    // Unboxes the saved value, so each key must hold a Boolean.
    JCheckBox checkBox = new JCheckBox(FLRes.r.get(labelKey), (Boolean) saved.get(key));
    // Left alignment keeps the boxes flush with each other inside the vertical Box.
    checkBox.setAlignmentX(LEFT_ALIGNMENT);
    box.add(checkBox);
    return checkBox;
  }

  public DiagramImportAttributes getImportAttributes() {
    return importAttrs;
  }
}
