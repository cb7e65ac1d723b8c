package com.lannetia.app;

import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.find.RFindDialog;

import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

/**
 * The find dialog of the program: the standard find and replace options plus where to search
 * (titles, annotations, entity IDs, attribute names and values, resources) and what to do with
 * the matches.
 */
public class FLFind extends RFindDialog {
	/**
	 * Each option is stored in the find attributes under its attribute name. The same name is the
	 * resource key of its check box label. An option counts as on whenever that name maps to
	 * anything.
	 */
	public enum FLFindSettings {
		SEARCH_TITLES("fl.find.search.titles"),
		SEARCH_ANNOTATIONS("fl.find.search.annotations"),
		SEARCH_ENTITYID("fl.find.search.entity.id"),
		SEARCH_UDA_NAMES("fl.find.search.attribute.names"),
		SEARCH_UDA_VALUES("fl.find.search.attribute.values"),
		SEARCH_RESOURCES("fl.find.search.resources"),
		SELECT_COLLAPSED_GROUPS("fl.find.select.collapsed.groups"),
		ZOOM_TO_SHOW_ALL("fl.find.zoom.to.show.all");

		private final String mAttributeName;

		private FLFindSettings(String attributeName) {
			mAttributeName = attributeName;
		}

		public String toAttributeName() {
			return mAttributeName;
		}
	}

	private FLFind(FindAttributes findAttrs) {
		super(SHOW_STANDARD_CHECKBOXES | SHOW_REPLACE, findAttrs);
	}

	/** The one find dialog, made on first use, with the given text in its find field. */
	public static FLFind makeDialog(FindAttributes findAttrs, String searchText) {
		// All callers share one dialog. findAttrs takes effect only on the first call; later calls
		// keep the attributes the dialog was made with.
		if (mInstance == null) {
			mInstance = new FLFind(findAttrs);
		}
		// A null or empty text leaves the previous find text in place.
		if (searchText != null && searchText.length() > 0) {
			mInstance.setFindText(searchText);
		}
		return (FLFind) mInstance;
	}

	@Override
	protected boolean addSubclassContents() {
		Box box = new Box(BoxLayout.Y_AXIS);
		for (final FLFindSettings setting : FLFindSettings.values()) {
			final JCheckBox cb = new JCheckBox(FLRes.r.get(setting.toAttributeName()));
			cb.setSelected(mFindAttrs.get(setting.toAttributeName()) != null);
			// Toggling a box updates the attributes, notifies listeners and runs the search again,
			// so the results follow the box at once.
			cb.addActionListener(event -> {
				if (cb.isSelected()) {
					mFindAttrs.put(setting.toAttributeName(), setting);
				} else {
					mFindAttrs.remove(setting.toAttributeName());
				}
				notifyListenersOfChange();
				liveSearch();
			});
			box.add(cb);
		}
		mButtonsBox.add(box);
		return true;
	}

	/** Stores which options are on, one boolean per option. */
	public static void saveToPreferences(Preferences node, FindAttributes attrs) {
		// Every option is written, including off ones as false. A stored false therefore overrides
		// the on-by-default of titles and annotations when loading.
		for (FindAttributes.StandardSettings setting : FindAttributes.StandardSettings.values()) {
			node.putBoolean(setting.toAttributeName(), attrs.get(setting.toAttributeName()) != null);
		}
		for (FLFindSettings setting : FLFindSettings.values()) {
			node.putBoolean(setting.toAttributeName(), attrs.get(setting.toAttributeName()) != null);
		}
	}

	/** The stored options; with nothing stored, titles and annotations are searched. */
	public static FindAttributes loadFromPreferences(Preferences node) {
		FindAttributes attrs = new FindAttributes();
		for (FindAttributes.StandardSettings setting : FindAttributes.StandardSettings.values()) {
			if (node.getBoolean(setting.toAttributeName(), false)) {
				attrs.put(setting.toAttributeName(), setting);
			}
		}
		for (FLFindSettings setting : FLFindSettings.values()) {
			// Only titles and annotations default to on. Every other option, the standard ones
			// included, starts off until a value is stored.
			boolean byDefault = setting == FLFindSettings.SEARCH_TITLES || setting == FLFindSettings.SEARCH_ANNOTATIONS;
			if (node.getBoolean(setting.toAttributeName(), byDefault)) {
				attrs.put(setting.toAttributeName(), setting);
			}
		}
		return attrs;
	}
}
