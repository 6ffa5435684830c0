/*
 * Turns one building footprint into extruded geometry in NIO buffers. addToVertexBuffer emits a
 * top and a ground vertex per point. getSegmentNum counts segments so callers can size the index
 * buffers. saveIndexesInfo then fills those buffers with roof fan triangles, wall quads split by
 * edge direction, and shadow lines, all offset to this outline's place in a shared vertex buffer.
 * Outlines sort tallest first.
 */
package com.mirora.atlas;

import com.pellatec.tiles.Logger;
import com.mirora.support.XYIntegerWithTag;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BuildingOutline implements Comparable<BuildingOutline> {
	
	public static class SegmentStats {
		public int segmentCount = 0;
		public int horizontalCount = 0;
		public int verticalCount = 0;
		public int visibleCount = 0;
	}
	
	public XYIntegerWithTag[] outlinePoints;
	public int pointNum;
	public int[] piecesIdx;
	public int height;
	
	public static final int MAX_BUILDING_HEIGHT = 2048;
	
	public static final float BUILDING_FADING_DURATION = 300;
	
	public BuildingOutline(XYIntegerWithTag[] outlinePoints, 
			int[] piecesIdx, int height) {
		this.outlinePoints = outlinePoints;
		this.pointNum = outlinePoints.length;
		this.piecesIdx = piecesIdx;
		// 高度放大为9倍
		this.height = (height << 3) + height;
		// Example: a height of 300 becomes 2700 after scaling, so it is clamped to 2048 and a
		// warning is logged.
		if (this.height > MAX_BUILDING_HEIGHT) {
			Logger.warn("heigth", "height: " + this.height);
			this.height = MAX_BUILDING_HEIGHT;
		}
	}
	
	/**
	 * Point i yields vertex 2i (top, z = -height) and vertex 2i+1 (ground, z = 0), counted from
	 * this outline's start. saveIndexesInfo relies on that layout, and the buffer needs room for
	 * six floats per point.
	 */
	public void addToVertexBuffer(FloatBuffer vertexBuffer) {
		for (int i = 0; i < outlinePoints.length; i++) {
			vertexBuffer.put(outlinePoints[i].x);
			vertexBuffer.put(outlinePoints[i].y);
			vertexBuffer.put(0 - height);
			vertexBuffer.put(outlinePoints[i].x);
			vertexBuffer.put(outlinePoints[i].y);
			vertexBuffer.put(0);
		}
	}
	
	/**
	 * A piece ends one point before the next piece's start, and every point except a piece's last
	 * opens a segment to the following point. Example: 7 points with piecesIdx {4} give pieces 0-3
	 * and 4-6, so 3 + 2 = 5 segments. Tag bit 0x8 on a segment's first point counts it but marks
	 * it not visible.
	 */
	public SegmentStats getSegmentNum() {
		SegmentStats segmentStats = new SegmentStats();
		
		int pieceBegin = 0, pieceEnd;
		int subPieceNum = piecesIdx.length + 1;
		for (int currentPiece = 0; currentPiece < subPieceNum; currentPiece++) {
			if (currentPiece > 0) {
				pieceBegin = piecesIdx[currentPiece - 1];
			}
			
			if (currentPiece == subPieceNum - 1) {
				pieceEnd = outlinePoints.length - 1;
			} else {
				pieceEnd = piecesIdx[currentPiece] - 1;
			}
		
			for (int i = pieceBegin; i < pieceEnd; i++) {
				segmentStats.segmentCount++;
				if ((outlinePoints[i].tag & 0x8) > 0) {
					continue;
				}
				
				segmentStats.visibleCount++;
				
				if (Math.abs(outlinePoints[i].y - outlinePoints[i+1].y) 
						> Math.abs(outlinePoints[i].x - outlinePoints[i + 1].x)) {
					segmentStats.horizontalCount++;
				} else {
					segmentStats.verticalCount++;
				}
			}
		}
		return segmentStats;
	}
	
	/**
	 * indexCount is this outline's first vertex index in the shared buffer, and indices are cast
	 * to short, so indexCount + 2 * pointNum must fit a short. Buffer room follows getSegmentNum:
	 * 3 roof indices per segment, plus 2 shadow and 6 wall indices per visible segment.
	 */
	public void saveIndexesInfo(ShortBuffer indexBuffer, 
			ShortBuffer indexBufferVertical, ShortBuffer indexBufferOutline, ShortBuffer indexBufferShadowOutline, int indexCount) {
		int pieceBegin = 0, pieceEnd;
		int subPieceNum = piecesIdx.length + 1;
		for (int currentPiece = 0; currentPiece < subPieceNum; currentPiece++) {
			if (currentPiece > 0) {
				pieceBegin = piecesIdx[currentPiece - 1];
			}
			
			if (currentPiece == subPieceNum - 1) {
				pieceEnd = outlinePoints.length - 1;
			} else {
				pieceEnd = piecesIdx[currentPiece] - 1;
			}
			
            // Roof triangles fan out from the top vertex of the piece's first point, and hidden
            // segments get them too.
            int outIndexCount = pieceBegin << 1;
			int top = indexCount + outIndexCount;
			for (int i = pieceBegin; i < pieceEnd; i++) {
				indexBuffer.put((short)top);
				indexBuffer.put((short)(indexCount + ((i + 1) << 1)));
				indexBuffer.put((short)(indexCount + (i << 1)));
				
				if ((outlinePoints[i].tag & 0x8) > 0) {
					continue;
				}
				
				// innerLeft and innerRight are the top vertices of points i and i+1; adding 1
				// gives their ground vertices, so the two triangles below cover the wall quad.
				int innerLeft, innerRight;
				innerLeft = indexCount + (i << 1);
				innerRight = indexCount + ((i + 1) << 1);

				indexBufferShadowOutline.put((short)innerRight);
				indexBufferShadowOutline.put((short)innerLeft);
				
				if (Math.abs(outlinePoints[i].y - outlinePoints[i+1].y) 
						> Math.abs(outlinePoints[i].x - outlinePoints[i + 1].x)) {
					indexBufferOutline.put((short)innerLeft);
					indexBufferOutline.put((short)(innerLeft + 2));
					indexBufferOutline.put((short)(innerLeft + 1));
					
					indexBufferOutline.put((short)(innerLeft + 1));
					indexBufferOutline.put((short)(innerLeft + 2));
					indexBufferOutline.put((short)(innerLeft + 3));
				} else {
					indexBufferVertical.put((short)innerLeft);
					indexBufferVertical.put((short)(innerLeft + 2));
					indexBufferVertical.put((short)(innerLeft + 1));
					
					indexBufferVertical.put((short)(innerLeft + 1));
					indexBufferVertical.put((short)(innerLeft + 2));
					indexBufferVertical.put((short)(innerLeft + 3));
				}
			}
		}
	}
	
	public int getPointNum() {
		return pointNum;
	}

	/**
	 * Taller outlines come first: heights 2048 and 900 compare as -1.
	 */
	@Override
	public int compareTo(BuildingOutline another) {
		if (this.height > another.height) {
			return -1;
		} else if (this.height < another.height) {
			return 1;
		} else {
			return 0;
		}
	}
}
