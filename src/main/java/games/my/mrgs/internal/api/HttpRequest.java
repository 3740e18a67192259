/*
 * Describes one HTTP call. A Builder collects the URL, headers and optional body, and build()
 * refuses to finish without a URL. newBuilder() seeds a fresh Builder from an existing request, so
 * a changed copy can be made while the original stays as it is. The method is never stored; it
 * follows from whether a body is present.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import games.my.mrgs.utils.MRGSPair;

/**
 * A request for RestClient: a URL, headers and an optional body; with a body it is a POST.
 */
public final class HttpRequest {

    final URL url;
    final Body body;
    final List<MRGSPair<String, String>> headers;

    HttpRequest(Builder builder) {
        url = builder.url;
        body = builder.body;
        // Copies the builder's list, so headers added to the builder after build() do not reach
        // this request.
        headers = new ArrayList<>(builder.headers);
    }

    public URL url() {
        return url;
    }

    public Body body() {
        return body;
    }

    public String method() {
        // Any body, even one with empty content, means POST. A GET with a body or a POST without
        // one cannot be expressed.
        return body != null ? "POST" : "GET";
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Body {
        final MediaType contentType;
        final byte[] content;

        private Body(MediaType contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }

        public static Body create(MediaType contentType, String content) {
            // The text is always encoded as UTF-8, whatever the platform default is. A null
            // content throws NullPointerException here.
            return new Body(contentType, content.getBytes(Charset.forName("utf-8")));
        }

        public MediaType contentType() {
            return contentType;
        }

        public void writeTo(OutputStream out) throws IOException {
            out.write(content);
        }
    }

    public static final class Builder {
        URL url;
        Body body;
        final List<MRGSPair<String, String>> headers = new ArrayList<>();

        public Builder() {
        }

        Builder(HttpRequest request) {
            url = request.url;
            body = request.body;
            headers.addAll(request.headers);
        }

        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                // A bad URL fails at once with an unchecked exception, so the error surfaces while
                // building rather than when sending.
                throw new IllegalArgumentException("Invalid url: " + url, e);
            }
            return this;
        }

        public Builder post(Body body) {
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Headers keep their insertion order and are never replaced; adding the same name
            // twice sends both pairs.
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new HttpRequest(this);
        }
    }
}
