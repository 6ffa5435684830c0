/*
 * Composes overlay tiles from an editable list of layers, each with its own URL template and a
 * visibility flag. getTile returns null while the list is empty. Otherwise buildTileImage
 * reprojects the requested Mercator row onto one or two source rows, and drawLayers renders each
 * of those rows by downloading every selected layer. The public layer methods edit the same list
 * that drawLayers reads, so list order is stacking order. Tiles are reported as not cacheable.
 */
package map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThemeTileProvider extends TileMath {

    public static final int connectTimeout = 12000;

    public static final int readTimeout = 16000;

    private static String logTag = "ThemeTileProvider";

    private static Paint paint = new Paint();

    /**
     * Ordered layers: description is the URL template, title is the lookup key and selected is the
     * visibility flag.
     */
    private List<SelectableItem> layers = new ArrayList<SelectableItem>();

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public Bitmap getTile(int x, int y, int zoom) {
        // Only an empty list yields null; a list with no selected layers still yields a fully
        // transparent tile.
        if (layers.isEmpty()) {
            return null;
        }

        return buildTileImage(x, y, zoom);
    }

    private Bitmap buildTileImage(int x, int y, int zoom) {
        Log.d(logTag, "buildTileImage getNativeHeapFreeSize:" + Debug.getNativeHeapFreeSize());
        Log.d(logTag, "buildTileImage getNativeHeapSize:" + Debug.getNativeHeapSize());
        Log.d(logTag, "buildTileImage getNativeHeapAllocatedSize:" + Debug.getNativeHeapAllocatedSize());
        // Each call can allocate three or more 256-pixel ARGB bitmaps, so a garbage collection is
        // requested first when less than 512 KiB of native heap is free.
        if ((Debug.getNativeHeapSize() - Debug.getNativeHeapAllocatedSize()) < 512 * 1024) {
            Runtime.getRuntime().gc();
        }
        Bitmap dstBitmap = null;
        int dy0, dy1;
        double dy0_block;
        // re-project the Mercator tile row onto source rows of equal latitude span
        int r = 1 << (zoom - 1);
        double resolution = TileMath.resolutionAt(TileMath.tileSize, zoom);
        double lat1 = TileMath.yToLatitude(y * TileMath.tileSize, resolution);
        double lat2 = TileMath.yToLatitude((y + 1) * TileMath.tileSize, resolution);
        int X = r + x;
        double wy0 = (90.0 - lat2) / 180 * r;
        double wy1 = (90.0 - lat1) / 180 * r;
        dy0 = (int) wy0;
        dy1 = (int) wy1;
        dy0_block = TileMath.tileSize * (wy0 - dy0);
        if (dy0 == dy1) {
            Bitmap src = drawLayers(X, dy0, zoom);
            //Source rectangle
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize * (wy1 - wy0)));
            //Destination rectangle
            Rect s1 = new Rect(0, 0, TileMath.tileSize, TileMath.tileSize);
            // drawLayers returns ARGB_8888, so areas that no layer covers stay transparent in the
            // output.
            dstBitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, src.getConfig());
            Canvas canvas3 = new Canvas(dstBitmap);
            canvas3.drawBitmap(src, s0, s1, paint);
            src.recycle();
            src = null;
        } else if (dy1 == dy0 + 1) {
            Bitmap src = null;
            Bitmap nsrc = null;

            src = drawLayers(X, dy0, zoom);
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize - TileMath.tileSize * (wy0 - dy0)));

            nsrc = drawLayers(X, dy1, zoom);
            dstBitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, nsrc.getConfig());
            Canvas canvas3 = new Canvas(dstBitmap);
            Rect ns = new Rect(0, 0, TileMath.tileSize, (int) (TileMath.tileSize * (wy1 - dy1)));

            Rect s1 = new Rect(0, s0.height() * TileMath.tileSize / (s0.height() + ns.height()), TileMath.tileSize, TileMath.tileSize);
            canvas3.drawBitmap(nsrc, ns, s1, paint);
            canvas3.drawBitmap(src, s0, new Rect(0, 0, TileMath.tileSize, s1.top), paint);
            src.recycle();
            nsrc.recycle();
            src = null;
            nsrc = null;
        }
        return dstBitmap;
    }

    /**
     * Downloads each selected layer for one source cell and paints the layers in list order onto a
     * transparent ARGB_8888 bitmap, so later layers cover earlier ones. Layers that fail to
     * download are skipped, and the bitmap is returned even if nothing was drawn.
     */
    private Bitmap drawLayers(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint tmpPaint = new Paint();
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

        int layerSize = layers.size();
        for (int i = 0; i < layerSize; ++i) {
            SelectableItem layer = layers.get(i);
            if (!layer.selected) {
                continue;
            }
            // The layer's template is filled with zoom, column and row, in that order.
            Bitmap tile = downloadBitmap(String.format(layer.description, zoom, x, y));
            if (tile != null) {
                canvas.drawBitmap(tile, 0, 0, tmpPaint);
                // The first layer is drawn before any xfermode is set, which uses the Paint
                // default of SRC_OVER, so every layer is laid over those before it.
                tmpPaint.setXfermode(xfermode);
                tile.recycle();
                tile = null;
            }
        }
        return bitmap;
    }

    /**
     * Unlike the other providers, the link is used as given, without TileMath.withHost. Returns
     * null on any exception or undecodable body.
     */
    private Bitmap downloadBitmap(String link) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(link);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
            inputStream = conn.getInputStream();

            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (SocketTimeoutException e) {
            Log.e(logTag, "SocketTimeoutException:" + e.getMessage());
        } catch (Exception e) {
            Log.e(logTag, "Exception:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exception) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception exception) {
                }
            }
        }
        return bitmap;
    }

    public SelectableItem getLayer(int position) {
        return layers.get(position);
    }

    /**
     * Returns the first layer whose title matches, or null if none does. TextUtils.equals treats
     * two nulls as equal, so a null title matches the first untitled layer.
     */
    public SelectableItem findLayer(String title) {
        int size = layers.size();
        for (int i = 0; i < size; ++i) {
            if (TextUtils.equals(title, layers.get(i).title)) {
                return layers.get(i);
            }
        }
        return null;
    }

    public void addLayer(SelectableItem layer) {
        layers.add(layer);
    }

    /**
     * Throws IndexOutOfBoundsException when position is past the end. The new layer draws above
     * the layers before it and beneath those after it.
     */
    public void addLayer(int position, SelectableItem layer) {
        layers.add(position, layer);
    }

    /**
     * Matches by SelectableItem.equals, removes only the first match, and returns false when
     * nothing matches.
     */
    public boolean removeLayer(SelectableItem layer) {
        return layers.remove(layer);
    }

    public void clearLayers() {
        layers.clear();
    }

    /**
     * The change shows on the next tile built, since drawLayers reads selected on every call.
     */
    public void setLayerVisible(int position, boolean visible) {
        layers.get(position).selected = visible;
    }

    /**
     * Changes only the first layer with this title; an unknown title is ignored.
     */
    public void setLayerVisible(String title, boolean visible) {
        SelectableItem layer = findLayer(title);
        if (layer != null) {
            layer.selected = visible;
        }
    }
}
