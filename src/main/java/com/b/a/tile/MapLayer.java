/*
 * Base map layer with visibility and placement state, a shared property object per layer type, and
 * a factory for render items. Each LayerType gets exactly one LayerProperty, built in a static
 * block and looked up with LayerProperty.of, so all layers and tasks of a type share it. The size
 * factor comes from layerScales when the type is listed there. The lifecycle and task hooks do
 * nothing in this class.
 */
package com.b.a.tile;

import com.pellatec.tiles.Logger;
import com.pellatec.tiles.TileKey;
import com.mirora.Owner;
import com.mirora.PointF2;

import java.util.HashMap;
import java.util.LinkedList;

//用户图层
public class MapLayer {
  private LayerProperty property;
  public boolean visible = true;// 是否可见
  public float opacity = 0f;// 图层透明度
  public boolean enabled = true;// 是否显示图层
  public TileKey anchor = new TileKey(0, 0, -1);// 记录图层的中心位置级别
  public Owner center = null;
  public PointF2 offset = new PointF2(0, 0);// 整个组合瓦片的偏移
  public float zOrder = 0f;
  public float coverage = 0f;// 当前级别可见瓦片中已有纹理的比例

  /**
   * Read while LayerProperty's static block runs. Only TRANSPARENT is listed, so it gets size
   * factor 2 and the other types keep 1; entries added later do not reach properties already
   * built.
   */
  public static HashMap<LayerType, Float> layerScales = new HashMap<LayerType, Float>();// 图层类型与倍率的映射表

  static {
    layerScales.put(LayerType.TRANSPARENT, 2f);

  }

  /**
   * 【图层属性】 @param property
   */
  public MapLayer(LayerProperty property) {
    this.property = property;
  }

  public LayerProperty getProperty() {
    return this.property;
  }

  /**
   * 创建绘制任务
   */
  public RenderItem newTask() {
    return new RenderItem(this.property);
  }

  /*
   * 预处理，添加绘制任务
   */
  public void addTasks(LinkedList<RenderItem> renderList) {
  }

  protected void onStart() {
  }

  protected void onStop() {
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * 图层的瓦片属性
   * */
  public static class LayerProperty {

    private static HashMap<MapLayer.LayerType, LayerProperty> PROPERTIES = new HashMap<LayerType, LayerProperty>();

    static {
      for (int i = 0; i < LayerType.all().length; i++) {
        MapLayer.LayerType type = MapLayer.LayerType.all()[i];
        LayerProperty property = new LayerProperty(type);
        PROPERTIES.put(type, property);

        // Reading MapLayer.layerScales initialises MapLayer first if needed, so TRANSPARENT's
        // factor is already in the table here.
        if (MapLayer.layerScales.containsKey(type)) {
          property.sizeFactor = MapLayer.layerScales.get(type);
        }
        Logger.debug("MapLayerProperty", "mapLayerType,image size factor,hashCode:" + type + "," + property.sizeFactor + ","
                + property.hashCode());
      }
    }

    /**
     * Returns the one shared instance for the type, or null for a key not in the map.
     */
    public static LayerProperty of(LayerType type) {
      LayerProperty property = PROPERTIES.get(type);
      return property;
    }

    public LayerType type;
    public float sizeFactor = 1;
    public int order = 0;

    private LayerProperty(LayerType type) {
      this.type = type;
    }

  }

  /**
   * 【图层类型】
   * */
  public static enum LayerType {
    VM, TILED, TRANSPARENT, TRAFFIC, GRAPHICS;
    public static LayerType[] all() {
      return values().clone();
    }

    /**
     * Enum.valueOf needs the exact constant name, such as "TILED", and throws
     * IllegalArgumentException for anything else.
     */
    public static LayerType parse(String val) {
      return valueOf(LayerType.class, val);
    }

  }

  /**
   * 释放
   * */
  public void release(){
    
  }
  /**
   * 添加
   * */
  public void attach(){
    
  }
}
