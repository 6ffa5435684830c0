package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the offline map download server of MapDataDownloader. GET verlist lists the region
 * files under the data directory, one line "id version path size md5" each, read from the files'
 * 12-byte headers (u16 region id, u8 major, u8 minor, u16 year-2000, u8 month, u8 day, i32 size;
 * big-endian, see CityDatabase). GET <path> sends a region file, honouring "Range: bytes=N-" with
 * 206, or 416 when N is at or past the end.
 */
public class DownloadHandler implements HttpHandler {

    private final File root;

    public DownloadHandler(File dataDir) {
        this.root = dataDir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        name = name.startsWith("/") ? name.substring(1) : name;
        try {
            if (name.equals("verlist")) {
                send(ex, 200, verlist().getBytes(StandardCharsets.UTF_8), 0, null);
                return;
            }
            File file = new File(root, name).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(ex, 404, new byte[0], 0, null);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null || !range.startsWith("bytes=")) {
                send(ex, 200, data, 0, null);
                return;
            }
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                send(ex, 416, new byte[0], 0, "bytes */" + data.length);
            } else {
                send(ex, 206, data, from, "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
        } catch (RuntimeException e) {
            send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0, null);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data, int from, String contentRange) throws IOException {
        if (contentRange != null) {
            ex.getResponseHeaders().set("Content-Range", contentRange);
        }
        int n = data.length - from;
        ex.sendResponseHeaders(status, n == 0 ? -1 : n);
        OutputStream out = ex.getResponseBody();
        out.write(data, from, n);
        out.close();
    }

    String verlist() throws IOException {
        List<String> lines = new ArrayList<String>();
        collect(root, "", lines);
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static void collect(File dir, String prefix, List<String> lines) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", lines);
            } else if (f.getName().endsWith(".dat") && f.length() >= 12) {
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                try {
                    byte[] h = new byte[12];
                    in.readFully(h);
                    int id = ((h[0] & 0xff) << 8) | (h[1] & 0xff);
                    lines.add(id + " " + RegionService.version(h) + " " + prefix + f.getName() + " " + f.length() + " " + md5(f));
                } finally {
                    in.close();
                }
            }
        }
    }

    static String md5(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
