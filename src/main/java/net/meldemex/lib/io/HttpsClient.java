/*
 * Performs HTTP and HTTPS GET and POST requests over HttpURLConnection, retrying on I/O errors,
 * and returns the response body as a string. get, send and postJson all end in requestWithRetry,
 * which opens each attempt through openConnection. The first call to openConnection builds a
 * socket factory that checks server certificates with the system trust manager and installs it as
 * the process-wide default for HttpsURLConnection. Successful text/plain responses are
 * Base64-decoded and decrypted through SecureJsonStore before being returned. Settings live in
 * instance fields changed by chained setters, and getInstance supplies a shared default instance.
 */
package net.meldemex.lib.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for HTTP(s) requests with retries.
 */
public class HttpsClient {

    /**
     * Created lazily by getInstance. It is volatile so that the double-checked locking there never
     * sees a partly built object.
     */
    private static volatile HttpsClient instance;

    private String userAgent = "HttpsClient";
    private String charset = "UTF-8";
    private String contentType = "application/json; charset=utf-8";
    /**
     * Applied to both the connect and the read timeout of each connection.
     */
    private int timeoutMs = 10000;
    /**
     * Total number of attempts, not extra retries. A value of 2 means one request plus at most one
     * retry, and any value below 2 gives a single attempt.
     */
    private int retryCount = 2;
    /**
     * Built on the first request by openConnection and kept for this instance only.
     */
    private SSLSocketFactory socketFactory;
    private boolean debug = false;
    /**
     * When true, the server check also tests the first certificate's validity dates before the
     * system check runs.
     */
    private boolean checkCertValidity = false;

    /**
     * The setters only re-assign the field values declared above, so a new instance starts with
     * those defaults.
     */
    private HttpsClient() {
        setRetryCount(retryCount);
        setDebug(debug);
        setTimeout(timeoutMs);
        setUserAgent(userAgent);
    }

    /**
     * Default Http(s) client.
     */
    public static HttpsClient getInstance() {
        // The unlocked check avoids synchronizing once the instance exists. The second check
        // inside the lock stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (HttpsClient.class) {
                if (instance == null)
                    instance = new HttpsClient();
            }
        }
        return instance;
    }

    /**
     * Create new instance of http(s) client with custom parameters.
     */
    public static HttpsClient create(int timeoutMs, int retryCount, String charset) {
        // Only timeout, attempt count and charset differ from the defaults; user agent, content
        // type and debug keep their initial values. The new instance has its own null
        // socketFactory, so its first request builds a new factory and installs it as the
        // process-wide default again.
        HttpsClient res = new HttpsClient();
        res.timeoutMs = timeoutMs;
        res.retryCount = retryCount;
        res.charset = charset;
        return res;
    }

    /**
     * Closes quietly.
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and a failure while closing is printed and swallowed so it never
        // replaces the outcome of the surrounding code.
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Read all available bytes from {@code InputStream} and returns them
     * as byte array.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // Starts empty and grows only when full, so an empty stream costs one 1024-byte allocation
        // and returns a zero-length array.
        byte[] buffer = new byte[0];
        int bufLen = 0;
        int max = Integer.MAX_VALUE;
        while (bufLen < max) {
            int spaceLeftInBuffer;
            if (bufLen >= buffer.length) {
                // Each growth adds the current length plus 1024, so sizes go 0, 1024, 3072, 7168.
                // Capacity therefore roughly doubles and few copies are needed.
                int sizeIncrement = buffer.length + 1024;
                // Caps growth so that bufLen plus the read size never exceeds Integer.MAX_VALUE,
                // which is also the bound that ends the loop.
                int spaceLeftInStream = max - bufLen;
                spaceLeftInBuffer = Math.min(spaceLeftInStream, sizeIncrement);
                if (buffer.length < bufLen + spaceLeftInBuffer) {
                    buffer = Arrays.copyOf(buffer, bufLen + spaceLeftInBuffer);
                }
            } else {
                spaceLeftInBuffer = buffer.length - bufLen;
            }
            // Reads into the free tail of the buffer. A short read leaves space that the next pass
            // fills through the else branch.
            int bytesRead = inputStream.read(buffer, bufLen, spaceLeftInBuffer);
            if (bytesRead < 0) {
                break;
            } else {
                bufLen += bytesRead;
            }

        }
        // Trims the result to the bytes actually read; for example, a 1500-byte body in a
        // 3072-byte buffer is copied down to 1500 bytes. A buffer filled exactly is returned
        // without copying.
        return buffer.length == bufLen ? buffer : Arrays.copyOf(buffer, bufLen);
    }

    /**
     * Send request to given URL with given headers, parameters
     * and content type. Only I/O errors are retried; a response code
     * other than 200 fails at once.
     */
    private String requestWithRetry(String url, Map<String, String> headers, byte[] data, String contentType) throws URISyntaxException, IOException {
        // Counts the attempts made; with retryCount 2 the loop runs at most twice.
        int n = 0;
        BufferedInputStream inputS = null;
        IOException error = null;
        do {
            inputS = null;
            DataOutputStream outputS = null;
            HttpURLConnection connection;
            try {
                connection = openConnection(url, headers);
                // A non-null body turns the request into a POST; with no body, HttpURLConnection
                // keeps its default GET.
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    // The fallback is assigned to the parameter itself, so it also holds for later
                    // attempts. Because this header is set after the custom headers, it replaces
                    // any Content-Type among them.
                    if (contentType == null)
                        contentType = "application/x-www-form-urlencoded";
                    connection.setRequestProperty("Content-Type", contentType);
                    outputS = new DataOutputStream(connection.getOutputStream());
                    outputS.write(data);
                    outputS.flush();
                }
                int code = connection.getResponseCode();
                if (debug)
                    Log.d("HttpsClient", "Response code: " + code);
                String responseType = connection.getContentType();
                if (debug)
                    Log.d("HttpsClient", "Response type: " + responseType);
                // Only 200 is read. Any other code, including 204 or 304, breaks out of the loop
                // and is thrown without a retry.
                if (code == HttpURLConnection.HTTP_OK) {
                    // Get Response
                    inputS = new BufferedInputStream(connection.getInputStream());
                    // Read response
                    String res = new String(readBytes(inputS), "UTF-8");
                    // The body is always decoded as UTF-8, whatever the charset field says. The
                    // media type is lowercased with Locale.US, so "Text/Plain; charset=utf-8" also
                    // matches.
                    if (responseType != null) {
                        // Plain text responses are Base64-encoded and encrypted
                        if (responseType.toLowerCase(Locale.US).contains("text/plain")){
                            res = SecureJsonStore.decryptBase64(res);
                        }
                    }
                    return res;
                } else {
                    error = new IOException("Received response code:" + code);
                    break;
                }
            } catch (IOException ex) {
                // I/O errors such as timeouts or refused connections are kept, and the loop tries
                // again while attempts remain. The last such error is thrown after the loop.
                error = ex;
            } catch (Throwable ex) {
                if (debug)
                    Log.w("HttpsClient", "Request " + url + " exception:\r\n" + ex.getMessage());
                throw new IOException(ex.getMessage());
            } finally {
                // Both streams are closed on every path, including the early return of a
                // successful response.
                if (inputS != null)
                    closeQuietly(inputS);
                if (outputS != null)
                    closeQuietly(outputS);
            }
            n++;
        } while (n < retryCount);
        // Reached only after a non-200 break or after every attempt failed with an I/O error, so
        // error is set on both paths.
        throw error;
    }

    private HttpURLConnection openConnection(String url, Map<String, String> headers) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // The factory is built once per instance. Installing it as the default affects every
        // HttpsURLConnection opened later in the process, while plain http URLs do not use it.
        if (socketFactory == null) {
            socketFactory = createSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        }
        URL requestUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);
        // Custom headers are applied after the User-Agent, so a "User-Agent" entry in headers
        // overrides userAgent.
        connection.setRequestProperty("User-Agent", userAgent);
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        return connection;
    }


    /**
     * Create socket factory which checks server certificates
     * against the system trust store.
     */
    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // Initializing with a null KeyStore selects the system's default trusted certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        // Takes the first trust manager, which the cast requires to be an X509TrustManager. The
        // wrapper below defers to it for the real chain check.
        final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        SSLContext sslcontext = SSLContext.getInstance("SSL");
        sslcontext.init(null,
                new TrustManager[]{new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        if (checkCertValidity)
                            if (debug)
                                Log.w("HttpsClient", "Client certificate checking:" + authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        // The optional date check covers only certs[0], the server's own
                        // certificate; an expired or not-yet-valid certificate is rejected before
                        // the system check.
                        if (checkCertValidity) {
                            try {
                                certs[0].checkValidity();
                            } catch (Exception e) {
                                throw new CertificateException("Server certificate not valid or trusted.");
                            }
                        }
                        // Always runs, so the chain must be trusted by the system store whether or
                        // not the date check ran.
                        systemTrustManager.checkServerTrusted(certs, authType);
                    }
                }},
                new SecureRandom());
        return sslcontext.getSocketFactory();
    }

    /**
     * Get data from given URL.
     *
     * @see #send(String, Map, byte[], String)
     */
    public String get(String url, Map<String, String> headers) throws URISyntaxException, IOException {
        if (debug)
            Log.d("HttpsClient", "GETTING:" + url);
        // Passing null data and content type makes requestWithRetry issue a GET.
        String response = requestWithRetry(url, headers, null, null);
        if (debug)
            Log.d("HttpsClient", "RESPONSE:" + response);
        return response;
    }

    /**
     * Send data to given URL.
     *
     * @param url         URL to send to
     * @param headers     headers to add to request
     * @param data        data to send
     * @param contentType content type of data
     */
    public String send(String url, Map<String, String> headers, byte[] data, String contentType) throws URISyntaxException, IOException {
        // A null contentType falls back to form encoding inside requestWithRetry.
        return requestWithRetry(url, headers, data, contentType);
    }


    /**
     * Posts JSON data to given URL.
     *
     * @param url  URL to post to
     * @param data JSON data to send
     * @see #send(String, Map, byte[], String)
     */
    public String postJson(String url, JSONObject data) throws URISyntaxException, JSONException, IOException {
        // A null body is sent as "{}".
        if (data == null)
            data = new JSONObject();
        if (debug) {
            Log.d("HttpsClient", "POSTING to:" + url);
            Log.v("HttpsClient", data.toString());
        }
        // The body is encoded with the charset field, and the Content-Type header comes from the
        // contentType field. No custom headers are sent.
        String response = send(url, null, data.toString().getBytes(charset), contentType);
        if (debug)
            Log.d("HttpsClient", "RESPONSE:" + response);
        return response;
    }

    /**
     * The setters return this for chaining, and a change applies to requests started afterwards.
     */
    public HttpsClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public HttpsClient setUserAgent(String newValue) {
        this.userAgent = newValue;
        return this;
    }

    public HttpsClient setDebug(boolean newValue) {
        this.debug = newValue;
        return this;
    }

    /**
     * Applies to connections opened afterwards, as both the connect and the read timeout.
     */
    public HttpsClient setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }
}
