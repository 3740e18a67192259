/*
 * An immutable code and message pair made through its builder; the setters chain, and build()
 * copies the builder's current values, so one builder can make several results.
 */
package games.my.mrgs.billing.internal.mygames;

/**
 * Outcome of a store operation. Codes: 0 OK, 1 cancelled or closed, 5 purchase failed, 6 internal
 * error or invalid data.
 */
public final class OperationResult {

    private final int responseCode;
    private final String responseMessage;

    private OperationResult(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String toString() {
        return "OperationResult{code=" + responseCode + ", message=" + responseMessage + '}';
    }

    public static final class Builder {
        /**
         * Left unset, the code stays 0, which reads as OK, so a failure must set it explicitly.
         */
        private int responseCode;
        /**
         * Starts as an empty string, but the setter may still store null.
         */
        private String responseMessage = "";

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
            return this;
        }

        public OperationResult build() {
            return new OperationResult(responseCode, responseMessage);
        }
    }
}
