package com.zaltetia.android.maps.v3.geometry;

import java.io.Serializable;

/**
 * An envelope counts as empty whenever a max is below its min; setEmpty stores min 0 and max -1 on
 * both axes for that.
 */
public class Envelope implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;

	/**
	 * Creates a null <code>Envelope</code>.
	 */
	public Envelope() {
		setEmpty();
	}

	/**
	 * Creates an <code>Envelope</code> for a region defined by a single
	 * coordinate.
	 * 
	 * @param p
	 *            the coordinate
	 */
	public Envelope(Coordinate p) {
		this(p.x, p.y, p.x, p.y);
	}

	/**
	 * Creates an <code>Envelope</code> for a region defined by two corner
	 * coordinates.
	 * 
	 * @param c1
	 *            the first corner
	 * 
	 * @param c2
	 *            the opposite corner
	 */
	public Envelope(Coordinate c1,Coordinate c2) {
		this(c1.x,c1.y,c2.x,c2.y);
	}
	
	/**
	 * 
	 * 根据一个已知的Envelope创建一个Envelope
	 */
	public Envelope(Envelope envelope){
		// A null source leaves all four fields at 0.0, which is a non-empty zero-size box at the
		// origin, not an empty envelope.
		if(envelope!=null){
			xMin = envelope.getxMin();
			yMin = envelope.getyMin();
			xMax = envelope.getxMax();
			yMax = envelope.getyMax();
		}
	}
	/**
	 * 根据一个中心点和长宽创建一个Envelope
	 */
	public Envelope(GeoPoint centerPoint,double width,double height){
		 // Width and height are split evenly around the center, e.g. center (10,20), width 4,
		 // height 2 gives x 8..12 and y 19..21.
		 xMin=centerPoint.getX()-width/2.0;
		 xMax=centerPoint.getX()+width/2.0;
		 yMin=centerPoint.getY()-height/2.0;
		 yMax=centerPoint.getY()+height/2.0;
	}
	/**
	 * Creates an <code>Envelope</code> for a region defined by two corner
	 * points, given as separate ordinates.
	 * 
	 * @param x1
	 *            the first x-value
	 * 
	 * @param y1
	 *            the first y-value
	 * 
	 * @param x2
	 *            the second x-value
	 * 
	 * @param y2
	 *            the second y-value
	 */
	public Envelope(double x1, double y1, double x2, double y2) {
		// set to the order that makes a consistent Envelope
		this.xMin = x1;
		this.xMax = x2;
		this.yMin = y1;
		this.yMax = y2;
		// Corners may come in any order; e.g. (5,1,2,3) becomes x 2..5 and y 1..3.
		if (x1 < x2) {
			this.xMin = x1;
			this.xMax = x2;
		} else {
			this.xMin = x2;
			this.xMax = x1;
		}
		if (y1 < y2) {
			this.yMin = y1;
			this.yMax = y2;
		} else {
			this.yMin = y2;
			this.yMax = y1;
		}
	}

	/**
	 * 判断一个给定点是否在当前Envelope中
	 * 
	 * @param p
	 * @return
	 */
	public boolean contains(Coordinate p) {
		return contains(p.x, p.y);
	}
	
	public boolean contains(GeoPoint point) {
		// A null or invalid point is never contained, whatever the bounds are.
		if(point==null || !point.isValid())
			return false;
		double x=point.getX();
		double y=point.getY();
		if (x < xMin || x > xMax || y < yMin || y > yMax)
			return false;
		return true;
	}
	/**
	 * Returns <code>true</code> if (x,y) lies in the interior or on the boundary of the
	 * <code>Envelope</code>.
	 * 
	 * @param x
	 *            the x-ordinate of the point
	 * @param y
	 *            the y-ordinate of the point
	 * @return <code>true</code> if <code>(x,y)</code> lies in the interior or on
	 *         the boundary of the <code>Envelope</code>
	 */
	public boolean contains(double x, double y) {
		// The bounds are inclusive, so points on the edge count as contained; an empty envelope
		// contains nothing because max is below min.
		if (x < xMin || x > xMax || y < yMin || y > yMax)
			return false;
		return true;
	}

	/**
	 * Returns <code>true</code> if the other non-empty <code>Envelope</code>
	 * lies within this one.
	 */
	public boolean contain(Envelope other) {
		// A null or empty other envelope is never contained.
		if(other==null || other.isEmpty())
			return false;
		boolean flag=contains(other.getxMin(), other.getyMin())
				&& contains(other.getxMin(), other.getyMax())
				&& contains(other.getxMax(), other.getyMax())
				&& contains(other.getxMin(), other.getyMax());
		return flag;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Envelope)) {
			return false;
		}
		Envelope otherEnvelope = (Envelope) other;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
		return Double.compare(xMin, otherEnvelope.getxMin()) == 0
				&& Double.compare(xMax, otherEnvelope.getxMax()) == 0
				&& Double.compare(yMin, otherEnvelope.getyMin()) == 0
				&& Double.compare(yMax, otherEnvelope.getyMax()) == 0;
	}

	/**
	 * Expands this <code>Envelope</code> by the same distance in all
	 * directions.
	 * 
	 * @param distance
	 *            the number of units to expand in all directions
	 */
	public void expandBy(double distance) {
		expandBy(distance, distance);
	}
	
	/**
	 * Expands this Envelope by a given distance in all directions. Both positive and
	 * negative distances are supported.
	 *
	 * @param dx the distance to expand the envelope along the the X axis
	 * @param dy the distance to expand the envelope along the the Y axis
	 */
	public void expandBy(double dx, double dy)
	{
		// An empty envelope stays empty instead of growing around its placeholder values.
		if (isEmpty()) {return;}


		// A negative distance shrinks the box; e.g. width 2 with dx -2 gives min above max, so it
		// is reset to empty below.
		xMin -= dx;
		xMax += dx;
		yMin -= dy;
		yMax += dy;


		// check for envelope disappearing
		if (xMin > xMax || yMin > yMax)
			setEmpty();
	}
	
	/**
	 * Enlarges this <code>Envelope</code> so that it contains the given point. Has
	 * no effect if the point is already on or within the envelope.
	 * 
	 * @param x
	 *            the value to lower the minimum x to or to raise the maximum x
	 *            to
	 * @param y
	 *            the value to lower the minimum y to or to raise the maximum y
	 *            to.
	 */
	public void expandToInclude(double x, double y) {
		// The first point sets a zero-size box at that point; the placeholder bounds are never
		// merged in.
		if (isEmpty()) {
			xMin = x;
			xMax = x;
			yMin = y;
			yMax = y;
		} else {
			if (x < xMin) {
				xMin = x;
			}
			if (x > xMax) {
				xMax = x;
			}
			if (y < yMin) {
				yMin = y;
			}
			if (y > yMax) {
				yMax = y;
			}
		}
	}

	public void expandToInclude(Coordinate p) {
		expandToInclude(p.x, p.y);
	}

	/**
	 * Enlarges this <code>Envelope</code> so that it contains the other
	 * <code>Envelope</code>. Has no effect if the other <code>Envelope</code> is
	 * wholly on or within the envelope.
	 * 
	 * @param other
	 *            the <code>Envelope</code> to expand to include
	 */
	public void expandToInclude(Envelope other) {
		// An empty other is ignored so its placeholder bounds never leak into this envelope.
		if (other.isEmpty()) {
			return;
		}
		if (isEmpty()) {
			xMin = other.getxMin();
			xMax = other.getxMax();
			yMin = other.getyMin();
			yMax = other.getyMax();
		} else {
			if (other.xMin < xMin) {
				xMin = other.xMin;
			}
			if (other.xMax > xMax) {
				xMax = other.xMax;
			}
			if (other.yMin < yMin) {
				yMin = other.yMin;
			}
			if (other.yMax > yMax) {
				yMax = other.yMax;
			}
		}
	}
	
	/**
	 * 计算Envelope的中心点
	 * @return 返回中心点Coordinate
	 * 
	 */
	public Coordinate centre(){
		// Callers must handle null for an empty envelope.
		if(this.isEmpty()){
			return null;
		}
		// The center is the midpoint of each axis, e.g. x 2..6 and y 0..4 give (4,2).
		return new Coordinate((this.getxMin()+this.getxMax())/2.0,(this.getyMin()+this.getyMax())/2.0);
	}
	/**
	 * 求出两个Envelope的相交部分Envelope
	 * @param other，另一个Envelope
	 * @return 返回两个Envelope相交部分Envelope
	 * 
	 */
	public Envelope intersection(Envelope other){
		// An empty result means there is no overlap; it is never null.
		if (this.isEmpty() || other.isEmpty() || !this.intersects(other))
			return new Envelope();
		// The overlap takes the larger min and the smaller max on each axis; e.g. x 0..5 and 3..8
		// give 3..5.
		double txMin = (this.xMin > other.xMin) ? this.xMin : other.xMin;
		double tyMin = (this.yMin > other.yMin) ? this.yMin : other.yMin;
		double txMax = (this.xMax < other.xMax) ? this.xMax : other.xMax;
		double tyMax = (this.yMax < other.yMax) ? this.yMax : other.yMax;
		return new Envelope(txMin, tyMin, txMax, tyMax);
	}

	/**
	 * Returns <code>true</code> if this <code>Envelope</code> intersects the other.
	 * 
	 * @param other the <code>Envelope</code> to compare
	 * 
	 * @return <code>true</code> if this <code>Envelope</code> intersects the other
	 */
	public boolean intersects(Envelope other) {
		if (this.isEmpty() || other.isEmpty())
			return false;
		// Boxes that only touch at an edge still intersect, since the tests are strict.
		return !(other.xMin > xMax || other.xMax < xMin
				|| other.yMin > yMax || other.yMax < yMin);
	}
	
	/**
	 * 判断给定点是否和envelope空间相交
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean intersects(double x, double y)
	{
		// No empty check here; an empty envelope still rejects every point because its max is
		// below its min.
		if (x > xMax) return false;
		if (x < xMin) return false;
		if (y > yMax) return false;
		if (y < yMin) return false;
		
		return true;
	}

	/**
	 * Returns <code>true</code> if this <code>Envelope</code> intersects the
	 * given point.
	 * 
	 * @param p
	 *            a <code>Coordinate</code>
	 * 
	 * @return <code>true</code> if this <code>Envelope</code> intersects the
	 *         point
	 */
	public boolean intersects(Coordinate p) {
		return intersects(p.x, p.y);
	}

	public double getxMin() {
		return xMin;
	}

	/**
	 * The setters do not reorder bounds; setting a min above its max makes the envelope empty.
	 */
	public void setxMin(double xMin) {
		this.xMin = xMin;
	}

	public double getxMax() {
		return xMax;
	}

	public void setxMax(double xMax) {
		this.xMax = xMax;
	}

	public double getyMin() {
		return yMin;
	}

	public void setyMin(double yMin) {
		this.yMin = yMin;
	}

	public double getyMax() {
		return yMax;
	}

	public void setyMax(double yMax) {
		this.yMax = yMax;
	}
	/**
	 * Returns <code>true</code> if this <code>Envelope</code> is a "null"
	 * envelope.
	 * 
	 * @return <code>true</code> if this <code>Envelope</code> is uninitialized or
	 *         is the envelope of the empty geometry.
	 */
	public boolean isEmpty() {
		if (xMax < xMin || yMax < yMin) {
			return true;
		}
		return false;
	}
	
	/**
	 * 把Envelope的四个原始数据置为空
	 */
	public void setEmpty(){
		xMin = 0.0;
		yMin = 0.0;
		xMax = -1.0;
		yMax = -1.0;
	}

	/**
	 * Returns the difference between the maximum and minimum x values.
	 * 
	 * @return max x - min x, or 0 if this is a null <code>Envelope</code>
	 */
	public double getWidth() {
		if (isEmpty()) {
			return 0;
		}
		return xMax - xMin;
	}

	/**
	 * Returns the difference between the maximum and minimum y values.
	 * 
	 * @return max y - min y, or 0 if this is a null <code>Envelope</code>
	 */
	public double getHeight() {
		if (isEmpty()) {
			return 0;
		}
		return yMax - yMin;
	}
	
	/**
	 * Null input gives null, while non-overlapping envelopes give an empty envelope.
	 */
	public static Envelope intersect(Envelope envelope1,
			Envelope envelope2) {
		if (envelope1 == null || envelope2 == null) {
			return null;
		}
		if (!envelope1.intersects(envelope2)) {
			return new Envelope();
		}
		return envelope1.intersection(envelope2);
	}
}
