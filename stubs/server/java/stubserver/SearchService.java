package stubserver;

import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.MapValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in place search "s" over places.txt: places whose name, category, address or district
 * hold the keyword "k"; around x,y in distance order, else name matches first. Pages of 20 from
 * offset "i". A result is kept under the request's uuid, so that "uuid_i" pages through it.
 */
class SearchService {

    static final int PAGE_SIZE = 20;

    /** One place: id, name, category, address, district, latitude, longitude, phone. */
    static class Place {
        int id;
        String name, category, address, district, phone;
        double lat, lon;
    }

    final List<Place> places = new ArrayList<Place>();
    private final Map<String, List<Place>> results = new LinkedHashMap<String, List<Place>>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, List<Place>> eldest) {
            return size() > 64;
        }
    };

    SearchService(List<String[]> rows) {
        for (String[] f : rows) {
            Place p = new Place();
            p.id = places.size() + 1;
            p.name = f[0];
            p.category = f[1];
            p.address = f[2];
            p.district = f[3];
            p.lat = Double.parseDouble(f[4]);
            p.lon = Double.parseDouble(f[5]);
            p.phone = f[6];
            places.add(p);
        }
    }

    MapValue answer(QueryHandler.Params p) {
        String dty = p.get("dty", "");
        if (!dty.equals("1") && !dty.equals("5")) {
            return QueryHandler.status(400, "invalid data type");
        }
        String uuid = p.get("uuid", null);
        String base = uuid == null ? null : uuid.split("_")[0];
        List<Place> found;
        synchronized (results) {
            found = uuid != null && uuid.contains("_") ? results.get(base) : null;
            if (found == null) {
                found = search(p.get("k", ""), p.point("x", "y"));
            }
            if (base != null) {
                results.put(base, found);
            }
        }
        int offset = p.getInt("i", 0);
        ListValue<MapValue> page = new ListValue<MapValue>();
        for (int i = Math.max(0, offset); i < Math.min(found.size(), offset + PAGE_SIZE); i++) {
            page.add(toMap(found.get(i)));
        }
        MapValue reply = QueryHandler.status(200, null);
        MapValue segment = new MapValue();
        segment.putValue((byte) 2, page);
        if (dty.equals("1")) {
            // SyncSession.Snapshot: the footer segment holds the page, keyword, total and offset
            segment.putString((byte) 4, p.get("k", ""));
            segment.putLong((byte) 5, found.size());
            segment.putLong((byte) 6, offset);
            reply.putValue((byte) 3, segment);
        } else {
            // SyncSession.Reply: entries with version and label, and the time of the answer
            segment.putLong((byte) 1, 1);
            segment.putString((byte) 3, p.get("k", ""));
            reply.putValue((byte) 2, segment);
            reply.putLong((byte) 3, System.currentTimeMillis());
        }
        return reply;
    }

    List<Place> search(String keyword, final double[] around) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        List<Place> named = new ArrayList<Place>();
        List<Place> others = new ArrayList<Place>();
        for (Place place : places) {
            if (k.isEmpty()) {
                continue;
            }
            if (place.name.toLowerCase(Locale.ROOT).contains(k)) {
                named.add(place);
            } else if (place.category.contains(k) || place.address.contains(k) || place.district.contains(k)) {
                others.add(place);
            }
        }
        named.addAll(others);
        if (around != null) {
            named.sort(Comparator.comparingDouble((Place q) -> QueryHandler.distance(around[0], around[1], q.lat, q.lon)));
        }
        return named;
    }

    /** The nearest place within maxMetres of the point, or null. */
    Place nearest(double[] point, double maxMetres) {
        Place best = null;
        double bestDistance = maxMetres;
        for (Place place : places) {
            double d = QueryHandler.distance(point[0], point[1], place.lat, place.lon);
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    /** A place as PoiItem reads it (PoiItem.TAG_*). */
    static MapValue toMap(Place place) {
        MapValue map = new MapValue();
        map.putLong((byte) 0x00, place.id);
        map.putString((byte) 0x01, "HZ" + place.id);
        map.putLong((byte) 0x03, QueryHandler.scaled(place.lat));
        map.putLong((byte) 0x04, QueryHandler.scaled(place.lon));
        map.putString((byte) 0x05, place.name);
        if (!place.phone.isEmpty()) {
            map.putString((byte) 0x07, place.phone);
        }
        map.putString((byte) 0x09, place.address);
        map.putString((byte) 0x0b, place.category);
        map.putString((byte) 0x17, "杭州市");
        map.putString((byte) 0x18, place.district);
        return map;
    }
}
