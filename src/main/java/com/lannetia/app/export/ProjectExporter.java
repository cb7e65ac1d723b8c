/*
 * Converts a decision-graph document into a Microsoft Project schedule with MPXJ and writes it as
 * MSPDI XML or MPX. export builds one ProjectFile in a fixed order: calendars from the model's
 * workweeks, then resources with their availability, then one task per graph vertex in chart
 * order, and finally finish-to-start links from the graph's edges. Tasks nest under the tasks of
 * their group vertices. Vertices that carry the importer's group-task marker get no task of their
 * own; instead they redirect links or schedule data to their parent group's task. The working-day
 * start and length are computed early in export and feed the calendars, the default times and
 * every duration conversion, so they must be set before those steps run.
 */
package com.lannetia.app.export;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.StringUtils;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLDocument;
import com.lannetia.app.export.MSProjectExportAttributes.RoundtripOptions;
import com.lannetia.app.importing.ProjectImporter;
import com.lannetia.app.project.CalendarEvent;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.ChartDisplayList;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.mpxj.Availability;
import net.sf.mpxj.AvailabilityTable;
import net.sf.mpxj.ConstraintType;
import net.sf.mpxj.Duration;
import net.sf.mpxj.LocalTimeRange;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectConfig;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ScheduleFrom;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TaskType;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.writer.ProjectWriter;

public class ProjectExporter implements Exporter
{
  /**
   * Chooses the writer at the end of export: XML uses MSPDIWriter and MPX uses MPXWriter.
   */
  public enum ProjectFormat {
    XML, MPX
  }
  
  private final DecisionGraph graph;
  /**
   * Supplies per-vertex schedule data (dates, times, effort, completion, resources) and
   * project-wide data such as calendars, resources and the project start and finish.
   */
  private final TaskDataInterrogatorFactory.TaskDataInterrogator interrogator;
  /**
   * Filled by addChildrenOfGroup. Nested task creation and the link loop in export both read it,
   * so a vertex's task must exist before its children or links are added.
   */
  private HashMap<Vertex, Task> vertexToTaskMap = new HashMap<>();
  /**
   * Numbers the "Untitled-N" names given to vertices with empty titles; it goes up once per such
   * vertex.
   */
  private int untitledCount = 0;
  /**
   * Chart display order; task creation iterates it, so tasks are written in chart order.
   */
  private Iterable<Vertex> orderedVertices;
  private ProjectFile file;
  /**
   * When null there is no schedule: entities become one-day estimated tasks, no availability rows
   * are written, and standardEndTime stays unset.
   */
  private FLDate projectStartDate;
  /**
   * Length of the standard working day in minutes; makeTaskDuration also uses it as the threshold
   * between hours and days.
   */
  private int workDayTotalMinutes = 0;
  /**
   * Minutes past midnight at which the working hours of every calendar begin.
   */
  private int workDayStartMinutes = 0;
  /**
   * Finish time that setProjectInfo uses for vertices without their own; set only when a project
   * start date exists.
   */
  private FLTimeInterval standardEndTime;
  /**
   * Maps a model resource ID to its MPXJ resource; setProjectInfo skips any assignment whose ID is
   * not found here.
   */
  private HashMap<Integer, Resource> resourceMap;
  private final ProjectFormat format;
  /**
   * Chooses which numbered custom fields hold the round-trip data, or None to write none.
   */
  private final MSProjectExportAttributes.RoundtripOptions roundTrip;
  
  public ProjectExporter(FLDocument document, ProjectFormat format, MSProjectExportAttributes attributes)
  {
    graph = document.graph();
    interrogator = TaskDataInterrogatorFactory.createInterrogator(document);
    projectStartDate = interrogator.getProjectStartDate();

    this.format = format;

    // When the attribute is absent, the default is LowCustomFields; otherwise the name is parsed
    // by fromName.
    String roundTrip = (String) attributes.get("MSProjectRoundTrip");
    this.roundTrip = roundTrip == null ? RoundtripOptions.LowCustomFields : RoundtripOptions.fromName(roundTrip);
  }
  
  @Override public void export(LazyOpenOutputStream stream) throws Exception
  {
    // A new ProjectFile is created on each call, so calendars, resources and tasks are rebuilt
    // every time.
    file = new ProjectFile();
    ProjectConfig config = file.getProjectConfig();
    ProjectProperties properties = file.getProjectProperties();
    
    // These settings make MPXJ assign IDs, unique IDs, outline levels and numbers, and WBS codes
    // as items are added, so nothing below sets them by hand.
    config.setAutoTaskID(true);
    config.setAutoTaskUniqueID(true);
    config.setAutoResourceID(true);
    config.setAutoResourceUniqueID(true);
    config.setAutoOutlineLevel(true);
    config.setAutoOutlineNumber(true);
    config.setAutoWBS(true);
    config.setAutoCalendarUniqueID(true);

    // Autolink is turned off; every link in the output comes from the graph edges added later in
    // export.
    properties.setAutolink(false);
    
    HashMap<Integer, ProjectCalendar> calendarMap = new HashMap<>();
    GenericObjectList modelCalendars = interrogator.getCalendars();
    Workweek standardWorkweek = null;
    if (modelCalendars != null)
      {
        // The standard workweek is entry 1 of the model's calendar list. When there is no list, or
        // that entry is null, a default Workweek is used instead.
        standardWorkweek = (Workweek)modelCalendars.get(1); 
      }
      
    if (standardWorkweek == null)
      {
        standardWorkweek = new Workweek(); 
      }
    
    // Calendar ID 1 maps to MPXJ's default base calendar. The loop below skips ID 1 so it is not
    // added twice, and resources with calendar ID 1 derive from this calendar.
    ProjectCalendar standardCalendar = file.addDefaultBaseCalendar();
    calendarMap.put(1, standardCalendar);
    
    // The cast truncates the fraction. Example: 7.5 hours per day gives 450 minutes.
    workDayTotalMinutes = (int)(standardWorkweek.getHoursPerDay() * 60.0);
    // 480 minutes past midnight is 08:00.
    workDayStartMinutes = 480;
    
    // Moves the start earlier so the day ends no later than 23:00 (1380 minutes). Example: a
    // 16-hour day is 960 minutes; 480 + 960 = 1440 > 1380, so the start becomes 420 (07:00) and
    // the end is 23:00.
    if (workDayStartMinutes + workDayTotalMinutes > (23*60 + 0))
      {
        workDayStartMinutes = (23*60 + 0) - workDayTotalMinutes; 
      }
    
    // Must come after the two assignments above, because fillCalendar builds each day's working
    // range from workDayStartMinutes.
    fillCalendar(standardCalendar, standardWorkweek);
    file.setDefaultCalendar(standardCalendar);
    
    properties.setMinutesPerDay(workDayTotalMinutes);
    
    // Example: start 480 and length 480 give a default start of 08:00 and a default end of 16:00.
    properties.setDefaultStartTime(getTimeFromMinutesPastMidnight(workDayStartMinutes));
    properties.setDefaultEndTime(getTimeFromMinutesPastMidnight(workDayStartMinutes + workDayTotalMinutes));
    
    if (modelCalendars != null)
      {
        // Each other workweek becomes a named calendar registered under its model ID, so resources
        // can refer to it.
        for (Workweek workweek : (Vector<Workweek>) modelCalendars.elements())
          {
            if (workweek.getCalendarID() != 1)
              {
                ProjectCalendar newCalendar = file.addCalendar();
                newCalendar.setName(workweek.getName());
                
                fillCalendar(newCalendar, workweek);
                
                calendarMap.put(workweek.getCalendarID(), newCalendar);
              }
          }
      }
    
    resourceMap = new HashMap<>();
    GenericObjectList modelResources = interrogator.getResources();

    if (modelResources != null)
      {
        for (com.lannetia.app.project.Resource modelResource : (Vector<com.lannetia.app.project.Resource>) modelResources.elements())
          {
            Resource newResource = file.addResource();
            
            resourceMap.put(modelResource.getResourceID(), newResource);
            
            newResource.setName(modelResource.getName());
            
            // Each resource gets its own calendar whose parent is the base calendar for its model
            // calendar ID, so it inherits that calendar's working days, hours and exceptions.
            ProjectCalendar baseCalendar = calendarMap.get(modelResource.getCalendarID());
            ProjectCalendar resourceCalendar = file.addCalendar();
            resourceCalendar.setParent(baseCalendar);
            newResource.setCalendar(resourceCalendar);
            
            double utilization = modelResource.getUtilization();
            // A single availability row covering the whole project span is written only when
            // utilization differs from 100% and the project has a start date. Example: utilization
            // 0.5 gives 50.0 percent.
            if (utilization != 1 && projectStartDate != null)
              {
                AvailabilityTable table = newResource.getAvailability();
                
                FLDate finishDate = interrogator.getProjectFinishDate();
                // A missing finish time becomes 23:59:59 so the row covers the whole last day;
                // makeTaskDate turns a null start time into midnight.
                FLTimeInterval startTime = interrogator.getProjectStartTime();
                FLTimeInterval endTime = interrogator.getProjectFinishTime();
                double percent = utilization * 100.0;
                
                if (endTime == null)
                  {
                    endTime = new FLTimeInterval(23, 59, 59); 
                  }
                
                LocalDateTime startDateTime = makeTaskDate(projectStartDate, startTime);
                LocalDateTime endDateTime = makeTaskDate(finishDate, endTime);
                
                Availability availability = new Availability(startDateTime, endDateTime, percent);

                table.add(availability);
              }
          }
      }
    
    if (projectStartDate != null)
      {
        ScheduleBasis scheduleBasis = interrogator.getScheduleBasis();
        // Only END_DATE changes the schedule direction; any other basis keeps MPXJ's default.
        if (scheduleBasis == ScheduleBasis.END_DATE)
          {
            properties.setScheduleFrom(ScheduleFrom.FINISH);
          }
        
        // Default finish time for tasks without their own: the end of the working day. Example: a
        // 480-minute day starting at 480 gives 57600 seconds, 16:00.
        standardEndTime = new FLTimeInterval((workDayStartMinutes + workDayTotalMinutes) * 60);
      }
    
    // Computed before any task is created, because addChildrenOfGroup walks this order.
    orderedVertices = ChartDisplayList.makeChartOrderedVertices(graph);
    
    // A null group selects the top-level vertices, and recursion handles nested groups. This must
    // run before the link loop, which reads vertexToTaskMap.
    addChildrenOfGroup(null);
    
    for (Vertex vertex : orderedVertices)
      {
        // Links come only from the in-edges of entity and junctor vertices.
        if (graph.isEntity(vertex) || graph.isJunctor(vertex))
          {
            for (Edge edge : graph.inEdges(vertex))
              {
                // Back edges are skipped, so only forward dependencies become predecessor links.
                if (!graph.isBackEdge(edge))
                  {
                    Vertex sourceVertex = graph.source(edge);
                    Task srcTask = vertexToTaskMap.get(sourceVertex);
                    Task dstTask = vertexToTaskMap.get(vertex);
                    
                    String srcmarker = (String) graph.getAttribute(sourceVertex, ProjectImporter.PROJECTGROUPTASK);
                    String dstmarker = (String) graph.getAttribute(vertex, ProjectImporter.PROJECTGROUPTASK);
                    
                    // An edge leaving a "finish" marker links from the marker's parent group task
                    // instead. Example: an edge from finish marker F inside group G to X becomes
                    // G's task → X's task. A marker with no parent drops the edge.
                    if (srcmarker != null && srcmarker.equals("finish"))
                      {
                        Vertex parent = graph.parent(sourceVertex);
                        if (parent == null)
                          {
                            continue; 
                          }
                        srcTask = vertexToTaskMap.get(parent);
                      }
                    
                    // In the same way, an edge entering a "start" marker links into the marker's
                    // parent group task.
                    if (dstmarker != null && dstmarker.equals("start"))
                      {
                        Vertex parent = graph.parent(vertex);
                        if (parent == null)
                          {
                            continue; 
                          }
                        dstTask = vertexToTaskMap.get(parent);
                      }
                    
                    // An edge is dropped when either end has no task, such as a marker vertex of
                    // another kind.
                    if (srcTask != null && dstTask != null)
                      {
                        // Every link is finish-to-start with a lag of zero days.
                        dstTask.addPredecessor(new Relation.Builder().predecessorTask(srcTask).type(RelationType.FINISH_START).lag(Duration.getInstance(0, TimeUnit.DAYS)));
                      }
                  }
              }
          }
      }
    
    ProjectWriter writer;
    
    if (format == ProjectFormat.XML)
      {
        writer = new MSPDIWriter();
      }
    else
      {
        writer = new MPXWriter();
      }
    writer.write(file, stream.getOutputStream());
  }
  
  /**
   * Marks working days, where workweek index 0 is Sunday through 6 for Saturday, and gives each
   * working day one time range. It then turns the dates of the workweek's events, from the project
   * start to the latest finish date in the graph, into calendar exceptions that cover runs of
   * consecutive days.
   */
  private void fillCalendar(ProjectCalendar calendar, Workweek workweek)
  {
    calendar.setWorkingDay(DayOfWeek.SUNDAY, workweek.isWorkDay(0));
    calendar.setWorkingDay(DayOfWeek.MONDAY, workweek.isWorkDay(1));
    calendar.setWorkingDay(DayOfWeek.TUESDAY, workweek.isWorkDay(2));
    calendar.setWorkingDay(DayOfWeek.WEDNESDAY, workweek.isWorkDay(3));
    calendar.setWorkingDay(DayOfWeek.THURSDAY, workweek.isWorkDay(4));
    calendar.setWorkingDay(DayOfWeek.FRIDAY, workweek.isWorkDay(5));
    calendar.setWorkingDay(DayOfWeek.SATURDAY, workweek.isWorkDay(6));

    // Each calendar uses its own hours per day but the shared start. Example: 6 hours with start
    // 480 gives 08:00–14:00.
    int minutesPerDay = (int)(workweek.getHoursPerDay() * 60.0);
    LocalTimeRange timeRange = new LocalTimeRange(getTimeFromMinutesPastMidnight(workDayStartMinutes), getTimeFromMinutesPastMidnight(workDayStartMinutes + minutesPerDay));
    if (workweek.isWorkDay(0))
      {
        calendar.addCalendarHours(DayOfWeek.SUNDAY).add(timeRange);
      }
    if (workweek.isWorkDay(1))
      {
        calendar.addCalendarHours(DayOfWeek.MONDAY).add(timeRange);
      }
    if (workweek.isWorkDay(2))
      {
        calendar.addCalendarHours(DayOfWeek.TUESDAY).add(timeRange);
      }
    if (workweek.isWorkDay(3))
      {
        calendar.addCalendarHours(DayOfWeek.WEDNESDAY).add(timeRange);
      }
    if (workweek.isWorkDay(4))
      {
        calendar.addCalendarHours(DayOfWeek.THURSDAY).add(timeRange);
      }
    if (workweek.isWorkDay(5))
      {
        calendar.addCalendarHours(DayOfWeek.FRIDAY).add(timeRange);
      }
    if (workweek.isWorkDay(6))
      {
        calendar.addCalendarHours(DayOfWeek.SATURDAY).add(timeRange);
      }
    
    // The latest finish date of any vertex, starting from the project start, sets the upper bound
    // for event occurrences.
    FLDate finalDate = projectStartDate;
    
    for (Vertex vertex : graph.vertices())
      {
        FLDate date = interrogator.getFinishDate(vertex);
        // The instanceof test also skips vertices with a null finish date.
        if (date instanceof FLDate)
          {
            FLDate localDate = (FLDate)date;
            if (localDate.isLaterThanDate(finalDate))
              {
              finalDate = localDate;
              }
          }
      }
    
    CalendarEvent[] events = workweek.getEvents();
    if (events != null)
      {
        // The set counts a date shared by several events only once.
        HashSet<FLDate> hash = new HashSet<>();
        for (CalendarEvent event : events)
          {
            FLDate[] dates = event.getOccurrencesBetweenDates(projectStartDate, finalDate);
            for (FLDate date : dates)
              {
                hash.add(date);
              }
          }
        
        LinkedList<FLDate> list = new LinkedList<>(hash);
        // Sorting is required because runs are found by comparing each date with the start of the
        // current run.
        Collections.sort(list);
        
        // At most 250 exception ranges are written per calendar; dates after that are dropped.
        final int maxExceptions = 250;
        
        FLDate startDate = null;
        int consecutiveDays = 0;
        int exceptionCount = 0;
        
        for (FLDate date : list)
          {
            if (startDate == null)
              {
                startDate = date; 
              }
            else
              {
                // A date extends the run when it is at most one day past the run's end. Example:
                // dates 1, 2, 3 and 5 of a month give runs 1–3 and 5–5, because 5 is 4 days from
                // 1, more than 2 + 1.
                int diff = startDate.daysUntilDate(date);
                if (diff <= consecutiveDays + 1)
                  {
                    ++consecutiveDays; 
                  }
                else
                  {
                    calendar.addCalendarException(convertFLDateToLocalDate(startDate), convertFLDateToLocalDate(startDate.addDays(consecutiveDays)));
                    ++exceptionCount;
                    // When the cap is reached the loop stops, and the test below keeps the open
                    // run from being written as a 251st exception.
                    if (exceptionCount == maxExceptions)
                      {
                        break;
                      }
                    startDate = date;
                    consecutiveDays = 0;
                  }
              }
          }
      
        if (exceptionCount < maxExceptions)
          {
            if (startDate != null)
              {
                // The last run is written here, because the loop writes a run only when the next
                // one starts.
                calendar.addCalendarException(convertFLDateToLocalDate(startDate), convertFLDateToLocalDate(startDate.addDays(consecutiveDays)));
              }
          }
      }
  }
  
  /**
   * FLDate months are zero-based, as the + 1 shows: month 0 becomes January.
   */
  private static LocalDate convertFLDateToLocalDate(FLDate flDate)
  {
    return LocalDate.of(flDate.year(), flDate.month() + 1, flDate.day());
  }

  /**
   * Example: 1020 minutes gives 17:00. The input must stay below 1440, or LocalTime.of throws.
   */
  private static LocalTime getTimeFromMinutesPastMidnight(int minutesPastMidnight)
  {
    LocalTime time = LocalTime.of(minutesPastMidnight / 60, minutesPastMidnight % 60);
    return time;
  }

  /**
   * Creates a task for each vertex whose parent is group, in chart order, and recurses into group
   * vertices so the tasks nest like the graph. Each call scans the whole ordered list, so every
   * group costs one full pass.
   */
  private void addChildrenOfGroup(Vertex group)
  {
    for (Vertex vertex : orderedVertices)
      {
        // The identity comparison with a null group selects top-level vertices.
        if (graph.parent(vertex) == group)
          {
            String groupTaskAttribute = (String) graph.getAttribute(vertex, ProjectImporter.PROJECTGROUPTASK);
            // Vertices without the marker attribute get a task; marker vertices are handled in the
            // branch below or not at all.
            if (groupTaskAttribute == null)
              {
                Task task;

                if (group == null)
                  {
                    task = file.addTask();
                  }
                else
                  {
                    Task parentTask = vertexToTaskMap.get(group);
                    // The parent's task is already in the map, because a group is registered
                    // before the recursion into it.
                    task = parentTask.addTask();
                  }

                vertexToTaskMap.put(vertex, task);

                task.setName(nameForTask(vertex));
                task.setNotes(noteForTask(vertex));

                if (roundTrip != RoundtripOptions.None)
                  {
                    // With LowCustomFields the user-defined attributes go to text field 3; with
                    // any other non-None option they go to text field 28.
                    task.setText(roundTrip == RoundtripOptions.LowCustomFields ? 3 : 28, udaForTask(vertex));
                  }
                if (graph.isJunctor(vertex))
                  {
                    // Junctors become auto-scheduled tasks with zero duration and zero work.
                    task.setTaskMode(TaskMode.AUTO_SCHEDULED);
                    task.setDuration(Duration.getInstance(0.0, TimeUnit.DAYS));
                    task.setWork(Duration.getInstance(0.0, TimeUnit.DAYS));
                    if (roundTrip != RoundtripOptions.None)
                      {
                        // The confidence goes to number field 1 or 20, and the vertex kind goes to
                        // text field 1 or 30, depending on the option.
                        task.setNumber(roundTrip == RoundtripOptions.LowCustomFields ? 1 : 20, FuzzyBoolean.doubleValue(confidenceForTask(vertex)));
                        task.setText(roundTrip == RoundtripOptions.LowCustomFields ? 1 : 30, "Junctor");
                      }
                  }
                else if (graph.isEntity(vertex))
                  {
                    if (roundTrip != RoundtripOptions.None)
                      {
                        task.setNumber(roundTrip == RoundtripOptions.LowCustomFields ? 1 : 20, FuzzyBoolean.doubleValue(graph.getConfidence(vertex)));
                        task.setText(roundTrip == RoundtripOptions.LowCustomFields ? 1 : 30, "Entity");
                        // The entity class name goes to text field 2 or 29.
                        task.setText(roundTrip == RoundtripOptions.LowCustomFields ? 2 : 29, graph.getEntityClass(vertex).getName());
                      }

                    if (projectStartDate != null)
                      {
                        setProjectInfo(vertex, task, TaskMode.AUTO_SCHEDULED);
                      }
                    else
                      {
                        // Without a project start date, each entity becomes an estimated task of
                        // one day.
                        task.setTaskMode(TaskMode.AUTO_SCHEDULED);
                        task.setDuration(Duration.getInstance(1.0, TimeUnit.DAYS));
                        task.setWork(Duration.getInstance(1.0, TimeUnit.DAYS));
                        task.setEstimated(true);
                      }
                  }
                else if (graph.isGroup(vertex))
                  {
                    if (roundTrip != RoundtripOptions.None)
                      {
                        task.setText(roundTrip == RoundtripOptions.LowCustomFields ? 1 : 30, "Group");
                      }

                    // Runs after the group's task is in vertexToTaskMap, so the children can find
                    // their parent task.
                    addChildrenOfGroup(vertex);
                  }

              }
            else if (groupTaskAttribute.equals("summary"))
              {
                // A "summary" marker copies its own schedule data onto its parent group's task. At
                // top level it is ignored. Other marker values create nothing here and only
                // redirect links.
                if (group != null)
                  {
                    Task parentTask = vertexToTaskMap.get(group);
                    Boolean manuallyScheduled = (Boolean) graph.getAttribute(vertex, ProjectImporter.PROJECTMANUALLYSCHEDULED);

                    // A missing or false manual flag gives auto scheduling.
                    setProjectInfo(vertex, parentTask, manuallyScheduled == null || !manuallyScheduled ? TaskMode.AUTO_SCHEDULED : TaskMode.MANUALLY_SCHEDULED);
                  }
              }
          }
      }
  }
  
  /**
   * Sets dates, constraints, task type and resource assignments when the vertex has both start and
   * finish dates. It then always sets the mode, duration and work; without dates these default to
   * 8 hours each.
   */
  private void setProjectInfo(Vertex vertex, Task task, TaskMode taskMode)
  {
    boolean isGroupTask = graph.isGroup(vertex);
    
    // With a 480-minute day these defaults convert to 1 day.
    double actualDurationHours = 8.0;
    double actualWorkHours = 8.0;
    
    FLDate startDate = interrogator.getStartDate(vertex);
    FLDate finishDate = interrogator.getFinishDate(vertex);
    
    boolean hasPreferredStartDate = interrogator.getPreferStartDate(vertex) != null;
    boolean hasPreferredFinishDate = interrogator.getPreferFinishDate(vertex) != null;
    
    FLTimeInterval startTime = interrogator.getStartTime(vertex);
    // A missing start time becomes midnight, and a missing finish time becomes the end of the
    // standard working day.
    if (startTime == null)
      {
        startTime = FLTimeInterval.ZERO;
      }
    FLTimeInterval finishTime = interrogator.getFinishTime(vertex);
    if (finishTime == null)
      {
        finishTime = standardEndTime; 
      }
    
    Double completion = interrogator.getCompletion(vertex);
    Double actual = interrogator.getActualDuration(vertex);
    FLTimeInterval effort = interrogator.getEffort(vertex);
    
    if (startDate != null && finishDate != null)
      {
        Duration remainingDuration = null;
        Duration remainingWork = null;
        
        if (!isGroupTask)
        {
          // Completion is a fraction: 0.25 gives 25.0 percent. Group tasks get no percentage.
          task.setPercentageComplete(completion * 100.0d);
        }
        
        // Effort and actual duration arrive in seconds. Example: 28800 seconds gives 8 hours.
        actualWorkHours = effort.toSeconds() / 3600.0;
        actualDurationHours = actual / 3600.0;
        
        LocalDateTime startDateTime = makeTaskDate(startDate, startTime);
        task.setStart(startDateTime);
        
        LocalDateTime finishDateTime = makeTaskDate(finishDate, finishTime);
        task.setFinish(finishDateTime);
        
        if (hasPreferredStartDate || hasPreferredFinishDate)
          {
            // A preferred start takes precedence; a preferred finish applies only when there is no
            // preferred start. The constraint date is the task's own start or finish.
            if (hasPreferredStartDate)
              {
                task.setConstraintType(ConstraintType.MUST_START_ON);
                task.setConstraintDate(startDateTime);
              }
            else if (hasPreferredFinishDate)
              {
                task.setConstraintType(ConstraintType.MUST_FINISH_ON);
                task.setConstraintDate(finishDateTime);
              }
          }
        
        ResourceAssignment resourceAssignment = interrogator.getResourceAssignment(vertex);
        // The default is fixed work, which is also marked effort-driven; the other assignment
        // kinds map to fixed duration or fixed units.
        TaskType taskType = TaskType.FIXED_WORK;
        if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_DURATION)
          {
            taskType = TaskType.FIXED_DURATION;
          }
        else if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_UNITS)
          {
            taskType = TaskType.FIXED_UNITS; 
          }
        
        task.setType(taskType);
        if (taskType == TaskType.FIXED_WORK)
          {
            task.setEffortDriven(true); 
          }
        
        String resourceNumberString = interrogator.getResource(vertex);

        if (resourceNumberString != null)
          {
            // A null ID list adds no assignments.
            int[] numberList = com.lannetia.app.project.Resource.stringToRids(resourceNumberString);

            if (numberList != null)
              {
                // The vertex utilization scales both the work and the units of every assignment.
                Double utilization = (Double) graph.getUtilization(vertex);

                for (int resourceNumber : numberList)
                  {
                    Resource mpxjResource = resourceMap.get(resourceNumber);
                    if (mpxjResource != null)
                      {
                        // Per-resource transient attributes are keyed by the resource number.
                        // Missing units count as 0, and missing use counts as 0 hours.
                        Double resourceUnits = (Double) graph.getAttribute(vertex, "transient:resourceunits." + resourceNumber);
                        Double resourceUse = (Double) graph.getAttribute(vertex, "transient:resourceuse." + resourceNumber);

                        if (resourceUnits == null)
                          {
                            resourceUnits = 0.0;
                          }
                        if (resourceUse == null)
                          {
                            resourceUse = 0.0;
                          }
                        else
                          {
                            resourceUse /= 3600.0; // seconds to hours
                          }

                        net.sf.mpxj.ResourceAssignment resourceAssignment2 = task.addResourceAssignment(mpxjResource);

                        LocalDateTime resourceStartDate = startDateTime;
                        Duration resourceActualWork = null;
                        Duration resourceRemainingWork = null;

                        Duration work = null;
                        
                        // Work is computed only when the use is nonzero and a per-resource start
                        // date exists. Otherwise the work is zero days and the assignment starts
                        // at the task start.
                        if (resourceUse != 0.0)
                          {
                            FLDate assignmentStartDate = (FLDate) graph.getAttribute(vertex, "transient:resourcestartdate." + resourceNumber);
                            FLTimeInterval assignmentStartTime;
                            if (assignmentStartDate != null)
                              {
                                assignmentStartTime = (FLTimeInterval) graph.getAttribute(vertex, "transient:resourcestarttime." + resourceNumber);
                                // Example: a use of 36000 seconds gives 10 hours; with utilization
                                // 0.5 that is 5 hours. Completion 0.4 then splits it into 2 hours
                                // actual and 3 hours remaining.
                                resourceStartDate = makeTaskDate(assignmentStartDate, assignmentStartTime);
                                resourceUse = resourceUse * utilization;
                                work = makeTaskDuration(resourceUse);
                                resourceActualWork = makeTaskDuration(resourceUse * completion);
                                resourceRemainingWork = makeTaskDuration(resourceUse * (1.0 - completion));
                              }
                            else
                              {
                                work = Duration.getInstance(0, TimeUnit.DAYS);
                                resourceActualWork = work;
                                resourceRemainingWork = work;
                              }
                          }
                        else
                          {
                            work = Duration.getInstance(0, TimeUnit.DAYS);
                            resourceActualWork = work;
                            resourceRemainingWork = work;
                          }

                        resourceAssignment2.setWork(work);
                        resourceAssignment2.setActualWork(resourceActualWork);
                        resourceAssignment2.setRemainingWork(resourceRemainingWork);
                        resourceAssignment2.setStart(resourceStartDate);
                        // Example: units 1.0 with utilization 0.5 gives 50.0.
                        resourceAssignment2.setUnits(100.0 * resourceUnits * utilization);
                      }
                  }
              }
          }
      }
    
    // Set on every path, so tasks without dates still get the 8-hour defaults.
    task.setTaskMode(taskMode);
    task.setDuration(makeTaskDuration(actualDurationHours));
    task.setWork(makeTaskDuration(actualWorkHours));
  }
  
  private LocalDateTime makeTaskDate(FLDate flDate, FLTimeInterval timeInterval)
  {
    // A null time gives midnight, and the zero-based FLDate month is shifted by one.
    LocalDateTime dateTime = LocalDateTime.of(flDate.year(), flDate.month() + 1, flDate.day(), (timeInterval != null) ? timeInterval.getHours() : 0, (timeInterval != null) ? timeInterval.getMinutes() : 0, (timeInterval != null) ? timeInterval.getSeconds() : 0);
    return dateTime;
  }
  
  private Duration makeTaskDuration(double durationHours)
  {
    double durationMinutes = durationHours * 60.0;
    // Lengths of at least one working day are expressed in days, shorter ones in hours. Example
    // with a 480-minute day: 12 hours gives 1.5 days, and 4 hours stays 4 hours.
    if (durationMinutes >= workDayTotalMinutes)
      {
        durationHours = durationHours / (workDayTotalMinutes / 60.0);
        return Duration.getInstance(durationHours, TimeUnit.DAYS);
      }
    else
      {
        return Duration.getInstance(durationHours, TimeUnit.HOURS);
      }
  }
  
  private double confidenceForTask(Vertex vertex)
  {
    Object confidence = graph.getConfidence(vertex);
    return FuzzyBoolean.doubleValue(confidence);
  }
  
  private String noteForTask(Vertex vertex)
  {
    String note = graph.getNote(vertex, false);

    // An empty note becomes null, so no empty note is written.
    if (StringUtils.isEmpty(note))
      {
        note = null;
      }

    return note;
  }

  private String nameForTask(Vertex vertex)
  {
    String title;

    // Junctors are named by the ASCII abbreviation of their forward operator.
    if (graph.isJunctor(vertex))
      {
        title = graph.getForwardOperator(vertex).getAsciiAbbreviation();
      }
    else
      {
        title = graph.getTitle(vertex);

        if (StringUtils.isEmpty(title))
          {
            // Example: the first empty title becomes "Untitled-1", the next one "Untitled-2".
            title = "Untitled-" + ++untitledCount;
          }
        else
          {
            if (title.indexOf('\r') != -1 || title.indexOf('\n') != -1)
              {
                // "\r\n" is replaced first so it becomes one ¶ instead of two; a lone "\r" is
                // kept.
                title = title.replaceAll("\r\n", "¶").replaceAll("\n", "¶");
              }
          }
      }

    return title;
  }
  
  /**
   * Builds "name=value" pairs joined by ';'. Example: type ID 12 and a decoded attribute cost with
   * value 5 give "entity-id=12;cost=5".
   */
  private String udaForTask(Vertex vertex)
  {
    StringBuffer buffer = new StringBuffer();
    
    if (graph.isEntity(vertex))
      {
        int taskNumber = graph.getTypeID(vertex);
        // A type ID of 0 writes no entity-id pair.
        if (taskNumber != 0)
          {
            buffer.append("entity-id");
            buffer.append('=');
            buffer.append(taskNumber);
          }
      }
    
    Map<String, Object> attributes = graph.attributes(vertex);
    
    if (attributes != null)
      {
        Set<String> keys = attributes.keySet();
        for (String key : keys)
          {
            // Only user-defined attribute keys are written, in the map's key order.
            if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key))
              {
                String customName = DecisionGraphOperatorFamily.decodeUserDefinedAttributeName(key);
                
                Object value = attributes.get(key);
                
                if (buffer.length() > 0)
                  {
                    buffer.append(';');
                  }
                
                buffer.append(customName);
                buffer.append('=');
                buffer.append(value.toString());
              }
          }
      }
    
    return buffer.toString();
  }
}
