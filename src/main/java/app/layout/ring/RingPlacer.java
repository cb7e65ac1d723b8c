/*
 * Moves the nodes of a graph onto a ring around a center point. doLayout sets the radius, either
 * from the node farthest from the center or from a fixed value. It then builds candidate points on
 * a circle whose radius is that radius plus spacing. Each candidate, taken in order, claims the
 * unplaced node with the lowest angle-penalized distance. Unless keepOrder is set, the nodes are
 * moved to their claimed points, sorted by angle around the center, and handed to CircleLayoutBase
 * for the final even placement.
 */
package app.layout.ring;

import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.geom.Point3;

import java.util.Comparator;

class RingPlacer implements Core 
{
   /**
    * Optional map supplied by the caller, set to true for each node that claims a candidate.
    */
   private IntNodeMap placedMarks;
   
   private Point3 center = new Point3();
   
   /**
    * When true, doLayout takes the radius from maxDistanceFrom; otherwise it uses fixedRadius.
    */
   boolean autoRadius = true;
   
   boolean keepOrder = false;
   
   /**
    * Added to the radius only when the candidate ring is built, so candidates sit this far outside
    * the chosen radius.
    */
   double spacing = 0.0d;
   
   private double fixedRadius;
   
   /**
    * Nodes in the order they claimed candidates; re-sorted by angle when keepOrder is false.
    */
   private NodeList2 sortedNodes;
   
   double radius; 

   public Point3 getCenter() 
   { 
    	return center; 
   }
   
   public void setCenter(Point3 center) 
   { 
   	this.center = center; 
   }
   
   boolean getAutoRadius() 
   { 
   	return autoRadius; 
   }
   
   void setAutoRadius(boolean autoRadius) 
   { 
   	this.autoRadius = autoRadius; 
   }
   
   public double getSpacing() 
   { 
   	return spacing;
   }
   
   public void setSpacing(double spacing) 
   { 
   	this.spacing = spacing;
   }
   
   void setFixedRadius(double fixedRadius) 
   { 
   	this.fixedRadius = fixedRadius;
   }
   
   public NodeList2 getSortedNodes() 
   { 
   	return sortedNodes;
   }
   
   // Candidate positions on the ring, refined by repeatedly halving the angle step
   private DoublyLinkedList candidatePositions(Graph2 graph, double radius, double x, double y) 
   {
      DoublyLinkedList candidates = new DoublyLinkedList();
      candidates.add(ringPosition(x, y, radius, 0, 0));
      Node2[] nodes = graph.getNodeArray();
      // Each round doubles n and adds the odd multiples of π/n, filling the midpoints of the
      // previous round. With 3 nodes, n runs 1, 2, 4, giving angles 0, π, π/2, 3π/2, then π/4
      // through 7π/4: 8 candidates. The last n is at least the node count, so there are always at
      // least twice as many candidates as nodes.
      for (int n = 1; n < nodes.length * 2; n <<= 1) 
      {
         for (int j = 1; j < n * 2; j += 2) 
         {
            candidates.add(ringPosition(x, y, radius, j, n));
         }
      }
      return candidates;
   }
   
   
   /**
    * Angle at (x, y) between the rays to a and b, in 0..π; a zero-length ray gives 0 instead of
    * NaN.
    */
   private double angleBetween(double x, double y, double ax, double ay, double bx, double by) 
   {
      double uaX = ax - x, uaY = ay - y, ubX = bx - x, ubY = by - y;
      double dotProduct = uaX * ubX + uaY * ubY;
      double lengthProduct = Math.sqrt(uaX * uaX + uaY * uaY) * Math.sqrt(ubX * ubX + ubY * ubY);
      return lengthProduct == 0 ? 0 : Math.acos(dotProduct / lengthProduct);
   }
   
   
   /**
    * The angle is taken at the candidate, between the node and the ring center, so nodes lying off
    * toward the center from a candidate cost far more than nodes near the tangent.
    */
   private Node2 nearestUnplaced(Point3 candidate, Graph2 graph, Node2[] nodes, IntNodeMap placed, double x, double y) 
   {
   	Node2 nearest = null;
      double mind = Double.MAX_VALUE;
      double maxd = Double.MAX_VALUE;
      // Placed nodes are skipped here, so only unplaced nodes compete for a candidate.
      // Ties keep the earlier node.
      for (int n = 0; n < nodes.length; n++) 
      {
    	   Node2 node = nodes[n];
         if (placed.getBool(node)) continue;
         double nx = graph.getX(node), ny = graph.getY(node);
         double angle = angleBetween(candidate.x, candidate.y, nx, ny, x, y);
         double distance = edgeCost(candidate.x, candidate.y, nx, ny, angle);
         if (distance < mind) 
         {
            mind = distance;
            nearest = node;
        }
    }
    return nearest;
   }
   
   private double nodeDistance(Graph2 graph, Node2 node, Point3 p) 
   {
    	return p.distanceTo(graph.getX(node), graph.getY(node));
   }
   
   // Distance between the points, penalized by the given angle
   double edgeCost(double x0, double y0, double x1, double y1, double angle) 
   {
      double distance = Point3.distance(x0, y0, x1, y1);
      if (distance == 0) 
     	{
    		return distance;
   	}
   	else 
   	{
           return distance * (1.0d + Math.pow(4.0d * angle / Math.PI, 8.0d));
   	}
   }
   
   private Point3 ringPosition(double x, double y, double radius, int odd, int N) 
   {
      // odd == 0 is the fixed first candidate at angle 0; otherwise the angle is π·odd/N.
      double rad = odd == 0 ? 0 : Math.PI * odd / N;
      double cosw = Math.cos(rad);
      double sinw = Math.sin(rad);
      return new Point3(x + cosw * radius, y + sinw * radius);
   }
   
   public boolean canLayout(Graph2 graph) 
   {
      return true;
   }
   
   public double getRadius() 
   {
    	return radius;
   }
   
   public boolean getKeepOrder() 
   {
    	return keepOrder;
   }
   
   public void setKeepOrder(boolean keepOrder) 
   {
    	this.keepOrder = keepOrder;
   }
   
   public void doLayout(Graph2 graph) 
   {
      double x = center.getX(), y = center.getY();
      if (autoRadius) 
      {
         radius = maxDistanceFrom(graph, x, y);
      }
      else 
      {
          radius = fixedRadius;
      }
      DoublyLinkedList candidates = candidatePositions(graph, radius + spacing, x, y);
      int n = 0;
      IntNodeMap placed = graph.createNodeMap();
      IntNodeMap newPos = graph.createNodeMap();
      Node2[] nodes = graph.getNodeArray();
      sortedNodes = new NodeList2();
      BendCursor candCurs = candidates.cursor();
      // Candidates are visited in generation order, so the coarse angles claim nodes first. Once
      // all nodes are placed, nearestUnplaced returns null and the remaining candidates are
      // skipped.
      while (candCurs.ok() && n <= nodes.length) 
      {
         Point3 candidate = (Point3) candCurs.current();
         Node2 nearest = nearestUnplaced(candidate, graph, nodes, placed, x, y);
         if (nearest != null && !placed.getBool(nearest)) 
         {
            newPos.set(nearest, candidate);
            sortedNodes.add(nearest);
            if (placedMarks != null) placedMarks.set(nearest, true);
            n++;
            placed.set(nearest, true);
         }
         candCurs.next();
      }
    	if (!keepOrder) 
    	{
    		NodeCursor nodeCurs = graph.nodes();
         while (nodeCurs.ok()) 
         {
          	Node2 node = nodeCurs.node();
          	Point3 position = (Point3) newPos.get(node);
          	// Only nodes that claimed a candidate are moved; the comparator below relies on every
          	// node in sortedNodes having a position in newPos.
          	if (position != null) graph.setCenter(node, position.x, position.y);
          	nodeCurs.next();
         }
         sortedNodes.sort(new Comparator() 
         {
           	public int compare(Object o1, Object o2) 
           	{
            	Point3 a = (Point3) newPos.get(o1), b = (Point3) newPos.get(o2);
               double t1 = Math.atan2(a.y - y, a.x - x);
               double t2 = Math.atan2(b.y - y, b.x - x);
               // Sorted by the atan2 angle of each node's assigned position about the ring
               // center, from -π to π.
               return t1 > t2 ? 1 : t1 < t2 ? -1 : 0;
          		}
         });
 
         CircleLayoutBase placer = new CircleLayoutBase();	
         placer.setAutoRadius(false);
         placer.setRadius(radius);
         Node2 firstNode = sortedNodes.first();
         // By this line, the first node's center has already been set to its claimed candidate.
         // That position is what this atan2 reads.
         double startAngle = Math.atan2(graph.getCenterY(firstNode), graph.getCenterX(firstNode));
         placer.setStartAngle(startAngle);
         placer.place(sortedNodes.cursor(), startAngle);
    	}
    	graph.disposeNodeMap(newPos);
    	graph.disposeNodeMap(placed);
   }
   
   private double maxPairwiseDistance(Graph2 graph) {
      double maxd = 0;
      Node2[] nodes = graph.getNodeArray();
      for (int n = 0; n < nodes.length; n++) 
      {
        Point3 pos = graph.getCenter(nodes[n]);
        for (int j = n + 1; j < nodes.length; j++) 
        {
           double d = nodeDistance(graph, nodes[j], pos);
           maxd = Math.max(maxd, d);
        }
      }
      return maxd / 2;
   }
   
   private double maxDistanceFrom(Graph2 graph, double x, double y) 
   {
      double maxd = 0;
      NodeCursor nodeCurs = graph.nodes();
      while (nodeCurs.ok()) 
      {
         Point3 pos = graph.getCenter(nodeCurs.node());
         double d = pos.distanceTo(x, y);
         maxd = Math.max(maxd, d);
         nodeCurs.next();
      }
      return maxd;
   }
   
   public void setPlacedMarks(IntNodeMap placedMarks) 
   {
      this.placedMarks = placedMarks;
   }

}
