/*
 * Models a point of interest that decodes from and encodes to a MapValue keyed by one-byte tags.
 * Decoding runs through setDataChecked, which reads each tag into a field. Encoding runs through
 * getData, which builds the map from the fields on first use and caches it. Setters write both the
 * field and the cached map, so they stay in step. Equality rests on the key, or on the name
 * together with the location. The nested Group, Section, Attachment and Contact types decode their
 * own maps through their CREATOR decoders.
 */
package com.mirora.poi;

import android.os.Bundle;
import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.GeoPoint2;
import com.mirora.MapSdk;
import com.mirora.device.AppConfig;
import com.mirora.protocol.Message2;
import com.mirora.protocol.codec.MapValue;

import java.util.List;

public class PoiItem extends Message2 {
    
    final static String POI_TYPE = "POI";

    /**
     * Tags number the entries of the item's MapValue. getData always writes TAG_ID, and writes
     * TAG_KEY whenever key is non-null, even if it is empty.
     */
    public final static byte TAG_ID = 0x0, TAG_KEY = 0x01;

    public final static byte TAG_LAT = 0x03, 
                              TAG_LNG = 0x04, 
                              TAG_NAME = 0x05, 
                              TAG_6 = 0x06, 
                              TAG_PHONE = 0x07, 
                              TAG_EXTRA = 0x08, 
                              TAG_ADDRESS = 0x09, 
                              TAG_10 = 0x0a, 
                              TAG_CATEGORY = 0x0b, 
                              TAG_START = 0x12,
                              TAG_END = 0x13,
                              TAG_FLAGS = 0x14,
                              TAG_21 = 0x15,
                              TAG_22 = 0x16,
                              TAG_CITY = 0x17,
                              TAG_DISTRICT = 0x18,
                              TAG_83 = 0x53,
                              TAG_84 = 0x54,
                              TAG_TEL = 0x56,
                              TAG_ZIP = 0x58,
                              TAG_WEBSITE = 0x59                             ;

    public final static int KIND_DEFAULT = 0;

    public final static int KIND_SINGLE = 1;
    
    public final static int KIND_UNSET = -1;

    public final static int KIND_NONE = 0;

    public final static int KIND_FIRST = 1;

    public final static int KIND_SECOND = 2;

    public final static int CODE_12 = 0x0c;

    public final static int CODE_15 = 0x0f;

    public final static int CODE_16 = 0x10;

    public final static int KIND_OTHER = 0;
    
    final static public String SUPPORTED_TAGS = "0001030405060708090a0b121314151617185354565859";
    
    final static public String SHORT_TAGS = "0103040509";

    /**
     * Read from TAG_ID. No setter exists, so only decoding changes it.
     */
    private long poiId;

    private String key;

    // 361 marks a coordinate that has not been set
    public GeoPoint2 location = new GeoPoint2(361D, 361D);

    private String phone;

    private String extra;

    /**
     * Public field: assigning it directly skips the map update that setName performs, so a cached
     * map keeps the old name until it is rebuilt.
     */
    public String name;

    public String address = null;

    /**
     * Stored under TAG_10 both when decoding and when encoding, and has no setter.
     */
    private String note = null;
    
    private String category;

    private long startTime;

    private long endTime;

    private long flags = 0;

    /**
     * Kept only in memory, like distance and isSelected; getData never writes it.
     */
    private int sortOrder = 0;

    // 无距离的情况下距离值为0
    public int distance = 0;

    private long updateTime = -1;

    private String city;

    private String district;

    private String tel;

    private String zipCode;

    private String website;

    // 是否被选中了
    private boolean isSelected = false;

    public int itemCount = 0;

    private List<Section> sections;

    private List<Group> groups;

    /**
     * Starts with default fields. If getData has to build a map from them, the 361 sentinel
     * location is scaled and written like any real coordinate.
     */
    public PoiItem() {
        super();
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public long getPoiId() {
        return poiId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Only the field changes; distance has no tag and never reaches the map.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Each tagged setter assigns the field and then puts it into getData(), which first builds the
     * map from all fields if none is cached yet.
     */
    public void setAddress(String address) {
        this.address = address;
        getData().putString(TAG_ADDRESS, this.address);
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        getData().putString(TAG_NAME, this.name);
    }

    public GeoPoint2 getLocation() {
        return location;
    }
    
    /**
     * A null point removes both coordinate tags. Otherwise each coordinate is multiplied by
     * AppConfig.LATLON_SCALE and cast to long, which drops any fraction. Unlike decoding, no
     * MapSdk.toMap conversion is applied, so the point is stored as given.
     */
    public void setLocation(GeoPoint2 location) {
        this.location = location;
        MapValue map = getData();
        if (this.location != null) {
            map.putLong(TAG_LAT, (long) (this.location.latitude * AppConfig.LATLON_SCALE));
            map.putLong(TAG_LNG, (long) (this.location.longitude * AppConfig.LATLON_SCALE));
        } else {
            map.remove(TAG_LAT);
            map.remove(TAG_LNG);
        }
    }

    public String getPhone() {
        return phone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
        getData().putString(TAG_CATEGORY, this.category);
    }
    
    public long getUpdateTime() {
        return updateTime;
    }

    public String getTel() {
        return tel;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * The key is what equals compares first, so two items with the same key count as equal.
     */
    public void setKey(String key) {
        this.key = key;
        getData().putString(TAG_KEY, this.key);
    }

    public String getKey() {
        return key;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        getData().putLong(TAG_START, this.startTime);
    }

    public long getEndTime() {
        return endTime;
    }

    public long getFlags() {
        return flags;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        getData().putLong(TAG_END, this.endTime);
    }

    public void setFlags(long flags) {
        this.flags = flags;
        getData().putLong(TAG_FLAGS, this.flags);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Section> getSections() {
        return sections;
    }
    
    /**
     * Decodes with fresh set to true, so tags the map lacks leave fields at 0 or null, and
     * location at null when there are no coordinates.
     */
    public PoiItem(MapValue map) throws LoadException {
        super(map);
        setDataChecked(map, true);
    }

    @Override
    public void setDataChecked(MapValue map, boolean fresh) throws LoadException {
        super.setDataChecked(map, fresh);

        // The second argument is the fallback for a missing tag. On a fresh load it is 0 or null;
        // on an update it is the current value, so a map that carries only some tags changes only
        // those fields.
        this.poiId = readLong(TAG_ID, fresh ? 0 : poiId);
        this.key = readString(TAG_KEY, fresh ? null : key);
        // readPoint takes the longitude key first.
        com.mirora.map.GeoPoint2 point = readPoint(TAG_LNG,
                TAG_LAT, null);
        // The decoded point passes through MapSdk.toMap before it is stored, so location holds the
        // converted coordinate, not the raw wire value. Without coordinate tags the current
        // location is kept, or set to null when fresh.
        if (point != null) {
            this.location = MapSdk.toMap(new GeoPoint2(point.latitude,
                    point.longitude));
        } else if (fresh) {
            this.location = null;
        }
       // The remaining string fields follow the same fallback rule as key.
       this. name = readString(TAG_NAME, fresh ? null : name);
        this.phone = readString(TAG_PHONE, fresh ? null : phone);
        this.extra = readString(TAG_EXTRA, fresh ? null : extra);
        this.address = readString(TAG_ADDRESS, fresh ? null : address);
        this.note = readString(TAG_10, fresh ? null : note);
        this.category = readString(TAG_CATEGORY, fresh ? null : category);
        // The times and flags fall back to 0, which getData treats as unset and omits.
        this.startTime = readLong(TAG_START, fresh ? 0 : startTime);
        this.endTime = readLong(TAG_END, fresh ? 0 : endTime);
        this.flags = readLong(TAG_FLAGS, fresh ? 0 : flags);
        this.website = readString(TAG_WEBSITE, fresh ? null : website);
        this.city = readString(TAG_CITY, fresh ? null : city);
        this.district = readString(TAG_DISTRICT, fresh?null : district);
        this.tel = readString(TAG_TEL, fresh?null : tel);
        this.zipCode = readString(TAG_ZIP, fresh?null : zipCode);

        // After an update the cached map may no longer match the merged fields, so it is dropped
        // and the next getData call rebuilds it from them.
        if (!fresh) {
            data = null;
        }
    }

    @Override
    public MapValue getData() {
        // The map is built once and cached in data. Later setters edit this same map instead of
        // rebuilding it.
        if (data == null) {
            MapValue map = new MapValue();
            if (key != null) map.putString(TAG_KEY, key);
            // Written even when poiId is 0, unlike the time and flag values below.
            map.putLong(TAG_ID, poiId);
            if (location != null) {
                // The stored location is the one MapSdk.toMap produced while decoding, so it is
                // the converted coordinate that gets scaled and written here.
                map.putLong(TAG_LAT, (long) (location.latitude * AppConfig.LATLON_SCALE));
                map.putLong(TAG_LNG, (long) (location.longitude * AppConfig.LATLON_SCALE));
            }
            // TextUtils.isEmpty skips both null and empty strings, so an empty name is left out of
            // the map.
            if (!TextUtils.isEmpty(name)) map.putString(TAG_NAME, name);
            if (!TextUtils.isEmpty(phone)) map.putString(TAG_PHONE, phone);
            if (!TextUtils.isEmpty(extra)) map.putString(TAG_EXTRA, extra);
            if (!TextUtils.isEmpty(address)) map.putString(TAG_ADDRESS, address);
            if (!TextUtils.isEmpty(note)) map.putString(TAG_10, note);
            if (!TextUtils.isEmpty(category)) map.putString(TAG_CATEGORY, category);
            // Zero means unset here, matching the defaults of a fresh decode, so zero values are
            // never written.
            if (startTime != 0) map.putLong(TAG_START, startTime);
            if (endTime != 0) map.putLong(TAG_END, endTime);
            if (flags != 0) map.putLong(TAG_FLAGS, flags);
            if (!TextUtils.isEmpty(city)) map.putString(TAG_CITY, city);
            if (!TextUtils.isEmpty(district)) map.putString(TAG_DISTRICT, district);
            // These three fields are checked only for null, so an empty tel, zipCode or website is
            // still written.
            if (tel != null) map.putString(TAG_TEL, tel);
            if (zipCode != null) map.putString(TAG_ZIP, zipCode);
            if (website != null) map.putString(TAG_WEBSITE, website);
            data = map;
        }
        return data;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final PoiItem poiItem = (PoiItem)obj;

        // Both keys are set and equal
        if (null != key && key.equals(poiItem.key)) {
            return true;
        }
        // Names are equal, so the locations decide.
        if (null != name && name.equals(poiItem.name)) {
            // Both points are set, and equal, or
            if (null != location && null != poiItem.location && location.equals(poiItem.location) ||
                    // Neither point is set, and the references are the same.
                    null == location && location == poiItem.location) {
                return true;
            } else {
                return false;
            }
        } else if (null != location && null != poiItem.location && location.equals(poiItem.location)) {
            // Locations are equal, and both names are equal, or
            if (null != name && name.equals(poiItem.name) ||
                    // Neither name is set, and the references name are the
                    // same.
                    null == name && name == poiItem.name) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Items with the same key are equal whatever their names and locations, and items with the
        // same name and location whatever their keys, so no field can go into the hash.
        return 3;
    }

    @Override
    public String toString() {
        return
            (null == name ? "" : name) + "\n" +
            (null == location ? "" : location.toString()) + "\n" +
            (null == phone ? "" : phone);
    }
    
    /**
     * Prefixes each key with classname, so for "Poi" the keys are "Poi.name", "Poi.phoneNumber",
     * "Poi.address" and "Poi.latlon". The location goes in as its toString text, or null.
     */
    public Bundle toBundle(String classname) {
        Bundle bundle = new Bundle();
        bundle.putString(classname + ".name", name);
        bundle.putString(classname + ".phoneNumber", phone);
        bundle.putString(classname + ".address", address);
        bundle.putString(classname + ".latlon", null == location ? null : location.toString());
        return bundle;
    }

    /**
     * A null argument gives false, and so does a null name on the first item, so two items that
     * both lack a name are not the same.
     */
    public static boolean isSameName(PoiItem poiItem1, PoiItem poiItem2){
        if(poiItem1 == null || poiItem2 == null){
            return false;
        }
        if(poiItem1.getName() != null && poiItem1.getName().equals(poiItem2.getName())){
            return true;
        }
        return false;
    }

    /**
     * Same rule as isSameName, applied through GeoPoint2.equals. Two null locations give false.
     */
    public static boolean isSameLocation(PoiItem poiItem1, PoiItem poiItem2){
        if(poiItem1 == null || poiItem2 == null){
            return false;
        }
        if(poiItem1.getLocation() != null && poiItem1.getLocation().equals(poiItem2.getLocation())){
            return true;
        }
        return false;
    }
    
    /**
     * Carries over only name, location, distance and address; key, poiId, phone, times and the
     * other fields stay at their defaults. Because copying goes through the setters, name,
     * location and address also land in the new item's map.
     */
    public PoiItem copy(){
        PoiItem item = new PoiItem();
        item.setName(name);
        item.setLocation(location);
        item.setDistance(distance);
        item.setAddress(address);
        return item;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * A location counts as valid when it is non-null and neither coordinate exceeds 360.9. The 361
     * default fails on both coordinates.
     */
    public boolean isValidLocation(){
        if(this.location == null || this.location.latitude > 360.9 || this.location.longitude > 360.9){
            return false;
        }
        return true;
    }

    /**
     * Decoder used wherever a map must become a PoiItem. It goes through the map constructor, so
     * each result is a fresh decode.
     */
    public static Message2.Decoder<PoiItem> CREATOR = new Message2.Decoder<PoiItem>() {
        @Override
        public PoiItem decode(MapValue map) throws LoadException {
            return new PoiItem(map);
        }
    };
    
    /**
     * Holds one url read from its own map under TAG_URL. Its tag numbers apply only inside that
     * map, so they do not collide with PoiItem's tags.
     */
    public static class Attachment extends Message2{
        
        private String url;
        
        public final static byte TAG_URL = 0x1;
        
        public String getUrl() {
            return url;
        }

        public Attachment(MapValue map) throws LoadException {
            super(map);
            url = readString(TAG_URL);
        }
        
        public final static Message2.Decoder<Attachment> CREATOR = new Message2.Decoder<Attachment>() {
            @Override
            public Attachment decode(MapValue map) throws LoadException {
                return new Attachment(map);
            }
        };
    }
    
    /**
     * Decodes a title, a subtitle and a list of attachments from its own map. Each list element is
     * decoded through Attachment.CREATOR.
     */
    public static class Group extends Message2{
        
        private String title;
        
        private String subtitle;
        
        private List<Attachment> attachments;
        
        public final static byte TAG_TITLE = 0x1;
        
        public final static byte TAG_SUBTITLE = 0x2;
        
        public final static byte TAG_ATTACHMENTS = 0x3;
        
        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public List<Attachment> getAttachments() {
            return attachments;
        }

        public Group(MapValue map) throws LoadException {
            super(map);
            title = readString(TAG_TITLE);
            subtitle = readString(TAG_SUBTITLE);
            // readList takes the decoder for the element type, which ties this list to the
            // Attachment constructor.
            attachments = readList(TAG_ATTACHMENTS, Attachment.CREATOR);
        }
        
        public final static Message2.Decoder<Group> CREATOR = new Message2.Decoder<Group>() {
            @Override
            public Group decode(MapValue map) throws LoadException {
                return new Group(map);
            }
        };
    }
    
    /**
     * Decodes a heading and a list of contacts, each list element going through Contact.CREATOR.
     */
    public static class Section extends Message2{
        
        private String heading;
        
        private List<Contact> contacts;
        
        public final static byte TAG_HEADING = 0x1;
        
        public final static byte TAG_CONTACTS = 0x2;

        public String getHeading() {
            return heading;
        }

        public List<Contact> getContacts() {
            return contacts;
        }

        public Section(MapValue map) throws LoadException {
            super(map);
            heading = readString(TAG_HEADING);
            contacts = readList(TAG_CONTACTS, Contact.CREATOR);
        }

        public final static Message2.Decoder<Section> CREATOR = new Message2.Decoder<Section>() {
            @Override
            public Section decode(MapValue map) throws LoadException {
                return new Section(map);
            }
        };
    }
    
    /**
     * Decodes three strings, label, value and hint, from its own map under tags 1 to 3.
     */
    public static class Contact extends Message2{
        
        private String label;
        
        private String value;
        
        private String hint;
        
        public final static byte TAG_LABEL = 0x1;
        
        public final static byte TAG_VALUE = 0x2;
        
        public final static byte TAG_HINT = 0x3;
        
        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getHint() {
            return hint;
        }

        public Contact(MapValue map) throws LoadException {
            super(map);
            label = readString(TAG_LABEL);
            value = readString(TAG_VALUE);
            hint = readString(TAG_HINT);
        }
        
        /**
         * Lets readList in Section decode each contact map into a Contact.
         */
        public final static Message2.Decoder<Contact> CREATOR = new Message2.Decoder<Contact>() {
            @Override
            public Contact decode(MapValue map) throws LoadException {
                return new Contact(map);
            }
        };
        
    }

}
