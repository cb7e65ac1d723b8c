package com.lorrerel.notification;

import javax.swing.Timer;

/**
 * Turns a burst of notifications into one: each notification it observes restarts a wait of the
 * given seconds, and when the wait ends without another, it posts its own notification (on the
 * Swing event thread).
 */
public class TimeCoalescingNotificationObserver implements NotificationObserver {
  private final Timer mTimer;

  public TimeCoalescingNotificationObserver(final String name, final Object object, final Object userInfo, double seconds) {
    // Swing timers fire on the event thread, so the notification is posted there. For example,
    // 0.25 seconds becomes 250 ms.
    mTimer = new Timer((int) Math.round(seconds * 1000),
        e -> NotificationCenter.defaultCenter().postNotification(new Notification(name, object, userInfo)));
    mTimer.setRepeats(false);
  }

  public void setDelay(double seconds) {
    // A restart waits the initial delay, so this changes the wait for the next burst.
    mTimer.setInitialDelay((int) Math.round(seconds * 1000));
  }

  @Override
  public void observeNotification(Notification notification) {
    // The timer fires once, so each call pushes its single firing back.
    mTimer.restart();
  }
}
