package layout.orthogonal.grouping;

import app.layout.planar.GroupingListener;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;

/**
 * Copies edge attributes between an edge and
 * its replacement edges.
 */
public class NodeStateUpdater implements GroupingListener
{
	//edge attributes for which <i>propagation</i> is maintained
	private EdgeMap boolFlagsA;
	/**
	 * B flags are only ever set to true here, never cleared.
	 */
	private EdgeMap boolFlagsB;
	private EdgeMap boolFlagsC;

	private EdgeMap intValues;

	private GraphContext context;

	/**
	 * Initializes a <code>NodeStateUpdater</code> instance.
	 * @param context graph context instance.
	 * @param flagA flag attribute.
	 * @param flagB flag attribute.
	 * @param flagC flag attribute.
	 * @param intValues int-value attribute.
	 */
	public NodeStateUpdater(GraphContext context, EdgeMap flagA,
		                      EdgeMap flagB, EdgeMap flagC, EdgeMap intValues)
	{
		this.boolFlagsA = flagA;
		this.boolFlagsB = flagB;
		this.boolFlagsC = flagC;

		this.intValues = intValues;

		this.context = context;
	}

	/**
	 * Updates attributes using <code>original</code> as source.
	 * @param original edge used as attribute source.
	 * @param replacements array edge list to update.
	 */
	public void splitEdge(Edge2 original, Edge2[] replacements)
	{
		//--- gets old value

		boolean flagA = boolFlagsA.getBool(original);
		boolean flagC = boolFlagsC.getBool(original);
		boolean flagB = boolFlagsB.getBool(original);

		int value = intValues.getInt(original);

		Edge2 opposite = context.oppositeEdge(original);

		// The opposite edge's A and C values are read before any writes. Replacements that share
		// edges with the original therefore cannot change what gets copied.
		boolean oppositeA =
			opposite != null && (boolFlagsA.getBool(opposite));
		boolean oppositeC =
			opposite != null && (boolFlagsC.getBool(opposite));

		boolean oppositeB =
			opposite != null && (boolFlagsB.getBool(context.oppositeEdge(original)));
		Edge2 lastOpposite = null;

		//--- sets the attributes of each replacement edge and its opposite
		//    to the values of the original edge

		for (int index = 0; index < replacements.length; index++)
		{
			Edge2 replacement = replacements[index];
			lastOpposite = context.oppositeEdge(replacement);

			// A, C and the int value go to every replacement and its opposite. The int value is
			// the same on both sides.
			boolFlagsA.setBool(replacement, flagA);
			boolFlagsA.setBool(lastOpposite, oppositeA);

			boolFlagsC.setBool(replacement, flagC);
			boolFlagsC.setBool(lastOpposite, oppositeC);

			intValues.setInt(replacement, value);
			intValues.setInt(lastOpposite, value);
		}

		// The B flag goes only to the last replacement's opposite and to the first replacement.
		// replacements must be non-empty when either flag is set.
		if (oppositeB)
			boolFlagsB.setBool(lastOpposite, true);

		if (flagB)
			boolFlagsB.setBool(replacements[0], true);
	}

	/**
	 * Reconstitutes edge attributes.
	 * @param replacements virtual edges.
	 * @param original real edge.
	 */
	public void mergeEdge(Edge2 replacements[], Edge2 original)
	{
		//--- combines the B flags of the replacement edges (source, target)
		//    using a simple OR operation.

		boolean flagSource = false;
		boolean flagTarget = false;

		// B flags are combined with OR on each side, so a true B survives splitting and rejoining.
		for (int index = 0; index < replacements.length; index++)
		{
			Edge2 edge = replacements[index];
			Edge2 other = context.oppositeEdge(edge);

			if (boolFlagsB.getBool(edge))
				flagSource = true;
			if (boolFlagsB.getBool(other))
				flagTarget = true;
		}

		if (flagSource)
			boolFlagsB.setBool(original, true);
		if (flagTarget)
			boolFlagsB.setBool(context.oppositeEdge(original), true);

		//--- we copy the remaining attributes from the first replacement
		//    edge to the original edge.

		boolean firstA = boolFlagsA.getBool(replacements[0]);
		boolean firstC = boolFlagsC.getBool(replacements[0]);
		int firstValue = intValues.getInt(replacements[0]);

		Edge2 firstOpposite = context.oppositeEdge(replacements[0]);

		boolean firstOppositeA = boolFlagsA.getBool(firstOpposite);
		boolean firstOppositeC = boolFlagsC.getBool(firstOpposite);

		Edge2 opposite = context.oppositeEdge(original);

		boolFlagsA.setBool(original, firstA);
		boolFlagsA.setBool(opposite, firstOppositeA);

		boolFlagsC.setBool(original, firstC);
		boolFlagsC.setBool(opposite, firstOppositeC);

		intValues.setInt(original, firstValue);
		intValues.setInt(opposite, firstValue);
	}

	/**
	 * Does nothing.
	 * @param edge input edge.
	 * @param oldFaces the face the edge split.
	 * @param newFaces the faces it was split into.
	 */
	public void mirrorSide(Edge2 edge, Port[]oldFaces, Port[]newFaces)
	{
	}

	/**
	 * Does nothing.
	 * @param edge input edge.
	 * @param oldFaces the faces of the edge and its opposite edge.
	 * @param newFaces the faces they are joined into.
	 */
	public void clearMirror(Edge2 edge,
		Port[] oldFaces, Port[] newFaces)
	{
	}
}
