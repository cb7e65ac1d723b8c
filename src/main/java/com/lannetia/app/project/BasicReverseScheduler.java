/*
 * Computes backward (as-late-as-possible) schedules for tasks in a project graph, and can later
 * pull a task earlier. schedule places a task so that it ends at its preferred end, at a date
 * derived from its preferred start, or at the earliest start among its schedulable successors;
 * with none of these it ends on the project end date. It then searches each assigned resource's
 * free-time slots for an end instant they all share, computes the start backward, and retries
 * earlier until the range fits every resource's free time. Successors' "startdate" and
 * "transient:cumulativeduration" are read, so successors are expected to be scheduled first. The
 * scratch fields mScheduledResources, mTaskInfo and mTaskDateTime are shared by schedule and
 * driftEarlier, so each call overwrites what the previous call left.
 */
package com.lannetia.app.project;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

public class BasicReverseScheduler extends Scheduler {
	static boolean debugScheduling = false;

	/**
	 * Decides which vertices are real tasks; the others are passed through by schedule and looked
	 * through by appendOutAdjacentEntities.
	 */
	private GraphElementFilter filter;
	/**
	 * Resources of the task being placed, refilled on every retry pass and read again when the
	 * results are written back.
	 */
	private Vector<ResourceInfo> mScheduledResources = new Vector<ResourceInfo>();
	/**
	 * In/out record for the shared calcStartDate/calcEndDate helpers: the anchor date and time go
	 * in, and one end of the task plus utilization and duration come out.
	 */
	private Workweek.TaskInfo mTaskInfo = new Workweek.TaskInfo();
	/**
	 * Receives the other end of the task from calcStartDate/calcEndDate.
	 */
	private TaskDateTime mTaskDateTime = new TaskDateTime();

	public BasicReverseScheduler(GraphElementFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * Descends through unschedulable out-neighbours until schedulable ones are reached, so for A
	 * -> G -> {B, C}, with G unschedulable, A yields [B, C]. A vertex reached by two paths is
	 * added twice, which leaves the caller's minimum start unchanged.
	 */
	private Vector<Vertex> appendOutAdjacentEntities(AbstractGraph graph, Vertex source, Vector<Vertex> adjacents) {
		Iterable<Vertex> sourceAdjacents = graph.outAdjacents(source);
		for (Vertex adjacent : sourceAdjacents) {
			if (filter.canSchedule(adjacent)) {
				adjacents.add(adjacent);
			} else {
				appendOutAdjacentEntities(graph, adjacent, adjacents);
			}
		}
		
		return adjacents;
	}
	
	@Override
	public boolean schedule(AbstractGraph graph, GraphElement graphElement, UndoableEdit edit) {
		return scheduleEffortAsFLTimeInterval(graph, graphElement, edit);
	}

	/**
	 * Steps: carry the longest successor chain, choose the end anchor, align the end across
	 * resources, compute the start backward, check the range against free slots and retry earlier,
	 * then write the task and resource attributes and widen the project span.
	 */
	private boolean scheduleEffortAsFLTimeInterval(AbstractGraph graph, GraphElement graphElement, UndoableEdit edit) {
		boolean debug = false;
		
		// Longest cumulative duration among direct successors; stays 0 when there are none or none
		// have the value yet.
		Double especial = 0.0;
		
		graph.setAttribute(graphElement, "criticalpath", null, edit);
		
		Iterable<Edge> outEdges = graph.outEdges((Vertex) graphElement);
		for (Edge outEdge : outEdges) {
			Vertex successor = graph.target(outEdge);
			Double successorCumulativeDuration = (Double) graph.getAttribute(successor,
					"transient:cumulativeduration");
					
			// The comparison uses the full values, so a successor that differs only by a
			// fraction can replace the current maximum.
			if (successorCumulativeDuration != null && 
					successorCumulativeDuration > especial) {
				especial = successorCumulativeDuration;
			}
		}
		
		// An unschedulable vertex forwards its successors' maximum as its own, so predecessors
		// still see the full chain; false means no dates were set.
		if (!filter.canSchedule(graphElement)) {
			graph.setAttribute(graphElement, "transient:mexpredduration", especial, edit);
			graph.setAttribute(graphElement, "transient:cumulativeduration", especial, edit);
			return false;
		}
	
		Vertex task = (Vertex) graphElement;
		int standardHours = mStandardWorkweek.getHoursPerDayInSeconds();
		ResourceAssignment resourceAssignment = BasicForwardScheduler.getResourceAssignment(graph, graphElement,
				"assignment");
		boolean preferDateHasError = false;

		// Longest resource workday seen for this task; used as the end-of-day time for a preferred
		// end and in the past-project-end check.
		int mostResourceWork = standardHours;
		// Fraction of each resource's units that a free slot must offer. shareUnits stays 0 in
		// this code, so with fixed-units assignment and 4 resources the factor becomes 0.25.
		double factor = 1.0;
		int shareUnits = 0;

		FLTimeInterval effortTime = (FLTimeInterval) BasicForwardScheduler.getEffortByKey(graph, task, "efforttime", "effort");
		int effort;
		if (effortTime != null) {
			effort = effortTime.toSeconds();
		} else {
			// A task with no effort value is sized as one standard workday.
			effort = standardHours;
		}
		FLDate projectEndDate = (FLDate) graph.getAttribute("projectenddate");
		// Default end is the project end date moved back to a work day of the standard workweek.
		// It is used only when there are no preferred dates and no successors.
		FLDate endDate = projectEndDate.addDays(FLDate.SUBTRACT_FOR_VALID_WORKDAY, mStandardWorkweek);
		// Seconds already used into endDate; a full standard day means the task may run to the end
		// of that day.
		int endUsedTime = standardHours;

		FLDate preferStartDate = (FLDate) graph.getAttribute(task, "preferstartdate");
		FLDate preferEndDate = (FLDate) graph.getAttribute(task, "preferenddate");

		if (preferEndDate != null) {
			endDate = preferEndDate;
		} else if (preferStartDate != null) {
			// Ceiling division into whole standard days: effort 36000 s on a 28800 s day gives
			// (36000+28799)/28800 = 2 days after the preferred start.
			int numDays = (effort + standardHours-1) / standardHours;
			endDate = preferStartDate.addDays(numDays, mStandardWorkweek);
		} else {
			// Without preferred dates, the end is the earliest successor start. distantFuture is
			// only a sentinel to be beaten, and on equal dates the smaller used time wins.
			int nadjacents = graph.outDegree(task);
			if (nadjacents > 0) {
				Vector<Vertex> adjacents = new Vector<Vertex>();
				endDate = FLDate.distantFuture();
				for (Vertex adjacent : appendOutAdjacentEntities(graph, task, adjacents)) {
					FLDate tmpStartDate = (FLDate) graph.getAttribute(adjacent, "startdate");
					if (endDate.isLaterThanDate(tmpStartDate)) {
						endDate = tmpStartDate;
						endUsedTime = BasicForwardScheduler.getUsedTime(graph, adjacent);
					} else if (endDate.equals(tmpStartDate)) {
						int tmpStartUsedTime = BasicForwardScheduler.getUsedTime(graph, adjacent);
						if (endUsedTime > tmpStartUsedTime) {
							endUsedTime = tmpStartUsedTime;
						}
					}
				}
			}
		}

		FLDate startDate;
		int startUsedTime;
		double utilization;

		// middle exits only through break middle; adjustStartDate restarts a pass with an earlier
		// end whenever the free-slot check fails.
		middle: while (true) {
			adjustStartDate: for (;;) {
				// Working copies, so this pass can move the end back while endDate keeps the
				// anchor until a retry adopts a new one.
				FLDate nextEndDate = endDate;
				int nextEndUsedTime = endUsedTime;

				mScheduledResources.clear();
				String taskResource = (String) graph.getAttribute(task, "resource");
				if (taskResource != null) {
					collectScheduledResources(mScheduledResources,
							graph, taskResource, true);

					int numScheduledResources = mScheduledResources.size();
					if (shareUnits == 0 && numScheduledResources > 1 && resourceAssignment == ResourceAssignment.ASSIGN_FIXED_UNITS) {
						factor = 1.0 / numScheduledResources;
					}

					for (ResourceInfo ri : mScheduledResources) {
						int resourceWorkTime = ri.mWorkweek.getHoursPerDayInSeconds();

						FLDate tmpEndDate = nextEndDate;
						int tmpEndUsedTime = nextEndUsedTime;

						// An end at 0 s or on a day off for this resource is moved to the end of
						// that resource's previous workday, e.g. Monday 0 s becomes the prior
						// workday at its full hours.
						if (tmpEndUsedTime == 0 || !ri.mWorkweek.isWorkDay(tmpEndDate)) {
							tmpEndDate = tmpEndDate.addDays(-1, ri.mWorkweek);
							tmpEndUsedTime = resourceWorkTime;
						}
						// The chosen slot index is stored on the ResourceInfo and is used below as
						// the index into mFreeTimeArray.
						ri.timeRangeIndex = ri.findOpenSlot(tmpEndDate, new FLTimeInterval(tmpEndUsedTime), true);
						if (debug) {
							System.out.println("Possible range for " + tmpEndDate + " " + tmpEndUsedTime + ": "
									+ ri.mFreeTimeArray.get(ri.timeRangeIndex));
						}

						// Project-wide maximum workday length; it is only ever raised.
						if (((Integer) graph.getAttribute("transient:mostresourcework")).intValue() < resourceWorkTime) {
							graph.setAttribute("transient:mostresourcework", Integer.valueOf(resourceWorkTime), null);
						}
						if (mostResourceWork < resourceWorkTime) {
							mostResourceWork = resourceWorkTime;
						}
					}

					int doneCount = 0;
					
					// Move back until every resource has a free slot covering the same end instant.
					FLTimeInterval curt = new FLTimeInterval(nextEndUsedTime);
					// Converges on an end instant every resource can work at. If a slot finishes
					// earlier, the candidate is pulled back to that finish. If it starts later or
					// has fewer free units than factor allows, the previous slot is taken. Either
					// move resets doneCount to 1. Example: R1's slot ends at 15:00 and the
					// candidate is 17:00, so the candidate becomes 15:00 (count 1); R2 covers
					// 15:00 (count 2) and the loop ends.
					while (doneCount < numScheduledResources) {

						for (ResourceInfo ri : mScheduledResources) {
							FreeTime freeSlot = ri.mFreeTimeArray.get(ri.timeRangeIndex);
							if (freeSlot.finishIsEarlerThan(nextEndDate, curt)) {
								nextEndDate = freeSlot.mFinishDate;
								curt = freeSlot.mFinishTime;
								doneCount = 1;
							} else if (freeSlot.startIsLaterThan(nextEndDate, curt) ||
									freeSlot.mUnits < factor * ri.mUnits) {
								if (ri.timeRangeIndex > 0) {
									freeSlot = ri.mFreeTimeArray.get(--ri.timeRangeIndex);
									nextEndDate = freeSlot.mFinishDate;
									curt = freeSlot.mFinishTime;
									doneCount = 1;
								} else {
									// With no earlier slot left the resource is counted as done
									// anyway, so the loop also ends when every resource is at
									// index 0.
									++doneCount;
									if (doneCount == numScheduledResources) {
										break;
									}
								}
							} else {
								++doneCount;
								if (doneCount == numScheduledResources) {
									break;
								}
							}
						}
					}

					nextEndUsedTime = curt.toSeconds();

					// The agreed end becomes each resource's working cursor for calcStartDate;
					// extendedRangeIndex starts at the found slot and may move earlier in the fit
					// check.
					for (ResourceInfo ri : mScheduledResources) {
						ri.workDate = nextEndDate;
						ri.workUsed = nextEndUsedTime;
						ri.extendedRangeIndex = ri.timeRangeIndex;
					}
				}

				if (mScheduledResources.size() == 0) {
					mostResourceWork = standardHours;
				}

				// On the project end date, the end time is clamped to projectendtime when that is
				// set; zero-effort tasks are not clamped.
				if (effort != 0 && projectEndDate.isEqualToDate(nextEndDate)) {
					FLTimeInterval projectEndTime = (FLTimeInterval) graph.getAttribute("projectendtime");
					if (projectEndTime != null) {
						int projectEndTimeSeconds = projectEndTime.toSeconds();
						if (nextEndUsedTime > projectEndTimeSeconds) {
							nextEndUsedTime = projectEndTimeSeconds;
						}
					}
				}

				// With only a preferred start, the task is placed forward from that start with
				// calcEndDate and leaves without the free-slot check. Each resource's cursor moves
				// back by the days its share of effort needs: 57600 s at 0.5 units on a 28800 s
				// day gives ceil(4.0) = 4 days.
				if (preferStartDate != null && preferEndDate == null) {
					if (debug) {
						System.out.println("Both preferStartDate and preferEndDate");
					}
					mTaskInfo.date = preferStartDate;
					mTaskInfo.timeUsed = 0;
					mTaskInfo.other = graph.getAttribute(task, "title");

					for (ResourceInfo ri : mScheduledResources) {
						double units = ri.mUnits;
						int numDays = (int) Math.ceil(effort / (ri.mWorkweek.getHoursPerDayInSeconds() * units));
						FLDate maxResourceDate = ri.workDate.addDays(-numDays, ri.mWorkweek);
						if (maxResourceDate.isLaterThanDate(nextEndDate)) {
							ri.workDate = maxResourceDate;
						} else {
							ri.workDate = preferStartDate.addDays(-1, ri.mWorkweek);
						}
					}
					BasicForwardScheduler.calcEndDate(mTaskInfo, effort, resourceAssignment, mStandardWorkweek,
							mScheduledResources, mTaskDateTime);
					startDate = mTaskDateTime.date;
					startUsedTime = mTaskDateTime.used;
					endDate = mTaskInfo.date;
					endUsedTime = mTaskInfo.timeUsed;
					utilization = mTaskInfo.utilization;
					break middle;
				}

				// A preferred end overrides the resource-aligned end and runs to the end of the
				// longest resource workday.
				if (preferEndDate != null) {
					nextEndDate = preferEndDate;
					nextEndUsedTime = mostResourceWork;
				}

				mTaskInfo.date = nextEndDate;
				mTaskInfo.timeUsed = nextEndUsedTime;
				mTaskInfo.other = graph.getAttribute(task, "title");

				BasicForwardScheduler.calcStartDate(mTaskInfo, effort, resourceAssignment, mStandardWorkweek,
						mScheduledResources, mTaskDateTime);
				
				// After calcStartDate, mTaskDateTime holds the end and mTaskInfo holds the start,
				// the reverse of the calcEndDate call above.
				endDate = mTaskDateTime.date;
				endUsedTime = mTaskDateTime.used;

				startDate = mTaskInfo.date;
				startUsedTime = mTaskInfo.timeUsed;
				utilization = mTaskInfo.utilization;

				if (preferEndDate != null) {
					if (debug) {
						System.out.println("Has preferEndDate");
					}
					// A preferred end is accepted without the free-slot check; it is flagged only
					// when the computed start falls before a preferred start.
					preferDateHasError = (preferStartDate != null) && startDate.isEarlierThanDate(preferStartDate);
					break middle;
				}

				if (debug) {
					System.out.println("Resource count:" + mScheduledResources.size());
				}

				boolean redo = false;

				for (ResourceInfo ri : mScheduledResources) {
					FreeTime freeSlot = ri.mFreeTimeArray.get(ri.timeRangeIndex);

					FLTimeInterval sut = new FLTimeInterval(startUsedTime);
					FLTimeInterval eut = new FLTimeInterval(endUsedTime);

					// Units this resource must have free across the whole range: utilization 0.5
					// on a resource with 1.0 units needs 0.5.
					double ruunits = utilization * ri.mResource.getUnits();

					FreeTime extendFreeSlot = freeSlot;

					int extendedSlotIndex = ri.timeRangeIndex;
					if (debug) {
						System.out.println(ri.mResource.getName() + " " + startDate + " " + startUsedTime + " "
								+ endDate + " " + endUsedTime + " " + ri.timeRangeIndex + " " + extendFreeSlot);
					}
					// If the slot begins at or after the computed end, the pass is repeated from
					// the computed end.
					if (compare(freeSlot.mStartDate, freeSlot.mStartTime, endDate,
							eut) >= 0) {
						nextEndDate = endDate;
						nextEndUsedTime = endUsedTime;
						redo = true;
						continue;
					}
					// Extends backward through contiguous earlier slots with enough free units
					// until one covers the start. A fully used resource or a gap ends the search,
					// and the retry ends at the finish of the slot before the chosen one. Once
					// redo is set, later resources skip this extension.
					while (!redo && extendFreeSlot.startIsLaterThan(startDate, sut)) {
						if (ruunits == 1.0) {
							redo = true;
							FreeTime streamFreeSlot = ri.mFreeTimeArray.get(ri.timeRangeIndex - 1);

							nextEndDate = streamFreeSlot.mFinishDate;
							nextEndUsedTime = streamFreeSlot.mFinishTime.toSeconds();
							break;
						}
						FreeTime smewFreeSlot = ri.mFreeTimeArray.get(--extendedSlotIndex);
						if (extendFreeSlot.adjacentSuccessorTo(smewFreeSlot) && smewFreeSlot.mUnits >= ruunits) {
							extendFreeSlot = smewFreeSlot;
							ri.extendedRangeIndex = extendedSlotIndex;
							if (debug) {
								System.out.println("Extended range!");
							}
						} else {
							redo = true;
							FreeTime streamFreeSlot = ri.mFreeTimeArray.get(ri.timeRangeIndex - 1);

							nextEndDate = streamFreeSlot.mFinishDate;
							nextEndUsedTime = streamFreeSlot.mFinishTime.toSeconds();
							break;
						}
					}
				}

				// A new pass recollects the resources and searches again from the earlier end.
				if (redo) {
					endDate = nextEndDate;
					endUsedTime = nextEndUsedTime;
					if (debug) {
						System.out.println("redo");
					}
					continue adjustStartDate;
				}
				break middle;
			}
		}

		graph.setAttribute(task, "startdate", startDate, edit);
		FLTimeInterval curt = new FLTimeInterval(startUsedTime);
		graph.setAttribute(task, "starttime", curt, edit);
		graph.setAttribute(task, "enddate", endDate, edit);
		FLTimeInterval endt = new FLTimeInterval(endUsedTime);
		graph.setAttribute(task, "endtime", endt, edit);
		graph.setAttribute(task, "utilization", utilization, edit);

		// Cumulative duration adds this task's own duration to its longest successor chain:
		// successors with 3 and 5 and an own duration of 2 give 7 for its predecessors to read.
		graph.setAttribute(task, "transient:actualduration", mTaskInfo.duration, edit);
		graph.setAttribute(task, "transient:mexpredduration", especial, edit);
		graph.setAttribute(task, "transient:cumulativeduration", especial + mTaskInfo.duration, edit);
		graph.setAttribute(task, "transient:usedtime", Integer.valueOf(startUsedTime), edit);

		// Preferred dates that push the end past the project end, or past the longest workday on
		// that end date, are flagged.
		if (preferStartDate != null || preferEndDate != null) {
			if (endDate.isLaterThanDate(projectEndDate) ||
					(endDate.isEqualToDate(projectEndDate) && endUsedTime > mostResourceWork)) {
				preferDateHasError = true;
			}
		}
		int resourceID;
		for (ResourceInfo ri : mScheduledResources) {
			resourceID = ri.mResource.getResourceID();
			graph.setAttribute(task, "transient:resourceuse." + resourceID, ri.accumulated, edit);
			graph.setAttribute(task, "transient:resourcestartdate." + resourceID, ri.startDate, edit);
			graph.setAttribute(task, "transient:resourcestarttime." + resourceID, new FLTimeInterval(ri.startUsed), edit);
			graph.setAttribute(task, "transient:resourceunits." + resourceID, ri.mUnits, edit);

			FLDate ndate = startDate;
			int nused = startUsedTime;
			// A start at 0 s means the resource is next free at the end of its previous workday,
			// with its full day length as the time.
			if (nused == 0) {
				ndate = ndate.addDays(-1, ri.mWorkweek);
				nused = ri.mWorkweek.getHoursPerDayInSeconds();
			}
			graph.setAttribute(task, "transient:resourcenextdate." + resourceID, ndate, edit);
			graph.setAttribute(task, "transient:resourcenexttime." + resourceID, new FLTimeInterval(nused), edit);
			
			// Any failure reported by addTask is added to the flag; the second argument is true
			// only when preferred dates exist and no error has been found yet.
			preferDateHasError |= ri.addTask(graph, task, !preferDateHasError &&
							(preferStartDate != null || preferEndDate != null),
					(preferStartDate != null || preferEndDate != null), edit);
		}

		if (preferDateHasError) {
			// An existing error value is left as it is, so the attribute changes only when the
			// state changes.
			if (graph.getAttribute(task, "transient:preferdateerror") == null) {
				graph.setAttribute(task, "transient:preferdateerror", Boolean.TRUE, edit);
			}
		} else {
			graph.setAttribute(task, "transient:preferdateerror", null, edit);
		}

		// Widens the span the project actually occupies: earliest start and latest finish. On
		// equal finish dates the later finish time is kept.
		if (mActualProjectStartDate == null) {
			mActualProjectStartDate = startDate;
			mActualProjectStartTime = curt;
		} else if (startDate.isEarlierThanDate(mActualProjectStartDate)) {
			mActualProjectStartDate = startDate;
			mActualProjectStartTime = curt;
		} else if (startDate.isEqualToDate(mActualProjectStartDate)) {
			if (curt.isEarlierThan(mActualProjectStartTime)) {
				mActualProjectStartTime = curt;
			}
		}

		if (mActualProjectFinishDate == null) {
			mActualProjectFinishDate = endDate;
			mActualProjectFinishTime = endt;
		} else if (endDate.isLaterThanDate(mActualProjectFinishDate)) {
			mActualProjectFinishDate = endDate;
			mActualProjectFinishTime = endt;
		} else if (endDate.isEqualToDate(mActualProjectFinishDate)) {
			if (endt.isLaterThan(mActualProjectFinishTime)) {
				mActualProjectFinishTime = endt;
			}
		}

		return true;
	}

	/**
	 * Binary search over tasks sorted by ascending end. It returns the index of the last task
	 * ending at or before (date, time), or -1 if none does. For ends [Mon 8h, Tue 4h, Wed 8h] and
	 * target Tue 6h: mid 1 qualifies, the right half [2,2] returns -1, so the result is 1. get(l)
	 * runs before any bounds check, so the list must not be empty.
	 */
	private static int closestEarlierTaskToDateTime(final SearchData sd, int l, int h) {
		Vertex midTask = sd.tasks.get(l);
		FLDate midDate = (FLDate) sd.graph.getAttribute(midTask, "enddate");
		FLTimeInterval midTime = (FLTimeInterval) sd.graph.getAttribute(midTask, "endtime");
		if (l == h) {
			if (!midDate.isEarlierThanDate(sd.date)) {
				if (!midDate.isEqualToDate(sd.date) || midTime.isLaterThan(sd.time)) {
					return -1;
				}
			}
			return l;
		}
		int mid = l + (h - l) / 2;
		midTask = sd.tasks.get(mid);
		midDate = (FLDate) sd.graph.getAttribute(midTask, "enddate");
		midTime = (FLTimeInterval) sd.graph.getAttribute(midTask, "endtime");
		if (!sd.date.isEarlierThanDate(midDate)) {
			if (!sd.date.isEqualToDate(midDate) || !sd.time.isEarlierThan(midTime)) {
				int endResult = closestEarlierTaskToDateTime(sd, mid+1, h);
				if (endResult == -1) {
					endResult = mid;
				}
				return endResult;
			}
		}
		return closestEarlierTaskToDateTime(sd, l, mid);
	}

	/**
	 * Bundles the fixed search arguments so each recursive step passes only its bounds.
	 */
	private static class SearchData {
		public AbstractGraph graph;
		public ArrayList<Vertex> tasks;
		FLDate date;
		FLTimeInterval time;

		public SearchData(AbstractGraph graph, ArrayList<Vertex> tasks, FLDate d, FLTimeInterval t) {
			this.graph = graph;
			this.tasks = tasks;
			date = d;
			time = t;
		}
	}

	/**
	 * Returns null when the date is a workday with more than 0.25 left before getHoursPerDay.
	 * Otherwise it returns the next workday, which the caller pairs with time zero: on an 8-hour
	 * day, an end at 7.9 moves to the next day at 0.
	 */
	private FLDate nextInstant(Workweek workweek, FLDate date, FLTimeInterval time) {
		if (workweek.isWorkDay(date) && workweek.getHoursPerDay() - time.toDouble() > 0.25) {
			return null;
		}
		return date.addDays(1, workweek);
	}
	
	/**
	 * Pulls a task's start back to the latest end among the project start, its predecessors and
	 * each resource's previous task, then recomputes the end forward. It returns false when there
	 * is no gap or a resource blocks the move. With preferred dates it returns true after the
	 * checks but changes nothing.
	 */
	public boolean driftEarlier(AbstractGraph graph, GraphElement graphElement, boolean noEffortTime, UndoableEdit edit) {
		boolean preferDateHasError = (graph.getAttribute(graphElement, "preferstartdate") != null)
				|| (graph.getAttribute(graphElement, "preferenddate") != null);

		Vertex task = (Vertex) graphElement;

		FLDate maxPredDate = (FLDate) graph.getAttribute("projectstartdate");
		FLTimeInterval maxPredTime = (FLTimeInterval) graph.getAttribute("projectstarttime");
		for (Edge predEdge : graph.inEdges(task)) {
			Vertex pred = graph.source(predEdge);
			FLDate mepredDate = (FLDate) graph.getAttribute(pred, "enddate");
			FLTimeInterval mepredTime = (FLTimeInterval) graph.getAttribute(pred, "endtime");
			FLDate newDate = nextInstant(mStandardWorkweek, mepredDate, mepredTime);
			if (newDate != null) {
				mepredDate = newDate;
				mepredTime = FLTimeInterval.ZERO;
			}
			if (maxPredDate == null) {
				maxPredDate = mepredDate;
				maxPredTime = mepredTime;
			} else if (mepredDate.isLaterThanDate(maxPredDate)) {
				maxPredDate = mepredDate;
				maxPredTime = mepredTime;
			} else if (mepredDate.isEqualToDate(maxPredDate)) {
				if (mepredTime.isLaterThan(maxPredTime)) {
					maxPredTime = mepredTime;
				}
			}
		}
	
		FLDate maxStartDate = (FLDate) graph.getAttribute(graphElement, "startdate");
		FLTimeInterval maxStartTime = (FLTimeInterval) graph.getAttribute(graphElement, "starttime");

		FLDate checkStartDate = maxStartDate;
		FLTimeInterval checkStartTime = maxStartTime;
		// A start within 0.25 of the day's beginning counts as the end of the previous workday. A
		// start on Tuesday at 0 then becomes Monday at a full day, so a predecessor ending Monday
		// at a full day leaves no gap.
		if (checkStartTime.toDouble() <= 0.25) {
			checkStartDate = checkStartDate.addDays(-1, mStandardWorkweek);
			checkStartTime = new FLTimeInterval(mStandardWorkweek.getHoursPerDayInSeconds());
		}

		// Only drift when the latest predecessor ends before the task's current start.
		if (!maxPredDate.isEarlierThanDate(checkStartDate)
				&& (!maxPredDate.isEqualToDate(checkStartDate) || !maxPredTime.isEarlierThan(checkStartTime))) {
			return false;
		}
	
		mScheduledResources.clear();
		
		String taskResource = (String) graph.getAttribute(task, "resource");
		if (taskResource != null) {
			int[] rids = Resource.stringToRids(taskResource);
			if (rids != null) {
				for (int taskResourceID : rids) {
					for (ResourceInfo ri : mInfo) {
						if (ri.mResource.getResourceID() == taskResourceID) {
							// Only resources that already hold tasks take part, and the matching
							// loop stops at the first ResourceInfo with this id.
							if (ri.mAssignedTasks.size() > 0) {
								mScheduledResources.add(ri);
								ri.startDate = null;
								ri.startUsed = 0;
		
								SearchData sd = new SearchData(graph, ri.mAssignedTasks, maxStartDate, maxStartTime);
								
								int latestpred = closestEarlierTaskToDateTime(sd, 0, ri.mAssignedTasks.size()-1);
								if (latestpred >= 0) {
									Vertex predTask = ri.mAssignedTasks.get(latestpred);
									FLDate resourcemepredDate = (FLDate) graph.getAttribute(predTask, "enddate");
									FLTimeInterval resourcemepredTime = (FLTimeInterval) graph.getAttribute(predTask, "endtime");
									// A previous task ending within 0.25 of the day's end is
									// treated as ending at the full day.
									if (ri.mWorkweek.isWorkDay(resourcemepredDate) && ri.mWorkweek.getHoursPerDay() - resourcemepredTime.toDouble() <= 0.25) {
										resourcemepredTime = new FLTimeInterval(ri.mWorkweek.getHoursPerDayInSeconds());
									}
									FLDate relevantmaxStartDate = maxStartDate;
									FLTimeInterval relevantmaxStartTime = maxStartTime;
									if (relevantmaxStartTime.toDouble() <= 0.25) {
										relevantmaxStartDate = relevantmaxStartDate.addDays(-1, ri.mWorkweek);
										relevantmaxStartTime = new FLTimeInterval(ri.mWorkweek.getHoursPerDayInSeconds());
									}
									if (!resourcemepredDate.isEarlierThanDate(relevantmaxStartDate)
											&& (!resourcemepredDate.isEqualToDate(relevantmaxStartDate)
													|| !resourcemepredTime.isEarlierThan(relevantmaxStartTime))) {
										// An earlier task on this resource already ends at the
										// adjusted start, so this method does not move the task.
										return false;
									}
		
									// The resource's previous task can push the new start later
									// than the graph predecessors allow.
									if (resourcemepredDate.isLaterThanDate(maxPredDate)) {
										maxPredDate = resourcemepredDate;
										maxPredTime = resourcemepredTime;
										resourcemepredDate.addDays(1, ri.mWorkweek);
									} else if (resourcemepredDate.isEqualToDate(maxPredDate)) {
										if (resourcemepredTime.isLaterThan(maxPredTime)) {
											maxPredTime = resourcemepredTime;
										}
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		
		if (preferDateHasError) {
			return true;
		}
	
		// The drifted start is the anchor, and calcEndDate writes the new end into mTaskInfo.
		mTaskInfo.date = maxPredDate;
		mTaskInfo.timeUsed = maxPredTime.toSeconds();
	
		for (ResourceInfo ri : mScheduledResources) {
			ri.workDate = mTaskInfo.date;
			ri.workUsed = mTaskInfo.timeUsed;
		}
	
		FLTimeInterval effortTime = (FLTimeInterval) BasicForwardScheduler.getEffortByKey(graph, task, "efforttime", "effort");
		int effort;
		if (effortTime != null) {
			effort = effortTime.toSeconds();
		} else if (noEffortTime) {
			effort = 0;
		} else {
			effort = mStandardWorkweek.getHoursPerDayInSeconds();
		}
		BasicForwardScheduler.calcEndDate(mTaskInfo, effort, BasicForwardScheduler.getResourceAssignment(graph, graphElement, "assignment"), mStandardWorkweek, mScheduledResources, mTaskDateTime);
		
		FLTimeInterval curt = new FLTimeInterval(mTaskInfo.timeUsed);

		graph.setAttribute(task, "startdate", maxPredDate, edit);
		graph.setAttribute(task, "starttime", maxPredTime, edit);
		graph.setAttribute(task, "enddate", mTaskInfo.date, edit);
		graph.setAttribute(task, "endtime", curt, edit);
		
		// Called for each participating resource after the new dates are written.
		for (ResourceInfo ri : mScheduledResources) {
			ri.moveTask(task);
		}
		
		return true;
	}
}
