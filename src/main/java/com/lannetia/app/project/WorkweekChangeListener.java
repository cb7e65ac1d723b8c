package com.lannetia.app.project;

/**
 * Notified with the edited copy when a workweek calendar is changed in a dialog.
 */
public interface WorkweekChangeListener {
	/**
	 * Called with the dialog's edited copy rather than the calendar it was opened on.
	 */
	public void workweekChanged(Workweek workweek);
}
