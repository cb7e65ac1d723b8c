package app.layout;

import app.binding.Binder;
import app.binding.KeyFilter;
import app.binding.Model;
import app.layout.transform.Rotator;
import app.view.UpdateGuard;

import java.awt.Dimension;

public class MirrorRotateTransformer extends ViewLayoutAlgorithm {

	private boolean						bestFitApplied	= false;

	private final static String				scaleFactorKey				= "SCALE_FACTOR";
	private final static String				actOnSelectionOnlyKey		= "ACT_ON_SELECTION_ONLY";
	private final static String				scaleNodeSizeKey			= "SCALE_NODE_SIZE";
	private final static String				applyBestFitRotationKey		= "APPLY_BEST_FIT_ROTATION";
	private final static String				rotationAngleKey			= "ROTATION_ANGLE";
	private final static String				operationKey				= "OPERATION";
	private final static String				scaleString					= "SCALE";
	private final static String				rotateString				= "ROTATE";
	private final static String				mirrorYAxisString			= "MIRROR_ON_Y-AXIS";
	private final static String				mirrorXAxisString			= "MIRROR_ON_X-AXIS";

	private Rotator rotator = new Rotator();

	private static String[] operationNames = {mirrorXAxisString, mirrorYAxisString, rotateString, scaleString};
	
	public MirrorRotateTransformer() {
		super("GRAPH_TRANSFORMER", "Alex Sample", "Mirrors or rotates a (sub-)graph");
	}

	public Model createSettings() {
		Model settings = new Model(getName());
		settings.addEnum(operationKey, operationNames, rotator.getOperation());
		Binder binder = new Binder(settings);
		
		// options only shown while the rotate operation is selected
		KeyFilter rotateFilter = new KeyFilter();
		binder.bindFilter(operationKey, rotateString, rotateFilter);
		rotateFilter.setAttribute("OptionGroup.title", rotateString);
		// Angle is offered as a whole number from -360 to 360, so any fractional angle held in
		// rotator is truncated when the dialog is built.
		rotateFilter.addItem(settings.addInt(rotationAngleKey, (int)rotator.getRotationAngle(), -360, 360));
		rotateFilter.addItem(settings.addBoolean(applyBestFitRotationKey, bestFitApplied));
		
		// options only shown while the scale operation is selected
		KeyFilter scaleFilter = new KeyFilter();
		binder.bindFilter(operationKey, scaleString, scaleFilter);
		scaleFilter.setAttribute("OptionGroup.title", scaleString);
		// Scale factor is bounded to 0.1 to 10.0, so a dialog value can neither collapse nor
		// invert the graph.
		scaleFilter.addItem(settings.addDouble(scaleFactorKey, rotator.getScaleFactor(), 0.1d, 10.0d));
		scaleFilter.addItem(settings.addBoolean(scaleNodeSizeKey, rotator.isScaleNodeSize()));
		
		settings.addBoolean(actOnSelectionOnlyKey, false);
		return settings;
	}

	public void performLayout() {
		
		Model settings = getSettings();
		
		// Every dialog value is copied into rotator before the layout runs, which keeps them as
		// the defaults for the next createSettings call.
		rotator.setOperation(settings.getEnum(operationKey));
		rotator.setRotationAngle(settings.getInt(rotationAngleKey));
		rotator.setScaleFactor(settings.getDouble(scaleFactorKey));
		rotator.setScaleNodeSize(settings.getBoolean(scaleNodeSizeKey));
		rotator.setActOnSelectionOnly(settings.getBoolean(actOnSelectionOnlyKey));
		
		// the best-fit angle for the current view size replaces the configured angle
		if (settings.getBoolean(applyBestFitRotationKey) && settings.getString(operationKey).equals(rotateString)) {
			// Remembered so the next createSettings call shows the best-fit checkbox in the state
			// last used.
			bestFitApplied = true;
			Dimension size = getCanvas().getSize();
			rotator.setRotationAngle(Rotator.findBestFitRotationAngle(getGraph(), size.width, size.height));
		} else {
			bestFitApplied = false;
		}
		
		// All moves from applyLayout happen inside begin/end of the guard; finally makes sure end
		// runs even if the layout throws, so updates are never left suspended.
		UpdateGuard guard = new UpdateGuard(getGraph());
		try {
			guard.begin();
			execute(rotator);
		} finally {
			guard.end();
		}
	}
	


}
