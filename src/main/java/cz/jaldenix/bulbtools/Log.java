/*
 * Wraps android.util.Log behind a global ENABLED switch. Plain messages are split into pieces of
 * at most 1000 characters, each logged separately; the overloads taking an exception pass the
 * message through whole.
 */
package cz.jaldenix.bulbtools;

import java.util.ArrayList;
import java.util.List;

public class Log {
    /**
     * Mutable static shared by all callers; setting it to false silences every method here.
     */
    public static boolean ENABLED = true;

    public static void e( String tag, String msg ) {
        if ( ENABLED ) {
        	for ( String s: checkMessageLenght( msg ) )
        		android.util.Log.e( tag, s );
        }
    }

	public static void e( String tag, String msg, Exception e ) {
		if ( ENABLED ) {
			android.util.Log.e( tag, msg, e );
		}
	}

    public static void v( String tag, String msg ) {
        if ( ENABLED ) {
        	for ( String s: checkMessageLenght( msg ) )
        		android.util.Log.v( tag, s );
        }
    }

    public static void d( String tag, String msg ) {
        if ( ENABLED ) {
        	for ( String s: checkMessageLenght( msg ) )
        		android.util.Log.d( tag, s );
        }
    }

    public static void w( String tag, String msg ) {
        if ( ENABLED ) {
        	for ( String s: checkMessageLenght( msg ) )
        		android.util.Log.w( tag, s );
        }
    }

	public static void w( String tag, String msg, Exception e ) {
		if ( ENABLED ) {
			android.util.Log.w( tag, msg, e );
		}
	}

    
	/**
	 * A null message yields an empty list, so nothing is logged. Shorter messages stay whole;
	 * longer ones are cut every 1000 characters, so 2500 characters give pieces of 1000, 1000 and
	 * 500.
	 */
	private static List<String> checkMessageLenght( String msg ) {
		List<String> out = new ArrayList<String>();
		String start = "";
		int delimeterLenght = 1000;

		if ( msg != null && msg.length()<delimeterLenght ) {
			out.add( start + msg );
		} else if (msg != null){
			for (int i=0; i<(msg.length()/delimeterLenght+1); i++) {
				if ((i+1)*delimeterLenght<msg.length())
					out.add(start + msg.substring( i*delimeterLenght,(i+1)*delimeterLenght));
				else
					out.add(start + msg.substring( i*delimeterLenght,msg.length() ));
			}
		}

    	return out;
    }
}
