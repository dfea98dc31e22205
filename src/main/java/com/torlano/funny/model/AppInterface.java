/*
 * Contract through which an app supplies its id, one identifier string per service and a default
 * wall id.
 */
package com.torlano.funny.model;

public interface AppInterface {
	int getAppId();
	String getFlurryId();
	String getAdmobId();
	String getMediationId();
	String getRewardId();
	String getInterstitialId();
	String getPushId();
	String getFacebookId();
	int getDefaultWallId();
}
