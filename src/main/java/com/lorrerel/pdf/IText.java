/*
 * Implements the PDF drawing calls by forwarding them to an iText Document, its PdfWriter and the
 * writer's direct content stream. setup builds the page rectangle and writer from pageSize and
 * outputStream, open then fetches the content stream that every drawing call uses, and close
 * finishes the file. Fonts wrap iText base fonts, and templates import the first page of another
 * PDF through the same writer so it can be stamped, scaled, onto pages of this one.
 */
package com.lorrerel.pdf;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.PixelBuffer;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The {@link PDF} drawing surface on the iText library. Coordinates are PDF points with the
 * origin at the bottom left of the page.
 */
class IText extends PDF {
	private Document document;
	private PdfWriter writer;
	/**
	 * Null until open, so any drawing call made before open fails here.
	 */
	private PdfContentByte cb;
	private Rectangle page;
	/**
	 * Records whether beginText has been called without endText, so showText knows whether it must
	 * open a text block itself.
	 */
	private boolean inText;

	/**
	 * Font metrics come from the wrapped iText base font, scaled to this font's size in points.
	 */
	private class ITextFont extends Font {
		private final BaseFont baseFont;

		ITextFont(double size, String family) throws Exception {
			super(size, family);
			// The family is passed as the iText font name with the CP1252 encoding and no
			// embedding; an unknown name makes createFont throw, and the constructor passes that
			// on.
			baseFont = BaseFont.createFont(family, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		}

		@Override
		public double lineHeight(double scale) {
			// For example, size 10 at scale 1 gives a line height of 12.
			return 1.2 * size * scale;
		}

		@Override
		public double ascent() {
			return baseFont.getFontDescriptor(BaseFont.ASCENT, (float) size);
		}

		@Override
		public double descent() {
			// iText gives the descent below the baseline as a negative number, so it is negated
			// here to give a positive distance.
			return -baseFont.getFontDescriptor(BaseFont.DESCENT, (float) size);
		}

		@Override
		public double capHeight() {
			return baseFont.getFontDescriptor(BaseFont.CAPHEIGHT, (float) size);
		}

		@Override
		public double width(String s) {
			return baseFont.getWidthPoint(s, (float) size);
		}
	}

	private class ITextTemplate extends Template {
		/**
		 * Imported through this class's writer, so it is placed only on pages this writer
		 * produces.
		 */
		private final PdfImportedPage importedPage;

		ITextTemplate(PdfImportedPage importedPage, Delta2 imageSize) {
			super(imageSize);
			this.importedPage = importedPage;
		}
	}

	@Override
	protected void setup() throws Exception {
		// The size is looked up by its id; rotate swaps width and height for landscape.
		page = com.lowagie.text.PageSize.getRectangle(pageSize.id());
		if (pageSize.rotate()) {
			page = page.rotate();
		}
		// Zero margins, so drawing coordinates cover the whole sheet.
		document = new Document(page, 0, 0, 0, 0);
		writer = PdfWriter.getInstance(document, outputStream);
	}

	@Override
	public Delta2 pageDimensions() {
		// Reads the possibly rotated page, so a rotated size reports width and height swapped.
		return new Delta2(page.getWidth(), page.getHeight());
	}

	@Override
	public Font getFont(double size) throws Exception {
		return new ITextFont(size, HELVETICA);
	}

	@Override
	public Font getFont(String family, double size) throws Exception {
		return new ITextFont(size, family);
	}

	@Override
	public void setTitle(String s) {
		document.addTitle(s);
	}

	@Override
	public void setSubject(String s) {
		document.addSubject(s);
	}

	@Override
	public void setKeywords(String s) {
		document.addKeywords(s);
	}

	@Override
	public void setAuthor(String s) {
		document.addAuthor(s);
	}

	@Override
	public void setCreator(String s) {
		document.addCreator(s);
	}

	@Override
	public void open() throws Exception {
		document.open();
		// The direct content only exists once the document is open, which is why it is fetched
		// here and not in setup.
		cb = writer.getDirectContent();
	}

	@Override
	public void close() {
		document.close();
	}

	/**
	 * iText starts the first page on open and skips a new page while the current one is empty, so
	 * every page begins here.
	 */
	@Override
	public void beginPage() throws Exception {
		super.beginPage();
		document.newPage();
	}

	@Override
	public void beginText() {
		cb.beginText();
		inText = true;
	}

	@Override
	public void endText() {
		cb.endText();
		inText = false;
	}

	/**
	 * Text shown outside beginText and endText gets a text block of its own.
	 */
	@Override
	public void showText(String text, Point2 origin, int alignment) {
		boolean ownBlock = !inText;
		if (ownBlock) {
			beginText();
		}
		// currentFont must be a font made by this class's getFont, or the cast fails.
		cb.setFontAndSize(((ITextFont) currentFont).baseFont, (float) currentFont.size);
		// Any alignment other than center or right is drawn left aligned.
		int align = alignment == ALIGN_CENTER ? PdfContentByte.ALIGN_CENTER : alignment == ALIGN_RIGHT ? PdfContentByte.ALIGN_RIGHT : PdfContentByte.ALIGN_LEFT;
		// The origin is the baseline point at the left edge, center or right edge of the text,
		// depending on the alignment; rotation is always 0.
		cb.showTextAligned(align, text, (float) origin.x, (float) origin.y, 0f);
		if (ownBlock) {
			endText();
		}
	}

	@Override
	public void setLineWidth(double value) {
		cb.setLineWidth((float) value);
	}

	@Override
	public void newPath() {
		cb.newPath();
	}

	@Override
	public void moveTo(Point2 p) {
		moveTo(p.x, p.y);
	}

	@Override
	public void lineTo(Point2 p) {
		lineTo(p.x, p.y);
	}

	@Override
	public void moveTo(double xValue, double yValue) {
		cb.moveTo((float) xValue, (float) yValue);
	}

	@Override
	public void lineTo(double xValue, double yValue) {
		cb.lineTo((float) xValue, (float) yValue);
	}

	@Override
	public void stroke() {
		cb.stroke();
	}

	@Override
	public void fill() {
		cb.fill();
	}

	@Override
	public void fillStroke() {
		cb.fillStroke();
	}

	@Override
	public void addToPath(Rect2 frame) {
		// Adds a closed rectangle subpath from the minimum corner with the frame's width and
		// height.
		cb.rectangle((float) frame.xMin(), (float) frame.yMin(), (float) frame.dx(), (float) frame.dy());
	}

	@Override
	public void setColorStroke(ColorRGB color) {
		cb.setColorStroke(color.asColor());
	}

	@Override
	public void setColorFill(ColorRGB color) {
		cb.setColorFill(color.asColor());
	}

	@Override
	public void resetColorStroke() {
		cb.resetRGBColorStroke();
	}

	@Override
	public void resetColorFill() {
		cb.resetRGBColorFill();
	}

	@Override
	public void saveState() {
		cb.saveState();
	}

	@Override
	public void restoreState() {
		cb.restoreState();
	}

	@Override
	public void transform(AffineTransform t) {
		// Combines t with the current matrix, so later coordinates are transformed until
		// restoreState undoes it.
		cb.transform(t);
	}

	@Override
	public void placeImage(PixelBuffer argb, Rect2 frame) throws Exception {
		// The pixel array is read row by row with a stride of width, so it must hold at least
		// width times height values.
		BufferedImage image = new BufferedImage(argb.width, argb.height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, argb.width, argb.height, argb.pixels, 0, argb.width);
		// No background color is passed, so iText keeps the image's alpha rather than flattening
		// it onto a color.
		Image pdfImage = Image.getInstance(image, null);
		// The image is stretched to the frame whatever its pixel size; a 100 by 50 buffer in a 200
		// by 100 frame spans 2 points per pixel.
		pdfImage.scaleAbsolute((float) frame.dx(), (float) frame.dy());
		pdfImage.setAbsolutePosition((float) frame.xMin(), (float) frame.yMin());
		cb.addImage(pdfImage);
	}

	/**
	 * Writes the characters 32 to 255 of font in rows of 16, each row headed by its first code.
	 */
	@Override
	public void outputCharacterTable(Font font) throws Exception {
		// Row labels use a font half the size of the table font.
		Font labelFont = getFont(font.size / 2);
		double cell = font.lineHeight() * 1.5;
		// Starts half an inch in from the top left of the page, one cell lower so the first row
		// sits below the top margin.
		Point2 origin = pageRect().xMin_yMax().add(inches(0.5), -inches(0.5) - cell);
		for (int code = 32; code < 256; code++) {
			// For example, code 65 falls in row 2 and column 1, and is drawn two cells right of
			// the row label.
			int row = (code - 32) / 16;
			int column = code % 16;
			Point2 p = origin.add((column + 1) * cell, -row * cell);
			if (column == 0) {
				showText(Integer.toString(code), origin.add(0, -row * cell), ALIGN_LEFT, labelFont);
			}
			showText(String.valueOf((char) code), p, ALIGN_CENTER, font);
		}
	}

	/**
	 * A template is the first page of a PDF document, shown at its own size unless imageSize is
	 * given.
	 */
	@Override
	public Template getTemplate(InputStream is) throws Exception {
		return getTemplate(is, null);
	}

	@Override
	public Template getTemplate(InputStream is, Delta2 imageSize) throws Exception {
		// Opens a new reader on the stream and imports its page 1 into this writer.
		PdfImportedPage importedPage = writer.getImportedPage(new PdfReader(is), 1);
		return new ITextTemplate(importedPage, imageSize != null ? imageSize : new Delta2(importedPage.getWidth(), importedPage.getHeight()));
	}

	/**
	 * Scales the template's page to fill frame.
	 */
	@Override
	public void placeTemplate(Template template, Rect2 frame) throws Exception {
		PdfImportedPage importedPage = ((ITextTemplate) template).importedPage;
		// The scale factors map the page onto the frame; a 612 by 792 page in a 306 by 396 frame
		// is drawn at half size with its corner at the frame's minimum corner.
		cb.addTemplate(importedPage, (float) (frame.dx() / importedPage.getWidth()), 0f, 0f, (float) (frame.dy() / importedPage.getHeight()), (float) frame.xMin(), (float) frame.yMin());
	}

	@Override
	public void placeTemplate(Template template, Point2 origin) throws Exception {
		// With the default image size this is the page's own size, so the template is drawn at
		// scale 1.
		placeTemplate(template, new Rect2(origin, template.imageSize()));
	}

	@Override
	public void addLinkRect(Rect2 frame, URL url) throws Exception {
		// The link covers the rectangle from its lower left to its upper right corner.
		cb.setAction(new PdfAction(url), (float) frame.xMin(), (float) frame.yMin(), (float) frame.xMax(), (float) frame.yMax());
	}
}
