/*
 * Non-modal window showing the program's icon beside a column with the name in bold at one and a
 * half times the normal size, the long edition name, and a version line built from the fl.version
 * resource and the application's build number. The constructor ends by packing, centring and
 * showing the window, so callers only create it; a click anywhere on it disposes it.
 */
package com.lannetia.app;

import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The about box, also shown as the splash at start: the program's icon, name, edition, version and
 * build. It opens as soon as it is made; a click closes it.
 */
public class FLAbout extends JDialog {
	public FLAbout(Frame owner) {
		super(owner, FLRes.r.get("fl.flying.logic"), false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		getContentPane().setLayout(new BorderLayout(16, 16));

		JLabel iconLabel = new JLabel(FLRes.r.getSVGIcon("AppIcon.svg", 64f));
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		add(iconLabel, BorderLayout.LINE_START);

		JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
		JLabel name = new JLabel(FLRes.r.get("fl.flying.logic"));
		name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() * 1.5f));
		text.add(name);
		text.add(new JLabel(FLEditionManager.getInstance().getLongEditionName()));
		text.add(new JLabel(FLRes.r.get("fl.about.version.0.build.1", FLRes.r.get("fl.version"),
			FLApplication.myApp().getBuildNumberResource().get("build.number"))));
		add(text, BorderLayout.CENTER);

		BorderUtils.addEmptyBorder((JComponent) getContentPane(), 16);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		});
		pack();
		UiUtils.centerWindow(this);
		// Since the dialog is not modal, this returns at once and the constructor finishes while
		// the window stays up.
		setVisible(true);
	}
}
