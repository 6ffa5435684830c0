/*
 * Reads the default display's metrics to set the map tile scale and tile size, opens the city
 * database, and on the first call builds a key string from the metrics and clears the shared
 * static state. The CPU core count is read from sysfs once, when the class loads. Every field is
 * static, so all callers share one copy.
 */
package com.mirora.device;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mapengine.MapConstants;
import com.mirora.CityInfo;
import com.mirora.location.TKLocationManager.TKLocation;
import com.mirora.map.CityDatabase;
import com.mirora.map.GeoPoint2;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DisplayInfo {
    /**
     * Filled in place by initDisplay; holds zeros until initDisplay has run.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    
    public static Location location = null;
    public static TKLocation mapSource = null;
    public static CityInfo mapView = null;
    public static int counter = 0;
    public static String cacheKey = null;
    private static boolean initialized = false;
    public static int cpuCount = countCpuCores();
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;
    
    public final static int modeNone = 0;
    public final static int modeLow = 1;
    public final static int modeMedium = 2;
    public final static int modeHigh = 3;

    public static void initDisplay(Context context) {
       ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
       // Densities above 1.5 set SCALE to 2; at 1.5 or below SCALE keeps whatever value it already
       // had.
       if (displayMetrics.density > 2.5) {
           MapConstants.SCALE = 2;
       }
       else if (displayMetrics.density > 1.5) {
           MapConstants.SCALE = 2;
       }
       // For example, density 3.0 gives SCALE 2 and a tile size of 256*2 = 512.
       MapConstants.TILE_SIZE = 256*MapConstants.SCALE;

       // Runs on every call, so each initDisplay call re-initializes and reopens the database.
       refreshMapCache(context);
       
       // Only the first call builds displayKey and resets mapView, location and counter; later
       // calls update the metrics, scale and database but keep this state.
       if (!initialized) {
           initialized = true;
           StringBuilder sb = new StringBuilder();
           sb.append(displayMetrics.widthPixels);
           sb.append("_");
           sb.append(displayMetrics.heightPixels);
           sb.append("_");
           sb.append(displayMetrics.density);     
           sb.append("_");
           sb.append(displayMetrics.xdpi);
           sb.append("_");
           sb.append(displayMetrics.ydpi);
           sb.append("_");
           sb.append(displayMetrics.densityDpi);
           sb.append("_");
           sb.append(displayMetrics.scaledDensity);
           // Produces a string such as "1080_1920_3.0_…" that changes when any of the seven metric
           // values differ.
           displayKey = sb.toString();
           mapView = null;
           location = null;
           counter = 0;
       }
    }
    
    public static void refreshMapCache(Context context) {
        try {
            CityDatabase.getInstance().initialize(context);
            CityDatabase.getInstance().open(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
    
    // Counts the cpuN entries in sysfs; falls back to 1 on failure.
    private static int countCpuCores() {
        try {
            class CpuFilter implements FileFilter {
                public boolean accept(File pathname) {
                    // The pattern must match the whole name, so only "cpu" followed by exactly one
                    // digit is counted.
                    if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }      
            }

            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            // If the directory cannot be listed, listFiles returns null and this throws, so the
            // method returns 1.
            return files.length;
        } catch(Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static String displayKey;

    public static GeoPoint2 getCurrentMap() {
        // Returns null until mapView has been set.
        return mapView != null ? mapView.getGeoPoint() : null;
    }
}
