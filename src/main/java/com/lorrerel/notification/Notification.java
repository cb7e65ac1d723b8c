package com.lorrerel.notification;

/**
 * A named message that an object posts through a {@link NotificationCenter}, with optional
 * details in userInfo.
 */
public class Notification {
  private final String mName;
  private final Object mObject;
  /**
   * Null when the two-argument constructor is used.
   */
  private final Object mUserInfo;

  public Notification(String name, Object object) {
    this(name, object, null);
  }

  public Notification(String name, Object object, Object userInfo) {
    mName = name;
    mObject = object;
    mUserInfo = userInfo;
  }

  public String name() {
    return mName;
  }

  /** The object that posted it (may be null). */
  public Object object() {
    return mObject;
  }

  public Object userInfo() {
    return mUserInfo;
  }

  @Override
  public String toString() {
    // userInfo is left out of the text.
    return "Notification " + mName + " from " + mObject;
  }
}
