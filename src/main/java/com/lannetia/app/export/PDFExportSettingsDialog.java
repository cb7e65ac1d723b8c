/*
 * Modal dialog for PDF or SVG export options. The constructor reads four flags from the
 * controller's image export attributes, using defaults when a key is absent. It shows one checkbox
 * per flag, with the embed-fonts box only for SVG, and each box's listener updates its field. OK
 * writes all four fields back into that same attributes object and exposes it through
 * getExportAttributes. The caller shows the dialog and then reads that value, which stays null
 * unless OK was pressed.
 */
package com.lannetia.app.export;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class PDFExportSettingsDialog extends JDialog {
  public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
  private JButton mOkButton;
  private JButton mCancelButton;
  private boolean mDrawSelectionHalo;
  private boolean mIncludeHeaderFooter;
  private boolean mSaveInk;
  private boolean mEmbedFonts;
  /**
   * Used only for the window title; checkbox and button labels come from the static resource
   * accessors instead.
   */
  private ResourceBundle bndl = FLRes.getInstance().getBundle();
  private ImageExportAttributes exportAttrs;
  private ImageExportAttributes savedAttrs;
  private FLDocumentController mController;
  
  public PDFExportSettingsDialog(FLDocumentController controller, boolean isSVG) {
    super(controller.myWindow().getFrame(), true);
    mController = controller;
    savedAttrs = mController.getImageExportAttrs();
    Boolean drawHalo = (Boolean)savedAttrs.get("ExportDrawSelection");
    // Missing keys default to halo on and header/footer, save-ink and embed-fonts off.
    mDrawSelectionHalo = drawHalo != null ? drawHalo.booleanValue() : true;
    Boolean includeHdrFtr = (Boolean)savedAttrs.get("ExportIncludeHeaderFooter");
    mIncludeHeaderFooter = includeHdrFtr != null ? includeHdrFtr.booleanValue() : false;
    Boolean saveInk = (Boolean)savedAttrs.get("ExportSaveInk");
    mSaveInk = saveInk != null ? saveInk.booleanValue() : false;
    Boolean embedFonts = (Boolean)savedAttrs.get("EmbedFonts");
    mEmbedFonts = embedFonts != null ? embedFonts.booleanValue() : false;
    
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent)getContentPane(), OUTSIDE_BORDER);
    add(createDialogContents(isSVG), BorderLayout.CENTER);
    // This must run after createDialogContents, because makeButtons is what creates mOkButton.
    getRootPane().setDefaultButton(mOkButton);
    AppRes.addCloseActionToDialog(this);
    pack();
    UiUtils.centerWindow(this);
  }
	
	private JComponent createDialogContents(boolean isSVG)
	{
		Box contents = new Box(BoxLayout.Y_AXIS);

    JCheckBox chk0 = new JCheckBox(FLRes.r.get("fl.export.draw.selection.halo"));
    chk0.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JCheckBox chk = (JCheckBox)ev.getSource();
        mDrawSelectionHalo = chk.isSelected();
      }
    });
    // With nothing selected, the halo box is disabled and unchecked. setSelected fires no action
    // event, so mDrawSelectionHalo keeps its saved value and OK writes that value back unchanged.
    if (mController.myDocument().selection().size() == 0) {
      chk0.setEnabled(false);
      chk0.setSelected(false);
    } else
      chk0.setSelected(mDrawSelectionHalo);

    UiUtils.packIntoBox(contents, chk0);
    
    JCheckBox chk1 = new JCheckBox(FLRes.r.get("fl.export.save.ink"));
    chk1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JCheckBox chk = (JCheckBox)ev.getSource();
        mSaveInk = chk.isSelected();
      }
    });
    chk1.setSelected(mSaveInk);
    UiUtils.packIntoBox(contents, chk1);

    JCheckBox chk2 = new JCheckBox(FLRes.r.get("fl.export.include.header.footer"));
    chk2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JCheckBox chk = (JCheckBox)ev.getSource();
        mIncludeHeaderFooter = chk.isSelected();
      }
    });
    chk2.setSelected(mIncludeHeaderFooter);
    UiUtils.packIntoBox(contents, chk2);

    // For PDF no checkbox exists, so mEmbedFonts keeps whatever was loaded and is still written
    // back on OK.
    if (isSVG) {
      JCheckBox chk4 = new JCheckBox(FLRes.r.get("fl.export.embed_fonts"));
      chk4.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          JCheckBox chk = (JCheckBox)ev.getSource();
          mEmbedFonts = chk.isSelected();
        }
      });
      chk4.setSelected(mEmbedFonts);
      UiUtils.packIntoBox(contents, chk4);
    }
    
		UiUtils.packIntoBox(contents, makeButtons());
		setTitle(bndl.getString(isSVG ? "fl.svg.export.settings" : "fl.pdf.export.settings"));
		return contents;
	}

	private JComponent makeButtons()
	{
    final Box buttonBox = new Box(BoxLayout.X_AXIS);

    mOkButton = new JButton(AppRes.r.get("app.ok"));
    mOkButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JButton button = (JButton)ev.getSource();
        // Posting WINDOW_CLOSING lets the DISPOSE_ON_CLOSE setting dispose the dialog. The event
        // is queued, so the attribute writes below run before the dialog goes away.
        Window window = (Window)button.getRootPane().getParent();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        // exportAttrs refers to the object loaded from the controller, so the chosen flags are
        // stored in it and are not held in a separate copy.
        exportAttrs = savedAttrs;
        exportAttrs.put("ExportDrawSelection", mDrawSelectionHalo);
        exportAttrs.put("ExportIncludeHeaderFooter", mIncludeHeaderFooter);
        exportAttrs.put("ExportSaveInk", mSaveInk);
        exportAttrs.put("EmbedFonts", mEmbedFonts);
      }
    });

    mCancelButton = new JButton(AppRes.r.get("app.cancel"));
    mCancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Cancel closes the dialog without touching exportAttrs, which leaves getExportAttributes
        // returning null.
        JButton button = (JButton)ev.getSource();
        Window window = (Window)button.getRootPane().getParent();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      }
    });

    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(mCancelButton);
    // A fixed 70-pixel gap separates Cancel from OK, and the glue before them pushes both to the
    // right.
    buttonBox.add(Box.createHorizontalStrut(70));
    buttonBox.add(mOkButton);
    BorderUtils.addEmptyBorder(buttonBox, GAP, 0, 0, 0);
    return buttonBox;
	}
	
	/**
	 * Returns null unless OK was pressed; after OK it returns the updated attributes object.
	 */
	public ImageExportAttributes getExportAttributes() {
	  return exportAttrs;
	}	
}
