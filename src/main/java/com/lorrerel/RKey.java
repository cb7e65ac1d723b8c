package com.lorrerel;

/**
 * The key that a shape on screen is known by (an element's EID, or the AID of one of its parts).
 */
public interface RKey {
}
