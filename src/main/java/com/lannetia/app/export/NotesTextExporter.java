/*
 * Writes the document's notes as plain text. It starts with the file name, optionally followed by
 * a parenthesized label chosen by registration status, then a blank line. Each note follows as a
 * header line, its text and a blank line. The PrintWriter is flushed but not closed. An
 * IOException from getting the stream is shown in a dialog rather than thrown.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.app.AbstractApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class NotesTextExporter implements Exporter {
	private final FLDocument doc;
	private ResourceBundle bndl = FLRes.r.getBundle();

	public NotesTextExporter(FLDocument document) {
		doc = document;
	}

	public void export(LazyOpenOutputStream stream) {
		try {
			PrintWriter writer = new PrintWriter(stream.getOutputStream());
			writer.print(doc.documentController().getFileName());
			FLEditionManager em = FLEditionManager.getInstance();
			boolean unregistered = 
				1 != AbstractApplication.app().registrationStatus();
			// Same rule as the PDF exporter: registered copies always get the label, while
			// unregistered ones get it only when the edition manager asks.
			final boolean addWatermark = !unregistered || em.addWatermark();
			if(addWatermark) {
				final String watermarkText = unregistered ? FLRes.r.get("fl.flying.logic") 
					: FLRes.r.get("fl.trial.days.left") + ":";
				writer.print(" (" + watermarkText + ")");
			}
			writer.print("\n\n");

			List notes = doc.getNotes(false);
			String hiddenString = " (" + bndl.getString("fl.hidden") + ")";
			for(FLDocument.NoteSummary noteSummary: (Iterable<FLDocument.NoteSummary>)notes) {
				String hidden = noteSummary.isHidden() ? hiddenString : "";
				String noteHeader = noteSummary.getNumber() + "    " + noteSummary.getElementSummaryString() + hidden + ":";
				// For a hidden note 3 the header reads "3", four spaces, the summary, " (", the
				// hidden label, "):". Unlike the PDF exporter, the note text is written untrimmed.
				writer.print("" + noteHeader + "\n" + noteSummary.getText() + "\n\n");
			}

			writer.flush();

		} catch (IOException ex) {
			JOptionPane.showMessageDialog(doc.myDocumentController()
					.myWindow().getRootPane(),
					FLRes.r.getString("fl.file.error.export.text",
							"There was a file-related error while exporting text."));
		}
	}

}
