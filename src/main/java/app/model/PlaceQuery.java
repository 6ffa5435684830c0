/*
 * A place value holding a kind, a name, an optional map point and an optional address, with
 * equality on kind, name and address, deep copying of the point, and conversion to a PoiItem for
 * display.
 */
package app.model;

import android.content.Context;

import app.map.home.R;
import com.mirora.GeoPoint2;
import com.mirora.poi.PoiItem;

public class PlaceQuery {
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;
    public int kind;
    public String name;
    public GeoPoint2 location;
    public String address;
    private volatile int cachedHash = 0;

    public PlaceQuery() {
        this.kind = KIND_SECOND;
    }

    public PlaceQuery(int kind, String name) {
        this(kind, name, null);
    }

    public PlaceQuery(int kind, String name, GeoPoint2 location) {
        this(kind, name, location, null);
    }

    public PlaceQuery(int kind, String name, GeoPoint2 location, String address) {
        this.kind = kind;
        this.name = name;
        this.location = location;
        this.address = address;
    }

    @Override
    public int hashCode() {
        // The hash is 17, plus 37 unless kind is KIND_FIRST, plus the name and address hashes;
        // with null name and address that gives 17 for KIND_FIRST and 54 otherwise. KIND_SECOND
        // and KIND_THIRD hash alike, matching equals, and a sum of 0 is recomputed on each call
        // since 0 marks no cached value.
        if (cachedHash == 0) {
            int hashCode = 17;
            hashCode += 37 * (KIND_FIRST == kind ? 0 : 1);
            if (name != null) {
                hashCode += name.hashCode();
            }
            if (address != null) {
                hashCode += address.hashCode();
            }
            cachedHash = hashCode;
        }

        return cachedHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof PlaceQuery) {
            PlaceQuery other = (PlaceQuery) obj;

            // Kinds match when equal or when neither is KIND_FIRST, so a KIND_SECOND and a
            // KIND_THIRD place with the same name and address are equal; location is not compared.
            if ((kind == other.kind || (KIND_FIRST != kind && KIND_FIRST != other.kind))
                    && ((name != null && name.equals(other.name)) || (name == null && name == other.name))
                    && ((address != null && address.equals(other.address)) || (address == null && address == other.address))) {
                return true;
            }
        }
        return false;
    }

    public PlaceQuery copy() {
        PlaceQuery placeQuery = new PlaceQuery(kind, name);
        if (location != null) {
            // The point is rebuilt as a new GeoPoint2, so changing the copy's point leaves this
            // one untouched.
            placeQuery.location = new GeoPoint2(location.latitude, location.longitude);
        }
        placeQuery.address = address;
        return placeQuery;
    }

    public PoiItem toOverlayItem() {
        PoiItem movingOverlay = new PoiItem();
        movingOverlay.name = name;
        // The PoiItem shares this location object rather than a copy.
        movingOverlay.location = this.location;
        movingOverlay.address = this.address;

        return movingOverlay;
    }

    public static PlaceQuery createMyLocation(Context context) {
        return new PlaceQuery(KIND_FIRST, context.getString(R.string.map_location_marker_my_location));
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
