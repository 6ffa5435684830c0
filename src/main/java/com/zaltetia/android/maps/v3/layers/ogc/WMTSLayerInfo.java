package com.zaltetia.android.maps.v3.layers.ogc;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放地理空间信息联合会（OGC）Web 地图瓦片服务（WMTS）标准的图层信息参数类
 * <p class="detail">该类主要配置 {@link com.zaltetia.android.maps.v3.layers.ogc.WMTSLayer WMTSLayer} 图层的参数，主要包括：服务版本号、数据编码、图层名称、图层的样式、地图服务的矩阵集等。</p>
 * @see WMTSLayer
 */
public class WMTSLayerInfo {
    
    /**
     * Fluent parameter holder for WMTS requests; its setters return this for chaining.
     */
    private String service;
    private String version;
    private String layerName;
    private String style;
    private String format;
    private String tileMatrixSet;
    private String wellKnownScaleSet;
    private String encoding;
    private Map<String, String> extras;
    
    /**
     * A null or empty value becomes "WMTS" and that default is stored.
     */
    public String getService() {
        if(service == null 
           || service.length() <= 0) {
            service = "WMTS";
        }
        return service;
    }
    
    /**
     * 设置 WMTS 服务类型
     * <p class="detail">Service 属性请参考 OGC 发布的相关规范文档。</p>
     * @param service - 服务类型
     * <p>默认为 WMTS</p>
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setService(String service) {
        this.service = service;
        return this;
    }
    
    /**
     * Falls back to "1.0.0", which is also applied when capabilities report a null version.
     */
    public String getVersion() {
        if(version == null 
           || version.length() <= 0) {
            version = "1.0.0";
        }
        return version;
    }
    
    /**
     * 设置 WMTS 服务版本号
     * <p class="detail">Version 属性请参考 OGC 发布的相关规范文档。</p>
     * @param version - 版本号
     * <p>默认为 1.0.0</p>
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setVersion(String version) {
        this.version = version;
        return this;
    }
    
    public String getLayerName() {
        return layerName;
    }
    
    /**
     * 设置 WMTS 服务的图层名称
     * @param layerName - 图层名称
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setLayerName(String layerName) {
        this.layerName = layerName;
        return this;
    }
    
    public String getStyle() {
        return style;
    }
    
    /**
     * 设置 WMTS 服务提供的并且需要渲染的可选样式
     * @param style - 可选样式
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setStyle(String style) {
        this.style = style;
        return this;
    }
    
    public String getFormat() {
        return format;
    }
    
    /**
     * 设置请求地图的图片格式
     * <p class="detail">请求地图的 Format 属性，常见值为 image/png、image/png8、image/png24、image/jpeg、image/jpg、image/gif、image/bmp、image/tiff 或者其它支持标准的图片格式。</p>
     * @param format - 请求地图的图片格式
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setFormat(String format) {
        this.format = format;
        return this;
    }
    
    public String getTileMatrixSet() {
        return tileMatrixSet;
    }
    
    /**
     * 设置 WMTS 服务的图层 tileMatrixSet 值，这是从地图服务获取到的
     * @param tileMatrixSet - Web 地图瓦片服务（WMTS）的 TileMatrixSet 字符串值
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setTileMatrixSet(String tileMatrixSet) {
        this.tileMatrixSet = tileMatrixSet;
        return this;
    }
    
    public String getWellKnownScaleSet() {
        return wellKnownScaleSet;
    }
    
    /**
     * 设置 WMTS 服务的图层 WellKnownScaleSet 值，请参考 OGC 发布的相关规范文档
     * @param wellKnownScaleSet - 图层的 WellKnownScaleSet 值
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setWellKnownScaleSet(String wellKnownScaleSet) {
        this.wellKnownScaleSet = wellKnownScaleSet;
        return this;
    }
    
    /**
     * Has no default; it stays null until it is set.
     */
    public String getGetEncoding() {
        return encoding;
    }
    
    /**
     * 设置瓦片数据编码值，常用的值有：REST、KVP
     * <p class="detail">当它的值为 REST 是，地图瓦片将以全路径分层加载，
     * 例如：http://mt1.example.com/vt/lyrs=z&hl=en-US/&x=189&y=94&z=8&s=Galileo。<br/>
     * 而值为 KVP 是，地图瓦片的加载方式与 WMTS 服务的 keys-value 的类型：
     * 例如：http://wmts.example/wmts?SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetCapabilities</p>
     * @param encoding - 字符串值
     * @return WMTS 标准的图层信息参数类对象
     */
    public WMTSLayerInfo setGetEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }
    
    /**
     * 添加 WMTS 服务的其他扩展参数值
     * @param key - 该参数名称
     * @param value - 参数值
     */
    public void addExtra(String key, String value) {
        // Null keys or values are dropped. A repeated key overwrites the earlier value.
        if(key == null 
           || value == null) {
            return;
        }
        if(extras == null) {
            extras = new HashMap<String, String>();
        }
        extras.put(key, value);
    }
    
    /**
     * 移除 WMTS 服务的其他扩展参数值
     * @param key - 该参数名称
     * @return 该参数的值
     */
    public String removeExtra(String key) {
        // Returns null when the key is null, unknown, or no extras exist.
        if(key == null 
           || extras == null) {
            return null;
        }
        return extras.remove(key);
    }
    
    /**
     * 获取 WMTS 服务的其他扩展参数值
     * @return 其他参数的 Map
     */
    public Map<String, String> getExtras() {
        // Returns null until addExtra has stored a value.
        return extras;
    }
}
