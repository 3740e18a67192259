/*
 * A user record. builder creates it with the required user id and social id, the Builder fills in
 * the optional profile fields, and build returns that same object. It travels as a Parcelable,
 * writing eleven strings in a fixed order that the Parcel constructor reads back in the same
 * order. Getters return the stored values, which are null for any field the builder did not set.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;

import games.my.mrgs.authentication.MRGSUser;

/**
 * A signed-in user. The parcel starts with the user id, which core reads back from
 * mygames.user.dat.
 */
public final class AuthUser implements MRGSUser {
    /**
     * Set only at creation and never changed. Every other field may stay null.
     */
    private final String userId;
    private final String socialId;
    private String firstName;
    private String lastName;
    private String middleName;
    private String fullName;
    private String nickName;
    private String birthDate;
    private String gender;
    private String avatarUrl;
    private String location;

    private AuthUser(String userId, String socialId) {
        this.userId = userId;
        this.socialId = socialId;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them. Adding, removing or
     * moving a field in one place without the other shifts every later value into the wrong field.
     */
    private AuthUser(Parcel in) {
        userId = in.readString();
        socialId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        fullName = in.readString();
        nickName = in.readString();
        birthDate = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        location = in.readString();
    }

    public static Builder builder(String userId, String socialId) {
        return new Builder(new AuthUser(userId, socialId));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unset fields are written as null strings, and readString returns them as null, so they
        // survive the round trip.
        dest.writeString(userId);
        dest.writeString(socialId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(fullName);
        dest.writeString(nickName);
        dest.writeString(birthDate);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Prints only the ids and names, leaving the other profile fields out of log output.
        return "AuthUser{userId=" + userId + ", socialId=" + socialId + ", fullName=" + fullName
                + ", nickName=" + nickName + "}";
    }

    public static final Creator<AuthUser> CREATOR = new Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel in) {
            return new AuthUser(in);
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };

    /**
     * Writes straight into the one AuthUser that builder created. build returns that same object,
     * so a with call made after build still changes the built user, and calling build twice
     * returns the same instance.
     */
    public static final class Builder {
        private final AuthUser user;

        private Builder(AuthUser user) {
            this.user = user;
        }

        /**
         * Each setter overwrites any earlier value, accepts null, and returns the builder for
         * chaining.
         */
        public Builder withFirstName(String value) {
            user.firstName = value;
            return this;
        }

        public Builder withLastName(String value) {
            user.lastName = value;
            return this;
        }

        public Builder withMiddleName(String value) {
            user.middleName = value;
            return this;
        }

        public Builder withFullName(String value) {
            user.fullName = value;
            return this;
        }

        public Builder withNickName(String value) {
            user.nickName = value;
            return this;
        }

        public Builder withBirthDate(String value) {
            user.birthDate = value;
            return this;
        }

        public Builder withGender(String value) {
            user.gender = value;
            return this;
        }

        public Builder withAvatarUrl(String value) {
            user.avatarUrl = value;
            return this;
        }

        public Builder withLocation(String value) {
            user.location = value;
            return this;
        }

        public AuthUser build() {
            return user;
        }
    }
}
