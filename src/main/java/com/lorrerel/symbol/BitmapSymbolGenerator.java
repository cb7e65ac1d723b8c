/*
 * Turns imported images into symbols and draws them again. createSymbolFromObject and
 * createSymbol(path) load an image, pick its clip (the Rectangle given as owner, a box chosen in
 * the factory's editor, or the whole image), and store the image as base64 PNG plus a clip element
 * in a new symbol's app data. generate reverses this, decoding that app data into one
 * BitmapSymbolLayer scaled so the clip is one unit high. Any exception while loading or decoding
 * ends in a null symbol or no layer.
 */
package com.lorrerel.symbol;

import com.lorrerel.geom.Rect2;
import com.lorrerel.symbol.editor.AbstractImageEditor;
import com.lorrerel.symbol.editor.ImageEditorFactory;
import com.lorrerel.xml.XML;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Symbol generator for bitmaps (PNG, JPEG, GIF and the other ImageIO formats). A symbol's app data
 * holds the image as base64 PNG in a "data" element and the part of it to show in a "clip"
 * element with x, y, width and height, as for {@link SVGSymbolGenerator}.
 */
public class BitmapSymbolGenerator extends SymbolGenerator {
	private static BitmapSymbolGenerator _instance = null;

	/**
	 * Created on the first call and shared after that; Symbol.fromElement reaches generators
	 * through this method by reflection.
	 */
	public static BitmapSymbolGenerator getInstance() {
		if (_instance == null) {
			_instance = new BitmapSymbolGenerator();
		}
		return _instance;
	}

	/**
	 * While this is null, an owner that is not a Rectangle gets the whole image as clip and no
	 * editor.
	 */
	private ImageEditorFactory mFactory;

	public void setImageEditorFactory(ImageEditorFactory inFactory) {
		mFactory = inFactory;
	}

	/**
	 * Draws the clipped part of an image, one unit high.
	 */
	private static class BitmapSymbolLayer extends SymbolLayer {
		private final BufferedImage mImage;
		private final Rectangle mClipRect;
		private final Rect2 mBounds;

		public BitmapSymbolLayer(Symbol inSymbol, BufferedImage inImage, Rectangle inClipRect, boolean inNormalized) {
			super(inSymbol, Color.FILL);
			mImage = inImage;
			// A clip reaching past the image is cut to it: clip (50,50,100,100) on a 120x80 image
			// becomes (50,50,70,30); with no overlap the result is empty and layerDraw draws
			// nothing.
			mClipRect = inClipRect.intersection(new Rectangle(inImage.getWidth(), inImage.getHeight()));
			// Normalized, the clip height becomes one unit: a 200x100 clip gives bounds 2.0 by
			// 1.0; the max keeps an empty clip from dividing by zero. Unnormalized, bounds stay in
			// pixels.
			double unit = inNormalized ? Math.max(1, mClipRect.height) : 1.0;
			mBounds = new Rect2(0.0, 0.0, mClipRect.width / unit, mClipRect.height / unit);
		}

		@Override
		protected void layerDraw(Graphics2D g) {
			// Also keeps the scale below from dividing by a zero width or height.
			if (mClipRect.isEmpty()) {
				return;
			}
			// Works on a copy so the hint and scale do not stay on the caller's graphics; the copy
			// is disposed in finally.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				// Maps clip pixels to bounds: the normalized 200x100 clip is scaled by 0.005 on
				// both axes.
				g2.scale(mBounds.width() / mClipRect.width, mBounds.height() / mClipRect.height);
				// Copies only the clip region of the image to the origin.
				g2.drawImage(mImage, 0, 0, mClipRect.width, mClipRect.height, mClipRect.x, mClipRect.y, mClipRect.x + mClipRect.width, mClipRect.y + mClipRect.height, null);
			} finally {
				g2.dispose();
			}
		}

		@Override
		protected Rect2 getLayerFrame() {
			return mBounds;
		}
	}

	@Override
	public Iterable<? extends SymbolSpec> getSymbolSpecs() {
		return null;
	}

	@Override
	public void generate(Symbol symbol, List<SymbolLayer> layers) {
		try {
			Element appData = (Element) symbol.getAppData();
			if (appData != null) {
				Element dataElement = XML.childElement(appData, "data"); //$NON-NLS-1$
				if (dataElement != null) {
					// The MIME decoder accepts line breaks in the stored text; ImageIO.read gives
					// null for data it cannot read, which adds no layer.
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(dataElement.getTextContent().trim())));
					if (image != null) {
						Rectangle clipRect = new Rectangle(image.getWidth(), image.getHeight());
						Element clipElement = XML.childElement(appData, SVGSymbolGenerator.CLIP_TAG);
						if (clipElement != null) {
							// Each missing attribute falls back to the whole image, so a clip with
							// only a width keeps x and y at 0 and the full height.
							clipRect = new Rectangle(XML.getAttribute(clipElement, SVGSymbolGenerator.X_ATTR, 0), XML.getAttribute(clipElement, SVGSymbolGenerator.Y_ATTR, 0),
									XML.getAttribute(clipElement, SVGSymbolGenerator.WIDTH_ATTR, image.getWidth()), XML.getAttribute(clipElement, SVGSymbolGenerator.HEIGHT_ATTR, image.getHeight()));
						}
						layers.add(new BitmapSymbolLayer(symbol, image, clipRect, true));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public Symbol createSymbolFromObject(Object object, Object owner) {
		try {
			Image image = null;
			if (object instanceof ImageIcon) {
				image = ((ImageIcon) object).getImage();
			} else if (object instanceof Image) {
				image = (Image) object;
			}
			return image == null ? null : createSymbol(toBufferedImage(image), owner);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Symbol createSymbol(String path, Object owner) {
		try {
			BufferedImage image = ImageIO.read(new File(path));
			return image == null ? null : createSymbol(image, owner);
		} catch (Exception e) {
			return null;
		}
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// Wrapping in ImageIcon waits for the image to load so its size is known; the max keeps a
		// zero or unknown size from making a zero-sized image.
		ImageIcon loaded = new ImageIcon(image);
		BufferedImage result = new BufferedImage(Math.max(1, loaded.getIconWidth()), Math.max(1, loaded.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(loaded.getImage(), 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * The clip is the one given as owner, or else the one the user picks in the editor shown over
	 * owner, or else the whole image. Returns null when the user cancels the editor.
	 */
	private Symbol createSymbol(BufferedImage image, Object owner) throws Exception {
		Rectangle clipRect;
		if (owner instanceof Rectangle) {
			clipRect = (Rectangle) owner;
		} else if (mFactory != null && owner != null) {
			List<SymbolLayer> viewLayers = new ArrayList<SymbolLayer>();
			// Unnormalized, so the editor shows the image at pixel size; the throwaway symbol
			// supplies the icon color the layer draws with.
			viewLayers.add(new BitmapSymbolLayer(new Symbol(this, "temp"), image, new Rectangle(image.getWidth(), image.getHeight()), false)); //$NON-NLS-1$
			AbstractImageEditor editor = mFactory.createAndShowDialog(owner, new PaintableSymbolLayers(viewLayers));
			clipRect = editor.getClipBox();
			// A null clip box means the user cancelled, so no symbol is made.
			if (clipRect == null) {
				return null;
			}
		} else {
			clipRect = new Rectangle(image.getWidth(), image.getHeight());
		}

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO.write reports a missing PNG writer by returning false; the exception thrown here
		// makes the public callers return null.
		if (!ImageIO.write(image, "png", png)) { //$NON-NLS-1$
			throw new IOException("No PNG writer");
		}

		// A random UUID gives each imported symbol its own ID code.
		Symbol newSymbol = new Symbol(this, UUID.randomUUID().toString());
		Document newDoc = XML.newDocument("symbols"); //$NON-NLS-1$
		Element symbolElement = XML.newElement(newDoc, "symbol"); //$NON-NLS-1$
		// The same attributes Symbol.toElement writes, so the app data also names its symbol and
		// generator.
		symbolElement.setAttribute("idCode", newSymbol.getSymbolIDCode()); //$NON-NLS-1$
		symbolElement.setAttribute("generator", getClass().getName()); //$NON-NLS-1$

		Element dataElement = XML.newElement(newDoc, "data"); //$NON-NLS-1$
		dataElement.setTextContent(Base64.getEncoder().encodeToString(png.toByteArray()));
		symbolElement.appendChild(dataElement);

		Element clipElement = XML.newElement(newDoc, SVGSymbolGenerator.CLIP_TAG);
		XML.setAttribute(clipElement, SVGSymbolGenerator.X_ATTR, clipRect.x);
		XML.setAttribute(clipElement, SVGSymbolGenerator.Y_ATTR, clipRect.y);
		XML.setAttribute(clipElement, SVGSymbolGenerator.WIDTH_ATTR, clipRect.width);
		XML.setAttribute(clipElement, SVGSymbolGenerator.HEIGHT_ATTR, clipRect.height);
		symbolElement.appendChild(clipElement);

		newSymbol.setAppData(symbolElement);
		return newSymbol;
	}
}
