/*
 * Keeps the program's domains of entity classes as one ordered master list, plus visible and
 * hidden lists that split the same Domain objects by their hidden flag; callers get read-only
 * views of all three. Changes to the lists go through RArrayList calls that take an optional
 * CompoundEdit, and each method wraps its steps in a nested ClassEdit so that undo and redo also
 * refresh the menus. Each change drops the cached popup menus and posts ENTITY_MENU_CHANGED on the
 * Swing event thread, and the menus are rebuilt on the next request. On save, only user domains
 * and hidden built-in domains are written. On load, the manager starts from a built-in-only copy,
 * then appends user domains and re-hides the marked built-ins; setDocument must be called before
 * the menu actions and the setClass methods that use the document run.
 */
package com.lannetia.logicgraph.entityclass;

import com.lorrerel.Attributes;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RArrayList;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLDocumentFragmentOutput;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.ResourceAssignment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DomainManager implements Cloneable, XMLDocumentFragmentOutput
{
	/**
	 * Master order of all domains, hidden ones included; insert, show and move place domains
	 * relative to this order.
	 */
	private RArrayList<Domain> domains;
	private RArrayList<Domain> visibleDomains;
	private RArrayList<Domain> hiddenDomains;
	/**
	 * Live read-only views over the lists, built in setup, so callers see later changes without
	 * getting a new list.
	 */
	private List<Domain> immutableDomains;
	private List<Domain> immutableVisibleDomains;
	private List<Domain> immutableHiddenDomains;
	private FLDocument document;
	/**
	 * Cached menus: null means stale, and the getters rebuild them on demand.
	 */
	private JPopupMenu setEntityClassMenu;
	private JPopupMenu createEntityMenu;

	private ResourceBundle bndl = FLRes.r.getBundle();

	private static final String DOMAIN_NAME_ATTR = "domainName";
	private static final String ENTITY_CLASS_ATTR = "entityClass";
	private static final String HIDDEN_VALUE = "hidden";
	public static final String ENTITY_MENU_CHANGED = "ENTITY_MENU_CHANGED";
	/**
	 * Joins old and new names in the classesRenamed entries of addDomainFromElement, so renaming
	 * "Task" to "Job" records "Task│Job".
	 */
	public static final String NAME_CHANGE_DELIMETER = "\u2502";

	public static final String DOMAINS_TAG = "domains";
	private static final String ALTERED_BUILTIN_DOMAIN_TAG = "alteredBuiltinDomain";

	public DomainManager()
	{
		setup();
	}

	public DomainManager(DomainManager domainManager)
	{
		this(domainManager, false);
	}

	/**
	 * Copies the given manager's domains through clone(), in source order; with builtinOnly set,
	 * user domains are dropped and only built-in ones are kept.
	 */
	public DomainManager(DomainManager domainManager, boolean builtinOnly)
	{
		setup();

		for (Domain domain : domainManager.domains())
		{
			if (!builtinOnly || domain.isBuiltIn())
			{
				try
				{
					Domain domainClone = (Domain)domain.clone();
					domains.add(domainClone);

					// Each clone goes into the hidden or visible list according to its own flag,
					// so the split matches the source.
					if (domainClone.isHidden())
						hiddenDomains.add(domainClone);
					else
					{
						visibleDomains.add(domainClone);

						if (builtinOnly)
							domainClone.setIsHidden(false, null);
					}
				}
				catch (CloneNotSupportedException e)
				{
					// A domain that can't be cloned is left out; only the stack trace is printed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The this(...) call must run first: the altered-domain markers below can only re-hide
	 * built-in domains that are already present. User domains read from "domain" children are
	 * appended after the built-ins.
	 */
	public DomainManager(Element element, DomainManager domainManager) throws IOException
	{
		this(domainManager, true);

		for (Element childElement : XML.childElements(element, "domain"))
		{
			Domain domain = (Domain)Domain.fromElement(childElement);
			add(domain, null);
		}

		for (Element childElement : XML.childElements(element, ALTERED_BUILTIN_DOMAIN_TAG))
			markDomainAlteredFromElement(childElement);
	}

	/**
	 * Replaces every list and rebuilds the views over the new lists; document is reset to null, so
	 * the notification posted by invalidateMenu here carries a null sender.
	 */
	private void setup()
	{
		domains = new RArrayList<Domain>();
		immutableDomains = Collections.unmodifiableList(domains);

		visibleDomains = new RArrayList<Domain>();
		immutableVisibleDomains = Collections.unmodifiableList(visibleDomains);

		hiddenDomains = new RArrayList<Domain>();
		immutableHiddenDomains = Collections.unmodifiableList(hiddenDomains);

		invalidateMenu();

		document = null;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// super.clone() shares the list fields with this object, so setup() gives the copy its own
		// lists. It also clears document, so the copy needs setDocument before any
		// document-dependent call.
		DomainManager result = (DomainManager)super.clone();

		result.setup();

		for (Domain domain : domains)
		{
			try
			{
				Domain domainClone = (Domain)domain.clone();
				result.domains.add(domainClone);

				if (domainClone.isHidden())
					result.hiddenDomains.add(domainClone);
				else
					result.visibleDomains.add(domainClone);
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public void setDocument(FLDocument doc)
	{
		document = doc;
		invalidateMenu();
	}

	public List<Domain> domains()
	{
		return immutableDomains;
	}

	public List<Domain> visibleDomains()
	{
		return immutableVisibleDomains;
	}

	public List<Domain> hiddenDomains()
	{
		return immutableHiddenDomains;
	}

	/**
	 * When the caller passes an edit, a new ClassEdit is nested in it and ended here, so undoing
	 * this step also invalidates the menu. A null edit makes the change non-undoable. The other
	 * mutators repeat this pattern.
	 */
	public void add(Domain domain, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		domains.add(domain, compoundEdit);
		if (domain.isHidden())
			hiddenDomains.add(domain, compoundEdit);
		else
			visibleDomains.add(domain, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
	}

	/**
	 * index is a position in visibleDomains; the domain goes into domains just after the visible
	 * domain that precedes it. Example: domains [A,H,B] and visible [A,B]; inserting X at 1 gives
	 * domainsIndex = indexOf(A)+1 = 1, so domains becomes [A,X,H,B] and visible becomes [A,X,B].
	 * Only domains and visibleDomains receive the domain.
	 */
	public void insert(int index, Domain domain, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		int domainsIndex = 0;
		if (index != 0)
			domainsIndex = domains.indexOf(visibleDomains.get(index - 1)) + 1;

		visibleDomains.add(index, domain, compoundEdit);
		domains.add(domainsIndex, domain, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
	}

	public void remove(Domain domain, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		// The domain's current hidden flag decides which secondary list it is removed from.
		domains.remove(domain, compoundEdit);
		if (domain.isHidden())
			hiddenDomains.remove(domain, compoundEdit);
		else
			visibleDomains.remove(domain, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
	}

	/**
	 * Does nothing if the domain is already hidden. The domain keeps its place in domains, which
	 * getShowIndex later uses to restore its position.
	 */
	public void hide(Domain domain, CompoundEdit edit)
	{
		if (!domain.isHidden())
		{
			CompoundEdit compoundEdit = edit;
			if (compoundEdit != null)
			{
				compoundEdit = new ClassEdit();
				edit.addEdit(compoundEdit);
			}

			domain.setIsHidden(true, compoundEdit);
			hiddenDomains.add(domain, compoundEdit);
			visibleDomains.remove(domain, compoundEdit);

			if (compoundEdit != null)
				compoundEdit.end();

			invalidateMenu();
		}
	}

	/**
	 * Finds the first visible domain after this one in master order and returns that domain's
	 * visible index, or the visible size if there is none. Example: domains [A,H,B] and visible
	 * [A,B]; for H, i=2 and B is visible, so the result is 1 and show(H,1) gives [A,H,B]. An
	 * absent domain gives indexOf -1, so the scan starts at 0.
	 */
	public int getShowIndex(Domain domain)
	{
		int i = domains.indexOf(domain) + 1;
		while (i < domains.size())
		{
			Domain curDomain = domains.get(i);
			if (!curDomain.isHidden())
			{
				return visibleDomains.indexOf(curDomain);
			}

			++i;
		}

		return visibleDomains.size();
	}

	/**
	 * index is a visibleDomains position, normally taken from getShowIndex; the master list is
	 * left unchanged.
	 */
	public void show(Domain domain, int index, CompoundEdit edit)
	{
		if (domain.isHidden())
		{
			CompoundEdit compoundEdit = edit;
			if (compoundEdit != null)
			{
				compoundEdit = new ClassEdit();
				edit.addEdit(compoundEdit);
			}

			domain.setIsHidden(false, compoundEdit);

			visibleDomains.add(index, domain, compoundEdit);
			hiddenDomains.remove(domain, compoundEdit);

			if (compoundEdit != null)
				compoundEdit.end();

			invalidateMenu();
		}
	}

	/**
	 * Both index sets are computed before either move runs, because the first move shifts
	 * positions. The destination in domains is just after the visible domain before
	 * destVisibleIndex, or 0 when it is 0. The caller's edit is passed straight to both moves.
	 */
	public void move(SortedSet<Integer> srcVisibleIndices, int destVisibleIndex, CompoundEdit edit)
	{
		// Move the domains in the "domains" list
		int destDomainIndex = 0;
		if (destVisibleIndex != 0)
			destDomainIndex = domains.indexOf(visibleDomains.get(destVisibleIndex - 1)) + 1;

		SortedSet<Integer> srcDomainIndices = new TreeSet<Integer>();
		for (Integer srcVisibleIndex : srcVisibleIndices)
		{
			Domain srcDomain = visibleDomains.get(srcVisibleIndex);
			int srcDomainIndex = domains.indexOf(srcDomain);
			srcDomainIndices.add(srcDomainIndex);
		}

		// Do the moves
		visibleDomains.move(srcVisibleIndices, destVisibleIndex, edit);
		domains.move(srcDomainIndices, destDomainIndex, edit);
	}

	/**
	 * Searches every domain, hidden ones included, in master order; the first match wins and null
	 * means no match.
	 */
	public EntityClass entityClassForTag(Object tag)
	{
		EntityClass result = null;

		outerLoop: for (Domain domain : domains())
		{
			for (EntityClass entityClass : domain.classes())
			{
				if (ObjectUtils.same(entityClass.getTag(), tag))
				{
					result = entityClass;
					break outerLoop;
				}
			}
		}

		return result;
	}

	/**
	 * Same search by UUID; addDomainFromElement uses it to recognise classes that already exist.
	 */
	public EntityClass entityClassForUUID(UUID uuid)
	{
		EntityClass result = null;

		outerLoop: for (Domain domain : domains())
		{
			for (EntityClass entityClass : domain.classes())
			{
				if (ObjectUtils.same(entityClass.getUUID(), uuid))
				{
					result = entityClass;
					break outerLoop;
				}
			}
		}

		return result;
	}

	/**
	 * Returns a new HashSet, so master order is lost and a class held by two domains appears once.
	 */
	public Set<EntityClass> entityClassSet()
	{
		Set<EntityClass> result = new HashSet<EntityClass>();

		for (Domain domain : domains())
		{
			for (EntityClass entityClass : domain.classes())
			{
				result.add(entityClass);
			}
		}

		return result;
	}

	/**
	 * The caches are cleared at once, but the notification is deferred with invokeLater. The
	 * runnable reads the document field when it runs, not when it is queued.
	 */
	private void invalidateMenu()
	{
		setEntityClassMenu = null;
		createEntityMenu = null;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Notification notification = new Notification(ENTITY_MENU_CHANGED, document);
				NotificationCenter.defaultCenter().postNotification(notification);
			}
		});
	}

	public void entityClassAddedOrDeleted()
	{
		invalidateMenu();
	}

	/**
	 * Registers against the current document as sender, so it should be called after setDocument
	 * for observers to receive this manager's posts.
	 */
	public void addEntityMenuObserver(NotificationObserver observer)
	{
		NotificationCenter.defaultCenter().addObserver(observer, ENTITY_MENU_CHANGED, document, true);
	}

	/**
	 * Built once and reused until the next invalidateMenu.
	 */
	public JPopupMenu getSetEntityClassMenu()
	{
		if (setEntityClassMenu == null)
		{
			setEntityClassMenu = new RPopupMenu();
			addSetEntityClassMenuItems(setEntityClassMenu);
		}

		return setEntityClassMenu;
	}

	public void addSetEntityClassMenuItems(JPopupMenu menu)
	{
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Acts only when FLApplication.checkNotCrippled() returns true. The cast holds
				// because addMenuItems attaches this listener only to EntityClassMenuItem
				// instances.
				if (FLApplication.checkNotCrippled())
				{
					EntityClassMenuItem item = (EntityClassMenuItem)e.getSource();
					document.setSelectionEntityClass(item.getEntityClass());
				}
			}
		};

		addMenuItems(menu, bndl.getString("fl.command.set.entity.class"), actionListener, false);
	}

	/**
	 * Besides the class items, the cached menu ends with a separator and two items that show or
	 * hide the document's user-defined attributes.
	 */
	public JPopupMenu getCreateEntityMenu()
	{
		if (createEntityMenu == null)
		{
			createEntityMenu = new RPopupMenu();
			addCreateEntityMenuItems(createEntityMenu, false);

			createEntityMenu.addSeparator();

			RMenuItem item;
			item = new RMenuItem(bndl.getString("fl.command.show.doc.user.defined.attributes"), true);
			item.addActionListener(e -> document.setDocUserDefinedAttributesVisible(true));
			createEntityMenu.add(item);
			item = new RMenuItem(bndl.getString("fl.command.hide.doc.user.defined.attributes"), true);
			item.addActionListener(e -> document.setDocUserDefinedAttributesVisible(false));
			createEntityMenu.add(item);
		}

		return createEntityMenu;
	}

	public void addCreateEntityMenuItems(JPopupMenu menu, boolean asSubmenu)
	{
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (FLApplication.checkNotCrippled())
				{
					EntityClassMenuItem item = (EntityClassMenuItem)e.getSource();
					document.addEntity(item.getEntityClass(), document.isAddEntityAsSuccessor());
				}
			}
		};

		addMenuItems(menu, bndl.getString("fl.command.new.entity"), actionListener, asSubmenu);
	}

	/**
	 * With asSubmenu set, a JMenu named rootLabel holds the domain submenus. Otherwise a disabled
	 * header item is added and indented domain submenus follow it directly in menu. Hidden domains
	 * are skipped, and each visible domain gets one item per class.
	 */
	private void addMenuItems(JPopupMenu menu, String rootLabel, ActionListener actionListener, boolean asSubmenu)
	{
		JComponent attachMenu;

		if (asSubmenu)
		{
			JMenu btn = new JMenu(rootLabel);
			menu.add(btn);
			attachMenu = btn;
		}
		else
		{
			JMenuItem item = new RMenuItem(rootLabel, true);
			item.setEnabled(false);
			menu.add(item);

			attachMenu = menu;
		}

		for (Domain domain : domains())
		{
			if (!domain.isHidden())
			{
				JMenu domainBtn = new JMenu(domain.getName());
				AWT.setMenuItemIndent(domainBtn, 1);
				attachMenu.add(domainBtn);

				for (EntityClass entityClass : domain.classes())
				{
					EntityClassMenuItem item = new EntityClassMenuItem(entityClass);
					item.addActionListener(actionListener);
					domainBtn.add(item);
				}
			}
		}
	}


	/******************************************************************************************
	 *
	 *	Method: toDocumentFragment()
	 *	Access: public
	 *	Description: Converts the object to a fragment of an XML element.
	 *
	 *  @param document  The DOM document object to serve as the factory for the fragment being built.
	 *
	 *	@return DocumentFragment - The XML document fragment composed of the XML representation of
	 *              this object.
	 *
	 ******************************************************************************************/

	@Override
	public DocumentFragment toDocumentFragment(Document document, boolean saveOID)
	{
		// Built-in domains that are still visible are not written, because loading recreates them
		// from the built-ins. If nothing qualifies, the fragment is returned empty with no domains
		// element.
		DocumentFragment result = document.createDocumentFragment();

		boolean needRoot = false;
		Element root = XML.newElement(document, DOMAINS_TAG);
		for (Domain domain : domains())
		{
			if (!domain.isBuiltIn())
			{
				root.appendChild(domain.toElement(document, false));
				needRoot = true;
			}
			else if (domain.isHidden())
			{
				// save a "domain" that has altered "hide" status
				root.appendChild(createAlteredBuiltinDomainElement(document, domain));
				needRoot = true;
			}
		}

		if (needRoot)
			result.appendChild(root);

		return result;
	}

	/**
	 * Writes a single user domain; built-in domains are rejected by the assert when assertions are
	 * enabled.
	 */
	public DocumentFragment toDocumentFragment(Document document, Domain domain)
	{
		assert !domain.isBuiltIn();
		return domain.toFragment(document);
	}

	/**
	 * Merges an imported domain. It targets the existing domain whose name matches ignoring case,
	 * or else a new user domain. A class whose UUID already exists is moved and takes the imported
	 * name and color; any other class is added as imported.
	 */
	public void addDomainFromElement(Element domainsElement, CompoundEdit edit, Set<Domain> domainsTouched, Set<String> classesMoved,
									 Set<String> classesRenamed) throws IOException
	{
		assert domainsElement != null;
		assert edit != null;

		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		Domain importedDomain = (Domain)Domain.fromElement(domainsElement);
		Domain domain = findMatchingDomain(importedDomain);

		if (domain == null)
		{
			domain = new Domain(importedDomain.getName(), false, importedDomain.isHidden());
			add(domain, compoundEdit);
		}
		else
			domainsTouched.add(domain);

		for (EntityClass importedEntityClass : importedDomain.classes())
		{
			EntityClass entityClass = entityClassForUUID(importedEntityClass.getUUID());
			if (entityClass != null)
			{
				// findParent searches only user domains, so a UUID that matches a built-in class
				// yields null here.
				Domain parentDomain = findParent(entityClass);
				assert parentDomain != null;

				domainsTouched.add(parentDomain);
				// Removing before adding keeps the class in a single domain even when parentDomain
				// is the target; in that case the class is re-added at the end.
				parentDomain.remove(entityClass, compoundEdit);

				domain.add(entityClass, compoundEdit);

				String importedName = importedEntityClass.getName();
				String name = entityClass.getName();

				// name is read before setName below. Example: existing "Task" imported as "task"
				// into another domain records "task" as moved; imported as "Job", it records
				// "Task│Job" as renamed.
				if (importedName.equalsIgnoreCase(name))
				{
					if (parentDomain != domain)
						classesMoved.add(importedName);
				}
				else
					classesRenamed.add(name + NAME_CHANGE_DELIMETER + importedName);

				entityClass.setName(importedName, compoundEdit);
				entityClass.setColor(importedEntityClass.getColor(), compoundEdit);
			}
			else
				domain.add(importedEntityClass, compoundEdit);
		}

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
	}

	/**
	 * Matches by identity, and only within user domains.
	 */
	private Domain findParent(EntityClass entityClass)
	{
		Domain result = null;

		outerLoop: for (Domain domain : domains())
		{
			if (!domain.isBuiltIn())
			{
				for (EntityClass ec : domain.classes())
				{
					assert !ec.isBuiltIn();
					if (ec == entityClass)
					{
						result = domain;
						break outerLoop;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Compares names ignoring case and checks every domain, built-in and hidden ones included; the
	 * first in master order wins.
	 */
	private Domain findMatchingDomain(Domain targetDomain)
	{
		Domain result = null;

		String targetDomainName = targetDomain.getName();

		for (Domain domain : domains)
		{
			String curDomainName = domain.getName();
			if (curDomainName.equalsIgnoreCase(targetDomainName))
			{
				result = domain;
				break;
			}
		}
		return result;
	}

	/**
	 * Linear search by transient UUID; returns null when no domain matches.
	 */
	public Domain domainForTransientUUID(UUID uuid)
	{
		for (Domain domain : domains())
		{
			if (ObjectUtils.same(domain.getTransientUUID(), uuid))
				return domain;
		}

		return null;
	}

	/**
	 * Like setClassColor and setClassSymbol, it refreshes the menus, since menu items capture
	 * names and icons, and it marks the document for layout, which needs a non-null document.
	 */
	public void setClassName(EntityClass entityClass, String name, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		entityClass.setName(name, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
		document.setNeedsLayout(true);
	}

	public void setClassColor(EntityClass entityClass, ColorRGB color, CompoundEdit edit)
	{

		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		entityClass.setColor(color, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
		document.setNeedsLayout(true);
	}

	public void setClassSymbol(EntityClass entityClass, Symbol symbol, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		entityClass.setSymbol(symbol, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
		document.setNeedsLayout(true);
	}

	/**
	 * Passes the caller's edit straight through, with no menu refresh or layout request.
	 */
	public void setClassEdgeWeight(EntityClass entityClass, double edgeWeight, UndoableEdit edit)
	{
		entityClass.setEdgeWeight(edgeWeight, edit);
	}

	public void setClassMilestone(EntityClass entityClass, boolean milestone, UndoableEdit edit)
	{
		entityClass.setMilestone(milestone, edit);
	}

	public void setClassResourceAssignment(EntityClass entityClass, Object resourceAssignment, UndoableEdit edit)
	{
		// The assert checks the type only when assertions are enabled; otherwise a non-null value
		// of another type fails at the cast.
		assert(resourceAssignment instanceof ResourceAssignment);
		entityClass.setResourceAssignment((ResourceAssignment)resourceAssignment, edit);
	}

	public void setClassFilterUserDefinedAttrs(EntityClass entityClass, boolean filterUserDefinedAttrs, UndoableEdit edit)
	{
		entityClass.setFilterUserDefinedAttrs(filterUserDefinedAttrs, edit);
		document.setNeedsLayout(true);
	}

	public void setClassUserDefinedAttrs(EntityClass entityClass, String userDefinedAttrs, UndoableEdit edit)
	{
		entityClass.setUserDefinedAttrs(userDefinedAttrs, edit);
		document.setNeedsLayout(true);
	}

	public void setClassShowName(EntityClass entityClass, boolean showName, UndoableEdit edit)
	{
		entityClass.setShowName(showName, edit);
		document.setNeedsLayout(true);
	}

	public void setDomainName(Domain domain, String name, CompoundEdit edit)
	{
		CompoundEdit compoundEdit = edit;
		if (compoundEdit != null)
		{
			compoundEdit = new ClassEdit();
			edit.addEdit(compoundEdit);
		}

		domain.setName(name, compoundEdit);

		if (compoundEdit != null)
			compoundEdit.end();

		invalidateMenu();
	}

	/**
	 * Identifies the domain by name plus its first class's UUID, so the domain must hold at least
	 * one class. The attributes child carries hidden=true.
	 */
	private Element createAlteredBuiltinDomainElement(Document document, Domain domain)
	{
		Element elem = document.createElement(ALTERED_BUILTIN_DOMAIN_TAG);
		elem.setAttribute(DOMAIN_NAME_ATTR, domain.getName());
		elem.setAttribute(ENTITY_CLASS_ATTR, domain.classes().get(0).getUUID().toString());

		Attributes attrs = new Attributes();
		attrs.set(HIDDEN_VALUE, Boolean.TRUE, null);
		elem.appendChild(attrs.toElement(document, false));

		return elem;
	}

	/**
	 * Applies the hide with null edits, so it can't be undone. A missing or empty entityClass
	 * attribute skips the element. A malformed UUID throws from UUID.fromString outside the try,
	 * while errors while reading the attributes are swallowed.
	 */
	private void markDomainAlteredFromElement(Element elem)
	{
		String domainName = elem.getAttribute(DOMAIN_NAME_ATTR);

		String entityClassValue = elem.getAttribute(ENTITY_CLASS_ATTR);
		if (entityClassValue.length() > 0)
		{
			UUID uuid = UUID.fromString(entityClassValue);

			// only the first visible built-in domain with this name is considered
			outerLoop: for (Domain domain : immutableDomains)
			{
				if (domain.isBuiltIn() && !domain.isHidden())
				{
					// Unlike findMatchingDomain, this name test is case-sensitive.
					if (domain.getName().equals(domainName))
					{
						for (EntityClass entityClass : domain.classes())
						{
							if (entityClass.getUUID().equals(uuid))
							{
								NodeList attrsElems = elem.getElementsByTagName("attributes");
								if (attrsElems.getLength() > 0)
								{
									try
									{
										Element attrsElem = (Element)attrsElems.item(0);
										Attributes attrs = new Attributes(attrsElem);
										Boolean isHidden = (Boolean)attrs.get(HIDDEN_VALUE);
										if (isHidden != null && isHidden)
										{
											domain.setIsHidden(true, null);
											visibleDomains.remove(domain, null);
											hiddenDomains.add(domain, null);
										}
									}
									catch (Exception e)
									{
									}
								}

								break;
							}
						}

						// Once the name matches, the search ends whether or not the UUID was
						// found, so later domains with the same name are never checked.
						break outerLoop;
					}
				}
			}
		}
	}

	/**
	 * Keeps its class so listeners can read it from the event source; the label and icon are fixed
	 * at creation, which is why renames require a menu rebuild.
	 */
	public static class EntityClassMenuItem extends RMenuItem
	{
		private EntityClass entityClass;

		public EntityClassMenuItem(EntityClass entityClass)
		{
			super(entityClass.getName(), entityClass.getIcon(), true);
			this.entityClass = entityClass;
		}

		public EntityClass getEntityClass()
		{
			return entityClass;
		}

		public String toString()
		{
			return entityClass.getName();
		}
	}


	/**********************************************************************************************
	 *
	 *	Class: ClassEdit
	 *	Access: private
	 *	Description: A compound edit with extra overrides.
	 *
	 **********************************************************************************************/

	private class ClassEdit extends CompoundEdit
	{
		public ClassEdit()
		{
		}

		/**
		 * After restoring the list or class state, the cached menus are dropped so they reflect
		 * the undone change; redo does the same.
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();
			invalidateMenu();
		}

		public void redo() throws CannotRedoException
		{
			super.redo();
			invalidateMenu();
		}
	}
}
