/*
 * Supplies the Windows answers to the platform questions. Document titles take the form "name -
 * application", modified documents get a "* " prefix, the separator regex is a backslash, Ctrl is
 * the marquee modifier, and dialog parents are placed off screen. The settings folder is looked up
 * under user.home, then under USERPROFILE, and last in a local "Settings" folder. Files from that
 * local folder are then moved into the chosen folder. Option dialogs show their buttons in reverse
 * order, and the chosen index is mapped back to the caller's order.
 */
package com.lorrerel.app.platform;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentWindow;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class WindowsPlatform extends ApplicationPlatform {

	ResourceBundle bndl = AppRes.r.getBundle();

	private static final int OFFSCREEN = -2222;

	private final String indicator = "* ";

	WindowsPlatform() {
	}

	@Override
	public boolean isWindows() {
		return true;
	}

	@Override
	public String getPlatformKey() {
		return "win";
	}

	@Override
	public String getPlatformName() {
		return "Windows";
	}

	@Override
	public String getSettingsDirectory() {
		// Turned false only when the local "Settings" folder itself becomes the result, so files
		// are never moved onto their own folder.
		boolean alertNeeded = true;
		File home = new File(System.getProperty("user.home"));
		if ( home.exists() ) {
			// For example, an application named "Flying Logic" gives ".LanneTiaSettings".
			String pathName = "." + AbstractApplication.app().getApplicationName().replace(" ", "") + "Settings";
			home = new File(home, pathName);
			if ( !home.exists() ) {
				home.mkdir();
			}
			// Tested again because mkdir can fail; its result is not checked.
			if ( !home.exists() ) {
				String userProfile = System.getenv("USERPROFILE");
				home = new File(userProfile);

				if ( home.exists() ) {
					home = new File(home, pathName);
					if ( !home.exists() ) {
						home.mkdir();
					}
					if ( !home.exists() ) {
						home = new File("Settings");
						if ( !home.exists() ) {
							home.mkdir();
						}
						alertNeeded = false;
					}
				}
			}
		}
		// Move files from the old local "Settings" folder into the new settings directory
		if ( alertNeeded ) {
			File oldSettings = new File("Settings");
			if ( oldSettings.exists() ) {
				File[] files = oldSettings.listFiles();
				// Only plain files are moved; subfolders stay behind, and a file whose name
				// already exists in the new folder is left in place.
				for (File f : files) {
					if ( f.isFile() ) {
						File newFile = new File(home, f.getName());
						if ( !newFile.exists() ) {
							f.renameTo(newFile);
						}
					}
				}
			}
		}
		return home.getAbsolutePath();
	}

	@Override
	public BasicSliderUI createSliderUI(JSlider sliderUI) {
		return null;
	}

	@Override
	public String getSeparatorAsRegEx() {
		// The Java literal holds two backslashes, which a regex reads as one literal backslash.
		return "\\\\";
	}

	@Override
	public int getMarqueeKeyboardModifier() {
		return KeyEvent.CTRL_DOWN_MASK;
	}

	@Override
	public String getAltModifierName() {
		return bndl.getString("app.alt.name.windows");
	}

	@Override
	public boolean isModifyNotificationUsed() {
		return true;
	}

	@Override
	public boolean acceptLicenseInApp() {
		return false;
	}

	@Override
	public boolean isApplicationNameInTitle() {
		return true;
	}

	@Override
	public String makeDocumentTitle(String shortName) {
		CharSequence all = AbstractApplication.app().getApplicationName();
		// For example, "Plan" in an application named "Editor" gives "Plan - Editor".
		return shortName + " - " + all;
	}

	@Override
	public boolean canDisableControlAltShortcuts() {
		return true;
	}

	@Override
	public boolean showSplashWindowAtStartup() {
		return false;
	}

	@Override
	public String getDocumentModifiedIndicator() {
		return indicator;
	}

	@Override
	protected void showWindowModified(DocumentWindow window) {
		JFrame frame = window.getFrame();
		String title = frame.getTitle();
		// The prefix is added or removed only when needed, so repeated calls never double it.
		if ( window.isModified() ) {
			if ( !title.startsWith(indicator) ) {
				frame.setTitle(indicator + title);
			}
		} else {
			if ( title.startsWith(indicator) ) {
				frame.setTitle(title.substring(indicator.length()));
			}
		}
	}

	@Override
	public String makeWindowTitleModified(DocumentWindow window, String title) {
		// A modified "Plan" in "Editor" gives "* Plan - Editor".
		String tt = makeDocumentTitle(title);
		if ( window.isModified() ) {
			tt = indicator + tt;
		}
		return tt;
	}

	@Override
	public JFrame createOffScreenDialogParent(ImageIcon iconImage) {
		// Given the icon and placed at (-2222, -2222); it is not made visible here.
		JFrame frame = new JFrame();
		frame.setIconImage(iconImage.getImage());
		frame.setLocation(OFFSCREEN, OFFSCREEN);
		return frame;
	}

	@Override
	public boolean launchURL(String url) {
		return super.launchURL(url);
	}

	// Shows the options in reverse order and maps the chosen index back to the caller's order
	@Override
	public int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options,
			int initialOptionIndex) {
		Object[] reorderedOptions;
		Object initialOption;
		// The initial option is picked by the caller's index, so the same button object stays the
		// default after reordering. Option types other than these two return CANCEL_OPTION without
		// showing anything.
		if ( optionType == JOptionPane.YES_NO_OPTION ) {
			reorderedOptions = new Object[] { options[1], options[0] };
			initialOption = options[initialOptionIndex];
		} else if ( optionType == JOptionPane.YES_NO_CANCEL_OPTION ) {
			reorderedOptions = new Object[] { options[2], options[1], options[0] };
			initialOption = options[initialOptionIndex];
		} else {
			return JOptionPane.CANCEL_OPTION;
		}

		int reordered = JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, reorderedOptions, initialOption);
		// With YES_NO_CANCEL and the options [Save, Discard, Cancel], the buttons show as [Cancel,
		// Discard, Save]; clicking Save returns 2, and 2 - 2 gives 0. Closing the dialog returns
		// -1, which is passed back unchanged.
		if ( reordered != -1 ) {
			if ( optionType == JOptionPane.YES_NO_OPTION ) {
				reordered = 1 - reordered;
			} else if ( optionType == JOptionPane.YES_NO_CANCEL_OPTION ) {
				reordered = 2 - reordered;
			}
		}
		return reordered;
	}
}
