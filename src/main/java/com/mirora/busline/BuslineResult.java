/*
 * Decodes a tagged map reply into a status, a total count, a list of route segments and a list of
 * stations, and can rebuild the map form from the fields. Segment and Station each read their own
 * tags in setDataChecked, where the checked flag decides whether a missing tag resets a field or
 * keeps its current value; their map constructors pass true. getData builds a MapValue from the
 * fields only when none is cached. The static PARSER decoders let readList turn nested lists into
 * Segment and Station objects.
 */
package com.mirora.busline;

import android.content.Context;
import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.GeoPoint2;
import com.mirora.protocol.Message2;
import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.MapValue;
import com.mirora.util.DistanceFormat;

import java.util.ArrayList;

public class BuslineResult extends Message2 {

    /** 步行 */
    public static final int TYPE_WALK = 0;

    /** 公交 */
    public static final int TYPE_BUS = 1;
    
    /** 地铁 */
    public static final int TYPE_SUBWAY = 2;
    
    /** 打车 */
    public static final int TYPE_TAXI = 3;
	
	/**
	 * These tag bytes are the map keys in the reply. Each nested class has its own tag set, so the
	 * same byte can mean different fields in different classes.
	 */
	private static final byte TAG_STATUS = 0x00;
	private static final byte TAG_TOTAL = 0x01;

    private static final byte TAG_SEGMENTS = 0x10;

    private static final byte TAG_STATIONS = 0x20;

    private int status;
	private int total;

    private ArrayList<Segment> segments;
    private ArrayList<Station> stations;

	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public ArrayList<Segment> getSegments() {
        return segments;
    }
    public void setSegments(ArrayList<Segment> segments) {
        this.segments = segments;
    }
    public ArrayList<Station> getStations() {
        return stations;
    }
    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }
	public BuslineResult() {
		
	}
	
	public BuslineResult(MapValue data) throws LoadException {
		super(data);
		// Both counters are read as longs and narrowed to int.
		status = (int) readLong(TAG_STATUS);
        total = (int) readLong(TAG_TOTAL);
        
        // readList applies the given PARSER to every nested map, so each element goes through its
        // class's checked constructor.
        segments = (ArrayList<Segment>) readList(TAG_SEGMENTS, Segment.PARSER);
        stations = (ArrayList<Station>) readList(TAG_STATIONS, Station.PARSER);
	
	}
	
	/**
	 * A stop with a sequence number, two time values, a name, an optional location and the names
	 * of the lines serving it.
	 */
	public static class Station extends Message2 {
	    private static final byte TAG_SEQUENCE = 0x01;

	    private static final byte TAG_START_TIME = 0x02;
	    private static final byte TAG_END_TIME = 0x03;
	    private static final byte TAG_NAME = 0x10;
	    private static final byte TAG_LINES = 0x20;
	    
	    public static final int NO_VALUE = -1;
	    
	    private int sequence;
	    
	    private long startTime;
	    private long endTime;
	    private String name;
	    private ArrayList<String> lines;
	    private com.mirora.map.GeoPoint2 location;
	    
	    /**
	     * Returns a fresh copy in the public GeoPoint2 type, or null when no location was decoded.
	     */
	    public GeoPoint2 getLocation() {
	        if (location == null) {
	            return null;
	        }
            return new GeoPoint2(location.latitude, location.longitude);
        }
	    
	    public int getSequence() {
            return sequence;
        }
        
	    public void setSequence(int sequence) {
            this.sequence = sequence;
        }
        
	    public String getName() {
            return name;
        }
        
	    public void setName(String name) {
            this.name = name;
        }
        
	    public ArrayList<String> getLines() {
            return lines;
        }

        public void setLines(ArrayList<String> lines) {
            this.lines = lines;
        }
        
        public Station() {
            
        }
        
        /**
         * Passing true means every tag missing from value resets its field to 0, null or an
         * emptied list.
         */
        public Station(MapValue value) throws LoadException {
            super(value);
            setDataChecked(value, true);
        }

	    @Override
	    public void setDataChecked(MapValue value, boolean checked) throws LoadException {
	        super.setDataChecked(value, checked);
	        sequence = (int) readLong(TAG_SEQUENCE, checked ? 0 : sequence);
	        startTime = (int) readLong(TAG_START_TIME, checked ? 0 : startTime);
	        endTime = (int) readLong(TAG_END_TIME, checked ? 0 : endTime);
	        location = readPoint(TAG_START_TIME, TAG_END_TIME, checked ? null : location);
	        name = readString(TAG_NAME, checked ? null : name);
	        // lines is replaced wholesale when the tag is present. When the tag is absent and
	        // checked is true, an existing list is emptied in place rather than set to null, and a
	        // null list stays null.
	        if (data.containsKey(TAG_LINES)) {
                lines = data.getList(TAG_LINES).toStringList();
            } else if (checked && lines != null) {
                lines.clear();
            }
	    }
	    
	    @Override
	    public MapValue getData() {
	        if (data == null) {
                data = new MapValue();
                data.putLong(TAG_SEQUENCE, sequence);
                
                if (!TextUtils.isEmpty(name)) {
                    data.putString(TAG_NAME, name);
                }
                data.putLong(TAG_START_TIME, startTime);
                data.putLong(TAG_END_TIME, endTime);
                if (lines != null) {
                    data.putValue(TAG_LINES, ListValue.fromStrings(lines));
                }
            }
	        return data;
	    }
	    
	    /**
	     * Decoder used by readList to turn each nested map into a Station.
	     */
	    public static Decoder<Station> PARSER = new Decoder<Station>() {
            @Override
            public Station decode(MapValue data)
                    throws LoadException {
                return new Station(data);
            }
        };
	}

	/**
	 * A stretch of route with a distance, a name, a direction, the stations along it and a
	 * polyline decoded from two parallel coordinate lists.
	 */
	public static class Segment extends Message2 {
	    
	    private static final byte TAG_DISTANCE = 0x01;
	    private static final byte TAG_X_COORDS = 0x02;
	    private static final byte TAG_Y_COORDS = 0x03;
	    private static final byte TAG_NAME = 0x10;
	    private static final byte TAG_DIRECTION = 0x11;
	    
	    private static final byte TAG_STATIONS = 0x20;
	    
	    private ArrayList<Station> stations;
	    private ArrayList<Long> xCoords;
	    private ArrayList<Long> yCoords;
	    private int distance;
	    private String direction;
	    private String name;
	    private ArrayList<com.mirora.map.GeoPoint2> points;
	    
	    public Segment() {
	        
	    }

	    public Segment(MapValue value) throws LoadException {
	        super(value);
	        setDataChecked(value, true);
	        
	    }
	    
	    /**
	     * Always returns a new list, empty rather than null when nothing was decoded, with each
	     * point copied into the public GeoPoint2 type.
	     */
	    public ArrayList<GeoPoint2> getPoints() {
	        ArrayList<GeoPoint2> result = new ArrayList<GeoPoint2>();
	        
	        if (points != null && !points.isEmpty()) {
	            for(com.mirora.map.GeoPoint2 point : points) {
	                result.add(new GeoPoint2(point.latitude, point.longitude));
	            }
	        }
	        return result;
	        
	    }
	    
        public int getDistance() {
            return distance;
        }
        
        /**
         * Formats the raw distance value for display through DistanceFormat, using the given
         * context.
         */
        public String formatDistance(Context context) {
            return DistanceFormat.format(context, distance);
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public ArrayList<Station> getStations() {
            return stations;
        }
        
        public String getDirection() {
            return direction;
        }
        
        public void setDirection(String direction) {
            this.direction = direction;
        }
        
        public void setStations(ArrayList<Station> stations) {
            this.stations = stations;
        }

        @Override
        public void setDataChecked(MapValue value, boolean checked) throws LoadException {
            super.setDataChecked(value, checked);
            distance = (int) readLong(TAG_DISTANCE, checked ? 0 : distance);
            
            // Points are decoded only when both coordinate lists are present. If only one of them
            // is present, the case is handled as if both were missing.
            if (data.containsKey(TAG_X_COORDS)
                    && data.containsKey(TAG_Y_COORDS)) {

                xCoords = data.getList(TAG_X_COORDS).toLongList();
                yCoords = data.getList(TAG_Y_COORDS).toLongList();
                
                // coordinates after the first one are deltas from the previous point
                if (xCoords.size() == yCoords.size()) {
                    // When the two lists differ in length, nothing is rebuilt and points keeps its
                    // previous contents, even when checked is true.
                    int index = 0;
                    double prevLongitude = 0;
                    double prevLatitude = 0;
                    com.mirora.map.GeoPoint2 point = null;
                    
                    points = new ArrayList<com.mirora.map.GeoPoint2>(xCoords.size());
                    for (long longitude : xCoords) {
                        
                        if (index == 0) {
                            // The GeoPoint2 constructor takes latitude first, so y values become
                            // latitudes and x values become longitudes.
                            point = new com.mirora.map.GeoPoint2(toScaled(yCoords.get(index)), toScaled(longitude));
                            
                            prevLongitude = point.getLongitude();
                            prevLatitude = point.getLatitude();
                        } else {
                            // Worked example: scaled x values 10.0, 0.5 and -0.2 give longitudes
                            // 10.0, 10.5 and 10.3. Latitudes accumulate from the y values in the
                            // same way.
                            point = new com.mirora.map.GeoPoint2(prevLatitude + toScaled(yCoords.get(index)),
                                    prevLongitude + toScaled(longitude));
                            prevLongitude = point.getLongitude();
                            prevLatitude = point.getLatitude();
                        }
                        
                        points.add(point);
                        index++;
                    }
                }
            } else if (checked && points != null) {
                points.clear();
            }
            
            name = readString(TAG_NAME, checked ? null : name);
            direction = readString(TAG_DIRECTION, checked ? null : direction);
            // Nested stations go through Station.PARSER, so each station is itself read with
            // checked true.
            stations = (ArrayList<Station>) readList(TAG_STATIONS, Station.PARSER, checked ? null : stations);
            
        }
        
        @Override
        public MapValue getData() {
            if (data == null) {
                data = new MapValue();
                
                // The distance is written under TAG_DISTANCE, the same tag setDataChecked reads.
                data.putLong(TAG_DISTANCE, distance);
                if (xCoords != null 
                        && yCoords != null) {
                    data.putValue(TAG_X_COORDS, ListValue.fromLongs(xCoords));
                    data.putValue(TAG_Y_COORDS, ListValue.fromLongs(yCoords));
                }
                
                data.putString(TAG_NAME, name);
                data.putString(TAG_DIRECTION, direction);
                if (stations != null) {
                    ListValue<MapValue> stationDats = new ListValue<MapValue>();

                    for (Station station : stations) {
                        // Each station contributes its own cached map, so a station keeps the
                        // encoding from its first getData call.
                        stationDats.add(station.getData());
                    }
                    data.putValue(TAG_STATIONS, stationDats);
                }
            }
            return data;
        }
        
        @Override
        public boolean equals(final Object object) {
            if (this == object) {
                return true;
            } else if (object instanceof Segment) {
                final Segment that = (Segment) object;
                if ((null != that.data && !that.data.equals(this.data))
                        || (null == that.data && that.data != this.data)) {
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }
	    
        /**
         * Decoder used by readList to build each Segment from a nested map.
         */
        public static Decoder<Segment> PARSER = new Decoder<Segment>() {
            @Override
	        public Segment decode(MapValue data) throws LoadException {
	            return new Segment(data);
	        }
	    };
    }
	

}
