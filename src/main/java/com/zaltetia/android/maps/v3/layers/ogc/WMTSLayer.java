/*
 * Builds a tiled map layer for a WMTS service, backed by SQLite tile databases in a local cache
 * directory. The constructor picks and creates that directory and fixes the spatial reference and
 * full extent. It derives the cache file name from the URL when none is given and sets a fixed
 * 256-pixel tile grid. It then opens any .tmp tile databases already in the directory as a cache
 * set. load() later opens the layer's own cache database and creates a WmtsTileLoader from the
 * URL, WMTSLayerInfo, that database and the tile info. It wires all three into the overlay and
 * reports LAYER_LOADED or LAYER_LOADING_FAILED to the status listener; onDestroy releases them.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import android.os.Environment;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.util.Constants;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.zaltetia.android.maps.v3.layers.internal.TiledLayerInternal;
import com.zaltetia.android.maps.v3.layers.tiles.SqliteTileSource;
import com.zaltetia.android.maps.v3.layers.tiles.TileCacheSet;
import com.zaltetia.android.maps.v3.layers.tiles.WmtsTileLoader;
import com.mirora.MapLayout.TileRenderer;

import java.io.File;

/**
 * 实现开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的 MapView 地图图层对象
 * <p class="detail">该类完成对 OGC 发布的 Web 地图瓦片服务（WMTS） 标准的支持。 
 * 瓦片图层即将地图通过一定的范围按一张张独立的图片的形式呈现出来，动态加载显示地图数据。
 * <a href="http://www.opengeospatial.org/standards/wmts" target="_new">OGC</a> 发布了此方面具体的规范。 </p>
 * @see TiledLayer
 */
public final class WMTSLayer extends TiledLayer {
    
    /**
     * Directory for this layer's cache database and any .tmp tile databases; it is never null
     * after construction.
     */
    private String cacheDir = null;
    private String cacheName = null;
    /**
     * Assigned by loadCachedTiles only when the directory listing is non-empty; otherwise it is
     * still null when load() passes it to the overlay.
     */
    private TileRenderer cacheSet = null;
    /**
     * fileCache and tileLoader are created in load() and stay null until that succeeds.
     */
    private TileRenderer fileCache = null;
    private TileRenderer tileLoader = null;
    private WMTSLayerInfo layerInfo = null;
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * 本地会建立默认的缓存目录，用于瓦片离线缓存。</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param layerInfo - 访问 WMTS 服务所需的参数信息类，该类的配置请参考<code>WMTSLayerInfo</code>
     * @see WMTSLayerInfo
     */
    public WMTSLayer(String url,
                     WMTSLayerInfo layerInfo) {
        this(url,
             layerInfo,
             null,
             null,
             null,
             null);
    }
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * cacheDir 作为瓦片离线缓存的目录。</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param layerInfo - 访问 WMTS 服务所需的参数信息类，该类的配置请参考<code>WMTSLayerInfo</code>
     * @param cacheKey - 缓存到本地的数据库名称，一般为 .cache 为后缀名
     * @param cacheDir - 本地存储离线瓦片的缓存目录
     * @see WMTSLayerInfo
     */
    public WMTSLayer(String url,
                     WMTSLayerInfo layerInfo,
                     String cacheKey,
                     String cacheDir) {
        this(url,
             layerInfo,
             null,
             null,
             cacheKey,
             cacheDir);
    }
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * 本地会建立默认的缓存目录，用于瓦片离线缓存。<br/>
     * 使用此构造方法初始化图层，需要先查询瓦片服务能提供的坐标系，确定支持的 full extent</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param layerInfo - 访问 WMTS 服务所需的参数信息类，该类的配置请参考<code>WMTSLayerInfo</code>
     * @param sr - 该瓦片服务对应的坐标参考系统
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @param fullExtent - 瓦片图层的边界范围, 请使用与地图服务相关的全图范围来做限制区域
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @see WMTSLayerInfo
     */
    public WMTSLayer(String url,
                     WMTSLayerInfo layerInfo,
                     SpatialReference sr,
                     Envelope fullExtent) {
        this(url,
             layerInfo,
             sr,
             fullExtent,
             null,
             null);
    }
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * cacheDir 作为瓦片离线缓存的目录。<br/>
     * 使用此构造方法初始化图层，需要先查询瓦片服务能提供的坐标系，确定支持的 full extent</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param layerInfo - 访问 WMTS 服务所需的参数信息类，该类的配置请参考<code>WMTSLayerInfo</code>
     * @param sr - 该瓦片服务对应的坐标参考系统
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @param fullExtent - 瓦片图层的边界范围, 请使用与地图服务相关的全图范围来做限制区域
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @param cacheKey - 缓存到本地的数据库名称，一般为 .cache 为后缀名
     * @param cacheDir - 本地存储离线瓦片的缓存目录
     * @see WMTSLayerInfo
     */
    public WMTSLayer(String url,
                    WMTSLayerInfo layerInfo,
                    SpatialReference sr, 
                    Envelope fullExtent,
                    String cacheKey,
                    String cacheDir) {
        super(url);
        // With no cacheDir the default is EzMap/wmts under external storage. mkdirs also creates
        // missing parent folders, and a directory that already exists is kept as is.
        if(cacheDir == null) {
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EzMap" + File.separator + "wmts";
            File fcacheDir = new File(cacheDir);
            fcacheDir.mkdirs();
        }else {
            File fcacheDir = new File(cacheDir);
            if(!fcacheDir.exists()) {
                fcacheDir.mkdirs();
            }
        }
        this.cacheDir = cacheDir;
        this.layerInfo = layerInfo;
        this.cacheName = cacheKey;
        if(sr == null) {
            // 如果未指定坐标系，默认为经纬度坐标系
            sr = SpatialReference.create(SpatialReference.WKID_WGS84);
        }
        setDefaultSpatialReference(sr);
        // A null or empty extent falls back to the pannable extent of sr, which is WGS84 when none
        // was given.
        if(fullExtent == null
           || fullExtent.isEmpty()) {
            fullExtent = sr.getPannableExtent();
        }
        setFullExtent(fullExtent);
        // Order matters: cacheName must exist before load() builds its file path, and the tile
        // info must be set before loadCachedTiles passes getTileInfo() to each SqliteTileSource.
        initCacheName();
        initTileInfo();
        loadCachedTiles();
    }
    
    /**
     * fileCache is created first because both the loader and the overlay receive it. Any exception
     * leaves the layer uninitialised with LAYER_LOADING_FAILED, and the status listener, if one is
     * set, hears the outcome in both cases.
     */
    @Override
    protected void load() {
        try {
            // The path is cacheDir plus cacheName, e.g. <external storage>/EzMap/wmts/12345.cache
            // for the default directory and a URL whose hash is 12345.
            fileCache = new SqliteTileSource(new File(cacheDir + File.separator + cacheName),
                                                getTileInfo());
            tileLoader = new WmtsTileLoader(getUrl(),
                                      layerInfo,
                                      fileCache,
                                      getTileInfo());
            overlay  = new TiledLayerInternal(MapViewHelper.getEngine(mapView).getMapView().getTilesView(),
                                              this,
                                              cacheSet,
                                              fileCache,
                                              tileLoader);
            setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
            setInitialized(true);
        } catch (Exception e) {
            if(MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
            setInitialized(false);
            setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED);
        }
        EzMap.OnStatusChangeListener l = this.getStatusListener();
        if(l != null) {
            l.onStatusChanged(getStatus());
        }
    }
    
    /**
     * 获取地图服务访问参数
     * @return 地图服务的访问参数类<code>WMTSLayerInfo</code>
     * @see WMTSLayerInfo
     */
    public WMTSLayerInfo getLayerInfo() {
        // Returns the object passed to the constructor, which may be null.
        return layerInfo;
    }
    
    @Override
    public void setTileInfo(TileInfo tileInfo) {
        super.setTileInfo(tileInfo);
    }
    
    @Override
    public synchronized void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
    }
    
    /**
     * 加载本地目录的已下载的瓦片
     */
    protected void loadCachedTiles() {
        // listFiles returns null when the directory cannot be listed, and then no cache set is
        // built.
        File fcacheDir = new File(cacheDir);
        File[] files = fcacheDir.listFiles();
        if(files != null 
           && files.length > 0) {
            SqliteTileSource tileSource = null;
            TileCacheSet cacheSet = new TileCacheSet();
            // Each .tmp file becomes its own SqliteTileSource, and one that fails to open is
            // skipped so the rest still join the set. The default cacheName ends in .cache, so the
            // layer's own database is not collected here.
            for(File f : files) {
                if(f.isFile() 
                   && f.getName().endsWith(".tmp")) {
                    try {
                        tileSource = new SqliteTileSource(f, getTileInfo());
                        cacheSet.addTileCache(tileSource);
                    }catch (Exception e) {
                        if(MapViewHelper.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            this.cacheSet = cacheSet;
        }
    }
    
    /**
     * 初始化缓存文件名，未指定时由 URL 的哈希值生成
     */
    protected void initCacheName() {
        // A non-empty cacheKey is kept. Otherwise String.hashCode, which is fixed for a given
        // string, makes the same URL map to the same file name on every run.
        if(cacheName == null 
           || cacheName.length() <= 0) {
            String url = getUrl();
            if(url == null 
               || url.length() <= 0) {
                cacheName = "tmp.cache";
            }else {
                cacheName = Math.abs(url.hashCode()) + ".cache";
            }
        }
    }
    
    /**
     * Builds a fixed grid regardless of sr and fullExtent: 256-pixel tiles and MAX_ZOOM_LEVEL
     * minus MIN_ZOOM_LEVEL levels.
     */
    protected void initTileInfo() {
        int tileSize = 256;
        int levels = Constants.MAX_ZOOM_LEVEL - Constants.MIN_ZOOM_LEVEL;
        double[] lods = new double[levels];
        double[] resolutions = new double[levels];
        double lod = 591658710.9091312;
        double resolution = 1.40625;
        
        for(int i = 0 ;i < levels ;i++) {
            // Level i divides both starting values by 2^i, e.g. level 1 has resolution 0.703125
            // and scale denominator 295829355.4545656, and level 2 has resolution 0.3515625.
            resolutions[i] = resolution / Math.pow(2, i);// 每次分辨率为前一等级一半
            lods[i] = lod / Math.pow(2, i);// 每次比例尺分母为前一等级一半
        }
        setTileInfo(new TileInfo(-180, 90, lods, resolutions, levels, 96, tileSize, tileSize));
    }
    
    @Override
    public void onDestroy() {
        try {
            // Each field is null-checked because it may never have been created, for example when
            // load() failed or never ran.
            if(cacheSet != null) {
                cacheSet.release();
            }
            if(fileCache != null) {
                fileCache.release();
            }
            if(tileLoader != null) {
                tileLoader.release();
            } 
        } catch (Exception e) {
            if(MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
