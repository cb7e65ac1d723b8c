/*
 * Removes node overlaps by exposing a settings model (minimal node distance, horizontal overlap
 * criterion, bend moving) and running a configured layout algorithm on the current graph.
 * performLayout copies the chosen distance into a per-node map, registers it on the graph under
 * the algorithm's distance key, and then sets the mode from the criterion. It runs the layout
 * inside an update guard, either wrapped in a bend layouter or on its own, and then unregisters
 * and disposes the map.
 */
package app.layout;

import app.binding.Model;
import app.graph.BendLayouter;
import app.graph.Scaling;
import app.graph.layout.LayoutOperation;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.NodeCursor;
import app.view.UpdateGuard;
import layout.organic.LayoutAlgorithm;

/** an Algorithm that produces layouts in which no two nodes overlap.
 */
public class ShuffleLayouter extends ViewLayoutAlgorithm{
	//choices for the horizontal overlap criterium
	final String [] overlapCriteriumOptions=
		{"SHORTEST_MOVE",
		 "INTERSECTION_BOX",
		 "NODE_CENTER"
		};
	
	//names of the algorithm settings
	private static final String layoutName="SHUFFLELAYOUT";
	private static final String nodeCenterOption="NODE_CENTER";
	private static final String intersectionBoxOption="INTERSECTION_BOX";
	private static final String horizontalOverlapCriterium="HORIZONTAL_OVERLAP_CRITERIUM";
	private static final String shortestMoveOption="SHORTEST_MOVE";
	private static final String minimalNodeDistance="MINIMAL_NODE_DISTANCE";
	private static final String moveBends="MOVE_BENDS";
	
	
	
	public ShuffleLayouter(){
		super(layoutName, "Alex Example, Sam Sample",
			  "Removes Node Overlaps");
	}

  /** creates the options of this algorithm*/
  public Model createSettings(){
	  LayoutAlgorithm a=new LayoutAlgorithm();
	  Model m=new Model(getName());
	  // The default comes from a fresh algorithm's minimal distance; the int cast truncates it,
	  // e.g. 10.7 becomes 10, clamped to the 0–200 range.
	  m.addInt(minimalNodeDistance, 
					(int)a.getMinimalDistance(), 0, 200);
	  m.addEnum(horizontalOverlapCriterium, overlapCriteriumOptions, 
			  a.getMode());
	  m.addBoolean(moveBends, true);
	  
	  return m;
  }
  
  protected void performLayout() {
	  Model m=getSettings();
	  LayoutAlgorithm a= new LayoutAlgorithm();
	  Graph2 g=getGraph();
	  //initialize a nodemap with minimal distance Values
	  IntNodeMap distanceMap=g.createNodeMap();
	  g.setDataProvider(LayoutAlgorithm.minimalDistanceKey, distanceMap);
	  double nodeDistance=m.getDouble(minimalNodeDistance);
	  // Every node gets the same distance, so a setting of 20 gives each node 20.
	  for(NodeCursor nc=g.nodes(); nc.ok(); nc.next()){
		distanceMap.set(nc.node(), nodeDistance);  
	  }
	  // The global minimum is zeroed while per-node values are supplied through the registered
	  // map.
	  a.setMinimalDistance(0.0);
	  a.setCompact(false);
	  a.setHorizontalCompaction(true);
	  // Maps criteria to modes: INTERSECTION_BOX gives 0 and NODE_CENTER gives 1; SHORTEST_MOVE,
	  // or any other string, falls through to 2.
	  if(m.getString(horizontalOverlapCriterium).equals(overlapCriteriumOptions[1]))
		a.setMode((byte)0);
	  else if(m.getString(horizontalOverlapCriterium).equals(overlapCriteriumOptions[2]))
		a.setMode((byte)1);
	  else
	    a.setMode((byte)2);
	  UpdateGuard update=new UpdateGuard(getGraph());
	  try {
		update.begin();
		if(m.getBoolean(moveBends)){
		  // The bend layouter wraps the configured algorithm at scale 1.0, so its settings still
		  // apply.
		  BendLayouter bl=new BendLayouter(new Scaling(1.0), a);
		  executeOperation(new LayoutOperation(bl),true);
		} else { 
		  executeOperation(new LayoutOperation(a),true);
		  
		}
	  } finally {
		// The finally block always ends the update and drops the map, even if the layout
		// throws.
		update.end();
		// The provider is unregistered before its map is disposed, so the graph never holds a
		// disposed map.
		g.removeDataProvider(LayoutAlgorithm.minimalDistanceKey);
		g.disposeNodeMap(distanceMap);
	  }
  }
  
}
