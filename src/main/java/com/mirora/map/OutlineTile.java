/*
 * Holds one map tile's labels, its raster bitmap and the combined geometry of its building
 * outlines, and draws that geometry with OpenGL ES 1.1 buffer objects. The constructor sorts the
 * outlines and sums their point and segment counts. It uses those sums to size one shared vertex
 * buffer and four index buffers, then fills them. drawOutlines uploads those buffers on first use
 * into buffer names taken from a BufferPool or newly generated, then draws lines and three
 * triangle sets at an offset built from the tile's origin; releaseVbos gives the names back.
 * Separately, the texture methods turn the bitmap into a GL texture and recycle the bitmap once
 * uploaded, and all GL work needs a current GL context on the calling thread.
 */
package com.mirora.map;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.mapengine.MapConstants;
import com.pellatec.tiles.Logger;
import com.pellatec.tiles.TileKey;
import com.mirora.PointF2;
import com.mirora.atlas.BuildingOutline;
import com.mirora.atlas.Label;
import com.mirora.support.XYInteger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class OutlineTile {

	/**
	 * Stored as passed to the constructor and exposed for callers.
	 */
	public Label[] labels;
	
	/**
	 * Source image for the tile texture; a texture method that copies it to GL successfully
	 * recycles it and sets this to null, so null after an upload is expected.
	 */
	public Bitmap bitmap = null;

	/**
	 * GL texture name owned by this tile, 0 while none has been created or adopted; once it is
	 * non-zero the texture methods return it unchanged.
	 */
	public int textureId = 0;
	
	/**
	 * originX and originY are set only when the outline list is non-empty; drawOutlines measures
	 * them against the tile key's column and row to place the geometry.
	 */
	public int originX;
	
	public int originY;
	
	public int level;

	// FloatBuffer for vertex-array
	private FloatBuffer vertexBuffer;
	
	// ShortBuffer for triangle indexes
	private ShortBuffer triangleIndexBuffer;
	
	// ShortBuffer for triangle indexes
	private ShortBuffer fanIndexBuffer;
	
	// ShortBuffer for triangle indexes
	private ShortBuffer strokeIndexBuffer;
	
	// ShortBuffer for line indexes
	private ShortBuffer lineIndexBuffer;
	
	/**
	 * Total points over all outlines; while it is 0, drawOutlines draws nothing.
	 */
	private int pointCount = 0;

	/**
	 * Names of the GL buffers for the five CPU buffers above; 0 means not uploaded yet, and
	 * uploadVbos only fills the ones that are still 0.
	 */
	private int vertexVbo = 0;
	
	private int triangleVbo = 0;

	private int fanVbo = 0;
	
	private int strokeVbo = 0;
	
	private int lineVbo = 0;
	
	/**
	 * Only stored and returned here; drawing does not depend on it.
	 */
	private boolean visible;
	
	/**
	 * drawOutlines passes the same gray levels as literals, each byte divided by 255, e.g. 0xBB =
	 * 187 and 187 / 255 ≈ 0.7333 for the line color.
	 */
	private static final int COLOR_DARKEST = 0xBBBBBB;
	private static final int COLOR_DARK = 0xD7D7D7;
	private static final int COLOR_MID = 0xC7C7C7;
	private static final int COLOR_LIGHT = 0xE7E7E7;
	/**
	 * Alpha given with every color in drawOutlines.
	 */
	private static final float ALPHA = 0.6f;
	
	/**
	 * Sum of every outline's segment statistics; its counts size the four index buffers and the
	 * draw calls, and it stays null when the outline list is null.
	 */
	private BuildingOutline.SegmentStats segmentCounts = null;
	
	/**
	 * Builds all geometry on the CPU and makes no GL calls of its own, so it can run before
	 * buffers are uploaded.
	 */
	public OutlineTile(Label[] labels, Bitmap b, BuildingOutline[] buildingOutlineList, int originX, int originY, int level) {
		this.labels = labels;
		this.bitmap = b;
		
		// With no outline list the tile keeps only labels and bitmap; segmentCounts stays null,
		// which drawOutlines treats as nothing to draw.
		if (buildingOutlineList == null) {
			return;
		}
		
		segmentCounts = new BuildingOutline.SegmentStats();
		// An empty list leaves origin and level at 0; pointCount then stays 0, so drawing is
		// skipped anyway.
		if (buildingOutlineList.length > 0) {
			this.originX = originX;
			this.originY = originY;
			this.level = level;
		}
		
		// Sorts the caller's array in place by BuildingOutline's natural ordering; that order
		// fixes where each outline's vertices and indices land in the shared buffers.
		Arrays.sort(buildingOutlineList);
		
		for(BuildingOutline buildingOutline : buildingOutlineList) {
			pointCount += buildingOutline.getPointNum();
		}
		
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(pointCount * 3 * 8);
		// GL reads these bytes directly, so every buffer here must use the device's native byte
		// order.
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		// allocates the memory from the byte buffer
		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.clear();
		
		for(BuildingOutline buildingOutline : buildingOutlineList) {
			// Totals each kind of segment so every index buffer can be allocated at its exact size
			// before any outline writes to it.
			BuildingOutline.SegmentStats _counts = buildingOutline.getSegmentNum();
			segmentCounts.segmentCount += _counts.segmentCount;
			segmentCounts.verticalCount += _counts.verticalCount;
			segmentCounts.horizontalCount += _counts.horizontalCount;
			segmentCounts.visibleCount += _counts.visibleCount;
		}
		
		// 3 shorts of length 2 bytes each
		ByteBuffer triangleByteBuffer = ByteBuffer.allocateDirect(segmentCounts.segmentCount * 3 * 2);
		triangleByteBuffer.order(ByteOrder.nativeOrder());
		triangleIndexBuffer = triangleByteBuffer.asShortBuffer();
		triangleIndexBuffer.clear();
		
		// 12 is the length of two indexes with border
		// and 3 shorts of length 2 bytes each
		ByteBuffer strokeByteBuffer = ByteBuffer.allocateDirect(segmentCounts.verticalCount * 2 * 3 * 2);
		strokeByteBuffer.order(ByteOrder.nativeOrder());
		strokeIndexBuffer = strokeByteBuffer.asShortBuffer();
		strokeIndexBuffer.clear();
		
		// 12 is the length of two indexes with border
		// and 3 shorts of length 2 bytes each
		ByteBuffer fanByteBuffer = ByteBuffer.allocateDirect(segmentCounts.horizontalCount * 2 * 3 * 2);
		fanByteBuffer.order(ByteOrder.nativeOrder());
		fanIndexBuffer = fanByteBuffer.asShortBuffer();
		fanIndexBuffer.clear();
		
		
		// 4 is the length of 2 shorts of length 2 bytes each
		ByteBuffer lineByteBuffer = ByteBuffer.allocateDirect(segmentCounts.visibleCount * 2 * 2);
		lineByteBuffer.order(ByteOrder.nativeOrder());
		lineIndexBuffer = lineByteBuffer.asShortBuffer();
		lineIndexBuffer.clear();
		
		
		// offset is the index of the current outline's first vertex in the shared vertex buffer;
		// saveIndexesInfo adds it so each outline's indices point at its own vertices, e.g.
		// outlines of 4 and 6 points get offsets 0 and 8.
		int offset = 0;
		for (BuildingOutline buildingOutline : buildingOutlineList) {
			buildingOutline.addToVertexBuffer(vertexBuffer);
			// Indices are drawn as unsigned 16-bit values, so the tile's total vertex count, twice
			// pointCount, must stay below 65536.
			buildingOutline.saveIndexesInfo(triangleIndexBuffer, strokeIndexBuffer, fanIndexBuffer, lineIndexBuffer, offset);
			
			offset += (buildingOutline.getPointNum() << 1);// << 1相当于 * 2, the top and bottom point is the same, *2
		}
		
		// set pointer to start
		vertexBuffer.position(0);
		triangleIndexBuffer.position(0);
		strokeIndexBuffer.position(0);
		fanIndexBuffer.position(0);
		lineIndexBuffer.position(0);
	}

	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * For each buffer whose name is still 0, first asks bufferPool.obtainBuffer; when that returns
	 * 0 a fresh name is generated, filled and registered with addBuffer, otherwise the pooled name
	 * is filled. GL_ARRAY_BUFFER is left bound to vertexVbo, which glVertexPointer in drawOutlines
	 * relies on.
	 */
	private void uploadVbos(BufferPool bufferPool) {
		if (vertexVbo == 0) {
			// vbo does not exists
			vertexVbo = bufferPool.obtainBuffer();
			if (vertexVbo == 0) {
				// glGenBuffers writes one new name into slot 0 of this one-element buffer.
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.position(0);
				GLES11.glGenBuffers(1, idBuffer);
				vertexVbo = idBuffer.get(0);
				Logger.debug("vbo", "init vbo : " + vertexVbo);
				GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVbo);
				GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,// target
						pointCount * 3 * 8,// size (number of bytes)
						vertexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
				bufferPool.addBuffer(vertexVbo);
			} else {
				Logger.debug("vbo", "get vbo : " + vertexVbo);
				GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVbo);
				// A pooled name may hold earlier data; glBufferData replaces its whole store with
				// this tile's vertices.
				GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,// target
						pointCount * 3 * 8,// size (number of bytes)
						vertexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
			}
		}

		// Element-array uploads change only the GL_ELEMENT_ARRAY_BUFFER binding, so the vertex
		// binding made above survives.
		if (triangleVbo == 0) {
			// vbo does not exists
			triangleVbo = bufferPool.obtainBuffer();
			if (triangleVbo == 0) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.position(0);
				GLES11.glGenBuffers(1, idBuffer);
				triangleVbo = idBuffer.get(0);
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, triangleVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.segmentCount * 3 * 2,// size (number of bytes)
						triangleIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage 
				bufferPool.addBuffer(triangleVbo);
			} else {
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, triangleVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.segmentCount * 3 * 2,// size (number of bytes)
						triangleIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
			}
		}

		if (fanVbo == 0) {
			// vbo does not exists
			fanVbo = bufferPool.obtainBuffer();
			if (fanVbo == 0) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.position(0);
				GLES11.glGenBuffers(1, idBuffer);
				fanVbo = idBuffer.get(0);
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, fanVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.horizontalCount * 2 * 3 * 2,// size (number of bytes)
						fanIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
				bufferPool.addBuffer(fanVbo);
			} else {
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, fanVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.horizontalCount * 2 * 3 * 2,// size (number of bytes)
						fanIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
			}
		}

		if (strokeVbo == 0) {
			// vbo does not exists
			strokeVbo = bufferPool.obtainBuffer();
			if (strokeVbo == 0) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.position(0);
				GLES11.glGenBuffers(1, idBuffer);
				strokeVbo = idBuffer.get(0);
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, strokeVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.verticalCount * 2 * 3 * 2,// size (number of bytes)
						strokeIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage 
				bufferPool.addBuffer(strokeVbo);
			} else {
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, strokeVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.verticalCount * 2 * 3 * 2,// size (number of bytes)
						strokeIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
			}
		}

		if (lineVbo == 0) {
			// vbo does not exists
			lineVbo = bufferPool.obtainBuffer();
			if (lineVbo == 0) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.position(0);
				GLES11.glGenBuffers(1, idBuffer);
				lineVbo = idBuffer.get(0);
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, lineVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.visibleCount * 2 * 2,// size (number of bytes)
						lineIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
				bufferPool.addBuffer(lineVbo);
			} else {
				GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, lineVbo);
				GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
						segmentCounts.visibleCount * 2 * 2,// size (number of bytes)
						lineIndexBuffer,// data
						GLES11.GL_STATIC_DRAW);// usage
			}
		}
	}
	
	/**
	 * Shrinks each uploaded buffer's store to zero bytes, then offers the name back to the pool;
	 * when releaseBuffer returns false the name is deleted from GL instead. Must run with the GL
	 * context that created the buffers.
	 */
	public void releaseVbos(BufferPool bufferPool) {
		if (vertexVbo != 0) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVbo);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,// target
					0,// size (number of bytes)
					vertexBuffer,// data
					GLES11.GL_STATIC_DRAW);// usage
			if (!bufferPool.releaseBuffer(vertexVbo)) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.put(0, vertexVbo);
				idBuffer.position(0);
				GLES11.glDeleteBuffers(1, idBuffer);
			}
		}

		if (triangleVbo != 0) {
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, triangleVbo);
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
					0,// size (number of bytes)
					triangleIndexBuffer,// data
					GLES11.GL_STATIC_DRAW);// usage
			if (!bufferPool.releaseBuffer(triangleVbo)) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.put(0, triangleVbo);
				idBuffer.position(0);
				GLES11.glDeleteBuffers(1, idBuffer);
			}
		}

		if (fanVbo != 0) {
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, fanVbo);
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
					0,// size (number of bytes)
					fanIndexBuffer,// data
					GLES11.GL_STATIC_DRAW);// usage
			if (!bufferPool.releaseBuffer(fanVbo)) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.put(0, fanVbo);
				idBuffer.position(0);
				GLES11.glDeleteBuffers(1, idBuffer);
			}
		}

		if (strokeVbo != 0) {
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, strokeVbo);
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
					0,// size (number of bytes)
					strokeIndexBuffer,// data
					GLES11.GL_STATIC_DRAW);// usage
			if (!bufferPool.releaseBuffer(strokeVbo)) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.put(0, strokeVbo);
				idBuffer.position(0);
				GLES11.glDeleteBuffers(1, idBuffer);
			}
		}

		if (lineVbo != 0) {
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, lineVbo);
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER,// target
					0,// size (number of bytes)
					lineIndexBuffer,// data
					GLES11.GL_STATIC_DRAW);// usage
			if (!bufferPool.releaseBuffer(lineVbo)) {
				final IntBuffer idBuffer = IntBuffer.allocate(1);
				idBuffer.clear();
				idBuffer.put(0, lineVbo);
				idBuffer.position(0);
				GLES11.glDeleteBuffers(1, idBuffer);
			}
		}
	
	}
	
	/**
	 * Draws this tile's geometry shifted to its screen place and always returns 0. The translation
	 * applied before the draws is reversed after them. Buffers are uploaded on the first call;
	 * later calls only rebind the vertex buffer.
	 */
	public int drawOutlines(XYInteger mapCenterPoint, TileKey tileKey, PointF2 tmpPointF2, float zoomScale, BufferPool bufferPool) {
		// A tile built from a null outline list or one without points draws nothing.
		if (segmentCounts == null || pointCount == 0)
			return 0;

		int tileSize = MapConstants.TILE_SIZE;
		
		// Pixel offset: map center plus the shift in tmpPointF2, plus whole tiles between origin
		// and key, minus half a tile; e.g. originX two columns right of tileKey.column with zero
		// center and shift gives 2 × tileSize − tileSize / 2 = 1.5 tiles.
		float px = mapCenterPoint.x + tmpPointF2.x + (originX - tileKey.column) * tileSize - (tileSize >> 1);
		// Rows are subtracted the other way round (row − originY), so a larger origin row moves
		// the geometry toward smaller y.
		float py = mapCenterPoint.y + tmpPointF2.y + (tileKey.row - originY) * tileSize - (tileSize >> 1);

		// uploadVbos leaves the vertex buffer bound, so only the already-uploaded path has to bind
		// it here.
		if(vertexVbo == 0) {
			// upload vertex and index buffers to vbos
			uploadVbos(bufferPool);
		} else {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVbo);
		}
		// With a buffer bound to GL_ARRAY_BUFFER, the last argument of the following
		// glVertexPointer is a byte offset into vertexVbo, reading 3 tightly packed floats per
		// vertex.
		GLES11.glTranslatef(px, py, 0);

		// Point to our vertex buffer
		GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);

		// 画线
		GLES11.glColor4f(
				0.73333335f,
				0.73333335f,
				0.73333335f,
				ALPHA
				);
		// Lines first: visibleCount × 2 indices, one GL line per visible segment.
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, lineVbo);
		GLES11.glDrawElements(GLES11.GL_LINES, segmentCounts.visibleCount * 2, // amount of indices to render
				GLES11.GL_UNSIGNED_SHORT, // type of the indices
				0);
		
		// 画三角形
		GLES11.glColor4f(
				0.90588236f,
				0.90588236f,
				0.90588236f, 
				ALPHA
				);
		// Then one triangle per segment, segmentCount × 3 indices.
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, triangleVbo);
		GLES11.glDrawElements(GLES11.GL_TRIANGLES, segmentCounts.segmentCount * 3, // amount of indices to render
				GLES11.GL_UNSIGNED_SHORT, // type of the indices
				0);
		

		
		GLES11.glColor4f(
				0.84313726f,
				0.84313726f,
				0.84313726f,
				ALPHA
				);

		// Two triangles per vertical segment, e.g. 5 vertical segments draw 30 indices.
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, strokeVbo);
		GLES11.glDrawElements(GLES11.GL_TRIANGLES, segmentCounts.verticalCount * 2 * 3, // amount of indices to render
				GLES11.GL_UNSIGNED_SHORT, // type of the indices
				0);
		

		// 画三角形
		GLES11.glColor4f(
				0.78039217f,
				0.78039217f,
				0.78039217f,
				ALPHA
				);
		// Two triangles per horizontal segment, drawn last.
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, fanVbo);
		GLES11.glDrawElements(GLES11.GL_TRIANGLES, segmentCounts.horizontalCount * 2 * 3, // amount of indices to render
				GLES11.GL_UNSIGNED_SHORT, // type of the indices
				0);
		
		
		// Reverses the earlier translation so the next tile starts from the caller's matrix.
		GLES11.glTranslatef(-px, -py, 0);
		
		return 0;
	}
	
	/**
	 * Returns the single name glGenTextures writes into slot 0; the texture has no storage until
	 * an image is uploaded.
	 */
	private int createTextureId() {
		final IntBuffer idBuffer = IntBuffer.allocate(1);
		idBuffer.clear();
		idBuffer.position(0);
		GLES10.glGenTextures(1, idBuffer);

		return idBuffer.get(0);
	}
	
	/**
	 * Same as the variant above, but through the given GL10 object.
	 */
	private int createTextureId(GL10 gl) {
		final IntBuffer idBuffer = IntBuffer.allocate(1);
		idBuffer.clear();
		idBuffer.position(0);
		gl.glGenTextures(1, idBuffer);

		return idBuffer.get(0);
	}

	/**
	 * 0 means no texture, so there is nothing to delete.
	 */
	private void deleteTexture(int textureId) {
		if (textureId == 0) {
			return;
		}
		final IntBuffer idBuffer = IntBuffer.allocate(1);
		idBuffer.clear();
		idBuffer.put(0, textureId);
		idBuffer.position(0);
		GLES10.glDeleteTextures(1, idBuffer);
	}
	
	private void deleteTexture(GL10 gl, int textureId) {
		if (textureId == 0) {
			return;
		}
		final IntBuffer idBuffer = IntBuffer.allocate(1);
		idBuffer.clear();
		idBuffer.put(0, textureId);
		idBuffer.position(0);
		gl.glDeleteTextures(1, idBuffer);
	}

	/**
	 * Copies the bitmap into the given existing texture and keeps its id.
	 */
	public int applyTexture(int textureId) throws Exception {
		// Only a tile without a texture adopts the given one; once set, the stored id is returned
		// without touching GL, and a zero argument returns 0 and changes nothing.
		if (this.textureId == 0) {
			if (textureId == 0) {
				return 0;
			}
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_S,GLES10.GL_CLAMP_TO_EDGE);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T,GLES10.GL_CLAMP_TO_EDGE);

			// texSubImage2D writes into existing storage from (0,0), so the given texture must
			// already be allocated at least as large as the bitmap.
			GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			// The pixels now live in GL, so the bitmap's memory is freed and the reference
			// dropped; the image cannot be uploaded again from this tile.
			bitmap.recycle();
			bitmap = null;

			this.textureId = textureId;
		}
		return this.textureId;
	}

	/**
	 * Creates a new texture from the bitmap without keeping it.
	 */
	public int loadBitmapTexture() {
		// Each call generates a new texture name that the caller then owns; the bitmap is neither
		// recycled nor stored, so two calls yield two textures.
		if (null == bitmap)
			return 0;

		int id = createTextureId();

		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, id);

		try {
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
	        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
	        
	        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		} catch (Exception ex) {
			// On a failed upload the generated name is deleted and 0 returned.
			deleteTexture(id);
			id = 0;
		}

		return id;
	}

	public int getOrCreateTexture() {
		// Builds the tile's own texture once; texImage2D allocates storage at the bitmap's size,
		// and after success the bitmap is recycled, so later calls just return the cached id.
		if (textureId == 0) {
			if (bitmap == null) {
				return 0;
			}

			textureId = createTextureId();

			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

			try {
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		        
		        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
				
				bitmap.recycle();
				bitmap = null;
			} catch (Exception ex) {
				// On failure the name is deleted and reset to 0 while the bitmap is kept, so a
				// later call can try again.
				deleteTexture(textureId);
				textureId = 0;
			}
		}

		return textureId;
	}

	
	/**
	 * Copies the bitmap into the given existing texture and keeps its id.
	 */
	public int applyTexture(GL10 gl, int textureId) throws Exception {
		// Same rules as the variant above, with binding and parameters issued through gl.
		if (this.textureId == 0) {
			if (textureId == 0) {
				return 0;
			}
			gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

			gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
			gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
			gl.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_S,GLES10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T,GLES10.GL_CLAMP_TO_EDGE);

			GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			bitmap.recycle();
			bitmap = null;

			this.textureId = textureId;
		}
		return this.textureId;
	}

	/**
	 * Same lazy creation and retry-on-failure rules as getOrCreateTexture(), with name creation,
	 * parameters and deletion going through gl.
	 */
	public int getOrCreateTexture(GL10 gl) {
		if (textureId == 0) {
			if (bitmap == null) {
				return 0;
			}

			textureId = createTextureId(gl);

			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

			try {
				gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
				gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
				gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		        gl.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		        
		        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
				
				bitmap.recycle();
				bitmap = null;
			} catch (Exception ex) {
				deleteTexture(gl, textureId);
				textureId = 0;
			}
		}

		return textureId;
	}
	
	/**
	 * Set through setLastUsedTime; only stored and returned here.
	 */
	private long lastUsedTime;
	
	/**
	 * Milliseconds on the System.currentTimeMillis clock; 0, the default, means never expires.
	 */
	private long expireTime;
	
	public void setLastUsedTime(long currentTimeMillis) {
		this.lastUsedTime = currentTimeMillis;
	}
	
	public long getLastUsedTime() {
		return lastUsedTime;
	}
	
	
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	
	/**
	 * 根据有效期判断是否过期(有效期默认为0，即默认为永久有效)
	 * @return  默认为false
	 */
	public boolean isExpired() {
		if (this.expireTime == 0) {
			return false;
		}
		// Expired from that exact millisecond on: with expireTime 5000, a current time of 5000
		// counts as expired, 4999 does not.
		return this.expireTime <= System.currentTimeMillis();
		
	}
	
}
