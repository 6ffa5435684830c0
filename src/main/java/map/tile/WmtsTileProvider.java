/*
 * Supplies 256-pixel traffic tiles by reprojecting tiles from a WMTS service whose rows are linear
 * in latitude, each covering 180/scale degrees counted down from 90. buildTile finds the latitude
 * span of the requested row through yToLatitude and converts it to fractional source rows. It then
 * either stretches part of one source tile or stacks parts of two. fetchTile takes the next of ten
 * layer templates in turn, under a lock shared across threads, and downloads through
 * downloadBitmap. Tiles are reported as not cacheable.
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

public class WmtsTileProvider extends TileMath {
    private static String urlTemplate = "http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic1&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s";
	/**
	 * Timeouts are in milliseconds: 12 seconds to connect and 16 to read.
	 */
	public static final int connectTimeout = 12000;
	public static final int readTimeout = 16000;

    @Override
    public boolean isCacheable(){
        return false;
    }

	/**
	 * Two minutes, 2 * 60 * 1000 = 120000 ms, as returned by getCacheExpiry.
	 */
	private final long cacheExpiry = 2 * 60 * 1000l;
	private static String logTag = "TrafficTileProviderWMTS";
	/**
	 * Index of the next template in urlTemplates; it is read and advanced only inside the lock on
	 * that array.
	 */
	int urlIndex = 0;

	/**
	 * Ten templates that differ only in the layer parameter. Their three placeholders take zoom,
	 * column and row in that order.
	 */
	String[] urlTemplates = {"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic1&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic2&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic3&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic4&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic5&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic6&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic7&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic8&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic9&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			"http://203.0.113.10:8081/EzServer7/WMTS?SERVICE=WMTS&request=GetTile&version=1.0.0&style=default&format=tile&layer=traffic10&TileMatrixSet=c&TileMatrix=%s&TileCol=%s&TileRow=%s",
			};
	private static Paint paint = new Paint();
	/**
	 * 获取瓦片图片
	 * @param x 地图横向列编号
	 * @param y 纵向行编号
	 * @param zoom 缩放等级
	 * @return 对应地图部分图片
	 */
	@Override
	public Bitmap getTile(int x, int y, int zoom) {
			// May be null, because buildTile produces a tile only when the requested span falls
			// within one row or two adjacent source rows.
			Bitmap	b = buildTile(x, y, zoom);
			Log.d(logTag, "getTileImage:" + b);
		return b;
	}

    public long getCacheExpiry() {
        return cacheExpiry;
    }

    /**
	 * 构建  Bitmap
	 * @param x 横向列编号
	 * @param y 纵向行编号
	 * @param zoom 缩放等级
	 * @return 组织好的Bitmap
	 */
	private Bitmap buildTile(int x, int y, int zoom) {
        Log.d(logTag,  "buildTileImage getNativeHeapFreeSize:"+Debug.getNativeHeapFreeSize());
        Log.d(logTag,  "buildTileImage getNativeHeapSize:"+Debug.getNativeHeapSize());
        Log.d(logTag,  "buildTileImage getNativeHeapAllocatedSize:"+Debug.getNativeHeapAllocatedSize());

        // Requests a collection when less than 512 KiB of native heap is free, before the bitmaps
        // below are allocated.
        if((Debug.getNativeHeapSize() - Debug.getNativeHeapAllocatedSize())<512*1024){
            Runtime.getRuntime().gc();
        }

		// The source grid has scale rows, so each spans 180/scale degrees. For example, zoom 3
		// gives scale 4 and 45-degree rows.
		int scale = 1<<(zoom-1);
		double sourceResolution = resolutionAt(256, zoom);
		double minLat = yToLatitude(y * 256, sourceResolution);
		double maxLat = yToLatitude((y + 1) * 256, sourceResolution);
		// Source columns are offset by scale from the requested column x.
		int tx = x+scale;
		// maxY is the top and minY the bottom of the requested tile in fractional source rows,
		// with maxY the smaller value. ym and ny are the rows that contain them.
		double maxY = (90-maxLat)/180.0*scale;
		double minY = (90-minLat)/180.0*scale;
		int ym = (int) maxY;
		int ny = (int) minY;
		Bitmap b = null;
		if(ym==ny) {
			Bitmap bitmap = fetchTile(tx, ym, zoom);
			// When both edges lie in one source row, the slice between them is stretched to 256
			// pixels. For example, maxY 1.25 and minY 1.75 take pixels 64 to 192 of row 1.
			Rect sourceRect = new Rect(0, (int)(256*(maxY-ym)), 256, (int)(256*(maxY-ym)+256*(minY-maxY)));
			Rect destRect = new Rect(0, 0, 256, 256);
			b = Bitmap.createBitmap(256, 256, bitmap.getConfig());
			new Canvas(b).drawBitmap(bitmap, sourceRect, destRect, paint);
			bitmap.recycle();
		} else if(ny==ym+1){
			Bitmap bm = fetchTile(tx, ym, zoom);
			// The bottom works out to 256, so this is the rest of row ym below maxY.
			Rect maxSource = new Rect(0, (int) (256 * (maxY - ym)), 256, (int) (256 * (maxY - ym) + 256 - 256 * (maxY - ym)));

			Bitmap bn = fetchTile(tx, ny, zoom);
			b = Bitmap.createBitmap(256, 256, bn.getConfig());
			Canvas cv = new Canvas(b);
			Rect minSource = new Rect(0, 0, 256, (int) (256 * (minY - ny)));
			// The two slices share the output in proportion to their heights. For example, maxY
			// 1.75 and minY 2.25 give heights 64 and 64, so the split falls at pixel 128.
			Rect intersection = new Rect(0, maxSource.height()*256/(maxSource.height()+minSource.height()), 256, 256);
			cv.drawBitmap(bn, minSource, intersection, paint);
			cv.drawBitmap(bm, maxSource, new Rect(0, 0, 256, intersection.top), paint);
			bm.recycle();
			bn.recycle();
		}
		return b;
	}
	
	private Bitmap fetchTile(int x, int y, int zoom) {
		// This bitmap is always returned, so fetchTile never gives null; it stays transparent when
		// the download fails.
		Bitmap emptyBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(emptyBitmap);
        Bitmap bitmap = null;
		String tpl = "";

		// rotate through the layer templates
		synchronized (urlTemplates){
			tpl = urlTemplates[urlIndex++];
			// Wraps after the last template so the next call starts at the first again.
			if(urlIndex>=urlTemplates.length){
				urlIndex = 0;
			}
		}

        String url = String.format(tpl, zoom, x, y);
		bitmap = downloadBitmap(url);
		if(bitmap!=null){
            cv.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
            bitmap = null;
		}

		return emptyBitmap;
	}

	private Bitmap downloadBitmap(String urlString) {
		Bitmap result = null;
        InputStream myFileInputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(withHost(urlString));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(true);
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.connect();
			myFileInputStream = urlConnection.getInputStream();
			if (myFileInputStream != null) {
                // decodeStream gives null for data it cannot decode, which fetchTile treats like a
                // failed download.
                result = BitmapFactory.decodeStream(myFileInputStream);
            }
		} catch (SocketTimeoutException e) {
			Log.e(logTag, "SocketTimeoutException:" + e.getMessage());
		} catch (Exception e) {
			// Any other failure, such as a malformed URL or an HTTP error status, is logged and
			// leaves the result null.
			Log.e(logTag, "Exception:" + e.getMessage());
		}  finally {
            if (myFileInputStream != null) {
                try {
                    myFileInputStream.close();
                } catch (Exception e1) {
                }
            }
			if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e1) {
                }
            }
		}

		return result;
	}
}
