/*
 * Checks that a time-coalescing observer turns three NEED_LAYOUT posts for one object into a
 * single DO_LAYOUT post, ignoring a post for another object. Posting happens on the Swing event
 * thread, and the test waits well past the observer's 0.05 delay. A second check shows that a
 * removed observer no longer receives posts.
 */
package com.lorrerel.notification;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class NotificationCenterTest {
  @Test
  void aBurstOfNotificationsFromOneObjectBecomesOneCoalescedNotification() throws Exception {
    NotificationCenter center = NotificationCenter.defaultCenter();
    Object doc = new Object();
    Object otherDoc = new Object();
    List<Notification> layouts = new ArrayList<Notification>();
    NotificationObserver needLayout = new TimeCoalescingNotificationObserver("DO_LAYOUT", doc, null, 0.05);
    NotificationObserver doLayout = layouts::add;
    center.addObserver(needLayout, "NEED_LAYOUT", doc, false);
    center.addObserver(doLayout, "DO_LAYOUT", null, false);

    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < 3; i++) {
        center.postNotification(new Notification("NEED_LAYOUT", doc));
      }
      center.postNotification(new Notification("NEED_LAYOUT", otherDoc));
    });
    // Sleeping 300 ms outlasts the 0.05 delay; the empty invokeAndWait then lets any work already
    // queued on the event thread finish before the list is read.
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, layouts.size());
    assertSame(doc, layouts.get(0).object());

    center.removeObserver(doLayout, null, null);
    center.postNotification(new Notification("DO_LAYOUT", doc));
    assertEquals(1, layouts.size());
    // Both observers are removed so neither stays registered on the default center after the test.
    center.removeObserver(needLayout, null, null);
  }
}
