// Stand-in for Login with Amazon's AuthError (com.amazon.identity.auth.device; not served).
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AuthError{" + type + ": " + getMessage() + "}";
    }

    public enum ERROR_TYPE {
        ERROR_UNKNOWN(0),
        ERROR_ACCESS_DENIED(1),
        ERROR_INVALID_TOKEN(2),
        ERROR_IO(3),
        ERROR_SERVER_REPSONSE(4);

        private final int value;

        ERROR_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
