/*
 * Builds traffic overlay tiles from a WMS GetMap service that uses latitude-longitude coordinates.
 * getTile hands the request to buildTileImage, which reprojects the requested Mercator row onto
 * one or two source cells of 180 / r degrees each. drawWmsTile turns each cell into a bounding box
 * through tileBounds and downloads the image for it. The strips are then stretched together into
 * one tile, which is reported as not cacheable.
 */
package map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Debug;
import android.util.Log;

import com.mirora.map.GeoPoint2;
import com.maplib.core.geom.BoundingBox;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class WmsTrafficTileProvider extends TileMath {
    /**
     * GetMap template at 256 by 256 pixels with transparency; its single %s takes the BBOX, which
     * in WMS 1.1.1 with EPSG:4326 is west, south, east, north.
     */
    private static String wmsUrl = "http://203.0.113.137:8000?LAYERS=__all__&STYLES=&FORMAT=image/png&SERVICE=WMS&TRANSPARENT=true&VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&BBOX=%s&WIDTH=256&HEIGHT=256";

    public static final int connectTimeout = 12000;

    public static final int readTimeout = 16000;

    private static String logTag = "TrafficTileProviderWMS";

    private static Paint paint = new Paint();

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public Bitmap getTile(int x, int y, int zoom) {
        Bitmap bitmap = buildTileImage(x, y, zoom);
        Log.d(logTag, "getTileImage:" + bitmap);
        return bitmap;
    }

    private Bitmap buildTileImage(int x, int y, int zoom) {
        Log.d(logTag, "buildTileImage getNativeHeapFreeSize:" + Debug.getNativeHeapFreeSize());
        Log.d(logTag, "buildTileImage getNativeHeapSize:" + Debug.getNativeHeapSize());
        Log.d(logTag, "buildTileImage getNativeHeapAllocatedSize:" + Debug.getNativeHeapAllocatedSize());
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
        // In tileBounds, X = r + x puts the cell's west edge at longitude 180 * x / r.
        int X = r + x;
        // Rows of 180 / r degrees counted down from 90 match the rows that tileBounds builds.
        double wy0 = (90.0 - lat2) / 180 * r;
        double wy1 = (90.0 - lat1) / 180 * r;
        dy0 = (int) wy0;
        dy1 = (int) wy1;
        dy0_block = TileMath.tileSize * (wy0 - dy0);
        // Example, zoom 3, y -1: lat1 is about -40.98 and lat2 is 0, giving wy0 2.0 and wy1 about
        // 2.911, so only row 2 is used, its pixels 0 to 233 filling the tile.
        if (dy0 == dy1) {
            int zoom3 = zoom;

            Bitmap src = drawWmsTile(X, dy0, zoom3);
            //Source rectangle
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize * (wy1 - wy0)));
            //Destination rectangle
            Rect s1 = new Rect(0, 0, TileMath.tileSize, TileMath.tileSize);
            // drawWmsTile returns ARGB_8888, so transparent parts of the WMS image stay
            // transparent.
            dstBitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, src.getConfig());
            Canvas canvas3 = new Canvas(dstBitmap);
            canvas3.drawBitmap(src, s0, s1, paint);
            src.recycle();
            src = null;
        } else if (dy1 == dy0 + 1) {
            int zoom3 = zoom;
            Bitmap src = null;
            Bitmap nsrc = null;

            src = drawWmsTile(X, dy0, zoom3);
            Rect s0 = new Rect(0, (int) dy0_block, TileMath.tileSize, (int) (dy0_block + TileMath.tileSize - TileMath.tileSize * (wy0 - dy0)));

            nsrc = drawWmsTile(X, dy1, zoom3);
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
     * Builds the cell's bounding box, requests it, and draws the result unscaled onto a fresh
     * transparent 256-pixel bitmap; a failed download leaves that bitmap blank.
     */
    private Bitmap drawWmsTile(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(TileMath.tileSize, TileMath.tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        String url = wmsUrl;

        BoundingBox bounds = tileBounds(x, y, zoom);
        if (bounds == null) {
            return null;
        }
        GeoPoint2 ll = bounds.getNorthWest();
        GeoPoint2 ru = bounds.getSouthEast();
        // Takes the west longitude and north latitude from the northwest corner, and the south
        // latitude and east longitude from the southeast corner.
        String s2 = ll.getLongitude() + "," + ru.getLatitude() + "," + ru.getLongitude() + "," + ll.getLatitude();
        String videoUrl = String.format(url, s2);
        Bitmap tile = downloadBitmap(videoUrl);
        if (tile != null) {
            canvas.drawBitmap(tile, 0, 0, paint);
            tile.recycle();
            tile = null;
        }

        return bitmap;
    }

    /**
     * Works like the satellite provider's download: the host is rewritten by withHost, and any
     * exception or undecodable body returns null.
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

    private BoundingBox tileBounds(int x, int y, int zoom) {
        // Cells are span degrees square, with x counted east from longitude -180 and y counted
        // south from latitude 90. Example, zoom 3, x 5, y 1: span is 45, lon0 45 and lat0 45, so
        // the corners are (45, 45) and (0, 90) as latitude-longitude pairs.
        double span = 360.0 / Math.pow(2, zoom);
        double lon0 = span * x - 180;
        double lat0 = 90 - span * y;
        GeoPoint2 ll = new GeoPoint2(lat0, lon0);
        ll.latitude = lat0; // GeoPoint2 would wrap the pole's 90 to -90
        GeoPoint2 ru = new GeoPoint2(lat0 - span, lon0 + span);
        ru.longitude = lon0 + span; // and the east edge's 180 to -180
        return new BoundingBox(ll, ru);
    }

    private Bitmap fetchWmsTile(int x, int y, int zoom) {
        BoundingBox bounds = tileBounds(x, y, zoom);
        if (bounds == null) {
            return null;
        }
        GeoPoint2 ll = bounds.getNorthWest();
        GeoPoint2 ru = bounds.getSouthEast();
        String s2 = ll.getLongitude() + "," + ll.getLatitude() + "," + ru.getLongitude() + "," + ru.getLatitude();
        String imageUrl = String.format(wmsUrl, s2);
        return downloadBitmap(imageUrl);
    }

    /**
     * Raw tile data is ignored here.
     */
    @Override
    public void onTileData(byte[] data, int x, int y, int zoom) {

    }
}
