package com.lorrerel.notification;

public interface NotificationObserver {
}
