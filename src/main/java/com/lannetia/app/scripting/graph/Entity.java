package com.lannetia.app.scripting.graph;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.text.AutoLayout;
import com.lannetia.app.FLDocument;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.scripting.Application;
import com.lannetia.app.scripting.LayoutLine;
import com.lannetia.app.scripting.ScriptingException;
import com.lannetia.app.scripting.domain.ImmutableEntityClass;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;
import com.lannetia.app.scripting.user.Date;
import com.lannetia.app.scripting.user.FontSpec;
import com.lannetia.app.scripting.user.Time;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.ChartEntityShape;
import com.lannetia.display.ChartRowShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;

import java.util.HashSet;
import java.util.Vector;

import org.python.core.PyDictionary;
import org.python.core.PyList;

/**
 * Script-facing view of one entity in a document. It holds only the document and the EID; every
 * getter reads current values from the document, and every setter writes back through the
 * document's collection setters.
 */
public class Entity extends VertexElem {
	public static Color chartFillColor = new Color(ChartEntityShape.fillColor);
	public static Color completionBarColor = new Color(ChartEntityShape.completionColor);

	Color _confidenceColor = new Color(ColorRGB.BLUE.lighten(0.6));
	Color _completionColor = new Color(ColorRGB.GREEN.lighten(0.6));
	Color _outOfRangeColor = new Color(ColorRGB.RED.lighten(0.6));

	public Entity(FLDocument doc, EID eid) {
		super(doc, eid);
	}

	/**
	 * Two wrappers are equal when they share an EID, so separate wrappers for one element compare
	 * equal. hashCode comes from GraphElem and is also EID-based, which keeps the two consistent.
	 */
	public boolean equals(Object r) {
		if (r instanceof Entity) {
			return (((Entity) r).getEIDObj().equals(eid));
		}
		return false;
	}

	public boolean getIsEntity() {
		return true;
	}

	public void setTitle(String title) {
		document.setTitleForElement(title, eid);
	}

	public String getTitle() {
		// Any in-progress title edit is committed first, so the returned title includes text still
		// being typed.
		document.myDocumentController().myWindow().saveTextBeingEdited(eid);
		String ret = document.titleForElement(eid);
		// An element with no title gives an empty string rather than null.
		if (ret != null)
			return ret;
		else
			return "";
	}

	public void setConfidence(double confidence) {
		document.setConfidence(eid, new FuzzyBoolean(confidence));
	}

	public double getConfidence() {
		// The value is stored as a FuzzyBoolean and converted back to a double here.
		return FuzzyBoolean.doubleValue(document.getConfidence(eid));
	}

	public boolean getCanDrive() {
		return document.canAdjustConfidence(eid);
	}

	public void setCompletion(double drivingPercent) {
		document.setCompletion(eid, drivingPercent);
	}

	public double getCompletion() {
		Object o = document.getCompletion(eid);
		// Anything other than a Number, including null, reads as zero completion.
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		else
			return 0;
	}

	/**
	 * @throws ScriptingException
	 *             Always; this method isn't implemented.
	 * @deprecated Removed in API 1.14
	 */
	@Deprecated
	public void setEffort(double effort) throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14");
	}

	/**
	 * @throws ScriptingException
	 *             Always; this method isn't implemented.
	 * @deprecated Removed in API 1.14
	 */
	@Deprecated
	public double getEffort() throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14");
	}

	/**
	 * Sets the effort in hours.
	 *
	 * @param effort
	 * @throws ScriptingException if the effort is negative
	 */
	public void setEffortHours(double effort) throws ScriptingException {
		// Negative effort is rejected before the document is touched.
		if (effort < 0) {
			throw new ScriptingException("Effort cannot be a negative value");
		}
		try {
			// The document setters take a set of EIDs, so a one-element set is built for this
			// entity.
			HashSet<EID> s = new HashSet<>();
			s.add(eid);
			// Hours are converted into the document's effort representation; getEffortHours
			// applies the reverse conversion.
			document.setCollectionEffort(s, false, FLTimeInterval.effortFromHours(effort));
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Gets the effort in hours.
	 *
	 * @return double
	 */
	public double getEffortHours() {
		return FLTimeInterval.hoursFromEffort(document.getEffort(eid));
	}

	/**
	 * Gets the effort string of the chart row, or null if not in chart mode.
	 *
	 * @return String
	 */
	public String getChartRowEffortString() {
		String resultStr = null;

		String mode = document.getCanvasMode();

		// Only the chart canvas has row shapes, so any other mode returns null without touching
		// the row panel.
		if (mode.equals("chart")) {
			ChartComponent chartComponent = (ChartComponent) document.getCanvasComponent();

			ChartComponent.RowPanel rowPanel = (ChartComponent.RowPanel) chartComponent.getRowView();

			ChartRowShape chartRowShape = (ChartRowShape) rowPanel.shapeForKey(eid);

			// An entity with no row in the chart panel also yields null.
			if (chartRowShape != null) {
				resultStr = chartRowShape.makeEffortString();
			}

		}

		return resultStr;
	}

	/**
	 * Sets the start date.
	 *
	 * @param date
	 */
	public void setStartDate(FLDate date) {
		try {
			HashSet<EID> eids = new HashSet<>();
			eids.add(eid);
			FLDate flDate = date;
			// A null date is passed on as is, alongside a fresh FLDate that stands in for the
			// non-null argument. The trailing false marks this as the start date.
			if (date == null) {
				flDate = new FLDate();
			}
			document.setCollectionDate(eids, false, flDate, date, false);
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Gets the start date.
	 *
	 * @return com.lannetia.app.scripting.user.Date
	 */
	public Date getStartDate() {
		FLDate flDate = (FLDate) document.getStartDate(eid);
		if (flDate != null) {
			return new Date(flDate);
		}
		return null;
	}

	/**
	 * Gets the start time.
	 *
	 * @return com.lannetia.app.scripting.user.Time
	 */
	public Time getStartTime() {
		FLTimeInterval time = (FLTimeInterval) document.getStartTime(eid);
		if (time != null) {
			return new Time(time);
		}
		return null;
	}

	/**
	 * Gets the date this entity wants to start at. Will be
	 * null if no preferred date has been set.
	 *
	 * @return com.lannetia.app.scripting.user.Date
	 */
	public Date getPreferredStartDate() {
		FLDate flDate = (FLDate) document.getPreferStartDate(eid);
		if (flDate != null) {
			return new Date(flDate);
		}
		return null;
	}

	/**
	 * Sets the finish date.
	 *
	 * @param date
	 */
	public void setFinishDate(FLDate date) {
		try {
			HashSet<EID> eids = new HashSet<>();
			eids.add(eid);
			FLDate flDate = date;
			if (date == null) {
				flDate = new FLDate();
			}
			// Same call as setStartDate, but the trailing true marks this as the finish date.
			document.setCollectionDate(eids, false, flDate, date, true);
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Gets the finish date.
	 *
	 * @return FLDate
	 */
	public FLDate getFinishDate() {
		FLDate flDate = (FLDate) document.getEndDate(eid);
		if (flDate != null) {
			// Despite the FLDate return type, a scripting Date wrapper is returned.
			return new Date(flDate);
		}
		return null;
	}

	/**
	 * Gets the end time.
	 *
	 * @return com.lannetia.app.scripting.user.Time
	 */
	public Time getFinishTime() {
		FLTimeInterval time = (FLTimeInterval) document.getEndTime(eid);
		if (time != null) {
			return new Time(time);
		}
		return null;
	}

	/**
	 * Gets the date this entity wants to finish at. Will be
	 * null if no preferred date has been set.
	 *
	 * @return FLDate
	 */
	public FLDate getPreferredFinishDate() {
		FLDate flDate = (FLDate) document.getPreferEndDate(eid);
		if (flDate != null) {
			return new Date(flDate);
		}
		return null;
	}

	/**
	 * @deprecated Use setFinishDate instead
	 */
	@Deprecated
	public void setEndDate(FLDate date) {
		setFinishDate(date);
	}

	/**
	 * @deprecated Use getFinishDate instead
	 */
	@Deprecated
	public FLDate getEndDate() {
		return getFinishDate();
	}

	/**
	 * Tells whether the entity misses its preferred date.
	 *
	 * @return boolean
	 */
	public boolean getPreferredDateError() {
		return document.getPreferDateError(eid);
	}

	/**
	 * Sets the effort from the given duration.
	 *
	 * @param duration
	 */
	public void setDuration(Time duration) throws UnknownAttributeException {
		HashSet<EID> eids = new HashSet<>();
		eids.add(eid);
		document.setCollectionEffortFromDuration(eids, true, null, duration.toDouble());
	}

	/**
	 * Gets the duration.
	 *
	 * @return com.lannetia.app.scripting.user.Time
	 */
	public Time getDuration() {
		FLTimeInterval timeInterval = (FLTimeInterval) document.getDuration(eid);
		// No null check, unlike the other time getters.
		return new Time(timeInterval);
	}

	/**
	 * Gets this entity's list of applied resources.
	 *
	 * @return PyList
	 */
	public PyList getResources() {
		PyList ret = new PyList();
		com.lannetia.app.project.Resource[] resources = document.getResources(eid);
		if (resources != null) {
			for (com.lannetia.app.project.Resource res : resources) {
				ret.add(new com.lannetia.app.scripting.user.Resource(res, document));
			}
		}
		return ret;
	}

	/**
	 * Gets the resources that are applied to this entity
	 *
	 * @return String
	 */
	public String getResourceString() {
		com.lannetia.app.project.Resource[] resources = document.getResources(eid);
		// Per-resource units are looked up only when the array is actually a scripting Resource
		// array; otherwise null units are passed.
		return EntityShape.resourcesAsString(resources,
				resources instanceof com.lannetia.app.scripting.user.Resource[]
						? EntityShape.getResourceUnits(document, eid,
								(com.lannetia.app.scripting.user.Resource[]) resources)
						: null,
				document.getUtilization(eid));
	}

	/**
	 * Gets the resource string of the chart row, or null if not in chart mode.
	 *
	 * @return String
	 */
	public String getChartRowResourceString() {
		String resultStr = null;

		String mode = document.getCanvasMode();

		if (mode.equals("chart")) {
			ChartComponent chartComponent = (ChartComponent) document.getCanvasComponent();

			ChartComponent.RowPanel rowPanel = (ChartComponent.RowPanel) chartComponent.getRowView();

			ChartRowShape chartRowShape = (ChartRowShape) rowPanel.shapeForKey(eid);

			if (chartRowShape != null) {
				resultStr = chartRowShape.makeResourceString();
			}

		}

		return resultStr;
	}

	/**
	 * Adds a resource to this node's list of applied resources if it isn't already there.
	 *
	 * @param resource
	 */
	public void addResource(com.lannetia.app.scripting.user.Resource resource) {
		// A null ids array means no resources are assigned yet.
		int[] ids = document.getResourceIDs(eid);
		int newid = resource.getResourceID();
		int[] collResources;
		if (ids != null) {
			for (int id : ids) {
				// Adding a resource that is already assigned changes nothing.
				if (id == newid) {
					// we're done - already there
					return;
				}
			}
			// The new ID goes at the end, so existing order is kept. For example, [3, 7] plus 9
			// gives [3, 7, 9].
			collResources = new int[ids.length + 1];
			System.arraycopy(ids, 0, collResources, 0, ids.length);
			collResources[ids.length] = newid;
		} else {
			collResources = new int[1];
			collResources[0] = newid;
		}
		HashSet<EID> eids = new HashSet<>();
		eids.add(eid);
		try {
			document.setCollectionResource(eids, false, collResources);
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Removes a resource from this node's list of applied resources if it is there.
	 *
	 * @param resource
	 */
	public void removeResource(com.lannetia.app.scripting.user.Resource resource) {
		int[] ids = document.getResourceIDs(eid);
		int oldid = resource.getResourceID();
		// With nothing assigned there is nothing to remove.
		if (ids == null)
			return;
		boolean found = false;
		for (int id : ids) {
			if (id == oldid) {
				found = true;
				break;
			}
		}
		// Removing an ID that is not assigned leaves the document unchanged.
		if (!found)
			return;
		HashSet<EID> eids = new HashSet<>();
		eids.add(eid);
		try {
			// Removing the only resource stores null rather than a zero-length array, matching the
			// null-means-none convention used by addResource.
			if (ids.length == 1) { // empty list
				document.setCollectionResource(eids, false, null);
			} else {
				// Length minus one assumes the ID occurs exactly once. For example, [3, 7, 9]
				// minus 7 gives [3, 9].
				int[] collResources = new int[ids.length - 1];
				int i = 0;
				for (int id : ids) {
					if (id == oldid)
						continue;
					collResources[i++] = id;
				}
				document.setCollectionResource(eids, false, collResources);
			}
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Sets the resource assignment method for this entity
	 *
	 * @param ra
	 */
	public void setResourceAssignment(ResourceAssignment ra) {
		try {
			HashSet<EID> eids = new HashSet<>();
			eids.add(eid);
			document.setCollectionResourceAssignment(eids, false, ra);
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Gets the resource assignment method for this entity, default is fixed-effort
	 *
	 * @return ResourceAssignment
	 */
	public ResourceAssignment getResourceAssignment() {
		ResourceAssignment ra = (ResourceAssignment) document.getResourceAssignment(eid);
		// No stored assignment reads as fixed-effort.
		return ra != null ? ra : Application.RESOURCE_FIXED_EFFORT;
	}

	/**
	 * Set the symbol for the element, or clear it if null.
	 *
	 * @param genuineSymbol
	 */
	public void setSymbol(Symbol genuineSymbol) {
		com.lorrerel.symbol.Symbol symbol = null;
		if (genuineSymbol != null) {
			symbol = document.getSymbolManager().createSymbol(genuineSymbol.getSymbolGenerator(),
					genuineSymbol.getSymbolID());
		}
		// The NO and INHERIT markers are both stored as null, which clears the element's own
		// symbol.
		if (symbol == com.lorrerel.symbol.Symbol.NO_SYMBOL || symbol == com.lorrerel.symbol.Symbol.INHERIT_SYMBOL) {
			symbol = null;
		}
		document.setSymbolForElement(symbol, eid);
	}

	/**
	 * Returns the symbol set on the element directly (not inherited),
	 * or null if there isn't one.
	 *
	 * @return Symbol
	 */
	public Symbol getSymbol() {
		com.lorrerel.symbol.Symbol symbol = document.symbolForElement(eid);
		// Marker values are hidden from scripts and returned as null.
		if (symbol != com.lorrerel.symbol.Symbol.NO_SYMBOL && symbol != com.lorrerel.symbol.Symbol.INHERIT_SYMBOL)
			return new Symbol(symbol);
		return null;
	}

	/**
	 * Returns the symbol the element inherits, or null if there isn't one.
	 *
	 * @return Symbol
	 */
	public Symbol getInheritedSymbol() {
		com.lorrerel.symbol.Symbol symbol = document.inheritedSymbolForElement(eid);
		if (symbol != com.lorrerel.symbol.Symbol.NO_SYMBOL && symbol != com.lorrerel.symbol.Symbol.INHERIT_SYMBOL)
			return new Symbol(symbol);
		return null;
	}

	/**
	 * Sets the Entity's class.
	 *
	 * @param entityClass
	 */
	public void setEntityClass(ImmutableEntityClass entityClass) {
		try {
			HashSet<EID> eids = new HashSet<>();
			eids.add(eid);
			// The live domain class is looked up by the UUID of the immutable copy.
			document.setCollectionEntityClass(eids, false, document.getDomainManager().entityClassForUUID(entityClass.getUuid()));
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	/**
	 * Gets the Entity's class; this is an immutable copy of the class.
	 *
	 * @return ImmutableEntityClass
	 */
	public ImmutableEntityClass getEntityClass() {
		return new ImmutableEntityClass(document, document.getEntityClass(eid));
	}

	/**
	 * Gets the elements numeric ID.
	 *
	 * @return int. Will be zero if element hasn't been assigned an ID.
	 */
	public int getEntityID() {
		Integer outInt = document.typeIDForElement(eid);
		// A null ID reads as zero.
		if (outInt instanceof Number) {
			return ((Number) outInt).intValue();
		} else {
			return 0;
		}
	}

	public Color getConfidenceColor() {
		return _confidenceColor;
	}

	public Color getCompletionColor() {
		return _completionColor;
	}

	public Color getOutOfRangeColor() {
		return _outOfRangeColor;
	}

	public String getStartDateString() {
		AbstractShape componentShape = document.getCanvasComponent().shapeForKey(eid);

		// Graph shapes answer directly. Chart entity shapes defer to their row in the chart's row
		// panel.
		if (componentShape instanceof EntityShape) {
			return ((EntityShape) componentShape).getStartDateString();
		} else if (componentShape instanceof ChartEntityShape) {
			ChartComponent chartComponent = (ChartComponent) document.getCanvasComponent();
			ChartComponent.RowPanel rowPanel = (ChartComponent.RowPanel) chartComponent.getRowView();

			ChartRowShape chartRowShape = (ChartRowShape) rowPanel.shapeForKey(eid);
			if (chartRowShape != null) {
				return chartRowShape.getStartDateString();
			}
		}

		return null;
	}

	public String getFinishDateString() {
		AbstractShape componentShape = document.getCanvasComponent().shapeForKey(eid);

		if (componentShape instanceof EntityShape) {
			return ((EntityShape) componentShape).getEndDateString();
		} else if (componentShape instanceof ChartEntityShape) {
			ChartComponent chartComponent = (ChartComponent) document.getCanvasComponent();
			ChartComponent.RowPanel rowPanel = (ChartComponent.RowPanel) chartComponent.getRowView();

			ChartRowShape chartRowShape = (ChartRowShape) rowPanel.shapeForKey(eid);
			if (chartRowShape != null) {
				return chartRowShape.getFinishDateString();
			}
		}

		return null;
	}

	public FontSpec getTitleFont() {
		AbstractShape componentShape = document.getCanvasComponent().shapeForKey(eid);

		// Only graph shapes provide a title font; chart shapes and missing shapes give null.
		if (componentShape instanceof EntityShape) {
			GraphFontSpec fontSpec = ((EntityShape) componentShape).getActualTitleFontSpec();
			return new FontSpec(fontSpec.family, fontSpec.style, fontSpec.size);
		} else if (componentShape instanceof ChartEntityShape) {
		}

		return null;
	}

	public PyList getTitleLines() {
		AbstractShape componentShape = document.getCanvasComponent().shapeForKey(eid);

		if (componentShape instanceof EntityShape) {
			Vector<AutoLayout.Line> lines = ((EntityShape) componentShape).getTitleLines();
			PyList lineList = new PyList();
			for (AutoLayout.Line line : lines) {
				lineList.add(new LayoutLine(line));
			}

			return lineList;
		}

		return null;
	}

	public PyDictionary getPartFrames() {
		// The base frames are extended here, so this depends on the superclass returning a
		// non-null dictionary.
		PyDictionary frames = super.getPartFrames();

		AbstractShape componentShape = document.getCanvasComponent().shapeForKey(eid);
		if (componentShape != null) {
			if (componentShape instanceof EntityShape) {
				frames.put("title", makePyTupleFromRect2(((EntityShape) componentShape).getTitleFrame()));
				// Each part is added only when it is actually drawn, so scripts can test whether a
				// key is present.
				if (document.getEntityClass(eid).getShowName()) {
					frames.put("class", makePyTupleFromRect2(((EntityShape) componentShape).getClassNameFrame()));
					frames.put("classbkgd",
							makePyTupleFromRect2(((EntityShape) componentShape).getClassBackgroundFrame()));
				}
				if (document.isConfidenceVisible()) {
					frames.put("confidence", makePyTupleFromRect2(((EntityShape) componentShape).confidenceSpinnerFrame()));
				}
				if (document.isEntityIDVisible()) {
					frames.put("entityid", makePyTupleFromRect2(((EntityShape) componentShape).getEntityIDTextFrame()));
				}

				if (document.elementHasNote(eid)) {
					frames.put("annotation", makePyTupleFromRect2(((EntityShape) componentShape).getNoteIconFrame()));
				}

				if (((EntityShape) componentShape).isSymbolVisible()) {
					frames.put("symbol", makePyTupleFromRect2(((EntityShape) componentShape).getSymbolFrame()));
				}

				if (document.isProjectManagementVisible()) {
					frames.put("completion",
							makePyTupleFromRect2(((EntityShape) componentShape).completionSpinnerFrame()));
					frames.put("startdate", makePyTupleFromRect2(((EntityShape) componentShape).getStartDateFrame()));

					// the finish date is only shown for entities with a positive effort
					Object effort = document.getEffort(eid);
					// Only an FLTimeInterval effort with a positive number of seconds is counted;
					// null or any other type means no finish date frame.
					if (effort instanceof FLTimeInterval) {
						if (((FLTimeInterval) effort).toSeconds() > 0) {
							frames.put("finishdate", makePyTupleFromRect2(((EntityShape) componentShape).getEndDateFrame()));
						}
					}

					int[] resourceIDs = document.getResourceIDs(eid);
					// The resources frame appears only when at least one resource is assigned.
					if (resourceIDs != null && resourceIDs.length > 0) {
						frames.put("resources",
								makePyTupleFromRect2(((EntityShape) componentShape).getResourceFrame()));
					}
				}
			} else if (componentShape instanceof ChartEntityShape) {
				// Chart shapes expose only the completion bar, and only while project management
				// is visible.
				if (document.isProjectManagementVisible()) {
					frames.put("bar",
							makePyTupleFromRect2(((ChartEntityShape) componentShape).getCompletionBarFrame()));
				}
			}
		}

		return frames;
	}
}
