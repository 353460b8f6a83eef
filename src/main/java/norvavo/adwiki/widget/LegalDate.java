package norvavo.adwiki.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings in the form the server and the forms use: "yyyy/MM/dd".
 */
public class LegalDate {

    /**
     * Month is 1-12. Gives a zero-padded "yyyy/MM/dd", e.g. "1990/07/15".
     */
    public static String dateFormatConcat(int year, int month, int day) {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }

    /**
     * Shows a server created_date ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") as "yyyy/MM/dd". A
     * string that does not start with such a date is returned as it is.
     */
    public static String dateFormat(String createDate) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(createDate);
            return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return createDate;
        }
    }
}
