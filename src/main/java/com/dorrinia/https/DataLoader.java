/*
 * Sends a form-encoded HTTPS POST with the caller's name/value pairs plus app fields and returns
 * the raw response. secureLoadData builds a TLS context with the platform's default key and trust
 * managers, wraps it in CustomSSLSocketFactory and registers it for https on port 443. It then
 * posts the form and returns the HttpResponse without reading it.
 */
package com.dorrinia.https;

import com.dorrinia.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataLoader
{
    /**
     * Appends to the caller's list, so the list must be modifiable, and reusing one list across
     * calls adds the app fields again each time. Every call builds a new client.
     */
    public HttpResponse secureLoadData(String url, List<NameValuePair> nameValuePair) throws ClientProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException, UnrecoverableKeyException
    {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());

        HttpClient client = new DefaultHttpClient();
        SSLSocketFactory sslSocketFactory = new CustomSSLSocketFactory(ctx);
        // Hostname checking is set to the library's browser-compatible mode.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        ClientConnectionManager clientConnectionManager = client.getConnectionManager();
        SchemeRegistry sr = clientConnectionManager.getSchemeRegistry();
        // Register the custom SSL socket factory for https on port 443
        sr.register(new Scheme("https", sslSocketFactory, 443));
        // The new client shares the connection manager, so the https scheme registered above
        // applies to it.
        DefaultHttpClient sslClient = new DefaultHttpClient(clientConnectionManager, client.getParams());

        // The gcm_id field is sent only when an id is stored; app_name is always added.
        if (!Utils.GCM_ID.equals("")) {
            nameValuePair.add(new BasicNameValuePair("gcm_id", Utils.GCM_ID));
        }
        nameValuePair.add(new BasicNameValuePair("app_name", "click_cash_miner"));

        // Encodes the pairs as UTF-8 form data.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

        HttpPost httpPost = new HttpPost(new URI(url));
        httpPost.setHeader("Accept", "application/json");
        httpPost.setEntity(entity);

        // Runs synchronously on the calling thread; the caller must read or consume the response
        // entity.
        return sslClient.execute(httpPost);
    }
}
