package com.lorrerel.notification;

public class NotificationCenter {
}
