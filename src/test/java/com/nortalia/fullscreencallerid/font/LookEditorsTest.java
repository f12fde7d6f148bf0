/*
 * Robolectric tests for the three look editors for the call, missed-call and SMS screens. Each
 * editor field opens a menu dialog whose items 0, 1 and 2 set size, colour and font. Each choice
 * must show on the field at once, be stored in the "Preference" file, and show again in a freshly
 * built editor. Other tests cover the guideline dialog count, time format and colour fallbacks,
 * and the locale rule for the font item.
 */
package com.nortalia.fullscreencallerid.font;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTypeface;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookEditorsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The editors store their look values in this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Preference", Context.MODE_PRIVATE);

    /**
     * The order matches the fields array in fontEntryOnlyInEnglishLocales, index for index.
     */
    private static final Class<?>[] EDITORS = {ChangeCall.class, ChangeMissCall.class, ChangeSMS.class};

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String font(TextView view) {
        Typeface typeface = view.getTypeface();
        // Reads the family name Robolectric recorded for the typeface, or "" when the view has
        // none.
        return typeface == null ? "" : ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    private TextView open(Class<? extends Activity> editor, int fieldId) {
        return (TextView) Robolectric.buildActivity(editor).setup().get().findViewById(fieldId);
    }

    /** Sets size, colour (the picker's OK) and font of one field through the dialogs, then reopens. */
    private void editAndReopen(Class<? extends Activity> editor, int fieldId, String key) {
        TextView field = open(editor, fieldId);
        // Captured before editing so the colour step can be shown to change it.
        int layoutColor = field.getCurrentTextColor();

        field.performClick();
        shadowOf(latest()).clickOnItem(0);
        ((SeekBar) latest().findViewById(R.id.seekBar)).setProgress(37);
        assertEquals(37f, field.getTextSize(), 0.01f);

        field.performClick();
        shadowOf(latest()).clickOnItem(1);
        // Confirms the colour picker, then idles so the posted change reaches the field.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int color = field.getCurrentTextColor();
        assertNotEquals(layoutColor, color);

        field.performClick();
        shadowOf(latest()).clickOnItem(2);
        // This view in the font dialog selects the NOTEPAD font, checked by its asset path.
        latest().findViewById(R.id.textView4).performClick();
        assertEquals("fonts/english/NOTEPAD.TTF", font(field));

        // Stored keys are the given prefix plus "Size", "Color" and "Font".
        assertEquals(37, prefs.getInt(key + "Size", 0));
        assertEquals(color, prefs.getInt(key + "Color", 0));
        assertEquals("fonts/english/NOTEPAD.TTF", prefs.getString(key + "Font", ""));

        // A new activity instance must rebuild the same look from the stored values alone.
        TextView again = open(editor, fieldId);
        assertEquals(37f, again.getTextSize(), 0.01f);
        assertEquals(color, again.getCurrentTextColor());
        assertEquals("fonts/english/NOTEPAD.TTF", font(again));
    }

    @Test
    public void callScreenNameLookIsStoredAndShownAgain() {
        editAndReopen(ChangeCall.class, R.id.nameTv, "callName");
    }

    @Test
    public void missedCallTimeLookIsStoredAndShownAgain() {
        editAndReopen(ChangeMissCall.class, R.id.timeTextView, "missCallTime");
    }

    @Test
    public void smsMessageLookIsStoredAndShownAgain() {
        editAndReopen(ChangeSMS.class, R.id.msgTextView, "smsText");
    }

    @Test
    public void guidelineShowsOnTheFirstTwoVisitsOnly() {
        for (Class<?> editor : EDITORS) {
            int before = ShadowDialog.getShownDialogs().size();
            for (int visit = 0; visit < 3; visit++) {
                // Three visits per editor add exactly two shown dialogs, one for each of the first
                // two visits.
                Robolectric.buildActivity(editor.asSubclass(Activity.class)).setup();
            }
            assertEquals(editor.getSimpleName(), 2, ShadowDialog.getShownDialogs().size() - before);
        }
    }

    @Test
    public void timeFormatAndUnsetColourRules() {
        // timeFormat "2" must give a 24-hour time. A stored name colour of 0 counts as unset and
        // falls back to black, while green is kept.
        prefs.edit().putString("timeFormat", "2").putInt("missCallNameColor", 0)
                .putInt("missCallNumberColor", Color.GREEN).commit();
        Activity missCall = Robolectric.buildActivity(ChangeMissCall.class).setup().get();
        assertTrue(text(missCall, R.id.timeTextView).matches("\\d\\d:\\d\\d"));
        assertEquals(Color.BLACK, ((TextView) missCall.findViewById(R.id.nameTextView)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) missCall.findViewById(R.id.numberTextView)).getCurrentTextColor());

        // timeFormat "1" must give a 12-hour time with AM or PM.
        prefs.edit().putString("timeFormat", "1").commit();
        Activity sms = Robolectric.buildActivity(ChangeSMS.class).setup().get();
        assertTrue(text(sms, R.id.timeTextView).matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void fontEntryOnlyInEnglishLocales() {
        int[] fields = {R.id.numberTv, R.id.msgTextView, R.id.nameTextView};
        Locale saved = Locale.getDefault();
        try {
            // Under TAIWAN the menu has two items with no font entry; under UK it has three.
            for (Locale locale : new Locale[]{Locale.TAIWAN, Locale.UK}) {
                Locale.setDefault(locale);
                for (int e = 0; e < EDITORS.length; e++) {
                    open(EDITORS[e].asSubclass(Activity.class), fields[e]).performClick();
                    assertEquals(locale == Locale.UK ? 3 : 2, shadowOf(latest()).getItems().length);
                }
            }
        } finally {
            // Restores the JVM default locale so later tests are not run in the changed locale.
            Locale.setDefault(saved);
        }
    }
}
