package games.my.mrgs;

/**
 * An error with a domain, a code and a text.
 */
public class MRGSError {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "MRGSError{domain='" + domain + "', code=" + errorCode + ", text='" + errorText + "'}";
    }
}
