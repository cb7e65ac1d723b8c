/*
 * Supplies the Mac answers to the application's platform questions: a settings folder under the
 * user's Library folder, scroll bars that are always shown, a shared menu bar, and marks for
 * modified documents. When no window is visible, the shared menu bar is carried by an undecorated
 * frame parked off screen. File dialogs come from an injected factory if one is set, else from
 * AltFileDialog. AltFileDialog starts with an AWT dialog and switches to a Swing dialog when the
 * AWT one returns no file in under 500 ms; a static flag keeps every later dialog in the process
 * on Swing. The Java version read in the constructor picks the way a modified window is marked,
 * and it also flips shape caching and the handling of the maximize flag.
 */
package com.lorrerel.app.platform;

import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.EditMenu;
import com.lorrerel.app.FileMenu;
import com.lorrerel.app.HelpMenu;
import com.lorrerel.app.platform.mac.MacOSXAdapter;
import com.lorrerel.app.platform.mac.ModifiedMacSliderUI;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.ROptionPane;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicSliderUI;

import org.jetbrains.annotations.Nullable;

public class MacintoshPlatform extends ApplicationPlatform {

	/**
	 * Resource bundle for localized strings such as the Alt key's display name.
	 */
	ResourceBundle bndl = AppRes.r.getBundle();

	public static final String WINDOW_MODIFIED = "windowModified";

	public static final int OFFSCREEN = -2220;

	private JFrame mOffScreenWindow;

	/**
	 * Stays false when the version string cannot be parsed.
	 */
	private boolean isJava7OrLater;

	private RFileDialog.FileDialogFactory fileDialogFactory;

	/**
	 * Static, so once one dialog falls back to Swing, every AltFileDialog created afterwards uses
	 * Swing.
	 */
	private static boolean useSwingFileDialog = false;

	private final String indicator = "\u2022 ";

	MacintoshPlatform() {
		try {
			// Examples: "1.6.0_45" gives 1 > 1 false and 6 > 6 false, so false; "1.7.0" gives 7 >
			// 6, so true; "17" gives 17 > 1, and the || never reaches the missing parts[1]; "9-ea"
			// makes parseInt throw, so the flag stays false.
			String v = System.getProperty("java.version");
			String[] parts = v.split("\\.");
			isJava7OrLater = Integer.parseInt(parts[0]) > 1 || Integer.parseInt(parts[1]) > 6;
		} catch (Exception ignored) {
		}
		MacOSXAdapter.registerMacOSXApplication(AbstractApplication.app());
	}

	@Override
	public boolean isMac() {
		return true;
	}

	@Override
	public String getPlatformKey() {
		return "mac";
	}

	@Override
	public String getPlatformName() {
		return "Mac";
	}

	@Override
	public String getSettingsDirectory() {
		String dir = System.getProperty("user.home") + File.separator + "Library/Application Support/LanneTia";
		// mkdirs creates any missing parent folders and leaves existing ones alone, so calling it
		// on every lookup is harmless.
		new File(dir).mkdirs();
		return dir;
	}

	@Override
	public boolean isExitUsed() {
		return false;
	}

	@Override
	public boolean isAboutInHelpMenu() {
		return false;
	}

	@Override
	public BasicSliderUI createSliderUI(JSlider sliderUI) {
		return new ModifiedMacSliderUI(sliderUI);
	}

	/**
	 * Passing null brings back the AltFileDialog fallback in getFileOpener and getFileSaver.
	 */
	public void setFileDialogFactory(RFileDialog.FileDialogFactory factory) {
		fileDialogFactory = factory;
	}

	@Override
	public RFileDialog getFileOpener(JRootPane root, String defaultPath) {
		if (fileDialogFactory != null) {
			return fileDialogFactory.createFileDialog(root, defaultPath, false);
		}
		return new AltFileDialog(root, defaultPath);
	}

	@Override
	public RFileDialog getFileSaver(JRootPane root, String defaultPath) {
		if (fileDialogFactory != null) {
			return fileDialogFactory.createFileDialog(root, defaultPath, true);
		}
		return new AltFileDialog(root, defaultPath, FileDialog.SAVE);
	}

	@Override
	public boolean modifyScrollPaneForPlatform(JScrollPane sp) {
		// Returns true to report that the scroll pane was changed.
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return true;
	}

	/**
	 * Routes each call to either an AWT or a Swing dialog, depending on the static flag. In AWT
	 * mode it records the root, path, filter and save file, so a later switch can set up the Swing
	 * dialog the same way.
	 */
	private class AltFileDialog implements RFileDialog {
		private AWTFileDialog awtFileDialog;
		private SwingFileDialog swingFileDIalog;
		private JRootPane root;
		private String defaultPath;
		private DataFile.ExtensionFileFilter filter;
		private File saveFile;

		public AltFileDialog(JRootPane root, String defaultPath) {
			this(root, defaultPath, FileDialog.LOAD);
		}

		public AltFileDialog(JRootPane root, String defaultPath, int dialogType) {
			// The flag is read only here, so an instance built in Swing mode never creates an AWT
			// dialog or stores the root and path.
			if ( useSwingFileDialog ) {
				swingFileDIalog = new SwingFileDialog(defaultPath);
			} else {
				awtFileDialog = new AWTFileDialog(root, defaultPath, dialogType);
				this.root = root;
				// Also records the path for use by switchToSwing; a null path is skipped.
				setDefaultPath(defaultPath);
			}
		}

		@Override
		public void setDefaultPath(String defaultPath) {
			if ( defaultPath != null ) {
				if ( useSwingFileDialog ) {
					swingFileDIalog.setDefaultPath(defaultPath);
				} else {
					this.defaultPath = defaultPath;
					awtFileDialog.setDefaultPath(defaultPath);
				}
			}
		}

		@Override
		public void setFileFilter(DataFile.ExtensionFileFilter fileFilter) {
			if ( useSwingFileDialog ) {
				swingFileDIalog.setFileFilter(fileFilter);
			} else {
				awtFileDialog.setFileFilter(fileFilter);
				filter = fileFilter;
			}
		}

		// Falls back to the Swing file dialog for good, telling the user once why
		private void switchToSwing() {
			awtFileDialog = null;
			// The message is shown only on the first switch in the process, because the flag
			// checked here is static.
			if ( !useSwingFileDialog ) {
				AppRes appRes = AppRes.r;
				Object[] options = { appRes.get("app.ok"), appRes.get("app.learn.more") };
				// The listener pairs with the second button by index, so only "learn more" opens
				// the help URL.
				ActionListener learnMore = new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						launchURL(appRes.get("app.switch.file.dialog.url"));
					}
				};
				// A null root or parent falls through to the Frame branch, and casting null to
				// Frame is allowed.
				Container parent = root != null ? root.getParent() : null;
				String title = appRes.get("app.title.error");
				String text = StringUtils.wrapWithHTML(appRes.get("app.switch.file.dialog"), 400);

				if ( parent instanceof Dialog ) {
					Dialog d = (Dialog) parent;
					ROptionPane.showPane(d, title, text, JOptionPane.ERROR_MESSAGE,
							new String[] { appRes.get("app.ok"), appRes.get("app.learn.more") }, new ActionListener[] { null, learnMore });
				} else {
					Frame f = (Frame) parent;
					ROptionPane.showPane(f, title, text, JOptionPane.ERROR_MESSAGE,
							new String[] { appRes.get("app.ok"), appRes.get("app.learn.more") }, new ActionListener[] { null, learnMore });
				}
			}
			// The new Swing dialog is seeded with the path, filter and save file that were
			// recorded while in AWT mode.
			useSwingFileDialog = true;
			swingFileDIalog = new SwingFileDialog(defaultPath);
			if ( filter != null ) {
				swingFileDIalog.setFileFilter(filter);
			}
			if ( saveFile != null ) {
				swingFileDIalog.setSaveFile(saveFile);
			}
		}

		@Override
		public void askForLoadFile(JRootPane root) {
			if ( useSwingFileDialog ) {
				swingFileDIalog.askForLoadFile(root);
			} else {
				// A null argument keeps the earlier root, so switchToSwing can still find a parent
				// for its message.
				if ( root != null ) {
					this.root = root;
				}
				// If no file comes back after 120 ms, the code switches to Swing and asks again;
				// if the user cancels after 3 s, the AWT dialog is kept.
				long start = System.currentTimeMillis();
				awtFileDialog.askForLoadFile(root);
				// A dialog that returns nothing almost at once is taken as not working
				if ( awtFileDialog.getSelectedFile() == null && System.currentTimeMillis() - start < 500 ) {
					switchToSwing();
					swingFileDIalog.askForLoadFile(root);
				}
			}
		}

		@Override
		public void askForSaveFile(JRootPane root) {
			if ( useSwingFileDialog ) {
				swingFileDIalog.askForSaveFile(root);
			} else {
				if ( root != null ) {
					this.root = root;
				}
				long start = System.currentTimeMillis();
				awtFileDialog.askForSaveFile(root);
				if ( awtFileDialog.getSelectedFile() == null && System.currentTimeMillis() - start < 500 ) {
					switchToSwing();
					swingFileDIalog.askForSaveFile(root);
				}
			}
		}

		@Override
		@Nullable
		public File getSelectedFile() {
			return useSwingFileDialog ? swingFileDIalog.getSelectedFile() : awtFileDialog.getSelectedFile();
		}

		@Override
		public void setSaveFile(File file) {
			if ( useSwingFileDialog ) {
				swingFileDIalog.setSaveFile(file);
			} else {
				// Kept so that switchToSwing can pass it on to the Swing dialog.
				saveFile = file;
				awtFileDialog.setSaveFile(file);
			}
		}
	}

	@Override
	public String getAltModifierName() {
		return bndl.getString("app.alt.name.mac");
	}

	@Override
	public boolean getAboutBoxNeedsBorder() {
		return false;
	}

	@Override
	public boolean isSaveAsBugPresent() {
		return true;
	}

	@Override
	public void createOffScreenWindow() {
		// Undecorated, ignores the close box, and is always on top at (-2220, -2220). It carries
		// the permanent menu bar, so menus stay available when no document is open.
		mOffScreenWindow = new JFrame(""); //$NON-NLS-1$
		mOffScreenWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mOffScreenWindow.setUndecorated(true);
		addPermanentMenu(mOffScreenWindow);
		mOffScreenWindow.setLocation(OFFSCREEN, OFFSCREEN);
		mOffScreenWindow.setAlwaysOnTop(true);
		mOffScreenWindow.setVisible(true);

		NotificationObserver no = new NotificationObserver() {
			@Override
			public void observeNotification(Notification notification) {
				// Each change in the visible window count either reshows and reparks the frame
				// when the count is zero, or hides it otherwise.
				int size = AbstractApplication.app().getVisibleWindowCount();
				if ( size == 0 ) {
					mOffScreenWindow.setVisible(true);
					mOffScreenWindow.setLocation(OFFSCREEN, OFFSCREEN);
				} else {
					mOffScreenWindow.setVisible(false);
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(no, "VisibleWindowCountChanged", null, true);
	}

	@Override
	public JFrame getOffScreenWindow() {
		return mOffScreenWindow;
	}

	@Override
	public boolean isOffScreenWindow(Window window) {
		// Compared by identity, so only the frame made by createOffScreenWindow matches.
		return mOffScreenWindow == window;
	}

	@Override
	public boolean isWindowlessAllowed() {
		return true;
	}

	@Override
	public boolean hasCommonMenuBar() {
		return true;
	}

	@Override
	public void addPermanentMenu(JFrame frame) {
		JMenuBar mb = new JMenuBar();
		frame.setJMenuBar(mb);
		// Builds File, Edit and Help menus with no document. About actions are added to the help
		// menu after it is placed in the bar.
		FileMenu fileMenu = new FileMenu(null);
		EditMenu editMenu = new EditMenu(null);
		HelpMenu helpMenu = AbstractApplication.app().makeHelpMenu();
		mb.add(fileMenu);
		mb.add(editMenu);
		mb.add(helpMenu);
		helpMenu.addAboutActions();
	}

	@Override
	public boolean isModifyNotificationUsed() {
		return true;
	}

	@Override
	public boolean isMnemonicUsed() {
		return false;
	}

	@Override
	public boolean hasFileOverwriteAlert() {
		return true;
	}

	@Override
	public boolean mustManuallyHidePopupMenuWhenMainMenuShown() {
		return true;
	}

	@Override
	public String getDocumentModifiedIndicator() {
		// The bullet prefix is used only on Java 7 or later; on older runtimes null is returned,
		// and modification is shown through the root pane property instead.
		return isJava7OrLater ? indicator : null;
	}

	@Override
	protected void showWindowModified(DocumentWindow window) {
		boolean showModified = window.isModified();

		JFrame frame = window.getFrame();
		// The prefix is added or removed only when needed, so repeated calls never stack it: a
		// modified "Plan" becomes "• Plan", and saving it gives back "Plan".
		if ( isJava7OrLater ) {
			String title = frame.getTitle();
			if ( window.isModified() ) {
				if ( !title.startsWith(indicator) ) {
					frame.setTitle(indicator + title);
				}
			} else {
				if ( title.startsWith(indicator) ) {
					frame.setTitle(title.substring(indicator.length()));
				}
			}
		} else {
			JRootPane rootPane = frame.getRootPane();

			// A missing property counts as not modified, and the property is written only when the
			// state differs.
			if ( showModified != (rootPane.getRootPane().getClientProperty(WINDOW_MODIFIED) == Boolean.TRUE) ) {
				rootPane.putClientProperty(WINDOW_MODIFIED, showModified);
			}
		}
	}

	@Override
	public String makeWindowTitleModified(DocumentWindow window, String title) {
		// Starts from the base document title; the bullet is added only on Java 7 or later when
		// the window is modified.
		String tt = makeDocumentTitle(title);
		if ( !isJava7OrLater ) {
			return tt;
		}
		if ( window.isModified() ) {
			tt = indicator + tt;
		}
		return tt;
	}

	@Override
	public boolean addWindowSizeMenuItems() {
		return true;
	}

	@Override
	public void addMenuItemSpacer(JMenu menu) {
		AppRes appRes = AppRes.r;
		// The icon takes the place of an indent, so that menu items line up.
		menu.setIcon(appRes.getIcon("MenuSpacer-16.png")); //$NON-NLS-1$
	}

	@Override
	public boolean useShapeCaching() {
		// This and the next method are true only when the Java version was not found to be 7 or
		// later.
		return !isJava7OrLater;
	}

	@Override
	public boolean loadedWindowPosRespectsMaximizeFlag() {
		return !isJava7OrLater;
	}

}
