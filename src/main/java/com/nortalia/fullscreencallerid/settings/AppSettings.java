/*
 * Reads and writes app settings kept in two stores: a private SharedPreferences file named
 * Preference holds most values, and a tray AppPreferences store holds the preview window,
 * animation, answer-method, daily log and pro flags. Each SharedPreferences setter writes one key
 * and commits it synchronously. The day helpers share one yyyyMMdd formatter, so install and
 * last-log days are compared as plain strings.
 */
package com.nortalia.fullscreencallerid.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import net.grandcentrix.tray.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AppSettings {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    private AppPreferences trayPrefs;

    public AppSettings(Context context){
        this.context = context;
        this.prefs = this.context.getSharedPreferences("Preference", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Keys read through trayPrefs live only in this store and are never looked up in prefs.
        this.trayPrefs = new AppPreferences(this.context);
    }

    public boolean isFirstTimeLoad(){
        // Defaults to true, so a fresh install counts as first load until false is stored.
        return prefs.getBoolean("editFirstTimeLoad", true);
    }

    public void setFirstTimeLoad(Boolean value){
        this.prefs.edit().putBoolean("editFirstTimeLoad", value).commit();
    }

    public int getTheme(){
        return prefs.getInt("theme", 0);
    }

    public void setTheme(int theme){
        prefs.edit().putInt("theme", theme).commit();
    }

    public void setUserId(String userId){
        prefs.edit().putString("userId", userId).commit();
    }

    public String getUserId(){
        // An empty string stands for no id yet; the first call generates a random UUID and saves
        // it, so later calls return the same id.
        String retVal = prefs.getString("userId", "");

        if(retVal.equals("")){
            retVal = UUID.randomUUID().toString();
            setUserId(retVal);
        }

        return retVal;
    }

    public boolean isInstallDayLogged(){
        return prefs.getBoolean("installDayLog4", false);
    }

    public void setInstallDayLogged(Boolean value){
        this.prefs.edit().putBoolean("installDayLog4", value).commit();
    }

    /**
     * Gives eight digits, year then month then day; the English locale keeps the digits the same
     * whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd" , Locale.ENGLISH);

    public boolean isLastLogDayToday(){
        String lastLogDay = prefs.getString("lastLogDay", "");
        String today = formatToday();

        // False until updateLastLogDay has stored a value; after that it is a plain string match
        // against today's formatted date.
        return !lastLogDay.equals("") && lastLogDay.equals(today);
    }

    public String getInstallDay(){
        String installDay = prefs.getString("installDay", "");

        // Without a stored install day this returns today without saving it, so the result changes
        // from day to day until setInstallDay is called.
        if(installDay.equals("")){
            installDay = formatToday();
        }

        return  installDay;
    }

    public void setInstallDay(String date){
        prefs.edit().putString("installDay", date).commit();
    }

    public String formatToday(){
        return dateFormat.format(new Date());
    }

    public void updateLastLogDay(){
        prefs.edit().putString("lastLogDay", formatToday()).commit();
    }

    public boolean isUseReflection(){
        // Defaults to true when the key was never written.
        return prefs.getBoolean("isUseReflection", true);
    }

    public Set<String> getFrequentContacts(){
        // Returns null, not an empty set, when nothing was stored.
        return prefs.getStringSet("frequentContacts", null);
    }

    public void setFrequentContacts(Set<String> contacts){
        prefs.edit().putStringSet("frequentContacts", contacts).commit();
    }

    public boolean isShowPreviewAlertWindow(){
        return trayPrefs.getBoolean("doesShowPreviewAlertWindow", false);
    }

    public void setShowPreviewAlertWindow(boolean show){
        trayPrefs.put("doesShowPreviewAlertWindow", show);
    }

    public int getAnswerType(){
        // Defaults to 1 when unset.
        return prefs.getInt("answerType", 1);
    }

    public void setAnswerType(int answerType){
        prefs.edit().putInt("answerType", answerType).commit();
    }

    public void setAnswerType2Method(int method){
        prefs.edit().putInt("answerType2Method", method).commit();
    }

    public int getAnswerLevel(){
        return prefs.getInt("answerLevel", 0);
    }

    public void setAnswerLevel(int level){
        prefs.edit().putInt("answerLevel", level).commit();
    }

    public int getLayoutType(){
        // Defaults to the TYPE_SYSTEM_ERROR window type from WindowManager.LayoutParams when no
        // value is stored.
        return prefs.getInt("layoutType", WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    public void setLayoutType(int layoutType){
        prefs.edit().putInt("layoutType", layoutType).commit();
    }

    public boolean isLogAnswerState(){
        return prefs.getBoolean("logAnswerState", false);
    }

    public void setLogAnswerState(Boolean value){
        this.prefs.edit().putBoolean("logAnswerState", value).commit();
    }

    public boolean isUcaEnabled(){
        return trayPrefs.getBoolean("UCA", false);
    }

    public void setUcaEnabled(Boolean value){
        trayPrefs.put("UCA", value.booleanValue());
    }

    public int getKitKatAnswerMethod(){
        // Defaults to 1 when unset.
        return trayPrefs.getInt("KitKatAnswerMethod", 1);
    }

    public void setKitKatAnswerMethod(int value){
        trayPrefs.put("KitKatAnswerMethod", value);
    }

    public boolean isUseAnimation(){
        return trayPrefs.getBoolean("doesUseAnimation", false);
    }

    public void setUseAnimation(boolean value){
        trayPrefs.put("doesUseAnimation", value);
    }

    /**
     * Both daily log strings default to empty when unset.
     */
    public String getDailyLogType(){ return trayPrefs.getString("dailyLogType", ""); }

    public void setDailyLogType(String value){ trayPrefs.put("dailyLogType", value); }

    public String getDailyLogSubType(){
        return trayPrefs.getString("dailyLogSubType", "");
    }

    public void setDailyLogSubType(String value){
        trayPrefs.put("dailyLogSubType", value);
    }

    public boolean isProVersion(){
        // Defaults to true when the key is absent.
        return trayPrefs.getBoolean("isProVersion", true);
    }
}
