package com.nortalia.fullscreencallerid;

import android.graphics.Bitmap;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import device.DeviceProvider;

/**
 * Registers the device stand-in (contacts, call log, media) under its authorities for a test, and
 * makes the pictures the tests put on it.
 */
public class DeviceSetup {

    public static void register() {
        for (String authority : DeviceProvider.AUTHORITIES) {
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
        }
    }

    /** A PNG of one colour. */
    public static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
