/*
 * Offers static setup and conversion calls that act on process-wide state: AppConfig, DisplayInfo,
 * MapConstants and the CityDatabase singleton. initialize prepares configuration, display data and
 * labels from the Application. The setters overwrite single AppConfig or MapConstants values,
 * which MapLayout then reads, for example MAX_ZOOM in getMaxZoom. The conversion helpers route
 * points through CityDatabase and return fresh GeoPoint2 copies.
 */
package com.mirora;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.mapengine.MapConstants;
import com.mirora.atlas.Label;
import com.mirora.device.AppConfig;
import com.mirora.device.DisplayInfo;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.StatsRecorder;

import java.util.ArrayList;

public class MapSdk {
    public static final String TAG = "TigerMapSDK";

    public static void initialize(Application app){
        // AppConfig.init receives the Application before AppConfig.load reads from its context;
        // DisplayInfo is set up from the application context, and MapLayout later reads
        // DisplayInfo.displayMetrics.
        AppConfig.init(app);

        final Context ctx = app.getApplicationContext();
        DisplayInfo.initDisplay(ctx);

        AppConfig.load(ctx);
        Label.init(ctx);
    }
    
    public static void shutdown() {
        CityDatabase.getInstance().release();
    }

    /**
     * Null passes through; otherwise the point goes through CityDatabase and comes back as a new
     * object, just as in toMap.
     */
    public static GeoPoint2 toGeo(GeoPoint2 map) {
        if(map == null){
            return null;
        }
        com.mirora.map.GeoPoint2 geopoint = CityDatabase.getInstance().convertToGeo(map.toMapPoint());
        return new GeoPoint2(geopoint.getLatitude(), geopoint.getLongitude());
    }

    public static GeoPoint2 toMap(GeoPoint2 geo) {
        if(geo == null){
            return null;
        }
        com.mirora.map.GeoPoint2 geopoint = CityDatabase.getInstance().convertToMap(geo.toMapPoint());
        return new GeoPoint2(geopoint.getLatitude(), geopoint.getLongitude());
    }

    /**
     * Returns a new list in every case, empty for null or empty input; null elements become null
     * entries through toMap.
     */
    public static ArrayList<GeoPoint2> toMapList(ArrayList<GeoPoint2> origin) {
        ArrayList<GeoPoint2> list = new ArrayList<GeoPoint2>();
        if(origin == null || origin.isEmpty()) {
            return list;
        }
        for (final GeoPoint2 geoPoint2 : origin) {
            list.add(toMap(geoPoint2));
        }
        return list;
    }

    /**
     * Null or empty arguments are skipped and leave the earlier AppConfig value in place, so
     * either URL can be updated alone.
     */
    public static void setServerUrls(String serverUrlPrivate, String serverUrl) {
        if(!TextUtils.isEmpty(serverUrlPrivate)) {
            AppConfig.setPrivateServerUrl(serverUrlPrivate);
        }
        if(!TextUtils.isEmpty(serverUrl)){
            AppConfig.setServerUrl(serverUrl);
        }
    }

    public static void setServerUrl(String serverUrl) {
        if(!TextUtils.isEmpty(serverUrl)){
            AppConfig.setLocateUrl(serverUrl);
        }
    }

    public static void applyConfig(com.mirora.AppConfig appConfig){
        AppConfig.setPrivateServerUrl(appConfig.serverKey);
        AppConfig.setServerUrl(appConfig.userId);
        AppConfig.setLocateUrl(appConfig.locateUrl);
        MapConstants.drawableDir = appConfig.drawableDir;
        MapConstants.debugMode = appConfig.offlineMode;
        MapConstants.useCache = appConfig.useCache;
        MapConstants.MIN_ZOOM = appConfig.minZoom;
        MapConstants.MAX_ZOOM = appConfig.maxZoom;
        // Makes the map path start with a slash: "maps" becomes "/maps", and "/maps" stays as it
        // is.
        if(appConfig.ezmapName.startsWith("/")) {
            AppConfig.setMapPath(appConfig.ezmapName);
        }else {
            AppConfig.setMapPath("/" + appConfig.ezmapName);
        }
        Label.labelAutoSplitLine = appConfig.enabled;
    }

    public static String getServerUrl(){
        return AppConfig.getServerUrl();
    }
    
    /**
     * Clears the static map view, location and counter held in DisplayInfo.
     */
    public static void reset() {
        DisplayInfo.mapView = null;
        DisplayInfo.location = null;
        DisplayInfo.counter = 0;
    }

    /**
     * A rejected range returns silently and keeps the previous limits: (3, 18) is accepted, while
     * (5, 5), (-1, 10) and (0, 21) are each refused.
     */
    public static void setZoomRange(int min, int max){
        if(min >= max) {
            return;
        }
        
        if(min < 0) {
            return;
        }

        if(max > 20) {
            return;
        }
        
        MapConstants.MIN_ZOOM = min;
        MapConstants.MAX_ZOOM = max;
    }

    public static void setDebugEnabled(boolean debug_flag){
        MapConstants.debugMode = debug_flag;
    }

    public static void setMapStyle(String style) {
        AppConfig.setMapPath(style);
    }

    public static void setSearchKey(String key) {
        CityDatabase.getInstance().setSearchKey(key);
    }
    
    public static boolean isReady() {
        return CityDatabase.getInstance().isLoaded();
    }
    
    public static void attach(Context context) {
        DisplayInfo.refreshMapCache(context);
    }
    
    public static void setDataPath(String path) {
        AppConfig.setDataPath(path);
    }
    
    public static void setCachePath(String path){
        StatsRecorder.setCacheDir(path);
    }
}
