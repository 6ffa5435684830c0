/*
 * Shows a splash screen for two seconds and then opens MapHomeActivity, passing along the launch
 * intent's data and extras. The target is started only if the splash is still in the foreground,
 * and the splash always finishes itself afterwards. Static helpers read and write string values in
 * one private SharedPreferences file named "cn_gov_sdmap". A flag counts as set only when its
 * stored value is "1", and the first-launch marker is stored this way.
 */
package app.quanera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import app.map.home.MapHomeActivity;

import java.text.SimpleDateFormat;

public class LauncherActivity extends Activity {
    static final String TAG = "LauncherActivity";

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static String launchTimestamp = null;

    final static int SPLASH_DELAY_MS = 2000;

    View rootView;
    ImageView logoView;
    Animation fadeAnimation = new AlphaAnimation(0.3f, 1.0f);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher_main);
        logoView = (ImageView) findViewById(R.id.logo2);

        Handler handler = new Handler();

        Runnable action = new Runnable() {
            @Override
            public void run() {
                // firstLaunch stays true until "PREFS_FIRST_LAUNCH" holds "1". openMainScreen
                // writes that value only on a run where it actually starts the next screen.
                openMainScreen(!hasFlag(LauncherActivity.this, "PREFS_FIRST_LAUNCH"));
            }
        };
        // The Handler is created on the main thread, so the runnable runs on the UI thread 2000 ms
        // later, even if the back key was pressed during the splash.
        handler.postDelayed(action, SPLASH_DELAY_MS);
    }

    /**
     * Set true in onResume and false in onPause. This lets the delayed runnable tell whether the
     * user left the splash before it fired.
     */
    boolean resumed = false;

    void openMainScreen(boolean firstLaunch) {
        // If the app is in the background when the delay ends, no activity is started and the
        // first-launch flag is left unwritten, but the splash still finishes.
        if (resumed) {
            final Intent launchIntent = getIntent();

            Intent i = new Intent();
            i.setData(launchIntent.getData());
            i.putExtras(launchIntent);

            // Both branches open the same class; they differ only in that the first-launch branch
            // records the flag.
            if (firstLaunch) {
                i.setClass(this, MapHomeActivity.class);
                putPref(this, "PREFS_FIRST_LAUNCH", "1");
            } else {
                i.setClass(this, MapHomeActivity.class);
            }
            startActivity(i);
        }
        // Runs whether or not an activity was started, so the splash never stays on the back
        // stack.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search and back are consumed with true, so neither can dismiss the splash before the
        // timer fires.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;

            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * 删除偏好
     * @param key 偏好名
     */
    public static void removePref(Context context, String key) {
        // A null context or an empty key makes this a silent no-op.
        if (context == null || TextUtils.isEmpty(key)) return;

        // Mode 0 is Context.MODE_PRIVATE; every helper here uses the same file name and mode.
        SharedPreferences settings = context.getSharedPreferences("cn_gov_sdmap", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key).commit();
    }

    /**
     * 设置偏好
     * @param key 偏好名
     * @param value 偏好值
     */
    public static void putPref(Context context, String key, String value) {
        if (context == null || TextUtils.isEmpty(key)) return;

        SharedPreferences settings = context.getSharedPreferences("cn_gov_sdmap", 0);
        try {
            settings.edit().putString(key, value).commit();
        } catch (Exception e) {
            // If the plain write throws, the key is removed first and then written again, each
            // step committed on its own.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key).commit();
            editor.putString(key, value).commit();
        }
    }

    /**
     * 获取偏好
     * @param key 偏好名
     */
    public static String getPref(Context context, String key) {
        return getPrefOrDefault(context, key, null);
    }

    /**
     * 获取偏好
     * @param key 偏好名
     */
    public static String getPrefOrDefault(Context context, String key, String defaultValue) {
        String anser = defaultValue;
        // A null context or an empty key returns defaultValue without touching storage.
        if (context == null || TextUtils.isEmpty(key)) return anser;

        SharedPreferences settings = context.getSharedPreferences("cn_gov_sdmap", 0);
        try {
            anser = settings.getString(key, defaultValue);
        } catch (Exception e) {
            // getString throws when the stored value is not a String. The entry is then
            // overwritten with the default, and the default is returned.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key).commit();
            editor.putString(key, anser).commit();
        }
        return anser;
    }

    /**
     * 获取开关的状态，发生异常时返回false
     * @param key 开关 
     * @return 开关的状态
     */
    public static boolean hasFlag(Context context, String key) {
        boolean anser = false;
        if (context == null || TextUtils.isEmpty(key)) return anser;

        SharedPreferences settings = context.getSharedPreferences("cn_gov_sdmap", 0);
        try {
            // Only the exact string "1" counts as set; a missing key, "" or any other text gives
            // false. A non-string value throws and also gives false, but is left in place.
            if ("1".equals(settings.getString(key, null))) {
                anser = true;
            } else {
                anser = false;
            }
        } catch (Exception e) {
        }
        return anser;
    }

    /**
     * 设置开关
     * @param key 开关 
     * @return 开关的状态
     */
    public static String toggleFlag(Context context, String key) {
        String answer = null;
        if (context == null || TextUtils.isEmpty(key)) return answer;

        SharedPreferences storedPreferences = context.getSharedPreferences("cn_gov_sdmap", 0);
        try {
            // Flips between "1" and "": "1" becomes "", and a missing key or any other value
            // becomes "1". The new value is returned. If the stored value is not a String,
            // getString throws before answer is assigned, so null is written and returned.
            answer = storedPreferences.getString(key, null);
            if ("1".equals(answer)) {
                answer = "";
            } else {
                answer = "1";
            }
            storedPreferences.edit().putString(key, answer).commit();
        } catch (Exception e) {
            SharedPreferences.Editor editor = storedPreferences.edit();
            editor.remove(key).commit();
            editor.putString(key, answer).commit();
        }
        return answer;
    }

}
