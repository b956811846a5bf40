package uk.co.cyravan.assessoroffline.ws;

import android.os.Build;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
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

/**
 * Hands out the one HTTP client that all web service calls share. Its connection manager is
 * thread-safe, so several tasks can use the client at the same time.
 */
public class ConnectionFactory {

    private static HttpClient httpClient;

    public static synchronized HttpClient getConnection() {
        if (httpClient == null) {
            SSLSocketFactory sf = null;

            // Both branches enforce strict hostname verification. Before Gingerbread, the HTTPS
            // scheme uses MySSLSocketFactory over a keystore that load(null, null) initialises
            // empty; from Gingerbread on, the platform's default factory and trusted certificates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);
                    sf = new MySSLSocketFactory(trustStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                sf = SSLSocketFactory.getSocketFactory();
            }
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            // 30 * 1000 ms is a 30 second limit on opening the connection. No read timeout is set.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // The default ports apply only when a URL names none.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return httpClient;
    }
}
