/*
 * A modal dialog showing a month calendar in which each cell on a working weekday holds a check
 * box; unchecking a date adds a one-day CalendarEvent to a working copy of the workweek and
 * checking it removes one. Edits go only to the copy, and the original is used just for
 * comparison. When the window closes, the listener receives the copy only if a box was clicked,
 * Cancel was not pressed and the copy differs from the original. Both buttons close the dialog by
 * posting a WINDOW_CLOSING event, so every exit path runs the same window listener.
 */
package com.lannetia.app.project;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.RCalendar;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ResourceCalendarDialog extends JDialog {
	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
	private static Res bndl = FLRes.r;

	private static DateFormat dateFormat = DateFormat.getDateInstance(
			DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));

	private RCalendar mCalendar;
	private RCalendar.ComponentProvider mProvider;
	private Workweek mOriginalWorkweek;
	/**
	 * mNewWorkweek is the copy the check boxes edit; mChanged is set by any check box click and
	 * cleared by Cancel.
	 */
	private Workweek mNewWorkweek;
	private boolean mChanged;
	private WorkweekChangeListener mListener;

	public ResourceCalendarDialog(Frame owner, Workweek workweek, WorkweekChangeListener listener) {
		super(owner, bndl.get("fl.calendar.exceptions.title"), true);
		init(workweek, listener);
	}

	public ResourceCalendarDialog(Dialog owner, Workweek workweek, WorkweekChangeListener listener) {
		super(owner, bndl.get("fl.calendar.exceptions.title"), true);
		init(workweek, listener);
	}

	private void init(Workweek workweek, WorkweekChangeListener listener) {
		mOriginalWorkweek = workweek;
		mNewWorkweek = new Workweek(workweek);
		mListener = listener;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) getContentPane(),
				OUTSIDE_BORDER);

		// windowClosing runs for the title-bar close as well as for the events posted by both
		// buttons; DISPOSE_ON_CLOSE disposes the dialog after this listener runs.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (mChanged && (!mNewWorkweek.equals(mOriginalWorkweek))
						&& (mListener != null)) {
					mListener.workweekChanged(mNewWorkweek);
				}
			}
		});

		//borderLayout
		add(createDialogContents(), BorderLayout.CENTER);

		AppRes.addCloseActionToDialog(this);
		pack();
		UiUtils.centerWindow(this);
	}

	private JComponent createDialogContents() {
		Box box = new Box(BoxLayout.Y_AXIS);

		box.add(createCalender());

		box.add(Box.createVerticalStrut(GAP));

		box.add(createButtons());

		return box;
	}

	/**
	 * Calendar cell component showing a check box on working weekdays and, otherwise, an empty
	 * rigid area the size of the check box, so cells keep the same size.
	 */
	private class CheckBoxOrFiller extends JPanel {
		private JCheckBox mCheckBox = new JCheckBox();
		private Component mFiller;
		private boolean mIsCheckbox;

		public CheckBoxOrFiller() {
			super(new BorderLayout());

			mCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Looks up the date this cell currently shows; a null result leaves the click
					// without effect.
					Calendar calendar = mCalendar
							.getCalendarForComponent(CheckBoxOrFiller.this);
					if (calendar != null) {
						boolean checked = mCheckBox.isSelected();
						FLDate date = new FLDate(calendar);
						// The event covers this single date and is labelled with the short date
						// format of the default locale.
						CalendarEvent event = new CalendarEvent(dateFormat.format(date.date()),
								date, 0, 1, 0, 0);
						// Checking removes the event for the date and unchecking adds it, so the
						// box state tracks whether the date is free of such an event.
						if (checked) {
							mNewWorkweek.removeEvent(event);
						} else {
							mNewWorkweek.addEvent(event);
						}
						mChanged = true;
					}
				}

			});
			// Boxes are disabled when FLApplication.myApp().isEditable(2) returns false.
			mCheckBox.setEnabled(FLApplication.myApp().isEditable(2));

			add(mCheckBox, BorderLayout.CENTER);
			mIsCheckbox = true;
			setBackground(UIManager.getColor("Panel.background"));
		}

		/**
		 * Components are swapped only when the mode changes, so repeated calls reuse them; the
		 * filler is created once, sized from the check box's preferred size.
		 */
		public void setSelected(boolean selected, boolean workDay) {
			if (workDay) {
				if (!mIsCheckbox) {
					remove(mFiller);
					add(mCheckBox, BorderLayout.CENTER);
					mIsCheckbox = true;
				}
				mCheckBox.setSelected(selected);
			} else {
				if (mIsCheckbox) {
					remove(mCheckBox);
					if (mFiller == null) {
						mFiller = Box.createRigidArea(mCheckBox
								.getPreferredSize());
					}
					add(mFiller, BorderLayout.CENTER);
					mIsCheckbox = false;
				}
			}
		}
	}

	private RCalendar createCalender() {
		mProvider = new RCalendar.ComponentProvider() {
			@Override
			public Component createComponent(RCalendar calendar) {
				return new CheckBoxOrFiller();
			}

			@Override
			public void manageComponent(RCalendar calendar,
					Component component, Calendar date, boolean day, boolean today){
				CheckBoxOrFiller checkBox = (CheckBoxOrFiller) component;
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a 0 to 6 index,
				// e.g. Monday 2 becomes 1.
				boolean workDay = mNewWorkweek.isWorkDay(date.get(Calendar.DAY_OF_WEEK)-1);
				// The box is checked only if both the weekday and this date are work days, and
				// shown only for in-month days on a working weekday; e.g. a non-working Saturday
				// shows the filler.
				checkBox.setSelected(workDay && mNewWorkweek.isWorkDay(new FLDate(date)), day && workDay);
				calendar.setDayBackgroundColor(component, day, today);
			}
		};

		mCalendar = new RCalendar(mProvider);

		BorderUtils.addLineBorder(new JComponent[]{mCalendar});

		return mCalendar;
	}

	private Box createButtons() {
		Box box = new Box(BoxLayout.X_AXIS);

		JButton okButton = new JButton(AppRes.r.get("app.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button's root pane's parent is the dialog window, so the posted event runs
				// the same windowClosing path as the title-bar close and delivers any changes.
				Window window = (Window) ((JButton) e.getSource())
						.getRootPane().getParent();
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(
								new WindowEvent(window,
										WindowEvent.WINDOW_CLOSING));
			}
		});
		box.add(okButton);
		box.add(Box.createHorizontalGlue());

		JButton cancelButton = new JButton(AppRes.r.get("app.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the flag before closing makes windowClosing skip the listener, so the
				// working copy's edits are discarded.
				mChanged = false;
				Window window = (Window) ((JButton) e.getSource())
						.getRootPane().getParent();
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(
								new WindowEvent(window,
										WindowEvent.WINDOW_CLOSING));
			}
		});
		box.add(cancelButton);
		return box;
	}
}
