/*
 * Builds a search request from a keyword, an optional category, a filter, a page size and an
 * optional origin point, and turns the server reply into a BuslineResult. A caller sets state
 * through configure and the setters, and the BaseQuery flow then runs buildParams, setupUrl and
 * parseResponse, which read that shared state. The stored result is replaced only when a non-empty
 * response is parsed.
 */
package com.mirora.busline;

import android.content.Context;

import com.mapengine.core.error.LoadException;
import com.pellatec.tiles.Logger;
import com.mirora.GeoPoint2;
import com.mirora.device.AppConfig;
import com.mirora.protocol.BaseQuery;

public final class BuslineQuery extends BaseQuery
{
    public static final String KEY_CATEGORY = "bty";

    public static final String TYPE_ONE = "1";
    public static final String TYPE_TWO = "2";
    public static final String TYPE_THREE = "3";
    public static final String TYPE_FOUR = "4";

    private String keyword;

    private String category;

    /**
     * Sent on every request as "i". configure derives filtered from it, so any value above zero
     * marks the query as filtered.
     */
    private int filter = 0;

    private boolean filtered;

    private boolean hasWeight = true;

    /**
     * Holds the last parsed reply; an empty response leaves it unchanged.
     */
    private BuslineResult result;

    /**
     * Stored as the map-package point type. getOrigin and setOrigin copy latitude and longitude
     * across, so callers never hold this stored instance.
     */
    private com.mirora.map.GeoPoint2 origin;

    private int pageSize;

    public String getKeyword() {
        return keyword;
    }

    public String getCategory() {
        return category;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public GeoPoint2 getOrigin() {
        if (origin == null) {
            return null;
        }
        return new GeoPoint2(origin.latitude, origin.longitude);
    }

    public void setOrigin(GeoPoint2 origin) {
        if (origin == null) {
            this.origin = null;
        } else {
            this.origin = new com.mirora.map.GeoPoint2(origin.latitude,
                    origin.longitude);
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public BuslineResult getResult() {
        return result;
    }

    public void setResult(BuslineResult result) {
        this.result = result;
    }

    public BuslineQuery(Context context) {
        super(context, "b");
    }

    /**
     * Resets hasWeight to true and sets filtered from filter: filter 0 gives false and filter 3
     * gives true. Category and origin are left untouched.
     */
    public void configure(String keyword, int filter, int pageSize,
            int pageNumber) {
        this.keyword = keyword;
        this.filter = filter;
        filtered = filter > 0;
        hasWeight = true;

        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    @Override
    protected void parseEmptyResponse() throws LoadException {
    }

    @Override
    protected void buildParams() {
        super.buildParams();

        if (keyword != null) {
            addParam("k", keyword);
        }

        if (category != null) {
            addParam(KEY_CATEGORY, category);
        }

        addParam("i", String.valueOf(filter));

        // The page size is added only when no "s" parameter is present yet, so a value put there
        // earlier wins.
        if (!hasParam("s")) {
            addParam("s", String.valueOf(pageSize));
        }
        if (hasWeight) {
            addParam("w", "1");
        }

        // Longitude goes under "x" and latitude under "y", the reverse of the order in GeoPoint2's
        // constructor.
        if (origin != null) {
            addParam("x", String.valueOf(origin.getLongitude()));
            addParam("y", String.valueOf(origin.getLatitude()));
        }

    }

    @Override
    protected void setupUrl() {
        super.setupUrl();
        final String url = String.format(AppConfig.getUrlFormat(),
                AppConfig.getUrlArgs());
        httpRequest.setUrl(url);
    }

    @Override
    protected void parseResponse(byte[] bytes) throws LoadException {
        super.parseResponse(bytes);
        // responseData is filled by the superclass parse, so this line must follow
        // super.parseResponse.
        result = new BuslineResult(responseData);
        Logger.log("tester", "BuslineQuery query response:"+result);
        
    }
    
    @Override
    public int getRequestType() {
        return super.getRequestType();
    }
    
    @Override
    public void setRequestType(int requestType) {
        super.setRequestType(requestType);
    }

}
