package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in map data service over the region files (*.dat) under the regions directory, found by
 * the region id in their 12-byte header (see CityDatabase). Replies are blocks as BaseQuery reads
 * them: "rq" a code and a region map (type 40) of the headers of the "rid"s asked; "md" a code
 * and the region's header as raw data (8193); "td" a code and the bytes of each "off"/"len" range
 * in order, or code 401 when "vd" names another version than the file's; 404 for an unknown region.
 */
class RegionService {

    private final Map<Integer, File> files = new HashMap<Integer, File>();

    RegionService(File root) throws IOException {
        collect(root);
    }

    private void collect(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f);
            } else if (f.getName().endsWith(".dat") && f.length() >= 12) {
                byte[] data = Files.readAllBytes(f.toPath());
                files.put(((data[0] & 0xff) << 8) | (data[1] & 0xff), f);
            }
        }
    }

    byte[] answer(String svc, QueryHandler.Params p) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (svc.equals("rq")) {
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            int count = 0;
            for (String rid : p.all("rid")) {
                byte[] data = read(Integer.parseInt(rid));
                if (data != null) {
                    entries.write(data, 0, 12);
                    count++;
                }
            }
            code(out, 200);
            out.writeShort(40);
            out.writeInt(4 + entries.size());
            out.writeShort(count);
            out.writeShort(0);
            entries.writeTo(out);
            return body.toByteArray();
        }
        byte[] data = read(p.getInt("rid", -1));
        if (data == null) {
            code(out, 404);
            return body.toByteArray();
        }
        String vd = p.get("vd", null);
        if (svc.equals("td") && vd != null && !vd.equals(version(data))) {
            code(out, 401);
            return body.toByteArray();
        }
        code(out, 200);
        out.writeShort(8193);
        if (svc.equals("md")) {
            out.write(data, 0, 12);
        } else {
            List<String> offsets = p.all("off");
            List<String> lengths = p.all("len");
            for (int i = 0; i < offsets.size() && i < lengths.size(); i++) {
                int off = Math.max(0, Integer.parseInt(offsets.get(i)));
                int len = Math.min(Integer.parseInt(lengths.get(i)), data.length - off);
                if (len > 0) {
                    out.write(data, off, len);
                }
            }
        }
        return body.toByteArray();
    }

    private static void code(DataOutputStream out, int code) throws IOException {
        out.writeShort(21);
        out.writeInt(2);
        out.writeShort(code);
    }

    private byte[] read(int rid) {
        File file = files.get(rid);
        try {
            return file == null ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The version in a header, as CityDatabase.GeoRange writes it: major.minor.yyyyMMdd. */
    static String version(byte[] h) {
        return String.format("%d.%d.%04d%02d%02d", h[2] & 0xff, h[3] & 0xff,
                2000 + (((h[4] & 0xff) << 8) | (h[5] & 0xff)), h[6] & 0xff, h[7] & 0xff);
    }
}
