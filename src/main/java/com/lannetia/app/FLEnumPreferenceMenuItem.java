package com.lannetia.app;

import com.lorrerel.EnumPreference;
import com.lorrerel.Res;

import javax.swing.JMenuItem;

/**
 * An entry of a preference combo box: it carries the enum value, shows its name, and with a
 * resource bundle also the icon that the bundle names under the stored value plus ".iconPath".
 */
public class FLEnumPreferenceMenuItem<T extends EnumPreference> extends JMenuItem {
	private final T mPref;

	public FLEnumPreferenceMenuItem(T pref) {
		super(pref.toString());
		mPref = pref;
	}

	public FLEnumPreferenceMenuItem(T pref, Res res) {
		this(pref);
		// When the bundle has no ".iconPath" entry for the stored value, the item shows its text
		// only.
		String iconPath = res.getString(pref.toPreferenceValue() + ".iconPath", null);
		if (iconPath != null) {
			setIcon(res.getSVGIcon(iconPath, 32));
		}
	}

	public T getPref() {
		return mPref;
	}

	/**
	 * Anything that displays the value through toString shows the item's current text.
	 */
	@Override
	public String toString() {
		return getText();
	}
}
