/*
 * Application subclass that sets up the map SDK at startup and tracks open activities. onCreate
 * picks a data path from the app's version code, fills an AppConfig, chooses a drawable folder
 * from screen density, applies the config and initializes the SDK, then installs a crash handler
 * that tries to write stack traces to a file. setConfig replaces the config and reapplies it;
 * onTerminate shuts the SDK down; finishAll finishes every activity registered with addActivity
 * and empties the list.
 */
package app.map.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mirora.AppConfig;
import com.mirora.MapSdk;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MainApplication extends Application {

    static final String LOG_TAG = "TKApplication";
    private AppConfig config;
    private ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Set by the constructor, which the platform runs when it creates the Application; getInstance
     * builds a new object only when none was created yet.
     */
    private static MainApplication instance;

    public MainApplication() {
        instance = this;
    }

    public AppConfig getConfig() {
        return config;
    }

    public void setConfig(AppConfig config) {
        this.config = config;
        MapSdk.applyConfig(this.config);
    }

    public static MainApplication getInstance() {
        if (instance == null) {
            instance = new MainApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        int version = 0;
        try {
            // 获取版本，每个版本独立一个数据保存路径。
            version = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, version stays 0 and the path becomes 0debug2; otherwise
        // version 12, for example, gives 12debug2.
        MapSdk.setDataPath(version + "debug2");
        config = new AppConfig();
        config.enabled = false;
        config.ezmapName = "/TDT_zhejiang";// 定义使用的地图数据
        config.serverKey = "search.service.example";// 服务器地址
        config.userId = "gateway.service.example:8080/quantum/string";

        config.offlineMode = true;// 是否离线模式

        config.locateUrl = "position.service.example/safe_locate";// 定位服务

        WindowManager wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // density of screen
        float densityDPI = metrics.density;

        // A density of 2.0 selects drawable-xhdpi/; 1.5 or below leaves drawableDir as AppConfig
        // set it.
        if (densityDPI > 1.5f) {
            config.drawableDir = "drawable-xhdpi/";// drawable文件夹名称
        }

        MapSdk.applyConfig(config);

        MapSdk.initialize(this);

        // 捕捉并记录运行错误
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved just before this so a crash can still be passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext()));
    }

    public class CrashReporter implements Thread.UncaughtExceptionHandler {

        private Context context;

        private CrashReporter(Context context) {
            this.context = context;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // writeCrashLog returns false on every path, so a crash goes to the previous handler
            // whenever one was saved; the process is killed and exited with status 10 only when
            // none was.
            if (!writeCrashLog(ex) && defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }

        private boolean writeCrashLog(Throwable ex) {
            if (ex == null) {
                return false;
            }
            // The path joins MapSdk.getServerUrl, testdata/errorlog and the current time in
            // milliseconds, so each crash gets its own file name.
            String filePath = MapSdk.getServerUrl() + "testdata/" + "errorlog"
                    + System.currentTimeMillis() + ".txt";

            PrintWriter p;
            try {
                p = new PrintWriter(new FileOutputStream(filePath));
                ex.printStackTrace(p);
                p.flush();
            } catch (Exception e) {
                return false;
            }
            return false;
        }

    }

    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onTerminate() {
        MapSdk.shutdown();
        super.onTerminate();
    }

    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    // 从容器中移除Activity
    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    // 遍历所有Activity并finish
    public void finishAll() {
        for(Activity activity:activities) {
            activity.finish();
        }
        activities.clear();
    }
}
