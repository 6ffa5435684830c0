/*
 * Builds Apache HttpClient instances and runs requests, choosing between a direct connection and
 * the system's default proxy. createHttpClient sets HTTP/1.1, UTF-8, timeouts and a thread-safe
 * connection manager with http and https schemes. executeRequest tries one route and, on failure,
 * the other, recording in the static useProxy which route last worked so the next call tries it
 * first. isMobileNetwork decides whether the proxy route is considered at all.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpManager {

    static final String TAG = "HttpManager";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 20000;
    /**
     * Shared by all callers: true makes the next request on a mobile network with a proxy host go
     * through the proxy first; each successful execute in executeRequest sets it.
     */
    public static boolean useProxy = true;

    /**
     * Socket factory whose sockets come from its own TLS context, initialized with the default key
     * managers, trust managers and random source; the keystore handed to the superclass is not
     * used to create them.
     */
    private static class TlsSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over the already connected socket for the given host and port.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    public static HttpClient createHttpClient() {
        try {
            // The keystore is loaded empty, with null input and password.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The same params object goes to the client, so the timeouts set after the manager is
            // built still reach it.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any setup failure falls back to a default client without these timeouts or charset
            // settings.
            return new DefaultHttpClient();
        }
    }

    public static HttpResponse executeRequest(Context context,
            HttpClient httpClient,
            HttpUriRequest request,
            String urlString, String apiType)
            throws ClientProtocolException, IOException {
        HttpResponse response = null;

        // With no system proxy configured proxyHost is null, which sends the call down the direct
        // branch.
        String proxyHost = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();

        boolean isMobile = isMobileNetwork(context);
        // Direct first when not on mobile, when no proxy host exists, or when the last success was
        // direct.
        if (!isMobile || proxyHost == null || !useProxy) {
            // 先直接连接
            try {
                Log.d(HttpManager.TAG, "execute():apiType=" + apiType + ", proxyHost=" + null);
                response = httpClient.execute(request);
                // Recorded so the next call also starts direct.
                useProxy = false;
            } catch (IOException e) {

                // Only an IOException leads here; on a non-mobile network or without a proxy host
                // it is rethrown unchanged.
                if (isMobile && proxyHost != null) {
                    //如果执行的时候抛出异常，在mobile网络下，最后尝试一次代理
                    Log.d(HttpManager.TAG, "execute():apiType=" + apiType + ", proxyHost=" + proxyHost);
                    HttpHost proxy = new HttpHost(proxyHost, port,
                            "http");
                    // The proxy target is rebuilt from the URL with port 80, the host ending at the
                    // first "/" or with the URL; https URLs are not stripped.
                    String urlWithoutProto = urlString.replace("http://", "");
                    int slash = urlWithoutProto.indexOf("/");
                    String host = slash < 0 ? urlWithoutProto : urlWithoutProto.substring(0, slash);
                    HttpHost target = new HttpHost(host, 80, "http");
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                            proxy);
                    response = httpClient.execute(target, request);
                    // A proxy success makes the next mobile call try the proxy first; if this
                    // retry throws, the exception leaves the method.
                    useProxy = true;
                } else {
                    throw e;
                }
            }
        } else {
            // 上一次代理连接成功，先尝试代理
            Log.d(HttpManager.TAG, "execute():apiType=" + apiType + ", proxyHost=" + proxyHost);
            HttpHost proxy = new HttpHost(proxyHost, port,
                    "http");
            String urlWithoutProto = urlString.replace("http://", "");
            int slash = urlWithoutProto.indexOf("/");
            String host = slash < 0 ? urlWithoutProto : urlWithoutProto.substring(0, slash);
            HttpHost target = new HttpHost(host, 80, "http");
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    proxy);
            // Any exception from the proxy attempt, not only an IOException, falls back; the proxy
            // is cleared from the client params so the direct call skips it, and if that call also
            // throws, its exception propagates.
            try {
                response = httpClient.execute(target, request);
                useProxy = true;
            } catch (Exception e) {
                // 代理失败时改为直接连接
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
                Log.d(HttpManager.TAG, "execute():apiType=" + apiType + ", proxyHost=" + null);
                response = httpClient.execute(request);
                useProxy = false;
            }
        }
        return response;
    }

    /**
     * 查看是否为移动网络，即为mobile而不是wifi状态
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not mobile, which sends requests down the direct branch.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return false;
    }
}
