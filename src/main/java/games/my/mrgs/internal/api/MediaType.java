/*
 * Lists the content types a request body can carry. toString yields the header value itself, so a
 * type can be concatenated directly.
 */
package games.my.mrgs.internal.api;

public enum MediaType {
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json");

    public final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
