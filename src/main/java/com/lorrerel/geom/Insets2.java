/*
 * Holds four edge insets as two Delta2 values, min for left and top and max for right and bottom,
 * and converts to and from java.awt.Insets. Fields are final, and negate and add return new
 * instances.
 */
package com.lorrerel.geom;

import java.awt.Insets;
import java.util.Objects;

public class Insets2 {
    public final Delta2 min;
    public final Delta2 max;

    public Insets2(double d) {
        // Both fields share one Delta2 instance.
        min = max = new Delta2(d, d);
    }

    public Insets2(double left, double top, double right, double bottom) {
        min = new Delta2(left, top);
        max = new Delta2(right, bottom);
    }

    public Insets2(Delta2 min, Delta2 max) {
        this.min = min;
        this.max = max;
    }

    public Insets2(Insets insets) {
        this(insets.left, insets.top, insets.right, insets.bottom);
    }

    /**
     * java.awt.Insets takes top, left, bottom, right, so dy comes before dx; the int casts
     * truncate toward zero, so 2.9 becomes 2.
     */
    public Insets asInsets() { return new Insets((int)min.dy, (int)min.dx, (int)max.dy, (int)max.dx); }

    public Insets2 negate() { return new Insets2(min.negate(), max.negate()); }

    public Insets2 add(Insets2 insets) { return new Insets2(min.dx + insets.min.dx, min.dy + insets.min.dy, max.dx + insets.max.dx, max.dy + insets.max.dy); }

    /**
     * Width and height sum opposite sides, so left 3 and right 5 give a width of 8.
     */
    public double width() { return min.dx + max.dx; }

    public double height() { return min.dy + max.dy; }

    public Delta2 size() { return new Delta2(width(), height()); }

    public double getLeft() { return min.dx; }

    public double getTop() { return min.dy; }

    public double getRight() { return max.dx; }

    public double getBottom() { return max.dy; }

    public static final Insets2 ZERO = new Insets2(Delta2.ZERO, Delta2.ZERO);

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Insets2)) {
            return false;
        }
        Insets2 other = (Insets2)obj;
        return min.equals(other.min) && max.equals(other.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return "Insets2(" + min + ", " + max + ")";
    }
}
