/*
 * Renders map tiles on worker threads. Each thread polls render items from a shared pending queue
 * and claims a slot in the static activeTasks array, so no two threads render the same item. It
 * builds an OutlineTile from imagery, the native Ca renderer and an optional theme overlay, then
 * stores it in the view's tile map under the view lock and may queue reported missing tiles for
 * download. initTasks must run before any thread starts, and cancelAll makes every thread release
 * its native context and exit.
 */
package com.b.a.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES10;

import com.mapengine.MapConstants;
import com.pellatec.tiles.TileKey;
import com.zaltetia.android.maps.v3.layers.internal.VectorLayerInternal;
import com.mirora.MapLayout;
import com.mirora.atlas.BuildingOutline;
import com.mirora.atlas.Label;
import com.mirora.atlas.TileDownload;
import com.mirora.map.Ca;
import com.mirora.map.OutlineTile;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.util.LinkedList;

/**
 * Render thread that takes tiles from the layer's pending queue, renders them
 * and stores the results in the view's tile map.
 */
public class TileRenderThread extends Thread {
	/**
	 * Shared by all render threads; set by cancelAll and cleared by initTasks, it is read without
	 * synchronization at the top of each loop and after each wait.
	 */
	private static boolean cancelled = false;
	/**
	 * One entry per thread slot, holding the item that thread is rendering, or null; guarded by
	 * synchronizing on the array itself.
	 */
	private static RenderItem[] activeTasks = null;

	public static RenderItem[] getActiveTasks() {
		return activeTasks;
	}

	/**
	 * Allocates the slot array only once, so later calls keep the same lock object that running
	 * threads synchronize on, and re-arms the threads by clearing the cancel flag.
	 */
	public static void initTasks() {
		if (activeTasks == null) {
			activeTasks = new RenderItem[MapConstants.MAX_SLOTS];
		}
		cancelled = false;
	}

	public static void cancelAll() {
		cancelled = true;
	}

	public static boolean isCancelled() {
		return cancelled;
	}

	VectorLayerInternal taskSource;
	private int slot;
	/**
	 * True only while the thread waits on an empty pending queue.
	 */
	private boolean idle = true;
	TilesView mapView;
	public boolean skipSatellite = false;
	public static final int FLAG_RENDER = 1;

	public TileRenderThread(int index, final TilesView mapView,
			VectorLayerInternal overlay) {
		slot = index;
		this.mapView = mapView;
		taskSource = overlay;
	}

	/**
	 * Stores the rendered tile in the view's tile map, releasing the texture
	 * and bitmap of the tile it replaces.
	 */
	private void cacheTile(RenderItem current, OutlineTile tile,
			boolean immediate) {
		// If a tile already sits under this key, its GL texture, vertex buffers and bitmap are
		// released before it is replaced; when the surface is gone the new tile is not stored and
		// its bitmap is recycled.
		synchronized (mapView.getLock()) {
			if (!mapView.isSurfaceDestroyed()) {
				if (mapView.getTileMap().containsKey(current)) {
					OutlineTile old = mapView.getTileMap().get(current);
					// The old texture is deleted only when the texture pool does not own it; a
					// texture id of 0 means no texture was ever made.
					if (old.textureId != 0&& !mapView.texturePool.isPooled(old.textureId)) {
						IntBuffer textures = IntBuffer.allocate(1);
						textures.clear();
						textures.put(0, old.textureId);
						textures.position(0);
						GLES10.glDeleteTextures(1, textures);

					}
					old.releaseVbos(mapView.bufferPool);
					if (old.bitmap != null) {
						old.bitmap.recycle();
						old.bitmap = null;
					}
				}
				mapView.getTileMap().put(current, tile);
			} else {
				tile.bitmap.recycle();
			}
		}
	}

	public boolean getIdle() {
		return idle;
	}

	@Override
	public void run() {
		final LinkedList<RenderItem> queue = taskSource.getPendingTiles();
		// One pixel buffer is reused for every tile: it is handed to the native context, and its
		// contents are read back after rendering.
		int pixels[] = new int[MapConstants.TILE_SIZE * MapConstants.TILE_SIZE];
		Ca.tk_init_context(pixels, MapConstants.TILE_SIZE, MapConstants.TILE_SIZE);
		Ca.tk_context_set_scale(MapConstants.SCALE, MapConstants.SCALE);
		while (true) {
			// On cancel the native context is finalized before the thread ends, so it is never
			// used after tk_fini_context.
			if (cancelled) {
				Ca.tk_fini_context();
				return;
			}

			RenderItem current = null;

			// wait can return with the queue still empty or after another thread took the item, so
			// current may stay null and the loop simply goes round again.
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						idle = true;
						queue.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				idle = false;
				if (queue.size() > 0) {
					current = queue.poll();
				}
			}
			if (cancelled)
				continue;
			if (current != null) {
				try {
					try {

						// An item already held by any slot is skipped; the continue still runs the
						// finally below, which clears this thread's own slot.
						synchronized (activeTasks) {
							boolean active = false;
							for (int i = 0; i < MapConstants.MAX_SLOTS; i++) {
								if (current.equals(activeTasks[i])) {
									active = true;
									break;
								}
							}
							if (active) {
								continue;
							}else {
								activeTasks[slot] = current;
							}
						}
						OutlineTile tile = null;
						// Skips work when a tile that has not expired is already stored, or when
						// the surface is gone.
						synchronized (mapView.getLock()) {
							tile = mapView.getTileMap().get(current);
							if (tile!=null &&!tile.isExpired())
								continue;
							if (mapView.isSurfaceDestroyed()) {
								continue;
							}
						}
						

						// newType picks the render path: 0 plain vector, 3 hybrid before imagery
						// is drawn, 2 hybrid after, 4 satellite only; a tiled item with neither
						// renderer is dropped.
						int newType = 0;
						Label labels[] = null;

						Bitmap background = null;

						if (current.getMode().type.equals(
								MapLayer.LayerType.TILED)) {
							MapLayout.TileRenderer tiledLayer = null;
							if (mapView.iconStyles
									.containsKey(MapLayout.MapType.HYBRID)) {
								tiledLayer = mapView.iconStyles
										.get(MapLayout.MapType.HYBRID);
								newType = 3;
							} else if (mapView.iconStyles
									.containsKey(MapLayout.MapType.SATELLITE)
									&& !skipSatellite) {
								tiledLayer = mapView.iconStyles
										.get(MapLayout.MapType.SATELLITE);
								newType = 4;
							} else {
								continue;
							}
							try {
								Bitmap pb = null;
								boolean cached = false;
								if (tiledLayer.isCacheable()) {
									pb = mapView.tileCache.get(current);
									if (pb != null) {
										cached = true;
									}
								}
								if (pb == null) {
									pb = tiledLayer
											.getTile(current.position.column,
													current.position.row,
													current.position.level);
								}
								if (pb != null) {
									byte[] compressedBitmap = null;
									// A freshly fetched tile is added to the cache as JPEG only
									// while the cache holds fewer than two entries.
									if (tiledLayer.isCacheable()
											&& !cached
											&& mapView.tileCache.size() < 2) {
										compressedBitmap = compressBitmap(pb,false);
										mapView.tileCache.put(current,
												compressedBitmap);
									}
									// The source is scaled to TILE_SIZE on each axis; for example
									// a 512-pixel source and a 256-pixel tile give a factor of
									// 0.5.
									Matrix matrix = new Matrix();
									matrix.setScale(MapConstants.TILE_SIZE * 1.0f
											/ pb.getWidth(), MapConstants.TILE_SIZE * 1.0f
											/ pb.getHeight());
									background = Bitmap.createBitmap(MapConstants.TILE_SIZE,
											MapConstants.TILE_SIZE, Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(background);
									canvas.drawBitmap(pb, matrix, new Paint());
									// The scaled imagery is copied into the shared pixel buffer,
									// so later steps that read the buffer see it.
									background.getPixels(pixels, 0, MapConstants.TILE_SIZE,
											0, 0, MapConstants.TILE_SIZE, MapConstants.TILE_SIZE);
									if (newType == 3) { // 如果是混合图层
										newType = 2;
									}
									matrix = null;
								}
								pb = null;

							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
						}
						if (current.getMode().type.equals(MapLayer.LayerType.VM)
								|| newType == 0 || newType == 2 || newType == 4) {
							BuildingOutline[] outlines;
							try {

								TileKey pos = current.position;
								boolean download = false;
								TileDownload downloads[] = new TileDownload[0];
								// Satellite-only tiles skip the native renderer, so download stays
								// false and downloads stays empty.
								if (newType != 4) {
									download = true;
									labels = Ca.tk_render_tile(
											mapView.getContext(),
											pos.column, pos.row, pos.level,
											newType == 2 ? "satellite"
													: "vector", MapConstants.SCALE,
											MapConstants.SCALE);
									downloads = Ca.tk_get_lost_tile_info();
									if (downloads.length == 0) {
										download = false;
									}

								}
								Bitmap mapBitmap = null;
								// A hybrid tile with missing data keeps the plain imagery as its
								// bitmap; otherwise the bitmap is built from the pixel buffer,
								// which for a satellite tile still holds the imagery copied above.
								if (downloads.length != 0
										&& newType == 2
										&& background != null) {
									mapBitmap = background;
								} else {
									if (background != null) {
										background.recycle();
										background = null;
									}
									mapBitmap = Bitmap.createBitmap(
											MapConstants.TILE_SIZE, MapConstants.TILE_SIZE,
											Bitmap.Config.ARGB_8888);
									mapBitmap.setPixels(pixels, 0,
											MapConstants.TILE_SIZE, 0, 0, MapConstants.TILE_SIZE,
											MapConstants.TILE_SIZE);
								}

								// 主题图层
								if (mapView.iconStyles
										.containsKey(MapLayout.MapType.THEME)) {
									MapLayout.TileRenderer theme = mapView.iconStyles
											.get(MapLayout.MapType.THEME);
									Bitmap themeBitmap = theme.getTile(
											pos.column, pos.row, pos.level);
									if (themeBitmap != null) {
										Matrix matrix = new Matrix();
										matrix.setScale(MapConstants.TILE_SIZE * 1.0f
												/ themeBitmap.getWidth(),
												MapConstants.TILE_SIZE * 1.0f
														/ themeBitmap
																.getHeight());

										Canvas canvas = new Canvas(
												mapBitmap);
										canvas.drawBitmap(themeBitmap,
												matrix, new Paint());
										canvas = null;
										matrix = null;
										themeBitmap.recycle();
										themeBitmap = null;
									}
									theme = null;
								}
								if (newType != 4) {
									outlines = Ca
											.tk_get_buildings();
									tile = new OutlineTile(labels,
											mapBitmap, outlines,
											pos.column, pos.row, pos.level);
									// A tile is marked visible only when the native renderer
									// reported no missing data.
									tile.setVisible(downloads.length == 0
											&& download == false);

								} else {
									outlines = new BuildingOutline[0];
									tile = new OutlineTile(new Label[0],
											mapBitmap, outlines,
											pos.column, pos.row, pos.level);
									tile.setVisible(download == false);
								}
								// index records whether this tile still waits on downloads: 1 if
								// so, 0 otherwise.
								current.index = download ? 1 : 0;
								cacheTile(current, tile, false);

								mapView.requestRedraw();
								// Downloads are queued only while the map is still: not touched,
								// flung or zoomed.
								if (!mapView.isMoving()) {
									LinkedList<TileDownload> downloadQueue = taskSource
											.getDownloads();
									synchronized (downloadQueue) {
										// New downloads are queued only when none are in flight.
										// Each missing tile is removed and re-appended, so it
										// moves to the tail without duplicates, and entries
										// already in flight are left out; the first one's rid goes
										// to addFailedRid.
										if (TileDownloader.activeDownloads
												.size() == 0) {
											int notifyCount = 0;
											if (downloads.length > 0) {
												mapView.addFailedRid(downloads[0].getRid());
											}
											for (TileDownload chd : downloads) {
												downloadQueue.remove(chd);
												if (TileDownloader.activeDownloads
														.contains(chd))
													continue;
												downloadQueue.addLast(chd);
												notifyCount++;
											}
											if (notifyCount > 0) {
												mapView.onTilesQueued(1);
												downloadQueue.notifyAll();
											}
										}

									}
								}
								pos = null;
							} catch (OutOfMemoryError e) {
							}
							labels = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					// After freeing its slot, the thread wakes one waiter on activeTasks only when
					// every slot is empty.
					synchronized (activeTasks) {
						activeTasks[slot] = null;
						boolean stop = true;
						for (int i = 0; i < MapConstants.MAX_SLOTS; i++) {
							if (activeTasks[i] != null) {
								stop = false;
								break;
							}
						}
						if (stop) {
							activeTasks.notify();
						}
					}
				}
			}
		}
	}

	/**
	 * Encodes a bitmap as JPEG.
	 * 
	 * @param bitmap
	 *            the bitmap to encode
	 * @param compress
	 *            whether to recycle the bitmap after encoding
	 * @return the JPEG data
	 */
	public static byte[] compressBitmap(Bitmap bitmap, boolean compress) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		if (compress) {
			bitmap.recycle();
			bitmap = null;
		}
		byte[] result = baos.toByteArray();
		try {
			baos.close();
			baos = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
