/*
 * Keeps an integer rectangle whose edges are all inclusive and tests points against it.
 */
package com.mirora.map;

import com.mirora.PointF2;
import com.mirora.support.XYInteger;

public class IntBounds {

    public int minX = 0;
    public int maxX = 0;
    public int minY = 0;
    public int maxY = 0;

    public IntBounds() {
    }

    /**
     * The arguments go straight into minX, maxX, minY, maxY without ordering; if x1 > x2, no point
     * is inside.
     */
    public IntBounds(int x1, int x2, int y1, int y2) {
        this.minX = x1;
        this.maxX = x2;
        this.minY = y1;
        this.maxY = y2;
    }

    public boolean containsPoint(XYInteger p) {
        return (p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY);
    }

    public boolean containsIntPoint(PointF2 p) {
        // Float coordinates are compared with the int edges, so 2.5 lies inside a box running from
        // 0 to 3.
        return (!(p.x < minX || p.x > maxX || p.y < minY || p.y > maxY));
    }

}
