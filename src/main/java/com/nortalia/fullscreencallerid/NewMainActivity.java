/*
 * Shows the device's phone contacts in a two-column grid, each tile with its caller-ID photo, and
 * lets the user pick, crop, preview or remove a per-contact photo or a shared default photo.
 * onCreate counts launches for a rating prompt, starts StartupTask for background setup and ad
 * loading, and builds the list from loadContacts into ContactAdapter. Tile buttons launch an image
 * picker, and onActivityResult then routes the result through a crop activity and writes thumbnail
 * files named by the id CallerDao returns for the contact name, after which the adapter is
 * refreshed. selectedContactName carries the chosen contact from the tile click to those later
 * results, and the search view swaps in a filtered adapter.
 */
package com.nortalia.fullscreencallerid;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nortalia.fullscreencallerid.database.CallerDao;
import com.nortalia.fullscreencallerid.settings.AppSettings;
import com.nortalia.fullscreencallerid.util.Tracking;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also receives drawer menu selections, which it maps onto the same click handlers used by the
 * rest of the screen.
 */
public class NewMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Opened in onCreate on the "Preference" file before StartupTask starts, because runSetup
     * reads and writes it off the UI thread; it holds the launch counter, the screen size, the
     * first-run flag and the adVersion flag.
     */
    private SharedPreferences preferences;
    private RecyclerView contactsRecyclerView;
    /**
     * Unfiltered list from loadContacts that every search filters from; the first adapter is built
     * from a second, separately loaded list.
     */
    private ArrayList<HashMap<String, Object>> contactItems;
    /**
     * Rebuilt on each search keystroke and holds only the current matches.
     */
    private ArrayList<HashMap<String, Object>> filteredContacts;
    private ContactAdapter contactAdapter;
    /**
     * Name of the tile last acted on; the click handlers set it before starting a picker so that
     * onActivityResult can map it to the photo id when the result arrives.
     */
    private String selectedContactName = "";
    /**
     * Maps contact names to the file-name ids of their custom photos.
     */
    private CallerDao photoStore;
    /**
     * Storage folder path captured once in onCreate and used by the delete handlers.
     */
    private String storagePath;
    /**
     * Request codes are distinct so that onActivityResult can tell which step of the pick-and-crop
     * chain is returning.
     */
    private int requestCropPhoto = 35;
    /**
     * Compared with the crop activity's result code instead of Activity.RESULT_OK, so the crop
     * activity must finish with this value for the thumbnails to be built.
     */
    private int resultOk = 22;
    private int requestPickContactPhoto = 36;
    private int requestPickDefaultPhoto = 37;
    private int requestCropDefaultPhoto = 38;
    private AppSettings themePreferences;
    /**
     * Screen label sent with every tracking call; runSetup replaces it on first run.
     */
    private String screenName = "聯絡人列表";
    /**
     * Document-chooser route: 20 returns the chosen image and 21 returns from CropImageTwo.
     */
    private int requestPickDocumentPhoto = 20;
    private int requestCropTwo = 21;

    /**
     * Runs runSetup on a background thread, then loads the banner ad on the UI thread once setup
     * finishes.
     */
    private class StartupTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return runSetup(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, which the ad view requires.
            showAd(result);
        }

        /**
         * Runs off the UI thread: stops the incoming-call service, starts the frequent-contacts
         * count, schedules the service check, prepares the storage folder and writes first-run
         * defaults. Each step has its own try so one failure does not skip the rest. The result is
         * always null.
         */
        protected Integer runSetup(Integer... params) {
            try {
                // Kill service
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(NewMainActivity.this, IncomingService.class);
                stopService(serviceIntent);
            } catch (Exception|Error e) {
            }
            try {
                startService(new Intent(NewMainActivity.this, GetFrequentContactsService.class));
            } catch (Exception|Error e) {
            }
            try {
                Intent checkService = new Intent(NewMainActivity.this, CheckIncomingServiceIsRunningReceiver.class);
                // Request code 0 and flags 0 produce the same PendingIntent on every launch, and
                // setRepeating cancels an existing alarm for the same PendingIntent, so repeated
                // launches replace the schedule instead of stacking alarms.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(NewMainActivity.this, 0, checkService, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The first check fires one minute from now and then repeats every 60 000 ms; RTC
                // does not wake the device, so a check that falls while it sleeps waits until it
                // wakes.
                Long intervalMilli = 60000L;
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMilli, intervalMilli, alarmIntent);
            } catch (Exception|Error e) {
            }
            try {
                File sdPath = Environment.getExternalStorageDirectory();
                // Sets the flag that clickContactUs later reports as v:1 in the support subject.
                preferences.edit().putBoolean("adVersion", true).commit();
                // Creates the app folder on external storage if it is absent; mkdirs also creates
                // any missing parent folders.
                File folder = new File(sdPath.getAbsolutePath() + "/" + "nortalia_fsci");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // The screen size is measured only while either stored value is still 0, so it is
                // captured once and then reused; the two keys differ in case (widthPix, HeightPix)
                // and must be read with exactly this spelling.
                if (preferences.getInt("widthPix", 0) == 0
                        || preferences.getInt("HeightPix", 0) == 0) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    preferences.edit().putInt("widthPix", metrics.widthPixels).commit();
                    preferences.edit().putInt("HeightPix", metrics.heightPixels).commit();
                }

                // First-run defaults are theme 0 plus sizes and colours for the SMS and
                // missed-call views; the colour ints are ARGB with full alpha. The flag is cleared
                // last, so if any write before it throws, the whole block runs again on the next
                // launch.
                if (preferences.getBoolean("firstTimeLoad", true)) {

                    // This opens the same "Preference" file as the preferences field, so these
                    // defaults land in the file that the rest of the activity reads.
                    int mode = Context.MODE_MULTI_PROCESS;
                    SharedPreferences preference = getSharedPreferences("Preference", mode);
                    AppSettings themeSetting = new AppSettings(NewMainActivity.this);
                    themeSetting.setTheme(0);
                    preference.edit().putInt("smsNameSize", 25).commit();
                    preference.edit().putInt("smsNumberSize", 20).commit();
                    preference.edit().putInt("smsTextSize", 20).commit();
                    preference.edit().putInt("smsTimeSize", 20).commit();
                    preference.edit().putInt("missCallNameSize", 25).commit();
                    preference.edit().putInt("missCallNumberSize", 20).commit();
                    preference.edit().putInt("missCallTextSize", 20).commit();
                    preference.edit().putInt("missCallTimeSize", 20).commit();
                    preference.edit().putInt("smsTextColor", 0xff0f60ee).commit();
                    preference.edit().putInt("smsNameColor", 0xffeb0ec2).commit();
                    preference.edit().putInt("missCallNameColor", 0xffeb0ec2).commit();
                    screenName = "第一次載入頁面";
                    preferences.edit().putBoolean("firstTimeLoad", false).commit();
                }

                // Sends the first-run label on the first launch and the list label on every other
                // launch.
                Tracking.trackScreen(NewMainActivity.this, screenName);

            } catch (Exception e) {
                e.printStackTrace();
                CallerIdUtils.logExceptionToFile(e);
            }
            return null;
        }

        protected void showAd(Integer result) {

            super.onPostExecute(result);
            try {
                // Any failure here, such as the ad view being absent from the layout, is ignored
                // so that loading the ad cannot crash the activity.
                AdView mAdView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crash reporting starts before the layout is inflated so that later failures in onCreate
        // are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_new_main);
        try {
            preferences = getSharedPreferences("Preference", MODE_PRIVATE);
            // Launch counter: the rating dialog appears only on launches where the stored count is
            // 10, 30 or 50, and every launch then adds one. For example, a stored 10 shows the
            // dialog and becomes 11, so each prompt appears once.
            if (preferences.getInt("com.nortalia.fullscreencallerid", 0) == 10
                || preferences.getInt("com.nortalia.fullscreencallerid", 0) == 30
                || preferences.getInt("com.nortalia.fullscreencallerid", 0) == 50 ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.give_us_star));
                builder.setMessage(getString(R.string.give_us_star_detail));
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                trackClick("給5顆星 - 確定");
                                Uri uri = Uri
                                        .parse("market://details?id=com.nortalia.fullscreencallerid");
                                Intent goToMarket = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                startActivity(goToMarket);
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                trackClick("給5顆星 - 取消");
                            }
                        });
                builder.show();

                preferences.edit().putInt("com.nortalia.fullscreencallerid", preferences.getInt("com.nortalia.fullscreencallerid", 0) + 1)
                        .commit();
            } else
                preferences.edit().putInt("com.nortalia.fullscreencallerid", preferences.getInt("com.nortalia.fullscreencallerid", 0) + 1)
                .commit();
            // Started only after preferences is assigned, because runSetup reads it.
            new StartupTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The toolbar becomes the action bar and the toggle ties it to the drawer; syncState sets
        // the drawer icon to match the drawer's current open state.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Tracking.trackScreen(this, screenName);

        // Stop service
        try {
            // Stops the incoming-call service here on the UI thread as well as in runSetup.
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(NewMainActivity.this, IncomingService.class);
            stopService(serviceIntent);
        } catch (Exception | Error e) {
        }

        try {
            storagePath = CallerIdUtils.getAppStorageDir();
            photoStore = new CallerDao(this);
            themePreferences = new AppSettings(this);

            // The edit guideline dialog appears only while AppSettings reports first load, and the
            // flag is then cleared so the dialog shows once.
            if (themePreferences.isFirstTimeLoad()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.guideline);
                builder.setMessage(R.string.guideline_detail_edit_contact);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                themePreferences.setFirstTimeLoad(false);
            }

            // loadContacts runs twice: contactItems becomes the search source and the adapter gets
            // its own list, so filtering never changes the list the first adapter holds.
            contactsRecyclerView = (RecyclerView) findViewById(R.id.contactsRv);
            contactItems = (ArrayList<HashMap<String, Object>>) loadContacts();
            contactAdapter = new ContactAdapter(this, loadContacts());
            contactsRecyclerView.setAdapter(contactAdapter);
            // Lays the tiles out two per row.
            contactsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        } catch (Error e) {
            CallerIdUtils.logErrorToFile(e);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // DO NOT SAVE CURRENT STATE
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch is one step of a pick-then-crop chain: 36 and 37 receive a gallery pick and
        // launch CropImage, 35 and 38 receive the crop and build thumbnails, 20 receives a chooser
        // pick and launches CropImageTwo, and 21 only refreshes. The pick branches check data
        // rather than resultCode, so a pick that returns no data does nothing.
        try {
            if (requestCode == requestCropPhoto
                    && resultCode == resultOk) {
                try {
                    String tempFilePath = "";
                    String fileName = "";
                    // The id fetched for the selected name gives the base file name, and the pick
                    // step used the same call to name CropImage's output, giving <id>.pic,
                    // <id>.thumb and <id>.largeThumb.
                    fileName = photoStore.getOrCreateId(selectedContactName);
                    tempFilePath = CallerIdUtils.getAppStorageDir()
                            + fileName + ".pic";

                    File fileTemp = new File(tempFilePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    // RGB_565 uses two bytes per pixel instead of four, which halves the decode
                    // memory; inDither smooths the reduced colour depth.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // The sample size grows with file size. A 180 000-byte file gives 3, which
                    // BitmapFactory rounds down to 2, halving width and height. Files under 50 000
                    // bytes give 0, which is treated as 1, so they decode at full size.
                    options.inSampleSize = (int) (fileTemp.length() / 50000);

                    Bitmap bitmap;
                    ByteArrayOutputStream stream;
                    FileOutputStream outStream;
                    stream = new ByteArrayOutputStream();
                    // A failed decode returns null; the compress call then throws, and the catch
                    // below logs the failure.
                    bitmap = BitmapFactory.decodeFile(tempFilePath, options);

                    int quality = 100;
                    // Re-encodes the sampled image in memory as JPEG at quality 100, then writes
                    // it out as the .thumb file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    // Frees the pixel memory right after encoding; the bitmap is not used again.
                    bitmap.recycle();
                    outStream = new FileOutputStream(new File(CallerIdUtils.getAppStorageDir()
                            + fileName + ".thumb"));
                    try {
                        outStream.write(stream.toByteArray());
                        outStream.flush();
                    } finally {
                        // Closing in finally releases the file even if write or flush fails.
                        outStream.close();
                    }
                    stream.close();

                    // Builds the .largeThumb from the cropped .pic, passing 480 as the size
                    // argument; onBindViewHolder displays this file on the tile.
                    CallerIdUtils.compressImageFile(
                            tempFilePath,
                            CallerIdUtils.getAppStorageDir() + fileName + ".largeThumb",
                            480);
                    // Rebinds so the tile picks up the new .largeThumb.
                    contactAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    CallerIdUtils.logExceptionToFile(e);
                } catch (Error e) {
                    CallerIdUtils.logErrorToFile(e);
                }
            } else if (requestCode == requestPickContactPhoto
                    && data != null) {
                // The picked content URI is resolved to a file path through the MediaStore DATA
                // column, because CropImage is given a path rather than a URI.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();
                String fileName = photoStore.getOrCreateId(selectedContactName);

                Intent cropImage = new Intent();
                cropImage.setClass(this, CropImage.class);
                cropImage.putExtra("imagePath", imgDecodableString);
                // Output goes to <storage>/<id>.pic, the file the requestCropPhoto branch then
                // decodes.
                cropImage
                        .putExtra("outputPath",
                                CallerIdUtils.getAppStorageDir()
                                        + "/" + fileName + ".pic");

                // CropImage returns with requestCropPhoto, which the first branch handles.
                startActivityForResult(cropImage, requestCropPhoto);
            } else if (requestCode == requestPickDefaultPhoto
                    && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();
                Intent cropImage = new Intent();
                cropImage.setClass(this, CropImage.class);
                cropImage.putExtra("imagePath", imgDecodableString);
                // The default photo uses the fixed name default.picture, which the
                // requestCropDefaultPhoto branch reads back and hasDefaultPicture checks for.
                cropImage
                        .putExtra("outputPath",
                                CallerIdUtils.getAppStorageDir()
                                        + "/default.picture");

                startActivityForResult(cropImage, requestCropDefaultPhoto);
            } else if (requestCode == requestCropDefaultPhoto
                    && resultCode == resultOk) {
                try {
                    String tempFilePath = "";
                    String fileName = "";
                    // Same thumbnail steps as the contact branch, but with the base name default
                    // and the extensions .picture, .dthumb and .dlargeThumb, which the reset
                    // handler deletes.
                    fileName = "default";
                    tempFilePath = CallerIdUtils.getAppStorageDir()
                            + fileName + ".picture";

                    File fileTemp = new File(tempFilePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = (int) (fileTemp.length() / 50000);

                    Bitmap bitmap;
                    ByteArrayOutputStream stream;
                    FileOutputStream outStream;
                    stream = new ByteArrayOutputStream();
                    bitmap = BitmapFactory.decodeFile(tempFilePath, options);
                    int quality = 100;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    bitmap.recycle();
                    outStream = new FileOutputStream(new File(CallerIdUtils.getAppStorageDir()
                            + fileName + ".dthumb"));
                    try {
                        outStream.write(stream.toByteArray());
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                    stream.close();
                    CallerIdUtils.compressImageFile(
                            tempFilePath,
                            CallerIdUtils.getAppStorageDir() + fileName + ".dlargeThumb",
                            480);
                    contactAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    CallerIdUtils.logExceptionToFile(e);
                } catch (Error e) {
                    CallerIdUtils.logErrorToFile(e);
                }

            } else if (requestCode == requestPickDocumentPhoto
                    && data != null && data.getData() != null) {
                Uri _uri = data.getData();
                String path = "";
                if (_uri != null) {

                    // User had pick an image.
                    CallerIdUtils.log("_uri.getPath():" + _uri.getPath());
                    // If the URI path contains "document", the content is copied byte by byte into
                    // tempPic in the storage folder so the crop step gets a real file path; any
                    // other URI is resolved through the MediaStore DATA column.
                    if (_uri.getPath().contains("document")) {
                        try {
                            String sourcePath = CallerIdUtils.getAppStorageDir();
                            CallerIdUtils.copyStream(getContentResolver().openInputStream(data.getData()), new FileOutputStream(sourcePath + "tempPic"));
                            path = sourcePath + "tempPic";
                        } catch (Exception e) {
                            // Without the copy there is no image to crop.
                            CallerIdUtils.logExceptionToFile(e);
                            return;
                        }
                    } else {
                        Cursor cursor = getContentResolver().query(_uri,
                                new String[]{android.provider.MediaStore.Images.ImageColumns.DATA},
                                null, null, null);
                        // If the query returns no cursor, path stays empty and CropImageTwo is
                        // still started with it.
                        if (cursor != null) {
                            cursor.moveToFirst();
                            path = cursor.getString(0);
                            cursor.close();
                        }
                    }
                    Intent cropImage = new Intent();
                    cropImage.setClass(this, CropImageTwo.class);
                    cropImage.putExtra("imagePath", path);
                    // CropImageTwo receives the contact name itself instead of an output path.
                    cropImage.putExtra("contactName", selectedContactName);
                    startActivityForResult(cropImage, requestCropTwo);
                }
            } else if(requestCode == requestCropTwo) {
                contactAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any failure in the branches above that is not caught inside them, such as a null
            // cursor or a missing column, is logged and reported instead of crashing the activity.
            CallerIdUtils.logExceptionToFile(e);
            Tracking.trackException(this, e);
        }
    }

    /**
     * Returns the first phone number stored for the contact id, or "" when the contact row is
     * absent, has no numbers, or a query throws; the default tile's id 0 therefore gives "". The
     * first query only confirms that the contact row exists, and the display name it reads is
     * discarded. The id is a Long, so the concatenated selection holds only digits.
     */
    private String findPhoneNumber(Long contactId) {

        String phone = "";
        try {
            Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts._ID + "=" + contactId, null, null);
            if (c.moveToFirst()) {
                c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // phones list
                Cursor phones = null;
                phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                        null,
                        null);

                List<String> lstPhoneNumber = new ArrayList<String>();
                if (phones != null) {
                    // Collects every number, but only the first is used; since no sort order is
                    // given, "first" is whatever order the provider returns.
                    for (int i = 0; i < phones.getCount(); i++) {
                        phones.moveToPosition(i);
                        lstPhoneNumber.add(phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }
                    phones.close();
                }
                if (lstPhoneNumber.size() > 0) {
                    phone = lstPhoneNumber.get(0);
                }
            }
            c.close();
        } catch (Exception|Error e) {
        }
        return phone;
    }

    /**
     * Builds the tile list: a default-photo entry with id 0 comes first, followed by one entry per
     * distinct display name among contacts that have a phone number, sorted ascending by display
     * name. When two contacts share a name, only the first one reached in that order is kept,
     * matching photoStore, which keys photos by name.
     */
    private List loadContacts() {

        // Used only as a set of names already added; its values are ignored.
        HashMap targetContact = new HashMap();
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        // The default-photo entry comes first, marked by id 0.
        HashMap<String, Object> defaultItem = new HashMap<String, Object>();
        defaultItem.put("ItemName", getString(R.string.default_photo));
        defaultItem.put("ItemId", 0L);
        data.add(defaultItem);
        Cursor contacts = null;
        contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " asc");
        for (int i = 0; i < contacts.getCount(); i++) {
            contacts.moveToPosition(i);
            // Column indexes follow the projection: 0 is _ID, 1 is DISPLAY_NAME and 2 is
            // HAS_PHONE_NUMBER.
            int hasPhoneNumber = contacts.getInt(2);
            // Contacts without a display name are skipped, so every entry has a non-null ItemName,
            // which the search filter relies on.
            if (contacts.getString(1) == null) {
                continue;
            }
            if (hasPhoneNumber > 0) {
                Long contactId = contacts.getLong(contacts
                        .getColumnIndex(ContactsContract.Contacts._ID));
                String contactName = contacts.getString(contacts
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (targetContact.containsKey(contactName)) {

                } else {
                    targetContact.put(contactName, "");
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("ItemName", contactName);
                    item.put("ItemId", contactId);
                    data.add(item);
                }
            }
        }

        contacts.close();

        return data;
    }

    // Shows the contacts with their caller ID photos
    private class ContactAdapter extends
            RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

        /**
         * Raw list of HashMaps with an ItemName (String) key and an ItemId (Long) key, as built by
         * loadContacts or the search filter.
         */
        private List items;
        private LayoutInflater inflater;
        private Context context;

        public ContactAdapter(Context _context, List _items) {
            context = _context;
            inflater = LayoutInflater.from(context);
            items = _items;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            View view = inflater.inflate(R.layout.contact_item, parent, false);
            ContactViewHolder contactViewHolder = new ContactViewHolder(view);
            return contactViewHolder;
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            // Each bind first resets the avatar to the current theme's placeholder and then
            // overlays a custom or contact photo if one is found, so a recycled view never keeps
            // the previous contact's image.
            try {
                int theme = themePreferences.getTheme();
                // The casts require ItemId to be a Long and ItemName a String, as loadContacts
                // stores them; a mismatch throws and the bind is logged.
                HashMap target = (HashMap) items.get(position);
                Long contactId = (Long) target.get("ItemId");
                String name = (String) target.get("ItemName");

                // Themes 0 to 11 each have their own placeholder, and any other value falls back
                // to theme 0.
                switch (theme) {
                    case 0:
                        holder.avatarView.setImageResource(R.drawable.theme_0_thumb);
                        break;
                    case 1:
                        holder.avatarView.setImageResource(R.drawable.theme_1_thumb);
                        break;
                    case 2:
                        holder.avatarView.setImageResource(R.drawable.theme_2_thumb);
                        break;
                    case 3:
                        holder.avatarView.setImageResource(R.drawable.theme_3_thumb);
                        break;
                    case 4:
                        holder.avatarView.setImageResource(R.drawable.theme_4_thumb);
                        break;
                    case 5:
                        holder.avatarView.setImageResource(R.drawable.theme_5_thumb);
                        break;
                    case 6:
                        holder.avatarView.setImageResource(R.drawable.theme_6_thumb);
                        break;
                    case 7:
                        holder.avatarView.setImageResource(R.drawable.theme_7_thumb);
                        break;
                    case 8:
                        holder.avatarView.setImageResource(R.drawable.theme_8_thumb);
                        break;
                    case 9:
                        holder.avatarView.setImageResource(R.drawable.theme_9_thumb);
                        break;
                    case 10:
                        holder.avatarView.setImageResource(R.drawable.theme_10_thumb);
                        break;
                    case 11:
                        holder.avatarView.setImageResource(R.drawable.theme_11_thumb);
                        break;
                    default:
                        holder.avatarView.setImageResource(R.drawable.theme_0_thumb);
                        break;
                }

                try {
                    // A name known to photoStore shows its .largeThumb when that file exists and
                    // otherwise keeps the placeholder; any other name tries the address-book photo
                    // for the contact id. A failure here only leaves the placeholder in place.
                    if (photoStore.exists(name)) {
                        String fileName = photoStore
                                .getOrCreateId(name);
                        if (new File(CallerIdUtils.getAppStorageDir()
                                + fileName + ".largeThumb").exists()) {
                            Drawable thumbnailDrawable = Drawable
                                    .createFromPath(CallerIdUtils
                                            .getAppStorageDir()
                                            + fileName + ".largeThumb");
                            holder.avatarView.setImageDrawable(thumbnailDrawable);
                        }
                    } else {
                        Drawable profileDrawable = CallerIdUtils
                                .getContactPhotoDrawable(context, contactId);
                        if (profileDrawable != null) {
                            holder.avatarView
                                    .setImageDrawable(profileDrawable);
                        }
                    }
                } catch (Exception e) {
                }

                holder.nameView.setText((String)target.get("ItemName"));
                holder.functionsNameView.setText((String)target.get("ItemName"));
                holder.contactId = (Long)target.get("ItemId");
                // Collapses the action panel on every bind so that a recycled view does not show
                // another contact's open panel.
                holder.functionsLayout.setVisibility(View.GONE);
            } catch (Exception e ) {
                CallerIdUtils.logExceptionToFile(e);
            } catch (Error e) {

            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Holds one tile's views and wires its buttons once, in the constructor; the handlers read
         * contactId and nameView at click time, so they act on whichever item was bound last.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView nameView;
            /**
             * Set in onBindViewHolder; 0 marks the default-photo tile.
             */
            public Long contactId;
            public TextView functionsNameView;
            public LinearLayout functionsLayout;
            public ImageView closeView;
            public RelativeLayout moreLayoutRl;
            public LinearLayout choosePhotoLayout;
            public LinearLayout previewLayout;
            public LinearLayout useDefaultPhotoLayout;

            public ContactViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById((R.id.avatarIv));
                nameView = (TextView) itemView.findViewById(R.id.nameTv);
                functionsNameView = (TextView) itemView.findViewById(R.id.nameInfunctionsTv);
                functionsLayout = (LinearLayout) itemView.findViewById(R.id.functionsLl);
                choosePhotoLayout = (LinearLayout) itemView.findViewById(R.id.choosePhotoLl);
                previewLayout = (LinearLayout) itemView.findViewById(R.id.previewLl);
                useDefaultPhotoLayout = (LinearLayout) itemView.findViewById(R.id.useDefaultPhotoLl);
                moreLayoutRl = (RelativeLayout) itemView.findViewById(R.id.moreRl);
                closeView = (ImageView) itemView.findViewById((R.id.closeIv));
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the photo does the same as tapping the more button.
                        moreLayoutRl.performClick();
                    }
                });
                moreLayoutRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The default tile has no number to preview, so its preview button is
                        // hidden.
                        if(contactId.equals(0L)) {
                            previewLayout.setVisibility(View.GONE);
                        }

                        String name = nameView.getText().toString();
                        // Reset is offered only when there is something to remove: when a custom
                        // photo is stored for the name, and on the default tile in every case.
                        if(photoStore.exists(name) || contactId.equals(0L)) {
                            useDefaultPhotoLayout.setVisibility(View.VISIBLE);
                        } else {
                            useDefaultPhotoLayout.setVisibility(View.GONE);
                        }

                        moreLayoutRl.setVisibility(View.GONE);
                        functionsLayout.setVisibility(View.VISIBLE);

                        // The panel slides up into place from 800 px below over 500 ms.
                        Animation animation1 = new TranslateAnimation(0.0f, 0.0f, 800.0f, 0.0f);
                        animation1.setDuration(500);
                        functionsLayout.startAnimation(animation1);
                    }
                });
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        functionsLayout.setVisibility(View.GONE);
                        // Hides the panel at once and plays a 500 ms slide down; the more button
                        // fades in over 1000 ms after a 500 ms delay, so it appears as the slide
                        // ends.
                        Animation animation1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, 800.0f);
                        animation1.setDuration(500);
                        functionsLayout.startAnimation(animation1);
                        Animation animation2 = new AlphaAnimation(0.0f, 1.0f);
                        animation2.setStartOffset(500);
                        animation2.setDuration(1000);
                        moreLayoutRl.startAnimation(animation2);
                        moreLayoutRl.setVisibility(View.VISIBLE);
                    }
                });
                choosePhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before the picker starts because the result arrives later in
                        // onActivityResult, which uses this name to look up the file id.
                        selectedContactName = nameView.getText().toString();
                        if(contactId.equals(0L)) {
                            trackClick("選擇照片 - 預設照片");
                            // A gallery ACTION_PICK is tried first; if starting it throws, for
                            // example when no app handles it, a GET_CONTENT chooser is used
                            // instead.
                            try {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, requestPickDefaultPhoto);
                            } catch (Exception e) {
                                // Fall back to a content chooser
                                Intent i = new Intent();
                                i.setType("image/*");
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setAction(Intent.ACTION_GET_CONTENT);
                                // The default tile's fallback keeps requestPickDefaultPhoto, so
                                // both of its routes lead to the same crop step.
                                startActivityForResult(Intent.createChooser(i, "Select Picture"),
                                        requestPickDefaultPhoto);
                            }
                        } else {
                            trackClick("選擇照片");
                            try {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, requestPickContactPhoto);
                            } catch (Exception e) {
                                // Fall back to a content chooser
                                Intent i = new Intent();
                                i.setType("image/*");
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setAction(Intent.ACTION_GET_CONTENT);
                                // The contact fallback returns with requestPickDocumentPhoto,
                                // which goes through CropImageTwo rather than CropImage.
                                startActivityForResult(Intent.createChooser(i, "Select Picture"),
                                        requestPickDocumentPhoto);
                            }
                        }
                        // Collapses the panel right after launching the picker.
                        closeView.performClick();
                    }
                });
                previewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackClick("預覽");
                        selectedContactName = nameView.getText().toString();
                        // An empty string is sent when the contact has no number.
                        String phone = findPhoneNumber(contactId);
                        Intent incomingService = new Intent(NewMainActivity.this,
                                IncomingService.class);
                        incomingService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        incomingService.putExtra("number", phone);
                        incomingService.putExtra("type", "preview");
                        // Starts IncomingService with the contact's number and the type "preview";
                        // onCreate and runSetup stop this same service at startup.
                        startService(incomingService);
                        closeView.performClick();
                    }
                });
                useDefaultPhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resetting the default tile deletes the three default files; resetting a
                        // contact deletes its .thumb, .largeThumb and .pic, so the rebind no
                        // longer finds a .largeThumb for it.
                        if(contactId.equals(0L)) {
                            trackClick("使用預設照片 - 預設照片");
                            CallerIdUtils.deleteFile(storagePath + "default.picture");
                            CallerIdUtils.deleteFile(storagePath + "default.dthumb");
                            CallerIdUtils.deleteFile(storagePath + "default.dlargeThumb");
                        } else {
                            trackClick("使用預設照片");
                            selectedContactName = nameView.getText().toString();
                            String deletePhoto = "";
                            // Uses storagePath captured in onCreate and the id stored for this
                            // name to build the three file names.
                            String id = photoStore.getOrCreateId(selectedContactName);
                            if(id != null) {
                                deletePhoto = id;
                            }
                            try {
                                CallerIdUtils.deleteFile(storagePath + deletePhoto + ".thumb");
                                CallerIdUtils.deleteFile(storagePath + deletePhoto + ".largeThumb");
                                CallerIdUtils.deleteFile(storagePath + deletePhoto + ".pic");
                            } catch (Exception e) {

                            }
                        }

                        // Rebinds every tile so the removed photo disappears from the grid.
                        contactAdapter.notifyDataSetChanged();
                        closeView.performClick();
                    }
                });
            }
        }
    }

    /**
     * Sends a click event under the current screenName with a fixed action string and the given
     * label.
     */
    private void trackClick(String _label) {
        Tracking.trackEvent(
                NewMainActivity.this, screenName,
                "點擊", _label);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_list, menu);

        // Filter the contact list while typing
        SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.action_forwarding_contact_search));
        // Each text change rebuilds the grid through searchListener.
        searchView.setOnQueryTextListener(searchListener);

        return true;
    }

    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {

            // Keeps contactItems entries whose name contains the query, ignoring case, and
            // installs a fresh adapter. Names shorter than the query are skipped early because
            // they cannot contain it. An empty query matches every name, since indexOf of "" is 0,
            // which restores the full list including the default tile.
            int textLength = newText.length();
            // The text was changed!
            filteredContacts = new ArrayList<HashMap<String, Object>>();

            for (int i = 0; i < contactItems.size(); i++) {

                String name = (String) contactItems.get(i).get("ItemName");
                if (textLength <= name.length()) {
                    if(name.toLowerCase().indexOf(newText.toLowerCase()) != -1) {
                        filteredContacts.add(contactItems.get(i));
                    }
                }
            }

            // contactAdapter now points to the filtered adapter, so later notifyDataSetChanged
            // calls after photo changes refresh the filtered grid.
            contactAdapter = new ContactAdapter(NewMainActivity.this, filteredContacts);
            contactsRecyclerView.setAdapter(contactAdapter);
            contactsRecyclerView.invalidate();
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting adds nothing, because filtering has already happened while typing.
            return false;
        }
    };

    public void clickEditContacts(View target) {
        trackClick("修改來電大頭貼");
        Intent contactListIntent = new Intent();
        contactListIntent.setClass(NewMainActivity.this,
                ContactList.class);
        startActivity(contactListIntent);
    }

    public void clickChooseTheme(View target) {
        trackClick("主題");
        Intent themeIntent = new Intent();
        themeIntent.setClass(NewMainActivity.this, ChooseTheme.class);
        startActivity(themeIntent);
    }

    public void clickSetting(View target) {
        trackClick("設定");
        Intent i = new Intent();
        i.setClass(NewMainActivity.this,
                MyPreferenceActivity.class);
        startActivity(i);
    }

    /**
     * Only shows the pro-version toast.
     */
    public void clickAdVersion(View target) {
        trackClick("廣告版本");
        Toast.makeText(this, getString(R.string.this_app_is_pro_version), Toast.LENGTH_LONG).show();
    }

    public void clickGiveUsStar(View target) {
        trackClick("Give us star");
        // The market: URI opens the app's store listing, the same target used by the rating dialog
        // in onCreate.
        Uri uri = Uri
                .parse("market://details?id=com.nortalia.fullscreencallerid");

        // Launching the Market Application
        Intent marketIntent = new Intent(
                Intent.ACTION_VIEW, uri);
        startActivity(marketIntent);
    }

    public void clickContactUs(View target) {
        trackClick("聯絡我們");
        // Builds a support email with device and app details in the subject and attaches the error
        // log when it exists; any exception, such as no app accepting the intent, is printed and
        // otherwise ignored.
        try {
            int pictures = countSavedPictures();
            int isDefaultPic = hasDefaultPicture();
            String appVersion = getAppVersionName();

            Intent email = new Intent(
                    android.content.Intent.ACTION_SEND_MULTIPLE);
            email.setType("plain/text");
            String[] emailAddress = new String[]{"support@mail.example"};
            email.putExtra(android.content.Intent.EXTRA_EMAIL,
                    emailAddress);

            int adVersion = preferences.getBoolean("adVersion", false) ? 1 : 0;
            // The subject starts with Build.MANUFACTURER, MODEL, SDK_INT and the version name. For
            // example, with 4 saved .pic files, a default picture and the adVersion flag set, it
            // ends with "@:4 d:1 v:1".
            String subject = "Full Screen Caller ID ["
                    + Build.MANUFACTURER + " - " + Build.MODEL
                    + "(" + Build.VERSION.SDK_INT
                    + ")] V" + appVersion
                    + " @:" + pictures
                    + " d:" + isDefaultPic
                    + " v:" + adVersion;

            email.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    subject);
            // Add attachment
            String[] filePaths = new String[]{
                    new StringBuilder(
                            CallerIdUtils.getAppStorageDir())
                            .append("ErrorMessage.txt").toString()
            };
            File errorFile = new File(filePaths[0]);
            // The attachment is added only if ErrorMessage.txt exists in the storage folder;
            // otherwise the email is sent without one.
            if (errorFile.exists()) {
                ArrayList uris = new ArrayList();
                for (String file : filePaths) {
                    Uri u = Uri.fromFile(new File(file));
                    uris.add(u);
                }
                // EXTRA_STREAM takes a list of file URIs, as ACTION_SEND_MULTIPLE expects.
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            startActivity(email);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the installed versionName, or "" if the lookup fails.
     */
    private String getAppVersionName() {
        String appVersion = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    "com.nortalia.fullscreencallerid", 0);
            appVersion = info.versionName;
        } catch (Exception e) {
        }
        return appVersion;
    }

    /**
     * Returns 1 if default.picture exists in the storage folder and 0 otherwise, as an int for the
     * d: field of the support subject.
     */
    private int hasDefaultPicture() {
        int isDefaultPic = 0;
        try {

            String filePath = CallerIdUtils.getAppStorageDir()
                    + "default.picture";
            if (new File(filePath).exists()) {
                isDefaultPic = 1;
            }
        } catch (Exception e) {
        }
        return isDefaultPic;
    }

    /**
     * Counts the .pic files in the storage folder, excluding temp.pic; if listFiles returns null,
     * as for a missing folder, the loop throws and the count stays 0.
     */
    private int countSavedPictures() {
        int pictures = 0;
        try {
            File appFolder = new File(CallerIdUtils.getAppStorageDir());
            File[] files = appFolder.listFiles();
            for (File f : files) {
                try {
                    String fileName = f.getName();
                    if (fileName.endsWith(".pic")
                            && !fileName.equals("temp.pic")) {
                        pictures++;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return pictures;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each menu id calls the matching click handler with a null view, which those handlers do
        // not use; an unlisted id only closes the drawer.
        if (id == R.id.nav_theme) {
            clickChooseTheme(null);
        } else if (id == R.id.nav_setting) {
            clickSetting(null);
        } else if (id == R.id.nav_give_us_star) {
            clickGiveUsStar(null);
        } else if (id == R.id.nav_contact_us) {
            clickContactUs(null);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected.
        return true;
    }
}
