/*
 * Assigns integer ranks by growing a tree of tight edges, where an edge's slack is rank(target)
 * minus rank(source) minus its minimum length. assignRanks seeds the tree with one node.
 * addTightEdges then absorbs neighbours reached by zero-slack edges, and expandTree shifts the
 * remaining tree ranks to make the smallest positive slack zero. Nodes with no outside neighbour
 * left are moved into order, and their share of later shifts is added back at the end. All the
 * working fields are shared state, set up by assignRanks and cleared before it returns.
 */
package app.graph.algo;

import app.graph.util.NodeQueue;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import java.util.ArrayList;
import java.util.List;

/**
*<p>构建紧致树并分配节点等级的类。</p>
*/
class TightTreeBuilder {
	/**
	 * Tree nodes that still have a neighbour outside the tree; only these get each shift directly.
	 */
	private NodeList2 treeNodes;
	/**
	 * Indexed by node index, this is the tree membership test. An entry becomes non-null when the
	 * node joins and stays non-null after the node is finished, because finishing only unlinks it.
	 */
	private ListNode[] nodeRefs;
	/**
	 * Finished nodes and Integer rank shifts, in the order they happened.
	 */
	private List order;
	/**
	 * Counts only the nodes in order, not the Integer entries.
	 */
	private int orderSize;
	private int[] ranks;
	private int[] minLength;
	private NodeQueue queue;
	/**
	 * A node may join the queue again only if its stamp is older than stamp. Raising stamp when a
	 * new minimum is found makes every earlier mark stale.
	 */
	private int[] lastStamp;
	private int stamp;

	private static final boolean DEBUG = false;

	/** 构造函数 */
	public TightTreeBuilder() {
	}
	
	/**
	 * <p>创建紧致树并分配节点等级，最小等级被平移为 0。</p>
	 * @param aGraph 该图
	 * @param aRanks 节点等级
	 * @param aMinLengths 每条边的最小长度
	 * @return 等级层数
	 */
	public int assignRanks(Graph2 aGraph, int[] aRanks, int[] aMinLengths) {
		Node2 a;
		int shift, lo, hi;

		nodeRefs = new ListNode[aGraph.nodeCount()];
		treeNodes = new NodeList2();
		
		ranks = aRanks;
		minLength = aMinLengths;
		
		lastStamp = new int[aGraph.nodeCount()];
		stamp = 0;
		queue = new NodeQueue(nodeRefs.length);
		order = new ArrayList(aGraph.nodeCount() * 2);
		orderSize = 0;
		
		int ai;
		a = aGraph.anyNode();

// 设置新树
		ai = a.index();
		queue.enqueue(a);
		nodeRefs[ai] = treeNodes.addLast(a);

		while(!queue.isEmpty()) {
//以 tight 方式连接附近节点
			addTightEdges();
//树尚未包含所有节点时扩展
			if(treeNodes.size() + orderSize < aGraph.nodeCount()) {
				expandTree();
			}
		}
		
//逆序累加记录的等级偏移，加到已完成的节点上
		shift = 0;
		// Example: if X is finished, then shifts +2 and -1 are recorded, the backward walk sums -1
		// then +2, so X gets +1, like the nodes still in the tree.
		for(int i = order.size() - 1; i >= 0; --i) {
 Object a2 = order.get(i);
			if(a2 instanceof Integer) {
				shift += ((Integer)a2).intValue();
			} else {
				aRanks[((Node2)a2).index()] += shift;
			}
		}
		
//查找最小和最大等级
		lo = Integer.MAX_VALUE;
		hi = 0;
		for(int i = aRanks.length - 1; i >= 0; --i) {
			lo = Math.min(lo, aRanks[i]);
			hi = Math.max(hi, aRanks[i]);
		}
//使最小等级为 0
		for(int i = aRanks.length - 1; i >= 0; --i) {
			aRanks[i] -= lo;
		}
		 
//善后工作
		nodeRefs = null;
		treeNodes = null;
		order = null;
		minLength = null;
		queue = null;
		ranks = null;
		
		// Example: ranks from -2 to 3 become 0 to 5, and the method returns 6.
		return hi - lo + 1;
	}
	
	/**
	 * 查找连接树外节点的最小松弛边，平移树中节点的等级，
	 * 并将新的紧致节点加入树和队列。
	 */     
	private void expandTree() {
		Node2 a, on;
		Edge2 b;
		int delta, minSlack;
		boolean tight;

// 查找最小松弛值
		minSlack = Integer.MAX_VALUE;
		// Until the step after the loop, delta is only a flag: 1 means the current minimum came
		// from an in-edge, 0 from an out-edge. Ties are accepted only for the same direction.
		delta = 1;
		stamp++;

//对于树中的每个节点
		for(ListNode vl = treeNodes.firstNode(); vl != null; vl = vl.next()) {
			a = (Node2)vl.value();
			tight = true;
//检查入边
			for(b = a.firstInEdge(); b != null; b = b.nextInEdge()) {
				on = b.source();
				if(nodeRefs[on.index()] == null) {
//源节点不在树上
					tight = false;
 int slack = ranks[a.index()] - ranks[on.index()] - minLength[b.index()];
					if(slack > 0) {
						if(slack < minSlack) {
							minSlack = slack;
							queue.clear();
							stamp++;
							queue.enqueue(on);
							lastStamp[on.index()] = stamp;
							delta = 1;
						} else if(delta != 0 && slack == minSlack && lastStamp[on.index()] < stamp) {
							queue.enqueue(on);
							lastStamp[on.index()] = stamp;
						}
					}
				}
			}
//检查出边
			for(b = a.firstOutEdge(); b != null; b = b.nextOutEdge()) {
				on = b.target();
				if(nodeRefs[on.index()] == null) {
//目标节点不在树上
					tight = false;
 int slack = ranks[on.index()] - ranks[a.index()] - minLength[b.index()];
					if(slack > 0) {
						if(slack < minSlack) {
							minSlack = slack;
							queue.clear();
							stamp++;
							queue.enqueue(on);
							lastStamp[on.index()] = stamp;
							delta = 0;
						} else if(delta == 0 && slack == minSlack && lastStamp[on.index()] < stamp) {
							queue.enqueue(on);
							lastStamp[on.index()] = stamp;
						}
					}
				}
			}
			
//记录已完成的节点
			if(tight) {
				order.add(a);
				orderSize++;
				treeNodes.unlink(nodeRefs[a.index()]);
			}
		}              
		
//记录类型为 Integer 的等级偏移
		if(delta != 0) delta = -minSlack;
		else delta = minSlack;
		order.add(new Integer(delta));

// 将偏移应用于所有树节点
		for(ListNode vl = treeNodes.firstNode(); vl != null; vl = vl.next())
			ranks[((Node2)vl.value()).index()] += delta;

// 将队列中的节点加入树，并重新放回队列
		for(int i = queue.size(); i > 0; i--) {
			a = (Node2)queue.dequeue();
			nodeRefs[a.index()] = treeNodes.addLast(a);
			queue.enqueue(a);
		}              
	}
	
	/**
	 * 将通过紧致边相连的节点加入树
	 */
	private void addTightEdges() {
		while(!queue.isEmpty()) {
			Node2 a, neighbor;
			Edge2 b;
			int ab, slack;
			boolean tight;

			tight = true;
			a = (Node2)queue.dequeue();
			ab = a.index();
			for(b = a.firstOutEdge(); b != null; b = b.nextOutEdge()) {
				neighbor = b.target();
				if(nodeRefs[neighbor.index()] == null) {
 slack = ranks[neighbor.index()] - ranks[ab] - minLength[b.index()];
					if(slack == 0) {
						queue.enqueue(neighbor);
						nodeRefs[neighbor.index()] = treeNodes.addLast(neighbor);
					} else tight = false;
				}
			}
			for(b = a.firstInEdge(); b != null; b = b.nextInEdge()) {
				neighbor = b.source();
				if(nodeRefs[neighbor.index()] == null) {
 slack = ranks[ab] - ranks[neighbor.index()] - minLength[b.index()];
					if(slack == 0) {
						queue.enqueue(neighbor);
						nodeRefs[neighbor.index()] = treeNodes.addLast(neighbor);
					} else tight = false;
				}
			}
			
//记录已完成的节点
			if(tight) {
				order.add(a);
				orderSize++;
				treeNodes.unlink(nodeRefs[ab]);
			}
		}
	}
	
	/**
	 * 验证紧致树是否包含所有节点
	 * @param aGraph 该图
	 */
	private void verifyTightTree(Graph2 aGraph) {
		for(int i = nodeRefs.length - 1; i >= 0; --i) nodeRefs[i] = null;

		// nodeRefs was cleared just above, so it serves as the visited set for the tight-edge
		// count.
		int nd = aGraph.nodeCount() - countTightNodes(aGraph.anyNode());
		if(nd != 0) System.err.println("TightTree Check failed! ");
	}
/**
*通过计数来检查 tight 树
* @param v 该节点
*/     
	private int countTightNodes(Node2 v) {
  int count = 1;       
  Node2 w;
  nodeRefs[v.index()] =treeNodes.addLast(v);
  for( EdgeCursor ahIt=v.outEdges(); ahIt.ok(); ahIt.next()) {       
      w = ahIt.edge().opposite(v);
  	if( nodeRefs[w.index()] == null ) {
	      int slack =ranks[w.index()]-ranks[v.index()]-minLength[ahIt.edge().index()];
	      if( slack == 0 ) count+=countTightNodes(w);
	  }
  }
  for( EdgeCursor ahIt=v.inEdges(); ahIt.ok(); ahIt.next()) {    
       w = ahIt.edge().opposite(v);
  	if( nodeRefs[w.index()] == null ) {
	    int slack =ranks[v.index()]-ranks[w.index()]-minLength[ahIt.edge().index()];
	    if( slack == 0 )     count+=countTightNodes(w);
	}
  }
  return count;
	}
}
