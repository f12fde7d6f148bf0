/*
 * Tests the ContactList screen, using helpers imported statically from NewMainActivityTest to
 * launch it, read its rows, search, open a row's actions and pick a photo. The list is expected to
 * show a "Default photo" row first, then the stored frequent contacts that have a number, in the
 * order the stored set iterates, then the remaining contacts sorted by name. setUp registers the
 * contact providers and makes the photo folder the screen writes into.
 */
package com.nortalia.fullscreencallerid;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.nortalia.fullscreencallerid.database.CallerDao;
import com.nortalia.fullscreencallerid.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import device.DeviceProvider;

import static com.nortalia.fullscreencallerid.NewMainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceSetup.register();
        // The main screen's setup makes the photo folder before this screen can be opened.
        new File(CallerIdUtils.getAppStorageDir()).mkdirs();
    }

    @Test
    public void listsDefaultThenFrequentInStoredOrderThenRestAndSearches() {
        // The contacts are inserted out of alphabetical order ("Cleo" before "Adam"), so the
        // expected list also checks the sorting.
        DeviceProvider.addContact(app, "Cleo Rest", "0955000003", null);
        DeviceProvider.addContact(app, "Yan Freq", "0955000001", null);
        DeviceProvider.addContact(app, "Adam Rest", "0955000004", null);
        DeviceProvider.addContact(app, "Zoe Freq", "0955000002", null);
        DeviceProvider.addContact(app, "Nina Freq", null, null);
        AppSettings settings = new AppSettings(app);
        // "Ghost Freq" has no contact and "Nina Freq" no number: neither is listed.
        settings.setFrequentContacts(new HashSet<String>(
                Arrays.asList("Yan Freq", "Zoe Freq", "Ghost Freq", "Nina Freq")));
        // A string set has no fixed order, so the expected order is taken from the set's own
        // iteration. retainAll then drops the two names that are not listed but keeps that order.
        List<String> frequent = new ArrayList<String>(settings.getFrequentContacts());
        frequent.retainAll(Arrays.asList("Yan Freq", "Zoe Freq"));

        ContactList list = launch(ContactList.class);
        List<String> expected = new ArrayList<String>();
        expected.add("Default photo");
        expected.addAll(frequent);
        expected.addAll(Arrays.asList("Adam Rest", "Cleo Rest"));
        assertEquals(expected, names(list));

        // The uppercase query must still match, so the search ignores case. The "Default photo"
        // row is not part of the result.
        search(list, R.id.tool_bar, "FREQ");
        assertEquals(frequent, names(list));
    }

    @Test
    public void choosePhotoSavesCroppedFilesAndShowsThem() throws Exception {
        DeviceProvider.addContact(app, "Lia List", "0955000011", null);
        Uri image = addBlueImage();
        ContactList list = launch(ContactList.class);

        // Cell 1 is the first contact, directly after the "Default photo" row at index 0.
        openAction(cell(list, 1), R.id.choosePhotoLl);
        pickAndCrop(list, image);

        String id = new CallerDao(app).getOrCreateId("Lia List");
        // Choosing a photo writes three files under the contact's id: ".pic", ".thumb" and
        // ".largeThumb".
        assertFiles(true, id + ".pic", id + ".thumb", id + ".largeThumb");
        assertShowsBlue(cell(list, 1));
    }

    @Test
    public void previewStartsCallActivityWhenUcaEnabled() {
        DeviceProvider.addContact(app, "Ugo Preview", "0955000021", null);
        new AppSettings(app).setUcaEnabled(true);
        ContactList list = launch(ContactList.class);
        openAction(cell(list, 1), R.id.previewLl);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The raw number goes into the extras unformatted, together with type "preview".
        assertEquals("0955000021", call.getStringExtra("number"));
        assertEquals("preview", call.getStringExtra("type"));
    }
}
