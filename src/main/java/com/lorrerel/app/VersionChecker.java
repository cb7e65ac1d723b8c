/*
 * Schedules and runs checks of a remote JSON version document against the running version, then
 * tells the user through the notification center and Swing dialogs. A daemon timer thread sleeps
 * until mNextCheckDate, runs checkNow, and moves the date forward by the regular interval on
 * success or by the short interval on failure. askForUpdateCheck runs the same check on demand
 * from the event thread on a worker thread, using one-shot observers to show the result. Enabling
 * and disabling flows through a property change event that starts or wakes the timer. Proxy
 * settings can be bound to toggle and text-field editors.
 */
package com.lorrerel.app;

import com.lorrerel.NetUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.Platform;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class VersionChecker {
  public static final String UPDATE_AVAILABLE_NOTIFICATION = "Update Available";
  public static final String NO_UPDATE_NEEDED_NOTIFICATION = "No Update Needed";
  public static final String ERROR_CONNECTING_TO_UPDATE_SERVER = "Error Connecting to Update Server";
  public static final String UNKNOWN_ERROR = "Unknown Error";
  public static final String SCHEDULED_CHECK_TIME = "scheduledCheckTime";
  public static final String CHECKING_ENABLED_PROPERTY = "Checking Enabled Property";
  /**
   * Set when the lorrerel.debug system property exists; it only adds stack traces and the version
   * URL to stderr on a failed check.
   */
  private final boolean debug = null != System.getProperty("lorrerel.debug");

  public interface WindowParent {
    Window getParentWindow();
  }

  /**
   * Static, so every construction overwrites the value that all instances use in the User-Agent
   * header.
   */
  private static String mAppSlashVersion;
  private URL mVersionURL;
  private URL mWebURL;
  /**
   * When the timer next fires a check; getter callers receive this same object, and it is
   * replaced, not mutated, when rescheduled.
   */
  private Calendar mNextCheckDate;
  private boolean mCheckingInProgress;
  /**
   * True only while a user-requested check runs, so a failure then does not shorten the automatic
   * schedule.
   */
  private boolean mInteractive;
  private VersionNumber mCurrentVersion;
  private boolean mEnabled;
  private Proxy mProxy = Proxy.NO_PROXY;
  private ProxyInfo mProxyInfo;
  private String mUpToDateMessage;
  private String mUpdateAvailableMessage;
  private String mConnectionErrorMessage = AppRes.r.getBundle().getString("app.update.error.connecting");
  private String mUnknownErrorMessage = AppRes.r.getBundle().getString("app.update.unforeseen.problem.0");

  public static final String VERSION_KEY = "version";
  public static final String CHANGES_KEY = "changes";

  /**
   * Counted in mIncrementUnit, which the short interval shares, so the default is 24 hours and a
   * failed check retries after 1 hour.
   */
  public int mRegularInterval = 24;
  private int mIncrementUnit = Calendar.HOUR;
  private int mShortInterval = 1;

  /**
   * 5 * 60000 = 300,000 ms before the first automatic check after construction.
   */
  public static final long sLaunchDelay = 5 * 60000L; // Default is 5 minutes

  /**
   * Null whenever no timer loop is alive; the launcher uses this to decide whether to start a new
   * thread.
   */
  private Thread mTimerThread;
  private PropertyChangeSupport mPropertyChangeSupport;
  private WindowParent mWindowParent;
  private PropertyChangeListener mTimerLauncher;

  public VersionChecker(
    @NotNull URL versionURL,
    @NotNull URL webURL,
    @NotNull VersionNumber currentVersion,
    @NotNull String appSlashVersion,
    boolean enabled,
    @Nullable Calendar nextCheckDate) {
    this(versionURL, webURL, currentVersion, appSlashVersion, enabled, nextCheckDate,
      AppRes.r.getBundle().getString("app.update.up.to.date"),
      AppRes.r.getBundle().getString("app.update.available"));
  }

  public VersionChecker(
    @NotNull URL versionURL,
    @NotNull URL webURL,
    @NotNull VersionNumber currentVersion,
    @NotNull String appSlashVersion,
    boolean enabled,
    @Nullable Calendar nextCheckDate,
    @NotNull String upToDateMessage,
    @NotNull String updateAvailableMessage) {
    mVersionURL = versionURL;
    mWebURL = webURL;
    mAppSlashVersion = appSlashVersion;
    mUpToDateMessage = upToDateMessage;
    mUpdateAvailableMessage = updateAvailableMessage;
    mCurrentVersion = currentVersion;

    // A missing date means "due now", so the first timer wake-up after the launch delay checks at
    // once.
    if (nextCheckDate == null) {
      mNextCheckDate = new GregorianCalendar();
    } else {
      mNextCheckDate = nextCheckDate;
    }

    mEnabled = enabled;

    // The thread starts before the launcher is registered, so the start-up delay comes from
    // getLaunchDelay, which a subclass can override.
    if (mEnabled) {
      final long launchDelay = getLaunchDelay();
      launchTimerThread(launchDelay);
    }

    // Registering the launcher here makes later setCheckingEnabled calls start or wake the timer.
    makeTimerLauncher();
    addPropertyChangeListener(mTimerLauncher);

    // Stays registered for the checker's lifetime, so each UPDATE_AVAILABLE note, automatic or
    // requested, shows the update dialog over the current parent window.
    final NotificationObserver myObserver = new NotificationObserver() {
      @Override
      public void observeNotification(Notification note) {
        HashMap<String, Object> info = (HashMap<String, Object>) note.object();
        showUpdateDialog(mWindowParent.getParentWindow(), info);
      }
    };

    NotificationCenter.defaultCenter().addObserver(myObserver, UPDATE_AVAILABLE_NOTIFICATION, null, true);

    // The default parent is the application's top window; setWindowParent replaces it.
    mWindowParent = new WindowParent() {
      @Override
      public Window getParentWindow() {
        return AbstractApplication.app().getTopWindow();
      }
    };
  }

  private void makeTimerLauncher() {
    if (mTimerLauncher == null) {
      mTimerLauncher = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
          // Only the enabled property matters; schedule-change events from the same support are
          // ignored.
          if (CHECKING_ENABLED_PROPERTY.equals(e.getPropertyName())) {
            assert e.getOldValue() instanceof Boolean : "Old value not a Boolean";
            assert e.getNewValue() instanceof Boolean : "New value not a Boolean";
            final Boolean newValue = (Boolean) e.getNewValue();

            // Turning checking on with no live timer starts one with no delay. In every other case
            // the sleeping timer is interrupted, so it re-reads the flag and either exits or
            // recomputes its wait.
            if (newValue && mTimerThread == null) {
              launchTimerThread(0L);
            } else {
              mTimerThread.interrupt();
            }
          }
        }
      };
    }
  }

  public void setProxy(String server, int port) {
    // A null or empty server name means a direct connection; otherwise the server and port form an
    // HTTP proxy.
    if (server == null || server.length() == 0) {
      clearProxy();
    } else {
      mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server, port));
    }
  }

  public void clearProxy() {
    mProxy = Proxy.NO_PROXY;
  }

  public Proxy getProxy() {
    return mProxy;
  }

  public PropertyChangeListener getTimerLauncher() {
    return mTimerLauncher;
  }

  protected long getLaunchDelay() {
    return sLaunchDelay;
  }

  public WindowParent getWindowParent() {
    return mWindowParent;
  }

  public void setWindowParent(WindowParent windowParent) {
    mWindowParent = windowParent;
  }

  /**
   * The loop sleeps, exits once checking is disabled, checks when due, and then sleeps until the
   * next date. Example: a success at 10:00 sets the next date to 10:00 the following day, so it
   * sleeps 86,400,000 ms.
   */
  private void launchTimerThread(final long pDelay) {
    Runnable timerTask = new Runnable() {
      @Override
      public void run() {
        long delay = pDelay;

        while (true) {
          try {
            // An interrupt only cuts the sleep short; the loop then re-evaluates the state.
            Thread.sleep(delay);
          } catch (InterruptedException err) {
            // okay because we just want to recalculate time
          }

          // Clearing the field before exiting lets a later enable launch a fresh thread.
          if (!isCheckingEnabled()) {
            mTimerThread = null;

            break;
          }

          final Calendar today = new GregorianCalendar();
          final int c = today.compareTo(mNextCheckDate);

          // The timer never runs on the event thread, so a due check runs inline here and blocks
          // this loop until it finishes.
          if (c >= 0 && !SwingUtilities.isEventDispatchThread()) {
            checkNowInteractive(false);
          }

          // The check may have moved mNextCheckDate, so the wait is measured from the updated
          // date.
          delay = mNextCheckDate.getTimeInMillis() - today.getTimeInMillis();
          // A date still in the past, for example during an interactive check that leaves the
          // schedule alone, falls back to one short interval from now so the sleep stays positive.
          if (delay <= 0) {
            delay = incrementTime(today, mShortInterval).getTimeInMillis() - today.getTimeInMillis();
          }
          assert delay > 0 : "Delay = " + delay;
        }
      }
    };

    mTimerThread = new Thread(timerTask, "Update Timer Thread");
    mTimerThread.setDaemon(true);
    mTimerThread.start();
  }

  public String getUpToDateMessage() {
    return mUpToDateMessage;
  }

  public void setUpToDateMessage(String upToDateMessage) {
    mUpToDateMessage = upToDateMessage;
  }

  public String getUpdateAvailableMessage() {
    return mUpdateAvailableMessage;
  }

  public void setUpdateAvailableMessage(String updateAvailableMessage) {
    mUpdateAvailableMessage = updateAvailableMessage;
  }

  public String getConnectionErrorMessage() {
    return mConnectionErrorMessage;
  }

  public void setConnectionErrorMessage(String connectionErrorMessage) {
    mConnectionErrorMessage = connectionErrorMessage;
  }

  private void checkNowInteractive(boolean interactive) {
    // Interactive checks must start on the event thread and automatic ones must not.
    assert SwingUtilities.isEventDispatchThread() == interactive : "checkNowInteractive " + (interactive ? "not" : "") + " in event thread";

    // A second request while one check runs only beeps; no further check is queued.
    if (isCheckingInProgress()) {
      Toolkit.getDefaultToolkit().beep();

      return;
    }

    // Read later by setShorterInterval and reset to false when the check completes.
    mInteractive = interactive;

    setCheckingInProgress(true);

    checkNow();
  }

  private void checkNow() {
    // Each outcome becomes a notification posted to the event thread, so listeners can touch Swing
    // directly.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        setCheckingInProgress(true);

        try {
          HashMap<String, Object> info = getLatestVersionInfo(mVersionURL, mProxy);
          VersionNumber latestVersion = (VersionNumber) info.get(VERSION_KEY);

          // Only a strictly newer version counts; an equal or older one posts NO_UPDATE_NEEDED.
          if (latestVersion.compareTo(mCurrentVersion) > 0) {
            Notification n = new Notification(UPDATE_AVAILABLE_NOTIFICATION, info);
            NotificationCenter.defaultCenter().postNotificationToEventThread(n);
          } else {
            Notification n = new Notification(NO_UPDATE_NEEDED_NOTIFICATION, null);
            NotificationCenter.defaultCenter().postNotificationToEventThread(n);
          }

          // Success always pushes the next check one regular interval past the current time, even
          // for an interactive check.
          GregorianCalendar currentCalendar = new GregorianCalendar();
          incrementCheckDate(currentCalendar);
        } catch (IOException err) {
          if (debug) {
            err.printStackTrace();
            System.err.println("update url: " + mVersionURL);
          }

          Notification n = new Notification(ERROR_CONNECTING_TO_UPDATE_SERVER, err);
          NotificationCenter.defaultCenter().postNotificationToEventThread(n);

          setShorterInterval();
        } catch (Error err) {
          if (debug) {
            err.printStackTrace();
            System.err.println("update url: " + mVersionURL);
          }

          Notification n = new Notification(UNKNOWN_ERROR, err);
          NotificationCenter.defaultCenter().postNotificationToEventThread(n);

          setShorterInterval();
        } catch (RuntimeException err) {
          if (debug) {
            err.printStackTrace();
            System.err.println("update url: " + mVersionURL);
          }

          Notification n = new Notification(UNKNOWN_ERROR, err);
          NotificationCenter.defaultCenter().postNotificationToEventThread(n);

          setShorterInterval();
        }

        // Runs after each outcome, allowing later checks.
        setCheckingInProgress(false);

        mInteractive = false;
      }
    };

    // Never block the event thread with the network check.
    if (SwingUtilities.isEventDispatchThread()) {
      // Off the event thread the caller is already the timer thread, so it runs inline instead.
      new Thread(runnable, "VersionCheckerThread").start();
    } else {
      runnable.run();
    }
  }

  /**
   * Works on a copy, so the given calendar is left unchanged; amount is counted in mIncrementUnit.
   */
  Calendar incrementTime(Calendar cal, int amount) {
    Calendar updateIn = new GregorianCalendar();
    updateIn.setTime(cal.getTime());
    updateIn.add(mIncrementUnit, amount);

    return updateIn;
  }

  /**
   * The unit applies to the short retry interval as well.
   */
  public void setIncrementSize(int by, int unit) {
    mIncrementUnit = unit;
    mRegularInterval = by;
  }

  public void setShortIncrement(int by) {
    mShortInterval = by;
  }

  /**
   * Automatic failures retry after one short interval from now; failed interactive checks leave
   * the schedule as it was.
   */
  private void setShorterInterval() {
    if (!mInteractive) {
      GregorianCalendar today = new GregorianCalendar();

      final Calendar oldCheckDate = mNextCheckDate;
      mNextCheckDate = incrementTime(today, mShortInterval);

      fireScheduleChanged(oldCheckDate, mNextCheckDate);
    }
  }

  /**
   * Listeners hear about the change only when the new date differs from the old one.
   */
  private void incrementCheckDate(Calendar cal) {
    final Calendar newCheckDate = incrementTime(cal, mRegularInterval);

    final Calendar oldCheckDate = mNextCheckDate;
    mNextCheckDate = newCheckDate;

    fireScheduleChanged(oldCheckDate, mNextCheckDate);
  }

  private void setCheckingInProgress(boolean status) {
    if (mCheckingInProgress != status) {
      mCheckingInProgress = status;
    }
  }

  /**
   * Registers a one-shot observer for the four result notifications and then starts the check; off
   * the event thread nothing is checked and the observers stay registered until a later check
   * posts a result.
   */
  public void askForUpdateCheck(final Component parentComponent) {
    NotificationObserver observer = new NotificationObserver() {
      @Override
      public void observeNotification(Notification note) {
        String noteName = note.name();

        if (noteName == NO_UPDATE_NEEDED_NOTIFICATION) {
          showUpToDateMessage(parentComponent);
        } else if (noteName == ERROR_CONNECTING_TO_UPDATE_SERVER) {
          showConnectionErrorMessage(parentComponent, (Exception) note.object());
        } else if (noteName == UNKNOWN_ERROR) {
          showUnknownError(parentComponent, (Throwable) note.object());
        }

        // Removes itself after the first result of any kind; an available update is shown by the
        // constructor's observer, so nothing is shown here.
        removeListeners();
      }

      private void removeListeners() {
        NotificationCenter.defaultCenter().removeObserver(this, NO_UPDATE_NEEDED_NOTIFICATION, null);
        NotificationCenter.defaultCenter().removeObserver(this, ERROR_CONNECTING_TO_UPDATE_SERVER, null);
        NotificationCenter.defaultCenter().removeObserver(this, UNKNOWN_ERROR, null);
        NotificationCenter.defaultCenter().removeObserver(this, UPDATE_AVAILABLE_NOTIFICATION, null);
      }
    };

    NotificationCenter.defaultCenter().addObserver(observer, NO_UPDATE_NEEDED_NOTIFICATION, null, true);
    NotificationCenter.defaultCenter().addObserver(observer, ERROR_CONNECTING_TO_UPDATE_SERVER, null, true);
    NotificationCenter.defaultCenter().addObserver(observer, UNKNOWN_ERROR, null, true);
    NotificationCenter.defaultCenter().addObserver(observer, UPDATE_AVAILABLE_NOTIFICATION, null, true);

    if (SwingUtilities.isEventDispatchThread()) {
      checkNowInteractive(true);
    }
  }

  public void showUnknownError(Component parentComponent, Throwable err) {
    // The error's message and class fill the version-check format, and that text fills the
    // unknown-error message.
    String message = MessageFormat.format(AppRes.r.get("app.version.check.error.format"), err.getMessage(), err.getClass());
    message = MessageFormat.format(mUnknownErrorMessage, message);
    JOptionPane.showMessageDialog(parentComponent, message);
  }

  private void showConnectionErrorMessage(Component parentComponent, Exception e) {
    JOptionPane.showMessageDialog(
      parentComponent,
      mConnectionErrorMessage + "\n" + '(' + e.getLocalizedMessage() + ')');
  }

  private void showUpdateDialog(Component parentComponent, HashMap<String, Object> info) {
    String details = "";

    if (info != null) {
      VersionNumber version = (VersionNumber) info.get(VERSION_KEY);
      String changes = (String) info.get(CHANGES_KEY);

      if (version != null && changes != null) {
        String versionString = version.toString();

        // Details appear only when both version and changes are present, wrapped at 60 columns
        // below the main message.
        details = "\n\n" + StringUtils.wrap(AppRes.r.get("app.update.new.in.release.0.1", versionString, changes), 60);
      }
    }

    int n = JOptionPane.showConfirmDialog(parentComponent, mUpdateAvailableMessage + details, "", JOptionPane.YES_NO_OPTION,
      JOptionPane.INFORMATION_MESSAGE);

    // Yes opens the web URL through the platform; No does nothing.
    if (n == JOptionPane.YES_OPTION) {
      retrieveUpdate();
    }
  }

  private void showUpToDateMessage(Component parentComponent) {
    JOptionPane.showMessageDialog(parentComponent, mUpToDateMessage);
  }

  public void retrieveUpdate() {
    assert mWebURL != null : "Null web URL.";
    assert Platform.getPlatform() != null : "No Platform.";

    Platform.getPlatform().launchURL(mWebURL.toString());
  }

  public boolean isCheckingEnabled() {
    return mEnabled;
  }

  public boolean isCheckingInProgress() {
    return mCheckingInProgress;
  }

  public Calendar nextCheckDate() {
    return mNextCheckDate;
  }

  public void setCheckingEnabled(boolean enabled) {
    boolean oldState = mEnabled;
    mEnabled = enabled;

    fireCheckingEnabledChanged(oldState, mEnabled);
  }

  private void fireCheckingEnabledChanged(boolean oldValue, boolean newValue) {
    // Events fire only on a real change and only after a listener has created the support object.
    if (oldValue != newValue && mPropertyChangeSupport != null) {
      mPropertyChangeSupport.firePropertyChange(CHECKING_ENABLED_PROPERTY, oldValue, newValue);
    }
  }

  private void fireScheduleChanged(@NotNull Calendar oldValue, @NotNull Calendar newValue) {
    // Calendars are compared with equals, so identical times produce no event.
    if (!oldValue.equals(newValue) && mPropertyChangeSupport != null) {
      mPropertyChangeSupport.firePropertyChange(SCHEDULED_CHECK_TIME, oldValue, newValue);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Created lazily; the constructor's own registration always creates it.
    if (mPropertyChangeSupport == null) {
      mPropertyChangeSupport = new PropertyChangeSupport(this);
    }

    mPropertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (mPropertyChangeSupport != null) {
      mPropertyChangeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Selecting the toggle enables checking and clearing it disables; the change reaches the timer
   * launcher.
   */
  public void linkCheckingEnabledToToggleModel(JToggleButton.ToggleButtonModel model) {
    model.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ev) {
        Boolean isChecked = ev.getStateChange() == ItemEvent.SELECTED;
        setCheckingEnabled(isChecked);
      }
    });
  }

  public void setProxyInfo(ProxyInfo proxyInfo) {
    mProxyInfo = proxyInfo;
    // Applies the new server and port at once; proxyInfo must not be null.
    setProxy(mProxyInfo.getProxyServer(), mProxyInfo.getProxyPort());
  }

  public void linkUseProxyEnabledToToggleModel(JToggleButton.ToggleButtonModel model) {
    model.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ev) {
        Boolean isChecked = ev.getStateChange() == ItemEvent.SELECTED;

        // Unchecking or having no proxy info set means a direct connection.
        if (isChecked && mProxyInfo != null) {
          setProxy(mProxyInfo.getProxyServer(), mProxyInfo.getProxyPort());
        } else {
          clearProxy();
        }
      }
    });
  }

  public void linkProxySettingsToEditor(JTextField editor) {
    FocusListener listener = new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent ev) {
        // Losing focus re-reads the proxy info, so values edited in the field take effect.
        if (mProxyInfo != null) {
          setProxy(mProxyInfo.getProxyServer(), mProxyInfo.getProxyPort());
        }
      }
    };

    editor.addFocusListener(listener);
  }

  /**
   * Built from the application/version string, a space, "Java/" plus the java.version property,
   * and the extended platform name in parentheses.
   */
  private static String getUserAgent() {
    String userAgent;

    userAgent = mAppSlashVersion + ' ';
    userAgent += "Java/" + System.getProperty("java.version");
    userAgent += " (" + Platform.getPlatform().getExtendedPlatformName() + ')';

    return userAgent;
  }

  /**
   * Blocks on network I/O and does not touch the instance, so it can be called from any thread.
   */
  public static HashMap<String, Object> getLatestVersionInfo(URL url, Proxy proxy) throws IOException {
    URLConnection conn = NetUtils.openConnectionMaybeProxy(url, proxy);
    conn.addRequestProperty("User-Agent", getUserAgent());
    conn.connect();

    // The cast expects the connection's content to be a FilterInputStream stream.
    FilterInputStream reader = (FilterInputStream) conn.getContent();

    HashMap<String, Object> info = parseDocument(reader);
    return info;
  }

  /**
   * Reads the whole body as UTF-8 and expects a JSON object with string "version" and "changes"
   * fields, such as {"version":"2.1b3","changes":"..."}.
   */
  private static HashMap<String, Object> parseDocument(InputStream reader) throws IOException {
    try {
      String s = new String(reader.readAllBytes(), StandardCharsets.UTF_8);
      JSONObject json = new JSONObject(s);
      HashMap<String, Object> options = new HashMap<String, Object>();

      // A missing key, a non-string value or a malformed version string throws here.
      VersionNumber version = VersionNumber.parse(json.getString(VERSION_KEY));
      String changes = json.getString(CHANGES_KEY);
      options.put(VERSION_KEY, version);
      options.put(CHANGES_KEY, changes);

      return options;
    } catch (Exception err) {
      IOException i = new IOException();
      i.initCause(err);
      throw i;
    }
  }
}
