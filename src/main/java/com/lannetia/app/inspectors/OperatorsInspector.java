/*
 * Two magnetic combo boxes list every operator in DecisionGraphOperatorFamily.VERTEX_OPERATORS:
 * one sets the document's entity operator, the other the operator that new junctors get. A user's
 * selection calls the FLDocument setter passed to makeComboBox, but only when no sync is running
 * and checkNotCrippled passes. syncOperatorComboBox shows a document value by selecting the
 * matching item while mSyncing is set, so the action event this raises is not written back.
 */
package com.lannetia.app.inspectors;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.logicgraph.operator.OperatorMenuItem;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.ui.ComboRenderer;
import com.lorrerel.ui.FormPanel;

import java.awt.BorderLayout;
import java.util.function.BiConsumer;

import javax.swing.JComboBox;

/**
 * The operators inspector: the document's entity operator and the operator that new junctors get.
 */
public class OperatorsInspector extends InspectorPanel {
	private static final int MAGNET_RANGE = 20;

	private final JComboBox<OperatorMenuItem> mEntityOperatorComboBox;
	private final JComboBox<OperatorMenuItem> mDefaultJunctorOperatorComboBox;
	/**
	 * Set only during syncOperatorComboBox, because setSelectedIndex fires the box's action
	 * listener.
	 */
	private boolean mSyncing;

	public OperatorsInspector(InspectorPane pane, int visibility) {
		super(FLRes.r, "fl.inspector.operators");
		mPane = pane;
		mVisibility = visibility;
		setLayout(new BorderLayout());
		// Unbound method references: the listener passes the window's document as the first
		// argument and the chosen operator as the second.
		mEntityOperatorComboBox = makeComboBox(FLDocument::setEntityOperator);
		mDefaultJunctorOperatorComboBox = makeComboBox(FLDocument::setDefaultJunctorOperator);
		FormPanel form = new FormPanel();
		form.addWidget(FLRes.r.get("fl.inspector.operators.entity"), mEntityOperatorComboBox);
		form.addWidget(FLRes.r.get("fl.inspector.operators.junctor"), mDefaultJunctorOperatorComboBox);
		add(form, BorderLayout.CENTER);
		mPane.addInspectorPanel(this);
	}

	private JComboBox<OperatorMenuItem> makeComboBox(BiConsumer<FLDocument, VertexOperator> setter) {
		FLDocument document = ((InspectorSidebar) mPane).getWindow().myDocument();
		JComboBox<OperatorMenuItem> comboBox = new FLMagneticComboBox<>(MAGNET_RANGE, document);
		for (VertexOperator op : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
			comboBox.addItem(new OperatorMenuItem(op));
		}
		comboBox.setRenderer(new ComboRenderer());
		comboBox.addActionListener(event -> {
			OperatorMenuItem item = (OperatorMenuItem) comboBox.getSelectedItem();
			// The document is looked up from the window on every event, not taken from the one
			// used to build the box; a null selection is ignored.
			if (!mSyncing && item != null && FLApplication.checkNotCrippled()) {
				setter.accept(((InspectorSidebar) mPane).getWindow().myDocument(), item.getOperator());
			}
		});
		return comboBox;
	}

	public JComboBox<OperatorMenuItem> getEntityOperatorComboBox() {
		return mEntityOperatorComboBox;
	}

	public JComboBox<OperatorMenuItem> getDefaultJunctorOperatorComboBox() {
		return mDefaultJunctorOperatorComboBox;
	}

	/** Shows the operator in the combo box without changing the document. */
	public void syncOperatorComboBox(JComboBox<?> control, VertexOperator op) {
		mSyncing = true;
		for (int i = 0; i < control.getItemCount(); i++) {
			// Uses equals, so a null op matches no item and the selection stays as it was; each
			// matching index is selected.
			if (((OperatorMenuItem) control.getItemAt(i)).getOperator().equals(op)) {
				control.setSelectedIndex(i);
			}
		}
		mSyncing = false;
	}
}
