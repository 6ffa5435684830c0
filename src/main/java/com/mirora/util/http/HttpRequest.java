/*
 * Performs one blocking HTTP GET or POST per execute call, configured beforehand through the
 * setters. Timeouts, optional deflate decoding and custom headers are applied, then the body
 * streams either to the DataListener or into the RequestSession. getContentType and isCompressed
 * describe the last reply, since execute overwrites both.
 */
package com.mirora.util.http;

import com.mirora.device.AppConfig;
import com.mirora.protocol.RequestSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * One HTTP exchange of a query: sends the form-encoded parameters and gathers the reply body in
 * the session, or hands it chunk by chunk to the data listener when one is set.
 */
public class HttpRequest {

    /** Content type of the binary block replies (md, rq, td); other replies are one codec value. */
    public static final String BLOCKS_TYPE = "application/x-mirora-blocks";

    /**
     * Receives the body in order, each chunk as its own array sized to the bytes read.
     */
    public interface DataListener {
        void onData(byte[] data);
    }

    private boolean post;
    private String url;
    private RequestSession session;
    private Map<String, String> headers;
    private DataListener dataListener;
    private String userAgent;
    private boolean acceptCompressed = true;
    /**
     * Set per reply from Content-Encoding, unlike acceptCompressed, which only shapes the request.
     */
    private boolean compressed;
    private String contentType;

    public void setPost(boolean post) {
        this.post = post;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSession(RequestSession session) {
        this.session = session;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public DataListener getDataListener() {
        return dataListener;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Whether to ask for a deflate-compressed reply (asked by default). */
    public void setCompressed(boolean compressed) {
        this.acceptCompressed = compressed;
    }

    /** Whether the last reply came compressed. */
    public boolean isCompressed() {
        return compressed;
    }

    public String getContentType() {
        return contentType;
    }

    /** Sends the form ("a=1&b=2") and reads the reply body; returns the HTTP status. */
    public int execute(String form) throws IOException {
        // Fails with IOException when AppConfig reports no connection, before any socket is
        // opened.
        if (!AppConfig.isConnected()) {
            throw new IOException("no network connection");
        }
        // For GET the form becomes the query string, so it must already be URL-encoded; for POST
        // it goes in the body.
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + form)
                .openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (acceptCompressed) {
            connection.setRequestProperty("Accept-Encoding", "deflate");
        }
        // Custom headers are set after the defaults, so they replace User-Agent or Accept-Encoding
        // of the same name; the POST Content-Type is set later still and wins.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try {
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            contentType = connection.getContentType();
            // Only a deflate encoding is unwrapped with InflaterInputStream; any other is passed
            // through as received.
            compressed = "deflate".equalsIgnoreCase(connection.getContentEncoding());
            // Statuses of 400 and up read the error stream, since getInputStream throws for them;
            // it may be null when there is no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                if (compressed) {
                    in = new InflaterInputStream(in);
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (dataListener != null) {
                        // The buffer is reused by the next read, so each chunk is copied first.
                        dataListener.onData(Arrays.copyOf(buffer, n));
                    } else {
                        // Without a listener the session must have been set, because every chunk
                        // is appended to it.
                        session.append(buffer, 0, n);
                    }
                }
                in.close();
            }
            return status;
        } finally {
            // Runs on every exit, including exceptions, to release the connection.
            connection.disconnect();
        }
    }
}
