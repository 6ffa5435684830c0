/*
 * Asks the server for version information on a list of regions in one POST query and keeps the
 * answer as a map from region id to RegionVersion. A caller sets the ids with setRegionIds, runs
 * the query, then reads getRegions. buildParams sends one rid parameter per id. handleResponse
 * fills the map only when both a status response and a map response are present and the status is
 * HTTP_OK. RegionVersion is the per-region record carried in that map.
 */
package com.mirora.protocol;

import android.content.Context;

import com.mapengine.core.error.LoadException;
import com.mirora.device.AppConfig;
import com.mirora.protocol.response.CodeResponse;
import com.mirora.protocol.response.MapResponse;
import com.mirora.protocol.response.Response;
import com.mirora.util.ByteReader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

public class RegionVersionRequest extends BaseQuery {

    public static final String API_VERSION = "2";
    private List<Integer> regionIds;
    /**
     * Stays null until a successful response. A later failed response leaves the previous map in
     * place.
     */
    private HashMap<Integer, RegionVersion> regions = null;
    
    public RegionVersionRequest(Context context) {
        super(context, "rq", API_VERSION);
        session = new RequestSession();
    }

    public void setRegionIds(List<Integer> regionIds) {
        this.regionIds = regionIds;
    }
    public HashMap<Integer, RegionVersion> getRegions() {
        return regions;
    }

    /**
     * Unlike the metadata and tile queries, this restart has no time-based clearing of a failed
     * status.
     */
    @Override
    public synchronized void restart() {
        cancelled = false;
        session.reset();
        super.restart();
    }
    
    @Override
    protected void onFinish() {
    }
    
    @Override
    protected void checkState() throws LoadException {
    }
    
    @Override
    protected void buildParams() {
        addCommonParams();
        addParam("at", accessToken);
        addParam("v", version);
        addParam("vs", AppConfig.getVersionSign());
        // setRegionIds must have been called with a non-null list. Each id becomes its own rid
        // entry, duplicates included, so ids 3, 3, 7 send three rid parameters.
        for (Integer id : regionIds) {
            addParam("rid", String.valueOf(id));
        }
    }
    
    @Override
    protected void buildRequest() {
        // httpRequest is used right after this call without a null check, so the base call must
        // leave it set. Compression is then turned off for this query only.
        super.buildRequest();
        httpRequest.setCompressed(false);
        String url = String.format(AppConfig.getUrlFormat(), AppConfig.getAppInfo());
        httpRequest.setUrl(url);
    }

    @Override
    protected void handleResponse(ByteReader reader) throws IOException {
        super.handleResponse(reader);
        MapResponse mapResponse = null;
        CodeResponse codeResponse = null;
        
        // Entries typed 40 are read as MapResponse and entries typed 21 as CodeResponse. A later
        // entry of either type replaces an earlier one.
        for (Response response : responses) {
            if (response.type == 40) {
                mapResponse = (MapResponse)response;
            } else if (response.type == 21) {
                codeResponse = (CodeResponse)response;
            }
        }
        
        if (codeResponse == null || mapResponse == null) {
            return;
        }
        if (codeResponse.getCode() == HttpURLConnection.HTTP_OK) {
            // The map from getEntries becomes the value getRegions returns.
            regions = mapResponse.getEntries();
        }
    }

    /**
     * Version record for one region. Version and total size come from the constructor, while
     * status and tag start at 0 and null until set.
     */
    public static class RegionVersion {
        
        private int status;
        private String version;
        private int totalSize;
        private String tag;
        
        public RegionVersion(String version, int totalSize) {
            this.version = version;
            this.totalSize = totalSize;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
        
        public String getVersion() {
            return version;
        }
        
        public void setVersion(String version) {
            this.version = version;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int size) {
            totalSize = size;
        }
        
        public String getTag() {
            return tag;
        }
        
        public void setTag(String tag) {
            this.tag = tag;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Only version and total size are printed; status and tag are left out.
            sb.append("mRegionVersion:").append(version).append(" mTotalSize:").append(totalSize);
            return sb.toString();
        }
    }
}
