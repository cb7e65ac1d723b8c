/*
 * Gathers the .xlogic files found one level down, in each subfolder of the examples folder, and
 * shows them sorted in a single-selection list. A double-click or the Open button stores the
 * selected file and disposes the dialog. The dialog is modal, so setVisible(true) returns only
 * after dispose, and getSelectedFile then gives the choice, or null after Cancel or closing.
 */
package com.lannetia.app;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the example documents that come with the program (one folder per topic in the examples
 * folder, or in the folder given) and lets the user pick one to open.
 */
public class OpenExamplesDialog extends JDialog {
	private final JList<File> mList;
	private File mSelectedFile;

	public OpenExamplesDialog(Frame owner, File folder) {
		super(owner, FLRes.r.get("fl.open.examples.title"), true);
		// A null folder means the examples folder from the program's resource path, which may
		// itself be null; that case is handled below.
		File examples = folder != null ? folder : FLApplication.myApp().getFSResourcePath(FLRes.r.get("fl.examples.folder"));
		// The examples sit in one folder per topic inside the examples folder.
		List<File> files = new ArrayList<>();
		// listFiles returns null for a folder that is missing or unreadable, and both such cases
		// count as empty. Files lying directly in the examples folder are not listed.
		File[] topics = examples == null ? null : examples.listFiles(File::isDirectory);
		for (File topic : topics == null ? new File[0] : topics) {
			File[] inTopic = topic.listFiles((dir, name) -> name.endsWith(".xlogic"));
			files.addAll(Arrays.asList(inTopic == null ? new File[0] : inTopic));
		}
		// A null comparator sorts by File's natural order, which compares paths, so the entries
		// group by topic folder and then by name.
		files.sort(null);
		mList = new JList<>(files.toArray(new File[0]));
		mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each row reads "topic – name" without the extension, so Trees/Family.xlogic shows as
		// "Trees – Family".
		mList.setCellRenderer((list, file, index, selected, focus) ->
			new javax.swing.DefaultListCellRenderer().getListCellRendererComponent(list,
				file.getParentFile().getName() + " \u2013 " + file.getName().replaceFirst("\\.xlogic$", ""), index, selected, focus));
		mList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});

		getContentPane().setLayout(new BorderLayout(8, 8));
		add(new JScrollPane(mList), BorderLayout.CENTER);
		JButton open = new JButton(AppRes.r.get("app.open"));
		open.addActionListener(e -> choose());
		JButton cancel = new JButton(AppRes.r.get("app.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new GridLayout(1, 0, 8, 0));
		buttons.add(open);
		buttons.add(cancel);
		add(UiUtils.wrapInBorderLayout(buttons, BorderLayout.EAST), BorderLayout.PAGE_END);
		// With Open as the default button, Enter acts like pressing Open.
		getRootPane().setDefaultButton(open);
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), 12);
		AppRes.addCloseActionToDialog(this);
		mList.setVisibleRowCount(12);
		pack();
		UiUtils.centerWindow(this);
	}

	private void choose() {
		// With nothing selected the field is set to null and the dialog stays open; it is disposed
		// only once a file is chosen.
		mSelectedFile = mList.getSelectedValue();
		if (mSelectedFile != null) {
			dispose();
		}
	}

	/** The example chosen, or null when the dialog was cancelled. */
	public File getSelectedFile() {
		return mSelectedFile;
	}
}
