/*
 * Carries the COPPA dialog settings, an app id, four HTML page paths and a restrict flag, through
 * the fragment arguments as a Parcelable. Values are set through Builder, whose build() puts a
 * default path under "coppa/" in place of any page left empty. The Parcel constructor and
 * writeToParcel must keep the same field order, since a Parcel stores values by position only.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.utils.MRGSStringUtils;

public class CoppaOptions implements Parcelable {

    private final String appId;
    private final String birthdayFile;
    private final String checkFile;
    private final String emailFile;
    private final String restrictFile;
    private final boolean isRestrictEnabled;

    private CoppaOptions(Builder builder) {
        this.appId = builder.appId;
        this.birthdayFile = builder.birthdayFile;
        this.checkFile = builder.checkFile;
        this.emailFile = builder.emailFile;
        this.restrictFile = builder.restrictFile;
        this.isRestrictEnabled = builder.isRestrictEnabled;
    }

    /**
     * Reads in exactly the order writeToParcel writes: appId, birthday, check, email and restrict
     * files, then the flag as an int; changing one order without the other shifts every later
     * value.
     */
    protected CoppaOptions(Parcel in) {
        this.appId = in.readString();
        this.birthdayFile = in.readString();
        this.checkFile = in.readString();
        this.emailFile = in.readString();
        this.restrictFile = in.readString();
        // Only 1 reads as true, matching the 1 or 0 written in writeToParcel.
        this.isRestrictEnabled = in.readInt() == 1;
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() { return isRestrictEnabled; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Bundle.getParcelable, as used by CoppaDialog, rebuilds instances through this CREATOR.
     */
    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            return new CoppaOptions(in);
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(birthdayFile);
        dest.writeString(checkFile);
        dest.writeString(emailFile);
        dest.writeString(restrictFile);
        dest.writeInt(isRestrictEnabled ? 1 : 0);
    }

    /**
     * Fields start as null and false; the flag stays false unless setRestrictEnabled is called.
     */
    public static class Builder {

        private String appId;
        private String birthdayFile;
        private String checkFile;
        private String emailFile;
        private String restrictFile;
        private boolean isRestrictEnabled;

        public Builder setBirthdayFile(String birtdayFile) {
            this.birthdayFile = birtdayFile;
            return this;
        }

        public Builder setCheckFile(String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        public Builder setEmailFile(String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        public Builder setRestrictFile(String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        public Builder setRestrictEnabled(boolean enabled) {
            this.isRestrictEnabled = enabled;
            return this;
        }

        /**
         * Fills defaults in place: never calling setEmailFile, or passing "" or null, gives
         * "coppa/mrgscoppa_email.html", while a non-empty value is kept. The builder's own fields
         * change, so a later build() on the same builder already sees the defaults.
         */
        public CoppaOptions build() {

            if(MRGSStringUtils.isEmpty(birthdayFile)) {
                birthdayFile = "coppa/mrgscoppa_birthday.html";
            }
            if(MRGSStringUtils.isEmpty(checkFile)) {
                checkFile = "coppa/mrgscoppa_check.html";
            }
            if(MRGSStringUtils.isEmpty(emailFile)) {
                emailFile = "coppa/mrgscoppa_email.html";
            }
            if(MRGSStringUtils.isEmpty(restrictFile)) {
                restrictFile = "coppa/mrgscoppa_restrict.html";
            }

            return new CoppaOptions(this);
        }
    }
}
