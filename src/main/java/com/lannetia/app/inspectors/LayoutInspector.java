/*
 * Builds three magnetic combo boxes, for orientation, bias and compactness, each filled with enum
 * preference items and tied to a setter on the window's document. A user's choice goes through the
 * box's action listener, which calls the setter when FLApplication.checkNotCrippled() allows it
 * and otherwise asks the window to sync its controls. The sync methods work the other way: they
 * select the item that matches a document value while mSyncing is set, so the listener ignores the
 * selection events they cause. The bias items are relabelled on each sync because their names
 * depend on the orientation.
 */
package com.lannetia.app.inspectors;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLEnumPreferenceMenuItem;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;
import com.lannetia.app.Settings;
import com.lorrerel.EnumPreference;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.graph.GraphRes;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.ui.ComboRenderer;
import com.lorrerel.ui.FormPanel;

import java.awt.BorderLayout;
import java.util.function.BiConsumer;

import javax.swing.JComboBox;

/**
 * The layout inspector: the orientation, bias and compactness of the document's automatic layout.
 */
public class LayoutInspector extends InspectorPanel {
	/** Resource names of the compactness choices, from the most relaxed to the most compact. */
	public static final String[] GRAPH_COMPACTNESS_ITEM_NAMES = {
		"fl.inspector.layout.relaxed", "fl.inspector.layout.comfortable", "fl.inspector.layout.compact"
	};
	private static final int MAGNET_RANGE = 20;

	private final JComboBox<FLEnumPreferenceMenuItem<?>> mOrientationComboBox;
	private final JComboBox<FLEnumPreferenceMenuItem<?>> mBiasComboBox;
	private final JComboBox<FLEnumPreferenceMenuItem<?>> mCompactnessComboBox;
	/**
	 * True only while select changes a selection; JComboBox fires action events on programmatic
	 * selection, and this flag keeps those from being written back to the document.
	 */
	private boolean mSyncing;

	public LayoutInspector(InspectorPane pane, int visibility) {
		super(FLRes.r, "fl.inspector.layout");
		mPane = pane;
		mVisibility = visibility;
		setLayout(new BorderLayout());
		mOrientationComboBox = makeComboBox(LayoutEngine.Orientation.values(), FLRes.r,
			(document, item) -> document.setOrientation((LayoutEngine.Orientation) item));
		mBiasComboBox = makeComboBox(LayoutEngine.Bias.values(), FLRes.r,
			(document, item) -> document.setBias((LayoutEngine.Bias) item));
		// A null res makes makeComboBox use the one-argument item constructor; the setter stores
		// the constant's toValue, the same scale that syncCompactnessComboBox reads back through
		// fromValue.
		mCompactnessComboBox = makeComboBox(Settings.GraphCompactness.values(), null,
			(document, item) -> document.setGraphCompactness(((Settings.GraphCompactness) item).toValue()));
		FormPanel form = new FormPanel();
		form.addWidget(FLRes.r.get("fl.inspector.layout.orientation"), mOrientationComboBox);
		form.addWidget(FLRes.r.get("fl.inspector.layout.bias"), mBiasComboBox);
		form.addWidget(FLRes.r.get("fl.inspector.layout.compactness"), mCompactnessComboBox);
		add(form, BorderLayout.CENTER);
		mPane.addInspectorPanel(this);
	}

	private JComboBox<FLEnumPreferenceMenuItem<?>> makeComboBox(EnumPreference[] values, FLRes res, BiConsumer<FLDocument, EnumPreference> setter) {
		// Used only to build the combo box; the listener looks up the window's document again on
		// every event.
		FLDocument document = ((InspectorSidebar) mPane).getWindow().myDocument();
		JComboBox<FLEnumPreferenceMenuItem<?>> comboBox = new FLMagneticComboBox<>(MAGNET_RANGE, document);
		for (EnumPreference value : values) {
			comboBox.addItem(res == null ? new FLEnumPreferenceMenuItem<>(value) : new FLEnumPreferenceMenuItem<>(value, res));
		}
		comboBox.setRenderer(new ComboRenderer());
		comboBox.addActionListener(event -> {
			FLEnumPreferenceMenuItem<?> item = (FLEnumPreferenceMenuItem<?>) comboBox.getSelectedItem();
			// A null selection, as in an empty box, and any event raised during a sync do nothing.
			if (!mSyncing && item != null && FLApplication.checkNotCrippled()) {
				setter.accept(((InspectorSidebar) mPane).getWindow().myDocument(), item.getPref());
			} else if (!mSyncing && item != null) {
				// Refused: the box goes back to what the document holds.
				((InspectorSidebar) mPane).getWindow().syncControlsToDocument();
			}
		});
		return comboBox;
	}

	public JComboBox<FLEnumPreferenceMenuItem<?>> getOrientationComboBox() {
		return mOrientationComboBox;
	}

	public JComboBox<FLEnumPreferenceMenuItem<?>> getBiasComboBox() {
		return mBiasComboBox;
	}

	public JComboBox<FLEnumPreferenceMenuItem<?>> getCompactnessComboBox() {
		return mCompactnessComboBox;
	}

	public void syncOrientationComboBox(JComboBox<?> control, LayoutEngine.Orientation orientation) {
		select(control, orientation);
	}

	/** Names the start and end biases after the sides of the orientation, and shows the bias. */
	public void syncBiasComboBox(JComboBox<?> control, LayoutEngine.Bias bias, LayoutEngine.Orientation orientation) {
		for (int i = 0; i < control.getItemCount(); i++) {
			FLEnumPreferenceMenuItem<?> item = (FLEnumPreferenceMenuItem<?>) control.getItemAt(i);
			// Every item other than START takes the orientation's end side; the side string is a
			// GraphRes key for the label and, with ".iconPath" added, for the path of the 32-pixel
			// icon.
			String side = item.getPref() == LayoutEngine.Bias.START ? orientation.getStartSide() : orientation.getEndSide();
			item.setText(GraphRes.r.get(side));
			item.setIcon(FLRes.r.getSVGIcon(GraphRes.r.get(side + ".iconPath"), 32));
		}
		// The items change in place without a model event, so the repaint is needed to redraw the
		// shown label.
		select(control, bias);
		control.repaint();
	}

	public void syncCompactnessComboBox(JComboBox<?> control, double compactness) {
		// When fromValue yields a constant that no item holds, nothing is selected and the box
		// keeps its old selection.
		select(control, Settings.GraphCompactness.fromValue(compactness));
	}

	/**
	 * Compares by identity, which matches enum constants, and selects each matching index.
	 */
	private void select(JComboBox<?> control, Object pref) {
		mSyncing = true;
		for (int i = 0; i < control.getItemCount(); i++) {
			if (((FLEnumPreferenceMenuItem<?>) control.getItemAt(i)).getPref() == pref) {
				control.setSelectedIndex(i);
			}
		}
		mSyncing = false;
	}
}
