/*
 * Shared font settings and part names for logic graph shapes, plus the two operations,
 * syncToAttributes and setTheme, each such shape supplies.
 */
package com.lannetia.display;

public interface GraphShape {
	String LOGIC_GRAPH_FONT_NAME = "SansSerif";
	int LOGIC_GRAPH_EDITABLE_FONT_SIZE = 12;
	String LOGIC_GRAPH_PREDECESSOR_PART = "predecessor";
	String LOGIC_GRAPH_SUCCESSOR_PART = "successor";
	String LOGIC_GRAPH_SPLIT_PART = "split";
	String LOGIC_GRAPH_HEAD_PART = "head";
	String LOGIC_GRAPH_TAIL_PART = "tail";
	String LOGIC_GRAPH_BODY_PART = "body";

	boolean syncToAttributes();
	
	boolean setTheme(CanvasComponent.DisplayTheme theme);
}
