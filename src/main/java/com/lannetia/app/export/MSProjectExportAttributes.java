/*
 * Holds the round-trip export setting in a string-keyed map and moves it to and from a Preferences
 * node under the ROUNDTRIP key. The nested enum converts between stored lowercase names, numeric
 * indexes and constants. A new map, and any preference that is missing, both default to the
 * low-custom-fields name. saveToPreferences writes the value's toString and syncs.
 * loadFromPreferences builds a new map, while refreshFromPreferences updates an existing one in
 * place.
 */
package com.lannetia.app.export;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class MSProjectExportAttributes extends HashMap<String, Object> {
	public static final String ROUNDTRIP = "MSProjectRoundTrip";

	public static enum RoundtripOptions {
		None("none", 0),
		LowCustomFields("lowcustomfields", 1),
		HighCustomFields("highcustomfields", 2),
		;

		/**
		 * Any name other than the two custom-field names falls back to None, and so does null. For
		 * example, "highcustomfields" gives HighCustomFields, but "High" gives None.
		 */
		static RoundtripOptions fromName(String name) {
			if(LowCustomFields.toString().equals(name))
				return LowCustomFields;
			else if(HighCustomFields.toString().equals(name))
				return HighCustomFields;
			else
				return None;
		}

		/**
		 * Indexes fall back the same way: 2 gives HighCustomFields, while 0 or any other number
		 * gives None.
		 */
		static RoundtripOptions fromIndex(int index) {
			if(index == LowCustomFields.getIndex())
				return LowCustomFields;
			else if(index == HighCustomFields.getIndex())
				return HighCustomFields;
			else 
				return None;
		}
		private String mName;
		private int mIndex;
		RoundtripOptions(String name, int index) {
			mName = name;
			mIndex = index;
		}
		/**
		 * Returns the lowercase name that is stored in preferences, so fromName and the saved
		 * values depend on this exact string.
		 */
		public String toString() {
			return mName;
		}
		public int getIndex() {
			return mIndex;
		}
	};

	public MSProjectExportAttributes() {
		put(ROUNDTRIP, RoundtripOptions.LowCustomFields.toString());
	}

	public static void saveToPreferences(Preferences prefs, MSProjectExportAttributes attrs) {
		prefs.put(ROUNDTRIP, attrs.get(ROUNDTRIP).toString());
		try {
			prefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public static MSProjectExportAttributes loadFromPreferences(Preferences prefs) {
		MSProjectExportAttributes attrs = new MSProjectExportAttributes();
		attrs.put(ROUNDTRIP, prefs.get(ROUNDTRIP, RoundtripOptions.LowCustomFields.toString()));
		return attrs;
	}

	public static void refreshFromPreferences(Preferences prefs, MSProjectExportAttributes attrs) {
		attrs.put(ROUNDTRIP, prefs.get(ROUNDTRIP, RoundtripOptions.LowCustomFields.toString()));
	}

}
