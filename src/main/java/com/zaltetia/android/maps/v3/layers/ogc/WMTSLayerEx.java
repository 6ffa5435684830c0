/*
 * Runs a WMTS tiled layer that learns its layer parameters from the service's capabilities instead
 * of taking a WMTSLayerInfo. Construction and load() follow the same sequence as the single-info
 * layer: cache directory, spatial reference and extent defaults, URL-derived cache name and a
 * fixed tile grid. Then load() adds an SQLite cache plus a RestTileLoader that also receives this
 * layer. getLayerInfos fetches capabilities once and turns either the chosen visibleLayers or the
 * first maxLayerCount service layers into WMTSLayerInfo objects. It caches that array and hands it
 * to the registered listener.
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
import com.zaltetia.android.maps.v3.layers.tiles.RestTileLoader;
import com.zaltetia.android.maps.v3.layers.tiles.SqliteTileSource;
import com.mirora.MapLayout.TileRenderer;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 实现开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的 MapView 地图图层对象
 * <p class="detail">该类完成对 OGC 发布的 Web 地图瓦片服务（WMTS） 标准的支持。 
 * 瓦片图层即将地图通过一定的范围按一张张独立的图片的形式呈现出来，动态加载显示地图数据。
 * <a href="http://www.opengeospatial.org/standards/wmts" target="_new">OGC</a> 发布了此方面具体的规范。 </p>
 * @see TiledLayer
 */
public class WMTSLayerEx extends TiledLayer {
    
    private String cacheDir = null;
    private String cacheName = null;
    private TileRenderer cacheSet = null;
    private TileRenderer fileCache = null;
    private TileRenderer tileLoader = null;
    /**
     * Layer identifiers to request; getLayerInfos fills this in when it was left unset.
     */
    protected String[] visibleLayers = null;
    /**
     * Holds the first getLayerInfos result that had at least one entry; later calls return it
     * without fetching again.
     */
    protected WMTSLayerInfo[] layerInfos = null;
    protected OnGetLayerInfosListener layerInfoListener = null;
    /**
     * Static, so changing it affects every instance. It caps how many service layers are chosen
     * when no visible layers were set.
     */
    protected static int maxLayerCount = 2;
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * 本地会建立默认的缓存目录，用于瓦片离线缓存。</p>
     * @param url - 指向 WMTS 服务的 URL
     * @see WMTSLayerInfo
     */
    public WMTSLayerEx(String url) {
        this(url,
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
     * @param cacheKey - 缓存到本地的数据库名称，一般为 .cache 为后缀名
     * @param cacheDir - 本地存储离线瓦片的缓存目录
     * @see WMTSLayerInfo
     */
    public WMTSLayerEx(String url,
                       String cacheKey,
                       String cacheDir) {
        this(url,
             cacheKey,
             cacheDir,
             null,
             null);
    }
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * 本地会建立默认的缓存目录，用于瓦片离线缓存。<br/>
     * 使用此构造方法初始化图层，需要先查询瓦片服务能提供的坐标系，确定支持的 full extent</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param sr - 该瓦片服务对应的坐标参考系统
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @param fullExtent - 瓦片图层的边界范围, 请使用与地图服务相关的全图范围来做限制区域
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @see WMTSLayerInfo
     */
    public WMTSLayerEx(String url,
                       SpatialReference sr,
                       Envelope fullExtent) {
        this(url,
             null,
             null,
             sr,
             fullExtent);
    }
    
    /**
     * 含参构造方法
     * <p class="detail">创建指向开放地理空间信息联合会（OGC）Web 地图瓦片服务标准的图层对象。
     * cacheDir 作为瓦片离线缓存的目录。<br/>
     * 使用此构造方法初始化图层，需要先查询瓦片服务能提供的坐标系，确定支持的 full extent</p>
     * @param url - 指向 WMTS 服务的 URL
     * @param cacheKey - 缓存到本地的数据库名称，一般为 .cache 为后缀名
     * @param cacheDir - 本地存储离线瓦片的缓存目录
     * @param sr - 该瓦片服务对应的坐标参考系统
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @param fullExtent - 瓦片图层的边界范围, 请使用与地图服务相关的全图范围来做限制区域
     * <p class="detail">需要参考 full extent。地图服务支持的坐标系大多是 4326 和 3857</p>
     * @see WMTSLayerInfo
     */
    public WMTSLayerEx(String url,
                    String cacheKey,
                    String cacheDir,
                    SpatialReference sr, 
                    Envelope fullExtent) {
        super(url);
        // The default directory is EzMap directly under external storage, not the EzMap/wmts
        // folder WMTSLayer uses, so the two layer types keep their default caches apart.
        if(cacheDir == null) {
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EzMap";
            File fcacheDir = new File(cacheDir);
            fcacheDir.mkdirs();
        }else {
            File fcacheDir = new File(cacheDir);
            if(!fcacheDir.exists()) {
                fcacheDir.mkdirs();
            }
        }
        this.cacheDir = cacheDir;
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
        // Cache name and tile info are set here, before load() builds the cache path and hands
        // getTileInfo() to the cache and loader.
        initCacheName();
        initTileInfo();
        loadCachedTiles();
    }
    
    @Override
    protected void load() {
        // fileCache is built first because the RestTileLoader and the overlay both receive it.
        // Failure sets LAYER_LOADING_FAILED, and the listener, if present, hears either outcome.
        try {
            fileCache = new SqliteTileSource(new File(cacheDir + File.separator + cacheName),
                                                getTileInfo());
            tileLoader = new RestTileLoader(getUrl(),
                                      fileCache,
                                      this,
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
    
    @Override
    public void setTileInfo(TileInfo tileInfo) {
        super.setTileInfo(tileInfo);
    }
    
    /**
     * Takes effect only until getLayerInfos first builds a non-empty array; after that the cached
     * array is returned and this value no longer changes it.
     */
    public void setVisibleLayers(String[] visibleLayers) {
        this.visibleLayers = visibleLayers;
    }
    
    public interface OnGetLayerInfosListener {
        public void onGetLayerInfos(WMTSLayerInfo[] layerInfos);
    }
    
    /**
     * The listener is called only when getLayerInfos builds a new non-empty array, on the calling
     * thread with the layer lock held, and never for a cached return.
     */
    public void setOnGetLayerInfoListener(OnGetLayerInfosListener listener) {
        this.layerInfoListener = listener;
    }
    
    /**
     * 遍历本地缓存目录中的 .tmp 文件
     */
    protected void loadCachedTiles() {

        File fcacheDir = new File(cacheDir);
        File[] files = fcacheDir.listFiles();
        if(files != null 
           && files.length > 0) {
            for(File f : files) {
                if(f.isFile() 
                   && f.getName().endsWith(".tmp")) {
                }
            }
        }
    }
    
    /**
     * 初始化缓存文件名，未指定时由 URL 的哈希值生成
     */
    protected void initCacheName() {
        // Without a cacheKey, a URL whose hash is -12345 gives 12345.cache, and an empty or null
        // URL gives tmp.cache.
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
     * Same grid as WMTSLayer: each level halves resolution and scale from fixed starting values,
     * e.g. level 3 has resolution 1.40625/8 = 0.17578125.
     */
    protected void initTileInfo() {
        int tileSize = 256;
        int levels = Constants.MAX_ZOOM_LEVEL - Constants.MIN_ZOOM_LEVEL;
        double[] lods = new double[levels];
        double[] resolutions = new double[levels];
        double lod = 591658710.9091312;
        double resolution = 1.40625;
        
        for(int i = 0 ;i < levels ;i++) {
            resolutions[i] = resolution / Math.pow(2, i);// 每次分辨率为前一等级一半
            lods[i] = lod / Math.pow(2, i);// 每次比例尺分母为前一等级一半
        }
        setTileInfo(new TileInfo(-180, 90, lods, resolutions, levels, 96, tileSize, tileSize));
    }
    
    @Override
    public void onDestroy() {
    }
    
    /**
     * Synchronized, so concurrent callers wait on one capabilities fetch. It returns null when the
     * fetch fails, lists no layers or matches none of the visible names, and the next call then
     * fetches again.
     */
    public synchronized WMTSLayerInfo[] getLayerInfos() {
        // 层信息已经被获取到了
        if(layerInfos != null) {
            return layerInfos;
        }
        
        WmtsCapabilities wmtsCapabilities = WmtsCapabilities.fetch(getUrl());
        if(wmtsCapabilities != null 
           && wmtsCapabilities.layers != null 
           && wmtsCapabilities.layers.size() > 0) {
            // 获取到了所有的层信息
            LinkedList<WMTSLayerInfo> wmtsLayerInfos = new LinkedList<WMTSLayerInfo>();
            if(visibleLayers != null 
               && visibleLayers.length > 0) {
                WMTSLayerInfo wmtsLayerInfo = null;
                WmtsCapabilities.Layer2 layer = null;
                for(String visibleLayer : visibleLayers) {
                    // Names not found among the capabilities layers are skipped; the matches keep
                    // the order of visibleLayers.
                    if(wmtsCapabilities.layers.containsKey(visibleLayer)) {
                        layer = wmtsCapabilities.layers.get(visibleLayer);
                        wmtsLayerInfo = new WMTSLayerInfo();
                        wmtsLayerInfo.setVersion(wmtsCapabilities.version);
                        wmtsLayerInfo.setLayerName(visibleLayer);
                        // Each info takes the layer's first listed format, its default style's
                        // identifier and its first tile matrix set link, with the capabilities
                        // version.
                        wmtsLayerInfo.setFormat(layer.formats.get(0));
                        wmtsLayerInfo.setStyle(layer.defaultStyle.identifier);
                        wmtsLayerInfo.setTileMatrixSet(layer.tileMatrixSetLinks.get(0).tileMatrixSet);
                        wmtsLayerInfos.add(wmtsLayerInfo);
                    }
                }
            }else {
                // Example: with three service layers and maxLayerCount 2, a two-element array is
                // created and the loop stops after two keys, taken in the map's iteration order.
                if(wmtsCapabilities.layers.size() > maxLayerCount) {
                    visibleLayers = new String[maxLayerCount];
                }else {
                    visibleLayers = new String[wmtsCapabilities.layers.size()];
                }
                int count = 0;
                WMTSLayerInfo wmtsLayerInfo = null;
                WmtsCapabilities.Layer2 layerTmp = null;
                Iterator<String> keys = wmtsCapabilities.layers.keySet().iterator();
                String key = null;
                while(keys.hasNext()) {
                    key = keys.next();
                    if(count >= visibleLayers.length) {
                        break;
                    }
                    layerTmp = wmtsCapabilities.layers.get(key);
                    // The array gets the layer's identifier, while the info's layer name is the
                    // map key.
                    visibleLayers[count] = layerTmp.identifier;
                    // 未指定可见图层时，最多取 maxLayerCount 个图层
                    wmtsLayerInfo = new WMTSLayerInfo();
                    wmtsLayerInfo.setVersion(wmtsCapabilities.version);
                    wmtsLayerInfo.setLayerName(key);
                    wmtsLayerInfo.setFormat(layerTmp.formats.get(0));
                    wmtsLayerInfo.setStyle(layerTmp.defaultStyle.identifier);
                    wmtsLayerInfo.setTileMatrixSet(layerTmp.tileMatrixSetLinks.get(0).tileMatrixSet);
                    wmtsLayerInfos.add(wmtsLayerInfo);
                    count ++;
                }
            }
            // layerInfos is assigned only for a non-empty result, so an empty one is never cached.
            if(wmtsLayerInfos.size() > 0) {
                layerInfos = new WMTSLayerInfo[wmtsLayerInfos.size()];
                wmtsLayerInfos.toArray(layerInfos);
                if(layerInfoListener != null) {
                    layerInfoListener.onGetLayerInfos(layerInfos);
                }
            }
        }
        return layerInfos;
    }
}
