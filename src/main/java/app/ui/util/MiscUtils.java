/*
 * Static helpers shared across the UI: compositing bitmaps into 256x256 tiles, string preferences
 * kept in one private preferences file, dp and text formatting, file reading, writing and
 * recursive deletion, a dial intent, a paging window calculation, a GPS-provider check and a
 * centred dialog that dismisses on touch. Each method works on its own; the only shared state is
 * constants and the static formatter.
 */
package app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.ui.pullrefresh.PullRefreshListView;

import com.mirora.CityUtils;
import com.mirora.GeoPoint2;
import com.mirora.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MiscUtils {

    static final String logTag = "TDutil";

    /**
     * Always prints two fraction digits; formatFileSize strips a trailing ".00" so whole values
     * show without decimals.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(".00");
    /**
     * Name of the single preferences file that getPrefString and setPrefString read and write.
     */
    private static final String prefsName = "TDUTIL_PREFS";

    // Composites two bitmaps into a new 256x256 bitmap, the first one drawn over the second.
    public static Bitmap overlayBitmap(Bitmap baseBitmap, Bitmap overlayBitmap) {

        // The result is always 256x256, and only the top-left 256x256 region of each input lands
        // on it.
        Rect rect = new Rect(0, 0, 256, 256); // this is the source crop rect, 256x256.
        Bitmap tempBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        Paint tempPaint = new Paint();

        /** Put the bottom layer (overlayBitmap) down with default settings.
         */
        tempCanvas.drawBitmap(overlayBitmap, 0, 0, tempPaint);
                      
        /** Set the PorterDuffMode. When the next bitmap is drawn the mode is applied. 
         * Mode = SRC_OVER, the source is draw OVER the destination, where 0 alpha will not
         * overwrite anything.
         */
        tempPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER) );
               
        /** Draw baseBitmap over it. The rect is, again, the crop rectangle.
         */
        tempCanvas.drawBitmap(baseBitmap, rect, rect, tempPaint );
        
        // Remove the mode flag/
        tempPaint.setXfermode( null );
               
        baseBitmap = null;

        return tempBitmap;
    }

    // Composites the remaining bitmaps of the array, in order, over the first one.
    public static Bitmap mergeBitmaps(Bitmap[] bitmaps) {

        Rect rect = new Rect(0, 0, 256, 256); // this is the source crop rect, 256x256.
        Bitmap tempBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        Paint tempPaint = new Paint();
        
        // An empty array skips all drawing, so the blank 256x256 bitmap is returned.
        if(bitmaps.length > 0) {
            /** Put the first bitmap down as the base layer, with default settings.
             */
            tempCanvas.drawBitmap(bitmaps[0], 0, 0, tempPaint);
                          
            /** Set the PorterDuffMode. When the next bitmap is drawn the mode is applied. 
             * Mode = SRC_OVER, the source is draw OVER the destination, where 0 alpha will not
             * overwrite anything.
             */
            tempPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER) );
                   
            /** Draw the remaining bitmaps over the base layer.
             * The rect is, again, the crop rectangle.
             */
            for(int i=1;i<bitmaps.length;i++)
                tempCanvas.drawBitmap(bitmaps[i], rect, rect, tempPaint );
        }
        
        // Remove the mode flag/
        tempPaint.setXfermode( null );
               
        bitmaps = null;

        return tempBitmap;
    }


    public static String getPrefString(Context context, String key, String defValue) {

        // Returned unchanged when the context is null or the key is empty.
        String ret = defValue;

        // Validate input parameters.
        if (context == null || TextUtils.isEmpty(key))
            return ret;

        // Open the preferences.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // getString throws if the key holds a non-string value. The catch then deletes that entry
        // and stores the default in its place, so ret is still defValue and later reads succeed.
        try {
            ret = prefs.getString(key, defValue);
        } catch (Exception e) {
            // If reading fails, replace the stored value with a string preference.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key).commit();
            editor.putString(key, ret).commit();
        }

        return ret;
    }

    /**
     * Helper function to set a string prefence.
     * @param context  - Context of the preferences.
     * @param key      - Key for the preference.
     * @param value    - Value to set to.
     */
    public static void setPrefString(Context context, String key, String value) {

        // Validate input parameters.
        if (context == null || TextUtils.isEmpty(key))
            return;

        // Open the preferences.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try {
            // commit writes synchronously before it returns.
            prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            // If writing fails, remove the old value and store the string again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key).commit();
            editor.putString(key, value).commit();
        }

    }

    /* Convert dp to pixel */
    public static int dpToPx(Context context, float dp) {

        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + 0.5f);

    }

    /**
     * Show the label with the searched keyword in the given color.
     */
    public static void highlightText(TextView view, String label, String keyword, int color) {
        if (null != label && null != keyword) {
            int keywordLength = keyword.length();
            int labelLength = label.length();
            if (0 < keywordLength && 0 < labelLength) {
                // Only the first case-sensitive match is coloured: the label "Coffee Shop" with
                // the keyword "Shop" gets a span over indices 7 to 11, end exclusive.
                int keywordStart = label.indexOf(keyword);
                if (0 <= keywordStart) {
                    SpannableStringBuilder style = new SpannableStringBuilder(label);
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    style.setSpan(span, keywordStart, keywordStart + (keywordLength > labelLength ? labelLength : keywordLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    view.setText(style);
                    return;
                }
            }
        }
        // Reached when either string is null or empty or the keyword is absent; the label is then
        // shown without colour.
        view.setText(label);
    }

    public static void dialPhone(Activity activity, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        activity.startActivity(new Intent(Intent.ACTION_DIAL , Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * Returns {start, end, position} for a window of at most 10 items, using pageSize as the
     * starting position. With allCount 25 and pageSize 5, 5 + 9 < 25 gives {5, 14, 0}. With
     * pageSize 20 the window is clamped to {15, 24, 5}, and position becomes relative to start.
     * Eight items give {0, 7, pageSize}, and zero items give end -1.
     */
    public static int[] computePageBounds(PullRefreshListView listView, int allCount, int pageSize) {
		int maxCount = 10;
		int start = 0;
	    int end = 0;
	    int position = pageSize;
	    if (allCount <= maxCount) {
	    	start = 0;
	        end = allCount - 1;
	    } else {
	    	if (position + maxCount - 1 < allCount) {
	        	start = position;
	            end = position + maxCount - 1;
	            position = 0;
	        } else {
	        	start = allCount - maxCount;
	            position = position - start;
	            end = allCount - 1;
	        }
	    }
	    return new int[]{start, end, position};
	}

    /**
     * 读取文本文件中的每行
     * @return 数组List&lt;String&gt;中存放的是每行的数据
     */
    public static List<String> readLines(String fileName) {
        // Returns the lines without their terminators, or an empty list when the path is not a
        // regular file; after an I/O error it returns the lines read so far.
        List<String> list = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            File file = new File(fileName);
            if (file.isFile()) {
                reader = new BufferedReader(new FileReader(fileName));
                String lineText = null;
                while ((lineText = reader.readLine()) != null) {
                    list.add(lineText);
                }
                reader.close();
            } else {
                System.out.println("readListStringFile() Parameter is not an existing file:"+fileName);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    static public boolean writeFile2(String path, byte[] bytes, boolean needCreateNewFile) {

        File file = new File(path);
        FileOutputStream fos = null;

        try {
            if (needCreateNewFile) {
                // When a new file is requested, an existing one is deleted and recreated so the
                // write starts empty; if either step fails the method returns false.
                if (file.exists() && !file.delete()) {
                    Log.e(logTag, "writeFile() Unable to delete the file: " + path);
                    return false;
                }

                if (!file.createNewFile()) {
                    Log.e(logTag, "writeFile() Unable to create new file: " + path);
                    return false;
                }
            }

            // Opened in append mode, so without needCreateNewFile the bytes go after any existing
            // content, and a missing file is created.
            fos = new FileOutputStream(file, true);
            fos.write(bytes);
            fos.flush();
            return true;
        } catch(IOException e) {
            Log.e(logTag, "writeFile() throw IOException, the path: " + path);
            return false;
        } finally {
            // The stream is closed in every case; a failing close is only logged and does not
            // change the result.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(logTag, "writeFile() IOException caught while closing stream");
                }
            }
        }
    }

    public static String formatFileSize(long size) {
        // Sizes are in bytes, and f holds kilobytes that the branch tests divide again. 500 bytes
        // gives "1K", 1536 gives "1.50K", 2048 gives "2K", and 3145728 gives 3072K, then 3 and
        // "3M".
        float f = size / 1024.0f;
        String result = "";
        if (size == 0) {
            result = "0K";
        } else if (f <= 1) {
            result = "1K";
        } else if (f < 1024) {
            result = decimalFormat.format(f).replace(".00", "") + "K";
        } else if ((f = f / 1024) < 1024) {
            result = decimalFormat.format(f).replace(".00", "") + "M";
        } else {
            result = decimalFormat.format( f / 1024).replace(".00", "") + "G";
        }
        return result;
    }

    public static boolean hasValidContact(GeoPoint2 entityPoint) {
        if (entityPoint == null) {
            return false;
        }

        // The point counts as valid only when CityUtils resolves it to a non-empty city name.
        String cityName = CityUtils.getCityName(entityPoint);
        if (TextUtils.isEmpty(cityName)) {
            return false;
        }

        return true;
    }

    public static String readStream(InputStream inputStream, boolean joindirectly) {
        // Decodes with the platform default charset. readLine drops line terminators, so
        // joindirectly true joins lines with no separator, while false appends a newline after
        // every line, the last one included.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                if (joindirectly) {
                    sb.append(line);
                } else {
                    sb.append(line+"\n");
                }
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            // The stream is closed even after a read error, and whatever was read before the error
            // is returned.
            try {
            	inputStream.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }

        String result = sb.toString();
        return result;
    }
    
    public static String formatDistance(Context context, double distance) {
        String distanceStr = null;
        // Above 999 the distance, taken in metres, is shown in kilometres with one decimal by
        // rounding to hundreds: 1234 gives round(12.34) = 12, so "1.2", and 1950 gives 20, so
        // "2.0". Smaller values are truncated, so 999.9 shows as 999 metres.
        if (distance > 999) {
            long d = Math.round(distance / 100.0);
            long a = d / 10;
            long b = d % 10;
            distanceStr = String.valueOf(a) + "." + String.valueOf(b) + context.getString(R.string.kilometer);
        } else {
            distanceStr = (int)distance + context.getString(R.string.meter);
        }
        
        return distanceStr;
    }

    public static boolean isGpsEnabled(Context context) {
        // The setting is a comma-separated list of enabled providers; GPS counts as on when the
        // gps provider name appears in it.
        String status = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        boolean enabled = false;
        if (!TextUtils.isEmpty(status)) {
            enabled = status.contains(LocationManager.GPS_PROVIDER);
        }
        return enabled;
    }


    public static Dialog createCenteredDialog(Activity activity, View view, int dialogTheme) {

        final Dialog dialog = new Dialog(activity, dialogTheme);
        // Can be cancelled with back and by touching outside the window.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
             
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is taken from MapHomeActivity.screenWidth, and height keeps the window default.
        lp.width = MapHomeActivity.screenWidth; // 宽度
        
        dialogWindow.setAttributes(lp);

        // The content view must contain a view with id root, or the listener call below fails.
        View root = view.findViewById(R.id.root);

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialog.dismiss();
                // The first touch of any kind on root dismisses the dialog; returning false leaves
                // the event to root's own handling.
                return false;
            }

        });

        return dialog;
    }
    
    
    public static void deletePath(String pathStr) {
        // An empty path is skipped, and pathStr must not be null.
        if (!pathStr.equals("")) {
            File file = new File(pathStr);
            deleteRecursive(file);
        }
    }
    
    /**
     * Deletes depth first: files are deleted directly, and a directory's contents go before the
     * directory itself, since a non-empty directory cannot be deleted. Paths that do not exist are
     * ignored, and a null listFiles result leads straight to deleting the directory.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete(); 
        } else if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files == null || files.length == 0) {
                fileOrDirectory.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i]);
                }
                fileOrDirectory.delete();
            }
        }
    }
    
}
