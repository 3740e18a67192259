/*
 * An interceptor reads the chain's request, may alter it, and calls proceed to obtain the
 * response.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Interceptor {

    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
