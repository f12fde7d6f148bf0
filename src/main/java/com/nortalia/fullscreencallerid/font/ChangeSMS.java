/*
 * Lets the user restyle a sample SMS screen (message body, sender name, number and time) and saves
 * each choice right away to the "Preference" shared preferences under sms-prefixed keys. onCreate
 * applies the stored sizes, colors and fonts to the four text views and attaches click handlers.
 * Tapping a text view calls showStyleMenu with that view's index, and the menu leads to
 * showSizeDialog, pickTextColor or showFontPicker. Each of those writes to both the view and the
 * preferences under the same index-to-key mapping that onCreate reads back, so the four methods'
 * switches must stay in step.
 */
package com.nortalia.fullscreencallerid.font;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.R;
import com.nortalia.fullscreencallerid.CallerIdUtils;
import com.nortalia.fullscreencallerid.IncomingService;
import com.nortalia.fullscreencallerid.util.Tracking;
import com.nortalia.fullscreencallerid.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ChangeSMS extends Activity{
	private TextView msgTView;
	private TextView nameTView;
	private TextView numberTView;
	private TextView timeTView;
	
	/**
	 * One preferences handle shared by onCreate and every dialog callback; all reads and writes go
	 * through it.
	 */
	private SharedPreferences prefs;
	
	private AppSettings themeManager;
	
	private final String screenTitle = "修改簡訊外觀";
	
	/**
	 * Index constants identify which text view a menu, dialog or callback acts on; every switch in
	 * the class maps them to the same view and preference key, and any other value falls into a
	 * default that does nothing.
	 */
	private final int messageIndex = 0;
	private final int nameIndex = 1;
	private final int numberIndex = 2;
	private final int timeIndex = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_sms);
		
		Tracking.trackScreen(this, screenTitle);
		
		themeManager = new AppSettings(this);
		// MODE_MULTI_PROCESS makes the preference file reload when other processes sharing it have
		// changed it, rather than serving a cached copy.
		prefs = getSharedPreferences("Preference", Context.MODE_MULTI_PROCESS);
		
		themeManager.getTheme();
		
		try {
			
			// preview dialog
			int previewCount = prefs.getInt("previewCountSMS", 0);
			// The guideline dialog appears only while the counter is 0 or 1, so it shows on the
			// first two opens of this screen and never after.
			if(previewCount < 2) {
				// The counter is committed before the dialog is shown, so a launch that is closed
				// straight away still counts toward the two showings.
				prefs.edit().putInt("previewCountSMS", previewCount + 1).commit();
				
				AlertDialog.Builder preview = new AlertDialog.Builder(this);
				preview.setTitle(R.string.guideline);
				preview.setMessage(R.string.preview_description);
				preview.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
				preview.show();
			}
			
			LinearLayout body = (LinearLayout) findViewById(R.id.body);
			RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.layout);
			Button answerButn = (Button) findViewById(R.id.answerButn);
			Button ignoreButn = (Button) findViewById(R.id.ignoreButn);
			msgTView = (TextView) findViewById(R.id.msgTextView);
			nameTView = (TextView) findViewById(R.id.nameTextView);
			numberTView = (TextView) findViewById(R.id.numberTextView);
			timeTView = (TextView) findViewById(R.id.timeTextView);
			
			// The full-screen background follows the current theme, while the inner body gets a
			// fixed bitmap below.
			Drawable d = CallerIdUtils.getDefaultDrawable(this, themeManager.getTheme());
			rlayout.setBackgroundDrawable(d);
			
			// init body background
			Drawable d2 = new BitmapDrawable(IncomingService.loadRawBitmap(this, R.drawable.theme_white_small));
			body.setBackgroundDrawable(d2);
			// Alpha 150 of 255 makes the body background partly see-through, so the theme
			// background shows behind the text.
			body.getBackground().setAlpha(150);
			
			SimpleDateFormat dateFmt;
			String timeFormat = prefs.getString("timeFormat", "1");
			// "1", which is also the default when nothing is stored, gives 12-hour time with a
			// marker, e.g. 14:05 shows as "2:05 PM"; any other stored value gives "14:05".
			if (timeFormat.equals("1")) {
				dateFmt = new SimpleDateFormat("h:mm a");
			} else {
				dateFmt = new SimpleDateFormat("HH:mm");
			}
			timeTView.setText(dateFmt.format(new Date()));
			
			// init text size
			int textSize = prefs.getInt("smsTextSize", 20);
			int nameSize = prefs.getInt("smsNameSize", 25);
			int numberSize = prefs.getInt("smsNumberSize", 20);
			int timeSize = prefs.getInt("smsTimeSize", 20);
			
			// Sizes are in dip, and the defaults here (20, 25, 20, 20) must match those in
			// showSizeDialog so the seek bar opens at the size the view already has.
			msgTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			nameTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameSize);
			numberTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numberSize);
			timeTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);
			
			// init text color
			int textColor = prefs.getInt("smsTextColor", 0);
			int nameColor = prefs.getInt("smsNameColor", 0);
			int numberColor = prefs.getInt("smsNumberColor", 0);
			int timeColor = prefs.getInt("smsTimeColor", 0);
			
			CallerIdUtils.log("smsTextColor:" + textColor);
			CallerIdUtils.log("smsNameColor:" + nameColor);
			
			// 0 stands for "not set" and leaves the layout's own color, so a stored value of
			// exactly 0 is also left unapplied.
			if (textColor != 0) {
				msgTView.setTextColor(textColor);
			}
			if (nameColor != 0) {
				nameTView.setTextColor(nameColor);
			}
			if (numberColor != 0) {
				numberTView.setTextColor(numberColor);
			}
			if (timeColor != 0) {
				timeTView.setTextColor(timeColor);
			}
			
			// init font typeface
			String textFont = prefs.getString("smsTextFont", "");
			String nameFont = prefs.getString("smsNameFont", "");
			String numberFont = prefs.getString("smsNumberFont", "");
			String timeFont = prefs.getString("smsTimeFont", "");
			
			// An empty string means the default typeface; any other value is an asset path saved
			// by applyFont and loaded as is.
			if (!textFont.equals("")) {
				msgTView.setTypeface(Typeface.createFromAsset(getAssets(), textFont));
			}
			
			if (!nameFont.equals("")) {
				nameTView.setTypeface(Typeface.createFromAsset(getAssets(), nameFont));
			}
			
			if (!numberFont.equals("")) {
				numberTView.setTypeface(Typeface.createFromAsset(getAssets(), numberFont));
			}
			
			if (!timeFont.equals("")) {
				timeTView.setTypeface(Typeface.createFromAsset(getAssets(), timeFont));
			}
			
			// 簡訊內容點擊事件
			msgTView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The title passed in becomes the menu title, and the index is carried through
					// to whichever dialog the user picks next.
					showStyleMenu(getString(R.string.message), messageIndex);
				}
			});
			
			// 姓名點擊事件
			nameTView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showStyleMenu(getString(R.string.name), nameIndex);
				}
			});
			
			// 號碼點擊事件
			numberTView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showStyleMenu(getString(R.string.phone_number), numberIndex);
				}
			});
			
			// 時間點擊事件
			timeTView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showStyleMenu(getString(R.string.time), timeIndex);
				}
			});
			
			// 回覆簡訊按鈕點擊事件
			answerButn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Both buttons only close the screen; this layout is a preview, not a live
					// message.
					finish();
				}
			});
			
			// 忽略按鈕點擊事件
			ignoreButn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} catch (Exception e) {
			// Any exception during setup is printed and the activity stays open with whatever
			// views were set up before the failure.
			e.printStackTrace();
		} catch (Error e) {
			
		}
	}
	
	/**
	 * 選單
	 * @param title 標題
	 */
	private void showStyleMenu(String title, final int index) {
		// 顯示選單
		final int SIZE_ID = 0;
		final int COLOR_ID = 1;
		final int TYPEFACE_ID = 2;
		
		// Item positions must equal SIZE_ID, COLOR_ID and TYPEFACE_ID, since the click handler
		// switches on the tapped position.
		String[] items = {getString(R.string.font_size),
				getString(R.string.font_color),
				getString(R.string.font_type)};
		
		// Outside an "en" default language the list is cut to two items, so the typeface option,
		// and with it showFontPicker, can't be reached.
		if(!Locale.getDefault().getLanguage().toLowerCase().equals("en")) {
			items = new String[] {getString(R.string.font_size),
					getString(R.string.font_color)};
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped position is logged as an event before the matching dialog opens, e.g.
				// position 1 logs the color label and calls pickTextColor(index).
				switch (which) {
				case SIZE_ID:
					logEvent("字型大小");
					showSizeDialog(title, index);
					break;
				
				case COLOR_ID:
					logEvent("字型顏色");
					pickTextColor(index);
					break;
				
				case TYPEFACE_ID:
					logEvent("字型");
					showFontPicker(title, index);
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Applies a font to the view chosen by index and commits its path at once, so the change
	 * survives even if the picker is dismissed without OK.
	 */
	private void applyFont(String fontFamily, int index) {
		switch (index) {
		case messageIndex:
			// An empty path resets the view to Typeface.DEFAULT and stores "", which onCreate
			// later skips, so the reset persists.
			if(fontFamily.equals("")) {
				msgTView.setTypeface(Typeface.DEFAULT);
			} else {
				msgTView.setTypeface(Typeface.createFromAsset(getAssets(), fontFamily));
			}
			prefs.edit().putString("smsTextFont", fontFamily).commit();
			break;
		case nameIndex:
			if(fontFamily.equals("")) {
				nameTView.setTypeface(Typeface.DEFAULT);
			} else {
				nameTView.setTypeface(Typeface.createFromAsset(getAssets(), fontFamily));
			}
			prefs.edit().putString("smsNameFont", fontFamily).commit();
			break;
		case numberIndex:
			if(fontFamily.equals("")) {
				numberTView.setTypeface(Typeface.DEFAULT);
			} else {
				numberTView.setTypeface(Typeface.createFromAsset(getAssets(), fontFamily));
			}
			prefs.edit().putString("smsNumberFont", fontFamily).commit();
			break;
		case timeIndex:
			if(fontFamily.equals("")) {
				timeTView.setTypeface(Typeface.DEFAULT);
			} else {
				timeTView.setTypeface(Typeface.createFromAsset(getAssets(), fontFamily));
			}
			prefs.edit().putString("smsTimeFont", fontFamily).commit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 字型選擇對話框
	 * @param title 標題
	 */
	private void showFontPicker(String title, final int index) {
		// 字型選擇
		AlertDialog.Builder typefaceDialog = new AlertDialog.Builder(this);
		typefaceDialog.setTitle(title);
		
		// The picker is a fixed layout of eight text views: the first restores the default font,
		// and the other seven preview one asset font each.
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_font_type, null);
		TextView textView1 = (TextView) v.findViewById(R.id.textView1);
		TextView textView2 = (TextView) v.findViewById(R.id.textView2);
		TextView textView3 = (TextView) v.findViewById(R.id.textView3);
		TextView textView4 = (TextView) v.findViewById(R.id.textView4);
		TextView textView5 = (TextView) v.findViewById(R.id.textView5);
		TextView textView6 = (TextView) v.findViewById(R.id.textView6);
		TextView textView7 = (TextView) v.findViewById(R.id.textView7);
		TextView textView8 = (TextView) v.findViewById(R.id.textView8);
		
		// These asset paths must equal the ones the click handlers pass to applyFont, since the
		// stored string is loaded again by path in onCreate.
		textView2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/batmfo.ttf"));
		textView3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/ChopinScript.TTF"));
		textView4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/NOTEPAD.TTF"));
		textView5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/bubble_sharp.ttf"));
		textView6.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/PADTHAI_.TTF"));
		textView7.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/waltographUI.ttf"));
		textView8.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/BEBOP.TTF"));
		
		textView1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Passing "" selects the default typeface through applyFont's empty-string branch.
				applyFont("", index);
			}
		});
		
		textView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/batmfo.ttf", index);
			}
		});
		
		textView3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/ChopinScript.TTF", index);
			}
		});
		
		textView4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/NOTEPAD.TTF", index);
			}
		});
		
		textView5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/bubble_sharp.ttf", index);
			}
		});
		
		textView6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/PADTHAI_.TTF", index);
			}
		});
		
		textView7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/waltographUI.ttf", index);
			}
		});
		
		textView8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyFont("fonts/english/BEBOP.TTF", index);
			}
		});
		typefaceDialog.setView(v);
		// OK only closes the dialog; each tap on a sample has already been applied and saved.
		typefaceDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		typefaceDialog.show();
	}
	
	/**
	 * 字型大小調整對話框
	 * @param title 標題
	 */
	private void showSizeDialog(String title, final int index) {
		// 取得字型大小
		int fontSize = 0;
		// Reads the stored size with the same defaults as onCreate, so the slider starts where the
		// view is; an unknown index leaves 0.
		switch (index) {
		case messageIndex:
			fontSize = prefs.getInt("smsTextSize", 20);
			break;
		case nameIndex:
			fontSize = prefs.getInt("smsNameSize", 25);
			break;
		case numberIndex:
			fontSize = prefs.getInt("smsNumberSize", 20);
			break;
		case timeIndex:
			fontSize = prefs.getInt("smsTimeSize", 20);
			break;
		default:
			break;
		}
		AlertDialog.Builder sizeDialog = new AlertDialog.Builder(this);
		sizeDialog.setTitle(title);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_font_size, null);
		SeekBar sb = (SeekBar) v.findViewById(R.id.seekBar);
		// The progress is set before the listener is attached, so this first position triggers no
		// write.
		sb.setProgress(fontSize);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change, not only the final one, resizes the view and commits, so
				// a drag from 20 to 30 writes each step in between; progress maps straight to dip,
				// so 0 gives zero-size text.
				switch (index) {
				case messageIndex:
					msgTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
					prefs.edit().putInt("smsTextSize", progress).commit();
					break;
				case nameIndex:
					nameTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
					prefs.edit().putInt("smsNameSize", progress).commit();
					break;
				case numberIndex:
					numberTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
					prefs.edit().putInt("smsNumberSize", progress).commit();
					break;
				case timeIndex:
					timeTView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
					prefs.edit().putInt("smsTimeSize", progress).commit();
					break;
				default:
					break;
				}
			}
		});
		sizeDialog.setView(v);
		sizeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		sizeDialog.show();
		
	}
	
	/**
	 * 取色
	 */
	private void pickTextColor(final int index) {
		// 字型顏色
		int color = 0;
		// These fallbacks only set the picker's starting color when nothing is stored; they are
		// not written back unless the user confirms.
		switch (index) {
		case messageIndex:
			color = prefs.getInt("smsTextColor", -15633938);
			break;
		case nameIndex:
			color = prefs.getInt("smsNameColor", -1371887);
			break;
		case numberIndex:
			color = prefs.getInt("smsNumberColor", -16185079);
			break;
		case timeIndex:
			color = prefs.getInt("smsTimeColor", -16185079);
			break;
		default:
			break;
		}
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
				
			}
			
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// Only OK applies and commits the chosen color to the view for this index;
				// onCancel leaves both the view and preferences unchanged.
				switch (index) {
				case messageIndex:
					msgTView.setTextColor(color);
					prefs.edit().putInt("smsTextColor", color).commit();
					break;
				case nameIndex:
					nameTView.setTextColor(color);
					prefs.edit().putInt("smsNameColor", color).commit();
					break;
				case numberIndex:
					numberTView.setTextColor(color);
					prefs.edit().putInt("smsNumberColor", color).commit();
					break;
				case timeIndex:
					timeTView.setTextColor(color);
					prefs.edit().putInt("smsTimeColor", color).commit();
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * 紀錄點擊事件
	 * @param label 標籤
	 */
	private void logEvent(String label) {
		// Every event is filed under this screen's title with the same fixed action, so only the
		// label tells the size, color and font choices apart.
		Tracking.trackEvent(this, screenTitle, "點擊", label);
	}
}
