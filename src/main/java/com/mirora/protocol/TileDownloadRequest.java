/*
 * Downloads byte ranges of one region's tiles in a binary POST query and hands the received bytes
 * to a TileSaver. setTiles and setSink are expected before a run. buildParams turns the matching
 * tiles into off/len pairs. buildRequest attaches a listener so chunks can reach the sink while
 * they stream in. handleResponse passes the final payload to the sink and decides whether to call
 * finish. restart applies the same 30 s rule as the metadata query for recovering from a failed
 * status.
 */
package com.mirora.protocol;

import android.content.Context;

import com.mapengine.core.error.LoadException;
import com.mirora.atlas.TileDownload;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.response.CodeResponse;
import com.mirora.protocol.response.RawResponse;
import com.mirora.protocol.response.Response;
import com.mirora.util.ByteReader;
import com.mirora.util.http.HttpRequest;
import com.mirora.util.http.HttpRequest.DataListener;

import java.io.IOException;
import java.net.HttpURLConnection;

public class TileDownloadRequest extends BaseQuery {

    /**
     * Receives downloaded tile bytes: the tile list, the region id, a buffer and the offset where
     * tile data starts in it. A non-zero result from writeTiles in handleResponse ends the query.
     */
    public interface TileSaver {        
        int writeTiles(TileDownload[] tiles, int obj, byte[] bytes, int offset);
        void onError(int obj);
    }

    protected static final String API_VERSION = "1";
    
    private TileSaver sink;
    private TileDownload[] tiles;
    private int regionId;
    private String dataType;
    /**
     * Streaming callback. Chunks arriving after cancellation are dropped. While no response has
     * been parsed, each chunk goes to onBytes. Once responses exist, each non-empty chunk goes
     * straight to the sink at offset 0.
     */
    private DataListener dataListener = new DataListener() {

        @Override
        public void onData(byte[] data) {
            if (cancelled) {
                return;
            }
            if (responses.isEmpty()) {
                onBytes(data);
            } else if (data != null && data.length > 0) {
                if (sink != null) {
                    sink.writeTiles(tiles, regionId, data, 0);
                }
            }
        }
        
    };

    public TileDownloadRequest(Context context, CityDatabase mapManager, String dataType) {
        super(context, "td", API_VERSION);
        binary = true;
        session = new RequestSession();
        this.dataType = dataType;
    }

    public void setSink(TileSaver sink) {
        this.sink = sink;
    }

    public void setTiles(TileDownload[] tiles, int regionId) {
        this.tiles = tiles;
        this.regionId = regionId;
    }
    
    /**
     * Previous restart time in milliseconds. The value -1 means there was none, so the first
     * restart never clears a failed status.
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
            httpRequest = null;
            // Restarts at 10000 ms and 25000 ms differ by 15000, so the failed status stays and
            // only the connection is dropped.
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
    protected void checkState() throws LoadException {
    }

    @Override
    protected void buildParams() {
        addCommonParams();
        addParam("at", accessToken);
        addParam("v", version);
        addParam(RegionMetaRequest.DATA_TYPE_KEY, dataType);
        addParam("rid", String.valueOf(regionId));
        addParam("vs", AppConfig.getVersionSign());
        // request only the tiles of this region that share the first tile's version
        String versionChecked = null;
        int tileNum = 0;
        // setTiles must have run first. Only tiles of this region with a positive length count.
        // Example for region 5 with tiles A (version x), B (version y) and C (version x): A sets
        // versionChecked to x, B is skipped, C is added, and two off/len pairs plus vd=x are sent.
        for (TileDownload tile : tiles) {
            if (tile.getRid() == regionId && tile.getLength() > 0) {
                if (tileNum == 0) {
                    versionChecked = tile.getVersion();
                }
                String version = tile.getVersion();
                // Tiles match when both versions are equal or both are null. A null first version
                // therefore selects only null-version tiles and sends no vd.
                if ((versionChecked != null && versionChecked.equals(version)) || (versionChecked == null && version == null)) {
                    ++tileNum;
                    addParam("off", String.valueOf(tile.getOffset()));
                    addParam("len", String.valueOf(tile.getLength()));
                }
            }
        }
        if (versionChecked != null) {
            addParam("vd", versionChecked);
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
        // The listener lets streamed chunks reach the sink before handleResponse runs.
        httpRequest.setDataListener(dataListener);
        httpRequest.setHeaders(extras);
    }
    
    @Override
    protected void handleResponse(ByteReader reader) throws IOException {
        super.handleResponse(reader);
        
        RawResponse rawResponse = null;
        CodeResponse codeResponse = null;
        
        for (Response response : responses) {
            if (response.type == 8193) {
                rawResponse = (RawResponse)response;
            } else if (response.type == 21) {
                codeResponse = (CodeResponse)response;
            }
        }
        
        if (codeResponse == null) {
            return;
        }
        // Every path from here calls finish(), except when the sink returns 0; a missing code
        // response has already returned above without calling it.
        if (codeResponse.getCode() == HttpURLConnection.HTTP_OK && rawResponse != null) {
            ByteReader stream = rawResponse.getStream();
            byte[] data = stream.getData();
            if (data != null && data.length > 0) {
                if (sink != null) {
                    // Here the offset is the stream position, whereas streamed chunks are passed
                    // with offset 0.
                    int result = sink.writeTiles(tiles, regionId, data, stream.getPosition());
                    if (result != 0) {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else if (codeResponse.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // On 401 the sink is told which region failed before the query ends.
            sink.onError(regionId);
            finish();
        } else {
            finish();
        }
    }
}
