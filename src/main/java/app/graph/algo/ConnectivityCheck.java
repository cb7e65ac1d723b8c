package app.graph.algo;

import app.util.DegreeTracker;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

/** A planarity test based on embeddings. */
class ConnectivityCheck{
	Graph2 graph;

	/** Tests if a graph is planar. Every edge group with at least 9 edges
	 *  is checked on its own, first by its edge count, then by embedding.
	 */
	public boolean testPlanarity(Graph2 aGraph) {
		graph=aGraph;
		DegreeTracker feach=new DegreeTracker(aGraph);

		EdgeMap eMap=aGraph.createEdgeMap();
		// Each edge's source is stored so that the loop after the test can find edges whose source
		// differs.
		for(EdgeCursor ahIt=aGraph.edges();ahIt.ok();ahIt.next()) eMap.set(ahIt.edge(),ahIt.edge().source());
		
		EdgeList[] comps=GraphComponents.edgeGroups(aGraph);
		boolean isPlanar=true;
		for(int pos=0;pos<comps.length&&isPlanar;pos++) {
			EdgeList ii=comps[pos];
			// Groups with fewer than 9 edges pass as planar without a test.
			if(ii.size()<9) continue;

			// all other edges are taken out while the group is tested
			DegreeTracker others=new DegreeTracker(aGraph);
			for(EdgeCursor ahIt=aGraph.edges();ahIt.ok();ahIt.next()) {
				if(!ii.contains(ahIt.edge())) others.hide(ahIt.edge());
			}
			// A simple planar graph with n nodes, n at least 3, has at most 3n-6 edges. Five nodes
			// allow 9 edges, so 10 edges are rejected without an embedding.
			if(aGraph.edgeCount()>3*aGraph.nodeCount()-6) isPlanar=false;
			else isPlanar=embedNext();
			others.restore();
		}

		for(EdgeCursor ahIt=aGraph.edges();ahIt.ok();ahIt.next()) {
			Edge2 e=ahIt.edge();

			// restore edges whose source changed
			if((Node2)eMap.get(e)!=e.source())
				aGraph.reverseEdge(e);
		}
		aGraph.disposeEdgeMap(eMap);
		feach.restore();
		return isPlanar;
	}

	/** Selects the remaining edge set of the graph and searches an embedding for it */
	boolean embedNext() {
		EdgeList def=selectEdges();
		if(def.isEmpty()) {
			return true;
		}else{
			return searchEmbedding(def);
		}
	}

	/** This is a recursive method searching all possible embeddings
	 *  of a graph.
	 */
	boolean searchEmbedding(EdgeList ivec){
		traceEdges(ivec);
		log(">>>isPlanar");

		DoublyLinkedList fl=splitFragments(ivec);

		for(BendCursor ahIt=fl.cursor();ahIt.ok();ahIt.next()) {
			((Fragment)ahIt.current()).detach(graph);
		}

		boolean isPlanar=true;
		for(BendCursor gIt=fl.cursor();gIt.ok();gIt.next()) {
			Fragment e=(Fragment)gIt.current();
			if(!e.isUsed()) {
				e.attach(graph);
				log("---findPath--");
				isPlanar=searchEmbedding(rebuildCycle(ivec));
				e.detach(graph);
				// The first non-planar fragment stops the search; the loop below still reattaches
				// every fragment.
				if(!isPlanar) break;
			}
		}

		// All fragments are attached again before the conflict check, which reads the incident
		// edges of the whole graph.
		for(BendCursor ahIt=fl.cursor();ahIt.ok();ahIt.next()) {
			((Fragment)ahIt.current()).attach(graph);
		}
		if(isPlanar){
			isPlanar=!checkConflicts(fl,ivec);//test potential conflicts
		}
		traceEdges(ivec);
		log("<<<isPlanar "+isPlanar);
		return isPlanar;
	}

	/** Builds the conflict graph of the fragments and returns true
	 *  if it is not bipartite.
	 */
	boolean checkConflicts( DoublyLinkedList fl,EdgeList aCycle){

		Graph2 cg=new Graph2();

		IntNodeMap assign=markVertices(aCycle);

		EdgeMap fMap = graph.createEdgeMap();
		int ai=0;
		// All fragments assign their edges first, because the labelling loop looks up the owner of
		// each incident edge.
		for(ListNode ahIt=fl.firstNode();ahIt!=null;ahIt=ahIt.next()) {
			((Fragment)ahIt.value()).assignSides(assign,fMap);
		}

		for(ListNode gIt=fl.firstNode();gIt!=null;gIt=gIt.next()) {
			Fragment ji=(Fragment)gIt.value();

			int sid=-1;

			for(EdgeCursor hIt=aCycle.cursor();hIt.ok();hIt.next()) {
				Node2 ae=hIt.edge().source();

				boolean zSide=false;
				for(EdgeCursor mIt=ae.edges();mIt.ok();mIt.next()) {
					if((Fragment)fMap.get(mIt.edge())==ji) {
						zSide=true;
						break;
					}
				}

				if(zSide) {
					sid++;
					// Cycle nodes are labelled along the cycle. An attachment of this fragment
					// gets the even label 2*sid and the nodes after it get the odd label 2*sid+1;
					// nodes before the first attachment get -1. For a cycle a,b,c,d touched at b
					// and d, this gives a=-1, b=0, c=1, d=2.
					assign.set(ae,sid*2);
				}else {
					assign.set(ae,sid*2+1);
				}
			}

			for(ListNode mIt=gIt.next();mIt!=null;mIt=mIt.next()) {
				Fragment ad=(Fragment)mIt.value();

				int fFi=-3,fFs=sid*4+1;
				boolean lBr=false;

				for(EdgeCursor oIt=ad.edges();oIt.ok();oIt.next()) {
					Edge2 a=oIt.edge();
					if(assign.get(a.source())!=null) {
						int bb=assign.getInt(a.source());
						// A label of -1 lies before the first attachment, so it is folded into the
						// last stretch, which wraps around the cycle; in the example a becomes 3.
						if(bb<0) bb=sid*2+1;
						else if(bb>0&&bb<sid*2) lBr=true;
						fFi=Math.max(fFi,bb);
						fFs=Math.min(fFs,bb);
					}
					if(assign.get(a.target())!=null) {
						int bb=assign.getInt(a.target());
						if(bb<0) bb=sid*2+1;
						else if(bb>0&&bb<sid*2) lBr=true;
						fFi=Math.max(fFi,bb);
						fFs=Math.min(fFs,bb);
					}
				}
				boolean isIntersecting=false;

				// Another fragment fits beside this one only if all its labels lie in one stretch
				// between two consecutive attachments. Labels 0 and 2 give 1-0=1 and fit; labels 1
				// and 3 give 2-0=2 and conflict.
				if(((fFi+1)/2-fFs/2)>1) {
					// A span from label 0 into the wrapped stretch can still fit through the wrap.
					// It conflicts only when some attachment lies strictly between labels 1 and
					// sid*2-1.
					if(fFs==0&&fFi>=sid*2) {
						if(lBr) isIntersecting=true;
					}else
						isIntersecting=true;
				}

				if(isIntersecting) {
					Node2 sn=ji.getAnchor();
					if(sn==null){
						sn=cg.createNode();
						ji.setAnchor(sn);
					}
					Node2 ei=ad.getAnchor();
					if(ei==null){
						ei=cg.createNode();
						ad.setAnchor(ei);
					}
					cg.createEdge(sn,ei);
				}
			}//later Fragments
		}//all Fragments
		graph.disposeNodeMap(assign);
		graph.disposeEdgeMap(fMap);

		// The fragments can be placed on two sides of the cycle only if the conflict graph is
		// bipartite. Fragments without any conflict get no node in it.
		boolean b = !BipartiteChecker.isBipartite(cg);
		dumpGraph(cg);
		return b;
	}

	/** Marks the source nodes of the given edges */
	IntNodeMap markVertices(EdgeList c) {
		IntNodeMap res = graph.createNodeMap();
		for(EdgeCursor nIt=c.cursor();nIt.ok();nIt.next()) {
			res.set(nIt.edge().source(),true);
		}
		return res;
	}

	/** selects the remaining edge set from the current graph */
	public EdgeList selectEdges() {
		EdgeList edgeCycle=FeedbackArcs.findCycle(graph,true);
		if(edgeCycle.isEmpty()) return edgeCycle;

		orderEdgeList(edgeCycle);

		DoublyLinkedList bcs=splitFragments(edgeCycle);
		// No fragment gives an empty list, which embedNext counts as planar. A single fragment
		// gets a cycle through it; several fragments keep the cycle.
		switch(bcs.size()){
		case 0:return new EdgeList();
		case 1:return rebuildCycle(edgeCycle);
		default:return edgeCycle;
		}
	}

	/** Makes sure that each outgoing edge of a node,
	 *  belongs to the following edge in the list
	 */
	void orderEdgeList(EdgeList edgeCycle) {
		if(edgeCycle.size()>1){
			Edge2 hc1=(Edge2) edgeCycle.valueAt(0);
			Edge2 hc2=(Edge2) edgeCycle.valueAt(1);
			if(hc1.target()==hc2.target()||hc1.target()==hc2.source())
				alignEdges(edgeCycle,hc1.source());
			else
				alignEdges(edgeCycle,hc1.target());
		}else if(edgeCycle.size()==1){
			alignEdges(edgeCycle,edgeCycle.lastEdge().source());
		}
	}
	void alignEdges(EdgeList edgeCycle, Node2 first) {
		EdgeCursor gIt=edgeCycle.cursor();
		Edge2 ab= gIt.edge();
		if(ab.source()!=first) graph.reverseEdge(ab);
		gIt.next();
		for(;gIt.ok();gIt.next()) {
			Edge2 a=gIt.edge();
			if(a.source()!=ab.target()) graph.reverseEdge(a);
			ab=a;
		}
	}

	/** Splits the graph into fragments relative to the given cycle:
	 *  single chords and the connected parts outside of the cycle.
	 */
	DoublyLinkedList splitFragments(EdgeList aCircle) {

		DoublyLinkedList fl = new DoublyLinkedList();

		IntNodeMap valid = graph.createNodeMap();
		DegreeTracker feach=new DegreeTracker(graph);

		for(EdgeCursor nIt=aCircle.cursor();nIt.ok();nIt.next()) {
			Edge2 e=nIt.edge();
			valid.set(e.source(),true);
			feach.hide(e);
		}

		for(EdgeCursor ahIt=graph.edges();ahIt.ok();ahIt.next()) {
			Edge2 d=ahIt.edge();
			if(valid.getBool(d.source()) && valid.getBool(d.target())) {
				Fragment chord = new Fragment();
				chord.addEdge(d);
				feach.hide(d);
				fl.offerFirst(chord);
			}
		}

		IntNodeMap bookmarks = graph.createNodeMap();
		for(NodeCursor m = graph.nodes(); m.ok(); m.next()) {
			Node2 e = m.node();
			// Breadth-first search starts from each unvisited node off the cycle. Cycle nodes are
			// never queued, so a fragment stops at them but keeps its attaching edges.
			if(!valid.getBool(e)&&!bookmarks.getBool(e)) {
				bookmarks.set(e,true);
				NodeList2 lk = new NodeList2();
				lk.add(e);
				Fragment om = new Fragment();
				while(!lk.isEmpty()) {
					e = lk.removeFirst();
					om.addNode(e);

					for(EdgeCursor ahIt=e.edges();ahIt.ok();ahIt.next()) {
						Edge2 hl=ahIt.edge();
						Node2 ck=hl.opposite(e);

						om.addEdge(hl);
						feach.hide(hl);
						if(!valid.getBool(ck)&&!bookmarks.getBool(ck)) {
							bookmarks.set(ck,true);
							lk.add(ck);
						}
					}
				}

				fl.offerFirst(om);
			}
		}

		feach.restore();

		graph.disposeNodeMap(bookmarks);
		graph.disposeNodeMap(valid);
		return fl;
	}

/**	Creates a new cycle: a path between the first two cycle nodes with
 *	degree greater than 2, extended by the cycle edges before and after them
 */
	EdgeList rebuildCycle( EdgeList aCycle) {
		ListNode st=null,et=null;
		for(ListNode ahIt=aCycle.firstNode();ahIt!=null;ahIt=ahIt.next()) {
			if(((Edge2)ahIt.value()).source().degree()>2) {
				if(st==null)
					st=ahIt;
				else if(et==null)
					et=ahIt;
			}
		}

		// At least two cycle nodes of degree above 2 are needed; otherwise st or et is still null
		// here.
		Node2 sn=((Edge2)st.value()).source();
		Node2 en=((Edge2)et.value()).source();

		DegreeTracker feach=new DegreeTracker(graph);

		for(EdgeCursor gIt=aCycle.cursor();gIt.ok();gIt.next()) {
			Edge2 e=gIt.edge();
			if(graph.contains(e))
				feach.hide(e);
			if(st.value()!=e&&et.value()!=e)
				feach.hide(e.source());
		}

		EdgeList path=PathAlgorithms2.findPath(graph,sn,en,true);
		alignEdges(path,sn);

		// The result holds the cycle edges before st, then the new path, then et and every cycle
		// edge after it.
		for(ListNode n=st.prev();n!=null;n=n.prev()){
			path.offerFirst(n.value());
		}
		for(ListNode n=et;n!=null;n=n.next()){
			path.addLast(n.value());
		}
		feach.restore();
		return path;
	}

	void traceEdges(EdgeList iCycle){}
	void log(String mes){}
	void dumpGraph(Graph2 cg){}
}
