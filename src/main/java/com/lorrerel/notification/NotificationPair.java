package com.lorrerel.notification;

public class NotificationPair {
}
