/*
 * Shows a two-column grid of theme thumbnails and lets the user preview a theme or make it the
 * saved choice. Tapping a thumbnail slides up that item's action panel. Preview sends a fixed
 * number, the type "preview" and the theme id either to CallActivity or to IncomingService,
 * depending on the isUcaEnabled setting. Choose stores the id in AppSettings and rebinds the grid
 * so the check icon moves. The theme id is the item position: it is written as text into each
 * row's themeId view and parsed back in the click handlers.
 */
package com.nortalia.fullscreencallerid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nortalia.fullscreencallerid.util.Tracking;
import com.nortalia.fullscreencallerid.settings.AppSettings;

public class ChooseTheme extends AppCompatActivity {
    /**
     * Used as both the screen name and the event category, so screen views and clicks are grouped
     * under the same label.
     */
    private final String title = "選擇主題";
    /**
     * Read by startPreview and by every bind, so it must exist before the RecyclerView binds rows.
     */
    private AppSettings themeSettings;
    private ThemeAdapter themeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_theme);

        Toolbar ctb = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(ctb);
        getSupportActionBar().setTitle(getString(R.string.theme));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Tracking.trackScreen(this, title);

        // Created before the adapter is attached, because binding calls themeSettings.getTheme().
        this.themeSettings = new AppSettings(this);

        RecyclerView  themeRv = (RecyclerView)findViewById(R.id.themesRv);
        themeAdapter = new ThemeAdapter(this);
        themeRv.setAdapter(themeAdapter);
        // A span of 2 with 18 items gives 9 rows.
        themeRv.setLayoutManager(new GridLayoutManager(this, 2));

    }

    private void startPreview(int theme) {
        trackClick("預覽主題"+theme);
        // Both branches send the same three extras; only the receiving component differs.
        if (themeSettings.isUcaEnabled()) {
            Intent i = new Intent(this, CallActivity.class);
            i.putExtra("number", "0987654321");
            i.putExtra("type", "preview");
            i.putExtra("theme", theme);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            Intent si = new Intent(this, IncomingService.class);
            si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            si.putExtra("number", "0987654321");
            si.putExtra("type", "preview");
            si.putExtra("theme", theme);
            startService(si);
        }
    }

    /**
     * Saves first and then rebinds every row. For example, choosing 3 makes row 3 show chooseIcon
     * and hides it on the previously chosen row.
     */
    private void selectTheme(int theme) {
        Log.e("test","chooseTheme:"+theme);
        trackClick("選擇主題"+theme);
        themeSettings.setTheme(theme);
        themeAdapter.notifyDataSetChanged();
    }

    private void trackClick(String thisClick) {
        Tracking.trackEvent(this, title, "點擊", thisClick);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finish() the item is still passed to super, and super's result is returned.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
        private Context context;
        private LayoutInflater inflater;



        public class ThemeViewHolder extends RecyclerView.ViewHolder {

            public ImageView themePic;
            public TextView themeDesc;
            public TextView themeId;
            public LinearLayout functionsLayout;
            public RelativeLayout previewLayout;
            public RelativeLayout chooseLayout;
            public ImageView chooseIcon;

            /**
             * Listeners are attached once per holder. They read themeId at click time rather than
             * capturing a position, so a recycled holder acts on whatever item it currently shows.
             */
            public ThemeViewHolder(View convertView) {
                super(convertView);
                this.themePic = (ImageView) convertView.findViewById(R.id.themePicIv);
                this.themeDesc = (TextView) convertView.findViewById(R.id.themeDescTv);
                this.chooseIcon = (ImageView)convertView.findViewById(R.id.isChooseThemeIv);
                this.functionsLayout = (LinearLayout)convertView.findViewById(R.id.themeFunctionsLl);
                this.previewLayout = (RelativeLayout)convertView.findViewById(R.id.previewRl);
                this.chooseLayout = (RelativeLayout)convertView.findViewById(R.id.chooseRl);
                this.themeId = (TextView)convertView.findViewById(R.id.themeIdTv);

                this.themePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFunctions();
                    }
                });

                this.previewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFunctions();
                        // The text is always String.valueOf(position) from bindThemeItem, so it
                        // parses to a plain integer.
                        Integer id = Integer.parseInt(themeId.getText().toString());
                        startPreview(id);
                    }
                });

                this.chooseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFunctions();
                        Integer id = Integer.parseInt(themeId.getText().toString());
                        selectTheme(id);
                    }
                });
            }

            /**
             * The panel is set to GONE first, and then a 500 ms animation moves it 1000 pixels
             * down from its place.
             */
            private void hideFunctions() {
                this.functionsLayout.setVisibility(View.GONE);
                Animation slide = new TranslateAnimation(0, 0, 0, 1000);
                slide.setDuration(500);
                this.functionsLayout.startAnimation(slide);
            }

            private void showFunctions() {
                this.functionsLayout.setVisibility(View.VISIBLE);
                // Starts 1000 pixels below the panel's final place and slides up to it over 500
                // ms.
                Animation slide = new TranslateAnimation(0, 0, 1000, 0);
                slide.setDuration(500);
                this.functionsLayout.startAnimation(slide);
            }
        }

        public ThemeAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return inflateViewHolder(parent, i);
        }

        public ThemeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view;
            view = inflater.inflate(R.layout.theme_item, parent, false);
            ThemeViewHolder mViewHolder = new ThemeViewHolder(view);
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(ThemeViewHolder themeViewHolder, int position) {
            bindThemeItem(themeViewHolder, position);
        }

        // The item position is also the theme id
        public void bindThemeItem(ThemeViewHolder themeViewHolder, int position) {
            // Position 0 through 17 picks the matching thumbnail.
            themeViewHolder.themePic.setImageResource(CallerIdUtils.getThemeThumbResId(position));
            themeViewHolder.themeId.setText(String.valueOf(position));
            // Holders are reused, so a panel left open on another item is closed here. Without
            // this, it would reappear on the new item.
            themeViewHolder.functionsLayout.setVisibility(View.GONE);

            // Only the row whose position equals the saved theme shows the check icon; all others
            // hide it.
            if (themeSettings.getTheme() == position) {
                themeViewHolder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                themeViewHolder.chooseIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // The count is fixed at 18, so positions, and therefore theme ids, run from 0 to 17.
            return 18;
        }
    }
}
