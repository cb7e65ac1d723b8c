/*
 * Writes one node label's appearance as attributes and leaves out values equal to their defaults.
 * A label with null or empty text writes nothing at all. fontStyleName and alignmentName turn
 * stored codes into the names written, with a fallback for unknown codes.
 */
package app.graphml.io;

import app.graphml.GraphReader;
import app.util.DebugLog;
import app.util.Partition;
import app.view.LabelModelBase;

import java.awt.Color;
import java.io.IOException;

public class NodeLabelWriter implements ElementWriter {
	public NodeLabelWriter() {
	}

	public void write(Object o, XmlWriter h) throws IOException {
		LabelModelBase model = (LabelModelBase) o;
		if (model.getText() == null || model.getText().equals(""))
			return;
		h.writeStringAttribute("text", model.getText());
		if (model.getBorderColor() != null)
			h.writeStringAttribute("outline", GraphReader
					.colorToString(model.getBorderColor()));
		if (model.getFillColor() != null)
			h.writeStringAttribute("fill", GraphReader.colorToString(model
					.getFillColor()));
		// Black text is the default and is omitted.
		if (model.getTextColor() != null
				&& !model.getTextColor().equals(Color.black))
			h.writeStringAttribute("color", GraphReader.colorToString(model
					.getTextColor()));
		// Font size and font name are written every time.
		h.writeIntAttribute("fontSize", model.getFontSize());
		if (model.getFontStyle() != 0)
			h.writeStringAttribute("fontStyle",
					fontStyleName(model.getFontStyle()));
		h.writeStringAttribute("fontName", model.getFontName());
		// Alignment 1 is center, the default.
		if (model.getAlignment() != 1)
			h.writeStringAttribute("alignment",
					alignmentName(model.getAlignment()));
		if (model.getRotationAngle() != 0.0D)
			h.writeDoubleAttribute("rotationAngle", model.getRotationAngle());
		if (model.getConfiguration() != null
				&& !"default".equals(model.getConfiguration()))
			h.writeStringAttribute("configuration", model.getConfiguration());
		// Content size is written whenever any configuration is set, including "default", which is
		// itself not written, or when the auto-size policy is 4.
		if (model.getConfiguration() != null
				|| model.getAutoSizePolicy() == 4) {
			h.writeDoubleAttribute("contentWidth", model.getContentWidth());
			h.writeDoubleAttribute("contentHeight", model.getContentHeight());
		}
		if (model.getAutoSizePolicy() != 0)
			h.writeStringAttribute("autoSizePolicy", AutoSizePolicy
					.toName(model.getAutoSizePolicy()));
		// Any exception while serializing or writing user data is only logged, and the remaining
		// attributes are still written.
		if (model.getUserData() != null)
			try {
				String data = Partition.instance().serialize(
						model.getUserData(), model.getUserData().getClass());
				h.writeStringAttribute("userdataclass", model.getUserData()
						.getClass().getName());
				h.writeStringAttribute("userdata", data);
			} catch (Exception e) {
				DebugLog.log((Object) ("Could not write userdata "
						+ model.getUserData() + " " + e));
			}
		if (model.isUnderlineText())
			h.writeBooleanAttribute("underlineText", true);
		if (!model.isVisible())
			h.writeBooleanAttribute("visible", false);
	}

	/**
	 * Codes 0 to 3 map to plain, bold, italic and bolditalic; any other code gives plain.
	 */
	public static String fontStyleName(int style) {
		String name = "plain";
		switch (style) {
		case 0: // plain
			name = "plain";
			break;

		case 1: // bold
			name = "bold";
			break;

		case 2: // italic
			name = "italic";
			break;

		case 3: // bold italic
			name = "bolditalic";
			break;

		default:
			name = "plain";
			break;
		}
		return name;
	}

	/**
	 * Codes 0, 1 and 2 give left, center and right; other codes keep center.
	 */
	public static String alignmentName(byte align) {
		String name = "center";
		switch (align) {
		case 0: // left
			name = "left";
			break;

		case 1: // center
			name = "center";
			break;

		case 2: // right
			name = "right";
			break;

		}
		return name;
	}

}
