package com.zaltetia.android.maps.v3.layers.ogc;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放地理空间信息联合会（OGC）Web 地图服务（WMS）标准的图层信息参数类
 * <p class="detail">该类主要配置 {@link com.zaltetia.android.maps.v3.layers.ogc.WMSLayer WMSLayer} 图层的参数，主要包括：服务版本号、支持的图片格式、可见的图层、支持的地图坐标系、图层的样式等。</p>
 * @see WMSLayer
 */
public class WMSLayerInfo {
    
    /**
     * Fluent parameter holder for WMSLayer; each setter returns this so calls can be chained.
     */
    private String service;
    private String version;
    private String crs;
    private String[] visibleLayers;
    private String[] styles;
    private String format;
    /**
     * 0 means unlimited; WMSLayer clamps only when both maxWidth and maxHeight are above 0.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    private Map<String, String> extras;
    
    /**
     * A null or empty value is replaced with "WMS" and stored, so later calls return the same
     * value.
     */
    public String getService() {
        if(service == null 
           || service.length() <= 0) {
            service = "WMS";
        }
        return service;
    }
    
    /**
     * 设置 WMS 服务类型
     * <p class="detail">Service 属性请参考 OGC 发布的相关规范文档。</p>
     * @param service - 服务类型
     * <p>默认为 WMS</p>
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setService(String service) {
        this.service = service;
        return this;
    }
    
    /**
     * Falls back to "1.3.0" on null or empty and keeps the default.
     */
    public String getVersion() {
        if(version == null 
           || version.length() <= 0) {
            version = "1.3.0";
        }
        return version;
    }
    
    /**
     * 设置 WMS 服务版本号
     * <p class="detail">Version 属性请参考 OGC 发布的相关规范文档。</p>
     * @param version - 版本号
     * <p>默认为 1.3.0</p>
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setVersion(String version) {
        this.version = version;
        return this;
    }
    
    /**
     * No default; a null format is written into the request as the text "null".
     */
    public String getFormat() {
        return format;
    }
    
    /**
     * 设置请求地图的图片格式
     * <p class="detail">请求地图的 Format 属性，常见值为 image/png、image/png8、image/png24、image/jpeg、image/jpg、image/gif、image/bmp、image/tiff 或者其它支持标准的图片格式。</p>
     * @param format - 请求地图的图片格式
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setFormat(String format) {
        this.format = format;
        return this;
    }
    
    public String[] getVisibleLayers() {
        return visibleLayers;
    }
    
    /**
     * 设置可见图层
     * <p class="detail">图层名称将以逗号分隔写入请求的 layers 参数。</p>
     * @param visibleLayers - 可见图层数组
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setVisibleLayers(String[] visibleLayers) {
        this.visibleLayers = visibleLayers;
        return this;
    }
    
    public String getCrs() {
        return crs;
    }
    
    /**
     * 设置 Web 地图服务(WMS)的地图坐标系统
     * @param crs - 地图坐标系统字符串
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setCrs(String crs) {
        this.crs = crs;
        return this;
    }
    
    public String[] getStyles() {
        return styles;
    }
    
    /**
     * 设置在地图服务配置文件中定义在各个图层的渲染可选方案
     * <p class="detail">0 或者多个 styles 可以使用该方法设置，并必须与 visibleLayers 中的值顺序一致。<br/>
     * 例如：<br/>
     * setVisibleLayers(new String[]{"0", "1"})<br/>
     * setStyles(new String[]{"styleStringForLayer0", "styleStringForLayer1"})</p>
     * @param styles - 渲染方案数组
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setStyles(String[] styles) {
        this.styles = styles;
        return this;
    }
    
    public int getMaxWidth() {
        return maxWidth;
    }
    
    /**
     * 设置地图服务（WMS）能够处理的一次获取的最大图像宽度像素
     * @param maxWidth - 最大宽度像素
     * <p>默认为 0，仅当最大宽度和最大高度都大于 0 时才限制请求图像的大小</p>
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }
    
    public int getMaxHeight() {
        return maxHeight;
    }
    
    /**
     * 设置地图服务（WMS）能够处理的一次获取的最大图像高度像素
     * @param maxHeight - 最大高度像素
     * <p>默认为 0，仅当最大宽度和最大高度都大于 0 时才限制请求图像的大小</p>
     * @return WMS 标准的图层信息参数类对象
     */
    public WMSLayerInfo setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }
    
    /**
     * Null keys or values are ignored, so the map never holds null. A repeated key replaces the
     * earlier value.
     */
    public void addExtra(String key, String value) {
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
     * Returns null both for an unknown key and when no extra was ever added.
     */
    public String removeExtra(String key) {
        if(key == null 
           || extras == null) {
            return null;
        }
        return extras.remove(key);
    }
    
    /**
     * Stays null until the first addExtra call; callers must check for null.
     */
    public Map<String, String > getExtras() {
        return extras;
    }
}
