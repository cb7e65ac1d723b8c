package com.lorrerel.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * A message with buttons, each of which may run an action besides closing the message.
 */
public class ROptionPane {
  private ROptionPane() {
  }

  public static int showPane(Frame owner, String title, String text, int messageType, String[] options, ActionListener[] listeners) {
    return show(owner, title, text, messageType, options, listeners);
  }

  public static int showPane(Dialog owner, String title, String text, int messageType, String[] options, ActionListener[] listeners) {
    return show(owner, title, text, messageType, options, listeners);
  }

  /** Returns the index of the button used, or -1 when the message was closed otherwise. */
  private static int show(Component owner, String title, String text, int messageType, String[] options, ActionListener[] listeners) {
    // options must hold at least one label, as the first one is the default button.
    int choice = JOptionPane.showOptionDialog(owner, text, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]);
    // -1 means the message was closed. Buttons beyond the listeners or with a null listener only
    // close it.
    if (choice >= 0 && choice < listeners.length && listeners[choice] != null)
      listeners[choice].actionPerformed(new ActionEvent(owner != null ? owner : options[choice], ActionEvent.ACTION_PERFORMED, options[choice]));
    return choice;
  }
}
