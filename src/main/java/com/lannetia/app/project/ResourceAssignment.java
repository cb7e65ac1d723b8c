/*
 * Three resource-assignment modes, each tied to a resource key from which its attribute name,
 * display text and short display text are looked up once, when the enum constants are created.
 * fromAttributeName maps a stored attribute name back to its constant.
 */
package com.lannetia.app.project;

import com.lorrerel.RRuntimeException;
import com.lannetia.app.FLRes;

public enum ResourceAssignment {
	ASSIGN_FIXED_EFFORT("fl.resourceassignment.fixedeffort"),
	ASSIGN_FIXED_DURATION("fl.resourceassignment.fixedduration"),
	ASSIGN_FIXED_UNITS("fl.resourceassignment.fixedunits");

	private final String attributeName;
	private final String resourceName;
	private final String displayName;
	private final String shortDisplayName;

	ResourceAssignment(String resourceName){
		this.resourceName = resourceName;
		// Derived keys add ".text" and ".short_text" to the base key, e.g.
		// "fl.resourceassignment.fixedeffort.text".
		this.attributeName = FLRes.r.get(resourceName);
		this.displayName = FLRes.r.get(resourceName + ".text");
		this.shortDisplayName = FLRes.r.get(resourceName + ".short_text");
	}
	
	public String toString(){
		return displayName;
	}

	public String toShortDisplayName(){
		return shortDisplayName;
	}

	public String toAttributeName(){
		return attributeName;
	}

	public String toResourceName(){
		return resourceName;
	}
	
	/**
	 * Matches the looked-up attribute names, not the constant names; an unknown name throws
	 * RRuntimeException and null throws NullPointerException.
	 */
	public static ResourceAssignment fromAttributeName(String attributeName){
		if (attributeName.equals(ASSIGN_FIXED_EFFORT.attributeName)){
			return ASSIGN_FIXED_EFFORT;
		} else if (attributeName.equals(ASSIGN_FIXED_DURATION.attributeName)){
			return ASSIGN_FIXED_DURATION;
		} else if (attributeName.equals(ASSIGN_FIXED_UNITS.attributeName)){
			return ASSIGN_FIXED_UNITS;
		} else {
			throw new RRuntimeException("Unknown assignment: " + attributeName);
		}
	}
}
