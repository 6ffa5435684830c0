/*
 * Renders a slippy map with OpenGL ES 1.x and turns touch input into map movement. The map layers
 * draw raster tiles, labels, marker collections and vector overlays, with a bubble, scale bar and
 * popup on top. View state is centerWorld, originTile, pixelOffset, zoomLevelFloat and the camera.
 * The UI thread changes it in onTouchEvent and the public setters while holding renderLock, and
 * the GL thread reads it under the same lock in GlRenderer.onDrawFrame. Each frame first advances
 * the fling, zoom, tilt and heading animations in updateAnimations, then draws, then queues
 * missing tiles on their layers, then asks for another frame while anything is still moving. Tiles
 * arrive through putTile into an access-ordered tileMap that frees GL textures on eviction. A
 * snapshot is requested with requestSnapshot, captured by the frame loop once the map settles, and
 * handed out once by takeSnapshot or a posted callback.
 */
package com.b.a.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.zaltetia.android.maps.v3.layers.internal.GraphicsLayerInternal;
import com.mapengine.MapConstants;
import com.maplib.RenderStats;
import com.mapengine.core.error.LoadException;
import com.maplib.core.geom.BoundingBox;
import com.pellatec.tiles.GeoMath;
import com.pellatec.tiles.Logger;
import com.pellatec.tiles.TileKey;
import com.mirora.AnchoredBitmap;
import com.mirora.BubbleOverlay;
import com.mirora.GraphicOverlay;
import com.mirora.MapLayout;
import com.mirora.Owner;
import com.mirora.PointF2;
import com.mirora.atlas.Label;
import com.mirora.atlas.SingleRectLabel;
import com.mirora.device.DisplayInfo;
import com.mirora.map.BufferPool;
import com.mirora.map.GeoPoint2;
import com.mirora.map.LabelTextureTask;
import com.mirora.map.MapView2;
import com.mirora.map.OutlineTile;
import com.mirora.map.ScaleBar;
import com.mirora.map.TexturePool;
import com.mirora.map.TileGrid;
import com.mirora.support.CacheData;
import com.mirora.support.OverlayItem;
import com.mirora.support.XYInteger;
import com.mirora.util.DistanceFormat;
import com.mirora.util.EglConfigChooser;

import glview.base.EventListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Builds on EventListener for the drawing surface, the renderer hookup, queueEvent and
 * requestRender. Public methods run on the UI thread, and anything that touches GL objects is
 * either queued to the GL thread or run inside GlRenderer.
 */
public class TilesView extends EventListener {
    /**
     * Base of the per-level weight in zoomAround, which compares a layer's fresh coverage with the
     * coverage of the level it keeps for blending. For example, a new integer level two above the
     * layer's anchor level gives 0.8^2 = 0.64.
     */
    private static final double ZOOM_DECAY = .8;
    private static final int NANOS_PER_SECOND = 1000*1000*1000;
    /**
     * A touch counts as a tap when the finger lifts less than 300 ms after it went down and has
     * stayed within the tap slop.
     */
    private static final int TAP_TIMEOUT_NS = 300*1000*1000;
    /**
     * A tap that lands within 200 ms of the previous tap, and within the tap slop of it, is
     * reported as a double tap.
     */
    private static final int LABEL_TAP_TIMEOUT_NS = 200 * 1000 * 1000;
    /**
     * Multiplied by display density before use. For taps it is compared with the Manhattan
     * distance from the down point, and for cancelling the long press its square is compared with
     * the squared Euclidean distance. At density 2 the slop is 40 px.
     */
    private static final float TAP_SLOP_DP = 20;
    /**
     * When the two unprojected finger points are closer than this many dp, the pinch baseline is
     * dropped and no zoom is applied.
     */
    private static final float MIN_PINCH_DISTANCE_DP = 100;
    /**
     * About 53.3 dp. When two fingers are closer than this on screen, the rotation baseline vector
     * is discarded, because the angle between such short vectors changes too much from small
     * movements.
     */
    private static final float MIN_ROTATE_DISTANCE_DP = 160 / 3f;
    /**
     * In zoomAround, a layer whose current-level coverage is at least 0.4 always gets its current
     * state saved as the previous level used for blending.
     */
    private static final float MIN_TILE_COVERAGE = 0.4f;
    private static final int DEFAULT_CACHE_SIZE = 30;
    /**
     * About 1066.7 dp. A single-finger move whose Manhattan screen distance from the last accepted
     * point exceeds this is treated as a jump and does not pan.
     */
    private static final float MAX_DRAG_DP = 3200 / 3f;
    /**
     * When the pinch midpoint moves more than this Manhattan distance in one event, that event
     * does not zoom and the pinch baseline is dropped.
     */
    private static final float MAX_PINCH_JUMP_DP = 200;
    /**
     * 0x1E is 30. This is the alpha floor when a new zoom level fades in, so the blend runs from
     * 30/255 up to 255/255.
     */
    private static final int MIN_ALPHA = 0x1E;
    private static final int DEFAULT_ALPHA = 0x80;
    /**
     * Vertical travel of this many dp, averaged over both fingers, maps to a tilt change of
     * MIN_TILT.
     */
    private static final float MAX_TWO_FINGER_DRIFT_DP = 200;
    private static final int HOLD_TIMEOUT_NS = 300*1000*1000;
    private static final int SCROLL_TIMEOUT_NS = 300*1000*1000;
    /**
     * Message code of the delayed single-tap message. A quick second tap removes messages with
     * this code, which cancels the pending single tap.
     */
    private static final int MSG_LABEL_TAP = 10000;
    /**
     * Capacity of the label texture cache. The constructor recomputes it as screen area divided by
     * 1024 and caps it at 768, so 480x800 gives 375 and 1080x1920 gives 2025, which is capped to
     * 768.
     */
    private static int labelCacheSize = 512;
    /**
     * Capacity of tileTextureCache, the marker texture cache that is passed to Label.draw.
     */
    private static int markerCacheSize = 64;
    private static Paint gridPaint;
    /**
     * Thresholds for classifying two-finger gestures. Comparing a cosine against COS_30 (about
     * 0.866) asks whether the angle is under 30 degrees, and against COS_60 (0.5) whether it is
     * under 60 degrees.
     */
    private static float COS_30 = (float) Math.cos(Math.PI/6);
    private static float COS_60 = (float) Math.cos(Math.PI/3);

    /**
     * Label chosen by the last tap on a label. drawLabels moves this reference to the freshly
     * drawn label with the same name and type, and clears it once no cache data named
     * SELECTED_LABEL_NAME exists.
     */
    private SingleRectLabel selectedLabel;
    /**
     * Scratch list rebuilt on every tap from the label buckets drawn last, then tested against the
     * tap point.
     */
    ArrayList<SingleRectLabel> hitLabels = new ArrayList<SingleRectLabel>();
    private Timer idleTimer;
    /**
     * Written by the GL thread while drawing a DualLayer marker and cleared at the start of each
     * frame; read by the idle timer thread to decide whether to keep redrawing.
     */
    GeoPoint2 trackedPosition = null;
    /**
     * When set, the frame loop returns right after clearing, and the idle timer stops requesting
     * redraws.
     */
    public boolean suspended = false;
    boolean firstFrameDrawn = false;
    /**
     * Set when the surface goes away so that putTile drops incoming tiles instead of storing them;
     * restoreSurface clears it.
     */
    private boolean surfaceDestroyed = false;
    private GlRenderer glRenderer;
    private TileGrid tileGrid;
    /**
     * Angle subtracted from the rotation of DualLayer markers and applied to the popup's rotation.
     */
    float overlayAngle;
    /**
     * padding.bottom lifts the scale bar, and padding.top shifts a popup that is not centered;
     * popup hit testing also receives it.
     */
    private Rect padding = new Rect();
    public boolean snapshotBlocked = false;
    /**
     * Milliseconds when the current snapshot was requested. After 3500 ms the frame loop captures
     * the snapshot even if the map has not settled.
     */
    private long loadStartTime;
    /**
     * Bitmap from the last capture. takeSnapshot hands it out once and then clears it.
     */
    Bitmap snapshot;
    /**
     * Geographic target of a pending snapshot; non-null means a capture is still owed. Threads
     * waiting on this object are woken with notifyAll after the capture.
     */
    GeoPoint2 snapshotTile;
    BitmapCallback snapshotCallback;
    /**
     * Initial guess only. onSurfaceCreated recomputes it from the view size, and it becomes the
     * capacity of tileMap.
     */
    private int maxTiles = Math.round(32768.0F / MapConstants.TILE_SIZE);
    private int reservedTiles = 0;
    protected MapView2 mapListener;
    /**
     * Marker collections in draw order, so later entries draw over earlier ones. Tap hit testing
     * visits them starting from a random index.
     */
    private List<CacheData> cacheDataList = new ArrayList<CacheData>();
    /**
     * Vector overlay lists keyed by name. They are drawn after the tile layers unless a GRAPHICS
     * layer owns the list.
     */
    private LinkedHashMap<String, List<Overlay>> overlayMap =
        new LinkedHashMap<String, List<Overlay>>();
    private BubbleOverlay bubble = new BubbleOverlay();
    private ScaleBar scaleBar = new ScaleBar();
    private XYInteger screenOrigin = new XYInteger(0, 0);
    private XYInteger viewSize = new XYInteger(0, 0);
    private double viewWidthMeters;
    private double viewHeightMeters;
    /**
     * Sign of the last tile shift made in normalizeOffset. The frame loop puts missing tiles on
     * the side the view is moving toward at the front of the download queue.
     */
    private XYInteger tileDirection = new XYInteger(1, 1);
    /**
     * Map layers, drawn in list order.
     */
    private ArrayList<MapLayer> layers = new ArrayList<MapLayer>();
    /**
     * Access-ordered map from tile key to loaded tile. It stays null until onSurfaceCreated
     * creates it with LRU eviction.
     */
    private LinkedHashMap<RenderItem, OutlineTile> tileMap = null;
    public TexturePool texturePool;
    public BufferPool bufferPool;
    private MapView2.MapStyle mapStyle = MapView2.MapStyle.STREET;
    /**
     * Tile nearest the view center at the integer zoom level. Level -1 until applyState runs for
     * the first time.
     */
    private TileKey originTile = new TileKey(0, 0, -1);
    /**
     * Center of the view in world pixels at originTile.level, with y growing northward. It is null
     * after a failed setCenter, which disables both touch handling and drawing.
     */
    private Owner centerWorld = new Owner(0, 0);
    /**
     * Screen offset of the origin tile's center from the view center, in origin-level pixels.
     * normalizeOffset keeps each component within half a tile.
     */
    private PointF2 pixelOffset = new PointF2(0, 0);
    /**
     * Nanoseconds when the integer level last changed. The tile fade-in and the previous-level
     * blit are timed from it.
     */
    private long lastZoomTime = 0;
    TileCache tileCache = new TileCache(this);
    /**
     * Fractional zoom. Tiles of originTile.level are drawn scaled by 2^(zoomLevelFloat -
     * originTile.level), so zoom 13.5 on level 13 tiles scales them by about 1.414.
     */
    private float zoomLevelFloat = 13;
    /**
     * Set while zoomAround runs, so re-entry is ignored and panBy does nothing; the finally block
     * always clears it.
     */
    private boolean zoomLocked = false;
    /**
     * Set by every zoomAround call. It makes labelsReady true on the next frame, and the frame
     * loop clears it after labels have been handled.
     */
    private boolean zoomChanged = false;
    private ZoomAnimation zoomAnimation = new ZoomAnimation();
    private PointF2 pinchCenter = new PointF2(0, 0);
    private boolean multiTouch = false;
    /**
     * Unprojected position of the previous accepted move. The pan delta is measured from it.
     */
    private PointF2 lastWorldPoint = new PointF2(0, 0);
    private PointF2 lastScreenPoint = new PointF2(0, 0);
    /**
     * Last five unprojected positions of a single-finger drag with their times; the fling velocity
     * is taken from the oldest and newest entries.
     */
    private TouchHistory panHistory = new TouchHistory(5);
    FlingState flingState = new FlingState();
    private boolean draggingBubble = false;
    /**
     * Set on the long-press timer thread under timerLock. While set, the rest of the gesture is
     * swallowed and the touch-up callback is skipped.
     */
    boolean longPressFired = false;
    private long tapDownTime = 0;
    private PointF2 tapDownPoint = new PointF2(0, 0);
    /**
     * Largest squared distance from the down point seen so far, so sliding back to the start does
     * not re-arm the long press.
     */
    private float maxTravelSq = 0;
    /**
     * Wall-clock ms of the last accepted pan move. A move older than 200 ms lets a held map count
     * as idle for label placement.
     */
    private long lastMoveTime = 0;
    /**
     * True from ACTION_DOWN until the first move event. The first accepted single-finger move
     * turns it into rotationHint.
     */
    private boolean pendingPanStart = false;
    /**
     * While set, with rotationHintFrame counting frames, a held map does not count as ready for
     * label placement.
     */
    private boolean rotationHint = false;
    private int rotationHintFrame = 0;
    private long lastLabelTapTime = 0;
    private PointF2 lastLabelTap = new PointF2(0, 0);
    /**
     * Distance between the two unprojected finger points at the last zoom step; 0 means no
     * baseline, and the next valid event sets one.
     */
    private float pinchDistance = 0;
    private PointF2 lastRotateVector = null;
    /**
     * x holds finger 0's screen y and y holds finger 1's screen y from the previous tilt event.
     */
    private PointF2 lastYPair = null;
    /**
     * 0 is pinch zoom, 1 is rotate and 2 is tilt. The mode is reclassified from pinchHistory on
     * every two-finger move once it has enough entries.
     */
    private int gestureMode = 0;
    /**
     * Each two-finger move adds finger 0 and then finger 1, so the ten slots hold the last five
     * position pairs.
     */
    private TouchHistory pinchHistory = new TouchHistory(10);
    private Timer longPressTimer = null;
    /**
     * Guards longPressTimer and longPressFired between the UI thread and the timer thread.
     */
    Object timerLock = new Object();
    /**
     * Zoom, tilt and heading captured at ACTION_DOWN. On lift and at the end of animations they
     * decide which change callbacks fire.
     */
    private float startZoom = -1;
    private float startTilt = 0;
    private float startHeading = 0;
    /**
     * Result of drawLabels. True while labels are still changing, which keeps the frame loop
     * requesting frames.
     */
    private boolean labelsFading = false;
    private boolean mapBusy = false;
    private boolean wasLabelsFading = false;
    private MapCamera camera = new MapCamera();
    private Selection2 selection = new Selection2();
    /**
     * Guards camera, center, offsets and animation state shared between the UI thread and the GL
     * thread.
     */
    private Object renderLock = new Object();
    /**
     * Guarded by gestureLock. waitFor blocks while it is set, and every path that ends a touch
     * clears it and calls notifyAll.
     */
    boolean touchActive = false;
    Object gestureLock = new Object();
    /**
     * Tile keys of the first enabled layer's visible grid plus a one-tile margin, refilled every
     * frame. Markers and line overlays use it to pick what to draw.
     */
    private ArrayList<RenderItem> renderedItems = new ArrayList<RenderItem>();
    private Popup popup = null;
    boolean overlayAnimating = false;
    protected HashMap<MapLayout.MapType, MapLayout.TileRenderer> iconStyles = new HashMap<MapLayout.MapType, MapLayout.TileRenderer>();
    public boolean panEnabled = true;
    public boolean rotateEnabled = true;
    public boolean tiltEnabled = true;
    public boolean pinchEnabled = true;
    public boolean hitTestEnabled = true;
    public String mapType = "vector";

    static {
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(MapConstants.GRID_COLOR);
    }

    public void setRenderingEnabled(boolean newValue) {
    }

    public boolean isSurfaceDestroyed() {
        return surfaceDestroyed;
    }

    public void setOverlayAngle(float angle) {
        synchronized (renderLock) {
            this.overlayAngle = angle;
            requestRedraw();
        }
    }

    /**
     * Moves only the first cache data with the given name, to the end (drawn last, on top) when
     * lastValue is true, otherwise to the front. If no name matches, nothing moves, but a redraw
     * is still requested.
     */
    public void reorderCacheData(String name, boolean lastValue) {
    	synchronized (renderLock){
			for (int i = 0;i < cacheDataList.size();i++) {
				CacheData cd = cacheDataList.get(i);
				if (name.equals(cd.getName())) {
					cacheDataList.remove(i);
					if (lastValue) {
						cacheDataList.add(cd);
					} else {
						cacheDataList.add(0, cd);
					}
					break;
				}
			}
		}
        requestRedraw();
    }

    public FlingState getFlingState() {
        return flingState;
    }

    public ZoomAnimation getZoomAnimation() {
        return zoomAnimation;
    }

    public Rect getPadding() {
        return padding;
    }

    public void setTopPadding(int padding) {
        mapListener.setTopPadding(padding);
    }

    public void setBottomPadding(int padding) {
        mapListener.setBottomPadding(padding);
    }
    
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap); 
    }
    
    public void clearSnapshot() {
    	snapshotTile = null;
    	snapshotCallback = null;
        requestRedraw();
    }
    
    /**
     * Clears any earlier request before arming a new one. The frame loop captures the frame once
     * the map has settled with the target near the view center, or after 3500 ms.
     */
    public void requestSnapshot(GeoPoint2 target, BitmapCallback callback) {
        clearSnapshot();
        loadStartTime = System.currentTimeMillis();
        snapshotBlocked = false;
    	snapshotTile = target;
    	snapshotCallback = callback;
        requestRedraw();
    }

    /**
     * In the GL path this returns the captured bitmap once and then null until another capture
     * happens.
     */
    public Bitmap takeSnapshot() {
        if (MapConstants.USE_OPENGL) {
        	Bitmap snapshotResult = snapshot;
        	snapshot = null;
            return snapshotResult;
        } else {
            return DistanceFormat.captureView(this);
        }
    }
    
    /**
     * Reads the GL framebuffer into ints, reorders channels, flips rows, and stores the result as
     * RGB_565, which drops alpha. The Bitmap made from an int array is immutable, so it is copied
     * into a mutable one before the watermark is drawn 8 px in from the bottom-right corner.
     */
    public static Bitmap captureFrame(Context context, int x, int y, int w, int h, GL10 gl) {
    	String watermark = "../ic_water_mark";
    	int b[]=new int[w*h];
        int bt[]=new int[w*h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // swap red and blue and flip the rows vertically
        for (int i = 0; i < h; i++) {
        	for (int j = 0; j < w; j++) {
        		int pix = b[i * w + j];
                // Keeps the alpha and green bytes, and swaps the low byte with the third byte; for
                // example 0xFF0000FF becomes 0xFFFF0000.
                int pix1 = (pix & 0xFF00FF00) | ((pix & 0x00FF0000) >> 16) | ((pix & 0x000000FF) << 16);
                // glReadPixels returns the bottom row first, so source row i goes to row h - i -
                // 1.
                bt[(h - i - 1) * w + j] = pix1;
        	}
        }

        Bitmap.Config bmptype = Bitmap.Config.RGB_565;
        Bitmap bm = Bitmap.createBitmap(bt, w, h, bmptype);
    	Bitmap bmp = bm.copy(bmptype, true);
        bm.recycle();
        bm = null;
        Canvas canvas = new Canvas(bmp);
    	Bitmap watermark_bmp = DistanceFormat.loadBitmap(context, watermark);

        if (watermark_bmp != null) {
        	canvas.drawBitmap(watermark_bmp, w - watermark_bmp.getWidth() - 8, h - watermark_bmp.getHeight() - 8, new Paint());
    	    watermark_bmp.recycle();
    	    watermark_bmp = null;
        }
        return bmp;
    }

    public void setIconStyle(MapLayout.MapType key, MapLayout.TileRenderer value) {
    	iconStyles.put(key, value);
    }
    
    public TilesView(Context ctx, MapView2 ml) {
        super(ctx);
        mapListener = ml;
        // A failed cache initialisation is logged only, and the view continues to build.
        try {
			tileCache.init(ctx);
		} catch (LoadException e) {
			Logger.d("TilesView", "tileCache.init exception:"+e.getMessage());
			e.printStackTrace();
		}
        Display display  = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(DisplayInfo.displayMetrics);
        // Screen area divided by 1024. Values above 768, or any value that overflowed to zero or
        // below, become 768.
        labelCacheSize = display.getWidth()* display.getHeight()/1024;
        if (labelCacheSize > 768 || labelCacheSize <= 0) {
        	labelCacheSize = 768;
        }
        
    	// The display size stands in as the view size until surfaceChanged reports the real one.
    	setup();

        setViewSize(display.getWidth(), display.getHeight());
        setFocusable(true);

        if (MapConstants.USE_OPENGL) {
            setEglContextVersion(1);
            // Tries EGL configs in order. Red, green, blue, alpha, depth and stencil bits are
            // listed in that order; 5-6-5 is preferred over 8-8-8 and 8-8-8-8, a 24-bit depth over
            // 16, and any stencil over none, with 8-bit depth tried last. The holder format
            // follows the color bits chosen. If nothing matches, no config is set.
            if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 24, 8)) {
                setEglConfig(5, 6, 5, 0, 24, 8);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 16, 8)) {
                setEglConfig(5, 6, 5, 0, 16, 8);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 24, 8)) {
                setEglConfig(8, 8, 8, 0, 24, 8);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 16, 8)) {
                setEglConfig(8, 8, 8, 0, 16, 8);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 24, 8)) {
                setEglConfig(8, 8, 8, 8, 24, 8);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 16, 8)) {
                setEglConfig(8, 8, 8, 8, 16, 8);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 24, 0)) {
                setEglConfig(5, 6, 5, 0, 24, 0);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 16, 0)) {
                setEglConfig(5, 6, 5, 0, 16, 0);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 24, 0)) {
                setEglConfig(8, 8, 8, 0, 24, 0);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 16, 0)) {
                setEglConfig(8, 8, 8, 0, 16, 0);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 24, 0)) {
                setEglConfig(8, 8, 8, 8, 24, 0);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 16, 0)) {
                setEglConfig(8, 8, 8, 8, 16, 0);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 8, 8)) {
                setEglConfig(5, 6, 5, 0, 8, 8);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 8, 8)) {
                setEglConfig(8, 8, 8, 0, 8, 8);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 8, 8)) {
                setEglConfig(8, 8, 8, 8, 8, 8);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else if (EglConfigChooser.hasMatchingConfig(5, 6, 5, 0, 8, 0)) {
                setEglConfig(5, 6, 5, 0, 8, 0);
                this.getHolder().setFormat(PixelFormat.RGB_565);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 0, 8, 0)) {
                setEglConfig(8, 8, 8, 0, 8, 0);
                this.getHolder().setFormat(PixelFormat.RGB_888);
            } else if (EglConfigChooser.hasMatchingConfig(8, 8, 8, 8, 8, 0)) {
                setEglConfig(8, 8, 8, 8, 8, 0);
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            }
            // Keeps the GL context across pause and resume, so textures and caches can outlive
            // onPause.
            setPreserveEglContext(true);
            glRenderer = new GlRenderer(ctx);
            setRenderer(glRenderer);
            // Render mode 0. Frames come from requestRedraw and from onDrawFrame asking for the
            // next frame while anything animates.
            setRenderMode(0);
            this.requestFocus();
            this.setFocusableInTouchMode(true);
        } else {
            setWillNotDraw(false);
        }

        // The timer runs for the life of the view; onDetachedFromWindow cancels it and nothing
        // here restarts it.
        idleTimer = new Timer();

        // Once a second, redraws while the tracked position is on screen. This keeps a
        // blinking marker animating when nothing else asks for a frame. Any exception in the
        // projection is dropped, so the timer thread keeps running.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (suspended) {
                    return;
                }
                GeoPoint2 position = trackedPosition;
                if (position != null) {
                    try {
                        PointF2 screen = projectToScreen(position);
                        if (screen.x >= 0 && screen.x <= viewSize.x && screen.y >= 0 && screen.y <= viewSize.y)
                            requestRedraw();
                    } catch (Exception ex) {
                    }
                }
            }
        };
        // No initial delay, then once every 1000 ms.
        idleTimer.schedule(task, 0, 1000);
    }

    public void addLayer(MapLayer layer) {
        addLayer(layers.size(), layer);
    }

    /**
     * Out-of-range indexes are clamped, so -3 inserts at the front and a large index appends.
     * onStart runs after the layer is in the list.
     */
    public void addLayer(int index, MapLayer layer) {
        if (index < 0)
            index = 0;
        if (index > layers.size())
            index = layers.size();
        layers.add(index, layer);
        layer.onStart();
    }

    /**
     * onStop is called even when the layer was not in the list.
     */
    public void removeLayer(MapLayer layer) {
        layers.remove(layer);
        layer.onStop();
    }

    public void removeAllLayers() {
        for (MapLayer layer : layers) {
            layer.onStop();
        }
        layers.clear();
    }

    public boolean isDrawingSkipped() {
        return false;
    }

    /**
     * Updates the view size and camera before the GL base class reacts, so the renderer's
     * onSurfaceChanged builds its frustum from the new size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setViewSize(width, height);
        tileGrid.resize(width, height);
        if (MapConstants.USE_OPENGL)
            super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (MapConstants.USE_OPENGL)
            super.surfaceCreated(holder);
    }

    /**
     * The flag is set first so that putTile drops tiles from now on. Releasing GL objects is
     * queued to the GL thread, then the tile cache is closed, and a close failure is only printed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyed = true;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.resetCaches();
            }
        });
        if (MapConstants.USE_OPENGL)
            super.surfaceDestroyed(holder);
        try {
			tileCache.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void requestRedraw() {
        if (MapConstants.USE_OPENGL) {
            requestRender();
        } else {
            postInvalidate();
        }
    }

    /**
     * In the GL path the whole frame is redrawn; the rectangle matters only for software drawing.
     */
    public void invalidateRect(float x1, float y1, float x2, float y2) {
        if (MapConstants.USE_OPENGL) {
            requestRender();
        } else {
            postInvalidate((int)x1, (int)y1, (int)x2, (int)y2);
        }
    }

    /**
     * Queued because deleting textures needs the GL thread.
     */
    public void releaseTileCaches() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.releaseTileCaches();
            }
        });
    }

    public void resetCaches() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.resetCaches();
            }
        });
    }

    /**
     * Runs the same clearing steps as GlRenderer.resetCaches on the GL thread, but without taking
     * renderLock and without calling attach on the layers.
     */
    public void clearAllCaches() {
    	queueEvent(new Runnable() {
            @Override
            public void run() {
            	glRenderer.releaseTileCaches();
            	glRenderer.labelBuckets.clear();
            	glRenderer.newLabelBuckets.clear();
            	glRenderer.visibleBuckets.clear();
                glRenderer.clearLabelTextures();
                glRenderer.clearMarkerTextures();
                scaleBar.reset();
                glRenderer.releaseOverlayTextures();
            	Label.clearTextBitmap();
            	Label.clearIcon();
            }
        });
    }

    /**
     * Lets putTile store tiles again, then resumes rendering.
     */
    public void restoreSurface() {
        surfaceDestroyed = false;
        onResume();
    }

    public void resume() {
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing when the style is unchanged. Otherwise old tiles are released on the GL thread
     * before redrawing.
     */
    public void setMapStyle(MapView2.MapStyle mapStyle) {
        if (this.mapStyle.equals(mapStyle)) {
            return;
        }
        this.mapStyle = mapStyle;
        releaseTileCaches();
        synchronized (renderLock) {
            setup();
        }
        requestRedraw();
    }

    /**
     * Accepts only tilts from MIN_TILT up to 0 and ignores anything else. The tilt is animated,
     * and updateAnimations moves it at a rate of the full MIN_TILT range per 0.3 s.
     */
    public void setTilt(float newValue) {
        if (!MapConstants.USE_OPENGL) {
            return;
        }

        if (newValue > 0 || newValue < MapView2.MIN_TILT)
            return;
        synchronized (renderLock) {
            camera.animating = true;
            // Duration is 3E08 ns times the fraction of the tilt range covered, so going from 0 to
            // MIN_TILT/2 takes 150 ms.
            camera.animationTime = System.nanoTime() + (long) (3E08F * Math.abs((newValue - camera.getTilt()) / MapView2.MIN_TILT));
            camera.resetTilt = newValue;
            requestRedraw();
        }
    }

    public void setHeading(float newValue) {
        synchronized (renderLock) {
            // Wraps any angle into [-180, 180): 190 gives -170 and -190 gives 170.
            float heading = ((newValue + 180) % 360 + 360) % 360 - 180;
            float adjust = heading - camera.getRotation();
            if (adjust > 180) {
                adjust -= 360;
            } else if (adjust < -180) {
                adjust += 360;
            }
            camera.setRotation(heading, viewSize);
            requestRedraw();
        }
    }

    public Selection2 getSelection() {
        return selection;
    }

    /**
     * Keeps only the base cache data and overlays named my_location. overlayMap keys stay, but
     * their lists are emptied of everything else; the bubble is hidden and the selection name
     * cleared.
     */
    public void clearOverlays() throws LoadException {
        for (int i = cacheDataList.size() - 1; i >= 0; i--) {
            if (!cacheDataList.get(i).getName().equals(CacheData.BASE_NAME)) {
                cacheDataList.remove(i);
            }
        }

        for (String name : overlayMap.keySet()) {
            List<Overlay> list = overlayMap.get(name);
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!list.get(i).getName().equals("my_location"))
                    list.remove(i);
            }
        }
        bubble.setCallback(null);
        bubble.setVisible(false);

        if (selection.getName() != null)
            selection.setName(null);
        requestRedraw();
    }

    /**
     * Cancels the long-press timer and the idle timer, empties the overlay collections and
     * releases every layer.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (MapConstants.USE_OPENGL)
            super.onDetachedFromWindow();
        cancelLongPressTimer();
        cacheDataList.clear();
        overlayMap.clear();
        if (idleTimer != null) {
        	idleTimer.cancel();
            idleTimer.purge();
        }
        for (MapLayer layer : layers) {
            layer.release();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Clears both touch histories; the fling and zoom animation are reset under renderLock because
     * the GL thread steps them.
     */
    private void resetGestures() {
        panHistory.clear();
        pinchHistory.clear();
        synchronized (renderLock) {
            flingState.reset();
            zoomAnimation.reset();
        }
    }

    /**
     * Handles UI gestures
     */
    public boolean onTouchEvent(MotionEvent event) {

        // centerWorld is null after a failed setCenter; every event is consumed without acting
        // until a later setCenter succeeds.
        if (centerWorld == null) {
            return true;
        }

        float density = DisplayInfo.displayMetrics.density;
        // With the mask applied, secondary-pointer down and up events do not match any branch
        // below and are simply consumed.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        PointF2 curScreenPoint = new PointF2(event.getX(0), event.getY(0));
        // Pan, pinch and tap math use this unprojected point, which has the camera's rotation and
        // tilt removed, so drags follow the finger on a rotated or tilted map.
        PointF2 curWorldPoint = unproject(event.getX(0), event.getY(0));

        if (action == MotionEvent.ACTION_DOWN) {
            synchronized (gestureLock) {
                touchActive = true;
            }

            panHistory.clear();
            pinchHistory.clear();
            // A new touch takes over from any running tilt, heading, fling or zoom animation.
            synchronized (renderLock) {
                camera.resetTiltState();
                camera.resetHeadingState();
                flingState.reset();
                zoomAnimation.reset();
                if (popup != null && popup.isVisible()) {
                }
            }
            draggingBubble = false;

            // The timer is cancelled before longPressFired is cleared, so a timer from an earlier
            // touch cannot set the flag for this one.
            cancelLongPressTimer();
            longPressFired = false;
            multiTouch = false;
            pinchDistance = 0;
            lastYPair = null;
            lastRotateVector = null;
            gestureMode = 0;
            // Baselines used on lift to decide which change callbacks to fire.
            startZoom = zoomLevelFloat;
            startTilt = camera.getTilt();
            startHeading = camera.getRotation();

            long eventTime = System.nanoTime();
            panHistory.add(eventTime, curWorldPoint.x, curWorldPoint.y);
            GeoPoint2 geo = screenPointToGeo(curWorldPoint.x, curWorldPoint.y);
            mapListener.onTouchDown(geo);
            
            // first finger
            if (pointerCount == 1) {
                // Starts the tap window and the slop measurement from this point.
                tapDownTime = System.nanoTime();
                tapDownPoint.x = event.getX(0);
                tapDownPoint.y = event.getY(0);
                maxTravelSq = 0;
                lastWorldPoint.x = curWorldPoint.x;
                lastWorldPoint.y = curWorldPoint.y;
                lastScreenPoint.x = event.getX(0);
                lastScreenPoint.y = event.getY(0);

                // hitBubble writes the touch position relative to the bubble frame into hit. The
                // event is moved into bubble coordinates, less the stroke width, before the bubble
                // receives it, and the bubble is highlighted.
                if (bubble.isVisible() && bubble.getPosition() != null) {
                    PointF2 hit = new PointF2(0, 0);
                    if (hitBubble(event.getX(0), event.getY(0), hit)) {
                        draggingBubble = true;
                        event.setLocation(hit.x - BubbleOverlay.STROKE_WIDTH, hit.y - BubbleOverlay.STROKE_WIDTH);
                        bubble.dispatchViewTouch(event);
                        bubble.setBackgroundColor(BubbleOverlay.FOCUSED_COLOR);
                        requestRedraw();
                    }
                }

                // The long press is armed only when the touch did not start on the bubble.
                if (!draggingBubble) {
                    scheduleLongPress(curWorldPoint);
                }

            } else if (pointerCount > 1) {
                multiTouch = true;
            }
            // Cleared by the first move event of any kind; a single-finger move that is applied
            // first also raises rotationHint.
            pendingPanStart = true;

        } else if (action == MotionEvent.ACTION_MOVE) {
            // A second finger rules out a long press.
            if (pointerCount > 1) {
                cancelLongPressTimer();
            }

            // Pan
            if (!multiTouch && pointerCount == 1) {
                // After a long press fires, moves are swallowed until the finger lifts.
                synchronized (timerLock) {
                    if (longPressFired) {
                        return true;
                    }
                }

                // While the bubble is pressed, moving only toggles its highlight depending on
                // whether the finger is still inside it, and a redraw is asked for only when the
                // color actually changes.
                if (draggingBubble) {
                    if (hitBubble(event.getX(0), event.getY(0), null)) {
                        int oldColor = bubble.getBackgroundColor();
                        bubble.setBackgroundColor(BubbleOverlay.FOCUSED_COLOR);
                        if (oldColor != BubbleOverlay.FOCUSED_COLOR)
                            requestRedraw();
                    } else {
                        int oldColor = bubble.getBackgroundColor();
                        bubble.setBackgroundColor(BubbleOverlay.WHITE_COLOR);
                        if (oldColor != BubbleOverlay.WHITE_COLOR)
                            requestRedraw();
                    }
                    return true;
                }

                // Squared distance from the down point. maxTravelSq keeps the largest value seen,
                // so once the finger strays beyond the slop, the long press stays cancelled.
                float dragDistanceSq = ((event.getX(0) - tapDownPoint.x) * ((event.getX(0) - tapDownPoint.x)) +
                                        (event.getY(0) - tapDownPoint.y) * ((event.getY(0) - tapDownPoint.y)));
                if (dragDistanceSq > maxTravelSq) {
                    maxTravelSq = dragDistanceSq;
                }

                // At density 2 the slop is 40 px, so the timer is cancelled once the squared
                // travel exceeds 1600.
                if (maxTravelSq > TAP_SLOP_DP * density * TAP_SLOP_DP * density) {
                    cancelLongPressTimer();
                }

                // The delta is taken between unprojected points, so panBy moves the map along the
                // finger even when the map is rotated.
                PointF2 delta = new PointF2(0,0);
                delta.x = curWorldPoint.x - lastWorldPoint.x;
                delta.y = curWorldPoint.y - lastWorldPoint.y;

                // ignore jumps that are too large to be a drag
                if (!(Math.abs(event.getX(0) - lastScreenPoint.x) + Math.abs(event.getY(0) - lastScreenPoint.y) > MAX_DRAG_DP * density)) {
                    // Reached only when the move is within MAX_DRAG_DP of the last accepted point.
                    // A rejected jump leaves the last point unchanged, so the next move is still
                    // measured from the last accepted one.
                    long eventTime = System.nanoTime();
                    panHistory.add(eventTime, curWorldPoint.x, curWorldPoint.y);
                    lastWorldPoint.x = curWorldPoint.x;
                    lastWorldPoint.y = curWorldPoint.y;
                    lastScreenPoint.x = event.getX(0);
                    lastScreenPoint.y = event.getY(0);

                    synchronized (renderLock) {
                        // The first applied move of a touch starts the rotation hint frames.
                        if (pendingPanStart) {
                            rotationHint = true;
                            pendingPanStart = false;
                        }
                        lastMoveTime = System.currentTimeMillis();
                        if (panEnabled) {
                            panBy(delta.x, delta.y);
                            mapListener.onMapMoved(screenPointToGeo(curWorldPoint.x, curWorldPoint.y));
                        }
                    }
                    requestRedraw();
                }

            // MultiTouch
            } else {
                if (pointerCount > 1) {
                    multiTouch = true;
                    // Time is irrelevant for this history; only positions are used, to classify
                    // the gesture.
                    pinchHistory.add(0, event.getX(0), event.getY(0));
                    pinchHistory.add(0, event.getX(1), event.getY(1));

                    // Classify the gesture
                    if (pinchHistory.count >= 4) {
                        // Needs two position pairs. The capacity is even and entries arrive in
                        // pairs, so max is finger 1's newest slot (odd) and min is finger 0's
                        // oldest slot (even), and max - 1 and min + 1 never wrap.
                        int mode = 0;
                        int max = pinchHistory.head;
                        int min = (max - (pinchHistory.count - 1) + pinchHistory.capacity) % pinchHistory.capacity;
                        float dx1, dy1, dx2, dy2, dx3, dy3;
                        // dx1/dy1 is finger 0's travel from the oldest pair to the newest, dx2/dy2
                        // is finger 1's travel, and dx3/dy3 is the vector from finger 0 to finger
                        // 1 in the oldest pair.
                        dx1 = pinchHistory.points[max - 1].x - pinchHistory.points[min].x;
                        dy1 = pinchHistory.points[max - 1].y - pinchHistory.points[min].y;
                        dx2 = pinchHistory.points[max].x - pinchHistory.points[min + 1].x;
                        dy2 = pinchHistory.points[max].y - pinchHistory.points[min + 1].y;
                        dx3 = pinchHistory.points[min + 1].x - pinchHistory.points[min].x;
                        dy3 = pinchHistory.points[min + 1].y - pinchHistory.points[min].y;
                        double normDx1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
                        double normDx2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
                        if (normDx1 != 0 && normDx2 != 0) {
                            // The cosine between the two travel vectors is above cos 30, so both
                            // fingers move in nearly the same direction; each must also be within
                            // 30 degrees of vertical to count as tilt. Two fingers both moving by
                            // (0, 10) give a cosine of 1 and |dy|/norm of 1, so mode 2.
                            if ((dx1 * dx2 + dy1 * dy2) / (normDx1 * normDx2) > COS_30) {
                                // both fingers moving the same way: vertical swipe means tilt
                                if (Math.abs(dy1) / normDx1 > COS_30 && Math.abs(dy2) / normDx2 > COS_30) {
                                    mode = 2;
                                }
                            } else if ((dx1 * dx2 + dy1 * dy2) / (normDx1 * normDx2) < -COS_30) {
                                // fingers moving in opposite directions, perpendicular to each other: rotation
                                double normDx3 = Math.sqrt(dx3 * dx3 + dy3 * dy3);
                                // Fingers moving in nearly opposite directions count as rotation
                                // only if each travel vector is more than 60 degrees from the line
                                // joining the fingers. Opposite travel along that line, a plain
                                // pinch, stays mode 0.
                                if (Math.abs(dx1 * dx3 + dy1 * dy3) / (normDx1 * normDx3) < COS_60 &&
                                    Math.abs(dx2 * dx3 + dy2 * dy3) / (normDx2 * normDx3) < COS_60) {
                                    mode = 1;
                                }
                            }
                        } else if (normDx1 != 0 || normDx2 != 0) {  // one finger is stationary
                            // With one finger still, the combined travel must make an angle of
                            // more than 60 degrees with the finger-to-finger line to count as
                            // rotation.
                            double normDx3 = Math.sqrt(dx3 * dx3 + dy3 * dy3);
                            if (Math.abs(dx1 * dx3 + dy1 * dy3 + dx2 * dx3 + dy2 * dy3) / ((normDx1 + normDx2) * normDx3) < COS_60) {
                                mode = 1;
                            }
                        }
                        // Switching mode drops all baselines, so the new gesture sets its own on
                        // the next event instead of jumping from a stale one.
                        if (mode != gestureMode) {
                            pinchDistance = 0;
                            lastRotateVector = null;
                            lastYPair = null;
                            gestureMode = mode;
                        }
                    }

                    if (gestureMode == 0) {
                        // Both finger points are unprojected so that the distance and midpoint do
                        // not depend on rotation or tilt.
                        PointF2 curWorldPoint1 = unproject(event.getX(1), event.getY(1));
    	                float dx, dy;
    	                dx = curWorldPoint.x - curWorldPoint1.x;
    	                dy = curWorldPoint.y - curWorldPoint1.y;
    	
    	                float distance = (float) Math.sqrt(dx*dx + dy*dy);
    	                // Fingers this close are ignored, and the baseline is dropped so the next
    	                // valid event sets it again.
    	                if (distance < MIN_PINCH_DISTANCE_DP * density) {
    	                    pinchDistance = 0;
    	                    return true;
    	                }
                        // The first valid event only records the midpoint and distance.
                        if (pinchDistance == 0) {
    	                    pinchCenter.x = (curWorldPoint.x + curWorldPoint1.x)/2;
    	                    pinchCenter.y = (curWorldPoint.y + curWorldPoint1.y)/2;
    	                    pinchDistance = distance;
    	                } else if (distance != pinchDistance) {
    	                    // Zooms only when the midpoint has not jumped. A jump falls through to
    	                    // the baseline reset below.
    	                    if (!(Math.abs(((curWorldPoint.x + curWorldPoint1.x)/2 - pinchCenter.x)) +
    	                        Math.abs(((curWorldPoint.y + curWorldPoint1.y)/2 - pinchCenter.y)) > MAX_PINCH_JUMP_DP * density)) {
        	                    pinchCenter.x = (curWorldPoint.x + curWorldPoint1.x)/2;
        	                    pinchCenter.y = (curWorldPoint.y + curWorldPoint1.y)/2;
        	                    // Each doubling of finger distance adds one zoom level; for
        	                    // example, growing from 200 to 300 adds log2(1.5), about 0.585.
        	                    float newLevel = zoomLevelFloat + (float) (Math.log(distance / pinchDistance)/Math.log(2));
        	                    pinchDistance = distance;
        	
        	                    synchronized (renderLock) {
        	                        try {
        	                            if (pinchEnabled) {
        	                                // Zooms around the pinch midpoint, so the content
        	                                // under the fingers stays under them.
        	                                zoomAround(newLevel, pinchCenter);
        	                                mapListener.onZoomChanging(newLevel);
        	                            }
        	                        } catch (Exception e) {
        	                            // A failed zoom is printed and the event consumed without
        	                            // a redraw.
        	                            e.printStackTrace();
        	                            return true;
        	                        }
        	                    }
        	                    requestRedraw();
                                return true;
    	                    }
                            // Reached only when the midpoint jumped, so the next event sets a new
                            // baseline.
                            pinchDistance = 0;
    	                }
                    } else if (gestureMode == 1) {
                        float dx, dy;
                        // Rotation uses raw screen positions, because the angle between the
                        // fingers on screen is what the user turns.
                        dx = (event.getX(1) - event.getX(0));
                        dy = (event.getY(1) - event.getY(0));

                        if ((float) Math.sqrt(dx * dx + dy * dy) < MIN_ROTATE_DISTANCE_DP * density) {
                            lastRotateVector = null;
                            return true;
                        }

                        // The first event only records the direction between the fingers.
                        if (lastRotateVector == null) {
                            lastRotateVector = unitVector(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        } else {
                            synchronized (renderLock) {
                                if (rotateEnabled) {
                                    PointF2 curVector = unitVector(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                                    // Rotates by the signed angle between the last and current
                                    // finger directions; rotateFromVectors ignores steps above 30
                                    // degrees.
                                    rotateFromVectors(lastRotateVector, curVector);
                                    lastRotateVector = curVector;
                                    mapListener.onRotating();
                                }
                            }
                            requestRedraw();
                        }

                    } else if (gestureMode == 2) {
                        if (lastYPair == null) {
                            // The first tilt event only records both fingers' y.
                            lastYPair = new PointF2(event.getY(0), event.getY(1));
                        } else {
                            float v1 = event.getY(0) - lastYPair.x;
                            float v2 = event.getY(1) - lastYPair.y;
                            lastYPair.x = event.getY(0);
                            lastYPair.y = event.getY(1);

                            // Tilt changes only when both fingers move the same vertical way in
                            // this event. The change is the mean movement scaled so 200 dp equals
                            // MIN_TILT; at density 2, a 40 px move of both fingers changes tilt by
                            // MIN_TILT/10.
                            if (v1 * v2 > 0) {  // both fingers moving the same way
                                synchronized (renderLock) {
                                    if (tiltEnabled) {
                                        adjustTilt((v1+v2)/2 * MapView2.MIN_TILT / (MAX_TWO_FINGER_DRIFT_DP * density));
                                    }
                                }
                                requestRedraw();
                            }
                        }
                    }
                    return true;
                }
                // Leaving multi-touch with one finger remaining: restart the pan from it
                if (multiTouch && pointerCount == 1) {
                    // Runs on the first move after a finger lifts: the remaining finger becomes
                    // the new pan start, and all two-finger state is dropped so the next move pans
                    // from here without a jump.
                    pinchDistance = 0;
                    lastRotateVector = null;
                    lastYPair = null;
                    lastWorldPoint.x = curWorldPoint.x;
                    lastWorldPoint.y = curWorldPoint.y;
                    lastScreenPoint.x = event.getX(0);
                    lastScreenPoint.y = event.getY(0);
                    pinchHistory.clear();
                    multiTouch = false;
                }
            }
            // Any move event ends the pending pan start.
            pendingPanStart = false;
        // Up
        } else if (action == MotionEvent.ACTION_UP) {
            pendingPanStart = false;

            // Lifting always disarms the long press. onTouchUp is skipped when the long press
            // already fired.
            cancelLongPressTimer();
            if (!longPressFired) {
                mapListener.onTouchUp(screenPointToGeo(curWorldPoint.x, curWorldPoint.y));
            }

            // Pan
            if (!multiTouch && pointerCount == 1) {
                // A lift after a long press ends the gesture without tap, bubble or fling
                // handling.
                synchronized (timerLock) {
                    if (longPressFired) {
                        // done with long press; throw away this event
                        synchronized (gestureLock) {
                            touchActive = false;
                            gestureLock.notifyAll();
                        }
                        return true;
                    }
                }

                long eventTime = System.nanoTime();
                final GeoPoint2 geo = screenPointToGeo(curWorldPoint.x, curWorldPoint.y);
                // Whatever comes next, the bubble loses its pressed highlight.
                bubble.setBackgroundColor(BubbleOverlay.WHITE_COLOR);
                // a tap on the popup is consumed by it
                if (tapDownTime != 0 && eventTime - tapDownTime < TAP_TIMEOUT_NS
                    && Math.abs(event.getX(0) - tapDownPoint.x) + Math.abs(event.getY(0) - tapDownPoint.y) < TAP_SLOP_DP * density
                    && popup != null && popup.isVisible()
                    && popup.hitTest(new PointF2(event.getX(0), event.getY(0)), viewSize, padding)) {
                    // A tap on a visible popup goes only to the popup; no map tap callback fires.
                    popup.onClick();
                    synchronized (gestureLock) {
                        touchActive = false;
                        gestureLock.notifyAll();
                    }
                    return true;
                }

                // Releasing a pressed bubble sends the up event to the bubble only if the finger
                // is still inside it; otherwise the press is abandoned.
                if (draggingBubble) {
                    PointF2 hit = new PointF2(0, 0);
                    if (hitBubble(event.getX(0), event.getY(0), hit)) {
                        event.setLocation(hit.x - BubbleOverlay.STROKE_WIDTH, hit.y - BubbleOverlay.STROKE_WIDTH);
                        bubble.dispatchTouch(event);
                        draggingBubble = false;
                    }
                    requestRedraw();
                    synchronized (gestureLock) {
                        touchActive = false;
                        gestureLock.notifyAll();
                    }
                    return true;
                }

                // A tap lifts within 300 ms and within the tap slop, measured as Manhattan
                // distance. Anything else counts as the end of a drag and may start a fling.
                if (tapDownTime != 0 && eventTime - tapDownTime < TAP_TIMEOUT_NS
                    && Math.abs(event.getX(0) - tapDownPoint.x) + Math.abs(event.getY(0) - tapDownPoint.y) < TAP_SLOP_DP * density) {
                    // Tap: test overlays first, then labels
                    ArrayList<OverlayItem> hits = null;
                    // Markers are tested before labels. The search starts at a random cache data
                    // and wraps around, skips the base collection, and stops at the first
                    // collection with a hit.
                    int size = cacheDataList.size();
                    if (size > 0 && hitTestEnabled) {
                        synchronized (renderLock) {
                            int randk = new Random().nextInt(size);
                            Owner worldPoint = screenPointToWorld(curWorldPoint.x, curWorldPoint.y, originTile.level);
                            for (int i = 0; i < size; i++) {
                                CacheData cd = cacheDataList.get((i + randk) % size);
                                if (!CacheData.BASE_NAME.equals(cd.getName())) {
                                    hits = findItemAt(cd, worldPoint, event.getX(0), event.getY(0));
                                    if (hits != null) break;
                                }
                            }
                        }
                    }

                    // No marker was hit, so the labels drawn last are tested. Only labels at least
                    // half opaque with type 1 are collected, and those are cast to
                    // SingleRectLabel.
                    if (hits == null) {
                    	hitLabels.clear();
                        synchronized (renderLock) {
                            SparseArray<LabelBucket> lastBuckets = glRenderer.getLastBuckets();
                            if (lastBuckets != null && hitTestEnabled) {
                                for (int i = 0,count=lastBuckets.size();i<count;i++) {
                                    ArrayList<Label> labels = lastBuckets.valueAt(i).labels;
                                    if (labels != null) {
                                        for (int j = 0,labelCount=labels.size();j<labelCount;j++) {
                                        	Label label = labels.get(j);
                                        	if (label != null && label.opacity >= 0.5 && label.type == 1) {
                                                hitLabels.add((SingleRectLabel) label);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        boolean find = false;
                        for (int i = 0, count=hitLabels.size();i<count;i++) {
                            SingleRectLabel lbl = hitLabels.get(i);
                            // Label rectangles are compared with the raw screen point, not the
                            // unprojected one.
                            if (curScreenPoint.x >= lbl.rect.left
                                && curScreenPoint.x <= lbl.rect.right
                                && curScreenPoint.y >= lbl.rect.top
                                && curScreenPoint.y <= lbl.rect.bottom) {
                                // The first label in bucket order that contains the point wins; it
                                // is reported with its geographic position and becomes the
                                // selected label.
                                GeoPoint2 geo2 = labelToGeo(lbl);
                                mapListener.onLabelTap(geo2, lbl.name, geo);
                                selectedLabel = lbl;
                                find = true;
                                break;
                            }
                        }

                        // A second tap within 200 ms and within the slop of the previous one is a
                        // double tap. The tap history is cleared so a third tap does not count
                        // again, and the delayed single tap from the first tap is removed.
                        if (lastLabelTapTime != 0
                                && eventTime - lastLabelTapTime < LABEL_TAP_TIMEOUT_NS
                                && Math.abs(event.getX(0) - lastLabelTap.x) + Math.abs(event.getY(0) - lastLabelTap.y) < TAP_SLOP_DP * density) {
                            lastLabelTap.x = 0;
                            lastLabelTap.y = 0;
                            lastLabelTapTime = 0;
                            mapListener.onDoubleTap(geo);
                            Handler h = mapListener.getHandler();
                            if (h.hasMessages(MSG_LABEL_TAP)) {
                                h.removeMessages(MSG_LABEL_TAP);
                            }
                        } else {
                            if (!find) {
                                // The single tap is posted 200 ms later, so a second tap inside
                                // that window can cancel it. A tap on a label posts nothing, but
                                // still records its time and place for double-tap detection.
                                Handler h = mapListener.getHandler();
                                Message m = Message.obtain(h, new Runnable() {
                                    @Override
                                    public void run() {
                                        mapListener.onSingleTap(geo);
                                    }
                                });
                                m.what = MSG_LABEL_TAP;
                                h.sendMessageDelayed(m, 200);
                            }

                            lastLabelTap.x = event.getX(0);
                            lastLabelTap.y = event.getY(0);
                            lastLabelTapTime = eventTime;
                        }
                    } else {
                        if (hits.size() == 0) {
                        }
                    	// Only items with a bitmap, a position and visibility can be selected.
                    	ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
                    	for (int i = 0;i<hits.size();i++) {
                    		OverlayItem item = hits.get(i);
                    		if (item.getOrigin().getBitmap() != null && item.getPoi() != null && item.isVisible()) {
                    			overlayItemList.add(item);
                    		}
                    	}
                    	
                    	// When the collection is grouped and several items qualify, the whole
                    	// group goes to the selection listener; otherwise one qualifying item is
                    	// picked at random and told it was selected.
                    	if (overlayItemList.size() > 0){
	                        CacheData cacheData = overlayItemList.get(0).getListener();
	                        if (cacheData.isGrouped() && overlayItemList.size() > 1) {
	                            if (cacheData.getSelectionListener() != null) {
	                                cacheData.getSelectionListener().onGroupClick(cacheData, overlayItemList);
	                            }
	                        } else {
		                        OverlayItem item = overlayItemList.get(new Random().nextInt(overlayItemList.size()));
		                        synchronized (renderLock) {
		                            item.notifySelection();
		                        }
		                    }
	                    }
                    
                        // onOverlayTap fires whenever a marker bucket was hit, even when no item
                        // in it qualified.
                        mapListener.onOverlayTap(geo);
                    }
                    requestRedraw();

                } else {
                    // Start fling animation if appropriate
                    if (MapConstants.FLING_DECAY > 0 && panHistory.count >= 2) {
                        // Velocity comes from the oldest and newest of up to five drag points. The
                        // speed is in unprojected pixels per nanosecond and capped at limit; for
                        // example, 500 px over 100 ms gives 5e-6, below the 6.8e-6 cap.
                        int oldest = (panHistory.head - (panHistory.count-1) + panHistory.capacity) % panHistory.capacity;
                        float dx = panHistory.points[panHistory.head].x - panHistory.points[oldest].x;
                        float dy = panHistory.points[panHistory.head].y - panHistory.points[oldest].y;
                        double dist = Math.sqrt(dx*dx + dy*dy);
                        long time = panHistory.times[panHistory.head] - panHistory.times[oldest];
                        synchronized (renderLock) {
                            if (panEnabled) {
                                flingState.speed = dist/time;
                                if (flingState.speed > flingState.limit) {
                                    flingState.speed = flingState.limit;
                                }
                                flingState.startTime = eventTime;
                                flingState.direction.x = (float) (dx / dist);
                                flingState.direction.y = (float) (dy / dist);
                                flingState.distance = 0;
                                flingState.listener = null;
                            }
                        }
                    }

                    // When no fling starts, the new center is reported now; a fling reports it
                    // later from the frame loop when it ends.
                    if (MapConstants.FLING_DECAY <= 0 || flingState.speed <= 0) {
                        GeoPoint2 center;
                        synchronized (renderLock) {
                            flingState.reset();
                            center = getCenter();
                        }
                        if (center != null) {
                            mapListener.onCenterChanged(center);
                        }
                    }
                    requestRedraw();
                }
            // MultiTouch
            } else if (multiTouch) {
                // At the end of a multi-touch gesture, zoom, rotation and tilt changes are
                // reported once each, compared with the values at touch down.
                if (!MapConstants.SUPPRESS_ZOOM_EVENTS && startZoom != zoomLevelFloat) {
                    mapListener.onZoomChanged(Math.round(zoomLevelFloat));
                }
                if (startHeading != camera.getRotation()) {
                    mapListener.onRotationChanged(camera.getRotation());
                }
                if (startTilt != camera.getTilt()) {
                    mapListener.onTiltChanged(camera.getTilt());
                }
            }
            // Every lift ends the touch and wakes threads blocked in waitFor.
            synchronized (gestureLock) {
                touchActive = false;
                gestureLock.notifyAll();
            }
        }
        return true;
    }

    private GeoPoint2 labelToGeo(SingleRectLabel lbl) {
        // Labels sit in origin-level tile space, but tiles are drawn scaled about the view center
        // by dz, so the same scaling is applied before converting to geo. At zoom 13.5 on level
        // 13, a point 100 px right of center ends up about 141 px right.
        float dz = (float) Math.pow(2, zoomLevelFloat - originTile.level);
        XYInteger center = new XYInteger(viewSize.x/2, viewSize.y/2);
        int tileSize = MapConstants.TILE_SIZE;
        int cx = center.x;
        int cy = center.y;
        // Screen x of the label's tile's left edge: the view center plus offset, moved by whole
        // tiles from the origin tile, minus half a tile. Rows count northward, so y uses origin
        // row minus label row.
        float x = cx + pixelOffset.x + (lbl.x - originTile.column)*tileSize - (tileSize >> 1);
        float y = cy + pixelOffset.y + (originTile.row - lbl.y)*tileSize - (tileSize >> 1);
        float px = lbl.point.x + x;
        float py = lbl.point.y + y;
        return screenPointToGeo((dz == 1 ? px - cx : dz*(px - cx)) + cx, (dz == 1 ? py - cy : dz*(py - cy)) + cy);
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    public BubbleOverlay getBubble() {
    	return bubble;
    }

    public void setBubble(BubbleOverlay bubble) {
    	this.bubble = bubble;
    }

    public void setCenter(GeoPoint2 geo) throws LoadException {
        setCenter(geo, zoomLevelFloat);
    }

    public void setCenter(GeoPoint2 geo, float zoom) throws LoadException {
        setCenter(geo, zoom, true);
    }

    /**
     * The zoom is validated before the null check, so a bad zoom throws even for a null point. The
     * state is built at the rounded level while zoomLevelFloat keeps the fraction. On failure the
     * overlays, bubble and selection are cleared and centerWorld becomes null, which stops touch
     * handling and drawing.
     */
    public void setCenter(GeoPoint2 geo, float zoom, boolean redraw) throws LoadException {

        if (zoom < MapConstants.MIN_ZOOM || zoom > MapConstants.MAX_ZOOM)
            throw new LoadException("invalid zoom level: " + zoom + " must be between " +
                MapConstants.MIN_ZOOM + " - " + MapConstants.MAX_ZOOM);
        if (geo == null)
            return;

        synchronized (renderLock) {
            try {
                int zoomInt = Math.round(zoom);
                MapState state = GeoMath.toState(GeoMath.toWorld(geo, zoomInt), zoomInt);
                zoomLevelFloat = zoom;
                applyState(state);
            } catch(Exception ex) {
                this.cacheDataList.clear();
                this.overlayMap.clear();
                bubble.setCallback(null);
                bubble.setVisible(false);
                selection.name = null;
                selection.selected = false;
                centerWorld = null;
                throw LoadException.wrap(ex);
            }
        }
        // The center and zoom callbacks fire even when redraw is false.
        if (redraw)
            requestRedraw();
        
        mapListener.onCenterChanged(getCenter());
        mapListener.onZoomChanged(Math.round(zoom));
    }

    public void hideOverlays() {
        for (int i = 0; i < cacheDataList.size(); i++) {
            for (int j = 0; j < cacheDataList.get(i).getItemCount(); j++) {
                cacheDataList.get(i).getItem(j).setVisible(false);
            }
        }
    }

    public void showOverlays() {
        for (int i = 0; i < cacheDataList.size(); i++) {
            for (int j = 0; j < cacheDataList.get(i).getItemCount(); j++) {
                cacheDataList.get(i).getItem(j).setVisible(true);
            }
        }
    }

    public LinkedHashMap<RenderItem, OutlineTile> getTileMap() {
        return tileMap;
    }
        
    /**
     * A duration of -1 means the default. With flinging enabled, the move reuses the fling
     * machinery; otherwise the map jumps at once and reports the new center.
     */
    public void animateTo(GeoPoint2 geo, long duration, MapLayout.AnimationListener listener) throws LoadException {
        if (geo == null) return;
        resetGestures();
        boolean changed = false;
        if (duration == -1) {
            duration = MapView2.DEFAULT_ANIMATION_NS;
        }
        synchronized (renderLock) {
            flingState.reset();
            Owner worldTarget = GeoMath.toWorld(geo, zoomLevelFloat);
            double dz = Math.pow(2, zoomLevelFloat - originTile.level);
            // The target and the center are both compared at the current zoom. dx is center minus
            // target and dy is target minus center, because panBy subtracts dx from the center and
            // adds dy to it.
            float dx = (float) (centerWorld.x*dz - worldTarget.x);
            float dy = (float) (worldTarget.y - centerWorld.y*dz);
            if (MapConstants.FLING_DECAY > 0) {
                flingState.startTime = System.nanoTime();
                double norm = Math.sqrt(dx*dx + dy*dy);
                flingState.direction.x = (float) (dx / norm);
                flingState.direction.y = (float) (dy / norm);
                // Picks the decay so that after duration ns the speed has dropped to base, that is
                // 0.1%, of its start. A duration equal to distanceDecay (3.3E07 ns) gives a
                // decayFactor of 0.001.
                flingState.decayFactor = Math.pow(flingState.base, flingState.distanceDecay / duration);
                // The glide of v * decay^(t / D), integrated to infinity, is v * D / (-ln decay).
                // Solving for v makes the whole glide equal norm, so the fling ends on the target.
                flingState.speed = -norm / flingState.distanceDecay * Math.log(flingState.decayFactor);
                flingState.listener = listener;
                requestRedraw();
            } else {
                panBy(dx, dy);
                changed = true;
            }
        }
        if (changed) {
            mapListener.onCenterChanged(geo);
        }
    }

    public GeoPoint2 getCenter() {
        if (centerWorld == null) {
            return null;
        }
        return GeoMath.toGeo(centerWorld, (float) originTile.level); 
    }

    public double getViewWidthMeters() {
        return viewWidthMeters;
    }

    public double getViewHeightMeters() {
        return viewHeightMeters;
    }

    /**
     * The corners come from the view rectangle at the current zoom with camera rotation and tilt
     * ignored.
     */
    public BoundingBox getBoundingBox() {
        double dz = Math.pow(2, zoomLevelFloat - originTile.level);
        GeoPoint2 nw = GeoMath.toGeo(new Owner(centerWorld.x*dz - viewSize.x/2, centerWorld.y*dz + viewSize.y/2), zoomLevelFloat);
        GeoPoint2 se = GeoMath.toGeo(new Owner(centerWorld.x*dz + viewSize.x/2, centerWorld.y*dz - viewSize.y/2), zoomLevelFloat);
        return new BoundingBox(nw, se);
    }

    public float getZoom() {
        return zoomLevelFloat;
    }

    public MapCamera getCamera() {
        return camera;
    }

    /**
     * Returns a copy, so callers cannot resize the view through it.
     */
    public XYInteger getViewSize() {
        return new XYInteger(viewSize.x, viewSize.y);
    }

    /**
     * Forward camera transform: take the point relative to the view center, rotate it by the
     * camera heading, then apply the tilt perspective. Depth grows with the rotated y, so points
     * further up are drawn smaller. unproject solves these same equations backwards.
     */
    public PointF2 projectToScreen(GeoPoint2 geo) throws LoadException {
        PointF2 relativePoint = geoToScreen(geo);
        float rx = relativePoint.x - viewSize.x/2; // remove center
        float ry = relativePoint.y - viewSize.y/2; // remove center

        // rotate
        float cosv, sinv;
        cosv = camera.getCosRotation();
        sinv = camera.getSinRotation();

        float rotx = cosv * rx - sinv * ry;
        float roty = sinv * rx + cosv * ry;

        // tilt
        cosv = camera.getCosTilt();
        sinv = camera.getSinTilt();
        float outY = roty * camera.scale * cosv * camera.baseWidth / (camera.radius + roty * camera.scale * sinv);
        float outX = rotx * camera.scale * camera.baseWidth / (camera.radius + roty * camera.scale * sinv) + viewSize.x/2;

        // return to center
        outY += viewSize.y/2;
        return new PointF2(outX, outY);
    }

    public GeoPoint2 screenToGeo(PointF2 screenPoint) {
        PointF2 rawPoint = unproject(screenPoint.x, screenPoint.y);

        return screenPointToGeo(rawPoint.x, rawPoint.y);
    }

    /**
     * Zooms around the view center when the view has a size and a center; otherwise only the level
     * is stored and no zoom callback fires.
     */
    public void setZoom(float zoom) throws LoadException {
        if (zoom < MapConstants.MIN_ZOOM || zoom > MapConstants.MAX_ZOOM) {
            throw new LoadException("invalid zoom level: " + zoom + " must be between " +
                MapConstants.MIN_ZOOM + " - " + MapConstants.MAX_ZOOM);
        }

        synchronized (renderLock) {
            if (centerWorld != null && viewSize != null && viewSize.x != 0 && viewSize.y != 0) {
                zoomAround(zoom, new PointF2(viewSize.x/2, viewSize.y/2));
				mapListener.onZoomChanged(Math.round(zoom));
            } else {
                zoomLevelFloat = zoom;
            }
        }
    }

    /**
     * Out-of-range levels are clamped instead of throwing. With a geo point, the zoom anchors at
     * that point's position; only the centered variant replaces a duration of -1 with the time per
     * level multiplied by the number of levels.
     */
    public void zoomTo(int zoom, GeoPoint2 geo, long duration, MapView2.ZoomCallback callback) throws LoadException {
        if (zoom < MapConstants.MIN_ZOOM) {
            zoom = MapConstants.MIN_ZOOM;
        }
        if (zoom > MapConstants.MAX_ZOOM) {
            zoom = MapConstants.MAX_ZOOM;
        }

        if (geo != null) {
            animateZoom(zoom, geoToScreen(geo), duration, callback);
        } else {
            PointF2 anchor = new PointF2(viewSize.x/2, viewSize.y/2);
            if (duration == -1) {
                duration = Math.round(MapView2.ZOOM_DURATION_PER_LEVEL * Math.abs(zoom - zoomLevelFloat));
            }
            animateZoom(zoom, anchor, duration, callback);
        }
    }

    private void normalizeOffset() {
        // When the origin tile's center drifts more than half a tile from the view center, the
        // origin moves by whole tiles and the offset keeps the rest. With 256 px tiles, an x
        // offset of 300 moves the origin one column west and leaves 44.
        int threshold = MapConstants.TILE_SIZE / 2;
        if (Math.abs(pixelOffset.x) > threshold || Math.abs(pixelOffset.y) > threshold) {
            int dx = Math.round(pixelOffset.x / MapConstants.TILE_SIZE);
            int dy = Math.round(pixelOffset.y / MapConstants.TILE_SIZE);
            originTile.column -= dx;
            originTile.column = GeoMath.wrapX(originTile.column, originTile.level);
            originTile.row += dy;
            pixelOffset.x -= dx * MapConstants.TILE_SIZE;
            pixelOffset.y -= dy * MapConstants.TILE_SIZE;
            tileDirection.x = dx >= 0 ? 1 : -1;
            tileDirection.y = dy >= 0 ? 1 : -1;
        }
    }
    
    public void zoomAround(float newZoomLevel, PointF2 anchor) throws LoadException {

        // Re-entry and no-op zooms return early; out-of-range targets are clamped.
        if (zoomLocked || newZoomLevel == zoomLevelFloat) {
            return;
        }

        if (newZoomLevel < MapConstants.MIN_ZOOM)
            newZoomLevel = MapConstants.MIN_ZOOM;
        if (newZoomLevel > MapConstants.MAX_ZOOM)
            newZoomLevel = MapConstants.MAX_ZOOM;

        try {
            zoomLocked = true;
            zoomChanged = true;
            // Shifts the center so the world point under the anchor stays under it. The screen
            // offset times (2^dz - 1) is converted to origin-level pixels. At level 13, zooming
            // from 13 to 14 with the anchor 100 px right of center moves the center 50 level
            // pixels east, which is 100 screen pixels at zoom 14.
            if (anchor.x != viewSize.x/2 || anchor.y != viewSize.y/2) {
                float dx = -(float) ((anchor.x - viewSize.x/2) * (Math.pow(2, newZoomLevel-zoomLevelFloat) - 1) * Math.pow(2, originTile.level-newZoomLevel));
                float dy = -(float) ((anchor.y - viewSize.y/2) * (Math.pow(2, newZoomLevel-zoomLevelFloat) - 1) * Math.pow(2, originTile.level-newZoomLevel));

                // If the shifted center would leave the world bounds, the zoom is abandoned
                // entirely; the finally block still releases the lock.
                if (!GeoMath.isInBounds(new Owner(centerWorld.x - dx, centerWorld.y + dy), originTile.level)) {
                    return;
                }
                centerWorld.x -= dx;
                centerWorld.x = GeoMath.wrapX(centerWorld.x, originTile.level);
                // The north-south shift is clipped so the center stays within plus or minus MAX_Y,
                // while east-west wraps around.
                if (dy > 0) {
                    if (centerWorld.y >= GeoMath.MAX_Y[originTile.level]) {
                        dy = 0;
                    } else if (centerWorld.y + dy > GeoMath.MAX_Y[originTile.level]) {
                        dy = (float) (GeoMath.MAX_Y[originTile.level] - centerWorld.y);
                    }
                } else if (dy < 0) {
                    if (centerWorld.y <= -GeoMath.MAX_Y[originTile.level]) {
                        dy = 0;
                    } else if (centerWorld.y + dy < -GeoMath.MAX_Y[originTile.level]) {
                        dy = (float) (-GeoMath.MAX_Y[originTile.level] - centerWorld.y);
                    }
                }
                centerWorld.y += dy;
                pixelOffset.x += dx;
                pixelOffset.y += dy;
                normalizeOffset();
            }

            zoomLevelFloat = newZoomLevel;
            
            // The integer level switches once the zoom is more than half a level from it; for
            // example, zoom 13.6 on level 13 moves to level 14.
            if (zoomLevelFloat > originTile.level + 0.5 || zoomLevelFloat < originTile.level - 0.5) {
                int newZoomInt = Math.round(zoomLevelFloat);
                if (newZoomInt > MapConstants.MAX_ZOOM || newZoomInt < MapConstants.MIN_ZOOM)
                    return;

                // keep the previous zoom level of each layer for blending
                for (int i = 0; i < layers.size(); i++) {
                    // Before the level changes, each enabled layer may save its current level as
                    // the previous level to draw underneath. It saves when coverage is at least
                    // 0.4, or when nothing is saved yet, or when the current coverage, weighted by
                    // ZOOM_DECAY for the levels above the origin, beats the saved zOrder weighted
                    // by the levels above the saved anchor.
                    MapLayer layer = layers.get(i);
                    if (!layer.enabled) continue;

                    double layerZoom = 1.0;
                    double zOrder = 1.0;
                    if (newZoomInt > layer.anchor.level) {
                        zOrder = Math.pow(ZOOM_DECAY, newZoomInt - layer.anchor.level);
                        if (newZoomInt > originTile.level)
                            layerZoom = Math.pow(ZOOM_DECAY, newZoomInt - originTile.level);
                    }

                    if (layer.coverage >= MIN_TILE_COVERAGE || layer.center == null || layer.coverage*layerZoom >= layer.zOrder*zOrder) {
                        layer.center = new Owner(centerWorld.x, centerWorld.y);
                        layer.anchor = new TileKey(originTile.column, originTile.row, originTile.level);
                        layer.offset = new PointF2(pixelOffset.x, pixelOffset.y);
                        layer.zOrder = layer.coverage;
                        layer.coverage = 0;
                    }
                }

                // Rescales the center into the new level's pixel space; going from level 13 to 14
                // doubles both coordinates.
                double dz = Math.pow(2, newZoomInt - originTile.level);
                applyState(GeoMath.toState(new Owner(centerWorld.x*dz, centerWorld.y*dz), newZoomInt));
                // Starts the fade-in and blending window for the new level.
                lastZoomTime = System.nanoTime();
                zoomLocked = false;
            }
        } catch (Exception e) {
            throw LoadException.wrap(e);
        } finally {
            zoomLocked = false;
        }
    }

    /**
     * Does nothing while zoomAround runs or when there is no center.
     */
    public void panBy(float dx, float dy) {
        if (zoomLocked) {
            return;
        }
        if (centerWorld == null)
        	return;

        // The deltas are screen pixels at the fractional zoom and are converted to origin-level
        // pixels; at zoom 13.5 on level 13, a 100 px drag moves about 70.7 level pixels.
        double dz = Math.pow(2, originTile.level - zoomLevelFloat);
        dx *= (float) dz;
        dy *= (float) dz;

        // A move that would put the center outside GeoMath's bounds is rejected as a whole.
        if (!GeoMath.isInBounds(new Owner(centerWorld.x - dx, centerWorld.y + dy), originTile.level)) {
            return;
        }
        centerWorld.x -= dx;
        centerWorld.x = GeoMath.wrapX(centerWorld.x, originTile.level);
        if (dy > 0) {
            if (centerWorld.y >= GeoMath.MAX_Y[originTile.level]) {
                dy = 0;
            } else if (centerWorld.y + dy > GeoMath.MAX_Y[originTile.level]) {
                dy = (float) (GeoMath.MAX_Y[originTile.level] - centerWorld.y);
            }
        } else if (dy < 0) {
            if (centerWorld.y <= -GeoMath.MAX_Y[originTile.level]) {
                dy = 0;
            } else if (centerWorld.y + dy < -GeoMath.MAX_Y[originTile.level]) {
                dy = (float) (-GeoMath.MAX_Y[originTile.level] - centerWorld.y);
            }
        }
        centerWorld.y += dy;
        // The tile offset moves with the center, and normalizeOffset then rebases the origin tile
        // when needed.
        pixelOffset.x += dx;
        pixelOffset.y += dy;
        normalizeOffset();
    }

    public List<CacheData> getOverlays() {
        return cacheDataList;
    }

    /**
     * Returns the first cache data with the given name, or null.
     */
    public CacheData findCacheData(String name) {
    	CacheData cd; 
    	for (int i = 0,count=getOverlays().size();i<count;i++) {
    		cd = getOverlays().get(i);
    		if (cd.getName().equals(name)) {
    			return cd;
    		}
    	}
    	return null;
    }

    public Map<String, List<Overlay>> getOverlayMap() {
        return overlayMap;
    }

    public List<Overlay> getOverlayLayers(String name) {
        return overlayMap.get(name);
    }

    public Object getLock() {
        return renderLock;
    }

    /** Whether the map is being touched, flung or zoomed; downloads wait until it is still. */
    public boolean isMoving() {
        // A running tilt or heading animation is not counted here.
        return touchActive || flingState.speed > 0 || zoomAnimation.active;
    }

    /** Waits up to ms while the map is touched; the end of the touch wakes the waiter. */
    public void waitFor(int ms) {
        // Returns at once when no touch is active; otherwise it waits until a touch ends or ms
        // pass. An interrupt just ends the wait.
        synchronized (gestureLock) {
            if (touchActive) {
                try {
                    gestureLock.wait(ms);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void refresh() {
        requestRedraw();
    }

    void addFailedRid(int rid) {
        Logger.d("TilesView", "map data missing in region " + rid);
    }

    void onTilesQueued(int count) {
        Logger.d("TilesView", count + " render thread(s) queued data downloads");
    }

    void onTileStart(int rid) {
        Logger.d("TilesView", "downloading region " + rid);
    }

    /** A download batch was saved; the refresh that follows asks for the missing tiles again. */
    void onQueueChanged(boolean empty) {
        // Only logs; empty tells whether any downloads remain.
        Logger.d("TilesView", empty ? "all data downloads saved" : "data downloads still pending");
    }

    public MapView2.MapStyle getMapStyle() {
        return mapStyle;
    }

    public String getMapType() {
        return mapType;
    }

    public void  setMapType(String type) {
    	mapType = type;
    }

    public Popup getPopup() {
        return popup;
    }

    public void setPopup(Popup popup) {
        this.popup = popup;
    }

    public ScaleBar getScaleBar() {
        return scaleBar;
    }

    /**
     * Camera viewport and matrix are recomputed right away, because projection and unprojection
     * read them.
     */
    private void setViewSize(int w, int h) {
        viewSize.x = w;
        viewSize.y = h;
        camera.computeViewport(viewSize);
        camera.updateMatrix(viewSize);
    }

    private void setup() {
    }

    /**
     * Converts a screen coordinate to an untilted, unrotated one, inverting
     * both the tilt and the rotation transform.
     */
    private PointF2 unproject(float x1, float y1) {
        // Returns the point unchanged when there is no rotation or tilt. Otherwise it solves
        // projectToScreen's perspective equations for the untilted y first, because the untilted x
        // depends on it, and then applies the inverse rotation.
        if (camera.getRotation() == 0 && camera.getTilt() == 0)
            return new PointF2(x1, y1);

        // Inverse Translate to center
        float forx = x1 - viewSize.x/2;
        float fory = y1 - viewSize.y/2;

        float cosv, sinv;
        cosv = camera.getCosTilt();
        sinv = camera.getSinTilt();

        // Inverse Tilt
        float backy = camera.radius * fory / (camera.baseWidth*camera.scale*cosv - fory*camera.scale*sinv);
        float backx = (forx*camera.radius + forx*camera.scale*backy*sinv) / (camera.baseWidth*camera.scale);

        // Inverse Rotation
        float backX, backY;
        cosv = camera.getCosRotation();
        sinv = -camera.getSinRotation();

        backX = cosv * backx - sinv * backy;
        backY = sinv * backx + cosv * backy;

        // Return to initial
        backX += viewSize.x/2;
        backY += viewSize.y/2;
        return new PointF2(backX, backY);
    }

    /**
     * Unit vector pointing from the second point to the first. Coincident points give (0, 0),
     * which rotateFromVectors treats as no rotation.
     */
    private PointF2 unitVector(float x1, float y1, float x2, float y2) {
        float dx, dy;
        dx = x1 - x2;
        dy = y1 - y2;
        float norm = (float) Math.sqrt(dx*dx + dy*dy);

        if (norm == 0) {
            return new PointF2(0, 0);
        }
        return new PointF2(dx/norm, dy/norm);
    }
    
    /**
     * Rotate map given initial and final two finger position vectors
     */
    private void rotateFromVectors(PointF2 vector1, PointF2 vector2) {
        // The z component of the cross product of two unit vectors is the sine of the signed angle
        // between them. For example, (1, 0) to (0.966, 0.259) gives asin(0.259), about 15 degrees.
        // Steps over 30 degrees are dropped as jumps, and the result is wrapped into [-180, 180).
        if ((vector1.x == 0 && vector1.y == 0) || (vector2.x == 0 && vector2.y == 0))
            return;

        double angle = Math.asin(vector1.x * vector2.y - vector1.y * vector2.x) * 180 / Math.PI;
        if (Math.abs(angle) > 30)
            return;

        float rot = ((camera.getRotation() + (float) angle + 180) % 360 + 360) % 360 - 180;
        camera.setRotation(rot, viewSize);
    }

    /**
     * Clamps the tilt to the range from MIN_TILT to 0.
     */
    private void adjustTilt(float delta) {
        if (!MapConstants.USE_OPENGL) return;

        float newTilt = camera.getTilt() + delta;
        if (newTilt > 0) {
            newTilt = 0;
        } else if (newTilt < MapView2.MIN_TILT) {
            newTilt = MapView2.MIN_TILT;
        }
        camera.setTilt(newTilt, viewSize);
    }

    /**
     * Converts an unprojected screen point to world pixels at targetZoom: the center is scaled to
     * the current zoom, the offset from the view's top-left is added with y flipped to grow
     * northward, and the result is scaled by 2^(targetZoom - zoom). For example, 10 px right of
     * center at zoom 14, targeting 13, lands 5 pixels east of the center.
     */
    private Owner screenPointToWorld(float x1, float y1, float targetZoom) {
        double zoomScale = Math.pow(2, zoomLevelFloat - originTile.level);

        double worldx = centerWorld.x*zoomScale - viewSize.x/2 + x1;
        double worldy = centerWorld.y*zoomScale + viewSize.y/2 - y1;
        double contraction = Math.pow(2, targetZoom - zoomLevelFloat);
        return new Owner(worldx*contraction, worldy*contraction);
    }

    /**
     * Inverse of screenPointToWorld: a world point given at targetZoom becomes an unprojected
     * screen point at the current zoom.
     */
    public PointF2 worldToScreen(Owner worldPoint, float targetZoom) {
        double zoomScale = Math.pow(2, zoomLevelFloat - targetZoom);
        double contraction = Math.pow(2, zoomLevelFloat - originTile.level);
        double px = worldPoint.x*zoomScale - centerWorld.x*contraction + viewSize.x/2;
        double py = centerWorld.y*contraction + viewSize.y/2 - worldPoint.y*zoomScale;

        return new PointF2((float)px, (float)py);
    }

    /**
     * Returns the bucket of the cache data whose top visible item lies under the given screen point.
     */
    private ArrayList<OverlayItem> findItemAt(CacheData cacheData, Owner worldPoint, float px, float py) {
        // Candidate buckets come from the tiles around the touch point at the origin level. The
        // search starts at a random bucket, tests only the first drawable item of each, and
        // returns the whole bucket that was hit.
        ArrayList<TileKey> tiles = GeoMath.queryTiles(worldPoint, originTile.level, CacheData.SEARCH_RADIUS);
        ArrayList<ArrayList<OverlayItem>> buckets = cacheData.queryBuckets(originTile.level, tiles);
        int size = buckets.size();
        if (size == 0)
            return null;

        int randk = new Random().nextInt(size);

        float cosRotation = camera.getCosRotation();
        float sinRotation = camera.getSinRotation();
        float slop = CacheData.HIT_TOLERANCE_DP * DisplayInfo.displayMetrics.density;
        for (int i = 0; i < size; i++){
            ArrayList<OverlayItem> items = buckets.get((i + randk) % size);
            if (items.size() == 0) {
            }

            // top visible item in this bucket
            OverlayItem topItem = null;
            for (int j = 0;j < items.size();j++) {
            	OverlayItem item = items.get(j);
            	if (item.getOrigin().getBitmap() != null && item.getPoi() != null && item.isVisible()) {
            		topItem = item;
            		break;
            	}
            }
            if (topItem != null) {
                // Marker positions are stored at zoom 13 world scale, so they are projected from
                // there.
                PointF2 itemCenter = worldToScreen(topItem.getPoi(), 13.0F);
                float rx = itemCenter.x - viewSize.x / 2;
                float ry = itemCenter.y - viewSize.y / 2;

                // rotation
                float rotationX = cosRotation * rx - sinRotation * ry;
                // Same rotation and tilt steps as projectToScreen, stopping before the perspective
                // divide, so depth and tiltedY describe where the marker sits in the camera's
                // space.
                float rotationY = (sinRotation * rx + cosRotation * ry) * camera.scale;
                float scaledX = rotationX * camera.scale;

                // tilt
                float sinTilt = camera.getSinTilt();
                float cosTilt = camera.getCosTilt();
                float depth = rotationY * sinTilt + camera.radius;
                float tiltedY = rotationY * cosTilt;

                MapCamera2 style = topItem.getStyle();
                float cosItemTilt = style.getCosTilt();
                float sinItemTilt = style.getSinTilt();
                // A MAP-oriented marker adds the camera tilt to its own using the angle-sum rules
                // for cosine and sine; the same is done for rotation in CameraMode.MAP.
                if (style.getOrientation().equals(MapCamera2.AnchorMode.MAP)) {
                    cosItemTilt = style.getCosTilt() * camera.getCosTilt() - style.getSinTilt() * camera.getSinTilt();
                    sinItemTilt = style.getSinTilt() * camera.getCosTilt() + style.getCosTilt() * camera.getSinTilt();
                }
                float cosItemRotation = style.getCosRotation();
                float sinItemRotation = style.getSinRotation();
                if (style.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
                    cosItemRotation = style.getCosRotation() * camera.getCosRotation() - style.getSinRotation() * camera.getSinRotation();
                    sinItemRotation = style.getSinRotation() * camera.getCosRotation() + style.getCosRotation() * camera.getSinRotation();
                }

                // back-project the touch point onto the item plane
                float newX = px - viewSize.x / 2;
                float newY = py - viewSize.y / 2;
                // Intersects the ray through the touch point with the marker's tilted plane, then
                // rotates into the marker's own axes and divides by radius / baseWidth to get
                // sprite pixels relative to the anchor.
                float planeY = (newY * depth - tiltedY * camera.baseWidth) / (camera.baseWidth * cosItemTilt - newY * sinItemTilt);
                float planeX = newX * (depth + planeY * sinItemTilt) / camera.baseWidth - scaledX;
                float localX = cosItemRotation * planeX + sinItemRotation * planeY;
                float localY = -sinItemRotation * planeX + cosItemRotation * planeY;
                float ratio = (float) camera.radius / camera.baseWidth;
                float itemY = localY / ratio;
                float itemX = localX / ratio;
                XYInteger spriteSize = topItem.getOrigin().getSize();
                XYInteger anchor = topItem.getOrigin().getAnchor();
                // The sprite spans from -anchor to size - anchor, widened by the slop on every
                // side. A 32x32 icon anchored at (16, 32) with a 10 px slop accepts x in (-26, 26)
                // and y in (-42, 10).
                if (itemX < -anchor.x + spriteSize.x + slop && itemX > -anchor.x - slop &&
                    itemY < -anchor.y + spriteSize.y + slop && itemY > -anchor.y - slop) {
                    return items;
                }
            }
        }

        return null;
    }

    /**
     * Projects the bubble the way the frame loop draws it, including its anchor offset and its own
     * rotation and tilt, then maps the touch onto the bubble plane. returnOffset receives the
     * position relative to the bubble frame's top-left even on a miss.
     */
    private boolean hitBubble(float px, float py, PointF2 returnOffset) {
        float r = (float) camera.radius / camera.baseWidth;
        PointF2 c = worldToScreen(bubble.getPosition(), 13.0F);
        float newX = c.x - viewSize.x / 2;
        float newY = c.y - viewSize.y / 2;
        float cosmapRotation = camera.getCosRotation();
        float sinmapRotation = camera.getSinRotation();
        float retX = cosmapRotation * newX - sinmapRotation * newY;
        float retY = (sinmapRotation * newX + cosmapRotation * newY) * camera.scale;
        float tiltXValue = retX * camera.scale;

        float sinmapTilt = camera.getSinTilt();
        float cosmapTilt = camera.getCosTilt();
        float tiltYValue = retY * sinmapTilt + camera.radius;
        float tiltZValue = retY * cosmapTilt;

        MapCamera2 projection = bubble.getProjection();
        float cosv = projection.getCosRotation();
        float sinv = projection.getSinRotation();
        if (projection.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
            cosv = projection.getCosRotation() * camera.getCosRotation() - projection.getSinRotation() * camera.getSinRotation();
            sinv = projection.getSinRotation() * camera.getCosRotation() + projection.getCosRotation() * camera.getSinRotation();
        }

        float px1 = -bubble.getAnchorOffset().x;
        float py1 = -bubble.getAnchorOffset().y;
        float ax1 = cosv * px1 - sinv * py1;
        float ay1 = sinv * px1 + cosv * py1;
        ax1 *= r;
        ay1 *= r;

        float cosTilt = projection.getCosTilt();
        float sinTilt = projection.getSinTilt();
        if (projection.getOrientation().equals(MapCamera2.AnchorMode.MAP)) {
            cosTilt = projection.getCosTilt() * camera.getCosTilt() - projection.getSinTilt() * camera.getSinTilt();
            sinTilt = projection.getSinTilt() * camera.getCosTilt() + projection.getCosTilt() * camera.getSinTilt();
        }
        float depth = tiltYValue + ay1 * sinTilt;
        float planeY = tiltZValue + ay1 * cosTilt;
        float planeX = tiltXValue + ax1;

        // project the touch point back onto the bubble plane
        float py2 = (py - viewSize.y / 2) * depth / camera.baseWidth;
        float px2 = (px - viewSize.x / 2) * depth / camera.baseWidth;
        float deprojectedY = (py2 - planeY) / r;
        float deprojectedX = (px2 - planeX) / r;

        RectF frame = bubble.getBounds();
        if (returnOffset != null) {
            returnOffset.x = deprojectedX - frame.left;
            returnOffset.y = deprojectedY - frame.top;
        }
        // Strict comparisons, so a touch exactly on the frame edge misses.
        if (deprojectedX > frame.left && deprojectedX < frame.right && deprojectedY > frame.top && deprojectedY < frame.bottom) {
            return true;
        }
        return false;
    }

    /**
     * Advances every running animation by wall time and raises flags: 0 fling moving, 1 fling
     * done, 2 zooming, 3 zoom done, 4 heading moving, 5 heading done, 6 tilt moving, 7 tilt done.
     * Tilt and heading always step; a zoom animation takes precedence over a fling, so a fling
     * waits until the zoom finishes.
     */
    private void updateAnimations(boolean[] flags) {
        if (MapConstants.USE_OPENGL && camera.animating) {
            long now = System.nanoTime();
            float tilt;
            if (now < camera.animationTime) {
                // Tilt approaches the target linearly at a full MIN_TILT range per 0.3 s. With 150
                // ms left, it sits half the range short of resetTilt.
                float step = camera.resetTilt > camera.getTilt() ? Math.abs(MapView2.MIN_TILT) : -Math.abs(MapView2.MIN_TILT);
                tilt = camera.resetTilt - (camera.animationTime - now) / 3E08F * step;
                flags[6] = true;
            } else {
                tilt = camera.resetTilt;
                flags[7] = true;
            }
            // startTilt is set to the tilt before this step, so the tilt-changed callback fires
            // only if the final step moved it.
            startTilt = camera.getTilt();
            camera.setTilt(tilt, viewSize);
            if (now >= camera.animationTime) {
                camera.resetTiltState();
            }
        }
        if (camera.headingAnimating) {
            long now = System.nanoTime();
            float rotation;
            if (now < camera.headingTime) {
                // Takes the shorter way round. A difference of 190 degrees becomes -170, so the
                // heading turns the other way at 180 degrees per 0.3 s.
                float diff = camera.heading - camera.getRotation();
                if (diff > 180) {
                    diff -= 360;
                } else if (diff < -180) {
                    diff += 360;
                }
                rotation = camera.heading - (camera.headingTime - now) / 3E08F * (diff > 0 ? 180 : -180);
                flags[4] = true;
            } else {
                rotation = camera.heading;
                flags[5] = true;
            }
            startHeading = camera.getRotation();
            camera.setRotation(rotation, viewSize);
            if (now >= camera.headingTime) {
                camera.resetHeadingState();
            }
        }
        if (zoomAnimation.active) {
            long now = System.nanoTime();
            long remaining = zoomAnimation.deadline - now;
            float zoom;
            if (remaining > 0) {
                // Zoom is the target minus the remaining time times the step. Going from 13 to 15
                // over 500 ms, with 250 ms left, gives 14.
                zoom = (float) zoomAnimation.targetZoom - (float) (zoomAnimation.zoomStep * remaining);
                flags[2] = true;
            } else {
                zoom = zoomAnimation.targetZoom;
                flags[3] = true;
            }
            try {
                zoomAround(zoom, zoomAnimation.anchor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (now >= zoomAnimation.deadline) {
                zoomAnimation.reset();
            }
        } else if (MapConstants.FLING_DECAY > 0 && flingState.speed > 0) {
            long elapsed = System.nanoTime() - flingState.startTime;
            // Speed decays as v0 * decay^(t / distanceDecay). The distance covered since the start
            // is the integral, -distanceDecay * (v0 - v) / ln(decay), and each step pans by that
            // total minus what was already covered.
            double speed = flingState.speed * Math.pow(flingState.decayFactor, elapsed / flingState.distanceDecay);
            double step;
            // Below stopThreshold, the rest of the glide is applied in one step and the fling
            // ends.
            if (speed <= flingState.stopThreshold) {
                step = -flingState.distanceDecay * (flingState.speed - speed) / Math.log(flingState.decayFactor) - flingState.distance;
                speed = 0;
                flags[1] = true;
            } else {
                step = -flingState.distanceDecay * (flingState.speed - speed) / Math.log(flingState.decayFactor) - flingState.distance;
                flingState.distance += (float) step;
                flags[0] = true;
            }
            panBy((float) step * flingState.direction.x, (float) step * flingState.direction.y);
            if (speed <= 0) {
                flingState.reset();
            }
        }
    }

    private PointF2 geoToScreen(GeoPoint2 geo) throws LoadException {
        return worldToScreen(GeoMath.toWorld(geo, zoomLevelFloat), zoomLevelFloat);
    }

    final GeoPoint2 screenPointToGeo(float x, float y) {
        return GeoMath.toGeo(screenPointToWorld(x, y, zoomLevelFloat), zoomLevelFloat);
    }

    /**
     * A non-zero change with zero duration starts nothing. A zero change still starts an animation
     * that finishes on the next frame and calls the callback; zoomStep is in levels per
     * nanosecond.
     */
    private void animateZoom(int targetZoom, PointF2 anchor, long duration, MapView2.ZoomCallback callback) {
        synchronized (renderLock) {
            float zoomDelta = targetZoom - zoomLevelFloat;
            if (zoomDelta != 0 && duration == 0) {
                return;
            }
            zoomAnimation.active = true;
            zoomAnimation.deadline = System.nanoTime() + duration;
            zoomAnimation.zoomStep = duration == 0 ? 0 : zoomDelta / duration;
            zoomAnimation.targetZoom = targetZoom;
            zoomAnimation.anchor = anchor;
            zoomAnimation.callback = callback;
            requestRedraw();
        }
    }

    /**
     * Zooms one level above the rounded current level, anchored at the point's screen position;
     * failures are ignored.
     */
    public void zoomInAt(GeoPoint2 geo) {
        int zoom = Math.round(zoomLevelFloat) + 1;
        long duration = Math.round(MapView2.ZOOM_DURATION_PER_LEVEL * Math.abs(zoom - zoomLevelFloat));
        try {
            animateZoom(zoom, geoToScreen(geo), duration, null);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the center, origin tile and offset wholesale, stops any fling, and resets every
     * layer's coverage so the next frame measures it again. View size in meters is toMeters per
     * tile times the number of tiles across.
     */
    private void applyState(MapState state) throws LoadException {
        try {
            flingState.reset();
            centerWorld = new Owner(state.info.x, state.info.y);
            originTile.column = state.anchorPoint.column;
            originTile.row = state.anchorPoint.row;
            originTile.level = state.anchorPoint.level;
            pixelOffset.x = state.getCenter().x;
            pixelOffset.y = state.getCenter().y;
            viewHeightMeters = state.getMode().toMeters() * viewSize.y / MapConstants.TILE_SIZE;
            viewWidthMeters = state.getMode().toMeters() * viewSize.x / MapConstants.TILE_SIZE;
            for (int i = 0; i < layers.size(); i++) {
                layers.get(i).coverage = 0;
            }
        } catch (Exception e) {
            throw LoadException.wrap(e);
        }
    }

    /**
     * Safe to call repeatedly; a cancelled timer's thread ends and the reference is dropped.
     */
    final void cancelLongPressTimer() {
        synchronized (timerLock) {
            if (longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer.purge();
                longPressTimer = null;
            }
        }
    }

    /**
     * Each press gets its own timer that fires once after 1000 ms on a timer thread. The stored
     * unprojected point is converted with the camera state at firing time.
     */
    private void scheduleLongPress(final PointF2 worldPoint) {
        synchronized (timerLock) {
            longPressTimer = new Timer();
            longPressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (timerLock) {
                        longPressFired = true;
                    }
                    mapListener.onLongPress(screenPointToGeo(worldPoint.x, worldPoint.y));
                }
            }, 1000L);
        }
    }

    /**
     * Replacing a tile frees the old tile's texture (unless the pool owns it), its VBOs and its
     * bitmap before the new one goes in. While the surface is destroyed, the new tile is dropped
     * and its bitmap recycled.
     */
    public void putTile(RenderItem key, OutlineTile tile, boolean replace) {
        synchronized (getLock()) {
            if (!isSurfaceDestroyed()) {
                if (getTileMap().containsKey(key)) {
                    OutlineTile old = getTileMap().get(key);
                    if (old.textureId != 0 && !texturePool.isPooled(old.textureId)) {
                        IntBuffer buffer = IntBuffer.allocate(1);
                        buffer.clear();
                        buffer.put(0, old.textureId);
                        buffer.position(0);
                        GLES10.glDeleteTextures(1, buffer);
                    }
                    old.releaseVbos(bufferPool);
                    if (old.bitmap != null) {
                        old.bitmap.recycle();
                        old.bitmap = null;
                    }
                }
                getTileMap().put(key, tile);
            } else if (tile.bitmap != null) {
                tile.bitmap.recycle();
            }
        }
    }

    /**
     * Owns all GL drawing and the GL-side caches. Every method here is expected to run on the GL
     * thread, because each one issues GL calls or changes textures.
     */
    public class GlRenderer implements EventListener.Renderer {
        /**
         * Fixed texture coordinates for a four-vertex triangle strip, (0,0), (0,1), (1,0), (1,1),
         * matching the order in which every quad writes its corners: left-top, left-bottom,
         * right-top, right-bottom.
         */
        private ByteBuffer uvBuffer;
        /**
         * Eight floats: four 2D vertices, refilled for every quad and line.
         */
        private FloatBuffer vertexBuffer;
    	private int iconCacheSize = 20;
        private int textCacheSize = 30;
    	/**
    	 * Access-ordered cache of icon textures. When it grows past 20, the eldest texture is
    	 * deleted and its entry removed by hand, and the method returns false so the map does not
    	 * remove it a second time.
    	 */
    	private LinkedHashMap<AnchoredBitmap, Integer> iconCache = new LinkedHashMap<AnchoredBitmap, Integer>(iconCacheSize*2, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<AnchoredBitmap, Integer> eldest) {
                if (size() > iconCacheSize) {
                    int textureId = eldest.getValue().intValue();
                    if (textureId != 0) {
                        IntBuffer buffer = IntBuffer.allocate(1);
                        buffer.clear();
                        buffer.put(0, textureId);
                        buffer.position(0);
                        GLES10.glDeleteTextures(1, buffer);
                    }
                    remove(eldest.getKey());
                }
                return false;
            }
        };
        /**
         * Text badge textures keyed by text and colors, trimmed the same way past 30 entries.
         */
        private LinkedHashMap<String, Integer> textCache = new LinkedHashMap<String, Integer>(textCacheSize*2, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
                if (size() > textCacheSize) {
                    int textureId = eldest.getValue().intValue();
                    if (textureId != 0) {
                        IntBuffer buffer = IntBuffer.allocate(1);
                        buffer.clear();
                        buffer.put(0, textureId);
                        buffer.position(0);
                        GLES10.glDeleteTextures(1, buffer);
                    }
                    remove(eldest.getKey());
                }
                return false;
            }
        };
        /**
         * Marker and label texture caches passed into Label.draw; both are created in
         * onSurfaceCreated with the same trimming scheme.
         */
        private LinkedHashMap<Integer, TileOffset> tileTextureCache = null;
        private LinkedHashMap<String, TileOffset> textureCache = null;
        /**
         * Tiles drawn this frame close enough to the view to have their outlines drawn.
         */
        List<OutlineTile> pendingTiles = new ArrayList<OutlineTile>();
        /**
         * labelBuckets holds this frame's candidate labels from the visible tiles, keyed by
         * priority, and is cleared every frame. visibleBuckets and newLabelBuckets trade places at
         * the end of drawLabels.
         */
        SparseArray<LabelBucket> labelBuckets;
        SparseArray<LabelBucket> visibleBuckets;
        SparseArray<LabelBucket> newLabelBuckets;
        LabelTextureTask labelLayer = null;
        private static final int BUCKET_LIMIT = 8;
        /**
         * Camera state at the last drawLabels call, used to detect camera movement.
         */
        private Owner lastCenter = null;
        private float lastZoom = 0;
        private float lastTilt = 0;
        private float lastHeading = 0;
        /**
         * Starts at MAX_VALUE so that the first comparison never matches.
         */
        PointF2 lastCenterOffset = new PointF2(Float.MAX_VALUE, Float.MAX_VALUE);
        Owner lastOriginWorld = new Owner(Double.MAX_VALUE, Double.MAX_VALUE);
        long lastLabelTime = System.currentTimeMillis();

        protected SparseArray<LabelBucket> getLastBuckets() {
            return visibleBuckets;
        }

        /**
         * Another label is a duplicate when it has the same name, is not style 4, and either has
         * the same type or both types lie in 2..8. Labels of type 2..8 are also checked against
         * every bucket in visibleBuckets. An empty or null list returns false before that wider
         * check.
         */
        private boolean isDuplicateLabel(Label label, ArrayList<Label> labels) {
        	if (labels != null && labels.size() != 0) {
            	int size = labels.size();
                for (int i = 0; i < size; i++){
                	Label l = labels.get(i);
                    if ((l.type == label.type || label.type < 9 && label.type > 1 && l.type < 9 && l.type > 1)
                    		&& l.name.equals(label.name) && l.style != 4) {
                        return true;
                    }
                }
                if (label.type < 9 && label.type > 1) {
                	int count = visibleBuckets.size();
                	for (int i = 0; i < count; i++) {
                    	ArrayList<Label> list = visibleBuckets.valueAt(i).labels;
                    	int labelsSize = list.size();
                        for (int j = 0; j < labelsSize ; j++) {
                        	Label l = list.get(j);
                            if ((l.type == label.type || l.type < 9 && l.type > 1) && l.name.equals(label.name)) {
                            	return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }

        private void clearLabelBuckets() {
            labelBuckets.clear();
        }

        /**
         * Groups labels by priority, creating a bucket the first time a priority appears.
         */
        private void addLabels(Label[] labels) {
            if (labels == null) {
                return;
            }
            int length = labels.length;
            for (int i = 0; i < length; i++) {
                LabelBucket bucket = labelBuckets.get(labels[i].priority);
                if (bucket == null) {
                    bucket = new LabelBucket(labels[i].priority);
                    labelBuckets.put(labels[i].priority, bucket);
                }
                bucket.labels.add(labels[i]);
            }
        }

        /**
         * First redraws labels kept from the previous frame, then, when fade is true, tries to
         * place new candidates. Returns true while any label is in state 2, 3 or 6, which keeps
         * frames coming.
         */
        public boolean drawLabels(float gridScale, boolean fade, boolean renderRequested) {
            boolean dirty = false;
            // Any change of center, tilt, heading or zoom since the last call counts as camera
            // movement.
            boolean cameraChanged = !TilesView.this.centerWorld.equals(lastCenter) || lastTilt != TilesView.this.camera.getTilt()
                    || lastHeading != TilesView.this.camera.getRotation() || lastZoom != TilesView.this.zoomLevelFloat;
            Label.LoadBudget budget = new Label.LoadBudget(BUCKET_LIMIT);
            TilesView.this.tileGrid.clear2();
            GLES11.glEnable(GLES10.GL_TEXTURE_2D);
            GLES11.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
            GLES11.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
            int bucketCount = this.newLabelBuckets.size();
            // Labels kept from the previous frame are read from newLabelBuckets, and those that do
            // not end in state 4 are written into the visibleBuckets bucket with the same key.
            for (int i = 0; i < bucketCount; i++) {
            	LabelBucket newlabels = this.newLabelBuckets.valueAt(i);
                ArrayList<Label> lbls = newlabels.labels;
                int labelCount = lbls.size();
                LabelBucket labels = visibleBuckets.get(newlabels.getBitmapHeight);
                if (labels == null) {
                	labels = new LabelBucket(newlabels.getBitmapHeight);
                	visibleBuckets.put(newlabels.getBitmapHeight, labels);
                }
                ArrayList<Label> visibleLabels = labels.labels;
                visibleLabels.clear();
                for (int j = 0; j < labelCount; j++) {
                	Label lbl = lbls.get(j);
	                lbl.draw(new XYInteger(viewSize.x/2, viewSize.y/2), originTile, pixelOffset,
	                        camera.getRotation(), camera.getSinRotation(), camera.getCosRotation(), gridScale,
	                        tileGrid, uvBuffer, this.vertexBuffer, renderRequested, budget,
	                        textureCache, tileTextureCache, cameraChanged);
                    if (lbl.state != 4) {
	                    visibleLabels.add(lbl);
                    }
                    if (!dirty && (lbl.state == 2 || lbl.state == 3 || lbl.state == 6)) {
                        dirty = true;
                    }
                }
            }

            // New candidates are tried only when placement is allowed this frame.
            if (fade) {
                int count = labelBuckets.size();
                for (int i = 0; i < count; i++) {
                	LabelBucket labels = labelBuckets.valueAt(i);
                	int labelCount = labels.labels.size();
                    ArrayList<Label> lbls = labels.labels;
                    LabelBucket visible = visibleBuckets.get(labels.getBitmapHeight);
                    if (visible == null) {
                        visible = new LabelBucket(labels.getBitmapHeight);
                        visibleBuckets.put(labels.getBitmapHeight, visible);
                    }
	                for (int j = 0; j < labelCount; j++) {
	                	Label lbl = lbls.get(j);
                        // A dropped label is given another try when the camera has moved.
                        if (lbl.state == 4 && cameraChanged) {
                            lbl.state = 0;
                        } else {
                            // Only state 0 labels are placed. A candidate whose name already shows
                            // is skipped, and one that fails placement goes back to state 0.
                            if (lbl.state == 0) {
        	                    if (isDuplicateLabel(lbl, visible.labels)){
        	                    	continue;
        	                    }
        	                    lbl.draw(new XYInteger(viewSize.x/2, viewSize.y/2), originTile, pixelOffset,
        	                            camera.getRotation(), camera.getSinRotation(), camera.getCosRotation(), gridScale,
        	                            tileGrid, uvBuffer, this.vertexBuffer, renderRequested, budget,
        	                            textureCache, tileTextureCache, cameraChanged);
                                if (lbl.state != 4) {
                                	// Follows the selected label onto its fresh instance and
                                	// reports its new position, or forgets it once the
                                	// selected-label collection is gone.
                                	if (selectedLabel != null) {
                                		if (findCacheData(CacheData.SELECTED_LABEL_NAME) == null) {
                                			selectedLabel = null;
                                		} else if (lbl.name.equals(selectedLabel.name) && lbl.type == selectedLabel.type
                                		        && lbl instanceof SingleRectLabel) {
                                			selectedLabel = (SingleRectLabel) lbl;
                                			GeoPoint2 geo = labelToGeo((SingleRectLabel) lbl);
                                			mapListener.onLabelMoved(geo, lbl.name);
                                		}
                                	}
                                	visible.labels.add(lbl);
                                } else if (lbl.state == 4) {
                                    lbl.state = 0;
                                }
                            }
                            if (!dirty && (lbl.state == 2 || lbl.state == 3 || lbl.state == 6)) {
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Unbinds any VBO left bound by label drawing, so later client-side arrays are read
            // from memory.
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

            if (lastCenter == null) {
                lastCenter = new Owner(TilesView.this.centerWorld.x, TilesView.this.centerWorld.y);
            } else {
                lastCenter.x = TilesView.this.centerWorld.x;
                lastCenter.y = TilesView.this.centerWorld.y;
            }
            lastTilt = TilesView.this.camera.getTilt();
            lastHeading = TilesView.this.camera.getRotation();
            lastZoom = TilesView.this.zoomLevelFloat;

            // After the swap, newLabelBuckets holds this frame's survivors for the next call, and
            // visibleBuckets, which tap testing reads, holds the buckets this frame started from.
            SparseArray<LabelBucket> temp = this.newLabelBuckets;
            this.newLabelBuckets = visibleBuckets;
            visibleBuckets = temp;
            return dirty;
        }

        /**
         * Draws each pending tile's outlines at the current origin and offset; it always returns
         * false.
         */
        private boolean drawTileOutlines() {
            for (OutlineTile tile : pendingTiles) {
                tile.drawOutlines(new XYInteger(viewSize.x/2, viewSize.y/2), originTile, pixelOffset, 1.0f, bufferPool);
            }
            return false;
        }

        /**
         * Allocates direct buffers in native byte order, which GL client arrays require, and
         * creates the label collision grid at the current view size.
         */
        public GlRenderer(Context context) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(8);
            buffer.order(ByteOrder.nativeOrder());
            uvBuffer = buffer;
            uvBuffer.put((byte) 0);
            uvBuffer.put((byte) 0);
            uvBuffer.put((byte) 0);
            uvBuffer.put((byte) 1);
            uvBuffer.put((byte) 1);
            uvBuffer.put((byte) 0);
            uvBuffer.put((byte) 1);
            uvBuffer.put((byte) 1);

            ByteBuffer vertices = ByteBuffer.allocateDirect(32);
            vertices.order(ByteOrder.nativeOrder());
            vertexBuffer = vertices.asFloatBuffer();

            visibleBuckets = new SparseArray<LabelBucket>();
            labelBuckets = new SparseArray<LabelBucket>();
            newLabelBuckets = new SparseArray<LabelBucket>();
            tileGrid = new TileGrid(viewSize.x, viewSize.y, 2 + (int)(2*DisplayInfo.displayMetrics.scaledDensity));
        }

    	/**
    	 * Runs on every new GL context. Pools and caches are created only when missing, but
    	 * resetCaches still empties them, because textures from an earlier context are gone.
    	 */
    	@Override
    	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    		 gl.glClearColor(1, 1, 1, 1);
    		 gl.glDisable(GLES10.GL_DITHER);
             gl.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
             gl.glHint(GLES10.GL_POINT_SMOOTH_HINT, GLES10.GL_NICEST);
             gl.glEnable(GLES10.GL_CULL_FACE);
             gl.glCullFace(GLES10.GL_BACK);

             GeoMath.init();
             
             // Sizes the tile cache from the view: a radius of sqrt(2) * 3 * (w + h) / 4 in tiles,
             // plus 2, squared, plus 1. For 1080x1920 with 256 px tiles this is ceil(3182 / 256) +
             // 2 = 15, so 226 tiles.
             double maxRadius = Math.sqrt(2) * 3 * (viewSize.x + viewSize.y) / 4.0;
             maxTiles = (int)((Math.ceil(maxRadius / (float) MapConstants.TILE_SIZE) + 2) * (Math.ceil(maxRadius / (float) MapConstants.TILE_SIZE) + 2)) + 1;
             if (texturePool == null) {
                 texturePool = new TexturePool(maxTiles + MapConstants.EXTRA_TEXTURES);
             }
             if (bufferPool == null) {
                 bufferPool = new BufferPool(0);
             }
             if (tileMap == null) {
                 // Access-ordered LRU. Past maxTiles, the eldest tile's texture (unless pooled),
                 // VBOs and bitmap are freed, and true lets the map drop the entry.
                 tileMap = new LinkedHashMap<RenderItem, OutlineTile>(maxTiles * 2, 0.75f, true) {
                     private static final long serialVersionUID = 1L;

                     @Override
                     protected boolean removeEldestEntry(Map.Entry<RenderItem, OutlineTile> eldest) {
                         if (size() > maxTiles) {
                             OutlineTile tile = eldest.getValue();
                             if (tile != null) {
                                 synchronized (renderLock) {
                                     if (tile.textureId != 0 && !texturePool.isPooled(tile.textureId)) {
                                         IntBuffer buffer = IntBuffer.allocate(1);
                                         buffer.clear();
                                         buffer.put(0, tile.textureId);
                                         buffer.position(0);
                                         GLES10.glDeleteTextures(1, buffer);
                                     }
                                     tile.releaseVbos(bufferPool);
                                 }
                                 if (tile.bitmap != null) {
                                     tile.bitmap.recycle();
                                     tile.bitmap = null;
                                 }
                             }
                             return true;
                         }
                         return false;
                     }
                 };  
             }
             if (tileTextureCache == null) {
                 // Past markerCacheSize, the eldest marker texture is deleted and removed by hand,
                 // and false is returned so the map does not remove it again.
                 tileTextureCache = new LinkedHashMap<Integer, TileOffset>(markerCacheSize*2, 0.75f, true) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Integer, TileOffset> eldest) {
                        if (size() > markerCacheSize) {
                            TileOffset tile = eldest.getValue();
                            if (tile != null && tile.textureId != 0) {
                                IntBuffer buffer = IntBuffer.allocate(1);
                                buffer.clear();
                                buffer.put(0, tile.textureId);
                                buffer.position(0);
                                GLES10.glDeleteTextures(1, buffer);
                            }
                            remove(eldest.getKey());
                        }
                        return false;
                    }
                };
             }
             if (textureCache == null) {
            	 // Label texture cache bounded by labelCacheSize, trimmed the same way.
            	 textureCache = new LinkedHashMap<String, TileOffset>(labelCacheSize*2, 0.75f, true) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, TileOffset> eldest) {
                        if (size() > labelCacheSize) {
                            TileOffset tile = eldest.getValue();
                            if (tile != null && tile.textureId != 0) {
                                IntBuffer buffer = IntBuffer.allocate(1);
                                buffer.clear();
                                buffer.put(0, tile.textureId);
                                buffer.position(0);
                                GLES10.glDeleteTextures(1, buffer);
                            }
                            remove(eldest.getKey());
                        }
                        return false;
                    }
                };
            }
            // Clears everything left from any earlier context and re-attaches the layers, then
            // tells the listener the surface is ready.
            resetCaches();
            gl.glEnable(GLES10.GL_TEXTURE_2D);
            mapListener.onSurfaceReady();
    	}

        /**
         * Deletes every cached label texture, then empties the cache; a cache that was never
         * created is ignored.
         */
        public void clearLabelTextures() {
            if (textureCache == null) return;
            for (TileOffset tile : textureCache.values()) {
                if (tile != null && tile.textureId != 0) {
					int textureId = tile.textureId;
					IntBuffer buffer = IntBuffer.allocate(1);
					buffer.clear();
					buffer.put(0, textureId);
					buffer.position(0);
					GLES11.glDeleteTextures(1, buffer);
                }
            }
            textureCache.clear();
        }

        public void clearMarkerTextures() {
            if (tileTextureCache == null) return;
			for (TileOffset tile : tileTextureCache.values()) {
				if (tile != null && tile.textureId != 0) {
					int textureId = tile.textureId;
					IntBuffer buffer = IntBuffer.allocate(1);
					buffer.clear();
					buffer.put(0, textureId);
					buffer.position(0);
					GLES11.glDeleteTextures(1, buffer);
				}
			}
			tileTextureCache.clear();
        }

    	/**
    	 * Used whenever the GL context is new or lost: frees tiles, labels, marker and overlay
    	 * textures and static label bitmaps, then lets every layer attach again.
    	 */
    	protected void resetCaches() {
            synchronized (renderLock) {
                releaseTileCaches();
                labelBuckets.clear();
                newLabelBuckets.clear();
                visibleBuckets.clear();
                clearLabelTextures();
                clearMarkerTextures();
                scaleBar.reset();
                releaseOverlayTextures();
                Label.clearTextBitmap();
                Label.clearIcon();
                for (MapLayer mapLayer : layers) {
                    mapLayer.attach();
                }
            }
        }

        /**
         * Tiles with a texture lose it unless the pool owns it; tiles without one have their
         * bitmap recycled. VBOs go back to the buffer pool, and the pools are cleared last.
         */
        protected void releaseTileCaches() {
            synchronized (getLock()) {
                if (tileMap != null) {
                    for (OutlineTile tile : tileMap.values()) {
                        if (tile.textureId != 0) {
                        	if (!texturePool.isPooled(tile.textureId)) {
                                IntBuffer buffer = IntBuffer.allocate(1);
                                buffer.clear();
                                buffer.put(0, tile.textureId);
                                buffer.position(0);
                                GLES10.glDeleteTextures(1, buffer);
                        	}
                        } else if (tile.bitmap != null) {
                            tile.bitmap.recycle();
                            tile.bitmap = null;
                        }
                        tile.releaseVbos(bufferPool);
                    }
                    tileMap.clear();
                }
            }
            if (texturePool != null)
                texturePool.clear();
            if (bufferPool != null)
                bufferPool.clean();
        }

        /**
         * One frame: step the animations, set up the camera matrix, draw the grid, then for each
         * layer the previous-level tiles, the current-level tiles, outlines and labels, then app
         * overlays, bubble, scale bar, popup and snapshot, and finally request more frames and
         * fire completion callbacks.
         */
        @Override
    	public void onDrawFrame(GL10 gl) {
            if (MapConstants.RENDERING_PAUSED) {
            	return;
            }
            if (centerWorld == null) {
                return;
            }

            boolean flingMoving = false;
            boolean flingDone = false;
            // The listener and callback are captured before updateAnimations, because finishing an
            // animation resets the state that holds them.
            MapLayout.AnimationListener flingListener = flingState.listener;
            boolean zoomAnimationDone = false;
            MapView2.ZoomCallback zoomCallback = zoomAnimation.callback;
            boolean tiltAnimating = false;
            boolean tiltAnimationDone = false;
            boolean headingAnimating = false;
            boolean headingAnimationDone = false;
            // drawCacheData sets trackedPosition again when it draws a blinking location marker
            trackedPosition = null;
            mapBusy = false;
            synchronized (renderLock) {
            	// The flags go in and out through an array. Slot 2 is seeded with zoomLocked, so a
            	// zoom still in progress on another thread also counts as zooming.
            	boolean[] fArr = new boolean[8];
            	fArr[0] = flingMoving;
            	fArr[1] = flingDone;
            	fArr[2] = zoomLocked;
            	fArr[3] = zoomAnimationDone;
            	fArr[4] = headingAnimating;
            	fArr[5] = headingAnimationDone;
            	fArr[6] = tiltAnimating;
            	fArr[7] = tiltAnimationDone;
                updateAnimations(fArr);
                flingMoving = fArr[0];
                flingDone = fArr[1];
                boolean zoomAnimating = fArr[2];
                zoomAnimationDone = fArr[3];
                headingAnimating = fArr[4];
                headingAnimationDone = fArr[5];
                tiltAnimating = fArr[6];
                tiltAnimationDone = fArr[7];

            	long now = System.nanoTime();
                // Labels and outline tiles are gathered again from scratch on every frame.
                clearLabelBuckets();
                this.pendingTiles.clear();
                try {
                    // Moves the origin to the view's top-left with y pointing down and pushes the
                    // scene back by the camera radius. The camera scale, tilt about x and heading
                    // about z are then applied around the view center.
                    gl.glViewport(0, 0, viewSize.x, viewSize.y);

                    gl.glMatrixMode(GLES10.GL_MODELVIEW);
                    gl.glLoadIdentity();
                    gl.glTranslatef(-viewSize.x / 2f, viewSize.y / 2f, -camera.radius);
                    gl.glRotatef(180, 1, 0, 0);
                    gl.glTranslatef(viewSize.x / 2f, viewSize.y / 2f, 0);

                    // Apply global transformations such as rotation and tilt
                    gl.glScalef(camera.scale, camera.scale, camera.scale);
                    gl.glRotatef(camera.getTilt(), 1, 0, 0);
                    gl.glRotatef(camera.getRotation(), 0, 0, 1);
                    gl.glTranslatef(-viewSize.x / 2f, -viewSize.y / 2f, 0);
                    
                    // Clear
                    GLES11.glClearStencil(0x00);
                    gl.glClearDepthf(1.0f);
                    gl.glClear(GLES10.GL_COLOR_BUFFER_BIT
                            | GLES10.GL_DEPTH_BUFFER_BIT
                            | GLES10.GL_STENCIL_BUFFER_BIT);
                    // Set after the clear, so it takes effect from the next frame; the very first
                    // clear uses the white set in onSurfaceCreated.
                    gl.glClearColor(((MapConstants.BACKGROUND_COLOR & 0x00FF0000) >> 16)/255.0f, ((MapConstants.BACKGROUND_COLOR & 0x0000FF00) >> 8)/255.0f, (MapConstants.BACKGROUND_COLOR & 0x000000FF)/255.0f, 1.0f);
                    if (!firstFrameDrawn) {
            			firstFrameDrawn = true;
            			mapListener.onFirstFrame();
            		}

                    // Returns before the frame statistics and the completion callbacks.
                    if (surfaceDestroyed || suspended)
                        return;
                    gl.glEnable(GLES10.GL_TEXTURE_2D);
                    gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
                    // Vertices are two floats each, and texture coordinates are two bytes each.
                    gl.glVertexPointer(2, GLES10.GL_FLOAT, 0, this.vertexBuffer);
                    gl.glTexCoordPointer(2, GLES10.GL_BYTE, 0, uvBuffer);
                    gl.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
                    gl.glColor4f(1, 1, 1, 1);
                    gl.glDisable(GLES10.GL_BLEND);

                    // Scale that cancels the camera scale and perspective at the view plane, so
                    // bubbles and markers keep their pixel size.
                    float layoutScale = camera.radius / (camera.baseWidth * camera.scale);
                    float right = camera.extentNorth;
                    float left = camera.extentWest;
                    float bottom = camera.extentSouth;
                    float top = camera.extentEast;
                    // Tile spans limit how far the previous-level blit may reach from its anchor.
                    int rightTileRange = camera.tileSpanNorth;
                    int leftTileRange = camera.tileSpanWest;
                    int bottomTileRange = camera.tileSpanSouth;
                    int topTileRange = camera.tileSpanEast;
                    float centerBaseX = viewSize.x / 2f + pixelOffset.x;
                    float centerBaseY = viewSize.y / 2f + pixelOffset.y;

                    if (centerWorld != null) {	// draw grid lines
                        gl.glDisable(GLES10.GL_TEXTURE_2D);
                        gl.glColor4f(((MapConstants.GRID_COLOR & 0x00FF0000) >> 16)/255.0f, ((MapConstants.GRID_COLOR & 0x0000FF00) >> 8)/255.0f, (MapConstants.GRID_COLOR & 0x000000FF)/255.0f, 1.0f);
                        // Maps the offset into (-TILE_SIZE, 0]. With 256 px tiles, an offset of 44
                        // gives -212 and -44 stays -44, so the lines line up with the tile edges.
                        float gridOffsetX = ((((int) pixelOffset.x % MapConstants.TILE_SIZE) - MapConstants.TILE_SIZE) % MapConstants.TILE_SIZE);
                        float gridOffsetY = ((((int) pixelOffset.y % MapConstants.TILE_SIZE) - MapConstants.TILE_SIZE) % MapConstants.TILE_SIZE);
                        // The grid covers twice the largest extent, centered on the view, so it
                        // still fills the screen when rotated or tilted.
                        float gridCoverX = Math.max(right, left) * 2;
                        float gridCoverY = Math.max(bottom, top) * 2;
                        int xcount = (int)Math.ceil((-gridOffsetX + gridCoverX)/MapConstants.TILE_SIZE);
                        int ycount = (int)Math.ceil((-gridOffsetY + gridCoverY)/MapConstants.TILE_SIZE);
                        float xStart = (viewSize.x - gridCoverX)/2;
                        float yStart = (viewSize.y - gridCoverY)/2;
                        for(int i = 1; i < ycount; i++) {	// horizontal
                        	this.vertexBuffer.clear();
                            this.vertexBuffer.put(xStart);
                            this.vertexBuffer.put(yStart + MapConstants.TILE_SIZE*i + gridOffsetY);
                            this.vertexBuffer.put(xStart + gridCoverX);
                            this.vertexBuffer.put(yStart + MapConstants.TILE_SIZE*i + gridOffsetY);
                            this.vertexBuffer.position(0);
                            gl.glDrawArrays(GLES10.GL_LINE_STRIP, 0, 2);
                        }
                        for(int i = 1; i < xcount; i++) {	// vertical
                        	this.vertexBuffer.clear();
                            this.vertexBuffer.put(xStart + MapConstants.TILE_SIZE*i + gridOffsetX);
                            this.vertexBuffer.put(yStart);
                            this.vertexBuffer.put(xStart + MapConstants.TILE_SIZE*i + gridOffsetX);
                            this.vertexBuffer.put(yStart + gridCoverY);
                            this.vertexBuffer.position(0);
                            gl.glDrawArrays(GLES10.GL_LINE_STRIP, 0, 2);
                        }
                        gl.glEnable(GLES10.GL_TEXTURE_2D);
                        gl.glColor4f(1, 1, 1, 1);
                    }
                    // A single list for the whole frame; each tile layer hands it to addTasks
                    // after drawing.
                    LinkedList<RenderItem> missingTiles = new LinkedList<RenderItem>();
                    renderedItems.clear();

                    boolean labelsReady = false;
                    boolean itemsCollected = false;
                    boolean tilesFading = false;
                    // World coordinates at the current zoom of the view's top-left corner; markers
                    // and overlays are placed relative to it.
                    double xScale = Math.pow(2, zoomLevelFloat - originTile.level);
                    double xWorldLeft = centerWorld.x * xScale - viewSize.x/2;
                    double xWorldTop = centerWorld.y * xScale + viewSize.y/2;
                    gl.glEnable(GLES10.GL_BLEND);
                    gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                    for (int d = 0; d < layers.size(); d++) {
                        MapLayer layer = layers.get(d);
                        if (!layer.enabled)
                            continue;

                        HashSet<TileKey> refTiles = new HashSet<TileKey>();
                        ArrayList<RenderItem> layerItems = new ArrayList<RenderItem>();
                        ArrayList<XYInteger> offsets = new ArrayList<XYInteger>();

                        double zoomScale = Math.pow(2, zoomLevelFloat - originTile.level);
                        // Tile index ranges relative to the origin tile, taken from the camera
                        // extents. For example, with scale 1, offset 0, a left extent of 540 and
                        // 256 px tiles, this gives floor(-1.61) = -2, and the matching right index
                        // is 2, so five columns.
                        int leftIndex = (int)Math.floor((-pixelOffset.x*zoomScale - left)/(MapConstants.TILE_SIZE*zoomScale) + .5);
                        int rightIndex = (int)Math.ceil((-pixelOffset.x*zoomScale + right)/(MapConstants.TILE_SIZE*zoomScale) - .5);
                        int topIndex = (int)Math.floor((-pixelOffset.y*zoomScale - top)/(MapConstants.TILE_SIZE*zoomScale) + .5);
                        int bottomIndex = (int)Math.ceil((-pixelOffset.y*zoomScale + bottom)/(MapConstants.TILE_SIZE*zoomScale) - .5);

                        float oldZoomCoverage = layer.coverage;
                        // Walks the visible range plus a one-tile margin; margin tiles are only
                        // requested, never drawn.
                        if (bottomIndex >= topIndex && rightIndex >= leftIndex) {
                            // visible tiles plus a one tile margin
                            for (int yoff = topIndex - 1; yoff <= bottomIndex + 1; yoff++) {
                                // Row numbers grow northward, so moving down the screen subtracts
                                // from the row. Columns wrap around the globe.
                                int nty = originTile.row - yoff;
                                for (int xoff = leftIndex - 1; xoff <= rightIndex + 1; xoff++) {
                                    int ntx = originTile.column + xoff;
                                    RenderItem item = layer.newTask();
                                    item.position.column = ntx;
                                    item.position.row = nty;
                                    item.position.level = originTile.level;
                                    item.position.column = GeoMath.wrapX(item.position.column, item.position.level);
                                    // Only the first enabled layer fills renderedItems.
                                    if (!itemsCollected) {
                                        renderedItems.add(item);
                                    }

                                    OutlineTile tile = tileMap.get(item);
                                    // For a visible tile, the texture is created lazily. A pooled
                                    // texture id is tried first; otherwise the tile makes its own
                                    // and registers it with the pool. If both fail, the tile is
                                    // removed from tileMap so that it is requested again.
                                    if (yoff >= topIndex && yoff <= bottomIndex && xoff >= leftIndex && xoff <= rightIndex) {
                                        int textureId = 0;
                                        if (tile != null) {
                                            addLabels(tile.labels);
                                            if (tile.textureId != 0) {
                                                textureId = tile.textureId;
                                            } else {
                                                textureId = texturePool.obtain();
                                                if (textureId != 0) {
                                                	try {
                                                		textureId = tile.applyTexture(textureId);
                                                    } catch (Exception e) {
                                                        texturePool.recycle(textureId);
                                                        textureId = 0;
                                                    }
                                                } else {
                                                    textureId = tile.getOrCreateTexture();
                                                    if (textureId != 0) {
                                                        texturePool.register(textureId);
                                                    }
                                                }
                                                if (textureId == 0) {
                                                    OutlineTile removed = tileMap.remove(item);
                                                    if (removed.bitmap != null) {
                                                        removed.bitmap.recycle();
                                                    }
                                                    removed.bitmap = null;
                                                }
                                            }
                                        }
                                        // Tiles without a texture, or not visible yet, are queued
                                        // by Manhattan distance from the origin, with the side the
                                        // view moves toward at the front; tiles with no texture
                                        // are skipped.
                                        boolean emptyTile = textureId == 0;
                                        if (emptyTile || tile != null && !tile.isVisible()) {
                                            item.priority = Math.abs(yoff) + Math.abs(xoff);
                                            if (yoff*tileDirection.y <= 0 && xoff*tileDirection.x <= 0)
                                                missingTiles.addFirst(item);
                                            else
                                                missingTiles.add(item);
                                            if (emptyTile) {
                                                continue;
                                            }
                                        }
                                        refTiles.add(item.position);
                                        layerItems.add(item);
                                        offsets.add(new XYInteger(xoff, yoff));
                                        // An expired tile is still drawn while a fresh copy is
                                        // queued.
                                        if (tile.isExpired()) {
                                            item.priority = Math.abs(yoff) + Math.abs(xoff);
                                            if (yoff*tileDirection.y <= 0 && xoff*tileDirection.x <= 0)
                                                missingTiles.addFirst(item);
                                            else
                                                missingTiles.add(item);
                                        }
                                    } else if (tile == null || !tile.isVisible()) {
                                        // A margin tile is queued only when it is missing or not
                                        // visible yet.
                                        item.priority = Math.abs(yoff) + Math.abs(xoff);
                                        if (yoff*tileDirection.y <= 0 && xoff*tileDirection.x <= 0)
                                            missingTiles.addFirst(item);
                                        else
                                            missingTiles.add(item);
                                    }
                                }
                            }
                            // Fraction of the visible range that got drawable tiles; 20 tiles over
                            // a 5x5 range gives 0.8.
                            layer.coverage = (float) layerItems.size() / ((bottomIndex - topIndex + 1) * (rightIndex - leftIndex + 1));
                        } else {
                            layer.coverage = 0;
                        }
                        itemsCollected = true;
                        // A GRAPHICS layer draws its own overlays and markers here instead of
                        // tiles, so they keep the layer's place in the draw order.
                        if (layer.getProperty().type.equals(MapLayer.LayerType.GRAPHICS)) {
                            GraphicsLayerInternal graphicsLayer = (GraphicsLayerInternal) layer;
                            List<Overlay> overlayLayers = graphicsLayer.getGraphicObjects();
                            if (overlayLayers != null) {
                                drawOverlays(gl, overlayLayers, new Owner(xWorldLeft, xWorldTop));
                            }
                            CacheData markerCache = graphicsLayer.getGraphicItems();
                            if (markerCache != null) {
                                gl.glEnable(GLES10.GL_BLEND);
                                gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                                drawCacheData(gl, markerCache, xWorldLeft, xWorldTop);
                                gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                            }
                        } else {
                            // Blit the previous zoom level underneath while the new one is incomplete or fading in
                            if (layer.center != null && (layer.coverage < 1 || now - lastZoomTime < MapConstants.FADE_DURATION_MS * 1E06)) {
                                // When the current level is incomplete or still fading in, the
                                // saved previous level is drawn first, scaled by 2^(zoom - anchor
                                // level) and positioned by the saved center and offset.
                                int minX = originTile.column + leftIndex;
                                int maxX = originTile.column + rightIndex;
                                int minY = originTile.row - bottomIndex;
                                int maxY = originTile.row - topIndex;
                                double layerZoom1 = Math.pow(2, layer.anchor.level - originTile.level);
                                double px1 = layer.center.x - centerWorld.x*layerZoom1;
                                double py1 = -(layer.center.y - centerWorld.y*layerZoom1);
                                float cx1 = viewSize.x/2f + layer.offset.x;
                                float cy1 = viewSize.y/2f + layer.offset.y;
                                double zoomScale1 = Math.pow(2, zoomLevelFloat - layer.anchor.level);

                                // Index ranges of the old level, computed like the current level's
                                // and clamped to the camera's tile spans.
                                int startX0 = (int)Math.floor((-(px1 + layer.offset.x)*zoomScale1 - left)/(MapConstants.TILE_SIZE*zoomScale1) + .5);
                                int startX1 = startX0;
                                if (startX1 < -leftTileRange) startX1 = -leftTileRange;
                                int endX0 = (int)Math.ceil((-(px1 + layer.offset.x)*zoomScale1 + right)/(MapConstants.TILE_SIZE*zoomScale1) - .5);
                                int endX1 = endX0;
                                if (endX1 > rightTileRange) endX1 = rightTileRange;
                                int startY0 = (int)Math.floor((-(py1 + layer.offset.y)*zoomScale1 - top)/(MapConstants.TILE_SIZE*zoomScale1) + .5);
                                int startY1 = startY0;
                                if (startY1 < -topTileRange) startY1 = -topTileRange;
                                int endY0 = (int)Math.ceil((-(py1 + layer.offset.y)*zoomScale1 + bottom)/(MapConstants.TILE_SIZE*zoomScale1) - .5);
                                int endY1 = endY0;
                                if (endY1 > bottomTileRange) endY1 = bottomTileRange;

                                if (endY1 >= startY1 && endX1 >= startX1) {
                                    gl.glPushMatrix();
                                    gl.glTranslatef(viewSize.x/2f, viewSize.y/2f, 0);
                                    gl.glScalef((float) zoomScale1, (float) zoomScale1, 1);
                                    gl.glTranslatef(-viewSize.x/2f + (float) px1, -viewSize.y/2f + (float) py1, 0);
                                    int drawnCount = 0;
                                    for (int yoff = startY1; yoff <= endY1; yoff++) {
                                        int nty = layer.anchor.row - yoff;
                                        for (int xoff = startX1; xoff <= endX1; xoff++) {
                                            int ntx = layer.anchor.column + xoff;
                                            RenderItem item = layer.newTask();
                                            item.position.column = ntx;
                                            item.position.row = nty;
                                            item.position.level = layer.anchor.level;
                                            item.position.column = GeoMath.wrapX(item.position.column, item.position.level);
                                            int textureId = 0;
                                            OutlineTile tile = tileMap.get(item);
                                            if (tile != null) {
                                                if (tile.textureId != 0) {
                                                    textureId = tile.textureId;
                                                } else {
                                                    textureId = texturePool.obtain();
                                                    if (textureId != 0) {
                                                        try {
                                                            textureId = tile.applyTexture(gl, textureId);
                                                        } catch (Exception e) {
                                                            texturePool.recycle(textureId);
                                                            textureId = 0;
                                                        }
                                                    } else {
                                                        textureId = tile.getOrCreateTexture(gl);
                                                        if (textureId != 0) {
                                                            texturePool.register(textureId);
                                                        }
                                                    }
                                                    if (textureId == 0) {
                                                        OutlineTile removed = tileMap.remove(item);
                                                        if (removed.bitmap != null) {
                                                            removed.bitmap.recycle();
                                                        }
                                                        removed.bitmap = null;
                                                    }
                                                }
                                            }
                                            boolean emptyTile = textureId == 0;
                                            if (emptyTile || tile != null && !tile.isVisible()) {
                                                item.priority = Math.abs(yoff) + Math.abs(xoff);
                                                if (yoff*tileDirection.y <= 0 && xoff*tileDirection.x <= 0)
                                                    missingTiles.addFirst(item);
                                                else
                                                    missingTiles.add(item);
                                                if (emptyTile) {
                                                    continue;
                                                }
                                            }
                                            if (tile == null || !tile.isExpired()) {
                                                // An old tile is drawn during the fade, or when
                                                // GeoMath.isCovered reports that the current level's
                                                // drawn tiles do not cover it.
                                                if (now - lastZoomTime < MapConstants.FADE_DURATION_MS * 1E06
                                                        || !GeoMath.isCovered(new TileKey(ntx, nty, layer.anchor.level),
                                                        minX, minY, maxX, maxY, originTile.level, refTiles)) {
                                                    gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
                                                    float posX = cx1 + xoff * MapConstants.TILE_SIZE;
                                                    float posY = cy1 + yoff * MapConstants.TILE_SIZE;
                                                    this.vertexBuffer.clear();
                                                    this.vertexBuffer.put(posX - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posY - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posX - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posY + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posX + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posY - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posX + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.put(posY + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                                    this.vertexBuffer.position(0);
                                                    uvBuffer.position(0);
                                                    gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                                                    gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
                                                }
                                                drawnCount++;
                                            }
                                        }
                                    }
                                    // Records the fraction of the old level that was actually
                                    // drawn; zoomAround compares it with fresh coverage on the
                                    // next level change.
                                    layer.zOrder = (float) drawnCount / ((endY0 - startY0 + 1) * (endX0 - startX0 + 1));
                                    gl.glPopMatrix();
                                } else {
                                    layer.zOrder = 0;
                                }
                            } else {
                                layer.zOrder = 0;
                            }

                            // draw the current zoom level
                            gl.glPushMatrix();
                            // Current-level tiles are scaled about the view center by 2^(zoom -
                            // level).
                            gl.glTranslatef(viewSize.x/2f, viewSize.y/2f, 0);
                            gl.glScalef((float) zoomScale, (float) zoomScale, 1);
                            gl.glTranslatef(-viewSize.x/2f, -viewSize.y/2f, 0);
                            gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                            for (int i = 0; i < layerItems.size(); i++) {
                            	RenderItem item = layerItems.get(i);
                                OutlineTile tile = tileMap.get(item);
                                int textureId = tile.textureId;
                                if (textureId != 0) {
                                    gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
                                    float posX = centerBaseX + offsets.get(i).x * MapConstants.TILE_SIZE;
                                    float posY = centerBaseY + offsets.get(i).y * MapConstants.TILE_SIZE;
                                    this.vertexBuffer.clear();
                                    this.vertexBuffer.put(posX - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posY - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posX - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posY + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posX + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posY - MapConstants.TILE_SIZE/2f + MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posX + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.put(posY + MapConstants.TILE_SIZE/2f - MapConstants.TILE_GAP/2f);
                                    this.vertexBuffer.position(0);
                                    uvBuffer.position(0);

                                    // fade layer in on zoom
                                    float alpha = 1;
                                    // Alpha rises linearly over FADE_DURATION_MS after a level
                                    // change, from MIN_ALPHA up to full. Halfway through, it is
                                    // (30 + 0.5 * 225) / 255, about 0.56, and tilesFading keeps
                                    // frames coming until it reaches 1.
                                    if (MapConstants.FADE_DURATION_MS > 0) {
                                        alpha = (float) ((now - lastZoomTime) / (MapConstants.FADE_DURATION_MS * 1E06));
                                        if (alpha > 1)
                                            alpha = 1;
                                        if (alpha < 1) {
                                            tilesFading = true;
                                        }
                                        gl.glColor4f(1, 1, 1, (MIN_ALPHA + alpha * (255 - MIN_ALPHA)) / 255.0f);
                                    }
                                    gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);

                                    // Tiles whose top-left lies within one tile of the view get
                                    // their outlines drawn.
                                    float tileX = centerBaseX + (item.position.column - originTile.column)*MapConstants.TILE_SIZE - (MapConstants.TILE_SIZE >> 1);
                                    float tileY = centerBaseY + (originTile.row - item.position.row)*MapConstants.TILE_SIZE - (MapConstants.TILE_SIZE >> 1);
                                    if (!(tileX < -MapConstants.TILE_SIZE) && !(tileY < -MapConstants.TILE_SIZE)
                                            && !(tileX > viewSize.x + MapConstants.TILE_SIZE)
                                            && !(tileY > viewSize.y + MapConstants.TILE_SIZE)) {
                                        this.pendingTiles.add(tile);
                                    }
                                }
                            }

                            // A held map counts as busy only after 200 ms without movement, and
                            // that is when labels may be placed under a resting finger.
                            boolean idle = System.currentTimeMillis() - lastMoveTime > 200L;
                            mapBusy = touchActive && idle;
                            wasLabelsFading = labelsFading;
                            // Labels may be placed when nothing moves, when an animation or zoom
                            // change has just ended, when the finger rests without a fresh pan or
                            // rotation hint, or when no touch or fling is active.
                            labelsReady = !zoomAnimating && flingState.startTime == 0L && zoomAnimation.deadline == 0L && !touchActive
                                    || zoomAnimationDone || zoomChanged || headingAnimationDone || tiltAnimationDone
                                    || mapBusy && !pendingPanStart && !rotationHint && !flingMoving
                                    || !touchActive && !flingMoving;
                            // Only VM and TILED layers draw outlines and labels.
                            if (!layer.getProperty().type.equals(MapLayer.LayerType.VM) && !layer.getProperty().type.equals(MapLayer.LayerType.TILED)) {
                            	labelsFading = false;
                            } else {
                                gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                                GLES11.glDisable(GLES10.GL_TEXTURE_2D);
                                GLES11.glLineWidth(1.0f);
                                GLES11.glEnable(GLES10.GL_DEPTH_TEST);
                                // Outlines are drawn twice. The first pass writes depth only; the
                                // second draws color where depth equals and the stencil is still
                                // 0, then increments the stencil, so overlapping outlines color
                                // each pixel once.
                                boolean forceDirty = false;
                                GLES11.glDepthMask(true);
                                GLES11.glColorMask(false, false, false, false);
                                GLES11.glDepthFunc(GLES10.GL_LESS);
                                // 1. pass: depth only
                                drawTileOutlines();
                                GLES11.glColorMask(true, true, true, true);
                                // 2. pass: color, each pixel drawn once
                                GLES11.glDepthFunc(GLES10.GL_EQUAL);
                                GLES11.glEnable(GLES10.GL_STENCIL_TEST);
                                GLES11.glStencilFunc(GLES10.GL_EQUAL, 0, 1);
                                GLES11.glStencilOp(GLES10.GL_KEEP, GLES10.GL_KEEP, GLES10.GL_INCR);
                                drawTileOutlines();
                                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                                GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
                                GLES11.glDisable(GLES10.GL_DEPTH_TEST);
                                GLES11.glDisable(GLES10.GL_STENCIL_TEST);

                                long currentTimeMillis = System.currentTimeMillis();
                                gl.glVertexPointer(2, GLES10.GL_FLOAT, 0, this.vertexBuffer);
                                // New labels are placed when coverage is full or has changed and
                                // labels are ready. Placement is skipped when nothing has moved
                                // since the last placement and no tiles are missing, and it is
                                // throttled to once a second while touching or while tiles are
                                // missing.
                                boolean labelsFade = (layer.coverage >= 1 || oldZoomCoverage != layer.coverage) && labelsReady;
                                if (labelsFade && missingTiles.size() == 0 && lastCenterOffset.equals(pixelOffset) && lastOriginWorld.equals(centerWorld)) {
                            		labelsFade = false;
                                } else if ((touchActive || missingTiles.size() > 0) && currentTimeMillis - lastLabelTime < 1000) {
                                    labelsFade = false;
                                }
                            	if (labelsFade) {
                                    lastLabelTime = currentTimeMillis;
                                }
                                labelsFading = drawLabels((float) zoomScale, labelsFade, labelsReady) || forceDirty;
                                // The placement position is recorded only once all tiles are
                                // present, so an incomplete view is placed again later.
                                if (labelsFade && missingTiles.size() == 0) {
		                            lastCenterOffset.x = pixelOffset.x;
		                            lastCenterOffset.y = pixelOffset.y;
		                            lastOriginWorld.x = centerWorld.x;
		                            lastOriginWorld.y = centerWorld.y;
                                }
                            }
                            // A zoom change stays pending until labels were allowed to react to
                            // it.
                            if (labelsReady || zoomAnimationDone) {
                                zoomChanged = false;
                            }
                            gl.glPopMatrix();
                            gl.glColor4f(1, 1, 1, 1);
                            layer.addTasks(missingTiles);
                        }
                    }
                    // The app's own overlays and marker layers, which no GRAPHICS layer owns, go
                    // above the tiles and below the bubble.
                    List<Object> appLayers = new ArrayList<Object>();
                    synchronized (renderLock) {
                        // Graphics layers' own lists are removed by equality, so they are not
                        // drawn twice.
                        appLayers.addAll(overlayMap.values());
                        appLayers.addAll(cacheDataList);
                        for (MapLayer layer : layers) {
                            if (layer.getProperty().type.equals(MapLayer.LayerType.GRAPHICS)) {
                                appLayers.remove(((GraphicsLayerInternal) layer).getGraphicObjects());
                                appLayers.remove(((GraphicsLayerInternal) layer).getGraphicItems());
                            }
                        }
                    }
                    for (Object appLayer : appLayers) {
                        if (appLayer instanceof CacheData) {
                            gl.glEnable(GLES10.GL_BLEND);
                            gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                            drawCacheData(gl, (CacheData) appLayer, xWorldLeft, xWorldTop);
                            gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                        } else {
                            drawOverlays(gl, (List<Overlay>) appLayer, new Owner(xWorldLeft, xWorldTop));
                        }
                    }

                    // The hint lasts while the frame counter runs from 0 to 4; an out-of-range
                    // counter is reset first.
                    if (rotationHint) {
                        if (rotationHintFrame < 0 || rotationHintFrame > 4) {
                            rotationHintFrame = 0;
                        }
                        if (rotationHintFrame == 4) {
                            rotationHint = false;
                            rotationHintFrame = 0;
                        } else {
                            ++rotationHintFrame;
                        }
                    }

                    // The bubble is placed at its zoom 13 position scaled to the current zoom. It
                    // turns with the map or against it depending on its camera mode, and its tilt
                    // is taken relative to the screen or the map depending on its orientation.
                    if (bubble.isVisible() && bubble.getPosition() != null) {
                        double zoom13Scale = (float) Math.pow(2, zoomLevelFloat - 13.0F);
                        float px0 = (float) (bubble.getPosition().x * zoom13Scale - xWorldLeft);
                        float py0 = (float) (-bubble.getPosition().y * zoom13Scale + xWorldTop);
                        MapCamera2 projection = bubble.getProjection();
                        float rotate = projection.getRotation();
                        if (projection.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
                            rotate += camera.getRotation();
                        }
                        float tilt = projection.getTilt();
                        if (projection.getOrientation().equals(MapCamera2.AnchorMode.SCREEN)) {
                            tilt -= camera.getTilt();
                        }
                        gl.glPushMatrix();
                        gl.glTranslatef(px0, py0, 0);
                        gl.glRotatef(-camera.getRotation(), 0, 0, 1);
                        gl.glRotatef(tilt, 1, 0, 0);
                        gl.glRotatef(rotate, 0, 0, 1);
                        gl.glTranslatef(-bubble.getAnchorOffset().x*layoutScale, -bubble.getAnchorOffset().y*layoutScale, 0);
                        gl.glRotatef(-rotate, 0, 0, 1);
                        gl.glRotatef(-camera.getTilt() - tilt, 1, 0, 0);
                        gl.glScalef(layoutScale, layoutScale, 1);
                        bubble.drawGl(gl, new PointF2(0, 0));
                        gl.glPopMatrix();
                    }
                    
                    // scale bar in screen space
                    gl.glPushMatrix();
                    // Cancels the camera tilt and heading so the scale bar stays flat; it sits 8
                    // dp from the left and 24 dp plus the bottom padding above the bottom edge.
                    gl.glTranslatef(viewSize.x/2f, viewSize.y/2f, 0);
                    gl.glRotatef(-camera.getTilt(), 1, 0, 0);
                    gl.glRotatef(-camera.getRotation(), 0, 0, 1);
                    gl.glTranslatef(-viewSize.x/2f, -viewSize.y/2f, 0);
                    gl.glVertexPointer(2, GLES10.GL_FLOAT, 0, this.vertexBuffer);
                    float density = DisplayInfo.displayMetrics.density;
                    GeoPoint2 geoCenter = getCenter();
	    			PointF2 point = new PointF2(8*density, viewSize.y - 24*density - padding.bottom);
	    			scaleBar.draw(point, zoomLevelFloat, (float) geoCenter.getLatitude(), originTile.level, uvBuffer);
                    gl.glPopMatrix();

                    gl.glColor4f(1,1,1,1);
                    gl.glDisable(GLES10.GL_BLEND);
                    gl.glEnable(GLES10.GL_TEXTURE_2D);

                    if (popup != null && popup.isVisible()) {
                        XYInteger popupPoint = popup.getPosition(viewSize);
                        int yOffset = 0;
                        if (!popup.getAnchor().equals(Popup.Anchor.CENTER)) {
                            yOffset = padding.top;
                        }
                        // The popup is drawn with a fresh matrix, so it ignores map scale and
                        // heading. It is offset by the top padding unless it is centered, and it
                        // follows only the camera tilt and overlayAngle.
                        gl.glLoadIdentity();
                        gl.glTranslatef(-viewSize.x/2f, viewSize.y/2f+yOffset, -camera.radius);
                        gl.glRotatef(180, 1, 0, 0);
                        gl.glTranslatef(viewSize.x/2f, viewSize.y/2f+yOffset, 0);
                        float zPopupScale = (float) camera.radius / camera.baseWidth;
                        gl.glScalef(zPopupScale, zPopupScale, zPopupScale);
                        gl.glTranslatef(popupPoint.x - viewSize.x/2f, popupPoint.y - viewSize.y/2f+yOffset, 0);
                        gl.glRotatef(camera.getTilt(), 1, 0, 0);
                        gl.glRotatef(overlayAngle, 0, 0, 1);
                        popup.draw(gl);
                    }

                    // take the snapshot once the map has settled on the target, or after a timeout
                    GeoPoint2 target = snapshotTile;
                    // Settled means no tiles missing, no fade, zoom, fling, tilt or heading in
                    // progress, and no labels changing.
                    boolean redrawRequested = false;
                    if (target != null) {
                    	long duration = System.currentTimeMillis() - loadStartTime;
                        boolean settled = missingTiles.size() == 0 && !zoomAnimating && !wasLabelsFading
                                && (!touchActive || labelsReady) && !labelsFading && !tilesFading
                                && !flingMoving && !tiltAnimating && !headingAnimating;
                        if ((settled || duration > 3500) && !snapshotBlocked) {
                        	PointF2 pointf = worldToScreen(GeoMath.toWorld(target, getZoom()), getZoom());
                        	// Captures once the target is within 32 px of the view center, or
                        	// after 3500 ms. Waiters on the target object are woken, the callback
                        	// is posted to the UI thread, and snapshotTile is cleared so the
                        	// capture happens once.
                        	if ((Math.abs(pointf.x - viewSize.x / 2) < 32 && Math.abs(pointf.y - viewSize.y / 2) < 32) || duration > 3500) {
                                snapshot = captureFrame(getContext(), 0, 0, viewSize.x, viewSize.y, gl);
                                synchronized (target) {
                                    target.notifyAll();
                                }
                                if (snapshotCallback != null && snapshot != null) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            snapshotCallback.onBitmap(snapshot);
                                        }
                                    });
                                }
                                snapshotTile = null;
                            } else {
                                redrawRequested = true;
                                requestRender();
                        	}
                        } else {
                            redrawRequested = true;
                            requestRender();
                        }
                    }

                    // Keeps requesting frames while anything still moves, unless the snapshot
                    // logic already asked for one.
                    if (!redrawRequested && (zoomAnimating || wasLabelsFading || touchActive && !labelsReady
                            || labelsFading || tilesFading || flingMoving || flingDone || tiltAnimating
                            || overlayAnimating || headingAnimating)) {
                        requestRender();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RenderStats.addFrameTime(System.nanoTime() - now);
                // Completion callbacks run after drawing: the fling's center goes to its listener
                // and to onCenterChanged, and a finished zoom reports the rounded level.
                if (flingDone) {
                    try {
                        GeoPoint2 center = getCenter();
                        if (flingListener != null) {
                            flingListener.onAnimationDone(mapListener, new com.mirora.GeoPoint2(center.getLatitude(), center.getLongitude()));
                        }
                        mapListener.onCenterChanged(center);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (zoomAnimationDone) {
                    if (zoomCallback != null) {
                        zoomCallback.onZoomDone(mapListener, Math.round(zoomLevelFloat));
                    }
                    mapListener.onZoomChanged(Math.round(zoomLevelFloat));
                }
                if (headingAnimationDone && startHeading != camera.getRotation()) {
                	mapListener.onRotationChanged(camera.getRotation());
                }
                if (tiltAnimationDone && startTilt != camera.getTilt()) {
                    mapListener.onTiltChanged(camera.getTilt());
                }
            }
        }

        /**
         * Frustum as wide and tall as the view at the near plane baseWidth, reaching to
         * viewDistance + 1.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            try {
                gl.glMatrixMode(GLES10.GL_PROJECTION);
                gl.glLoadIdentity();
                gl.glFrustumf(-viewSize.x/2f, viewSize.x/2f, -viewSize.y/2f,
                        viewSize.y/2f, camera.baseWidth, camera.viewDistance+1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void clearIconCache() {
        	if (iconCache == null) return;
            for (Integer item : iconCache.values()) {
                deleteTexture(item.intValue());
            }
            iconCache.clear();
        }
        
        private void clearTextCache() {
            if (textCache == null) return;
            for (Integer item : textCache.values()) {
                deleteTexture(item.intValue());
            }
            textCache.clear();
        }

        private void releaseOverlayTextures() {
            clearIconCache();
            clearTextCache();
            bubble.releaseTextures();
            if (popup != null) {
            	popup.release();
            }
        }

        /**
         * Generates one texture name on the given context.
         */
        private int createTexture(GL10 gl) {
            IntBuffer buffer = IntBuffer.allocate(1);
            buffer.clear();
            buffer.position(0);
            gl.glGenTextures(1, buffer);
            return buffer.get(0);
        }

        /**
         * Ignores 0, which is never a valid texture name.
         */
        private void deleteTexture(int texture) {
            if (texture == 0) {
                return;
            }
            IntBuffer buffer = IntBuffer.allocate(1);
            buffer.clear();
            buffer.put(0, texture);
            buffer.position(0);
            GLES11.glDeleteTextures(1, buffer);
        }
        
        private void deleteTexture(GL10 gl, int texture) {
            if (texture == 0) {
                return;
            }
            IntBuffer buffer = IntBuffer.allocate(1);
            buffer.clear();
            buffer.put(0, texture);
            buffer.position(0);
            gl.glDeleteTextures(1, buffer);
        }

        /**
         * Draws a rounded badge with text, such as a group count, next to a marker. Textures are
         * cached by text and colors and sized to powers of two; the quad spans the whole texture,
         * so the transparent area beyond the box is drawn too.
         */
        private void drawItemText(GL10 gl, OverlayItem item, String text, float px, float py) {
            if (text != null && !text.equals("") && item.getListener() != null) {
                CacheData cacheData = item.getListener();
                XYInteger anchor = item.getOrigin().getAnchor();
                XYInteger textOffset = cacheData.getTextOffset();
                float strokeWidth = CacheData.TEXT_STROKE_WIDTH * DisplayInfo.displayMetrics.density;
                float cornerRadius = CacheData.TEXT_CORNER_RADIUS * DisplayInfo.displayMetrics.density;
                float textSize = CacheData.TEXT_SIZE * DisplayInfo.displayMetrics.density;
                Paint paint = new Paint();
                paint.setColor(cacheData.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(textSize);
                paint.setAntiAlias(CacheData.TEXT_ANTI_ALIAS);
                float paddingX = CacheData.TEXT_PADDING_X * DisplayInfo.displayMetrics.density;
                float paddingY = CacheData.TEXT_PADDING_Y * DisplayInfo.displayMetrics.density;
                float textHeight = -paint.ascent() + paint.descent();
                float textWidth = paint.measureText(text);
                float boxHeight = textHeight + 2.0F * paddingY;
                float boxWidth = textWidth + 2.0F * paddingX;
                int textureWidth = GeoMath.nextPowerOfTwo(boxWidth);
                int textureHeight = GeoMath.nextPowerOfTwo(boxHeight);
                String key = text + "|" + cacheData.getBackgroundColor() + "|" + cacheData.getBorderColor() + "|" + cacheData.getTextColor();
                int textureId;
                if (textCache.containsKey(key)) {
                    textureId = textCache.get(key).intValue();
                } else {
                    textureId = createTexture(gl);
                    gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
                    try {
                        Paint fillPaint = new Paint();
                        fillPaint.setColor(cacheData.getBackgroundColor());
                        fillPaint.setAntiAlias(CacheData.FILL_ANTI_ALIAS);
                        Paint strokePaint = new Paint();
                        strokePaint.setColor(cacheData.getBorderColor());
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(strokeWidth);
                        strokePaint.setAntiAlias(CacheData.STROKE_ANTI_ALIAS);
                        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        bitmap.eraseColor(0);
                        RectF box = new RectF(0.0F, 0.0F, boxWidth, boxHeight);
                        canvas.drawRoundRect(box, cornerRadius, cornerRadius, fillPaint);
                        canvas.drawRoundRect(box, cornerRadius, cornerRadius, strokePaint);
                        // The baseline sits paddingY plus 0.8 of the text height below the top of
                        // the box.
                        canvas.drawText(text, (box.left + box.right) / 2.0F, box.top + paddingY + 0.8F * textHeight, paint);
                        gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
                        gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_NEAREST);
                        gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
                        gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
                        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
                        textCache.put(key, textureId);
                        bitmap.recycle();
                    } catch (Exception e) {
                        deleteTexture(gl, textureId);
                        textureId = 0;
                    }
                }
                gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
                // The box starts at the marker's anchor plus the text offset. The alignment then
                // shifts it left by its width, up by its height, or both.
                float x = px - anchor.x + textOffset.x;
                float y = py - anchor.y + textOffset.y;
                CacheData.TextAlign align = cacheData.getTextAlign();
                if (align.equals(CacheData.TextAlign.BOTTOM_RIGHT)) {
                    x -= boxWidth;
                    y -= boxHeight;
                } else if (align.equals(CacheData.TextAlign.BOTTOM_LEFT)) {
                    y -= boxHeight;
                } else if (align.equals(CacheData.TextAlign.TOP_RIGHT)) {
                    x -= boxWidth;
                }
                vertexBuffer.clear();
                vertexBuffer.put(x);
                vertexBuffer.put(y);
                vertexBuffer.put(x);
                vertexBuffer.put(y + textureHeight);
                vertexBuffer.put(x + textureWidth);
                vertexBuffer.put(y);
                vertexBuffer.put(x + textureWidth);
                vertexBuffer.put(y + textureHeight);
                vertexBuffer.position(0);
                uvBuffer.position(0);
                gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
            }
        }

        /**
         * Chooses the image first. DualLayer mode 3 alternates between primary and secondary as
         * selected toggles, and other selected items show their destination image. The bitmap is
         * copied into a power-of-two texture at its own size, and the quad is the texture size, so
         * the icon draws at native pixels offset by its anchor.
         */
        private void drawItemIcon(GL10 gl, OverlayItem item, float px, float py) {
            AnchoredBitmap image = item.getOrigin();
            if (item instanceof DualLayer) {
                DualLayer dualLayer = (DualLayer) item;
                if (dualLayer.layerMode == 3) {
                    if (item.selected) {
                        image = dualLayer.primary;
                    } else {
                        image = dualLayer.secondary;
                    }
                } else if (item.selected) {
                    image = dualLayer.getDestination();
                }
            } else if (item.selected) {
                image = item.getDestination();
            }
            XYInteger size = image.getSize();
            XYInteger anchor = image.getAnchor();
            int textureWidth = GeoMath.nextPowerOfTwo(size.x);
            int textureHeight = GeoMath.nextPowerOfTwo(size.y);
            int textureId;
            if (iconCache.containsKey(image)) {
                textureId = iconCache.get(image).intValue();
            } else {
                textureId = createTexture(gl);
                gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    bitmap.eraseColor(0);
                    canvas.drawBitmap(image.getBitmap(), null, new RectF(0.0F, 0.0F, size.x, size.y), null);
                    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
                    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
                    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
                    iconCache.put(image.getKey(), textureId);
                    bitmap.recycle();
                } catch (Exception e) {
                    deleteTexture(gl, textureId);
                    textureId = 0;
                }
            }
            gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            float x = px - anchor.x;
            float y = py - anchor.y;
            vertexBuffer.clear();
            vertexBuffer.put(x);
            vertexBuffer.put(y);
            vertexBuffer.put(x);
            vertexBuffer.put(y + textureHeight);
            vertexBuffer.put(x + textureWidth);
            vertexBuffer.put(y);
            vertexBuffer.put(x + textureWidth);
            vertexBuffer.put(y + textureHeight);
            vertexBuffer.position(0);
            uvBuffer.position(0);
            gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Draws each visible overlay by its type with texturing off, then restores the texture,
         * color, vertex pointer and blend state that later drawing expects.
         */
        private void drawOverlays(GL10 gl, List<Overlay> layers, Owner worldCenter) throws LoadException {
            gl.glEnable(GLES10.GL_BLEND);
            gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GLES10.GL_TEXTURE_2D);
            for (int i = 0; i < layers.size(); i++) {
            	Overlay layer = layers.get(i);
                if (layer != null && layer.isVisible()) {
                    if (layer instanceof LineOverlay) {
                        LineOverlay ol = (LineOverlay)layer;
                        if (ol.getPoints() != null) {
                            ol.drawLinesGl(gl, worldCenter, zoomLevelFloat, originTile.level, renderedItems);
                        }
                    } else if (layer instanceof AreaLayer) {
                        AreaLayer areaLayer = (AreaLayer)layer;
                        if (areaLayer.getPoints() != null) {
                             areaLayer.draw(gl, worldCenter, zoomLevelFloat);
                        }
                    } else if (layer instanceof PolylineLayer) {
                        PolylineLayer polylineLayer = (PolylineLayer)layer;
                        if (polylineLayer.getPoints() != null) {
                            polylineLayer.drawGL(gl, worldCenter, zoomLevelFloat);
                        }
                    } else if (layer instanceof GraphicOverlay) {
                        GraphicOverlay graphicOverlay = (GraphicOverlay)layer;
                        if (graphicOverlay.isVisible()) {
                            graphicOverlay.draw(gl, worldCenter, zoomLevelFloat);
                        }
                    }
                }
            } 
            gl.glColor4f(1,1,1,1);
            gl.glEnable(GLES10.GL_TEXTURE_2D);
            gl.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
            gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        }

        /**
         * Draws the markers of the tiles in renderedItems, taking buckets from last to first.
         * GrowOverlay and FadingLayer items set their own transform; the others are placed at
         * their zoom 13 position scaled to the current zoom. A selected non-DualLayer item is
         * drawn again at the end so it ends up on top.
         */
        private void drawCacheData(GL10 gl, CacheData cacheData, double worldLeft, double worldTop) {
            float layoutScale = camera.radius / (camera.baseWidth*camera.scale);
            double zoom13Scale = Math.pow(2, zoomLevelFloat - 13.0F);

            ArrayList<ArrayList<OverlayItem>> buckets = cacheData.queryBuckets(originTile.level, renderedItems);
            OverlayItem selectedItem = null;
            // Only items with a bitmap, a position and visibility are drawn, and a grouped bucket
            // with more than one item gets a count badge.
            for (int c = buckets.size() - 1; c >= 0; c--) {
                ArrayList<OverlayItem> bucket = buckets.get(c);
                if (bucket != null) {
                    // only draw bitmap items
                    ArrayList<OverlayItem> bitmapItemList = new ArrayList<OverlayItem>();
                    for (int j = 0;j < bucket.size();j++) {
                    	OverlayItem item = bucket.get(j);
                    	if (item.getOrigin().getBitmap() != null && item.getPoi() != null && item.isVisible()) {
                            bitmapItemList.add(item);
                        }
                    }
                    if (bitmapItemList.size() != 0) {
                        for (OverlayItem item : bitmapItemList) {
                            if (item instanceof GrowOverlay) {
                                gl.glPushMatrix();
                                ((GrowOverlay) item).draw(zoom13Scale, worldLeft, worldTop, camera, gl);
                                drawItemIcon(gl, item, 0, 0);
                                if (cacheData.isGrouped() && bucket.size() > 1) {
                                    drawItemText(gl, item, "" + bucket.size(), 0, 0);
                                }
                                gl.glPopMatrix();
                                // overlayAnimating ends up with the value from the last animated
                                // item drawn.
                                overlayAnimating = ((GrowOverlay) item).isAnimating();
                                continue;
                            }
                            if (item instanceof FadingLayer) {
                                gl.glPushMatrix();
                                ((FadingLayer) item).applyTransform(zoom13Scale, worldLeft, worldTop, camera, gl);
                                drawItemIcon(gl, item, 0, 0);
                                if (cacheData.isGrouped() && bucket.size() > 1) {
                                    drawItemText(gl, item, "" + bucket.size(), 0, 0);
                                }
                                gl.glPopMatrix();
                                overlayAnimating = ((FadingLayer) item).isFading();
                                continue;
                            }

                            // Zoom 13 positions are scaled to the current zoom; at zoom 14, a
                            // marker 100 world pixels east of the left edge sits 200 px in.
                            float ox = (float) (item.getPoi().x * zoom13Scale - worldLeft);
                            float oy = (float) (-item.getPoi().y * zoom13Scale + worldTop);
                            MapCamera2 projection = item.getStyle();
                            float zAngle = projection.getRotation();
                            if (projection.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
                                zAngle += camera.getRotation();
                            }
                            if (item instanceof DualLayer) {
                                zAngle -= overlayAngle;
                            	DualLayer dLayer = (DualLayer) item;
                                // The DualLayer position is published for the idle timer, and its
                                // selected flag flips every 1.5 s, which alternates the image
                                // drawIconItem picks.
                                trackedPosition = dLayer.getMapPosition();
                                long now = System.nanoTime();
                                // toggle the blink state every 1.5 s
                                if (now - dLayer.lastUpdate > 1.5E09) {
                                    dLayer.lastUpdate = now;
                                    item.selected = !item.selected;
                                }
                            } else if (item.selected) {
                                selectedItem = item;
                            }
                            float polarAngle = projection.getTilt();
                            if (projection.getOrientation().equals(MapCamera2.AnchorMode.SCREEN)) {
                                polarAngle -= camera.getTilt();
                            }
                            gl.glPushMatrix();
                            gl.glTranslatef(ox, oy, 0);
                            gl.glRotatef(-camera.getRotation(), 0, 0, 1);
                            gl.glRotatef(polarAngle, 1, 0, 0);
                            gl.glRotatef(zAngle, 0, 0, 1);
                            gl.glScalef(layoutScale, layoutScale, 1);
                            drawItemIcon(gl, item, 0, 0);
                            if (cacheData.isGrouped() && bucket.size() > 1) {
                                drawItemText(gl, item, "" + bucket.size(), 0, 0);
                            }
                            gl.glPopMatrix();
                        }
                    }
                }
            }

            // Only the last selected item found in the loop is redrawn on top, without a badge.
            if (selectedItem != null) {
                // draw selected item on top
                float ox = (float) (selectedItem.getPoi().x * zoom13Scale - worldLeft);
                float oy = (float) (-selectedItem.getPoi().y * zoom13Scale + worldTop);
                MapCamera2 projection = selectedItem.getStyle();
                float zAngle = projection.getRotation();
                if (projection.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
                    zAngle += camera.getRotation();
                }
                float polarAngle = projection.getTilt();
                if (projection.getOrientation().equals(MapCamera2.AnchorMode.SCREEN)) {
                    polarAngle -= camera.getTilt();
                }
                gl.glPushMatrix();
                gl.glTranslatef(ox, oy, 0);
                gl.glRotatef(-camera.getRotation(), 0, 0, 1);
                gl.glRotatef(polarAngle, 1, 0, 0);
                gl.glRotatef(zAngle, 0, 0, 1);
                gl.glScalef(layoutScale, layoutScale, 1);
                drawItemIcon(gl, selectedItem, 0, 0);
                gl.glPopMatrix();
            }
        }
    }

    /**
     * Zoom animation state read by updateAnimations; zoomStep is in levels per nanosecond, and
     * deadline 0 means idle.
     */
    public class ZoomAnimation {
        public int targetZoom = -1;
        public long deadline = 0;
        double zoomStep = 0;
        public boolean active = false;
        public PointF2 anchor = new PointF2(0, 0);
        public MapView2.ZoomCallback callback = null;
    
        public void reset() {
            targetZoom = -1;
            deadline = 0;
            zoomStep = 0;
            active = false;
            anchor.x = 0;
            anchor.y = 0;
            callback = null;
        }
    }

    /**
     * Exponential fling in unprojected pixels per nanosecond: distanceDecay is the time constant
     * in ns, limit caps the start speed, base is the speed fraction left at the end of animateTo's
     * duration, and below stopThreshold the fling ends.
     */
    public class FlingState {
        public double distanceDecay = 3.3E07;
        public double limit = 6.8e-06;
        public double base = 0.001;
        public double stopThreshold = 2.0000000000000002e-07;
        public double decayFactor = MapConstants.FLING_DECAY;
        public double speed = 0;
        public long startTime = 0;
        public float distance = 0;
        public PointF2 direction = new PointF2(0, 0);
        public MapLayout.AnimationListener listener = null;
        
        /**
         * Also wakes threads waiting on this object, so waiters learn that the fling ended or was
         * replaced.
         */
        public void reset() {
            decayFactor = MapConstants.FLING_DECAY;
            speed = 0;
            synchronized (this) {
                notifyAll();
            }
            startTime = 0;
            distance = 0;
            direction.x = 0;
            direction.y = 0;
            listener = null;
        }
    }

    /**
     * Fixed-size ring buffer: head is the newest slot, count stops at capacity, and clear only
     * resets the indexes.
     */
    public class TouchHistory {
        private int capacity = 0;
        private long[] times;
        private PointF2[] points;
        int head = -1;
        int count = 0;

        public TouchHistory(int capacity) {
            this.capacity = capacity;
            times = new long[capacity];
            points = new PointF2[capacity];
            for (int i = 0; i < capacity; i++) {
                times[i] = 0;
                points[i] = new PointF2(0, 0);
            }
        }

        public void add(long time, float x1, float y1) {
            // With capacity 5, the sixth add overwrites slot 0 and count stays 5.
            head = (head + 1) % capacity;
            points[head].x = x1;
            points[head].y = y1;
            times[head] = time;
            count++;
            if (count > capacity) {
                count = capacity;
            }
        }

        public void clear() {
            head = -1;
            count = 0;
        }
    }

    public class Selection2 {
        private String name;
        private boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Value type in the marker and label texture caches; a textureId of 0 means nothing to delete.
     */
    public static class TileOffset {
        public int textureId = 0;
        public int refCount = 0;
        public XYInteger offset = new XYInteger(0, 0);
    }

    /**
     * Labels of one priority. The field getBitmapHeight holds that priority, and both bucket maps
     * use it as the key.
     */
    public class LabelBucket {
        int getBitmapHeight;
        ArrayList<Label> labels;

        public LabelBucket(int priority) {
        	getBitmapHeight = priority;
        	labels = new ArrayList<Label>();
        }
    }
}
