/*
 * Executes a request synchronously on the calling thread. execute starts a chain at index 0. Each
 * RealChain.proceed hands the next interceptor a chain one index further, and the chain past the
 * last interceptor calls send. send opens the connection with the client's timeouts and reads the
 * whole reply as a string.
 */
package games.my.mrgs.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

/**
 * Runs the request through the client's interceptors in order, then over HttpURLConnection.
 */
final class CallImpl implements Call {

    private final RestClient client;
    private final HttpRequest request;

    CallImpl(RestClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public HttpResponse execute() throws IOException {
        return new RealChain(0, request).proceed(request);
    }

    /**
     * Each link is immutable, so an interceptor may call proceed again or with a changed request,
     * and each call builds a fresh next link.
     */
    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            List<Interceptor> interceptors = client.interceptors;
            // Example: with two interceptors, index 0 runs the first with a chain at 1, which runs
            // the second with a chain at 2, and proceed at 2 sends.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            connection.setConnectTimeout(client.connectTimeout);
            connection.setReadTimeout(client.readTimeout);
            connection.setRequestMethod(request.method());
            for (MRGSPair<String, String> header : request.headers()) {
                connection.addRequestProperty(header.first, header.second);
            }
            HttpRequest.Body body = request.body();
            if (body != null) {
                // HttpURLConnection needs output mode on before the body stream can be opened.
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave.
                connection.setRequestProperty("Content-Type", body.contentType().value);
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    MRGSStreamUtils.closeSilently(out);
                }
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, since getInputStream throws
            // there. A null error stream gives an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    MRGSStreamUtils.copy(in, bytes);
                } finally {
                    MRGSStreamUtils.closeSilently(in);
                }
                // The reply is always decoded as UTF-8, whatever charset the server names.
                responseBody = bytes.toString("utf-8");
            }
            return new HttpResponse(code, connection.getResponseMessage(), responseBody);
        } finally {
            // Disconnect runs on every path, including when the write or the read throws.
            connection.disconnect();
        }
    }
}
