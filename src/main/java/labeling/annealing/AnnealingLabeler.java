package labeling.annealing;

import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.util.DebugLog;
import app.util.RandomSource;

/**
 * A label placement that uses simulated annealing to find a (local) minimum of
 * overlaps.
 */
public class AnnealingLabeler extends LabelerBase {

	/**
	 * An array containing all possible label placements for every label.
	 */
	private Node2[][] candidates;

	/**
	 * An array containing the current label placements.
	 */
	private Node2[] placement;

	/**
	 * An array with the conflicts for every label.
	 */
	private int[] conflictCounts;

	/**
	 * A map marking the currently chosen candidates.
	 */
	private IntNodeMap occupied;

    /**
     * The current label cost.
     */
    private double currentCost;
    
    /**
	 * The initial temperature, default value is 2.5.
	 */
	private double initialTemperature = 2.5;

	/**
	 * Maximum number of cooling down steps.
	 */
	private int coolingSteps = 50;

	/**
	 * Maximum multiple of moves per step.
	 */
	private int movesPerStep = 100;
	
	/**
	 * The annealing algorithm will always generate the same random numbers,
	 * if set to true. 
	 */
	private boolean fixedSeed = false;
    
    /**
     * Random number generator for the moves.
     */
    RandomSource random;
	
	private static final boolean debugOne = false;
	private static final boolean debugTwo = false;
	private static final boolean debugThree = false;

	public boolean isFixedSeed(){
		return fixedSeed;
	}
	
	public void setFixedSeed(boolean aBoolean){
		fixedSeed = aBoolean;
	}

	/**
	 * Disturbs the placements of the labels by random move of one label at time.
	 */	
	protected NodeList2 anneal(Label2[] labels_) {

		DebugLog.log(this, "Simulated Annealing !");
		
		// Create the placement and the occupied map.
		placement = new Node2[labels_.length];
		occupied = graph.createNodeMap();
        NodeCursor nodes = graph.nodes();
        while (nodes.ok())
        {
            // All candidate nodes start unoccupied; initRandomLabels then marks one per label.
            occupied.set(nodes.node(), false);
            nodes.next();
        }

		// use a fixed seed if requested
		random = isFixedSeed() ? new RandomSource(11L) : new RandomSource();
        
		// Initialize the label placement with a random placement.
        if (initRandomLabels(labels_, placement)) {
            // Nothing can be placed, so the result is empty.
            return new NodeList2();
        }
		
    // Set initial cost to base value and calculate the costs for 
    // the initial label placement.		
		currentCost = 0;
		conflictCounts = new int[labels_.length];
		currentCost = totalCost(labels_);		
	
    // Print cost.
		DebugLog.log(this, "Init finished, obj:" + currentCost);

    // Try to improve the label placement with different temperatures.
		cool(labels_, placement);
		
		// Create result list
		NodeList2 result = new NodeList2();
		for (int i = 0; i < placement.length; i++) {
			if (placement[i] != null)
			    result.add(placement[i]);
		}
		DebugLog.log(this, "Labeling finished");
        
		return result;
    }

    /**
     * Builds the candidate lists.
     */
    protected void createCandidates(Label2[] labels_)
    {
        // For each label...
        candidates = new Node2[labels_.length][];
        
        for (int i = 0; i < labels_.length; i++)
        {
        		DoublyLinkedList poss = labels_[i].getShapes();
            // ...create a node for each shape
            // and save it in candidates array.
            candidates[i] = new Node2[poss.size()];
            BendCursor bc = poss.cursor();
            int j = 0;
            while (bc.ok())
            {
                LabelCandidate l =
                    (LabelCandidate)bc.current();

                Node2 n = graph.createNode();
                // Each candidate node records its shape and its owning label index, which the
                // sweep uses to tell own candidates from conflicting ones.
                nodeLabels.set(n, l);
                nodeGroups.set(n, i);
                candidates[i][j++] = n;
                bc.next();
            }
        }
    }

    /**
     * Builds a valid placement by choosing one random shape for each label.
     * Returns true if no label has any candidate.
     */
	protected boolean initRandomLabels(Label2[] labels_, Node2[] placement)
 {
		boolean noCandidates = true;
		for (int i = 0; i < labels_.length; i++) {
			// Labels with no candidate keep a null slot; cost and result loops skip null entries.
			if (candidates[i].length != 0) {
				noCandidates = false;
				placement[i] = candidates[i][random.nextInt(candidates[i].length)];

				// Mark position as occupied.
				occupied.set(placement[i], true);
			}
        }
        return noCandidates;
    }

    /**
     * Returns the cost of one candidate.
     */
    private double nodeCost(Node2 node)    	{
    	double cost = 0;    	
        LabelCandidate l =
            (LabelCandidate)nodeLabels.get(node);
        if (l.getConflictCost() > 0.0)
            cost = 1;               	
    	// A candidate costs 1 for a marked conflict plus 1 minus its quality cost, so ranges 0 to
    	// 2 when calcCost is within 0 to 1.
    	return cost + ( 1 - calcCost(l) );
    }
    
    
    /**
     * Calculates the total cost of the current label placement by calling nodeCost() for each label.
     */
    private double totalCost(Label2[] labels_) {
      double cost = 0;
      for (int i = 0; i < labels_.length; i++) {
          conflictCounts[i] = 0;
          if (placement[i] == null) continue;
          for (NodeCursor ncs = placement[i].neighbors(); ncs.ok(); ncs.next()) {
             if (occupied.getBool(ncs.node())) conflictCounts[i]++;
          }
          // A label adds 1 once when it has any occupied neighbour, regardless of how many.
          if (conflictCounts[i] > 0) cost++;
		
          cost += nodeCost(placement[i]);
      }

      return cost;
	}

	/**
	 * Tries to improve the placement with different temperatures.
	 */
	protected void cool(Label2[] labels_, Node2[] placement) {
		boolean improved = true;

		int c = 0;
		double temperature = initialTemperature;
		int labelNbr = labels_.length;

		// Temperature decreases exponentially because in each step
		// it is multiplied by a static cooling rate.
		while (improved) {
			// Run a sweep and remember if an improvement has been found
			improved = annealSweep(labels_, placement, temperature, labelNbr);
			// Cool down and increase counter			
			temperature = 0.25 * temperature;
			if (++c > coolingSteps)
				improved = false;
		}
	}
	
    /**
     * Annealer at moves one label at a time and decides at the random probability
     * whether to leave it at the new place or go back.	
     */
    protected boolean randomMoves(Label2[] labels_, Node2[] placement,
            double temperature, int labelNbr) {
    	
    	int counter = 0;
    	boolean improved = false;
    	double oldCost = 0;
		int oldCount = 0;    	
    	
    	while (counter++ < movesPerStep*labelNbr) {
			// Choose a random label and a new candidate from the list
			int labelGroup = random.nextInt(labelNbr);
			int candidateIndex = random.nextInt(candidates[labelGroup].length);				
			
			// We do not need to test a label if there is only one shape
			// available, so we can skip to the next loop.
			int candidateNbr = candidates[labelGroup].length;
			if (candidateNbr == 1) continue; 
			
			// Replace the label in the placement array and mark the old location as
			// empty and the position of the new one as occupied.
			Node2 prevNode = placement[labelGroup];
			Node2 selectedNode = candidates[labelGroup][candidateIndex];
			placement[labelGroup] = selectedNode;
			occupied.set(prevNode, false);
			occupied.set(selectedNode, true);
			
			// Save the current values and update the conflicts.
			oldCost = currentCost;    					
			oldCount = conflictCounts[labelGroup];							
			currentCost = totalCost(labels_);
			
			// Check if accept or reject the new placement.			
			if (currentCost - oldCost > 0) {    
    			double deltaCost = currentCost - oldCost;				
    			// Rejection chance grows with the cost increase and shrinks as temperature rises.
    			// Example: delta 1 at 2.5 gives about 0.33.
    			double prob = 1-Math.exp(-deltaCost / temperature);				
			if (random.nextDouble() < prob) {
				// Reset to old values.
				currentCost = oldCost;
				occupied.set(prevNode, true);
				occupied.set(selectedNode, false);
				placement[labelGroup] = prevNode;
				conflictCounts[labelGroup] = oldCount;						
			}
		}
			
		// If improvement then save.
		if (oldCost > currentCost)
			improved = true;
}

    printConflicts(labels_); return improved;
}
    

    
	/**
	 * Anneals by moving one random label at a time and updating the cost
	 * incrementally instead of recalculating the total cost.
	 */
	protected boolean annealSweep(Label2[] labels_, Node2[] placement,
			double temperature, int labelNbr) {

		int counter = 0;
		boolean improved = false;
		double oldCost = 0;
		int oldCount = 0;

		// Do 50 moves for each label and simulate annealing by
		// evaluating the cost after each move.	
		while (counter < 50*labelNbr) {
			
			// Chose a random label and a random new position from the list, which
			// can be the same as the old one!
			
			int labelGroup = random.nextInt(labelNbr);
			// skip labels without candidates, without counting the move
			if (candidates[labelGroup].length == 0) continue;
			int candidateIndex = random.nextInt(candidates[labelGroup].length);				
			
			// We do not need to test a label if there is only one shape
			// available, so we can skip to the next loop.
			int candidateNbr = candidates[labelGroup].length;
			if (candidateNbr == 1) {
				counter++;
				continue;
			}
			
			// Replace the label in the placement array and mark the old location as
			// empty and the position of the new one as occupied.
			Node2 prevNode = placement[labelGroup];
			Node2 selectedNode = candidates[labelGroup][candidateIndex];
			placement[labelGroup] = selectedNode;
			occupied.set(prevNode, false);			
			occupied.set(selectedNode, true);
			
			// Save the current values and update the conflicts.
			oldCost = currentCost;    					
			oldCount = conflictCounts[labelGroup];
			// Cost is updated incrementally and must match totalCost; every change below adjusts
			// both currentCost and conflictCounts.
			currentCost = currentCost - nodeCost(prevNode) + nodeCost(selectedNode);
			
			// Count the conflicts of the new placement.
			int neighbors = 0;

			// At first subtract former conflicts
			for (NodeCursor nc = prevNode.neighbors(); nc.ok(); nc.next()) {
				Node2 n = nc.node();
				// Another label's count only drops when its last conflict goes, and only then does
				// it stop adding cost.
				if (occupied.getBool(n) && n != prevNode) {
					int gid = nodeGroups.getInt(n);
					if (gid != labelGroup) {
						conflictCounts[gid]--;
						if (conflictCounts[gid] == 0)
							currentCost--;
					}
				}
			}
			
			// Add new conflict.
			for (NodeCursor nc =
					selectedNode.neighbors(); nc.ok(); nc.next()) {
				Node2 n = nc.node();
				if (occupied.getBool(n) && n != selectedNode) {
					int gid = nodeGroups.getInt(n);
					if (gid != labelGroup) {
						conflictCounts[gid]++;
						neighbors++;
						if (conflictCounts[gid] == 1)
							currentCost++;
					}
				}
			}
			// Refresh number of conflicts.			
			conflictCounts[labelGroup] = neighbors;
			
			// Add the conflict cost if this label now overlaps.
			if (oldCount == 0 && neighbors > 0)
				currentCost++;
			
			// Remove the conflict cost if the label has no conflict anymore.
			if (oldCount > 0 && neighbors == 0)
				currentCost--;
			
			// Check if accept or reject the new placement.			
			double deltaCost = currentCost-oldCost;				
			if (deltaCost > 0) {    			
    			double prob = 1-Math.exp(-deltaCost / temperature);				
				if (random.nextDouble() < prob) {
					currentCost = oldCost;
					occupied.set(prevNode, true);					
					occupied.set(selectedNode, false);
					placement[labelGroup] = prevNode;					
					// Rejection restores the own count and neighbour counts; currentCost is taken
					// back directly from oldCost.
					conflictCounts[labelGroup] = oldCount;
					
					// restore the conflicts with the old label
					for (NodeCursor nc = prevNode.neighbors(); nc.ok(); nc.next()) {
						Node2 n = nc.node();
						int gid = nodeGroups.getInt(n);
						// Unlike the forward update, this loop does not skip the node itself; it
						// relies on the candidate not being its own neighbour.
						if (gid != labelGroup && occupied.getBool(n)) {						
							conflictCounts[gid]++;							
						}					
					}
						
					// remove the conflicts with the rejected label
					for (NodeCursor nc =
							selectedNode.neighbors(); nc.ok(); nc.next()) {
						Node2 n = nc.node();
						int gid = nodeGroups.getInt(n);
						if (gid != labelGroup && occupied.getBool(n))							
							conflictCounts[gid]--;						
					}
				}				
			}

                    // Improvement is judged from the last move of the sweep only, not the whole
                    // sweep.
                    if (oldCost > currentCost)
                        improved = true;
                    counter++;
        }
		return improved;
    }

	private void printConflicts(Label2[] labels_) {
		DebugLog.log(this, "---------- Conflicts: ----------");
		int allConf = 0;
		for (int i=0; i < labels_.length; i++) {

    		 // Recomputes counts from scratch, overwriting the incremental ones; placement[i] is used
    		 // without the null check totalCost has.
    		 conflictCounts[i] = 0;
			for (NodeCursor ncs = placement[i].neighbors(); ncs.ok(); ncs.next()) {
				if (occupied.getBool(ncs.node())) conflictCounts[i]++;
			}

			allConf += conflictCounts[i];

			DebugLog.log(this, "Label: " + labels_[i] + " Conflict count: " + conflictCounts[i]);

		}
		DebugLog.log(this, "Total Overlaps: " + allConf);
	}

}
