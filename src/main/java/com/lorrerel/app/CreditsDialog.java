/*
 * Shows, in a modal dialog titled from app.credits, the credits page for the locale's language in
 * a read-only editor pane sized 480 by 360. When loading the page throws, the pane shows the
 * exception's message instead, and when no resource is found it stays empty. The OK button
 * disposes the dialog, and Escape or the close-window shortcut close it as well.
 */
package com.lorrerel.app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.lorrerel.ui.BorderUtils;

/**
 * Names the software the program is built with and its licences, from the credits.html resource.
 */
public class CreditsDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  public CreditsDialog(Frame owner) {
    super(owner, AppRes.r.get("app.credits"), true);
    JEditorPane text = new JEditorPane();
    text.setEditable(false);
    URL credits = AbstractApplication.getRootResourceForLocaleLanguage("credits", "html");
    try {
      if (credits != null)
        text.setPage(credits);
    }
    catch (IOException e) {
      text.setText(e.getMessage());
    }
    JScrollPane scroller = new JScrollPane(text);
    scroller.setPreferredSize(new Dimension(480, 360));
    JButton ok = new JButton(AppRes.r.get("app.ok"));
    ok.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new BorderLayout());
    buttons.add(ok, BorderLayout.LINE_END);
    BorderUtils.addEmptyBorder(buttons, 8, 0, 0, 0);
    JPanel content = new JPanel(new BorderLayout());
    content.add(scroller, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.PAGE_END);
    BorderUtils.addEmptyBorder(content, 12);
    setContentPane(content);
    // As the default button, OK is pressed by Enter anywhere in the dialog.
    getRootPane().setDefaultButton(ok);
    AppRes.addCloseActionToDialog(this);
    pack();
    setLocationRelativeTo(owner);
  }
}
