/*
 * Performs one HTTPS request to the backend and leaves the outcome in public fields (responseCode,
 * message, response, token, responseTime) for the caller to read afterwards. Three public entry
 * points build the query string and header list the same way, set up an HttpsURLConnection and
 * pass it to a private executor. The three request kinds are a request by method with a string
 * body, a POST whose body is a file encoded as Base64, and a GET whose body is streamed into a
 * file. Response bodies may arrive gzip-compressed, raw or hex-encoded, and they are decompressed
 * through GZIPCompression. Most I/O errors are caught and logged, so a responseCode still at 0
 * tells the caller that no status was received.
 */
package cz.jaldenix.lovcivrcholu.network;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.utils.GZIPCompression;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RestRequest {
    public String message;
    public String response;
    /**
     * Stays 0 unless a status is read, and executeBigFileRequest sets it back to 0 on I/O errors.
     * NetworkTask treats 0 as SERVER_DOWN.
     */
    public int responseCode = 0;
    public String errMessage;
    /**
     * Set only from the api-token response header of a 200 reply.
     */
    public String token;
    private static final String TAG = RestRequest.class.getSimpleName();

    public static final int CONNECTION_TIMEOUT = 60000;
    public static final int READ_TIMEOUT = 60000;
    private static final String LINE_FEED = "\r\n";
    /**
     * Kept in a field so that cancel(), possibly called from another thread, can disconnect the
     * request in flight.
     */
    private HttpsURLConnection connection;
    /**
     * Polled by the read loops in executeBigFileRequest and convertBitmapToString(File).
     */
    private boolean cancel = false;
    public long responseTime;

    @Override
    public String toString() {
        return "rC " + responseCode + ", m " + message + ", r " + response;
    }

    /*
        Formular POST
     */
    public void execute(String authHeaderValue, String urlString, ArrayList<Pair> headerFields, List<? extends Pair> queryParams, File file) throws Exception {
        // A caller-supplied list is changed in place: the auth, client and Content-Type headers
        // are appended to it.
        if (headerFields == null)
            headerFields = new ArrayList<>();

        if (authHeaderValue != null)
            headerFields.add(new Pair("Authorization", authHeaderValue));

        headerFields.add(new Pair("ClientPlatform", "Android"));
        headerFields.add(new Pair("ClientVersion", "1.8.3"));
        headerFields.add(new Pair("SystemVersion", "" + Build.VERSION.SDK_INT));

        String query = "";

        // Keys go in as they are and only values are URL-encoded, so each pair's second must be a
        // String. For example, [("a","x y"),("b","1")] becomes "?a=x+y&b=1". An empty list appends
        // a lone "?".
        if (queryParams != null) {
            query = query + "?";
            String parameter;
            for (Pair p : queryParams) {
                parameter = p.first + "="
                        + URLEncoder.encode((String) p.second, "UTF-8");
                query = query.length() > 1 ? query + "&" + parameter : query + parameter;
            }
        }

        URL url = new URL(urlString + query);
        this.connection = (HttpsURLConnection) url.openConnection();
        this.connection.setReadTimeout(READ_TIMEOUT);
        this.connection.setConnectTimeout(CONNECTION_TIMEOUT);
        // Always POST, whatever the caller wants, since the body is the encoded file.
        this.connection.setRequestMethod("POST");
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);
        this.connection.setRequestProperty("Connection", "Keep-Alive");

        // Set HTTP headers from header fields
        if (headerFields != null)
            for (Pair f : addCommonHeaderField(headerFields)) {
                this.connection.setRequestProperty((String) f.first, (String) f.second);
            }

        // The File argument selects the upload overload of executeRequest.
        executeRequest(this.connection, file);
    }

    public void execute(RequestMethod method, String authHeaderValue, String urlString, ArrayList<Pair> headerFields, List<? extends Pair> queryParams, String data) throws Exception {
        if (headerFields == null)
            headerFields = new ArrayList<>();

        if (authHeaderValue != null)
            headerFields.add(new Pair("Authorization", authHeaderValue));

        headerFields.add(new Pair("ClientPlatform", "Android"));
        headerFields.add(new Pair("ClientVersion", "1.8.3"));
        headerFields.add(new Pair("SystemVersion", "" + Build.VERSION.SDK_INT));

        String query = "";
        if (queryParams != null) {
            query = query + "?";
            String parameter;
            for (Pair p : queryParams) {
                parameter = p.first + "="
                        + URLEncoder.encode((String) p.second, "UTF-8");
                query = query.length() > 1 ? query + "&" + parameter : query + parameter;
            }
        }

        URL url = new URL(urlString + query);
        this.connection = (HttpsURLConnection) url.openConnection();
        this.connection.setReadTimeout(READ_TIMEOUT);
        this.connection.setConnectTimeout(CONNECTION_TIMEOUT);
        // The enum name is used as the HTTP verb, so the constants must match verb names.
        this.connection.setRequestMethod(method.name());

        // These flags line up with executeRequest. It reads a body only for 200 replies to methods
        // other than PUT and DELETE, and it writes only when data is non-empty.
        switch (method) {
            case POST:
                this.connection.setDoInput(true);
                this.connection.setDoOutput(true);
                break;
            case GET:
                this.connection.setDoInput(true);
                this.connection.setDoOutput(false);
                break;
            case PUT:
                this.connection.setDoInput(false);
                this.connection.setDoOutput(true);
                break;
            case DELETE:
                this.connection.setDoInput(false);
                this.connection.setDoOutput(false);
                break;
        }

        // Set HTTP headers from header fields
        if (headerFields != null)
            for (Pair f : addCommonHeaderField(headerFields)) {
                this.connection.setRequestProperty((String) f.first, (String) f.second);
            }
        executeRequest(this.connection, data);
    }

    /**
     * Appends to the list it is given and returns that same list, rather than a copy.
     */
    private ArrayList<Pair> addCommonHeaderField(ArrayList<Pair> headerFields) {
        headerFields.add(new Pair("Content-Type", "application/json"));
        return headerFields;
    }

    /**
     * path is the destination file. taskListener, if given, receives one message per chunk read.
     * NetworkTask passes null for it.
     */
    public void executeBigFile(String authHeaderValue, String path, String urlString, ArrayList<Pair> headerFields, List<? extends Pair> queryParams, String data, TaskListener taskListener) throws Exception {
        if (headerFields == null)
            headerFields = new ArrayList<>();

        if (authHeaderValue != null)
            headerFields.add(new Pair("Authorization", authHeaderValue));

        headerFields.add(new Pair("ClientPlatform", "Android"));
        headerFields.add(new Pair("ClientVersion", "1.8.3"));
        headerFields.add(new Pair("SystemVersion", "" + Build.VERSION.SDK_INT));


        String query = "";
        if (queryParams != null) {
            query = query + "?";
            String parameter;
            for (Pair p : queryParams) {
                parameter = p.first + "="
                        + URLEncoder.encode((String) p.second, "UTF-8");
                query = query.length() > 1 ? query + "&" + parameter : query + parameter;
            }
        }

        URL url = new URL(urlString + query);
        this.connection = (HttpsURLConnection) url.openConnection();
        this.connection.setReadTimeout(READ_TIMEOUT);
        this.connection.setConnectTimeout(CONNECTION_TIMEOUT);
        this.connection.setRequestMethod("GET");
        this.connection.setDoInput(true);
        this.connection.setDoOutput(false);

        // The same headers are appended a second time. Because setRequestProperty replaces by
        // name, each header is still sent with one value.
        if (authHeaderValue != null)
            headerFields.add(new Pair("Authorization", authHeaderValue));

        headerFields.add(new Pair("ClientPlatform", "Android"));
        headerFields.add(new Pair("ClientVersion", "1.8.3"));
        headerFields.add(new Pair("SystemVersion", "" + Build.VERSION.SDK_INT));

        // Set HTTP headers from header fields
        if (headerFields != null)
            for (Pair f : addCommonHeaderField(headerFields)) {
                this.connection.setRequestProperty((String) f.first, (String) f.second);
            }
        executeBigFileRequest(this.connection, path, taskListener);
    }

    /**
     * Time is measured from before the body is written until after the response is read.
     */
    private void executeRequest(HttpURLConnection connection, String data) {
        long time = System.currentTimeMillis();
        String serverURLDebug = connection.getRequestMethod() + " : " + connection.getURL().toString();
        try {
            // The body is written only when non-empty. Opening the output stream already connects,
            // and the later connect() call then has no effect.
            if (data != null && !data.isEmpty()) {
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = null;
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }

            connection.connect();

            this.responseCode = connection.getResponseCode();
            this.message = connection.getResponseMessage();
            // The status text itself is checked for gzip compression and decompressed when it is
            // compressed.
            if (this.message != null && this.message.length() != 0 && GZIPCompression.isCompressed(this.message.getBytes()))
                this.message = GZIPCompression.decompress(this.message.getBytes());

            // Only a 200 reply to a method other than DELETE or PUT has its body read. For
            // example, a 404 leaves response null and responseCode at 404.
            if (this.responseCode == 200 && connection.getRequestMethod().compareTo(RequestMethod.DELETE.name()) != 0 && connection.getRequestMethod().compareTo(RequestMethod.PUT.name()) != 0) {
                this.response = readResponse(connection, null);
                if (this.response != null && this.response.length() != 0 && GZIPCompression.isCompressed(this.response.getBytes()))
                    this.response = GZIPCompression.decompress(this.response.getBytes());
            }
            if (this.responseCode == 200 && connection.getHeaderField("api-token") != null)
                this.token = connection.getHeaderField("api-token");

            // Measured only on this success path; the catch blocks below measure it as well.
            responseTime = System.currentTimeMillis() - time;
            if (response != null) {
                // The logged body is cut to its first 200 characters.
                Log.v(TAG, serverURLDebug + " -> (" + responseTime + "ms)" + this.responseCode + ": " + this.message + " : " + (this.response.length() > 200 ? this.response.substring(0, 200) : this.response));
                if (data != null && !data.isEmpty()) Log.v(TAG, data);
            } else {
                Log.v(TAG, serverURLDebug + " -> (" + responseTime + "ms)" + this.responseCode + ": " + this.message);
                if (data != null && !data.isEmpty()) Log.v(TAG, data);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            responseTime = System.currentTimeMillis() - time;
            Log.v(TAG, serverURLDebug + " -> (" + responseTime + "ms)" + this.responseCode + ": " + this.message + " : " + (response != null && response.length() > 200 ? this.response.substring(0, 200) : this.response));
            if (data != null && !data.isEmpty()) Log.v(TAG, data);
        } catch (IOException e) {
            e.printStackTrace();
            responseTime = System.currentTimeMillis() - time;
            Log.v(TAG, serverURLDebug + " -> (" + responseTime + "ms)" + this.responseCode + ": " + this.message + " : " + (response != null && response.length() > 200 ? this.response.substring(0, 200) : this.response));
            if (data != null && !data.isEmpty()) Log.v(TAG, data);
        }
    }

    /**
     * The whole file is read into memory and sent as one Base64 string. A null or unreadable file
     * sends no body, but the request is still made.
     */
    private void executeRequest(HttpURLConnection connection, File file) {
        Log.v(TAG, connection.getURL().toString());

        try {
            if (file != null && file.canRead()) {
                String myString = convertBitmapToString(file);
                Log.v(TAG, "sending file:" + myString.getBytes().length + "b");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(myString);
                writer.flush();
                writer.close();
                os.close();
            }

            // The response code and body are read as in the string overload, except that a
            // compressed status text or body is not decompressed here.
            connection.connect();

            this.responseCode = connection.getResponseCode();
            this.message = connection.getResponseMessage();
            if (this.responseCode == 200 && connection.getRequestMethod() != RequestMethod.DELETE.name()) //formular delete nema
                this.response = readResponse(connection, null);
            if (this.responseCode == 200 && connection.getHeaderField("api-token") != null)
                this.token = connection.getHeaderField("api-token");

            Log.v(TAG, this.responseCode + ": " + this.message + " : " + this.response);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            //Exception is the superclass of all checked exceptions
            e.printStackTrace();
        }
    }

    private void executeBigFileRequest(HttpURLConnection connection, String path, TaskListener taskListener) {
        Log.v("executeBigFileRequest", connection.getRequestMethod());
        Log.v("executeBigFileRequest", connection.getURL().toString());
        try {
            connection.connect();
            this.responseCode = connection.getResponseCode();
            this.message = connection.getResponseMessage();

            // Only a 200 reply writes the file. Missing parent folders are created, and an
            // existing file at path is truncated by FileOutputStream.
            if (this.responseCode == 200) {
                //stahni soubor
                File file = new File(path);
                file.getParentFile().mkdirs();
                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                int i = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                    i++;
                    // progress in kilobytes, one per 1024-byte chunk
                    if (taskListener != null) taskListener.taskMessage(null, i + "KB");
                    // On cancel, the bytes written so far stay in the file and responseCode stays
                    // 200.
                    if (cancel) break;
                }
                fileOutputStream.close();
                inputStream.close();
            }
            // Logs every response header on both success and non-200 replies.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                Log.v(TAG, header.getKey() + ": " + header.getValue());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure, even after a 200, resets the code to 0, which NetworkTask counts as
            // a server-down result. Other exceptions are ignored and keep the code already read.
            this.responseCode = 0;
        } catch (Exception e) {
        }
    }


    //  READ THE RESPONSE  //
    private String readResponse(HttpURLConnection connection, TaskListener taskListener) throws IOException {
        // The whole body is read into a string through Tools.convertStreamToString, which is
        // passed the listener. Both callers here pass null as that listener.
        InputStream responseStream = connection.getInputStream();
        String response = Tools.convertStreamToString(responseStream, taskListener);
        // A body made only of hex digits is treated as hex-encoded gzip and decompressed only when
        // isCompressed says so. An all-digit body such as "42" also matches. An empty body does not
        // match and is returned as is.
        if (response.matches("^[0-9a-fA-F]+$")) {
            byte[] longArray = Tools.hexStringToByteArray(response);
            if (GZIPCompression.isCompressed(longArray)) {
                Log.v(TAG, "response is hex and compressed");
                response = GZIPCompression.decompress(longArray);
            } else {
                Log.v(TAG, "response is hex but not compressed");
            }
        }
        // The stream is closed only after decoding. If decoding throws, it stays open and the
        // error goes to the caller.
        responseStream.close();
        return response;
    }

    //Bitmap na base64 String
    public String convertBitmapToString(Bitmap bitmap) {
        // The image is re-encoded as a JPEG at quality 100, then Base64-encoded with NO_WRAP, so
        // the result is one line with no newlines.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] F_data = os.toByteArray();
        return Base64.encodeToString(F_data, Base64.NO_WRAP);
    }

    public String convertBitmapToString(File file) throws FileNotFoundException {
        // The file's raw bytes are encoded as they are, without being decoded as an image, so any
        // file type works.
        InputStream inputStream = new FileInputStream(file);
        byte[] b2 = new byte[8192];
        int bytesRead = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(b2)) != -1) {
                bos.write(b2, 0, bytesRead);
                // Stopping early encodes only the bytes read so far. A read error is logged and
                // does the same.
                if (cancel) break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] F_data = bos.toByteArray();
        return Base64.encodeToString(F_data, Base64.NO_WRAP);
    }

    /**
     * The flag is set only when a connection exists, so calling this before any execute method has
     * no effect.
     */
    public void cancel() {
        if (connection != null) {
            connection.disconnect();
            cancel = true;
        }
    }
}
