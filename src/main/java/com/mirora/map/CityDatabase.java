package com.mirora.map;

import android.content.Context;

import com.mirora.City;
import com.mirora.CityInfo;
import com.mirora.DownloadStats;
import com.mirora.atlas.TileDownload;
import com.mirora.device.AppConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The local city and region database. The city table (assets/cities.txt) lists provinces, cities and
 * their regions (districts); each region has a data file <map dir><city dir>/<file>.dat whose first
 * 12 bytes are its header: u16 region id, u8 major, u8 minor, u16 year - 2000, u8 month, u8 day and
 * i32 total file size (big-endian). region<id>.meta in the same directory holds a header fetched
 * ahead of the data.
 */
public class CityDatabase {

    static final String TABLE = "cities.txt";
    static final int HEADER_SIZE = 12;
    /** A point farther than this from every region centre lies in no known city. */
    static final double MAX_DISTANCE_M = 50000;
    /** From this zoom on, place names include the district. */
    static final int DISTRICT_ZOOM = 11;

    private static final CityDatabase instance = new CityDatabase();

    /** Version of a region's data: major.minor and a date. */
    public static class GeoRange {
        private final int major, minor, yearOffset, month, day;

        public GeoRange(int major, int minor, int yearOffset, int month, int day) {
            this.major = major;
            this.minor = minor;
            this.yearOffset = yearOffset;
            this.month = month;
            this.day = day;
        }

        public int getMajor() { return major; }
        public int getMinor() { return minor; }
        public int getYearOffset() { return yearOffset; }
        public int getMonth() { return month; }
        public int getDay() { return day; }

        /** major.minor.yyyyMMdd, e.g. "3.1.20140509". */
        @Override
        public String toString() {
            return String.format("%d.%d.%04d%02d%02d", major, minor, 2000 + yearOffset, month, day);
        }
    }

    /** The data file of one region (district) of a city. */
    public static class MapDataFile {
        private final int id, cityId;
        private final String name, code, fileName;
        final GeoPoint2 center;

        MapDataFile(int id, int cityId, String name, String code, String fileName, GeoPoint2 center) {
            this.id = id;
            this.cityId = cityId;
            this.name = name;
            this.code = code;
            this.fileName = fileName;
            this.center = center;
        }

        public int getId() { return id; }
        public int getCityId() { return cityId; }
        public String getName() { return name; }
        public String getCode() { return code; }
        public String getFileName() { return fileName; }
    }

    private final LinkedHashMap<String, String> provinces = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, ArrayList<CityInfo>> provinceCities = new LinkedHashMap<String, ArrayList<CityInfo>>();
    private final LinkedHashMap<Integer, CityInfo> cities = new LinkedHashMap<Integer, CityInfo>();
    private final LinkedHashMap<Integer, MapDataFile> regions = new LinkedHashMap<Integer, MapDataFile>();
    private final HashSet<Integer> savedRegions = new HashSet<Integer>();
    private boolean opened = false;

    public static CityDatabase getInstance() {
        return instance;
    }

    public static CityDatabase getMapManager() {
        return instance;
    }

    /** Reads the city table from the assets once. */
    public synchronized void initialize(Context context) throws IOException {
        // A loaded table is never read again. A table with no C lines counts as unloaded, and the
        // next call reads it again.
        if (!cities.isEmpty()) {
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(TABLE), "UTF-8"));
        try {
            String province = null;
            int cityId = -1;
            for (String line; (line = in.readLine()) != null;) {
                // Fields are split on single spaces. P is name and code. C and R are id, name,
                // code, latitude, longitude and directory or file name. A C line must follow a P
                // line and attaches to it; an R line attaches to the last C line above it. A
                // repeated id replaces the earlier entry.
                String[] f = line.trim().split(" ");
                if (f[0].equals("P")) {
                    province = f[1];
                    provinces.put(province, f[2]);
                    provinceCities.put(province, new ArrayList<CityInfo>());
                } else if (f[0].equals("C")) {
                    cityId = Integer.parseInt(f[1]);
                    CityInfo ci = new CityInfo(cityId, CityInfo.TYPE_CITY, f[2], f[3], f[6], point(f[4], f[5]));
                    cities.put(cityId, ci);
                    provinceCities.get(province).add(ci);
                } else if (f[0].equals("R")) {
                    int id = Integer.parseInt(f[1]);
                    regions.put(id, new MapDataFile(id, cityId, f[2], f[3], f[6], point(f[4], f[5])));
                }
            }
        } finally {
            in.close();
        }
    }

    private static GeoPoint2 point(String lat, String lon) {
        return new GeoPoint2(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    /** Makes sure the map data directory can be used. */
    public synchronized void open(Context context) throws IOException {
        File dir = new File(getDataDir());
        // An existing directory is accepted; IOException is thrown only when it is missing and
        // cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create map directory " + dir);
        }
        opened = true;
    }

    public synchronized void release() {
        opened = false;
        // Saved meta files stop counting, so headers come from data files only until
        // markRegionSaved is called again.
        savedRegions.clear();
    }

    public boolean isLoaded() {
        return opened && !cities.isEmpty();
    }

    /** The map data directory, ending with "/". */
    public String getDataDir() {
        return AppConfig.getMapPath();
    }

    public GeoPoint2 convertToGeo(GeoPoint2 point) {
        return point;
    }

    public GeoPoint2 convertToMap(GeoPoint2 point) {
        return point;
    }

    // ---- city table ----

    public static CityInfo getCityInfo(int cityId) {
        return instance.cities.get(cityId);
    }

    public static City getCity(int cityId) {
        return getCityInfo(cityId);
    }

    public static int getCityId(String name) {
        // Returns the first city of that name in table order.
        for (CityInfo ci : instance.cities.values()) {
            if (ci.getName().equals(name)) {
                return ci.getId();
            }
        }
        return -1;
    }

    /** The city whose nearest region centre lies within MAX_DISTANCE_M of the point, or -1. */
    public static int getCityId(GeoPoint2 point) {
        MapDataFile r = instance.nearestRegion(point);
        return r == null ? -1 : r.getCityId();
    }

    public static int findCity(GeoPoint2 point) {
        return getCityId(point);
    }

    /** Ids of the cities and regions of that name. */
    public static ArrayList<Integer> getCityIds(String name) {
        // City ids come first, then region ids, each in table order.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (CityInfo ci : instance.cities.values()) {
            if (ci.getName().equals(name)) {
                ids.add(ci.getId());
            }
        }
        for (MapDataFile r : instance.regions.values()) {
            if (r.getName().equals(name)) {
                ids.add(r.getId());
            }
        }
        return ids;
    }

    public static ArrayList<String> getCityNamesByProvince(String province) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<CityInfo> list = instance.provinceCities.get(province);
        if (list != null) {
            for (CityInfo ci : list) {
                names.add(ci.getName());
            }
        }
        return names;
    }

    /** Province name to province code. */
    public static HashMap<String, String> getCityMap() {
        // A copy in table order, so callers cannot change the database.
        return new LinkedHashMap<String, String>(instance.provinces);
    }

    /** The regions of the city with this area code. */
    public static ArrayList<Integer> getRegionIds(String cityCode) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (CityInfo ci : instance.cities.values()) {
            if (ci.getCode().equals(cityCode)) {
                for (MapDataFile r : instance.regions.values()) {
                    if (r.getCityId() == ci.getId()) {
                        ids.add(r.getId());
                    }
                }
            }
        }
        return ids;
    }

    public static MapDataFile getMapDataFile(int regionId) {
        return instance.regions.get(regionId);
    }

    public static MapDataFile getDistrictFile(int districtId) {
        return getMapDataFile(districtId);
    }

    /** The city of a region id; a city id stays as it is; -1 for anything else. */
    public static int toCityId(int id) {
        if (instance.cities.containsKey(id)) {
            return id;
        }
        MapDataFile r = instance.regions.get(id);
        return r == null ? -1 : r.getCityId();
    }

    private MapDataFile nearestRegion(GeoPoint2 p) {
        MapDataFile best = null;
        // Starting at MAX_DISTANCE_M keeps regions beyond 50 km out. Because of <=, a tie goes to
        // the later region in the table.
        double bestDist = MAX_DISTANCE_M;
        for (MapDataFile r : regions.values()) {
            double d = GeoPoint2.greatCircleMeters(p.latitude, p.longitude, r.center.latitude, r.center.longitude);
            if (d <= bestDist) {
                best = r;
                bestDist = d;
            }
        }
        return best;
    }

    /** The nearest city, from DISTRICT_ZOOM on followed by the district; null outside the known cities. */
    public String getPlaceName(GeoPoint2 point, int zoom) {
        MapDataFile r = nearestRegion(point);
        if (r == null) {
            return null;
        }
        String city = cities.get(r.getCityId()).getName();
        // The names are joined with no separator.
        return zoom >= DISTRICT_ZOOM ? city + r.getName() : city;
    }

    /** Deletes the map data of the city of that name, so that it is downloaded afresh. */
    public void setSearchKey(String cityName) {
        // An unknown name gives -1, which matches no region, so nothing is deleted.
        int cityId = getCityId(cityName);
        for (MapDataFile r : regions.values()) {
            if (r.getCityId() == cityId) {
                regionFile(r).delete();
                releaseRegion(r.getId());
            }
        }
    }

    // ---- region data ----

    File regionFile(MapDataFile r) {
        return new File(getDataDir() + cities.get(r.getCityId()).getDirectory() + "/" + r.getFileName() + ".dat");
    }

    private File metaFile(int rid) {
        return new File(getDataDir() + String.format("region%d.meta", rid));
    }

    /** The header of a data or meta file: rid, major, minor, year offset, month, day, total size; null if absent. */
    private static int[] readHeader(File file) {
        // A file shorter than the header, including a missing one (length 0), has no header.
        if (file.length() < HEADER_SIZE) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // Big-endian in file order. Total size is a signed 32-bit value.
                return new int[] {in.readUnsignedShort(), in.readUnsignedByte(), in.readUnsignedByte(),
                        in.readUnsignedShort(), in.readUnsignedByte(), in.readUnsignedByte(), in.readInt()};
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The header of the region's data file, or of its saved meta file when the data has none yet. */
    private synchronized int[] regionHeader(int rid) {
        MapDataFile r = regions.get(rid);
        if (r == null) {
            return null;
        }
        int[] h = readHeader(regionFile(r));
        // The meta file is read only after markRegionSaved, and only when the data file has no
        // header of its own yet.
        return h != null || !savedRegions.contains(rid) ? h : readHeader(metaFile(rid));
    }

    /** The version of the region's local data, or null when there is none. */
    public static GeoRange getGeoRange(int rid) {
        int[] h = instance.regionHeader(rid);
        return h == null ? null : new GeoRange(h[1], h[2], h[3], h[4], h[5]);
    }

    public static GeoRange findRange(int rid) {
        return getGeoRange(rid);
    }

    /** Total size, bytes present and missing ranges (0 or 1) of a region; null for an unknown region. */
    public static DownloadStats getRegionStats(int rid) {
        MapDataFile r = instance.regions.get(rid);
        if (r == null) {
            return null;
        }
        int have = (int) instance.regionFile(r).length();
        int[] h = instance.regionHeader(rid);
        // Without a header the file's own length counts as total, so such a region shows no
        // missing range. An absent file gives 0 of 0. For example, a header total of 1000 with 400
        // bytes present gives one missing range.
        int total = h == null ? have : h[6];
        return new DownloadStats(total, have, have < total ? 1 : 0);
    }

    /** The region stats of a region id, or the sum over the regions of a city id; null otherwise. */
    public static DownloadStats getCityData(int id) {
        if (!instance.cities.containsKey(id)) {
            return getRegionStats(id);
        }
        DownloadStats sum = new DownloadStats();
        for (MapDataFile r : instance.regions.values()) {
            if (r.getCityId() == id) {
                DownloadStats s = getRegionStats(r.getId());
                // A city with no regions sums to an empty DownloadStats.
                sum.setTotalSize(sum.getTotalSize() + s.getTotalSize());
                sum.setDownloadedSize(sum.getDownloadedSize() + s.getDownloadedSize());
                sum.setLostDataNum(sum.getLostDataNum() + s.getLostDataNum());
            }
        }
        return sum;
    }

    /** The missing rest of every region whose total size is known and whose data is incomplete. */
    public static TileDownload[] getPendingTiles() {
        ArrayList<TileDownload> list = new ArrayList<TileDownload>();
        for (int rid : instance.regions.keySet()) {
            DownloadStats s = getRegionStats(rid);
            // A missing range exists only when a header gave the total, so getGeoRange is not null
            // here. Downloading resumes at the end of the present bytes: 400 of 1000 gives offset
            // 400 and length 600.
            if (s.getLostDataNum() > 0) {
                list.add(new TileDownload(rid, s.getDownloadedSize(), s.getTotalSize() - s.getDownloadedSize(),
                        getGeoRange(rid).toString()));
            }
        }
        return list.toArray(new TileDownload[list.size()]);
    }

    /**
     * Stores bytes of a region's data file at their offset. Returns 0 on success, -1 for an unknown
     * region, bytes of another version than the local data, or an I/O error.
     */
    public static int writeTile(int rid, int offset, byte[] buf, String version) {
        MapDataFile r = instance.regions.get(rid);
        if (r == null) {
            return -1;
        }
        GeoRange local = getGeoRange(rid);
        // The version is checked only when both sides are known, so the first bytes of a region
        // with no header are taken for any version.
        if (local != null && version != null && !version.equals(local.toString())) {
            return -1;
        }
        // This locks the same monitor as the synchronized methods, so header reads never see a
        // half-done write.
        synchronized (instance) {
            File file = instance.regionFile(r);
            // The city directory is created on the first write; "rw" creates the file.
            file.getParentFile().mkdirs();
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    raf.seek(offset);
                    raf.write(buf);
                } finally {
                    raf.close();
                }
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    public static int saveTile(int rid, int offset, byte[] buf, String version) {
        return writeTile(rid, offset, buf, version);
    }

    /** The region's meta file is complete. */
    public synchronized void markRegionSaved(int rid) {
        // From now on regionHeader may fall back to the region's meta file.
        savedRegions.add(rid);
    }

    /** Forgets the region's meta data, so that it is fetched again. */
    public synchronized void releaseRegion(int rid) {
        savedRegions.remove(rid);
        metaFile(rid).delete();
    }

    public void handleError(int rid) {
        releaseRegion(rid);
    }
}
