/*
 * Relays a Facebook login between a view and a caller's listener. authorize stores the listener
 * and asks the view to show its dialog, passing itself as both controller and result sink, and the
 * dialog's outcome is then forwarded to that listener.
 */
package games.my.mrgs.gc.auth;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

public class FacebookAuthController implements IGCAuthController.IAuthResult, IGCAuthController {

    public interface FacebookAuthView {
        void showFacebookAuthDialog(IGCAuthController controller, IAuthResult results);
    }

    /**
     * Held weakly so the controller does not keep the view alive; if the view has been collected,
     * authorize shows nothing and the listener is never called.
     */
    private WeakReference<FacebookAuthView> authView;
    private IAuthResult authListener;
    private Optional<String> token;

    public FacebookAuthController(FacebookAuthView view) {
        this.authView = new WeakReference<>(view);
    }

    public void authorize(IAuthResult authListener) {
        FacebookAuthView view = this.authView.get();

        this.authListener = authListener;

        if (view != null) {
            view.showFacebookAuthDialog(this, this);
        }
    }

    @Override
    public void onAuthorized(String token) {
        if (!MRGSStringUtils.isEmpty(token)) {
            this.token = Optional.ofNullable(token);
            this.authListener.onAuthorized(token);
        } else {
            this.authListener.onAuthFailed();
        }
    }

    @Override
    public void onAuthFailed() {
        this.authListener.onAuthFailed();
    }

    public void logout() {
        this.token = Optional.empty();
    }

}
