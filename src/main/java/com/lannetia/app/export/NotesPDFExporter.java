/*
 * Renders the document's notes into a letter-size PDF. Each note gets a borderless two-column row,
 * with the note number on the left and the element summary plus any hidden marker on the right,
 * followed by a justified paragraph of the trimmed note text. The exporter registers itself as the
 * writer's page-event listener, so onStartPage runs on each new page. There it may draw a
 * watermark beneath the content, then adds a row with the file name and page number before the
 * notes continue. The constructor fixes the fonts and the uppercased edition name, and both paths
 * share them.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.app.AbstractApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class NotesPDFExporter extends PdfPageEventHelper implements Exporter {
	private final FLDocument doc;
	private Font noteFont;
	private Font noteNumberFont;
	private Font elementTypeFont;
	private Font headerFont;
	private String editionName;
	/**
	 * Read when the instance is created; it supplies the hidden marker and the page label.
	 */
	private ResourceBundle bndl = FLRes.r.getBundle();

	public NotesPDFExporter(FLDocument document) {
		doc = document;
		noteFont = new Font(Font.HELVETICA, 12, Font.NORMAL);
		noteNumberFont = new Font(Font.HELVETICA, 12, Font.BOLD);
		elementTypeFont = new Font(Font.HELVETICA, 10, Font.BOLD);
		headerFont = new Font(Font.HELVETICA, 12, Font.ITALIC);
		FLEditionManager em = FLEditionManager.getInstance();
		// Shown as the watermark text when the application is unregistered.
		editionName = em.getLongEditionName().trim().toUpperCase();
	}

	public void export(LazyOpenOutputStream stream) throws Exception {
		final Document document = new Document();
		try {
			PdfWriter writer = PdfWriter.getInstance(document, stream.getOutputStream());
			// Registered before the document opens, so this object receives the start event for
			// every page, including the first.
			writer.setPageEvent(this);
			document.setPageSize(PageSize.LETTER);
			document.open();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(doc.myDocumentController()
					.myWindow().getRootPane(),
					FLRes.r.getString("fl.file.error.export.pdf",
							"There was a file-related error while exporting to PDF."));
			// Returns after showing the message, so an I/O failure while opening is not passed on
			// to the caller.
			return;
		}

		try {
			List notes = doc.getNotes(false);
			String hiddenString = " (" + bndl.getString("fl.hidden") + ")";
			for(FLDocument.NoteSummary noteSummary: (Iterable<FLDocument.NoteSummary>)notes) {
				PdfPTable metaTable = new PdfPTable(2);
				metaTable.setWidthPercentage(100);
				metaTable.setSpacingBefore(0);
				metaTable.setSpacingAfter(0);
				metaTable.getDefaultCell().setBorderWidth(0);
				Chunk noteNumber = new Chunk("" + noteSummary.getNumber(), noteNumberFont);
				metaTable.addCell(new Phrase(noteNumber));
				// The default cell's alignment changes after the first cell, so the number stays
				// left-aligned and the summary is right-aligned. Because each note gets a new
				// table, the setting does not carry over to the next note.
				metaTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
				final String hidden = noteSummary.isHidden() ? hiddenString : "";
				Chunk elementType = new Chunk(noteSummary.getElementSummaryString() + hidden, elementTypeFont);
				metaTable.addCell(new Phrase(elementType));
				document.add(metaTable);

				Chunk noteText = new Chunk(noteSummary.getText().trim(), noteFont);
				Paragraph noteParagraph = new Paragraph(noteText);
				noteParagraph.setSpacingBefore(0);
				noteParagraph.setSpacingAfter(20);
				noteParagraph.setAlignment(Element.ALIGN_JUSTIFIED);
				document.add(noteParagraph);
			}

		} finally {
			// Runs even if adding a note throws, so the PDF output is always finished.
			document.close();
		}
	}

	public void onStartPage(PdfWriter writer, Document document) {
		try {
			FLEditionManager em = FLEditionManager.getInstance();
			// Only a registration status of 1 counts as registered; every other value is treated
			// as unregistered.
			final boolean unregistered = 
				1 != AbstractApplication.app().registrationStatus();
			// Registered copies always get a watermark; unregistered ones get it only when the
			// edition manager asks for one.
			final boolean addWatermark = !unregistered || em.addWatermark();
			if (addWatermark) {
				// The subtle style applies only when unregistered. It draws 32pt text, unrotated,
				// at 5% of the page width and height from the lower-left corner, which is (30.6,
				// 39.6) on a 612x792 letter page. Otherwise the text is 64pt, rotated 45 degrees
				// and centred on the page.
				final boolean subtleWatermark = em.isSubtleWatermark() && unregistered;
				final String watermarkText = unregistered ? editionName
					: FLRes.r.get("fl.flying.logic");
				PdfContentByte cbUnder = writer.getDirectContentUnder();
				// restoreState in the finally block stops the fill colour from leaking into later
				// drawing on the under-layer, even when the font fails to load.
				cbUnder.saveState();
				try {

					cbUnder.setColorFill(unregistered ? DiagramPDFExporter.REGISTERED_WATERMARK_COLOR
						: DiagramPDFExporter.UNREGISTERED_WATERMARK_COLOR);
					cbUnder.beginText();
					// If creating this font throws IOException, only the watermark is lost: the
					// exception is swallowed and the header below is still added.
					BaseFont bf = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);
					final int fontSize = subtleWatermark ? 32 : 64;
					cbUnder.setFontAndSize(bf, fontSize);
					final float watermarkRotation;
					if(subtleWatermark) {
						watermarkRotation = 0;
						final float watermarkX = document.getPageSize().getWidth() * 0.05f;
						final float watermarkY = document.getPageSize().getHeight() * 0.05f;
						cbUnder.showTextAligned(PdfContentByte.ALIGN_LEFT, watermarkText,
								watermarkX, watermarkY, watermarkRotation);
					}
					else {
						watermarkRotation = 45f;
						final float watermarkX = document.getPageSize().getWidth() / 2;
						final float watermarkY = document.getPageSize().getHeight() / 2;
						cbUnder.showTextAligned(PdfContentByte.ALIGN_CENTER, watermarkText,
								watermarkX, watermarkY, watermarkRotation);
					}
					cbUnder.endText();
				} catch (IOException ex1) {
				} finally {
					cbUnder.restoreState();
				}
			}

			PdfPTable metaTable = new PdfPTable(2);
			metaTable.setWidthPercentage(100);
			metaTable.setSpacingBefore(0);
			metaTable.setSpacingAfter(20);
			metaTable.getDefaultCell().setBorderWidth(0);
			// Header row with the file name on the left and the localized page label and number on
			// the right, followed by 20 points of space before the notes.
			Chunk docName = new Chunk(doc.documentController().getFileName(), headerFont);
			metaTable.addCell(new Phrase(docName));
			metaTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);

			Chunk pageNum = new Chunk(bndl.getString("fl.page") + " " + document.getPageNumber(), headerFont);
			metaTable.addCell(new Phrase(pageNum));

			document.add(metaTable);

		} catch (DocumentException ex) {
			ex.printStackTrace();
		}

	}

}
