/*
 * Lets a controller close its hosting screen once the login is over.
 */
package games.my.mrgs.authentication.internal;

/**
 * The screen that hosts a web dialog.
 */
public interface WebViewInterface {
    void dismiss();
}
