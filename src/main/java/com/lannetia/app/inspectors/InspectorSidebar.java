/*
 * Builds a document window's inspectors from the settings saved in its document. Each inspector
 * gets a visibility from its saved entry, or a default, when it is constructed, and the domain
 * inspector adds itself to this pane in its constructor. Once all are built, saved heights are
 * applied to the panels that keep one, and addDone ends the setup. The getters then give the
 * window's code each inspector.
 */
package com.lannetia.app.inspectors;

import com.lannetia.app.FLDocumentWindow;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;

import java.util.HashMap;
import java.util.Map;

/**
 * The inspector sidebar of a document window: the document, domain, navigation, layout,
 * operators, element, text and user-defined attributes inspectors, each opened, minimized or
 * hidden as the document last saved it.
 */
public class InspectorSidebar extends InspectorPane {
	private final FLDocumentWindow mWindow;
	private final DocumentInspector mDocumentInspector;
	private final DomainInspector mDomainInspector;
	private final NavigationInspector mNavigationInspector;
	private final LayoutInspector mLayoutInspector;
	private final OperatorsInspector mOperatorsInspector;
	private final ElementInspector mElementInspector;
	private final TextInspector mTextInspector;
	private final UserDefinedAttributesInspector mUserDefinedAttributesInspector;

	public InspectorSidebar(int minWidth, FLDocumentWindow window) {
		super(minWidth);
		mWindow = window;
		// Keyed by inspector ident; each entry maps setting names such as "visibility" and
		// "height" to strings.
		Map<String, HashMap<String, String>> settings = window.myDocument().getInspectorSettings();
		// The document, element and text inspectors open by default; the rest start minimized.
		mDocumentInspector = new DocumentInspector(this, visibility(settings, "document", InspectorPanel.VISIBILITY_OPEN));
		mDomainInspector = new DomainInspector(this, visibility(settings, "domain", InspectorPanel.VISIBILITY_MINIMIZED));
		mNavigationInspector = new NavigationInspector(this, visibility(settings, "navigation", InspectorPanel.VISIBILITY_MINIMIZED));
		mLayoutInspector = new LayoutInspector(this, visibility(settings, "layout", InspectorPanel.VISIBILITY_MINIMIZED));
		mOperatorsInspector = new OperatorsInspector(this, visibility(settings, "operators", InspectorPanel.VISIBILITY_MINIMIZED));
		mElementInspector = new ElementInspector(this, visibility(settings, "element", InspectorPanel.VISIBILITY_OPEN));
		mTextInspector = new TextInspector(this, visibility(settings, "text", InspectorPanel.VISIBILITY_OPEN));
		mUserDefinedAttributesInspector = new UserDefinedAttributesInspector(this, visibility(settings, "userattrs", InspectorPanel.VISIBILITY_MINIMIZED));
		// Heights are applied only after every inspector exists, looked up by each panel's ident
		// rather than by the keys passed to visibility.
		for (InspectorPanel panel : new InspectorPanel[] {mDocumentInspector, mDomainInspector, mNavigationInspector, mLayoutInspector,
				mOperatorsInspector, mElementInspector, mTextInspector, mUserDefinedAttributesInspector}) {
			HashMap<String, String> panelSettings = settings.get(panel.getIdent());
			// Only panels whose hasPanelHeight is true take a height; a value that is not a number
			// makes parseInt throw and stops construction.
			if (panelSettings != null && panelSettings.get("height") != null && panel.hasPanelHeight()) {
				panel.setPanelHeight(Integer.parseInt(panelSettings.get("height")));
			}
		}
		addDone();
	}

	/** The saved visibility ("open", "minimized" or "hidden") of the inspector, or the default. */
	private static int visibility(Map<String, HashMap<String, String>> settings, String ident, int defaultVisibility) {
		HashMap<String, String> panelSettings = settings.get(ident);
		// A missing entry, a missing key or an unknown word falls back to the default. Example: an
		// entry for "layout" with visibility "hidden" gives VISIBILITY_HIDDEN instead of the
		// default, minimized.
		String visibility = panelSettings == null ? null : panelSettings.get("visibility");
		if ("open".equals(visibility)) return InspectorPanel.VISIBILITY_OPEN;
		if ("minimized".equals(visibility)) return InspectorPanel.VISIBILITY_MINIMIZED;
		if ("hidden".equals(visibility)) return InspectorPanel.VISIBILITY_HIDDEN;
		return defaultVisibility;
	}

	public FLDocumentWindow getWindow() {
		return mWindow;
	}

	/** Brings the window's show and hide inspector actions in line with the inspectors. */
	public void syncActions() {
		// Hands this pane to the window's actions, which do the syncing.
		mWindow.getActions().syncShowHideInspectorActions(this);
	}

	public DocumentInspector getDocumentInspector() {
		return mDocumentInspector;
	}

	public DomainInspector getDomainInspector() {
		return mDomainInspector;
	}

	public NavigationInspector getNavigationInspector() {
		return mNavigationInspector;
	}

	public LayoutInspector getLayoutInspector() {
		return mLayoutInspector;
	}

	public OperatorsInspector getOperatorsInspector() {
		return mOperatorsInspector;
	}

	public ElementInspector getElementInspector() {
		return mElementInspector;
	}

	public TextInspector getTextInspector() {
		return mTextInspector;
	}

	public UserDefinedAttributesInspector getUserDefinedAttributesInspector() {
		return mUserDefinedAttributesInspector;
	}
}
