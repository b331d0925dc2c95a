/*
 * Reads the call state extra from the phone-state broadcast and stops the shared player through
 * ConfigSingleton.
 */
package com.melnetor.m469cdac01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * A ringing or answered call stops playback.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // An idle or missing state does nothing here.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
            ConfigSingleton.getInstance().stopMedia();
    }
}
