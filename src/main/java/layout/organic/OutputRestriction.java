package layout.organic;

import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.bounds.GraphBounds;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import layout.force.Measures;
import layout.force.OrganicLayoutPipeline;
import layout.force.Stage;

/**
 * Restricts the output of the Organic layout algorithm to a certain bounding geometry, 
 * e.g. a rectangle, a circle, or another shape.
 * 
 */
public abstract class OutputRestriction {


  /**
   * Clears the cage on the pipeline's Measures stage, adding that stage if the pipeline has none.
   */
  public static final OutputRestriction NONE  = new OutputRestriction() {
    void apply(OrganicLayoutPipeline pipeline) {
      findOrAddCage(pipeline).clearCage();
    }
    public String toString() {
      return "OutputRestriction.NONE";
    }
  };

  /**
   * Configures the pipeline before it runs.
   */
  abstract void apply(OrganicLayoutPipeline pipeline);

  /**
   * Graph-side hooks around the run, no-ops by default. No restriction here overrides resetGraph,
   * so bounds set by applyToGraph stay on the graph.
   */
  void applyToGraph(Core delegate, Graph2 graph){};

  void resetGraph(Core delegate, Graph2 graph){}

  /**
   * Returns the first Measures stage, so repeated applies reconfigure one stage instead of
   * stacking more. A new one is appended only when none exists.
   */
  Measures findOrAddCage(OrganicLayoutPipeline pipeline) {
    List stages = pipeline.getStages();
    for(Iterator iterator = stages.iterator(); iterator.hasNext();) {
      Stage s = (Stage)iterator.next();
      if(s instanceof Measures) {
        return (Measures) s;
      }

    }
    Measures mes = new Measures();
    pipeline.add(mes);
    return mes;
  }


  /**
   * Private, so the constant and factory methods in this class produce the only instances.
   */
  private OutputRestriction(){

  }


  /** Creates a new rectangular output restriction constraint for the Organic layout algorithm.
   * All nodes will be restricted to the Graph's bounding box specified by the parameters.
   * @param x the x coordinate of the top-left corner of the restricting rectangle.
   * @param y the y coordinate of the top-left corner of the restricting rectangle.
   * @param w the width of the restricting rectangle.
   * @param h the height of the restricting rectangle.
   * @return The requested OutputRestriction.
   */
  public static OutputRestriction rectangularCage(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      void apply(OrganicLayoutPipeline pipeline) {
        findOrAddCage(pipeline).setRectangle(x,y,w,h);
      }
      void applyToGraph(Core delegate, Graph2 graph) {
        restrictToBounds(graph, new Rectangle2D.Double(x,y,w,h));
      }
      public String toString() {
        return "Rectangular Cage OutputRestriction x:"+x+" y:"+y+" w:"+w+" h:"+h;
      }
    };
  }

  /** Creates a new circular output restriction constraint for the Organic layout algorithm.
   * All nodes will be restricted to the Graph's bounding box specified by the parameters.
   * @param x the x coordinate of the center of the restricting circle.
   * @param y the y coordinate of the center of the restricting circle.
   * @param radius the radius of the restricting circle.
   * @return The requested OutputRestriction.
   */
  public static OutputRestriction circularCage(final double x, final double y, final double radius) {
    return new OutputRestriction() {
      void apply(OrganicLayoutPipeline pipeline) {
        findOrAddCage(pipeline).setCircle(x,y,radius);
      }
      void applyToGraph(Core delegate, Graph2 graph) {
        // Uses the circle's bounding square. Center (50, 50) with radius 20 gives x 30, y 30,
        // width and height 40.
        restrictToBounds(graph, new Rectangle2D.Double(x-radius, y-radius, radius*2d, radius*2d));
      }
      public String toString() {
        return "Circular Cage OutputRestriction center x:"+x+" center y:"+y+" radius:"+radius;
      }
    };
  }

  /** Creates a new elliptical output restriction constraint for the Organic layout algorithm.
   * All nodes will be restricted to the Graph's bounding box specified by the parameters.
   * @param x the x coordinate of the top-left corner of the bounding rectangle of the restricting ellipse.
   * @param y the y coordinate of the top-left corner of the bounding rectangle of the restricting ellipse.
   * @param w the width of the bounding rectangle of the restricting ellipse.
   * @param h the height of the bounding rectangle of the restricting ellipse.
   * @return The requested OutputRestriction.
   */
  public static OutputRestriction ellipticalCage(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      void apply(OrganicLayoutPipeline pipeline) {
        findOrAddCage(pipeline).setEllipse(x,y,w,h);
      }
      void applyToGraph(Core delegate, Graph2 graph) {
        restrictToBounds(graph, new Rectangle2D.Double(x, y, w, h));
      }
      public String toString() {
        return "Elliptical Cage OutputRestriction x:"+x+" y:"+y+" width:"+w+" height:"+h;
      }
    };
  }

  static void restrictToBounds(Graph2 graph, Rectangle2D.Double bounds) {
    GraphBounds.setBounds(graph, bounds.x, bounds.y, bounds.width, bounds.height);
  }

  /**
   * Only sets the ratio on the Measures stage; graph bounds are left unchanged.
   */
  public static OutputRestriction aspectRatioCage(final double ratio) {
    return new OutputRestriction() {
      void apply(OrganicLayoutPipeline pipeline) {
        findOrAddCage(pipeline).setAspectRatio(ratio);
      }
      public String toString() {
        return "Aspect Ratio OutputRestriction "+ratio;
      }
    };
  }


}
