/*
 * Decodes a route plan from tagged MapValue messages into a three-level tree. A RouteLine holds
 * route-wide names, distance and description, and for transit plans it also holds a list of
 * RouteSegment objects. Each segment holds line, stop, time and price details, a list of RouteStop
 * entries and a list of RouteStep entries. Decoding runs top-down through each class's PARSER, and
 * RouteLine passes its mode to every transit segment, where getIconIds uses it to choose an icon
 * scheme. A segment links its decoded steps into a chain and gathers their delta-decoded path
 * points, and it caches its summary text, distance text and transit-step count.
 */
package com.mirora.busline;

import android.content.Context;
import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.GeoPoint2;
import com.mirora.poi.PoiItem;
import com.mirora.protocol.Message2;
import com.mirora.protocol.codec.BinaryObject;
import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.MapValue;
import com.mirora.util.DistanceFormat;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Route-wide record. Segments are decoded only when the type read from the map is PLAN_TRANSIT.
 * For any other type, segments stays null unless setSegments is called.
 */
public class RouteLine extends Message2 {

    /**
     * Values read from TAG_TYPE. Only PLAN_TRANSIT changes what the decoding constructor does.
     * PLAN_NONE is what the no-argument constructor leaves in place.
     */
    public static final int PLAN_TRANSIT = 1;
    public static final int PLAN_WALK = 2;
    public static final int PLAN_NONE = 0;
    
    /**
     * These hold the same numbers as PLAN_TRANSIT and PLAN_WALK, so a comparison against either
     * name matches the same type value.
     */
    public static final int PLAN_TRANSIT_ALT = 1;
    public static final int PLAN_WALK_ALT = 2;
    
    public static final int PLAN_10 = 10;
    public static final int PLAN_11 = 11;
    public static final int PLAN_20 = 20;
    public static final int PLAN_21 = 21;
    public static final int PLAN_30 = 30;
    public static final int PLAN_31 = 31;
    
    private static final byte TAG_TYPE = 0;
    private static final byte TAG_START_NAME = 1;
    private static final byte TAG_END_NAME = 2;
    private static final byte TAG_SEGMENTS = 16;
    /**
     * 0x90 is 144, which is outside byte's range of -128 to 127. The cast is therefore required
     * and wraps it to -112, and that negative byte is the key actually looked up. The same applies
     * to 0x91, which becomes -111.
     */
    private static final byte TAG_DISTANCE = (byte) 0x90;
    private static final byte TAG_DESCRIPTION = (byte) 0x91;
    
    private int type = PLAN_NONE;
    private ArrayList<RouteSegment> segments;
    private String startName;
    private String endName;
    /**
     * These are kept on the line and pushed down to segments by the setters below. The decoding
     * constructor does not read them from the map.
     */
    private PoiItem startPlace, endPlace;
    private int distance;
    private String description;
    
    public PoiItem getStartPlace() {
        return this.startPlace;
    }
    
    public PoiItem getEndPlace() {
        return this.endPlace;
    }
    
    /**
     * The place is copied onto every segment held at the time of the call. Segments added later
     * through setSegments do not receive it, so call this method again after replacing segments. A
     * null segments list is skipped, and the place is still stored on this line.
     */
    public void setStartPlace(PoiItem startPlace) {
        this.startPlace = startPlace;
        if (segments != null) {
            for(RouteSegment segment : segments) {
                segment.setStartPlace(startPlace);
            }
        }
    }
    
    /**
     * Works like setStartPlace for the end place: only segments present now are updated, and a
     * null list is skipped.
     */
    public void setEndPlace(PoiItem endPlace) {
        this.endPlace = endPlace;
        if (segments != null) {
            for(RouteSegment segment : segments) {
                segment.setEndPlace(endPlace);
            }
        }
    }
    
    public int getType() {
        return this.type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * Storing a new list does not apply any start or end place already set on this line, and it
     * does not set each segment's mode. Both have to be done separately if the caller needs them.
     */
    public void setSegments(ArrayList<RouteSegment> segments) {
        this.segments = segments;
    }
    
    public ArrayList<RouteSegment> getSegments() {
        return segments;
    }
    
    public String getStartName() {
        return this.startName;
    }
    
    public void setStartName(String name) {
        this.startName = name;
    }
    
    public String getEndName() {
        return this.endName;
    }
    
    public void setEndName(String name) {
        this.endName = name;
    }

    public int getDistance() {
        return this.distance;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Leaves every field at its default: type PLAN_NONE, distance 0, and names, segments and
     * places all null.
     */
    public RouteLine() {
        
    }
    
    /**
     * Reads the route-wide fields first, so that startName and endName are available when the
     * segments are processed below. The mode argument is not read from the map; it is stamped onto
     * each decoded segment and later selects the icon scheme in RouteSegment.getIconIds.
     */
    public RouteLine(MapValue data, int mode) throws LoadException {
        super(data);
        // The cast to int keeps only the low 32 bits of the long that readLong returns.
        this.type = (int) readLong(TAG_TYPE);
        this.startName = readString(TAG_START_NAME);
        this.endName = readString(TAG_END_NAME);
        this.distance = (int) readLong(TAG_DISTANCE);
        this.description = readString(TAG_DESCRIPTION);
        
        if (PLAN_TRANSIT == type) {
            // The unchecked cast requires readList to return an ArrayList instance. Each element
            // is decoded by RouteSegment.PARSER, which calls the RouteSegment(MapValue)
            // constructor.
            this.segments = (ArrayList<RouteSegment>) readList(TAG_SEGMENTS, RouteSegment.PARSER);
            if (this.segments != null) {
                int segmentCount = this.segments.size();
                for (int i = 0; i < segmentCount; i++) {
                    RouteSegment segment = this.segments.get(i);
                    // Every segment of the line receives the same mode, and nothing else in the
                    // shown code sets it after decoding.
                    segment.setMode(mode);
                    // A segment's places are set only through its setters, and its decoding does
                    // not fill them. A place that is still null is therefore skipped. Only a place
                    // that already exists has its name replaced by the route-wide name.
                    PoiItem startPlace = segment.getStartPlace();
                    if (startPlace != null) {
                        startPlace.name = this.startName;
                    }
                    PoiItem endPlace = segment.getEndPlace();
                    if (endPlace != null) {
                        endPlace.name = this.endName;
                    }
                }
            }
        }
    }

    /**
     * One leg of a route plan. Decoding goes through setDataChecked, which fills the scalar
     * fields, stop list and step list and then links the steps. The summary, distance text and
     * bus-step count are computed on demand and cached in fields.
     */
    public static class RouteSegment extends Message2 {
        
            private static final byte TAG_NAME = 0x01;
            private static final byte TAG_DISTANCE = 0x02;
            private static final byte TAG_STEPS = 0x03;
            
            /**
             * All of these values are below 0x80, so the byte casts leave them unchanged. They
             * only mirror the style used for larger tags.
             */
            private static final byte TAG_LINE_NAME = (byte) 0x10;
            private static final byte TAG_ORIGIN_NAME = (byte) 0x11;
            private static final byte TAG_DESTINATION_NAME = (byte) 0x12;
            private static final byte TAG_ORIGIN_ADDRESS = (byte) 0x13;
            private static final byte TAG_DESTINATION_ADDRESS = (byte) 0x14;
            private static final byte TAG_TRANSFER_COUNT = (byte) 0x15;
            private static final byte TAG_EXIT_NAME = (byte) 0x17;
            private static final byte TAG_ENTRANCE_NAME = (byte) 0x18;
            private static final byte TAG_PLATFORM = (byte) 0x19;
            
            private static final byte TAG_START_TIME = (byte) 0x21;
            private static final byte TAG_END_TIME = (byte) 0x22;
            private static final byte TAG_DURATION = (byte) 0x23;
            private static final byte TAG_PRICE = (byte) 0x24;
            
            private static final byte TAG_STOPS = (byte) 0x30;
            
            /**
             * Set by RouteLine when the segment is decoded. getIconIds tests it for 1, 2 and 3 and
             * returns an empty list for any other value.
             */
            private int mode;
            
            /**
             * These places are compared by name in equals, so setting them changes equality
             * between segments.
             */
            private PoiItem startPlace, endPlace;
            
            private String name;
            private int distance;
            private ArrayList<RouteStep> steps;
            
            private String lineName;;
            private String originName, destinationName;
            private String originAddress, destinationAddress;
            private String startTime, endTime, duration, price;
            private String exitName, entranceName;
            private String platform;
            
            /**
             * Starts empty, and every setDataChecked call appends the points of the steps it
             * processes to this same list. Nothing in the shown code clears it.
             */
            private ArrayList<com.mirora.map.GeoPoint2> pathPoints = new ArrayList<com.mirora.map.GeoPoint2>();
            private int transferCount;
            private ArrayList<RouteStop> stops;
            /**
             * Holds the formatted distance. It is reset in setDataChecked, because a new distance
             * value would otherwise keep returning the old text.
             */
            private String distanceTextCache = null;
            /**
             * Stores the result of an unlimited-length buildSummary call. A null summary is stored
             * as null and therefore counts as not cached, so it is rebuilt on the next call.
             */
            private String summaryCache;
            /**
             * -1 means the count has not been computed yet. countBusSteps replaces it on its first
             * call, and the cached value is not recomputed afterwards.
             */
            private int busStepCount = -1;
            
            public int getMode() {
                return this.mode;
            }
            
            public void setMode(int mode) {
                this.mode = mode;
            }
            
            public PoiItem getStartPlace() {
                return this.startPlace;
            }

            public void setStartPlace(PoiItem startPlace) {
                this.startPlace = startPlace;
            }

            public void setEndPlace(PoiItem endPlace) {
                this.endPlace = endPlace;
            }
            
            public PoiItem getEndPlace() {
                return this.endPlace;
            }
            
            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getDistance() {
                return distance;
            }
            
            public void setDistance(int distance) {
                this.distance = distance;
            }

            public ArrayList<RouteStep> getSteps() {
                return steps;
            }
            
            public void setSteps(ArrayList<RouteSegment.RouteStep> steps) {
                this.steps = steps;
            }
            
            public ArrayList<RouteStop> getStops() {
                return this.stops;
            }
            
            public String getLineName() {
                return lineName;
            }
            
            public void setLineName(String name) {
                lineName = name;
            }
            
            public String getOriginName() {
                return originName;
            }
            
            public String getDestinationName() {
                return destinationName;
            }
            
            public String getOriginAddress() {
                return originAddress;
            }
            
            public String getDestinationAddress() {
                return destinationAddress;
            }
            
            public int getTransferCount() {
                return this.transferCount;
            }
            
            public String getStartTime() {
                return startTime;
            }
            
            public String getEndTime() {
                return endTime;
            }
            
            public String getDuration() {
                return duration;
            }
            
            public String getPrice() {
                return price;
            }
            
            public String getExitName() {
                return exitName;
            }
            
            public String getEntranceName() {
                return entranceName;
            }
            
            public String getPlatform() {
                return platform;
            }

            /**
             * Returns the live list rather than a copy, so a caller that changes it also changes
             * this segment's path.
             */
            public ArrayList<com.mirora.map.GeoPoint2> getPathPoints() {
                return this.pathPoints;
            }

            public RouteSegment() {
                
            }
            
            /**
             * Passes check as true, so any tag missing from the map leaves its field as null or 0.
             * Prior values are not kept.
             */
            public RouteSegment(MapValue data) throws LoadException{
                super(data);
                setDataChecked(data, true);
            }
            
            /**
             * Used by RouteLine to decode each element of its segment list.
             */
            public static Decoder<RouteSegment> PARSER = new Decoder<RouteSegment>() {
                @Override
                public RouteSegment decode(MapValue data) throws LoadException {
                    return new RouteSegment(data);
                }
            };
            
            /**
             * With check true, an absent tag gives null or 0. With check false, an absent tag
             * keeps the field's current value, so a partial map updates only the tags it carries.
             * For example, a map holding only TAG_NAME leaves distance unchanged when check is
             * false and sets it to 0 when check is true.
             */
            @Override
            public void setDataChecked(MapValue data, boolean check) throws LoadException {
                super.setDataChecked(data, check);
                
                distanceTextCache = null;
                
                name = readString(TAG_NAME, check ? null : name);
                
                distance = (int) readLong(TAG_DISTANCE, check ? 0 : distance);
                
                // Held in a local variable because the steps field is rebuilt below from this
                // list. When check is false and TAG_STEPS is absent, this is the current steps
                // list, which is then relinked.
                ArrayList<RouteStep> lastSteps = (ArrayList<RouteStep>) readList(TAG_STEPS, RouteStep.PARSER, check ? null : steps);
                
                stops = (ArrayList<RouteStop>) readList(TAG_STOPS, RouteStop.PARSER, check ? null : stops);
                
                lineName = readString(TAG_LINE_NAME, check ? null : lineName);

                originName = readString(TAG_ORIGIN_NAME, check ? null : originName);
                
                destinationName = readString(TAG_DESTINATION_NAME, check ? null : destinationName);
                
                originAddress = readString(TAG_ORIGIN_ADDRESS, check ? null : originAddress);
                
                destinationAddress = readString(TAG_DESTINATION_ADDRESS, check ? null : destinationAddress);
                
                startTime = readString(TAG_START_TIME, check ? null : startTime);
                
                endTime = readString(TAG_END_TIME, check ? null : endTime);
                
                duration = readString(TAG_DURATION, check ? null : duration);
                
                price = readString(TAG_PRICE, check ? null : price);
                
                exitName = readString(TAG_EXIT_NAME, check ? null : exitName);
                
                entranceName = readString(TAG_ENTRANCE_NAME, check ? null : entranceName);
                
                transferCount = (int) readLong(TAG_TRANSFER_COUNT, check ? 0 : transferCount);
                
                platform = readString(TAG_PLATFORM, check ? null : platform);
                
                // Link each step to its neighbours and collect the path points of all steps.
                if (lastSteps != null) {
                    RouteStep previous = null;
                    // A new list replaces steps, so the ArrayList that readList returned is not
                    // the one stored. The steps inside it are the same objects.
                    steps = new ArrayList<RouteStep>();
                    int stepCount = lastSteps.size();
                    for (int i = 0; i < stepCount; i++) {
                        RouteStep step = lastSteps.get(i);
                        RouteStep next = null;
                        // The last step gets a null next step, and the first gets a null previous
                        // step because previous starts as null.
                        if (i < stepCount - 1) {
                            next = lastSteps.get(i + 1);
                        }
                        
                        step.setPreviousStep(previous);
                        step.setNextStep(next);
                        previous = step;
                        
                        // Each step's getPathPoints may be null when its coordinates could not be
                        // decoded; such steps add no points.
                        if (step.getPathPoints() != null) {
                            pathPoints.addAll(step.getPathPoints());
                        }
                        steps.add(step);
                    }        
                } 
            }

    
            /**
             * When data is already set it is returned unchanged. Otherwise a map is built once
             * from the fields and kept. The setters of this class do not clear data, so a map that
             * has been built does not reflect later changes to fields.
             */
            @Override
            public MapValue getData() {
                if (data == null) {
                    data = new MapValue();
                    // An empty or null name is left out of the map rather than written as an empty
                    // value.
                    if(!TextUtils.isEmpty(name)) {
                        data.putBytes(TAG_NAME, BinaryObject.fromString(name));
                    }
                    // Distance is always written, even when it is 0.
                    data.putBytes(TAG_DISTANCE, BinaryObject.fromInteger(distance));
                    if (steps != null) {
                        ListValue listValue = new ListValue<MapValue>();
                        for (RouteSegment.RouteStep s : steps) {
                            // Each step serialises itself through RouteStep.getData, which follows
                            // the same build-once rule.
                            listValue.add(s.getData());
                        }
                        data.putValue(TAG_STEPS, listValue);
                    }
                    if (!TextUtils.isEmpty(lineName)) {
                        data.putBytes(TAG_LINE_NAME, BinaryObject.fromString(lineName));
                    }
                }
                return data;
            }
            
            /**
             * Segments are equal when their data maps match and their start and end place names
             * match. Places that are null on both segments count as matching.
             */
            @Override
            public boolean equals(Object o) {
                // Reference identity short-cuts the comparison and also covers the case where both
                // data maps are null.
                if (this == o)
                    return true;
                
                if (o instanceof RouteSegment) {
                    RouteSegment other = (RouteSegment)o;
                    // Both branches require the data maps to be equal, or both to be null. For
                    // example, if other.data is null and this.data is set, the second branch
                    // returns false. If other.data is set and this.data is null, equals on the map
                    // returns false.
                    if (null != other.data
                            && !other.data.equals(this.data)) {
                        return false;
                    } else if (null == other.data
                            && other.data != this.data) {
                        return false;
                    }
                    
                    // Once the maps match, the start places and then the end places must also
                    // match by name. If either check fails, execution falls through to false.
                    if (samePlaceName(other.getStartPlace(), this.getStartPlace()) 
                            && samePlaceName(other.getEndPlace(), this.getEndPlace())) {
                        return true;
                    }
                }
                
                return false;
            }
            
            /**
             * Two null places count as equal, and one null place never equals a non-null one.
             * Otherwise the names are compared with TextUtils.equals, which also treats two null
             * names as equal.
             */
            private static boolean samePlaceName(PoiItem a, PoiItem b) {
                if (a == null || b == null) {
                    return a == b;
                }
                return TextUtils.equals(a.name, b.name);
            }
            
            /**
             * Builds one icon id per step according to mode. A null or empty steps list, or a mode
             * other than 1, 2 or 3, gives an empty list. The context parameter is not read.
             */
            public ArrayList<Integer> getIconIds(Context context) {
                ArrayList<RouteStep> routeSteps = this.getSteps();
                ArrayList<Integer> iconIds = new ArrayList<Integer>();
                if (routeSteps != null && routeSteps.size() != 0) {
                    // In mode 2 the step type itself is used as the id, so walk steps give 1 and
                    // transit steps give 2. Steps of any other type add nothing, so the result can
                    // be shorter than the step list.
                    if (2 == mode) {
                        Iterator<RouteSegment.RouteStep> iter = routeSteps.iterator();
                        RouteSegment.RouteStep s;
                        while (iter.hasNext()) {
                            s = iter.next();
                            
                            if (RouteSegment.RouteStep.TYPE_WALK == s.getType()) {
                                iconIds.add(RouteSegment.RouteStep.TYPE_WALK);
                            } else if (RouteSegment.RouteStep.TYPE_TRANSIT == s.getType()) {
                                iconIds.add(RouteSegment.RouteStep.TYPE_TRANSIT);
                            }
                        }
                    } else if (3 == mode) {
                        // In mode 3 the drive turn text is matched against fixed single-character
                        // strings, and each string maps to one ICON_ constant.
                        Iterator<RouteSegment.RouteStep> iter = routeSteps.iterator();
                        RouteSegment.RouteStep s;
                        while (iter.hasNext()) {
                            s = iter.next();
                            if ("前".equals(s.getDriveTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_FRONT);
                            } else if("后".equals(s.getDriveTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_BACK);
                            } else if("左".equals(s.getDriveTurnTo()) && 1 == s.getRoundabout()) {
                                iconIds.add(RouteSegment.RouteStep.ICON_LEFT_SPECIAL);
                            } else if("左".equals(s.getDriveTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_LEFT);
                            } else if("右".equals(s.getDriveTurnTo()) && 1 == s.getRoundabout()) {
                                iconIds.add(RouteSegment.RouteStep.ICON_RIGHT_SPECIAL);
                            } else if("右".equals(s.getDriveTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_RIGHT);
                            } else {
                                // Unmatched text, including a null turn value, falls back to
                                // ICON_FRONT. This is why modes 1 and 3 always give exactly one id
                                // per step.
                                iconIds.add(RouteSegment.RouteStep.ICON_FRONT);
                            }
                        }
                    } else if (1 == mode) {
                        // In mode 1 the chain is the same as in mode 3, but it reads turnTo
                        // instead of driveTurnTo. A step whose only text is in driveTurnTo
                        // therefore gets ICON_FRONT here.
                        Iterator<RouteSegment.RouteStep> iter = routeSteps.iterator();
                        RouteSegment.RouteStep s;
                        while (iter.hasNext()) {
                            s = iter.next();
                            if ("前".equals(s.getTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_FRONT);
                            } else if("后".equals(s.getTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_BACK);
                            } else if("左".equals(s.getTurnTo()) && 1 == s.getRoundabout()) {
                                iconIds.add(RouteSegment.RouteStep.ICON_LEFT_SPECIAL);
                            } else if("左".equals(s.getTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_LEFT);
                            } else if("右".equals(s.getTurnTo()) && 1 == s.getRoundabout()) {
                                iconIds.add(RouteSegment.RouteStep.ICON_RIGHT_SPECIAL);
                            } else if("右".equals(s.getTurnTo())) {
                                iconIds.add(RouteSegment.RouteStep.ICON_RIGHT);
                            } else {
                                iconIds.add(RouteSegment.RouteStep.ICON_FRONT);
                            }
                        }
                    } 
                }
                
                return iconIds;
            }
            
            /**
             * Counts transit steps once and caches the result in busStepCount. Later calls return
             * the cached count even if steps has since been replaced. The caller must ensure that
             * steps is non-null.
             */
            private int countBusSteps() {
                if (this.busStepCount == -1) {
                    this.busStepCount = 0;
                    int stepCount = this.steps.size();
                    for (int i = 0; i < stepCount; i++) {
                        if (this.steps.get(i).getType() == RouteStep.TYPE_TRANSIT)
                            busStepCount++;
                    }
                }
                return busStepCount;
            }
            
            /**
             * A maxLengthPerStep of -1 means no truncation, so this result may be served from, or
             * stored into, summaryCache.
             */
            public String getSummary(Context context) {
                return buildSummary(context, -1);
            }
            
            /**
             * Joins the line names of the transit steps in step order. A positive maxLengthPerStep
             * shortens long names when there is more than one transit step. Only calls with a
             * maxLengthPerStep of 0 or less read or fill the cache, so a truncated summary never
             * replaces the full one.
             */
            public String buildSummary(Context context, int maxLengthPerStep) {
                String summary = null;
                if (summaryCache != null && maxLengthPerStep <= 0) {
                    summary = summaryCache;
                } else {
                    // countBusSteps dereferences steps, so it is called only when steps is
                    // non-null.
                    int stepCount = steps != null ? countBusSteps() : 0;
                    if (steps != null) {
                        for (int i = 0, length = steps.size(); i < length; i++) {
                            RouteStep step = steps.get(i);

                            if (RouteStep.TYPE_TRANSIT == step.getType()) {
                                String lineName = step.getTransferLineName();
                                
                                if (stepCount > 1 && maxLengthPerStep > 0 && maxLengthPerStep < lineName.length() - 1) {
                                    lineName = lineName.substring(0, maxLengthPerStep) + "...";
                                }

                                // The first name starts the summary and each later one is appended
                                // with an arrow. For example, the transit lines A and B give "A →
                                // B".
                                if (summary != null) {
                                    summary += " → " + lineName;
                                } else {
                                    summary = lineName;
                                }
                            }
                        }
                    }
                    
                    // When there is no transit line and the first step is walking, a fixed
                    // walk-only text is used. This also checks that steps is non-null.
                    if (summary == null && this.steps != null && this.steps.size() != 0 && RouteStep.TYPE_WALK == this.steps.get(0).getType()) {
                        summary = "无须乘车，步行可达";
                    }
                    
                    // A positive limit produces a summary for a single use, and it is not cached.
                    if (maxLengthPerStep <= 0) {
                        summaryCache = summary;
                    }
                }
                return summary;
            }
            
            /**
             * Formats the distance once and reuses the text until setDataChecked clears it. A
             * context passed on later calls is ignored while the cached text exists.
             */
            public String getDistanceText(Context context) {
                if (distanceTextCache == null) {
                    distanceTextCache = DistanceFormat.format(context, (double) distance);
                }
                return distanceTextCache;
            }
            
            /**
             * A single stop on a segment's line. Its id and name are read directly from the map by
             * tag, rather than through the readLong and readString helpers.
             */
            public static class RouteStop extends Message2 {
                private static final byte TAG_STOP_ID = 0x01;
                private static final byte TAG_NAME = 0x02;
                
                private int stopId;
                private String name;
                
                public int getStopId() {
                    return stopId;
                }
                
                public String getName() {
                    return name;
                }

                public RouteStop(MapValue data) throws LoadException {
                    super(data);

                    // The cast to int keeps only the low 32 bits of the stored long.
                    stopId = (int) data.getLong(TAG_STOP_ID);
                    name = data.getString(TAG_NAME);
                }
                
                public static Decoder<RouteStop> PARSER = new Decoder<RouteStop>() {
                    @Override
                    public RouteStop decode(MapValue data) throws LoadException {
                        return new RouteStop(data);
                    }
                };
                
                @Override
                public String toString() {
                    // Returns the stop name, which may be null if the map had no name.
                    return name;
                }
                
            }
            
            /**
             * A single instruction within a segment. TAG_TYPE decides which group of fields the
             * constructor reads and which group getData writes. Steps also carry decoded path
             * coordinates and links to their neighbouring steps, which the owning segment sets.
             */
            public static class RouteStep extends Message2 {
                
                /**
                 * These values select the walk, transit or drive branch. In getIconIds mode 2,
                 * TYPE_WALK and TYPE_TRANSIT also serve as icon ids.
                 */
                public static final int TYPE_WALK = 1;
                public static final int TYPE_TRANSIT = 2;
                public static final int TYPE_DRIVE = 3;
                
                /**
                 * These values run from 11 to 16, so they never collide with the type values 1 and
                 * 2 that mode 2 returns as icon ids.
                 */
                public static final int ICON_FRONT = 0x0b;
                public static final int ICON_BACK = 0x0c;
                public static final int ICON_LEFT = 0x0d;
                public static final int ICON_LEFT_SPECIAL = 0x0e;
                public static final int ICON_RIGHT = 0x0f;
                public static final int ICON_RIGHT_SPECIAL = 0x10;
                
                public static final int FLAG_NO = 0;
                public static final int FLAG_YES = 1;
                
                // general
                private static final byte TAG_TYPE = 0x00;
                private static final byte TAG_DISTANCE = 0x01;
                /**
                 * The list stored under TAG_X_VALUES is loaded into yValues and the list under
                 * TAG_Y_VALUES into xValues. getData writes each list back under the tag it came
                 * from.
                 */
                private static final byte TAG_X_VALUES = 0x02;
                private static final byte TAG_Y_VALUES = 0x03;
                
                // walk
                private static final byte TAG_PUBLIC_NUDITY = 0x10;
                private static final byte TAG_ROAD_NAME = 0x11;
                private static final byte TAG_TURN_TO = 0x12;
                private static final byte TAG_ROUNDABOUT = 0x13;
                
                // transit
                private static final byte TAG_UP_STOP_NAME = 0x20;
                private static final byte TAG_DOWN_STOP_NAME = 0x21;
                private static final byte TAG_PREVIOUS_STOP_NAME = 0x22;
                private static final byte TAG_STOP_NUMBER = 0x23;
                private static final byte TAG_TRANSFER_LINE_NAME = 0x24;
                private static final byte TAG_START_STOP_NAME = 0x25;
                private static final byte TAG_END_STOP_NAME = 0x26;
                private static final byte TAG_TICKET_PRICE = 0x27;
                private static final byte TAG_OPERATION_TIME = 0x28;
                private static final byte TAG_OPERATION_COMPANY = 0x29;
                
                // drive
                private static final byte TAG_DRIVE_ROAD_NAME = 0x30;
                private static final byte TAG_DRIVE_TURN_TO = 0x31;
                private static final byte TAG_GANGWAY = 0x32;
                private static final byte TAG_DRIVE_ROUNDABOUT = 0x33;
                private static final byte TAG_DRIVE_CHARGE = 0x34;
                private static final byte TAG_RAMP = 0x35;
                private static final byte TAG_ORIENTATION = 0x36;
                private static final byte TAG_LINE_COUNT = 0x37;
                
                private static final byte TAG_REMARK = 0x38;
                
                private int type;
                private int distance;
                /**
                 * Holds the list read from TAG_X_VALUES. In the constructor it supplies each
                 * point's longitude argument.
                 */
                private ArrayList<Long> yValues;
                /**
                 * Holds the list read from TAG_Y_VALUES. In the constructor it supplies each
                 * point's latitude argument.
                 */
                private ArrayList<Long> xValues;
                /**
                 * Each point of this list has a matching entry in geoPoints with the same
                 * coordinates, but the two lists use different GeoPoint2 classes. The owning
                 * segment collects these points into its own path.
                 */
                private ArrayList<com.mirora.map.GeoPoint2> pathPoints;
                private ArrayList<GeoPoint2> geoPoints;
                
                private int publicNudity;
                private String roadName;
                private String turnTo;
                private int roundabout;
                
                private String upStopName;
                private String downStopName;
                private String previousStopName;
                private int stopNumber;
                private String transferLineName;
                private String startStopName;
                private String endStopName;
                private String operationTime;
                private String ticketPrice;
                private String operationCompany;
                
                private String driveRoadName;
                private String driveTurnTo;
                private String gangway;
                private int driveRoundabout;
                private int driveCharge;
                private String ramp;
                private String orientation;
                /**
                 * Starts at 1. Only transit steps overwrite it from TAG_LINE_COUNT.
                 */
                private int lineCount = 1;
                /**
                 * Set by RouteSegment.setDataChecked while it links its steps. A step that was
                 * decoded on its own has both links null.
                 */
                private RouteStep previousStep;
                private RouteStep nextStep;
                private GeoPoint2 startPoint;
                private String remark;
                
                public int getType() {
                    return type;
                }
                
                public void setType(int type) {
                    this.type = type;
                }
                
                public int getDistance() {
                    return distance;
                }
                
                public void setDistance(int distance) {
                    this.distance = distance;
                }
                
                public ArrayList<com.mirora.map.GeoPoint2> getPathPoints() {
                    return pathPoints;
                }
                
                public int getPublicNudity() {
                    return publicNudity;
                }
                
                public void setPublicNudity(int flag) {
                    this.publicNudity = flag;
                }

                public String getRoadName() {
                    return roadName;
                }
                
                public void setRoadName(String name) {
                    this.roadName = name;
                }
                
                public String getTurnTo() {
                    return turnTo;
                }
                
                public void setTurnTo(String name) {
                    this.turnTo = name;
                }
                
                public int getRoundabout() {
                    return roundabout;
                }
                
                public void setRoundabout(int flag) {
                    this.roundabout = flag;
                }
                
                public String getUpStopName() {
                    return upStopName;
                }
                
                public void setUpStopName(String name) {
                    this.upStopName = name;
                }
                
                public String getDownStopName() {
                    return downStopName;
                }
                
                public void setDownStopName(String name) {
                    this.downStopName = name;
                }
                
                public String getPreviousStopName() {
                    return previousStopName;
                }
                
                public void setPreviousStopName(String name) {
                    this.previousStopName = name;
                }
                
                public int getStopNumber() {
                    return stopNumber;
                }
                
                public void setStopNumber(int number) {
                    this.stopNumber = number;
                }
                
                public String getTransferLineName() {
                    return transferLineName;
                }
                
                public void setTransferLineName(String name) {
                    this.transferLineName = name;
                }
                
                public String getStartStopName() {
                    return startStopName;
                }
                
                public void setStartStopName(String name) {
                    this.startStopName = name;
                }
                
                public String getEndStopName() {
                    return endStopName;
                }
                
                public void setEndStopName(String name) {
                    this.endStopName = name;
                }
                
                public String getOperationTime() {
                    return operationTime;
                }
                
                public void setOperationTime(String time) {
                    this.operationTime = time;
                }
                
                public String getTicketPrice() {
                    return ticketPrice;
                }
                
                public void setTicketPrice(String price) {
                    this.ticketPrice = price;
                }

                public String getOperationCompany() {
                    return operationCompany;
                }
                
                public void setOperationCompany(String company) {
                    this.operationCompany = company;
                }
                
                public String getDriveRoadName() {
                    return driveRoadName;
                }
                
                public void setDriveRoadName(String name) {
                    this.driveRoadName = name;
                }
                
                public String getDriveTurnTo() {
                    return driveTurnTo;
                }
                
                public void setDriveTurnTo(String turnTo) {
                    this.driveTurnTo = turnTo;
                }
                
                public String getGangway() {
                    return gangway;
                }
                
                public void setGangway(String gangway) {
                    this.gangway = gangway;
                }
                
                public String getRamp() {
                    return ramp;
                }
                
                public void setRamp(String ramp) {
                    this.ramp = ramp;
                }
                
                public String getOrientation() {
                    return orientation;
                }
                
                public void setOrientation(String orientation) {
                    this.orientation = orientation;
                }
                
                public String getRemark() {
                    return remark;
                }
                
                public void setRemark(String remark) {
                    this.remark = remark;
                }
                
                public int getDriveRoundabout() {
                    return driveRoundabout;
                }
                
                public void setDriveRoundabout(int driveRoundabout) {
                    this.driveRoundabout = driveRoundabout;
                }
                
                public int getDriveCharge() {
                    return driveCharge;
                }
                
                public void setDriveCharge(int driveCharge) {
                    this.driveCharge = driveCharge;
                }
                
                public int getLineCount() {
                    return lineCount;
                }
                
                public void setLineCount(int lineCount) {
                    this.lineCount = lineCount;
                }
                
                public GeoPoint2 getStartPoint() {
                    return this.startPoint;
                }
                
                public ArrayList<GeoPoint2> getGeoPoints() {
                    return this.geoPoints;
                }
                
                public RouteStep getPreviousStep() {
                    return previousStep;
                }
                
                public void setPreviousStep(RouteStep step) {
                    this.previousStep = step;
                }
                
                public RouteStep getNextStep() {
                    return nextStep;
                }
                
                public void setNextStep(RouteStep step) {
                    this.nextStep = step;
                }
                
                /**
                 * The common fields are decoded first, then the coordinates, and then the fields
                 * of the type-specific group. Tags that belong to another type are ignored.
                 */
                public RouteStep(MapValue data) throws LoadException {
                    super(data);
                    type = (int) readLong(TAG_TYPE);
                    distance = (int) readLong(TAG_DISTANCE);
                    // A missing or zero distance is raised to 1, so a decoded step never reports a
                    // distance of 0. A negative value is kept as it is.
                    if (distance == 0) {
                        distance = 1;
                    }
                    
                    // Both coordinate tags must be present; if either one is missing, the step has
                    // no points.
                    if (this.data.containsKey(TAG_X_VALUES) && this.data.containsKey(TAG_Y_VALUES)) {
                        yValues = this.data.getList(TAG_X_VALUES).toLongList();
                        xValues = this.data.getList(TAG_Y_VALUES).toLongList();
                        
                        int size = yValues.size();
                        // Lists of different lengths produce no points at all. Checking this first
                        // keeps xValues.get(i) inside its bounds in the loop below.
                        if (size == xValues.size()) {
                            double px = 0.0;
                            double py = 0.0;
                            int i = 0;
                            pathPoints = new ArrayList<com.mirora.map.GeoPoint2>(yValues.size());
                            geoPoints = new ArrayList<GeoPoint2>(yValues.size());
                            // Every point after the first is stored as an offset from the previous one.
                            for (long value : yValues) {
                                com.mirora.map.GeoPoint2 p = null;
                                if (i == 0) {
                                    // The first point uses the scaled values directly. For
                                    // example, with TAG_Y_VALUES holding a and b and TAG_X_VALUES
                                    // holding c and d, the points are (s(a), s(c)) and (s(a)+s(b),
                                    // s(c)+s(d)), where s is toScaled and the first coordinate is
                                    // the latitude.
                                    p = new com.mirora.map.GeoPoint2(toScaled(xValues.get(i++)), toScaled(value));
                                    // px and py carry the running latitude and longitude, so the
                                    // next offset is added to the point just built.
                                    px = p.getLatitude();
                                    py = p.getLongitude();
                                } else {
                                    p = new com.mirora.map.GeoPoint2(px + toScaled(xValues.get(i++)), py + toScaled(value));
                                    px = p.getLatitude();
                                    py = p.getLongitude();
                                }

                                pathPoints.add(p);
                                // The copy is built from the same running px and py as the point
                                // added to pathPoints.
                                geoPoints.add(new GeoPoint2(px, py));
                            }
                        }
                    }
                    // pathPoints is null when either coordinate tag is absent or the list lengths
                    // differ, and startPoint then stays null.
                    if (pathPoints != null && !pathPoints.isEmpty()) {
                        // The start point is a separate object built from the fields of the first
                        // path point.
                        startPoint = new GeoPoint2(pathPoints.get(0).latitude, pathPoints.get(0).longitude);
                    }
                    // Only the fields of the step's own type are read. For example, a transit step
                    // leaves turnTo and driveTurnTo null, which makes it fall back to ICON_FRONT
                    // in getIconIds modes 1 and 3.
                    if (type == TYPE_WALK) {
                        publicNudity = (int) readLong(TAG_PUBLIC_NUDITY);
                        roadName = readString(TAG_ROAD_NAME);
                        turnTo = readString(TAG_TURN_TO);
                        roundabout = (int) readLong(TAG_ROUNDABOUT);
                        remark = readString(TAG_REMARK);
                    } else if (type == TYPE_TRANSIT) {
                        upStopName = readString(TAG_UP_STOP_NAME);
                        downStopName = readString(TAG_DOWN_STOP_NAME);
                        previousStopName = readString(TAG_PREVIOUS_STOP_NAME);
                        stopNumber = (int) readLong(TAG_STOP_NUMBER);
                        transferLineName = readString(TAG_TRANSFER_LINE_NAME);
                        startStopName = readString(TAG_START_STOP_NAME);
                        endStopName = readString(TAG_END_STOP_NAME);
                        operationTime = readString(TAG_OPERATION_TIME);
                        ticketPrice = readString(TAG_TICKET_PRICE);
                        operationCompany = readString(TAG_OPERATION_COMPANY);
                        // This overwrites the default of 1 with whatever readLong returns for the
                        // tag.
                        lineCount = (int) readLong(TAG_LINE_COUNT);
                        remark = readString(TAG_REMARK);
                    } else if (type == TYPE_DRIVE) {
                        driveRoadName = readString(TAG_DRIVE_ROAD_NAME);
                        driveTurnTo = readString(TAG_DRIVE_TURN_TO);
                        gangway = readString(TAG_GANGWAY);
                        driveRoundabout = (int) readLong(TAG_DRIVE_ROUNDABOUT);
                        driveCharge = (int) readLong(TAG_DRIVE_CHARGE);
                        ramp = readString(TAG_RAMP);
                        orientation = readString(TAG_ORIENTATION);
                    }
                }

                
                public static Decoder<RouteStep> PARSER = new Decoder<RouteStep>() {
                    @Override
                    public RouteStep decode(MapValue data) throws LoadException {
                        return new RouteStep(data);
                    }
                };

                /**
                 * Returns the existing map when data is already set. Otherwise it builds a map
                 * once from the fields and keeps it. The setters do not clear data, so a map that
                 * has been built does not reflect later field changes.
                 */
                @Override
                public MapValue getData() {
                    if (data == null) {
                        data = new MapValue();
                        data.putLong(TAG_TYPE, type);
                        data.putLong(TAG_DISTANCE, distance);
                        // yValues is written under TAG_X_VALUES and xValues under TAG_Y_VALUES.
                        // This matches the tag-to-field mapping used by the constructor, so
                        // decoding the written map gives the same points. An empty or null list
                        // leaves its tag out, and the constructor then builds no points.
                        if (yValues != null && yValues.size() > 0) {
                            ListValue xList = new ListValue<BinaryObject>();
                            for (Long x : yValues) {
                                xList.add(BinaryObject.fromLong(x));
                            }
                            data.putValue(TAG_X_VALUES, xList);
                        }
                        
                        if (xValues != null && xValues.size() > 0) {
                            ListValue yList = new ListValue<BinaryObject>();
                            for (Long y : xValues) {
                                yList.add(BinaryObject.fromLong(y));
                            }
                            data.putValue(TAG_Y_VALUES, yList);
                        }
                        
                        // Numeric fields of the chosen type are always written. String fields are
                        // written only when they are non-empty. A step of any other type gets only
                        // the type, distance and coordinates.
                        if (type == TYPE_WALK) {
                            data.putLong(TAG_PUBLIC_NUDITY, publicNudity);
                            if (!TextUtils.isEmpty(roadName)) {
                                data.putString(TAG_ROAD_NAME, roadName);
                            }
                            if (!TextUtils.isEmpty(turnTo)) {
                                data.putString(TAG_TURN_TO, turnTo);
                            }
                            data.putLong(TAG_ROUNDABOUT, roundabout);
                        } else if (type == TYPE_TRANSIT) {
                            if (!TextUtils.isEmpty(upStopName)) {
                                data.putString(TAG_UP_STOP_NAME, upStopName);
                            }
                            if (!TextUtils.isEmpty(downStopName)) {
                                data.putString(TAG_DOWN_STOP_NAME, downStopName);
                            }
                            if (!TextUtils.isEmpty(previousStopName)) {
                                data.putString(TAG_PREVIOUS_STOP_NAME, previousStopName);
                            }
                            data.putLong(TAG_STOP_NUMBER, stopNumber);
                            if (!TextUtils.isEmpty(transferLineName)) {
                                data.putString(TAG_TRANSFER_LINE_NAME, transferLineName);
                            }
                            if (!TextUtils.isEmpty(startStopName)) {
                                data.putString(TAG_START_STOP_NAME, startStopName);
                            }
                            if (!TextUtils.isEmpty(endStopName)) {
                                data.putString(TAG_END_STOP_NAME, endStopName);
                            }
                            if (!TextUtils.isEmpty(operationTime)) {
                                data.putString(TAG_OPERATION_TIME, operationTime);
                            }
                            if (!TextUtils.isEmpty(ticketPrice)) {
                                data.putString(TAG_TICKET_PRICE, ticketPrice);
                            }
                            if (!TextUtils.isEmpty(operationCompany)) {
                                data.putString(TAG_OPERATION_COMPANY, operationCompany);
                            }
                        } else if (type == TYPE_DRIVE) {
                            if (!TextUtils.isEmpty(driveRoadName)) {
                                data.putString(TAG_DRIVE_ROAD_NAME, driveRoadName);
                            }
                            if (!TextUtils.isEmpty(driveTurnTo)) {
                                data.putString(TAG_DRIVE_TURN_TO, driveTurnTo);
                            }
                            if (!TextUtils.isEmpty(gangway)) {
                                data.putString(TAG_GANGWAY, gangway);
                            }
                            data.putLong(TAG_DRIVE_ROUNDABOUT, driveRoundabout);
                            data.putLong(TAG_DRIVE_CHARGE, driveCharge);
                            if (!TextUtils.isEmpty(ramp)) {
                                data.putString(TAG_RAMP, ramp);
                            }
                            if (!TextUtils.isEmpty(orientation)) {
                                data.putString(TAG_ORIENTATION, orientation);
                            }
                        }
                    }
                    
                    return data;
                }
                
                /**
                 * Lists the fields of the step's own type, each prefixed with its label. A step
                 * whose type is not walk, transit or drive gives an empty string.
                 */
                @Override
                public String toString() {
                    StringBuilder builder = new StringBuilder();
                    if (TYPE_WALK == type) {
                        builder.append("distance=").append(distance);
                        builder.append(",walkPublicNudity=").append(publicNudity);
                        builder.append(",walkRoadName=").append(roadName);
                        builder.append(",walkTurnTo=").append(turnTo);
                        builder.append(",walkWhetherRoundabout=").append(roundabout);
                    } else if (TYPE_TRANSIT == type) {
                        builder.append("distance=").append(distance);
                        builder.append(",transferUpStopName=").append(upStopName);
                        builder.append(",transferDownStopName=").append(downStopName);
                        builder.append(",transferPreviousStopName=").append(previousStopName);
                        builder.append(",transferStopNumber=").append(stopNumber);
                        builder.append(",transferLineName=").append(transferLineName);
                        builder.append(",transferStartStopName=").append(startStopName);
                        builder.append(",transferEndStopName=").append(endStopName);
                        builder.append(",transferOperationTime=").append(operationTime);
                        builder.append(",transferTicketPrice=").append(ticketPrice);
                        builder.append(",transferOperationCompany=").append(operationCompany);
                    } else if (TYPE_DRIVE == type) {
                        builder.append("distance=").append(distance);
                        builder.append(",driveRoadName=").append(driveRoadName);
                        builder.append(",driveTurnTo=").append(driveTurnTo);
                        builder.append(",driveGangway=").append(gangway);
                        builder.append(",driveWhetherRoundabout=").append(driveRoundabout);
                        builder.append(",driveWhetherCharge=").append(driveCharge);
                        builder.append(",driveRamp=").append(ramp);
                        builder.append(",driveOrientation=").append(orientation);
                    }
                    return builder.toString();
                }

            }

        }

}
