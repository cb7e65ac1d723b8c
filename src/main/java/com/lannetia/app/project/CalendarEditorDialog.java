/*
 * Modal dialog that edits a working list of work calendars and hands it to a
 * CalendarChangeListener when the window closes after a change. A combo box picks the current
 * Workweek. syncControls shows that Workweek in the workday check boxes and the hours-per-day
 * spinner. When the user changes a control, a modified copy goes back into the working list under
 * the same calendar ID. The Add and Remove buttons grow or shrink the list and keep the combo box
 * in step, and the IDs of removed calendars are collected in a map. A shared mIgnoreAction flag
 * stops the listeners from reacting while the code itself sets control values, so any programmatic
 * change to the controls must be wrapped in it.
 */
package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;
import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;
import com.lannetia.app.inspectors.DocumentInspector;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalendarEditorDialog extends JDialog {
  /**
   * Empty border around the content pane, and spacing between the editor and the button row, in
   * pixels.
   */
  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;
  private static Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
  private static Res bndl = FLRes.r;
  private DecisionGraph mGraph;
  private CalendarChangeListener mListener;
  /**
   * Set by every edit, add and remove, and cleared only by Cancel; the closing handler reports
   * changes only while it is true.
   */
  private boolean mChanged = false;
  /**
   * True while the code itself fills or changes controls. The combo, spinner and check-box
   * listeners then return at once, and syncControls skips if it is already set, so programmatic
   * updates don't come back as user edits.
   */
  private boolean mIgnoreAction = false;
  private GenericObjectList<Workweek> mOriginalCalendars;
  /**
   * Working list, taken as a clone of the graph's calendars; every edit, add and remove in this
   * dialog goes into it, and it is what the listener receives.
   */
  private GenericObjectList<Workweek> mCurrentCalendars;
  /**
   * Calendar shown in the controls; it is replaced by each edited copy, so later edits build on
   * the latest version.
   */
  private Workweek mSelectedWorkweek;
  /**
   * IDs of calendars removed in this session, each mapped to 1; it stays null until the first
   * removal and is passed to the listener as is.
   */
  private HashMap<Integer, Integer> mRemoved;
  private JComboBox mCalendarComboBox;
  private JCheckBox[] mWorkdayCheckBoxes;
  private JSpinner mHoursSpinner;
  private JButton mRemoveBtn;
  private FLApplication mApp = FLApplication.myApp();

  /**
   * Builds the controls, fills them from the selected calendar and centres the dialog; being
   * modal, the dialog blocks its caller while shown.
   */
  public CalendarEditorDialog(Frame parent, DecisionGraph graph, CalendarChangeListener listener) {
    super(parent, bndl.get("fl.calendar.editor.title"), true);
    mGraph = graph;
    mListener = listener;

    mOriginalCalendars = mGraph.getCalendars();
    mCurrentCalendars = (GenericObjectList<Workweek>) mOriginalCalendars.clone();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

    // Runs on the title-bar close and on OK or Cancel, which post a closing event. It hands the
    // working list and the removed IDs to the listener only if something changed, and
    // DISPOSE_ON_CLOSE then disposes the dialog.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (mChanged && mListener != null)
          listener.calendarChanged(mCurrentCalendars, mRemoved);
      }
    });

    
    add(createDialogContents(), BorderLayout.CENTER);

    // Must run after createEditor has built the check boxes and spinner and cleared mIgnoreAction,
    // or the early return would skip it.
    syncControls();
    AppRes.addCloseActionToDialog(this);
    pack();
    UiUtils.centerWindow(this);
  }

  private JComponent createDialogContents() {
    Box contents = new Box(BoxLayout.Y_AXIS);
    contents.add(createEditor());
    contents.add(Box.createVerticalStrut(GAP));
    contents.add(createButtons());
    return contents;
  }

  private JComponent createEditor() {
    Box editor = new Box(BoxLayout.Y_AXIS);

    // Held for the whole build so that adding items and setting the initial selection do not
    // trigger the combo listener.
    mIgnoreAction = true;
    
    Box topBox = new Box(BoxLayout.X_AXIS);
    topBox.add(Box.createHorizontalStrut(60));
    mCalendarComboBox = new JComboBox();
    for (Workweek cal : mCurrentCalendars.elements()) {
      mCalendarComboBox.addItem(cal.getName());
    }
    
    mCalendarComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (mIgnoreAction)
          return;

        
        // Combo items were added in the list's element order, so the selected index maps to the
        // element at the same position; the Add and Remove handlers keep both in step.
        mSelectedWorkweek = mCurrentCalendars.elements().elementAt(mCalendarComboBox.getSelectedIndex());
        // The calendar with ID 1 is the default and cannot be removed
        if (mRemoveBtn != null)
          mRemoveBtn.setEnabled(mSelectedWorkweek.getCalendarID() != 1);
        
        syncControls();
      }
    });
    
    // Starts on the calendar stored under ID 1, which the Remove button protects; the
    // setSelectedIndex call below causes no update because mIgnoreAction is still set.
    mSelectedWorkweek = mCurrentCalendars.get(1);
    mCalendarComboBox.setSelectedIndex(0);
    topBox.add(mCalendarComboBox);
    
    topBox.add(Box.createHorizontalStrut(60));
    editor.add(topBox);

    editor.add(Box.createVerticalStrut(4));

    Box workdaysBox = new Box(BoxLayout.X_AXIS);
    JLabel workdayLabel = new JLabel(bndl.get("fl.inspector.pm.workdays"));
    workdayLabel.setFont(labelFont);
    workdaysBox.add(workdayLabel);
    workdaysBox.add(Box.createHorizontalStrut(2));
    workdaysBox.add(makeWorkweekCheckBoxes());
    editor.add(workdaysBox);

    editor.add(Box.createVerticalStrut(4));

    Box hoursBox = new Box(BoxLayout.X_AXIS);
    hoursBox.add(Box.createHorizontalGlue());
    
    // The spinner steps through the shared hour strings, where index i means 1 + i/4 hours,
    // matching the conversion in syncControls.
    SpinnerListModel spinnerListModel = new SpinnerListModel(DocumentInspector.mHourEntries);
    mHoursSpinner = new JSpinner(spinnerListModel);
    mHoursSpinner.setFont(labelFont);
    mHoursSpinner.setEnabled(mApp.isEditable(2));
    mHoursSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (mIgnoreAction)
          return;
       
        // Edits go to a copy of the selected calendar, which then replaces it in the working list
        // under the same ID.
        Workweek newWorkweek = new Workweek(mSelectedWorkweek);

        double hoursPerDay;
        Object selectedItem = mHoursSpinner.getValue();
        // Entries start at 1 hour and step by a quarter hour
        for (int i = 0; i < DocumentInspector.mHourEntries.length; i++) {
          if (DocumentInspector.mHourEntries[i].equals(selectedItem)) {
            // For example, index 26 gives 26 × 0.25 + 1 = 7.5 hours.
            hoursPerDay = i * 0.25 + 1.0;
            newWorkweek.setHoursPerDay(hoursPerDay);
            mCurrentCalendars.add(newWorkweek.getCalendarID(), newWorkweek, null);
            mSelectedWorkweek = newWorkweek;
            mChanged = true;
            break;
          }
        }
      }
    });
    JLabel hoursLabel = new JLabel(bndl.get("fl.inspector.pm.hours.per.day"));
    hoursLabel.setFont(labelFont);
    hoursBox.add(hoursLabel);
    hoursBox.add(mHoursSpinner);
    hoursBox.add(Box.createHorizontalGlue());

    JButton exceptionBtn = new JButton(bndl.get("fl.inspector.pm.exceptions"));
    exceptionBtn.setFont(labelFont);
    exceptionBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Exceptions are edited in a child dialog, and its result is stored the same way as the
        // other edits.
        new ResourceCalendarDialog(CalendarEditorDialog.this, mSelectedWorkweek, new WorkweekChangeListener() {
          @Override
          public void workweekChanged(Workweek newWorkweek) {
            mCurrentCalendars.add(newWorkweek.getCalendarID(), newWorkweek, null);
            mSelectedWorkweek = newWorkweek;
            mChanged = true;
          }
        }).setVisible(true);
      }
    });
    hoursBox.add(exceptionBtn);
    hoursBox.add(Box.createHorizontalGlue());
        
    editor.add(hoursBox);

    mIgnoreAction = false;
    
    return editor;
  }

  private JComponent makeWorkweekCheckBoxes() {
    Box box = new Box(BoxLayout.X_AXIS);

    // Shared by all seven check boxes. The click has already toggled the box, and
    // validateWorkweekChanges stores the new pattern or rejects an empty one.
    ActionListener workdayListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (mIgnoreAction)
          return;

        // At least one workday must remain selected
        if (!validateWorkweekChanges()) {
          ((JCheckBox) e.getSource()).setSelected(true);
          Toolkit.getDefaultToolkit().beep();
        }
      }
    };

    // Box i stands for day i: validateWorkweekChanges turns its state into bit i, and syncControls
    // sets it from isWorkDay(i).
    mWorkdayCheckBoxes = new JCheckBox[7];
    for (int i = 0; i < 7; i++) {
      JCheckBox checkBox = new JCheckBox(bndl.get("fl.inspector.pm.dayofweek2." + i));
      checkBox.setVerticalTextPosition(SwingConstants.TOP);
      checkBox.setHorizontalTextPosition(SwingConstants.CENTER);
      checkBox.setFont(labelFont);
      checkBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      checkBox.addActionListener(workdayListener);
      // The check boxes, the spinner and the Add button are enabled only when mApp.isEditable(2)
      // holds.
      checkBox.setEnabled(mApp.isEditable(2));
      mWorkdayCheckBoxes[i] = checkBox;
      box.add(checkBox);
    }

    return box;
  }

  /**
   * Packs the seven boxes into a bit mask. If any bit is set, it stores a copy of the selected
   * calendar with that mask; if all are clear, it returns false and stores nothing.
   */
  private boolean validateWorkweekChanges() {
    int dayFlags = 0;
    for (int i = 0; i < 7; i++) {
      // For example, boxes 1 to 5 checked give 2 + 4 + 8 + 16 + 32 = 62.
      int dayFlag = 1 << i;
      if (mWorkdayCheckBoxes[i].isSelected())
        dayFlags |= dayFlag;
    }

    if (dayFlags == 0)
      return false;

    Workweek newWorkweek = new Workweek(mSelectedWorkweek);
    newWorkweek.setWorkdays(dayFlags);
    mCurrentCalendars.add(newWorkweek.getCalendarID(), newWorkweek, null);
    mSelectedWorkweek = newWorkweek;
    mChanged = true;
    
    return true;
  }

  /**
   * Copies the selected calendar into the check boxes and spinner under mIgnoreAction, so the
   * listeners ignore these settings.
   */
  private void syncControls() {
    if (mIgnoreAction)
      return;
    mIgnoreAction = true;
    
    for (int i = 0; i < 7; i++) {
      mWorkdayCheckBoxes[i].setSelected(mSelectedWorkweek.isWorkDay(i));
    }
    
    double hoursPerDay = mSelectedWorkweek.getHoursPerDay();
    // Reverses the spinner mapping: 7.5 hours gives hours 7 and quarter 2, so the index is 7*4 - 4
    // + 2 = 26. The floors drop fractions below a quarter hour, and the value must lie within the
    // spinner's range, which starts at 1 hour.
    int hours = (int) Math.floor(hoursPerDay);
    int minutes = (int) Math.floor((hoursPerDay - hours) * 4);
    mHoursSpinner.setValue(DocumentInspector.mHourEntries[(hours * 4) - 4 + minutes]);
    
    mIgnoreAction = false;
  }

  private Box createButtons() {
    Box btnBox = new Box(BoxLayout.X_AXIS);

    
    JButton addBtn = new JButton(AppRes.r.get("app.add"));
    addBtn.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        if (FLApplication.checkNotCrippled(2)) {
          Box addBox = new Box(BoxLayout.Y_AXIS);
          Box nameBox = new Box(BoxLayout.X_AXIS);
          nameBox.add(Box.createHorizontalGlue());
          nameBox.add(new JLabel(bndl.get("fl.inspector.pm.name") + " "));
          JTextField textField = new JTextField();
          nameBox.add(textField);
          nameBox.add(Box.createHorizontalGlue());
          addBox.add(nameBox);
          
          addBox.add(Box.createVerticalStrut(4));

          Box duplicateBox = new Box(BoxLayout.X_AXIS);
          duplicateBox.add(Box.createHorizontalGlue());
          duplicateBox.add(new JLabel(bndl.get("fl.inspector.pm.calendar.is.copy.of") + " "));
          JComboBox calendarCombo = new JComboBox();
          calendarCombo.addItem(bndl.get("fl.inspector.pm.document.default"));
          for (Workweek cal : mCurrentCalendars.elements()) {
            calendarCombo.addItem(cal.getName());
          }
          duplicateBox.add(calendarCombo);
          duplicateBox.add(Box.createHorizontalGlue());
          addBox.add(duplicateBox);

          // The form asks for a name and a template. Template index 0 is the document default, and
          // the other entries follow the working list's order.
          if (JOptionPane.showConfirmDialog(CalendarEditorDialog.this, addBox, bndl.get("fl.inspector.pm.add.calendar.title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            String newName = textField.getText();
            // An empty name or Cancel leaves everything unchanged; a name equal to an existing
            // calendar's name is refused with a beep and a message.
            if (newName != null && newName.length() > 0) {
              for (Workweek cal : mCurrentCalendars.elements()) {
                if (cal.getName().equals(newName)) {
                  Toolkit.getDefaultToolkit().beep();
                  JOptionPane.showMessageDialog(CalendarEditorDialog.this, bndl.get("fl.inspector.pm.add.calendar.unique.name"), bndl.get("fl.scripting.alert.title"), JOptionPane.INFORMATION_MESSAGE);
                  return;
                }
              }

              Workweek newWorkweek = null;
              // A copy of the chosen template gets a new ID from mGraph.nextCID(). With index 0,
              // or if no calendar has that name, a fresh calendar with the application's default
              // work hours is made instead.
              if (calendarCombo.getSelectedIndex() != 0) {
                String templateName = (String) calendarCombo.getSelectedItem();
                for (Workweek cal : mCurrentCalendars.elements()) {
                  if (cal.getName().equals(templateName)) {
                    newWorkweek = new Workweek(mGraph.nextCID(), cal);
                    break;
                  }
                }
              }
              
              if (newWorkweek == null) {
                newWorkweek = new Workweek(mGraph.nextCID());
                newWorkweek.setHoursPerDay(FLApplication.myApp().getSettings().getDefaultWorkHours());
              }
              
              newWorkweek.setName(newName);
              
              mCurrentCalendars.add(newWorkweek.getCalendarID(), newWorkweek, null);
              // The combo change is made under mIgnoreAction, so the selection is set by hand
              // below, taking the list's last element as the one just added.
              mIgnoreAction = true;
              mCalendarComboBox.addItem(newName);
              mCalendarComboBox.setSelectedIndex(mCalendarComboBox.getItemCount() - 1);
              mIgnoreAction = false;
              mSelectedWorkweek = mCurrentCalendars.elements().lastElement();
              syncControls();
              if (mRemoveBtn != null)
                mRemoveBtn.setEnabled(true);
              mChanged = true;
            }
          }
        }
      }
    });
    addBtn.setEnabled(mApp.isEditable(2));
    btnBox.add(addBtn);
    btnBox.add(Box.createHorizontalGlue());

    mRemoveBtn = new JButton(AppRes.r.get("app.remove"));
    mRemoveBtn.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        if (FLApplication.checkNotCrippled(2)) {
          // The first calendar whose name matches the combo selection is removed, and its ID is
          // recorded for the listener.
          String removeName = (String) mCalendarComboBox.getSelectedItem();
          for (Workweek cal : mCurrentCalendars.elements()) {
            if (cal.getName().equals(removeName)) {
              mCurrentCalendars.remove(cal);
              mCalendarComboBox.removeItem(removeName);
              // Resetting the selection goes through the combo listener, which reloads the
              // controls and the Remove button state for the first calendar.
              mCalendarComboBox.setSelectedIndex(0);

              if (mRemoved == null)
                mRemoved = new HashMap<Integer, Integer>();
              mRemoved.put(cal.getCalendarID(), 1);
              
              mChanged = true;
              break;
            }
          }
        }
      }
    });
    // Disabled until a calendar other than ID 1 is selected or a new one is added, matching the
    // initial selection of ID 1.
    mRemoveBtn.setEnabled(false);
    btnBox.add(mRemoveBtn);    
    btnBox.add(Box.createHorizontalGlue());


    btnBox.add(Box.createHorizontalStrut(40));
    btnBox.add(Box.createHorizontalGlue());
    
    JButton okBtn = new JButton(AppRes.r.get("app.ok"));
    okBtn.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        // OK does not notify directly; it posts a WINDOW_CLOSING event so that the closing handler
        // reports the changes.
        Window wi = (Window) ((JButton) e.getSource()).getRootPane().getParent();
        WindowEvent windowEvent = new WindowEvent(wi, WindowEvent.WINDOW_CLOSING);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        EventQueue queue = toolkit.getSystemEventQueue();
        queue.postEvent(windowEvent);
      }});
    btnBox.add(okBtn);
    btnBox.add(Box.createHorizontalGlue());

    JButton cancelBtn = new JButton(AppRes.r.get("app.cancel"));
    cancelBtn.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        // Clearing the flag first makes the closing handler skip the listener, so the edits are
        // discarded.
        mChanged = false;

        Window wi = (Window) ((JButton) e.getSource()).getRootPane().getParent();
        WindowEvent windowEvent = new WindowEvent(wi, WindowEvent.WINDOW_CLOSING);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        EventQueue queue = toolkit.getSystemEventQueue();
        queue.postEvent(windowEvent);
      }});
    btnBox.add(cancelBtn);
    
    return btnBox;
  }
}
