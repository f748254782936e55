/*
 * Static helpers whose only shared state is the network-speed flag, which is set from the speed
 * measurement on another thread and read by isNetworkOK before requests. The view fades share one
 * animator slot in each view's tag, so a new fade cancels the old one. Marker helpers draw
 * drawables into new bitmaps. Formatters use a DecimalFormat that follows the default locale,
 * which updateResources changes. File helpers place everything under the app's files folder, and
 * the sorters reorder lists in place with Collections.sort.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.BuildConfig;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.SplashActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.BaseObject;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.FriendPlace;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapMetadata;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.dataclasses.VisitedPlaceHolder;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Static helpers shared by the whole app: network state, view animations, pixels and marker
 * drawables, formatting, app files, notifications, language and sorting.
 */
public class Tools {

    private static final String TAG = "Tools";

    /**
     * Result of the last /ping measurement (UserDeviceUpdater.measureNetworkSpeed). True until the
     * first measurement, because requests are checked before it.
     */
    private static volatile boolean networkSpeedOk = true;

    /**
     * Map marker size in dp.
     */
    private static final float MARKER_SIZE_DP = 40f;

    /**
     * CommonSettings key set once the rating prompt has been shown, so it is shown only once.
     */
    private static final String RATINGS_ASKED = "ratingsAsked";

    // ************** NETWORK STATE

    /**
     * True when a request may be sent now: the device is online, offline mode is off and the
     * network is not too slow (see isNetworkSpeedOk).
     */
    public static boolean isNetworkOK(Context context) {
        // The offline-mode check comes first, and the && chain stops at the first false, so in
        // offline mode Library.isOnline is never called.
        return !CommonSettings.isOfflineModeOn() && Library.isOnline(context) && isNetworkSpeedOk(context);
    }

    /**
     * The last speed measurement, or always true when the user chose to ignore the network status.
     */
    public static boolean isNetworkSpeedOk(Context context) {
        // networkSpeedOk is volatile, so a result written by the measuring thread is seen here at
        // once.
        return networkSpeedOk || CommonSettings.getCommonSettingsBoolean(CommonSettings.IGNORE_NETWORK_SATE);
    }

    public static void setNetworkSpeedOk(boolean speedOk) {
        networkSpeedOk = speedOk;
    }

    /**
     * Type of the active network, e.g. "WIFI" or "MOBILE", or "NONE" without one.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getTypeName gives the platform's own name for the network type.
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isEmulator() {
        // A match on any one of the fingerprint, hardware or product values is enough; the result
        // is sent as isEmulator in createDeviceJson.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    // ************** SHOWING AND HIDING VIEWS

    /**
     * Makes the view VISIBLE and fades it in.
     */
    public static void showView(View view) {
        // Visibility is set first so the fade-in can be seen; animate cancels a running fade-out,
        // whose GONE step then never runs.
        view.setVisibility(View.VISIBLE);
        animate(view, R.animator.fade_in_animation, null);
    }

    /**
     * Fades the view out and then sets it GONE (with its alpha restored). It stays VISIBLE while
     * fading; a later showView cancels the pending GONE.
     */
    public static void hideView(final View view) {
        animate(view, R.animator.fade_out_animation, new Runnable() {
            @Override
            public void run() {
                // Alpha goes back to 1 so that a later plain setVisibility(VISIBLE) shows the view
                // opaque.
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Fades the view out and in again, e.g. to cover a change of its content.
     */
    public static void hideShowView(final View view) {
        animate(view, R.animator.fade_out_animation, new Runnable() {
            @Override
            public void run() {
                // The fade-in starts only after the fade-out ends, and not at all if another fade
                // has replaced it first.
                showView(view);
            }
        });
    }

    /**
     * Runs the animator resource on the view, cancelling the one still running on it. The running
     * animator is kept in the view's tag under the fade-in animator id. onEnd runs only when this
     * animator is still the current one at its end, so a cancelled fade-out never hides the view.
     */
    private static void animate(final View view, int animatorRes, final Runnable onEnd) {
        // The tag key is the fade-in animator's resource id for every fade, so each view has one
        // slot whichever animation runs.
        Object running = view.getTag(R.animator.fade_in_animation);
        final Animator animator = AnimatorInflater.loadAnimator(view.getContext(), animatorRes);
        animator.setTarget(view);
        // The new animator is stored before the old one is cancelled: cancel fires the old
        // animator's onAnimationEnd, which then finds a different animator in the tag and skips
        // its onEnd.
        view.setTag(R.animator.fade_in_animation, animator);
        if (running instanceof Animator) ((Animator) running).cancel();
        if (onEnd != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (view.getTag(R.animator.fade_in_animation) == animator) onEnd.run();
                }
            });
        }
        animator.start();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token closes the keyboard whichever view holds the focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // ************** PIXELS, DRAWABLES, MARKERS

    public static int convertDpToPx(Context context, float dp) {
        // With density 2.625, 40 dp gives 105 px; rounding keeps the nearest whole pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Size of the map markers in px for this screen.
     */
    public static int getMarkerSizePX(Context context) {
        return convertDpToPx(context, MARKER_SIZE_DP);
    }

    /**
     * The drawable scaled, aspect ratio kept, to fit a square of sizePx.
     */
    public static Drawable resizeDrawable(Context context, Drawable drawable, int sizePx) {
        // The result is a new BitmapDrawable; the bounds of the given drawable end up as they
        // were.
        return new BitmapDrawable(context.getResources(), fitToBitmap(drawable, sizePx));
    }

    /**
     * A copy of the marker icon, fitted to sizePx, with the text (the stop number) printed on its
     * head.
     */
    public static Drawable printNumberToMarker(Context context, Drawable marker, String text, int sizePx) {
        Bitmap bitmap = fitToBitmap(marker, sizePx);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is 35% of the bitmap height, so a 120 px marker gets 42 px text.
        paint.setTextSize(bitmap.getHeight() * 0.35f);
        paint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
        // ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down until the middle of the text sits at 40% of the height, 48 px on a 120 px marker.
        float y = bitmap.getHeight() * 0.4f - (paint.ascent() + paint.descent()) / 2;
        new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f, y, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Renders a (vector) drawable resource at its intrinsic size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // For a vector, the intrinsic size is its declared width and height converted to pixels
        // for this screen.
        return drawToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Draws the drawable fitted into a square of sizePx; one without its own size fills it.
     */
    private static Bitmap fitToBitmap(Drawable drawable, int sizePx) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) return drawToBitmap(drawable, sizePx, sizePx);
        // The longer side becomes sizePx: a 48 × 64 icon with sizePx 120 gets scale 1.875 and
        // becomes 90 × 120; Math.max keeps a very thin side at least 1 px.
        float scale = (float) sizePx / Math.max(width, height);
        return drawToBitmap(drawable, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /**
     * Draws the drawable into a new bitmap; its bounds are restored, because icons are shared.
     */
    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    // ************** FORMATTING

    public static String formatDate(long millis, String pattern) {
        return Library.formatDate(millis, pattern);
    }

    /**
     * Date and time as "dd.MM.yyyy HH:mm".
     */
    public static String formatDate(long millis) {
        return Library.formatDate(millis, Library.PATERN_LONG);
    }

    /**
     * Metres as "N M" below one kilometre, otherwise as kilometres with at most fractionDigits
     * decimals, e.g. "12.35 KM".
     */
    public static String formatDistance(double metres, int fractionDigits) {
        // Below 1000 m the value is rounded to whole metres, so 999.6 gives "1000 M" and not
        // kilometres; 1500 with 1 digit gives "1.5 KM", or "1,5 KM" under a comma locale.
        if (Math.abs(metres) < 1000) return Math.round(metres) + " M";
        return formatNumber(metres / 1000, fractionDigits) + " KM";
    }

    /**
     * Seconds as e.g. "2 h 15 min" or "40 min".
     */
    public static String formatDuration(double seconds) {
        // Rounding to whole minutes comes first, so 3570 s gives 60 min and "1 h 0 min", while
        // 8100 s gives 135 min and "2 h 15 min".
        long minutes = Math.round(seconds / 60);
        if (minutes < 60) return minutes + " min";
        return minutes / 60 + " h " + minutes % 60 + " min";
    }

    /**
     * Bytes in the largest fitting unit, e.g. "1.46 MB".
     */
    public static String formatSize(long bytes, int fractionDigits) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Each step divides by 1024 until the value drops below 1024 or TB is reached: 1536000
        // bytes give 1500 KB, then 1.46 MB with two digits.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return formatNumber(value, fractionDigits) + " " + units[unit];
    }

    /**
     * The value rounded half up to the given decimal places, as text without trailing zeros
     * (123.4 with 0 places gives "123").
     */
    public static String roundToDecimals(double value, int places) {
        return formatNumber(value, places);
    }

    private static String formatNumber(double value, int maxFractionDigits) {
        // Grouping is off, so 12345.6 prints as "12345.6"; the decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat();
        df.setGroupingUsed(false);
        df.setMaximumFractionDigits(maxFractionDigits);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /**
     * Removes diacritics: "Sněžka" gives "Snezka".
     */
    public static String stripAccents(String s) {
        // NFD splits a letter into its base letter and combining mark, so removing all non-ASCII
        // drops the marks; a letter with no decomposition, such as "ł", is dropped whole.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static String hashPasswd(String passwd) {
        return Library.hashPasswd(passwd);
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * "1f8b" gives {0x1f, (byte) 0x8b}.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each byte takes two characters, high digit first; with an odd length the last
            // character is ignored.
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. With a listener, progress goes out as
     * "nKB", one message per 1024 characters read.
     */
    public static String convertStreamToString(InputStream is, TaskListener taskListener) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Closing the reader also closes the given stream, even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            char[] buffer = new char[1024];
            int read;
            int chunks = 0;
            // The counter rises once per read call, and each call returns at most 1024 characters.
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
                if (taskListener != null) taskListener.taskMessage(null, ++chunks + "KB");
            }
        }
        return sb.toString();
    }

    // ************** FILES AND PATHS (all under the app's files folder)

    /**
     * The folder files/&lt;path&gt;, created when missing.
     */
    private static File folder(Context context, String path) {
        File folder = new File(context.getFilesDir(), path);
        // The mkdirs result is not checked; a folder that already exists is left as it is.
        folder.mkdirs();
        return folder;
    }

    /**
     * Place photo files/images/&lt;country&gt;/&lt;locality&gt;/&lt;district&gt;/&lt;place&gt;/&lt;fileName&gt;;
     * with a null fileName the (existing) folder itself.
     */
    public static File getFilePath(Context context, long countryId, long localityId, long districtId, long placeId, String fileName) {
        File folder = folder(context, "images/" + countryId + "/" + localityId + "/" + districtId + "/" + placeId);
        // The folder is created even when only a path inside it is asked for.
        return fileName == null ? folder : new File(folder, fileName);
    }

    public static String getThumbFileName(String fileName) {
        return "thumb_" + fileName;
    }

    /**
     * Downloaded file such as a country flag: files/custom/&lt;fileName&gt;.
     */
    public static File getCustomFilePath(Context context, String fileName) {
        return new File(folder(context, "custom"), fileName);
    }

    /**
     * Offline map file: files/maps/&lt;fileName&gt;.
     */
    public static File getCustomMapFilePath(Context context, String fileName) {
        return new File(folder(context, "maps"), fileName);
    }

    /**
     * The part files of a map split into the comma-separated fileNames.
     */
    public static File[] getCustomMapFilesPath(Context context, MapMetadata mapMetadata) {
        // Names are used as they are, so spaces after the commas are not trimmed; a list without
        // commas gives one file.
        String[] names = mapMetadata.fileNames.split(",");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = getCustomMapFilePath(context, names[i]);
        }
        return files;
    }

    /**
     * All files in the offline map folder.
     */
    public static File[] getOfflineMapFiles(Context context) {
        // listFiles returns null when the folder cannot be read.
        return folder(context, "maps").listFiles();
    }

    public static File getAvatarPath(Context context, User user) {
        return new File(folder(context, "users/" + user.id), "avatar.jpg");
    }

    public static File getFriendAvatarPath(Context context, long userId) {
        return new File(folder(context, "friends/" + userId), "avatar.jpg");
    }

    /**
     * Certificate of the badge for the user (decoded server file).
     */
    public static File getBadgePath(Context context, User user, Badge badge) {
        // Unlike the other paths, the badges folder is not created here.
        return new File(context.getFilesDir(), "users/" + user.id + "/badges/certificate_" + badge.badgeID);
    }

    /**
     * Display name of the picked document, or the last path segment when the provider has none.
     */
    public static String getFileName(Context context, Uri uri) {
        // query may return null; try-with-resources skips closing a null resource, and the last
        // path segment is used instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }

    public static String readTextFromUri(Context context, Uri uri) throws IOException {
        // convertStreamToString closes the stream opened here.
        return convertStreamToString(context.getContentResolver().openInputStream(uri), null);
    }

    /**
     * True for a document named *.gpx or one whose first 4 KB contain a &lt;gpx element.
     */
    public static boolean isFileGPXFile(Context context, Uri uri) {
        String name = getFileName(context, uri);
        // Locale.ROOT keeps the lower-casing independent of the app language.
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".gpx")) return true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] head = new byte[4096];
            // Only one read is made, so only the bytes it returns are searched; an empty document
            // gives false.
            int read = in.read(head);
            return read > 0 && new String(head, 0, read, StandardCharsets.UTF_8).contains("<gpx");
        } catch (IOException e) {
            Log.e(TAG, "isFileGPXFile", e);
            return false;
        }
    }

    public static void copyFile(Context context, Uri source, File target) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies until read returns -1; an existing target is overwritten.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * Rescales the image file in place to a JPEG whose longer side is maxSidePx, keeping its EXIF
     * orientation. A smaller image is left untouched.
     */
    public static void scaleImageNew(File file, int maxSidePx) throws IOException {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only decode reads the size without loading any pixels.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("not an image: " + path);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= maxSidePx) return;

        // decode subsampled by a power of two that still leaves at least maxSidePx
        options.inJustDecodeBounds = false;
        // Worked case: 4000 × 3000 with maxSidePx 1024 gives inSampleSize 2 (4000 / 4 = 1000 would
        // fall below 1024), a 2000 × 1500 decode, scale 0.512 and a 1024 × 768 result.
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= maxSidePx) options.inSampleSize *= 2;
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) throw new IOException("cannot decode " + path);
        // The scale uses the decoded size, which can differ slightly from longSide / inSampleSize.
        float scale = (float) maxSidePx / Math.max(sampled.getWidth(), sampled.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale),
                Math.round(sampled.getHeight() * scale), true);

        // The orientation is read before the file is overwritten, because the compressed JPEG
        // carries no EXIF data.
        String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
    }

    // ************** NOTIFICATIONS, LANGUAGE, SYSTEM

    /**
     * Creates the app's notification channel (Android 8+).
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description.
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.CHANNEL_ID),
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.channel_description));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Shows (or replaces, for the same id) a notification that opens the app when tapped.
     */
    public static void createNotification(Context context, int id, String title, String text) {
        // Built like the launcher's intent, so a tap starts the app through SplashActivity.
        Intent intent = new Intent(context, SplashActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle lets a long text expand instead of being cut to one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.CHANNEL_ID))
                .setSmallIcon(R.drawable.app_icon_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * The app language code sent to the server: "cs", "sk", "de" or "en" (the fallback), from the
     * default locale that updateResources sets.
     */
    public static String getUserLanguageCodeCode() {
        String language = Locale.getDefault().getLanguage();
        // Any other default language, e.g. "pl", gives "en".
        return language.equals("cs") || language.equals("sk") || language.equals("de") ? language : "en";
    }

    /**
     * Switches the default locale and the context's resources to the language.
     */
    public static void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // setDefault also changes the locale that formatNumber, Collator.getInstance and
        // getUserLanguageCodeCode use.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the configuration is changed and applied only to this context's Resources;
        // other contexts keep their locale.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isSystemInDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getVersionCode(Context context) {
        // The context is not used; the value comes from the build.
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Device description for the device registration.
     */
    public static JSONObject createDeviceJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("device", Build.DEVICE);
        json.put("systemVersion", Build.VERSION.SDK_INT);
        json.put("systemRelease", Build.VERSION.RELEASE);
        json.put("appVersion", getVersionCode(context));
        json.put("lng", getUserLanguageCodeCode());
        json.put("isEmulator", isEmulator());
        return json;
    }

    /**
     * Asks once whether the user wants to rate the app; Yes opens the app's page in the store app.
     * May be called from any thread.
     */
    public static void askRatings(final Activity activity) {
        // The flag is checked before posting to the UI thread and set there before the popup
        // shows, so dismissing the popup without an answer also counts as asked.
        if (CommonSettings.getCommonSettingsBoolean(RATINGS_ASKED)) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity has finished before the posted code runs, the flag stays unset
                // and the prompt can come later.
                if (activity.isFinishing()) return;
                CommonSettings.updateCommonSettings(RATINGS_ASKED, true);
                final YesNoPopup popup = new YesNoPopup(activity);
                popup.setData(R.string.leave_feedback, R.string.empty);
                popup.setOneLineMode(true);
                popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!popup.result) return;
                        try {
                            // The market link needs a store app; without one the exception is
                            // logged and nothing opens.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "askRatings: no store app", e);
                        }
                    }
                });
                popup.show();
            }
        });
    }

    // ************** PARSING

    /**
     * All [lon, lat] positions of a GeoJSON Feature or GeometryCollection (any geometry type), in
     * document order. Invalid JSON gives the points read so far.
     */
    public static List<GeoPoint> parseBorderGeoPoints(String geojson) {
        List<GeoPoint> points = new ArrayList<>();
        try {
            // Only coordinates, geometry and geometries are followed; the features of a
            // FeatureCollection are not read, so it gives no points.
            collectGeoPoints(new JSONObject(geojson), points);
        } catch (JSONException e) {
            Log.e(TAG, "parseBorderGeoPoints", e);
        }
        return points;
    }

    private static void collectGeoPoints(JSONObject geoJson, List<GeoPoint> points) throws JSONException {
        if (geoJson.has("coordinates")) collectPositions(geoJson.getJSONArray("coordinates"), points);
        JSONObject geometry = geoJson.optJSONObject("geometry");
        if (geometry != null) collectGeoPoints(geometry, points);
        JSONArray geometries = geoJson.optJSONArray("geometries");
        for (int i = 0; geometries != null && i < geometries.length(); i++) {
            collectGeoPoints(geometries.getJSONObject(i), points);
        }
    }

    private static void collectPositions(JSONArray coordinates, List<GeoPoint> points) throws JSONException {
        // A position is an array whose first element is a number: [14.42, 50.08] becomes
        // GeoPoint(50.08, 14.42), latitude first, and a third value is ignored. Lines, polygons
        // and multipolygons recurse once per nesting level; an empty array adds nothing.
        if (coordinates.length() > 0 && !(coordinates.get(0) instanceof JSONArray)) {
            points.add(new GeoPoint(coordinates.getDouble(1), coordinates.getDouble(0)));
            return;
        }
        for (int i = 0; i < coordinates.length(); i++) {
            collectPositions(coordinates.getJSONArray(i), points);
        }
    }

    // ************** SORTING (in place)

    /**
     * By title, in the language's alphabetical order and accent-insensitive. A null list is left
     * as is.
     */
    public static void sortPlacesByTitle(List<Place> places) {
        if (places != null) sortByTitle(places);
    }

    public static void sortCounriesByTitle(List<Country> countries) {
        // There is no null check here, unlike sortPlacesByTitle, so the list must not be null.
        sortByTitle(countries);
    }

    public static void sortMountainsByTitle(List<Mountains> mountains) {
        sortByTitle(mountains);
    }

    private static <T extends BaseObject> void sortByTitle(List<T> items) {
        // Collator.getInstance uses the default locale, so the order follows the language set by
        // updateResources.
        final Collator collator = Collator.getInstance();
        Collections.sort(items, (a, b) -> collator.compare(a.title, b.title));
    }

    public static void sortRootItemByTitle(List<DataDownloadManagerPopup.RootItem> items) {
        final Collator collator = Collator.getInstance();
        Collections.sort(items, (a, b) -> collator.compare(a.title, b.title));
    }

    public static void sortSubItemByTitle(List<DataDownloadManagerPopup.SubItem> items) {
        final Collator collator = Collator.getInstance();
        Collections.sort(items, (a, b) -> collator.compare(a.title, b.title));
    }

    /**
     * By Place.tempDistance (metres): nearest first, or farthest first when farthestFirst.
     */
    public static void sortPlacesByDistance(List<Place> places, final boolean farthestFirst) {
        // Integer.compare avoids the overflow a subtraction could give; Collections.sort is
        // stable, so equal distances keep their previous order.
        Collections.sort(places, (a, b) -> farthestFirst
                ? Integer.compare(b.tempDistance, a.tempDistance)
                : Integer.compare(a.tempDistance, b.tempDistance));
    }

    /**
     * Signed difference of a bearing from a heading in degrees, wrapped into -180..180 across
     * north: bearing 352 from heading 10 gives -18.
     */
    public static double bearingOffset(double bearing, double heading) {
        // Java's % keeps the sign: bearing 10 from heading 352 gives -342 % 360 = -342, then +540
        // = 198, % 360 = 198, -180 = 18.
        return ((bearing - heading) % 360 + 540) % 360 - 180;
    }

    /**
     * Nearest to from first; without a position the order is kept.
     */
    public static void sortMapPoiByDistance(final GeoPoint from, List<MapPOI> pois) {
        if (from == null) return;
        // The distances are computed again in every comparison, not cached.
        Collections.sort(pois, (a, b) -> Double.compare(from.distanceToAsDouble(a.getGeoPoint()),
                from.distanceToAsDouble(b.getGeoPoint())));
    }

    /**
     * By the last ascent: newest first, or oldest first when oldestFirst.
     */
    public static void sortVisitedPlaces(List<VisitedPlaceHolder> places, final boolean oldestFirst) {
        Collections.sort(places, (a, b) -> oldestFirst
                ? Long.compare(a.lastAscend, b.lastAscend)
                : Long.compare(b.lastAscend, a.lastAscend));
    }

    /**
     * Newest ascent first. A null list is left as is.
     */
    public static void sortFriendPlaces(List<FriendPlace> places) {
        // Equal dates keep their previous order, since the sort is stable.
        if (places != null) Collections.sort(places, (a, b) -> Long.compare(b.date, a.date));
    }

    /**
     * By Badge.position: ascending, or descending when descending.
     */
    public static void sortBadges(List<Badge> badges, final boolean descending) {
        Collections.sort(badges, (a, b) -> descending
                ? Integer.compare(b.position, a.position)
                : Integer.compare(a.position, b.position));
    }
}
