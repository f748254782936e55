/*
 * Converts between Calendar and ISO 8601 strings with a colon in the zone offset.
 * SimpleDateFormat's Z gives and accepts "+hhmm", so the colon is inserted when formatting and
 * removed before parsing.
 */
package cz.jaldenix.bulbtools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/*
 * Simple class for converting between ISO8601 date-time strings
 * and java.util.Calendar.
 */

public final class ISO8601 {
   
    /**
     * The formatter writes "yyyy-MM-ddTHH:mm:ss+0100" using the default time zone's offset. The
     * first 22 characters end after the offset hours, so the result is "...+01:00".
     */
    public static String fromCalendar(final Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        String date_str = simpleDateFormat.format(date);
        date_str = date_str.substring(0, 22) + ":" + date_str.substring(22);

        android.util.Log.v("ISO8601", date_str);

        return date_str;
    }
   
    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }
   
    /**
     * Expects whole seconds and no fraction, since the offset colon must be at index 22. A
     * trailing "Z" is first rewritten to "+00:00" so UTC input follows the same path.
     */
    public static Calendar toCalendar(final String iso8601string) 
        throws ParseException {

        Calendar calendar = GregorianCalendar.getInstance();
        String s = iso8601string.replace("Z", "+00:00");
        try {
            // Input shorter than 23 characters makes substring throw, and that is reported as a
            // ParseException.
            s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":" in the zone offset
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = sdf.parse(s);

        calendar.setTime(date);   // assigns calendar to given date
        return calendar;
    }

}
