package com.lannetia.app.export;

import com.lorrerel.GenericObjectList;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.decisiongraph.DecisionGraph;

/**
 * Gives the project exporter the schedule data of a document: the project dates, calendars and
 * resources, and each task's dates, completion, effort and resources.
 */
public class TaskDataInterrogatorFactory {

  /**
   * The methods named Finish read the graph's End values; the preferred start and finish dates
   * stay untyped Objects.
   */
  public interface TaskDataInterrogator {
    FLDate getProjectStartDate();
    FLTimeInterval getProjectStartTime();
    FLDate getProjectFinishDate();
    FLTimeInterval getProjectFinishTime();
    ScheduleBasis getScheduleBasis();
    GenericObjectList getCalendars();
    GenericObjectList getResources();
    FLDate getStartDate(Vertex v);
    FLTimeInterval getStartTime(Vertex v);
    Object getPreferStartDate(Vertex v);
    FLDate getFinishDate(Vertex v);
    FLTimeInterval getFinishTime(Vertex v);
    Object getPreferFinishDate(Vertex v);
    Double getCompletion(Vertex v);
    Double getActualDuration(Vertex v);
    FLTimeInterval getEffort(Vertex v);
    ResourceAssignment getResourceAssignment(Vertex v);
    String getResource(Vertex v);
  }

  /**
   * The private constructor means only the static factory method is used.
   */
  private TaskDataInterrogatorFactory() {}

  /** The interrogator reads the document's decision graph as it stands (after scheduling). */
  public static TaskDataInterrogator createInterrogator(FLDocument document) {
    // The graph is fetched once and captured by the anonymous class, so later calls read it
    // directly rather than asking the document again.
    final DecisionGraph g = document.graph();
    return new TaskDataInterrogator() {
      // A stored value of another type throws ClassCastException here; null passes through the
      // cast unchanged.
      public FLDate getProjectStartDate() { return (FLDate) g.getProjectStartDate(); }
      public FLTimeInterval getProjectStartTime() { return (FLTimeInterval) g.getProjectStartTime(); }
      public FLDate getProjectFinishDate() { return (FLDate) g.getProjectEndDate(); }
      public FLTimeInterval getProjectFinishTime() { return (FLTimeInterval) g.getProjectEndTime(); }
      public ScheduleBasis getScheduleBasis() { return g.getScheduleBasis(); }
      public GenericObjectList getCalendars() { return g.getCalendars(); }
      public GenericObjectList getResources() { return g.getResources(); }
      public FLDate getStartDate(Vertex v) { return (FLDate) g.getStartDate(v); }
      public FLTimeInterval getStartTime(Vertex v) { return (FLTimeInterval) g.getStartTime(v); }
      public Object getPreferStartDate(Vertex v) { return g.getPreferStartDate(v); }
      public FLDate getFinishDate(Vertex v) { return (FLDate) g.getEndDate(v); }
      public FLTimeInterval getFinishTime(Vertex v) { return (FLTimeInterval) g.getEndTime(v); }
      public Object getPreferFinishDate(Vertex v) { return g.getPreferEndDate(v); }
      // Completion and actual duration come back as Double whatever Number type is stored, so an
      // Integer 50 becomes 50.0. Values that are not numbers come back as null.
      public Double getCompletion(Vertex v) { return toDouble(g.getCompletion(v)); }
      public Double getActualDuration(Vertex v) { return toDouble(g.getActualDuration(v)); }
      public FLTimeInterval getEffort(Vertex v) { return (FLTimeInterval) g.getEffort(v); }
      public ResourceAssignment getResourceAssignment(Vertex v) { return (ResourceAssignment) g.getResourceAssignment(v); }
      public String getResource(Vertex v) {
        Object r = g.getResource(v);
        // A missing resource stays null rather than becoming the string "null".
        return r == null ? null : r.toString();
      }
    };
  }

  private static Double toDouble(Object value) {
    // instanceof is false for null, so null maps to null without a separate check.
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }
}
