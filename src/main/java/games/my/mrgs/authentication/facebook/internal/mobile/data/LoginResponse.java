/*
 * Parses the redirect URL once, in the constructor, into exactly one of a Token or an MRGSError,
 * and the result can be passed as a Parcelable. The checks run in a fixed order: error text first,
 * then the state match, then whether an access token is present. The first check that fails sets
 * the error. isError, getToken and getError then read that fixed result.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The OAuth dialog's redirect: a token, or the error the dialog gave, or a state that does not
 * match the one the login started with.
 */
public final class LoginResponse implements Parcelable {
    private final Token token;
    private final MRGSError error;

    /**
     * A null expectedState skips the state check entirely.
     */
    public LoginResponse(String redirectUrl, String expectedState) {
        Bundle values = Utility.parseResponseUri(redirectUrl);
        // The first non-empty of the three error keys becomes the message, so error_message wins
        // over error_description, which wins over error.
        String errorText = firstNotEmpty(values.getString("error_message"),
                values.getString("error_description"), values.getString("error"));
        String accessToken = values.getString("access_token");
        if (MRGSStringUtils.isNotEmpty(errorText)) {
            token = null;
            // An error code of access_denied becomes a cancel error, not an API error, whatever
            // the message text says.
            error = "access_denied".equals(values.getString("error")) ? AuthErrors.canceled() : AuthErrors.apiError(errorText);
        } else if (expectedState != null && !expectedState.equals(values.getString("state"))) {
            token = null;
            error = AuthErrors.apiError("State does not match");
        } else if (MRGSStringUtils.isEmpty(accessToken)) {
            token = null;
            error = AuthErrors.apiError("Can not find access token in response");
        } else {
            // expires_in is relative. A positive value becomes an absolute time, so 3600 at time
            // 1000 gives 4000, while 0 or a missing value leaves the expiry at 0. granted_scopes
            // is a comma list, so "email,public_profile" gives two entries and an empty value
            // gives none.
            long expiresIn = Utility.getBundleLong(values, "expires_in");
            String scopes = values.getString("granted_scopes", "");
            ArrayList<String> granted = new ArrayList<>();
            if (MRGSStringUtils.isNotEmpty(scopes)) {
                granted.addAll(Arrays.asList(scopes.split(",")));
            }
            token = new Token(accessToken, expiresIn > 0 ? MRGS.timeUnix() + expiresIn : 0, granted);
            error = null;
        }
    }

    /**
     * Reads in the same order writeToParcel writes, token then error; one of the two is null.
     */
    private LoginResponse(Parcel in) {
        token = in.readParcelable(Token.class.getClassLoader());
        error = in.readParcelable(MRGSError.class.getClassLoader());
    }

    /**
     * Returns null when every value is null or empty.
     */
    private static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (MRGSStringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Decided by the token alone, since every path that leaves the token null also sets an error.
     */
    public boolean isError() {
        return token == null;
    }

    public Token getToken() {
        return token;
    }

    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(token, flags);
        dest.writeParcelable(error, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
