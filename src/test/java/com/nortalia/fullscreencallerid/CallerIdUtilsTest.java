/*
 * Tests the static helpers of CallerIdUtils against real files in the app storage folder and
 * contacts served by the providers that DeviceSetup registers. Picture lookups are checked by
 * writing one-colour PNGs (red for the contact photo, green for "default.picture", blue for the
 * per-contact file) and reading one pixel back, so the colour shows which source won. setUp makes
 * the folder and removes "default.picture", and the tests that write that file delete it again
 * before they finish.
 */
package com.nortalia.fullscreencallerid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.nortalia.fullscreencallerid.database.CallerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import device.DeviceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallerIdUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * File paths are built by plain string concatenation. They can match the file names the util
     * builds only if this string already ends with a path separator.
     */
    private final String dir = CallerIdUtils.getAppStorageDir();

    @Before
    public void setUp() {
        // The providers must be registered before any contact lookup or addContact call.
        DeviceSetup.register();
        new File(dir).mkdirs();
        // Clears a "default.picture" that an earlier test may have left after failing before its
        // own cleanup ran.
        CallerIdUtils.deleteFile(dir + "default.picture");
    }

    private static void write(String path, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        out.write(bytes);
        out.close();
    }

    /**
     * Throws ClassCastException if a helper returns anything but a BitmapDrawable. Pixel (0, 0)
     * stands for the whole image because every test image is filled with a single colour.
     */
    private static int color(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    @Test
    public void themeOutsideZeroTo17FallsBackToTheme0() {
        // Valid themes run from 0 to 17. Both -1 and 18 are expected to give theme 0's thumbnail,
        // while 17 keeps its own.
        assertEquals(R.drawable.theme_0_thumb, CallerIdUtils.getThemeThumbResId(-1));
        assertEquals(R.drawable.theme_0_thumb, CallerIdUtils.getThemeThumbResId(18));
        assertEquals(R.drawable.theme_17_thumb, CallerIdUtils.getThemeThumbResId(17));
        int theme0 = color(CallerIdUtils.getDefaultDrawable(app, 0));
        assertEquals(theme0, color(CallerIdUtils.getDefaultDrawable(app, 18)));
        assertEquals(theme0, color(CallerIdUtils.getDefaultDrawable(app, -1)));
        // Theme 17 must differ from theme 0; otherwise the two fallback checks above would pass
        // even without any fallback.
        assertNotEquals(theme0, color(CallerIdUtils.getDefaultDrawable(app, 17)));
    }

    @Test
    public void fullScreenPictureOrder() throws Exception {
        String name = "Pic Order Dana";
        DeviceProvider.addContact(app, name, "0955000111", DeviceSetup.png(Color.RED, 4, 4));
        // With the full-screen flag true and no files present, the contact's own photo (red) is
        // returned. With the flag false the result is null.
        assertEquals(Color.RED, color(CallerIdUtils.getCallerDrawable(app, "0955000111", name, true)));
        assertNull(CallerIdUtils.getCallerDrawable(app, "0955000111", name, false));

        write(dir + "default.picture", DeviceSetup.png(Color.GREEN, 4, 4));
        // Once "default.picture" exists it outranks the contact photo in full-screen mode.
        assertEquals(Color.GREEN, color(CallerIdUtils.getCallerDrawable(app, "0955000111", name, true)));

        // The per-contact file is named after the id from getOrCreateId, which creates the id on
        // first use, plus the suffix ".pic".
        write(dir + new CallerDao(app).getOrCreateId(name) + ".pic", DeviceSetup.png(Color.BLUE, 4, 4));
        assertEquals(Color.BLUE, color(CallerIdUtils.getCallerDrawable(app, "0955000111", name, false)));
        CallerIdUtils.deleteFile(dir + "default.picture");
    }

    @Test
    public void circlePictureOrder() throws Exception {
        String name = "Thumb Order Eve";
        DeviceProvider.addContact(app, name, "0955000222", DeviceSetup.png(Color.RED, 4, 4));
        write(dir + "default.picture", DeviceSetup.png(Color.GREEN, 4, 4));
        // Unlike the full-screen lookup, the circle lookup prefers the contact photo (red) over
        // "default.picture" (green). An unknown number and name give null even though the default
        // file exists.
        assertEquals(Color.RED, color(CallerIdUtils.getCallerBitmapDrawable(app, "0955000222", name)));
        assertNull(CallerIdUtils.getCallerBitmapDrawable(app, "0955000999", "Thumb Nobody"));

        // A ".thumb" file under the contact's id outranks the contact photo in the circle lookup.
        write(dir + new CallerDao(app).getOrCreateId(name) + ".thumb", DeviceSetup.png(Color.BLUE, 4, 4));
        assertEquals(Color.BLUE, color(CallerIdUtils.getCallerBitmapDrawable(app, "0955000222", name)));
        CallerIdUtils.deleteFile(dir + "default.picture");
    }

    @Test
    public void contactLookups() {
        long withNumber = DeviceProvider.addContact(app, "Lookup Frank", "0955000333", null);
        long noNumber = DeviceProvider.addContact(app, "Lookup Gina", null, null);
        assertEquals("Lookup Frank", CallerIdUtils.lookupContactName(app, "0955000333"));
        assertNull(CallerIdUtils.lookupContactName(app, "0955000444"));
        // An empty number and a null number both give null, the same result as a number with no
        // match.
        assertNull(CallerIdUtils.lookupContactName(app, ""));
        assertNull(CallerIdUtils.lookupContactName(app, null));
        assertEquals("0955000333", CallerIdUtils.getPhoneNumberByContactId(app, withNumber));
        // A contact without a number gives "" rather than null, and formatting null also gives "".
        assertEquals("", CallerIdUtils.getPhoneNumberByContactId(app, noNumber));
        assertEquals("", CallerIdUtils.formatPhoneNumber(null));
    }

    @Test
    public void compressImageFileScalesTheLongerSideDownOnly() throws Exception {
        write(dir + "wide.png", DeviceSetup.png(Color.RED, 200, 100));
        // 200x100 scaled to a longer side of 50 keeps the ratio: 50 wide and 100 * 50 / 200 = 25
        // high.
        CallerIdUtils.compressImageFile(dir + "wide.png", dir + "small.jpg", 50);
        Bitmap small = BitmapFactory.decodeFile(dir + "small.jpg");
        assertEquals(50, small.getWidth());
        assertEquals(25, small.getHeight());

        write(dir + "tall.png", DeviceSetup.png(Color.RED, 100, 200));
        // With a limit of 500, which is above the longer side of 200, the image is only re-encoded
        // and keeps 100x200; it is never enlarged.
        CallerIdUtils.compressImageFile(dir + "tall.png", dir + "same.jpg", 500);
        Bitmap same = BitmapFactory.decodeFile(dir + "same.jpg");
        assertEquals(100, same.getWidth());
        assertEquals(200, same.getHeight());
    }

    @Test
    public void mediaSessionAccessNeedsThisAppAmongTheListeners() {
        String key = "enabled_notification_listeners";
        // With the key unset, the result is false.
        assertFalse(CallerIdUtils.hasMediaSessionAccess(app));
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Listener");
        assertFalse(CallerIdUtils.hasMediaSessionAccess(app));
        // The value is a colon-separated list of components. Access needs an entry whose package
        // is this app's package; another app's entry alone is not enough.
        Settings.Secure.putString(app.getContentResolver(), key,
                "com.other/.Listener:" + app.getPackageName() + "/.MediaListener");
        assertTrue(CallerIdUtils.hasMediaSessionAccess(app));
    }
}
