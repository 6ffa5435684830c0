package com.mirora.protocol;

import android.content.Context;

import com.mapengine.core.error.LoadException;
import com.mirora.device.AppConfig;
import com.mirora.protocol.codec.MapValue;
import com.mirora.protocol.response.CodeResponse;
import com.mirora.protocol.response.HeaderResponse;
import com.mirora.protocol.response.MapResponse;
import com.mirora.protocol.response.RawResponse;
import com.mirora.protocol.response.Response;
import com.mirora.util.ByteReader;
import com.mirora.util.ByteUtils;
import com.mirora.util.http.HttpRequest;
import com.pellatec.tiles.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A request to one service of the map server ("s" search, "b" bus, "t" route, "md"/"rq"/"td" map
 * data). A run builds the parameters through the hooks below, posts them and reads the reply:
 * one codec map (parseResponse, into responseData; SyncSession makes its response of it) or
 * binary blocks (handleResponse, into responses). Runs are synchronous; callers use workers.
 */
public class BaseQuery {

    private static final int RAW_BLOCK = 8193;

    protected final Context context;
    protected final String service;
    /** API version, sent as "v". */
    protected String version;
    protected String accessToken;
    /** Extra request headers. */
    protected Map<String, String> extras;

    public int cityCode;
    protected int pageNumber;
    private int requestType;

    private Params params = new Params();
    private Params sentParams;

    protected RequestSession session;
    protected HttpRequest httpRequest;
    /** The reply streams through a data listener (see onBytes). */
    protected boolean binary;
    protected boolean cancelled;

    protected int statusCode;
    private int errorCode;
    private volatile boolean running;
    private boolean finished;

    protected StatusResponse response;
    protected MapValue responseData;
    protected List<Response> responses = new ArrayList<Response>();

    public BaseQuery(Context context, String service) {
        this(context, service, null);
    }

    public BaseQuery(Context context, String service, String apiVersion) {
        this.context = context;
        this.service = service;
        this.version = apiVersion;
    }

    /** A copy goes on from the parameters as the original last sent them (its uuid too), e.g. for the next page. */
    public BaseQuery(BaseQuery copy) {
        this(copy.context, copy.service, copy.version);
        accessToken = copy.accessToken;
        extras = copy.extras;
        cityCode = copy.cityCode;
        pageNumber = copy.pageNumber;
        requestType = copy.requestType;
        // Copying sentParams keeps its uuid, so prepareUuid leaves it as it is and the server
        // answers from the same stored result.
        params = (copy.sentParams != null ? copy.sentParams : copy.params).copy();
    }

    public void execute() {
        restart();
    }

    public synchronized void restart() {
        requestData();
    }

    /** Runs the request on the calling thread; failures leave the response null and an error code. */
    public void requestData() {
        reset();
        running = true;
        if (session == null) {
            session = new RequestSession();
        }
        // Hooks work on a copy, and the finally block restores the caller's params. Otherwise svc,
        // at, v, uuid and defaults would pile up on every restart.
        Params callerParams = params;
        params = callerParams.copy();
        try {
            checkState();
            buildParams();
            fillDefaults();
            prepareUuid();
            encodeRequest();
            buildRequest();
            setupUrl();
            applyUserAgent();
            // Set before the call, so a copy made after a failed run still goes on from what was
            // sent.
            sentParams = params;
            statusCode = httpRequest.execute(params.encode());
            errorCode = statusCode;
            // A cancelled run leaves its body unread, and errorCode keeps the HTTP status.
            if (statusCode == 200 && !cancelled) {
                byte[] body = session.getData();
                if (HttpRequest.BLOCKS_TYPE.equals(httpRequest.getContentType())) {
                    handleResponse(new ByteReader(body, AppConfig.getCodecParam()));
                    for (Response block : responses) {
                        if (block instanceof CodeResponse) {
                            // With several code blocks, the last one wins.
                            errorCode = ((CodeResponse) block).getCode();
                        }
                    }
                } else if (body.length == 0) {
                    // By default this throws, and the catch turns it into errorCode -1.
                    parseEmptyResponse();
                } else {
                    parseResponse(body);
                    if (response != null) {
                        errorCode = response.getResultCode();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, a hook's included, ends here. statusCode keeps whatever it had, which
            // is 0 when the post never returned.
            Logger.warn("BaseQuery", service + ": " + e);
            errorCode = -1;
        } finally {
            params = callerParams;
            running = false;
            // Runs on success and on failure alike, after the caller's params are back.
            onFinish();
        }
    }

    /** Drops the results of the last run. */
    public void reset() {
        response = null;
        responseData = null;
        responses.clear();
        statusCode = 0;
        errorCode = 0;
        finished = false;
        if (session != null) {
            session.reset();
        }
    }

    protected void onFinish() {
    }

    /** Marks the run as ended by its reply handler. */
    protected void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    /** HTTP status of the last run, 0 when no reply came. */
    public int getResultCode() {
        return statusCode;
    }

    /** The code the last reply carried (status map or code block), else the HTTP status; -1 on failure. */
    public int getErrorCode() {
        return errorCode;
    }

    public StatusResponse getResponse() {
        return response;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setZoomLevel(int zoom) {
        setParam("z", String.valueOf(zoom));
    }

    protected void checkState() throws LoadException {
    }

    protected void buildParams() {
        addCommonParams();
        // addParam skips nulls, so a missing token or version is simply not sent.
        addParam("at", accessToken);
        addParam("v", version);
    }

    protected void addCommonParams() {
        setParam("svc", service);
        if (cityCode > 0) {
            setParam("city", String.valueOf(cityCode));
        }
    }

    protected void fillDefaults() {
    }

    /** Gives the request a uuid, under which the server keeps its result for later pages. */
    protected void prepareUuid() {
        if (!hasParameter("uuid")) {
            addParameter("uuid", UUID.randomUUID().toString().replace("-", ""));
        }
    }

    protected void encodeRequest() throws LoadException {
    }

    protected void buildRequest() {
        if (httpRequest == null) {
            httpRequest = new HttpRequest();
            httpRequest.setPost(true);
        }
        // The URL is rebuilt from AppConfig on every run.
        httpRequest.setUrl(String.format(AppConfig.getUrlFormat(), AppConfig.getUrlArgs()));
        httpRequest.setSession(session);
        httpRequest.setHeaders(extras);
    }

    protected void setupUrl() {
    }

    protected void applyUserAgent() {
        httpRequest.setUserAgent(System.getProperty("http.agent"));
    }

    /** Reads a codec reply, one map, into responseData; the subclasses read their result from it. */
    protected void parseResponse(byte[] bytes) throws LoadException {
        try {
            responseData = ByteUtils.deserialize(bytes).asMap();
        } catch (IOException e) {
            throw LoadException.wrap(e);
        }
    }

    protected void parseEmptyResponse() throws LoadException {
        throw new LoadException("empty response");
    }

    /** Reads a binary reply into responses, unless streaming (onBytes) has read it already. */
    protected void handleResponse(ByteReader reader) throws IOException {
        // A non-empty list means onBytes already read the blocks while streaming; reading them
        // again would add every block twice.
        if (responses.isEmpty()) {
            readBlocks(reader, responses);
        }
    }

    /**
     * Takes a streamed chunk of a binary reply. Chunks gather in the session until every block
     * before the raw one is read; the raw bytes read so far then go on to the data listener,
     * which takes the chunks after them directly.
     */
    protected void onBytes(byte[] data) {
        session.append(data, 0, data.length);
        // Each chunk rereads the whole buffer from the start into a local list. Only once the raw
        // block is reached do the blocks join responses, so partial reads never reach it.
        ByteReader in = new ByteReader(session.getData(), AppConfig.getCodecParam());
        List<Response> blocks = new ArrayList<Response>();
        try {
            if (!readBlocks(in, blocks)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        // The bytes past the point where the raw block's parse left off go on to the listener.
        int start = in.getPosition();
        byte[] rest = Arrays.copyOfRange(in.getData(), start, start + in.remaining());
        in.skip(rest.length);
        responses.addAll(blocks);
        if (rest.length > 0) {
            httpRequest.getDataListener().onData(rest);
        }
    }

    /**
     * Binary replies are a run of blocks, each a u16 type, an i32 length and that many bytes.
     * The raw block (type 8193) has no length: it is the rest of the reply, so it comes last.
     * Returns whether the raw block was reached; stops at an incomplete block.
     */
    private static boolean readBlocks(ByteReader in, List<Response> out) throws IOException {
        // Fewer than two bytes cannot hold a block type.
        while (in.remaining() >= 2) {
            int type = in.readUnsignedShort();
            Response block;
            if (type == RAW_BLOCK) {
                block = new RawResponse();
                block.type = type;
                block.parse(in);
                out.add(block);
                return true;
            }
            if (in.remaining() < 4) {
                // An incomplete header reads as "not yet"; in onBytes the next chunk retries from
                // the start.
                return false;
            }
            int length = in.readInt();
            // A negative length is treated like a short read and stops the loop.
            if (length < 0 || in.remaining() < length) {
                return false;
            }
            int start = in.getPosition();
            // Each block parses its own copy, so it cannot read past its length.
            byte[] payload = Arrays.copyOfRange(in.getData(), start, start + length);
            in.skip(length);
            if (type == 21) {
                block = new CodeResponse();
            } else if (type == 40) {
                block = new MapResponse(length);
            } else if (type == 20) {
                block = new HeaderResponse();
            } else {
                // Unknown types are skipped; their bytes are already consumed.
                continue;
            }
            block.type = type;
            block.parse(new ByteReader(payload, AppConfig.getCodecParam()));
            out.add(block);
        }
        return false;
    }

    public Params getParams() {
        return params;
    }

    /** Appends a parameter; a name may repeat. A null value adds nothing. */
    public void addParam(String name, String value) {
        if (value != null) {
            params.add(name, value);
        }
    }

    /** Sets a parameter, replacing any value it had. */
    public void setParam(String name, String value) {
        // Drops every earlier value of the name. A null value therefore just removes the name.
        params.remove(name);
        addParam(name, value);
    }

    protected void addParameter(String name, String value) {
        setParam(name, value);
    }

    public String getParam(String name) {
        return params.get(name);
    }

    protected String getParameter(String name) {
        return params.get(name);
    }

    protected boolean hasParam(String name) {
        // An empty string still counts as present.
        return params.get(name) != null;
    }

    protected boolean hasParameter(String name) {
        return hasParam(name);
    }

    protected void removeParameter(String name) {
        params.remove(name);
    }

    /** Throws when a required parameter is missing or empty; the optional ones may be left out. */
    protected void checkParameters(String[] required, String[] optional) throws LoadException {
        for (String name : required) {
            String value = params.get(name);
            if (value == null || value.length() == 0) {
                throw new LoadException("missing parameter " + name);
            }
        }
    }

    /** Request parameters in the order added. */
    public static class Params {
        private final ArrayList<String> names = new ArrayList<String>();
        private final ArrayList<String> values = new ArrayList<String>();

        public void add(String name, String value) {
            names.add(name);
            values.add(value);
        }

        /** The first value of the name, or null. */
        public String get(String name) {
            // With a repeated name only the first value is seen.
            int index = names.indexOf(name);
            return index < 0 ? null : values.get(index);
        }

        /** Removes every value of the name. */
        public void remove(String name) {
            // Walking backwards, a removal shifts only entries that have already been checked.
            for (int i = names.size() - 1; i >= 0; i--) {
                if (names.get(i).equals(name)) {
                    names.remove(i);
                    values.remove(i);
                }
            }
        }

        Params copy() {
            Params copy = new Params();
            copy.names.addAll(names);
            copy.values.addAll(values);
            return copy;
        }

        String encode() throws UnsupportedEncodingException {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    form.append('&');
                }
                // Form encoding with UTF-8; both names and values are encoded. No params give an
                // empty body.
                form.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(values.get(i), "UTF-8"));
            }
            return form.toString();
        }
    }
}
