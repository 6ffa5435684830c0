/*
 * Holds a polyline of geographic points and converts them once to level-13 pixel coordinates. It
 * draws the part near the visible tiles either on an Android Canvas or as OpenGL triangles.
 * findIndices lazily calls buildIndex, which thins the points per display zoom into levelIndices
 * and buckets them by tile into tileIndex. It then picks the buckets under the visible tiles, plus
 * the nearest buckets around the view's corners, and returns them sorted. drawLines and
 * drawLinesGl walk those sorted positions and also draw the segment into and out of each run, so
 * that cut-off runs still reach their neighbours. It also keeps listeners for the line-changed
 * event and calls them on dispatchChange.
 */
package com.b.a.tile;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.mapkit.engine.event.EventListener;
import com.mapkit.engine.event.EventType;
import com.mapengine.core.error.LoadException;
import com.pellatec.tiles.GeoMath;
import com.pellatec.tiles.TileKey;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;
import com.mirora.support.ListenerRegistry;
import com.mirora.support.XYInteger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class LineOverlay extends Overlay implements  ListenerRegistry{
	
	public static interface LineListener extends EventListener {
		/**
		 * Receives the registry that fired the event and the point passed to dispatchChange.
		 */
		public abstract void onChange(ListenerRegistry source, GeoPoint2 pointClicked); 
	}
	
	/**
	 * The ARGB colour is used as-is by Paint. The GL path takes only its RGB channels and takes
	 * opacity from alpha (0 to 1), not from the colour's top byte.
	 */
	public int color = 0xff047efb;
	public int lineWidth = 6;
	public float alpha = 1.0f;
	private List<GeoPoint2> points = null;
	/**
	 * Parallel to points, with the same length, and filled by setPoints at pixel level 13. Every
	 * index stored in the caches ends up addressing this array.
	 */
	private Owner[] pixelPoints = null;
	/**
	 * The tolerance is in display-zoom pixels. buildIndex multiplies it by 2^(13-zoom) to express
	 * it in level-13 pixels.
	 */
	private static int simplifyTolerance = 10; // 抽稀算法的阈值
	// 等比例尺玻璃片划分方案
	// 在20没有划分等比例尺玻璃片，但进行稀疏化
	private static int[][] levelTable = {
		// [0]: 等比例尺玻璃片展示级别; [1]: 等比例尺玻璃片展示级别对应的瓦块级别
		
		{4, 2},
        {4, 2},
        {4, 2},
        {4, 2},
        {4, 2},
        {7, 6},
        {7, 6},
        {7, 6},
        {9, 9},
        {9, 9},
        {11, 11},
        {11, 11},
        {13, 13},
        {13, 13},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15},
        {20, 15}
	};
	
	
	/**
	 * Shared by all instances: room for the 8 vertices of one segment, times 2 floats, times 4
	 * bytes, which is 64 bytes. drawSegment fills it and draws it, then rewinds it for the next
	 * segment.
	 */
	private static FloatBuffer vertexBuffer;
	static {
		ByteBuffer vbb = ByteBuffer.allocateDirect(4*2*8); // 8个顶点，每个顶点2个维度，每个维度(x, y)4个字节
        // GL reads direct buffers in native byte order, so the buffer is switched to that order
        // before the float view is taken.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
	}
	// 每一个等比例尺玻璃片对应的绘制点的位置
	private ArrayList<Short>[] levelIndices = new ArrayList[26];
	// 每一个瓦块级别对应的绘制点的位置（哈希表）
	private HashMap<TileKey, ArrayList<Short>>[] tileIndex = new HashMap[26];
	/**
	 * These are reset on each findIndices call. visitedTiles lists buckets already added, so no
	 * bucket is added twice, and boundTiles holds the four corner tiles of the visible rectangle.
	 */
	List<TileKey> visitedTiles = new ArrayList<TileKey>();
	List<TileKey> boundTiles = new ArrayList<TileKey>();
	
	public LineOverlay(List<GeoPoint2> points, String type) throws LoadException{
		// The type string passed to Overlay is checked later in findIndices. "measure_distance"
		// switches off visibility culling.
		super(type);
		setPoints(points);
	}
	
	/**
	 * Builds and caches the indices for one entry of levelTable. levelIndices is keyed by display
	 * zoom and tileIndex by tile level. Every zoom in the table maps to one tile level, so the two
	 * caches stay consistent. Both caches are reset when points change.
	 */
	private void buildIndex(int level) throws LoadException{
			// level selects a row of levelTable. For example, level 8 gives display zoom 9 and
			// tile level 9.
			int zoom = levelTable[level][0];
			int tileLevel = levelTable[level][1];
			float a = 2;
			// This converts level-13 pixels to pixels at the tile level. Tile level 15 gives 2^2 =
			// 4, and tile level 9 gives 1/16, before pixelToTile turns the result into a column
			// and row.
			double scale = Math.pow(a, tileLevel - 13); // 将13级的像素坐标按比例缩放到瓦块级别
			// In this branch each bucket holds raw indices into pixelPoints. In the other branch a
			// bucket holds positions within levelIndices[zoom], and the draw methods resolve those
			// through that list.
			if(zoom >= 26){// 展示级别达到26级及以上时不做简化
				if(tileIndex[tileLevel] == null){
					HashMap<TileKey, ArrayList<Short>> idxes = new HashMap<TileKey, ArrayList<Short>>();
			        for (int i = 0; i < points.size(); i++) {
			            XYInteger xy = GeoMath.pixelToTile(new Owner(pixelPoints[i].x*scale, pixelPoints[i].y*scale));
			            int tx = xy.x;
			            int ty = xy.y;
			            TileKey key = new TileKey(tx, ty, tileLevel);
			            if (!idxes.containsKey(key)) {
			            	ArrayList<Short> list = new ArrayList<Short>();
			            	idxes.put(key, list);
			            }
			            // Indices are stored as shorts and always read back with 0xFFFF, so they
			            // are treated as unsigned values from 0 to 65535.
			            idxes.get(key).add((short) i);
			        }
			        tileIndex[tileLevel] = idxes;
				}
			}
			else{
				if(levelIndices[zoom] == null){
					// 展示级别不足26级时，按距离阈值进行抽稀化简
					double deltaA = (float)Math.pow(a, 13 - zoom);
					// At zoom 11 this is 10² × 4² = 1600, so a point is kept only when it lies
					// more than 40 level-13 pixels from the last kept point.
					double focusCollinearErrorMetersSq = simplifyTolerance*simplifyTolerance * deltaA * deltaA;
			        double ox = 0;
			        double oy = 0;
			        ArrayList<Short> levelIncides = new ArrayList<Short>();
			        for (int i = 0; i < points.size(); i++) {
			            double distSq = ((pixelPoints[i].x - ox) * (pixelPoints[i].x - ox) + (pixelPoints[i].y - oy) * (pixelPoints[i].y - oy));
			            // The first and last points are always kept, so the thinned line keeps
			            // both ends. ox and oy move only on kept points, so each distance is
			            // measured from the last kept point, not from the previous input point.
			            if (i == 0 || distSq > focusCollinearErrorMetersSq || i == points.size()-1) {
			            	// 按照像素坐标的点为单位进行直线段的抽稀化简，而不是按照地图三维坐标的位置
			            	levelIncides.add((short) i);
			            	ox = pixelPoints[i].x;
			            	oy = pixelPoints[i].y;
			            }
			        }
			        levelIndices[zoom] = levelIncides;
				}
		        if(tileIndex[tileLevel] == null){
		        	HashMap<TileKey, ArrayList<Short>> idxes = new HashMap<TileKey, ArrayList<Short>>();
		        	for (int i = 0; i < levelIndices[zoom].size(); i++) {
		        		int idx = levelIndices[zoom].get(i);
		        		idx = 0xFFFF & idx;
		        		XYInteger xy = GeoMath.pixelToTile(new Owner(pixelPoints[idx].x*scale, pixelPoints[idx].y*scale));
		        		int tx = xy.x;
		        		int ty = xy.y;
		        		TileKey key = new TileKey(tx, ty, tileLevel);
		        		if (!idxes.containsKey(key)) {
		        			ArrayList<Short> list = new ArrayList<Short>();
		        			idxes.put(key, list);
		        		}
		        		// This adds i, the position within levelIndices[zoom], and not idx, the
		        		// point index. Sorted runs of consecutive positions therefore mean
		        		// consecutive points of the thinned line.
		        		idxes.get(key).add((short) i);
		        	}
		        	tileIndex[tileLevel] = idxes;
		        }
			}
	}
	
	public ArrayList<Short> findIndices(int level, ArrayList<RenderItem> visibleTiles) throws LoadException {
		buildIndex(level);
        // The tile index is read with the tile-level column of the same table row that buildIndex
        // just filled.
        int zoomlevel = levelTable[level][1];
        ArrayList<Short> findIndices = new ArrayList<Short>();

        visitedTiles.clear();
        boundTiles.clear();
        HashMap<TileKey, ArrayList<Short>> idxes = tileIndex[zoomlevel];
        // A measure_distance line takes every bucket regardless of visibility, so the whole line
        // is drawn.
        if("measure_distance".equals(type)){
        	for(Map.Entry<TileKey, ArrayList<Short>> idx : idxes.entrySet()){
        		findIndices.addAll(idx.getValue());
        	}
        }
        else{
	        // Loop through each visible tile extracting linkIdxes
	        ArrayList<TileKey> visibleTileKeys = new ArrayList<TileKey>();
	        for (int i = 0; i < visibleTiles.size(); i++) {
	        	RenderItem rItem = visibleTiles.get(i);
	        	TileKey geo = rItem.position;
	        	// Each visible tile expands to its keys at the index's tile level. A group is
	        	// skipped whole when its first key is already present, which stops parent tiles
	        	// shared by several visible tiles from being listed again.
	        	List<TileKey> keys = GeoMath.getTiles(geo, zoomlevel);
	        	if(!visibleTileKeys.contains(keys.get(0)))
	        		visibleTileKeys.addAll(keys);
	        }
	        for (int i = 0; i < visibleTileKeys.size(); i++) {
	        	TileKey key = visibleTileKeys.get(i);
	            if (idxes.containsKey(key)) {
	            	findIndices.addAll(idxes.get(key));
	            	visitedTiles.add(key);
	            }
	        }
	        
	        // 找出瓦块的边界（左小右大，上小下大）
	        if(visibleTileKeys.size() > 0){
	        	int left = visibleTileKeys.get(0).column;
	        	int top = visibleTileKeys.get(0).row;
	        	int right = visibleTileKeys.get(0).column;
	        	int bottom = visibleTileKeys.get(0).row;
	        	for(int i=1;i<visibleTileKeys.size();i++){
	        		TileKey key = visibleTileKeys.get(i);
	        		if(key.column < left){
	        			left = key.column;
	        		}else if(key.column > right){
	        			right = key.column;
	        		}
	        		if(key.row < top){
	        			top = key.row;
	        		}else if(key.row > bottom){
	        			bottom = key.row;
	        		}
	        	}
	        	
	        	// The four corners take their level from the first visible key.
	        	boundTiles.add(new TileKey(left, top, visibleTileKeys.get(0).level));
	        	boundTiles.add(new TileKey(left, bottom, visibleTileKeys.get(0).level));
	        	boundTiles.add(new TileKey(right, top, visibleTileKeys.get(0).level));
	        	boundTiles.add(new TileKey(right, bottom, visibleTileKeys.get(0).level));
	        }
	        if(boundTiles.size() > 0){
	        	// 将四个点出发的绘制点进行比较选择
	        	for(int i = boundTiles.size()-1;i>=0;i--){
	        		TileKey boundTile = boundTiles.get(i);
	        		Map.Entry<TileKey, ArrayList<Short>> leftTile = null;
	        		Map.Entry<TileKey, ArrayList<Short>> rightTile = null;
	        		Map.Entry<TileKey, ArrayList<Short>> topTile = null;
	        		Map.Entry<TileKey, ArrayList<Short>> bottomTile = null;
	        		int leftDx = Integer.MAX_VALUE;
	        		int leftDy = Integer.MIN_VALUE;
	        		int rightDx = Integer.MIN_VALUE;
	        		int rightDy = Integer.MAX_VALUE;
	        		int topDx = Integer.MAX_VALUE;
	        		int topDy = Integer.MAX_VALUE;
	        		int bottomDx = Integer.MIN_VALUE;
	        		int bottomDy = Integer.MIN_VALUE;
	        		for(Map.Entry<TileKey, ArrayList<Short>> idx : idxes.entrySet()){
	        			TileKey key = idx.getKey();
	        			if(key.level != boundTile.level){
	        				continue;
	        			}
	        			int dx = boundTile.column - key.column;
	        			int dy = boundTile.row - key.row;
	        			if(dx >= 0 && dy <= 0){
	        				// A candidate replaces the current pick only when it is no farther
	        				// from the corner in both column and row. The pick is therefore the
	        				// first bucket, in map iteration order, that no later bucket beats on
	        				// both axes.
	        				if(dx <= leftDx && dy >= leftDy){
	        					leftDx = dx;
	        					leftDy = dy;
	        					leftTile = idx;
	        				}
	        			}
	        			else if(dx <= 0 && dy >= 0){
	        				if(dx >= rightDx && dy <= rightDy){
	        					rightDx = dx;
	        					rightDy = dy;
	        					rightTile = idx;
	        				}
	        			}
	        			
	        			if(dx >= 0 && dy >= 0){
	        				if(dx <= topDx && dy <= topDy){
	        					topDx = dx;
	        					topDy = dy;
	        					topTile = idx;
	        				}
	        			}
	        			else if(dx <= 0 && dy <= 0){
	        				if(dx >= bottomDx && dy >= bottomDy){
	        					bottomDx = dx;
	        					bottomDy = dy;
	        					bottomTile = idx;
	        				}
	        			}
	        		}
	        		// The visitedTiles check stops a bucket that is already visible, or already
	        		// chosen for another corner or quadrant, from adding its indices again.
	        		if(leftTile != null && idxes.containsKey(leftTile.getKey()) && !visitedTiles.contains(leftTile.getKey())){
	        			visitedTiles.add(leftTile.getKey());
	        			findIndices.addAll(leftTile.getValue());
	        		}
	        		if(rightTile != null && idxes.containsKey(rightTile.getKey()) && !visitedTiles.contains(rightTile.getKey())){
	        			visitedTiles.add(rightTile.getKey());
	        			findIndices.addAll(rightTile.getValue());
	        		}
	        		if(topTile != null && idxes.containsKey(topTile.getKey()) && !visitedTiles.contains(topTile.getKey())){
	        			visitedTiles.add(topTile.getKey());
	        			findIndices.addAll(topTile.getValue());
	        		}
	        		if(bottomTile != null && idxes.containsKey(bottomTile.getKey()) && !visitedTiles.contains(bottomTile.getKey())){
	        			visitedTiles.add(bottomTile.getKey());
	        			findIndices.addAll(bottomTile.getValue());
	        		}
	        	}
	        }
        }

        // Buckets arrive in map iteration order, so the positions are sorted as unsigned values.
        // This lets the draw loops spot consecutive runs, such as 3, 4, 5 followed by 9.
        Collections.sort(findIndices, new Comparator<Short>() {
        	@Override
        	public int compare(Short s1, Short s2) {
        		return (0xFFFF & s1) - (0xFFFF & s2);
        	}
        });
        return findIndices;
    }
	
	public void drawLines(Canvas canvas, Owner origin, float camLevel, int level, ArrayList<RenderItem> visibleTiles) throws LoadException {
        // Walks the sorted positions and joins consecutive ones. At the start of each run it draws
        // a segment from position-1, and at the end of each run a segment to position+1. With
        // [3,4,5,9] and 20 positions it draws 2→3, 3→4, 4→5, 5→6, 8→9 and 9→10, but never 5→9.
        ArrayList<Short> findIndices = findIndices(level, visibleTiles);

        if(findIndices.size() == 0)
        	return ;
        Paint lineSegment = new Paint();
        lineSegment.setColor(color);
        lineSegment.setStrokeWidth(lineWidth);
        lineSegment.setAlpha(Math.round(alpha * 255.0f));
        lineSegment.setStrokeCap(Paint.Cap.ROUND);
        float a = 2;
        
        float last_screenX = 0;
        float last_screenY = 0;
        boolean firstPointDraw = false;
        int zoom = levelTable[level][0];
        // This scales level-13 pixels to the camera level, which may be fractional. Camera level
        // 14.5 gives about 2.83.
        double scale = (float) Math.pow(a, camLevel - 13);
        for (int idxPos = 0; idxPos < findIndices.size(); idxPos++) {
        	double x = 0;
        	double y = 0;
        	if(zoom >= 26){
        		x = pixelPoints[(0xFFFF & findIndices.get(idxPos))].x;
        		y = pixelPoints[(0xFFFF & findIndices.get(idxPos))].y;
        	}
        	else{
        		x = pixelPoints[(0xFFFF & levelIndices[zoom].get((0xFFFF & findIndices.get(idxPos))))].x;
        		y = pixelPoints[(0xFFFF & levelIndices[zoom].get((0xFFFF & findIndices.get(idxPos))))].y;
        	}
            // x is offset by origin.x, and y is negated before origin.y is added, which puts the
            // point in canvas coordinates.
            float screenX = (float)(x * scale - origin.x);
            float screenY = (float)(-y * scale + origin.y);
            
            // A segment comes in from the previous position when the list does not begin at
            // position 0, or when the previous entry ended a run.
            if((idxPos == 0 && findIndices.get(idxPos) != 0) || (idxPos!=0 && firstPointDraw)){ // 如果不是第一个绘制点，绘制前一个线段
            	double lastX = 0;
                double lastY = 0;
            	if(zoom >= 26){
            		lastX = pixelPoints[0xFFFF & (findIndices.get(idxPos) - 1)].x;
                    lastY = pixelPoints[0xFFFF & (findIndices.get(idxPos) - 1)].y;
            	}
            	else{
            		lastX = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) - 1)))].x;
                    lastY = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) - 1)))].y;
            	}
                float lastScreenX = (float)( lastX * scale - origin.x);
                float lastScreenY = (float)(-lastY * scale + origin.y);
                canvas.drawLine(lastScreenX, lastScreenY, screenX, screenY, lineSegment);
            }
            else if(idxPos != 0) // 与上一个绘制点相连
            	canvas.drawLine(last_screenX, last_screenY, screenX, screenY, lineSegment);
            
            firstPointDraw = false;
            // maxIdx is the length of the list being indexed, so the line's final position gets no
            // outgoing segment.
            int maxIdx = 0;
            if(zoom >= 26){
            	maxIdx = points.size();
        	}
        	else{
        		maxIdx = levelIndices[zoom].size();
        	}
            if((idxPos != findIndices.size()-1 && (0xFFFF & findIndices.get(idxPos)) + 1 != (0xFFFF & findIndices.get(idxPos + 1))) ||
            		(idxPos == findIndices.size() - 1 && (0xFFFF & findIndices.get(idxPos)) != (maxIdx - 1))){ // 如果不是最后一个观测点，绘制后一个线段
            	double nextX = 0;
            	double nextY = 0;
            	if(zoom >= 26){
            		nextX = pixelPoints[0xFFFF & (findIndices.get(idxPos) + 1)].x;
            		nextY = pixelPoints[0xFFFF & (findIndices.get(idxPos) + 1)].y;
            	}
            	else{
            		 nextX = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) + 1)))].x;
                     nextY = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) + 1)))].y;
            	}
                float nextScreenX = (float)( nextX * scale - origin.x);
                float nextScreenY = (float)(-nextY * scale + origin.y);
                canvas.drawLine(screenX, screenY, nextScreenX, nextScreenY, lineSegment);
                
                // This tells the next entry to draw its incoming segment from its own predecessor
                // instead of joining to this point.
                firstPointDraw = true; // 下一个绘制点需补画前一个线段
            }
            last_screenX = screenX;
            last_screenY = screenY;
        }
    }
	
	/**
	 * Builds an 8-vertex strip around the segment from (x1,y1) to (x2,y2). (k1,k2) is the
	 * direction scaled to half the line width, and (-k2,k1) is the matching perpendicular.
	 * Vertices 3 to 6 sit at each end point plus or minus the perpendicular, and vertices 1, 2, 7
	 * and 8 extend half a width beyond each end. lineWidth/2 is integer division, so a width of 5
	 * gives 2. Coincident points give l = 0 and NaN offsets.
	 */
	public void drawSegment(GL10 gl, float x1, float y1, float x2, float y2) {
		double l = Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
		float k1 = (float) ((lineWidth/2*(x2-x1))/l);
		float k2 = (float) ((lineWidth/2*(y2-y1))/l);
		
		float kx1 = x1+(-k1-k2);
		float ky1 = y1+(k1-k2);
		vertexBuffer.put(kx1);
		vertexBuffer.put(ky1); // 点1
		kx1 = x1+(k2-k1);
		ky1 = y1+(-k1-k2);
		vertexBuffer.put(kx1);
		vertexBuffer.put(ky1); // 点2
		kx1 = x1+(-k2);
		ky1 = y1+(k1);
		vertexBuffer.put(kx1);
		vertexBuffer.put(ky1); // 点3
		kx1 = x1+(k2);
		ky1 = y1+(-k1);
		vertexBuffer.put(kx1);
		vertexBuffer.put(ky1); // 点4
		
		float kx2 = x2+(-k2);
		float ky2 = y2+(k1);
		vertexBuffer.put(kx2);
		vertexBuffer.put(ky2); // 点5
		kx2 = x2+(k2);
		ky2 = y2+(-k1);
		vertexBuffer.put(kx2);
		vertexBuffer.put(ky2); // 点6
		kx2 = x2+(-k2+k1);
		ky2 = y2+(k1+k2);
		vertexBuffer.put(kx2);
		vertexBuffer.put(ky2); // 点7
		kx2 = x2+(k2+k1);
		ky2 = y2+(-k1+k2);
		vertexBuffer.put(kx2);
		vertexBuffer.put(ky2); // 点8
        
        // The buffer is rewound so GL reads from vertex 0. glVertexPointer was bound to it in
        // drawLinesGl, and indexBuffer comes from setPoints, so both methods must have run before
        // this call.
        vertexBuffer.position(0);
        // 18 indices form 6 triangles: two for the start cap, two for the body and two for the end
        // cap.
        gl.glDrawElements(GL10.GL_TRIANGLES , 18,  
        		GL10.GL_UNSIGNED_SHORT, indexBuffer);
        vertexBuffer.clear();
	}
    
	/**
	 * Built in setPoints and reused for every segment, because each segment always has the same
	 * 8-vertex layout.
	 */
	ShortBuffer indexBuffer;
	public void drawLinesGl(GL10 gl, Owner origin, float camLevel, int level, ArrayList<RenderItem> visibleTiles) throws LoadException {
        // Runs the same run-joining walk as drawLines, but each segment is drawn as triangles
        // through drawSegment. Around the walk it sets up the GL state and afterwards puts it
        // back.
        ArrayList<Short> findIndices = findIndices(level, visibleTiles);

        if(findIndices.size() == 0)
        	return ;
        
        float a = 2;
        
        float last_screenX = 0;
        float last_screenY = 0;
        boolean firstPointDraw = false;
        int zoom = levelTable[level][0];
        // Depth writes and texturing are turned off, so the flat-coloured triangles neither sample
        // a texture nor hide later drawing.
        gl.glDepthMask(false);  
        gl.glDisable(GL10.GL_TEXTURE_2D);                                             // 禁用纹理  
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);                  // 设置顶点坐标数据
        gl.glColor4f(((color & 0x00ff0000) >> 16) / 255.0f,
        		((color & 0x0000ff00) >> 8) / 255.0f, 
        		(color & 0x000000ff) / 255.0f, alpha);
        
        int[] range=new int[2];  
        // Asks the driver for its line width range. The width is clamped to the reported maximum
        // only when that maximum is positive.
        gl.glGetIntegerv(GL10.GL_ALIASED_LINE_WIDTH_RANGE, range, 0);
        int drawLineWidth = lineWidth;
        if(range[1] > 0){
        	drawLineWidth = (drawLineWidth > range[1]) ? range[1] : drawLineWidth;
        }
        gl.glLineWidth(drawLineWidth);  
        gl.glPointSize(drawLineWidth / 2.0f);  
        
        double scale = (float) Math.pow(a, camLevel - 13);
        
        for (int idxPos = 0; idxPos < findIndices.size(); idxPos++) {
        	double x = 0;
        	double y = 0;
        	if(zoom >= 26){
        		x = pixelPoints[(0xFFFF & findIndices.get(idxPos))].x;
        		y = pixelPoints[(0xFFFF & findIndices.get(idxPos))].y;
        	}
        	else{
        		x = pixelPoints[(0xFFFF & levelIndices[zoom].get((0xFFFF & findIndices.get(idxPos))))].x;
        		y = pixelPoints[(0xFFFF & levelIndices[zoom].get((0xFFFF & findIndices.get(idxPos))))].y;
        	}
            float screenX = (float)(x * scale - origin.x);
            float screenY = (float)(-y * scale + origin.y);
            
            if((idxPos == 0 && findIndices.get(idxPos) != 0) || (idxPos!=0 && firstPointDraw)){ // 如果不是第一个绘制点，绘制前一个线段
            	double lastX = 0;
                double lastY = 0;
            	if(zoom >= 26){
            		lastX = pixelPoints[0xFFFF & (findIndices.get(idxPos) - 1)].x;
                    lastY = pixelPoints[0xFFFF & (findIndices.get(idxPos) - 1)].y;
            	}
            	else{
            		lastX = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) - 1)))].x;
                    lastY = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) - 1)))].y;
            	}
                float lastScreenX = (float)( lastX * scale - origin.x);
                float lastScreenY = (float)(-lastY * scale + origin.y);
                
                drawSegment(gl, lastScreenX, lastScreenY, screenX, screenY);
            }
            else if(idxPos != 0) // 与上一个绘制点相连
            {
            	drawSegment(gl, last_screenX, last_screenY, screenX, screenY);
            }
            
            firstPointDraw = false;
            int maxIdx = 0;
            if(zoom >= 26){
            	maxIdx = points.size();
        	}
        	else{
        		maxIdx = levelIndices[zoom].size();
        	}
            if((idxPos != findIndices.size()-1 && (0xFFFF & findIndices.get(idxPos)) + 1 != (0xFFFF & findIndices.get(idxPos + 1))) ||
            		(idxPos == findIndices.size() - 1 && (0xFFFF & findIndices.get(idxPos)) != (maxIdx - 1))){ // 如果不是最后一个观测点，绘制后一个线段
            	double nextX = 0;
            	double nextY = 0;
            	if(zoom >= 26){
            		nextX = pixelPoints[0xFFFF & (findIndices.get(idxPos) + 1)].x;
            		nextY = pixelPoints[0xFFFF & (findIndices.get(idxPos) + 1)].y;
            	}
            	else{
            		 nextX = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) + 1)))].x;
                     nextY = pixelPoints[(0xFFFF & levelIndices[zoom].get(0xFFFF & (findIndices.get(idxPos) + 1)))].y;
            	}
            	
                float nextScreenX = (float)( nextX * scale - origin.x);
                float nextScreenY = (float)(-nextY * scale + origin.y);
                drawSegment(gl, screenX, screenY, nextScreenX, nextScreenY);
                firstPointDraw = true; // 下一个绘制点需补画前一个线段
            }
            
            last_screenX = screenX;
            last_screenY = screenY;
        }
        
        // clear only resets the position and limit. The 18 indices stay in place for the next
        // frame.
        indexBuffer.clear();

        // Puts back texturing, white colour, line and point size 1 and depth writes for whatever
        // is drawn next.
        gl.glEnable(GL10.GL_TEXTURE_2D);  				// 恢复纹理  
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		// 恢复初始颜色
        gl.glLineWidth(1);
        gl.glPointSize(1);
        gl.glDepthMask(true); 							// 恢复深度
    }

	public List<GeoPoint2> getPoints() {
		return points;
	}

	/**
	 * Both caches are reset because their indices refer to the previous list. The points are
	 * converted to level-13 pixels, and if a conversion fails pixelPoints is nulled and the
	 * exception is rethrown. The index buffer is rebuilt on every call.
	 */
	public void setPoints(List<GeoPoint2> points) throws LoadException {
		this.points = points;
		levelIndices = new ArrayList[26];
		tileIndex = new HashMap[26];
        if(this.points != null && this.points.size() > 0){
        	pixelPoints = new Owner[this.points.size()];
        	try{
	            for (int i = 0; i < this.points.size(); i++) {
	            	pixelPoints[i] = GeoMath.toPixel(this.points.get(i), 13.0f);
	            }
            }
        	catch(LoadException e){
        		pixelPoints = null;
        		throw e;
        	}
        }
        ByteBuffer ibb = ByteBuffer.allocateDirect(2*18); // 18个索引，每个索引2个字节
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
		
        // 6个三角形的顶点索引
        indexBuffer.put((short)(0));  
        indexBuffer.put((short)(2));
        indexBuffer.put((short)(1));
        indexBuffer.put((short)(2));
        indexBuffer.put((short)(3));  
        indexBuffer.put((short)(1));
        indexBuffer.put((short)(2));
        indexBuffer.put((short)(4));
        indexBuffer.put((short)(3));
        indexBuffer.put((short)(4));
        indexBuffer.put((short)(5)); 
        indexBuffer.put((short)(3));
        indexBuffer.put((short)(4));
        indexBuffer.put((short)(6));
        indexBuffer.put((short)(5));
        indexBuffer.put((short)(6));
        indexBuffer.put((short)(7)); 
        indexBuffer.put((short)(5));
        indexBuffer.position(0);  
	}

	public Owner[] getPixelPoints() {
		return pixelPoints;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * Maps each event type to its listeners, in the order they were registered.
	 */
	private Map<Integer, ArrayList<EventListener>> listeners = new HashMap<Integer, ArrayList<EventListener>>();
	@Override
	public void addListener(int key, EventListener listener) throws LoadException {
		// Only the pair of a LINE_CHANGED key and a LineListener passes. Any other pair throws.
		if (!accepts(key, listener)) {
			throw new LoadException("not valid event type/listener pair.");
		}
		if (!listeners.containsKey(key)) {
			listeners.put(key, new ArrayList<EventListener>());
		}
		listeners.get(key).add(listener);

	}

	@Override
	public boolean accepts(int key, EventListener listener) {
		if (key == EventType.LINE_CHANGED && listener instanceof LineListener) {
			return true;
		}
		return false;
	}

	@Override
	public void clearListeners(int key) {
		if (listeners.containsKey(key)) {
			listeners.get(key).clear();
		}

	}

	@Override
	public void removeListener(int key, EventListener listener)throws LoadException {
		if (!accepts(key, listener)) {
			throw new LoadException("not valid event type/listener pair.");
		}

		if (listeners.containsKey(key)) {
			listeners.get(key).remove(listener);
		}

	}
	
	/**
	 * Calls every LINE_CHANGED listener in registration order with this overlay as the source.
	 * addListener admits only LineListener under that key, so the cast holds.
	 */
	public void dispatchChange(GeoPoint2 p) {
		if(listeners.containsKey(EventType.LINE_CHANGED)){
			ArrayList<EventListener> pcListeners = listeners.get(EventType.LINE_CHANGED);
			for(int i=0; i<pcListeners.size(); i++){
				LineListener listener = (LineListener) pcListeners.get(i);
				listener.onChange(this, p);
			}
		}
	}

}
