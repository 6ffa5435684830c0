/*
 * Holds the render and download work lists of a vector layer and runs the worker threads that are
 * given this layer. addTasks replaces the pending render tasks with a sorted batch and wakes
 * threads waiting on that list, while attach empties both lists. onStart starts
 * MapConstants.threadCount TileRenderThread workers, plus the same number of TileDownloader
 * workers when downloading is enabled, each constructed with this layer. onStop cancels and pauses
 * the workers and then interrupts each thread.
 */
package com.zaltetia.android.maps.v3.layers.internal;

import com.b.a.tile.MapLayer;
import com.b.a.tile.RenderItem;
import com.b.a.tile.TileDownloader;
import com.b.a.tile.TileRenderThread;
import com.b.a.tile.TilesView;
import com.mapengine.MapConstants;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.mirora.atlas.TileDownload;
import com.mirora.map.OutlineTile;

import java.util.Collections;
import java.util.LinkedList;

public class VectorLayerInternal extends MapLayer {

    protected TilesView mapEngine = null;
    protected Layer layer = null;
    protected LinkedList<RenderItem> pendingTiles = new LinkedList<RenderItem>();
    protected LinkedList<TileDownload> downloads = new LinkedList<TileDownload>();
    /**
     * Both arrays have MapConstants.threadCount slots, filled by onStart; tileDecoders stays
     * entirely null when downloading is disabled.
     */
    protected TileRenderThread[] tileLoaders = new TileRenderThread[MapConstants.threadCount];
    protected TileDownloader[] tileDecoders = new TileDownloader[MapConstants.threadCount];

    public VectorLayerInternal(TilesView mapEngine, Layer layer) {
        super(LayerProperty.of(LayerType.VM));
        this.mapEngine = mapEngine;
        this.layer = layer;
    }

    @Override
    public void addTasks(LinkedList<RenderItem> tasks) {
        // Same rule as the tiled layer: a null or empty batch keeps the old queue, and a new batch
        // is sorted and replaces every task not yet taken.
        if (tasks == null || tasks.size() <= 0)
            return;

        Collections.sort(tasks);

        synchronized (pendingTiles) {
            pendingTiles.clear();
            pendingTiles.addAll(0, tasks);
            pendingTiles.notifyAll();
        }
    }

    /**
     * Returns the live list itself, not a copy; this class changes it only while holding the
     * list's own monitor.
     */
    public LinkedList<RenderItem> getPendingTiles() {
        return pendingTiles;
    }

    public LinkedList<TileDownload> getDownloads() {
        return downloads;
    }

    @Override
    public void attach() {
        // Both work lists are emptied each time the layer is attached, so no task queued earlier
        // carries over.
        clearPendingTiles();
        clearDownloads();
    }

    @Override
    public RenderItem newTask() {
        RenderItem task = super.newTask();
        task.layer = layer.getID();
        return task;
    }

    protected void clearPendingTiles() {
        synchronized (pendingTiles) {
            pendingTiles.clear();
        }
    }

    protected void clearDownloads() {
        synchronized (downloads) {
            downloads.clear();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shared task state is reset before any render thread starts, just as TileDownloader is
        // reset before the downloaders start.
        TileRenderThread.initTasks();

        for (int i = 0; i < tileLoaders.length; i++) {
            tileLoaders[i] = new TileRenderThread(i, mapEngine, VectorLayerInternal.this);
            if(i == 0) tileLoaders[i].skipSatellite = true;
            tileLoaders[i].start();
        }

        if (MapConstants.downloadEnabled) {
            TileDownloader.reset();
            for (int i = 0; i < tileDecoders.length; i++) {
                tileDecoders[i] = new TileDownloader(i, mapEngine, VectorLayerInternal.this);
                tileDecoders[i].start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        TileRenderThread.cancelAll();
        TileDownloader.pause();
        for (TileRenderThread pt : tileLoaders)
            pt.interrupt();

        // Interrupts every downloader slot; with downloading disabled these slots are null and are
        // skipped.
        for (TileDownloader pt : tileDecoders)
            if (pt != null) pt.interrupt();
    }

    /**
     * These three lookups return null in this class.
     */
    protected OutlineTile findCachedTile(RenderItem task) {
        return null;
    }

    protected OutlineTile findLocalTile(RenderItem task) {
        return null;
    }

    protected OutlineTile findRemoteTile(RenderItem task) {
        return null;
    }
}
