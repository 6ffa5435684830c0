/*
 * Builds satellite map tiles by reprojecting WMTS imagery. getTile calls buildTileImage, which
 * finds the one or two source rows, each 180 / r degrees of latitude, that the requested Mercator
 * row covers. loadTile downloads each of those rows through downloadBitmap, and the matching
 * strips are stretched into one 256-pixel output. Source bitmaps are recycled once drawn, and
 * tiles are reported as cacheable.
 */
package map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Debug;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SatelliteTileProvider extends TileMath {

    /**
     * Its three %s slots take zoom, column and row, in that order; HIGH_ZOOM_WMTS_URL starts as
     * the same template.
     */
    private static String LOW_ZOOM_WMTS_URL = "http://203.0.113.16:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic1&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s";
    private static String HIGH_ZOOM_WMTS_URL = LOW_ZOOM_WMTS_URL;

    public static final int connectTimeout = 12000;

    public static final int readTimeout = 16000;

    private static String logTag = "SatelliteTileProvider";

    private static Paint paint = new Paint();

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public Bitmap getTile(int x, int y, int zoom) {
        Bitmap bitmap = buildTileImage(x, y, zoom);
        Log.d(logTag, "getTileImage:" + bitmap);
        return bitmap;
    }

    /**
     * Returns null when the latitude span crosses more than one source-row boundary, because then
     * neither branch below runs.
     */
    private Bitmap buildTileImage(int x, int y, int zoom) {
        Log.d(logTag, "buildTileImage getNativeHeapFreeSize:" + Debug.getNativeHeapFreeSize());
        Log.d(logTag, "buildTileImage getNativeHeapSize:" + Debug.getNativeHeapSize());
        Log.d(logTag, "buildTileImage getNativeHeapAllocatedSize:" + Debug.getNativeHeapAllocatedSize());
        // Heap size minus allocated bytes is the free native memory; below 512 KiB a garbage
        // collection is requested before any bitmaps are allocated.
        if ((Debug.getNativeHeapSize() - Debug.getNativeHeapAllocatedSize()) < 512 * 1024) {
            Runtime.getRuntime().gc();
        }
        Bitmap dstBitmap = null;
        int dy0, dy1;
        double dy0_block;
        // re-project the Mercator tile row onto source rows of equal latitude span
        int r = 1 << (zoom - 1);
        // Radians per pixel at this zoom. y and y + 1 times tileSize are the row's south and north
        // edges in pixels from the equator, giving lat1 and lat2 in degrees.
        double resolution = TileMath.resolutionAt(TileMath.tileSize, zoom);
        double lat1 = TileMath.yToLatitude(y * TileMath.tileSize, resolution);
        double lat2 = TileMath.yToLatitude((y + 1) * TileMath.tileSize, resolution);
        int X = r + x;
        // wy0 and wy1 place the north and south edges in source rows counted down from 90 degrees;
        // dy0 and dy1 are those rows, and dy0_block is the north edge's pixel offset into row dy0.
        double wy0 = (90.0 - lat2) / 180 * r;
        double wy1 = (90.0 - lat1) / 180 * r;
        dy0 = (int) wy0;
        dy1 = (int) wy1;
        dy0_block = TileMath.tileSize * (wy0 - dy0);
        // Example, zoom 1, y 0: r is 1, lat2 is about 85.05, wy0 about 0.0275 and wy1 0.5, so
        // pixels about 7 to 128 of row 0 are stretched over all 256 output rows.
        if (dy0 == dy1) {
            int zoom3 = zoom;

            Bitmap src = loadTile(X, dy0, zoom3);
            //Source rectangle
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize * (wy1 - wy0)));
            //Destination rectangle
            Rect s1 = new Rect(0, 0, TileMath.tileSize, TileMath.tileSize);
            dstBitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, src.getConfig());
            Canvas canvas3 = new Canvas(dstBitmap);
            canvas3.drawBitmap(src, s0, s1, paint);
            src.recycle();
            src = null;
        } else if (dy1 == dy0 + 1) {
            int zoom3 = zoom;
            Bitmap src = null;
            Bitmap nsrc = null;

            src = loadTile(X, dy0, zoom3);
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize - TileMath.tileSize * (wy0 - dy0)));

            nsrc = loadTile(X, dy1, zoom3);
            dstBitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, nsrc.getConfig());
            Canvas canvas3 = new Canvas(dstBitmap);
            Rect ns = new Rect(0, 0, TileMath.tileSize, (int) (TileMath.tileSize * (wy1 - dy1)));

            // The split gives s0 its share of the combined source height. Example, zoom 3, y 1:
            // wy0 is about 0.522 and wy1 about 1.089, so s0 covers pixels 133 to 256 (123 rows)
            // and ns covers 0 to 22, making top 123 * 256 / 145 = 217.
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
     * Returns a fresh RGB_565 tile-sized bitmap even when the download fails; the downloaded image
     * is drawn unscaled at the origin.
     */
    private Bitmap loadTile(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        String wmtsUrl;
        if (zoom >= 7) {
            wmtsUrl = HIGH_ZOOM_WMTS_URL;
        } else {
            wmtsUrl = LOW_ZOOM_WMTS_URL;
        }
        Bitmap tile = downloadBitmap(String.format(wmtsUrl, zoom, x, y));
        if (tile != null) {
            canvas.drawBitmap(tile, 0, 0, paint);
            tile.recycle();
            tile = null;
        }

        return bitmap;
    }

    /**
     * Returns null on any exception, timeouts included, or when the body can't be decoded; the
     * stream and the connection are closed on every path.
     */
    private Bitmap downloadBitmap(String link) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(withHost(link));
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
}
