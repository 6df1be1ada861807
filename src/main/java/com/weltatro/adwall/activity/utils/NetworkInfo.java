package com.weltatro.adwall.activity.utils;

import android.content.Context;

import java.util.Map;

import mobile.app.wasabee.util.WasabeeUtils;

/**
 * The SIM's network, as WasabeeUtils reads it: its country under "countryCode", or null without a SIM.
 */
public class NetworkInfo {

    public static Map<String, String> getUserNetworkInfo(Context context) {
        return WasabeeUtils.getUserNetworkInfo(context);
    }
}
