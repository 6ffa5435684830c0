/*
 * Holds one map position in degrees, with an optional bearing, provider code, altitude, accuracy
 * and a pair of integer grid coordinates, and can travel between Android components as a
 * Parcelable or by Java serialization. Every coordinate-taking constructor wraps latitude and
 * longitude into range, and the (long, long) constructor also keeps the raw grid values that
 * isSameGrid compares. Only latitude, longitude, bearing and provider go into a Parcel. The static
 * helpers give a distance in meters, either from a spherical formula or from TKLocationManager.
 */
package com.mirora.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirora.location.TKLocationManager;
import com.mirora.protocol.Message2;

import java.io.Serializable;

public class GeoPoint2 implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    public double latitude;
    public double longitude;
    public float bearing = 0;
    // 0 = gps, 1 = Mirora, 2 = none
    public int provider = 2;
    private double altitude;
    /**
     * Set only by the (long, long) constructor, the copy constructor and copyFrom; the pair (0, 0)
     * means no grid, and isSameGrid treats it that way.
     */
    private long gridX = 0;
    private long gridY = 0;
    private float accuracy;
    private boolean hasAltitude;
    private boolean hasAccuracy;

    public GeoPoint2(GeoPoint2 geoPoint) {
        // Only position and grid are copied; bearing comes back as 0 and provider as 2 from the
        // field initializers.
        this(geoPoint.latitude, geoPoint.longitude, 0);
        gridX = geoPoint.gridX;
        gridY = geoPoint.gridY;
    }

    public GeoPoint2(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    public GeoPoint2(long x, long y) {
        // The grid values are converted to degrees first and then stored unchanged.
        this(Message2.toScaled(x), Message2.toScaled(y));
        gridX = x;
        gridY = y;
    }

    public GeoPoint2(double latitude, double longitude, float bearing) {
        // wrap latitude into [-90, 90) and longitude into [-180, 180)
        this.latitude = (latitude + 90.0 + 180.0) % 180.0 - 90.0;
        this.longitude = (longitude + 180.0 + 360.0) % 360.0 - 180.0;
        this.bearing = bearing;
        hasAltitude = false;
        hasAccuracy = false;
    }

    public GeoPoint2(String latAndLng) {
        int inx = -1;
        // A comma wins over a space when both appear; with neither, inx stays -1 and substring(0,
        // -1) throws.
        if (latAndLng.indexOf(",") > -1) {
            inx = latAndLng.indexOf(",");
        } else if (latAndLng.indexOf(" ") > -1) {
            inx = latAndLng.indexOf(" ");
        }
        latitude = Double.parseDouble(latAndLng.substring(0, inx));
        latitude = (latitude + 90.0 + 180.0) % 180.0 - 90.0;
        longitude = Double.parseDouble(latAndLng.substring(inx + 1));
        longitude = (longitude + 180.0 + 360.0) % 360.0 - 180.0;
    }

    public void copyFrom(GeoPoint2 geoPoint) {
        latitude = geoPoint.latitude;
        longitude = geoPoint.longitude;
        bearing = geoPoint.bearing;
        provider = geoPoint.provider;
        gridX = geoPoint.gridX;
        gridY = geoPoint.gridY;
        // Grid and altitude are carried over, but accuracy and the hasAltitude and hasAccuracy
        // flags are not.
        altitude = geoPoint.getAltitude();
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public boolean isSameGrid(GeoPoint2 center) {
        // An unset grid never matches, so two points without grid values are not on the same grid.
        if (gridX == 0 && gridY == 0) return false;
        if (center.gridX == 0 && center.gridY == 0) return false;
        return (gridX == center.gridX && gridY == center.gridY);
    }

    public GeoPoint2 copy() {
        // The copy has no grid values and its provider is reset to 2.
        return new GeoPoint2(this.latitude, this.longitude, this.bearing);
    }

    public String toString() {
        return latitude + " " + longitude;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GeoPoint2 other = (GeoPoint2)obj;
        // Points count as equal when each coordinate differs by at most 0.0001 degrees.
        if (Math.abs(other.latitude - this.latitude) <= 0.0001 && Math.abs(other.longitude - this.longitude) <= 0.0001) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        int hash = 7;
        // Scales to steps of 0.0001 degrees and truncates toward zero before mixing.
        hash = 97 * hash + (int)(this.latitude * 10000);
        hash = 97 * hash + (int)(this.longitude * 10000);
        return hash;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float b) {
        bearing = b;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        this.hasAccuracy = true;
    }

    /**
     * Any name other than "gps" or "Mirora", null included, maps to 2.
     */
    public void setProvider(String provider) {
        if ("gps".equals(provider)) {
            this.provider = 0;
        } else if ("Mirora".equals(provider)) {
            this.provider = 1;
        } else {
            this.provider = 2;
        }
    }

    public int getProvider() {
        return provider;
    }

    public static double toRadians(double degrees) {
        return degrees / 180 * Math.PI;
    }

    public static double toDegrees(double radians) {
        return radians * 180 / Math.PI;
    }

    // spherical law of cosines, converted from arc minutes via statute miles to meters
    public static double greatCircleMeters(double lat1, double lon1, double lat2, double lon2) {
        // Rounding can push the acos argument slightly above 1 for identical points, so it is clamped to [-1, 1].
        double radians = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lon1 - lon2)))));
        double arcMin = 60 * toDegrees(radians);
        double miles = 1.1515 * arcMin;
        double meters = 1609.344 * miles;
        return meters;
    }

    public static float distanceBetween(GeoPoint2 gp1, GeoPoint2 gp2) {
        if (gp1 == null || gp2 == null) {
            // A missing point gives the largest int as the distance.
            return Integer.MAX_VALUE;
        }
        float[] results = new float[1];
        TKLocationManager.computeDistance(gp1.getLatitude(), gp1.getLongitude(), gp2.getLatitude(), gp2.getLongitude(), results);
        // Truncates the computed distance to whole meters.
        return (int)results[0];
    }

    public static final Parcelable.Creator<GeoPoint2> CREATOR = new Parcelable.Creator<GeoPoint2>() {
        public GeoPoint2 createFromParcel(Parcel p) {
            return new GeoPoint2(p);
        }

        public GeoPoint2[] newArray(int size) {
            return new GeoPoint2[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them; the two methods must change
     * together.
     */
    public GeoPoint2(Parcel p) {
        this.latitude = p.readDouble();
        this.longitude = p.readDouble();
        this.bearing = p.readFloat();
        this.provider = p.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeDouble(this.latitude);
        p.writeDouble(this.longitude);
        p.writeFloat(this.bearing);
        p.writeInt(this.provider);
    }
    
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

}
