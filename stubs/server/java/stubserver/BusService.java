package stubserver;

import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.MapValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in bus query "b" and route query "t" over stations.txt and buslines.txt. "b": bty=4
 * gives the lines whose name holds "k" with their stations and path (BuslineResult.Segment),
 * bty=3 the stations whose name holds "k" with the lines through them (BuslineResult.Station);
 * near x,y first; pages of "s" from "i". "t": plans between sx,sy and ex,ey (RouteLine): type 1
 * rides one line between the stations nearest both ends, 2 drives and 3 walks; distances come from
 * the coordinates.
 */
class BusService {

    /**
     * Metres per minute for walking, bus and driving steps. plan uses all three, by step type, for
     * each plan's duration text; transit uses the first two to rank plans.
     */
    static final double WALK_M_PER_MIN = 80, BUS_M_PER_MIN = 300, CAR_M_PER_MIN = 600;
    /** A transit plan walks at most this far at each end. */
    static final double MAX_WALK_M = 2000;

    /**
     * Insertion order is file order, which sets the order of unsorted results, of the lines
     * through a station and of equally fast plans. A repeated name keeps the later row.
     */
    private final Map<String, double[]> stations = new LinkedHashMap<String, double[]>();
    private final Map<String, List<String>> lines = new LinkedHashMap<String, List<String>>();
    /** Each line's first and last bus. */
    private final Map<String, String[]> times = new LinkedHashMap<String, String[]>();
    private final SearchService places;

    /**
     * Station rows are a name and then the two coordinates. Line rows are a name, comma-separated
     * stop names, and first-last bus times split at the hyphen.
     */
    BusService(List<String[]> stationRows, List<String[]> lineRows, SearchService places) {
        for (String[] f : stationRows) {
            stations.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        }
        for (String[] f : lineRows) {
            lines.put(f[0], Arrays.asList(f[1].split(",")));
            times.put(f[0], f[2].split("-"));
        }
        this.places = places;
    }

    MapValue answer(QueryHandler.Params p) {
        // An empty or blank keyword matches no name at all, since the filter below needs a
        // non-empty k.
        String k = p.get("k", "").trim().toLowerCase(Locale.ROOT);
        final double[] origin = p.point("x", "y");
        String bty = p.get("bty", "");
        if (!bty.equals("3") && !bty.equals("4")) {
            return QueryHandler.status(400, "invalid bus query type");
        }
        List<String> names = new ArrayList<String>();
        for (String name : bty.equals("4") ? lines.keySet() : stations.keySet()) {
            if (!k.isEmpty() && name.toLowerCase(Locale.ROOT).contains(k)) {
                names.add(name);
            }
        }
        // List.sort is stable, so names at equal distance keep file order. A line ranks by its
        // stop nearest the origin, and a line with no stops gets Double.MAX_VALUE and sorts last.
        if (origin != null) {
            names.sort(Comparator.comparingDouble((String name) -> bty.equals("4") ? nearestStop(lines.get(name), origin)[1]
                    : distance(origin, stations.get(name))));
        }
        int offset = p.getInt("i", 0);
        int size = p.getInt("s", 20);
        ListValue<MapValue> page = new ListValue<MapValue>();
        // The start clamps at 0 but the end stays at offset plus size, so i=-5 with s=20 yields
        // items 0 to 14. With 45 names, i=40 and s=20 yields the last 5.
        for (int i = Math.max(0, offset); i < Math.min(names.size(), offset + size); i++) {
            // Station sequence numbers count from 1 across the whole result, not per page.
            page.add(bty.equals("4") ? line(names.get(i)) : station(names.get(i), i + 1, true));
        }
        MapValue reply = QueryHandler.status(200, null);
        // Key 0x01 carries the total match count, not the page length.
        reply.putLong((byte) 0x01, names.size());
        reply.putValue(bty.equals("4") ? (byte) 0x10 : (byte) 0x20, page);
        return reply;
    }

    private MapValue line(String name) {
        List<String> stops = lines.get(name);
        MapValue map = new MapValue();
        map.putLong((byte) 0x01, Math.round(length(stops)));
        QueryHandler.putPath(map, (byte) 0x02, (byte) 0x03, points(stops));
        map.putString((byte) 0x10, name);
        map.putString((byte) 0x11, stops.get(0) + "-" + stops.get(stops.size() - 1));
        ListValue<MapValue> list = new ListValue<MapValue>();
        for (int i = 0; i < stops.size(); i++) {
            list.add(station(stops.get(i), i, false)); // a line numbers its stations from 0
        }
        map.putValue((byte) 0x20, list);
        return map;
    }

    private MapValue station(String name, int sequence, boolean withLines) {
        double[] point = stations.get(name);
        MapValue map = new MapValue();
        map.putLong((byte) 0x01, sequence);
        map.putLong((byte) 0x02, QueryHandler.scaled(point[1]));
        map.putLong((byte) 0x03, QueryHandler.scaled(point[0]));
        map.putString((byte) 0x10, name);
        if (withLines) {
            List<String> through = new ArrayList<String>();
            for (Map.Entry<String, List<String>> line : lines.entrySet()) {
                if (line.getValue().contains(name)) {
                    through.add(line.getKey());
                }
            }
            map.putValue((byte) 0x20, ListValue.fromStrings(through));
        }
        return map;
    }

    MapValue route(QueryHandler.Params p) {
        double[] start = p.point("sx", "sy");
        double[] end = p.point("ex", "ey");
        String type = p.get("type", "1");
        List<MapValue> plans = new ArrayList<MapValue>();
        final List<Double> minutes = new ArrayList<Double>();
        if (type.equals("1")) {
            for (String name : lines.keySet()) {
                transit(name, start, end, plans, minutes);
            }
        } else if (type.equals("2")) {
            // The drive is L-shaped: the corner keeps the start's index 0 and takes the end's
            // index 1. The first leg therefore changes only index 1, and the second only index 0.
            double[] corner = {start[0], end[1]};
            plans.add(plan("驾车", Arrays.asList(drive(start, corner), drive(corner, end))));
            minutes.add(0d);
        } else {
            plans.add(plan("步行", Collections.singletonList(walk(start, end, null))));
            minutes.add(0d);
        }
        if (!type.equals("1")) {
            // When no name is sent, these single plans name their ends from the nearest place at
            // any distance, while the reply's own names below are given only within 500 m.
            plans.get(0).putString((byte) 0x11, endName(p.get("sn", null), start, Double.MAX_VALUE));
            plans.get(0).putString((byte) 0x12, endName(p.get("en", null), end, Double.MAX_VALUE));
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < plans.size(); i++) {
            order.add(i);
        }
        // Plans are paged through this index order sorted by minutes, so page 0 starts with the
        // fastest. Ties keep line order because the sort is stable.
        order.sort(Comparator.comparingDouble(minutes::get));
        MapValue reply = new MapValue();
        reply.putLong((byte) 0, plans.isEmpty() ? 0 : 1);
        putName(reply, (byte) 1, endName(p.get("sn", null), start, 500));
        putName(reply, (byte) 2, endName(p.get("en", null), end, 500));
        int offset = p.getInt("i", 0);
        int size = p.getInt("s", 6);
        ListValue<MapValue> page = new ListValue<MapValue>();
        for (int i = Math.max(0, offset); i < Math.min(plans.size(), offset + size); i++) {
            page.add(plans.get(order.get(i)));
        }
        if (!plans.isEmpty()) {
            // Key 0x90 repeats the fastest plan's total metres; with no plans, neither it nor the
            // page is written.
            reply.putLong((byte) 0x90, plans.get(order.get(0)).getLong((byte) 0x02));
            reply.putValue((byte) 16, page);
        }
        reply.putString((byte) 0x91, plans.size() + "个方案");
        return reply;
    }

    /** Names an end of the route: the name sent, else the nearest place within maxMetres, else null. */
    private String endName(String name, double[] point, double maxMetres) {
        if (name != null) {
            return name;
        }
        SearchService.Place place = places.nearest(point, maxMetres);
        return place == null ? null : place.name;
    }

    private static void putName(MapValue reply, byte key, String name) {
        if (name != null) {
            reply.putString(key, name);
        }
    }

    /** Walk to the line's stop nearest the start, ride to its stop nearest the end, walk on. */
    private void transit(String name, double[] start, double[] end, List<MapValue> plans, List<Double> minutes) {
        List<String> stops = lines.get(name);
        double[] up = nearestStop(stops, start);
        double[] down = nearestStop(stops, end);
        int from = (int) up[0];
        int to = (int) down[0];
        // Ends nearest the same stop leave nothing to ride; this also drops a line with no stops,
        // where both indices are -1. A walk longer than MAX_WALK_M at either end drops the line
        // too.
        if (from == to || up[1] > MAX_WALK_M || down[1] > MAX_WALK_M) {
            return;
        }
        // The ride covers both the boarding and alighting stops and is reversed when travelling
        // against the line's order. Since from differs from to, it always has at least two stops,
        // which the size()-2 reads below rely on.
        List<String> ride = new ArrayList<String>(stops.subList(Math.min(from, to), Math.max(from, to) + 1));
        if (from > to) {
            Collections.reverse(ride);
        }
        // Example: stops A,B,C,D,E with up at index 3 and down at index 1 give the ride D,C,B.
        // That makes the terminal A, 0x25 E, 0x22 C (the stop before alighting), and 0x23 a count
        // of 1 stop in between.
        String terminal = from < to ? stops.get(stops.size() - 1) : stops.get(0);
        MapValue bus = new MapValue();
        bus.putLong((byte) 0x00, 2);
        bus.putLong((byte) 0x01, Math.round(length(ride)));
        QueryHandler.putPath(bus, (byte) 0x02, (byte) 0x03, points(ride));
        bus.putString((byte) 0x20, ride.get(0));
        bus.putString((byte) 0x21, ride.get(ride.size() - 1));
        bus.putString((byte) 0x22, ride.get(ride.size() - 2));
        bus.putLong((byte) 0x23, ride.size() - 2);
        bus.putString((byte) 0x24, name);
        bus.putString((byte) 0x25, from < to ? stops.get(0) : stops.get(stops.size() - 1));
        bus.putString((byte) 0x26, terminal);
        bus.putString((byte) 0x27, "2元");
        bus.putLong((byte) 0x37, 1);
        List<MapValue> steps = Arrays.asList(walk(start, stations.get(ride.get(0)), ride.get(0)), bus,
                walk(stations.get(ride.get(ride.size() - 1)), end, null));
        MapValue plan = plan(name, steps);
        plan.putString((byte) 0x10, name);
        plan.putString((byte) 0x11, ride.get(0));
        plan.putString((byte) 0x12, ride.get(ride.size() - 1));
        plan.putLong((byte) 0x15, 0);
        plan.putString((byte) 0x21, times.get(name)[0]);
        plan.putString((byte) 0x22, times.get(name)[1]);
        plan.putString((byte) 0x24, "2元");
        ListValue<MapValue> stopList = new ListValue<MapValue>();
        for (int i = 0; i < ride.size(); i++) {
            MapValue stop = new MapValue();
            stop.putLong((byte) 0x01, i + 1);
            stop.putString((byte) 0x02, ride.get(i));
            stopList.add(stop);
        }
        plan.putValue((byte) 0x30, stopList);
        plans.add(plan);
        // Ranking minutes use the unrounded walk and ride lengths: 400 m walked at each end and a
        // 3000 m ride give 800/80 + 3000/300 = 20.
        minutes.add((up[1] + down[1]) / WALK_M_PER_MIN + length(ride) / BUS_M_PER_MIN);
    }

    /** One plan (RouteLine.RouteSegment): name, total distance, duration and steps. */
    private static MapValue plan(String name, List<MapValue> steps) {
        // Sums each step's rounded metres and divides by the speed that its type 0x00 selects: 1
        // is walk, 2 is bus, and anything else is car.
        long metres = 0;
        double minutes = 0;
        ListValue<MapValue> list = new ListValue<MapValue>();
        for (MapValue step : steps) {
            long d = step.getLong((byte) 0x01);
            long type = step.getLong((byte) 0x00);
            metres += d;
            minutes += d / (type == 1 ? WALK_M_PER_MIN : type == 2 ? BUS_M_PER_MIN : CAR_M_PER_MIN);
            list.add(step);
        }
        MapValue plan = new MapValue();
        plan.putString((byte) 0x01, name);
        plan.putLong((byte) 0x02, metres);
        plan.putValue((byte) 0x03, list);
        // Rounded minutes are held to at least 1, so a 30 m walk (0.375 min) shows 1 minute.
        plan.putString((byte) 0x23, Math.max(1, Math.round(minutes)) + "分钟");
        return plan;
    }

    private static MapValue walk(double[] from, double[] to, String toStation) {
        MapValue step = new MapValue();
        step.putLong((byte) 0x00, 1);
        step.putLong((byte) 0x01, Math.round(distance(from, to)));
        QueryHandler.putPath(step, (byte) 0x02, (byte) 0x03, Arrays.asList(from, to));
        step.putString((byte) 0x11, ""); // the road's name: no road data here, so unnamed
        step.putString((byte) 0x12, heading(from, to));
        if (toStation != null) {
            step.putString((byte) 0x38, "步行至" + toStation + "站");
        }
        return step;
    }

    private static MapValue drive(double[] from, double[] to) {
        MapValue step = new MapValue();
        step.putLong((byte) 0x00, 3);
        step.putLong((byte) 0x01, Math.round(distance(from, to)));
        QueryHandler.putPath(step, (byte) 0x02, (byte) 0x03, Arrays.asList(from, to));
        step.putString((byte) 0x30, "");
        step.putString((byte) 0x31, heading(from, to));
        step.putString((byte) 0x36, heading(from, to));
        return step;
    }

    /** The main compass direction from one point to another. */
    private static String heading(double[] from, double[] to) {
        // The longitude difference is scaled by the cosine of the start latitude so both axes
        // compare at ground scale; at 60° one degree east counts as half. Equal sizes go
        // east-west, and a zero difference counts as east or north.
        double north = to[0] - from[0];
        double east = (to[1] - from[1]) * Math.cos(Math.toRadians(from[0]));
        if (Math.abs(east) >= Math.abs(north)) {
            return east >= 0 ? "向东" : "向西";
        }
        return north >= 0 ? "向北" : "向南";
    }

    /** Index of the line's stop nearest the point, and its distance. */
    private double[] nearestStop(List<String> stops, double[] point) {
        // Returns {index, distance}, or index -1 with Double.MAX_VALUE for an empty list. The
        // strict comparison keeps the first of equally near stops.
        double[] best = {-1, Double.MAX_VALUE};
        for (int i = 0; i < stops.size(); i++) {
            double d = distance(point, stations.get(stops.get(i)));
            if (d < best[1]) {
                best = new double[] {i, d};
            }
        }
        return best;
    }

    private List<double[]> points(List<String> stops) {
        List<double[]> points = new ArrayList<double[]>();
        for (String stop : stops) {
            points.add(stations.get(stop));
        }
        return points;
    }

    /**
     * Sum of the straight legs between consecutive stops; 0 for a single stop.
     */
    private double length(List<String> stops) {
        double metres = 0;
        for (int i = 1; i < stops.size(); i++) {
            metres += distance(stations.get(stops.get(i - 1)), stations.get(stops.get(i)));
        }
        return metres;
    }

    /**
     * Delegates to QueryHandler with both pairs unpacked in stored order; callers compare the
     * result against limits in metres.
     */
    private static double distance(double[] a, double[] b) {
        return QueryHandler.distance(a[0], a[1], b[0], b[1]);
    }
}
