package com.lannetia.app;
import com.lorrerel.ObjectUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.EntityClass;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Document over a DecisionGraph, holding project dates, effort, resource assignment and chart
 * column visibility. Setters wrap their changes in an undoable DocumentEdit.
 */
public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private DecisionGraph graph;
	private boolean chartClassVisible = true;
	private boolean chartStartDateVisible = true;
	private boolean chartEndDateVisible = true;
	private boolean chartEffortVisible = true;
	private boolean chartCompletionVisible = true;
	private boolean chartResourceVisible = true;
	private boolean userDefinedAttributesVisible;
	private boolean projectManagementVisible;
	private Set<EID> selection;
	private ResourceBundle bndl = FLRes.r.getBundle();

	public void setEndDate(EID eid, FLDate date, FLDate preferDate)
			throws OverlayException {
		if (isEntity(eid)) {
			FLDate oldDate = (FLDate) getEndDate(eid);
			FLDate oldPreferDate = (FLDate) getPreferEndDate(eid);
			// Nothing is recorded when neither date changed, so no empty undo step is created.
			if (!ObjectUtils.same(date, oldDate)
					|| !ObjectUtils.same(preferDate, oldPreferDate)) {
				GraphElement element = graph.elementForEID(eid);
				// Visibility is read once, so prepareForLayout and setNeedsLayout are always
				// paired even if visibility changes in between.
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				Set docEntities = new HashSet();
				docEntities.add(eid);
				DocumentEdit edit = new DocumentEdit(bndl
						.getString("fl.command.set.end.date"), docEntities,
						docEntities, true);

				// Each changed date gets its own ProjectDateEdit holding the old and new values.
				// The graph setter itself is given no edit.
				if (!ObjectUtils.same(date, oldDate)) {
					edit.addEdit(new ProjectDateEdit(eid, oldDate, date, true,
							false));
					graph.setEndDate(element, date, null);
				}
				if (!ObjectUtils.same(preferDate, oldPreferDate)) {
					edit
							.addEdit(new ProjectDateEdit(eid, oldPreferDate,
									preferDate, true, true));
					graph.setPreferEndDate(element, preferDate, null);
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				// This edit sets no notification, so the change is posted here for this one
				// entity.
				projectManagementChanged(eid);

				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
			}
		}
	}
	
	public boolean setSelectedEndDate(FLDate date, FLDate preferDate) {
		return setSelectedDate(date, preferDate, true);
	}
		
	public Object getEndTime(EID eid) {
		GraphElement element = elementForKey(eid);
		return graph.getEndTime(element);		
	}
	
	/**
	 * strict is false, so non-entities are skipped and the shown code never throws. The catch only
	 * satisfies the checked exception.
	 */
	public boolean setSelectedDate(FLDate date, FLDate preferDate, boolean startOrEndDate) {
		try {
			return setCollectionDate(selection(), false, date, preferDate, startOrEndDate);
		} catch (UnknownAttributeException e) {
			
		}
		return false;
	}
	
	// startOrEndDate: true sets the end dates, false the start dates
	public boolean setCollectionDate(Set<EID> entities, boolean strict, FLDate date, FLDate preferDate, boolean startOrEndDate) throws UnknownAttributeException {
		if (entities != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				// Non-entities are skipped, unless strict is set. In that case the call throws
				// before any change is made.
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException(startOrEndDate ? "finishDate" : "startDate");
					}
				} else if (preferDate != null) {
					FLDate oldDate;
					// When setting end dates, a preferred start later than the new date is
					// refused. When setting start dates, a preferred end earlier than the new date
					// is refused.
					if (startOrEndDate && (oldDate = (FLDate) getPreferStartDate(eid)) != null) {
						if (oldDate.isLaterThanDate(date)) {
							myDocumentController().setWarning(
									"fl.warning.start.date.later.than.end.date");
							return false;
						}						
					} else if (!startOrEndDate && (oldDate = (FLDate) getPreferEndDate(eid)) != null) {
						if (oldDate.isEarlierThanDate(date)) {
							myDocumentController().setWarning(
									"fl.warning.start.date.later.than.end.date");
							return false;
						}						
					}
				}
				if (valid) validEntities.add(eid);
			}

			if (validEntities.size() > 0) {
				prepareForLayout();
				
				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString(startOrEndDate ? "fl.edit.end.date"
								: "fl.edit.start.date"));
				// The edit is passed into each graph setter, so changes to the whole selection
				// undo as one step.
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					Vertex v = graph.entityForEID(eid);
					if (startOrEndDate) {
						graph.setEndDate(v, date, edit);
						graph.setPreferEndDate(v, preferDate, edit);
					} else {
						graph.setStartDate(v, date, edit);
						graph.setPreferStartDate(v, preferDate, edit);						
					}
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				setNeedsLayout(true);
				edit.doNotification();				
			}
		}
		// Returns true even when the set is null or holds no entities. False means only that a
		// date conflict was refused.
		return true;
	}
	
	public boolean getPreferDateError(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		return graph.getPreferDateError(v);
	}
	
	public Object getEffort(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		Object obj = graph.getEffort(v);
		// A milestone with no stored effort reports a zero interval rather than null.
		if (obj == null && graph.getEntityClass(v).isMilestone()) {
			obj = new FLTimeInterval(0);
		}
		return obj;
	}

	public void setEffort(EID eid, Object effort) throws OverlayException {
		if (isEntity(eid)) {
			Object oldEffort = getEffort(eid);
			if (!ObjectUtils.same(effort, oldEffort)) {
				GraphElement element = graph.elementForEID(eid);
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				Set docEntities = new HashSet();
				docEntities.add(eid);
				DocumentEdit edit = new DocumentEdit(bndl
						.getString("fl.command.set.effort"), docEntities,
						docEntities, true);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");

				edit.addEdit(new ProjectEffortEdit(eid, oldEffort, effort));
				graph.setEffort(element, effort, null);
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				projectManagementChanged(eid);

				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
				
				edit.doNotification();
			}
		}
	}
	
	public void setSelectedEffort(Object effort) {
		try {
			setCollectionEffort(selection(), false, effort);
		} catch (UnknownAttributeException e) {
			
		}
	}

	public void setCollectionEffort(Set<EID> entities, boolean strict, Object effort) throws UnknownAttributeException {
		if (entities != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException("effort");
					}
				}
				if (valid) {
					validEntities.add(eid);
				}				
			}

			if (validEntities.size() > 0) {
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString("fl.edit.effort"));
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					GraphElement element = graph.elementForEID(eid);
					graph.setEffort(element, effort, edit);
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
				edit.doNotification();
			}
		}

	}
	
	public Object getDuration(EID eid) {
		Vertex v = (Vertex)elementForKey(eid);
		Object duration = graph.getActualDuration(v);
		FLTimeInterval fltiDuration;
		if (duration != null) {
			// intValue truncates the Double duration, so 2.7 becomes 2. A missing duration reads
			// as zero rather than null.
			fltiDuration = new FLTimeInterval(((Double)duration).intValue());
		} else {
			fltiDuration = FLTimeInterval.ZERO;
		}
		return fltiDuration;
	}
	
	public void setSelectedEffortFromDuration(Double oldDurationDaysObj, Double newDurationDays) {
		try {
			setCollectionEffortFromDuration(selection(), false, oldDurationDaysObj, newDurationDays);
		} catch (UnknownAttributeException e) {
			
		}
	}
	
	public void setCollectionEffortFromDuration(Set<EID> entities, boolean strict, Double oldDurationDaysObj, Double newDurationDays) throws UnknownAttributeException {
		// Returns early on an empty set.
		if (entities.isEmpty()) return;
		
		Set<EID> validEntities = new HashSet<EID>();

		for (EID eid : entities) {
			boolean valid = true;
			if (!isEntity(eid)) {
				valid = false;
				if (strict) {
					throw new UnknownAttributeException("duration");
				}
			}
			if (valid) {
				validEntities.add(eid);
			}				
		}

		boolean projectManagementVisible = isProjectManagementVisible();
		if (projectManagementVisible) {
			prepareForLayout();
		}

		String commandName = MessageFormat.format(bndl
				.getString("fl.command.set.0"), bndl
				.getString("fl.edit.duration"));
		DocumentEdit edit = new DocumentEdit(commandName);			
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");

		for (EID eid : validEntities) {
			FLTimeInterval oldEffort = (FLTimeInterval)getEffort(eid);
			double newEffortSeconds;
			
			double oldDurationDays = 0;

			// without a given old duration, each entity's own duration is used
			if (oldDurationDaysObj == null) {
				FLTimeInterval oldDuration = (FLTimeInterval)getDuration(eid);
				oldDurationDays = oldDuration != null ? oldDuration.toDouble() : 0;
			} else {
				oldDurationDays = oldDurationDaysObj;
			}
						
			// Effort is scaled by the ratio of new to old duration. For example, 28800 seconds of
			// effort stretched from 2 to 3 days becomes 28800 * 1.5 = 43200 seconds.
			if (oldDurationDays != 0) {
				newEffortSeconds = oldEffort.toSeconds() * (newDurationDays / oldDurationDays);					
			} else {
				// With no old duration to scale from, the new duration is divided by the total
				// units of the assigned resources. For example, 4 with two resources of 1 unit
				// each gives 2. With no resources, or units summing to zero, it is used whole.
				Resource[] resources = getResources(eid);
				int numResources = resources.length;
				newEffortSeconds = newDurationDays;
				if (numResources > 0) {
					double sumUnits = 0;
					for (Resource r : resources) {
						sumUnits += r.getUnits();
					}
					if (sumUnits > 0) {
						newEffortSeconds /= sumUnits;
					}
				}
			}
					
			GraphElement element = graph.elementForEID(eid);
			// The int cast truncates toward zero, so 10.9 becomes 10.
			graph.setEffort(element, new FLTimeInterval((int)newEffortSeconds), edit);
		}
		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		if (projectManagementVisible) {
			setNeedsLayout(true);
		}
		edit.doNotification();
	}

	public Object getUtilization(EID eid) {
		return graph.getUtilization(elementForKey(eid));
	}

	public Object getResourceAssignment(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		Object obj = graph.getResourceAssignment(v);
		// Falls back from the element's own value to its entity class default, then to fixed
		// effort, so the result is never null.
		if (obj == null) {
			obj = graph.getEntityClass(v).getResourceAssignment();
			if (obj == null) {
				obj = ResourceAssignment.ASSIGN_FIXED_EFFORT;
			}
		}
		return obj;
	}

	public void setSelectedResourceAssignment(Object obj) {
		try {
			setCollectionResourceAssignment(selection(), false, obj);
		} catch (UnknownAttributeException e) {
			
		}
	}

	public void setCollectionResourceAssignment(Set<EID> entities, boolean strict, Object obj) throws UnknownAttributeException {
		if (selection != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException("effort");
					}
				}
				if (valid) {
					validEntities.add(eid);
				}				
			}

			if (validEntities.size() > 0) {
				prepareForLayout();
				
				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString("fl.edit.resource.assignment"));
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					GraphElement element = graph.elementForEID(eid);
					// Only elements whose value actually differs are written, so unchanged
					// entities add nothing to the edit.
					if (ObjectUtils.different(obj, graph
							.getResourceAssignment(element))) {
						graph.setResourceAssignment(element,
								obj, edit);
					}
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				setNeedsLayout(true);	
				edit.doNotification();
			}					
		}
	}

	public void projectManagementChanged(EID eid) {
		NotificationCenter.defaultCenter().postNotification(new Notification("PROJECT_MANAGEMENT_CHANGED", this, eid));
		update(eid);
	}
	
	public Object getCriticalPath(EID eid) {
		return graph.getCriticalPath(elementForKey(eid));		
	}

	public boolean isChartClassVisible() {
		return chartClassVisible;
	}

	/**
	 * No edit is recorded when the value already matches. A change is undoable and posts
	 * CHART_COLUMNS_CHANGED. The other chart column setters follow the same pattern.
	 */
	public void setChartClassVisible(boolean chartClassVisible) {
		prepareForLayout();
		if (chartClassVisible != this.chartClassVisible) {
			String localizedName = bndl
					.getString(chartClassVisible ? "fl.command.show.class"
							: "fl.command.hide.class");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartClassVisible",
					chartClassVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartStartDateVisible() {
		return chartStartDateVisible;
	}

	public void setChartStartDateVisible(boolean chartStartDateVisible) {
		prepareForLayout();
		if (chartStartDateVisible != this.chartStartDateVisible) {
			String localizedName = bndl
					.getString(chartStartDateVisible ? "fl.command.show.start.date"
							: "fl.command.hide.start.date");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartStartDateVisible",
					chartStartDateVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	

	public boolean isChartEndDateVisible() {
		return chartEndDateVisible;
	}

	public void setChartEndDateVisible(boolean chartEndDateVisible) {
		prepareForLayout();
		if (chartEndDateVisible != this.chartEndDateVisible) {
			String localizedName = bndl
					.getString(chartEndDateVisible ? "fl.command.show.end.date"
							: "fl.command.hide.end.date");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartEndDateVisible",
					chartEndDateVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartEffortVisible() {
		return chartEffortVisible;
	}

	public void setChartEffortVisible(boolean chartEffortVisible) {
		prepareForLayout();
		if (chartEffortVisible != this.chartEffortVisible) {
			String localizedName = bndl
					.getString(chartEffortVisible ? "fl.command.show.effort"
							: "fl.command.hide.effort");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartEffortVisible",
					chartEffortVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public boolean isChartResourceVisible() {
		return chartResourceVisible;
	}

	public void setChartResourceVisible(boolean chartResourceVisible) {
		prepareForLayout();
		if (chartResourceVisible != this.chartResourceVisible) {
			String localizedName = bndl
					.getString(chartResourceVisible ? "fl.command.show.resource"
							: "fl.command.hide.resource");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartResourceVisible",
					chartResourceVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartCompletionVisible() {
		return chartCompletionVisible;
	}

	public void setChartCompletionVisible(boolean chartCompletionVisible) {
		prepareForLayout();
		if (chartCompletionVisible != this.chartCompletionVisible) {
			String localizedName = bndl
					.getString(chartCompletionVisible ? "fl.command.show.completion"
							: "fl.command.hide.completion");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartCompletionVisible",
					chartCompletionVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public boolean hasAnyUserDefinedAttributes() {
		// A "user." key at graph level or on any element counts. The search stops at the first
		// match.
		for (String s : (Set<String>) graph().attributes().keySet()) {
			if (s.startsWith("user.")) {
				return true;
			}
		}
		
		for (GraphElement e : graph().elements()) {
			for (String s : graph().attributes(e).keySet()) {
				if (s.startsWith("user.")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isUserDefinedAttributesVisible() {
		return userDefinedAttributesVisible;
	}
	
	public void setUserDefinedAttributesVisible(boolean shown) {
		if (shown != userDefinedAttributesVisible) {
			prepareForLayout();
			DocumentEdit edit;
			edit = new DocumentEdit(shown ? bndl
					.getString("fl.command.show.user.defined.attributes")
					: bndl
							.getString("fl.command.hide.user.defined.attributes"));
			edit.addEdit(new DocumentFieldEdit<>("userDefinedAttributesVisible",
					shown));
			userDefinedAttributesVisible = shown;
			edit.setNeedsSyncControls();
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	
	public boolean isDocUserDefinedAttributesVisible() {
		// True when either the session flag or the flag stored in the graph is set.
		if (userDefinedAttributesVisible || graph().getDocUserDefinedAttributesVisible()) {
			return true;
		} else {
				return false;
		}
	}

	public boolean getDocUserDefinedAttributesVisible() {
		return graph().getDocUserDefinedAttributesVisible();
	}
	
	public void setDocUserDefinedAttributesVisible(boolean shown) {
		if (shown != graph().getDocUserDefinedAttributesVisible()) {
			prepareForLayout();
			DocumentEdit edit;
			edit = new DocumentEdit(shown ? bndl
					.getString("fl.command.show.user.defined.attributes")
					: bndl
							.getString("fl.command.hide.user.defined.attributes"));
			// The graph records this change into the edit itself, so it is undone along with the
			// document's other edits.
			graph().setDocUserDefinedAttributesVisible(shown, edit);
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public SortedMap getUserDefinedAttributesNoPrefix() {
		Map<String, Object> attrs = graph().attributes();
		
		SortedMap<String, Object> result = new TreeMap<String, Object>();
		
		Set<String> keys = attrs.keySet();
		for(String key : keys) {
			if (key.startsWith("user.")) {
				result.put(key.substring("user.".length()), attrs.get(key));
			}
		}

		// Keys lose the "user." prefix and are sorted, so "user.cost" becomes "cost". Returns
		// null, not an empty map, when there are none.
		return result.isEmpty() ? null : result;
	}
	
	public boolean isUserDefinedAttributesVisible(EID eid) {
		// A shape shows user attributes if the document-wide flag is on, or its own shape flag is
		// on. Failing both, it shows them when its class filter lists one of the element's own
		// user attributes.
		if (isUserDefinedAttributesVisible() || getUserDefinedAttributesVisibleForShape(eid)) {
			return true;
		} else {
			EntityClass entityClass = getEntityClass(eid);
			if (entityClass != null && entityClass.getFilterUserDefinedAttrs()) {
				String userDefinedAttrs = (String) entityClass.getUserDefinedAttrs();
				if (userDefinedAttrs != null && userDefinedAttrs.length() > 0) {

					Set<String> selectedAttrNames = setFromCSVString(userDefinedAttrs);    

			        Set<String> keys = graph().attributes(graph.elementForEID(eid)).keySet();
			        for(String key : keys) {
						if (key.startsWith("user.")) {
							// Names in the class list carry no prefix, so "cost" matches the key
							// "user.cost".
							if (selectedAttrNames.contains(key.substring("user.".length()))) {
								return true;
							}					
						}
			        }			        
				}
			}
		}
		return false;
	}

	public boolean getUserDefinedAttributesVisibleForShape(EID eid) {
		// EIDs with no graph element report false.
		GraphElement element = graph.elementForEID(eid);
		if (element != null) {
			return graph.getUserDefinedAttributesVisible(element);
		} else {
			return false;
		}
	}
	
	public Object getUserDefinedAttribute(EID entity, String attrName) {
		// Returns null for an entity with no element, as well as for an absent attribute.
		GraphElement element = elementForKey(entity);
		return element != null ? graph.getAttribute(element, attrName) : null;
	}
	
	/**
	 * Only the first CSV record is read, with Excel quoting. For example, a,"b,c" gives the two
	 * fields a and b,c. Duplicates collapse, and a parse failure is printed and yields whatever
	 * was gathered so far.
	 */
	public static Set<String> setFromCSVString(String csvString) {
		Set<String> result = new HashSet<>();
		try {
		    CSVParser parser = CSVParser.parse(csvString, CSVFormat.EXCEL.builder().setDelimiter(',').build());
		    List<CSVRecord> lines = parser.getRecords();
		    if (!lines.isEmpty()) {
		        CSVRecord record = lines.get(0);
		        for (String field : record) {
		            result.add(field);
		        }
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
