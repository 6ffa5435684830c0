/*
 * Download record for one city's map data: the city, byte counts, a status code from the STATE_
 * constants, a checked flag, a level and child records forming a tree. Progress and size text are
 * derived from totalSize and downloadedSize. Instances are Parcelable and can be deep-copied.
 * Equality and hashing depend only on city.
 */
package com.mirora;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mirora.device.AppConfig;

import java.util.ArrayList;

public class QuaneRaInfo implements Parcelable {

    /**
     * 城市信息
     */
    public CityInfo city;

    public int status = STATE_PAUSED;

    /**
     * 城市数据总大小(字节)
     */
    public int totalSize = 0;

    /**
     * 已下载的数据大小(字节)
     */
    public int downloadedSize = 0;

    /**
     * 判断城市是否已经在下载列表中
     * @param context Context
     * @return boolean true,表示城市已在“下载列表” false, 城市不在“下载列表”
     */
    public boolean isInDownloadList(Context context){
        // Membership is a substring search for the city name inside the string stored under
        // map_download_citys_v2. A missing city, an empty name or an empty stored value gives
        // false.
        if(city == null || TextUtils.isEmpty(city.getName())) return false;
        String cities = AppConfig.getString(context,
                "map_download_citys_v2", "");
        if(TextUtils.isEmpty(cities)) return false;
        return cities.indexOf(city.getName()) < 0 ? false : true;
    }
    public boolean checked = false;

    public static final float FINISH_RATIO = 0.98f;

    public int level = 1;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public ArrayList<QuaneRaInfo> children = new ArrayList<QuaneRaInfo>();

    public QuaneRaInfo(CityInfo cityInfo) {
        this(cityInfo, STATE_PAUSED);
    }

    public QuaneRaInfo(CityInfo cityInfo, int status) {
        this.city = cityInfo;
        this.status = status;
    }

    /**
     * 得到下载百分比，格式为XX.X
     */
    public String getDownloadPercent() {
        // Example: 512 of 1024 bytes gives 50.0, returned as "50.0". The substring keeps one digit
        // after the point, truncating rather than rounding, so 2 of 3 bytes (66.666664) becomes
        // "66.6".
        if (downloadedSize < 1 || totalSize < 1) {
            return "0";
        }
        float value = (float) (downloadedSize *100.0f / totalSize);
        if (downloadedSize >= totalSize || value > 100.0f) {
            // 下载完成
            return "100";
        } else if (value < 0.0f){
            return "0";
        } else if (value > 0.0f && value < 100.1f) {
            String str = Float.toString(value);
            return str.substring(0, str.indexOf(".") + 2);
        } else {
            return "0";
        }
    }

    public String getSizeText() {
    	// 1048576 bytes make one MB, and sizes under 0.1 MB are shown as 0.1. Example: 3,000,000
    	// bytes is 2.861023 MB, which is cut to one decimal as "2.8".
    	float sizeMB = totalSize * 1.0f / 1048576.0f;
    	if (sizeMB < 0.1f) {
    		sizeMB = 0.1f;
    	}
    	String str = Float.toString(sizeMB);
    	return str.substring(0, str.indexOf(".") + 2);
    }

    public float getProgress() {
        // Returns a fraction, not a percentage; the result is 0 when either size is not positive.
        return (downloadedSize > 0 && totalSize > 0) ? (float) downloadedSize / totalSize : 0.0f;
    }

    @Override
    public int hashCode() {
        return city.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof QuaneRaInfo) {
            CityInfo i = ((QuaneRaInfo) o).city;
            return ((this.city != null && this.city.equals(i)) || (this.city == null && i == null));
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order city, totalSize, downloadedSize, status, children must match the reads
        // in the Parcel constructor. checked and level are not written, so an unparcelled instance
        // has their defaults (false and 1).
        dest.writeParcelable(city, flags);
        dest.writeInt(totalSize);
        dest.writeInt(downloadedSize);
        dest.writeInt(status);
        QuaneRaInfo[] a = CREATOR.newArray(children.size());
        children.toArray(a);
        dest.writeParcelableArray(a, flags);
    }

    public static final Parcelable.Creator<QuaneRaInfo> CREATOR =
        new Parcelable.Creator<QuaneRaInfo>() {
            @Override
            public QuaneRaInfo createFromParcel(Parcel in) {
                return new QuaneRaInfo(in);
            }

            @Override
            public QuaneRaInfo[] newArray(int size) {
                return new QuaneRaInfo[size];
            }
    };

    private QuaneRaInfo(Parcel in) {
        city = in.readParcelable(CityInfo.class.getClassLoader());
        totalSize = in.readInt();
        downloadedSize = in.readInt();
        status = in.readInt();
        // Children are read as a Parcelable array and cast back one by one, mirroring the typed
        // array written by writeToParcel.
        Parcelable[] pas = in.readParcelableArray(QuaneRaInfo.class.getClassLoader());
        for (int i = 0, n = pas.length; i < n; i++) {
            children.add((QuaneRaInfo) pas[i]);
        }
    }

    public QuaneRaInfo copy() {
        // Deep copy: the city and every child are copied recursively. checked and level are not
        // carried over and take their defaults.
        QuaneRaInfo cdi = new QuaneRaInfo(city.copy());
        cdi.totalSize = totalSize;
        cdi.downloadedSize = downloadedSize;
        cdi.status = status;
        if (children != null) {
            ArrayList<QuaneRaInfo> arr = new ArrayList<QuaneRaInfo>();
            for (int i = 0, s = children.size(); i < s; i++) {
                arr.add(children.get(i).copy());
            }
            cdi.children = arr;
        }
        return cdi;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
