/*
 * Builds and runs one shared find dialog that searches whichever document is on top of the
 * application, highlights the matches and steps through them. The constructor assembles the window
 * from the find/replace fields, an options box of checkboxes and a row of buttons, and the bits in
 * mFlags decide which of these pieces appear. Find, or live search on each edit, fills
 * mFoundVector and records the searched document in mFoundDoc; Next and Previous then move
 * mFoundIndex around that list. Checkbox toggles edit mFindAttrs and report it to the listener.
 * Closing the window clears the shared instance, hands the final attributes to the listener and
 * unregisters the document-count observer.
 */
package com.lorrerel.app.find;

import static javax.swing.GroupLayout.Alignment.BASELINE;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.find.FindAttributes.StandardSettings;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RFindDialog extends JDialog {
	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;

	/**
	 * Bit flags meant to be ORed together; SHOW_STANDARD_CHECKBOXES (0x0F) is the union of the
	 * four checkbox bits, so 0x1F shows every checkbox plus the replace field and buttons.
	 */
	public static final int SHOW_LIVE_SEARCH = 0x01;
	public static final int SHOW_CASE_SENSITIVE = 0x02;
	public static final int SHOW_WHOLE_WORDS_ONLY = 0x04;
	public static final int SHOW_REGULAR_EXPRESSION = 0x08;
	public static final int SHOW_STANDARD_CHECKBOXES = 0x0F;
	public static final int SHOW_REPLACE = 0x10;

	/**
	 * Background given to the find field when the text fails to compile as a pattern.
	 */
	public static final Color INVALID_REGEX_COLOR = new Color(1.0f, 0.5f, 0.5f);

	protected Box mButtonsBox;
	protected JButton mFindButton;
	protected JButton mNextButton;
	protected JButton mPreviousButton;
	protected JButton mReplaceButton;
	protected JButton mReplaceAllButton;
	protected JButton mCancelButton;
	protected JTextField mFindField;
	protected JTextField mReplaceField;
	protected int mFlags;
	/**
	 * Null means there are no usable matches, and Next/Previous then beep; the Find button turns
	 * an empty result into null so this single check covers both cases.
	 */
	protected Vector<Object> mFoundVector;
	/**
	 * Document the matches belong to; Next/Previous compare it with the current top document so
	 * they never step through results from another document.
	 */
	protected RDocument mFoundDoc;
	/**
	 * Position of the highlighted match, kept between 0 and size-1 by wrapping in the Next and
	 * Previous handlers.
	 */
	protected int mFoundIndex;

	protected FindAttributes mFindAttrs;
	protected FindAttributesListener mListener;

	private NotificationObserver documentCountChangeObserver;

	/**
	 * Shared instance handed out by makeDialog; it is reset on window closing so the next call
	 * builds a new dialog.
	 */
	protected static RFindDialog mInstance;

	protected RFindDialog(int flags, FindAttributes findAttrs) {
		mFlags = flags;
		// The dialog edits this clone; the listener receives it on every option change and again
		// when the dialog closes.
		mFindAttrs = (FindAttributes) findAttrs.clone();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

		addWindowListener(new WindowAdapter() {
			// Clears the shared instance and the results first, then passes the final attributes
			// to the listener, then unregisters using the same name and sender as the registration
			// below.
			public void windowClosing(WindowEvent event) {
				mInstance = null;
				mFoundVector = null;

				if (mListener != null) {
					mListener.closing(mFindAttrs);
				}

				NotificationCenter.defaultCenter().removeObserver(documentCountChangeObserver, "VisibleWindowCountChanged", AbstractApplication.app());
				documentCountChangeObserver = null;
			}
		});

		add(createDialogContents(), BorderLayout.CENTER);
		AppRes.addCloseActionToDialog(this);
		// pack must come before centering so the window already has its final size.
		pack();
		UiUtils.centerWindow(this);

		// close the dialog once no documents remain open
		documentCountChangeObserver = new NotificationObserver() {
			@Override
			public void observeNotification(final Notification notification) {
				if (AbstractApplication.app().documents().size() == 0) {
					// Posts a closing event instead of disposing directly, so the windowClosing
					// cleanup above still runs.
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(RFindDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			}
		};

		NotificationCenter.defaultCenter().addObserver(documentCountChangeObserver, "VisibleWindowCountChanged", AbstractApplication.app(), false);
	}

	/**
	 * If a dialog already exists it is returned unchanged, and the flags and attributes passed
	 * here are ignored; e.g. asking for SHOW_REPLACE while a find-only dialog is open still
	 * returns the find-only dialog.
	 */
	public static RFindDialog makeDialog(int flags, FindAttributes findAttrs) {
		if (mInstance == null) {
			mInstance = new RFindDialog(flags, findAttrs);
		}

		return mInstance;
	}

	public void setFindText(final String text) {
		mFindField.setText(text);
	}

	public void setFindAttributesListener(final FindAttributesListener listener) {
		mListener = listener;
	}

	public FindAttributesListener getFindAttributesListener() {
		return mListener;
	}

	protected void notifyListenersOfChange() {
		if (mListener != null) {
			mListener.change(mFindAttrs);
		}
	}

	/**
	 * Re-runs the search on each edit or focus gain, but only while the live-search attribute is
	 * set. Empty text clears the highlight, and a bad pattern turns the field red and drops the
	 * results. mFoundDoc is reassigned even when live search is off.
	 */
	protected void liveSearch() {
		mFoundDoc = AbstractApplication.app().getTopDocument(true);

		if (mFoundDoc != null) {

			// An option counts as on when its attribute is present (non-null), matching the
			// put/remove done by the checkbox listener.
			if (mFindAttrs.get(StandardSettings.LIVE_SEARCH.toAttributeName()) != null) {
				final String s = mFindField.getText();

				if (s.length() > 0) {
					try {
						mFoundVector = mFoundDoc.find(s, mFindAttrs);
						mFindField.setBackground(Color.white);
						mFoundDoc.highlight(mFoundVector, -1, mFindAttrs);
					} catch (final PatternSyntaxException e) {
						mFoundVector = null;
						mFindField.setBackground(INVALID_REGEX_COLOR);
					}
				} else {
					mFoundVector = null;
					mFindField.setBackground(Color.white);
					mFoundDoc.unhighlight();
				}
			}
		}
	}

	/**
	 * Stacks the find/replace panel, then the options row only when it has content, then the
	 * buttons.
	 */
	protected JComponent createDialogContents() {
		Box box, box1;

		box = new Box(BoxLayout.Y_AXIS);
		UiUtils.packIntoBox(box, makeFindReplacePanel());

		mButtonsBox = new Box(BoxLayout.X_AXIS);

		box1 = new Box(BoxLayout.Y_AXIS);

		if ((mFlags & SHOW_STANDARD_CHECKBOXES) != 0) {
			makeStdCheckboxes(box1);
		}

		// The Options box is always added to mButtonsBox, but the row is shown only when
		// checkboxes or subclass contents exist.
		BorderUtils.addTitledBorder(box1, "Options");
		mButtonsBox.add(box1);

		// addSubclassContents comes first in the condition, so it runs every time, whatever the
		// flags are.
		if (addSubclassContents() || (mFlags & SHOW_STANDARD_CHECKBOXES) != 0) {
			box.add(Box.createVerticalStrut(GAP));
			UiUtils.packIntoBox(box, mButtonsBox);
		}

		// Every child of mButtonsBox is cast to Box, so anything a subclass adds there must be a
		// Box; the glue pins each column's contents to the top.
		final Component[] components = mButtonsBox.getComponents();
		for (final Component element : components) {
			((Box) element).add(Box.createVerticalGlue());
		}

		UiUtils.packIntoBox(box, makeButtons());
		// Runs last so a subclass override can set the title after the layout is built.
		setLabelText();
		return box;
	}

	/**
	 * @return true if subclass provides contents that are to appear in
	 *         <code>mButtonsBox</code>
	 */
	protected boolean addSubclassContents() {
		return false;
	}

	/**
	 * With SHOW_REPLACE set, a GroupLayout lines up both labels in one column and both fields in
	 * another; otherwise a single labelled find field is used.
	 */
	protected JPanel makeFindReplacePanel() {
		if ((mFlags & SHOW_REPLACE) != 0) {
			JPanel panel = new JPanel();
			GroupLayout layout = new GroupLayout(panel);
			panel.setLayout(layout);
			JLabel findLabel = new JLabel(AppRes.r.getString("app.find", "Find") + ":");
			JLabel replaceLabel = new JLabel(AppRes.r.getString("app.replace", "Replace") + ":");

			makeFindField();
			makeReplaceField();

			layout.setAutoCreateGaps(true);
			layout.setAutoCreateContainerGaps(true);

			SequentialGroup h = layout.createSequentialGroup();
			h.addGroup(layout.createParallelGroup().addComponent(findLabel).addComponent(replaceLabel));
			h.addGroup(layout.createParallelGroup().addComponent(mFindField).addComponent(mReplaceField));
			layout.setHorizontalGroup(h);

			SequentialGroup v = layout.createSequentialGroup();
			// Each row aligns its label and field on the text baseline.
			v.addGroup(layout.createParallelGroup(BASELINE).addComponent(findLabel).addComponent(mFindField));
			v.addGroup(layout.createParallelGroup(BASELINE).addComponent(replaceLabel).addComponent(mReplaceField));
			layout.setVerticalGroup(v);

			return panel;
		} else {
			makeFindField();
			return makeLabeledTextField(mFindField, AppRes.r.getString("app.find", "Find") + ":");
		}
	}

	protected void makeFindField() {
		mFindField = new JTextField();

		// Gaining focus re-runs live search, so returning to the dialog refreshes the highlights
		// for whatever document is now on top.
		mFindField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent event) {
				liveSearch();
			}

			public void focusLost(final FocusEvent event) {
				// no code
			}
		});

		// Every insert, removal or attribute change in the field text triggers a live search.
		mFindField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent event) {
				liveSearch();
			}

			@Override
			public void removeUpdate(final DocumentEvent event) {
				liveSearch();
			}

			@Override
			public void changedUpdate(final DocumentEvent event) {
				liveSearch();
			}
		});
	}

	protected void makeReplaceField() {
		mReplaceField = new JTextField();
	}

	protected JPanel makeLabeledTextField(final JTextField field, final String label) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(field, BorderLayout.CENTER);
		panel.add(new JLabel(label + " "), BorderLayout.WEST);
		return panel;
	}

	/**
	 * Adds one checkbox per requested flag, pre-selected when its attribute is already present;
	 * only the live-search box passes true so that toggling it disables Next/Previous.
	 */
	protected void makeStdCheckboxes(final Box box) {
		JCheckBox cb;
		String s;

		if ((mFlags & SHOW_LIVE_SEARCH) != 0) {
			s = StandardSettings.LIVE_SEARCH.toAttributeName();
			cb = new JCheckBox(AppRes.r.get(s));
			cb.addActionListener(new FindCheckboxListener(StandardSettings.LIVE_SEARCH, true));

			if (mFindAttrs.get(s) != null) {
				cb.setSelected(true);
			}

			box.add(cb);
		}

		if ((mFlags & SHOW_CASE_SENSITIVE) != 0) {
			s = StandardSettings.CASE_SENSITIVE.toAttributeName();
			cb = new JCheckBox(AppRes.r.get(s));
			cb.addActionListener(new FindCheckboxListener(StandardSettings.CASE_SENSITIVE, false));

			if (mFindAttrs.get(s) != null) {
				cb.setSelected(true);
			}

			box.add(cb);
		}

		if ((mFlags & SHOW_WHOLE_WORDS_ONLY) != 0) {
			s = StandardSettings.WHOLE_WORDS_ONLY.toAttributeName();
			cb = new JCheckBox(AppRes.r.get(s));
			cb.addActionListener(new FindCheckboxListener(StandardSettings.WHOLE_WORDS_ONLY, false));

			if (mFindAttrs.get(s) != null) {
				cb.setSelected(true);
			}

			box.add(cb);
		}

		if ((mFlags & SHOW_REGULAR_EXPRESSION) != 0) {
			s = StandardSettings.REGULAR_EXPRESSION.toAttributeName();
			cb = new JCheckBox(AppRes.r.get(s));
			cb.addActionListener(new FindCheckboxListener(StandardSettings.REGULAR_EXPRESSION, false));

			if (mFindAttrs.get(s) != null) {
				cb.setSelected(true);
			}

			box.add(cb);
		}
	}

	protected JComponent makeButtons() {
		Box box;
		ActionListener l;

		box = new Box(BoxLayout.X_AXIS);

		mFindButton = new JButton(AppRes.r.get("app.find"));

		l = new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				mFoundDoc = AbstractApplication.app().getTopDocument(true);

				if (mFoundDoc == null) {
					Toolkit.getDefaultToolkit().beep();
				} else {
					// With live search on, Find only repeats the live search and leaves
					// Next/Previous as they are.
					if (mFindAttrs.get(StandardSettings.LIVE_SEARCH.toAttributeName()) != null) {
						liveSearch();
					} else {
						try {
							mFoundVector = mFoundDoc.find(mFindField.getText(), mFindAttrs);
							mFindField.setBackground(Color.white);

							// An empty result is treated the same as no result.
							if ((mFoundVector != null) && mFoundVector.size() == 0) {
								mFoundVector = null;
							}

							if (mFoundVector != null) {
								mFoundIndex = 0;
								mFoundDoc.highlight(mFoundVector, mFoundIndex, mFindAttrs);
								mNextButton.setEnabled(true);
								mPreviousButton.setEnabled(true);
							} else {
								mFoundDoc.unhighlight();
								Toolkit.getDefaultToolkit().beep();

								mNextButton.setEnabled(false);
								mPreviousButton.setEnabled(false);
							}
						} catch (final PatternSyntaxException e) {
							mFoundVector = null;
							mFindField.setBackground(INVALID_REGEX_COLOR);
							mFoundDoc.unhighlight();
							Toolkit.getDefaultToolkit().beep();
							mNextButton.setEnabled(false);
							mPreviousButton.setEnabled(false);
						}
					}
				}
			}
		};

		mFindButton.addActionListener(l);
		box.add(Box.createHorizontalGlue());
		box.add(mFindButton);
		box.add(Box.createHorizontalGlue());

		mNextButton = new JButton(AppRes.r.get("app.next"));

		l = new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				final RDocument doc = AbstractApplication.app().getTopDocument(true);

				// Beeps if there are no results, no document, or the results came from a different
				// document than the one now on top.
				if ((mFoundVector == null) || (doc == null) || (mFoundDoc != doc)) {
					Toolkit.getDefaultToolkit().beep();
				} else {
					// Wraps forward; with 3 matches, index 2 becomes 3 and then resets to 0.
					++mFoundIndex;

					if (mFoundIndex == mFoundVector.size()) {
						mFoundIndex = 0;
					}

					// drop matches that can no longer be highlighted
					while (!mFoundDoc.highlight(mFoundVector, mFoundIndex, mFindAttrs)) {
						mFoundVector.removeElementAt(mFoundIndex);

						if (mFoundVector.size() == 0) {
							mFoundVector = null;
							mFoundDoc.unhighlight();
							Toolkit.getDefaultToolkit().beep();
							return;
						} else if (mFoundIndex == mFoundVector.size()) {
							mFoundIndex = 0;
						}
					}
				}
			}
		};

		mNextButton.addActionListener(l);

		// Both stepping buttons start disabled when live search is on, and are enabled only by a
		// successful Find made without live search.
		if (mFindAttrs.get(StandardSettings.LIVE_SEARCH.toAttributeName()) != null) {
			mNextButton.setEnabled(false);
		}

		box.add(mNextButton);
		box.add(Box.createHorizontalGlue());

		mPreviousButton = new JButton(AppRes.r.get("app.previous"));

		l = new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				final RDocument doc = AbstractApplication.app().getTopDocument(true);

				if ((mFoundVector == null) || (doc == null) || (mFoundDoc != doc)) {
					Toolkit.getDefaultToolkit().beep();
				} else {
					// Wraps backward; index 0 becomes size-1.
					--mFoundIndex;

					if (mFoundIndex < 0) {
						mFoundIndex = mFoundVector.size() - 1;
					}

					while (!mFoundDoc.highlight(mFoundVector, mFoundIndex, mFindAttrs)) {
						mFoundVector.removeElementAt(mFoundIndex);

						if (mFoundVector.size() == 0) {
							mFoundVector = null;
							mFoundDoc.unhighlight();
							Toolkit.getDefaultToolkit().beep();
							return;
						} else if (--mFoundIndex < 0) {
							mFoundIndex = mFoundVector.size() - 1;
						}
					}
				}
			}
		};

		mPreviousButton.addActionListener(l);

		if (mFindAttrs.get(StandardSettings.LIVE_SEARCH.toAttributeName()) != null) {
			mPreviousButton.setEnabled(false);
		}

		box.add(mPreviousButton);
		box.add(Box.createHorizontalGlue());

		// The replace buttons exist only with SHOW_REPLACE and are created disabled.
		if ((mFlags & SHOW_REPLACE) != 0) {
			mReplaceButton = new JButton(AppRes.r.get("app.replace"));

			l = new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					// no implementation
				}
			};

			mReplaceButton.addActionListener(l);
			mReplaceButton.setEnabled(false);
			box.add(mReplaceButton);
			box.add(Box.createHorizontalGlue());

			mReplaceAllButton = new JButton(AppRes.r.get("app.replace.all"));

			l = new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					// no implementation
				}
			};

			mReplaceAllButton.addActionListener(l);
			mReplaceAllButton.setEnabled(false);
			box.add(mReplaceAllButton);
			box.add(Box.createHorizontalGlue());
		}

		mCancelButton = new JButton(AppRes.r.get("app.close"));

		l = new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				// Finds the enclosing window through the button's root pane and posts a closing
				// event, so the same cleanup runs as for the window's close box.
				final Window w = (Window) (((JButton) event.getSource()).getRootPane().getParent());
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		};

		mCancelButton.addActionListener(l);
		box.add(mCancelButton);
		box.add(Box.createHorizontalGlue());

		// Empty top border of GAP pixels separates the buttons from the content above.
		BorderUtils.addEmptyBorder(box, GAP, 0, 0, 0);

		return box;
	}

	protected void setLabelText() {
		setTitle(AppRes.r.getString("app.find", "Find"));
	}

	/**
	 * Mirrors a checkbox into mFindAttrs: selected stores the setting under its attribute name,
	 * cleared removes it.
	 */
	private class FindCheckboxListener implements ActionListener {
		StandardSettings mSetting;
		boolean mAffectsNextButton;

		public FindCheckboxListener(final StandardSettings setting, final boolean affectsNextButton) {
			mSetting = setting;
			mAffectsNextButton = affectsNextButton;
		}

		public void actionPerformed(final ActionEvent event) {
			final JCheckBox cb = (JCheckBox) event.getSource();
			final boolean isSelected = cb.isSelected();

			// Toggling live search invalidates the stepping state, so Next/Previous stay off until
			// a Find made without live search re-enables them.
			if (mAffectsNextButton) {
				mNextButton.setEnabled(false);
				mPreviousButton.setEnabled(false);
			}

			if (isSelected) {
				mFindAttrs.put(mSetting.toAttributeName(), mSetting);
			} else {
				mFindAttrs.remove(mSetting.toAttributeName());
			}

			// The listener is told first, then live search re-runs so the highlights reflect the
			// new options right away.
			notifyListenersOfChange();
			liveSearch();
		}
	}
}
