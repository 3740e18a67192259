/*
 * Turns a user JSON map from the MyGames auth endpoint into an MRGSUser, using defaults for
 * missing fields instead of failing. parseUser reads the top-level id and the nested
 * profile_fields map. It hands full name, gender and birthday to the private helpers, each of
 * which reads only from that nested map.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ParseUtils {

    public static MRGSUser parseUser(MRGSMap userInfo) {
        // The id is read as an object and passed through String.valueOf, so a numeric id such as
        // 42 becomes "42" and a missing id becomes "-1".
        String userId = String.valueOf(userInfo.get("user_id", "-1"));
        MRGSMap profileFields = userInfo.get("profile_fields", new MRGSMap());
        return AuthUser.builder(userId, "mygames")
                .withNickName(profileFields.get("nickname", ""))
                .withFirstName(profileFields.get("first_name", ""))
                .withLastName(profileFields.get("last_name", ""))
                .withFullName(parseFullName(profileFields))
                .withGender(parseGender(profileFields))
                .withBirthDate(parseBirthday(profileFields))
                .build();
    }

    /**
     * Returns "First Last" only when both parts are non-empty, so first_name "Ann" with no
     * last_name yields "", not "Ann".
     */
    private static String parseFullName(MRGSMap userInfo) {
        String firstName = userInfo.get("first_name", "");
        String lastName = userInfo.get("last_name", "");
        if (MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)) {
            return firstName + " " + lastName;
        }
        return "";
    }

    private static String parseBirthday(MRGSMap userInfo) {
        String birthday = userInfo.get("birthday", null);
        // A null, empty or all-zero date means no birthday is set and gives an empty string.
        if (MRGSStringUtils.isEmpty(birthday) || birthday.equals("0000-00-00")) {
            return "";
        }
        final SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = sdfSource.parse(birthday);
            // Reformats for example "1990-05-17" to "17.05.1990"; a parse failure is logged and
            // gives an empty string.
            SimpleDateFormat sdfDestination = new SimpleDateFormat(
                    "dd.MM.yyyy", Locale.ENGLISH);
            return date != null ? sdfDestination.format(date) : "";
        } catch (Exception e) {
            MRGSLog.error("ParseUtils#parseBirthday failed: " + e);
            return "";
        }
    }

    private static String parseGender(MRGSMap userInfo) {
        String gender = userInfo.get("gender", "");
        // Only "m" and "u" are recognised; any other value, including a missing gender, maps to
        // "female".
        if (gender.equals("m")) {
            return "male";
        } else if (gender.equals("u")) {
            return "unknown";
        } else {
            return "female";
        }
    }


}
