package com.lannetia.app.scripting.domain;

import com.lannetia.app.FLDocument;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.python.core.PyList;

/**
 * Read-only script view of a domain. It stores only the document and the domain's transient UUID,
 * so every getter looks the domain up again and sees current state rather than a snapshot.
 */
public class ImmutableDomain {

	protected FLDocument	document = null;
	protected UUID			uuid = null;

	public ImmutableDomain (final FLDocument document, final com.lannetia.logicgraph.entityclass.Domain domain) {
		this.document = document;
		// The transient UUID is the lookup key for domainForTransientUUID; a null domain here
		// throws immediately.
		this.uuid = domain.getTransientUUID();
	}

	/**
	 * Gets the UUID object of this domain
	 *
	 */
	public UUID getUuid () {
        return this.uuid;
    }

	/** Gets the name of the domain.
	 * 
	 * @return The name of the domain
	 */
	public String getName() {
		// No null check: if the domain has been removed, this throws instead of returning null,
		// unlike getBuiltIn and getHidden.
		return this.document.getDomainManager().domainForTransientUUID(this.uuid).getName();
	}

	/** Specifies whether the domain is Built-In.
	 * 
	 * @return Boolean flag, true means that this domain is Built-In
	 */
	public boolean getBuiltIn() {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager().domainForTransientUUID(uuid);
		// A domain that no longer exists reports false rather than raising.
		return domain!=null ? domain.isBuiltIn() : false;
	}

	/** Specifies whether the domain is Hidden.
	 * 
	 * @return Boolean flag, true means that this domain is hidden
	 */
	public boolean getHidden() {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager().domainForTransientUUID(uuid);
		return domain!=null ? domain.isHidden() : false;
	}
		
	/** Gets all of the classes in the domain.
	 * 
	 * @return a list of all of the classes in the domain
	 */
	public PyList getEntityClasses() {
		// A HashSet gives no defined order, so scripts must not rely on the order of the returned
		// list.
		Set<ImmutableEntityClass> enclosedItems = new HashSet<ImmutableEntityClass>();
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager ().domainForTransientUUID(uuid);
		if ( domain!=null) {
			for (final com.lannetia.logicgraph.entityclass.EntityClass ec : domain.classes()) {
				enclosedItems.add(new ImmutableEntityClass (document, ec));
			}
		}
		return new PyList ( Collections.unmodifiableSet(enclosedItems));
	}
	
	/** Returns the first class in the domain that matches the requested name.
	 * 
	 * @param name The name of the desired class
	 * @return the first class with the same name, or null
	 */
	public ImmutableEntityClass getEntityClassByName (String name) {
		final com.lannetia.logicgraph.entityclass.Domain domain = document.getDomainManager ().domainForTransientUUID (uuid);
		if (domain == null)
			return null;
		for (final com.lannetia.logicgraph.entityclass.EntityClass ec : domain.classes()) {
			// Calling getName on each class keeps a null name argument from throwing; it simply
			// matches nothing.
			if (ec.getName().equals (name)) {
				return new ImmutableEntityClass (document, ec);
			}
		}
		return null;
	}

}
