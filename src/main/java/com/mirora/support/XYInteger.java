/*
 * Holds a mutable int pair with value equality, so equal pairs match as hash keys.
 */
package com.mirora.support;

/** An integer point or size: x and y. */
public class XYInteger {

    public int x;
    public int y;

    public XYInteger(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XYInteger)) {
            return false;
        }
        XYInteger other = (XYInteger) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // (1,2) gives 33; the fields are public, so changing a stored key moves its hash.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
