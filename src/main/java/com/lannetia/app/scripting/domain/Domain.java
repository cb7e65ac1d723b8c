package com.lannetia.app.scripting.domain;

import com.lannetia.app.FLDocument;
import com.lannetia.app.classes.FLClassTree;
import com.lannetia.app.scripting.ScriptingException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.python.core.PyList;

/** This class is the interactive interface for a domain.
 * 
 * This class is designed to be exposed to Python scripts.
 *  
 */
public class Domain extends ImmutableDomain {

	/**
	 * Mutable script view of a domain; edits go through the document and the class tree control
	 * rather than the model directly.
	 */
	public Domain (final FLDocument document, final com.lannetia.logicgraph.entityclass.Domain domain) {
		super (document, domain);
	}
	
	public void setName (final String name) {
		// A stale UUID passes null to setDomainName; this method does not check for it.
		Domain.this.document.setDomainName (Domain.this.document.getDomainManager().domainForTransientUUID(Domain.this.uuid), name);
	}
	
	public void setHidden (boolean hide) {
		final com.lannetia.logicgraph.entityclass.Domain domain = Domain.this.document.getDomainManager().domainForTransientUUID(Domain.this.uuid);
		// A domain that no longer exists is silently ignored.
		if (domain != null) {
			if (hide) {
				// Hiding and showing go through the class tree control so the window's tree stays
				// in step with the model.
				Domain.this.document.myDocumentController().myWindow().getDomainClassTreeControl().hideDomainFromScript(domain);
			} else {
				Domain.this.document.myDocumentController().myWindow().getDomainClassTreeControl().showDomainFromScript(domain);
			}
		}
	}
	
	/**
	 * Overrides the read-only version to hand out mutable EntityClass wrappers; the order is still
	 * undefined.
	 */
	@Override
	public PyList getEntityClasses () {
		Set<EntityClass> enclosedItems = new HashSet<EntityClass>();
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager ().domainForTransientUUID(uuid);
		if ( domain!=null) {
			for (final com.lannetia.logicgraph.entityclass.EntityClass ec : domain.classes()) {
				enclosedItems.add(new EntityClass(document, ec));
			}
		}
		return new PyList ( Collections.unmodifiableSet(enclosedItems));
	}

	/**
	 * Same lookup as the base class, but returns a mutable wrapper; the first match in classes()
	 * order wins.
	 */
	@Override
	public EntityClass getEntityClassByName (String name) {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager().domainForTransientUUID(uuid);
		if (domain != null) {
			for (final com.lannetia.logicgraph.entityclass.EntityClass ec : domain.classes()) {
				if (ec.getName().equals(name)) {
					return new EntityClass (document, ec);
				}
			}
		}
		return null;
	}

	/** Creates a new class in the domain.
	 * 
	 * The name parameter is optional. If it is not null, then the 
	 * new class has its name set automatically. The EntityClass object is 
	 * returned.
	 * @param name [optional] name for new class
	 * @return new class in domain, or null
	 */
	public EntityClass newEntityClass (String name) {
		//Get the domain
		com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager ().domainForTransientUUID(uuid);
		if ( domain == null)
			return null;
		
		//Create a new class
		final FLClassTree tree = document.myDocumentController().myWindow().getDomainClassTreeControl();
		// The tree creates the new class under its selected node, so the domain must be selected
		// first or the class could land in another domain.
		tree.selectDomainNode (domain);
		com.lannetia.logicgraph.entityclass.EntityClass ec = tree.newEntityClass();
		// The tree may decline to create a class, and that is passed on as null.
		if (ec == null)
			return null;
		
		//Create a wrapper for the class
		EntityClass result = new EntityClass (document, ec);
		
		// The name is set only after the wrapper exists, so it goes through the same document path
		// as a script rename.
		if (name != null)
			result.setName (name);
		return result;
	}
	
	/** Removes a class from the Domain
	 * 
	 * @param eci the class to remove
	 */
	public void deleteEntityClass (ImmutableEntityClass eci) {
		if (eci != null) {
			// The class is looked up by its own UUID, not within this domain, so a class from
			// another domain would also be deleted.
			final com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID (eci.getUuid());
			if (ec != null)
				document.myDocumentController().myWindow().getDomainClassTreeControl().deleteEntityClass (ec);
		}
	}
	
	/** Export the domain to a file. 
	 * 
	 * @param filename full path to the file to create
	 * @return result of the export, or false if the domain no longer exists
	 * @throws ScriptingException if the export fails
	 */
	public boolean export (String filename) throws ScriptingException {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager().domainForTransientUUID(uuid);
		if (domain == null)
			return false;
		// The result comes straight from the tree control; a missing domain gives false without
		// trying the export.
		return document.myDocumentController().myWindow().getDomainClassTreeControl().exportDomain (domain, filename);
	}

	/** Make a duplicate of this Domain.
	 * 
	 * @return duplicated domain, or null
	 */
	public Domain duplicate () {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager ().domainForTransientUUID(uuid);
		if (domain == null)
			return null;
		final com.lannetia.logicgraph.entityclass.Domain newDomain = document.myDocumentController().myWindow().getDomainClassTreeControl().duplicateDomain (domain);
		if (newDomain == null)
			return null;
		// The copy is wrapped by its own transient UUID, independent of this domain.
		return new Domain (document, newDomain);
	}

}
