package com.zaltetia.android.maps.v3.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerEx;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.zaltetia.android.maps.v3.util.IoUtils;
import com.mirora.MapLayout.TileRenderer;

import java.io.ByteArrayOutputStream;

/**
 * Fetches source tiles of the layers a WMTSLayerEx found in the service's capabilities, draws them
 * over each other in that order and hands the result (PNG) to the cache.
 */
public class RestTileLoader extends OnlineTileSource {

    protected WMTSLayerEx layer;

    public RestTileLoader(String url, TileRenderer cache, WMTSLayerEx layer, TiledLayer.TileInfo tileInfo) {
        super(url, cache, tileInfo);
        this.layer = layer;
    }

    /** Null when the capabilities name no layer or any layer's tile fails. */
    @Override
    protected Bitmap downloadTile(int col, int row, int zoom) {
        WMTSLayerInfo[] infos = layer.getLayerInfos();
        if (infos == null) return null;
        Bitmap tile = null;
        // Parts are drawn in the order of the array, so each later layer covers the earlier ones.
        for (WMTSLayerInfo info : infos) {
            byte[] data = IoUtils.downloadUrl(WmtsTileLoader.tileUrl(baseUrl, info, col, row, zoom));
            Bitmap part = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (part == null) {
                // The partly drawn tile is freed so that neither the caller nor the cache gets a
                // tile missing a layer.
                if (tile != null) tile.recycle();
                return null;
            }
            if (tile == null) {
                // The canvas takes the size of the first part. Later parts are drawn at 0,0 at
                // their own size, so a different size is clipped or leaves gaps.
                tile = Bitmap.createBitmap(part.getWidth(), part.getHeight(), Bitmap.Config.ARGB_8888);
            }
            new Canvas(tile).drawBitmap(part, 0, 0, null);
            // The pixels are already drawn into tile, so the part can be freed at once.
            part.recycle();
        }
        // An empty layer array leaves tile null, so nothing is saved. PNG is lossless and keeps
        // transparency, so the quality of 100 does not change it.
        if (tile != null && tileSaver != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
            tileSaver.onTileData(out.toByteArray(), col, row, zoom);
        }
        return tile;
    }
}
