package com.lannetia.display;

import com.lannetia.app.FLDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Cut, copy and paste of the selected part of a diagram. The elements travel in the
 * application's copyset; the clipboard only holds a marker naming the document they come from,
 * so a paste is offered only while that marker is on the clipboard.
 */
public class SubgraphTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;
	private static final DataFlavor SUBGRAPH_FLAVOR = new DataFlavor(FLDocument.class, "Subgraph");

	private FLDocument document;

	public SubgraphTransferHandler(FLDocument document) {
		this.document = document;
	}

	public void setDocument(FLDocument document) {
		this.document = document;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	/**
	 * A cut leaves the elements in place until they are pasted, which moves them.
	 */
	@Override
	public void exportToClipboard(JComponent c, java.awt.datatransfer.Clipboard clipboard, int action) {
		// When nothing can be copied, the clipboard is left alone, so any earlier marker stays.
		if (!document.canCopy()) {
			return;
		}
		// The flag tells the copyset whether a paste moves the elements (a cut) or copies them.
		document.setCopysetFromSelection(action == MOVE);
		// The marker keeps the document current at the time of the cut or copy, even if
		// setDocument switches this handler later.
		final FLDocument source = document;
		clipboard.setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {SUBGRAPH_FLAVOR};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return SUBGRAPH_FLAVOR.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return source;
			}
		}, null);
	}

	@Override
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// A paste needs both the marker on the clipboard and a copyset the document can paste.
		return java.util.Arrays.asList(flavors).contains(SUBGRAPH_FLAVOR) && document.canPaste();
	}

	@Override
	public boolean importData(JComponent c, Transferable t) {
		if (!t.isDataFlavorSupported(SUBGRAPH_FLAVOR) || !document.canPaste()) {
			return false;
		}
		document.transferCopyset();
		return true;
	}
}
