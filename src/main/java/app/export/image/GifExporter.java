/*
 * Exports GIF images: each image is drawn into an ARGB buffer so alpha is kept, GifEncoder writes
 * it to the stream, and the canvas from the inherited factory gets a LabelBackground coloured
 * white with alpha 0.
 */
package app.export.image;

import app.view.GridContext;
import app.view.LabelBackground;
import app.view.RealizedGraph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An exporter for the GIF format.
 */
public class GifExporter extends Layers {
	public String getDescription() {
		return "GIF Format";
	}

	public String getFileExtension() {
		return "gif";
	}

	protected void writeImage(BufferedImage outputImage, OutputStream out) throws IOException {
		new GifEncoder(outputImage, out).encode();
	}

	protected BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public GridContext createCanvas(RealizedGraph graph) {
		GridContext canvas = super.createCanvas(graph);
		LabelBackground bg = new LabelBackground(canvas);
		// Alpha 0 makes this white background fully transparent in the ARGB buffer.
		bg.setColor(new Color(255, 255, 255, 0));
		canvas.setBackgroundRenderer(bg);
		return canvas;
	}
}
