/*
 * Fills the call log with 5 old calls and 200 newer ones, then runs the service's intent handler
 * directly and checks which names were stored as frequent contacts.
 */
package com.nortalia.fullscreencallerid;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;

import com.nortalia.fullscreencallerid.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import device.DeviceProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GetFrequentContactsServiceTest {

    @Test
    public void storesNamesOfTheNewest200Calls() {
        Context app = RuntimeEnvironment.getApplication();
        DeviceSetup.register();
        // Older calls first in row order, so only "date desc" keeps them out of the 200.
        for (int i = 0; i < 5; i++) {
            DeviceProvider.addCall(app, "0933333333", "Old Carol", 1000L + i, CallLog.Calls.INCOMING_TYPE);
        }
        // i % 3 == 0 gives "Bob" for 67 of the 200 calls (0, 3, ..., 198) and "Alice" for the
        // other 133. Their dates from 5000 to 5199 are all newer than the old calls' 1000 to 1004.
        for (int i = 0; i < 200; i++) {
            String name = i % 3 == 0 ? "Bob" : "Alice";
            DeviceProvider.addCall(app, "0911111111", name, 5000L + i, CallLog.Calls.INCOMING_TYPE);
        }

        Intent intent = new Intent(app, GetFrequentContactsService.class);
        // Calls onHandleIntent on the created service so it runs synchronously on the test thread,
        // without the service's worker thread.
        Robolectric.buildIntentService(GetFrequentContactsService.class, intent).create().get()
                .onHandleIntent(intent);

        // A StringSet does not keep the count order, so only the names are checked.
        assertEquals(new HashSet<String>(Arrays.asList("Alice", "Bob")),
                new AppSettings(app).getFrequentContacts());
    }
}
