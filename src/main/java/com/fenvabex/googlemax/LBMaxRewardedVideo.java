/*
 * Wraps one MAX rewarded ad that starts loading in the constructor and is reloaded after each
 * close or display failure. Failed loads go to the inherited retry, and onExecute performs the
 * reload. The optional placement id, set by setPlacementId before showing, is passed to showAd
 * when it is non-empty. Display, hide, reward, click, load and load-failure events go to the
 * native side through WJUtils; the load error is sent as a JSON string built by getErrorMsg.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameRewardedAd;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ReportUtils;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

public class LBMaxRewardedVideo extends AbstractRetryableAd implements MaxRewardedAdListener, IGameRewardedAd {

	private MaxRewardedAd rewardedVideo;
    private Activity mActivity;
	/**
	 * When it is null or empty, showRewardedAd calls showAd without a placement.
	 */
	private String placementId;
	private MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
		@Override
		public void onAdRevenuePaid(final MaxAd ad) {
			ReportUtils.reportAd(mActivity, ad, AppsFlyerAdNetworkEventType.REWARDED);
			LBMaxUtil.sendFireBaseImpressionAction(mActivity, ad);
		}
	};

	public LBMaxRewardedVideo(Activity activity, String videoId) {
        mActivity = activity;
		// With an invalid id, rewardedVideo stays null, and show, doCacheCheck and destroy then do
		// nothing.
		if (!Validator.idIsValid(videoId)) {
			LBMaxUtil.maxLogDebug("Check Max_Video ID");
			return;
		}
		LBMaxUtil.maxLogDebug("Start Caching Video. Video ID :" + videoId);

		rewardedVideo = MaxRewardedAd.getInstance(videoId, activity);
		rewardedVideo.setListener(this);
		rewardedVideo.setRevenueListener(revenueListener);
		rewardedVideo.loadAd();
	}

	@Override
	public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
		LBMaxUtil.maxLogDebug("Rewarded Video Reward User : "+reward.getAmount());
		// This is the only message here sent with 1 as its second argument; the reward amount is
		// only logged.
		WJUtils.sendMessageToCpp(53, 1, ad.getNetworkName());
	}

	@Override
	public void onAdLoaded(final MaxAd ad) {
		cancelRetry();
		WJUtils.sendMessageToCpp(184, 0, ad.getNetworkName());
		LBMaxUtil.maxLogDebug("Rewarded Video Loaded.");
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Rewarded Video Displayed");
		WJUtils.sendMessageToCpp(54, 0, ad.getNetworkName());
	}

	@Override
	public void onAdHidden(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Rewarded Video Hidden");
		WJUtils.sendMessageToCpp(55, 0, ad.getNetworkName());

		// Rewarded video is hidden. Pre-load the next ad.
		rewardedVideo.loadAd();
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Rewarded Video Clicked.");
		WJUtils.sendMessageToCpp(122, 0, "3|" + ad.getNetworkName());
	}

	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {

		LBMaxUtil.maxLogDebug("Rewarded Video Load Failed. Error Code - "+ errorCode.getCode()+", Msg - "+errorCode.getMessage());
		// The error goes out as JSON, for example {"code":204,"message":"No fill"}.
		WJUtils.sendMessageToCpp(185, 0, getErrorMsg(errorCode.getCode(),errorCode.getMessage()));
		startRetry();
	}

	@Override
	public void onAdDisplayFailed(final MaxAd ad ,final MaxError errorCode) {
		LBMaxUtil.maxLogDebug("Rewarded Video Display Failed. Error Code - "+errorCode.getCode());
		// Sends the same message as onAdHidden, so the native side gets its close event even when
		// the ad never showed, and a new ad is then loaded.
		WJUtils.sendMessageToCpp(55, 0, ad.getNetworkName());
		rewardedVideo.loadAd();
	}
	@Override
	public void doCacheCheck() {
		// Same rule as the interstitial: a running retry is left alone until it reaches its limit,
		// and otherwise an ad that is not ready is loaded directly.
		if (isRetryTaskRunning() && !isReachMaxRetryTime()) return;
		if (rewardedVideo != null && !rewardedVideo.isReady()) {
			cancelRetry();
			rewardedVideo.loadAd();
		}
	}

	public void showRewardedAd() {
		if (rewardedVideo == null) return;
		if (rewardedVideo.isReady()) {

			LBMaxUtil.maxLogDebug("Show Rewarded Video.");
			if(TextUtils.isEmpty(placementId)){
				rewardedVideo.showAd();
			}else{
				LBMaxUtil.maxLogDebug("placement id is :"+placementId);
				rewardedVideo.showAd(placementId);
			}
		} else {
			LBMaxUtil.maxLogDebug("Rewarded Video Not Ready.");
		}
	}

	public boolean isRewardedAdReady() {
		return rewardedVideo != null && rewardedVideo.isReady();
	}

	public void destroyRewardedAd() {
		if (rewardedVideo != null) {
			rewardedVideo.destroy();
		}
	}

	@Override
	protected void onExecute() {
		LogUtils.D("video reload..");
		rewardedVideo.loadAd();
	}

	public void setPlacementId(String placementID){
		this.placementId = placementID;
	}

	/**
	 * org.json drops a key whose value is null, so a null message yields just {"code":…}. If a
	 * JSONException is thrown, an empty string is returned.
	 */
	private String getErrorMsg(int code ,String message){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", code);
			jsonObject.put("message", message);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
