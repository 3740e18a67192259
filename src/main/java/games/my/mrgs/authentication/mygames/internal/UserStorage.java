/*
 * Persists one MRGSUser to a file in the MRGS auth directory. save parcels the user and encodes
 * the bytes with MRGS.encode, keyed by encryptString, and load reverses both steps. Any failure on
 * load (no file, undecodable bytes or unparcelable data) yields an empty Optional, so callers
 * simply see no stored user.
 */
package games.my.mrgs.authentication.mygames.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

final class UserStorage {

    private final String fileName;
    /**
     * Must be the same string for save and load; its bytes are taken with the platform default
     * charset.
     */
    private final String encryptString;

    public static UserStorage createMyGamesStorage(String encryptString) {
        return new UserStorage(encryptString, "mygames.user.dat");
    }

    private UserStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSUser user) {
        MRGSFileManager.writeFile(MRGS.encode(MRGSParcelableUtil.marshall(user), encryptString.getBytes()), getUserFile());
    }

    public Optional<MRGSUser> load() {
        byte[] bytes = MRGSFileManager.readFile(getUserFile());
        if (bytes != null) {
            byte[] decoded = MRGS.decode(bytes, encryptString.getBytes(), false);
            if (decoded != null) {
                try {
                    MRGSUser user = MRGSParcelableUtil.unmarshall(decoded, AuthUser.CREATOR);
                    return Optional.ofNullable(fixMissedSocialType(user));
                } catch (Exception e) {
                    MRGSLog.error(e);
                }
            } else {
                MRGSLog.error("UserStorage can not decode user");
            }
        }
        return Optional.empty();
    }

    /**
     * Records saved without a social id are rebuilt as "mygames" users; only the fields copied
     * below survive the rebuild.
     */
    private MRGSUser fixMissedSocialType(MRGSUser user) {
        if (user == null) {
            return null;
        } else if (user.getSocialId() != null) {
            return user;
        }

        return AuthUser.builder(user.getUserId(), "mygames")
                .withNickName(user.getNickName())
                .withFirstName(user.getFirstName())
                .withLastName(user.getLastName())
                .withMiddleName(user.getMiddleName())
                .withFullName(user.getFullName())
                .withBirthDate(user.getBirthDate())
                .withGender(user.getGender())
                .build();
    }

    public void clear() {
        // The result of delete is ignored, so clearing when no file is present does nothing
        // further.
        getUserFile().delete();
    }

    /**
     * Resolved on every call from the MRGSFileManager auth path, so save, load and clear all use
     * whatever that path returns at the time.
     */
    private File getUserFile() {
        File authDir = new File(MRGSFileManager.getAuthPath());
        return new File(authDir, fileName);
    }
}
