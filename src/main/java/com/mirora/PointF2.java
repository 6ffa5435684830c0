/*
 * Mutable float x/y pair; equals compares both coordinates with exact float equality, and the text
 * form is "x:<x>|y:<y>".
 */
package com.mirora;

public class PointF2 {
	public PointF2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float x;
	public float y;

	public String toString() {
		return "x:"+x+"|y:"+y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PointF2)) {
			return false;
		}
		PointF2 p = (PointF2)o;
		return p.x==x && p.y==y;
	}
}
