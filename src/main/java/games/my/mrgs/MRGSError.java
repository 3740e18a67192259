/*
 * Holds an error as a fixed domain, code and text that can pass between Android components through
 * a Parcel. The two-argument constructor fills in the SDK's own domain.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error with a domain, a code and a text.
 */
public class MRGSError implements Parcelable {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    /**
     * Errors built here always get MRGS_DOMAIN.
     */
    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Reads domain, code and text in the same order writeToParcel writes them. Changing one order
     * without the other scrambles the fields.
     */
    protected MRGSError(Parcel in) {
        this(in.readString(), in.readInt(), in.readString());
    }

    /**
     * Lets Android rebuild errors, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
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
        // A null domain or text prints as the word null.
        return "MRGSError{domain='" + domain + "', code=" + errorCode + ", text='" + errorText + "'}";
    }
}
