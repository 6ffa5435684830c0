/*
 * Fetches the metadata of one region with a POST query and stores the returned bytes as
 * region<id>.meta in the CityDatabase data directory. A caller sets the region with setRegionId
 * before a run. buildParams first removes any old file for that region, and handleResponse then
 * appends the received payload to that path, so each run starts from an empty file. On a 401
 * answer the file is removed instead. restart and buildRequest share the httpRequest and
 * statusCode fields: after a failure the request object is dropped so the next build creates a new
 * one.
 */
package com.mirora.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.mapengine.core.error.LoadException;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.response.CodeResponse;
import com.mirora.protocol.response.RawResponse;
import com.mirora.protocol.response.Response;
import com.mirora.util.ByteReader;
import com.mirora.util.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class RegionMetaRequest extends BaseQuery {

    private CityDatabase mapManager;
    private int regionId;
    /**
     * Sent under DATA_TYPE_KEY; PRIMARY_TYPE and SECONDARY_TYPE are the values this class defines
     * for it.
     */
    private String dataType;
    
    protected static final String API_VERSION = "1";
    public static final String DATA_TYPE_KEY = "dt";
    public static final String PRIMARY_TYPE = "1";
    public static final String SECONDARY_TYPE = "2";
    
    public RegionMetaRequest(Context context, CityDatabase mapManager, String dataType) {
        super(context, "md", API_VERSION);
        this.mapManager = mapManager;
        session = new RequestSession();
        this.dataType = dataType;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }
    
    /**
     * Time of the previous restart in milliseconds. It is -1 until the first restart, so the
     * status reset below can never fire on the first run.
     */
    long lastRunTime = -1;
    @Override
    public synchronized void restart() {
        cancelled = false;
        session.reset();
        super.restart();
        
        long now = System.currentTimeMillis();
        // after a failed request, drop the connection and clear the error once 30 s have passed
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode > 0) {
            // With httpRequest null, buildRequest creates a fresh POST HttpRequest on the next
            // run.
            httpRequest = null;
            // The interval is measured from the previous restart, not from the failure. With
            // restarts at 0 ms and 45000 ms, 45000 > 30000, so the status returns to HTTP_OK. A
            // restart at 20000 ms would only drop the connection.
            if (lastRunTime > 0 && now - lastRunTime > 30000) {
                statusCode = HttpURLConnection.HTTP_OK;
            }
        }
        lastRunTime = now;
    }
    
    @Override
    protected void onFinish() {
    }

    @Override
    protected void buildParams() {
        addCommonParams();
        addParam("at", accessToken);
        addParam("v", version);
        addParam(DATA_TYPE_KEY, dataType);
        addParam("rid", String.valueOf(regionId));
        addParam("vs", AppConfig.getVersionSign());
        
        // Deletes any leftover file for this region in the data directory before the request is
        // sent. This is the same directory that handleResponse writes to.
        String dataDir = mapManager.getDataDir();
        if (TextUtils.isEmpty(dataDir)) {
            return;
        }
        // The directory string and region<id>.meta are joined as they are, so region 12 gives
        // dataDir followed by region12.meta. handleResponse builds the same path.
        File dst = new File(dataDir + String.format("region%d.meta", regionId));
        if (dst.exists()) {
            dst.delete();
        }
    }
    
    @Override
    protected void buildRequest() {
        if (httpRequest == null) {
            httpRequest = new HttpRequest();
            httpRequest.setPost(true);
        }
        String url = String.format(AppConfig.getUrlFormat(), AppConfig.getAppInfo());
        httpRequest.setUrl(url); 
        
        httpRequest.setSession(session);
        httpRequest.setHeaders(extras);
    }
    
    @Override
    protected void handleResponse(ByteReader reader) throws IOException {
        super.handleResponse(reader);
        
        RawResponse rawResponse = null;
        CodeResponse codeResponse = null;
        
        // Entries typed 8193 are read as RawResponse and entries typed 21 as CodeResponse. A later
        // entry of either type replaces an earlier one.
        for (Response response : responses) {
            if (response.type == 8193) {
                rawResponse = (RawResponse)response;
            } else if (response.type == 21) {
                codeResponse = (CodeResponse)response;
            }
        }
        
        // Without a code response nothing is written or deleted.
        if (codeResponse == null) {
            return;
        }
        
        String dir = mapManager.getDataDir();
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        File dst = new File(dir + String.format("region%d.meta", regionId));
        
        if (codeResponse.getCode() == HttpURLConnection.HTTP_OK && rawResponse != null) {
            ByteReader stream = rawResponse.getStream();
            int length = stream.remaining();
            // A length of 0 still opens the file below, which leaves an empty file in place.
            if (length >= 0) {
                // The file is opened in append mode. Because buildParams deleted it first, one
                // response yields a file holding just this payload.
                FileOutputStream out = new FileOutputStream(dst, true);
                out.write(stream.getData(), stream.getPosition(), length);
                out.close();
                // The region is recorded as saved only when the request reports compressed
                // transfer; otherwise the file is written but not recorded.
                if (httpRequest.isCompressed()) {
                    mapManager.markRegionSaved(regionId);
                }
            }
        } else if (codeResponse.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && dst.exists()) {
            dst.delete();
        }
    }
    
    public int getRegionId() {
        return regionId;
    }
    
    @Override
    protected void checkState() throws LoadException {
    }
    
}
