/*
 * Computes a critical-path schedule over a graph in two passes built from the operator framework.
 * The forward vertex operator derives each vertex's earliest start and finish from the earliest
 * finishes arriving over edges plus its duration, and pushes a larger earliest finish to the
 * graph. The reverse vertex operator runs the other way: it derives latest finish, latest start
 * and slack from the latest starts arriving in reverse, and pushes a smaller latest start to the
 * graph. The reverse operator reads each vertex's earliest finish, which the forward operator
 * writes, so the forward pass must have run first.
 */
package com.lannetia.decisiongraph;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;
import com.lannetia.logicgraph.operator.EdgeOperator;
import com.lannetia.logicgraph.operator.NoOpEdgeOperator;
import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.util.Collection;

import javax.swing.undo.UndoableEdit;

public class CriticalPathOperatorFamily extends OperatorFamily {
	/**
	 * Short attribute keys shared by both passes; vertex and graph values are read and written
	 * under these names.
	 */
	public static final String DURATION = "d";
	public static final String EARLIEST_START = "es";
	public static final String EARLIEST_FINISH = "ef";
	public static final String LATEST_START = "ls";
	public static final String LATEST_FINISH = "lf";
	public static final String SLACK = "s";

	public CriticalPathOperatorFamily() {
		VertexOperator entityOperator = new ForwardVertexOperator();
		VertexOperator reverseEntityOperator = new ReverseVertexOperator();
		
		// Junctor vertices reuse the entity operator instances, so both kinds of vertex are
		// scheduled by the same rules.
		VertexOperator junctorOperator = entityOperator;
		VertexOperator reverseJunctorOperator = reverseEntityOperator;

		
		EdgeOperator edgeOperator = new ForwardEdgeOperator();
		EdgeOperator reverseEdgeOperator = new ReverseEdgeOperator();
		
		setForwardEntityOperator(entityOperator);
		setReverseEntityOperator(reverseEntityOperator);
		setForwardJunctorOperator(junctorOperator);
		setReverseJunctorOperator(reverseJunctorOperator);
		setForwardEdgeOperator(edgeOperator);
		setReverseEdgeOperator(reverseEdgeOperator);
	}

	public static class ForwardVertexOperator extends VertexOperator {
		public ForwardVertexOperator() {
			super(new String[]{EARLIEST_FINISH}, new String[]{DURATION}, new String[]{EARLIEST_START, EARLIEST_FINISH}, new String[]{EARLIEST_START, EARLIEST_FINISH}, new String[]{EARLIEST_FINISH}, false);
			setInternalName("criticalPathVertexForward");
		}
		
		@Override
		public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
			super.operate(graph, element, edit);
			
			// Starts from the graph-level earliest start if one is set, otherwise 0, and is raised
			// to the largest incoming earliest finish. Example: no graph value, incoming finishes
			// 3 and 5, duration 2 give start 5 and finish 7.
			int earliestStart = 0;
			Integer tmp = (Integer) getGraphInputValue(graph, EARLIEST_START);
			if (tmp != null) {
				earliestStart = tmp.intValue();
			}

	        Collection<Integer> sourceEarliestFinishValues = sourceInputValues(graph, element, (Integer) null);
	        
	        for (Integer sourceValue : sourceEarliestFinishValues) {
	            if (sourceValue.intValue() > earliestStart) {
	                earliestStart = sourceValue.intValue();
	            }
	        }
		        
	        int duration = ((Integer) getLocalInputValue(graph, element, null)).intValue();
	        int earliestFinish = earliestStart + duration;

	        setLocalOutputValue(graph, element, EARLIEST_START, Integer.valueOf(earliestStart), edit);
	        setLocalOutputValue(graph, element, EARLIEST_FINISH, Integer.valueOf(earliestFinish), edit);

	        // The graph output is written only when no graph earliest finish exists yet or this
	        // vertex finishes later; continuing the example, a graph value of 6 is replaced by 7.
	        boolean b = false;
	        tmp = (Integer) getGraphInputValue(graph, EARLIEST_FINISH);
	        if (tmp == null) {
	        	b = true;
	        } else {
		        if (earliestFinish > tmp) {
		            b = true;
		        }
	        }
	        
	        if (b) {
	        	setGraphOutputValue(graph, Integer.valueOf(earliestFinish), edit);
	        }
		}
	}
	
	/**
	 * Built with earliest finish as both its input and output key, which is the value
	 * ForwardVertexOperator reads from incoming edges.
	 */
	public static class ForwardEdgeOperator extends NoOpEdgeOperator {
		public ForwardEdgeOperator() {
			super(EARLIEST_FINISH, EARLIEST_FINISH, false);
			setInternalName("criticalPathEdgeForward");
		}
	}

	public static class ReverseVertexOperator extends VertexOperator {
		public ReverseVertexOperator() {
			super(new String[]{LATEST_START}, new String[]{DURATION, EARLIEST_FINISH}, new String[]{LATEST_START, LATEST_FINISH, EARLIEST_FINISH}, new String[]{LATEST_START, LATEST_FINISH, SLACK}, new String[]{LATEST_START}, true);
			setInternalName("criticalPathVertexReverse");
		}
		
		@Override
		public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
			super.operate(graph, element, edit);
			
			// Latest finish falls back from the graph's latest finish to its earliest finish, and
			// stays Integer.MAX_VALUE if neither is set. It is then lowered to the smallest
			// incoming latest start.
			int latestFinish = Integer.MAX_VALUE;
			Integer tmp = (Integer) getGraphInputValue(graph, LATEST_FINISH);
			if (tmp != null) {
				latestFinish = tmp.intValue();
			} else {
				tmp = (Integer) getGraphInputValue(graph, EARLIEST_FINISH);
				if (tmp != null) {
					latestFinish = tmp.intValue();
				}
			}

	        Collection<Integer> sourceLatestStartValues = sourceInputValues(graph, element, (Integer) null);
	        
	        for (Integer sourceValue : sourceLatestStartValues) {
	            if (sourceValue.intValue() < latestFinish) {
	                latestFinish = sourceValue.intValue();
	            }
	        }

	        // Example: latest finish 4, duration 2 and a forward-pass earliest finish of 3 give
	        // latest start 2 and slack 1.
	        int duration = ((Integer) getLocalInputValue(graph, element, DURATION, null)).intValue();
	        int latestStart = latestFinish - duration;

	        int earliestFinish = ((Integer) getLocalInputValue(graph, element, EARLIEST_FINISH, null)).intValue();
	        int slack = latestFinish - earliestFinish;

	        setLocalOutputValue(graph, element, LATEST_START, Integer.valueOf(latestStart), edit);
	        setLocalOutputValue(graph, element, LATEST_FINISH, Integer.valueOf(latestFinish), edit);
	        setLocalOutputValue(graph, element, SLACK, Integer.valueOf(slack), edit);

	        // Mirrors the forward rule: the graph output is written only when no graph latest
	        // start exists yet or this vertex's latest start is smaller.
	        boolean b = false;
	        tmp = (Integer) getGraphInputValue(graph, LATEST_START);
	        if (tmp == null) {
	        	b = true;
	        } else {
		        if (latestStart < tmp) {
		            b = true;
		        }
	        }
	        
	        if (b) {
	        	setGraphOutputValue(graph, Integer.valueOf(latestStart), edit);
	        }
		}
	}
	
	/**
	 * Built with latest start as both its input and output key, and with the reverse flag set to
	 * true where the forward edge has false.
	 */
	public static class ReverseEdgeOperator extends NoOpEdgeOperator {
		public ReverseEdgeOperator() {
			super(LATEST_START, LATEST_START, true);
			setInternalName("criticalPathEdgeReverse");
		}
	}
}
