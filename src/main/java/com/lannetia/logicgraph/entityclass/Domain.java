package com.lannetia.logicgraph.entityclass;

import com.lorrerel.Attributes;
import com.lorrerel.RArrayList;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.app.FLRes;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A named, ordered set of entity classes. Built-in domains come with the program; a hidden domain
 * is left out of the menus. The transient UUID tells domains apart while the program runs (a
 * clone keeps it, a duplicate gets a new one) and is never saved.
 */
public class Domain implements Cloneable, XMLElementOutput, XMLElementInput {
	public static final String DOMAIN_TAG = "domain";
	private static final String NAME = "name";
	private static final String HIDDEN = "hidden";

	private Attributes attributes = new Attributes();
	private boolean builtIn;
	/**
	 * Each instance gets a new one. A clone copies it, uniqueDuplicate replaces it, and toElement
	 * never writes it.
	 */
	private UUID transientUUID = UUID.randomUUID();
	private RArrayList<EntityClass> classes = new RArrayList<EntityClass>();

	public Domain(String name, boolean builtIn) {
		this(name, builtIn, false);
	}

	public Domain(String name, boolean builtIn, boolean hidden) {
		this.builtIn = builtIn;
		// The name and the hidden flag live in attributes so they can change under an
		// UndoableEdit; null records no undo.
		attributes.set(NAME, name, null);
		attributes.set(HIDDEN, Boolean.valueOf(hidden), null);
	}

	/**
	 * The copy has its own list of copies of the classes, so changes to either side stay there.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Domain domain = (Domain)super.clone();
		// The attributes are copied, not shared, so renaming the clone leaves this domain's name
		// as it was.
		domain.attributes = new Attributes(attributes);
		domain.classes = new RArrayList<EntityClass>();
		for (EntityClass entityClass : classes) {
			domain.classes.add((EntityClass)entityClass.clone());
		}
		return domain;
	}

	/**
	 * A copy that is not built in, named as a copy, with a new identity for itself and for each of
	 * its classes.
	 */
	public Domain uniqueDuplicate() {
		Domain domain = null;
		try {
			domain = (Domain)clone();
			// A duplicate is never built in, even when its source is.
			domain.builtIn = false;
			domain.transientUUID = UUID.randomUUID();
			// The copy's name comes from the copy resource, formed with the source's name.
			domain.setName(FLRes.r.get("fl.0.copy", getName()), null);
			for (int i = 0; i < domain.classes.size(); i++) {
				EntityClass copy = domain.classes.get(i).uniqueDuplicate();
				// Each class keeps its name from the source domain, whatever name uniqueDuplicate
				// gave the copy.
				copy.setName(domain.classes.get(i).getName(), null);
				domain.classes.set(i, copy);
			}
		} catch (CloneNotSupportedException e) {
			// Shouldn't happen
		}
		return domain;
	}

	public String getName() {
		return (String)attributes.get(NAME);
	}

	public void setName(String name, UndoableEdit edit) {
		attributes.set(NAME, name, edit);
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	public boolean isHidden() {
		// A missing value reads as not hidden.
		return Boolean.TRUE.equals(attributes.get(HIDDEN));
	}

	public void setIsHidden(boolean hidden, UndoableEdit edit) {
		attributes.set(HIDDEN, Boolean.valueOf(hidden), edit);
	}

	public UUID getTransientUUID() {
		return transientUUID;
	}

	public List<EntityClass> classes() {
		return classes;
	}

	public void add(EntityClass entityClass, UndoableEdit edit) {
		classes.add(entityClass, edit);
	}

	public void remove(EntityClass entityClass, UndoableEdit edit) {
		classes.remove(entityClass, edit);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element element = XML.newElement(document, DOMAIN_TAG);
		XML.setAttribute(element, NAME, getName());
		// hidden is written only when true; fromElement reads an absent attribute as false.
		if (isHidden()) {
			XML.setAttribute(element, HIDDEN, Boolean.TRUE);
		}
		for (EntityClass entityClass : classes) {
			// Classes are written in list order and read back in that order.
			element.appendChild(entityClass.toElement(document, false));
		}
		return element;
	}

	/**
	 * The domain alone, as written to a domain file.
	 */
	public DocumentFragment toFragment(Document document) {
		DocumentFragment fragment = document.createDocumentFragment();
		fragment.appendChild(toElement(document, false));
		return fragment;
	}

	public static Object fromElement(Element element) throws IOException {
		// A loaded domain is never built in, since builtIn is not saved.
		Domain domain = new Domain(XML.getAttribute(element, NAME), false, Boolean.parseBoolean(XML.getAttribute(element, HIDDEN)));
		for (Element classElement : XML.childElements(element, EntityClass.ENTITY_CLASS_TAG)) {
			// Added straight to the list, recording no undo.
			domain.classes.add((EntityClass)EntityClass.fromElement(classElement));
		}
		return domain;
	}
}
