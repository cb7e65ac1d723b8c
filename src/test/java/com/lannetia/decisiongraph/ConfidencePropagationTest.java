/*
 * Checks how confidence flows through a small decision graph: two drivers with confidences 0.8 and
 * 0.3 feed a junctor, and the junctor feeds one entity. Each case sets the junctor's forward
 * operator, runs operate(), and reads the entity's confidence. It also checks that the value type
 * is FuzzyBoolean or Double depending on the operator, and that this type is carried along the
 * junctor's out-edge. Further tests cover edge weights, which scale what each edge carries, and
 * the saving and reloading of a junctor's operator.
 */
package com.lannetia.decisiongraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;

import org.junit.jupiter.api.BeforeEach;
import org.w3c.dom.Document;
import org.junit.jupiter.api.Test;

/**
 * Drivers a and b feed junctor j, which feeds entity c: a -> j <- b, j -> c.
 */
class ConfidencePropagationTest {
	/**
	 * Rebuilt before each test, so operators and edge weights set by one test do not leak into the
	 * next.
	 */
	private DecisionGraph graph;
	private EntityClass ec;
	private Vertex a, b, j, c;
	private Edge aj, bj, jc;

	@BeforeEach
	void build() throws Exception {
		graph = new DecisionGraph();
		ec = new EntityClass(ColorRGB.WHITE, Symbol.NO_SYMBOL, 1.0, false, null, null, false, "Test");
		a = graph.addEntity(ec, null, null, null);
		b = graph.addEntity(ec, null, null, null);
		c = graph.addEntity(ec, null, null, null);
		j = graph.addJunctor(null, null);
		aj = graph.connect(a, j, null, null);
		bj = graph.connect(b, j, null, null);
		jc = graph.connect(j, c, null, null);
		// Only the drivers are given confidences; operate() derives the values of j, c and the
		// edges from them.
		graph.setConfidence(a, new FuzzyBoolean(0.8), null);
		graph.setConfidence(b, new FuzzyBoolean(0.3), null);
	}

	/**
	 * The entity's confidence after operating with the junctor operator; the type of the
	 * junctor's value must be the operator's.
	 */
	private double confidenceWith(VertexOperator junctorOperator, Class<?> type) {
		// Setting the operator alone is not enough: operate() must run before any value reflects
		// it.
		graph.setForwardOperator(j, junctorOperator, null);
		graph.operate(null);
		assertEquals(type, graph.getConfidence(j).getClass());
		// The type is also checked on the edge j to c, which shows that the edge carries the
		// junctor's value type unchanged.
		assertEquals(type, graph.getConfidence(jc).getClass());
		return FuzzyBoolean.doubleValue(graph.getConfidence(c));
	}

	@Test
	void confidenceFlowsThroughJunctorAndEntity() {
		// the default junctor is AND, the entity operator OR of its single input
		graph.operate(null);
		// AND takes the minimum, min(0.8, 0.3) = 0.3, and c passes its single input through.
		assertEquals(0.3, FuzzyBoolean.doubleValue(graph.getConfidence(j)), 1e-9);
		assertEquals(0.3, FuzzyBoolean.doubleValue(graph.getConfidence(c)), 1e-9);
		// drivers keep the value they were given
		assertEquals(0.8, FuzzyBoolean.doubleValue(graph.getConfidence(a)), 1e-9);
	}

	@Test
	void fuzzyOperators() {
		// OR takes the maximum, max(0.8, 0.3) = 0.8.
		assertEquals(0.8, confidenceWith(DecisionGraphOperatorFamily.FUZZY_OR_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
		// max(min(0.8, 0.7), min(0.2, 0.3))
		assertEquals(0.7, confidenceWith(DecisionGraphOperatorFamily.FUZZY_XOR_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
	}

	@Test
	void probabilityOperators() {
		// 1 - (1 - 0.8)(1 - 0.3) = 1 - 0.2 * 0.7 = 0.86.
		assertEquals(1 - 0.2 * 0.7, confidenceWith(DecisionGraphOperatorFamily.SUM_PROBABILITIES_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
		// 0.8 * 0.3 = 0.24.
		assertEquals(0.24, confidenceWith(DecisionGraphOperatorFamily.PRODUCT_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
		// The complement is one minus the 1.1 sum of the inputs, which is -0.1. Note that it falls
		// outside 0..1 yet is still a FuzzyBoolean.
		assertEquals(1 - 1.1, confidenceWith(DecisionGraphOperatorFamily.COMPLEMENT_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
	}

	@Test
	void arithmeticOperators() throws Exception {
		// These operators yield Double. The sum is 0.8 + 0.3 = 1.1, and the operators below work
		// from that sum or from the two inputs: -1.1, 1/1.1 ≈ 0.909, the average 0.55, the minimum
		// 0.3 and the maximum 0.8.
		assertEquals(1.1, confidenceWith(DecisionGraphOperatorFamily.SUM_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(-1.1, confidenceWith(DecisionGraphOperatorFamily.NEGATE_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(1 / 1.1, confidenceWith(DecisionGraphOperatorFamily.RECIPROCAL_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(0.55, confidenceWith(DecisionGraphOperatorFamily.AVERAGE_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(0.3, confidenceWith(DecisionGraphOperatorFamily.MIN_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(0.8, confidenceWith(DecisionGraphOperatorFamily.MAX_VERTEX_OPERATOR, Double.class), 1e-9);
		// each of two successors takes half the sum
		graph.connect(j, graph.addEntity(ec, null, null, null), null, null);
		// After the connect above, j has two successors, so c gets 1.1 / 2 = 0.55.
		assertEquals(0.55, confidenceWith(DecisionGraphOperatorFamily.DISTRIBUTOR_VERTEX_OPERATOR, Double.class), 1e-9);
	}

	@Test
	void junctorOperatorSurvivesSaveAndLoad() throws Exception {
		// No operate() call is made in this test, yet after loading, c reads 0.7, the XOR result.
		graph.setForwardOperator(j, DecisionGraphOperatorFamily.FUZZY_XOR_VERTEX_OPERATOR, null);
		Document doc = XML.newDocument("test");
		// The graph is rebuilt from the element written by toElement. The junctor and c are then
		// found again by their EIDs.
		DecisionGraph loaded = new DecisionGraph(graph.toElement(doc, true));
		Vertex loadedJunctor = loaded.junctorForEID(j.eid());
		// assertSame holds because the loaded graph refers to the operator family's own instances,
		// not copies of them.
		assertSame(DecisionGraphOperatorFamily.FUZZY_XOR_VERTEX_OPERATOR, loaded.getForwardOperator(loadedJunctor));
		assertSame(DecisionGraphOperatorFamily.FUZZY_OR_VERTEX_OPERATOR, loaded.getForwardOperator(loaded.entityForEID(c.eid())));
		assertEquals(0.7, FuzzyBoolean.doubleValue(loaded.getConfidence(loaded.entityForEID(c.eid()))), 1e-9);
	}

	@Test
	void edgeWeightsScaleConfidence() {
		// The weights -0.5 and 1.0 make a's edge carry 0.8 * -0.5 = -0.4, while b's edge carries
		// 0.3 unchanged.
		graph.setEdgeWeight(aj, -0.5, null);
		graph.setEdgeWeight(bj, 1.0, null);
		// a's edge carries 0.8 * -0.5
		assertEquals(-0.1, confidenceWith(DecisionGraphOperatorFamily.SUM_VERTEX_OPERATOR, Double.class), 1e-9);
		assertEquals(-0.4, FuzzyBoolean.doubleValue(graph.getConfidence(aj)), 1e-9);
		// the proportion weighs each input by its edge weight: (-0.4 + 0.3) / (-0.5 + 1.0)
		assertEquals(-0.2, confidenceWith(DecisionGraphOperatorFamily.PROPORTION_VERTEX_OPERATOR, FuzzyBoolean.class), 1e-9);
		// A weight on the out-edge scales what c receives: max(-0.4, 0.3) = 0.3 at j, then 0.3 *
		// 0.5 = 0.15 at c.
		graph.setEdgeWeight(jc, 0.5, null);
		assertEquals(0.3 * 0.5, confidenceWith(DecisionGraphOperatorFamily.MAX_VERTEX_OPERATOR, Double.class), 1e-9);
	}
}
