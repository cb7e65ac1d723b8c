/*
 * Reads a project schedule file with MPXJ's UniversalProjectReader and rebuilds it in the open
 * FLDocument as calendars, resources, entities, junctors and groups joined by edges. importing
 * does the whole job in one display-locked, undo-coalesced pass. It first merges calendars and
 * resources into clones of the document's lists. It then makes one vertex per task, and a second
 * loop over the tasks sets parents and predecessor edges. Last, it adds start and finish hub
 * entities that carry a group's incoming and outgoing dependencies. Instance maps keyed by MPXJ
 * task ID or by group EID carry state from one pass to the next. addTaskAsEntity depends on
 * resourceMap, startHour and props, so it must run only after the calendar and resource steps.
 */
package com.lannetia.app.importing;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.LazyOpenInputStream;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.classes.FLDomainCodec;
import com.lannetia.app.classes.FLRootNode;
import com.lannetia.app.project.CalendarEvent;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.io.File;
import java.io.FileInputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import net.sf.mpxj.ConstraintType;
import net.sf.mpxj.DayType;
import net.sf.mpxj.Duration;
import net.sf.mpxj.LocalTimeRange;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectCalendarException;
import net.sf.mpxj.ProjectCalendarHours;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.ScheduleFrom;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskContainer;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.reader.UniversalProjectReader;

/**
 * One instance serves one import: the maps and flags below build up during importing, and
 * importing does not reset them.
 */
public class ProjectImporter implements Importer 
{
	/**
	 * UUIDs of the project-management entity classes. Whether the milestone class exists decides
	 * hasPMDomain, and the four UUIDs drive automatic class choice in addTaskAsEntity and addHub.
	 */
	private static final String milestoneClassGUID = "46f07b2d-c1a8-493a-92af-357783e700f8";
	private static final String fixedEffortClassGUID = "894276d2-0f81-4c97-a32f-5bb4a4cede5a";
	private static final String fixedDurationClassGUID = "3c9fcd61-cdf6-426a-b942-6869a5a42135";
	private static final String fixedBothClassGUID = "e1e48d76-08e0-4c8e-b9b5-e82a6c249a02";

	private FLDocument document;
	private DiagramImportAttributes attrs;
	/**
	 * MPXJ task ID to the vertex made for it (junctor, group or entity). Summary entities are not
	 * entered here, so the second pass finds the group for a summary task instead.
	 */
	private HashMap<Integer,EID> vertexMap = new HashMap<Integer,EID>();
	/**
	 * Group EID to the hub entity that takes the group's incoming dependency edges and feeds its
	 * entry children.
	 */
	private HashMap<EID,EID> startHubMap = new HashMap<EID,EID>();
	/**
	 * Group EID to the hub entity that collects the group's exit children and carries its outgoing
	 * dependency edges.
	 */
	private HashMap<EID,EID> finishHubMap = new HashMap<EID,EID>();
	/**
	 * Group EID to the summary entity made when a summary task has resources or is manually
	 * scheduled; that entity is parented inside the group.
	 */
	private HashMap<EID,EID> summaryHubMap = new HashMap<EID,EID>();
	private HashMap<EID,EID> manuallyScheduledGroupMap = new HashMap<EID,EID>();
	/**
	 * Keyed by MPXJ resource getID(), the same key the assignment loops use later, so it must be
	 * filled before any task is handled.
	 */
	private HashMap<Integer, Resource> resourceMap = new HashMap<Integer,Resource>();
	/**
	 * Earliest task start seen so far, or the latest finish when fromFinish is set; this decides
	 * the project start or end date.
	 */
	private LocalDateTime taskBasisDate = null;
	/**
	 * Seconds-of-day offset subtracted from the basis time before it is set on the document; it is
	 * replaced by the default calendar's earliest working start when one is found.
	 */
	private double startHour = 28800.0;
	private boolean fromFinish = false;
	private boolean hasPMDomain = false;
	private ProjectProperties props = null;
	/**
	 * Set when any task has a constraint type the import does not map; checked once after the undo
	 * group closes.
	 */
	private boolean showConstraintWarning = false;
	
	/**
	 * Encoded attribute names; hubs are tagged with "start", "finish" or "summary", and manually
	 * scheduled summary entities with true.
	 */
	public final static String PROJECTGROUPTASK = DecisionGraphOperatorFamily.encodeUserDefinedAttributeName("ProjectGroupTask");
	public final static String PROJECTMANUALLYSCHEDULED = DecisionGraphOperatorFamily.encodeUserDefinedAttributeName("ProjectManuallyScheduled");
	
	public ProjectImporter(FLDocument doc, DiagramImportAttributes attrs) 
	{
		this.document = doc;
		this.attrs = attrs;
	}


	/**
	 * Returns true whenever it returns normally, since nothing sets success to false; failures
	 * propagate as exceptions after the finally block restores the document.
	 */
	@Override
	public boolean importing(LazyOpenInputStream inputStream) throws Exception 
	{
		// Locking and coalescing here, then sanitizing and releasing in finally, makes the whole
		// import one undo step even when reading or building fails.
		document.lockDisplay();
		document.beginCoalesceUndo();
		
		boolean success = true;
		
		try
		{
			UniversalProjectReader reader = new UniversalProjectReader();
			ProjectFile project = reader.read(inputStream.getInputStream());
			
			// First ... add PM domain if necessary and requested
			if (((Boolean)attrs.get("ImportPMDomain")) && document.getDomainManager().entityClassForUUID(UUID.fromString(milestoneClassGUID)) == null)
			{
				// When the bundled domain file cannot be found, the import continues without
				// loading the project-management domain.
				File pmLogicd = FLApplication.myApp().getFSResourcePath("Examples/Project Management/Project Management.xlogicd", false);
				if (pmLogicd != null)
				{
					try
					{
						FLRootNode node = (FLRootNode) document.myDocumentController().myWindow().getDomainClassTreeControl().getModel().getRoot();
						// The tree's child count is taken before the codec loads, so doPostImport
						// receives the level as it was before the new domains arrived.
						int currentLevel = node.getChildCount();
						FLDomainCodec codec = new FLDomainCodec(document);
						boolean didit = codec.loadFromStream(new FileInputStream(pmLogicd));
						if (didit)
						{
							document.myDocumentController().myWindow().getClassOperations().doPostImport(codec, document, currentLevel);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// Checked again after the load attempt, because exceptions during loading are caught
			// and ignored; hasPMDomain is true only if the milestone class now exists.
			hasPMDomain = document.getDomainManager().entityClassForUUID(UUID.fromString(milestoneClassGUID)) != null;
			
			if (!document.hasProjectStartDate())
			{
				document.setProjectManagementVisible(true);
			}
			
			props = project.getProjectProperties();
			
			// fromFinish switches addTaskAsEntity from tracking the earliest start to tracking the
			// latest finish.
			if (props.getScheduleFrom().equals(ScheduleFrom.FINISH))
			{
				// If we're scheduled from finish, then set the FL document to schedule from end date.
				document.setScheduleBasis(ScheduleBasis.END_DATE);
				fromFinish = true;
			}

			
			// MPXJ calendar unique ID to the Workweek built from it. Calendars are collected in a
			// clone so the document changes only through the single setCalendars call below.
			HashMap<Integer, Workweek> newCalendarMap = new HashMap<Integer, Workweek>();
			GenericObjectList<Workweek> existingCalendars = document.getCalendars();
			GenericObjectList<Workweek> calendars = existingCalendars != null ? (GenericObjectList<Workweek>) existingCalendars.clone() : new GenericObjectList<Workweek>();
			
			ProjectCalendar mpx = project.getDefaultCalendar();
			if (mpx != null)
			{
				// One-element out parameter that receives the earliest working start time found in
				// the default calendar.
				FLTimeInterval[] stime = new FLTimeInterval[1];
				Workweek workweek = workWeekFromProjectCalendar(mpx, true, stime);
				// workWeekFromProjectCalendar gives the default calendar ID 1 and the localized
				// standard name, rather than a fresh ID and the MPXJ name.
				calendars.add(workweek.getCalendarID(), workweek, null);
				newCalendarMap.put(mpx.getUniqueID(), workweek);
				if (stime[0] != null)
				{
					startHour = stime[0].toSeconds();
				}
			}
			
			// Derived calendar unique ID to its base calendar's unique ID; resources use it to
			// reach a Workweek, because derived calendars get none of their own.
			HashMap<Integer, Integer> derivedCalendarMap = new HashMap<Integer, Integer>();
			for (ProjectCalendar cal : project.getCalendars())
			{
				if (cal != mpx)
				{
					// Only calendars without resources become Workweeks; calendars belonging to
					// resources are reached through derivedCalendarMap instead.
					if (cal.getResources() == null || cal.getResources().isEmpty())
					{
						Workweek newCal = workWeekFromProjectCalendar(cal, false, null);
						String name = newCal.getName();
						boolean isUnique = false;
						int idx = 1;
						String append = "";
						// Rescans the whole list after each clash. For example, if "Night" and
						// "Night (2)" exist, the first scan sets " (2)", the second sets " (3)",
						// and the third finds no clash.
						while (!isUnique)
						{
							isUnique = true;
							for (Workweek candidate : calendars.elements())
							{
								if (candidate.getName().equals(name + append))
								{
									isUnique = false;
									idx += 1;
									append = " (" + idx + ")";
									break;
								}
							}
						}
						// The unique name is set before adding, so later calendars in this loop
						// are checked against it too.
						String newName = name + append;
						newCal.setName(newName);
						calendars.add(newCal.getCalendarID(), newCal, null);
						newCalendarMap.put(cal.getUniqueID(), newCal);
					}

					// Remember the base calendar of each derived calendar
					for (ProjectCalendar dcal : cal.getDerivedCalendars())
					{
						derivedCalendarMap.put(dcal.getUniqueID(),  cal.getUniqueID());
					}
				}
			}

			if (calendars.size() > 0)
			{
				document.setCalendars(calendars, null);
			}


			GenericObjectList<Resource> existingResources = document.getResources();
			GenericObjectList<Resource> resources = existingResources != null ? (GenericObjectList<Resource>) existingResources.clone() : new GenericObjectList<Resource>();

			for (net.sf.mpxj.Resource mpx_res : project.getResources())
			{
				// Resources with ID 0 are skipped here; the assignment loops skip the same ID, so
				// no lookup is made for them.
				if (mpx_res.getID() == 0) continue;

				String name = mpx_res.getName();
				if (name == null) name = "Unnamed";

				Number mpx_max_units = mpx_res.getMaxUnits();
				ProjectCalendar mpx_calendar = mpx_res.getCalendar();
				
				boolean isUnique = false;
				int idx = 1;
				String append = "";
				// Same clash loop as for calendars: a second "Crew" becomes "Crew (2)".
				while (!isUnique)
				{
					isUnique = true;
					for (Resource candidate : resources.elements())
					{
						if (candidate.getName().equals(name + append))
						{
							isUnique = false;
							idx += 1;
							append = " (" + idx + ")";
							break;
						}
					}
				}
				String newName = name + append;
				Resource newRes = new Resource(document.graph().nextRID(), newName);
				if (mpx_max_units != null)
				{
					// MPXJ max units are percentages, so 100 becomes a utilization of 1.0 and 50
					// becomes 0.5.
					newRes.setUtilization(mpx_max_units.doubleValue() / 100.0);
				}
				if (mpx_calendar != null)
				{
					// Resolves a derived calendar to its base first. For example, a resource
					// calendar with ID 7 derived from 3 maps to the Workweek made for 3. If no
					// Workweek is found, the resource keeps no calendar ID.
					int uniqueID = mpx_calendar.getUniqueID();
					Integer derivedUniqueID = derivedCalendarMap.get(uniqueID);
					if (derivedUniqueID != null) uniqueID = derivedUniqueID;
					Workweek calendar = newCalendarMap.get(uniqueID);
					if (calendar != null)
					{
						newRes.setCalendarID(calendar.getCalendarID());
					}
				}
				
				resources.add(newRes.getResourceID(), newRes, null);
				
				resourceMap.put(mpx_res.getID(), newRes);
			}
			
			if (resources.size() > 0)
			{
				document.setResources(resources, null);
			}

			// First pass: one vertex per task. numTasks is used below to spot a group that holds
			// every other task.
			TaskContainer tasks = project.getTasks();
			int numTasks = tasks.size();
			for (Task task : tasks)
			{
				// addJunctor, addEntity and groupSelection all act through the selection, and the
				// new vertex is found by scanning it, so each task starts from an empty selection.
				document.clearSelection();

				// The marker may sit in text field 1 or 30. Which field matched also chooses where
				// the user-defined attributes are read: field 3 for the first, field 28 for the
				// second.
				String creatorText1 = task.getText(1);
				if (creatorText1 == null) creatorText1 = "";
				String creatorText2 = task.getText(30);
				if (creatorText2 == null) creatorText2 = "";
				
				if (creatorText1.equals("Junctor") || creatorText2.equals("Junctor"))
				{
					EID jEID = document.addJunctor();
					vertexMap.put(task.getID(), jEID);
					
					String abbr = task.getName();
					// The task name is read as a junctor operator abbreviation; if it is not
					// recognized, the junctor keeps its default operator.
					VertexOperator vo = DecisionGraphOperatorFamily.junctorOperatorForAbbreviation(abbr, false);
					if (vo != null)
					{
						HashSet<EID> set = new HashSet<EID>();
						set.add(jEID);
						document.setCollectionJunctorOperator(set, false, vo);
					}
					
					setUDAForTask(task, jEID, creatorText1.equals("Junctor") ? 3 : 28);
					continue;
				}
				else if ((creatorText1.equals("Group") || creatorText2.equals("Group")) || task.getChildTasks().size() > 0)
				{
					// If the top task is just a container for all the others, it is only shown as a group when requested.
					boolean importTopContainer = true;
					// A task with children but no Group marker is treated as an implicit top
					// container when its descendants number numTasks - 1. For example, with
					// numTasks 10 and 9 descendants, the IncludeImplicitTopGroup attribute decides
					// whether the group is made.
					if (!creatorText1.equals("Group") && !creatorText2.equals("Group"))
					{
						if (recursiveChildrenCount(task) == numTasks - 1)
						{
							importTopContainer = (Boolean) attrs.get("IncludeImplicitTopGroup");
						}
					}
					
					if (importTopContainer)
					{
						// The new group is taken from the selection; the task's children are
						// attached to it in the second pass.
						document.groupSelection();
						
						Collection<EID> selection = document.selection();
						for (EID group : selection)
						{
							if (document.isGroup(group))
							{
								vertexMap.put(task.getID(), group);
								setTitleForTask(task, group);
								Vector<Number> resourceRIDs = new Vector<Number>();
								for (ResourceAssignment assignment : task.getResourceAssignments())
								{
									net.sf.mpxj.Resource mpx_res = assignment.getResource();
									if (mpx_res != null && mpx_res.getID() != 0)
									{
										Resource fl_res = resourceMap.get(mpx_res.getID());
										resourceRIDs.add(fl_res.getResourceID());
									}
								}
								
								// A plain auto-scheduled group with no resources only gets
								// attributes. Otherwise a separate summary entity holds the
								// resources and the manual flag, so they have a vertex to attach
								// to.
								if (resourceRIDs.isEmpty() && task.getTaskMode() != TaskMode.MANUALLY_SCHEDULED)
								{
									setUDAForTask(task, group, creatorText1.equals("Group") ? 3 : 28);
								}
								else
								{
									document.clearSelection();
									// With summary set to true, addTaskAsEntity adds a suffix to
									// the title and does not register the entity in vertexMap, so
									// the task ID keeps pointing at the group.
									EID summaryTask = addTaskAsEntity(task, creatorText1, creatorText2, true);

									if (summaryTask != null)
									{
										document.setParent(summaryTask, group);
										summaryHubMap.put(group, summaryTask);
										if (!resourceRIDs.isEmpty())
										{
											HashSet<EID> summary = new HashSet<EID>();
											summary.add(summaryTask);
											document.setCollectionResource(summary, false, Resource.arrayToRids(resourceRIDs));
										}

										if (task.getTaskMode() == TaskMode.MANUALLY_SCHEDULED)
										{
											manuallyScheduledGroupMap.put(group, summaryTask);
										}
									}
								}
								break;
							}
						}
					}
					// Group tasks end here and never reach the plain entity path below, even when
					// no group was created.
					continue;
				}

				// Tasks with no marker, or marked Entity, become entities.
				addTaskAsEntity(task, creatorText1, creatorText2, false);
			}
			
			// Second pass: it runs only after every vertex exists, because a parent can be created
			// before its children.
			for (Task pTask : tasks)
			{
				EID pEID = vertexMap.get(pTask.getID());
				if (pEID == null) continue;

				// Set sub-task structure
				for (Task task : pTask.getChildTasks())
				{
					EID eid = vertexMap.get(task.getID());
					assert eid != null : "Every child task in a group!";
					if (eid != null)
					{
						document.setParent(eid, pEID);
					}
				}
				
				// Make start hubs and finish hubs as necessary for groups, and connect
				for (Relation relation : pTask.getPredecessors())
				{
					// The assertion shows the relation's source is pTask, the successor, and its
					// target is the predecessor. connect takes the predecessor first, so edges run
					// from predecessor to successor.
					EID sourceEID = vertexMap.get(relation.getSourceTask().getID());
					EID destinationEID = vertexMap.get(relation.getTargetTask().getID());
					assert sourceEID.equals(pEID) : "Project import source mismatch";
					
					boolean sourceIsGroup = document.isGroup(sourceEID);
					boolean destinationIsGroup = document.isGroup(destinationEID);
					
					if (sourceIsGroup)
					{
						if (destinationIsGroup)
						{
							// Group to group: the predecessor group's finish hub connects to the
							// successor group's start hub. Each hub is created once per group and
							// reused for later relations.
							EID startHub = startHubMap.get(sourceEID);
							if (startHub == null)
							{
								startHub = addHub(hasPMDomain);
								if (startHub != null) startHubMap.put(sourceEID, startHub);
							}
							
							EID finishHub = finishHubMap.get(destinationEID);
							if (finishHub == null)
							{
								finishHub = addHub(hasPMDomain);
								if (finishHub != null) finishHubMap.put(destinationEID, finishHub);
							}
							
							document.connect(finishHub, startHub);
						}
						else
						{
							// Plain predecessor into a group: the edge goes to the group's start
							// hub rather than to the group itself.
							EID startHub = startHubMap.get(sourceEID);
							if (startHub == null)
							{
								startHub = addHub(hasPMDomain);
								if (startHub != null) startHubMap.put(sourceEID, startHub);
							}
							assert startHub != null : "Failed to make hub";
							document.connect(destinationEID, startHub);
						}
					}
					else
					{
						if (destinationIsGroup)
						{
							// Group predecessor into a plain task: the edge leaves from the
							// predecessor group's finish hub.
							EID finishHub = finishHubMap.get(destinationEID);
							if (finishHub == null)
							{
								finishHub = addHub(hasPMDomain);
								if (finishHub != null) finishHubMap.put(destinationEID, finishHub);
							}
							assert finishHub != null : "Failed to make hub";
							document.connect(finishHub, sourceEID);
						}
						else
						{
							document.connect(destinationEID, sourceEID);
						}
					}
				}
			}
			
			// Clean up remaining to and from the group should be connected to the hub!
			
			for (EID eid : startHubMap.keySet())
			{
				// The hub's title is the group title with the start suffix. Any completion above
				// zero on the group marks the start hub complete.
				EID startHub = startHubMap.get(eid);
				
				String originalTitle = document.titleForElement(eid);
				String startTitle = addSuffixToTitle(originalTitle, "fl.import.start");
				document.setTitleForElement(startTitle, startHub);

				Object completion = document.getCompletion(eid);
				if (completion instanceof Double)
				{
					if ((double)completion > 0)
					{
						document.setCompletion(startHub, 1.0);
					}
				}
				
				Vertex group = document.groupForKey(eid);
				// Links the start hub to each direct non-group child with no incoming edge from
				// inside the group. For example, with A then B inside the group, only A gets an
				// edge from the hub.
				for (Vertex child : document.graph().children(group))
				{
					if (document.isGroup(child.eid()))
					{
						continue;
					}
					
					boolean sourceDescendsFromGroup = false;
					for (Edge subInEdge : document.graph().inEdges(child))
					{
						Vertex sourceVertex = document.graph().source(subInEdge);
						if (document.graph().vertexDescendsFromGroup(sourceVertex, group))
						{
							sourceDescendsFromGroup = true;
							break;
						}
					}
					if (!sourceDescendsFromGroup)
					{
						document.connect(startHub, child.eid());
					}
				}
			}

			for (EID eid : finishHubMap.keySet())
			{
				// Mirror of the start-hub step: the finish hub is complete only when the group is
				// complete (1.0 or more), and it takes edges from children with no outgoing edge
				// that stays inside the group.
				EID finishHub = finishHubMap.get(eid);

				String originalTitle = document.titleForElement(eid);
				String finishTitle = addSuffixToTitle(originalTitle, "fl.import.finish");
				document.setTitleForElement(finishTitle, finishHub);

				Object completion = document.getCompletion(eid);
				if (completion instanceof Double)
				{
					if ((double)completion >= 1.0)
					{
						document.setCompletion(finishHub, 1.0);
					}
				}

				Vertex group = document.groupForKey(eid);
				for (Vertex child : document.graph().children(group))
				{
					if (document.isGroup(child.eid()))
					{
						continue;
					}
					
					boolean sinkDescendsFromGroup = false;
					for (Edge subOutEdge : document.graph().outEdges(child))
					{
						Vertex sinkVertex = document.graph().target(subOutEdge);
						if (document.graph().vertexDescendsFromGroup(sinkVertex, group))
						{
							sinkDescendsFromGroup = true;
							break;
						}
					}
					if (!sinkDescendsFromGroup)
					{
						document.connect(child.eid(), finishHub);
					}
				}
			}

			// Hubs are parented only after both wiring loops. Otherwise each hub would be among
			// the children scanned and would be connected to itself.
			for (EID eid : startHubMap.keySet())
			{
				EID startHub = startHubMap.get(eid);
				document.setParent(startHub, eid);
			}

			for (EID eid : finishHubMap.keySet())
			{
				EID finishHub = finishHubMap.get(eid);
				document.setParent(finishHub, eid);
			}

	    	// Tags the hubs and summary entities with PROJECTGROUPTASK, so each kind can be
	    	// recognized after the import.
	    	if (!startHubMap.isEmpty())
	    	{
	    		HashSet<EID> eids = new HashSet<EID>();
	    		for (EID group : startHubMap.keySet())
	    		{
	    			eids.add(startHubMap.get(group));
	    		}
	    		document.setCollectionUserDefinedAttribute(eids, PROJECTGROUPTASK, "start");
	    	}

	    	if (!finishHubMap.isEmpty())
	    	{
	    		HashSet<EID> eids = new HashSet<EID>();
	    		for (EID group : finishHubMap.keySet())
	    		{
	    			eids.add(finishHubMap.get(group));
	    		}
	    		document.setCollectionUserDefinedAttribute(eids, PROJECTGROUPTASK, "finish");
	    	}

	    	if (!summaryHubMap.isEmpty())
	    	{
	    		HashSet<EID> eids = new HashSet<EID>();
	    		for (EID group : summaryHubMap.keySet())
	    		{
	    			eids.add(summaryHubMap.get(group));
	    		}
	    		document.setCollectionUserDefinedAttribute(eids, PROJECTGROUPTASK, "summary");
	    	}
	    	
	    	if (!manuallyScheduledGroupMap.isEmpty())
	    	{
	    		HashSet<EID> eids = new HashSet<EID>();
	    		for (EID mgroup : manuallyScheduledGroupMap.keySet())
	    		{
	    			eids.add(manuallyScheduledGroupMap.get(mgroup));
	    		}
	    		document.setCollectionUserDefinedAttribute(eids, PROJECTMANUALLYSCHEDULED, true);
	    	}

			document.clearSelection();
		}
		finally
		{
			// Runs even on failure: sanitize first, then close the undo group under the import
			// label, then unlock the display without redrawing.
			document.sanitize();
			document.endCoalesceUndo(FLRes.r.get("fl.import.ms.project"));
			document.unlockDisplay(false);
		}
		
		// Shown after the display is unlocked, and only if some task had a constraint other than
		// the start-on or finish-on types, or as-soon-as-possible.
		if (showConstraintWarning)
		{
			FLRes r = FLRes.r;
			UiUtils.showAlertWithPreferenceSuppression(FLApplication.myApp().getTopJFrame(), 
					r.get("fl.import.warning.title"),
					r.get("fl.import.warning.msproject.constraints"), 
					null, 
					r.get("fl.import.msproject.constraints.alert.key"), 
					FLApplication.myApp().getClass());
		}
		
		return success;
	}
	
	/**
	 * Counts all descendants, not only direct children. For example, A with children B and C,
	 * where B has child D, gives 3.
	 */
	private int recursiveChildrenCount(Task task)
	{
		int count = 0;
		for (Task child : task.getChildTasks())
		{
			count += 1 + recursiveChildrenCount(child);
		}
		return count;
	}
	
	/**
	 * Creates an entity through addEntity and uses the first entity found in the selection,
	 * returning its EID, or null if none is selected. A summary entity gets a suffixed title and
	 * full confidence but no vertexMap entry, class, notes or attributes. Both kinds get
	 * completion, dates, effort, resources and an assignment type.
	 */
	private EID addTaskAsEntity(Task task, String creatorText1, String creatorText2, boolean summary) throws UnknownAttributeException, OverlayException
	{
		EID theEntity = null;
		
		boolean isEntity = false;
		boolean isGroup = false;
		if (creatorText1.equals("Entity") || creatorText2.equals("Entity"))
		{
			isEntity = true;
		}
		if (creatorText1.equals("Group") || creatorText2.equals("Group"))
		{
			isGroup = true;
		}

		EntityClass ec = null;
		
		document.addEntity(false, true);
		Collection<EID> selection = document.selection();
		for (EID eid : selection)
		{
			if (document.isEntity(eid))
			{
				HashSet<EID> set = new HashSet<EID>();
				set.add(eid);

				setTitleForTask(task, eid);
				if (summary)
				{
					String originalTitle = document.titleForElement(eid);
					String summaryTitle = addSuffixToTitle(originalTitle, "fl.import.summary");
					document.setTitleForElement(summaryTitle, eid);
					document.setConfidence(eid, new FuzzyBoolean(1.0));
					theEntity = eid;
				}
				
				if (!summary)
				{
					vertexMap.put(task.getID(), eid);

					if (isEntity)
					{
						// The class name comes from text field 2 or 29, depending on which field
						// held the marker. The search goes through every domain: a non-built-in
						// match ends it at once, while a built-in match is kept but searching goes
						// on.
						String entityClassName = task.getText(creatorText1.equals("Entity") ? 2 : 29);
						if (entityClassName != null && entityClassName.length() > 0)
						{
							uuidLoop:
								for (Domain domain : document.getDomainManager().domains())
								{
									for (EntityClass candidate : domain.classes())
									{
										if (candidate.getName().equals(entityClassName))
										{
											ec = candidate;
											if (ec.isBuiltIn())
											{
												continue;			// Custom class beats standard if there are two
											}
											else
											{
												break uuidLoop;
											}
										}
									}
								}

							if (ec != null) 
							{
								document.setCollectionEntityClass(set, false, ec);
							}
						}

						
						// Confidence is read from number field 1 or 20, following the same field
						// choice as the marker.
						Number confidence = task.getNumber(creatorText1.equals("Entity") ? 1 : 20);
						if (confidence != null)
						{
							document.setConfidence(eid, new FuzzyBoolean(confidence.doubleValue()));
						}
					}

					document.setNoteForElement(task.getNotes(), eid);
					
					if (isEntity || isGroup)
					{
						// Attributes come from text field 3 when field 1 held the marker, and from
						// field 28 otherwise.
						setUDAForTask(task, eid, creatorText1.equals("Entity") || creatorText1.equals("Group") ? 3 : 28);
					}
					
					theEntity = eid;
				}
				
				Number completion = task.getPercentageComplete();
				if (completion != null)
				{
					// MPXJ percent complete is 0 to 100, so 40 becomes 0.4.
					document.setCompletion(eid, completion.doubleValue() / 100.0);
				}
				
				LocalDateTime startDateLT = task.getStart();
				if (startDateLT != null)
				{
					FLDate start = convertLocalDateTimeToFLDate(startDateLT);
					FLDate constraint = null;
					
					ConstraintType c = task.getConstraintType();
					
					// Only these four constraint types keep a constraint date. As-soon-as-possible
					// needs nothing, and any other type raises the warning flag without being
					// applied.
					if (c == ConstraintType.MUST_START_ON || c == ConstraintType.START_ON || c == ConstraintType.MUST_FINISH_ON || c == ConstraintType.FINISH_ON)
					{
						LocalDateTime constraintLT = task.getConstraintDate();
						if (constraintLT != null)
						{
							constraint = convertLocalDateTimeToFLDate(constraintLT);
						}
					}
					else if (c == ConstraintType.AS_SOON_AS_POSSIBLE) 
					{
						// that's default behavior in FL ... do nothing
					}
					else
					{
						showConstraintWarning = true;
					}
					
					LocalDateTime endDateLT = task.getFinish();
			
					if (fromFinish)
					{
						// Scheduling from finish keeps the latest task finish as the project end;
						// a null finish never replaces or sets the basis.
						if (endDateLT != null && (taskBasisDate == null || taskBasisDate.compareTo(endDateLT) < 0))
						{
							taskBasisDate = endDateLT;
							FLDate basisDate = convertLocalDateTimeToFLDate(taskBasisDate);
							FLTimeInterval time = convertLocalDateTimeToFLTimeInterval(taskBasisDate);
							// The basis time is shifted back by startHour. For example, with
							// startHour 28800, a finish at 17:00 (61200 s) is set as 32400 s. At
							// or before startHour, only the date is set.
							if (time.toSeconds() > startHour)
							{
								FLTimeInterval timeAdjusted = time.addSeconds(-(int)startHour);
								document.setProjectEndDate(basisDate, timeAdjusted);
							}
							else
								document.setProjectEndDate(basisDate);
						}
					}
					else
					{
						// Tracks the earliest start; the first task with a start sets the project
						// start date.
						if (taskBasisDate == null || (startDateLT != null && taskBasisDate.compareTo(startDateLT) > 0))
						{
							taskBasisDate = startDateLT;
							FLDate basisDate = convertLocalDateTimeToFLDate(taskBasisDate);
							FLTimeInterval time = convertLocalDateTimeToFLTimeInterval(taskBasisDate);
							if (time.toSeconds() > startHour)
							{
								FLTimeInterval timeAdjusted = time.addSeconds(-(int)startHour);
								document.setProjectStartDate(basisDate, timeAdjusted);
							}
							else
								document.setProjectStartDate(basisDate);
						}
					}
						
					if (constraint != null)
					{
						// Finish constraints are applied only when the task has a finish date,
						// which is passed as the end together with the constraint.
						if (c == ConstraintType.MUST_START_ON || c == ConstraintType.START_ON)
						{
							document.setStartDate(eid, start, constraint);
						}
						else if (c == ConstraintType.MUST_FINISH_ON || c == ConstraintType.FINISH_ON)
						{
							FLDate end = constraint;
							if (endDateLT != null)
							{
								end = convertLocalDateTimeToFLDate(endDateLT);
								document.setEndDate(eid, end, constraint);
							}
						}
					}
				}

				Duration work = task.getWork();

				Duration duration = task.getDuration();

				// Work is read in hours using the project's properties. When work is missing or
				// zero and the duration is positive, the duration is used instead. With neither, a
				// missing work value defaults to 1 hour, while zero work with zero duration gives
				// effort 0. For example, 1.5 h becomes 5400 s.
				if (work != null)
				{
					work = work.convertUnits(TimeUnit.HOURS, props);
				}
				if ((work == null || work.getDuration() == 0) && duration != null && duration.getDuration() > 0)
				{
					work = duration.convertUnits(TimeUnit.HOURS, props);
				}
				
				double effort = work != null ? work.getDuration() : 1.0;
				effort *= 3600.0;		// Hours to seconds
				
				// Set if any assignment uses fewer units than its resource's maximum, for example
				// 50 against 100; such a task gets fixed units.
				boolean assignedToUtilization = false;
				Vector<Number> resourceRIDs = new Vector<Number>();
				for (ResourceAssignment assignment : task.getResourceAssignments())
				{
					net.sf.mpxj.Resource mpx_res = assignment.getResource();
					if (mpx_res != null && mpx_res.getID() != 0)
					{
						Resource fl_res = resourceMap.get(mpx_res.getID());
						resourceRIDs.add(fl_res.getResourceID());
						
						if (assignment.getUnits() != null && mpx_res.getMaxUnits() != null)
						{
							assignedToUtilization |= assignment.getUnits().doubleValue() < mpx_res.getMaxUnits().doubleValue();
						}
					}
				}
				
				if (!resourceRIDs.isEmpty())
				{
					document.setCollectionResource(set, false, Resource.arrayToRids(resourceRIDs));
				}
				
				{
					// Set resource assignment type
					com.lannetia.app.project.ResourceAssignment ra;
					// Fixed units wins over the effort-driven flag; otherwise effort-driven tasks
					// get fixed effort and the rest fixed duration.
					if (assignedToUtilization)
					{
						ra = com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_UNITS;
					}
					else
					{
						if (task.getEffortDriven())
						{
							ra = com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_EFFORT;
						}
						else
						{
							ra = com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_DURATION;
						}
					}
					
					document.setCollectionResourceAssignment(set, false, ra);
					
					if (hasPMDomain)
					{
						// A class chosen from the task text takes priority. Only the fixed-both
						// class changes the assignment, forcing fixed units.
						if (ec != null)
						{
							// then the class (including the UUID) is already set
							if (ec.getUUID().equals(UUID.fromString(fixedBothClassGUID)))
							{
								ra = com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_UNITS;
								document.setCollectionResourceAssignment(set, false, ra);
							}
						}
						else
						{
							// Attempt to set it automatically
							if (effort == 0)
							{
								// This is a milestone
								ec = document.getDomainManager().entityClassForUUID(UUID.fromString(milestoneClassGUID));
							}
							else if (ra.equals(com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_EFFORT))
							{
								ec = document.getDomainManager().entityClassForUUID(UUID.fromString(fixedEffortClassGUID));
							}
							else if (ra.equals(com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_DURATION))
							{
								ec = document.getDomainManager().entityClassForUUID(UUID.fromString(fixedDurationClassGUID));
							}
							else if (ra.equals(com.lannetia.app.project.ResourceAssignment.ASSIGN_FIXED_UNITS))
							{
								ec = document.getDomainManager().entityClassForUUID(UUID.fromString(fixedBothClassGUID));
							}
							
							if (ec != null)
							{
								document.setCollectionEntityClass(set, false, ec);
							}
						}
					}
				}
				
				// Effort is truncated to whole seconds; 5400.9 becomes 5400.
				document.setEffort(eid, new FLTimeInterval((int)effort));
				return theEntity;
			}
		}
		
		return null;
	}
	
	/**
	 * Makes a zero-effort entity for a group hub and gives it the milestone class when asked and
	 * available. Returns null if no entity appears in the selection.
	 */
	private EID addHub(boolean setPMDomain) throws UnknownAttributeException, OverlayException
	{
		EID newHub = null;
		
		document.clearSelection();
		document.addEntity(false, true);
		Collection<EID> selection = document.selection();
		for (EID eid : selection)
		{
			if (document.isEntity(eid))
			{
				HashSet<EID> set = new HashSet<EID>();
				set.add(eid);
				document.setEffort(eid, new FLTimeInterval(0));
				
				if (setPMDomain)
				{
					EntityClass ec = document.getDomainManager().entityClassForUUID(UUID.fromString(milestoneClassGUID));
					if (ec != null)
					{
						document.setCollectionEntityClass(set, false, ec);
					}
				}
				
				newHub = eid;
				break;
			}
		}
		return newHub;
	}
	
	private void setTitleForTask(Task task, EID eid)
	{
		String title = task.getName();
		
		// Pilcrow characters in task names become line breaks in the element title.
		final String cr = "\u00b6";
		
		if (title != null && title.length() > 0)
		{
			title = title.replace(cr,  "\n");
			document.setTitleForElement(title, eid);
		}
	}
	
	/**
	 * Parses "key=value" pairs separated by semicolons. The entityid key and pairs without "=" are
	 * dropped. Values become Boolean, Integer, Double or String, in that order. For example,
	 * "n=12;r=0.5;f=true;s=x" gives 12, 0.5, true and "x", and split with a limit of 2 keeps any
	 * later "=" inside the value.
	 */
	private void setUDAForTask(Task task, EID eid, int textIndex)
	{
		String udaString = task.getText(textIndex);
		
		if (udaString != null && udaString.length() > 0)
		{
			HashMap<String,Object> udas = new HashMap<String,Object>();
	
			String[] pairs = udaString.split(";");
			for (String pair : pairs)
			{
				if (pair.indexOf("=") != -1)
				{
					String[] kv = pair.split("=", 2);
					if (kv[0].equals("entityid"))
						continue;
					
					String key = kv[0];
					String value = kv[1];
				
					Object finalValue = null;
					if (value.equals("true") || value.equals("false"))
					{
						finalValue = Boolean.valueOf(value);
					}
					else
					{
						try
						{
							int theValue = Integer.valueOf(value);
							finalValue = theValue;
						}
						catch (NumberFormatException ee)
						{
							try
							{
								double theValue = Double.valueOf(value);
								finalValue = theValue;
							}
							catch (NumberFormatException ff)
							{
								finalValue = value;
							}
						}
					}
					
					key = DecisionGraphOperatorFamily.encodeUserDefinedAttributeName(key);
					udas.put(key, finalValue);
				}
			}
	
			if (!udas.isEmpty())
			{
				HashSet<EID> collection = new HashSet<EID>();
				collection.add(eid);
				document.setCollectionUserDefinedAttributeMulti(collection, udas);
			}
		}
	}
	
	/**
	 * Days are indexed 0 (Sunday) to 6 (Saturday), and each day's working state is read through
	 * the calendar's parent chain. Hours per day is the longest day found: for example, a Monday
	 * of 8 h and a Saturday of 4 h give 8.0. The earliest start across all days goes to stime only
	 * if it is earlier than what stime already holds.
	 */
	private Workweek workWeekFromProjectCalendar(ProjectCalendar cal, boolean isDefault, FLTimeInterval[] stime)
	{
		Workweek workweek = new Workweek();
		if (isDefault)
		{
			workweek.setName(FLRes.r.get("fl.standard"));
			workweek.setCalendarID(1);
		}
		else
		{
			String name = cal.getName();
			if (name == null) name = "Unnamed";
			workweek.setName(name);
			workweek.setCalendarID(document.graph().nextCID());
		}
		
		workweek.setWorkday(0, isWorkday(cal, DayOfWeek.SUNDAY));
		workweek.setWorkday(1, isWorkday(cal, DayOfWeek.MONDAY));
		workweek.setWorkday(2, isWorkday(cal, DayOfWeek.TUESDAY));
		workweek.setWorkday(3, isWorkday(cal, DayOfWeek.WEDNESDAY));
		workweek.setWorkday(4, isWorkday(cal, DayOfWeek.THURSDAY));
		workweek.setWorkday(5, isWorkday(cal, DayOfWeek.FRIDAY));
		workweek.setWorkday(6, isWorkday(cal, DayOfWeek.SATURDAY));
		
		int seconds = 0;
		LocalTime[] localStartTime = stime != null ? new LocalTime[1] : null;
		int s;
		
		s = workSecondsInDay(cal, DayOfWeek.SUNDAY, localStartTime);
		if (s > seconds) seconds = s; 
		s = workSecondsInDay(cal, DayOfWeek.MONDAY, localStartTime);
		if (s > seconds) seconds = s;
		s = workSecondsInDay(cal, DayOfWeek.TUESDAY, localStartTime);
		if (s > seconds) seconds = s;
		s = workSecondsInDay(cal, DayOfWeek.WEDNESDAY, localStartTime);
		if (s > seconds) seconds = s;
		s = workSecondsInDay(cal, DayOfWeek.THURSDAY, localStartTime);
		if (s > seconds) seconds = s;
		s = workSecondsInDay(cal, DayOfWeek.FRIDAY, localStartTime);
		if (s > seconds) seconds = s;
		s = workSecondsInDay(cal, DayOfWeek.SATURDAY, localStartTime);
		if (s > seconds) seconds = s;

		if (localStartTime != null && localStartTime[0] != null)
		{
			FLTimeInterval ts = convertLocalTimeToFLTimeInterval(localStartTime[0]);
			if (stime[0] == null || ts.isEarlierThan(stime[0]))
			{
				stime[0] = ts;
			}
		}
		
		// A calendar with no hours on any day falls back to its minutes per day: 480 gives 28800
		// seconds.
		if (seconds == 0)
		{
			// If it's empty ... we might need to get the default
			seconds = (int)(cal.getMinutesPerDay().intValue() * 60.0);
		}
		
		if (seconds > 0) workweek.setHoursPerDay(seconds / 3600.0);

		// Only non-working exceptions become events, each running from its from-date to its
		// to-date; working exceptions are not imported.
		for (ProjectCalendarException p : cal.getCalendarExceptions())
		{
			// General holidays
			boolean isWorkingBool = p.getWorking();
			if (!isWorkingBool)
			{
				LocalDate fromLD = p.getFromDate();
				LocalDate toLD = p.getToDate();
		    	CalendarEvent e = new CalendarEvent();
		    	e.setStartDate(convertLocalDateToFLDate(fromLD));
		    	e.setEndsValue(convertLocalDateToFLDate(toLD));
		    	workweek.addEvent(e);
			}
		}
		
		return workweek;
	}
	
	/**
	 * Climbs the parent chain while a day's type is neither working nor non-working. If no
	 * calendar decides, the day is not a workday.
	 */
	private boolean isWorkday(ProjectCalendar cal, DayOfWeek dow)
	{
		while (cal != null)
		{
			DayType isWorkDay = cal.getDayType(dow);
			if (isWorkDay == DayType.WORKING) return true;
			else if (isWorkDay == DayType.NON_WORKING) return false;
			cal = cal.getParent();
		}
		return false;
	}
	
	/**
	 * Uses the first calendar in the parent chain that has hours for the day, and adds up its
	 * ranges. An end at or before the start wraps past midnight: 22:00 to 06:00 gives 21600 -
	 * 79200 + 86400 = 28800 seconds. The earliest range start is recorded even for ranges on other
	 * days.
	 */
	private int workSecondsInDay(ProjectCalendar cal, DayOfWeek dow, LocalTime[] stime)
	{
		while (cal != null)
		{
			ProjectCalendarHours h = cal.getCalendarHours(dow);
			if (h != null)
			{
				int sum = 0;
				for (Iterator<LocalTimeRange> it = h.iterator(); it.hasNext(); )
				{
					LocalTimeRange range = it.next();
					LocalTime start = range.getStart();
					LocalTime end = range.getEnd();
					if (stime != null && (stime[0] == null || start.compareTo(stime[0]) < 0))
					{
						stime[0] = start;
					}
					int len = end.toSecondOfDay() - start.toSecondOfDay();
					if (len <= 0) len += 86400;
					sum += len;
				}
				return sum;
			}
			cal = cal.getParent();
		}
		return 0;
	}

	String addSuffixToTitle(String originalTitle, String key)
	{
		FLRes r = FLRes.r;
		String suffix = r.get(key);
		String newTitle;
		// Gives "Title <separator> suffix", or the suffix alone when the title is null or empty.
		if (originalTitle != null && originalTitle.length() > 0)
		{
			StringBuilder builder = new StringBuilder(originalTitle);
			builder.append(" ");
			builder.append(r.get("fl.import.seperator"));
			builder.append(" ");
			builder.append(suffix);
			newTitle = builder.toString();
		}
		else
		{
			newTitle = suffix;
		}
		return newTitle;
	}
	
	private static FLDate convertLocalDateTimeToFLDate(LocalDateTime when)
	{
		// The month is passed as getMonthValue() - 1, so March (3) becomes 2; the time of day is
		// dropped.
		return new FLDate(when.getYear(), when.getMonthValue() - 1, when.getDayOfMonth());
	}
	
	private static FLDate convertLocalDateToFLDate(LocalDate when)
	{
		return new FLDate(when.getYear(), when.getMonthValue() - 1, when.getDayOfMonth());
	}
	
	private static FLTimeInterval convertLocalDateTimeToFLTimeInterval(LocalDateTime when)
	{
		// Keeps only the time of day, to the second; the date part is ignored.
		return new FLTimeInterval(when.getHour(), when.getMinute(), when.getSecond());
	}
	
	private static FLTimeInterval convertLocalTimeToFLTimeInterval(LocalTime when)
	{
		return new FLTimeInterval(when.getHour(), when.getMinute(), when.getSecond());
	}
}
