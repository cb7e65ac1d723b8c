package app.graph.algo;

import app.graph.util.ArrayFactory;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 使用模块度来计算集群结构
 */
class ModularityPartitioner {

	public ModularityPartitioner() {
	}
	
	/**
	 * 将不在图中的原始边重新插入图中
	 * @param aGraph 该图
	 * @param aEdgeArray 原始边缘
	 */
	private void reinsertMissingEdges(Graph2 aGraph, Edge2[] aEdgeArray) {
		// Only edges missing from the graph are added back.
		for(int a = aEdgeArray.length - 1; a >= 0; --a) {
			if(!aGraph.contains(aEdgeArray[a])) {
				aGraph.insertEdge(aEdgeArray[a]);
			}
		}
	}
	
	/**
	 * 将每个节点的整数值从一个映射复制到另一个映射
	 * @param aGraph 该图
	 * @param aSourceMap Input
	 * @param aTargetMap 输出
	 */
	private void copyIntValues(Graph2 aGraph, IntNodeMap aSourceMap, 
							   IntNodeMap aTargetMap) {
		NodeCursor nc = aGraph.nodes();
		while(nc.ok()) {
			aTargetMap.set(nc.node(), aSourceMap.getInt(nc.node()));
			nc.next();
		}
	}
	
	/**
	 * 将 IntValues 从 sourceMap 复制到 targetMap
	 * @param aGraph 该图
	 * @param sourceMap Input
	 * @param targetMap 输出
	 */
	private void mirrorIntValues(Graph2 aGraph, IntNodeMap sourceMap, IntNodeMap targetMap) {
		NodeCursor nc = aGraph.nodes();
		while(nc.ok()) {
			targetMap.set(nc.node(), sourceMap.getInt(nc.node()));
			nc.next();
		}
	}
	
	/**
	 * 循环遍历节点，收集所有出边
	 * @param aNodes 该节点列表
	 * @return List of edges
	 */
	private static ArrayList collectEdges(List aNodes) {
		ArrayList ai = new ArrayList();

		for(ListIterator ji = aNodes.listIterator(); ji.hasNext();) {
			for(Edge2 di = ((Node2)ji.next()).firstOutEdge(); di != null;
				di = di.nextOutEdge()) {
				ai.add(di);
			}
		}
		return ai;
	}
	/**
	 * 将给定边的得分全部设为 0
	 * @param aEdges All edges
	 * @param aEdgesScore 得分映射
	 */
	private void resetScores(List aEdges, EdgeMap aEdgesScore) {
		for(Iterator vl = aEdges.listIterator(); vl.hasNext();)
			aEdgesScore.set((Edge2)vl.next(), 0.0);
	}
	
	/**
	 * 对该 ArrayList 进行浅层复制
	 * @param aArrayList 该列表
	 * @return 副本列表
	 */
	private ArrayList copyList(ArrayList aArrayList) {
		ArrayList ii = new ArrayList();
		for(ListIterator ui = aArrayList.listIterator(); ui.hasNext();)
			ii.add(ui.next());
		
		return ii;
	}
	
	/**
	 * 将各节点按社区划分为各组
	 * @param aGraph 该图
	 * @param aComponents 社区
	 * @param aCompNumber 组件数
	 * @return 各社区组
	 */
	private List groupByComponent(Graph2 aGraph, IntNodeMap aComponents,
								  int aCompNumber) {
		List ri = new ArrayList();
		
		for(int ji = 0; ji < aCompNumber; ++ji) ri.add(new ArrayList());
		// With a single component the labels are not read, and all nodes go into group 0.
		if(aCompNumber == 1) {
			for(NodeCursor oc = aGraph.nodes(); oc.ok(); oc.next()) {
				((ArrayList)ri.get(0)).add(oc.node());
				 }
			return ri;
		}
		for(NodeCursor oc = aGraph.nodes(); oc.ok(); oc.next()) {
			Node2 vi = oc.node();
			(((ArrayList)ri.get(aComponents.getInt(vi)))).add(vi);
		}
		return ri;
	}
	
	/**
	 * 计算给定划分的模块性
	 * @param aEdges All edges
	 * @param aComponents 社区
	 * @param aCompNumber 组件数
	 * @param dGraph 该图是有向图
	 * @return 该划分的模块性
	 */
	private double modularity(Edge2[] aEdges, IntNodeMap aComponents,
							  int aCompNumber, boolean dGraph) {
		//e[i][j] = 组 i 和组 j 之间的边数
		double e[][] = new double[aCompNumber][aCompNumber];
		
		int ej = aEdges.length;
		int v, w;
		double tra, sum, columnSum, rowSum;
		
		//构建 e 矩阵
		if(dGraph) {
			for(int i = ej -1; i >= 0; --i) {
				v = aComponents.getInt(aEdges[i].source());
				w = aComponents.getInt(aEdges[i].target());
				e[v][w]++;
			}
		} else {
			for(int i = ej - 1; i >= 0; --i) {
				v = aComponents.getInt(aEdges[i].source());
				w = aComponents.getInt(aEdges[i].target());
				e[v][w]++;
				e[w][v]++;
			}
			//每条边在矩阵中被计数了两次
			for(int i = aCompNumber - 1; i >= 0; --i)
				for(int j = aCompNumber - 1; j >= 0; --j) e[i][j] /= 2.0;
		}
		
		// Example, undirected, with edges 0-0, 0-0 and 0-1: e[0][0]=2 after halving and
		// e[0][1]=e[1][0]=0.5. That gives tra=2, sum=2.5*2.5+0.5*0.5=6.5 and Q=2/3-6.5/9, about -0.06.
		// partition returns early on a graph without edges, so it never calls this with zero
		// edges.
		tra = 0;
		sum = 0;
		
		// tra = e 矩阵的对角线之和
		// sum = 各组行和与列和乘积之和
		for(int i = aCompNumber - 1; i >= 0; --i) {
			tra += e[i][i];
			columnSum = 0;
			rowSum = 0;
			for(int j = aCompNumber - 1; j >= 0; --j) {
				rowSum += e[i][j];
				columnSum += e[j][i];
			}
			sum += columnSum * rowSum;
		}
		
		// Q = tra/m - sum/m^2
		return tra / (double)ej - sum / (double)(ej * ej);
	}
	
	/**
	 * 尝试将一个给定群组拆分为新社区
	 * 
	 * @param aGraph 该图
	 * @param aNodes A set of nodes belonging to a given cluster of nodes
	 * @param aComponents 迄今为止的社区
	 * @param aGroups 各社区的节点分组
	 * @param aCommunityIndex 新的社区索引，必须是唯一
	 * @param aDirectedGraph 图的类型
	 * @return 新的唯一社区索引
	 * 
	 */
	private int splitCommunity(Graph2 aGraph, List aNodes, IntNodeMap aComponents,
							   List aGroups, int aCommunityIndex,
							   boolean aDirectedGraph) {
		boolean[] reachable = new boolean[aGraph.nodeCount()];
		// Reachability runs on the current graph, where removed edges are detached, starting from
		// the group's first node.
		GraphComponents.searchReachable(aGraph, (Node2) aNodes.get(0), false, reachable);
		
		//只要有节点从第一个节点不可达，该组就被拆分
		for(ListIterator vl = aNodes.listIterator(); vl.hasNext();) {
			if(!reachable[((Node2)vl.next()).index()]) {
				
				//创建新群组的容器
				List vi = new ArrayList();
				
				//原群组的节点列表
				List ai = (ArrayList)aGroups.get( 
					aComponents.getInt((Node2)aNodes.get(0)));
				
				for(ListIterator vl1 = aNodes.listIterator(); vl1.hasNext();) {
					Node2 vi1 = (Node2)vl1.next();
					if(!reachable[vi1.index()]) {
						//将其移动到新的群组
						aComponents.set(vi1, aCommunityIndex);
						vi.add(vi1);
						
						//从原群组中移除
						int i1 = ai.indexOf(vi1);
						if(i1 >= 0) ai.remove(i1);
					}
				}
				aGroups.add(vi);
				// Each call makes at most one new community. It holds every node unreachable from
				// the first one and always takes the index aCommunityIndex.
				return aCommunityIndex + 1;
			}
		}
		
		return aCommunityIndex;
	}
	
	/**
	 * 该方法根据模块值将图形划分为社区，
	 * 反复移除得分最高的边，并保留模块性最大的划分
	 * @param aGraph 该图
	 * @param aComponents 社区
	 * @param aTables 未使用
	 * @param aMinSplits 最小拆分
	 * @param aMaxSplits 最大拆分
	 * @param aDirectedGraph 是有向图
	 * @param aDoubleBuckets 传给得分计算的数据，可为 null
	 * @return 社区组件数
	 */
	protected int partition(Graph2 aGraph, IntNodeMap aComponents, double[] aTables,
						 int aMinSplits, int aMaxSplits, boolean aDirectedGraph,
						 BoolDataProvider aDoubleBuckets) {
		//没有边时直接返回连通分量数
		if(aGraph.edgeCount() == 0) 
			return GraphComponents.labelComponents(aGraph, aComponents);
		
		//复制原始图形的边缘
		Edge2[] edges = aGraph.edgeArray();

		//计算组件数
		int cn = GraphComponents.labelComponents(aGraph, aComponents);
		int nj = cn;//当前组件数
		
		//将节点分组到组件中
		List ngi = groupByComponent(aGraph, aComponents, cn);
		//每组得分最高的候选边
		List ngi2 = new ArrayList();
		
		//最佳划分的组件数
		cn = 0;
		double mQ = -Double.MAX_VALUE;
		double nQ;
		//最佳划分的组件标签
		IntNodeMap nres = ArrayFactory.wrap(new int[aGraph.nodeCount()]);
		
		//检查组件的最小计数
		if(nj >= aMinSplits) {
			mQ = modularity(edges, aComponents, nj, aDirectedGraph);
			cn = nj;
			mirrorIntValues(aGraph, aComponents, nres);
			 }
		
		//边缘分数
		EdgeMap eScore = aGraph.createEdgeMap();
		
		//当前组的节点
		ArrayList groupNodes = null;
		//当前组的边
		ArrayList groupEdges = null;
		
		//最近被拆分的组
		int lnj = -1;
		//上一次是否产生了新组
		boolean newGroup = false;
		
		//为每个组计算初始边缘得分
		for(ListIterator ig = ngi.listIterator(); ig.hasNext();) {
			groupNodes = (ArrayList)ig.next();

			groupEdges = collectEdges(groupNodes);
			
			if(aDoubleBuckets == null) {
				ValueAccumulator.updateScores(aGraph, groupNodes, groupEdges, eScore, aDirectedGraph);
			} else {
				ValueAccumulator.updateScores(aGraph, groupNodes, groupEdges, eScore, aDirectedGraph, aDoubleBuckets);
			}
			
			ngi2.add(findBestScore(groupEdges, eScore));
		}

		//新的组件数
		int newCount;
		// 反复拆分，直到达到最大拆分数或没有边
		do {
			//选出得分最高的边并将其从图中分离
			Edge2 c = selectBestEdge(ngi2, groupEdges, eScore, aComponents, newGroup, lnj);
			
			aGraph.removeEdge(c);
			
			lnj = aComponents.getInt(c.source());

			// A copy is passed because splitCommunity removes moved nodes from the stored group
			// list. The copy still holds both halves, so the rescoring below covers the old group
			// and the new one.
			groupNodes = copyList((ArrayList)ngi.get(lnj));

			newCount = splitCommunity(aGraph, groupNodes, aComponents, ngi, nj, aDirectedGraph);
			
			if(newCount > nj) {
				newGroup = true;
				if(newCount >= aMinSplits && newCount <= aMaxSplits) {
					nQ = modularity(edges, aComponents, newCount, aDirectedGraph);
					// Strictly greater keeps the earlier partition on ties.
					if(nQ > mQ) {
						//保存最佳模块性的组件
						mQ = nQ;	//最大值 Q
	 					cn = newCount;//组件数
						mirrorIntValues(aGraph, aComponents, nres);
					}
				}
				nj = newCount;                
			} else {
				newGroup = false;
			}
			
			//重新计算该组的边缘得分
			groupEdges = collectEdges(groupNodes);
			resetScores(groupEdges, eScore);
			
			if(aDoubleBuckets == null) {
				ValueAccumulator.updateScores(aGraph, groupNodes, groupEdges, eScore, aDirectedGraph);
			} else {
				ValueAccumulator.updateScores(aGraph, groupNodes, groupEdges, eScore, aDirectedGraph, aDoubleBuckets);
			}
		} while(newCount < aMaxSplits && aGraph.edgeCount() != 0);

		//将边重新添加到图形
		reinsertMissingEdges(aGraph, edges);
		// aComponents receives the best stored labels. If no partition fell within the split
		// limits, cn is 0 and every label in nres is 0.
		copyIntValues(aGraph, nres, aComponents);
		aGraph.disposeEdgeMap(eScore);
		
		return cn;
	}
	
	/**
	 * 该方法用以获得得分最高的边
	 * @param aList 边列表
	 * @param aValues 边缘得分
	 * @return 包含最高边和得分的候选人
	 */
	private Candidate findBestScore(List aList, EdgeMap aValues) {
		double mx;
		Candidate rs;
		
		mx = -Double.MAX_VALUE;
		rs = new Candidate();
		// With an empty list the candidate keeps score -1 and no edge.
		rs.score = -1;
		
		for(ListIterator vl = aList.listIterator(); vl.hasNext();) {
			Edge2 a = (Edge2)vl.next();
			if(aValues.getDouble(a) > mx) {
				mx = aValues.getDouble(a);
				rs.score = aValues.getDouble(a);
				rs.edge = a;
			}
		}
		
		return rs;
	}
	
	/**
	 * @param aCandidates 各组的候选
	 * @param aEdgeList 边缘列表
	 * @param aEdgeScore 得分
	 * @param aComponents 最新组件
	 * @param aNewGroup 上一次是否产生了新组
	 * @param aModGroup 修改的组件
	 * @return 所有候选中得分最高的边
	 */
	private Edge2 selectBestEdge(List aCandidates, List aEdgeList,
								 EdgeMap aEdgeScore, IntNodeMap aComponents,
								 boolean aNewGroup, int aModGroup) {
		double globMax = -Double.MAX_VALUE;
		double localMax0, localMax1 = -Double.MAX_VALUE;
		Candidate a0, a1;
		a0 = a1 = null;
		Edge2 bestEdge = null;
		
		// Candidate positions match group indexes. Without a new group, only the modified group's
		// best edge is recomputed. After a split, edges whose source moved go to a candidate
		// appended for the new group, whose index equals the old list length.
		if(aModGroup != -1) {
			if(!aNewGroup) {
				localMax0 = -Double.MAX_VALUE;
				a0 = new Candidate();
				a0.score = -1;
				
				ListIterator candIt = aEdgeList.listIterator();
				Edge2 c;
				while(candIt.hasNext()) {
					c = (Edge2)candIt.next();
					if(aEdgeScore.getDouble(c) > localMax0) {
						localMax0 = aEdgeScore.getDouble(c);
						a0.score = localMax0;
						a0.edge = c;
					}
				}
				aCandidates.set(aModGroup, a0);
			} else {
				localMax0 = localMax1 = -Double.MAX_VALUE;
				a0 = new Candidate();
				a1 = new Candidate();
				a0.score = -1;
				a1.score = -1;
				
				ListIterator candIt = aEdgeList.listIterator();
				Edge2 c;
				while(candIt.hasNext()) {
					c = (Edge2)candIt.next();
					if(aComponents.getInt(c.source()) != aModGroup) {
						if(aEdgeScore.getDouble(c) > localMax1) {
							localMax1 = aEdgeScore.getDouble(c);
							a1.edge = c;
							a1.score = localMax1;
						}
					} else if(aEdgeScore.getDouble(c) > localMax0) {
						localMax0 = aEdgeScore.getDouble(c);
						a0.edge = c;
						a0.score = localMax0;
					}
				}
				aCandidates.set(aModGroup, a0);
				aCandidates.add(a1);
			}
		}
		
		//寻找所有供选方案中最好的
		for(ListIterator candIt = aCandidates.listIterator(); candIt.hasNext();) {
			Candidate a = (Candidate)candIt.next();
			if(a.score > globMax) {
				globMax = a.score;
				bestEdge = a.edge;
			}
		}
		
		return bestEdge;
	}
	
	/** 边缘得分数据的内部类 */
	private static class Candidate {
		double score;
		Edge2 edge;		
	}
}
