package com.lorrerel.notification;

public class Notification {
}
