/*
 * Setters and getters for four page paths and the restrict switch; the implementation in
 * COPPAParameters keeps them in volatile fields, so a change made on one thread is seen by others.
 */
package games.my.mrgs.coppa;

/**
 * Pages of the COPPA flow, as paths in the app's assets; empty means the default page.
 */
public interface MRGSCOPPAParameters {
    String getBirthdayFile();

    void setBirthdayFile(String file);

    String getEmailFile();

    void setEmailFile(String file);

    String getCheckFile();

    void setCheckFile(String file);

    String getRestrictFile();

    void setRestrictFile(String file);

    /**
     * When enabled, a child waiting for the parent's confirmation sees the restrict page and cannot
     * go on.
     */
    boolean isRestrictEnabled();

    void setRestrictEnabled(boolean enabled);
}
