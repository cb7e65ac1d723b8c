/*
 * Defines the attribute names and default operators for decision graphs. A fixed set of vertex
 * operators, all working on the confidence attribute, is created once, given colours and collected
 * into an unmodifiable list that the lookup methods search in order. Each instance sets entity
 * confidence to unknown and edge weight to 1.0 by default. It combines entities with fuzzy OR and
 * junctors with fuzzy AND, and uses the weight-applying edge operator. Every lookup that takes a
 * reverse flag returns null when the flag is true. Static helpers add, test and strip the prefix
 * that marks user-defined attribute names.
 */
package com.lannetia.decisiongraph;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graphics.ColorRGB;
import com.lannetia.logicgraph.operator.AverageVertexOperator;
import com.lannetia.logicgraph.operator.ComplementVertexOperator;
import com.lannetia.logicgraph.operator.DistributorVertexOperator;
import com.lannetia.logicgraph.operator.EdgeOperator;
import com.lannetia.logicgraph.operator.FuzzyAndVertexOperator;
import com.lannetia.logicgraph.operator.FuzzyOrVertexOperator;
import com.lannetia.logicgraph.operator.FuzzyXorVertexOperator;
import com.lannetia.logicgraph.operator.MaxVertexOperator;
import com.lannetia.logicgraph.operator.MinVertexOperator;
import com.lannetia.logicgraph.operator.MultiplyEdgeOperator;
import com.lannetia.logicgraph.operator.NegateVertexOperator;
import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.ProductVertexOperator;
import com.lannetia.logicgraph.operator.ProportionVertexOperator;
import com.lannetia.logicgraph.operator.ReciprocalVertexOperator;
import com.lannetia.logicgraph.operator.SumProbabilitiesVertexOperator;
import com.lannetia.logicgraph.operator.SumVertexOperator;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DecisionGraphOperatorFamily extends OperatorFamily {
	// Entity and edge attribute names
	public static final String CONFIDENCE = "confidence"; // entity and edge attribute
	public static final String WEIGHT = "weight"; // edge attribute
	
	// Project (graph) attribute names
	public static final String PROJECT_START_DATE = "projectstartdate";
	public static final String PROJECT_END_DATE = "projectenddate";
	public static final String PROJECT_START_TIME = "projectstarttime";
	public static final String PROJECT_END_TIME = "projectendtime";
	public static final String PROJECT_ACTUAL_START_DATE = "projectactualstartdate";
	public static final String PROJECT_ACTUAL_END_DATE = "projectendstartdate";
	public static final String PROJECT_EARLIEST_DATE = "projectearliestdate";
	public static final String PROJECT_LATEST_DATE = "projectlatestdate";
	public static final String SCHEDULE_BASIS = "schedulebasis";
	public static final String WORKWEEK = "workweek";
	public static final String CALENDARS = "calendars";
	
	// Entity attribute names
	public static final String RESOURCE = "resource";
	public static final String RESOURCE_ASSIGNMENT = "assignment";
	public static final String COMPLETION = "completion";
	public static final String START_DATE = "startdate";
	public static final String START_TIME = "starttime";
	public static final String PREFER_START_DATE = "preferstartdate";
	public static final String END_DATE = "enddate";
	public static final String END_TIME = "endtime";
	public static final String PREFER_END_DATE = "preferenddate";
	public static final String EFFORT = "effort";
	public static final String EFFORT_TIME = "efforttime";
	public static final String UTILIZATION = "utilization";
	public static final String CRITICAL_PATH = "criticalpath";

	// Transient attribute names
	public static final String ACTUAL_DURATION = "transient:actualduration";
	public static final String USED_TIME = "transient:usedtime";
	public static final String PREFER_DATE_ERROR = "transient:preferdateerror";
	public static final String RESOURCE_USE_PREFIX = "transient:resourceuse";
	public static final String RESOURCE_START_DATE_PREFIX = "transient:resourcestartdate";
	public static final String RESOURCE_START_TIME_PREFIX = "transient:resourcestarttime";
	public static final String RESOURCE_UNITS_PREFIX = "transient:resourceunits";
	public static final String RESOURCE_NEXT_DATE = "transient:resourcenextdate";
	public static final String RESOURCE_NEXT_TIME = "transient:resourcenexttime";
	public static final String MOST_RESOURCE_WORK = "transient:mostresourcework";
	public static final String CUMULATIVE_DURATION = "transient:cumulativeduration";
	public static final String MAX_PRED_DURATION = "transient:mexpredduration";
	
	// Entity GUI attribute names
	public static final String USER_DEFINED_ATTRIBUTES_VISIBLE = "udavisible";

	// Attribute prefixes
	public static final String USER_DEFINED_ATTRIBUTE_PREFIX = "user.";

	/**
	 * These operators are static instances shared by every family object and every caller, so the
	 * colours set in the static block, and any later change to one of them, are seen everywhere.
	 * Each reads and writes confidence; the proportion and edge operators also read weight.
	 */
	public static final VertexOperator FUZZY_AND_VERTEX_OPERATOR = new FuzzyAndVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator FUZZY_OR_VERTEX_OPERATOR = new FuzzyOrVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator FUZZY_XOR_VERTEX_OPERATOR = new FuzzyXorVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator PROPORTION_VERTEX_OPERATOR = new ProportionVertexOperator(CONFIDENCE, WEIGHT, CONFIDENCE, false);
	public static final VertexOperator SUM_PROBABILITIES_VERTEX_OPERATOR = new SumProbabilitiesVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator SUM_VERTEX_OPERATOR = new SumVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator PRODUCT_VERTEX_OPERATOR = new ProductVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator RECIPROCAL_VERTEX_OPERATOR = new ReciprocalVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator NEGATE_VERTEX_OPERATOR = new NegateVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator COMPLEMENT_VERTEX_OPERATOR = new ComplementVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator MIN_VERTEX_OPERATOR = new MinVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator MAX_VERTEX_OPERATOR = new MaxVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator AVERAGE_VERTEX_OPERATOR = new AverageVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final VertexOperator DISTRIBUTOR_VERTEX_OPERATOR = new DistributorVertexOperator(CONFIDENCE, CONFIDENCE, false);
	public static final EdgeOperator APPLY_WEIGHT_EDGE_OPERATOR = new MultiplyEdgeOperator(CONFIDENCE, WEIGHT, CONFIDENCE, false);
	
	/**
	 * Assigned once in the static block and wrapped as unmodifiable. Its order decides which
	 * operator a lookup returns when more than one could match.
	 */
	public static final List<VertexOperator> VERTEX_OPERATORS;
	
	/**
	 * Some operators get identical colours: AND and MIN, OR and MAX, and XOR and COMPLEMENT are
	 * each built from the same base colour and amount, so colour alone does not tell them apart.
	 */
	private static final ColorRGB AND_COLOR = ColorRGB.CYAN.lighten(0.9);
	private static final ColorRGB OR_COLOR = ColorRGB.GREEN.lighten(0.6);
	private static final ColorRGB XOR_COLOR = ColorRGB.YELLOW.lighten(0.5);
	private static final ColorRGB PN_COLOR = ColorRGB.MAGENTA.lighten(0.7);
	private static final ColorRGB SUMP_COLOR = ColorRGB.ORANGE.lighten(0.8);
	private static final ColorRGB SUM_COLOR = ColorRGB.BLUE.lighten(0.7);
	private static final ColorRGB PROD_COLOR = ColorRGB.VIOLET.lighten(0.8);
	private static final ColorRGB RECIP_COLOR = ColorRGB.CYAN.lighten(0.8);
	private static final ColorRGB NEG_COLOR = ColorRGB.ORANGE.lighten(0.7);
	private static final ColorRGB COMP_COLOR = ColorRGB.YELLOW.lighten(0.5);
	private static final ColorRGB MAX_COLOR = ColorRGB.GREEN.lighten(0.6);
	private static final ColorRGB MIN_COLOR = ColorRGB.CYAN.lighten(0.9);
	private static final ColorRGB AVG_COLOR = ColorRGB.MAGENTA.lighten(0.9);
	private static final ColorRGB DISTRIB_COLOR = ColorRGB.WHITE;
	
	static {
		// Static initialisers run in textual order, so this block sees both the operator and the
		// colour fields already set. Placed above the colour fields, it would pass null colours.
		FUZZY_AND_VERTEX_OPERATOR.setColor(AND_COLOR);
		FUZZY_OR_VERTEX_OPERATOR.setColor(OR_COLOR);
		FUZZY_XOR_VERTEX_OPERATOR.setColor(XOR_COLOR);
		PROPORTION_VERTEX_OPERATOR.setColor(PN_COLOR);
		SUM_PROBABILITIES_VERTEX_OPERATOR.setColor(SUMP_COLOR);
		SUM_VERTEX_OPERATOR.setColor(SUM_COLOR);
		PRODUCT_VERTEX_OPERATOR.setColor(PROD_COLOR);
		RECIPROCAL_VERTEX_OPERATOR.setColor(RECIP_COLOR);
		NEGATE_VERTEX_OPERATOR.setColor(NEG_COLOR);
		COMPLEMENT_VERTEX_OPERATOR.setColor(COMP_COLOR);
		MIN_VERTEX_OPERATOR.setColor(MIN_COLOR);
		MAX_VERTEX_OPERATOR.setColor(MAX_COLOR);
		AVERAGE_VERTEX_OPERATOR.setColor(AVG_COLOR);
		DISTRIBUTOR_VERTEX_OPERATOR.setColor(DISTRIB_COLOR);
		
		// The list is filled in a local variable and then wrapped, so the final field is assigned
		// exactly once and callers cannot add or remove operators.
		List<VertexOperator> tmp = new ArrayList<VertexOperator>();
		tmp.add(FUZZY_AND_VERTEX_OPERATOR);
		tmp.add(FUZZY_OR_VERTEX_OPERATOR);
		tmp.add(FUZZY_XOR_VERTEX_OPERATOR);
		tmp.add(PROPORTION_VERTEX_OPERATOR);
		tmp.add(SUM_PROBABILITIES_VERTEX_OPERATOR);
		tmp.add(SUM_VERTEX_OPERATOR);
		tmp.add(PRODUCT_VERTEX_OPERATOR);
		tmp.add(RECIPROCAL_VERTEX_OPERATOR);
		tmp.add(NEGATE_VERTEX_OPERATOR);
		tmp.add(COMPLEMENT_VERTEX_OPERATOR);
		tmp.add(MIN_VERTEX_OPERATOR);
		tmp.add(MAX_VERTEX_OPERATOR);
		tmp.add(AVERAGE_VERTEX_OPERATOR);
		tmp.add(DISTRIBUTOR_VERTEX_OPERATOR);
		VERTEX_OPERATORS = Collections.unmodifiableList(tmp);
	}
	
	
	/**
	 * Sets per-instance defaults. No reverse operator is set here, which matches the lookups below
	 * returning null for the reverse direction.
	 */
	public DecisionGraphOperatorFamily() {
		this.setEntityAttribute(CONFIDENCE, FuzzyBoolean.UNK);
		this.setEdgeAttribute(WEIGHT, Double.valueOf(1.0));
		this.setForwardEntityOperator(FUZZY_OR_VERTEX_OPERATOR);
		this.setForwardJunctorOperator(FUZZY_AND_VERTEX_OPERATOR);
		this.setForwardEdgeOperator(APPLY_WEIGHT_EDGE_OPERATOR);
	}
	
	/**
	 * Compares getClass().getName(), the fully qualified class name, and returns the first list
	 * entry of that class, or null if none matches. A null className matches nothing.
	 */
	private VertexOperator operatorForClassName(String className) {
		for (VertexOperator operator : VERTEX_OPERATORS) {
			if (operator.getClass().getName().equals(className)) {
				return operator;
			}
		}
		
		return null;
	}
	
	/**
	 * A forward request falls back to the forward entity operator, fuzzy OR from the constructor
	 * unless replaced through setForwardEntityOperator, so an unknown class name yields that
	 * default instead of null.
	 */
	@Override
	public VertexOperator entityOperatorForClassName(String className, boolean reverse) {
		VertexOperator operator = null;
		if (!reverse) {
			operator = operatorForClassName(className);
			
			if (operator == null) {
				operator = forwardEntityOperator();
			}
		}
		return operator;
	}

	
	/**
	 * Works like the entity lookup, but falls back to the forward junctor operator, fuzzy AND from
	 * the constructor. Both lookups search the same list, so a known class name yields the same
	 * operator either way.
	 */
	@Override
	public VertexOperator junctorOperatorForClassName(String className, boolean reverse) {
		VertexOperator operator = null;
		if (!reverse) {
			operator = operatorForClassName(className);
			
			if (operator == null) {
				operator = forwardJunctorOperator();
			}
		}
		return operator;
	}

	/**
	 * Unlike the class-name lookups, this search has no fallback: an unknown display name yields
	 * null. If two operators shared a display name, the one earlier in the list would be returned.
	 */
	public static VertexOperator junctorOperatorForDiaplayName(String displayName, boolean reverse) {
		if (!reverse) {
			Iterator<VertexOperator> iter = VERTEX_OPERATORS.iterator();
			while (iter.hasNext()) {
				VertexOperator operator = iter.next();
				if (operator.getName().equals(displayName)) {
					return operator;
				}
			}
		}
		return null;
	}

	/**
	 * Accepts either the ASCII or the other abbreviation form and returns the first operator in
	 * list order that matches either one, or null.
	 */
	public static VertexOperator junctorOperatorForAbbreviation(String abbreviation, boolean reverse) {
		if (!reverse) {
			Iterator<VertexOperator> iter = VERTEX_OPERATORS.iterator();
			while (iter.hasNext()) {
				VertexOperator operator = iter.next();
				if (operator.getAsciiAbbreviation().equals(abbreviation) || operator.getAbbreviation().equals(abbreviation)) {
					return operator;
				}
			}
		}
		return null;
	}

	/**
	 * The class name is not used: every forward request gets the single forward edge operator.
	 */
	@Override
	public EdgeOperator edgeOperatorForClassName(String className, boolean reverse) {
		EdgeOperator operator = null;
		if (!reverse) {
			operator = forwardEdgeOperator();
		}
		return operator;
	}

	/**
	 * Example: user.cost is user-defined and cost is not; a null name throws NullPointerException
	 * from startsWith.
	 */
	public static boolean isUserDefinedAttributeName(String attributeName) {
		return attributeName.startsWith(USER_DEFINED_ATTRIBUTE_PREFIX);
	}
	
	/**
	 * Strips as many leading characters as the prefix has, without checking them, so it expects a
	 * name that passed isUserDefinedAttributeName. user.cost becomes cost, and a name shorter than
	 * five characters throws StringIndexOutOfBoundsException.
	 */
	public static String decodeUserDefinedAttributeName(String attributeName) {
		return attributeName.substring(USER_DEFINED_ATTRIBUTE_PREFIX.length());
	}

	/**
	 * Inverse of decode: cost becomes user.cost, which decode maps back to cost.
	 */
	public static String encodeUserDefinedAttributeName(String dynamicSuffix) {
		return USER_DEFINED_ATTRIBUTE_PREFIX + dynamicSuffix;
	}
}
