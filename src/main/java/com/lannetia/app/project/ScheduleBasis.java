package com.lannetia.app.project;

/**
 * Whether a project is scheduled forward from its start date or backward from its end date. The
 * graph stores the attribute name.
 */
public enum ScheduleBasis {
	/**
	 * These attribute names are stored in documents, so changing them breaks reading saved ones.
	 */
	START_DATE("startdate"),
	END_DATE("enddate");

	private final String attributeName;

	ScheduleBasis(String attributeName) {
		this.attributeName = attributeName;
	}

	public String toAttributeName() {
		return attributeName;
	}

	/**
	 * An unknown name gives START_DATE, the basis of documents that never set one.
	 */
	public static ScheduleBasis fromAttributeName(String attributeName) {
		// The comparison is made on END_DATE's own name, so a null name gives START_DATE without
		// failing.
		return END_DATE.attributeName.equals(attributeName) ? END_DATE : START_DATE;
	}
}
