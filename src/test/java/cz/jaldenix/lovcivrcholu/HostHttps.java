/*
 * Routes every https URL opened in the test JVM through the JDK's own https handler and wraps each
 * resulting connection in this class. The wrapper forwards almost every call to the JDK connection
 * it holds. It swallows setDoInput and always reports doInput as true, so code that turns input
 * off can still read the status and body afterwards. install must run before the https URLs that
 * should be wrapped are created; it registers the process-wide URL stream handler factory once and
 * marks that in the system properties.
 */
package cz.jaldenix.lovcivrcholu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Host part of the Android stand-in (Robolectric runs the app on the JDK's HTTP stack): Android's
 * HTTP stack reads the status of a request made with doInput=false (the app's PUT and DELETE),
 * the JDK's refuses it. This https handler hands out the JDK's own connection, wrapped so that
 * reading stays allowed, as on the device. Needs
 * --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED (surefire's argLine).
 */
final class HostHttps extends HttpsURLConnection {

    /**
     * The JDK connection that does the real work; every overridden method except the doInput pair
     * reads or writes it.
     */
    private final HttpsURLConnection c;

    /**
     * Idempotent per JVM: the marker lives in the system properties rather than a static field, so
     * a copy of this class loaded by another class loader still sees it, and
     * URL.setURLStreamHandlerFactory, which throws an Error once a factory is set, is never
     * reached twice.
     */
    static synchronized void install() {
        if (System.getProperties().get(HostHttps.class.getName()) != null) {
            return;
        }
        try {
            // The JDK's https handler is created reflectively because it is not public API; any
            // reflective failure surfaces as the IllegalStateException below.
            URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getConstructor().newInstance();
            // Returning null for every other protocol leaves those to the JDK's defaults.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Passing the JDK handler explicitly to the URL constructor keeps this new URL
                    // from going back through the factory, which would otherwise wrap without end.
                    return new HostHttps((HttpsURLConnection) new URL(null, u.toString(), jdk).openConnection());
                }
            });
            // Set only after the factory is in place, so a failed attempt can be tried again.
            System.getProperties().put(HostHttps.class.getName(), Boolean.TRUE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The superclass gets the same URL so getURL agrees with the delegate; members not overridden
     * here still use the wrapper's own inherited state, which c never sees.
     */
    private HostHttps(HttpsURLConnection c) {
        super(c.getURL());
        this.c = c;
    }

    /**
     * The delegate keeps URLConnection's default doInput of true, so getInputStream and
     * getResponseCode still work after a caller has turned input off.
     */
    @Override public void setDoInput(boolean doInput) { /* reading the answer stays allowed, as on Android */ }
    @Override public boolean getDoInput() { return true; }
    /**
     * Everything from here on forwards one to one to c, so request setup, streams, headers and TLS
     * details all come from the JDK connection.
     */
    @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
    @Override public boolean getDoOutput() { return c.getDoOutput(); }
    @Override public void connect() throws IOException { c.connect(); }
    @Override public void disconnect() { c.disconnect(); }
    @Override public boolean usingProxy() { return c.usingProxy(); }
    @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
    @Override public String getRequestMethod() { return c.getRequestMethod(); }
    @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
    @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
    @Override public InputStream getErrorStream() { return c.getErrorStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
    @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
    @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
    @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
    @Override public int getReadTimeout() { return c.getReadTimeout(); }
    @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
    @Override public boolean getUseCaches() { return c.getUseCaches(); }
    @Override public void setIfModifiedSince(long t) { c.setIfModifiedSince(t); }
    @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
    @Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
    @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
    @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
    @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
    @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
    @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
    @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
    @Override public long getHeaderFieldDate(String k, long d) { return c.getHeaderFieldDate(k, d); }
    @Override public int getContentLength() { return c.getContentLength(); }
    @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
    @Override public String getContentType() { return c.getContentType(); }
    @Override public String getContentEncoding() { return c.getContentEncoding(); }
    @Override public long getLastModified() { return c.getLastModified(); }
    @Override public long getDate() { return c.getDate(); }
    @Override public String getCipherSuite() { return c.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
    @Override public void setHostnameVerifier(HostnameVerifier v) { c.setHostnameVerifier(v); }
    @Override public HostnameVerifier getHostnameVerifier() { return c.getHostnameVerifier(); }
    @Override public void setSSLSocketFactory(SSLSocketFactory f) { c.setSSLSocketFactory(f); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return c.getSSLSocketFactory(); }
    /**
     * Shows the delegate, so logs and assertion messages name the real JDK connection.
     */
    @Override public String toString() { return c.toString(); }
}
