package app.graph.algo;

import app.graph.model.Node2;
import app.graph.model.NodeList2;

/** 按整数索引分桶的数据结构. */
class BucketQueue implements BucketStructure {
//索引 0 到最大索引的各个桶
	private NodeList2[] aBuckets;
	private int aCurrentBucket;
	private int aMaxIndex;

/** 构造函数 */
	public BucketQueue(int maxIndex) {
		aMaxIndex = maxIndex;
		aCurrentBucket = -1;
		// Valid indexes run from 0 to maxIndex inclusive.
		aBuckets = new NodeList2[maxIndex + 1];
		for(int j = 0; j < maxIndex + 1; ++j) aBuckets[j] = new NodeList2();
	}
	
	/** 从最高的非空桶中取出元素，全部为空时返回 null */
	public Node2 popMax() {
		// Scanning starts at aCurrentBucket. insert and removeFromBucket both raise it as needed,
		// so popMax and isEmpty look only at buckets at or below it.
		while(aCurrentBucket >= 0 && aBuckets[aCurrentBucket].isEmpty()) 
			--aCurrentBucket;
		if(aCurrentBucket >= 0)
			return aBuckets[aCurrentBucket].removeFirst();
		else return null;
	}
	
	/**
	 * 处理给定索引的桶中的节点，必要时提升当前桶索引
	 * @param aNode 该节点
	 * @param aLabel Label value
	 */
	public void removeFromBucket(Node2 aNode, int aLabel) {
		aBuckets[aLabel].remove(aNode);
		if(aLabel > aCurrentBucket) aCurrentBucket = aLabel;
	}
	
	/**
	* 将元素添加到给定索引的桶
	* @param aNode 该节点
	* @param aInsertValue 桶索引
	*/
	public void insert(Node2 aNode, int aInsertValue) {
		aBuckets[aInsertValue].add(aNode);
		if(aInsertValue > aCurrentBucket) aCurrentBucket = aInsertValue;
	}
	
	/**
	 * 所有桶是否都为空
	 * @return true，如果是空的
	 */
	public boolean isEmpty() {
		while(aCurrentBucket >= 0 && aBuckets[aCurrentBucket].isEmpty()) 
			--aCurrentBucket;
		return aCurrentBucket < 0;
	}
	
	/** 清除所有桶 */
	public void clear() {
		for(int i = 0; i <= aMaxIndex; ++i)
			aBuckets[i].clear();
		aCurrentBucket = -1;
	}
}
