/*
 * Loads SVG markup into Batik graphics trees and exposes each one as a single symbol layer, either
 * normalized to unit height and cut to a clip rectangle, or left raw for previewing. Every
 * creation path (file path, object string, parsed document) ends in createSymbol(Document, Object,
 * Rectangle). It builds a raw layer to measure the content, picks a clip rectangle, and stores the
 * SVG text as CDATA next to a clip element in a new symbol's app data. generate later reads that
 * app data back into a normalized layer, and appendSvg re-emits the SVG into an export document
 * wrapped in a clip path.
 */
package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.editor.ImageEditorFactory;
import com.lorrerel.xml.XML;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.ImageIcon;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.ext.awt.image.renderable.ClipRable;
import org.apache.batik.gvt.CanvasGraphicsNode;
import org.apache.batik.gvt.GVTTreeWalker;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.RootGraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

public class SVGSymbolGenerator extends SymbolGenerator {
	public static final String CLIP_TAG = "clip"; //$NON-NLS-1$
	public static final String X_ATTR = "x"; //$NON-NLS-1$
	public static final String Y_ATTR = "y"; //$NON-NLS-1$
	public static final String WIDTH_ATTR = "width"; //$NON-NLS-1$
	public static final String HEIGHT_ATTR = "height"; //$NON-NLS-1$

	private static SVGSymbolGenerator _instance = null;

	/**
	 * Lazily creates one shared generator; setImageEditorFactory on this instance decides whether
	 * createSymbol may open a clip-selection dialog.
	 */
	public static SVGSymbolGenerator getInstance() {
		if (_instance == null) {
			_instance = new SVGSymbolGenerator();
		}

		return _instance;
	}

	ImageEditorFactory mFactory;

	public void setImageEditorFactory(ImageEditorFactory inFactory) {
		mFactory = inFactory;
	}

	/**
	 * One parsed SVG drawn through a fixed transform chain: a scale, then a translation that moves
	 * the content or clip origin to zero, an optional clip, then a magnification. If parsing or
	 * tree building throws, the graphics node is null and the bounds are Rect2.ZERO, so drawing
	 * does nothing.
	 */
	private static class SVGSymbolLayer extends SymbolLayer {
		private GraphicsNode mGraphicsNode;
		private Rect2 mBounds;
		private double mScale;
		private double mMagnification;
		private double mTranslateX;
		private double mTranslateY;
		private Rectangle mClipRect;
		private boolean mNormalized;

		public SVGSymbolLayer(Symbol inSymbol, String svg, boolean inNormalized, Rectangle inClipRect) {
			super(inSymbol, Color.FILL);

			try {
				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
				String ns = "http://app.example"; //$NON-NLS-1$
				StringReader reader = new StringReader(svg);
				SVGDocument doc = (SVGDocument) f.createDocument(ns, reader);

				UserAgentAdapter userAgentAdapter = new UserAgentAdapter();
				BridgeContext bridgeContext = new BridgeContext(userAgentAdapter);
				GVTBuilder gvtBuilder = new GVTBuilder();
				mGraphicsNode = gvtBuilder.build(bridgeContext, doc);

				RootGraphicsNode rootNode = mGraphicsNode.getRoot();
				// Assumes the first child of the root is the canvas node; its bounds give the
				// content extent when there is no clip rectangle.
				CanvasGraphicsNode canvasNode = (CanvasGraphicsNode) rootNode.getChildren().get(0);

				mScale = 1.0;
				mMagnification = 1.0;
				mNormalized = inNormalized;
				mClipRect = inClipRect;

				if (mClipRect != null) {
					double width = mClipRect.getWidth();
					double height = mClipRect.getHeight();

					// Normalization sizes the layer so its height is one unit. With a 200x100
					// clip, unitSize is 100, the bounds become 2.0x1.0, and mScale becomes 0.01.
					if (mNormalized) {
						double unitSize = calcScale(width, height);

						mBounds = new Rect2(0.0, 0.0, width / unitSize, height / unitSize);

						mScale /= unitSize;
					} else {
						mBounds = new Rect2(0.0, 0.0, width, height);
					}

					// Negated so drawing shifts the clip's top-left corner to the layer origin;
					// getTranslation negates again to give back the corner itself.
					mTranslateX = -mClipRect.getX();
					mTranslateY = -mClipRect.getY();
				} else {
					Rectangle2D bounds = canvasNode.getPrimitiveBounds();
					double width = bounds.getWidth();
					double height = bounds.getHeight();

					if (mNormalized) {
						double unitSize = calcScale(width, height);

						mBounds = new Rect2(0.0, 0.0, width / unitSize, height / unitSize);

						mScale /= unitSize;
					} else {
						mBounds = new Rect2(0.0, 0.0, width, height);
					}

					mTranslateX = -bounds.getX();
					mTranslateY = -bounds.getY();
				}

				{
					Rectangle2D rootBounds = mGraphicsNode.getGeometryBounds();
					Rectangle2D canvasBounds = canvasNode.getGeometryBounds();

					// Ratio of canvas to root geometry size, taking the larger axis, applied after
					// the clip in layerDraw. A zero-size root gives an infinite or NaN
					// magnification.
					double widthMag = canvasBounds.getWidth() / rootBounds.getWidth();
					double heightMag = canvasBounds.getHeight() / rootBounds.getHeight();
					mMagnification = Math.max(widthMag, heightMag);
				}

				// Walk the tree of nodes and remove any clip whose path is missing or
				// is 1 pixel or less in both dimensions; such a clip would hide the node.

				GVTTreeWalker walker = new GVTTreeWalker(mGraphicsNode);
				GraphicsNode node;
				while ((node = walker.nextGraphicsNode()) != null) {
					ClipRable clipable = node.getClip();
					if (clipable != null) {
						Shape clippath = clipable.getClipPath();
						// A missing clip path, or one 1x1 or smaller, is dropped so the node still
						// paints.
						if (clippath == null || (clippath.getBounds2D().getWidth() <= 1 && clippath.getBounds2D().getHeight() <= 1)) {
							node.setClip(null);
						}
					}
				}
			} catch (Exception e) {
				mGraphicsNode = null;
				mBounds = Rect2.ZERO;
			}
		}

		/**
		 * Returns the content or clip origin in SVG coordinates. For content whose bounds start at
		 * (10,20), this is (10,20).
		 */
		public Delta2 getTranslation() {
			return new Delta2(-mTranslateX, -mTranslateY);
		}

		public double getScale() {
			return mScale;
		}

		public Rect2 getBounds() {
			return mBounds;
		}

		public Rectangle getClipRect() {
			return mClipRect;
		}

		/**
		 * For a raw layer, gives the scale a normalized layer of the same content would use:
		 * 1/height. A 50x40 layer gives 0.025.
		 */
		public double getNormalizedScale() {
			double result = 1.0;

			if (mNormalized) {
				result = mScale;
			} else {
				double unitSize = calcScale(mBounds.width(), mBounds.height());
				result = 1.0 / unitSize;
			}

			return result;
		}

		/**
		 * For a raw layer, computes the normalized bounds from the stored size. 50x40 becomes
		 * 1.25x1.0.
		 */
		public Rect2 getNormalizedBounds() {
			Rect2 result = Rect2.ZERO;

			if (mNormalized) {
				result = mBounds;
			} else {
				double unitSize = calcScale(mBounds.width(), mBounds.height());

				result = new Rect2(0.0, 0.0, mBounds.width() / unitSize, mBounds.height() / unitSize);
			}

			return result;
		}

		@Override
		protected void layerDraw(Graphics2D g2d) {
			if (mGraphicsNode != null) {
				AffineTransform saveAT = g2d.getTransform();
				Shape clip = null;

				// Scale comes before translate, so the translation and the clip rectangle are both
				// in unscaled SVG units. Normalized clip (10,20,200,100) maps point (10,20) to the
				// origin and (210,120) to (2.0,1.0).
				g2d.scale(mScale, mScale);
				g2d.translate(mTranslateX, mTranslateY);

				if (mClipRect != null) {
					clip = g2d.getClip();
					// The clip rectangle is in the content's coordinates and is applied after the
					// translation, so it uses the unshifted x and y.
					g2d.clipRect((int) mClipRect.getMinX(), (int) mClipRect.getMinY(), (int) mClipRect.getWidth(), (int) mClipRect.getHeight());
				}

				g2d.scale(mMagnification, mMagnification);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2d.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, "Printing"); //$NON-NLS-1$
				mGraphicsNode.paint(g2d);

				// Restores the caller's clip and transform so later layers and painting are not
				// affected by this layer's state.
				if (mClipRect != null) {
					g2d.setClip(clip);
				}

				g2d.setTransform(saveAT);
			}
		}

		@Override
		protected Rect2 getLayerFrame() {
			return mBounds;
		}

		/**
		 * The unit size is the height alone, so normalized layers are one unit tall and keep their
		 * aspect ratio in width.
		 */
		protected double calcScale(double width, double height) {
			return height;
		}
	}

	/**
	 * Numbers clip path ids in exported SVG; it is static, so ids keep rising across all symbols
	 * and documents in the process.
	 */
	private static int mPathIndex = 1;

	@Override
	public Iterable<? extends SymbolSpec> getSymbolSpecs() {
		return null;
	}

	@Override
	public void generate(Symbol symbol, List<SymbolLayer> layers) {
		try {
			Element appData = (Element) symbol.getAppData();
			if (appData != null) {
				Element dataElement;
				Rectangle clipRect = null;
				Element clipElement = XML.childElement(appData, CLIP_TAG);

				if (clipElement != null) {
					int x = (int) XML.getAttribute(clipElement, X_ATTR, 0).intValue();
					int y = (int) XML.getAttribute(clipElement, Y_ATTR, 0).intValue();
					int width = (int) XML.getAttribute(clipElement, WIDTH_ATTR, Integer.MAX_VALUE).intValue();
					int height = (int) XML.getAttribute(clipElement, HEIGHT_ATTR, Integer.MAX_VALUE).intValue();

					clipRect = new Rectangle(x, y, width, height);
				}

				{ // Convert an embedded svg element into a CDATA data element:
					Element svgElement = XML.childElement(appData, "svg"); //$NON-NLS-1$

					if (svgElement != null) {
						Document dataDocument = appData.getOwnerDocument();
						dataElement = XML.newElement(dataDocument, "data"); //$NON-NLS-1$
						Node cdata = dataDocument.createCDATASection(XML.toString(svgElement));
						dataElement.appendChild(cdata);
						appData.appendChild(dataElement);
						appData.removeChild(svgElement);
					} else {
						dataElement = XML.childElement(appData, "data"); //$NON-NLS-1$
					}
				}
				if (dataElement != null) {
					generateLayers(dataElement.getTextContent(), layers, symbol, clipRect);

					symbol.setIconColor(ColorRGB.CLEAR);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public Symbol createSymbolFromObject(Object object, Object owner) {
		Symbol result = null;

		try {
			// Raw images are not accepted; any other object is parsed from its toString form.
			if (object instanceof Image || object instanceof ImageIcon) {
				result = null;
			} else {
				Document doc = XML.parseDocument(object.toString());

				if (doc == null) {
					result = null;
				} else {
					// A Rectangle owner is treated as a ready-made clip rectangle, so no dialog
					// owner is passed on. Any other owner can trigger the clip dialog.
					if (owner instanceof Rectangle) {
						result = createSymbol(doc, null, (Rectangle) owner);
					} else {
						result = createSymbol(doc, owner, null);
					}
				}
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	@Override
	public Symbol createSymbol(String path, Object owner) {
		Symbol result = null;

		try {
			BufferedInputStream svgDocumentInputStream = new BufferedInputStream(new FileInputStream(path));
			Document doc = XML.parseDocument(svgDocumentInputStream);

			if (doc == null) {
				result = null;
			} else {
				if (owner instanceof Rectangle) {
					result = createSymbol(doc, null, (Rectangle) owner);
				} else {
					result = createSymbol(doc, owner, null);
				}
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Returns null when the root is not svg, when the dialog returns no clip box, or when any step
	 * throws.
	 */
	public Symbol createSymbol(Document doc, Object owner, Rectangle clipRect) {
		Symbol result = null;

		SVGSymbolGenerator generator = this;

		try {
			Element fakeSVGElement = doc.getDocumentElement();
			String tagName = fakeSVGElement.getTagName();

			if (!tagName.equals("svg")) { //$NON-NLS-1$
				result = null;
			} else {
				String svg = XML.toString(fakeSVGElement);
				Symbol symbol = new Symbol(generator, "temp"); //$NON-NLS-1$

				symbol.setIconColor(ColorRGB.CLEAR);
				List<SymbolLayer> newLayers = new ArrayList<SymbolLayer>();

				// Builds a raw, unclipped layer only to measure the content and to feed the dialog
				// preview.
				generator.generateLayersForViewer(svg, newLayers, symbol);

				PaintableSymbolLayers paintableLayers = new PaintableSymbolLayers(newLayers);

				if (mFactory != null) {
					if (clipRect == null) {
						if (owner != null) {
							// The dialog's clip box is relative to the content's top-left corner;
							// translating by the layer translation converts it to SVG coordinates.
							// A box at (0,0) over content starting at (10,20) becomes (10,20).
							clipRect = mFactory.createAndShowDialog(owner, paintableLayers).getClipBox();

							if (clipRect == null) {
								return null;
							}
							SVGSymbolLayer layer = (SVGSymbolLayer) newLayers.get(0);
							Delta2 translation = layer.getTranslation();

							clipRect.translate((int) translation.dx, (int) translation.dy);
						} else {
							// With no owner to show a dialog to, the clip covers the whole
							// measured frame, moved to the content origin.
							Rect2 frame = paintableLayers.getFrame();

							clipRect = new Rectangle((int) frame.width(), (int) frame.height());
							SVGSymbolLayer layer = (SVGSymbolLayer) newLayers.get(0);
							Delta2 translation = layer.getTranslation();

							clipRect.translate((int) translation.dx, (int) translation.dy);
						}
					}
				} else {
					if (clipRect == null) {
						Rect2 frame = paintableLayers.getFrame();
						clipRect = new Rectangle((int) frame.width(), (int) frame.height());
						SVGSymbolLayer layer = (SVGSymbolLayer) newLayers.get(0);
						Delta2 translation = layer.getTranslation();

						clipRect.translate((int) translation.dx, (int) translation.dy);
					}
				}

				// The new symbol gets a random id, and its app data holds the original SVG text as
				// CDATA plus the clip element that generate reads back.
				Symbol newSymbol = new Symbol(generator, UUID.randomUUID().toString());
				Document newDoc = XML.newDocument("svg"); //$NON-NLS-1$
				Element symbolElement = XML.newElement(newDoc, "symbol"); //$NON-NLS-1$

				symbolElement.setAttribute("idCode", newSymbol.getSymbolIDCode()); //$NON-NLS-1$
				symbolElement.setAttribute("generator", generator.getClass().getName()); //$NON-NLS-1$

				Element svgDataElement = XML.newElement(newDoc, "data"); //$NON-NLS-1$
				Node cdata = newDoc.createCDATASection(svg);

				svgDataElement.appendChild(cdata);
				symbolElement.appendChild(svgDataElement);

				Element clipElement = XML.newElement(newDoc, SVGSymbolGenerator.CLIP_TAG);

				XML.setAttribute(clipElement, SVGSymbolGenerator.X_ATTR, (int) clipRect.x);
				XML.setAttribute(clipElement, SVGSymbolGenerator.Y_ATTR, (int) clipRect.y);
				XML.setAttribute(clipElement, SVGSymbolGenerator.WIDTH_ATTR, (int) clipRect.width);
				XML.setAttribute(clipElement, SVGSymbolGenerator.HEIGHT_ATTR, (int) clipRect.height);

				symbolElement.appendChild(clipElement);

				newSymbol.setAppData(symbolElement);

				result = newSymbol;
			}

		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	private static void generateLayers(Element generatorElement, List<SymbolLayer> layers, Symbol symbol, Rectangle clipRect) {
		try {
			generateLayers(XML.toString(generatorElement), layers, symbol, clipRect);
		} catch (IOException e) {
		}
	}

	/**
	 * Layers built here are normalized and clipped, unlike the viewer layers, which keep raw SVG
	 * units.
	 */
	private static void generateLayers(String svg, List<SymbolLayer> layers, Symbol symbol, Rectangle clipRect) {
		layers.add(new SVGSymbolLayer(symbol, svg, true, clipRect));
	}

	private static void generateLayersForViewer(String svg, List<SymbolLayer> layers, Symbol symbol) {
		layers.add(new SVGSymbolLayer(symbol, svg, false, null));
	}

	@Override
	public double makeSvgScale(List<SymbolLayer> layers) {
		double result = 1.0;

		SymbolLayer layer = layers.get(0);
		if (layer instanceof SVGSymbolGenerator.SVGSymbolLayer) {
			SVGSymbolLayer svgLayer = (SVGSymbolLayer) layer;
			result = svgLayer.getNormalizedScale();
		}

		return result;
	}

	@Override
	public void appendSvg(Document document, Element svgElement, Symbol symbol, List<SymbolLayer> layers) {
		Element element = svgElement;
		SymbolLayer layer = layers.get(0);

		if (layer instanceof SVGSymbolGenerator.SVGSymbolLayer) {
			SVGSymbolLayer svgLayer = (SVGSymbolLayer) layer;
			Rectangle clipRect = svgLayer.getClipRect();
			if (clipRect != null) {
				// Post-increment, so each clipped symbol exported gets its own clip path id,
				// starting at 1.
				int pathIndex = mPathIndex++;

				Element clipPathElement = document.createElement("clipPath"); //$NON-NLS-1$
				clipPathElement.setAttribute("id", String.format("FLClipPath%d", pathIndex)); //$NON-NLS-1$ //$NON-NLS-2$

				Element clipRectElement = document.createElement("rect"); //$NON-NLS-1$

				XML.setAttribute(clipRectElement, X_ATTR, clipRect.getMinX());
				XML.setAttribute(clipRectElement, Y_ATTR, clipRect.getMinY());
				XML.setAttribute(clipRectElement, WIDTH_ATTR, clipRect.getWidth());
				XML.setAttribute(clipRectElement, HEIGHT_ATTR, clipRect.getHeight());

				clipPathElement.appendChild(clipRectElement);
				svgElement.appendChild(clipPathElement);

				Element clippedElement = document.createElement("g"); //$NON-NLS-1$
				clippedElement.setAttribute("clip-path", String.format("url(#FLClipPath%d)", pathIndex)); //$NON-NLS-1$ //$NON-NLS-2$
				// Locale.ROOT keeps a decimal point in the numbers. The shift moves the clip's
				// corner to the group origin, the same translation layerDraw applies.
				clippedElement.setAttribute("transform", String.format(Locale.ROOT, "translate(%f,%f)", -clipRect.getMinX(), -clipRect.getMinY())); //$NON-NLS-1$ //$NON-NLS-2$

				svgElement.appendChild(clippedElement);

				element = clippedElement;
			}

			Element appData = (Element) symbol.getAppData();

			try {
				Element svgSubelement = XML.childElement(appData, "svg"); //$NON-NLS-1$

				// When the svg was already moved into a data element by generate, it is reparsed
				// from that element's text before import.
				if (svgSubelement == null) {
					Element dataElement = XML.childElement(appData, "data"); //$NON-NLS-1$
					Document svgDoc = XML.parseDocument(dataElement.getTextContent());
					svgSubelement = svgDoc.getDocumentElement();
				}

				// importNode copies the subtree into the target document, because a node owned by
				// another document cannot be appended directly.
				Element svgElementToAddBecauseJavaIsHPOwnedMaybeCanWeUseCSharpInstead = (Element) document.importNode(svgSubelement, true);
				element.appendChild(svgElementToAddBecauseJavaIsHPOwnedMaybeCanWeUseCSharpInstead);
			} catch (Exception ex) {
			}
		}
	}

}
