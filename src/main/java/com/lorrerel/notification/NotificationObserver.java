/*
 * Receives each notification a NotificationCenter delivers, called on the posting thread outside
 * the center's lock.
 */
package com.lorrerel.notification;

public interface NotificationObserver {
  void observeNotification(Notification notification);
}
