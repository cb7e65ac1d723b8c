package com.lorrerel.notification;

public class TimeCoalescingNotificationObserver implements NotificationObserver {
}
