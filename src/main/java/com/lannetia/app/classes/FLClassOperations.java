/*
 * Carries out the edits behind a document window's domain and class tree: adding, deleting,
 * duplicating, hiding and showing domains and classes, setting which tree actions are enabled, and
 * importing or exporting domains as files. Each change builds a TreeEdit, adds the tree's returned
 * UndoableEdits to it and attaches a post-operation runnable. That runnable refreshes either the
 * domain manager or the domain visibility submenu. The edit is then ended and registered with the
 * document so undo and redo replay the whole group. Deletions first scan the decision graph for
 * vertices using the doomed classes, may ask the user, and reassign those vertices to the
 * "default" class inside the same edit. The window's tree, actions and document are fetched again
 * on each call rather than cached.
 */
package com.lannetia.app.classes;

import com.lorrerel.graph.Vertex;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.DynamicResAction;
import com.lorrerel.ui.undo.SmartNamedCompoundEdit;
import com.lannetia.app.FLActions;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLPreferenceData;
import com.lannetia.app.FLRes;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class FLClassOperations
{
	/**
	 * Shared by all instances; supplies edit presentation names and the dialog texts used below.
	 */
	private static ResourceBundle bndl = FLRes.r.getBundle();

	private FLDocumentWindow mDocumentWindow;

	/**
	 * File type used when exporting; its primary extension is also appended to build the default
	 * export file name.
	 */
	public static final DocumentInfo DOC_DOMAIN_INFO = new DocumentInfo("fl.filetype.domain", FLRes.r);
	/**
	 * File type offered by the import dialog and used for direct loads.
	 */
	public static final DocumentInfo DOC_DOMAIN_IMPORT_INFO = new DocumentInfo("fl.filetype.domain.import", FLRes.r);

	/**
	 * HTML fragments for the import report; JOptionPane renders a message that starts with the
	 * html tag as HTML, so these build its lines and table.
	 */
	public static final String INDENT = "&nbsp;&nbsp;";
	public static final String SPACE = "&nbsp;";
	public static final String PGPH = "<p>";
	public static final String BR = "<br>";
	public static final String TR = "<tr>";
	public static final String TD = "<td>";
	public static final String TDX = "</td>";
	public static final String TRX = "</tr>";
	public static final String TABLE = "<table CELLPADDING=\"0\" CELLSPACING=\"0\">";
	public static final String TABLEX = "</table>";
	public static final String HTML = "<html>";
	public static final String HTMLX = "</html>";

	private static FLEditionManager mEdition = FLEditionManager.getInstance();

	public FLClassOperations(FLDocumentWindow window)
	{
		mDocumentWindow = window;
	}

	public FLDocumentWindow getDocumentWindow()
	{
		return mDocumentWindow;
	}

	/**
	 * Derives every enable flag from the new lead selection. A class node allows create, delete
	 * and duplicate unless built in. A domain node allows create and delete unless built in, but
	 * duplicate always. With no selection every flag stays false. The cast in the else branch
	 * treats any non-class node as a domain node.
	 */
	public void treeSelectionChanged(TreeSelectionEvent ev)
	{
		boolean canDeleteDomain = false;
		boolean canDuplicateDomain = false;
		boolean canCreateClass = false;
		boolean canDeleteClass = false;
		boolean canDuplicateClass = false;
		boolean selectedIsClass = false;

		TreePath path = ev.getNewLeadSelectionPath();
		if (path != null)
		{
			Object node = path.getLastPathComponent();
			if (node instanceof FLClassNode)
			{
				selectedIsClass = true;
				FLClassNode classNode = (FLClassNode)node;
				boolean builtInClass = classNode.isBuiltIn();
				canCreateClass = !builtInClass;
				canDeleteClass = !builtInClass;
				canDuplicateClass = !builtInClass;
			}
			else
			{
				FLDomainNode domainNode = (FLDomainNode)node;
				boolean builtInClass = domainNode.isBuiltIn();
				canCreateClass = !builtInClass;
				canDeleteDomain = !builtInClass;
				canDuplicateDomain = true;
			}
		}

		// These combined flags drive the "selected" buttons, which act on whichever kind of node
		// is selected.
		boolean canDeleteSelected = canDeleteClass || canDeleteDomain;
		boolean canDuplicateSelected = canDuplicateDomain || canDuplicateClass;

		FLActions actions = mDocumentWindow.getActions();

		actions.getDeleteDomainAction().setEnabled(canDeleteDomain);
		actions.getDuplicateDomainAction().setEnabled(canDuplicateDomain);

		actions.getNewClassButtonAction().setEnabled(canCreateClass);
		actions.getNewClassMenuAction().setEnabled(canCreateClass);
		actions.getDeleteClassAction().setEnabled(canDeleteClass);
		actions.getDuplicateClassAction().setEnabled(canDuplicateClass);

		// Export follows the same condition as domain deletion, so it is enabled only for a
		// selected domain that is not built in.
		actions.getExportDomainAction().setEnabled(canDeleteDomain);


		DynamicResAction deleteSelectedAction = actions.getDeleteSelectedDomainClassButtonAction();
		deleteSelectedAction.setEnabled(canDeleteSelected);
		actions.getDuplicateSelectedDomainClassButtonAction().setEnabled(canDuplicateSelected);

		// With nothing deletable, the tooltips fall back to the "nothing" texts and the icon comes
		// from the longer getSVGIcon overload. Otherwise configureKey fills the tooltip with the
		// class or domain label.
		if (!canDeleteSelected)
		{
			actions.getInspectNodeAction().putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.menu.inspect.node.nothing"));

			deleteSelectedAction.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.menu.delete.node.nothing"));
			deleteSelectedAction.putValue(Action.SMALL_ICON, FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.delete.domain.iconPath"), 16F, null, true));
		}
		else
		{
			String name = selectedIsClass ?
				FLRes.r.get("fl.menu.inspect.node.class") :
				FLRes.r.get("fl.menu.inspect.node.domain");
			actions.getInspectNodeAction().configureKey(Action.SHORT_DESCRIPTION, name);

			deleteSelectedAction.configureKey(Action.SHORT_DESCRIPTION, name);
			deleteSelectedAction.putValue(Action.SMALL_ICON, FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.delete.domain.iconPath"), 16F));
		}

		DynamicResAction duplicateSelectedAction = actions.getDuplicateSelectedDomainClassButtonAction();

		// Mirrors the delete button logic, except that the icon path also depends on whether a
		// class or a domain is selected.
		if (!canDuplicateSelected)
		{
			duplicateSelectedAction.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.menu.duplicate.node.nothing"));
			duplicateSelectedAction.putValue(Action.SMALL_ICON, FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.duplicate.node.iconPath"), 16F, null, true));
		}
		else
		{
			String name = selectedIsClass ?
				FLRes.r.get("fl.menu.inspect.node.class") :
				FLRes.r.get("fl.menu.inspect.node.domain");
			duplicateSelectedAction.configureKey(Action.SHORT_DESCRIPTION, name);

			duplicateSelectedAction.putValue(Action.SMALL_ICON, FLRes.r.getSVGIcon(
				FLRes.r.get(selectedIsClass ? "fl.menu.duplicate.class.iconPath" : "fl.menu.duplicate.domain.iconPath"), 16F));
		}
	}

	/**
	 * Requires a selection, as asserted. Passes true for the domain case, so askToProceed is not
	 * silent and the user is asked if the domain's classes are used in the graph.
	 */
	public void deleteSelectedNode()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		TreePath path = tree.getSelectionPath();

		assert path != null;
		Object node = path.getLastPathComponent();

		if (node instanceof FLClassNode)
			deleteSelectedClass((FLClassNode)node);
		else
			deleteSelectedDomain((FLDomainNode)node, true);
	}

	/**
	 * Requires a selection; duplicates the class or domain under it, and launches the editor on
	 * the copy either way.
	 */
	public void duplicateSelectedNode()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		TreePath path = tree.getSelectionPath();

		assert path != null;
		Object node = path.getLastPathComponent();

		if (node instanceof FLClassNode)
			duplicateSelectedClass((FLClassNode)node, true);
		else
			duplicateSelectedDomain((FLDomainNode)node);
	}

	public void editSelectedNode()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		tree.launchNodeEditor();
	}

	public Domain newDomain()
	{
		return newDomain(true);
	}

	/**
	 * Picks a name not yet used by any domain, adds the domain inside one TreeEdit and selects the
	 * tree's last row. The selection is set before end() so that TreeEdit records it as the
	 * selection to restore on redo.
	 */
	public Domain newDomain(boolean launchEditor)
	{
		String domainName = makeNewDomainName();

		FLDocument document = document();
		Domain domain = new Domain(domainName, false);

		TreeEdit edit = new TreeEdit(bndl.getString("fl.add.domain"), mDocumentWindow);

		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();

		edit.addEdit(tree.addDomain(domain));

		int selectionIndex = tree.getRowCount() - 1;
		tree.setSelectionInterval(selectionIndex, selectionIndex);

		// The submenu is resynced after every undo and redo through the post operation, and once
		// now through the deferred call below.
		edit.setPostOperation(_syncDomainVisibilitySubMenuAddDeleteRunnable);

		edit.end();
		document.addUndoableEdit(this, edit);

		if (launchEditor)
			tree.launchNodeEditor();

		// Deferred with invokeLater so the submenu rebuild runs after the current event, including
		// any editor launch.
		SwingUtilities.invokeLater(_syncDomainVisibilitySubMenuAddDeleteRunnable);

		return domain;
	}

	public void deleteDomain()
	{
		deleteSelectedDomain(getSelectedDomainNode(), true);
	}

	/**
	 * Removes a domain and all its classes as one undoable edit. When use is false askToProceed
	 * runs silently, so any graph vertices using the classes are reassigned without a dialog. If
	 * the user declines, the method returns before the tree, the domain or the edit are touched
	 * any further.
	 */
	void deleteSelectedDomain(FLDomainNode domainNode, boolean use)
	{
		FLDocument document = document();

		TreeEdit edit = new TreeEdit(bndl.getString("fl.delete.domain"), mDocumentWindow);

		HashSet<EntityClass> classesToRemove = new HashSet<EntityClass>();
		for (FLClassNode classNode : domainNode)
		{
			// Gather the classes
			classesToRemove.add(classNode.getEntityClass());
		}

		// Check for some of those classes being used in the graph; and
		// if so, offer the user the opportunity to abandon the deletion
		List<Vertex> saveVertices = new LinkedList<Vertex>();
		if (!askToProceed(classesToRemove, saveVertices, edit, !use))
			return;

		// Always takes child 0 because each removal shifts the remaining children down; stepping
		// through increasing indices would skip nodes. Each class leaves both the tree and the
		// Domain model in the same edit.
		while (domainNode.getChildCount() > 0)
		{
			FLClassNode classNode = (FLClassNode)domainNode.getChildAt(0);
			UndoableEdit node = mDocumentWindow.getDomainClassTreeControl().removeEntityClass(classNode);
			UndoableEdit e = node;
			edit.addEdit(e);
			domainNode.getDomain().remove(classNode.getEntityClass(), edit);
		}

		// The domain node is removed only after it has been emptied, then the domain itself is
		// dropped from the manager.
		edit.addEdit(mDocumentWindow.getDomainClassTreeControl().removeDomainNode(domainNode));

		edit.setPostOperation(_syncDomainVisibilitySubMenuAddDeleteRunnable);

		DomainManager domainSet = getEntityClassManager();
		domainSet.remove(domainNode.getDomain(), edit);

		edit.end();
		document.addUndoableEdit(this, edit);

		SwingUtilities.invokeLater(_syncDomainVisibilitySubMenuAddDeleteRunnable);
	}


	public Domain duplicateDomain()
	{
		return duplicateDomain(getSelectedDomainNode().getDomain(), true);
	}

	Domain duplicateSelectedDomain(FLDomainNode domain)
	{
		return duplicateDomain(domain.getDomain(), true);
	}

	/**
	 * Adds a uniquely named copy of the domain. index is the row count taken before addDomain, and
	 * that row is selected only when launchEditor is true. This selection happens after end(), so
	 * it is not the selection TreeEdit restores on redo.
	 */
	public Domain duplicateDomain(Domain domain, boolean launchEditor)
	{
		Domain copy = domain.uniqueDuplicate();

		TreeEdit edit = new TreeEdit(bndl.getString("fl.duplicate.domain"), mDocumentWindow);
		FLClassTree control = mDocumentWindow.getDomainClassTreeControl();

		int index = control.getRowCount();
		UndoableEdit node = control.addDomain(copy);
		edit.addEdit(node);

		edit.setPostOperation(_syncDomainVisibilitySubMenuAddDeleteRunnable);

		edit.end();

		FLDocument document = document();

		document.addUndoableEdit(this, edit);

		if (launchEditor)
		{
			control.setSelectionInterval(index, index);
			control.launchNodeEditor();
		}

		SwingUtilities.invokeLater(_syncDomainVisibilitySubMenuAddDeleteRunnable);

		return copy;
	}

	/**
	 * Precondition: a domain node is selected; the asserts check both the selection and the node
	 * type.
	 */
	private FLDomainNode getSelectedDomainNode()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		TreePath path = tree.getSelectionPath();

		assert path != null;
		Object node = path.getLastPathComponent();

		assert node instanceof FLDomainNode;
		FLDomainNode domainNode = (FLDomainNode)node;
		return domainNode;
	}

	/**
	 * Creates a class with a unique name and default look. With a domain selected it goes at index
	 * 0 of that domain. With a class selected it goes just after that class in the class's parent
	 * domain, for example after the class at index 2 it lands at index 3. Either way the new node
	 * is expected one row below the lead selection, so row r becomes row r + 1.
	 */
	public EntityClass newClass(boolean launchEditor)
	{
		String className = makeNewClassName();

		EntityClass entityClass = new EntityClass(FLDocument.WHITE_ENTITY_CLASS_COLOR, Symbol.NO_SYMBOL, 1, false, true, null, false, className);

		FLDocument document = document();

		TreeEdit edit = new TreeEdit(bndl.getString("fl.create.new.class"), mDocumentWindow);

		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();

		FLDomainNode domainNode = tree.getSelectedDomainNode();

		int index = 0;

		if (domainNode != null)
		{
			index = 0;
		}
		else
		{
			FLClassNode classNode = tree.getSelectedEntityNode();
			assert classNode != null;
			domainNode = (FLDomainNode)(classNode.getParent());
			int classIndex = domainNode.getIndex(classNode);
			index = classIndex + 1;
		}

		// The domain manager is told about the change now and again after each undo or redo, so
		// its view of the classes matches the tree.
		edit.setPostOperation(updateDomainManager);
		updateDomainManager.run();
		UndoableEdit node = tree.addEntityClass(entityClass, domainNode, index);
		
		edit.addEdit(node);

		int selectedRow = tree.getLeadSelectionRow() + 1;
		tree.setSelectionInterval(selectedRow, selectedRow);

		edit.end();

		document.addUndoableEdit(this, edit);

		if (launchEditor)
			tree.launchNodeEditor();

		return entityClass;
	}

	public void deleteClass()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		TreePath path = tree.getSelectionPath();

		assert path != null;
		Object node = path.getLastPathComponent();

		assert node instanceof FLClassNode;
		FLClassNode classNode = (FLClassNode)node;

		deleteSelectedClass(classNode);
	}

	/**
	 * Deletes one class, first checking the graph and showing the in-use dialog when needed.
	 * hasEdits is checked after askToProceed: if vertices were reassigned, the edit already holds
	 * those graph changes, so undo and redo also mark the document for layout.
	 */
	void deleteSelectedClass(FLClassNode node)
	{
		FLDocument document = document();

		TreeEdit edit = new TreeEdit(bndl.getString("fl.delete.class"), mDocumentWindow);

		HashSet<EntityClass> classesToRemove = new HashSet<EntityClass>();
		classesToRemove.add(node.getEntityClass());

		List<Vertex> saveVertices = new LinkedList<Vertex>();
		if (!askToProceed(classesToRemove, saveVertices, edit, false))
			return;

		edit.setPostOperation(edit.hasEdits() ? 
				new Runnable() { @Override public void run() { 
					document().setNeedsLayout(true);
					updateDomainManager.run();
				}} : updateDomainManager);
		// Runs once now; the post operation above covers later undo and redo.
		updateDomainManager.run();		

		edit.addEdit(mDocumentWindow.getDomainClassTreeControl().removeEntityClass(node));

		edit.end();

		document.addUndoableEdit(this, edit);
	}

	public EntityClass duplicateEntityClass()
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		TreePath path = tree.getSelectionPath();

		assert path != null;
		Object node = path.getLastPathComponent();

		assert node instanceof FLClassNode;
		FLClassNode classNode = (FLClassNode)node;

		return duplicateSelectedClass(classNode, true);
	}

	/**
	 * Places a unique copy the same way newClass places a new class. With a domain selected the
	 * copy goes first in that domain, not beside classNode. Otherwise it goes right after
	 * classNode.
	 */
	EntityClass duplicateSelectedClass(FLClassNode classNode, boolean launchEditor)
	{
		EntityClass original = classNode.getEntityClass();
		EntityClass copy = original.uniqueDuplicate();

		FLDocument document = document();

		TreeEdit edit = new TreeEdit(bndl.getString("fl.duplicate.class"), mDocumentWindow);

		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();

		FLDomainNode domainNode = tree.getSelectedDomainNode();

		int index = 0;

		if (domainNode != null)
		{
			index = 0;
		}
		else
		{
			domainNode = (FLDomainNode)classNode.getParent();
			index = domainNode.getIndex(classNode) + 1;
		}

		edit.setPostOperation(updateDomainManager);
		updateDomainManager.run();

		UndoableEdit newClassNode = tree.addEntityClass(copy, domainNode, index);
		edit.addEdit(newClassNode);
		int selectedRow = tree.getLeadSelectionRow() + 1;
		tree.setSelectionInterval(selectedRow, selectedRow);

		edit.end();

		document.addUndoableEdit(this, edit);

		if (launchEditor)
			tree.launchNodeEditor();

		return copy;
	}

	/**
	 * Finds the tree node for the given class and inserts a unique copy directly after it in the
	 * same domain. Unlike the other duplicate paths, it leaves the selection alone and launches no
	 * editor. Returns null when no class node is found for the class.
	 */
	public EntityClass duplicateEntityClass(EntityClass entityClass)
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();

		FLTreeNode<?> node = tree.findNodeForClass(entityClass);

		if (node instanceof FLClassNode)
		{
			EntityClass copy = entityClass.uniqueDuplicate();

			TreeEdit edit = new TreeEdit(bndl.getString("fl.duplicate.class"), mDocumentWindow);

			FLDomainNode domainNode = (FLDomainNode)node.getParent();
			int index = domainNode.getIndex(node) + 1;
			UndoableEdit newClassNode = tree.addEntityClass(copy, domainNode, index);
			edit.addEdit(newClassNode);

			edit.setPostOperation(updateDomainManager);
			updateDomainManager.run();

			edit.end();

			FLDocument document = document();

			document.addUndoableEdit(this, edit);

			return copy;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Folder from the saved domain path preference, used when the document has no remembered
	 * domain folder.
	 */
	public static File getDefaultPath()
	{
		return new File(FLPreferenceData.DomainDefaultPath.loadStringValue());
	}

	public void exportDomain()
	{
		exportDomain(getSelectedDomainNode());
	}

	/**
	 * Suggests a file named after the domain in the document's last domain folder, or in the
	 * preference default folder. For a domain named D in folder F, the suggestion is F + separator
	 * + D + the primary extension. Backups follow the backup-on-save preference. The folder is
	 * remembered only when the save succeeds.
	 */
	public void exportDomain(FLDomainNode domainNode)
	{
		FLDocument document = document();
		Domain domain = domainNode.getDomain();
		FLDomainCodec codec = new FLDomainCodec(document, domain);
		JFrame frame = ((FLDocumentWindow)document.documentController().topDocumentWindow()).getFrame();
		String parentPath = document.getDomainPath();
		String defaultLocation = (parentPath != null ? new File(parentPath) : getDefaultPath()).toString();
		String fileName = defaultLocation + File.separatorChar + domain.getName() + DOC_DOMAIN_INFO.getPrimaryExtension();
		DataFile dataFile = new DataFile(fileName, DOC_DOMAIN_INFO);
		dataFile.enableAutolocking(false);
		dataFile.setPreserveBackup(Boolean.parseBoolean(FLPreferenceData.MakeBackupOnSave.loadStringValue()));
		if (dataFile.doSaveOrSaveAs(frame, true, codec))
		{
			document.setDomainPath(dataFile.getFile().getParent());
		}
	}

	public Set<Domain> importDomain()
	{
		return importDomain(null);
	}

	/**
	 * With a file it loads that file directly; with null it shows an open dialog starting in the
	 * remembered folder. The root's child count is taken before loading so doPostImport can tell
	 * which domain nodes the codec appended. Only a dialog-chosen file updates the remembered
	 * folder. Returns null when loading fails or is cancelled.
	 */
	public Set<Domain> importDomain(File file)
	{
		FLDocument document = document();
		DataFile dataFile = new DataFile(null, DOC_DOMAIN_IMPORT_INFO);
		dataFile.enableAutolocking(false);
		JFrame frame = ((FLDocumentWindow)document.documentController().topDocumentWindow()).getFrame();
		FLDomainCodec codec = new FLDomainCodec(document);
		int existingCount = ((FLRootNode)mDocumentWindow.getDomainClassTreeControl().getModel().getRoot()).getChildCount();
		String parentPath = document.getDomainPath();
		boolean result = file != null ?
				dataFile.doLoad(file, codec, false) :
				dataFile.doLoad(
					frame,
					DOC_DOMAIN_IMPORT_INFO,
					parentPath != null ? new File(parentPath) : getDefaultPath(),
					codec, true);

		if (result)
		{
			if (file == null)
				document.setDomainPath(dataFile.getFile().getParent());
			return doPostImport(codec, document, existingCount);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Tells the tree model about domain nodes added under the root during the load. For example,
	 * with existingCount 3 and 5 children now, indices {3, 4} are reported as inserted. Each
	 * domain the codec reports as changed is matched to its node by identity, and that node's
	 * structure is refreshed. Then the document is flagged for layout and the user sees a report.
	 */
	public Set<Domain> doPostImport(FLDomainCodec codec, FLDocument document, int existingCount)
	{
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		FLRootNode rootNode = (FLRootNode)tree.getModel().getRoot();
		DefaultTreeModel model = tree.getDefaultModel();

		if (rootNode.getChildCount() > existingCount)
		{
			int[] childIndices = new int[rootNode.getChildCount() - existingCount];
			for (int i = 0; i < childIndices.length; i++)
				childIndices[i] = existingCount + i;
			model.nodesWereInserted(rootNode, childIndices);
		}

		Set<Domain> changedDomains = codec.getChangedDomains();
		for (Domain domain : changedDomains)
		{
			for (FLDomainNode domainNode : rootNode)
			{
				if (domainNode.getDomain() == domain)
				{
					model.nodeStructureChanged(domainNode);
				}
			}
		}

		// Lay out the document again
		document.setNeedsLayout(true);

		// Tell the user about any moved or renamed classes
		notifyUsersOfImportChanges(codec);

		return changedDomains;
	}

	/**
	 * Shows one HTML dialog listing classes the import moved into the imported domain or renamed;
	 * with neither, nothing is shown.
	 */
	private void notifyUsersOfImportChanges(FLDomainCodec codec)
	{
		Set<String> movedClasses = codec.getMovedClasses();
		Set<String> renamedClasses = codec.getRenamedClasses();

		if (movedClasses.isEmpty() && renamedClasses.isEmpty())
			// Nothing to see here
			return;

		String summaryString;
		if (movedClasses.isEmpty())
		{
			// Only had to rename classes
			summaryString = bndl.getString("fl.dc.renamed");
		}
		else if (renamedClasses.isEmpty())
		{
			// All previously-existing classes moved; none were renamed
			summaryString = bndl.getString("fl.dc.moved.to.the.imported.domain");
		}
		else
		{
			// Some classes were renamed and some were moved
			summaryString = bndl.getString("fl.dc.renamed.and.or.moved.to.the.imported.domain");
		}

		// Argument 0 of the summary is the raw count, argument 1 a singular or plural phrase
		// chosen from that same count, and argument 2 the summary text chosen above.
		MessageFormat summary = new MessageFormat(bndl.getString("fl.dc.0.existing.1.2"));

		// ChoiceFormat picks entry i when limits[i] <= x < limits[i+1], and entry 0 below the
		// first limit. So counts 0 and 1 give the singular text and 2 or more give the plural
		// text. For example, 1 moved plus 2 renamed gives 3, which is plural.
		double[] limits = { 1.0, 2.0 };
		String[] wereormay = { bndl.getString("fl.dc.class.was"), bndl.getString("fl.dc.classes.were") };
		ChoiceFormat allorsome = new ChoiceFormat(limits, wereormay);

		summary.setFormatByArgumentIndex(1, allorsome);

		int totalConflicts = movedClasses.size() + renamedClasses.size();
		String summaryText = summary.format(new Object[] { totalConflicts, totalConflicts, summaryString });

		StringBuilder messageBuilder = new StringBuilder(summaryText);
		messageBuilder.append(BR); messageBuilder.append(BR);

		if (!movedClasses.isEmpty())
		{
			MessageFormat moved = new MessageFormat(bndl.getString("fl.dc.the.moved.0"));
			moved.setFormatByArgumentIndex(0, allorsome);

			messageBuilder.append(moved.format(new Object[] { movedClasses.size() })).append(BR);

			for (String s : movedClasses)
				messageBuilder.append(INDENT).append(s).append(BR);

			messageBuilder.append(BR);
		}

		if (!renamedClasses.isEmpty())
		{
			StringBuilder table = new StringBuilder();
			for (String s : renamedClasses)
			{
				// Each renamed entry holds the old and new name separated by U+2502. They become
				// one table row reading old name, "changed to", then new name.
				String[] names = s.split("\u2502");
				table.append(TR)
					.append(TD).append(INDENT).append(names[0]).append(TDX)
					.append(TD).append(SPACE).append(bndl.getString("fl.dc.changed.to")).append(SPACE).append(TDX)
					.append(TD).append(names[1]).append(TDX)
					.append(TRX);
			}
			table.insert(0, TABLE);
			table.append(TABLEX);

			MessageFormat renamed = new MessageFormat(bndl.getString("fl.dc.the.renamed.0"));
			renamed.setFormatByArgumentIndex(0, allorsome);

			messageBuilder.append(renamed.format(new Object[] { renamedClasses.size() })).append(BR)
				.append(table);
		}

		// Wrapped only at the end because both the summary and the table were built as plain
		// fragments first.
		messageBuilder.insert(0, HTML);
		messageBuilder.append(HTMLX);

		JOptionPane.showMessageDialog(
			mDocumentWindow.getFrame(),
			messageBuilder);
	}

	/**
	 * Tells the domain manager that classes were added or removed; used both as a direct call and
	 * as an undo/redo post operation.
	 */
	private Runnable updateDomainManager = new Runnable()
	{
		public void run()
		{
			DomainManager domainSet = getEntityClassManager();
			domainSet.entityClassAddedOrDeleted();
		}
	};
	
	/**
	 * Resyncs the domain visibility submenu with false, the flag used for show and hide.
	 */
	private Runnable _syncDomainVisibilitySubMenuShowHideRunnable = new Runnable()
	{
		public void run()
		{
			FLActions actions = mDocumentWindow.getActions();
			actions.syncDomainVisibilitySubMenu(false);
		}
	};
	
	/**
	 * Same resync with true, used after domains are added, duplicated or deleted.
	 */
	private Runnable _syncDomainVisibilitySubMenuAddDeleteRunnable = new Runnable()
	{
		public void run()
		{
			FLActions actions = mDocumentWindow.getActions();
			actions.syncDomainVisibilitySubMenu(true);
		}
	};

	/**
	 * Lets other code attach the matching submenu resync to its own edits.
	 */
	public Runnable getSyncDomainVisibilitySubMenuRunnable(boolean addOrDelete)
	{
		return addOrDelete ? _syncDomainVisibilitySubMenuAddDeleteRunnable : _syncDomainVisibilitySubMenuShowHideRunnable;
	}
	
	/**
	 * Hides the domain as one undoable edit; the submenu resyncs now, deferred, and after each
	 * undo or redo.
	 */
	public void hideDomain(FLDomainNode domainNode)
	{
		FLDocument document = document();
		TreeEdit edit = new TreeEdit(bndl.getString("fl.hide.domain"), mDocumentWindow);
		edit.addEdit(mDocumentWindow.getDomainClassTreeControl().hideDomainNode(domainNode));
		edit.setPostOperation(_syncDomainVisibilitySubMenuShowHideRunnable);
		edit.end();
		document.addUndoableEdit(this, edit);
		SwingUtilities.invokeLater(_syncDomainVisibilitySubMenuShowHideRunnable);
	}
	
	/**
	 * Counterpart of hideDomain, using the tree's showDomain edit and the same submenu resync.
	 */
	public void showDomain(Domain domain)
	{
		FLDocument document = document();
		TreeEdit edit = new TreeEdit(bndl.getString("fl.show.domain"), mDocumentWindow);
		edit.addEdit(mDocumentWindow.getDomainClassTreeControl().showDomain(domain));
		edit.setPostOperation(_syncDomainVisibilitySubMenuShowHideRunnable);
		edit.end();
		document.addUndoableEdit(this, edit);
		SwingUtilities.invokeLater(_syncDomainVisibilitySubMenuShowHideRunnable);
	}
	
	/**
	 * Shows or hides the domain depending on its current hidden state, with the edit name matching
	 * the action taken. Here the submenu resync is attached only as the post operation for undo
	 * and redo.
	 */
	public void toggleShowDomain(Domain domain)
	{
		FLDocument document = document();
		TreeEdit edit = new TreeEdit(domain.isHidden() ? bndl.getString("fl.show.domain") : bndl.getString("fl.hide.domain"), mDocumentWindow);
		FLClassTree tree = mDocumentWindow.getDomainClassTreeControl();
		UndoableEdit domainEdit = domain.isHidden()? tree.showDomain(domain) : tree.hideDomain(domain);
		assert domainEdit != null;
		edit.addEdit(domainEdit);
		edit.setPostOperation(_syncDomainVisibilitySubMenuShowHideRunnable);
		edit.end();
		document.addUndoableEdit(this, edit);
	}
	
	/**
	 * The controller's document is cast to FLDocument; every operation here reads the graph and
	 * domain manager through it.
	 */
	private FLDocument document()
	{
		FLDocument document = (FLDocument)mDocumentWindow.documentController().document();
		return document;
	}

	/**
	 * Scans every graph vertex and keeps the entity vertices whose class is in classesToCheck.
	 * Matching vertices are appended to the caller's saveVertices list, and the distinct classes
	 * found are returned.
	 */
	private Set<EntityClass> getClassesInUse(Set<EntityClass> classesToCheck, List<Vertex> saveVertices)
	{
		HashSet<EntityClass> classesInUse = new HashSet<EntityClass>();
		FLDocument document = document();
		DecisionGraph graph = document.graph();
		for (Vertex vertex : graph.vertices())
		{
			if (graph.isEntity(vertex))
			{
				EntityClass entityClass = graph.getEntityClass(vertex);
				if (classesToCheck.contains(entityClass))
				{
					saveVertices.add(vertex);
					classesInUse.add(entityClass);
				}
			}
		}
		return classesInUse;
	}

	/**
	 * saveVertices must arrive empty and is filled here. buttonPressed starts at 0, which equals
	 * OK_OPTION and YES_OPTION. So with no classes in use, or when silent, the method proceeds
	 * without asking; otherwise it proceeds only on Yes. Affected vertices move to the class
	 * tagged "default" through the given edit, so undoing it restores their classes. A false
	 * result means the graph was not changed.
	 */
	private boolean askToProceed(Set<EntityClass> classesToCheck, List<Vertex> saveVertices, UndoableEdit edit, boolean silent)
	{
		assert saveVertices.isEmpty();

		Set<EntityClass> classesInUse = getClassesInUse(classesToCheck, saveVertices);

		int buttonPressed = 0;
		if (!classesInUse.isEmpty() && !silent)
		{
			StringBuilder builder = new StringBuilder();
			String newLine = System.getProperty("line.separator");
			for (EntityClass entityClass : classesInUse)
			{
				builder.append("    ").append(entityClass.getName()).append(newLine);
			}

			String message = MessageFormat.format(bndl.getString("fl.classes.in.use.0.proceed"), builder);
			String title = MessageFormat.format(bndl.getString("fl.classes.in.use.title"), builder);
			buttonPressed = JOptionPane.showConfirmDialog(((FLDocumentWindow)document().documentController().topDocumentWindow()).getWindow(), message, title, JOptionPane.YES_NO_OPTION);
		}

		if (buttonPressed == JOptionPane.OK_OPTION)
		{
			if (!saveVertices.isEmpty())
			{
				FLDocument document = document();
				DecisionGraph graph = document.graph();
				EntityClass defaultClass = getEntityClassManager().entityClassForTag("default");
				for (Vertex vertex : saveVertices)
					graph.setEntityClass(vertex, defaultClass, edit);
				document.setNeedsLayout(true);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the base untitled name if free; otherwise it tries numbered names from 1 upward. For
	 * example, if the base name and number 1 are taken, n reaches 2 and that name is returned.
	 * Names are compared without regard to case.
	 */
	private String makeNewDomainName()
	{
		String name = bndl.getString("fl.untitled.domain");

		if (!isDomainNameTaken(name))
			return name;

		int n = 0;
		String s;

		do
		{
			s = MessageFormat.format(bndl.getString("fl.untitled.domain.0"), ++n);
		}
		while (isDomainNameTaken(s));

		return s;
	}

	/**
	 * Case-insensitive match against every domain the manager lists.
	 */
	private boolean isDomainNameTaken(String name)
	{
		DomainManager domainSet = getEntityClassManager();

		for (Domain domain : domainSet.domains())
		{
			if (domain.getName().equalsIgnoreCase(name))
				return true;
		}

		return false;
	}

	/**
	 * Same numbering scheme as makeNewDomainName, checked against class names.
	 */
	private String makeNewClassName()
	{
		String name = bndl.getString("fl.untitled.class");

		if (!isClassNameTaken(name))
			return name;

		int n = 0;
		String s;

		do
		{
			s = MessageFormat.format(bndl.getString("fl.untitled.class.0"), ++n);
		}
		while (isClassNameTaken(s));

		return s;
	}

	/**
	 * Checks classes across all domains, so generated class names are unique in the whole
	 * document, ignoring case.
	 */
	private boolean isClassNameTaken(String name)
	{
		DomainManager domainSet = getEntityClassManager();

		for (Domain domain : domainSet.domains())
		{
			for (EntityClass entityClass : domain.classes())
			{
				if (entityClass.getName().equalsIgnoreCase(name))
					return true;
			}
		}

		return false;
	}

	private DomainManager getEntityClassManager()
	{
		FLDocument document = document();
		return document.getDomainManager();
	}

	/**
	 * Compound edit that restores tree selection around undo and redo. It keeps the selection
	 * found at construction for undo and the selection at end() for redo, then runs the optional
	 * post operation after each. Callers must therefore create it before changing the selection
	 * and call end() after.
	 */
	public static class TreeEdit extends SmartNamedCompoundEdit
	{
		private static final long serialVersionUID = 1L;

		private String mName;
		private FLTreeNode<?> selectionAfterUndo;
		private FLTreeNode<?> selectionAfterRedo;
		private Runnable postOperation;

		private FLClassTree mTree;

		public TreeEdit(String name, FLDocumentWindow documentWindow)
		{
			this(name, documentWindow.getDomainClassTreeControl());
		}

		public TreeEdit(String name, FLClassTree tree)
		{
			super(name);
			mName = name;
			mTree = tree;
			// Captured here, so this is the selection undo returns to.
			selectionAfterUndo = mTree.getSelectedObject();
		}

		@Override
		public String getPresentationName()
		{
			return mName;
		}

		public void setPostOperation(Runnable postOperation)
		{
			this.postOperation = postOperation;
		}

		/**
		 * True once any child edit has been added; deleteSelectedClass uses this to detect
		 * vertices reassigned by askToProceed.
		 */
		public boolean hasEdits()
		{
			return lastEdit() != null;
		}

		@Override
		public void undo()
		{
			super.undo();
			setSelection(selectionAfterUndo);
			if (postOperation != null)
				postOperation.run();
		}

		@Override
		public void redo()
		{
			super.redo();
			setSelection(selectionAfterRedo);
			if (postOperation != null)
				postOperation.run();
		}

		@Override
		public void end()
		{
			// Taken before super.end() so redo returns to whatever the operation left selected.
			selectionAfterRedo = mTree.getSelectedObject();
			super.end();
		}

		/**
		 * A null node, as when nothing was selected, leaves the tree's current selection
		 * unchanged.
		 */
		private void setSelection(FLTreeNode<?> node)
		{
			if (node != null)
				mTree.setSelectionPath(node.getTreePath());
		}

		/**
		 * Changes the name getPresentationName returns, which undo and redo labels show.
		 */
		public void setName(String s)
		{
			mName = s;
		}
	}
}
