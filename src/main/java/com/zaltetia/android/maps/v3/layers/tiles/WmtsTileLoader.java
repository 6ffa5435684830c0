package com.zaltetia.android.maps.v3.layers.tiles;

import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.mirora.MapLayout.TileRenderer;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Fetches source tiles of one WMTS layer with KVP GetTile requests (TileMatrix is the zoom) and
 * cuts them like OnlineTileSource; fetched tiles are handed to the cache.
 */
public class WmtsTileLoader extends OnlineTileSource {

    protected WMTSLayerInfo layerInfo;

    public WmtsTileLoader(String url, WMTSLayerInfo layerInfo, TileRenderer cache, TiledLayer.TileInfo tileInfo) {
        super(url, cache, tileInfo);
        this.layerInfo = layerInfo;
    }

    @Override
    protected String buildTileUrl(int col, int row, int zoom) {
        return tileUrl(baseUrl, layerInfo, col, row, zoom);
    }

    /** The GetTile URL of one tile of the given layer, or null without a URL or layer. */
    public static String tileUrl(String url, WMTSLayerInfo info, int col, int row, int zoom) {
        if (url == null || info == null) return null;
        StringBuilder sb = new StringBuilder(url);
        // A URL with no query gets '?'. A query that doesn't already end in '?' or '&' gets '&'.
        // So "h/wmts?k=1" becomes "h/wmts?k=1&SERVICE=...".
        if (url.indexOf('?') < 0) sb.append('?');
        else if (!url.endsWith("?") && !url.endsWith("&")) sb.append('&');
        sb.append("SERVICE=").append(encode(info.getService())).append("&REQUEST=GetTile&VERSION=").append(encode(info.getVersion()));
        sb.append("&LAYER=").append(encode(info.getLayerName())).append("&STYLE=").append(encode(info.getStyle()));
        sb.append("&FORMAT=").append(encode(info.getFormat())).append("&TILEMATRIXSET=").append(encode(info.getTileMatrixSet()));
        // The zoom is written as the TileMatrix identifier, so the matrix set must name its
        // matrices 0, 1, 2 and so on.
        sb.append("&TILEMATRIX=").append(zoom).append("&TILEROW=").append(row).append("&TILECOL=").append(col);
        // Extras come after the standard parameters, in the map's iteration order. A key that
        // repeats a standard parameter is sent twice.
        if (info.getExtras() != null)
            for (Map.Entry<String, String> e : info.getExtras().entrySet())
                sb.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter. URLEncoder writes a space as '+'.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this fallback to the raw value is not
            // reached.
            return value;
        }
    }
}
