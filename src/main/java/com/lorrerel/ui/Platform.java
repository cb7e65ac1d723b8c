package com.lorrerel.ui;

import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.URI;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import org.jetbrains.annotations.Nullable;

/**
 * What differs between the operating systems the program runs on: where settings live, how windows
 * and dialogs behave, keyboard conventions. The one instance fits the running system.
 */
public abstract class Platform {
  private static Platform sPlatform;

  public static synchronized Platform getPlatform() {
    // Made on first use. synchronized keeps concurrent first calls to one instance.
    if (sPlatform == null)
      sPlatform = ApplicationPlatform.makePlatform();
    return sPlatform;
  }

  public abstract String getPlatformKey();

  public abstract String getPlatformName();

  /** The platform's name with the system's version and architecture, as servers are told it. */
  public String getExtendedPlatformName() {
    // A missing property shows as "null".
    return getPlatformName() + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
  }

  public boolean isMac() {
    return false;
  }

  public boolean isWindows() {
    return false;
  }

  public boolean isLinux() {
    // A missing os.name gives "", so this is false.
    return System.getProperty("os.name", "").toLowerCase().contains("linux");
  }

  /** The folder of the program's settings and recovery files, created when missing. */
  public abstract String getSettingsDirectory();

  public String getSeparatorAsRegEx() {
    // Quoted so a backslash separator is taken literally in a regular expression.
    return Pattern.quote(File.separator);
  }

  public int getMarqueeKeyboardModifier() {
    return InputEvent.SHIFT_DOWN_MASK;
  }

  public abstract String getAltModifierName();

  public boolean isMnemonicUsed() {
    // Follows isMac, so a subclass overriding isMac changes this too.
    return !isMac();
  }

  public boolean canDisableControlAltShortcuts() {
    return false;
  }

  /** How the user logs in to a subscription: 1 email and password, 2 a browser page, 3 an access code. */
  public int loginMethod() {
    return 1;
  }

  public boolean acceptLicenseInApp() {
    return true;
  }

  public boolean showSplashWindowAtStartup() {
    return true;
  }

  public boolean isApplicationNameInTitle() {
    return false;
  }

  public String makeDocumentTitle(String shortName) {
    return shortName;
  }

  public String getDocumentModifiedIndicator() {
    return "";
  }

  public boolean isModifyNotificationUsed() {
    return false;
  }

  /** Names the notification by which documents tell that they became modified or saved. */
  public void setDocumentModifiedNotification(String notificationName) {
  }

  public boolean useFileLocking() {
    return true;
  }

  public boolean hasFileOverwriteAlert() {
    return false;
  }

  public boolean useShapeCaching() {
    return true;
  }

  public boolean isWindowlessAllowed() {
    return false;
  }

  public boolean isExitUsed() {
    return true;
  }

  public boolean isAboutInHelpMenu() {
    return true;
  }

  public boolean hasCommonMenuBar() {
    return false;
  }

  public boolean hasWindowsListInMenu() {
    return true;
  }

  public boolean addWindowSizeMenuItems() {
    return false;
  }

  public boolean getAboutBoxNeedsBorder() {
    return false;
  }

  public boolean isSaveAsBugPresent() {
    return false;
  }

  public boolean loadedWindowPosRespectsMaximizeFlag() {
    return true;
  }

  public boolean mustManuallyHidePopupMenuWhenMainMenuShown() {
    return false;
  }

  public boolean modifyScrollPaneForPlatform(JScrollPane scrollPane) {
    return false;
  }

  public void addMenuItemSpacer(JMenu menu) {
  }

  @Nullable
  public BasicSliderUI createSliderUI(JSlider slider) {
    return null;
  }

  /** Gives the slider the platform's own look where there is one. */
  public void installCustomSliderUI(JSlider slider) {
    BasicSliderUI ui = createSliderUI(slider);
    // null keeps the slider's present UI.
    if (ui != null)
      slider.setUI(ui);
  }

  /** A frame off the screen to own dialogs shown while no window is open. */
  public JFrame createOffScreenDialogParent(ImageIcon iconImage) {
    JFrame frame = new JFrame();
    // A null icon leaves the frame's default.
    if (iconImage != null)
      frame.setIconImage(iconImage.getImage());
    // Far off any screen, so it can own dialogs without being seen. It is not made visible here.
    frame.setLocation(-10000, -10000);
    return frame;
  }

  public void createOffScreenWindow() {
  }

  /** The hidden frame that carries the menu bar while no document window is open, or null. */
  @Nullable
  public JFrame getOffScreenWindow() {
    return null;
  }

  public boolean isOffScreenWindow(Window window) {
    return false;
  }

  public void addPermanentMenu(JFrame frame) {
  }

  public abstract RFileDialog getFileOpener(JRootPane root, @Nullable String defaultPath);

  public abstract RFileDialog getFileSaver(JRootPane root, @Nullable String defaultPath);

  /** Opens the address in the system's browser; false when that is not possible. */
  public boolean launchURL(String url) {
    try {
      // Both checks come first because browse is not available on every desktop.
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        return true;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon,
                              Object[] options, int initialOptionIndex) {
    // initialOptionIndex is used only when options is given and must lie within it.
    return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options,
      options != null ? options[initialOptionIndex] : null);
  }
}
