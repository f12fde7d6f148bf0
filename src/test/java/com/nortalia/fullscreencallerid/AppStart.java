/*
 * A Robolectric test that adds four contacts through DeviceProvider, then finds the activity the
 * package manager returns as the launcher entry and builds it through full start-up. It prints the
 * visible texts and writes a PNG of the window. It then opens the navigation drawer without
 * animation and repeats the dump for the drawer, so the output covers both the first screen and
 * the menu.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import device.DeviceProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric, the app's host here: resolves the launcher intent as Android does,
 * starts that activity with the device stand-ins holding sample contacts, prints the texts on its
 * screen and writes PNGs of it to target/start/. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceSetup.register();
        DeviceProvider.addContact(app, "Alice Chen", "0912345678", null);
        DeviceProvider.addContact(app, "Bob Lin", "0923456789", null);
        DeviceProvider.addContact(app, "Carol Wang", "0934567890", null);
        DeviceProvider.addContact(app, "No Number", null, null);

        // Resolving the launcher intent, rather than naming a class, keeps the test on whichever
        // activity the manifest marks as the main launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible, so the layout exists
        // before any text is read.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Runs tasks queued on the main looper during start-up, such as posted view updates,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        System.out.println("== " + main.getSimpleName() + " ==");
        printTexts(screen);
        save(screen, "main.png");

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is fully open once the looper idles.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== drawer ==");
        printTexts(activity.findViewById(R.id.nav_view));
        save(screen, "drawer.png");
    }

    private static void printTexts(View view) {
        // Stops at any view that is not VISIBLE, so INVISIBLE and GONE subtrees are left out of
        // the dump entirely.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has width 0, and createBitmap rejects a zero size, so
        // nothing is written in that case.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(screen written to target/start/" + name + ")");
    }
}
