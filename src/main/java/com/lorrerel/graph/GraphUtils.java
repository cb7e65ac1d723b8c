package com.lorrerel.graph;

public class GraphUtils {
  /**
   * The EID that a display key stands for: an EID itself, or the element of an AID part. Any
   * other key gives null.
   */
  public static EID eidForKey(Object key) {
    // AID is tested first; a key of neither type, including null, yields null.
    if (key instanceof AID) {
      return ((AID) key).eid();
    }
    return key instanceof EID ? (EID) key : null;
  }
}
