/*
 * Holds the status code, status message and body text of a finished call. isSuccessful accepts
 * only codes 200 through 299, so a redirect such as 302 counts as unsuccessful.
 */
package games.my.mrgs.internal.api;

public final class HttpResponse {

    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
