/*
 * isLibraryExists lets a caller skip adapters whose SDK classes are absent from the app.
 */
package games.my.mrgs.ccpa.internal.privacy;

/**
 * One ad or analytics SDK whose sale-of-data setting follows the user's CCPA choice.
 */
public interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
