/*
 * Robolectric tests for the main contact grid screen. Each test seeds contacts through
 * DeviceProvider, launches NewMainActivity with the main looper idled, and then acts on the grid
 * adapter, the cell panels, the drawer and the buttons. The checks cover started intents, the
 * "Preference" values, dialogs and the photo files in the app storage directory. The static
 * helpers at the end are package-visible so another test class can reuse them. setUp must run
 * before every launch because it registers the device setup and swaps the AsyncTask executor.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.database.CallerDao;
import com.nortalia.fullscreencallerid.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMainActivityTest {

    /**
     * Expected data string of the store intent, which both the drawer's star item and the rating
     * dialog's positive button start.
     */
    private static final String MARKET = "market://details?id=com.nortalia.fullscreencallerid";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs once per test, before any activity is built.
        DeviceSetup.register();
        // StartupTask runs on the calling thread; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void launchListsNumberedContactsOncePerNameAndRunsFirstRunSetup() {
        // Bo Main is added twice with different numbers and Dan Nonumber has no number, so the
        // list checked below tests both the one-row-per-name rule and the dropping of numberless
        // contacts.
        DeviceProvider.addContact(app, "Cara Main", "0911000003", null);
        DeviceProvider.addContact(app, "Abe Main", "0911000001", null);
        DeviceProvider.addContact(app, "Bo Main", "0911000002", null);
        DeviceProvider.addContact(app, "Bo Main", "0911000009", null);
        DeviceProvider.addContact(app, "Dan Nonumber", null, null);
        NewMainActivity main = launch(NewMainActivity.class);

        // The default entry always comes first. The contacts follow sorted by name, although they
        // were inserted as Cara, Abe, Bo.
        assertEquals(Arrays.asList("Default photo", "Abe Main", "Bo Main", "Cara Main"), names(main));
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        // First-run setup writes these defaults and then turns firstTimeLoad off.
        assertEquals(25, prefs.getInt("smsNameSize", 0));
        assertEquals(0, prefs.getInt("theme", -1));
        assertFalse(prefs.getBoolean("firstTimeLoad", true));
        AlertDialog guideline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.guideline), shadowOf(guideline).getTitle().toString());
        assertEquals("Ad", ((TextView) main.findViewById(R.id.adView)).getText().toString());
        // get(0) assumes the repeating check alarm is the first one scheduled; 60000 ms is one
        // minute.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        assertEquals(60000L, alarm.interval);
        assertEquals(CheckIncomingServiceIsRunningReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(GetFrequentContactsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // firstTimeLoad is now false, so a second launch creates no new guideline dialog and the
        // latest dialog is still the same instance.
        launch(NewMainActivity.class);
        assertSame(guideline, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchNarrowsGridToNamesContainingTextAnyCase() {
        DeviceProvider.addContact(app, "Ann Smith", "0911000011", null);
        DeviceProvider.addContact(app, "Joanna Li", "0911000012", null);
        DeviceProvider.addContact(app, "Bob Jones", "0911000013", null);
        NewMainActivity main = launch(NewMainActivity.class);

        // "aNN" matches "Ann Smith" and "Joanna Li" ignoring case, but not "Bob Jones", and the
        // default entry drops out while a query is active. Clearing the query restores four rows:
        // the default entry plus three contacts.
        search(main, R.id.toolbar, "aNN");
        assertEquals(Arrays.asList("Ann Smith", "Joanna Li"), names(main));
        search(main, R.id.toolbar, "");
        assertEquals(4, names(main).size());
    }

    @Test
    public void contactPhotoIsCroppedSavedShownAndReset() throws Exception {
        DeviceProvider.addContact(app, "Amy Photo", "0911000021", null);
        Uri image = addBlueImage();
        NewMainActivity main = launch(NewMainActivity.class);

        // Position 0 is the default entry, so position 1 is the first contact.
        openAction(cell(main, 1), R.id.choosePhotoLl);
        // No photo yet, so the panel offers no reset.
        assertEquals(View.GONE, cell(main, 1).findViewById(R.id.useDefaultPhotoLl).getVisibility());
        pickAndCrop(main, image);

        // Photo files are named after the id CallerDao keeps for the contact name.
        String id = new CallerDao(app).getOrCreateId("Amy Photo");
        assertFiles(true, id + ".pic", id + ".thumb", id + ".largeThumb");
        assertShowsBlue(cell(main, 1));

        openAction(cell(main, 1), R.id.useDefaultPhotoLl);
        // Once a photo exists the reset action is offered, and tapping it deletes all three files.
        assertEquals(View.VISIBLE, cell(main, 1).findViewById(R.id.useDefaultPhotoLl).getVisibility());
        assertFiles(false, id + ".pic", id + ".thumb", id + ".largeThumb");
    }

    @Test
    public void defaultPhotoIsCroppedSavedAndReset() throws Exception {
        Uri image = addBlueImage();
        NewMainActivity main = launch(NewMainActivity.class);

        openAction(cell(main, 0), R.id.choosePhotoLl);
        pickAndCrop(main, image);
        // The default entry uses its own fixed file names instead of a contact id.
        assertFiles(true, "default.picture", "default.dthumb", "default.dlargeThumb");

        openAction(cell(main, 0), R.id.useDefaultPhotoLl);
        assertFiles(false, "default.picture", "default.dthumb", "default.dlargeThumb");
    }

    @Test
    public void previewStartsIncomingServiceWithContactNumber() {
        DeviceProvider.addContact(app, "Pat Preview", "0922333444", null);
        NewMainActivity main = launch(NewMainActivity.class);
        // Drops the services started during launch, such as GetFrequentContactsService, so the
        // next started service is the preview one.
        shadowOf(app).clearStartedServices();

        openAction(cell(main, 1), R.id.previewLl);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IncomingService.class.getName(), service.getComponent().getClassName());
        assertEquals("0922333444", service.getStringExtra("number"));
        assertEquals("preview", service.getStringExtra("type"));

        // The default entry has no preview.
        cell(main, 0).findViewById(R.id.moreRl).performClick();
        assertEquals(View.GONE, cell(main, 0).findViewById(R.id.previewLl).getVisibility());
    }

    @Test
    public void drawerAndButtonsOpenTheirScreens() throws Exception {
        NewMainActivity main = launch(NewMainActivity.class);
        ShadowActivity shadow = shadowOf(main);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_theme, 0);
        assertEquals(ChooseTheme.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(MyPreferenceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_give_us_star, 0);
        assertEquals(MARKET, shadow.getNextStartedActivity().getDataString());

        // Known store: two contact pictures (temp.pic is not counted) and a default picture.
        String dir = CallerIdUtils.getAppStorageDir();
        for (File f : new File(dir).listFiles()) {
            f.delete();
        }
        touch("a.pic", "b.pic", "temp.pic", "default.picture");
        nav.getMenu().performIdentifierAction(R.id.nav_contact_us, 0);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // "@:2" counts a.pic and b.pic, and "d:1" counts default.picture. The rest of the tail is
        // compared as fixed text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(")] V1.0 @:2 d:1 v:1"));
        // With no ErrorMessage.txt nothing is attached; once the file exists it is the only
        // stream.
        assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        touch("ErrorMessage.txt");
        nav.getMenu().performIdentifierAction(R.id.nav_contact_us, 0);
        assertEquals(Arrays.asList(Uri.fromFile(new File(dir, "ErrorMessage.txt"))),
                shadow.getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Buttons are found by their visible label, so changing a label string breaks these
        // lookups.
        button(main, R.string.editContacts).performClick();
        assertEquals(ContactList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        button(main, R.string.ad_version).performClick();
        assertEquals(app.getString(R.string.this_app_is_pro_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingDialogOnlyOnEleventhThirtyFirstAndFiftyFirstLaunch() {
        // Marks first run as done so the guideline dialog doesn't add to the shown-dialog count.
        new AppSettings(app).setFirstTimeLoad(false);
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        // The launch counter is stored under the package name in the "Preference" file.
        String key = "com.nortalia.fullscreencallerid";
        NewMainActivity main = null;
        // Each count is the stored value before a launch, and each launch adds one. So the dialog
        // shows when starting from 10, 30 and 50 (the 11th, 31st and 51st launches), and not from
        // 9, 11 or 49.
        for (int count : new int[]{9, 10, 11, 30, 49, 50}) {
            prefs.edit().putInt(key, count).commit();
            int shown = ShadowDialog.getShownDialogs().size();
            main = launch(NewMainActivity.class);
            boolean rating = count == 10 || count == 30 || count == 50;
            assertEquals("launch after " + count, rating ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());
            assertEquals(count + 1, prefs.getInt(key, 0));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.give_us_star), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the looper, so it must run before the started activity
        // is read.
        idle();
        assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
    }

    // Helpers shared with ContactListTest.

    static <T extends Activity> T launch(Class<T> type) {
        // setup() takes the activity through create, start and resume. The idle then runs posted
        // work such as StartupTask's onPostExecute.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Advances the paused main looper's clock by 100 ms, so work posted with delays up to that
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The names the grid's adapter binds, in order. */
    static List<String> names(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.contactsRv);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds a fresh holder for every position instead of reading on-screen children, so
            // rows outside the visible area are included.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.nameTv)).getText().toString());
        }
        return names;
    }

    static View cell(Activity activity, int position) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.contactsRv);
        // findViewHolderForAdapterPosition returns null for positions not laid out, so this only
        // works for visible cells.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the cell's panel and taps one of its actions. */
    static void openAction(View cell, int action) {
        // moreRl opens the cell's panel, and the action view must be inside that panel.
        cell.findViewById(R.id.moreRl).performClick();
        cell.findViewById(action).performClick();
        idle();
    }

    static void search(Activity activity, int toolbarId, String text) {
        MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu()
                .findItem(R.id.action_forwarding_contact_search);
        // The item is expanded first so its SearchView is live. setQuery with submit false goes
        // through the text-change path.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle();
    }

    static Uri addBlueImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "blue.png");
        // A 600 by 1000 solid blue PNG, so any crop of it stays blue.
        Files.write(file.toPath(), DeviceSetup.png(Color.BLUE, 600, 1000));
        return DeviceProvider.addImage(app, file.getPath());
    }

    /** Answers the picker the screen started with the image, then saves in the crop screen it starts. */
    static void pickAndCrop(Activity screen, Uri image) {
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Returning the picked image as the picker's result makes the screen start CropImage.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // CropImage is built as a separate activity from the crop intent, and its result code and
        // intent are handed back to the screen by hand.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.save).performClick();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    static void assertShowsBlue(View cell) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.avatarIv)).getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Only the centre pixel is checked, with loose bounds that allow for scaling after the
        // crop.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) > 200);
    }

    static void assertFiles(boolean exist, String... names) {
        for (String name : names) {
            // The path is built by concatenation, so the storage dir string must end with a
            // separator.
            assertEquals(name, exist, new File(CallerIdUtils.getAppStorageDir() + name).exists());
        }
    }

    private static void touch(String... names) throws Exception {
        for (String name : names) {
            // Creates or truncates an empty file; only the names matter to the counts.
            new FileOutputStream(CallerIdUtils.getAppStorageDir() + name).close();
        }
    }

    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match and throws if no view shows that text.
        return found.get(0);
    }
}
