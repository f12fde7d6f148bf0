/*
 * Lets the user restyle the four text fields of a sample missed-call screen (message, name, number
 * and time) by tapping a field and choosing a size, a color or, in English locales only, a font.
 * onCreate builds the preview from values saved in the "Preference" shared preferences. Each tap
 * goes through showOptions to one of three picker dialogs, and the field is identified by an
 * integer position from 0 to 3. Every picker updates the matching view at once and commits the
 * value under the same missCall key that onCreate reads, so the next launch shows the saved look.
 */
package com.nortalia.fullscreencallerid.font;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalia.fullscreencallerid.R;
import com.nortalia.fullscreencallerid.settings.AppSettings;
import com.nortalia.fullscreencallerid.CallerIdUtils;
import com.nortalia.fullscreencallerid.IncomingService;
import com.nortalia.fullscreencallerid.util.Tracking;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ChangeMissCall extends Activity {
	
	/**
	 * Passed to Tracking.trackScreen when the screen opens, and used by logEvent as the category
	 * of every event.
	 */
	private final String title = "修改未接來電外觀";
	/**
	 * These four values are the positions passed from the tap listeners to the pickers. Each
	 * switch in applyFont, showSizePicker and showColorPicker maps a position to one view and its
	 * preference key, and any other value falls to default and does nothing. Because they are
	 * final and set to constants, they can serve as case labels.
	 */
	private final int messageIndex = 0;
	private final int nameIndex = 1;
	private final int numberIndex = 2;
	private final int timeIndex = 3;
    private AppSettings themeManager;
    /**
     * Holds every missCall size, color and font key that onCreate reads and the pickers write. It
     * is opened in onCreate with multi-process mode.
     */
    private SharedPreferences preferences;
    private TextView messageView;
    private TextView nameView;
    private TextView numberView;
    private TextView timeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_miss_call);
        Tracking.trackScreen(this, title);
        themeManager = new AppSettings(this);
        preferences = getSharedPreferences("Preference", MODE_MULTI_PROCESS);
        
        // All of the setup sits in one try block. If any step throws, the later steps, including
        // the remaining listeners, are skipped and the stack trace is printed. A thrown Error is
        // caught and dropped.
        try { // 教學對話框
			// The guide shows on the first two visits only: a stored count of 0 shows it and
			// stores 1, a count of 1 shows it and stores 2, and after that 2 < 2 is false. The
			// count is committed before the dialog appears.
			int previewCount = preferences.getInt("previewCountMissCall", 0);
			if(previewCount < 2) {
		        preferences.edit().putInt("previewCountMissCall", previewCount + 1).commit();
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.guideline);
				builder.setMessage(R.string.preview_description);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
        
			// 以未接來電為範例來編輯
			LinearLayout body = (LinearLayout) findViewById(R.id.body);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
            Button answerButton = (Button) findViewById(R.id.answerButn);
            Button discardButton = (Button) findViewById(R.id.ignoreButn);
			messageView = (TextView) findViewById(R.id.msgTextView);
			nameView = (TextView) findViewById(R.id.nameTextView);
			numberView = (TextView) findViewById(R.id.numberTextView);
			timeView = (TextView) findViewById(R.id.timeTextView);
            // The outer layout takes its background from the current theme, while the body panel
            // always gets the fixed white image.
            layout.setBackgroundDrawable(CallerIdUtils.getDefaultDrawable(this, themeManager.getTheme()));
            body.setBackgroundDrawable(new BitmapDrawable(IncomingService.loadRawBitmap(this, R.drawable.theme_white_small)));
            // An alpha of 150 out of 255 makes the body panel about 59% opaque, so the theme
            // background shows through it.
            body.getBackground().setAlpha(150);
            
            // 顯示時間
            SimpleDateFormat timeFormatter;
			// "1", which is also the default when the key is unset, selects a 12-hour clock such
			// as "3:07 PM". Any other value selects 24-hour form such as "15:07". The time is set
			// once here and is not refreshed while the screen is open.
			if(preferences.getString("timeFormat", "1").equals("1"))
				timeFormatter = new SimpleDateFormat("h:mm a");
			else
				timeFormatter = new SimpleDateFormat("HH:mm");
			timeView.setText(timeFormatter.format(new Date()));
			
			// 先從已設定的值來決定顏色大小與字型
			int currentMessageSize = preferences.getInt("missCallTextSize", 20);
			int currentNameSize = preferences.getInt("missCallNameSize", 25);
			int currentNumberSize = preferences.getInt("missCallNumberSize", 20);
			int currentTimeSize = preferences.getInt("missCallTimeSize", 20);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentMessageSize);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentNameSize);
			numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentNumberSize);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentTimeSize);
			
			// Zero means no color has been saved, so the layout's own color stays in place. A
			// saved value of exactly 0 (transparent black) is treated the same as unset.
			int currentMessageColor = preferences.getInt("missCallTextColor", 0);
			int currentNameColor = preferences.getInt("missCallNameColor", 0);
			int currentNumberColor = preferences.getInt("missCallNumberColor", 0);
			int currentTimeColor = preferences.getInt("missCallTimeColor", 0);
			if(currentMessageColor != 0)
				messageView.setTextColor(currentMessageColor);
			if(currentNameColor != 0)
				nameView.setTextColor(currentNameColor);
			if(currentNumberColor != 0)
				numberView.setTextColor(currentNumberColor);
			if(currentTimeColor != 0)
				timeView.setTextColor(currentTimeColor);
			
			// An empty string means the default typeface. Any other value is an asset path, such
			// as the ones offered in showFontPicker.
			String currentMessageFont = preferences.getString("missCallTextFont", "");
			String currentNameFont = preferences.getString("missCallNameFont", "");
			String currentNumberFont = preferences.getString("missCallNumberFont", "");
			String currentTimeFont = preferences.getString("missCallTimeFont", "");
			if(!currentMessageFont.equals(""))
				messageView.setTypeface(Typeface.createFromAsset(getAssets(), currentMessageFont));
			if(!currentNameFont.equals(""))
				nameView.setTypeface(Typeface.createFromAsset(getAssets(), currentNameFont));
			if(!currentNumberFont.equals(""))
				numberView.setTypeface(Typeface.createFromAsset(getAssets(), currentNumberFont));
			if(!currentTimeFont.equals(""))
				timeView.setTypeface(Typeface.createFromAsset(getAssets(), currentTimeFont));
			
			// 點按文字來編輯
			messageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(getString(R.string.message), messageIndex);
				}
			});
			
			nameView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(getString(R.string.name), nameIndex);
				}
			});
			
			numberView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(getString(R.string.phone_number), numberIndex);
				}
			});
			
			timeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(getString(R.string.time), timeIndex);
				}
			});
			
			// Both preview buttons only close the editor. Nothing needs saving at this point,
			// because each picker has already committed its change.
			answerButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			discardButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
		}
	}
	
	private void showOptions (String dialogTitle, final int position) {
		// An entry's index in the array shown becomes the which value in the listener below: 0 is
		// size, 1 is color and 2 is font.
		final String[] items = {getString(R.string.font_size), getString(R.string.font_color), getString(R.string.font_type)};
		final String[] itemsWithoutFont = {getString(R.string.font_size), getString(R.string.font_color)};
		String[] items_choose;
		// The font entry is offered only when the default locale's language is "en". Other
		// languages get two items, so case 2 cannot be reached for them.
		String lanCode = Locale.getDefault().getLanguage().toLowerCase();
		if(lanCode.equals("en"))
			items_choose = items;
		else
			items_choose = itemsWithoutFont;
		// This final copy lets the anonymous listener capture the title and pass it on as the
		// title of the size or font dialog.
		final String dialogTitle_copy = dialogTitle;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogTitle);
		builder.setItems(items_choose, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 字體大小
					logEvent("字型大小");
					showSizePicker(dialogTitle_copy, position);
					break;
					
				case 1: // 字體顏色
					logEvent("字型顏色");
					showColorPicker(position);
					break;
					
				case 2: // 字體與字型
					logEvent("字型");
					showFontPicker(dialogTitle_copy, position);
					break;

				default:
					break;
				}
				
			}
		});
		builder.show();
	}
	
	/**
	 * An empty path restores Typeface.DEFAULT, and any other path is loaded from assets. The path
	 * is stored as given, including "", which onCreate then reads as no custom font.
	 */
	private void applyFont(String path, int position) {
		switch (position) {
			case messageIndex:
				if(path.equals(""))
					messageView.setTypeface(Typeface.DEFAULT);
				else
					messageView.setTypeface(Typeface.createFromAsset(getAssets(), path));
				preferences.edit().putString("missCallTextFont", path).commit();
				break;
				
			case nameIndex:
				if(path.equals(""))
					nameView.setTypeface(Typeface.DEFAULT);
				else
					nameView.setTypeface(Typeface.createFromAsset(getAssets(), path));
				preferences.edit().putString("missCallNameFont", path).commit();
				break;
	
			case numberIndex:
				if(path.equals(""))
					numberView.setTypeface(Typeface.DEFAULT);
				else
					numberView.setTypeface(Typeface.createFromAsset(getAssets(), path));
				preferences.edit().putString("missCallNumberFont", path).commit();
				break;
	
			case timeIndex:
				if(path.equals(""))
					timeView.setTypeface(Typeface.DEFAULT);
				else
					timeView.setTypeface(Typeface.createFromAsset(getAssets(), path));
				preferences.edit().putString("missCallTimeFont", path).commit();
				break;
			
			default:
				break;
			}
	}
	
	private void showFontPicker(String dialogTitle, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogTitle);
		// The view is inflated with a null parent because the dialog supplies its own container
		// through setView.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_font_type, null);
		// textView1 is the default-font entry and keeps the system face. Each of textView2 to
		// textView8 previews its font by drawing its own text in it.
		TextView default_font = (TextView) dialogView.findViewById(R.id.textView1);
		TextView batman = (TextView) dialogView.findViewById(R.id.textView2);
		TextView chopin_script = (TextView) dialogView.findViewById(R.id.textView3);
		TextView notepad = (TextView) dialogView.findViewById(R.id.textView4);
		TextView bubble_sharp = (TextView) dialogView.findViewById(R.id.textView5);
		TextView padthai = (TextView) dialogView.findViewById(R.id.textView6);
		TextView waltograph = (TextView) dialogView.findViewById(R.id.textView7);
		TextView bebop = (TextView) dialogView.findViewById(R.id.textView8);
		
		// Each path loaded here is repeated in that view's click handler below, so the two strings
		// must stay identical.
		batman.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/batmfo.ttf"));
		chopin_script.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/ChopinScript.TTF"));
		notepad.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/NOTEPAD.TTF"));
		bubble_sharp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/bubble_sharp.ttf"));
		padthai.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/PADTHAI_.TTF"));
		waltograph.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/waltographUI.ttf"));
		bebop.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/english/BEBOP.TTF"));
		
		// A tap applies and saves the font at once. The dialog stays open, so several fonts can be
		// tried in a row.
		default_font.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("", position);
			}
		});
		
		batman.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/batmfo.ttf", position);
			}
		});
		
		chopin_script.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/ChopinScript.TTF", position);
			}
		});
		
		notepad.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/NOTEPAD.TTF", position);
			}
		});
		
		bubble_sharp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/bubble_sharp.ttf", position);
			}
		});
		
		padthai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/PADTHAI_.TTF", position);
			}
		});
		
		waltograph.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/waltographUI.ttf", position);
			}
		});
		
		bebop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFont("fonts/english/BEBOP.TTF", position);
			}
		});
		
		builder.setView(dialogView);
		// OK only dismisses the dialog. Every tap has already committed its choice, so there is
		// nothing to apply and no cancel.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void showSizePicker(String dialogTitle, final int position) {
		// Stays 0 for an unknown position, which puts the slider at its start.
		int currentSize = 0;
		switch (position) {
		case messageIndex:
			currentSize = preferences.getInt("missCallTextSize", 20);
			break;
			
		case nameIndex:
			currentSize = preferences.getInt("missCallNameSize", 25);
			break;
			
		case numberIndex:
			currentSize = preferences.getInt("missCallNumberSize", 20);
			break;
			
		case timeIndex:
			currentSize = preferences.getInt("missCallTimeSize", 20);
			break;

		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogTitle);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_font_size, null);
		SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
		// The progress is set before the listener is attached, so the initial value does not
		// trigger a write. The slider's maximum comes from the layout, and SeekBar clamps a larger
		// saved size to that maximum.
		seekBar.setProgress(currentSize);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              switch (position) {
            case messageIndex:
            	messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
            	preferences.edit().putInt("missCallTextSize", progress).commit();
				break;
				
            case nameIndex:
            	nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
            	preferences.edit().putInt("missCallNameSize", progress).commit();
				break;
				
            case numberIndex:
            	numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
            	preferences.edit().putInt("missCallNumberSize", progress).commit();
				break;
				
            case timeIndex:
            	timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
            	preferences.edit().putInt("missCallTimeSize", progress).commit();
				break;
	
			default:
				break;
			}                          
          }
      });
		
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void showColorPicker(final int position) {
		// Stays 0 for an unknown position, which the picker then opens with.
		int currentColor = 0;
		switch (position) {
		case messageIndex:
			// These defaults only set the picker's starting color when nothing is saved. onCreate
			// does not apply them, so until a color is chosen the preview keeps the layout's own
			// color.
			currentColor = preferences.getInt("missCallTextColor", 0xff1171ee);
			break;
			
		case nameIndex:
			currentColor = preferences.getInt("missCallNameColor", 0xffeb1111);
			break;
			
		case numberIndex:
			currentColor = preferences.getInt("missCallNumberColor", 0xff090909);
			break;
			
		case timeIndex:
			currentColor = preferences.getInt("missCallTimeColor", 0xff090909);
			break;

		default:
			break;
		}
		// The picker opens at currentColor. onCancel changes nothing, while onOk applies the
		// chosen color to the view and commits it under the matching key.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, currentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
			
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				switch (position) {
				case messageIndex:
					messageView.setTextColor(color);
					preferences.edit().putInt("missCallTextColor", color).commit();
					break;
					
				case nameIndex:
					nameView.setTextColor(color);
					preferences.edit().putInt("missCallNameColor", color).commit();
					break;
					
				case numberIndex:
					numberView.setTextColor(color);
					preferences.edit().putInt("missCallNumberColor", color).commit();
					break;
					
				case timeIndex:
					timeView.setTextColor(color);
					preferences.edit().putInt("missCallTimeColor", color).commit();
					break;

				default:
					break;
				}
			}
		});
		dialog.show();
	}
	
    /**
     * Sends the chosen option name to Tracking, along with the screen title and a fixed second
     * string.
     */
    private void logEvent (String action) {
		Tracking.trackEvent(this, title, "點擊", action);
    }
}
