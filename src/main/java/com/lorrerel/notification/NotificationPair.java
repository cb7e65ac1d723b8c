package com.lorrerel.notification;

import java.util.Vector;

/**
 * A notification name and its observer, kept so that a set of observers can be moved together
 * from one observed object to another.
 */
public class NotificationPair {
  private final String mName;
  private final NotificationObserver mObserver;

  public NotificationPair(String name, NotificationObserver observer) {
    mName = name;
    mObserver = observer;
  }

  public static void pushNotificationPair(Vector<NotificationPair> pairs, String name, NotificationObserver observer) {
    pairs.add(new NotificationPair(name, observer));
  }

  /**
   * Registers each pair retained, so the center keeps the observers alive until
   * removeObserversForObject.
   */
  public static void addObserversForObject(Vector<NotificationPair> pairs, Object object) {
    for (NotificationPair p : pairs) {
      NotificationCenter.defaultCenter().addObserver(p.mObserver, p.mName, object, true);
    }
  }

  /**
   * Removes only the registrations for this object, matched by identity. A null object removes the
   * pairs' registrations for every object.
   */
  public static void removeObserversForObject(Vector<NotificationPair> pairs, Object object) {
    for (NotificationPair p : pairs) {
      NotificationCenter.defaultCenter().removeObserver(p.mObserver, p.mName, object);
    }
  }
}
