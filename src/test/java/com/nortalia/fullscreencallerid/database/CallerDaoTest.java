/*
 * Checks that CallerDao gives one stable id per caller name, the same from a new instance, and
 * different ids for different names.
 */
package com.nortalia.fullscreencallerid.database;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallerDaoTest {

    @Test
    public void oneIdPerNameKeptAcrossInstances() {
        Context context = RuntimeEnvironment.getApplication();
        CallerDao dao = new CallerDao(context);
        assertFalse(dao.exists("Alice"));

        String alice = dao.getOrCreateId("Alice");
        assertTrue(dao.exists("Alice"));
        // A second instance returns the same id, so ids come from storage and not from instance
        // memory.
        assertEquals(alice, new CallerDao(context).getOrCreateId("Alice"));
        assertNotEquals(alice, dao.getOrCreateId("Bob"));
    }
}
