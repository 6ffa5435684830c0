/*
 * Holds one row of the city table as an immutable record on top of City's location, and lets
 * Android pass it between components as a Parcelable. Identity is the pair of id and type, so a
 * city and a province with the same id stay distinct.
 */
package com.mirora;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirora.map.GeoPoint2;

/**
 * A city (or, in the download list, a province) of the city table: id, name, area code, data
 * directory and centre point.
 */
public class CityInfo extends City implements Parcelable {
    public static final int TYPE_CITY = 0;
    public static final int TYPE_PROVINCE = 1;

    private final int id;
    private final int type;
    private final String name;
    private final String code;
    private final String directory;

    public CityInfo(int id, int type, String name, String code, String directory, GeoPoint2 location) {
        super(location);
        this.id = id;
        this.type = type;
        this.name = name;
        this.code = code;
        this.directory = directory;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A row counts as valid only with a positive id and a non-empty name; code, directory and
     * location are not checked.
     */
    public boolean isValid() {
        return id > 0 && name != null && name.length() > 0;
    }

    public GeoPoint2 getGeoPoint() {
        return location;
    }

    /**
     * Rebuilds the point as the com.mirora GeoPoint2 type from the same latitude and longitude;
     * null when there is no location.
     */
    public com.mirora.GeoPoint2 getCenter() {
        return location == null ? null : new com.mirora.GeoPoint2(location.latitude, location.longitude);
    }

    /** The value QuaneRaActivity hands back to the map screen. */
    public CityInfo getResultValue() {
        return this;
    }

    public CityInfo copy() {
        return new CityInfo(id, type, name, code, directory, location == null ? null : new GeoPoint2(location));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CityInfo && ((CityInfo) o).id == id && ((CityInfo) o).type == type;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only id and type: id 5 gives 10 as a city and 11 as a
        // province.
        return id * 2 + type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(directory);
        // A presence flag comes before the coordinates so createFromParcel knows whether to read
        // them; both sides must keep this field order.
        dest.writeInt(location == null ? 0 : 1);
        if (location != null) {
            dest.writeDouble(location.latitude);
            dest.writeDouble(location.longitude);
        }
    }

    public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            int id = in.readInt();
            int type = in.readInt();
            String name = in.readString();
            String code = in.readString();
            String directory = in.readString();
            // Java evaluates arguments left to right, so latitude is read before longitude,
            // matching writeToParcel.
            GeoPoint2 location = in.readInt() == 0 ? null : new GeoPoint2(in.readDouble(), in.readDouble());
            return new CityInfo(id, type, name, code, directory, location);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
