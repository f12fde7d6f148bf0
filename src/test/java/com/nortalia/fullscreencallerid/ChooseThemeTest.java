/*
 * Opens ChooseTheme and works its RecyclerView of 18 themes through bound item views. The tall
 * screen qualifier lets all 18 rows be laid out at once, so findViewHolderForAdapterPosition finds
 * every position. tap first clicks an item's picture to reveal its button panel and then clicks a
 * button in that panel. Results are read back from AppSettings and from the services and
 * activities queued on the application.
 */
package com.nortalia.fullscreencallerid;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortalia.fullscreencallerid.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * 2400dp of height is what makes all 18 rows bind; the child count check in the first test
 * confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ChooseThemeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RecyclerView openThemes() {
        ChooseTheme activity = Robolectric.buildActivity(ChooseTheme.class).setup().get();
        // Runs the layout work that was posted during setup, so the view holders exist.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.themesRv);
    }

    private View item(RecyclerView rv, int position) {
        // Returns null, and so fails with a NullPointerException, for any position that is not
        // currently bound.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(RecyclerView rv, int position, int buttonId) {
        item(rv, position).findViewById(R.id.themePicIv).performClick();
        // The picture click must come first, because the choose and preview buttons sit in the
        // panel it reveals.
        item(rv, position).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAThumbnailMarksAndStoresIt() {
        RecyclerView rv = openThemes();
        assertEquals(18, rv.getAdapter().getItemCount());
        assertEquals(18, rv.getChildCount());

        View functions = item(rv, 5).findViewById(R.id.themeFunctionsLl);
        assertEquals(View.GONE, functions.getVisibility());
        item(rv, 5).findViewById(R.id.themePicIv).performClick();
        assertEquals(View.VISIBLE, functions.getVisibility());

        // Choosing 5 and then 12 checks that the second choice also clears the first item's check
        // mark. Exactly one item may show it.
        for (int chosen : new int[]{5, 12}) {
            tap(rv, chosen, R.id.chooseRl);
            assertEquals(chosen, new AppSettings(app).getTheme());
            for (int i = 0; i < 18; i++) {
                assertEquals("item " + i, i == chosen ? View.VISIBLE : View.GONE,
                        item(rv, i).findViewById(R.id.isChooseThemeIv).getVisibility());
            }
        }
        // Choosing a theme only stores it and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void assertSample(Intent intent, Class<?> receiver, int theme) {
        assertEquals(receiver.getName(), intent.getComponent().getClassName());
        assertEquals("preview", intent.getStringExtra("type"));
        assertEquals("0987654321", intent.getStringExtra("number"));
        assertEquals(theme, intent.getIntExtra("theme", -1));
    }

    @Test
    public void previewSendsTheSampleCallToServiceOrActivity() {
        RecyclerView rv = openThemes();
        tap(rv, 7, R.id.previewRl);
        assertSample(shadowOf(app).getNextStartedService(), IncomingService.class, 7);
        // Previewing theme 7 sends that theme to the service but leaves the stored theme at its
        // default of 0.
        assertEquals(0, new AppSettings(app).getTheme());

        new AppSettings(app).setUcaEnabled(true);
        // With UCA enabled, the same sample extras go to CallActivity instead of the service.
        tap(rv, 3, R.id.previewRl);
        assertSample(shadowOf(app).getNextStartedActivity(), CallActivity.class, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
