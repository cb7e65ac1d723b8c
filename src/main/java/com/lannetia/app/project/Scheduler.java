/*
 * Schedules tasks, which are graph vertices, against resources that can each take only limited
 * units of work at once. setup must run first: it builds the comparators and, for each resource
 * with units above zero, a group of ResourceInfo slices of at most 1.0 units each. Each slice
 * keeps its tasks sorted by end and a time-ordered list of FreeTime intervals with the units still
 * open, starting as one unbounded interval. addTask inserts a task, can mark tasks whose combined
 * load is too high with an error attribute, and cuts the task's interval out of the free list.
 * Subclasses do the actual placing in schedule, using findOpenSlot and collectScheduledResources.
 */
package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lannetia.decisiongraph.DecisionGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

/**
 * Task times are read from graph attributes under the keys below, so every comparator and sweep
 * here needs START_DATE, START_TIME, END_DATE and END_TIME set on the vertices it touches.
 */
public abstract class Scheduler
{
	protected static final String PROJECT_START_DATE = "projectstartdate";
	protected static final String PROJECT_END_DATE = "projectenddate";
	protected static final String PROJECT_START_TIME = "projectstarttime";
	protected static final String PROJECT_END_TIME = "projectendtime";

	protected static final String START_DATE = "startdate";
	protected static final String END_DATE = "enddate";
	protected static final String START_TIME = "starttime";
	protected static final String END_TIME = "endtime";

	protected static final String PREFER_START_DATE = "preferstartdate";
	protected static final String PREFER_END_DATE = "preferenddate";
	
	protected static final String EFFORT_TIME = "efforttime";
	protected static final String EFFORT = "effort";

	protected static final String ACTUAL_DURATION = "transient:actualduration";
	protected static final String WORKWEEK = "workweek";
	protected static final String PREFER_DATE_ERROR = "transient:preferdateerror";

	protected static final String RESOURCE = "resource";
	protected static final String RESOURCE_ASSIGNMENT = "assignment";
	protected static final String UTILIZATION = "utilization";

	protected static final String RESOURCE_USE_PREFIX = "transient:resourceuse";
	protected static final String RESOURCE_START_DATE_PREFIX = "transient:resourcestartdate";
	protected static final String RESOURCE_START_TIME_PREFIX = "transient:resourcestarttime";
	protected static final String RESOURCE_UNITS_PREFIX = "transient:resourceunits";

	protected static final String CRITICAL_PATH = "criticalpath";
	protected static final String MAX_PRED_DURATION = "transient:mexpredduration";
	protected static final String CUMULATIVE_DURATION = "transient:cumulativeduration";
	
	/**
	 * Where used below, per-resource keys get "." and the resource id appended, so id 7 gives
	 * "transient:resourcenextdate.7".
	 */
	protected static final String RESOURCE_NEXT_DATE = "transient:resourcenextdate";
	protected static final String RESOURCE_NEXT_TIME = "transient:resourcenexttime";
	
	public static final String USED_TIME = "transient:usedtime";

	protected class TaskDateTime
	{
		FLDate date;
		int used;
	}
	
	/**
	 * One slice of a resource with at most 1.0 units; the first slice of a resource also holds the
	 * whole group in mGroup.
	 */
	protected class ResourceInfo
	{
		public Resource mResource;
		public Workweek mWorkweek;

		public Vertex mLastVertex;
		/**
		 * Used as the tie-breaker after mLastVertex's END_DATE when collectScheduledResources
		 * picks a slice.
		 */
		public int mLastUsed;	// time used in seconds
		
		public double mFixedBothSum;
		public int mFixedBothUsed;		// time used in seconds

		public double mUnits;
		
		public ResourceInfo[] mGroup;
		/**
		 * Kept sorted by end date and time by mVertexEndDateComparator; addTask and moveTask
		 * insert with binary search, which needs that order.
		 */
		public ArrayList<Vertex> mAssignedTasks;
		/**
		 * Free intervals in time order, each with the units still open during it.
		 */
		public ArrayList<FreeTime> mFreeTimeArray;

		public FLDate startDate;
		public int startUsed;

		public FLDate baseStartDate;
		public int baseStartUsed;

		public FLDate workDate;
		public int workUsed;
		public int workAvail;
		
		public int accumulated;
		
		/**
		 * addTask visits the free entries between these two indices inclusive, in whichever order
		 * they are given, so both must be valid indices into mFreeTimeArray before it is called.
		 */
		public int timeRangeIndex;
		public int extendedRangeIndex;
		
		public Vertex debugVertex;

		/**
		 * The free list starts as a single entry from distant past to distant future holding all
		 * of this slice's units.
		 */
		public ResourceInfo(Resource resource, Workweek workweek, double units)
		{
			mResource = resource;
			mWorkweek = workweek;		// TODO cache hoursPerDaySeconds in Workweek constructor, etc...
			mUnits = units;
			mAssignedTasks = new ArrayList<>();
			mFreeTimeArray = new ArrayList<>();
			mFreeTimeArray.add(new FreeTime(mUnits));
		}

		/**
		 * Returns true if the overlap check found tasks whose summed load exceeds this slice's
		 * units; the free time is cut whatever the result, and the caller must have set v's
		 * UTILIZATION, its date attributes and the per-resource next date and time first.
		 */
		public boolean addTask(AbstractGraph g, Vertex v, boolean checkPreferDates, boolean checkOverlap, UndoableEdit undoEdit)
		{
			int rid = mResource.getResourceID();

			// For example, UTILIZATION 0.5 with resource units 2.0 takes 1.0 units out of the free
			// intervals.
			double unitsUsed = (Double) g.getAttribute(v, UTILIZATION) * mResource.getUnits();
			
			boolean overlapped = false;

			// A negative result encodes the insertion point; on an exact match v goes in before
			// the equal task, and the list stays sorted by end either way.
			int ii = Collections.binarySearch(mAssignedTasks, v, mVertexEndDateComparator);
			if (ii < 0)
			{
				ii = -ii - 1;		// use the found index
			}

			mAssignedTasks.add(ii, v);

			// With only v in the list there is nothing to overlap; otherwise oList collects v and
			// each task whose interval crosses v's, where merely touching ends do not count.
			if (checkPreferDates && mAssignedTasks.size() > 1)
			{
				FLDate taskStartDate = (FLDate) g.getAttribute(v, START_DATE);
				FLTimeInterval taskStartTime = (FLTimeInterval) g.getAttribute(v, START_TIME);

				FLDate taskEndDate = (FLDate) g.getAttribute(v, END_DATE);
				FLTimeInterval taskEndTime = (FLTimeInterval) g.getAttribute(v, END_TIME);

				ArrayList<Vertex> oList = new ArrayList<>();
				ArrayList<Vertex> endOverlap = new ArrayList<>();

				double endOverlapUnits = 0.0;

				for (Vertex vv : mAssignedTasks)
				{
					// v is matched by element id, so it is placed in oList without the date tests.
					if (v.eid() == vv.eid())
					{
						oList.add(vv);
					}
					else
					{
						FLDate vvEndDate = (FLDate) g.getAttribute(vv, END_DATE);
						FLTimeInterval vvEndTime = (FLTimeInterval) g.getAttribute(vv, END_TIME);

						// vv ends at or before v starts.
						if (vvEndDate.isEarlierThanDate(taskStartDate) || (vvEndDate.isEqualToDate(taskStartDate) && vvEndTime.isEarlierThanOrEqualTo(taskStartTime)))
						{
							// no overlap
						}
						else
						{
							FLDate vvStartDate = (FLDate) g.getAttribute(vv, START_DATE);
							FLTimeInterval vvStartTime = (FLTimeInterval) g.getAttribute(vv, START_TIME);

							// v ends at or before vv starts.
							if (taskEndDate.isEarlierThanDate(vvStartDate) || (taskEndDate.isEqualToDate(vvStartDate) && taskEndTime.isEarlierThanOrEqualTo(vvStartTime)))
							{
								// no overlap
							}
							else
							{
								oList.add(vv);
							}
						}
					}
				}

				// oList is walked from latest end to earliest, while endOverlap stays sorted by
				// start; tasks removed from its tail start at or after the current task's end, and
				// their units are taken back out of the running sum.
				oList.sort(mVertexEndDateComparator);

				int ll = oList.size();
				while (--ll >= 0)
				{
					Vertex vv = oList.get(ll);

					FLDate vvEndDate = (FLDate) g.getAttribute(vv, END_DATE);
					FLTimeInterval vvEndTime = (FLTimeInterval) g.getAttribute(vv, END_TIME);

					int mm = endOverlap.size();
					while (--mm >= 0)
					{
						Vertex ww = endOverlap.get(mm);

						FLDate wwStartDate = (FLDate) g.getAttribute(ww, START_DATE);
						FLTimeInterval wwStartTime = (FLTimeInterval) g.getAttribute(ww, START_TIME);

						// ww still runs past vv's end, so it and the earlier-starting entries
						// before it stay in the running sum.
						if (wwStartDate.isEarlierThanDate(vvEndDate) || (wwStartDate.isEqualToDate(vvEndDate) && wwStartTime.isEarlierThan(vvEndTime)))
						{
							break;
						}

						endOverlap.remove(mm);

						double wwTaskUnits = (Double) g.getAttribute(ww, UTILIZATION);
						endOverlapUnits -= wwTaskUnits * mUnits;
					}

					double vvTaskUnits = (Double) g.getAttribute(vv, UTILIZATION);
					// For example, with mUnits 1.0, two crossing tasks at utilization 0.6 each
					// give 0.6 + 0.6 = 1.2, which is above 1.0, so both are marked.
					endOverlapUnits += vvTaskUnits * mUnits;

					if (endOverlapUnits > mUnits)
					{
						overlapped = true;

						// The flag is set only where it is still unset, so an existing value is
						// never overwritten.
						if (g.getAttribute(vv, PREFER_DATE_ERROR) == null)
						{
							g.setAttribute(vv, PREFER_DATE_ERROR, Boolean.TRUE, undoEdit);
						}

						for (Vertex ww : endOverlap)
						{
							if (g.getAttribute(ww, PREFER_DATE_ERROR) == null)
							{
								g.setAttribute(ww, PREFER_DATE_ERROR, Boolean.TRUE, undoEdit);
							}
						}
					}

					// Keeping endOverlap sorted by start lets the inner loop pop finished tasks
					// from its tail only.
					int pp = Collections.binarySearch(endOverlap, vv, mVertexStartDateComparator);
					if (pp < 0)
					{
						pp = -pp - 1;		// use the found index
					}

					endOverlap.add(pp, vv);
				}
			}

			// search for space where to put it

			FLDate freeStartDate;
			FLTimeInterval freeStartTime;
			FLDate freeEndDate;
			FLTimeInterval freeEndTime;

			// In reverse mode the interval to reserve runs from the per-resource next date up to
			// the task's end; going forward it runs from the task's start to the per-resource next
			// date.
			freeStartDate = mReverseSchedule ? (FLDate) g.getAttribute(v, RESOURCE_NEXT_DATE + "." + rid) : (FLDate) g.getAttribute(v, START_DATE);
			freeStartTime = mReverseSchedule ? (FLTimeInterval) g.getAttribute(v, RESOURCE_NEXT_TIME + "." + rid) : (FLTimeInterval) g.getAttribute(v, START_TIME);

			freeEndDate = mReverseSchedule ? (FLDate) g.getAttribute(v, END_DATE) : (FLDate) g.getAttribute(v, RESOURCE_NEXT_DATE + "." + rid);
			freeEndTime = mReverseSchedule ? (FLTimeInterval) g.getAttribute(v, END_TIME) : (FLTimeInterval) g.getAttribute(v, RESOURCE_NEXT_TIME + "." + rid);
			
			FreeTime sp = new FreeTime(freeStartDate, freeStartTime, freeEndDate, freeEndTime, unitsUsed);

			int index1 = Math.min(timeRangeIndex, extendedRangeIndex);
			int index2 = Math.max(timeRangeIndex, extendedRangeIndex);

			// The walk goes from the high index down, because removals at ii and inserts at ii, ii
			// + 1 or ii + 2 only shift entries at or above ii, which have already been visited.
			for (ii = index2; ii >= index1; --ii)
			{
				FreeTime spsp = mFreeTimeArray.get(ii);

				FreeTime ip = sp.intersection(spsp);
				if (ip != null)
				{
					boolean startEqual = spsp.mStartDate.isEqualToDate(ip.mStartDate) && spsp.mStartTime.isEqualTo(ip.mStartTime);
					boolean endEqual = spsp.mFinishDate.isEqualToDate(ip.mFinishDate) && spsp.mFinishTime.isEqualTo(ip.mFinishTime);

					// Less than 0.1 units would be left, so the overlapped span is treated as
					// fully used: an entry of 1.0 with 0.95 taken leaves 0.05 and is cut, not
					// reduced.
					if (spsp.mUnits - sp.mUnits < 0.1)		// TODO: move epsilon into methods that compare units
					{
						// Use all of the available space in spsp: remove, chop one end, or split it into two.

						if (startEqual & endEqual)
						{
							// remove spsp
							mFreeTimeArray.remove(ii);
						}
						else if (startEqual)
						{
							// chop spsp off of top
							spsp.mStartDate = ip.mFinishDate;
							spsp.mStartTime = ip.mFinishTime;
						}
						else if (endEqual)
						{
							// chop spsp off of bottom
							spsp.mFinishDate = ip.mStartDate;
							spsp.mFinishTime = ip.mStartTime;
						}
						else
						{
							// leave a piece spsp on the bottom
							FreeTime newSp = new FreeTime(ip.mFinishDate, ip.mFinishTime, spsp.mFinishDate, spsp.mFinishTime, spsp.mUnits);
							// The new tail keeps spsp's full units from the overlap's end, and
							// spsp shrinks to the part before the overlap.
							mFreeTimeArray.add(ii + 1, newSp);
							spsp.mFinishDate = ip.mStartDate;
							spsp.mFinishTime = ip.mStartTime;
						}
					}
					else if (startEqual & endEqual)
					{
						// Subtract all of the used space from spsp

						spsp.mUnits -= sp.mUnits;
					}
					else
					{
						if (startEqual)
						{
							// leave a piece of spsp on the top
							FreeTime newSp = new FreeTime(ip.mStartDate, ip.mStartTime, ip.mFinishDate, ip.mFinishTime, spsp.mUnits - sp.mUnits);
							// The reduced piece goes in at ii, ahead of spsp, which then starts
							// where the overlap ends, so time order is kept.
							mFreeTimeArray.add(ii, newSp);
							spsp.mStartDate = ip.mFinishDate;
							spsp.mStartTime = ip.mFinishTime;
						}
						else if (endEqual)
						{
							// leave a piece of spsp on the bottom
							spsp.mFinishDate = ip.mStartDate;
							spsp.mFinishTime = ip.mStartTime;
							// Placed after the shortened spsp, which now ends where the overlap
							// begins.
							FreeTime newSp = new FreeTime(ip.mStartDate, ip.mStartTime, ip.mFinishDate, ip.mFinishTime, spsp.mUnits - sp.mUnits);
							mFreeTimeArray.add(ii + 1, newSp);
						}
						else
						{
							// leave a piece of spsp on the top, add a piece in the middle, and leave a piece on the bottom
							FreeTime newSp = new FreeTime(ip.mStartDate, ip.mStartTime, ip.mFinishDate, ip.mFinishTime, spsp.mUnits - sp.mUnits);
							// The middle piece has the reduced units; the tail at ii + 2 keeps the
							// original units.
							mFreeTimeArray.add(ii + 1, newSp);
							FreeTime newSp2 = new FreeTime(ip.mFinishDate, ip.mFinishTime, spsp.mFinishDate, spsp.mFinishTime, spsp.mUnits);
							mFreeTimeArray.add(ii + 2, newSp2);
							spsp.mFinishDate = ip.mStartDate;
							spsp.mFinishTime = ip.mStartTime;
						}
					}
				}
			}

			return overlapped;
		}

		// Re-sort an assigned task by its end date
		public void moveTask(Vertex v)
		{
			// remove(Object) scans for the task, so this works even after its end date has changed
			// and left it out of order; a task not in the list is ignored.
			if (mAssignedTasks.remove(v))
			{
				int ii = Collections.binarySearch(mAssignedTasks, v, mVertexEndDateComparator);
				if (ii < 0)
				{
					ii = -ii - 1;		// use the found index
				}

				mAssignedTasks.add(ii, v);
			}
		}

		/**
		 * Builds a zero-length FreeTime at date and time. In reverse, searching by start, it
		 * returns the index just before the first entry starting at or after that point, which may
		 * be -1. Forward, searching by finish, it returns the index after an exact finish match,
		 * or the insertion point, which may equal the list size.
		 */
		public int findOpenSlot(FLDate date, FLTimeInterval time, boolean reverse)
		{
			FreeTime sp = new FreeTime(date, time, date, time);

			int ii = Collections.binarySearch(mFreeTimeArray, sp, reverse ? mFreeTimeReverseComparator : mFreeTimeForwardComparator);
			
			if (reverse)
			{
				// Search for an earlier date
				if (ii < 0)
				{
					ii = -ii - 1;		// use the found index
				}

				// Starts at days 1, 4 and 8 with a key of day 4 give 0, and a key of day 5 gives
				// insertion point 2 and then 1.
				ii += -1;
			}
			else
			{
				// Search for an earlier or equal date
				if (ii < 0)
				{
					ii = -ii - 1;		// use the found index
				}
				else
				{
					// Finishes at days 3, 5 and 9 with a key of day 5 give 2, and so does day 6,
					// which is the insertion point.
					++ii;
				}
			}
			return ii;
		}
	}

	/**
	 * setup fills this with the first slice of each resource whose units are above zero; HashSet
	 * iteration order is unspecified.
	 */
	protected HashSet<ResourceInfo> mInfo;

	protected Workweek mStandardWorkweek;
	
	protected VertexStartDateComparator mVertexStartDateComparator;
	protected VertexEndDateComparator mVertexEndDateComparator;

	protected FreeTimeReverseComparator mFreeTimeReverseComparator;
	protected FreeTimeForwardComparator mFreeTimeForwardComparator;

	/**
	 * Flips which task and per-resource attributes bound the interval addTask reserves.
	 */
	protected boolean mReverseSchedule;

	public FLDate mActualProjectStartDate;
	public FLTimeInterval mActualProjectStartTime;

	public FLDate mActualProjectFinishDate;
	public FLTimeInterval mActualProjectFinishTime;

	/**
	 * Orders by date, and by time only when the dates compare equal; only the sign of the result
	 * carries meaning.
	 */
	public static int compare(FLDate d1, FLTimeInterval t1, FLDate d2, FLTimeInterval t2)
	{
		int result = d1.compareTo(d2);
		if (result == 0)
		{
			result = t1.compareTo(t2);
		}
		return result;
	}

	protected static class SearchData
	{
		public AbstractGraph graph;
		public ArrayList<Vertex> tasks;
		FLDate date;
		FLTimeInterval time;
		
		public SearchData(AbstractGraph inGraph, ArrayList<Vertex> inTasks, FLDate inDate, FLTimeInterval inTime)
		{
			graph = inGraph;
			tasks = inTasks;
			date = inDate;
			time = inTime;
		}
	}
	
	/**
	 * For each id parsed from ridString, adds one slice of the matching resource to result: the
	 * first slice with no last task, or else the one whose last task ends latest when later is
	 * true and earliest otherwise. Ids with no ResourceInfo add nothing, a null id array adds
	 * nothing, and an id repeated in the string is added again.
	 */
	protected void collectScheduledResources(Vector<ResourceInfo> result, AbstractGraph graph, String ridString, boolean later)
	{
		int[] rids = Resource.stringToRids(ridString);

		if (rids != null)
		{
			for (int rid : rids)
			{
				for (ResourceInfo ri : mInfo)
				{
					if (ri.mResource.getResourceID() != rid) continue;

					// add the most future available resource

					if (ri.mGroup != null)
					{
						int jj = 0;

						// If slice 0 has no last task yet, jj stays 0 and that slice is chosen.
						Vertex vv0 = ri.mGroup[jj].mLastVertex;

						if (vv0 != null)
						{
							FLDate latestDate = (FLDate) graph.getAttribute(vv0, END_DATE);
							int latestUsed = ri.mGroup[jj].mLastUsed;

							for (int ii = 1; ii < ri.mGroup.length; ++ii)
							{
								Vertex vv = ri.mGroup[ii].mLastVertex;
								// An unused slice wins at once.
								if (vv == null)
								{
									jj = ii;
									break;
								}

								FLDate date = (FLDate) graph.getAttribute(vv, END_DATE);	// TODO: use date times
								int used = ri.mGroup[ii].mLastUsed;

								if (later)
								{
									// && binds tighter than ||, so this means a later date, or the
									// same date with more time used: on equal dates, 7200 seconds
									// beats 3600.
									if (date.isLaterThanDate(latestDate) || date.isEqualToDate(latestDate) && used > latestUsed)
									{
										jj = ii;
										latestDate = date;
										latestUsed = used;
									}
								}
								else
								{
									if (date.isEarlierThanDate(latestDate) || date.isEqualToDate(latestDate) && used < latestUsed)
									{
										jj = ii;
										latestDate = date;
										latestUsed = used;
									}
								}
							}
						}

						result.add(ri.mGroup[jj]);
					}
					else
					{
						result.add(ri);
					}

					// Only the first matching ResourceInfo for each id is used.
					break;
				}
			}
		}
	}

	/**
	 * Resets all scheduler state, so it must run before schedule, addTask or the comparators are
	 * used; the comparators keep this graph to read attributes from.
	 */
	public void setup(DecisionGraph graph, boolean reverseSchedule)
	{
		mStandardWorkweek = (Workweek) graph.getWorkweek();

		mInfo = new HashSet<>();

		mVertexStartDateComparator = new VertexStartDateComparator(graph);
		mVertexEndDateComparator = new VertexEndDateComparator(graph);

		mFreeTimeReverseComparator = new FreeTimeReverseComparator();
		mFreeTimeForwardComparator = new FreeTimeForwardComparator();

		mReverseSchedule = reverseSchedule;

		mActualProjectStartDate = null;
		mActualProjectStartTime = null;

		mActualProjectFinishDate = null;
		mActualProjectFinishTime = null;
		
		GenericObjectList resources = graph.getResources();
		if (resources != null)
		{
			GenericObjectList calendars = graph.getCalendars();

			Vector<Resource> vRes = resources.elements();
			for (Resource resource : vRes)
			{
				double units = resource.getUtilization();
				if (units > 0.0)
				{
					// With no calendar for the resource, the slices use the standard workweek.
					Workweek workweek = (Workweek) calendars.get(resource.getCalendarID());     // may be null
					
					ResourceInfo rigs = null;
					int ii = 0;

					// With 2.0 units the loop makes slices of 1.0 and 1.0 and stops when a reaches
					// 0.0; with 1.0 it makes one slice in a group of one.
					for (double a = units; a > 0.0; a -= 1.0)		// A Resource with 1.6 units equals two ResourceInfo items with 1.0 and 0.6 units
					{
						// create and add a ResourceInfo with the units specified for that item

						ResourceInfo ri = new ResourceInfo(resource, workweek == null ? mStandardWorkweek : workweek, (a > 1.0) ? 1.0 : a);

						// the first ResourceInfo in mInfo is the actual group of all ResourceInfos with the same rid

						if (rigs == null)
						{
							// this bit to turn a single ResourceInfo into a group of ResourceInfos happens here
							// because here is where we know the number of sub-Resources in the group

							rigs = ri;
							// Sized on the first pass, when a still equals the whole units, so
							// ceil(1.6) gives two slots; the leader fills slot 0.
							rigs.mGroup = new ResourceInfo[(int) Math.ceil(a)];
						}

						rigs.mGroup[ii++] = ri;
					}

					mInfo.add(rigs);        // once per rid
				}
			}
		}

		// TODO: get rid of mostResourceWork
		graph.setAttribute("transient:mostresourcework", Integer.valueOf(mStandardWorkweek.getHoursPerDayInSeconds()), null);
	}

	/**
	 * Places the given element and records changes against undoEdit; the meaning of the result is
	 * left to the subclass.
	 */
	public abstract boolean schedule(AbstractGraph graph, GraphElement ge, UndoableEdit undoEdit);

	/**
	 * Orders by START_DATE and then START_TIME; both attributes must be present, or the casts
	 * return null and the comparison fails.
	 */
	protected static class VertexStartDateComparator implements Comparator<Vertex>
	{
		private DecisionGraph mGraph;

		public VertexStartDateComparator(DecisionGraph graph)
		{
			mGraph = graph;
		}

		public int compare(Vertex v1, Vertex v2)
		{
			FLDate startDate1 = (FLDate) mGraph.getAttribute(v1, START_DATE);
			FLDate startDate2 = (FLDate) mGraph.getAttribute(v2, START_DATE);

			if (startDate1.isEarlierThanDate(startDate2)) return -1;
			if (startDate1.isLaterThanDate(startDate2)) return 1;

			FLTimeInterval startTime1 = (FLTimeInterval) mGraph.getAttribute(v1, START_TIME);
			FLTimeInterval startTime2 = (FLTimeInterval) mGraph.getAttribute(v2, START_TIME);

			if (startTime1.isEarlierThan(startTime2)) return -1;
			if (startTime1.isLaterThan(startTime2)) return 1;

			return 0;
		}
	}

	/**
	 * Order used for mAssignedTasks; if a task's end changes while it is in the list, moveTask has
	 * to re-sort it.
	 */
	protected static class VertexEndDateComparator implements Comparator<Vertex>
	{
		private DecisionGraph mGraph;

		public VertexEndDateComparator(DecisionGraph graph)
		{
			mGraph = graph;
		}

		public int compare(Vertex v1, Vertex v2)
		{
			FLDate endDate1 = (FLDate) mGraph.getAttribute(v1, END_DATE);
			FLDate endDate2 = (FLDate) mGraph.getAttribute(v2, END_DATE);

			if (endDate1.isEarlierThanDate(endDate2)) return -1;
			if (endDate1.isLaterThanDate(endDate2)) return 1;

			FLTimeInterval endTime1 = (FLTimeInterval) mGraph.getAttribute(v1, END_TIME);
			FLTimeInterval endTime2 = (FLTimeInterval) mGraph.getAttribute(v2, END_TIME);

			if (endTime1.isEarlierThan(endTime2)) return -1;
			if (endTime1.isLaterThan(endTime2)) return 1;

			return 0;
		}
	}

	/**
	 * A time interval with the units open during it; as intersection shows, it includes its start
	 * but not its finish, so intervals that only touch do not overlap.
	 */
	protected class FreeTime
	{
		public FLDate mStartDate;
		public FLTimeInterval mStartTime;

		public FLDate mFinishDate;
		public FLTimeInterval mFinishTime;

		public double mUnits;
		
		public FreeTime()
		{
			mStartDate = FLDate.distantPast();
			mStartTime = FLTimeInterval.ZERO;

			mFinishDate = FLDate.distantFuture();
			mFinishTime = FLTimeInterval.ZERO;

			mUnits = 1.0;
		}

		public FreeTime(double units)
		{
			mStartDate = FLDate.distantPast();
			mStartTime = FLTimeInterval.ZERO;

			mFinishDate = FLDate.distantFuture();
			mFinishTime = FLTimeInterval.ZERO;

			mUnits = units;
		}
		
		public FreeTime(FLDate startDate, FLTimeInterval startTime, FLDate finishDate, FLTimeInterval finishTime)
		{
			mStartDate = startDate;
			mStartTime = startTime;

			mFinishDate = finishDate;
			mFinishTime = finishTime;

			mUnits = 1.0;
		}

		public FreeTime(FLDate startDate, FLTimeInterval startTime, FLDate finishDate, FLTimeInterval finishTime, double units)
		{
			mStartDate = startDate;
			mStartTime = startTime;

			mFinishDate = finishDate;
			mFinishTime = finishTime;

			mUnits = units;
		}

		/**
		 * Strictly before: a finish equal to sp's start returns false.
		 */
		public boolean finishIsEarlerThan(FreeTime sp)
		{
			return mFinishDate.isEarlierThanDate(sp.mStartDate) || mFinishDate.isEqualToDate(sp.mStartDate) && mFinishTime.isEarlierThan(sp.mStartTime);
		}

		public boolean finishIsEarlerThan(FLDate date, FLTimeInterval time)
		{
			return mFinishDate.isEarlierThanDate(date) || mFinishDate.isEqualToDate(date) && mFinishTime.isEarlierThan(time);
		}

		public boolean finishIsEarlerThanOrEqualTo(FreeTime sp)
		{
			return mFinishDate.isEarlierThanDate(sp.mStartDate) || mFinishDate.isEqualToDate(sp.mStartDate) && mFinishTime.isEarlierThanOrEqualTo(sp.mStartTime);
		}

		public boolean finishIsEarlerThanOrEqualTo(FLDate date, FLTimeInterval time)
		{
			return mFinishDate.isEarlierThanDate(date) || mFinishDate.isEqualToDate(date) && mFinishTime.isEarlierThanOrEqualTo(time);
		}

		public boolean startIsLaterThan(FreeTime sp)
		{
			return mStartDate.isLaterThanDate(sp.mFinishDate) || mStartDate.isEqualToDate(sp.mFinishDate) && mStartTime.isLaterThan(sp.mFinishTime);
		}

		public boolean startIsLaterThan(FLDate date, FLTimeInterval time)
		{
			return mStartDate.isLaterThanDate(date) || mStartDate.isEqualToDate(date) && mStartTime.isLaterThan(time);
		}

		public boolean startIsLaterThanOrEqualTo(FreeTime sp)
		{
			return mStartDate.isLaterThanDate(sp.mFinishDate) || mStartDate.isEqualToDate(sp.mFinishDate) && mStartTime.isLaterThanOrEqualTo(sp.mFinishTime);
		}

		public boolean startIsLaterThanOrEqualTo(FLDate date, FLTimeInterval time)
		{
			return mStartDate.isLaterThanDate(date) || mStartDate.isEqualToDate(date) && mStartTime.isLaterThanOrEqualTo(time);
		}

		/**
		 * True only when this interval ends exactly where sp begins.
		 */
		public boolean adjacentPredecessorTo(FreeTime sp)
		{
			return mFinishDate.isEqualToDate(sp.mStartDate) && mFinishTime.isEqualTo(sp.mStartTime);
		}

		public boolean adjacentSuccessorTo(FreeTime sp)
		{
			return sp.mFinishDate.isEqualToDate(mStartDate) && sp.mFinishTime.isEqualTo(mStartTime);
		}

		/**
		 * Returns null when the intervals do not overlap or only touch; otherwise it keeps the
		 * later start, the earlier finish and the smaller units, so day 1–5 at 0.5 and day 3–8 at
		 * 1.0 give day 3–5 at 0.5.
		 */
		public FreeTime intersection(FreeTime that)
		{
			if (compare(this.mFinishDate, this.mFinishTime, that.mStartDate, that.mStartTime) <= 0) return null;

			if (compare(this.mStartDate, this.mStartTime, that.mFinishDate, that.mFinishTime) >= 0) return null;

			int cmpStart = compare(this.mStartDate, this.mStartTime, that.mStartDate, that.mStartTime);
			int cmpFinish = compare(this.mFinishDate, this.mFinishTime, that.mFinishDate, that.mFinishTime);

			return new FreeTime(
					(cmpStart >= 0) ? this.mStartDate : that.mStartDate,
					(cmpStart >= 0) ? this.mStartTime : that.mStartTime,
					(cmpFinish <= 0) ? this.mFinishDate : that.mFinishDate,
					(cmpFinish <= 0) ? this.mFinishTime : that.mFinishTime,
					Math.min(mUnits, that.mUnits));
		}

		public String toString()
		{
			return "FreeTime(" + mStartDate + " " + mStartTime + " -> " + mFinishDate + " " + mFinishTime + ", " + mUnits + ")";
		}
	}

	/**
	 * Orders free entries by start; findOpenSlot uses it in reverse mode, and its binary search
	 * relies on the list being in time order.
	 */
	protected static class FreeTimeReverseComparator implements Comparator<FreeTime>
	{
		public int compare(FreeTime fs1, FreeTime fs2)
		{
			if (fs1.mStartDate.isEarlierThanDate(fs2.mStartDate)) return -1;
			if (fs1.mStartDate.isLaterThanDate(fs2.mStartDate)) return 1;

			if (fs1.mStartTime.isEarlierThan(fs2.mStartTime)) return -1;
			if (fs1.mStartTime.isLaterThan(fs2.mStartTime)) return 1;

			return 0;
		}
	}

	/**
	 * Orders free entries by finish, for forward searches in findOpenSlot.
	 */
	protected static class FreeTimeForwardComparator implements Comparator<FreeTime>
	{
		public int compare(FreeTime fs1, FreeTime fs2)
		{
			if (fs1.mFinishDate.isEarlierThanDate(fs2.mFinishDate)) return -1;
			if (fs1.mFinishDate.isLaterThanDate(fs2.mFinishDate)) return 1;

			if (fs1.mFinishTime.isEarlierThan(fs2.mFinishTime)) return -1;
			if (fs1.mFinishTime.isLaterThan(fs2.mFinishTime)) return 1;

			return 0;
		}
	}

	/**
	 * For each entry in mInfo, compares every pair of its assigned tasks and prints the ones that
	 * overlap in time with a summed load above 1.0. Each task must carry the per-resource units
	 * attribute, or unboxing the null fails.
	 */
	public void verifyNonoverlapTasksOfResources(AbstractGraph graph)
	{
		for (ResourceInfo ri : mInfo)
		{
			ArrayList<Vertex> tasks = ri.mAssignedTasks;
			for (int ii = 1; ii < tasks.size(); ++ii)
			{
				Vertex vv = tasks.get(ii);

				FLDate startDate = (FLDate) graph.getAttribute(vv, START_DATE);
				FLTimeInterval startTime = (FLTimeInterval) graph.getAttribute(vv, START_TIME);

				FLDate endDate = (FLDate) graph.getAttribute(vv, END_DATE);
				FLTimeInterval endTime = (FLTimeInterval) graph.getAttribute(vv, END_TIME);

				double utilization = (Double) graph.getAttribute(vv, UTILIZATION);
				double vvResourceUnits = (Double) graph.getAttribute(vv, RESOURCE_UNITS_PREFIX + "." + ri.mResource.getResourceID());

				for (int jj = 0; jj < ii; ++jj)
				{
					Vertex ww = tasks.get(jj);

					FLDate wwStartDate = (FLDate) graph.getAttribute(ww, START_DATE);
					FLTimeInterval wwStartTime = (FLTimeInterval) graph.getAttribute(ww, START_TIME);

					FLDate wwEndDate = (FLDate) graph.getAttribute(ww, END_DATE);
					FLTimeInterval wwEndTime = (FLTimeInterval) graph.getAttribute(ww, END_TIME);

					double wwUtilization = (Double) graph.getAttribute(ww, UTILIZATION);
					double wwResourceUnits = (Double) graph.getAttribute(ww, RESOURCE_UNITS_PREFIX + "." + ri.mResource.getResourceID());

					// Either task ends at or before the other starts, or utilization times
					// resource units sums to at most 1.0; for example, 0.5 × 1.0 + 0.5 × 1.0 = 1.0
					// is accepted.
					if (endDate.isEarlierThanDate(wwStartDate) || (endDate.isEqualToDate(wwStartDate) && endTime.isEarlierThanOrEqualTo(wwStartTime)) ||
							(wwEndDate.isEarlierThanDate(startDate) || (wwEndDate.isEqualToDate(startDate) && wwEndTime.isEarlierThanOrEqualTo(startTime))) ||
							(utilization * vvResourceUnits + wwUtilization * wwResourceUnits <= 1.0))
					{
						// no overlap here
						// or they do overlap but within a resource's units
					}
					else
					{
						// The wording depends on the plain utilizations alone, without the
						// per-resource units.
						System.out.println("Tasks " + graph.getAttribute(vv, "title")  + " and " + graph.getAttribute(ww, "title") +
								((utilization + wwUtilization <= 1.0) ? " overlap, but units OK, for " : " overlap for ") + ri.mResource.getName());
						System.out.println(startDate + " " + startTime + " " + endDate + " " + endTime + " " + utilization + " " + vvResourceUnits);
						System.out.println(wwStartDate + " " + wwStartTime + " " + wwEndDate + " " + wwEndTime + " " + wwUtilization + " " + wwResourceUnits);
					}
				}
			}
		}
	}

	/**
	 * Prints each slice in mInfo with the title and span of its tasks, in end-date order.
	 */
	public void printAssignedTasks(AbstractGraph graph)
	{
		for (ResourceInfo ri : mInfo)
		{
			System.out.println("Resource: " + ri.mResource.getName());

			for (Vertex vv : ri.mAssignedTasks)
			{
				FLDate startDate = (FLDate) graph.getAttribute(vv, START_DATE);
				FLTimeInterval startTime = (FLTimeInterval) graph.getAttribute(vv, START_TIME);

				FLDate endDate = (FLDate) graph.getAttribute(vv, END_DATE);
				FLTimeInterval endTime = (FLTimeInterval) graph.getAttribute(vv, END_TIME);

				String title = (String) graph.getAttribute(vv, "title");

				System.out.println(title + ": " + startDate + " " + startTime + " -> " + endDate + " " + endTime);
			}
		}
	}
	
	/**
	 * Lets a caller say which graph elements may be scheduled.
	 */
	public interface GraphElementFilter
	{
		boolean canSchedule(GraphElement ge);
	}
}
