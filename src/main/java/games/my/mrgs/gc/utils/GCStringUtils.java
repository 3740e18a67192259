/*
 * Turns a registration timestamp in Unix seconds into a localized elapsed-time phrase of years,
 * months and days, optionally followed by an ago word.
 */
package games.my.mrgs.gc.utils;

import android.content.res.Resources;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.R;

import java.util.Calendar;
import java.util.TimeZone;

public class GCStringUtils {

    public static String formatRegisterTime(int registerTime, boolean show_ago, Resources resources) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance();
        c.setTimeZone(tz);
        // The elapsed time is read as a UTC date after the epoch, so year minus 1970, the
        // zero-based month and day minus one give whole elapsed units; for example, 40 days
        // elapsed gives 1970-02-10, which is 0 years, 1 month and 9 days.
        c.setTimeInMillis(((long) MRGS.timeUnix() - registerTime) * 1000);

        int year = c.get(Calendar.YEAR) - 1970;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;

        StringBuffer ret = new StringBuffer();
        if (year == 0 && month == 0 && day == 0) {
            ret.append(resources.getString(R.string.today));
        } else {
            if (year > 0) {
                ret.append(year);
                ret.append(" ");
                ret.append(resources.getString(year == 1 ? R.string.year: (year < 5 ? R.string.years : R.string.years_many)));
                ret.append(" ");
            }
            if (month > 0) {
                ret.append(month);
                ret.append(" ");
                ret.append(resources.getString(month == 1 ? R.string.month : (month < 5 ? R.string.months : R.string.months_many)));
                ret.append(" ");
            }
            // Days appear only when less than a year has passed. The plural form comes from day
            // modulo 20, so 21 takes the singular like 1, while 20 keeps its full count and takes
            // the many form.
            if (day > 0 && year == 0) {
                int d = day % 20;
                if (d == 0) d = day;
                ret.append(day);
                ret.append(" ");
                ret.append(resources.getString(d == 1 ? R.string.day : (d < 5 ? R.string.days : R.string.days_many)));
                ret.append(" ");
            }
            if (show_ago) ret.append(resources.getString(R.string.ago));
        }
        return ret.toString();
    }

}
