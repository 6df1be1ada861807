/*
 * Plain public-field record describing one clicked offer and its referrer data.
 */
package com.weltatro.adwall.activity.utils;

public class ClickedOfferDetails {

    public String deviceid;
    public String appid;
    public String referrer;
    public String clickdate;
    public String clickid;

}
