package com.lannetia.app;

import com.lorrerel.EnumPreference;

/**
 * How the display animates changes: at a fixed frame rate, or in a fixed time with as many frames
 * as the machine manages.
 */
public enum AnimationStyle implements EnumPreference {
  FixedFrameRate("fl.animation.style.fixed.frame.rate"),
  FixedDuration("fl.animation.style.fixed.duration");

  private final String displayName;

  private AnimationStyle(String resName) {
    // Looked up once, when the enum is first loaded, so the name follows the resources in effect
    // at that moment.
    displayName = FLRes.r.get(resName);
  }

  @Override
  public String toString() {
    return displayName;
  }

  @Override
  public String toPreferenceValue() {
    // The constant's name is stored, not the shown text, so saved preferences survive a change of
    // language but not a renamed constant.
    return name();
  }
}
