/*
 * Public entry point for full-screen advertising. A caller obtains the shared instance, registers
 * a LoadDelegate and a ShowDelegate, calls loadContent, checks canShowContent, and then calls
 * showContent. Loading results arrive through LoadDelegate. The end of a showing arrives through
 * ShowDelegate, whose flag tells whether the content was watched.
 */
package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdvertisingImpl;

public interface MRGSAdvert {

    /**
     * The single full-screen advertising instance, created on first use.
     */
    static MRGSAdvert getInstance() {
        // Returns whatever MRGSAdvertisingImpl.getInstance returns, so all callers share that one
        // implementation object.
        return MRGSAdvertisingImpl.getInstance();
    }

    /**
     * Implement this interface and provide it to advertising to receive callbacks related with loading content.
     */
    interface LoadDelegate {
        /**
         * This method will be called when AD content will successfully loaded.
         */
        void onAdvertisingLoaded();

        /**
         * This method will be called when client can't load AD content.
         */
        void onAdvertisingLoadingError();
    }

    /**
     * Implement this interface and provide it to advertising to receive callbacks related to showing content
     */
    interface ShowDelegate {
        /**
         * Called when AD content is closed.
         * @param success Defines if user watched content or closed it.
         */
        void onAdvertisingFinished(boolean success);
    }

    /**
     * As an interface field it is implicitly public, static and final. It belongs with the
     * deprecated showContent(int, String) overload.
     */
    @Deprecated
    int SHOW_FULLSCREEN = 1;


    /**
     * Loads advertising content.
     */
    void loadContent();

    /**
     * Checks that advertising content is already loaded and can be shown.
     */
    boolean canShowContent();

    /**
     * Shows content at specified location.
     *
     * @param location is place where content can be shown.
     */
    void showContent(String location);

    /**
     * Shows content.
     */
    void showContent();

    /**
     * @deprecated use {@link #showContent(String)} instead.
     */
    @Deprecated
    void showContent(int viewType, String location);

    /**
     * Provides instance of {@link LoadDelegate} implementation to handle content loading process.
     *
     * @param delegate instance of {@link LoadDelegate} implementation
     */
    void setLoadDelegate(LoadDelegate delegate);


    /**
     * Provides instance of {@link ShowDelegate} implementation to handle content showing process.
     *
     * @param delegate instance of {@link ShowDelegate} implementation
     */
    void setShowDelegate(ShowDelegate delegate);
}
