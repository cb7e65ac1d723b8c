package com.lannetia.display;

/**
 * A shape that only decorates the diagram and stands for no element of it, so it cannot be
 * selected.
 */
public interface DecorationShape {
}
