package com.zaltetia.android.maps.v3.geometry;

/**
 * 
 * 空间参考的地理变换类
 * 
 */
class ProjectionTransformation 
{
  private SpatialReference inputSR = null;
  private SpatialReference outputSR = null;
  private CompositeGeographicTransformation compositeTransformation = null;
  
  /**
   * 
   * 创建空间参考转换（目前不使用传入的参数）
   * 
   * @param inputSpatialRef  输入空间参考
   * @param outputSpatialRef 输出空间参考
   * @param xfm              复合的地理变换
   * 
   * @return ProjectionTransformation   空间参考转换类
   */
  public static ProjectionTransformation create(SpatialReference inputSpatialRef,
      SpatialReference outputSpatialRef,
      CompositeGeographicTransformation xfm)
  {
    // The arguments are ignored, so every getter on the result returns null.
    return new ProjectionTransformation();
  }
  
  /**
   * 
   * 获取输入的空间参考
   * 
   * @return  输入的空间参考
   */
  public SpatialReference getInputSR()
  {
    return this.inputSR;
  }
  
  /**
   * 
   * 获取输出的空间参考
   * 
   * @return 输出的空间参考
   */
  public SpatialReference getOutputSR()
  {
    return this.outputSR;
  }
  
  /**
   * 
   * 获取复合的地理变换
   * 
   * @return  复合的地理变换
   */
  public CompositeGeographicTransformation GetCompositeGeographicTransformation()
  {
    return this.compositeTransformation;
  }
}
