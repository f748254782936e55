/*
 * Wraps android.util.Log so that all output is dropped unless ENABLED is set. The overloads
 * without an exception split long messages into pieces of up to 1000 characters, each logged as a
 * separate entry; the overloads taking an exception pass the message whole.
 */
package cz.jaldenix.lovcivrcholu.utils;

import java.util.ArrayList;
import java.util.List;

public class Log {

    /**
     * Off by default; as a mutable public static it can be switched on by any code at run time.
     */
    public static boolean ENABLED = false;

    public static void e(String tag, String message) {
        if (ENABLED) {
            List<String> messages = checkMessageLenght(message);
            for (String mess : messages) {
                android.util.Log.e(tag, mess);
            }
        }
    }

    public static void e(String tag, String message, Exception e) {
        if (ENABLED) {
            android.util.Log.e(tag, message, e);
        }
    }

    public static void v(String tag, String message) {
        if (ENABLED) {
            List<String> messages = checkMessageLenght(message);
            for (String mess : messages) {
                android.util.Log.v(tag, mess);
            }
        }
    }

    public static void d(String tag, String message) {
        if (ENABLED) {
            List<String> messages = checkMessageLenght(message);
            for (String mess : messages) {
                android.util.Log.d(tag, mess);
            }
        }
    }

    public static void w(String tag, String message) {
        if (ENABLED) {
            List<String> messages = checkMessageLenght(message);
            for (String mess : messages) {
                android.util.Log.w(tag, mess);
            }
        }
    }

    public static void w(String tag, String message, Exception e) {
        if (ENABLED) {
            android.util.Log.w(tag, message, e);
        }
    }

    /**
     * Returns an empty list for null, so nothing is logged. Longer text is cut into 1000-character
     * slices, with the last slice holding the rest; for example, 2500 characters loop three times
     * and give 0-1000, 1000-2000 and 2000-2500.
     */
    private static List<String> checkMessageLenght(String text) {
        List<String> messages = new ArrayList<String>();
        // Text under 1000 characters is kept whole as the only entry.
        if (text != null && text.length() < 1000) {
            messages.add(text);
        } else if (text != null) {
            for (int i = 0; i < (text.length() / 1000) + 1; i++) {
                if ((i + 1) * 1000 < text.length()) {
                    messages.add(text.substring(i * 1000, (i + 1) * 1000));
                } else {
                    messages.add(text.substring(i * 1000, text.length()));
                }
            }
        }
        return messages;
    }
}
