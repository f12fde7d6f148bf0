/*
 * Lets the user preview the incoming-call screen and restyle its caller name and number text,
 * saving each choice to the "Preference" file. onCreate loads the call layout, hides the in-call
 * controls, applies the saved size, color and font, and makes taps on the name or number open
 * showOptionsDialog. That dialog leads to a size slider, a color picker or a font list. Each of
 * these updates the preview view and commits the new value at once, so there is no separate save
 * step. The prefs field and both TextView fields are set in onCreate and must exist before any
 * dialog runs.
 */
package com.nortalia.fullscreencallerid.font;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.CallerIdUtils;
import com.nortalia.fullscreencallerid.R;
import com.nortalia.fullscreencallerid.settings.AppSettings;
import com.nortalia.fullscreencallerid.util.Tracking;

import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ChangeCall extends Activity {

    /**
     * Kind codes passed through the dialogs to say which text a change targets; as compile-time
     * constants they can serve as switch case labels. This screen only ever passes nameType and
     * numberType; the other two appear only in the branches that read a starting value.
     */
    private final int smsType = 0;
    private final int nameType = 1;
    private final int numberType = 2;
    private final int timeType = 3;
    /**
     * Screen label sent with every tracking call, both from onCreate and from trackClick.
     */
    private final String screenName = "修改來電外觀";
    /**
     * Opened in onCreate; every read and write of a style setting below goes through it.
     */
    private SharedPreferences prefs;
    /**
     * Preview views that the dialogs restyle live; set in onCreate before any listener can fire.
     */
    private TextView nameView;
    private TextView numberView;
    /**
     * Supplies the theme that picks the preview background drawable.
     */
    private AppSettings themeSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_sms);
        Tracking.trackScreen(this, screenName);
        themeSettings = new AppSettings(this);
        // MODE_MULTI_PROCESS makes Android reload the file when another process has changed it.
        prefs = getSharedPreferences("Preference", MODE_MULTI_PROCESS);
        // This layout replaces the one set just above, so every view looked up below comes from
        // call_theme.
        setContentView(R.layout.call_theme);
        try {
            // The counter is raised before the guide shows, so it appears on the first two
            // launches only: stored 0 shows and saves 1, stored 1 shows and saves 2, stored 2
            // skips.
            int previewCount = prefs.getInt("previewCountCall", 0);
            if (previewCount < 2) {
                prefs.edit().putInt("previewCountCall", previewCount + 1).commit();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.guideline);
                builder1.setMessage(R.string.preview_description);
                // OK only dismisses the guide.
                builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder1.show();
            }
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
            nameView = (TextView) findViewById(R.id.nameTv);
            numberView = (TextView) findViewById(R.id.numberTv);
            ImageView answerIv = (ImageView) findViewById(R.id.answerIv);
            ImageView ignoreIv = (ImageView) findViewById(R.id.ignoreIv);
            RelativeLayout endCallRl = (RelativeLayout) findViewById(R.id.endCallRl);
            RelativeLayout speakerRl = (RelativeLayout) findViewById(R.id.speakerRl);
            RelativeLayout keypadRl = (RelativeLayout) findViewById(R.id.keypadRl);
            final TextView timeDuration = (TextView) findViewById(R.id.timeDuration);
            // Hiding the in-call controls and the timer leaves the screen as it looks while
            // ringing.
            endCallRl.setVisibility(View.GONE);
            speakerRl.setVisibility(View.GONE);
            keypadRl.setVisibility(View.GONE);
            timeDuration.setVisibility(View.GONE);
            layout.setBackgroundDrawable(CallerIdUtils.getDefaultDrawable(this, themeSettings.getTheme()));
            // Answer and ignore both just close the preview; no call is acted on.
            answerIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeCall.this.finish();
                }
            });
            ignoreIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeCall.this.finish();
                }
            });
            // The defaults 25 and 20 dip apply until a size is saved; showFontSizeDialog reads the
            // same defaults, so its slider starts at the size shown here.
            int callNameSize = prefs.getInt("callNameSize", 25);
            int callNumberSize = prefs.getInt("callNumberSize", 20);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, callNameSize);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, callNumberSize);
            // A stored 0 means no saved color, and in that case the layout's own text color stays.
            int nameTextColor = prefs.getInt("callNameColor", 0);
            int numberTextColor = prefs.getInt("callNumberColor", 0);
            if (nameTextColor != 0) {
                nameView.setTextColor(nameTextColor);
            }
            if (numberTextColor != 0) {
                numberView.setTextColor(numberTextColor);
            }
            // An empty value means the default typeface; any other value is an asset path saved by
            // applyFont.
            String nameFontType = prefs.getString("callNameFont", "");
            String numberFontType = prefs.getString("callNumberFont", "");
            if (!nameFontType.equals("")) {
                nameView.setTypeface(Typeface.createFromAsset(getAssets(), nameFontType));
            }
            if (!numberFontType.equals("")) {
                numberView.setTypeface(Typeface.createFromAsset(getAssets(), numberFontType));
            }
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptionsDialog(getString(R.string.name), nameType);
                }
            });
            numberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog(getString(R.string.phone_number), numberType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
    }

    /**
     * Builds the option list for one text kind and routes the chosen index to the matching dialog,
     * tracking the click first.
     */
    private void showOptionsDialog(String title, final int type) {
        String options[] = new String[]{getString(R.string.font_size), getString(R.string.font_color), getString(R.string.font_type)};
        String currentLanguage = Locale.getDefault().getLanguage();
        // The font-type entry is offered only when the device language is English, so index 2
        // below can only be chosen under an English locale.
        if (!currentLanguage.toLowerCase().equals("en")) {
            options = new String[]{getString(R.string.font_size), getString(R.string.font_color)};
        }
        // Final copy so the inner listener can hand the same title to the next dialog.
        final String finalTitle = title;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        trackClick("字型大小");
                        showFontSizeDialog(finalTitle, type);
                        break;
                    case 1:
                        trackClick("字型顏色");
                        showColorPicker(type);
                        break;
                    case 2:
                        trackClick("字型");
                        showFontTypeDialog(finalTitle, type);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows eight sample labels: the first in the default face, each of the others drawn in the
     * font it stands for. A tap calls applyFont with that font's asset path, or with "" for the
     * first label. The dialog stays open, so several fonts can be tried in turn, and the last one
     * tapped is the one left saved.
     */
    private void showFontTypeDialog(String title, final int type) {
        AlertDialog.Builder dial = new AlertDialog.Builder(this);
        dial.setTitle(title);
        final View font = LayoutInflater.from(this).inflate(R.layout.dialog_font_type, null);
        TextView txtFont1 = (TextView) font.findViewById(R.id.textView1);
        TextView txtFont2 = (TextView) font.findViewById(R.id.textView2);
        TextView txtFont3 = (TextView) font.findViewById(R.id.textView3);
        TextView txtFont4 = (TextView) font.findViewById(R.id.textView4);
        TextView txtFont5 = (TextView) font.findViewById(R.id.textView5);
        TextView txtFont6 = (TextView) font.findViewById(R.id.textView6);
        TextView txtFont7 = (TextView) font.findViewById(R.id.textView7);
        TextView txtFont8 = (TextView) font.findViewById(R.id.textView8);
        // Each path here must match the one passed to applyFont below, so that a sample shows
        // exactly what gets saved.
        txtFont2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/batmfo.ttf"));
        txtFont3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/ChopinScript.TTF"));
        txtFont4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/NOTEPAD.TTF"));
        txtFont5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/bubble_sharp.ttf"));
        txtFont6.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/PADTHAI_.TTF"));
        txtFont7.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/waltographUI.ttf"));
        txtFont8.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/BEBOP.TTF"));
        txtFont1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("", type);
            }
        });
        txtFont2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/batmfo.ttf", type);
            }
        });
        txtFont3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/ChopinScript.TTF", type);
            }
        });
        txtFont4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/NOTEPAD.TTF", type);
            }
        });
        txtFont5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/bubble_sharp.ttf", type);
            }
        });
        txtFont6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/PADTHAI_.TTF", type);
            }
        });
        txtFont7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/waltographUI.ttf", type);
            }
        });
        txtFont8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFont("fonts/english/BEBOP.TTF", type);
            }
        });
        dial.setView(font);
        // OK only closes the dialog, since every tap has already been applied and saved.
        dial.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dial.show();
    }

    /**
     * Applies a font to the matching preview view and stores it; type values other than name and
     * number do nothing. The empty string resets to Typeface.DEFAULT and is stored as is, which
     * onCreate then reads as no custom font.
     */
    private void applyFont(String font, int type) {
        switch (type) {
            case nameType:
                if (font.equals("")) {
                    nameView.setTypeface(Typeface.DEFAULT);
                } else {
                    nameView.setTypeface(Typeface.createFromAsset(getAssets(), font));
                }
                // commit writes synchronously, so the value is on disk before the next read.
                prefs.edit().putString("callNameFont", font).commit();
                break;
            case numberType:
                if (font.equals("")) {
                    numberView.setTypeface(Typeface.DEFAULT);
                } else {
                    numberView.setTypeface(Typeface.createFromAsset(getAssets(), font));
                }
                prefs.edit().putString("callNumberFont", font).commit();
                break;
        }
    }

    /**
     * Seeds the slider with the saved size for the kind, or with the kind's fallback when nothing
     * is saved; an unknown kind leaves it at 0.
     */
    private void showFontSizeDialog(final String title, final int type) {
        int defaultSize = 0;
        switch (type) {
            case smsType:
                defaultSize = prefs.getInt("smsTextSize", 22);
                break;
            case nameType:
                defaultSize = prefs.getInt("callNameSize", 25);
                break;
            case numberType:
                defaultSize = prefs.getInt("callNumberSize", 20);
                break;
            case timeType:
                defaultSize = prefs.getInt("smsTimeSize", 15);
                break;
        }
        AlertDialog.Builder dial = new AlertDialog.Builder(this);
        dial.setTitle(title);
        final View font = LayoutInflater.from(this).inflate(R.layout.dialog_font_size, null);
        SeekBar seekBar = (SeekBar) font.findViewById(R.id.seekBar);
        // Progress is used directly as the size in dip, so a slider value of 30 gives 30 dip text.
        seekBar.setProgress(defaultSize);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every slider move applies the size and commits it, so the value is saved while
                // dragging and OK has nothing to confirm or revert; moves for smsType or timeType
                // change nothing.
                switch (type) {
                    case nameType:
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
                        prefs.edit().putInt("callNameSize", progress).commit();
                        break;
                    case numberType:
                        numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
                        prefs.edit().putInt("callNumberSize", progress).commit();
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dial.setView(font);
        // OK only closes the dialog; the size was already stored by the slider listener.
        dial.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dial.show();
    }

    /**
     * Opens a color picker seeded with the saved color for the kind, or with a fixed ARGB fallback
     * when none is saved. That fallback differs from onCreate, where a missing color keeps the
     * layout's own color.
     */
    private void showColorPicker(final int type) {
        int initialColor = 0;
        switch (type) {
            case smsType:
                initialColor = prefs.getInt("msgTextColor", 0xff1171ee);
                break;
            case nameType:
                initialColor = prefs.getInt("callNameColor", 0xffeb1111);
                break;
            case numberType:
                initialColor = prefs.getInt("callNumberColor", 0xff090909);
                break;
            case timeType:
                initialColor = prefs.getInt("timeTextColor", 0xff090909);
                break;
        }
        new AmbilWarnaDialog(this, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // OK applies the chosen ARGB color and saves it, and onCreate reads it back on the
                // next launch.
                switch (type) {
                    case nameType:
                        nameView.setTextColor(color);
                        prefs.edit().putInt("callNameColor", color).commit();
                        break;
                    case numberType:
                        numberView.setTextColor(color);
                        prefs.edit().putInt("callNumberColor", color).commit();
                        break;
                }
            }
        }).show();
    }

    /**
     * Sends an event under the screen label, with a fixed action label and the given option label.
     */
    private void trackClick(String label) {
        Tracking.trackEvent(this, screenName, "點擊", label);
    }

}
