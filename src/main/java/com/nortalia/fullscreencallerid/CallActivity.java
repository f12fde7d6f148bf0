/*
 * Shows a caller screen for the number in the intent extras: name, formatted number, a large
 * picture and, when reflection is off, a small circle photo, all taken from CallerIdUtils lookups.
 * The theme extra picks between the caller's own picture and a fixed theme background, and the
 * answer and ignore buttons both just finish the activity.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.settings.AppSettings;

/**
 * The caller screen as an activity, used for previews when AppSettings.isUcaEnabled() is on. Name,
 * number and picture are chosen as in IncomingService.onStartCommand. Answer or ignore closes it.
 */
public class CallActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android throws when a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_theme);

        AppSettings callSettings = new AppSettings(this);
        String number = getIntent().getStringExtra("number");
        // -1 (or no extra, as ContactList sends) means the caller's own picture.
        int theme = getIntent().getIntExtra("theme", -1);

        // A null or empty number, or a number not in the address book, gives null here, so the
        // name falls back to the unknown string.
        String name = CallerIdUtils.lookupContactName(this, number);
        if (name == null)
            name = getString(R.string.unknown);

        ((TextView) findViewById(R.id.nameTv)).setText(name);
        ((TextView) findViewById(R.id.numberTv)).setText(CallerIdUtils.formatPhoneNumber(number));

        Drawable callImageDrawable;
        if (theme == -1)
            callImageDrawable = CallerIdUtils.getCallerDrawable(this, number, name, callSettings.isUseReflection());
        else
            callImageDrawable = CallerIdUtils.getDefaultDrawable(this, theme);

        // With reflection off, the circle gets the saved thumbnail or else the contact photo; when
        // neither exists, the layout's own image stays.
        if (!callSettings.isUseReflection()) {
            Drawable bitmapDrawable = CallerIdUtils.getCallerBitmapDrawable(this, number, name);
            if (bitmapDrawable != null)
                ((ImageView) findViewById(R.id.circleContactPhotoIv)).setImageDrawable(bitmapDrawable);
        }

        // The caller lookup returns null when no saved, default or contact picture applies, and
        // theme 0's background is shown instead.
        if (callImageDrawable == null)
            callImageDrawable = new BitmapDrawable(getResources(), IncomingService.loadRawBitmap(this, R.drawable.theme_0_bg));
        ((ImageView) findViewById(R.id.contactPhotoIv)).setImageDrawable(callImageDrawable);

        // Only the answer and ignore buttons belong to a ringing or preview call.
        findViewById(R.id.endCallRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.speakerRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.keypadRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.timeDuration).setVisibility(View.INVISIBLE);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.answerIv).setOnClickListener(close);
        findViewById(R.id.ignoreIv).setOnClickListener(close);
    }
}
