package com.lorrerel.notification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Delivers each posted notification to the observers registered for its name (or for every name)
 * and its object (or for every object), in the order they registered.
 */
public class NotificationCenter {
  /**
   * Shared by NotificationPair and TimeCoalescingNotificationObserver; other centers are
   * independent of this one.
   */
  private static final NotificationCenter sDefaultCenter = new NotificationCenter();

  private static class Registration {
    /**
     * Set only with retain. Holding it means mWeak never clears, so such a registration stays
     * until it is removed.
     */
    final NotificationObserver mStrong;
    final WeakReference<NotificationObserver> mWeak;
    final String mName;
    final Object mObject;

    Registration(NotificationObserver observer, String name, Object object, boolean retain) {
      mStrong = retain ? observer : null;
      mWeak = new WeakReference<NotificationObserver>(observer);
      mName = name;
      mObject = object;
    }

    NotificationObserver observer() {
      return mWeak.get();
    }
  }

  /**
   * Kept in registration order, which is also the delivery order; guarded by this.
   */
  private final List<Registration> mRegistrations = new ArrayList<Registration>();

  public static NotificationCenter defaultCenter() {
    return sDefaultCenter;
  }

  /**
   * Registers the observer for notifications with the name (null: any name) from the object
   * (null: any object). With retain the center keeps the observer alive; without, it holds the
   * observer only as long as its owner does.
   */
  public synchronized void addObserver(NotificationObserver observer, String name, Object object, boolean retain) {
    mRegistrations.add(new Registration(observer, name, object, retain));
  }

  /** Removes the observer's registrations for the name and object; null matches any. */
  public synchronized void removeObserver(NotificationObserver observer, String name, Object object) {
    for (Iterator<Registration> i = mRegistrations.iterator(); i.hasNext(); ) {
      Registration r = i.next();
      NotificationObserver o = r.observer();
      // Registrations whose observer is gone are dropped here too, whatever the arguments. Objects
      // match by identity and names by equals.
      if (o == null || (o == observer && (name == null || name.equals(r.mName)) && (object == null || object == r.mObject))) {
        i.remove();
      }
    }
  }

  /** Delivers the notification now, on this thread. */
  public void postNotification(Notification notification) {
    // Matching observers are collected under the lock and called after it is released, so an
    // observer may add or remove registrations, or post, while being notified.
    List<NotificationObserver> observers = new ArrayList<NotificationObserver>();
    synchronized (this) {
      for (Iterator<Registration> i = mRegistrations.iterator(); i.hasNext(); ) {
        Registration r = i.next();
        // A null registered name or object matches anything. A notification with a null name
        // reaches only any-name registrations.
        NotificationObserver o = r.observer();
        // Dead registrations are pruned as posts pass over them.
        if (o == null) {
          i.remove();
        } else if ((r.mName == null || r.mName.equals(notification.name())) && (r.mObject == null || r.mObject == notification.object())) {
          observers.add(o);
        }
      }
    }
    for (NotificationObserver o : observers) {
      o.observeNotification(notification);
    }
  }

  /** Delivers the notification on the Swing event thread. */
  public void postNotificationToEventThread(final Notification notification) {
    SwingUtilities.invokeLater(() -> postNotification(notification));
  }
}
