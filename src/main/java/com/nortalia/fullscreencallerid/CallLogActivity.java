/*
 * Lists the call-log entries for one number, newest first, with each row showing a short date-time
 * and a call-type label. The header above them shows the caller's name, or the number when there
 * is no name. A broadcast receiver registered in onCreate and unregistered in onDestroy lets
 * another component close the screen by sending closeCallLogAction.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Started by IncomingService shortly after its overlay goes up. Shows the caller and the call
 * history of that number, newest first, and closes on the closeCallLogAction broadcast.
 */
public class CallLogActivity extends Activity {

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log);

        // Registering here and unregistering in onDestroy must stay paired. Otherwise the receiver
        // outlives the activity, or unregistering a receiver that was never registered throws.
        registerReceiver(closeReceiver, new IntentFilter(CallerIdUtils.closeCallLogAction));

        String name = getIntent().getStringExtra("name");
        String phoneNumber = getIntent().getStringExtra("phoneNumber");

        ((TextView) findViewById(R.id.callerTv)).setText(name != null ? name : phoneNumber);

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // The SHORT style for both date and time follows the device locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // A missing number or call-log permission throws; the list then stays empty.
        try {
            // The number must match the stored number exactly, so the same line saved in another
            // format, for example with a country prefix, does not appear. Columns come back in
            // projection order: date at 0 and type at 1.
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DATE, CallLog.Calls.TYPE},
                    CallLog.Calls.NUMBER + " = ?", new String[]{phoneNumber},
                    CallLog.Calls.DATE + " desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<String, String>();
                    // DATE holds milliseconds since the epoch, which Date takes directly.
                    row.put("date", dateFormat.format(new Date(cursor.getLong(0))));
                    row.put("type", getString(typeLabel(cursor.getInt(1))));
                    rows.add(row);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        }

        ((ListView) findViewById(R.id.callLogLv)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"date", "type"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * Maps a CallLog type constant to a label string id. Any type other than incoming, outgoing
     * and missed gets the generic label.
     */
    private static int typeLabel(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return R.string.call_log_incoming;
            case CallLog.Calls.OUTGOING_TYPE:
                return R.string.call_log_outgoing;
            case CallLog.Calls.MISSED_TYPE:
                return R.string.call_log_missed;
            default:
                return R.string.call_log_other;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
