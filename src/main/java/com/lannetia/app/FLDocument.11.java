package com.lannetia.app;
import com.lorrerel.GenericObjectList;
import com.lorrerel.MathUtils;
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
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.swing.undo.UndoableEdit;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID>
{
	private ResourceBundle			bndl = FLRes.r.getBundle();
	private DecisionGraph			graph;
	private boolean					projectManagementVisible;
	private Set<EID> 				selection;


	// Project End Date/Time

	public void setProjectEndDate( FLDate endDate )
	{
		// Passing a null time means a previously set end time is cleared.
		setProjectEndDate(endDate, null);
	}

	public void setProjectEndDate( FLDate endDate, FLTimeInterval endTime )
	{
		FLDate oldEndDate = (FLDate)getProjectEndDate();
		FLTimeInterval oldEndTime = (FLTimeInterval)getProjectEndTime();

		// Runs before the comparison, so it also happens when nothing changes.
		prepareForLayout();
		if ( !ObjectUtils.same(oldEndDate, endDate) || !ObjectUtils.same(oldEndTime, endTime) )
		{
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.project.end.date") );
			if ( !ObjectUtils.same(oldEndDate, endDate) )
				edit.addEdit( new GraphAttributeEdit<FLDate>(oldEndDate, endDate, "projectenddate", "fl.command.set.project.end.date", true) );
			if ( !ObjectUtils.same(oldEndTime, endTime) )
				edit.addEdit( new GraphAttributeEdit<FLTimeInterval>(oldEndTime, endTime, "projectendtime", "fl.command.set.project.end.date", true) );
			// A non-null date recomputes the schedule. A null date erases the project management
			// data into the same edit, so one undo restores both.
			if ( endDate != null )
			{
				performOperate( edit );

			}
			else
				eraseProjectManagementData(edit, true);
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit( edit );
			setNeedsLayout(true);
			
			edit.doNotification();
		}
	}

	public Object getProjectEndDate()
	{
		return graph.getProjectEndDate();
	}

	public Object getProjectEndTime()
	{
		return graph.getProjectEndTime();
	}

	// Schedule Basis

	public void setScheduleBasis( ScheduleBasis sb )
	{
		ScheduleBasis oldSB = getScheduleBasis();
		if( sb != oldSB )
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.schedule.basis") );
			// Both the current and the new basis must be non-null, since each is converted to its
			// attribute name.
			edit.addEdit( new GraphAttributeEdit<String>(oldSB.toAttributeName(), sb.toAttributeName(), "schedulebasis", "fl.command.set.schedule.basis", true) );
			performOperate( edit );
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit( edit );
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public ScheduleBasis getScheduleBasis()
	{
		return graph.getScheduleBasis();
	}

	// Calendar List - list of Workweek objects

	public GenericObjectList<Workweek> getCalendars()
	{
		return graph.getCalendars();
	}

	public void setCalendars( GenericObjectList<Workweek> calendarList, Map<Integer, Integer> calMap )
	{
		String cmdName = MessageFormat.format( bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.calendars") );
		DocumentEdit edit = new DocumentEdit(cmdName);
		boolean wasEdits = false;

		GenericObjectList<Workweek> currentCalendars = graph.getCalendars();

		// First, delete all the calendars not in calendarList...
		{
			Vector<Workweek> toDeleteList = new Vector<Workweek>();
			// Find the calendars in currentCalendars that are not in calendarList
			{
				for( Workweek currentCal : currentCalendars.elements() )
				{
					boolean found = false;
					for( Workweek cal : calendarList.elements() )
					{
						if( currentCal.getCalendarID() == cal.getCalendarID() )
						{
							found = true;
							break;
						}
					}
					if( !found )
					{
						toDeleteList.add( currentCal );
						wasEdits = true;
					}
				}
			}
			if( toDeleteList.size() > 0 )
			{
				for( Workweek currentCal : toDeleteList )
					graph.deleteCalendar( currentCal, edit );
				// The list is re-read so the lookups below see the state after the deletions.
				currentCalendars = graph.getCalendars(); // get the new list after deleting
			}
		}

		// Next, set or modify all the calendars in the new list
		for( Workweek cal : calendarList.elements() )
		{
			Workweek currentCal = currentCalendars.get( cal.getCalendarID() );
			if( ObjectUtils.different(currentCal, cal) )
			{
				graph.setCalendar( cal, edit );
				wasEdits = true;
			}
		}

		// Finally, if there are changes to the resources, update the graph accordingly
		if( calMap != null )
		{
			GenericObjectList<Resource> resourceList = graph.getResources();
			if( resourceList != null )
			{
				Iterator<Integer> it;
				it = calMap.keySet().iterator();
				while( it.hasNext() )
				{
					Integer oldCalID = it.next();
					Integer newCalID = calMap.get(oldCalID);
					for( Resource res : resourceList.elements() )
					{
						if( res.getCalendarID() == oldCalID )
						{
							Resource newRes = new Resource( res );
							newRes.setCalendarID(newCalID);
							graph.setResource( newRes, edit );
							wasEdits = true;
						}
					}
				}
			}
		}

		// The edit is always ended, added to undo and notified, even when empty. Operating and
		// re-layout happen only when something changed.
		if( wasEdits )
			performOperate( edit );

		edit.end();
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
		addUndoableEdit( edit );
		if( wasEdits )
			setNeedsLayout(true);
		edit.doNotification();
	}

	// Standard Workweek

	public void setStandardWorkweek( Workweek newWW )
	{
		Workweek oldWW = (Workweek)getStandardWorkweek();
		String editName = bndl.getString("fl.command.set.workweek");
		UndoableEdit nextUndoEdit = getUndoSystem().editToBeUndone();
		// A run of workweek changes to the same calendar collapses into one undo step. The
		// previous edit is undone and its old value becomes oldWW, so the new edit replaces it.
		if( nextUndoEdit instanceof DocumentEdit && ((DocumentEdit)nextUndoEdit).getFinishName().equals(editName) )
		{
			// The last undoable edit also set the standard workweek: check whether it set the same
			// workweek, or one with the same calendar ID, in which case that edit is undone first
			Vector<UndoableEdit> subEditList = ((DocumentEdit)nextUndoEdit).getUndoableEdits();
			if( subEditList.elementAt(0) instanceof GenericObjectList.SetElementEdit )
			{
				GenericObjectList.SetElementEdit ogoEdit = (GenericObjectList.SetElementEdit)subEditList.elementAt(0);
				Class<?> valueClass = ogoEdit.getValueClass(); // make sure it's a Workweek
				if( valueClass.equals(Workweek.class) )
				{
					Workweek undoEditNewWW = (Workweek)ogoEdit.getNewValue();
					if( ObjectUtils.same(undoEditNewWW, newWW) )
						return; // Same workweek as the last set
					if( undoEditNewWW.getCalendarID() == newWW.getCalendarID() )
					{
						oldWW = (Workweek)ogoEdit.getOldValue();
						myDocumentController().myWindow().getEditMenu().undo();
						// The undo brought the workweek back to the requested value, so there is
						// nothing left to record.
						if( ObjectUtils.same(oldWW, newWW) )
						{
							getUndoSystem().clearAllRedoes(); // Redo edit not useful anymore...
							return;
						}
					}
				}
			}
		}
		prepareForLayout();
		if( ObjectUtils.different(oldWW, newWW) )
		{
			DocumentEdit edit = new DocumentEdit(editName);
			// Adjust the project end time according to the hours-per-day in the new and current standard workweek objects.
			int endTimeSeconds = 0;
			FLTimeInterval projectEndTime = (FLTimeInterval)getProjectEndTime();
			if( projectEndTime != null )
			{
				Workweek oldWeek = (Workweek)getStandardWorkweek();
				double oldHoursPerDay = oldWeek != null ? oldWeek.getHoursPerDay() : 8;
				// Compensation example: old workweek 8 h/day, new 6 h/day, end time 5 h (18000 s).
				// 18000 differs from 28800, so the result is floor(-2*3600 + 18000) = 10800 s (3
				// h), then clamped to 0..21600. An end time equal to the old full working day is
				// left unchanged.
				if( projectEndTime.toSeconds() != (int)Math.floor(oldHoursPerDay * 3600) ) // Only compensate if project time is not working hours of old calendar
				{
					double hoursDiff = newWW != null ? newWW.getHoursPerDay() : 8;
					hoursDiff -= oldHoursPerDay;
					endTimeSeconds = (int)Math.floor( hoursDiff * 3600 + projectEndTime.toSeconds() );
					if( endTimeSeconds < 0 )
						endTimeSeconds = 0;
					if( endTimeSeconds > (int)Math.floor( newWW.getHoursPerDay() * 3600 ) )
						endTimeSeconds = (int)Math.floor( newWW.getHoursPerDay() * 3600 );
				}
			}
			graph.setWorkweek(newWW, edit);
			// A result of 0 leaves the project end time untouched. This covers both the case with
			// no compensation and a result clamped to 0.
			if( endTimeSeconds > 0 )
				graph.setProjectEndTime( new FLTimeInterval(endTimeSeconds), edit );
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			performOperate(edit);
			edit.end();
			addUndoableEdit( edit );
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public Object getStandardWorkweek()
	{
		return graph.getWorkweek();
	}

	// Completion

	public boolean canElementHaveDates( EID element )
	{
		return isEntity( element ) || isGroup(element);
	}

	public boolean canElementHaveEffort( EID element )
	{
		return isEntity( element );
	}

	public boolean canElementHaveResources( EID element )
	{
		return isEntity( element );
	}

	public boolean canAdjustCompletion( EID element )
	{
		boolean can = false;
		if ( getProjectStartDate() != null && FLApplication.myApp().isEditable() && FLApplication.myApp().hasFeatureSet(2) && entityForKey(element) != null )
		{
			Object effort = getEffort(element);
			// Completion can't be adjusted when the effort is zero hours
			can = !(effort instanceof FLTimeInterval) || ((FLTimeInterval)effort).toSeconds() != 0;
		}
		return can;
	}

	public Object getCompletion( EID element )
	{
		return graph.getCompletion( elementForKey(element) );
	}

	public void setCompletionOverlay( EID e, Double completion )
		throws OverlayException
	{
		// Applies directly with no undo edit. A null current completion counts as 0, and
		// completion must be non-null.
		graph.requireOverlay();
		Double oldCompletion = (Double)getCompletion(e);
		Double newCompletion = completion;
		if ( oldCompletion == null )
			oldCompletion = 0.0;
		if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldCompletion.doubleValue()) )
		{
			graph.setCompletion( entityForKey(e), newCompletion, null );
			graph.operate(null);
			updateAll();
		}
	}

	public void setCompletion( EID element, Double completion )
	{
		Double oldCompletion = (Double)getCompletion(element);
		Double newCompletion = completion;
		if ( oldCompletion == null )
			oldCompletion = 0.0;
		if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldCompletion.doubleValue()) )
		{
			prepareForLayout();
			String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.completion"));
			DocumentEdit edit = new DocumentEdit(cmdName);
			// The notification is attached to the edit as a post-operation instead of being posted
			// here.
			edit.setPostOperation( new Runnable() { public void run() { NotificationCenter.defaultCenter().postNotification(new Notification("PROJECT_MANAGEMENT_CHANGED", FLDocument.this)); }; });
			graph.setCompletion( graph.entityForEID(element), newCompletion, edit );
			edit.end();
			addUndoableEdit( edit );
			setNeedsLayout(true);
		}
	}

	public void setSelectedCompletion( Double completion )
	{
		try
		{
			// Ineligible elements are skipped silently here because errors are not requested.
			setCollectionCompletion( selection(), false, completion );
		}
		catch ( UnknownAttributeException e )
		{
			// Shouldn't happen; ignore
		}
	}

	public void setCollectionCompletion( Set<EID> elements, boolean shouldThrowErrors, Double newCompletion )
		throws UnknownAttributeException
	{
		if( elements != null )
		{
			Set<EID> toChangeCompletion = new HashSet<EID>();
			EID element;
			for( Iterator<EID> it = elements.iterator(); it.hasNext(); )
			{
				element = it.next();
				// With shouldThrowErrors, the first ineligible element throws before anything
				// changes, because changes are collected first and applied afterwards.
				boolean accept = canAdjustCompletion( element );
				if( accept )
				{
					Double oldCompletion = (Double)getCompletion(element);
					double oldVal = oldCompletion != null ? oldCompletion.doubleValue() : 0;
					if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldVal) )
						toChangeCompletion.add(element);
				}
				else if( shouldThrowErrors )
					throw new UnknownAttributeException("completion");
			}
			if( toChangeCompletion.size() > 0 )
			{
				prepareForLayout();
				String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.completion"));
				DocumentEdit edit = new DocumentEdit(cmdName);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				for( Iterator<EID> it = toChangeCompletion.iterator(); it.hasNext(); )
					graph.setCompletion( graph.entityForEID(it.next()), newCompletion, edit );
				performOperate( edit );
				edit.end();
				addUndoableEdit( edit );
				setNeedsLayout(true);
			}
		}
	}



	// Resource List - list of Resource objects

	public GenericObjectList<Resource> getResources()
	{
		return graph().getResources();
	}

	public void setResources( GenericObjectList<Resource> resourceList, Map<Integer, Integer> calMap )
	{
		String cmdName = MessageFormat.format( bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.resources") );
		DocumentEdit edit = new DocumentEdit(cmdName);
		boolean wasEdits = false;

		GenericObjectList<Resource> currentResources = getResources();
		// A copy is taken so that old-resource lookups and oldUtilization below compare against
		// the list as it was before this edit.
		if( currentResources != null )
			currentResources = (GenericObjectList<Resource>)currentResources.clone();

		// First, delete all the resources not in resourceList...
		{
			if( currentResources != null )
			{
				for( Resource currentRes : currentResources.elements() )
				{
					boolean found = false;
					if( resourceList != null )
					{
						for( Resource res : resourceList.elements() )
						{
							if( currentRes.getResourceID() == res.getResourceID() )
							{
								found = true;
								break;
							}
						}
					}
					if( !found )
						graph.deleteResource( currentRes, edit );
				}
			}
		}

		// Next, set or modify all the resources in the new list
		if( resourceList != null )
		{
			for( Resource res : resourceList.elements() )
			{
				Resource currentRes = null;
				if( currentResources != null )
					currentRes = currentResources.get( res.getResourceID() );
				if( ObjectUtils.different(currentRes, res) )
				{
					graph.setResource( res, edit );

					// Every resource modification needs to result in a re-layout, unless there were
					// no changes to the units or to the calendar
					boolean needRelayout = true;
					// Only a change of units or calendar needs a re-layout. prepareForLayout runs
					// once, before the first such change.
					if ( currentRes != null && currentRes.getUnits() == res.getUnits() && currentRes.getCalendarID() == res.getCalendarID() )
						needRelayout = false;
					if ( needRelayout )
					{
						if ( !wasEdits )
							prepareForLayout();
						wasEdits = true;
					}
				}
			}
		}

		// Remap the resource IDs of the entities, and adjust their efforts where the
		// total utilization of their resources has changed
		for( Vertex v : graph().entities() )
		{
			int[] oldResources = getResourceIDs( v.eid() );
			// Old utilization has to be measured before oldResources is remapped in place below.
			double oldUtilization = totalUtilization( oldResources, currentResources );
			{
				if( calMap != null && oldResources != null )
				{
					boolean changed = false;
					for( int i = 0; i < oldResources.length; i++ )
					{
						int oldResID = oldResources[i];
						Iterator<Integer> it = calMap.keySet().iterator();
						while( it.hasNext() )
						{
							Integer oldCalID = it.next();
							// Keys of calMap are matched against resource IDs here. The array is
							// overwritten in place, so afterwards it holds the new IDs.
							if( oldResID == oldCalID )
							{
								oldResources[i] = calMap.get(oldCalID);
								changed = true;
							}
						}
					}
					if( changed )
					{
						String newResourceString = Resource.ridsToString( oldResources );
						// An empty ID string is stored as null, clearing the attribute.
						graph.setResource( v, (newResourceString.length()>0 ? newResourceString : null), edit );
						if ( !wasEdits )
							prepareForLayout();
						wasEdits = true;
					}
				}
			}
			// New utilization uses the remapped IDs against the incoming list. The old utilization
			// used the original IDs against the pre-edit copy.
			double newUtilization = totalUtilization( oldResources, resourceList );
			if ( oldUtilization != newUtilization )
				adjustEffort( v.eid(), oldUtilization, newUtilization, edit );
		}

		if ( wasEdits )
		{
			performOperate(edit);
		}
		edit.end();
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
		addUndoableEdit( edit );
		if ( wasEdits )
			setNeedsLayout(true);
		edit.doNotification();
	}



	// Resource
	
	public boolean canHaveResource( EID element )
	{
		return isEntity(element);
	}

	public int[] getResourceIDs( EID element )
	{
		int[] result = null;
		if ( canHaveResource(element) )
		{
			Object o = graph().getResource(elementForKey(element));
			if ( o instanceof String )
				result = Resource.stringToRids((String)o);
		}
		return result;
	}

	public Resource[] getResources( EID element )
	{
		Resource[] result = null;
		if ( canHaveResource(element) )
		{
			Object o = graph().getResource(elementForKey(element));
			if ( o instanceof String )
			{
				int[] rids = Resource.stringToRids((String)o);
				if ( rids != null )
				{
					GenericObjectList<Resource> resources = graph().getResources();
					if ( resources != null )
					{
						// Resources are packed from the front. IDs with no matching resource leave
						// trailing null slots.
						result = new Resource[rids.length];
						int i = 0;
				// The labelled continue stops at the first match for each ID.
				next:	for ( int rid : rids )
							for ( Resource r : resources.elements() )
								if ( rid == r.getResourceID() )
								{
									result[i++] = r;
									continue next;
								}
					}
				}
			}
		}
		return result;
	}

	private boolean equalIntArrays( int[] a, int[] b )
	{
		// Two nulls are equal. A null and a non-null array are not.
		if ( a != null && b != null )
		{
 			return Arrays.equals(a, b);
		}
		else
			return a == null && b == null;
	}

	public double getResourceUnits( EID resourceEntity, int calendarID )
	{
		Object u = graph.getAttribute( vertexForKey(resourceEntity), "transient:resourceunits." + calendarID );
		// With no per-calendar units recorded, a resource counts as 1 unit.
		return u != null ? ((Double)u).doubleValue() : 1;
	}
	
	private void adjustEffort( EID element, double newUtilization, DocumentEdit edit )
	{
		Object ra = getResourceAssignment(element);
		if ( newUtilization > 0 )
		{
			if ( ra != null && ra.equals(ResourceAssignment.ASSIGN_FIXED_DURATION) )
			{
				Object effort = getEffort(element);
				if ( effort == null )
					return;
				FLTimeInterval fEffort = (FLTimeInterval)effort;
				double oldUtilization = 0;
				Resource[] oldResources = getResources(element);
				if ( oldResources != null )
					for ( Resource r : oldResources )
						oldUtilization += Math.min(r.getUtilization(), 1);
				// No current resources count as utilization 1, so the ratio never divides by zero.
				if ( oldUtilization == 0 )
					oldUtilization = 1;
				// Example: the current resources have utilizations 0.5 and 1.5 (capped to 1),
				// giving 1.5. With a new utilization of 3, 36000 s of effort becomes round(3 / 1.5
				// * 36000) = 72000 s. Only fixed-duration assignments are scaled.
				int seconds = (int)(Math.round(newUtilization / oldUtilization * fEffort.toSeconds()));
				graph.setEffort( elementForKey(element), new FLTimeInterval(seconds), edit );
			}
		}
	}

	// Resource Assignment

	private void adjustEffort( EID element, double oldUtilization, double newUtilization, DocumentEdit edit )
	{
		Object ra = getResourceAssignment(element);
		if ( oldUtilization > 0 && newUtilization > 0 )
		{
			if ( ra != null && ra.equals(ResourceAssignment.ASSIGN_FIXED_DURATION) )
			{
				Object effort = getEffort(element);
				if ( effort == null )
					return;
				FLTimeInterval fEffort = (FLTimeInterval)effort;
				// Example: utilization going from 2 to 1 halves the effort, so 36000 s becomes
				// 18000 s.
				int seconds = (int)(Math.round(newUtilization / oldUtilization * fEffort.toSeconds()));
				graph.setEffort( elementForKey(element), new FLTimeInterval(seconds), edit );
			}
		}
	}

	private double totalUtilization( int[] ids )
	{
		return totalUtilization( ids, getResources() );
	}

	private double totalUtilization( int[] ids, GenericObjectList<Resource> resources )
	{
		double total = 0.0;
		if ( ids != null && resources != null )
			for ( int id : ids )
			{
				Resource resource = resources.get(id);
				if ( resource != null )
					total += Math.min( resource.getUtilization(), 1 );
			}
		// Each resource counts at most 1, and unknown IDs are skipped. Example: IDs with
		// utilizations 0.5 and 2 give 1.5. Returns 1.0 rather than 0 when nothing counts, so
		// callers can divide by the result.
		return total != 0.0 ? total : 1.0;
	}

	public void setSelectedResource( int[] ids )
	{
		try
		{
			setCollectionResource( selection(), false, ids );
		}
		catch ( UnknownAttributeException e )
		{
			// Shouldn't happen; ignore
		}
	}

	public void setCollectionResource( Set<EID> elements, boolean shouldThrowErrors, int[] ids )
		throws UnknownAttributeException
	{
		if( elements != null )
		{
			Set<EID> toChangeResources = new HashSet<EID>();
			// Computed once from the current resource list and shared by every selected element.
			double newUtilization = totalUtilization( ids );
			EID element;
			for( Iterator<EID> it = elements.iterator(); it.hasNext(); )
			{
				element = it.next();
				boolean accept = canHaveResource( element );
				if( accept )
				{
					if ( !equalIntArrays( getResourceIDs(element), ids) )
						toChangeResources.add(element);
				}
				else if( shouldThrowErrors )
					throw new UnknownAttributeException("resource");
			}
			if( toChangeResources.size() > 0 )
			{
				prepareForLayout();
				String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.resource"));
				DocumentEdit edit = new DocumentEdit(cmdName);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				// Null ids clears the resource attribute of each element.
				String idString = ids != null ? Resource.ridsToString(ids) : null;
				for( Iterator<EID> it = toChangeResources.iterator(); it.hasNext(); )
				{
					element = it.next();
					// This must run before setResource. adjustEffort reads the element's current
					// resources to get the old utilization.
					adjustEffort( element, newUtilization, edit );
					graph.setResource( graph.entityForEID(element), idString, edit );
				}
				performOperate( edit );
				edit.end();
				addUndoableEdit( edit );
				setNeedsLayout(true);
				edit.doNotification();
			}	
		}
	}

	
	// Start/End Dates/Times

	public Object getStartDate( EID e )
	{
		return graph.getStartDate( elementForKey(e) );
	}

	public Object getPreferStartDate( EID e )
	{
		return graph.getPreferStartDate( elementForKey(e) );
	}

	public void setStartDate( EID e, FLDate startDate, FLDate preferStartDate )
		throws OverlayException
	{
		// Non-entities are ignored without error.
		if ( !isEntity(e) )
			return;
		FLDate oldStartDate = (FLDate)getStartDate(e);
		FLDate oldPreferStartDate = (FLDate)getPreferStartDate(e);
		if ( !ObjectUtils.same(startDate, oldStartDate) || !ObjectUtils.same(preferStartDate, oldPreferStartDate) )
		{
			GraphElement element = graph.elementForEID(e);
			boolean pmVisible = isProjectManagementVisible();
			// Layout work is done only while project management is visible.
			if ( pmVisible )
				prepareForLayout();
			Set<EID> elements = new HashSet<EID>();
			elements.add(e);
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.start.date"), elements, elements, true );
			if ( !ObjectUtils.same(startDate, oldStartDate) )
			{
				// The graph is changed directly with no edit. The ProjectDateEdit added alongside
				// is what undo replays.
				edit.addEdit( new ProjectDateEdit(e, oldStartDate, startDate, false, false) );
				graph.setStartDate( element, startDate, null );
			}
			if ( !ObjectUtils.same(preferStartDate, oldPreferStartDate) )
			{
				edit.addEdit( new ProjectDateEdit(e, oldPreferStartDate, preferStartDate, false, true) );
				graph.setPreferStartDate( element, preferStartDate, null );
			}
			performOperate( edit );
			edit.end();
			addUndoableEdit( edit );
			projectManagementChanged(e);
			if ( pmVisible )
				setNeedsLayout(true);
		}
	}

	public boolean setSelectedStartDate( FLDate startDate, FLDate preferStartDate )
	{
		return setSelectedDate( startDate, preferStartDate, false );
	}

	public Object getStartTime( EID e )
	{
		return graph.getStartTime( elementForKey(e) );
	}

	// End Date/Time

	public Object getEndDate( EID e )
	{
		return graph.getEndDate( elementForKey(e) );
	}

	public Object getPreferEndDate( EID e )
	{
		return graph.getPreferEndDate( elementForKey(e) );
	}
}
