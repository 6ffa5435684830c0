/*
 * Fetches map images for a dynamic layer from an OGC Web Map Service. The constructor stores a
 * WMSLayerInfo and sets the default spatial reference, which is WGS84 when none is given, along
 * with the matching full extent. For each requested envelope and pixel size, fetchTileImage builds
 * a GetMap query from that info: service, version, layers, optional CRS, bbox, size, format,
 * matching styles and extras. It then downloads the response bytes with HTTP GET. Missing input,
 * any exception or a thread interrupt yields null instead of image bytes.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.DynamicLayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * 实现开放地理空间信息联合会（OGC）Web 地图服务标准的 MapView 地图图层对象
 * <p class="detail">通过实现 WMSLayer 对象加载开放地理空间信息联合会（OGC）Web 地图服务(WMS)标准的图层。 Web 地图服务含有一个或多个图层集合，这些集合代表真实的地理信息。多个图层可以组合在一起构造出合成图层，叠加到地图上显示出来。该图层必须在加载到 MapView 地图中才能可见，并且必须含有一个可用的坐标系。默认的坐标系为 WGS84 坐标系，即 wkid 4326。<br/>
 * 创建动态图层对象需要 Web 地图服务（WMS）标准的 url 值。 非 WGS84 坐标系的地图服务，你应该指定构造函数中的参数 <code>sr</code>。<br/>
 * 该类完成对开放地理空间信息联合会（OGC）Web 地图服务（WMS）标准的支持。 <a href="http://www.opengeospatial.org/standards/wms" target="_new">OGC</a> 发布了此方面具体的规范。</p>
 * @see DynamicLayer
 * @see WMSLayerInfo
 */
public final class WMSLayer extends DynamicLayer {
    
    /**
     * Set only by the constructor. While it is null, fetchTileImage returns null for every
     * request, so a layer built with a null wmsInfo never fetches an image.
     */
    private WMSLayerInfo layerInfo;

    /**
     * 含参构造方法
     * <p class="detail"> 创建指向开放地理空间信息联合会（OGC）Web 地图服务（WMS）的一个动态图层。<br/>
     * 使用此构造函数需要一个<code>wmsInfo</code>参数，详细配置请参考<code>WMSLayerInfo</code> <br/>
     * 假设 http://localhost/wms/services 是一个有效可用的 WMS 服务地址:</p>
     * @param url - 指向 WMS 服务的 URL。
     * @param wmsInfo - WMS 服务图层信息参数。
     * @see WMSLayerInfo
     */
    public WMSLayer(String url,
                    WMSLayerInfo wmsInfo) {
        this(url,
             wmsInfo,
             null);
    }
    
    /**
     * 含参构造方法
     * <p class="detail"> 创建指向开放地理空间信息联合会（OGC）Web 地图服务（WMS）的一个动态图层。<br/>
     * 使用此构造函数需要一个<code>wmsInfo</code>参数，详细配置请参考<code>WMSLayerInfo</code> <br/>
     * 假设 http://localhost/wms/services 是一个有效可用的 WMS 服务地址:</p>
     * @param url - 指向 WMS 服务的 URL。
     * @param wmsInfo - WMS 服务图层信息参数。
     * @param sr - 空间参考值。 当 WMS 服务可用的坐标系不是 WGS84 坐标系 则需要设置自定义的空间参考系统
     * @see WMSLayerInfo
     */
    public WMSLayer(String url,
                    WMSLayerInfo wmsInfo,
                    SpatialReference sr) {
        super(url);
        if(wmsInfo != null) {
            this.layerInfo = wmsInfo;
        }
        // Without sr the layer falls back to WGS84, and the full extent comes from that
        // reference's pannable extent, so both always match the default spatial reference.
        if(sr == null) {
            sr = SpatialReference.create(SpatialReference.WKID_WGS84);
        }
        setDefaultSpatialReference(sr);
        setFullExtent(sr.getPannableExtent());
    }

    @Override
    protected void load() {
        super.load();
    }
    
    /**
     * Returns the raw response bytes for one image covering the envelope, or null when the URL is
     * empty, layerInfo is missing, no visible layers are set, the request throws or the thread is
     * interrupted while reading.
     */
    @Override
    protected byte[] fetchTileImage(int width,
                                    int height,
                                    double envMinX,
                                    double envMinY,
                                    double envMaxX,
                                    double envMaxY) {
        String url = getUrl();
        if(url == null
           || url.length() <= 0
           || layerInfo == null) {
            return null;
        }
        String[] visiableLayers = layerInfo.getVisibleLayers();
        if(visiableLayers == null 
           || visiableLayers.length <= 0) {
            return null;
        }
        
        int maxWidth = layerInfo.getMaxWidth();
        int maxHeight = layerInfo.getMaxHeight();
        // Clamping applies only when both limits are positive, and each side is cut on its own: a
        // 1024x512 request with limits 800x800 becomes 800x512, while the bbox values are left
        // unchanged.
        if(maxWidth > 0 && maxHeight > 0) {
            if(width > maxWidth || height> maxHeight) {
                if(width > maxWidth) {
                    width = maxWidth;
                }
                if(height > maxHeight) {
                    height = maxHeight;
                }
            }
        }
        
        // A trailing "?" or "&" is reused; a URL that already has a query gets "&", any other URL
        // gets "?" before the first parameter.
        boolean urlEndWithCharactter = false;
        if(url.endsWith("?") || url.endsWith("&")) {
            urlEndWithCharactter = true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if(!urlEndWithCharactter) {
            sb.append(url.indexOf('?') >= 0 ? "&" : "?");
        }
        //服务
        sb.append("service=");
        sb.append(layerInfo.getService());
        //版本
        sb.append("&version=");
        sb.append(layerInfo.getVersion());
        // 请求方法名
        sb.append("&request=");
        sb.append("GetMap");
        // 图层名称
        sb.append("&layers=");
        // Layer names are joined with commas in stored order, e.g. {"roads","rivers"} gives
        // layers=roads,rivers.
        for(int i = 0 ;i < visiableLayers.length ; i++) {
            String layer = visiableLayers[i];
            if(i > 0) {
                sb.append(",");
            }
            sb.append(layer);
        }
        
        // 坐标系
        if(layerInfo.getCrs() != null) {
            sb.append("&CRS=");
            sb.append(layerInfo.getCrs());
        }
        
        // 范围
        sb.append("&bbox=");
        // Bbox order is minX,minY,maxX,maxY, except that WMS 1.3.0 gives EPSG:4326 latitude first.
        boolean latitudeFirst = "1.3.0".equals(layerInfo.getVersion())
                && "EPSG:4326".equalsIgnoreCase(layerInfo.getCrs());
        // Example: version 1.3.0 (also what getVersion returns when unset) with crs "epsg:4326"
        // and envelope 100,20 to 110,30 gives bbox=20.0,100.0,30.0,110.0. Any other version or CRS
        // gives 100.0,20.0,110.0,30.0.
        sb.append(latitudeFirst ? envMinY : envMinX);
        sb.append(",");
        sb.append(latitudeFirst ? envMinX : envMinY);
        sb.append(",");
        sb.append(latitudeFirst ? envMaxY : envMaxX);
        sb.append(",");
        sb.append(latitudeFirst ? envMaxX : envMaxY);
        
        // 宽
        sb.append("&width=");
        sb.append(width);
        
        // 高
        sb.append("&height=");
        sb.append(height);
        
        // 图片格式
        sb.append("&format=");
        sb.append(layerInfo.getFormat());
        
        // 样式
        String[] styles = layerInfo.getStyles();
        // Styles are written only when there is exactly one per visible layer; two layers with one
        // style send no styles parameter at all.
        if(styles != null 
           && styles.length == visiableLayers.length) {
            sb.append("&styles=");
            int len = styles.length;
            for(int i = 0 ;i < len ; i++) {
                if(i > 0) {
                    sb.append(",");
                }
                
                sb.append(styles[i]);
            }
        }
        
        // 其他参数
        Map<String, String> extras = layerInfo.getExtras();
        // Extras come after all standard parameters as key=value pairs, in HashMap iteration
        // order, which is not defined.
        if(extras != null 
           && extras.size() > 0) {
            Iterator<String> keys = extras.keySet().iterator();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next();
                sb.append("&");
                
                sb.append(key);
                sb.append("=");
                
                sb.append(extras.get(key));
            }
        }
        
        HttpURLConnection connection = null;
        URL iurl = null;
        InputStream in = null;
        try {
            iurl = new URL(sb.toString());
            connection = (HttpURLConnection) iurl.openConnection();
            connection.setDoInput(true);
            // Connecting may take up to 30 s and each blocking read up to 60 s; a timeout throws
            // and lands in the catch block, which returns null.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setRequestMethod("GET");
            in = connection.getInputStream();
            int index = 0;
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Thread.interrupted() is checked before each 2048-byte chunk and also clears the
            // interrupt flag; an interrupted download stops and returns null.
            while (!Thread.interrupted()) {
                index = in.read(buffer);
                // read returns -1 at end of stream, at which point the accumulated bytes are the
                // whole response.
                if (index <= 0) {
                    in.close();
                    byte[] result = baos.toByteArray();
                    baos.close();
                    return result;
                }
                baos.write(buffer, 0, index);
            }
            // 线程被中断时不返回数据
            return null;
        } catch (Exception e) {
            if(MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
            return null;
        } finally {
            // Disconnect runs on every path, including the interrupt and exception returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        
    }
}
