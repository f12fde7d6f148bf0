// Stand-in for the device's own data, which Robolectric lacks: the contacts, call log and media
// image providers, kept in an SQLite database "device.db" of the app's context.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers reads for three platform authorities from local SQLite tables and views, and every write
 * through the resolver throws, unlike the platform providers.
 */
public class DeviceProvider extends ContentProvider {

    public static final String[] AUTHORITIES = {"com.android.contacts", "call_log", "media"};

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int PHONES = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final int CALLS = 5;
    private static final int IMAGES = 6;
    private static final int IMAGE_ID = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
    }

    private Helper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contact_view";
                break;
            case CONTACT_PHOTO:
                table = "photo_view";
                where = "contact_id = ?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                break;
            case PHONES:
                table = "phone_view";
                break;
            case PHONE_LOOKUP:
                table = "lookup_view";
                List<String> phoneIds = matchingPhones(db, uri.getLastPathSegment());
                StringBuilder in = new StringBuilder("phone_id IN (");
                for (int i = 0; i < phoneIds.size(); i++) {
                    in.append(i == 0 ? "?" : ", ?");
                }
                where = in.append(")").toString();
                whereArgs = phoneIds.toArray(new String[phoneIds.size()]);
                break;
            case CALLS:
                table = "calls";
                break;
            case IMAGES:
                table = "images";
                break;
            case IMAGE_ID:
                table = "images";
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                // Any other path under these authorities throws here, although the platform
                // providers serve many more paths.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            selection = DatabaseUtils.concatenateWhere(selection, where);
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, whereArgs);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // Ids of the phone rows whose number is the same phone number as the given one.
    private static List<String> matchingPhones(SQLiteDatabase db, String number) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query("phones", new String[]{"_id", "data1"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform providers, which return MIME types for
        // their URIs.
        return null;
    }

    // The device's data is written by the static helpers below, not through the resolver.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    /**
     * Adds a contact with one number (none when number is null) and an optional photo. Returns
     * the contact id.
     */
    public static long addContact(Context context, String name, String number, byte[] photo) {
        Helper h = new Helper(context);
        try {
            SQLiteDatabase db = h.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contact = new ContentValues();
                contact.put("display_name", name);
                contact.put("photo", photo);
                long contactId = db.insertOrThrow("contacts", null, contact);
                if (number != null) {
                    ContentValues phone = new ContentValues();
                    phone.put("contact_id", contactId);
                    phone.put("data1", number);
                    db.insertOrThrow("phones", null, phone);
                }
                db.setTransactionSuccessful();
                return contactId;
            } finally {
                db.endTransaction();
            }
        } finally {
            h.close();
        }
    }

    public static void addCall(Context context, String number, String name, long date, int type) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("name", name);
        call.put("date", date);
        call.put("type", type);
        call.put("duration", 0);
        Helper h = new Helper(context);
        try {
            h.getWritableDatabase().insertOrThrow("calls", null, call);
        } finally {
            h.close();
        }
    }

    /**
     * Adds an image file to the media store and returns its content URI.
     */
    public static Uri addImage(Context context, String path) {
        ContentValues image = new ContentValues();
        image.put("_data", path);
        Helper h = new Helper(context);
        try {
            long id = h.getWritableDatabase().insertOrThrow("images", null, image);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } finally {
            h.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "device.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT COLLATE NOCASE, photo BLOB)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER NOT NULL REFERENCES contacts(_id), data1 TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                    + " date INTEGER, type INTEGER, duration INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
            // The contacts view has only _id, display_name and has_phone_number, far fewer columns
            // than the platform's contacts table.
            db.execSQL("CREATE VIEW contact_view AS SELECT _id, display_name,"
                    + " EXISTS (SELECT 1 FROM phones WHERE phones.contact_id = contacts._id) AS has_phone_number"
                    + " FROM contacts");
            db.execSQL("CREATE VIEW photo_view AS SELECT _id AS contact_id, photo AS data15"
                    + " FROM contacts WHERE photo IS NOT NULL");
            db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, phones.contact_id AS contact_id,"
                    + " phones.data1 AS data1, contacts.display_name AS display_name"
                    + " FROM phones JOIN contacts ON contacts._id = phones.contact_id");
            db.execSQL("CREATE VIEW lookup_view AS SELECT phones._id AS phone_id, contacts._id AS _id,"
                    + " contacts.display_name AS display_name, phones.data1 AS number"
                    + " FROM phones JOIN contacts ON contacts._id = phones.contact_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
