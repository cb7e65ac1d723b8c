/*
 * Holds three OPML export options (direction, Unicode, and whether to include equations) in a
 * string-keyed map, and copies them to and from a Preferences node. The constructor seeds Boolean
 * defaults. Saving writes each value's toString and syncs. Loading and refreshing read strings,
 * falling back to "true" or "false" from the *_DEFAULT constants, so values read back are Strings
 * rather than Booleans.
 */
package com.lannetia.app.export;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class OPMLExportAttributes extends HashMap<String, Object> {
	public static final String FORWARD = "OPMLExportForward";
	public static final String UNICODE = "OPMLExportUnicode";
	public static final String INCLUDE_EQUATION = "OPMLExportIncludeEquation";
	
	public static final boolean FORWARD_DEFAULT = false;
	public static final boolean UNICODE_DEFAULT = true;
	public static final boolean INCLUDE_EQUATION_DEFAULT = true;

	public OPMLExportAttributes() {
		put(FORWARD, false);
		put(UNICODE, true);
		put(INCLUDE_EQUATION, true);
	}

	public static void saveToPreferences(Preferences prefs, OPMLExportAttributes attrs) {
		// All three keys must be present, because calling toString on a missing value throws
		// NullPointerException.
		prefs.put(FORWARD, attrs.get(FORWARD).toString());
		prefs.put(UNICODE, attrs.get(UNICODE).toString());
		prefs.put(INCLUDE_EQUATION, attrs.get(INCLUDE_EQUATION).toString());
		try {
			// A sync failure is only printed; the values already put stay in the node.
			prefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the OPML export attributes that were stored in the preferences.
	 * @return an OPMLExportAttributes instance
	 */
	public static OPMLExportAttributes loadFromPreferences(Preferences prefs) {
		OPMLExportAttributes attrs = new OPMLExportAttributes();
		attrs.put(FORWARD, prefs.get(FORWARD, Boolean.toString(FORWARD_DEFAULT)));
		attrs.put(UNICODE, prefs.get(UNICODE, Boolean.toString(UNICODE_DEFAULT)));
		attrs.put(INCLUDE_EQUATION, prefs.get(INCLUDE_EQUATION, Boolean.toString(INCLUDE_EQUATION_DEFAULT)));
		return attrs;
	}

	/**
	 * Unlike loadFromPreferences, this updates the given map in place, so anyone holding that
	 * instance sees the new values.
	 */
	public static void refreshFromPreferences(Preferences prefs, OPMLExportAttributes attrs) {
		attrs.put(FORWARD, prefs.get(FORWARD, Boolean.toString(FORWARD_DEFAULT)));
		attrs.put(UNICODE, prefs.get(UNICODE, Boolean.toString(UNICODE_DEFAULT)));
		attrs.put(INCLUDE_EQUATION, prefs.get(INCLUDE_EQUATION, Boolean.toString(INCLUDE_EQUATION_DEFAULT)));
	}

}
