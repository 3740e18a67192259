/*
 * Callback for a Facebook login step: it receives either the resulting Token or the error.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

public interface FacebookLogin {
    void onSuccess(Token token);

    void onError(MRGSError error);
}
