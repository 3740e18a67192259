/*
 * Sends one HTTP request with HttpURLConnection to a URL fixed at construction and keeps the
 * outcome in fields for the getters. Callers first queue parameters and headers and set timeouts
 * or an output sink, then call Execute. GET and DELETE are sent with a plain content type and POST
 * with a multipart body, and all three meet in performRequest. That method writes any body, reads
 * the status, and copies a 200 body either to the sink or into the response string. It also
 * records the first value of each named response header, turning I/O failures into the timeout
 * flag instead of throwing them.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class MRGSRestClient {

    private static final String HTTPS_SCHEME = "https";
    private static final String MULTIPART_FORM_KEY_BOUNDARY = "boundary";

    /**
     * Each constant's toString gives the Content-Type value, and MULTIPART gets the boundary
     * appended by getBodyContentType.
     */
    public enum POSTType {
        PLAIN {
            @Override
            public String toString() {
                return "text/plain";
            }
        },
        FORM {
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    public enum RequestMethod {
        GET {
            public String toString() {
                return "GET";
            }
        },
        POST {
            public String toString() {
                return "POST";
            }
        },
        DELETE {
            public String toString() {
                return "DELETE";
            }
        }
    }

    private final String url;

    private final List<MRGSPair<String, String>> params = new ArrayList<MRGSPair<String, String>>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<MRGSPair<String, String>>();
    private final List<MRGSPair<String, String>> files = new ArrayList<MRGSPair<String, String>>();

    /**
     * When present, a 200 response body is streamed here instead of being stored in response.
     */
    private Optional<OutputStream> outputStream = Optional.empty();

    /**
     * Filled only on HTTP 200 with no output stream set; otherwise it keeps its prior value, which
     * is null before the first request.
     */
    private String response;
    private String message;
    private int responseCode;
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<MRGSPair<String, String>>();

    /**
     * Milliseconds, passed to setConnectTimeout and setReadTimeout respectively in openConnection.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;
    /**
     * Set by any IOException in performRequest, including a -1 response code, not only by socket
     * timeouts; nothing resets it to false.
     */
    private boolean timeout;
    private Optional<SSLSocketFactory> sslFactory = Optional.empty();

    /**
     * Fixed per instance from the clock at construction, e.g. mrgsclient-12345; the same value
     * goes into the Content-Type header and every part delimiter.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isTimeout() {
        return timeout;
    }

    /**
     * Pairs keep insertion order and duplicates are all sent; a non-empty list makes
     * addBodyIfExists open an output stream even for GET and DELETE.
     */
    public void AddParam(String name, String value) {
        MRGSPair<String, String> kv = new MRGSPair<String, String>(name, value);
        params.add(kv);
    }

    public void AddHeader(String name, String value) {
        MRGSPair<String, String> kv = new MRGSPair<String, String>(name, value);
        headers.add(kv);
    }

    public void setConnectionTimeout(int timeout) {
        this.timeoutConnection = timeout;
    }

    public void setSocketTimeout(int timeout) {
        this.timeoutSocket = timeout;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = Optional.of(outputStream);
    }

    /**
     * Each call opens a fresh connection; responseCode and message are overwritten, response only
     * on a 200, and responseHeaders accumulates across calls. POST always uses the multipart body.
     */
    public void Execute(RequestMethod method) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, MRGSRestClient.POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(method);
                break;
        }
    }

    private void performGET(RequestMethod method) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = openConnection(urlObj);
        conn.setRequestMethod(method.toString());
        performRequest(conn, POSTType.PLAIN);
    }

    private void performDELETE(RequestMethod method) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = openConnection(urlObj);
        conn.setRequestMethod(method.toString());
        performRequest(conn, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod method, POSTType type) throws UnsupportedEncodingException,
            MalformedURLException, IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = openConnection(urlObj);
        conn.setRequestMethod(method.toString());
        performRequest(conn, type);
    }

    private void performRequest(HttpURLConnection conn, MRGSRestClient.POSTType type) {

        MRGSLog.vp("MRGSRestClient performRequest: " + conn.getURL());

        for (MRGSPair<String, String> entry : headers)
            conn.addRequestProperty(entry.first, entry.second);

        InputStream in = null;
        try {
            addBodyIfExists(conn, type);
            responseCode = conn.getResponseCode();

            // -1 means no valid HTTP status line; the thrown IOException lands in the catch below
            // and sets timeout.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            message = conn.getResponseMessage();
            // Only 200 reads the body; other statuses such as 201 or 404 leave in null, so
            // response is untouched while headers are still collected.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                in = conn.getInputStream();
            }
            if (null != in) {
                if (outputStream.isPresent()) {
                    MRGSStreamUtils.copy(in, outputStream.get());
                }
                else {
                    response = convertStreamToString(in);
                }
            }

            // Header values beyond the first are dropped, and the null key, which holds the status
            // line, is skipped.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    MRGSPair<String, String> kv = new MRGSPair<String, String>(entry.getKey(), entry.getValue().get(0));
                    responseHeaders.add(kv);
                }
            }
        } catch (SocketTimeoutException e) {
            timeout = true;
        } catch (IOException e) {
            timeout = true;
        } catch (Throwable e) {
            // Any other throwable, for example an IndexOutOfBoundsException from a header with an
            // empty value list, is logged and clears both response fields; timeout stays as it
            // was.
            MRGSLog.error(e.getMessage(), e);
            response = null;
            responseHeaders = null;
        } finally {
            try {
                if (null != in)
                    in.close();
                // disconnect runs even after an exception, so the connection is released on every
                // path.
                conn.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection connection = createConnection(url);

        connection.setConnectTimeout(timeoutConnection);
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        if (HTTPS_SCHEME.equals(url.getProtocol()) && sslFactory.isPresent()) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory.get());
        }

        return connection;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        // The "mrgs.backend" setting that points the SDK's hosts at a local backend takes the web
        // APIs (Graph and others) there too, path and query kept.
        String backend = System.getProperty("mrgs.backend");
        if (backend != null && !backend.isEmpty()) {
            url = new URL("http://" + backend + url.getFile());
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide follow-redirects default onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String getBodyContentType(MRGSRestClient.POSTType type) {
        if (type == POSTType.MULTIPART) {
            // With no space before the key this yields, e.g., multipart/form-data;
            // charset=utf-8;boundary=mrgsclient-12345.
            return type.toString() + ";" + MULTIPART_FORM_KEY_BOUNDARY + "=" + boundary;
        }

        return type.toString();
    }

    private void addBodyIfExists(HttpURLConnection conn, MRGSRestClient.POSTType type) {
        // With neither params nor files, no Content-Type is added and no body is written. For
        // PLAIN the stream is opened and closed with no bytes, since the switch only handles FORM
        // and MULTIPART.
        if (params.size() > 0 || files.size() > 0) {
            conn.setDoOutput(true);
            conn.addRequestProperty("Content-Type", getBodyContentType(type));

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(conn.getOutputStream());

                switch (type) {
                    case FORM:
                        addFormBody(wr);
                        break;
                    case MULTIPART:
                        addMultipartBody(wr);
                        break;
                }

            } catch (IOException e) {
                // Write errors are logged, not thrown, so performRequest still goes on to read the
                // response code.
                MRGSLog.error("Error adding POST body", e);
            } finally {
                if (null != wr) {
                    try {
                        wr.flush();
                        wr.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Builds name=value pairs joined by ampersands, e.g. a=1 and b=2 give a=1&b=2; nothing is
     * URL-encoded and writeBytes keeps only the low byte of each char.
     */
    private void addFormBody(DataOutputStream out) throws IOException {
        Iterator<MRGSPair<String, String>> params = this.params.iterator();
        if (!params.hasNext()) {
            return;
        }

        MRGSPair<String, String> param = params.next();
        out.writeBytes(param.first);
        out.writeBytes("=");
        out.writeBytes(param.second);

        while (params.hasNext()) {
            param = params.next();
            out.writeBytes("&");
            out.writeBytes(param.first);
            out.writeBytes("=");
            out.writeBytes(param.second);
        }
    }

    /**
     * Text parts come before file parts, and the closing delimiter is the boundary with two dashes
     * on both sides.
     */
    private void addMultipartBody(DataOutputStream out) throws IOException {
        writeMultipartText(out);
        writeMultipartFiles(out);
        out.writeBytes("--" + boundary + "--" + "\r\n");
    }

    private void writeMultipartText(DataOutputStream out) throws IOException {
        for (MRGSPair<String, String> param : params) {
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + "\r\n");
            out.writeBytes("\r\n");
            // Values are written as UTF-8, while the names above go through writeBytes, which
            // keeps only each char's low byte.
            out.write((param.second + "\r\n").getBytes("UTF-8"));
        }
    }

    private void writeMultipartFiles(DataOutputStream out) throws IOException {
        for (MRGSPair<String, String> param : files) {
            String paramName = param.first;
            // The second of each pair is a file path, and its base name becomes the filename sent
            // in the part header.
            File file = new File(param.second);
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));

            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + file.getName() + "\"" + "\r\n");
            out.writeBytes("Content-Type: application/octet-stream" + "\r\n");
            out.writeBytes("\r\n");

            // File bytes are copied raw, and the CRLF after them separates the content from the
            // next delimiter.
            MRGSStreamUtils.copy(fileIn, out);
            out.writeBytes("\r\n");
            fileIn.close();
        }
    }

    /**
     * Lines are joined with no separator and the result trimmed, so a, newline, b, newline becomes
     * ab. A read error is logged and whatever was read so far is returned, and the stream is
     * closed either way.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        return sb.toString().trim();
    }
}
