/*
 * Plain store of the COPPA page settings: each field is volatile, so a value set on one thread is
 * visible to the next read on another. Nothing gets a default here: paths stay null until set, and
 * the restrict switch starts false.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

final class COPPAParameters implements MRGSCOPPAParameters {
    private volatile String birthdayFile;
    private volatile String emailFile;
    private volatile String checkFile;
    private volatile String restrictFile;
    /**
     * False until set, so the restrict page is not used unless it is enabled.
     */
    private volatile boolean restrictEnabled;

    @Override
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Override
    public void setBirthdayFile(String file) {
        birthdayFile = file;
    }

    @Override
    public String getEmailFile() {
        return emailFile;
    }

    @Override
    public void setEmailFile(String file) {
        emailFile = file;
    }

    @Override
    public String getCheckFile() {
        return checkFile;
    }

    @Override
    public void setCheckFile(String file) {
        checkFile = file;
    }

    @Override
    public String getRestrictFile() {
        return restrictFile;
    }

    @Override
    public void setRestrictFile(String file) {
        restrictFile = file;
    }

    @Override
    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    @Override
    public void setRestrictEnabled(boolean enabled) {
        restrictEnabled = enabled;
    }
}
