/*
 * Sends Google Analytics hits through the Tracker held by MyApplication. Each public method gets
 * the tracker configured by getTracker, then sends a screen view, an event or a non-fatal
 * exception hit. Screen and event tracking also pass a label to CallerIdUtils.logUserJourney.
 * Exceptions are printed and not rethrown, so the calling Activity carries on.
 */
package com.nortalia.fullscreencallerid.util;

import android.app.Activity;

import com.nortalia.fullscreencallerid.CallerIdUtils;
import com.nortalia.fullscreencallerid.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tracking {

	/**
	 * Sets the app name and IP anonymization on every call, so they apply from the first hit; the
	 * cast needs the Activity's Application to be a MyApplication.
	 */
	private static Tracker getTracker(Activity activity){
		MyApplication application = (MyApplication) activity.getApplication();
		Tracker tracker = application.getTracker();
		tracker.setAppName("Full Screen Caller ID");
		tracker.setAnonymizeIp(true);
        return tracker;
	}

	public static void trackScreen(Activity activity , String screenName){
		try{
            Tracker tracker = getTracker(activity);
            // The screen name stays on the shared tracker and applies to later hits until it is
            // set again.
            tracker.setScreenName(screenName);

            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            CallerIdUtils.logUserJourney(activity, screenName);
        }catch(Exception e){
            e.printStackTrace();
        }catch(Error e){
            e.printStackTrace();
        }
	}
	
	public static void trackEvent(Activity activity , String screenName ,  String category , String action){
        try {
            Tracker tracker = getTracker(activity);
            tracker.setScreenName(screenName);

            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
            // Joins category and action with an underscore: category Call with action Answer logs
            // Call_Answer.
            CallerIdUtils.logUserJourney(activity, category + "_" + action);
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	public static void trackException(Activity activity , Exception exception){
	    try{
	        // The full stack trace is rendered into a string and sent as the exception hit's
	        // description.
	        final StringWriter result = new StringWriter();
	        final PrintWriter printWriter = new PrintWriter(result);
	        exception.printStackTrace(printWriter);
	        String exceptionStr = result.toString();
	        sendExceptionReport(activity, exceptionStr);
        }catch (Exception e){
	        e.printStackTrace();
        }
	}
	
	public static void sendExceptionReport(Activity activity , String exceptionReport){

	    try {
            // Reported as non-fatal.
            getTracker(activity).send(new HitBuilders.ExceptionBuilder()
                    .setDescription(exceptionReport)
                    .setFatal(false)
                    .build());
        }catch(Exception e){
            e.printStackTrace();
        }
	}
}
