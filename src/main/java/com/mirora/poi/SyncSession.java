/*
 * Builds one BaseQuery request and decodes its reply, where the "dty" parameter picks the shape
 * and, for "dty" 1, "subty" picks it further. fillDefaults supplies s, nf, cmv and ts.
 * encodeRequest checks the key set for the chosen type and throws for any other type. prepareUuid
 * and applyUserAgent adjust the outgoing request. parseResponse wraps the decoded map as a Reply
 * for "5" or as a Snapshot for "1" with "0". The nested classes read their fields from numbered
 * tags of that map, and Snapshot's segments stamp their PoiItems with a sort order.
 */
package com.mirora.poi;

import android.content.Context;

import com.mapengine.core.error.LoadException;
import com.mirora.busline.BuslineResult;
import com.mirora.device.AppConfig;
import com.mirora.map.GeoPoint2;
import com.mirora.protocol.BaseQuery;
import com.mirora.protocol.Message2;
import com.mirora.protocol.StatusResponse;
import com.mirora.protocol.codec.MapValue;
import com.mirora.util.DistanceFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class SyncSession extends BaseQuery {
    
    public static final String KEY_TIMESTAMP = "ts";

    public static final String KEY_INFO = "info";

    public static final String KEY_CMV = "cmv";
    
    public static final String KEY_REF = "ref";

    public static final String KEY_POI_ID = "poiid";

    public static final String KEY_TIME = "time";

    public static final String KEY_DIRECTION = "direction";

    public static final String KEY_LAST_SUCCESS = "lastsuc";

    public static final String KEY_CONFIG_INFO = "configinfo";

    public static final String DEFAULT_VERSIONS_0 = "{\"0\":\"0.0.0\"}";

    public static final String DEFAULT_VERSIONS_1 = "{\"1\":\"0.0.0\"}";

    public static final String VALUE_ONE = "1";

    /**
     * Pattern for the ts value written in fillDefaults; SimpleDateFormat formats in the default
     * time zone of the device.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Chooses the branch taken in prepareUuid: false lets the base class prepare uuid, true
     * decorates an existing one.
     */
    public boolean uuidMode = false;

    public PoiItem cache;

    public boolean isUuidMode() {
        return uuidMode;
    }

    public PoiItem getCache() {
        return cache;
    }

    public void setCache(PoiItem cache) {
        this.cache = cache;
    }

    public SyncSession(Context context) {
        super(context, "s");
    }

    /**
     * Copies the base state, then shares the same PoiItem reference and uuid mode with the source
     * session; the item itself is not cloned.
     */
    public SyncSession(SyncSession copy) {
        super(copy);
        this.cache = copy.cache;
        this.uuidMode = copy.uuidMode;
    }

    /**
     * Configure uuid mode and the cached item.
     */
    public void configure(boolean mode, PoiItem cache) {
        this.cache = cache;
        this.uuidMode = mode;
    }
    
    /**
     * With uuidMode off, any existing uuid is removed before the base class prepares one. With it
     * on, the base step is skipped and uuid gets "_" plus the i value, e.g. uuid "abc" and i "7"
     * give "abc_7". If either parameter is absent, nothing changes.
     */
    @Override
    protected void prepareUuid() {
        if (!uuidMode) {
            removeParameter("uuid");
            super.prepareUuid();
        } else {
            // append the "i" parameter to the existing uuid
            if (hasParameter("uuid") && hasParameter("i")) {
                String i = getParameter("i");
                String uuid = getParameter("uuid");
                addParameter("uuid", uuid + "_" + i);
            }
        }
    }

    /**
     * Builds two key sets with DistanceFormat.concat and hands them to checkParameters. For dty
     * "1" with subty "0", the first holds dty, s, subty, nf, cmv, k and i, and the second holds
     * ts, x, y, info and poiid. For dty "1" with another subty, they are dty, s, subty, i and ts,
     * x, y. For dty "5", they are dty, s, k, i, nf and ts alone.
     */
    @Override
    protected void encodeRequest() throws LoadException {
        final String[] BASE_KEYS = new String[] { "dty", "s" };
        final String[] CTX_KEYS = new String[] {KEY_TIMESTAMP};
        final String[] NF_KEYS = new String[] { "i" };
        final String[] MODIFY_REQUEST_KEYS = new String[] { "x", "y" };
        final String dataType = getParameter("dty");
        if (VALUE_ONE.equals(dataType)) {
            String subType = getParameter("subty");
            String[] keys = DistanceFormat.concat(BASE_KEYS, new String[] { "subty" });
            String[] selectedKeys = DistanceFormat.concat(CTX_KEYS, MODIFY_REQUEST_KEYS);
            // Only subty "0" adds nf and cmv; fillDefaults supplies both for that case.
            if ("0".equals(subType)) {
                keys = DistanceFormat.concat(keys, new String[]{"nf", KEY_CMV});
                keys = DistanceFormat.concat(keys, new String[]{"k"});
                selectedKeys = DistanceFormat.concat(selectedKeys, new String[]{KEY_INFO});
                selectedKeys = DistanceFormat.concat(selectedKeys, new String[]{KEY_POI_ID});
            }
            // i is appended for every dty "1" request, whatever the subty.
            keys = DistanceFormat.concat(keys, NF_KEYS);
            checkParameters(keys, selectedKeys);
        } else if ("5".equals(dataType)) {
            checkParameters(DistanceFormat.concat(BASE_KEYS, new String[] { "k", "i", "nf" }), CTX_KEYS);
        } else {
            // Any other dty, including a missing one, ends the request with a LoadException.
            throw LoadException.create("invalid data type.");
        }
    }

    /**
     * Runs the base defaults first, then fills in the values that encodeRequest lists for the
     * current dty and subty.
     */
    @Override
    protected void fillDefaults() {
        super.fillDefaults();
        // s is filled only when absent, so a value the caller set is kept.
        if (getParameter("s") == null) {
            addParameter("s", String.valueOf(AppConfig.getSourceId()));
        }
        final String dataType = getParameter("dty");
        if (VALUE_ONE.equals(dataType)) {
            String subType = getParameter("subty");
            if ("0".equals(subType)) {
                // The nf and cmv values here are the ones encodeRequest lists for dty "1" with
                // subty "0"; dty "5" gets the same nf value but no cmv.
                addParameter("nf", "0001030405060708090a0b121314151617185354565859");
                addParameter(KEY_CMV, "1");
            }
        } else if ("5".equals(dataType)) {
            addParameter("nf", "0001030405060708090a0b121314151617185354565859");
        }
        // ts is added on every call, whatever the dty, as the current time in TIME_FORMAT.
        String t = TIME_FORMAT.format(Calendar.getInstance().getTime());
        addParameter(KEY_TIMESTAMP, t);
    }

    /**
     * The base user agent is set first and then replaced with AppConfig's format string, filled in
     * with the client version.
     */
    @Override
    protected void applyUserAgent() {
        super.applyUserAgent();
        final String agent = String.format(AppConfig.getUserAgentFormat(), AppConfig.getClientVersion());
        httpRequest.setUserAgent(agent);
    }

    /**
     * The base parse runs first and supplies responseData, which is then wrapped according to the
     * same dty and subty used for the request.
     */
    @Override
    protected void parseResponse(byte[] content) throws LoadException {
        super.parseResponse(content);
        final String dataType = getParameter("dty");
        final String subDataType = getParameter("subty");
        if (VALUE_ONE.equals(dataType)) {
            Snapshot snapshot = null;
            if ("0".equals(subDataType)) {
                snapshot = new Snapshot(responseData);
            }
            // For dty "1" with any subty other than "0", response is set to null. For dty values
            // other than "1" and "5", this method leaves response as the base parse set it.
            response = snapshot;
        } else if ("5".equals(dataType)) {
            response = new Reply(responseData);
        }
    }

    /**
     * Reads a version from tag 1 and a label from tag 3. Entries and Segment extend it, so they
     * read these two tags as well as their own tags.
     */
    public static class Header extends Message2 {
       
        public static final byte TAG_VERSION = 1;
        protected long version;
        
        public static final byte TAG_LABEL = 3;
        protected String label;
        
        public long getVersion() {
            return version;
        }
        
        public String getLabel() {
            return label;
        }
        
        public Header(MapValue data) throws LoadException {
            super(data);
            version = readLong(TAG_VERSION);
            label = readString(TAG_LABEL);
        }
        
    }
    
    public static class Reply extends StatusResponse {
       
        public static final byte TAG_ENTRIES = 2;
        protected Reply.Entries entries;
        
        public static final byte TAG_TIMESTAMP = 3;
        protected long timestamp;
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public Reply.Entries getEntries() {
            return entries;
        }

        /**
         * timestamp is preset to Long.MIN_VALUE and passed as the fallback, so a reply without tag
         * 3 keeps that value. The entries are built from tag 2 through Entries.PARSER.
         */
        public Reply(MapValue data) throws LoadException {
            super(data);
            this.timestamp = Long.MIN_VALUE;
            this.entries = readObject(TAG_ENTRIES, Entries.PARSER);
            this.timestamp = readLong(TAG_TIMESTAMP, this.timestamp);   
        }

        public static class Entries extends Header {
            
            public static final byte TAG_ITEMS = 2;
            private List<PoiItem> items;
            
            public List<PoiItem> getItems() {
                return items;
            }

            public void setItems(List<PoiItem> items) {
                this.items = items;
            }

            /**
             * Lets readObject build an Entries from a nested map.
             */
            static Decoder<Entries> PARSER = new Decoder<Entries>() {
                @Override
                public Entries decode(MapValue data) throws LoadException {
                    return new Entries(data);
                }
            };
            
            public Entries(MapValue data) throws LoadException {
                super(data);
                this.items = readList(TAG_ITEMS, PoiItem.CREATOR);
            }  
            
        }
        
    }

    public static class Snapshot extends StatusResponse {

        public static final byte TAG_HEADER = 2;
        private Segment header;
        
        public static final byte TAG_FOOTER = 3;
        private Segment footer;
        
        public static final byte TAG_META = 4;
        private BuslineResult meta;

        public static final byte TAG_SPARE = 5;
        
        public static final byte TAG_SAMPLES = 6;
        private List<Sample> samples;
        
        private static final byte TAG_TIMES = 35;
        private List<Long> times;
        
        public Segment getHeader() {
            return header;
        }
        
        public void setHeader(Segment header) {
            this.header = header;
        }
        
        public Segment getFooter() {
            return footer;
        }
        
        public void setFooter(Segment footer) {
            this.footer = footer;
        }

        public List<Long> getTimes() {
            return times;
        }

        public BuslineResult getMeta() {
            return meta;
        }

        public void setMeta(BuslineResult meta) {
            this.meta = meta;
        }
        
        public List<Sample> getSamples() {
            return samples;
        }

        /**
         * Each optional tag is checked with containsKey, so header, footer, times and meta stay
         * null when their tag is absent. The header is built with index 2 and the footer with
         * index 3, and these become the sort order of their frames. The samples are read from tag
         * 6 through Sample.PARSER. The times list is read from tag 35 and converted to longs.
         */
        public Snapshot(MapValue data) throws LoadException {
            super(data);
            if (this.data.containsKey(TAG_HEADER)) {
                header = new Segment(this.data.getMap(TAG_HEADER), 2);
            }
            if (this.data.containsKey(TAG_FOOTER)) {
                footer = new Segment(this.data.getMap(TAG_FOOTER), 3);
            }
            samples = readList(TAG_SAMPLES, Snapshot.Sample.PARSER);
            if (this.data.containsKey(TAG_TIMES)) {
                times = this.data.getList(TAG_TIMES).toLongList();
            }
            if (this.data.containsKey(TAG_META)) {
                meta = new BuslineResult(this.data.getMap(TAG_META));
            }
        }
        
        /**
         * One pair of long values, read from tags 1 and 2 of its map.
         */
        public static class Sample extends Message2 {

            public static final byte TAG_START = 1;
            private long start;
            
            public static final byte TAG_END = 2;
            private long end;
            
            public long getStart() {
                return start;
            }
            
            public long getEnd() {
                return end;
            }
            
            /**
             * Lets readList build each Sample from an element of the tag 6 list.
             */
            public static Decoder<Sample> PARSER = new Decoder<Sample>() {
                @Override
                public Sample decode(MapValue data) throws LoadException {
                    return new Sample(data);
                }
            };

            public Sample(MapValue data) throws LoadException {
                super(data);
                this.start = readLong(TAG_START);
                this.end = readLong(TAG_END);
            }
        }
        
        public static class Segment extends Header {

            public static final byte TAG_FRAMES = 2;
            private List<PoiItem> frames;
            
            public static final byte TAG_NAME = 4;
            private String name;
            
            public static final byte TAG_LENGTH = 5;
            private long length;
            
            public static final byte TAG_OFFSET = 6;
            private long offset;
            
            public static final byte TAG_REGION = 17;
            private GeoPoint2 region;
            
            /**
             * The sort order written into every frame, supplied by the enclosing Snapshot: 2 for
             * its header and 3 for its footer.
             */
            private int index;

            public GeoPoint2 getRegion() {
                return region;
            }
            
            public String getName() {
                return name;
            }
            
            public List<PoiItem> getFrames() {
                return frames;
            }

            public void setFrames(List<PoiItem> frames) {
                this.frames = frames;
            }
            
            public long getLength() {
                return length;
            }

            public long getOffset() {
                return offset;
            }

            /**
             * Each frame read from tag 2 gets setSortOrder(index), so all frames of a segment
             * share one order. A missing frames list is skipped. offset falls back to -1 when tag
             * 6 is absent. region is read from the nested map at tag 17, using its subtags 1 and
             * 2, with null as the fallback.
             */
            public Segment(MapValue data, int index) throws LoadException {
                super(data);
                this.index = index;
                this.frames = readList(TAG_FRAMES, PoiItem.CREATOR);
                if (frames != null) {
                    final int size = frames.size();
                    for (int i = 0; i < size; i++) {
                        PoiItem pi = frames.get(i);
                        pi.setSortOrder(this.index);
                    }
                }
                this.name = readString(TAG_NAME);
                this.length = readLong(TAG_LENGTH);
                this.offset = readLong(TAG_OFFSET, -1);
                if (this.data.containsKey(TAG_REGION)) {
                    this.region = readPoint(this.data.getMap(TAG_REGION), (byte)1, (byte)2, null);
                }
            }

        }

    }

}
