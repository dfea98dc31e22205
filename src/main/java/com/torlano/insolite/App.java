/*
 * Supplies fixed identifiers for ads, analytics, push messaging and Facebook, plus two numeric
 * settings, through the AppInterface getters. Every getter returns a static final constant, so the
 * values never change at runtime and callers may query them in any order.
 */
package com.torlano.insolite;

import com.torlano.funny.model.AppInterface;

public class App implements AppInterface{

    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    /**
     * The banner id returned by getAdmobId; the interstitial, reward and mediation getters each
     * return their own constant below.
     */
    private static final String ADMOB_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String REWARD_ID = "YOUR_ADMOB_REWARD_ID";
    private static final String MEDIATION_ID = "YOUR_ADMOB_MEDIATION_ID";
    private static final String FLURRY_ID = "YOUR_FLURRY_ID";
    private static final String PUSH_ID = "YOUR_PUSH_SENDER_ID";
    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Numeric settings returned by getAppId and getDefaultWallId, both 1 here.
     */
    private static final int APP_ID = 1;
    private static final int DEFAULT_WALL_ID = 1;


    @Override
    public String getAdmobId() {
        return ADMOB_ID;
    }

    @Override
    public String getInterstitialId(){
        return INTERSTITIAL_ID;
    }
    @Override
    public String getMediationId() {
        return MEDIATION_ID;
    }

    @Override
    public String getRewardId(){
        return REWARD_ID;
    }

    @Override
    public String getFlurryId() {
        return FLURRY_ID;
    }

    @Override
    public String getPushId(){
        return PUSH_ID;
    }
    @Override
    public String getFacebookId() {
        return FB_APP_ID;
    }

    @Override
    public int getAppId(){
        return APP_ID;
    }

    @Override
    public int getDefaultWallId() {
        return DEFAULT_WALL_ID;
    }
}
