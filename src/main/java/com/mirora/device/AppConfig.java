package com.mirora.device;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mirora.protocol.CellInfo;

import java.io.File;

/**
 * The one static configuration of the engine: server addresses and URL format, data and map
 * directories, codec charset, client identity, coordinate scale, cell and connectivity state.
 */
public final class AppConfig {

    /** Coordinates travel as degrees times this scale, truncated to long. */
    public static final double COORDINATE_SCALE = 100000d;
    /**
     * Same scale under another name. For example, 30.123456 degrees travels as 3012345.
     */
    public static final double LATLON_SCALE = COORDINATE_SCALE;

    private static final String PREFS_NAME = "TDUTIL_PREFS";

    private static Context context;
    private static String serverUrl;
    private static String privateServerUrl;
    private static String locateUrl;
    private static String dataPath = "mirora";
    private static String mapPath = "/map";
    private static String clientVersion = "1.0";
    private static boolean connected = true;

    private AppConfig() {
    }

    public static void init(Application app) {
        // The application context is kept so that this static field does not hold an activity
        // alive.
        context = app.getApplicationContext();
    }

    /** Takes the client version from the installed package. */
    public static void load(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (name != null) {
                // A package without a version name keeps the previous value, "1.0" by default.
                clientVersion = name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Address (host[:port][/path], no scheme) of the map data server: md, rq, td and downloads. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** Address of the query server (search, bus, route); the data server serves them when unset. */
    public static void setPrivateServerUrl(String url) {
        privateServerUrl = url;
    }

    public static void setLocateUrl(String url) {
        locateUrl = url;
    }

    public static String getUrlFormat() {
        return "http://%s";
    }

    /** URL argument of the binary map data requests. */
    public static String getAppInfo() {
        return serverUrl;
    }

    /** URL argument of the codec queries. */
    public static String getUrlArgs() {
        // An empty query server address counts as unset.
        return privateServerUrl != null && privateServerUrl.length() > 0 ? privateServerUrl : serverUrl;
    }

    /** A relative name lives under the app's files directory; the result ends with "/". */
    public static void setDataPath(String path) {
        dataPath = path;
    }

    public static String getDataPath() {
        // Before init there is no context, so relative data paths resolve under the JVM temp
        // directory. For example, "mirora" becomes "<files dir>/mirora/".
        String root = context != null ? context.getFilesDir().getPath() : System.getProperty("java.io.tmpdir");
        String path = dataPath.startsWith("/") ? dataPath : root + "/" + dataPath;
        return path.endsWith("/") ? path : path + "/";
    }

    /** The map data set's directory under the data path, e.g. "/TDT_zhejiang"; the result ends with "/". */
    public static void setMapPath(String path) {
        mapPath = path;
    }

    public static String getMapPath() {
        // A leading "/" is dropped so the map path stays under the data path: "/map" becomes
        // "<data path>map/".
        String name = mapPath.startsWith("/") ? mapPath.substring(1) : mapPath;
        return getDataPath() + name + (name.endsWith("/") ? "" : "/");
    }

    public static String getCacheDir(boolean create) {
        File dir = new File(getDataPath(), "cache");
        if (create) {
            // The result is returned whether or not the directory exists.
            dir.mkdirs();
        }
        return dir.getPath() + "/";
    }

    public static String getCodecParam() {
        return "UTF-8";
    }

    public static String getVersionSign() {
        return clientVersion;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static int getSourceId() {
        return 1;
    }

    public static String getUserAgentFormat() {
        return "MiroraMap/%s (Android)";
    }

    /** The serving GSM cell; -1s when it cannot be read. */
    public static CellInfo getCellInfo() {
        CellInfo cell = new CellInfo();
        cell.cid = -1;
        cell.lac = -1;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Object location = tm.getCellLocation();
            // A cell location that is not GSM leaves both values at -1.
            if (location instanceof GsmCellLocation) {
                cell.cid = ((GsmCellLocation) location).getCid();
                cell.lac = ((GsmCellLocation) location).getLac();
            }
        } catch (RuntimeException e) {
            // no context yet, or no permission to read the cell
        }
        return cell;
    }

    public static void updateConnectivity(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as disconnected. The state stays true until the first update.
        connected = info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getString(Context ctx, String key, String defValue) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
