package com.lannetia.app.inspectors;

import com.lannetia.app.FLActions;
import com.lannetia.app.FLRes;
import com.lannetia.app.classes.FLClassTree;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * The domain inspector: the tree of the document's domains and their entity classes, with buttons
 * to add, duplicate, delete and inspect, in a panel whose height the user sets with its splitter.
 */
public class DomainInspector extends InspectorPanel {
	private static final int DEFAULT_HEIGHT = 200;

	private final FLClassTree mTree;
	private final JScrollPane mScrollPane;
	private int mPanelHeight = DEFAULT_HEIGHT;

	public DomainInspector(InspectorPane pane, int visibility) {
		super(FLRes.r, "fl.inspector.domain");
		mPane = pane;
		mVisibility = visibility;
		setLayout(new BorderLayout());
		// The cast only succeeds inside an InspectorSidebar.
		InspectorSidebar sidebar = (InspectorSidebar) pane;
		mTree = new FLClassTree(sidebar.getWindow(), sidebar.getWindow().getClassOperations());
		mScrollPane = new JScrollPane(mTree);
		add(mScrollPane, BorderLayout.CENTER);
		FLActions actions = sidebar.getWindow().getActions();
		// One row of equally wide buttons.
		JPanel buttons = new JPanel(new GridLayout(1, 0));
		for (Action action : new Action[] {actions.getNewClassButtonAction(), actions.getDuplicateSelectedDomainClassButtonAction(),
				actions.getDeleteSelectedDomainClassButtonAction(), actions.getInspectNodeAction()}) {
			InspectorButton button = new InspectorButton(action);
			// Not focusable, so pressing a button leaves keyboard focus in the tree.
			button.setFocusable(false);
			buttons.add(button);
		}
		add(buttons, BorderLayout.PAGE_END);
		updateBorders();
		// Set before addInspectorPanel, so the pane first sees the default; InspectorSidebar may
		// then apply a saved height.
		setPanelHeight(DEFAULT_HEIGHT);
		mPane.addInspectorPanel(this);
	}

	public FLClassTree getDomainClassTreeControl() {
		return mTree;
	}

	/** Gives the tree's scroll pane the border of the current look and feel. */
	public void updateBorders() {
		mScrollPane.setBorder(UIManager.getBorder("ScrollPane.border"));
	}

	@Override
	public boolean hasPanelHeight() {
		return true;
	}

	@Override
	public void setPanelHeight(int height) {
		// Heights below 60 are raised to 60, so the splitter cannot shrink the tree away; width 0
		// leaves the width to the pane.
		mPanelHeight = Math.max(60, height);
		setPreferredSize(new Dimension(0, mPanelHeight));
		revalidate();
	}

	@Override
	public int getPanelHeight() {
		return mPanelHeight;
	}
}
