/*
 * Shows a full-screen call overlay. Each start command inflates a call screen, fills it with the
 * caller's name, number and photo, and adds it to the window manager; a start with the "stop"
 * extra only removes the screen. The answer, ignore, end, speaker and keypad controls drive call
 * handling. Answering tries reflection on the hidden telephony interface, media-session key
 * events, headset-hook key injection through the shell, or ordered media-button and headset-plug
 * broadcasts, chosen by the stored answer type, the API level and the device. A phone-state
 * listener and a delayed AnswerTask share the callAnswered, wasRinging and callConnected flags to
 * judge afterwards whether answering worked, and report the result to analytics and a Firebase
 * tree. removeOverlay takes the screen down and stops the one-second duration timer, and a
 * screen-off receiver then re-enables the keyguard.
 */
package com.nortalia.fullscreencallerid;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalia.fullscreencallerid.custom.FallingRelativeLayout;
import com.nortalia.fullscreencallerid.settings.AppSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class IncomingService extends Service{
	
	/**
	 * Rebuilt on every start command that shows a screen, and reused later by removeOverlay and by
	 * the handler's layout-update message.
	 */
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	
	/**
	 * The inflated call screen. At the start of a showing command any earlier screen is removed
	 * before this field is replaced.
	 */
	private View callView;
	
	private SharedPreferences prefs;
	private SharedPreferences themePrefs;
    /**
     * Set from the intent's "type" extra; the branches below compare it against "incoming",
     * "outgoing" and "preview".
     */
    private String callType = "" ;
	private AudioManager audioManager;
	private boolean callEnded = false;
	private KeyguardManager.KeyguardLock keyguardLock;
	private BroadcastReceiver screenReceiver;

	private String contactName;
	private String phoneNumber;
	
	private TextView durationView;
	/**
	 * Wall-clock milliseconds of the answer tap, or 0 before it; timerTask shows 00:00 while this
	 * is 1000 or less.
	 */
	private Long callStartTime = 0L;
	
	private RelativeLayout mainLayout;
	
	private boolean viewShowing = false;
	/**
	 * Keeps the screen receiver from being registered a second time on later start commands, since
	 * the service instance outlives single calls.
	 */
	private boolean receiverRegistered = false;
	/**
	 * True once the overlay has been taken down and false again after addView succeeds;
	 * ScreenOffReceiver re-enables the keyguard only while this is true.
	 */
	private boolean viewRemoved = false;
	
	private AppSettings callSettings;
	
	private boolean hasContactPhoto = false;
	
	/**
	 * Analytics screen name, chosen from callType in onStartCommand and attached to every tracked
	 * screen view and event.
	 */
	private String screenName = "來電";
	private Tracker tracker = null;
	
	private boolean usedMediaKey = false;
	/**
	 * True for the "preview" type; answering then only swaps the visible controls and starts the
	 * timer, without touching telephony.
	 */
	private boolean isPreview = false;
	
	/**
	 * Created on the first incoming call and reused for later ones; onDestroy stops it listening.
	 */
	private CallStateListener phoneListener = null;
	
	/**
	 * Set by the OFFHOOK state and cleared just before AnswerTask starts, so the task sees only an
	 * off-hook that came after the answer tap.
	 */
	private boolean callAnswered = false;
	/**
	 * True from RINGING until IDLE; the answer tap starts the delayed success check only while it
	 * holds.
	 */
	private boolean wasRinging = false;
	/**
	 * Set by the answer tap and by AnswerTask's background step, cleared by RINGING, IDLE and
	 * removeOverlay; success is logged on OFFHOOK only while it is set.
	 */
	private boolean callConnected = false;
	
	/**
	 * Filled by the media-session path, and read only when logCallEvent builds its failure detail.
	 */
	private boolean mediaAnswered = false;
	private String activePackages = "";
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Null because the service is only started, never bound.
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@SuppressLint("HandlerLeak") @SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try {
			// The receiver is registered once per service instance; a failure here is logged and
			// the screen is still built.
			if(!receiverRegistered){
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				screenReceiver = new ScreenOffReceiver();
				registerReceiver(screenReceiver, filter);
				receiverRegistered = true;
			}
		} catch (Exception e) {
			CallerIdUtils.logExceptionToFile(e);
			// no need to take any action
		} catch (Error e) {
			CallerIdUtils.logErrorToFile(e);
			// no need to take any action
		}
		
		boolean stopRequested = false;
		// When the system restarts this sticky service with a null intent, getBooleanExtra throws.
		// The catch swallows it and stopRequested stays false.
		try {
			callSettings = new AppSettings(this);
			stopRequested = intent.getBooleanExtra("stop", false);
		} catch (Exception | Error e) {
			// no need to take any action
		}
		
		// A stop request waits one second on the calling thread, then removes the overlay and
		// returns without building a new screen.
		if(stopRequested){
			try {
				Thread.sleep(1000);
				viewRemoved = true;
				removeOverlay();
				System.gc();
			} catch (Exception e1) {
				// no need to take any action
			} catch (Error e) {
				// no need to take any action
			}
			return START_STICKY;
		}
		
		// Reset so that a previous call's start time is not carried into this screen.
		callStartTime = 0L;
		
		try{
			// Any screen still attached from an earlier command is removed first, so the new one
			// does not stack on top of it.
			if(windowManager != null && callView != null){
        		viewRemoved = true;
        		CallerIdUtils.log("removeView 4");
        		CallerIdUtils.logMessageToFile("removeView 4");
        		removeOverlay();
        	}
		} catch (Exception e1) {
			// no need to take any action
		} catch (Error e) {
			// no need to take any action
		}
		
		boolean catchErrorStatus = false;
		
		// Everything up to the catch builds the screen. Any exception or error sets
		// catchErrorStatus, and the view is then never added, so a half-built screen is not shown.
		try {

            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams(0,0);
   		 
    		layoutParams.type = callSettings.getLayoutType();
    		
    		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		
    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		themePrefs = getSharedPreferences("Preference", Context.MODE_MULTI_PROCESS);
    	
    		// Stays -1 when the intent has no theme extra, which selects the caller's own picture
    		// further down.
    		int theme = intent.getIntExtra("theme", -1);
    		
    		callView = LayoutInflater.from(this).inflate(R.layout.call_theme, null);
			
			// A "checker" start, which onDestroy sends, ends here after inflating, before any
			// listener is wired or the view is added.
			if(intent.getBooleanExtra("checker", false)){
				return START_STICKY;
			}
			
			// The long-press handler runs on its own thread so its one-second wait does not block
			// the UI. It closes the call log before removing the overlay and returns false, so the
			// long click is not consumed.
			callView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					new Thread(){
						public void run() {
							try {
								sendBroadcast(new Intent(CallerIdUtils.closeCallLogAction));
								Thread.sleep(1000);
								viewRemoved = true;
								removeOverlay();
								viewShowing = false;
							} catch (Exception e) {} catch(Error e){}
							
						}
					}.start();
					
					
					return false;
				}
			});
			
			callType = intent.getStringExtra("type");
			
			CallerIdUtils.log("type:" + this.callType);
		
			
	        // Maps the type to the analytics screen name and the preview flag; any other string is
	        // tracked under the unknown name and treated as a real call.
	        if(callType != null){
	        	
	        	if(callType.equals("incoming")){
	        		screenName = "來電";
	        		isPreview = false;
	        	}else if(callType.equals("outgoing")){
	        		screenName = "去電";
	        		isPreview = false;
	        	}else if(callType.equals("preview")){
	        		screenName = "預覽";
	        		isPreview = true;
	        	}else{
	        		screenName = "未知";
	        		isPreview = false;
	        	}
	        	
	        	sendScreenView();
	        	
	        }
	        
        	// Falling icons are only shown for real calls. nextInt(7) yields 0 to 6, one case
        	// each, so the default branch only repeats case 6's icon.
        	if(callSettings.isUseAnimation() && (callType.equals("incoming") || callType.equals("outgoing"))){
        		FallingRelativeLayout fallingLayout = (FallingRelativeLayout)callView.findViewById(R.id.snowflakelayout);
        		
        		fallingLayout.resetFalling();
        		Random rand = new Random();
        		int r = rand.nextInt(7);
        		switch(r){
        			case 0:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_flower1);
        			break;
        			case 1:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_flower2);
        			break;
        			case 2:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_flower3);
        			break;
        			case 3:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_heart);
        			break;
        			case 4: 
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_leaf);
        			break;
        			case 5:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_star);
        			break;
        			case 6:
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_snow);
        			break;
        			default: 
        				fallingLayout.setImageResourceID(R.drawable.animation_icon_snow);
        			break;
        		}
        		
        		fallingLayout.setEnableAlphaFade(true);
        		fallingLayout.setEnableRandomCurving(true);
        		
        		fallingLayout.startFalling();
        	}
        	
        	String number = intent.getStringExtra("number"); 
        	phoneNumber = number;
        	// The audio manager is kept in a field because the speaker button and the headset
        	// check in sendMediaKeyHtc read it later.
        	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
        	
        	
        	//disable the keyguard
        	if(callType.equals("incoming")){
        		// Only incoming calls lift the keyguard, so the overlay can be used without
        		// unlocking. The lock stays disabled until ScreenOffReceiver sees the screen go
        		// off after the overlay is removed.
        		KeyguardManager keyManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE); 
        		// One lock per service, so a later call reuses the lock that screen-off re-enables.
        		if(keyguardLock == null)
        			keyguardLock =  keyManager.newKeyguardLock("My_App");
        		keyguardLock.disableKeyguard();
        	}
        	
        	//hide the status bar
        	if(prefs.getBoolean("isHideSatusBar", true)){
        		if(Build.VERSION.SDK_INT<14){
        			layoutParams.flags = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        			layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        		}else
        			layoutParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
        	
	        if(callType.equals("incoming")){
	        	// Registered once; RINGING, OFFHOOK and IDLE from later calls reach the same
	        	// listener and update the shared flags.
	        	if(phoneListener == null){
	        		phoneListener = new CallStateListener();
	        		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	        	}
	        }
	        
			String unknown = this.getString(R.string.unknown);
			SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_MULTI_PROCESS);
	
			mainLayout = (RelativeLayout) callView.findViewById(R.id.layout);
			
			// contactName keeps null for a number with no contact and is passed to the call log
			// that way; only the screen shows the localized unknown string.
			String name = CallerIdUtils.lookupContactName(this, number);
			this.contactName = name;
			
			if(name == null)
				name = unknown;
			
			TextView nameView = (TextView)callView.findViewById(R.id.nameTv);
			TextView numberView = (TextView)callView.findViewById(R.id.numberTv); 
			 
			nameView.setText(name);
			numberView.setText(CallerIdUtils.formatPhoneNumber(number));
			
			Drawable callImageDrawable = null;
			
			// Without a theme extra the drawable comes from the caller's number and name; with
			// one, it is the default picture for that theme index.
			if(theme == -1){
				callImageDrawable = CallerIdUtils.getCallerDrawable(this, number, name, callSettings.isUseReflection());
			}else  
				callImageDrawable = CallerIdUtils.getDefaultDrawable(this, theme);
				
			ImageView contactPhoto = (ImageView)callView.findViewById(R.id.contactPhotoIv);
			
			// The circular photo is filled only when the reflection style is off and a bitmap
			// exists for this caller.
			if(!callSettings.isUseReflection()){
				ImageView circleContactPhoto = (ImageView)callView.findViewById(R.id.circleContactPhotoIv);
				Drawable bitmapDrawable = CallerIdUtils.getCallerBitmapDrawable(this, number, name);
				
				if(bitmapDrawable != null)
					circleContactPhoto.setImageDrawable(bitmapDrawable);
			}
			
			// Reset on every start, because the field outlives one call and the fallback
			// background below depends on it.
			hasContactPhoto = false;
			
			if(callImageDrawable != null){
				hasContactPhoto = true;
				contactPhoto.setImageDrawable(callImageDrawable);
			}
			
			durationView = (TextView)callView.findViewById(R.id.timeDuration);
			durationView.setVisibility(View.INVISIBLE);
			
			ImageView answerImageView = (ImageView)  callView.findViewById(R.id.answerIv);
			ImageView ignoreImageView = (ImageView)  callView.findViewById(R.id.ignoreIv);
			
			final RelativeLayout answerIgnoreLayout = (RelativeLayout) callView.findViewById(R.id.answerIgnoreRl);
			final RelativeLayout endCallLayout = (RelativeLayout) callView.findViewById(R.id.endCallRl);
			final RelativeLayout speakerLayout = (RelativeLayout) callView.findViewById(R.id.speakerRl);
			final ImageView speakerView = (ImageView) callView.findViewById(R.id.speakerIv);
			final RelativeLayout keypadLayout = (RelativeLayout) callView.findViewById(R.id.keypadRl);
			
			// No drawable was found, so a bundled background is decoded at 16 bits per pixel and
			// shown in its place.
			if(!hasContactPhoto){ 
				Bitmap imgOrigin = loadRawBitmap(this, R.drawable.theme_0_bg);
				BitmapDrawable d = new BitmapDrawable(imgOrigin);
			
				contactPhoto.setImageDrawable(d);
			}
			
			// Incoming and preview screens start with only answer and ignore visible, and outgoing
			// screens with only the in-call controls; an unknown type leaves both groups visible.
			if(callType.equals("incoming")  || callType.equals("preview")){
			    endCallLayout.setVisibility(View.INVISIBLE);
			    speakerLayout.setVisibility(View.INVISIBLE);
			    keypadLayout.setVisibility(View.INVISIBLE);
			}else if(callType.equals("outgoing")){
				answerIgnoreLayout.setVisibility(View.INVISIBLE);
			}
			
			// Answering vibrates for 40 ms, records the click and marks the call connected before
			// any attempt, so AnswerTask and the OFFHOOK handler can later see that the tap
			// happened.
			answerImageView.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) {
				   Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				   vibrator.vibrate(40); 
				   
				   sendClickEvent("接聽");
				   
				   callConnected = true;
				   
				   if(!isPreview){
				    	// With close-on-answer on, the overlay is dropped at once and the call
				    	// itself is left alone.
				    	if(prefs.getBoolean("closeClickAnwser", false)){
				    		sendBroadcast(new Intent(CallerIdUtils.closeCallLogAction));
				    		dismissCallLocally();
				    	}else{
				    		// The success check runs only if the phone had rung; it waits three
				    		// seconds and then reads callAnswered.
				    		if(wasRinging){
				    			callAnswered = false;
				    			new AnswerTask().execute();
				    		}
				    		
				    		// Answer type 2 uses media sessions; 1 and any other value go through
				    		// answerCall.
				    		switch(callSettings.getAnswerType()){
				    			case 1:
				    				answerCall();
				    				break;
				    			case 2:
				    				answerViaMediaSession();
				    				break;
				    			default:
				    				answerCall();
				    				break;
				    		}
				    	}
				   }
				    
				   // The controls swap to the in-call set even if the answer attempt failed or was
				   // skipped.
				   endCallLayout.setVisibility(View.VISIBLE);
				   speakerLayout.setVisibility(View.VISIBLE);
				   keypadLayout.setVisibility(View.VISIBLE);
				   answerIgnoreLayout.setVisibility(View.INVISIBLE);
				   
				   durationView.setVisibility(View.VISIBLE);
				   
				   // The timer first fires one second after the tap and then reposts itself every
				   // second until removeOverlay cancels it.
				   callStartTime = (new Date()).getTime();
				   
				   handler.postDelayed(timerTask, 1000);
			   }

		    });  
			
			ignoreImageView.setOnClickListener(new View.OnClickListener() {  
				   public void onClick(View v) {
					   Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					   vibrator.vibrate(40); 
					   // Ignore and end-call share endCall, which removes the overlay only after
					   // the hang-up call succeeds.
					   endCall();
				   }
			    }); 
			
			endCallLayout.setOnClickListener(new View.OnClickListener() {  
				   public void onClick(View v) {
					   Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					   vibrator.vibrate(40); 
					   endCall();
				   }
			    });
			 
			speakerLayout.setOnClickListener(new View.OnClickListener() {  
				   public void onClick(View v) {
					   sendClickEvent("擴音器");
					   // Toggles against the audio manager's current state, not against a stored
					   // flag, and changes the button background to match.
					   if(audioManager.isSpeakerphoneOn()){
						   audioManager.setSpeakerphoneOn(false);
						   speakerView.setBackgroundResource(R.drawable.circle_white);
					   }
					   else
					   {
						   audioManager.setSpeakerphoneOn(true);
						   speakerView.setBackgroundResource(R.drawable.circle_blue);
					   }
				
					   Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					   vibrator.vibrate(40); 
				    }
			    });
			
			// Closes the call log, shows a hint toast and removes the overlay so the system dial
			// pad can be reached; dismissCall waits one second first unless previewing.
			keypadLayout.setOnClickListener(new View.OnClickListener() {  
				   public void onClick(View v) {
					   sendClickEvent("撥號鍵盤");
					   sendBroadcast(new Intent(CallerIdUtils.closeCallLogAction));
					   Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					   vibrator.vibrate(40);
					   Toast.makeText(IncomingService.this, R.string.use_dial_pad, Toast.LENGTH_LONG).show();
					   dismissCall();
				    }
			    });
			
			// The source is chosen by one key. If the theme preferences hold callNameSize, the
			// size, color and font keys are all read from them; otherwise they all come from the
			// default preferences. For example, a theme file with only callNameSize 40 gives a
			// name size of 40 and the default number size of 25.
			SharedPreferences sharedPref =  themePrefs.getInt("callNameSize", -1) != -1 ? themePrefs : prefs;
			
			int textSizeName = sharedPref.getInt("callNameSize", 30);
			int textSizeNumber = sharedPref.getInt("callNumberSize", 25);
			
        	nameView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, textSizeName);
        	numberView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, textSizeNumber);
			
        	int callNameColor = sharedPref.getInt("callNameColor", 0);
        	int callNumberColor = sharedPref.getInt("callNumberColor", 0);
        	
        	// 0 means no color was chosen, so the layout's color is kept.
        	if(callNameColor != 0)
        		nameView.setTextColor(callNameColor);
        	if(callNumberColor != 0)
        		numberView.setTextColor(callNumberColor);
        	
        	//load fonts from asset
        	String callNameFont = sharedPref.getString("callNameFont", "");
        	String callNumberFont = sharedPref.getString("callNumberFont", "");
        	
        	// Fonts are asset paths and an empty string keeps the layout font; a path that cannot
        	// be loaded throws, which lands in the catch and keeps the overlay from being shown.
        	if(!callNameFont.equals("")){
        		Typeface face = Typeface.createFromAsset(getAssets(), callNameFont);
        		nameView.setTypeface(face);
        	}
        	
        	if(!callNumberFont.equals("")){
        		Typeface face = Typeface.createFromAsset(getAssets(), callNumberFont);
        		numberView.setTypeface(face);
        	}
		} catch (Exception e) {
			e.printStackTrace();
			CallerIdUtils.logExceptionToFile(e);
			catchErrorStatus = true;
		}catch(Error e){
			e.printStackTrace();
			CallerIdUtils.logErrorToFile(e);
			catchErrorStatus = true;
		}
			
		try {
			//add overlay
			if(!catchErrorStatus){
				windowManager.addView(callView, layoutParams);
				viewRemoved = false;
				stopService(new Intent(this, ShowBlackService.class));
				
				// The call log is opened only for real calls, when close-on-answer is off and the
				// call-log preference (default on) is set.
				if(!callType.equals("preview") && !prefs.getBoolean("closeClickAnwser", false) && prefs.getBoolean("callLog", true)){
					startCallLog(contactName, phoneNumber, callType);
				}
				
			}
			
		} catch (Exception e) {
			CallerIdUtils.logExceptionToFile(e);
			// no need to take any action
		} catch (Error e) {
			CallerIdUtils.logErrorToFile(e);
			// no need to take any action
		}
				
        return START_STICKY;
	}
	
	/**
	 * Decodes a raw resource as RGB_565, which uses two bytes per pixel. The stream is closed in
	 * finally even if decoding throws, and a close failure is ignored.
	 */
	public static Bitmap loadRawBitmap(Context context, int resId)
	{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inPurgeable = true;
	    options.inInputShareable = true;     
	    InputStream is = context.getResources().openRawResource(resId);
	    try {
	    	return BitmapFactory.decodeStream(is, null, options);
	    } finally {
	    	try { is.close(); } catch (IOException e) { }
	    }
	}

	/**
	 * Starts the call log activity two seconds later from a background thread. NEW_TASK is needed
	 * because a service has no task of its own, and CLEAR_TOP brings back an existing instance
	 * instead of stacking another.
	 */
	private void startCallLog(final String name, final String phoneNumber, final String type)
	{
		try{
			new Thread(){
				public void run(){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent();
					intent.setClass(IncomingService.this, CallLogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("name", name);
					intent.putExtra("phoneNumber", phoneNumber);
					intent.putExtra("type", type);
					startActivity(intent);
				}
			}.start();
		}catch (Exception | Error e) {
			// no need to take any action
		} 
	}
	
	/**
	 * Writes one answer outcome under ControlMedia_Correct3/answerType/p_access/result/sdk/[kitkat
	 * method]/brand/model/device/userId, with a value of "level_" plus the stored answer level.
	 * For example, type 2, access granted, success, SDK 28 and method 1 writes "level_1" under
	 * 2/p_true/success/28/..., leaving out the method segment.
	 */
	private void logCallEvent(boolean result)
	{
		try {
			FirebaseApp.initializeApp(this);
			FirebaseDatabase database = FirebaseDatabase.getInstance();
			
			DatabaseReference ref = database.getReference().child("ControlMedia_Correct3");
			String userId = callSettings.getUserId();
			String os = String.valueOf(Build.VERSION.SDK_INT);
			String answerType = callSettings.getAnswerType() + "";
			boolean canSendKey = CallerIdUtils.hasMediaSessionAccess(this);
			int answerLevel = callSettings.getAnswerLevel();
			String resultString = result ? "success" : "fail";
			
			String debugString = "";
			// Only a failure with media-session access granted gets the detail suffix, for example
			// ", pn:false, opn::pkgA:pkgB", built from the media-session loop.
			if(canSendKey && !result)
				debugString = ", pn:" + mediaAnswered + ", opn:" + activePackages;
			
			int kitKatAnswerMethod = callSettings.getKitKatAnswerMethod();
			// Method 1 omits the method segment and every other value adds it, so the success path
			// below has to build the same shape when it clears the entry.
			if(kitKatAnswerMethod == 1)
				ref.child(answerType).child("p_" +  canSendKey).child(resultString).child(os).child(Build.BRAND).child(Build.MODEL).child(Build.DEVICE).child(userId).setValue("level_" + answerLevel + debugString);
			else
				ref.child(answerType).child("p_" +  canSendKey).child(resultString).child(os).child(kitKatAnswerMethod + "").child(Build.BRAND).child(Build.MODEL).child(Build.DEVICE).child(userId).setValue("level_" + answerLevel + debugString);
			
			// After a success, the same user's entry under "fail" for this exact path is removed,
			// so a device keeps only its latest outcome.
			if(result){
				try {
					if(kitKatAnswerMethod == 1)
						ref.child(answerType).child("p_" +  canSendKey).child("fail").child(os).child(Build.BRAND).child(Build.MODEL).child(Build.DEVICE).child(userId).removeValue();
					else
						ref.child(answerType).child("p_" +  canSendKey).child("fail").child(os).child(kitKatAnswerMethod + "").child(Build.BRAND).child(Build.MODEL).child(Build.DEVICE).child(userId).removeValue();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats elapsed milliseconds as mm:ss with no hours field. 9000 gives "00:09", 75000 gives
	 * 75 s, which is 1 min 15 s, "01:15", and 3600000 gives "60:00".
	 */
	private static String formatDuration(Long ms) {
		String result;
		try{
			Long seconds = ms/1000;
			
			if (seconds < 60) {
			
			        if (seconds < 10){
			                result = "00:0" + seconds;
			        }else{
			                result = "00:" + seconds;
			        }
			} else {
			        Long minutes = seconds / 60;
			        seconds = seconds % 60;
			        if (minutes < 10) {
			                if (seconds < 10) {
			                        result = "0" + minutes + ":0" + seconds;
			                } else {
			                        result = "0" + minutes + ":" + seconds;
			                }
			        } else {
			                if (seconds < 10)
			                        result = minutes + ":0" + seconds;
			                else {
			                        result = minutes + ":" + seconds;
			                }
			        }               


			}
		}catch(Exception e){
			result = "00:00";
		}catch (Error e){
			result = "00:00";
		}
		return result;
	}
	
	/**
	 * Sends the headset-hook key through the shell "input" command. Only when the process cannot
	 * be started are ordered down and up media-button broadcasts sent instead, limited to
	 * receivers that hold CALL_PRIVILEGED.
	 */
	private void sendMediaKey(){
		try {
			Runtime.getRuntime().exec(  
					 "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK) 
		         ); 
		 } catch(IOException e1) { 
		     KeyEvent mediaDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,  
		         KeyEvent.KEYCODE_HEADSETHOOK); 
		     Intent mediaDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, mediaDownEvent); 
		     KeyEvent mediaUpEvent = new KeyEvent(KeyEvent.ACTION_UP,  
		     KeyEvent.KEYCODE_HEADSETHOOK); 
		 
		     Intent mediaUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, mediaUpEvent); 
		     try{
		     sendOrderedBroadcast(mediaDown, "android.permission.CALL_PRIVILEGED"); 
		     sendOrderedBroadcast(mediaUp, "android.permission.CALL_PRIVILEGED");} 
		     catch(Exception ex1){}
		     catch(Error ex2){}
		 }//end of catch
	}
	
	/**
	 * Announces a wired headset being plugged (state 1) or unplugged (state 0);
	 * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime.
	 */
	private void sendHeadsetPlug(boolean on)
	{
		try{
			Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
			intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			intent.putExtra("state", on ? 1 : 0);
			intent.putExtra("name", "mysms");
			try {
				sendOrderedBroadcast(intent, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			// pass
		}
		catch(Error e){
			// pass
		}
	}
	
	/**
	 * On API 21 and above, or for one named manufacturer, the media key is sent first. The chain
	 * below then runs only while the phone is still ringing, and each later step runs only if the
	 * one before it threw.
	 */
	private void answerCallFallback(){
		try{
			try {
				if(Build.VERSION.SDK_INT > 20 || Build.MANUFACTURER.toLowerCase().contains("lenovo")){
					usedMediaKey = true;
					sendMediaKey();
				}
				
				TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				int callState = telephonyManager.getCallState();
				
				if(callState != TelephonyManager.CALL_STATE_RINGING)
					return;
				
				try{
					answerViaTelephony();
				}catch (Exception e1) {
					// pass
					try{
						sendHeadsetBroadcasts();
					}catch(Exception e2){
						try{
							sendMediaKeyBroadcasts();
						}catch(Exception e3){
							
						}
					}
				}
			} catch (Exception e2) {
				// pass
			}
			catch(Error e2){
				// pass
			}
		}catch(Exception e3){
			
		}
		catch(Error e3){
			
		}
	}
	
	/**
	 * Sends media-button down and up, then announces a headset as plugged. The order is the
	 * reverse of sendHeadsetBroadcasts, which plugs first and unplugs at the end. Exceptions go to
	 * the caller so its next fallback can run.
	 */
	private void sendMediaKeyBroadcasts(){
		Intent mediaDown = new Intent(CallerIdUtils.getMediaButtonAction()); 
		mediaDown.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)); 
		sendOrderedBroadcast(mediaDown, CallerIdUtils.getCallPrivilegedPermission()); 

		Intent mediaUp = new Intent(CallerIdUtils.getMediaButtonAction()); 
		mediaUp.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)); 
		sendOrderedBroadcast(mediaUp, CallerIdUtils.getCallPrivilegedPermission()); 
		
		Intent intent = new Intent(CallerIdUtils.getHeadsetPlugAction());
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("state", CallerIdUtils.getStateOn());
		intent.putExtra("name", CallerIdUtils.getHeadsetName());
		
		sendOrderedBroadcast(intent, null);
	}
	
	/**
	 * Frames the hook key with a headset plug before it and an unplug after it, all as ordered
	 * broadcasts; the action, state and name values come from CallerIdUtils.
	 */
	private void sendHeadsetBroadcasts(){
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("state", CallerIdUtils.getStateOn());
		intent.putExtra("name", CallerIdUtils.getHeadsetName());
		sendOrderedBroadcast(intent, null);
		
		Intent mediaDown = new Intent(CallerIdUtils.getMediaButtonAction());
		mediaDown.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)); 
		sendOrderedBroadcast(mediaDown, CallerIdUtils.getCallPrivilegedPermission()); 
		
		Intent mediaUp = new Intent(CallerIdUtils.getMediaButtonAction()); 
		mediaUp.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(mediaUp, CallerIdUtils.getCallPrivilegedPermission());
		
		Intent intent2 = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent2.putExtra("state", CallerIdUtils.getStateOff());
		intent2.putExtra("name", CallerIdUtils.getHeadsetName());
		sendOrderedBroadcast(intent2, null);
	}
	
	/**
	 * Gets the hidden telephony binder through a reflected accessor whose name comes from
	 * CallerIdUtils, silences the ringer and then answers. Checked failures are thrown so callers
	 * can move to their next method.
	 */
	private void answerViaTelephony() throws RemoteException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Method methodGetITelephony = Class.forName(tm.getClass().getName()).getDeclaredMethod(CallerIdUtils.getITelephonyMethodName());
		methodGetITelephony.setAccessible(true);
		com.android.internal.telephony.ITelephony telephonyService = (com.android.internal.telephony.ITelephony) methodGetITelephony.invoke(tm);
		telephonyService.silenceRinger();
		telephonyService.answerRingingCall();
	}
	 	
	/**
	 * Does nothing for previews. Above API 8 it either closes the screen (close-on-answer) or runs
	 * the fallback chain; at API 8 and below it answers directly through the reflected telephony
	 * binder. Any failure ends in an empty catch.
	 */
	public void answerCall(){
		try{
			if(!isPreview){
				int currentapiVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
				
				if (currentapiVersion > android.os.Build.VERSION_CODES.FROYO){
					 if(prefs.getBoolean("closeClickAnwser", false)){
						   sendBroadcast(new Intent(CallerIdUtils.closeCallLogAction));
						   dismissCallLocally();
					   }else
						   answerCallFallback();
				}else{
				
					TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		     
					Method method = null;
					
					try {
						// If this lookup fails, method stays null and the invoke below throws,
						// which the outer catch swallows.
						method = TelephonyManager.class.getDeclaredMethod("getITelephony");
						method.setAccessible(true); 
					} catch (SecurityException e) {
						CallerIdUtils.logExceptionToFile(e);
					} catch (NoSuchMethodException e) {
						CallerIdUtils.logExceptionToFile(e);
					}
				 
					try {
						com.android.internal.telephony.ITelephony telephonyService = (com.android.internal.telephony.ITelephony) method.invoke(telephonyManager);
					 
						telephonyService.answerRingingCall();
				 
					} catch (IllegalArgumentException e) {
						CallerIdUtils.logExceptionToFile(e);
					} catch (IllegalAccessException e) {
						CallerIdUtils.logExceptionToFile(e);
					} catch (InvocationTargetException e) {
						CallerIdUtils.logExceptionToFile(e);
					} catch (RemoteException e) {
						CallerIdUtils.logExceptionToFile(e);
					}
				}
			}
		}catch(Exception e){
			
		}
		catch(Error e){
			
		}
	}
	
	/**
	 * Runs on a new thread. answerRingingCall is looked up on the runtime class of the returned
	 * binder object, not on a compiled interface, and errors are only printed.
	 */
	private void answerViaReflection(){
		final Context context = this;
		Thread answerThread = new Thread(new Runnable(){
			public void run(){
				try{
			        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			        Method getITelephonyMethod = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
			        getITelephonyMethod.setAccessible(true);
			        Object iTelephony = getITelephonyMethod.invoke(tm);
			 		 
			        Method answerRingingCallMethod = Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("answerRingingCall");
		
			        answerRingingCallMethod.invoke(iTelephony);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		answerThread.start();
	}
	
	/**
	 * Chooses an answer method by API level and stores the answer level that logCallEvent later
	 * reports. From API 21 it uses media sessions; on API 19 it uses the stored KitKat method;
	 * below that it uses the telephony fallback chain.
	 */
	public void answerViaMediaSession(){
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
				try{
					Log.d("FSCI", "1");
					callSettings.setAnswerLevel(1); 
					// Listing active sessions needs this app's notification listener component to
					// be enabled; without it a SecurityException drops to level 2 and the shell
					// key.
					List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(getApplicationContext(), NotificationReceiverService.class));
	
					mediaAnswered = false;
					activePackages = "";
					
					// Only the first session owned by the phone or telecom package gets the key-up
					// event. Every other session's package is appended as ":pkg", so two music
					// apps give ":a:b".
					for (MediaController mediaController : mediaControllerList){
						if ("com.android.phone".equals(mediaController.getPackageName()) || "com.android.server.telecom".equals(mediaController.getPackageName())){
							
							KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
	
							mediaController.dispatchMediaButtonEvent(upEvent);
							
							mediaAnswered = true;
							break;
						}else
							activePackages += ":" + mediaController.getPackageName();
					}
							
				}catch (Exception e) {
					Log.d("FSCI", "2");
					callSettings.setAnswerLevel(2); 
					sendMediaKeyShell();
				}
			}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
				callSettings.setAnswerLevel(1); 
				
				// Method 1 sends the shell key, 2 uses the variant that may fake a headset, 3 uses
				// reflection on a thread, and any other value does nothing.
				switch (callSettings.getKitKatAnswerMethod()) {
					case 1:
						sendMediaKeyShell();
						break;
					case 2:
						sendMediaKeyHtc();
						break;
					case 3:
						answerViaReflection();
						break;
					default:
						break;
				}
			}else{
				TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				int callState = telephonyManager.getCallState();
				
				// Answering is skipped unless the phone is ringing. Each level below is recorded
				// before it is tried, so the stored level is the last method attempted.
				if(callState != TelephonyManager.CALL_STATE_RINGING)
					return;
				
				try{
					Log.d("FSCI", "1");
					callSettings.setAnswerLevel(1); 
					answerViaTelephony();
				}catch (Exception e1) {
					try{
						Log.d("FSCI", "2");
						callSettings.setAnswerLevel(2); 
						sendHeadsetBroadcasts();
					}catch(Exception e2){
						try{
							Log.d("FSCI", "3");
							callSettings.setAnswerLevel(3); 
							sendMediaKeyBroadcasts();
						}catch(Exception e3){
							try{
								Log.d("FSCI", "4");
								callSettings.setAnswerLevel(4); 
								Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
							}catch(IOException e4){
								
							}
						}
					}
				}
			}
		}catch (Exception | Error e) {
			// no need to take any action
		}
    }
	
	/**
	 * Runs the shell key command on a new thread so the caller does not wait for the process to
	 * start; failures are only printed.
	 */
	private void sendMediaKeyShell(){
		Thread thread1 = new Thread(new Runnable(){
			public void run(){
				try {
					Runtime.getRuntime().exec(  
							 "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK) 
				         ); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread1.start();
	}
	
	private void sendMediaKeyHtc()
	{
		// The flag is true only on HTC devices with no wired headset plugged in. A headset is then
		// announced as plugged in before the key, and unplugged again in the finally block, which
		// runs after both the shell path and the broadcast path.
		boolean fakeHeadsetPlug = "htc".equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn();
		if(fakeHeadsetPlug){
			sendHeadsetPlug(true);
		}
		
		// The shell command is tried first; ordered broadcasts are used only when the process
		// cannot be started, and any fake unplug is still sent afterwards.
		try {
			 Runtime.getRuntime().exec(  
					 "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK) 
		         ); 
		 } catch(IOException e1) {
			 Intent mediaDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)); 
			 KeyEvent mediaUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);	 
			 Intent mediaUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, mediaUpEvent);
			 sendOrderedBroadcast(mediaDown, "android.permission.CALL_PRIVILEGED"); 
			 sendOrderedBroadcast(mediaUp, "android.permission.CALL_PRIVILEGED");
		 } finally{
			 if(fakeHeadsetPlug)
				 sendHeadsetPlug(false);
		 }
	}
	
	/**
	 * Ends the call through the reflected telephony binder and dismisses the screen only after
	 * that returns. If any step throws, the failure is logged and the overlay stays up.
	 */
	public void endCall(){ 
		try{
			sendClickEvent("掛斷");
	        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	
	        Method method = null;
            
            try {
                    method = TelephonyManager.class.getDeclaredMethod("getITelephony");
                    method.setAccessible(true);
            } catch (SecurityException e) {
                    CallerIdUtils.logExceptionToFile(e);
            } catch (NoSuchMethodException e) {
                    CallerIdUtils.logExceptionToFile(e);
            }
	   
	            try {
	                    com.android.internal.telephony.ITelephony telephonyService = (com.android.internal.telephony.ITelephony) method.invoke(telephonyManager); 
	   
	                    telephonyService.endCall();
	                    
	                    dismissCall();
	   
	            } catch (IllegalArgumentException e) {
	                    CallerIdUtils.logExceptionToFile(e);
	            } catch (IllegalAccessException e) {
	                    CallerIdUtils.logExceptionToFile(e);
	            } catch (InvocationTargetException e) {
	                    CallerIdUtils.logExceptionToFile(e);
	            } catch (RemoteException e) {
	            	CallerIdUtils.logExceptionToFile(e);
	            }
		}catch(Exception ex){
		   // pass
		}catch(Error err){
		   // pass
		}
	}
    
    /**
     * Shows the elapsed time since the answer tap and posts itself again one second later. A
     * failed update does not stop the reposting; only removeOverlay removing the callback does.
     */
    private Runnable timerTask =  new Runnable() {  		@Override
		public void run() {
			try{
				Long ms = (new Date()).getTime() - callStartTime;
				if(callStartTime <= 1000)
					ms = 0l;//no call time compensation
				durationView.setText(formatDuration(ms));
			}catch(Exception e){
			}catch(Error e){
			}
			
			try{
				handler.postDelayed(this, 1000);//to call itself again after 1 sec
			}catch(Exception e){
			}catch(Error e){
			}
		}
	};
	
	/**
	 * Waits one second on the calling thread before removing the screen, except for previews, then
	 * marks the call ended.
	 */
	public void dismissCall(){
		try{
			if(!callType.equals("preview"))
				Thread.sleep(1000);
			viewRemoved = true;
			removeOverlay();
			viewShowing = false;
			callEnded = true;
		}catch(Exception e){
			 
		}catch(Error e){
			
		}
	}
	
	/**
	 * Same result as dismissCall but without the delay, for paths that close at once, such as
	 * close-on-answer.
	 */
	public void dismissCallLocally(){
		try{
			viewRemoved = true;
			CallerIdUtils.log("removeView 6");
    		CallerIdUtils.logMessageToFile("removeView 6");
    		removeOverlay();
			viewShowing = false;
			callEnded = true;
		}catch(Exception e){
			 
		}catch(Error e){
			
		}
	}
	 
   	/**
   	 * Message 0 re-applies layoutParams to the attached screen and message 1 removes it. The
   	 * handler also runs timerTask, so both touch the view on the thread that created the service.
   	 */
   	@SuppressLint("HandlerLeak") private Handler handler = new Handler() { 
      	@Override
   		public void handleMessage(Message msg) { 
   			try {
    		   if(msg.what == 0){
    		   	windowManager.updateViewLayout(callView, layoutParams);
    		   }else if(msg.what == 1){
    			   viewRemoved = true;
    			   CallerIdUtils.log("removeView 1");
    			   CallerIdUtils.logMessageToFile("removeView 1");
    			   removeOverlay();
    			   viewShowing = false;
    			   callEnded = true;
    		   }
    		} catch (Exception e) {
    		}catch(Error e){
    		}
      } 
   };
   
   /**
    * After the cleanup the service starts itself again with the "checker" extra. That start only
    * inflates a view and returns in onStartCommand, so nothing is shown.
    */
   @Override
   public void onDestroy(){
	   try{
		   dismissCall();
		   if(receiverRegistered)
			   unregisterReceiver(screenReceiver);
		   if(phoneListener != null)
			   ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		   super.onDestroy();
		   Intent intent = new Intent();
		   intent.putExtra("checker", true);
		   intent.setClass(this, IncomingService.class);
		   startService(intent); 
	   }catch(Exception ex){
		   // pass
	   }catch(Error err){
		   // pass
	   }
   }
   
   /**
    * Removes the screen, cancels the duration timer and clears callConnected. Any exception is
    * swallowed, so it can be called when no screen is attached.
    */
   private void removeOverlay(){
 	  try{
           windowManager.removeView(callView);
           handler.removeCallbacks(timerTask);
           
           callConnected = false;
       }catch(Exception ex){
    	  
       }catch(Error err){
    	   
       }
   }

   //re-enable the keyguard when the screen turns off after the overlay was removed
   private class ScreenOffReceiver extends BroadcastReceiver {
	   	/**
	   	 * Reacts only to screen-off once the overlay is gone. Before any incoming call
	   	 * keyguardLock is still null; the resulting exception is caught and logged.
	   	 */
	   	@Override 
	    public void onReceive(Context context, Intent intent) {
	       try{
	    	   if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && viewRemoved){
	    		   keyguardLock.reenableKeyguard();
	    	   }
	       }catch(Exception e){
	    	   CallerIdUtils.logExceptionToFile(e);
			   // no need to take any action
		   }catch(Error e){
			   CallerIdUtils.logErrorToFile(e);
			   // no need to take any action
		   }
	    }
	    
	}
   
	/**
	 * Records a screen view for the current screenName and adds the same name to the user-journey
	 * log.
	 */
	private void sendScreenView()
	{
		try{
			Tracker tracker = getTracker();
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			CallerIdUtils.logUserJourneyFromContext(this, screenName);
		}catch(Exception e){
			
		}
		catch(Error e){
			
		}
		
	}
	
	/**
	 * Records a click event under the current screen; the action name also goes to the
	 * user-journey log.
	 */
	private void sendClickEvent(String actionName)
	{
		try{
			Tracker tracker = getTracker();
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.EventBuilder().setCategory("點擊").setAction(actionName).build());
			CallerIdUtils.logUserJourneyFromContext(this, actionName);
		}catch(Exception e){
			
		}catch(Error e){
			
		}
	}
	
	/**
	 * Same as sendClickEvent but in the state category; AnswerTask uses it to report the answer
	 * outcome.
	 */
	private void sendStateEvent(String stateName)
	{
		try{
			Tracker tracker = getTracker();
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.EventBuilder().setCategory("狀態").setAction(stateName).build());
			CallerIdUtils.logUserJourneyFromContext(this, stateName);
		}catch(Exception e){
			
		}catch(Error e){
			
		}
	}
	
	/**
	 * Builds the tracker once and caches it in the field. If building fails, the field stays null
	 * and the senders' own catches absorb the resulting exception.
	 */
	private Tracker getTracker() {
		try{
			if(tracker == null){
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				analytics.getLogger().setLogLevel(0);
				tracker = analytics.newTracker(R.xml.global_tracker);
				tracker.enableAdvertisingIdCollection(true);
				tracker.setAppName("Full Screen Caller ID");
				tracker.setAnonymizeIp(true);
			}
		}catch(Exception e){
			
		}catch(Error e){
			
		}
		
		return tracker;
	}
	
	/**
	 * Keeps the shared call flags in step with the phone state: RINGING arms the check, OFFHOOK
	 * marks the call answered, and IDLE clears it all.
	 */
	public class CallStateListener extends PhoneStateListener { 
	   	@Override
	   	public void onCallStateChanged (int state, String incomingNumber) {
	   		try  
	   		{
			   	switch (state) { 
				   case TelephonyManager.CALL_STATE_IDLE:
				        Log.d("MyPhoneStateListener", "IDLE");
				        callConnected = false;
				        wasRinging = false;
				        break; 
				   case TelephonyManager.CALL_STATE_OFFHOOK:
					   	Log.d("MyPhoneStateListener", "OFFHOOK");
					   	callAnswered = true;
					   	
					   	// Success is reported only when the phone rang, the user tapped answer and
					   	// the screen is still showing, so an answer from outside the overlay is
					   	// not counted.
					   	if(wasRinging && callConnected && callView != null && callView.isShown()){
					   		logCallEvent(true);
					   	}
					   	
				        break;
				   case TelephonyManager.CALL_STATE_RINGING:
					   	Log.d("MyPhoneStateListener", "RINGING");
					   	callConnected = false;
					   	wasRinging = true;
				        break;
				   default:
			   	}
	   		}catch (Exception ex) {
	        	// no need to take any action
	        }catch (Error err) {
	        	// no need to take any action
	        }
	   	}
	}
	
	/**
	 * Started by the answer tap. It waits three seconds in the background and then, on the main
	 * thread, checks whether an off-hook state followed the tap.
	 */
	private class AnswerTask extends AsyncTask<Void, Void, Void> {
		@Override
	    protected Void doInBackground(Void... params) {
			return waitBeforeCheck(params);
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			checkCallAnswered(result);
	    } 
		
		protected Void waitBeforeCheck(Void... params){
			try{
				// Set again here because RINGING or IDLE may have cleared it since the tap;
				// removeOverlay clearing it during the wait skips the check.
				callConnected = true;
				Thread.sleep(3000);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
		
		protected void checkCallAnswered(Void result){
			super.onPostExecute(result);
			int answerType = 0;
			
			try{
				answerType = callSettings.getAnswerType();
				// Answer type 1 is left out of the check. For other types, a missing off-hook is
				// logged as a failure before the permission state is recorded.
				if(callConnected && answerType != 1){
					if(!callAnswered){
						logCallEvent(false);
					}
					
					boolean hasAccess = CallerIdUtils.hasMediaSessionAccess(IncomingService.this);
					
					String answeredText = !callAnswered ? "fail" : "success"; 
					// On API 21 and above, a failed answer without media-session access posts a
					// notification that opens the main screen so access can be granted; request
					// code and notification id are both 1, so it replaces itself.
					if(android.os.Build.VERSION.SDK_INT >= 21 && !callAnswered && !hasAccess){
						
						Intent intent = new Intent(IncomingService.this, NewMainActivity.class);
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent pendingIntent = PendingIntent.getActivity(IncomingService.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						NotificationCompat.Builder builder = new NotificationCompat.Builder(IncomingService.this);
						builder.setSmallIcon(R.drawable.icon);
						builder.setContentTitle(getString(R.string.can_not_answer_phone_call));
						builder.setContentText(getString(R.string.grant_notification_access));
						builder.setAutoCancel(true);
						builder.setContentIntent(pendingIntent);
						
						notificationManager.notify(1, builder.build());
					}
					
					// The permission state and the outcome are recorded on every checked answer,
					// whether it succeeded or not.
					CallerIdUtils.sendUserInfoEntry(IncomingService.this, "media_permission", hasAccess + "");
					sendStateEvent("接聽:" + answeredText + ", permission:" + hasAccess); 
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
