/*
 * Before the base phase runs, moves the edge list of each flagged edge onto its paired edge, then
 * marks the phase as no longer running once the base phase returns.
 */
package layout.kandinsky;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.orthogonal.placement.PhaseBase;

import java.util.ArrayList;

/**
 * Phase of the kandinsky layout that merges the edge lists of
 * paired edges before running the base phase.
 */

public class KandinskyPhase 
	extends PhaseBase
{
  //////////////////////////////////////////////////////////////////////////////

	public void runPhase()
	{
	// merge the edge lists
		mergeEdgeLists();
		super.runPhase();
		running = false;		
	}

  //////////////////////////////////////////////////////////////////////////////

	protected void mergeEdgeLists()
	{
		boolean[] processed = edgeFlags.getFlags();
		for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ){
			Edge2 e = ec.edge();
			if( processed[e.index()] ){
				// The paired edge is the root of e's partner, swapped for its own partner if
				// merged; e is likewise replaced by its partner when merged.
				Edge2 mirrorEdge = edgePairs.rootOf(edgePairs.partnerOf(e));
				if( edgePairs.isMerged(mirrorEdge) )
					mirrorEdge = edgePairs.partnerOf(mirrorEdge);
				if( edgePairs.isMerged(e) )
					e = edgePairs.partnerOf(e);
	  			ArrayList sourceList = (ArrayList) edgeLists.get(e);
	  			ArrayList targetList = (ArrayList) edgeLists.get(mirrorEdge);
	  			// With no list on the target, the source list is reused by reference; otherwise
	  			// its entries are appended. Either way, e's entry is cleared, so the entries
	  			// remain only under the paired edge.
	  			if( targetList == null )
	  				edgeLists.set(mirrorEdge, sourceList);
	  			else if( sourceList != null )
	  				targetList.addAll(sourceList);
	  			edgeLists.set(e, null);
			}
	 	}
	}
	
  //////////////////////////////////////////////////////////////////////////////
}
