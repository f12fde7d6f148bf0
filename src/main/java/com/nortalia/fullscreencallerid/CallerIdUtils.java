/*
 * Gathers static helpers with no shared state beyond constants: paths under the app's
 * external-storage folder, stream and JPEG file copying, an append-only error log in that folder,
 * Crashlytics breadcrumbs, theme resource lookup and contacts-provider queries. Caller pictures
 * come from a fixed fallback chain. It tries a per-name saved file whose id comes from CallerDao,
 * then the shared default.picture, then the address-book photo found by matching the number
 * through PhoneLookup. The lookups return null or an empty string when nothing matches, and the
 * cursors, streams and writers opened here are closed in finally blocks.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nortalia.fullscreencallerid.database.CallerDao;
import com.nortalia.fullscreencallerid.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallerIdUtils {

    private static final String TAG = "FullScreenCallerID";

    // CallLogActivity closes when this is broadcast.
    public static final String closeCallLogAction = "com.nortalia.fullscreencallerid.CLOSE_CALL_LOG";

    // Index is the theme id (0 to 17).
    private static final int[] THEME_THUMBS = {
            R.drawable.theme_0_thumb, R.drawable.theme_1_thumb, R.drawable.theme_2_thumb,
            R.drawable.theme_3_thumb, R.drawable.theme_4_thumb, R.drawable.theme_5_thumb,
            R.drawable.theme_6_thumb, R.drawable.theme_7_thumb, R.drawable.theme_8_thumb,
            R.drawable.theme_9_thumb, R.drawable.theme_10_thumb, R.drawable.theme_11_thumb,
            R.drawable.theme_12_thumb, R.drawable.theme_13_thumb, R.drawable.theme_14_thumb,
            R.drawable.theme_15_thumb, R.drawable.theme_16_thumb, R.drawable.theme_17_thumb};

    /**
     * This array runs parallel to THEME_THUMBS: the same index gives the same theme's background,
     * so both arrays must keep the same length and order.
     */
    private static final int[] THEME_BACKGROUNDS = {
            R.drawable.theme_0_bg, R.drawable.theme_1_bg, R.drawable.theme_2_bg,
            R.drawable.theme_3_bg, R.drawable.theme_4_bg, R.drawable.theme_5_bg,
            R.drawable.theme_6_bg, R.drawable.theme_7_bg, R.drawable.theme_8_bg,
            R.drawable.theme_9_bg, R.drawable.theme_10_bg, R.drawable.theme_11_bg,
            R.drawable.theme_12_bg, R.drawable.theme_13_bg, R.drawable.theme_14_bg,
            R.drawable.theme_15_bg, R.drawable.theme_16_bg, R.drawable.theme_17_bg};

    /**
     * The folder NewMainActivity creates, ending in "/" so file names can be appended directly.
     */
    public static String getAppStorageDir() {
        // The path is built fresh on each call from the external storage root. Callers append a
        // file name straight after the trailing slash, as the error log below does with
        // ErrorMessage.txt.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/nortalia_fsci/";
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // A missing path does nothing, and callers get no result either way.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies all bytes, then closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks. read returns how many bytes it actually filled, so only that
            // many are written, and -1 marks the end of input.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // Closing happens in finally, so neither stream can be reused afterwards, whether the
            // copy succeeded or threw.
            in.close();
            out.close();
        }
    }

    /**
     * Writes src to dst as JPEG with its longer side scaled down to size.
     */
    public static void compressImageFile(String src, String dst, int size) throws IOException {
        // decodeFile loads the source at full size before it is scaled.
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeFile(src), size);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            // JPEG quality is 90 out of 100. The scaled bitmap is recycled in finally, so nothing
            // may use it after this method.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logExceptionToFile(Throwable e) {
        logThrowableToFile(e);
    }

    public static void logErrorToFile(Throwable e) {
        logThrowableToFile(e);
    }

    public static void logMessageToFile(String message) {
        appendToLogFile(message);
    }

    /**
     * Shared by logExceptionToFile and logErrorToFile, which differ only in name. The full stack
     * trace, including any causes, becomes the entry text.
     */
    private static void logThrowableToFile(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        appendToLogFile(trace.toString());
    }

    /**
     * Appends a dated entry to ErrorMessage.txt, the file "Contact us" attaches. Never throws, as
     * the callers are catch blocks.
     */
    private static void appendToLogFile(String text) {
        PrintWriter writer = null;
        try {
            // The folder is created on demand, so logging works even before other code has made
            // it. If mkdirs fails, that only shows up when the FileWriter below throws.
            File folder = new File(getAppStorageDir());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The true flag opens the file in append mode, keeping earlier entries. Each entry is
            // a timestamp line in a fixed US pattern, then the text, then a blank separator line.
            writer = new PrintWriter(new FileWriter(getAppStorageDir() + "ErrorMessage.txt", true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            writer.println(text);
            writer.println();
        } catch (Exception | Error e) {
            Log.e(TAG, "Cannot write ErrorMessage.txt", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void logUserJourney(Activity activity, String step) {
        // Adds the step as a Crashlytics breadcrumb, which is sent with the next crash or
        // non-fatal report.
        Crashlytics.log(step);
    }

    public static void logUserJourneyFromContext(Context context, String step) {
        Crashlytics.log(step);
    }

    public static void sendUserInfoEntry(Context context, String key, String value) {
        // Sets a Crashlytics key; a later call with the same key replaces the value.
        Crashlytics.setString(key, value);
    }

    /**
     * Theme 0's thumbnail for an id outside 0 to 17.
     */
    public static int getThemeThumbResId(int theme) {
        // The bounds come from the array length, so a theme added to THEME_THUMBS is accepted
        // without changing this check. The -1 marker that CallActivity uses for the caller's own
        // picture also lands on theme 0 here.
        if (theme < 0 || theme >= THEME_THUMBS.length) {
            theme = 0;
        }
        return THEME_THUMBS[theme];
    }

    /**
     * The theme's full-screen background, theme 0's for an id outside 0 to 17.
     */
    public static Drawable getDefaultDrawable(Context context, int theme) {
        if (theme < 0 || theme >= THEME_BACKGROUNDS.length) {
            theme = 0;
        }
        return context.getResources().getDrawable(THEME_BACKGROUNDS[theme]);
    }

    /**
     * The full-screen picture for a caller: the photo saved for the name, else the saved default
     * picture, else (with useReflection) the address-book photo. Null when there is none.
     */
    public static Drawable getCallerDrawable(Context context, String number, String name, boolean useReflection) {
        CallerDao callerDao = new CallerDao(context);
        // Saved photos are keyed by the caller's name through CallerDao, not by number. The id it
        // returns forms the file name, id plus .pic, in the app folder.
        if (callerDao.exists(name)) {
            String path = getAppStorageDir() + callerDao.getOrCreateId(name) + ".pic";
            if (new File(path).exists()) {
                return Drawable.createFromPath(path);
            }
        }
        String defaultPath = getAppStorageDir() + "default.picture";
        if (new File(defaultPath).exists()) {
            return Drawable.createFromPath(defaultPath);
        }
        // Only this last step depends on useReflection; the saved files are tried either way.
        if (useReflection) {
            Bitmap photo = getContactPhotoBitmap(context, number);
            if (photo != null) {
                return new BitmapDrawable(context.getResources(), photo);
            }
        }
        return null;
    }

    /**
     * The small circle picture: the saved .thumb for the name, else the address-book photo, else
     * null.
     */
    public static Drawable getCallerBitmapDrawable(Context context, String number, String name) {
        CallerDao callerDao = new CallerDao(context);
        if (callerDao.exists(name)) {
            // Uses the same name-keyed id as getCallerDrawable but the .thumb file, with no
            // default.picture step. The contact photo is tried regardless of any reflection
            // setting.
            String path = getAppStorageDir() + callerDao.getOrCreateId(name) + ".thumb";
            if (new File(path).exists()) {
                return Drawable.createFromPath(path);
            }
        }
        Bitmap photo = getContactPhotoBitmap(context, number);
        if (photo != null) {
            return new BitmapDrawable(context.getResources(), photo);
        }
        return null;
    }

    /**
     * The address-book photo of the contact with this number, or null.
     */
    public static Bitmap getContactPhotoBitmap(Context context, String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode escapes characters such as + and # that would otherwise break the path
        // segment. PhoneLookup compares numbers in normalized form, so differences in spacing or
        // punctuation still match.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        long contactId;
        try {
            // When several contacts match, the first row wins. The cursor is closed before the
            // photo is opened, so only one provider resource is held at a time.
            if (!cursor.moveToFirst()) {
                return null;
            }
            contactId = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        return loadContactPhoto(resolver, contactId);
    }

    /**
     * The address-book photo of the contact with this id, or null.
     */
    public static Drawable getContactPhotoDrawable(Context context, Long contactId) {
        Bitmap photo = loadContactPhoto(context.getContentResolver(), contactId);
        if (photo == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), photo);
    }

    private static Bitmap loadContactPhoto(ContentResolver resolver, long contactId) {
        // The two-argument openContactPhotoInputStream gives the thumbnail-sized photo, or null
        // when the contact has no photo.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
        if (in == null) {
            return null;
        }
        try {
            // decodeStream can itself return null for unreadable data, which reaches the caller as
            // no photo. Close failures are ignored because decoding has already finished.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Display name of the contact with this number, or null.
     */
    public static String lookupContactName(Context context, String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // When several contacts share the number, only the first one's name is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The number formatted for the default locale's country, or as it is when it can't be
     * formatted. "" for null.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        // The country comes from the default locale, so the same number can format differently on
        // devices set to other regions.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /**
     * The contact's first number in query order, or "" when it has none or the lookup fails.
     */
    public static String getPhoneNumberByContactId(Context context, Long id) {
        String phone = "";
        Cursor phones = null;
        try {
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(id)},
                    null);
            // There is no sort order, so when the contact has several numbers the provider decides
            // which one comes first.
            if (phones != null && phones.moveToFirst()) {
                phone = phones.getString(0);
            }
        } catch (Exception | Error e) {
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return phone;
    }

    /**
     * True when this app is an enabled notification listener, which
     * MediaSessionManager.getActiveSessions needs.
     */
    public static boolean hasMediaSessionAccess(Context context) {
        // The secure setting holds flattened component names joined by colons, for example
        // pkg/.Service entries. Only the package part is compared, so any enabled listener from
        // this package counts.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null) {
            return false;
        }
        for (String flattened : listeners.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(flattened);
            if (component != null && context.getPackageName().equals(component.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static String getMediaButtonAction() {
        return Intent.ACTION_MEDIA_BUTTON;
    }

    public static String getCallPrivilegedPermission() {
        return "android.permission.CALL_PRIVILEGED";
    }

    public static String getHeadsetPlugAction() {
        return Intent.ACTION_HEADSET_PLUG;
    }

    public static int getStateOn() {
        return 1;
    }

    public static int getStateOff() {
        return 0;
    }

    public static String getHeadsetName() {
        return "mysms";
    }

    public static String getITelephonyMethodName() {
        return "getITelephony";
    }
}
