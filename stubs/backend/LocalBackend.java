// Stand-in for the SDK's backend server, which can't be had here (see the class comment).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's backend (and any web API the SDK calls): a local HTTP server on a free
 * port of 127.0.0.1. It records every request it gets and answers with what the test or example
 * handed it through {@link #answer}; a request nothing was handed for gets 404. Starting it sets
 * the system property "mrgs.backend" that points the SDK's hosts here.
 */
public final class LocalBackend {

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /**
         * Query and form-encoded body fields, decoded.
         */
        public Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            parse(query, fields);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body, fields);
            }
            return fields;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body;
        }

        private static void parse(String text, Map<String, String> into) {
            for (String part : text.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }
    }

    private static LocalBackend instance;

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Object[]> answers = new LinkedHashMap<>();

    private LocalBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the one stand-in of this process (once) and points the SDK's hosts at it.
     */
    public static synchronized LocalBackend get() throws IOException {
        if (instance == null) {
            instance = new LocalBackend();
        }
        System.setProperty("mrgs.backend", "127.0.0.1:" + instance.server.getAddress().getPort());
        return instance;
    }

    /**
     * Clears what was recorded and every answer handed in.
     */
    public synchronized void reset() {
        requests.clear();
        answers.clear();
    }

    /**
     * Answers with code and body every request whose "path?query" contains match, until
     * answered otherwise.
     */
    public synchronized void answer(String match, int code, String body) {
        answers.remove(match);
        answers.put(match, new Object[]{code, body});
    }

    public synchronized List<Request> requests(String match) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if ((request.path + "?" + request.query).contains(match)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits until count requests containing match have come, and returns them.
     */
    public synchronized List<Request> await(String match, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Request> found;
        while ((found = requests(match)).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("expected " + count + " request(s) with " + match + ", got " + requests);
            }
            wait(left);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>(exchange.getRequestHeaders()),
                body.toString("UTF-8"));
        int code = 404;
        String reply = "";
        synchronized (this) {
            for (Map.Entry<String, Object[]> answer : answers.entrySet()) {
                if ((request.path + "?" + request.query).contains(answer.getKey())) {
                    code = (Integer) answer.getValue()[0];
                    reply = (String) answer.getValue()[1];
                }
            }
            requests.add(request);
            notifyAll();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
