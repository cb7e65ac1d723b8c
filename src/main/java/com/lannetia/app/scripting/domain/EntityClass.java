package com.lannetia.app.scripting.domain;

import com.lorrerel.graphics.ColorRGB;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.scripting.ScriptingException;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;

import org.python.core.PyList;
import org.python.core.PyString;

/** This class is the interactive interface for an entity class.
 * 
 * This class is designed to be exposed to Python scripts.
 *  
 */
public class EntityClass extends ImmutableEntityClass {

	/**
	 * Mutable script view of an entity class. Setters look the class up by UUID on each call and
	 * send the change through the document.
	 */
	public EntityClass (final FLDocument document, final com.lannetia.logicgraph.entityclass.EntityClass ec) {
		super (document, ec);
	}

	/** Sets the name to be associated with the Entity Class.
	 * 
	 * @param name The name of the class
	 */
	public void setName (final String name) {
		// If the class has been removed, a null class is passed on; this method does not guard
		// against it.
		this.document.setClassName(this.document.getDomainManager().entityClassForUUID(this.uuid), name);
	}
	
	/** Sets the color to be associated with entities of this EntityClass.
	 * 
	 * @param color The color associated with the class
	 */
	public void setColor (final Color color) {
		// Converts the script Color into the graphics ColorRGB with the same r, g and b
		// components; a null color throws.
		this.document.setClassColor(this.document.getDomainManager().entityClassForUUID(this.uuid), new ColorRGB (color.getr(), color.getg(), color.getb()) );
	}

	/** Sets the milestone to be associated with the EntityClass.
	 * 
	 * @param milestone Boolean flag whether entities of this class are milestones.
	 */
	public void setMilestone (final boolean milestone) {
		this.document.setClassMilestone (this.document.getDomainManager().entityClassForUUID(this.uuid), milestone );
	}

	/** Sets the resource assignment to be associated with the EntityClass.
	 * 
	 * @param assignment The assignment method to use for this class
	 */
	public void setResourceAssignment (final ResourceAssignment assignment) {
		this.document.setClassResourceAssignment (this.document.getDomainManager().entityClassForUUID(this.uuid) , assignment );
	}

	/** Sets whether entities of this class show their name.
	 * 
	 * @param showName Boolean flag for showing the name of entities of this EntityClass.
	 */
	public void setShowName (final boolean showName) {
		this.document.setClassShowName(this.document.getDomainManager().entityClassForUUID(this.uuid), showName );
	}
	
	/** Sets the weight to be associated with the EntityClass.
	 * 
	 * @param weight Weight of this EntityClass
	 */
	public void setWeight (final double weight) {
		this.document.setClassEdgeWeight(this.document.getDomainManager().entityClassForUUID(this.uuid), weight );
	}

	/** Sets the symbol to be associated with the EntityClass.
	 * 
	 * A null symbol makes the class inherit its symbol.
	 * @param symbol New symbol for this EntityClass.
	 * 
	 */
	public void setSymbol (final Symbol symbol) {
		// A null symbol falls back to INHERIT_SYMBOL, so the class takes its symbol from its
		// parent.
		com.lorrerel.symbol.Symbol s = com.lorrerel.symbol.Symbol.INHERIT_SYMBOL;
		if (symbol != null)
			s = this.document.getSymbolManager().createSymbol(symbol.getSymbolGenerator(), symbol.getSymbolID());
		this.document.setClassSymbol(this.document.getDomainManager().entityClassForUUID(this.uuid), s );
	}

	/** Returns the Domain associated with this EntityClass.
	 * 
	 */
	@Override
	public Domain getDomain() throws ScriptingException {
		// findRawDomain scans every domain and throws ScriptingException if the class is in none
		// of them.
		return new Domain (this.document, this.findRawDomain());
	}

	/** Returns a duplicate of this EntityClass.
	 * 
	 * Built-in classes are not duplicated.
	 * @return Duplicate of this Class, or null	
	 */
	public EntityClass duplicate () {
		com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(uuid);
		// Built-in classes and missing classes both give null, so the caller cannot tell these
		// cases apart.
		if (ec == null || ec.isBuiltIn())
			return null;
		ec = document.myDocumentController().myWindow().getDomainClassTreeControl().duplicateEntityClass(ec);
		if (ec == null)
			return null;
		return new EntityClass (document, ec);
	}

	/** Set whether this class filters its user-defined attributes.
	 * 
	 * @param filter True to filter user-defined attributes.
	 */
	public void setFilterUserDefinedAttributes (boolean filter) {
		final com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(uuid);
		document.setClassFilterUserDefinedAttrs(ec, filter);
	}
	
	public void setUserDefinedAttributesFilterList (PyList filter) {
		final com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(uuid);
		// A null list stores null rather than an empty string.
		String s = null;
		if (filter != null) {
			PyString comma = new PyString (",");
			// Joins the list with commas, for example ["a","b"] becomes "a,b"; Python's join
			// requires every element to be a string.
			s = comma.join(filter).toString();
		}
		document.setClassUserDefinedAttrs(ec, s);
	}
	
}
