package com.lorrerel.app.license;

import com.lorrerel.app.AppRes;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Tells the user that the change asked for needs a registered copy, which runs read-only until
 * then, and offers to register.
 */
public class RegistrationRequiredDialog {
  public RegistrationRequiredDialog(Frame owner, RegistrationManager manager) {
    // Register is choice 0; OK is choice 1 and the default button.
    Object[] options = { AppRes.r.get("app.register"), AppRes.r.get("app.ok") };
    int choice = JOptionPane.showOptionDialog(owner, AppRes.r.get("app.registration.required.message"),
      AppRes.r.get("app.registration.required"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
    // Only Register opens registration; OK and closing the dialog (-1) do nothing, and so does
    // Register when there is no manager.
    if (choice == 0 && manager != null)
      manager.showRegistrationDialog(owner);
  }
}
