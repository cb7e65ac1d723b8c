/*
 * Shows the license text as HTML in a dialog and, through checkAcceptLicense, makes startup wait
 * until the user has accepted it. The constructor builds the content, and the button row depends
 * on modality: a modal dialog gets Accept and Decline, while a non-modal one gets a single OK that
 * posts a window-closing event. In the modal case, Decline and closing the window both end the
 * process with System.exit, so returning from setVisible means the user accepted.
 * checkAcceptLicense looks for a "Yes" flag in the user preferences and then in the system
 * preferences, and shows the dialog only when neither holds it.
 */
package com.lorrerel.app.license;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

@SuppressWarnings("serial")
public class LicenseViewerDialog extends JDialog {
  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;
  private static final String LICENSE_ACCEPT_PREF = "license accepted";

  private JButton mOkButton;
  private JButton mAcceptButton;
  private JButton mDeclineButton;

  public LicenseViewerDialog(Frame owner, boolean modal) {
    super(owner, modal);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
    add(createLicenseViewerDialogContents(), BorderLayout.CENTER);
    // mOkButton is assigned during createLicenseViewerDialogContents on the line above; it stays
    // null for a modal dialog, so Accept is never made the default button.
    if (mOkButton != null) {
      getRootPane().setDefaultButton(mOkButton);
    }
    AppRes.addCloseActionToDialog(this);
    if (modal) {
      // Closing a modal dialog from its title bar counts as declining and ends the process, so
      // acceptance cannot be skipped by dismissing the window.
      addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
              System.exit(0);
            }
          });
    }

    setResizable(false);
    pack();

    UiUtils.centerWindow(this);
  }

  private JComponent createLicenseViewerDialogContents() {
    Box box = new Box(BoxLayout.Y_AXIS);

    JEditorPane textPane = new JEditorPane();
    textPane.setEditable(false);
    // Make it so if the user clicks on a link, we launch their favorite web
    // browser
    textPane.addHyperlinkListener(new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              String url = e.getURL().toString();
              Platform.getPlatform().launchURL(url);
            }
          }
        });

    // A null result means no license page exists for the current locale language; the dialog still
    // opens, with an empty text pane.
    URL licenseURL = AbstractApplication.getRootResourceForLocaleLanguage("license", "html");
    if (licenseURL != null) {
      try {
        HTMLEditorKit htmlKit = new HTMLEditorKit();
        textPane.setEditorKit(htmlKit);
        // getStyleSheet returns the style sheet shared by every HTMLEditorKit in the process, so
        // this body rule also reaches HTML panes created later.
        StyleSheet styleSheet = htmlKit.getStyleSheet();
        // The body colors come from the look-and-feel's text-field colors, so the page matches the
        // current theme.
        ColorRGB backgroundRGB = new ColorRGB(UIManager.getColor("TextField.background"));
        ColorRGB foregroundRGB = new ColorRGB(UIManager.getColor("TextField.foreground"));
        styleSheet.addRule("body { " + "color: " + foregroundRGB.webColor() + "; " + "background-color: " + backgroundRGB.webColor()
            + "; " + "font-family: Verdana, Arial, Helvetica, sans-serif; "
            + "; " + "font-size: 12pt; }");
        // If the page cannot be read, setPage throws IOException; it is only logged, and the pane
        // stays empty.
        textPane.setPage(licenseURL);
      } catch (IOException e) {
        System.err.println("Attempted to read a bad URL: " + licenseURL);
      }
    } else {
      System.err.println("Couldn't find file: license/(language).html");
    }

    JScrollPane scrollPane = new JScrollPane(textPane);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setPreferredSize(new Dimension(640, 480));
    scrollPane.setMinimumSize(new Dimension(10, 10));

    UiUtils.packIntoBox(box, scrollPane);
    UiUtils.packIntoBox(box, makeLicenseButtons());

    // Sets the dialog title; it runs here because the content is built from the constructor.
    setLabelText();

    return box;
  }

  private JComponent makeLicenseButtons() {
    Box buttonBox = new Box(BoxLayout.X_AXIS);
    // super(owner, modal) has already run, so isModal reflects the constructor argument when the
    // buttons are chosen.
    if (isModal()) {
      mAcceptButton = new JButton(AppRes.r.get("app.accept"));
      ActionListener acceptButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              JButton comp = (JButton) e.getSource();
              JRootPane rootPane = comp.getRootPane();
              // The button's root pane belongs to this dialog, so its parent is the window to
              // close.
              Window window = (Window) rootPane.getParent();
              // Hiding the modal dialog makes the blocked setVisible(true) call in
              // checkAcceptLicense return, and that call then records acceptance.
              window.setVisible(false);
              window.dispose();
            }
          };
      mAcceptButton.addActionListener(acceptButtonListener);

      mDeclineButton = new JButton(AppRes.r.get("app.decline"));
      ActionListener declineButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Decline exits before checkAcceptLicense can write the preference, so the dialog
              // appears again on the next start.
              System.exit(0);
            }
          };
      mDeclineButton.addActionListener(declineButtonListener);

      buttonBox.add(Box.createHorizontalGlue());
      buttonBox.add(mAcceptButton);
      buttonBox.add(Box.createRigidArea(new Dimension(10, 0)));
      buttonBox.add(mDeclineButton);
      buttonBox.add(Box.createHorizontalGlue());
    } else {
      mOkButton = new JButton(AppRes.r.get("app.ok"));
      ActionListener okButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              JButton button = (JButton) e.getSource();
              JRootPane rootPane = button.getRootPane();
              Window window = (Window) rootPane.getParent();
              // Posting WINDOW_CLOSING sends OK through the same path as the title-bar close
              // button: DISPOSE_ON_CLOSE and any closing listeners run.
              Toolkit.getDefaultToolkit().getSystemEventQueue()
                  .postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
          };
      mOkButton.addActionListener(okButtonListener);

      buttonBox.add(Box.createHorizontalGlue());
      buttonBox.add(mOkButton);
      buttonBox.add(Box.createHorizontalGlue());
    }

    BorderUtils.addEmptyBorder(buttonBox, GAP, 0, 0, 0);

    return buttonBox;
  }

  private void setLabelText() {
    setTitle(AppRes.r.get("app.license.agreement.title"));
  }

  /**
   * Blocks on the modal dialog only when neither preference node holds "Yes". Decline and window
   * close exit inside setVisible, so the put after it runs only on Accept. Each node is chosen by
   * the package of packageClass.
   */
  public static void checkAcceptLicense(Class<?> packageClass) {
    Preferences userPrefs = Preferences.userNodeForPackage(packageClass);
    // A missing key reads as "", which never equals "Yes", so a first run falls through to the
    // system check.
    String acceptedPref = userPrefs.get(LICENSE_ACCEPT_PREF, "");
    if (!acceptedPref.equals("Yes")) {
      Preferences globalPrefs = Preferences.systemNodeForPackage(packageClass);
      String globalAcceptedPref = globalPrefs.get(LICENSE_ACCEPT_PREF, "");
      if (!globalAcceptedPref.equals("Yes")) {
        LicenseViewerDialog licenseViewerDialog = new LicenseViewerDialog(null, true);
        licenseViewerDialog.setVisible(true);
        userPrefs.put(LICENSE_ACCEPT_PREF, "Yes");
      } else {
        userPrefs.put(LICENSE_ACCEPT_PREF, "Yes");
      }
    }
  }
}
