/*
 * When the phone starts ringing and the "IncomingCall" preference is on (true by default), adds a
 * zero-sized view to the window manager with the priority-phone window type. A background thread
 * waits three seconds and signals the Handler, which removes the view; clicking it removes it
 * sooner. The manager and view sit in fields shared by onReceive, the click listener and the
 * Handler, so another ring on the same instance replaces them.
 */
package com.nortalia.fullscreencallerid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class IncomingCallBlackReceiver extends BroadcastReceiver {

	private WindowManager windowManager;
	private View blackView;
	/**
	 * Bound to the looper of the thread that constructs the receiver, so removal runs there, not
	 * on the sleeping thread. A view already removed by a click throws here and is ignored.
	 */
	private Handler handler = new Handler(){
	      public void handleMessage(
	            Message msg) {
            try{
            	windowManager.removeView(blackView);
            } catch (Exception | Error e) {
    		}
	      }
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if(sharedPreferences.getBoolean("IncomingCall", true)){
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Only the ringing state shows the overlay; other states do nothing. A missing
					// state throws and is logged.
					String state = bundle.getString("state");
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
						showBlackOverlay(context);
						
					}
				}
			}
		} catch (Exception e) {
			CallerIdUtils.logExceptionToFile(e);
			
		} catch (Error e) {
			CallerIdUtils.logErrorToFile(e);
		}
	}
	
	public void showBlackOverlay(final Context context){
		try{
		windowManager = (WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
		blackView = new View(context);
		blackView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try{
					// Removal by click; the Handler's later removal then throws and is ignored.
					windowManager.removeView(blackView);
				} catch (Exception | Error e) {
				}
			}
		});
		// Width and height 0, so the window covers no screen area.
		LayoutParams layoutParams = new LayoutParams(0, 0);
		layoutParams.type = LayoutParams.TYPE_PRIORITY_PHONE;
		windowManager.addView(blackView, layoutParams);

		// remove the overlay again after three seconds
		new Thread() {
	        @Override
	        public void run() {
	            try{
	            	// Sleeps 3000 ms off the caller's thread, then hands removal to the Handler.
	            	Thread.sleep(3000);
	            	handler.sendEmptyMessage(0);
	            }
	            catch(Exception e) {
	        		CallerIdUtils.logExceptionToFile(e);
			}
	            catch(Error e) 
	            {
	        		CallerIdUtils.logErrorToFile(e);
	            }
	        }
		}.start();
		} catch (Exception e) {
			CallerIdUtils.logExceptionToFile(e);
		} catch (Error e) {
			CallerIdUtils.logErrorToFile(e);
		}
	}

}
