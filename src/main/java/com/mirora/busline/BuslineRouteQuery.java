/*
 * Requests a transit route between two places of interest and post-processes the reply into a
 * RouteLine. configure stores the origin, destination and route type, and drops the cached result
 * when any of them changes. buildParams then sends both coordinates, optional names, a mapped type
 * code and a fixed page size. parseResponse fills in missing end-point coordinates from the route
 * geometry, copies names from the reply onto the caller's PoiItem objects, and lowers the result
 * type in two cases.
 */
package com.mirora.busline;

import android.content.Context;
import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.GeoPoint2;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.poi.PoiItem;
import com.mirora.protocol.BaseQuery;

import java.util.List;

public final class BuslineRouteQuery extends BaseQuery
{
    /**
     * Sent as "s" on every request; the caller's page number is kept separately in pageNumber.
     */
    private final static int PAGE_SIZE = 6;
    
    public static final int TYPE_ONE_ALT  = 1;
    public static final int TYPE_TWO_ALT  = 2;
    public static final int TYPE_THREE_ALT = 3;
    
    public static final int TYPE_ONE_MODE  = 1;
    public static final int TYPE_TWO_MODE  = 2;
    public static final int TYPE_THREE_MODE  = 3;
    
    public static final String KEY_BIAS     = "bias";

    private PoiItem origin;

    private PoiItem destination;
	
    private int routeType;
	
    /**
     * Set in parseResponse when a name from the reply is written onto origin or destination;
     * configure clears it.
     */
    private boolean namesResolved = false;

    private RouteLine result;
	
    public PoiItem getDestination() {
        return destination;
    }

    public PoiItem getOrigin() {
        return origin;
    }

    public int getRouteType() {
        return routeType;
    }

    public boolean isNamesResolved() {
        return namesResolved;
    }

    public RouteLine getResult() {
		return result;
	}

	public void setResult(RouteLine result) {
		this.result = result;
	}

	public BuslineRouteQuery(Context context) {
        super(context, "t", "13");
    }
     
    @Override
    public int getRequestType() {
        return super.getRequestType();
    }
    
    @Override
    public void setRequestType(int requestType) {
        super.setRequestType(requestType);
    }
    
    @Override
    public void reset() {
        super.reset();
    }
    
    public void configure(PoiItem spoi, PoiItem epoi, int type, int pageNumber)
    {
        // spoi and epoi must be non-null because equals is called on them. The stored result
        // survives only when both places equal the previous ones and the type is unchanged.
        if (!spoi.equals(origin) || !epoi.equals(destination) || type != routeType) {
            result = null;
        }
        
        // cityCode follows the destination. When the destination has no location, the previous
        // city code is kept.
        if (epoi.location != null) {
            cityCode = CityDatabase.findCity(new com.mirora.map.GeoPoint2(epoi.location.latitude, epoi.location.longitude));
        }

        this.routeType = type;
        this.origin = spoi;
        this.destination = epoi;
        namesResolved = false;
        
        this.pageNumber = pageNumber;
    }
    
    @Override
    protected void buildParams() {
        super.buildParams();
        
        // origin.location and destination.location are both read without a null check, so they
        // must be set before the request is built.
        GeoPoint2 location = origin.location;
        addParam("sx", String.valueOf(location.longitude));
        addParam("sy", String.valueOf(location.latitude));
        
        final String startName = origin.name;
        // A name is sent only when it is non-empty and the place's distance value is neither 12
        // nor 1. parseResponse applies the same test before it overwrites names.
        if (!TextUtils.isEmpty(startName)
                && origin.distance != 12 && origin.distance != 1) {
            addParam("sn", startName);
        }

        location = destination.location;
        addParam("ex", String.valueOf(location.longitude));
        addParam("ey", String.valueOf(location.latitude));
        
        final String endName = destination.name;
        if (!TextUtils.isEmpty(endName)
                && destination.distance != 12 && destination.distance != 1) {
            addParam("en", endName);
        }
        
        // The mode constants map to codes out of order: TYPE_TWO_MODE sends "1", TYPE_THREE_MODE
        // sends "2", TYPE_ONE_MODE sends "3", and any other value sends "0".
        String strType = "0";

        if (TYPE_TWO_MODE == routeType) {
            strType = "1";
        } else if (TYPE_THREE_MODE == routeType) {
            strType = "2";
        } else if (TYPE_ONE_MODE == routeType) {
            strType = "3";
        } 
        addParam("type", strType);
        
        // The offset sent here is always 0; this method does not add pageNumber.
        addParam("i", String.valueOf(0));
        
        addParam("s", String.valueOf(PAGE_SIZE));
    }
    
    @Override
    protected void setupUrl() {
        super.setupUrl();
        final String url = String.format(AppConfig.getUrlFormat(), AppConfig.getUrlArgs());
        httpRequest.setUrl(url);
    }

    @Override
    protected void parseResponse(byte[] bytes) throws LoadException
    {
        super.parseResponse(bytes);
        result = new RouteLine(responseData, routeType);
        
      //用坐标点来决定起点和终点的坐标
        if (result != null && result.getType() == 1
                && origin.location == null) {
            // Applies only to a type-1 result with no origin coordinates. The first path point of
            // the first step of the first segment becomes the origin.
            if (result.getSegments() != null && result.getSegments().size() > 0
                    && result.getSegments().get(0).getSteps() != null
                    && result.getSegments().get(0).getSteps().size() > 0
                    && result.getSegments().get(0).getSteps().get(0).getPathPoints() != null
                    && result.getSegments().get(0).getSteps().get(0).getPathPoints().size() > 0) {
                com.mirora.map.GeoPoint2 pt = result.getSegments().get(0).getSteps().get(0).getPathPoints().get(0);
                origin.location = new GeoPoint2(pt.getLatitude(), pt.getLongitude());
            }

        }
        
        if (result != null && result.getType() == 1
                && destination.location == null) {
            // The destination comes from the last path point of the last step, still within the
            // first segment, so a route with several segments ends where its first segment ends.
            if (result.getSegments() != null && result.getSegments().size() > 0
                    && result.getSegments().get(0).getSteps() != null
                    && result.getSegments().get(0).getSteps().size() > 0) {

                List<RouteLine.RouteSegment.RouteStep> steps = result.getSegments().get(0).getSteps();
                if (steps != null && steps.size() > 0
                        && steps.get(steps.size() - 1).getPathPoints() != null
                        && steps.get(steps.size() - 1).getPathPoints().size() > 0) {
                    List<com.mirora.map.GeoPoint2> points = steps.get(steps.size() - 1).getPathPoints();
                    com.mirora.map.GeoPoint2 pt = points.get(points.size() - 1);
                    destination.location = new GeoPoint2(pt.getLatitude(), pt.getLongitude());
                    
                }
            }
        }
        
        // Names from the reply overwrite fields on the caller's PoiItem objects in place, so
        // anyone holding origin or destination sees the change.
        if (!TextUtils.isEmpty(result.getStartName())
                && origin.distance != 12 && origin.distance != 1) {
            origin.name = result.getStartName();
            namesResolved = true;
        }
        
        if (!TextUtils.isEmpty(result.getEndName())
                && destination.distance != 12 && destination.distance != 1) {
            destination.name = result.getEndName();
            namesResolved = true;
        }

        // The places are attached after their names and locations are filled in, so the result
        // carries the updated values.
        result.setStartPlace(origin);
        result.setEndPlace(destination);
        
        // When PoiItem.isSameLocation reports the two places as the same location, the type
        // becomes 0 whatever the server returned.
        if (PoiItem.isSameLocation(origin, destination)) {
            result.setType(0);
        }
        
        // A type-1 result whose first segment has distance 0 and mode other than 2 is also
        // downgraded to type 0. A result with no segments is left as it is.
        if (result.getType() == 1
                && result.getSegments() != null && result.getSegments().size() > 0
                && result.getSegments().get(0).getMode() != 2
                && result.getSegments().get(0).getDistance() == 0) {
            result.setType(0);
        }

    }

    @Override
    protected void parseEmptyResponse() throws LoadException {
        
    }
    
}
