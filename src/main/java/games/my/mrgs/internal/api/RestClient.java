/*
 * Holds the timeouts and interceptor list shared by every Call it creates. A Builder collects the
 * settings and build passes them into the client, and the no-argument constructor gives 10000 for
 * both timeouts and no interceptors. newCall wraps one request in a CallImpl bound to this client.
 */
package games.my.mrgs.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RestClient {

    final int connectTimeout;
    final int readTimeout;
    final List<Interceptor> interceptors;

    public RestClient() {
        this(new Builder());
    }

    RestClient(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        // The wrapper is read-only but is a view of the builder's list, so interceptors added to
        // that Builder after build also appear here.
        interceptors = Collections.unmodifiableList(builder.interceptors);
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public Call newCall(HttpRequest request) {
        return new CallImpl(this, request);
    }

    public static final class Builder {

        int connectTimeout;
        int readTimeout;
        final List<Interceptor> interceptors = new ArrayList<>();

        {
            // Both timeouts start at 10000 and keep that value unless connectTimeout or
            // readTimeout replace it with what checkTimeout returns.
            connectTimeout = 10000;
            readTimeout = 10000;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            // Null is rejected here, so the interceptor list never holds a null entry.
            if (interceptor == null) throw new IllegalArgumentException("interceptor == null");
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
