/*
 * Static Android helpers: opening links, checking connectivity, converting dp, building MD5-based
 * hashes, formatting distances, dates and elapsed times, posting a notification and scaling a
 * bitmap resource.
 */
package cz.jaldenix.bulbtools;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import cz.jaldenix.bulbsqlite.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Library {
	/**
	 * Patterns for formatDate; in SimpleDateFormat, MMMMM (four or more letters) prints the full
	 * month name.
	 */
	public static final String PATERN_LONG = "dd.MM.yyyy HH:mm";
	public static final String PATERN_LONG_NO_YEAR = "dd.MM. HH:mm";
	public static final String PATERN_LONG_DATE = "dd. MMMMM yyyy";


	public static final String PATERN_SHORT_NOYEAR = "dd. MM.";
	public static final String PATERN_LONG_NOYEAR = "dd. MMMMM.";

	public static final String PATERN_ONLY_HOUR = "HH:mm";
	public static final String PATERN_ONLY_MONTH = "MMMMM";


	public static void openWebIntent(final Activity context, String s_uri) {
	    String uri;
	    if(!s_uri.startsWith("http")) {
	        uri = "http://" + s_uri;
        }
	    else {
	        uri = s_uri;
        }
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	    context.startActivity(i);
	}


	/**
	 * Also returns true while a connection is still being set up.
	 */
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
	 * 0.5, so 5 px.
	 */
	public static int DpsToPixs(Context context, int dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dps * scale + 0.5f);
		return pixels;
	}
	
	/**
	 * Takes characters 5 to 10 (six of them) of the 32-character MD5 hex and hashes them again,
	 * giving another 32-character hex string.
	 */
	public static String hashPasswd(String passwd) {
		String hash_passwd = Library.md5(Library.md5(passwd).substring(5, 11));
		return hash_passwd;
	}

	/**
	 * Falls back to a concatenation of Build fields when no device id is available. substring(2,
	 * 10) throws if the value is shorter than 10 characters; the first MD5 loses its first 5 hex
	 * digits before the second hash.
	 */
	public static String getHashedImei(Activity activity) throws NoSuchAlgorithmException {
		String imei = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (imei == null) {
			imei = Build.BOARD + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.SERIAL + Build.USER;
		}

		imei = md5(md5(imei.substring(2, 10)).substring(5));

		return imei;
	}

	/**
	 * Bytes come from the platform default charset. Each byte becomes two lowercase hex digits,
	 * padded so 0x0a gives "0a", and an empty string is returned if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	public static String sha512(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			final byte[] digestOfPassword = digest.digest("saltedToken".getBytes());
			// NO_WRAP keeps the 64-byte digest on one line of 88 Base64 characters.
			return Base64.encodeToString(digestOfPassword, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			android.util.Log.w("sha512", "Could not load MessageDigest: SHA-512");
		}
		return null;
	}
	
	/**
	 * Input is in metres. Below 1000 the value is truncated, so 999.9 gives "999 M". From 1000 it
	 * is shown in km with at most one decimal in the default locale, so 1234 gives "1.2 KM";
	 * 2,000,000 m or more gives "0 KM".
	 */
	static public String formatDistance(float distance) {
		if(distance <= 0) {
			return "0 KM";
		}
		if(distance >= 1000){
			DecimalFormat df = new DecimalFormat();
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(1);
			distance = distance / 1000;
			if(distance < 2000)
				return df.format(distance) + " KM";
			else
				return "0 KM";
		}else{
			return Integer.toString((int) distance) + " M";
		}
	}


	/**
	 * Always uses notification id 0, so each call replaces the previous one; tapping it opens the
	 * calling activity's class.
	 */
	public static void showNotification(Activity activity, String title, String text) {
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(activity);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);



		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(0, mBuilder.build());
	}

	public static String formatDate(long date, String pattern, Locale locale) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
		return simpleDateFormat.format(new Date(date));
	}

	/**
	 * Uses the default locale, which affects month names such as those from PATERN_LONG_DATE.
	 */
	public static String formatDate(long date, String pattern) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		return simpleDateFormat.format(new Date(date));
	}


	/**
	 * Returns only the largest non-zero unit, truncated: 90,000 ms ago gives 90 s, then 1 minute,
	 * so "1m ". A time in the future or under a second ago gives "?".
	 */
	public static String getDoba(Context context, long date) {
		long second = (new Date(new Date().getTime() - date).getTime())/1000;
		long minute = second / 60;
		long hour = minute / 60;
		long day = hour / 24;

		android.util.Log.v("getDoba", "seconds : " + second);
		android.util.Log.v("getDoba", "minutes : " + minute);
		android.util.Log.v("getDoba", "hours : " + hour);
		android.util.Log.v("getDoba", "days : " + day);

		if (day > 0) {
			return day + "d ";
		} else if (hour > 0) {

			return hour + "h ";
		} else if (minute > 0) {
			return minute + "m ";

		} else if (second > 0) {
			return second + "s ";

		}
		return "?";
	}

	/**
	 * size is a dimension resource id used for both sides, so the result is square and the image
	 * is stretched to fit.
	 */
	public static Bitmap scaleBitmapResource(Context context, int resource, int size) {
		Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(), resource);

		int newWidth = context.getResources().getDimensionPixelSize(size);
		int newHeight = context.getResources().getDimensionPixelSize(size);

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, true);

		Canvas canvas = new Canvas(resizedBitmap);
		canvas.drawBitmap(bitmapOrg, null, new Rect(0, 0, newWidth, newHeight), null);

		return resizedBitmap;
	}

}
