package stubserver;

import com.mirora.protocol.codec.DataWriter;
import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.LongValue;
import com.mirora.protocol.codec.MapValue;
import com.mirora.util.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in query service: reads BaseQuery's form parameters and answers by "svc": search "s",
 * bus "b" and route "t" with one codec map, map data "md", "td" and "rq" with binary blocks
 * (framing in BaseQuery.readBlocks). A reply is deflated when the client asks for it.
 */
class QueryHandler implements HttpHandler {

    /** Codec charset, as AppConfig.getCodecParam(). */
    static final String CHARSET = "UTF-8";
    /** Coordinates travel as degrees times this, as AppConfig.COORDINATE_SCALE. */
    static final double SCALE = 100000d;

    private final SearchService search;
    private final BusService bus;
    private final RegionService regions;

    QueryHandler(File dataDir) throws IOException {
        search = new SearchService(lines(new File(dataDir, "places.txt")));
        bus = new BusService(lines(new File(dataDir, "stations.txt")), lines(new File(dataDir, "buslines.txt")),
                search);
        regions = new RegionService(new File(dataDir, "regions"));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            Params p = new Params(query == null ? form : query + "&" + form);
            String svc = p.get("svc", "");
            if (svc.equals("s") || svc.equals("b") || svc.equals("t")) {
                MapValue reply = svc.equals("s") ? search.answer(p) : svc.equals("b") ? bus.answer(p) : bus.route(p);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                reply.write(new DataWriter(out, CHARSET));
                send(ex, 200, "application/x-mirora-codec", out.toByteArray());
            } else if (svc.equals("md") || svc.equals("td") || svc.equals("rq")) {
                send(ex, 200, HttpRequest.BLOCKS_TYPE, regions.answer(svc, p));
            } else {
                send(ex, 404, "text/plain", ("unknown service " + svc).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("deflate")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(packed);
            out.write(body);
            out.close();
            body = packed.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "deflate");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The data lines of a text file, without "#" comments and blank lines. */
    static List<String[]> lines(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long scaled(double degrees) {
        return Math.round(degrees * SCALE);
    }

    /** A path as the two coordinate lists of the codec: the first point whole, then differences. */
    static void putPath(MapValue map, byte lonKey, byte latKey, List<double[]> points) {
        ListValue<LongValue> xs = new ListValue<LongValue>();
        ListValue<LongValue> ys = new ListValue<LongValue>();
        long lastX = 0;
        long lastY = 0;
        for (double[] point : points) {
            long x = scaled(point[1]);
            long y = scaled(point[0]);
            xs.add(LongValue.of(x - lastX));
            ys.add(LongValue.of(y - lastY));
            lastX = x;
            lastY = y;
        }
        map.putValue(lonKey, xs);
        map.putValue(latKey, ys);
    }

    static MapValue status(int code, String message) {
        MapValue reply = new MapValue();
        reply.putLong((byte) 0, code);
        if (message != null) {
            reply.putString((byte) 1, message);
        }
        return reply;
    }

    /** Form parameters; a name may repeat. */
    static class Params {
        private final Map<String, List<String>> values = new HashMap<String, List<String>>();

        Params(String form) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                    values.computeIfAbsent(name, n -> new ArrayList<String>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        String get(String name, String defaultValue) {
            List<String> list = values.get(name);
            return list == null ? defaultValue : list.get(0);
        }

        int getInt(String name, int defaultValue) {
            String value = get(name, null);
            return value == null ? defaultValue : Integer.parseInt(value);
        }

        /** Latitude and longitude from a lon/lat parameter pair, or null. */
        double[] point(String lonName, String latName) {
            String lon = get(lonName, null);
            String lat = get(latName, null);
            return lon == null || lat == null ? null : new double[] {Double.parseDouble(lat), Double.parseDouble(lon)};
        }

        List<String> all(String name) {
            List<String> list = values.get(name);
            return list == null ? new ArrayList<String>() : list;
        }
    }
}
