/*
 * Modal dialog for choosing the MS Project round-trip option. The constructor reads the stored
 * option name from the controller's export attributes, falling back to LowCustomFields when it is
 * absent. A combo box lists three labels, and its selected index is mapped to the option with
 * fromIndex and back with getIndex. OK stores the option's toString value under the same key and
 * exposes the attributes through getExportAttributes.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ProjectExportSettingsDialog extends JDialog {
  public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
  /**
   * This static field must stay above mRoundTripLabels, because static initializers run in textual
   * order and the labels are read from this bundle.
   */
  private static ResourceBundle bndl = FLRes.getInstance().getBundle();
  private JButton mOkButton;
  private JButton mCancelButton;
  private FLDocumentController mController;
  private MSProjectExportAttributes exportAttrs;
  private MSProjectExportAttributes savedAttrs;
	private MSProjectExportAttributes.RoundtripOptions mRoundTrip;
  
  public ProjectExportSettingsDialog(FLDocumentController controller) {
    super(controller.myWindow().getFrame(), true);
    mController = controller;
    savedAttrs = mController.getMSProjectExportAttrs();
		String rtStr = (String)savedAttrs.get("MSProjectRoundTrip");
		// The stored string was written with toString when OK was pressed, so fromName must accept
		// what toString produces.
		mRoundTrip = rtStr != null ? MSProjectExportAttributes.RoundtripOptions.fromName(rtStr)
				: MSProjectExportAttributes.RoundtripOptions.LowCustomFields;
    getRootPane().setDefaultButton(mOkButton);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent)getContentPane(), OUTSIDE_BORDER);
    add(createDialogContents(), BorderLayout.CENTER);
    getRootPane().setDefaultButton(mOkButton);
    AppRes.addCloseActionToDialog(this);
    pack();
    UiUtils.centerWindow(this);
    // Resizing is turned off after pack, so the window keeps its packed size.
    setResizable(false);
  }
  
  /**
   * The label order must match the option indices: index 0 is none, 1 is low and 2 is high,
   * matching how fromIndex reads the combo box's selected index.
   */
  private static final String[] mRoundTripLabels = new String[] {
    bndl.getString("fl.export.round.trip.none"),
    bndl.getString("fl.export.round.trip.low"),
    bndl.getString("fl.export.round.trip.high")
  };
  
	private JComponent createDialogContents()
	{
		Box contents = new Box(BoxLayout.Y_AXIS);
    
    Box b1 = new Box(BoxLayout.X_AXIS);
    
    JLabel lbl1 = new JLabel(FLRes.r.get("fl.export.round.trip.label"));
    b1.add(lbl1);
    
    final JComboBox roundTrip = new JComboBox(mRoundTripLabels);
    roundTrip.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JComboBox cb = (JComboBox)ev.getSource();
        mRoundTrip = MSProjectExportAttributes.RoundtripOptions.fromIndex(cb.getSelectedIndex());
      }
    });
    // If this fires the listener, the listener maps the same index back to the same option.
    roundTrip.setSelectedIndex(mRoundTrip.getIndex());
    b1.add(roundTrip);
		
    UiUtils.packIntoBox(contents, b1);
    
		UiUtils.packIntoBox(contents, makeButtons());
		setTitle(bndl.getString("fl.msproject.export.settings"));
		return contents;
	}

	private JComponent makeButtons()
	{
    final Box buttonBox = new Box(BoxLayout.X_AXIS);

    mOkButton = new JButton(AppRes.r.get("app.ok"));
    mOkButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JButton button = (JButton)ev.getSource();
        Window window = (Window)button.getRootPane().getParent();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        // The chosen option is written into the attributes object loaded from the controller;
        // exportAttrs stays null on Cancel.
        exportAttrs = savedAttrs;
        exportAttrs.put("MSProjectRoundTrip", mRoundTrip.toString());
      }
    });

    mCancelButton = new JButton(AppRes.r.get("app.cancel"));
    mCancelButton.addActionListener(ev -> {
			JButton button = (JButton)ev.getSource();
			Window window = (Window)button.getRootPane().getParent();
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		});
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(mCancelButton);
    // Cancel and OK are separated by a 10-pixel gap.
    buttonBox.add(Box.createHorizontalStrut(10));
    buttonBox.add(mOkButton);
    BorderUtils.addEmptyBorder(buttonBox, GAP, 0, 0, 0);
    return buttonBox;
	}
	
	/**
	 * Returns null unless OK was pressed.
	 */
	public MSProjectExportAttributes getExportAttributes() {
	  return exportAttrs;
	}	
}
