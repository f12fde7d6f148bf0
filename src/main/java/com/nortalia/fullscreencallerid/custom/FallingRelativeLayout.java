package com.nortalia.fullscreencallerid.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lets copies of one drawable fall from above the top edge to below the bottom edge, over and over.
 * Each icon starts at a random x and a random delay; alpha fade makes it fade out on the way down,
 * random curving gives it a random sideways drift.
 */
public class FallingRelativeLayout extends RelativeLayout {

    private static final int ICON_COUNT = 8;
    private static final int ICON_SIZE_DP = 32;

    private final List<ImageView> icons = new ArrayList<ImageView>();
    private final Random random = new Random();
    private int imageResourceID;
    private boolean enableAlphaFade = false;
    private boolean enableRandomCurving = false;

    public FallingRelativeLayout(Context context) {
        super(context);
    }

    public FallingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FallingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageResourceID(int imageResourceID) {
        this.imageResourceID = imageResourceID;
    }

    public void setEnableAlphaFade(boolean enableAlphaFade) {
        this.enableAlphaFade = enableAlphaFade;
    }

    public void setEnableRandomCurving(boolean enableRandomCurving) {
        this.enableRandomCurving = enableRandomCurving;
    }

    /**
     * Before the first layout (as in IncomingService, which starts the fall before adding the
     * overlay) the display size stands in for the layout size.
     */
    public void startFalling() {
        resetFalling();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);

        for (int i = 0; i < ICON_COUNT; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(imageResourceID);
            addView(icon, new LayoutParams(size, size));
            icons.add(icon);

            float x = random.nextInt(Math.max(1, width - size));
            float drift = enableRandomCurving ? (random.nextFloat() - 0.5f) * width / 2 : 0;
            TranslateAnimation fall = new TranslateAnimation(x, x + drift, -size, height);
            fall.setRepeatCount(Animation.INFINITE);

            Animation animation = fall;
            if (enableAlphaFade) {
                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                fade.setRepeatCount(Animation.INFINITE);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(fall);
                set.addAnimation(fade);
                animation = set;
            }
            animation.setDuration(4000 + random.nextInt(4000));
            animation.setStartOffset(random.nextInt(3000));
            icon.startAnimation(animation);
        }
    }

    public void resetFalling() {
        for (ImageView icon : icons) {
            icon.clearAnimation();
            removeView(icon);
        }
        icons.clear();
    }
}
