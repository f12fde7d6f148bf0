package com.nortalia.fullscreencallerid;

import org.robolectric.Robolectric;

import device.DeviceProvider;

/**
 * Registers the device stand-in (contacts, call log, media) under its authorities for a test.
 */
public class DeviceSetup {

    public static void register() {
        for (String authority : DeviceProvider.AUTHORITIES) {
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
        }
    }
}
