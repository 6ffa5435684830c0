/*
 * Loads raster tiles for one layer on two background threads and hands them to the map engine.
 * addTasks replaces the pending queue with a sorted batch and wakes the local loader, which tries
 * the local source first, then the cache source, and may keep a tile still missing for download.
 * When its pending queue runs dry, the local loader hands the kept tiles to the online loader's
 * queue in one batch and then waits. The online loader fetches each tile from the download source,
 * and both loaders store a found tile with putTile and request a redraw. onStart creates and
 * starts the loaders, and onStop stops them.
 */
package com.zaltetia.android.maps.v3.layers.internal;

import android.graphics.Bitmap;
import android.util.Log;

import com.b.a.tile.MapLayer;
import com.b.a.tile.RenderItem;
import com.b.a.tile.TilesView;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.pellatec.tiles.TileKey;
import com.mirora.MapLayout;
import com.mirora.atlas.BuildingOutline;
import com.mirora.atlas.Label;
import com.mirora.map.OutlineTile;

import java.util.Collections;
import java.util.LinkedList;

public class TiledLayerInternal extends MapLayer {

    protected TilesView mapEngine = null;
    protected Layer tiledLayer = null;

    /**
     * Filled by addTasks and consumed by LocalTileLoader; it is also the monitor that loader waits
     * on.
     */
    protected LinkedList<RenderItem> pendingTiles = new LinkedList<RenderItem>();
    /**
     * Filled by LocalTileLoader when its pending queue empties and consumed by OnlineTileLoader,
     * which waits on this list as its monitor.
     */
    protected LinkedList<RenderItem> downloadQueue = new LinkedList<RenderItem>();

    /**
     * Both are created in onStart; onlineLoader stays null when the layer has no URL, and the
     * local loader then keeps no tiles for download.
     */
    protected LocalTileLoader localLoader = null;
    protected OnlineTileLoader onlineLoader = null;

    /**
     * Any of these may be null: a null local or cache source is skipped, and tiles are kept for
     * download only when downloadTileSource is set.
     */
    protected MapLayout.TileRenderer localTileSource = null;
    protected MapLayout.TileRenderer cacheTileSource = null;
    protected MapLayout.TileRenderer downloadTileSource = null;

    public TiledLayerInternal(TilesView mapEngine,
            Layer tiledLayer, MapLayout.TileRenderer localTileSource, MapLayout.TileRenderer cacheTileSource, MapLayout.TileRenderer downloadTileSource) {
        super(LayerProperty.of(LayerType.TILED));
        this.mapEngine = mapEngine;
        this.tiledLayer = tiledLayer;

        this.localTileSource = localTileSource;
        this.cacheTileSource = cacheTileSource;
        this.downloadTileSource = downloadTileSource;
    }

    @Override
    public void addTasks(LinkedList<RenderItem> tasks) {
        // A null or empty batch is ignored and leaves the previous queue in place; otherwise the
        // new batch, sorted in RenderItem's natural order, replaces every tile not yet taken, so
        // tiles left over from an older request are dropped.
        if (tasks == null || tasks.size() <= 0)
            return;

        Collections.sort(tasks);

        synchronized (pendingTiles) {
            pendingTiles.clear();
            pendingTiles.addAll(0, tasks);
            // Wakes the local loader if it is blocked in pendingTiles.wait().
            pendingTiles.notifyAll();
        }
    }

    @Override
    public RenderItem newTask() {
        // Stamps each new render task with the wrapped layer's ID.
        RenderItem task = super.newTask();
        task.layer = tiledLayer.getID();
        return task;
    }

    @Override
    protected void onStart() {
        // The local loader always runs; the online loader starts only when the layer has a
        // non-empty URL.
        localLoader = new LocalTileLoader();
        localLoader.start();

        String url = tiledLayer.getUrl();
        if (url != null && url.length() > 0) {
            onlineLoader = new OnlineTileLoader();
            onlineLoader.start();
        }
    }

    @Override
    protected void onStop() {
        if (localLoader != null) {
            // Setting stopped and then interrupting breaks a loader out of its wait; it checks the
            // flag right after leaving the queue lock and returns.
            localLoader.stopped = true;
            localLoader.interrupt();
        }
        if (onlineLoader != null) {
            onlineLoader.stopped = true;
            onlineLoader.interrupt();
        }
    }

    /**
     * Worker thread that serves pendingTiles from the local and cache sources and collects tiles
     * for download.
     */
    class LocalTileLoader extends Thread {
        protected boolean stopped = false;
        /**
         * Holds the previous task so that the same tile taken twice in a row is handled only once.
         */
        protected RenderItem lastTile = null;

        public LocalTileLoader() {
        }

        @Override
        public void run() {
            // tiles not found locally, handed to the online loader once the queue runs empty
            final LinkedList<RenderItem> waitingTiles = new LinkedList<RenderItem>();

            while (!stopped) {
                RenderItem task = null;
                synchronized (pendingTiles) {
                    // Before blocking, the collected tiles replace whatever is still in the
                    // download queue, so the online loader works on the newest batch. Locks are
                    // taken as pendingTiles, then downloadQueue; the online loader holds only
                    // downloadQueue.
                    if (pendingTiles.isEmpty()) {
                        try {
                            if (waitingTiles.size() > 0) {
                                synchronized (downloadQueue) {
                                    downloadQueue.clear();
                                    downloadQueue.addAll(0, waitingTiles);
                                    downloadQueue.notifyAll();
                                }
                                waitingTiles.clear();
                            }
                            pendingTiles.wait();
                        } catch (Exception e) {
                            if (MapViewHelper.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // After a wake-up the queue can still be empty, for example after an
                    // interrupt; task then stays null and the loop goes round again.
                    if (pendingTiles.size() > 0) {
                        task = pendingTiles.poll();
                    }
                }
                if (stopped) return;
                try {

                    // If tile A is taken twice in a row, the second A is skipped by equals, even
                    // when the first attempt found nothing.
                    if (task == null || task.equals(lastTile))
                        continue;

                    lastTile = task;

                    OutlineTile result;
                    // Under the engine lock, a tile already held and not expired is not loaded
                    // again, and nothing is loaded while the engine reports drawing as skipped.
                    synchronized (mapEngine.getLock()) {
                        result = mapEngine.getTileMap().get(task);
                        if ((result != null && !result.isExpired()) || mapEngine.isDrawingSkipped())
                            continue;
                    }
                    Bitmap picture = null;
                    TileKey tileKey = task.position;
                    if (localTileSource != null) {
                        picture = localTileSource.getTile(tileKey.column, tileKey.row, tileKey.level);
                        if (picture != null) {
                            // The bitmap is wrapped as a tile with no labels and no building
                            // outlines, stored with putTile, and a redraw is requested; continue
                            // then moves on to the next task.
                            result = new OutlineTile(new Label[0], picture, new BuildingOutline[0], tileKey.column, tileKey.row, tileKey.level);
                            mapEngine.putTile(task, result, false);
                            mapEngine.requestRedraw();
                            continue;
                        }
                    }

                    // The cache source is tried only after the local source returned nothing.
                    if (cacheTileSource != null) {
                        picture = cacheTileSource.getTile(tileKey.column, tileKey.row, tileKey.level);
                        if (picture != null) {
                            result = new OutlineTile(new Label[0], picture, new BuildingOutline[0], tileKey.column, tileKey.row, tileKey.level);
                            mapEngine.putTile(task, result, false);
                            mapEngine.requestRedraw();
                            continue;
                        }
                    }

                    // A tile found in neither source is kept for download only when the online
                    // loader runs and a download source exists; otherwise the tile is dropped.
                    if (onlineLoader != null && downloadTileSource != null) {
                        // Tiles are queued for download only while the map is not touched, flung
                        // or zoomed, to avoid fetching tiles that are passing by.
                        if (!mapEngine.isMoving()) {
                            waitingTiles.add(task);
                        }
                    }
                } catch (Exception e) {
                    if (MapViewHelper.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Worker thread that fetches queued tiles from downloadTileSource; it exists only when onStart
     * found a URL.
     */
    class OnlineTileLoader extends Thread {
        protected boolean stopped = false;
        protected RenderItem lastTile = null;

        public OnlineTileLoader() {
        }

        @Override
        public void run() {
            RenderItem task = null;
            Bitmap picture = null;
            OutlineTile tile = null;
            while (!stopped) {
                task = null;
                synchronized (downloadQueue) {
                    // Blocks until the local loader hands over a batch or the thread is
                    // interrupted.
                    if (downloadQueue.isEmpty()) {
                        try {
                            downloadQueue.wait();
                        } catch (Exception e) {
                            if (MapViewHelper.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (downloadQueue.size() > 0) {
                        task = downloadQueue.poll();
                    }
                }
                if (stopped) return;

                if (task != null) {
                    try {
                        // Repeats of the previous task, tiles already held and unexpired, and
                        // periods with drawing skipped are passed over, the same as in the local
                        // loader.
                        if (task.equals(lastTile))
                            continue;

                        lastTile = task;

                        synchronized (mapEngine.getLock()) {
                            tile = mapEngine.getTileMap().get(task);
                            if ((tile != null && !tile.isExpired()) || mapEngine.isDrawingSkipped())
                                continue;
                        }
                        TileKey tileKey = task.position;
                        // downloadTileSource is non-null here, because the local loader queues
                        // tiles only when it is set.
                        picture = downloadTileSource.getTile(tileKey.column, tileKey.row, tileKey.level);
                        if (picture != null) {
                            tile = new OutlineTile(new Label[0], picture, new BuildingOutline[0], tileKey.column, tileKey.row, tileKey.level);
                            mapEngine.putTile(task, tile, false);
                            mapEngine.requestRedraw();
                            continue;
                        }
                    } catch (Exception e) {
                        if (MapViewHelper.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached after a null task, a null download result or an exception; a stored tile
                // leaves the iteration through continue instead.
                if (MapViewHelper.debugEnabled) {
                    Log.i("TiledLayerInternal", "Get tile from online...");
                }
            }
        }
    }

}
