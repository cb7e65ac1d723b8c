/*
 * Schedules one task at a time. It finds the earliest moment the task may begin, using a preferred
 * start date, a preferred end date, or the latest end among its schedulable predecessors. It then
 * searches each assigned resource's free-time ranges for a moment they all share. It spreads the
 * effort over the resources' workdays with calcEndDate, or with calcStartDate working backward
 * when only a preferred end date is given. The pass is redone when the result overruns a free
 * range, and the dates, per-resource usage and running project bounds are then written back as
 * graph attributes recorded in the given edit. The vector of scheduled resources and the two
 * scratch date holders are fields reused by every call, and couldDriftLater reuses the same
 * vector, so calls must not overlap.
 */
package com.lannetia.app.project;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.Vector;

import javax.swing.undo.UndoableEdit;

/**
 * BasicForwardScheduler places each schedulable task after its in-adjacent tasks, or at its preferred
 * start or end date, into the free time of the resources assigned to it, and records the resulting
 * start and end dates and times on the task.
 */

public class BasicForwardScheduler extends Scheduler 
{
  static boolean debugScheduling = false;

    /**
     * Decides which vertices take part in scheduling. Vertices it rejects still pass on
     * predecessor durations and are looked through when predecessors are gathered.
     */
    private GraphElementFilter f;
    /**
     * Cleared at the start of each scheduling pass and in couldDriftLater. After a task is
     * scheduled it still holds that task's resources.
     */
    private Vector<ResourceInfo> mScheduledResources = new Vector<ResourceInfo>();	// Vector of ResourceInfo objects for this scheduling pass

    /**
     * Scratch value passed to calcEndDate and calcStartDate. Its date and timeUsed are the input
     * moment, and on return they hold the far end of the task, along with its utilization and
     * duration.
     */
    private Workweek.TaskInfo mTaskInfo = new Workweek.TaskInfo();
    /**
     * Receives the first moment the calc methods allocate: the start when working forward, the end
     * when working backward.
     */
    private TaskDateTime mTaskDateTime = new TaskDateTime();

    /**
     * constructor
     */
    public BasicForwardScheduler(GraphElementFilter f)
    {
	this.f = f;
    }


    /**
     * checks with the filter whether a task is relevant to scheduling.
     * @param v Vertex of the task
     * @return true if the task is relevant for scheduling
     */
	public boolean canSchedule(Vertex v)
    {
		return f.canSchedule(v);
    }
    

    /**
     * find the relevant in-coming tasks for a specific task, looking through
     * in-adjacent vertices that are not schedulable. 
     * @param graph dependency graph
     * @param v Vertex of the task
     * @param inVector Vector<Vertex> the in-coming tasks are appended to
     * @return inVector with all the relevant in-coming tasks 
     */
    public Vector<Vertex> appendInAdjacentEntities
    (AbstractGraph graph, Vertex v, Vector<Vertex> inVector)
    {
		// Non-schedulable predecessors are replaced by their own predecessors, recursively, so
		// only schedulable vertices are collected. A vertex reachable along several paths is
		// appended once per path, and the recursion relies on the graph having no cycles.
		for (Vertex w : graph.inAdjacents(v))
		{
		    if (f.canSchedule(w))
				inVector.add(w);
		    else
				appendInAdjacentEntities(graph, w, inVector);
		}
		
		// The same vector passed in is returned, so a caller can pass a fresh one and use the
		// result directly.
		return inVector;
    }


    /**
     * fetches time used by a specific task. 
     * @param graph dependency graph
     * @param v Vertex for task in question
     * @return int total time used for the task, 0 by default
     */
    public static int getUsedTime(AbstractGraph graph, Vertex v)
    {
		// The value is written by the scheduling pass as the task's end time in seconds into its
		// end day. Unscheduled vertices have none and count as 0.
		Object usedTimeObj = graph.getAttribute(v, "transient:usedtime");
		return (usedTimeObj != null) ? ((Integer)usedTimeObj).intValue() : 0;
    }


    /**
     * fetches effort by a key for a task. Supports interval objects, and falls back
     * to a number of seconds under effortKey.
     */
    public static Object getEffortByKey(AbstractGraph graph, GraphElement v, String key, String effortKey)
    {
    	// An interval stored under key is returned as is. A value of any other type under key is
    	// ignored.
    	Object effortObject = graph.getAttribute(v, key);
    	if (effortObject instanceof FLTimeInterval)
			return effortObject;

    	// The fallback must be a Number of seconds; any other type fails the cast. When both keys
    	// are absent the result is null.
    	effortObject = graph.getAttribute(v, effortKey);
    	if (effortObject != null)
    		return FLTimeInterval.fromSeconds(((Number)effortObject).doubleValue(), 8.);
    	
    	return null;
    }


    /**
     * fetches assignment type by a key for a task. Default is "FIXED_EFFORT".
     */
    public static ResourceAssignment getResourceAssignment(AbstractGraph graph, GraphElement v, String key)
    {
    	// The attribute must be a String naming an assignment type when present.
    	String assign = (String)graph.getAttribute(v, key);
    	return assign != null ? ResourceAssignment.fromAttributeName(assign) :
							ResourceAssignment.ASSIGN_FIXED_EFFORT;
    }

  
    /**
     * Schedule a task. 
     * @param graph dependency graph
     * @param v Vertex of task in question
     * @param edit edit the attribute changes are recorded in
     * @return true if scheduling of task was successful
     */
    @Override
    public boolean schedule(AbstractGraph graph, GraphElement v, UndoableEdit edit)
    {
		// Every schedule call goes through the interval-based effort path.
		return scheduleEffortAsFLTimeInterval(graph, v, edit);
    }


    /**
     * Returns false without setting dates for a vertex the filter rejects, and true after writing
     * the dates, times, utilization, durations and per-resource attributes. Predecessors must
     * already be scheduled, since their end dates are read.
     */
    private boolean scheduleEffortAsFLTimeInterval(AbstractGraph graph, GraphElement e, UndoableEdit edit)
    {
		boolean sentinelError = false;		// keep track of whether task start/end is within window
		boolean debugPrint = false;
		Vertex v = (Vertex)e;

		// Holds the largest predecessor cumulative duration, starting at 0, not an average.
		Double meanPredDuration = Double.valueOf(0);


//		Returns true if the task is successfully scheduled, or
//		false if the object we received wasn't scheduleable.
		

		Double totalPredDuration;
		// Cleared before the filter check, so non-schedulable vertices lose the attribute as well.
		graph.setAttribute(e, "criticalpath", null, edit);

		// Only direct in-edges are read. Non-schedulable predecessors still carry the value
		// forward because they store the largest inherited value below. For example, predecessors
		// at 3.0 and 5.0 give 5.0.
		for (Edge edge : graph.inEdges(v))
		{
		    // The task inherits the longest cumulative duration of its direct predecessors,
		    // compared by their full values.
		    totalPredDuration = (Double)graph.getAttribute(graph.source(edge), "transient:cumulativeduration");
		    if (totalPredDuration != null && totalPredDuration > meanPredDuration)
		    	meanPredDuration = totalPredDuration;
		    
		}
		
		// A rejected vertex passes the inherited duration on unchanged, so its successors see the
		// same value its predecessors had.
		if (!f.canSchedule(e))
		{
		    graph.setAttribute(e, "transient:mexpredduration", meanPredDuration, edit);
		    graph.setAttribute(e, "transient:cumulativeduration", meanPredDuration, edit);
		    return false;
		}

		// These checks run only with Java assertions enabled. mInfo and mStandardWorkweek come
		// from the Scheduler base class and must be set before scheduling.
		assert(mInfo != null): "mInfo not created";
		assert(mStandardWorkweek != null): "mStandardWorkweek not initialized";

		// Seconds in a standard workday. This is the default effort and the unit for turning
		// effort into days.
		int stdhrs = mStandardWorkweek.getHoursPerDayInSeconds();
		
		// Raised below to the longest per-day length among the task's resources. It is used as the
		// time of day on the preferred end date when scheduling backward.
		int mostResourceWorkAvail = stdhrs;

		// For fixed units with n resources, each range must offer at least 1/n of the resource's
		// units. With 4 resources the check uses 0.25 × units.
		double unitShare = 1.0;		// units each resource must have free for the task

		double utilization;

		FLDate workDate;
		int workUsed;
		FLTimeInterval workTime;
		FLDate startDate;
		int startUsed;
		FLDate endDate;
		int endUsed;

		boolean fixedUnitsReduced = false;
		ResourceAssignment resourceAssignment = getResourceAssignment(graph, e, "assignment");

		FLTimeInterval efforttime = (FLTimeInterval)getEffortByKey(graph, v, "efforttime", "effort");
		// With no effort attribute the task takes one standard day. An explicit zero interval
		// keeps 0 and is handled as a zero-length task.
		int effort = efforttime != null ? efforttime.toSeconds() : stdhrs;

		// A graph-level attribute, read without an element.
		FLDate pdate = (FLDate)graph.getAttribute("projectstartdate");
		assert pdate != null: "PROJECT_START_DATE not set";
		FLDate preferstartdate = (FLDate)graph.getAttribute(v, "preferstartdate");
		FLDate preferenddate = (FLDate)graph.getAttribute(v, "preferenddate");
		FLDate firstPreferredDate = pdate.addDays(0, mStandardWorkweek);
		int firstPreferredTime = 0;
		// Determine desired start
	
		if (preferstartdate != null)
		{
		    // A preferred start date wins over a preferred end date and over predecessors.
		    firstPreferredDate = preferstartdate;
		}
		else if (preferenddate != null)
		{
		    // Effort is rounded up to whole standard days and stepped back from the preferred end.
		    // For example, 36000 s of effort over 28800 s days gives (36000+28799)/28800 = 2
		    // workdays earlier.
		    firstPreferredDate = preferenddate.addDays(-((effort + stdhrs - 1) / stdhrs), mStandardWorkweek);
		}
		else if (graph.inDegree(v) > 0)
		{
		    Vector<Vertex> inv = appendInAdjacentEntities(graph, v, new Vector<Vertex>());
		    FLDate tmpPredEndDate;
		    // Starting from the distant past lets the first predecessor end date win the
		    // comparison.
		    firstPreferredDate = FLDate.distantPast();
		    // The latest predecessor end date wins. On equal end dates the largest used time wins,
		    // so the task begins after the last of them finishes that day.
		    for (Vertex w : inv)
		    {
				tmpPredEndDate = (FLDate)graph.getAttribute(w, "enddate");
				assert tmpPredEndDate != null: "END_DATE of in-adjacent entity not set";
				if (firstPreferredDate.isEarlierThanDate(tmpPredEndDate))
				{
				    firstPreferredDate = tmpPredEndDate;
				    firstPreferredTime = getUsedTime(graph, w);
				}
				else if (firstPreferredDate.equals(tmpPredEndDate))
				{
				    int tmpUsedTime = getUsedTime(graph, w);
				    if (firstPreferredTime < tmpUsedTime) firstPreferredTime = tmpUsedTime;
				}
	    	}
		}
		
		workDate = firstPreferredDate;
		workUsed = firstPreferredTime;

		// Each pass finds a common start, computes the span and checks it against the free ranges.
		// A redo moves workDate and workUsed forward and tries again.
		while (true)
		{
			mScheduledResources.clear();
			
			// Resource ids are stored on the task as one string, which collectScheduledResources
			// turns into ResourceInfo entries.
			String rids = (String)graph.getAttribute(v, "resource");
	
			if (rids != null)
			{
			    collectScheduledResources(mScheduledResources, graph, rids, false);
	
			    if (!fixedUnitsReduced
				    && mScheduledResources.size() > 1
					&& resourceAssignment == ResourceAssignment.ASSIGN_FIXED_UNITS)
			    {
					// For example, 3 resources under fixed units give a share of 1/3.
					unitShare = 1.0 / mScheduledResources.size();
			    }
	
			    // Search for a range for each resource that will fit the task.
			    for (ResourceInfo ri: mScheduledResources)
			    {
					int resourceHours = ri.mWorkweek.getHoursPerDayInSeconds();
					FLDate slotDate = workDate;
					int slotUsed = workUsed;
					// When the candidate time is already past this resource's day, or the day is
					// not one of its workdays, the search starts at the next workday at time 0.
					// Only this resource's search point moves; workDate is unchanged.
					if (slotUsed >= resourceHours || !ri.mWorkweek.isWorkDay(slotDate))
					{
					    slotUsed = 0;
					    slotDate = slotDate.addDays(1, ri.mWorkweek);
					}
					// timeRangeIndex is the index into mFreeTimeArray that the alignment loop
					// below starts from.
					ri.timeRangeIndex = ri.findOpenSlot(slotDate, new FLTimeInterval(slotUsed), false);
					if (debugPrint)
				    {
						System.out.println("Possible range for " + ri.mResource.getName() + " "
								+ workDate + " " + workUsed + ": " + ri.mFreeTimeArray.get(ri.timeRangeIndex));
				    }
				    // Keeps a graph-wide maximum of resource day lengths; the attribute must
				    // already hold an Integer. It is set with a null edit, so this change is not
				    // recorded for undo.
				    if (((Integer)graph.getAttribute("transient:mostresourcework")) < resourceHours)
				    	graph.setAttribute("transient:mostresourcework", resourceHours, null);

					if (mostResourceWorkAvail < resourceHours)
					    mostResourceWorkAvail = resourceHours;						
			    }
	
			    // i counts resources whose current range accepts the candidate time. Any move of
			    // the candidate resets it to 1, because the resource that caused the move now
			    // fits, and the loop ends once all of them agree.
			    int i=0;
			    workTime = new FLTimeInterval(workUsed);
			    while (i < mScheduledResources.size())
			    {
				for (ResourceInfo ri: mScheduledResources)
				{
				    FreeTime ft = ri.mFreeTimeArray.get(ri.timeRangeIndex);
				    // The range opens after the candidate, so the candidate jumps to the range
				    // start.
				    if (ft.startIsLaterThan(workDate, workTime))
				    {
						workDate = ft.mStartDate;
						workTime = ft.mStartTime;
						i=1;
				    }
				    else if (!ft.finishIsEarlerThan(workDate, workTime) &&
					     !(ft.mUnits < unitShare*ri.mUnits))
				    {
				    	i++;
					}
				    else if (ri.timeRangeIndex < ri.mFreeTimeArray.size()-1)
				    {
						ft = ri.mFreeTimeArray.get(++ri.timeRangeIndex);
						workDate = ft.mStartDate;
						workTime = ft.mStartTime;
						i=1;
				    }
				    else
				    {
				    	// A resource with no later range is counted as fitting so the search can
				    	// end.
				    	i++;
					}

				    // Leaving the for loop here also ends the while, since i now equals the size.
				    if (i == mScheduledResources.size())
				    	break;
				}
			    }
	
			    workUsed = workTime.toSeconds();
	
			    // Resets each resource's working state to the agreed start before the calc methods
			    // update it.
			    for (ResourceInfo ri: mScheduledResources)
			    {
					ri.workDate = workDate;
					ri.workUsed = workUsed;
					ri.startDate = null;
					ri.startUsed = 0;
					ri.baseStartDate = ri.workDate;
					ri.baseStartUsed = ri.workUsed;
					ri.extendedRangeIndex = ri.timeRangeIndex;
			    }
			}
	
			// The project start time only applies to tasks with effort that begin on the project
			// start date. It raises the time of day, never lowers it.
			if (effort != 0 && pdate.isEqualToDate(workDate))
			{
			    // project start time constraint
			    FLTimeInterval ptime = (FLTimeInterval)graph.getAttribute("projectstarttime");
			    if (ptime != null)
			    {
			    	int ptime_sec = ptime.toSeconds();
			    	if (workUsed < ptime_sec) workUsed = ptime_sec;
			    }
			}
	
			// With only a preferred end date the task is scheduled backward from the end of that
			// day.
			if (preferenddate != null && preferstartdate == null)
			{
			    mTaskInfo.date = preferenddate;
			    mTaskInfo.timeUsed = mostResourceWorkAvail;
			    mTaskInfo.other= graph.getAttribute(v,"title");
			    for (ResourceInfo ri: mScheduledResources)
			    {
					// Each resource's workDate is pushed past the preferred end, either by
					// ceil(effort / (day length × units)) days or to the day after the preferred
					// end. calcStartDate then resets it to the end of a workday. For example,
					// 57600 s at 28800 s days and 0.5 units gives 4 days.
					double tmpUtilization = ri.mUnits;
					FLDate redoDateWithUtilization = ri.workDate.addDays(
									(int)Math.ceil(effort / (ri.mWorkweek.getHoursPerDayInSeconds() * tmpUtilization)),
									ri.mWorkweek);
	
					if (redoDateWithUtilization.isLaterThanDate(preferenddate))
					    ri.workDate = redoDateWithUtilization;
					else
					    ri.workDate = preferenddate.addDays(1, ri.mWorkweek);
			    }
	
			    calcStartDate(mTaskInfo, effort, resourceAssignment, mStandardWorkweek,
					  mScheduledResources, mTaskDateTime);
	
			    // Backward roles are swapped: mTaskDateTime holds the end and mTaskInfo the start.
			    // This branch skips the free-range check.
			    assert mTaskDateTime.date != null && mTaskInfo.date != null: "calcStartDate failed";
			    endDate = mTaskDateTime.date;
			    endUsed = mTaskDateTime.used;
	
			    startDate = mTaskInfo.date;
			    startUsed = mTaskInfo.timeUsed;
			    utilization = mTaskInfo.utilization;
			    break;
			}
		
			// A preferred start replaces the aligned moment and starts at the beginning of that
			// day.
			if (preferstartdate != null)
			{
			    workDate = preferstartdate;
			    workUsed = 0;
			}
	
			mTaskInfo.date = workDate;
			mTaskInfo.timeUsed = workUsed;
			mTaskInfo.other = graph.getAttribute(v, "title");
			
	        calcEndDate(mTaskInfo, effort, resourceAssignment, mStandardWorkweek,
					mScheduledResources, mTaskDateTime);
	
			assert mTaskDateTime.date != null && mTaskInfo.date != null: "calcEndDate failed";
			// calcEndDate records the first allocated slice in mTaskDateTime, which is the start.
			// mTaskInfo ends at the finish.
			startDate = mTaskDateTime.date;
			startUsed = mTaskDateTime.used;
			endDate = mTaskInfo.date;
			endUsed = mTaskInfo.timeUsed;

			utilization = mTaskInfo.utilization;

			// Tasks with a preferred start are not redone. Finishing after a preferred end date
			// marks an error.
			if (preferstartdate != null)
			{
			    sentinelError = (preferenddate != null &&
					     endDate.isLaterThanDate(preferenddate));
			    break;
			}

			if (debugPrint)
			{
			    System.out.print("");
			}
	
			boolean redo = false;
			for (ResourceInfo ri: mScheduledResources)
			{
			    FreeTime ft= ri.mFreeTimeArray.get(ri.timeRangeIndex);
			    // The range check pairs startDate with the end time of day, and the loop below
			    // uses the real end date and time.
			    FLTimeInterval _rangeCheckTime = new FLTimeInterval(endUsed);
			    FLTimeInterval _endUsed = new FLTimeInterval(endUsed);
			    // The share of the resource the task occupies. A value of exactly 1.0 means the
			    // task cannot extend into a neighbouring range.
			    double tmpUtilization = utilization*ri.mResource.getUnits();
			    int extendedRangeIndex = ri.timeRangeIndex;
			    if (debugPrint)
			    {
					System.out.println(ri.mResource.getName() + " " + startDate + " " + startUsed + " "
						   + endDate + " " + endUsed + " " +  ri.timeRangeIndex + " " + ft);
			    }
			    
			    // When the check moment is at or past the range finish, the pass is redone from
			    // startDate at endUsed. continue skips this resource's extension loop, and redo
			    // also stops the loops of later resources.
			    if (compare(startDate, _rangeCheckTime, ft.mFinishDate, ft.mFinishTime) >= 0)
			    {
					// Not enough time in current range
					redo = true;
					workDate = startDate;
					workUsed = endUsed;
					continue;
			    }
	
			    while (!redo && ft.finishIsEarlerThan(endDate, _endUsed))
			    {
				// Doesn't end in current range.
				// If the following range is adjacent and has enough units, extend into it;
				// otherwise start over at the following range.
				if (tmpUtilization == 1.)
				{
					redo = true;
					ft = ri.mFreeTimeArray.get(ri.timeRangeIndex+1);
					workDate = ft.mStartDate;
					workUsed = ft.mStartTime.toSeconds();
					break;
				}
				else
				{
					// At partial utilization the task may run on into the next range only if it
					// directly follows the current one and offers enough units. Otherwise it
					// restarts at the range after timeRangeIndex.
					FreeTime nextft = ri.mFreeTimeArray.get(extendedRangeIndex+1);
					if (!ft.adjacentPredecessorTo(nextft) || nextft.mUnits < tmpUtilization)
					{
						redo = true;
						ft = ri.mFreeTimeArray.get(ri.timeRangeIndex+1);
						workDate = ft.mStartDate;
						workUsed = ft.mStartTime.toSeconds();
						break;
					}
					else
					{
						// Each successful extension is saved on the resource as
						// extendedRangeIndex.
						ft = nextft;
						extendedRangeIndex = extendedRangeIndex + 1;
						ri.extendedRangeIndex = extendedRangeIndex;
					    if (debugPrint)
						{
						    System.out.println("Extend? "+ri.extendedRangeIndex +" "+ ft);
						}
					}
				}
			    }
			}
	
			// Any resource asking for a redo repeats the whole pass with the new workDate and
			// workUsed.
			if (redo)
			{
			    if (debugPrint)
				{
				    System.out.println("redo");
				}
			    continue;
			}
	
			break;
		}

		// Times are stored as intervals of seconds into the day.
		graph.setAttribute(v, "startdate", startDate, edit);
		FLTimeInterval startTime = new FLTimeInterval(startUsed);
		graph.setAttribute(v, "starttime", startTime, edit);
		graph.setAttribute(v, "enddate", endDate, edit);
		FLTimeInterval endTime = new FLTimeInterval(endUsed);
		graph.setAttribute(v, "endtime", endTime, edit);
		graph.setAttribute(v, "utilization", utilization, edit);
	    // Duration is the allocated seconds from the calc method. Cumulative duration adds it to
	    // the largest predecessor value, and successors read it in their own pass.
	    graph.setAttribute(v, "transient:actualduration", mTaskInfo.duration, edit);
	    graph.setAttribute(v, "transient:mexpredduration", meanPredDuration, edit);
	    graph.setAttribute(v, "transient:cumulativeduration", meanPredDuration + mTaskInfo.duration, edit);
		// Read back by getUsedTime when a successor ends on the same date.
		graph.setAttribute(v, "transient:usedtime", endUsed, edit);
		for (ResourceInfo ri: mScheduledResources)
		{
			int resourceID = ri.mResource.getResourceID();
		    // Per-resource values are stored under the key with the resource id appended.
		    graph.setAttribute(v, "transient:resourceuse." + resourceID, Double.valueOf(ri.accumulated), edit);
		    graph.setAttribute(v, "transient:resourcestartdate." + resourceID, ri.startDate, edit);
		    graph.setAttribute(v, "transient:resourcestarttime." + resourceID, new FLTimeInterval(ri.startUsed), edit);
		    graph.setAttribute(v, "transient:resourceunits." + resourceID, ri.mUnits, edit);

		    // The resource's next free moment is the task end. An end at or past the resource's
		    // day length moves to the next workday at time 0.
		    FLDate nextDate = endDate;
		    int nextUsed = endUsed;
		    if (nextUsed >= ri.mWorkweek.getHoursPerDayInSeconds())
			{
			    nextDate = nextDate.addDays(1, ri.mWorkweek);
			    nextUsed = 0;
			}

		    graph.setAttribute(v, "transient:resourcenextdate." + resourceID, nextDate, edit);
		    graph.setAttribute(v, "transient:resourcenexttime." + resourceID, new FLTimeInterval(nextUsed), edit);

		    // A true result from addTask counts as a preferred-date error. The third argument is
		    // true only while no error has been found and the task has a preferred date.
		    sentinelError |= ri.addTask(graph, v, !sentinelError && (preferstartdate != null || preferenddate != null), preferstartdate != null || preferenddate != null, edit);
		}

		if (sentinelError)
		{
		    // The flag is set only when absent, so an existing value is not rewritten into the
		    // edit.
		    if (graph.getAttribute(v, "transient:preferdateerror") == null)
			graph.setAttribute(v, "transient:preferdateerror", Boolean.TRUE, edit);
		}
		else
		{
		    graph.setAttribute(v, "transient:preferdateerror", null, edit);
		}

		// Keeps the earliest start seen across scheduled tasks, comparing the time of day only on
		// the same date.
		if (mActualProjectStartDate == null
		    || startDate.isEarlierThanDate(mActualProjectStartDate)
		    || (startDate.isEqualToDate(mActualProjectStartDate)
			&& startTime.isEarlierThan(mActualProjectStartTime)))
		{
		    mActualProjectStartDate = startDate;
		    mActualProjectStartTime = startTime;
		}

		// Keeps the latest finish seen in the same way.
		if (mActualProjectFinishDate == null
		    || endDate.isLaterThanDate(mActualProjectFinishDate)
		    || (endDate.isEqualToDate(mActualProjectFinishDate)
			&& endTime.isLaterThan(mActualProjectFinishTime)))
		{
		    mActualProjectFinishDate = endDate;
		    mActualProjectFinishTime = endTime;
		}

	
		return true;
    }


    /**
     * Recursive binary search. It requires start ≤ end and tasks ordered by start date and time.
     * For example, with starts [Mon 0h, Mon 4h, Tue 0h] and a search for Mon 2h, middle 1 is not
     * earlier, so it searches 0..1. Middle 0 is earlier, so it searches 1..1 and returns 1.
     */
    static private int closestLaterTaskToDateTime(SearchData searchData, int start, int end)
    {
		// Binary search between start and end for the first task that starts at or
		// after the date and time passed; returns -1 if there is none.
	
		Vertex v_start = searchData.tasks.get(start);
		FLDate dates = (FLDate)(searchData.graph.getAttribute(v_start,"startdate"));
		FLTimeInterval times = (FLTimeInterval)(searchData.graph.getAttribute(v_start,"starttime"));
		if (start == end)
		{
		    if (dates.isLaterThanDate(searchData.date) ||
				(dates.isEqualToDate(searchData.date) && !times.isEarlierThan(searchData.time)))
		    	return start;
		    else
		    	return -1;
		}
	
		int middle = start + (end - start)/2;
		Vertex v_middle = searchData.tasks.get(middle);
		FLDate mdates = (FLDate)(searchData.graph.getAttribute(v_middle,"startdate"));
		FLTimeInterval mtimes = (FLTimeInterval)(searchData.graph.getAttribute(v_middle,"starttime"));
		if (searchData.date.isEarlierThanDate(mdates) ||
			(searchData.date.isEqualToDate(mdates) && !mtimes.isEarlierThan(searchData.time)))
		{
		    return closestLaterTaskToDateTime(searchData, start, middle);
		}
		else
		{
		    int better = closestLaterTaskToDateTime(searchData, middle+1, end);
		    if (better == -1)
		    	return -1;
		    else
		    	return better;
		}
    }


    /**
     * Returns true only when the earliest dependent start and each resource's next assigned task
     * both fall strictly after this task's end. An end within a quarter of the day's end counts as
     * the next workday at time 0.
     */
    public boolean couldDriftLater(AbstractGraph graph, GraphElement e)
    {
	
		// Checks whether the task could be shifted later: the earliest of its dependents
		// must start after the task's end, and so must the next task on each of its resources.
	
		// Get the dependents to see if the next dependent happens after the current finish.
	
		Vertex v = (Vertex)e;
	
		// The project end is the upper bound. Each dependent that starts earlier replaces it.
		FLDate suggestedDate = (FLDate)graph.getAttribute("projectenddate");
		FLTimeInterval suggestedTime = (FLTimeInterval)graph.getAttribute("projectendtime");
		
		for (Edge edge : graph.outEdges(v))
		{
			Vertex targetVertex = graph.target(edge);
		    FLDate targetDate = (FLDate)graph.getAttribute(targetVertex, "startdate");
		    FLTimeInterval targetTime = (FLTimeInterval)graph.getAttribute(targetVertex, "starttime");

		    // On a workday, a dependent starting at or below 0.25 is treated as starting at the
		    // beginning of the day, so tiny offsets do not count.
		    if (mStandardWorkweek.isWorkDay(targetDate))
			{
			    double targetHour = targetTime.toDouble();
			    double stdHour = mStandardWorkweek.getHoursPerDay() - targetHour;
			    final double HR_EPSILON = .25; // Avoid floating-point problems
			    if (targetHour <= HR_EPSILON)
				targetTime = new FLTimeInterval(0);
			}

		    if (suggestedDate != null)
			{

				if (targetDate.isEarlierThanDate(suggestedDate))
				{
				    suggestedDate = targetDate;
				    suggestedTime = targetTime;
				}
				else if (targetDate.isEqualToDate(suggestedDate) && targetTime.isEarlierThan(suggestedTime))
				{
				    suggestedTime = targetTime;
				}
			}
		    else
			{
			    suggestedDate = targetDate;
			    suggestedTime = targetTime;
			}
		}

		// The task must already have end date and time attributes.
		FLDate date = (FLDate)graph.getAttribute(e, "enddate");
		FLTimeInterval time = (FLTimeInterval)graph.getAttribute(e, "endtime");
		
		// For example, with an 8-hour standard day an end at 7.8 becomes the next workday at 0.
		FLDate nextPossibleDate = date;
		FLTimeInterval nextPossibleTime = time;
		// an end near the end of the work day counts as the start of the next work day
		if (nextPossibleTime.toDouble() >= mStandardWorkweek.getHoursPerDay() - .25)
		{
			nextPossibleDate = nextPossibleDate.addDays(1, mStandardWorkweek);
		    nextPossibleTime = new FLTimeInterval(0);
		}

		// Strictly later is required. A dependent starting exactly at the next possible moment
		// blocks the drift.
		boolean couldResourcesShiftLater =  
		    suggestedDate.isLaterThanDate(nextPossibleDate) ||
			(suggestedDate.isEqualToDate(nextPossibleDate) && suggestedTime.isLaterThan(nextPossibleTime));
	
		if (!couldResourcesShiftLater) return false;
	
		// Look at the current resources.

		mScheduledResources.clear();
		// The vector is reused here to list the task's resources that have assigned tasks.
		String rids = (String)graph.getAttribute(v, "resource");
	
		if (rids != null)
		{
		// An unparsable resource string puts no constraint on drifting.
		int[] rida = Resource.stringToRids(rids);
		if (rida == null) return true;
	
		ResourceInfo ri;
		for (int rid : rida)
		{
		    // Each id is matched by a linear scan over all resources in mInfo.
		    for (ResourceInfo ri_tmp: mInfo)
		    {
				if (ri_tmp.mResource.getResourceID() == rid)
				{
				    ri = ri_tmp;
				    // Resources with no assigned tasks cannot block the drift.
				    if (ri.mAssignedTasks.size() > 0)
				    {
						mScheduledResources.add(ri);
						ri.startDate = null;
						ri.startUsed = 0;
						SearchData sd = new SearchData(graph, ri.mAssignedTasks, date, time);
						// Finds the resource's first task starting at or after this task's end.
						// The binary search requires mAssignedTasks to be ordered by start.
						int closestTaskWithDateTimeIndex = closestLaterTaskToDateTime(sd, 0, ri.mAssignedTasks.size()-1);
						if (closestTaskWithDateTimeIndex >= 0)
						{
						    Vertex closestTask = sd.tasks.get(closestTaskWithDateTimeIndex);
						    FLDate cldate = (FLDate)(sd.graph.getAttribute(closestTask, "startdate"));
						    FLTimeInterval cltime = (FLTimeInterval)(sd.graph.getAttribute(closestTask,"starttime"));
						    // Same quarter-hour snap as for dependents, using the resource's own
						    // workweek.
						    if (ri.mWorkweek.isWorkDay(cldate))
							{
							    double targetHour = cltime.toDouble();
							    final double HR_EPSILON = .25; // Avoid floating-point problems
							    if (targetHour <= HR_EPSILON)
								cltime = new FLTimeInterval(0);
							}

						    FLDate napCldate = date;
						    FLTimeInterval napCltime = time;
						    // an end near the end of the work day counts as the start of the next work day
						    if (napCltime.toDouble() >= ri.mWorkweek.getHoursPerDay() - .25)
							{
							    napCldate = napCldate.addDays(1, ri.mWorkweek);
							    napCltime = new FLTimeInterval(0);
							}

						    boolean couldShiftLater =
							cldate.isLaterThanDate(napCldate) ||
							(cldate.isEqualToDate(napCldate) && cltime.isLaterThan(napCltime));
						    // A single resource whose next task is too close is enough to return
						    // false.
						    if (!couldShiftLater) return false;
						}
				    }
				}
		    }
		}
		}
	
		return true;
    }


    /**
     * Prints, for each resource, its assigned tasks with title, start and end, to standard output.
     */
    public void printAllResourceInfo(AbstractGraph graph)
    {
		for (ResourceInfo ri: mInfo)
		{
		    System.out.println(ri.mResource.getAbbreviation() + " ---");
			for (Vertex v : ri.mAssignedTasks)
		    {
				StringBuffer sb = new StringBuffer("  ");
				sb.append(graph.getAttribute(v, "title"));
				sb.append(' ');
				sb.append(graph.getAttribute(v, "startdate"));
				sb.append(' ');
				sb.append(graph.getAttribute(v, "starttime"));
				sb.append(' ');
				sb.append(graph.getAttribute(v, "enddate"));
				sb.append(' ');
				sb.append(graph.getAttribute(v, "endtime"));
				System.out.println(sb.toString());
			}
		}
    }


    /**
     * Computes the end of a task working forward from taskInfo's date and time.
     */
    static void calcEndDate
    (
		Workweek.TaskInfo taskInfo,
		int remainingHoursEffort,
		ResourceAssignment ra,
		Workweek standardWorkweek,
		Vector<ResourceInfo> scheduledResources,
		TaskDateTime taskDateTime
    )
    {
	    double totalDuration;

		// A null date means the start has not been recorded yet. The first allocated slice fills
		// it in.
		taskDateTime.date = null;
		
		// Zero or negative effort starts and ends at the given moment with zero duration.
		if (remainingHoursEffort <= 0)
	    {
			taskDateTime.date = taskInfo.date;
			taskDateTime.used = taskInfo.timeUsed;
			
			taskInfo.utilization = 1.0;
			taskInfo.duration = 0.0;
	    }
		
		else if (scheduledResources.size() > 1)
		{
		    double wh;
		    
		    // Several resources: a candidate moment (cdate, ctime in seconds) walks forward,
		    // allocating slices while resources are free together.
		    FLDate cdate = taskInfo.date;		// FLDate of candidate interval
	    	int ctime = taskInfo.timeUsed;		// Seconds used for candidate interval
	    	
	 		for (ResourceInfo ri : scheduledResources)
		    {
		    	ri.accumulated = 0;
		    }
		
	 		totalDuration = 0.;

		    // Each iteration allocates one slice, skips to when a busy resource frees, or moves to
		    // the next day.
		    while (remainingHoursEffort > 0)
		    {
		    	// 86400, the seconds in a day, marks that no resource is busy past ctime.
		    	int shortestAvailSlot = 86400;
		    	wh = 0;
		    	ResourceInfo leastWorkResource = null;

		    	for (ResourceInfo ri: scheduledResources)
			    {
		    		double utilization = 1.0;
		    		
				    // Fixed units count each resource as 1.0. Other types weight it by its units.
				    if (ra != ResourceAssignment.ASSIGN_FIXED_UNITS)
				    	utilization = ri.mUnits;
				    
				    // A resource still on an earlier date is moved by its workweek's
				    // adjustDateForward to a date at time 0. This overwrites taskInfo, which is
				    // set again after the loop.
				    if (cdate.isLaterThanDate(ri.workDate))
					{
					    taskInfo.date = cdate;
					    taskInfo.timeUsed = 0;
					    taskInfo.utilization = utilization;
	
					    ri.mWorkweek.adjustDateForward(taskInfo, 0);
					    ri.workDate = taskInfo.date;
					    ri.workUsed = 0;
					}
	
				    // A resource is free at ctime only if its used time equals ctime and it has
				    // day left. Its free time is its day length minus the used time.
				    ri.workAvail = 0;
				    if (cdate.isEqualToDate(ri.workDate))
					{
					    // A resource behind ctime on the same day is caught up to it.
					    if (ri.workUsed < ctime) ri.workUsed = ctime;
					    if (ri.workUsed == ctime)
						{
						    int avail = ri.mWorkweek.getHoursPerDayInSeconds() - ri.workUsed;
	
						    if (avail > 0)
							{
							    ri.workAvail = avail;
							    if (leastWorkResource == null)
								{
								    leastWorkResource = ri;
								    wh = utilization;
								}
							    else
								{
								    // leastWorkResource keeps the smallest free time, and wh sums
								    // the weights of every free resource.
								    if (ri.workAvail < leastWorkResource.workAvail)
									{	// this has less, use it instead
									    leastWorkResource = ri;
									    wh += utilization;
									}
								    else // this has equal or more, add its fraction
									wh += utilization;
								}
							}
						}
					    else	// workUsed > ctime, reduce shortest slot
						{
						    // A resource busy past ctime adds the gap until it frees, and the
						    // smallest such gap limits the slice.
						    int sct = ri.workUsed - ctime;
						    if (sct < shortestAvailSlot) shortestAvailSlot = sct;
	    				}
					}
			    }
	
			    if (leastWorkResource != null)
			    {
			    	// The slice lasts until the first free resource runs out of day or a busy one
			    	// becomes free.
			    	int workAvail = leastWorkResource.workAvail;
			    	if (workAvail > shortestAvailSlot)
			    		workAvail = shortestAvailSlot;
					
					if (ra != ResourceAssignment.ASSIGN_FIXED_UNITS)
					{
					    // Effort consumed equals slice × combined weight. For example, weights 0.5
					    // and 1.0 over 3600 s consume 5400. If only 1800 remains, the slice
					    // shrinks to round(1800/1.5) = 1200 s.
					    int usedReduction = (int)Math.round(wh*workAvail);
					    if (usedReduction > remainingHoursEffort)
					    	usedReduction = remainingHoursEffort;
					    remainingHoursEffort -= usedReduction;
					    workAvail = (int) Math.round(usedReduction/wh);
					}
					else if (workAvail > remainingHoursEffort)
					{
					    workAvail = remainingHoursEffort;
					    remainingHoursEffort = 0;
					}
					else
					    remainingHoursEffort -= workAvail;
	
					if (taskDateTime.date == null)
					{
					    taskDateTime.date = cdate;
					    taskDateTime.used = ctime;
					}
    	
					int startCtime = ctime;
					ctime += workAvail;
					totalDuration += workAvail;
					
					// Every free resource has at least the smallest free time, so all of them work
					// this slice and record their first start.
					for (ResourceInfo ri: scheduledResources)
					{
					    if (cdate.isEqualToDate(ri.workDate) &&
						ri.workAvail >= leastWorkResource.workAvail)
						{
							if (ri.startDate == null)
							{
								ri.startDate = cdate;
								ri.startUsed = startCtime;
							}
							ri.workUsed += workAvail;
							ri.accumulated += workAvail;
						}
					}
			    }
			    else if (shortestAvailSlot < 86400 && shortestAvailSlot > 0)
					ctime += shortestAvailSlot;
			    else
			    {
					// Moves one calendar day. Non-working days are skipped through
					// adjustDateForward above.
					cdate = cdate.addDays(1);
					ctime = 0;
			    }
		    }

		    taskInfo.date = cdate;
		    taskInfo.timeUsed = ctime;
		    taskInfo.duration = totalDuration;
		    
		    // Fixed units: accumulated time is scaled by units, and utilization is the largest
		    // share. For example, 7200 × 1.0 and 7200 × 0.5 give 7200/10800 ≈ 0.67. The int total
		    // truncates each added value.
		    if (ra == ResourceAssignment.ASSIGN_FIXED_UNITS)
		    {
		    	int totalHoursEstimated = 0;
		    	ResourceInfo bestResourceInfo = null;
		    	
		    	for (ResourceInfo ri : scheduledResources)
			    {
					// Resources that never worked a slice get the task end as their start.
					if (ri.startDate == null)
					{
					    ri.startDate = taskInfo.date;
					    ri.startUsed = taskInfo.timeUsed;
					}
					ri.accumulated *= ri.mUnits;
					totalHoursEstimated += ri.accumulated;

					if (bestResourceInfo == null || bestResourceInfo.accumulated < ri.accumulated)
						bestResourceInfo = ri;
					
			    }

		    	taskInfo.utilization = bestResourceInfo.accumulated / (double)totalHoursEstimated;
		    }
		    else
		    {
				for (ResourceInfo ri : scheduledResources)
			    {
					if (ri.startDate == null)
					{
					    ri.startDate = taskInfo.date;
					    ri.startUsed = taskInfo.timeUsed;
					}
					ri.accumulated *= ri.mUnits;
			    }
		    	
		    	taskInfo.utilization = 1.0;
		    }
		}
		else if (scheduledResources.size() == 1)
		{
		    // One resource: a start at or past its day length moves to its next workday at 0. Its
		    // workweek then adds the effort.
		    ResourceInfo ri = scheduledResources.firstElement();
		    
		    if (taskInfo.timeUsed >= ri.mWorkweek.getHoursPerDayInSeconds())
			{
			    taskInfo.date = taskInfo.date.addDays(1, ri.mWorkweek);
			    taskInfo.timeUsed = 0;
			}

		    taskDateTime.date = taskInfo.date;
		    taskDateTime.used = taskInfo.timeUsed;
		    ri.startDate = taskInfo.date;
		    ri.startUsed = taskInfo.timeUsed;
		    // Utilization is set only for adjustDateForward to use. The stored result is reset to
		    // 1.0.
		    taskInfo.utilization = (ra == ResourceAssignment.ASSIGN_FIXED_UNITS)? 1.0: ri.mUnits;
		    ri.mWorkweek.adjustDateForward(taskInfo, remainingHoursEffort);
		    taskInfo.utilization = 1.0;
		    taskInfo.duration = remainingHoursEffort;
		    ri.accumulated = remainingHoursEffort;
		}
		else	// scheduledResources.size() == 0
		{
		    // No resources: the standard workweek places the effort the same way.
		    if (taskInfo.timeUsed >= standardWorkweek.getHoursPerDayInSeconds())
			{
			    taskInfo.date = taskInfo.date.addDays(1, standardWorkweek);
			    taskInfo.timeUsed = 0;
			}

		    taskDateTime.date = taskInfo.date;
		    taskDateTime.used = taskInfo.timeUsed;
		    taskInfo.utilization = 1.0;
		    taskInfo.duration = remainingHoursEffort;
		    standardWorkweek.adjustDateForward(taskInfo, remainingHoursEffort);
		}
    }
    
    
    /**
     * Computes the start of a task working backward from taskInfo's date and time.
     */
    static void calcStartDate
    (
		Workweek.TaskInfo taskInfo,
		int remainingHoursEffort,
		ResourceAssignment ra,
		Workweek standardWorkweek,
		Vector<ResourceInfo> scheduledResources,
		TaskDateTime taskDateTime
    )
    {
	    double totalDuration;

		// Backward twin of calcEndDate. The first allocated slice is the task end, and the moment
		// walks earlier.
		taskDateTime.date = null;
		
		if (remainingHoursEffort > 0)
	    {
		    if (scheduledResources.size() > 1)
		    {
			double wh;

				FLDate cdate = taskInfo.date;		// FLDate of candidate interval
				int ctime = taskInfo.timeUsed;		// Seconds used for candidate interval
				
				// The longest resource day. After stepping back a calendar day, ctime restarts at
				// its end.
				int maxHourCapacity = 0;
	
				for (ResourceInfo ri: scheduledResources)
			    {
				    ri.accumulated = 0;
				    if (maxHourCapacity < ri.mWorkweek.getHoursPerDayInSeconds())
				    	maxHourCapacity = ri.mWorkweek.getHoursPerDayInSeconds();
			    }
	
				totalDuration = 0.;

				while (remainingHoursEffort > 0)
			    {
				    int shortestAvailSlot = 86400;
				    wh = 0;
				    ResourceInfo leastWorkResource = null;

				    for (ResourceInfo ri: scheduledResources)
					{
					    double utilization = ri.mUnits;
					    if (ra == ResourceAssignment.ASSIGN_FIXED_UNITS) utilization = 1.;
	
					    // A resource still on a later date is moved back by adjustDateBack, with
					    // its used time set to the full day, so it counts from the end of that
					    // day.
					    if (cdate.isEarlierThanDate(ri.workDate))
						{
						    taskInfo.date = cdate;
						    taskInfo.timeUsed = 0;
						    taskInfo.utilization = utilization;
	
						    ri.mWorkweek.adjustDateBack(taskInfo, 0);
						    ri.workDate = taskInfo.date;
						    ri.workUsed = ri.mWorkweek.getHoursPerDayInSeconds();
						}
	
					    ri.workAvail = 0;
					    if (cdate.isEqualToDate(ri.workDate))
						{
						    // Backward, the time left before ctime is the free time, so a resource
						    // ahead of ctime is pulled back to it.
						    if (ri.workUsed > ctime) ri.workUsed = ctime;
						    if (ri.workUsed == ctime)
							{
							    int avail = ri.workUsed;
	
							    if (avail > 0)
								{
								    ri.workAvail = avail;
								    if (leastWorkResource == null)
									{
									    leastWorkResource = ri;
									    wh = utilization;
									}
								    else
									{
									    // Here the largest free time is kept. wh restarts from
									    // that resource's weight when a larger one appears, and
									    // only resources tied at that maximum take part below.
									    if (ri.workAvail > leastWorkResource.workAvail)
										{	// this has more, use it instead
										    leastWorkResource = ri;
										    wh = utilization;
									    	}
								    	else // this has equal or less, add its fraction
								    		{
								    			wh += utilization;
								    		}
									}
								}
							}
					    else	// workUsed < ctime, reduce shortest slot
							{
							    // A resource that stops working before ctime adds the gap back to
							    // its stop time.
							    int sct = ctime - ri.workUsed;
							    if (sct < shortestAvailSlot)
							    	shortestAvailSlot = sct;
						    	}
						}
					}
	
				    if (leastWorkResource != null)
					{
					    int workAvail = leastWorkResource.workAvail;
					    if (workAvail > shortestAvailSlot)
						workAvail = shortestAvailSlot;
					    
					    if (ra != ResourceAssignment.ASSIGN_FIXED_UNITS)
						{
						    // Same effort rounding as forward. For example, weight 1.5 over 1200 s
						    // consumes 1800 s.
						    int usedReduction = (int) Math.round(wh*workAvail);
						    if (usedReduction > remainingHoursEffort)
						    	usedReduction = remainingHoursEffort;
						    remainingHoursEffort -= usedReduction;
						    workAvail = (int) Math.round(usedReduction/wh);
						}
					    else if (workAvail > remainingHoursEffort)
						{
						    workAvail = remainingHoursEffort;
						    remainingHoursEffort = 0;
						}
					    else
						remainingHoursEffort -= workAvail;
	
					    // The first slice marks the task end.
					    if (taskDateTime.date == null)
						{
						    taskDateTime.date = cdate;
						    taskDateTime.used = ctime;
						}
	
					    ctime -= workAvail;
					    totalDuration += workAvail;
					    
					    for (ResourceInfo ri: scheduledResources)
						{
						    if (cdate.isEqualToDate(ri.workDate) &&
							ri.workAvail >= leastWorkResource.workAvail)
							{
							    // The start is rewritten on every slice, so it ends as the
							    // earliest one.
							    ri.startDate = cdate;
							    ri.startUsed = ctime;
							    ri.workUsed -= workAvail;
							    ri.accumulated += workAvail;
							}
						}
					}
			    else if (shortestAvailSlot < 86400 && shortestAvailSlot > 0)
				{
				    // Skips back to when the next resource stops working.
				    ctime -= shortestAvailSlot;
				}
			    else
				{
				    // Moves to the previous calendar day. Resources whose workDate is later are
				    // reset by adjustDateBack above.
				    cdate = cdate.addDays(-1);
				    ctime = maxHourCapacity;
				}
	    	}
	
		    taskInfo.date = cdate;
		    taskInfo.timeUsed = ctime;
		    taskInfo.duration = totalDuration;
	
			// Fixed units: utilization is the largest units-scaled share of the total, as in
			// calcEndDate.
			if (ra == ResourceAssignment.ASSIGN_FIXED_UNITS)
		    {
		    	int totalHoursEstimated = 0;
		    	ResourceInfo bestResourceInfo = null;
		    	
		    	for (ResourceInfo ri : scheduledResources)
			    {
					ri.accumulated *= ri.mUnits;
					totalHoursEstimated += ri.accumulated;
					if (bestResourceInfo == null || bestResourceInfo.accumulated < ri.accumulated)
						bestResourceInfo = ri;
			    }
		    	
		    	taskInfo.utilization = bestResourceInfo.accumulated / (double)totalHoursEstimated;
		    }
		    else
		    {
				for (ResourceInfo ri : scheduledResources)
			    {
					ri.accumulated *= ri.mUnits;
			    }
		    	
		    	taskInfo.utilization = 1.0;
		    }
	    	
		    }
		    else if (scheduledResources.size() == 1)
		    {
			// One resource: the end is clamped to its day length. An end at time 0 becomes the end
			// of the previous workday. For example, 0 on Tue becomes Mon at the full day length.
			ResourceInfo ri = scheduledResources.firstElement();
			if (taskInfo.timeUsed > ri.mWorkweek.getHoursPerDayInSeconds())
		    	taskInfo.timeUsed =  ri.mWorkweek.getHoursPerDayInSeconds();
			if (taskInfo.timeUsed == 0)
			{
		    taskInfo.date = taskInfo.date.addDays(-1, ri.mWorkweek);
		    taskInfo.timeUsed = ri.mWorkweek.getHoursPerDayInSeconds();
			}
	
			taskDateTime.date = taskInfo.date;
			taskDateTime.used = taskInfo.timeUsed;
			ri.startDate = taskInfo.date;
			ri.startUsed = taskInfo.timeUsed;
			taskInfo.utilization = (ra == ResourceAssignment.ASSIGN_FIXED_UNITS)? 1.0: ri.mUnits;
			// The workweek steps back by the effort, leaving the start in taskInfo.
			ri.mWorkweek.adjustDateBack(taskInfo, remainingHoursEffort);
			taskInfo.utilization = 1.0;
			taskInfo.duration = remainingHoursEffort;
			ri.accumulated = remainingHoursEffort;
		    }
		    else	// scheduledResources.size() == 0
		    {
			// No resources: the standard workweek is used with the same clamping.
			if (taskInfo.timeUsed > standardWorkweek.getHoursPerDayInSeconds())
		    	taskInfo.timeUsed = standardWorkweek.getHoursPerDayInSeconds();
			if (taskInfo.timeUsed == 0)
			{
		    taskInfo.date = taskInfo.date.addDays(-1, standardWorkweek);
		    taskInfo.timeUsed = standardWorkweek.getHoursPerDayInSeconds();
			}

			taskDateTime.date = taskInfo.date;
			taskDateTime.used = taskInfo.timeUsed;
			taskInfo.utilization = 1.0;
			taskInfo.duration = remainingHoursEffort;
			standardWorkweek.adjustDateBack(taskInfo, remainingHoursEffort);
		    }
	
		}
		else	// If there's no effort, just go with the time
		{
		    // Zero effort: the start equals the given moment, clamped to the longest day length,
		    // and the duration is 0.
		    int maxHourCapacity = 0;
	
		    if (scheduledResources.size() > 0)
			{
			    for (ResourceInfo ri: scheduledResources)
				{
				    ri.accumulated = 0;
				    if (maxHourCapacity < ri.mWorkweek.getHoursPerDayInSeconds())
					maxHourCapacity = ri.mWorkweek.getHoursPerDayInSeconds();
				    // Each resource starts at the given moment with nothing accumulated.
				    ri.startDate = taskInfo.date;
				    ri.startUsed = taskInfo.timeUsed;
				}
			}
		    else
			{
			    maxHourCapacity = standardWorkweek.getHoursPerDayInSeconds();
			}
		    
		    if (taskInfo.timeUsed > maxHourCapacity) taskInfo.timeUsed = maxHourCapacity;
		    
		    taskDateTime.date = taskInfo.date;
		    taskDateTime.used = taskInfo.timeUsed;
		    taskInfo.utilization = 1.0;
		    taskInfo.duration = 0.0;
		}
    }
    
}
