/*
 * Holds a mutable pair of double coordinates with value equality, usable as a hash key only while
 * its fields stay unchanged.
 */
package com.mirora;

/** A point in world pixels (or screen pixels), as double x and y. */
public class Owner {

    public double x;
    public double y;

    public Owner(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Owner)) {
            return false;
        }
        Owner other = (Owner) o;
        // Double.compare makes NaN equal itself and 0.0 differ from -0.0, agreeing with the
        // doubleToLongBits hash.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
