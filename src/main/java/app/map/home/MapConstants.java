/*
 * Shared names and keys for the map screens: layer names, overlay tags, an overlay color, a map
 * name and preference keys.
 */
package app.map.home;

public class MapConstants {

    public static final String MEASURE_DISTANCE_LAYER = "measure_distance";
    public static final String POI_RESULT_LAYER = "poi_result";
    public static final String POI_RESULT_OTHERS_LAYER = "poi_result_others";
    public static final String ROUTE_RESULT_LAYER = "route_result";
    /**
     * MEASURE_DISTANCE_TAG holds the same string as MEASURE_DISTANCE_LAYER, and ROUTE_RESULT_TAG
     * the same as ROUTE_RESULT_LAYER, so changing one of a pair makes the layer and tag names
     * differ.
     */
    public static final String MEASURE_DISTANCE_TAG = "measure_distance";
    public static final String ROUTE_RESULT_TAG = "route_result";
    public static final String MY_LOCATION_LAYER = "my_location";
    public static final String SELECT_POINT_START_LAYER = "select_point_start";
    public static final String SELECT_POINT_END_LAYER = "select_point_end";
    public static final String SELECT_POINT_HOME_LAYER = "select_point_home";
    public static final String RESULT_MAP_NEARBY_LAYER = "result_map_nearby";
    public static final String ROUTE_START_END_LAYER = "route_start_end";
    public static final String ROUTE_STEP_LAYER = "route_step";
    public static final String BUSLINE_LAYER = "busline";
    public static final String MY_LOCATION_CIRCLE_LAYER = "my_location_circle";

    public static final int MAP_OVERLAY_COLOR = 0xFF969696;

    public static final String SDMAP_NAME = "cn_gov_sdmap";

    public static final String MAP_DOWNLOAD_CITIES_PREF = "map_download_citys_v2";
    public static final String FIRST_LAUNCH_PREF = "PREFS_FIRST_LAUNCH";
    public static final String TRUE_VALUE = "true";

}
