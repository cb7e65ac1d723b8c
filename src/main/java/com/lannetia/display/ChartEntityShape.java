/*
 * Draws one chart entity as a rounded rectangle, or as a diamond when it is a milestone, with a
 * green completion bar drawn over the fill. syncToAttributes pulls theme, zoom-scaled outline
 * width, completion, dates, times, effort, duration and entity class from the document through
 * change-detecting setters and ORs their results, so the caller learns whether anything changed.
 * Setters for dates, times, effort and duration also invalidate the cached drawing.
 * setInterpolation builds an in-between state from two snapshots, and the tooltip and side hit
 * zones expose schedule details and predecessor/successor handles.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.Res;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RoundRectShape;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

public class ChartEntityShape extends RoundRectShape<RKey> implements GraphShape, ToolTipVisualImpl {
   private static final double CORNER_RADIUS = 4;
   private static final int CORNER_RADIUS_INT = 4;
   private static final double OUTLINE_WIDTH = 1.0;
   public static final double DEFAULT_MILESTONE_SCALE = 1.0;
   /**
    * Vertical inset of the completion bar from the top and bottom of the frame.
    */
   private static final int COMPLETION_INSET = 3;
   public static final ColorRGB fillColor = new ColorRGB(0.6, 0.6, 1.0);
   public static final ColorRGB criticalPathColor = new ColorRGB(1.0, 0.6, 0.6);
   public static final ColorRGB completionColor = new ColorRGB(0.4, 1.0, 0.4);

   private FLDocument document;
   /**
    * Set by isPartHitByPoint to "predecessor", "successor" or null, and read back through
    * lastPartHit.
    */
   private String lastPart;
   private ChartComponent canvas;
   private CanvasComponent.DisplayTheme theme;
   private EntityClass entityClass;
   private double completion;
   private boolean projectMgmtVisible;
   /**
    * Kept as Object and cast to FLTimeInterval when read; null counts as zero effort.
    */
   private Object effort = null;
   private Object duration = null;
   /**
    * Recomputed only in setEffort, from effort and project-management visibility.
    */
   private boolean isMilestone;
   private FLDate startDate;
   private FLTimeInterval startTime;
   private FLDate endDate;
   private FLTimeInterval endTime;
   /**
    * Zoom factor that scales OUTLINE_WIDTH; for example, a multiplier of 2 gives an outline width
    * of 2.
    */
   private double mWidthMultiplier;

   public ChartEntityShape(EID eid, Rect2 frame, FLDocument document, ChartComponent canvas) {
      super(eid, frame, CORNER_RADIUS);
      // Uses the parameters directly, because the document and canvas fields are not assigned yet.
      setOutlineWidth(OUTLINE_WIDTH, canvas.zoomFractionToWidthMultiplier(document.getChartZoomFraction()));
      this.document = document;
      this.canvas = canvas;
      setTheme(document.getDisplayTheme());
      ColorRGB fillColorToUse = fillColor;
      // The critical-path fill needs project management and critical path both visible and the
      // document's flag for this entity to match Boolean.TRUE. A null flag keeps the default fill.
      if ((document.isProjectManagementVisible() && document.isCriticalPathVisible())
            & ObjectUtils.same(document.getCriticalPath(eid), Boolean.TRUE))
         fillColorToUse = criticalPathColor;
      setFillColor(fillColorToUse);
   }

   @Override
   public boolean setTheme(CanvasComponent.DisplayTheme theme) {
      boolean changed = false;
      if (ObjectUtils.different(this.theme, theme)) {
         this.theme = theme;
         setOutlineColor(theme.getVertexBorderColor());
         changed = true;
      }
      return changed;
   }

   /**
    * The bar's right edge is inset by width × (1 − completion): with a width of 100 and completion
    * 0.25 the inset is 75, leaving a 25-wide bar 3 units in from top and bottom. Rect2.ZERO is
    * returned when project management is hidden, the shape is a milestone, or completion is not
    * above 0.
    */
   public Rect2 getCompletionBarFrame() {
      Rect2 rect = Rect2.ZERO;
      if (projectMgmtVisible && !isMilestone && completion > 0) {
         rect = frame().inset(0, COMPLETION_INSET,
            frame().width() * (1.0 - completion), COMPLETION_INSET);
      }
      return rect;
   }

   private boolean setEntityClass(EntityClass entityClass) {
      boolean different = ObjectUtils.different(this.entityClass, entityClass);
      if (different) this.entityClass = entityClass;
      return different;
   }

   private EntityClass getEntityClass() {
      return entityClass;
   }

   /**
    * Any non-Number, including null, counts as 0 completion. Returns whether the stored value
    * changed; the cache is not invalidated here.
    */
   private boolean setCompletion(Object o) {
      int unusedIndex = 0;
      double dComp = 0.0;
      if (o instanceof Number) {
         dComp = ((Number)o).doubleValue();
      }
      boolean diff = dComp != completion;
      if (diff) completion = dComp;
      return diff;
   }

   public double getCompletion() {
      return completion;
   }

   private boolean setProjectMgmtVisible(boolean projectMgmtVisible) {
      boolean changed = this.projectMgmtVisible != projectMgmtVisible;
      if (changed) this.projectMgmtVisible = projectMgmtVisible;
      return changed;
   }

   public boolean isProjectMgmtVisible() {
      return projectMgmtVisible;
   }

   /**
    * Null counts as zero; any other value must be an FLTimeInterval, or the cast throws
    * ClassCastException.
    */
   public static boolean effortIsZero(Object effort) {
      if (effort == null) return true;
      return (((FLTimeInterval)effort).toSeconds() == 0);
   }

   public boolean setEffort(Object effort) {
      boolean different = ObjectUtils.different(this.effort, effort);
      if (different) {
         this.effort = effort;
         invalidateCache();
      }
      // Re-evaluated on every call, even when effort is unchanged, because project-management
      // visibility may have changed since the last call.
      boolean milestone = (projectMgmtVisible && effortIsZero(this.effort));
      if (isMilestone != milestone) {
         different = true;
         isMilestone = milestone;
         invalidateCache();
      }
      return different;
   }

   public Object getEffort() {
      return effort;
   }

   public Object getDuration() {
      return duration;
   }

   public boolean setDuration(Object duration) {
      boolean different = ObjectUtils.different(this.duration, duration);
      if (different) {
         this.duration = duration;
         invalidateCache();
      }
      return different;
   }

   public FLDate getStartDate() {
      // Lazily creates a default date, so the tooltip never formats null; the created default is
      // then what setStartDate compares against.
      if (startDate == null) startDate = new FLDate();
      return startDate;
   }

   public boolean setStartDate(FLDate startDate) {
      boolean changed = false;
      if (!ObjectUtils.same(this.startDate, startDate)) {
         this.startDate = startDate;
         invalidateCache();
         changed = true;
      }
      return changed;
   }

   public FLTimeInterval getStartTime() {
      // The default start time is 0 seconds into the day.
      if (startTime == null) startTime = new FLTimeInterval(0);
      return startTime;
   }

   public boolean setStartTime(FLTimeInterval startTime) {
      boolean changed = false;
      if (!ObjectUtils.same(this.startTime, startTime)) {
         this.startTime = startTime;
         invalidateCache();
         changed = true;
      }
      return changed;
   }

   public FLDate getEndDate() {
      if (endDate == null) endDate = new FLDate();
      return endDate;
   }

   public boolean setEndDate(FLDate endDate) {
      boolean changed = false;
      if (!ObjectUtils.same(this.endDate, endDate)) {
         this.endDate = endDate;
         invalidateCache();
         changed = true;
      }
      return changed;
   }

   public FLTimeInterval getEndTime() {
      if (endTime == null) {
         // The default end time is one working day, in seconds, taken from the document's standard
         // workweek.
         Workweek workweek = (Workweek)document.getStandardWorkweek();
         endTime = new FLTimeInterval(workweek.getHoursPerDayInSeconds());
      }
      return endTime;
   }

   public boolean setEndTime(FLTimeInterval endTime) {
      boolean changed = false;
      if (!ObjectUtils.same(this.endTime, endTime)) {
         this.endTime = endTime;
         invalidateCache();
         changed = true;
      }
      return changed;
   }

   public double getWidthMultiplier() {
      return mWidthMultiplier;
   }

   public boolean setOutlineWidth(double outlineWidth, double widthMultiplier) {
      // Returns true only when the multiplier changed, but the scaled outline width is reapplied
      // on every call.
      boolean changed = (mWidthMultiplier != widthMultiplier);
      mWidthMultiplier = widthMultiplier;
      setOutlineWidth(outlineWidth * mWidthMultiplier);
      return changed;
   }

   @Override
   public void drawOver(Graphics2D g, boolean antialiasing) {
      // Uses the same geometry as getCompletionBarFrame, truncated to ints, and fills it with
      // completionColor over the shape.
      if (projectMgmtVisible && !isMilestone && completion > 0) {
         Rect2 completionRect = frame().inset(0, 3,
            frame().width() * (1.0 - completion), 3);
         AWT.setColor(g, completionColor);
         g.fillRoundRect((int)completionRect.xMin(), (int)completionRect.yMin(),
            (int)completionRect.width(), (int)completionRect.height(),
            CORNER_RADIUS_INT, CORNER_RADIUS_INT);
      }
   }

   @Override
   public boolean isPartHitByPoint(Point2 point) {
      // A hit on the body returns true and leaves lastPart null. Otherwise a point within 10 units
      // of the shape and inside its vertical band counts as a hit on a side handle: with a frame
      // spanning x 0..50 and y 0..20, the point (−5, 10) gives "predecessor" and (55, 10) gives
      // "successor", while (25, −5) gives false.
      lastPart = null;
      if (isHitByPoint(point)) return true;
      boolean result = false;
      if (distanceFromPoint(point) <= 10.0) {
         Rect2 frame = frame();
         if (frame.yMin() <= point.y && point.y <= frame.yMax()) {
            if (point.x < frame.xMin()) lastPart = "predecessor";
            else if (point.x > frame.xMax()) lastPart = "successor";
         }
         result = lastPart != null;
      }
      return result;
   }

   @Override
   public String lastPartHit() {
      return lastPart;
   }

   @Override
   protected Rect2 generatePartFrame() { return frame().inset(-10.0, 0.0);}

   @Override
   public Shape generatePartShape() {
      String part = part();
      Rect2 frame = frame();
      Rect2 r;
      if (part.equals("successor")) {
         r = new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
      }
      else {
         r = new Rect2(frame.xMin() - 10, frame.yMin(), 10.0, frame.height());
      }
      return AWT.roundRectangleShape(r, 10.0);
   }

   @Override
   public boolean syncToAttributes() {
      boolean changed = false;
      EID eid = (EID)key();
      changed |= setTheme(document.getDisplayTheme());
      changed |= setOutlineWidth(OUTLINE_WIDTH,
         canvas.zoomFractionToWidthMultiplier(document.getChartZoomFraction()));
      changed |= setProjectMgmtVisible(document.isProjectManagementVisible());
      changed |= setCompletion(document.getCompletion(eid));
      changed |= setStartDate((FLDate)document.getStartDate(eid));
      changed |= setStartTime((FLTimeInterval)document.getStartTime(eid));
      changed |= setEndDate((FLDate)document.getEndDate(eid));
      changed |= setEndTime((FLTimeInterval)document.getEndTime(eid));
      changed |= setEffort(document.getEffort(eid));
      changed |= setDuration(document.getDuration(eid));
      changed |= setEntityClass(document.getEntityClass(eid));
      return changed;
   }

   @Override
   public void setInterpolation(AbstractShape shapeA, AbstractShape shapeB, double t) {
      super.setInterpolation(shapeA, shapeB, t);
      ChartEntityShape shapeA2 = (ChartEntityShape)shapeA;
      ChartEntityShape shapeB2 = (ChartEntityShape)shapeB;
      boolean aProjectMgmtVisible = shapeA2.isProjectMgmtVisible();
      boolean bProjectMgmtVisible = shapeB2.isProjectMgmtVisible();
      // While the two ends disagree on visibility, project-management detail stays hidden for
      // every t below 1, and B's value applies only at t = 1.
      if (aProjectMgmtVisible != bProjectMgmtVisible && t < 1.0) {
         setProjectMgmtVisible(false);
      }
      else {
         setProjectMgmtVisible(bProjectMgmtVisible);
      }
      // Completion is the one continuous attribute; it is mapped from t between A's and B's
      // values.
      setCompletion(MathUtils.denormalize(t, shapeA2.getCompletion(), shapeB2.getCompletion()));
      EntityClass entityClassA = shapeA2.getEntityClass();
      EntityClass entityClassB = shapeB2.getEntityClass();
      // Discrete attributes switch from A's values to B's at t = 0.5.
      boolean aToUse = t < 0.5;
      entityClass = aToUse ? entityClassA : entityClassB;
      setEntityClass(entityClass);
      setStartDate(aToUse ? shapeA2.getStartDate() : shapeB2.getStartDate());
      setStartTime(aToUse ? shapeA2.getStartTime() : shapeB2.getStartTime());
      setEndDate(aToUse ? shapeA2.getEndDate() : shapeB2.getEndDate());
      setEndTime(aToUse ? shapeA2.getEndTime() : shapeB2.getEndTime());
      // Runs after setProjectMgmtVisible, so the milestone state follows the interpolated
      // visibility.
      setEffort(aToUse ? shapeA2.getEffort() : shapeB2.getEffort());
      setDuration(aToUse ? shapeA2.getDuration() : shapeB2.getDuration());
      double aWidthMultiplier = shapeA2.getWidthMultiplier();
      double bWidthMultiplier = shapeB2.getWidthMultiplier();
      setOutlineWidth(OUTLINE_WIDTH, aToUse ? aWidthMultiplier : bWidthMultiplier);
   }

   @Override
   public Shape generateFillShape() {
      // The milestone diamond is built from the frame grown by half a unit; the outline and halo
      // methods below do the same with their own frames.
      if (isMilestone) {
         return diamondFromRect2(frame().inset(-0.5));
      }
      else {
         return super.generateFillShape();
      }
   }

   @Override
   public Shape generateOutlineShape() {
      if (isMilestone) {
         return diamondFromRect2(outlineFrame().inset(-0.5));
      }
      else {
         return super.generateOutlineShape();
      }
   }

   @Override
   public Shape generateHaloShape() {
      if (isMilestone) {
         return diamondFromRect2(haloFrame().inset(-0.5));
      }
      else {
         return super.generateHaloShape();
      }
   }

   /**
    * Vertices run left-middle, top-center, right-middle, bottom-center, with outer edges floored
    * or ceiled outward. For example, x 0.4..9.6 and y 1.2..5.8 give xs 0, 5, 10, 5 and ys 4, 1, 4,
    * 6.
    */
   private Shape diamondFromRect2(final Rect2 rect) {
      int xc = (int)Math.round(rect.xCenter());
      int yc = (int)Math.round(rect.yCenter());
      int xCoords[] = new int[] {
         (int)Math.floor(rect.xMin()), xc, (int)Math.ceil(rect.xMax()), xc
      };
      int yCoords[] = new int[] {
         yc, (int)Math.floor(rect.yMin()), yc, (int)Math.ceil(rect.yMax())
      };
      return new Polygon(xCoords, yCoords, 4);
   }

   @Override
   public boolean overToolTipVisual(Point2 point) {
      return projectMgmtVisible && frame().contains(point);
   }

   private String makeEffortString() {
      // Formats the effort's seconds using the standard workweek's hours per day.
      int hours = ((FLTimeInterval)effort).toSeconds();
      Workweek workweek = (Workweek)document.getStandardWorkweek();
      return EntityShape.flTimeFormat.format(hours, workweek.getHoursPerDay());
   }

   private String makeDurationString() {
      // The duration must be a Double; its value is truncated to int before formatting.
      double days = (Double)duration;
      Workweek workweek = (Workweek)document.getStandardWorkweek();
      return EntityShape.flTimeFormat.format((int)days, workweek.getHoursPerDay());
   }

   @Override
   public String toolTipForVisual() {
      Res r = FLRes.r;
      StringBuffer result = new StringBuffer();
      boolean effortIsZero = effortIsZero(effort);
      result.append("<html><body>").
         append(r.get(effortIsZero ? "fl.tip.milestone" : "fl.tip.start")).
         append(" ").append(EntityShape.dateFormat.format(getStartDate().date())).
         append(" ").append(EntityShape.flTimeFormat.format(getStartTime().toSeconds()));
      if (!effortIsZero) {
         result.append("<br/>").append(r.get("fl.tip.finish"));
         result.append(" ").append(EntityShape.dateFormat.format(getEndDate().date()));
         result.append(" ").append(EntityShape.flTimeFormat.format(getEndTime().toSeconds()));
         result.append("<br/>").append(r.get("fl.tip.effort"));
         result.append(" ").append(makeEffortString());
      }
      result.append("</body></html>");
      return result.toString();
   }
}
