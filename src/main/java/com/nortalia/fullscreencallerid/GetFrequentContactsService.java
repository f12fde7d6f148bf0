/*
 * Counts how often each cached caller name appears among the 200 newest call-log rows and stores
 * the names, most frequent first, through AppSettings.setFrequentContacts. The counts live in a
 * HashMap; a TreeMap whose comparator reads those counts gives the order. Runs on the
 * IntentService worker thread; any exception is printed and nothing is stored.
 */
package com.nortalia.fullscreencallerid;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import com.nortalia.fullscreencallerid.settings.AppSettings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GetFrequentContactsService extends IntentService {
	public GetFrequentContactsService() {
		super("GetFrequentContactsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			AppSettings appSettings = new AppSettings(this);

			Map<String, Integer> callerCalledTimesMap = new HashMap<String, Integer>();
			String[] projection = new String[] { CallLog.Calls.CACHED_NAME };
			int intMaxResultsTemp = 200;
			String strLimit = " limit ";
			String strMaxResultsTemp = String.valueOf(intMaxResultsTemp);
			// The query has no limit argument, so the sort order becomes "date desc limit 200 ",
			// keeping the newest 200 rows.
			String strAppend = strLimit.concat(strMaxResultsTemp + " ");
			Cursor cursor = getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, null, null,
					"date desc" + strAppend);
			for (int index = 0; index < cursor.getCount(); index++) {
				cursor.moveToPosition(index);

				String name = cursor.getString(0);

				// A name in three rows ends with count 3.
				if (callerCalledTimesMap.containsKey(name)) {

					callerCalledTimesMap.put(name,
							callerCalledTimesMap.get(name) + 1);
				} else {
					callerCalledTimesMap.put(name, 1);
				}
			}
			cursor.close();
			Comparator<String> c = new CallCountComparator(
					callerCalledTimesMap);

			// orders the names by call count, most frequent first
			TreeMap<String, Integer> t = new TreeMap<String, Integer>(c);

			// Each insert consults the comparator, which reads counts from the HashMap, so that
			// map must be filled first.
			t.putAll(callerCalledTimesMap);

			appSettings.setFrequentContacts(t.keySet());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Higher count first: counts 5 and 2 give -1, placing the 5 first. It never returns 0, so tied
	 * names each keep their own entry.
	 */
	class CallCountComparator implements Comparator {
		Map<String, Integer> counts;

		public CallCountComparator(Map<String, Integer> map) {
			counts = map;
		}

		public int compare(Object a, Object b) {
			return compareCounts((String) a, (String) b);
		}

		public int compareCounts(String a, String b) {
			if (counts.get(a) >= counts.get(b)) {
				return -1;
			} else {
				return 1;
			}
		}
	}

}
