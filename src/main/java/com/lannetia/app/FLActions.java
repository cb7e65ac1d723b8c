/*
 * Builds and caches the Swing actions and submenus of one document window, forwarding each to the
 * window, its document, its controller or the class operations given at construction. Most actions
 * come from three factories, action, toggle and dynamic, which store them in mActions under their
 * resource name, so repeated getter calls return the same object. Editing actions, every dynamic
 * action, and the group colour and domain visibility items call FLApplication.checkNotCrippled
 * before running. The inspector actions and map and the two submenus live in their own fields, are
 * made lazily, and cleanup drops most of them along with mActions.
 */
package com.lannetia.app;

import com.lannetia.app.classes.FLClassOperations;
import com.lannetia.app.inspectors.ColorSquareIcon;
import com.lannetia.app.inspectors.InspectorSidebar;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lorrerel.Res;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.DynamicResAction;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.ToggleAction;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The actions of a document window: its menus, tool bar and domain buttons. Each is made on first
 * use and kept. Actions that change the document pass the licence check first.
 */
public class FLActions {
	/**
	 * An action that runs only when the program may edit and has the given feature set; otherwise
	 * it shows why not.
	 */
	public abstract static class GuardResAction extends ResAction {
		/**
		 * Handed to FLApplication.checkNotCrippled(int) on every invocation.
		 */
		private final int mFeatureSet;

		public GuardResAction(String resourceName, Res res, int featureSet) {
			super(resourceName, res);
			mFeatureSet = featureSet;
		}

		/**
		 * Final so a subclass cannot skip the check; its work goes in guardActionPerformed, which
		 * runs only when checkNotCrippled returns true.
		 */
		@Override
		public final void actionPerformed(ActionEvent e) {
			if (FLApplication.checkNotCrippled(mFeatureSet)) {
				guardActionPerformed(e);
			}
		}

		public abstract void guardActionPerformed(ActionEvent e);
	}

	/**
	 * Index i names the i-th show/hide action and its resource key fl.menu.inspector.<name>; the
	 * same array goes to createInspectorActionHashMap to pair actions with panels, so both must
	 * keep one order.
	 */
	private static final String[] INSPECTOR_NAMES = {"document", "domain", "navigation", "layout", "operators", "element", "text", "userattrs"};

	private final FLDocumentWindow mWindow;
	private final FLClassOperations mClassOperations;
	/**
	 * Shared cache for action, toggle and dynamic, keyed by resource name; the first call for a
	 * name fixes the action's kind and body, and later calls get the cached one even if they pass
	 * another body or edits flag.
	 */
	private final Map<String, Action> mActions = new HashMap<>();
	private Action[] mShowHideInspectorsActions;
	private HashMap<InspectorPanel, Action> mInspectorActionMap;
	private JMenu mDomainVisibilitySubMenu;
	private JMenu mGroupColorSubMenu;

	public FLActions(FLDocumentWindow window, FLClassOperations classOperations) {
		mWindow = window;
		mClassOperations = classOperations;
	}

	/** The action under the resource name, made on first use; editing ones check the licence. */
	private Action action(String resourceName, boolean edits, Runnable body) {
		// Example: getNewEntityAction passes edits true, so addEntityOfSelectedClass runs only
		// when checkNotCrippled() returns true, while getZoomToFitAction passes false and zooms
		// without any check.
		return mActions.computeIfAbsent(resourceName, name -> new ResAction(name, FLRes.r) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!edits || FLApplication.checkNotCrippled()) {
					body.run();
				}
			}
		});
	}

	private ToggleAction toggle(String resourceName) {
		// The cast needs each name passed here to be used only through toggle, since action and
		// dynamic store other types in the same map.
		return (ToggleAction) mActions.computeIfAbsent(resourceName, name -> new ToggleAction(new ActionResource(name, FLRes.r)));
	}

	private DynamicResAction dynamic(String resourceName, Runnable body) {
		// Unlike action there is no edits flag: the check runs on every invocation.
		return (DynamicResAction) mActions.computeIfAbsent(resourceName, name -> new DynamicResAction(new ActionResource(name, FLRes.r)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (FLApplication.checkNotCrippled()) {
					body.run();
				}
			}
		});
	}

	/**
	 * Fetched from the window on every call instead of being kept in a field here.
	 */
	private FLDocument document() {
		return mWindow.myDocument();
	}

	private FLDocumentController controller() {
		return mWindow.myDocumentController();
	}

	// ---- view toggles (the window's tool bar buttons and menu items share their models) ----

	public ToggleAction getToggleNoteNumbersAction() {
		return toggle("fl.menu.show.note.numbers");
	}

	public ToggleAction getToggleEdgeAnnotationsAction() {
		return toggle("fl.menu.show.edge.annotations");
	}

	public ToggleAction getToggleEdgeWeightsAction() {
		return toggle("fl.menu.show.edge.weights");
	}

	public ToggleAction getToggleConfidenceSpinnersAction() {
		return toggle("fl.menu.show.confidence");
	}

	public ToggleAction getToggleProjectManagementAction() {
		return toggle("fl.menu.project.management");
	}

	public ToggleAction getToggleCriticalPathAction() {
		return toggle("fl.menu.critical.path");
	}

	public ToggleAction getToggleIncrementalLayoutAction() {
		return toggle("fl.menu.incremental.layout");
	}

	public ToggleAction getToggleEntityIDAction() {
		return toggle("fl.menu.show.entity.id");
	}

	public ToggleAction getToggleUserDefinedATtributesAction() {
		return toggle("fl.menu.user.defined.attributes");
	}

	public ToggleAction getToggleAddEntityAsSuccessorAction() {
		return toggle("fl.menu.add.entity.as.successor");
	}

	// ---- view and window ----

	public Action getCanvasViewAction() {
		// View and window actions pass false, so they run without the licence check.
		return action("fl.menu.show.chart.view", false, mWindow::toggleCanvasMode);
	}

	public Action getZoomToFitAction() {
		return action("fl.menu.zoom.to.fit", false, mWindow::zoomToFit);
	}

	public Action getZoomFullSizeAction() {
		return action("fl.menu.zoom.full.size", false, mWindow::zoomFullSize);
	}

	public Action getRevealSelectionAction() {
		return action("fl.menu.reveal.selection", false, mWindow::revealSelection);
	}

	public Action getSelectAllAction() {
		return action("fl.menu.select.all", false, mWindow::selectAll);
	}

	public Action getDeselectAction() {
		return action("fl.menu.deselect", false, mWindow::deselect);
	}

	public Action getToggleSidebarVisibleAction() {
		return action("fl.menu.toggle.sidebar", false, mWindow::toggleSidebarVisible);
	}

	public Action getToggleToolbarVisibleAction() {
		return action("fl.menu.toggle.toolbar", false, mWindow::toggleToolbarVisible);
	}

	public Action getToggleSidebarCanvasFocusAction() {
		return action("fl.menu.toggle.sidebar.canvas.focus", false, mWindow::toggleSidebarCanvasFocus);
	}

	public Action getElementTextRenderingAction() {
		// A new dialog is built on each invocation; only the action is cached.
		return action("fl.menu.element.text.rendering", false,
			() -> new ElementTextRenderingDialog(mWindow.getFrame(), document()).setVisible(true));
	}

	/** One show/hide action per inspector, in the sidebar's order. */
	public Action[] getShowHideInspectorsAction() {
		// Built once; these ToggleActions live in this array, not in mActions, so the toggle
		// factory never sees their names.
		if (mShowHideInspectorsActions == null) {
			mShowHideInspectorsActions = new Action[INSPECTOR_NAMES.length];
			for (int i = 0; i < INSPECTOR_NAMES.length; i++) {
				final String name = INSPECTOR_NAMES[i];
				mShowHideInspectorsActions[i] = new ToggleAction(new ActionResource("fl.menu.inspector." + name, FLRes.r)) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The model is then set from what toggleInspectorVisible returns, so the
						// tick follows the panel's resulting visibility rather than the click.
						InspectorPanel panel = inspectorFor(this);
						getModel().setSelected(mWindow.toggleInspectorVisible(panel));
					}
				};
			}
		}
		return mShowHideInspectorsActions;
	}

	/**
	 * Searches by reference over the map's values and returns null when the action is not among
	 * them.
	 */
	private InspectorPanel inspectorFor(Action action) {
		for (Map.Entry<InspectorPanel, Action> entry : getInspectorActionMap().entrySet()) {
			if (entry.getValue() == action) {
				return entry.getKey();
			}
		}
		return null;
	}

	public HashMap<InspectorPanel, Action> getInspectorActionMap() {
		if (mInspectorActionMap == null) {
			// Calling getShowHideInspectorsAction here makes sure the array exists before the
			// window pairs it with INSPECTOR_NAMES.
			mInspectorActionMap = mWindow.createInspectorActionHashMap(getShowHideInspectorsAction(), INSPECTOR_NAMES);
		}
		return mInspectorActionMap;
	}

	/** Ticks the show/hide action of each inspector that is open in the sidebar. */
	public void syncShowHideInspectorActions(InspectorSidebar sidebar) {
		// Only VISIBILITY_OPEN ticks an action; any other visibility value unticks it.
		for (Map.Entry<InspectorPanel, Action> entry : getInspectorActionMap().entrySet()) {
			((ToggleAction) entry.getValue()).getModel().setSelected(entry.getKey().getVisibility() == InspectorPanel.VISIBILITY_OPEN);
		}
	}

	// ---- entities, groups and the diagram ----

	public Action getNewEntityAction() {
		return action("fl.menu.new.entity", true, () -> mWindow.addEntityOfSelectedClass(false));
	}

	public Action getInsertEntityAction() {
		return action("fl.menu.insert.entity", true, mWindow::insertEntityOfSelectedClass);
	}

	public Action getNewGroupAction() {
		return action("fl.menu.new.group", true, mWindow::newGroup);
	}

	public Action getQuickCaptureActionAction() {
		return action("fl.menu.quick.capture", true, () -> FLApplication.myApp().openEntityQuickCaptureDialog());
	}

	public Action getEntitiesFromClipboardListAction() {
		// Any failure, such as no text on the clipboard, an unavailable clipboard or an exception
		// from addEntitiesFromList, ends in a beep rather than a dialog.
		return action("fl.menu.entities.from.clipboard.list", true, () -> {
			try {
				Object text = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				// Data read with stringFlavor comes back as a String, so this cast holds.
				mWindow.addEntitiesFromList((String) text);
			} catch (Exception e) {
				Toolkit.getDefaultToolkit().beep();
			}
		});
	}

	public Action getResetConfidenceAction() {
		return action("fl.menu.reset.confidence", true, () -> document().resetConfidence());
	}

	public Action getRegenerateEntityIDsAction() {
		return action("fl.menu.regenerate.entity.ids", true, () -> document().regenerateEntityIDs());
	}

	public Action getConnectViaEntityIDAction() {
		return action("fl.menu.connect.via.entity.id", true, () -> document().connectViaEntityID());
	}

	public Action getRedactSelectionAction() {
		return action("fl.menu.redact.selection", true, () -> document().redactSelection());
	}

	public Action getRedactAllAction() {
		return action("fl.menu.redact.all", true, () -> document().redactAll());
	}

	public Action getManageCustomSymbolsAction() {
		return action("fl.menu.manage.custom.symbols", true, () -> document().manageCustomSymbols());
	}

	public Action getCollapseSelectedGroupsAction() {
		// Group collapse, expand and hoist pass edits false and run without the licence check; the
		// recursive getters differ only by passing true.
		return action("fl.menu.collapse.groups", false, () -> document().collapseSelectedGroups(false));
	}

	public Action getCollapseSelectedGroupsRecursiveAction() {
		return action("fl.menu.collapse.groups.recursive", false, () -> document().collapseSelectedGroups(true));
	}

	public Action getExpandSelectedGroupsAction() {
		return action("fl.menu.expand.groups", false, () -> document().expandSelectedGroups(false));
	}

	public Action getExpandSelectedGroupsRecursiveAction() {
		return action("fl.menu.expand.groups.recursive", false, () -> document().expandSelectedGroups(true));
	}

	public Action getHoistSelectedGroupAction() {
		return action("fl.menu.hoist.group", false, () -> document().setHoistKeyFromSelection());
	}

	public Action getHoistParentGroupAction() {
		return action("fl.menu.hoist.parent", false, () -> document().setHoistKeyToParent());
	}

	public Action getUnhoistAction() {
		return action("fl.menu.unhoist", false, () -> document().clearHoistKey());
	}

	/** The colours that the selected groups can be given. */
	public JMenu getGroupColorSubMenu() {
		// Built once from two parallel arrays: index i gives the colour from EXPANDED_FILL_COLORS
		// and its label key from EXPANDED_FILL_COLOR_NAMES, so the names array needs at least as
		// many entries.
		if (mGroupColorSubMenu == null) {
			mGroupColorSubMenu = new JMenu(FLRes.r.get("fl.group.color"));
			for (int i = 0; i < GroupShape.EXPANDED_FILL_COLORS.length; i++) {
				// Captured per iteration so each item's listener applies its own colour.
				final ColorRGB color = GroupShape.EXPANDED_FILL_COLORS[i];
				JMenuItem item = new JMenuItem(FLRes.r.get(GroupShape.EXPANDED_FILL_COLOR_NAMES[i]), new ColorSquareIcon(color));
				item.addActionListener(e -> {
					// These are plain menu items rather than cached actions, so the licence check
					// is repeated here by hand.
					if (FLApplication.checkNotCrippled()) {
						document().setSelectedGroupsColor(color);
					}
				});
				mGroupColorSubMenu.add(item);
			}
		}
		return mGroupColorSubMenu;
	}

	// ---- domains and classes ----

	public Action getNewDomainMenuAction() {
		return action("fl.menu.new.domain", true, () -> mClassOperations.newDomain(true));
	}

	public Action getDuplicateDomainAction() {
		return action("fl.menu.duplicate.domain", true, mClassOperations::duplicateDomain);
	}

	public Action getDeleteDomainAction() {
		return action("fl.menu.delete.domain", true, mClassOperations::deleteDomain);
	}

	public Action getNewClassMenuAction() {
		return action("fl.menu.new.class", true, () -> mClassOperations.newClass(true));
	}

	public Action getNewClassButtonAction() {
		// Same body as getNewClassMenuAction under another resource name, so the button and the
		// menu item get separate cached actions with their own resources.
		return action("fl.menu.new.class.button", true, () -> mClassOperations.newClass(true));
	}

	public Action getDuplicateClassAction() {
		return action("fl.menu.duplicate.class", true, mClassOperations::duplicateEntityClass);
	}

	public Action getDeleteClassAction() {
		return action("fl.menu.delete.class", true, mClassOperations::deleteClass);
	}

	public Action getImportDomainAction() {
		return action("fl.menu.import.domain", true, mClassOperations::importDomain);
	}

	public Action getExportDomainAction() {
		// The only domain action here that passes false and so skips the licence check.
		return action("fl.menu.export.domain", false, mClassOperations::exportDomain);
	}

	public Action getSaveDomainAsDefaultsAction() {
		return action("fl.menu.save.domains.as.defaults", true, () -> document().saveDomainsAsDefaults());
	}

	public DynamicResAction getDeleteSelectedDomainClassButtonAction() {
		return dynamic("fl.menu.delete.node", mClassOperations::deleteSelectedNode);
	}

	public DynamicResAction getDuplicateSelectedDomainClassButtonAction() {
		return dynamic("fl.menu.duplicate.node", mClassOperations::duplicateSelectedNode);
	}

	public DynamicResAction getInspectNodeAction() {
		return dynamic("fl.menu.inspect.node", mClassOperations::editSelectedNode);
	}

	/** One check box per domain of the document, ticked while the domain is shown. */
	public JMenu getDomainVisibilitySubMenu() {
		// The field is assigned before the sync call, which calls back into this getter; that
		// nested call then returns the new menu instead of recursing.
		if (mDomainVisibilitySubMenu == null) {
			mDomainVisibilitySubMenu = new JMenu(FLRes.r.get("fl.menu.domain.visibility"));
			syncDomainVisibilitySubMenu(true);
		}
		return mDomainVisibilitySubMenu;
	}

	/** Updates the ticks; after domains were added or deleted, the items are made again. */
	public void syncDomainVisibilitySubMenu(boolean addOrDelete) {
		// If the menu does not exist yet, the getter builds it and fills it by a nested call with
		// true before this call continues.
		JMenu menu = getDomainVisibilitySubMenu();
		if (addOrDelete) {
			// A rebuild drops every old item and its listener, then adds one check box per domain
			// in the domain manager's order.
			menu.removeAll();
			for (final Domain domain : document().getDomainManager().domains()) {
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(domain.getName());
				// The domain is stored on the item so the refresh loop below reads it back without
				// depending on item order.
				item.putClientProperty(Domain.class, domain);
				item.addActionListener(e -> {
					if (FLApplication.checkNotCrippled()) {
						mClassOperations.toggleShowDomain(domain);
					}
					// Runs even when the check refuses, so the tick that Swing flipped on click is
					// put back to the domain's real state.
					syncDomainVisibilitySubMenu(false);
				});
				menu.add(item);
			}
		}
		// Only names and ticks are refreshed; a renamed domain gets its new text, but added or
		// removed domains need addOrDelete true.
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			Domain domain = (Domain) item.getClientProperty(Domain.class);
			item.setText(domain.getName());
			item.setSelected(!domain.isHidden());
		}
	}

	// ---- files: examples, new document, print, export and import ----

	public Action getOpenExamplesAction() {
		return action("fl.menu.open.examples", false, () -> {
			OpenExamplesDialog dialog = new OpenExamplesDialog(mWindow.getFrame(), null);
			dialog.setVisible(true);
			if (dialog.getSelectedFile() != null) {
				// Examples open so that saving asks for a new file, which keeps the bundled one.
				DocumentInfo info = new DocumentInfo("fl.filetype.native", FLRes.r);
				// Saving such a document then asks for a new file instead of writing over the one
				// the examples dialog picked.
				info.setShouldPerformSaveAsWhenSaving(true);
				FLApplication.myApp().openDocumentFromFileImmediate(info, dialog.getSelectedFile());
			}
		});
	}

	public Action getNewDocumentFromSelectionAction() {
		return action("fl.menu.new.document.from.selection", false, () -> document().newDocumentFromSelection());
	}

	public Action getPrintAction() {
		return action("fl.menu.print", false, mWindow::print);
	}

	public Action getExportDiagramAsPDFAction() {
		// Export actions pass null for each argument and skip the licence check, while the two
		// import actions below pass true.
		return action("fl.menu.export.diagram.pdf", false, () -> controller().exportDiagramAsPDF(null, null));
	}

	public Action getExportDiagramAsJPEGAction() {
		return action("fl.menu.export.diagram.jpeg", false, () -> controller().exportDiagramAsJPEG(null, null));
	}

	public Action getExportDiagramAsPNGAction() {
		return action("fl.menu.export.diagram.png", false, () -> controller().exportDiagramAsPNG(null, null));
	}

	public Action getExportDiagramAsSVGAction() {
		return action("fl.menu.export.diagram.svg", false, () -> controller().exportDiagramAsSVG(null, null));
	}

	public Action getExportDiagramAsDOTAction() {
		return action("fl.menu.export.diagram.dot", false, () -> controller().exportDiagramAsDOT(null));
	}

	public Action getExportDiagramAsMermaidAction() {
		return action("fl.menu.export.diagram.mermaid", false, () -> controller().exportDiagramAsMermaid(null));
	}

	public Action getExportAsOPMLAction() {
		return action("fl.menu.export.opml", false, () -> controller().exportAsOPML(null, null));
	}

	public Action getExportNotesAsPDFAction() {
		return action("fl.menu.export.notes.pdf", false, () -> controller().exportNotesAsPDF(null));
	}

	public Action getExportNotesAsTextAction() {
		return action("fl.menu.export.notes.text", false, () -> controller().exportNotesAsText(null));
	}

	public Action getExportAsProjectXMLAction() {
		return action("fl.menu.export.project.xml", false, () -> controller().exportAsProjectXML(null, null));
	}

	public Action getExportAsProjectMPXAction() {
		return action("fl.menu.export.project.mpx", false, () -> controller().exportAsProjectMPX(null, null));
	}

	public Action getExportAsConcertoJSONAction() {
		return action("fl.menu.export.concerto.json", false, () -> controller().exportAsConcerto(null));
	}

	public Action getImportDiagramFromCSVAction() {
		return action("fl.menu.import.csv", true, () -> controller().importDiagramFromCSV(null, null));
	}

	public Action getImportDiagramFromProjectAction() {
		return action("fl.menu.import.project", true, () -> controller().importDiagramFromProject(null, null));
	}

	/** Lets go of the menus and actions when the window closes. */
	public void cleanup() {
		// Later getter calls build fresh actions; components that already hold the old ones keep
		// them.
		mActions.clear();
		// Both are nulled together so the array and the map built from it are made again as a pair
		// on next use.
		mInspectorActionMap = null;
		mShowHideInspectorsActions = null;
		// The field itself is kept, so getDomainVisibilitySubMenu returns this emptied menu until
		// syncDomainVisibilitySubMenu(true) refills it.
		if (mDomainVisibilitySubMenu != null) {
			mDomainVisibilitySubMenu.removeAll();
		}
	}
}
