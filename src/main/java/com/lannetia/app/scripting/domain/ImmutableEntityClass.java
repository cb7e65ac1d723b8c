package com.lannetia.app.scripting.domain;

import com.lorrerel.graphics.ColorRGB;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.scripting.ScriptingException;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;

import java.util.UUID;

import org.python.core.PyList;
import org.python.core.PyString;

/**
 * Read-only script view of an entity class, keyed by its UUID. Most getters do not null-check the
 * lookup, so a deleted class makes them throw.
 */
public class ImmutableEntityClass {

	protected FLDocument	document = null;
	protected UUID			uuid = null;

	public ImmutableEntityClass (final FLDocument document, final com.lannetia.logicgraph.entityclass.EntityClass ec) {
		this.document = document;
		this.uuid = ec.getUUID();
	}

	/**
	 * Gets the UUID object of this entity class
	 *
	 */
	public UUID getUuid () {
        return this.uuid;
    }

	/** Gets the name to be associated with the Entity Class.
	 * 
	 * @return The name of the class
	 */
	public String getName() {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).getName();
	}
	
	/** Gets the color to be associated with entities of this EntityClass.
	 * 
	 * @return The color associated with the class
	 */
	public Color getColor() {
		final ColorRGB rgb = this.document.getDomainManager().entityClassForUUID(this.uuid).getColor();
		// Copies the components into a new script Color, so changing the returned value has no
		// effect on the class.
		return new Color (rgb.r, rgb.g, rgb.b);
	}
	
	/** Gets the color to be associated with entity names of this EntityClass.
	 * 
	 * @return The name color of the class
	 */
	public Color getNameColor() {
		// The name colour comes from a static helper on the model class, not a stored field.
		final ColorRGB rgb = com.lannetia.logicgraph.entityclass.EntityClass.getNameColor (this.document.getDomainManager().entityClassForUUID(this.uuid));
		return new Color (rgb.r, rgb.g, rgb.b);
	}

	/** This function no longer exists and raises an exception.
	 * 
	 * @deprecated
	 * @throws ScriptingException This function no longer works.
	 */
	@Deprecated
	public void setEffort (double effort) throws ScriptingException {
		// Kept so older scripts get a clear ScriptingException rather than an attribute error.
		throw new ScriptingException ("Deprecated variable removed in API 1.14");
	}

	/** This function no longer exists and raises an exception.
	 * 
	 * @deprecated
	 * @throws ScriptingException This function no longer works.
	 */
	@Deprecated
	public double getEffort () throws ScriptingException {
		throw new ScriptingException ("Deprecated variable removed in API 1.14");
	}

	/** Gets the milestone to be associated with the EntityClass.
	 * 
	 * @return True if entities of this class are milestones
	 */
	public boolean getMilestone () {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).isMilestone();
	}

	/** Gets the resource assignment to be associated with the EntityClass.
	 * 
	 * @return The assignment method to use for this class
	 */
	public ResourceAssignment getResourceAssignment () {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).getResourceAssignment();
	}

	/** Gets whether entities of this class show their name.
	 * 
	 * @return Boolean flag for showing the name of entities of this EntityClass.
	 */
	public boolean getShowName () {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).getShowName();
	}

	/** Gets the weight to be associated with the EntityClass.
	 * 
	 * @return Weight of this EntityClass
	 */
	public double getWeight () {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).getEdgeWeight();
	}

	/** Gets the symbol to be associated with the EntityClass.
	 * 
	 * @return Symbol of this EntityClass
	 */
	public Symbol getSymbol () {
		final com.lorrerel.symbol.Symbol symbol = this.document.getDomainManager().entityClassForUUID(this.uuid).getSymbol();
		return new Symbol (symbol);
	}

	/** Determines whether this EntityClass is built in.
	 * 
	 * @return True if this EntityClass is built-in
	 */
	public boolean getBuiltIn () {
		return this.document.getDomainManager().entityClassForUUID(this.uuid).isBuiltIn();
	}

	protected com.lannetia.logicgraph.entityclass.Domain findRawDomain () throws ScriptingException {
		// A linear scan over all classes of all domains. The domain is never cached, so a class
		// moved between domains is still found.
		for (final com.lannetia.logicgraph.entityclass.Domain domain: document.getDomainManager().domains()) {
			for (final com.lannetia.logicgraph.entityclass.EntityClass ec : domain.classes()) {
				if (ec.getUUID().equals(this.uuid)) {
					return domain;
				}
			}
		}
		throw new ScriptingException ("EntityClass not in document");
	}
	
	/** Returns the Domain associated with this EntityClass.
	 * 
	 */
	public ImmutableDomain getDomain() throws ScriptingException {
		return new ImmutableDomain (this.document, findRawDomain());
	}

	/** Return whether this class filters its user-defined attributes.
	 * 
	 * @return True if user-defined attributes are filtered.
	 */
	public boolean getFilterUserDefinedAttributes () {
		final com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(uuid);
		return ec.getFilterUserDefinedAttrs();
	}
	
	public PyList getUserDefinedAttributesFilterList() {
		final com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(uuid);
		// Only a String value is treated as a filter list; any other type, or null, gives an empty
		// list.
		final Object filterObj = ec.getUserDefinedAttrs();
		if (filterObj instanceof String) {
			String filterStr = (String) filterObj;
			// Skips splitting an empty string, which would otherwise give a one-element list
			// containing "".
			if(!filterStr.isEmpty()) {
				PyString filter = new PyString (filterStr);
				// Mirrors the comma join in setUserDefinedAttributesFilterList. Names that contain
				// commas do not survive the round trip.
				return filter.split(new PyString (","));
			}
		}
		return new PyList();
	}

}
