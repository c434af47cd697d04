package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.provider.Settings;

public final class DeviceInfo {

    /**
     * The device's Android id, sent with anonymous comments.
     */
    public static String getDeviceId(Context context) {
        // Read from the system settings on every call; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
