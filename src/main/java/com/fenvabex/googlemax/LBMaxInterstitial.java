/*
 * Wraps one MAX interstitial that starts loading in the constructor and reloads after each close,
 * display failure or failed show attempt. Load failures are handed to the retry logic inherited
 * from AbstractRetryableAd, and onExecute supplies the reload it performs. Lifecycle events go to
 * the native side through WJUtils, and paid impressions go to the reporting helpers.
 */
package com.fenvabex.googlemax;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameInterstitial;
import com.fenvabex.utils.ReportUtils;

import wj.utils.WJUtils;

public class LBMaxInterstitial extends AbstractRetryableAd implements IGameInterstitial, MaxAdListener {

	private MaxInterstitialAd interstitial;
    private Activity mActivity;
	private MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
		@Override
		public void onAdRevenuePaid(final MaxAd ad) {
			ReportUtils.reportAd(mActivity, ad, AppsFlyerAdNetworkEventType.INTERSTITIAL);
			LBMaxUtil.sendFireBaseImpressionAction(mActivity, ad);
		}
	};

	public LBMaxInterstitial(Activity activity , String interId) {
        mActivity = activity;
		// With an invalid id, interstitial stays null, and showInterstitial, doCacheCheck and
		// destroyInterstitial then do nothing.
		if (!Validator.idIsValid(interId)) {
			LBMaxUtil.maxLogDebug("Check Max_inter ID");
			return;
		}
		LBMaxUtil.maxLogDebug("Start Caching Inter. Inter ID :" + interId);
		
		interstitial = new MaxInterstitialAd(interId, activity);

		interstitial.setListener(this);
		interstitial.setRevenueListener(revenueListener);
		interstitial.loadAd();
	}

	@Override
	public void onAdLoaded(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Interstitial Loaded.");
		WJUtils.sendMessageToCpp(182, 0, ad.getNetworkName());
		// A successful load ends any pending retry cycle.
		cancelRetry();
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Interstitial Displayed.");
		
		WJUtils.sendMessageToCpp(119, 0, ad.getNetworkName());
	}

	@Override
	public void onAdHidden(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Interstitial Hidden.");
		WJUtils.sendMessageToCpp(120, 0, ad.getNetworkName());
		// Starts caching the next interstitial as soon as the current one closes.
		interstitial.loadAd();
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		LBMaxUtil.maxLogDebug("Interstitial Clicked.");
		WJUtils.sendMessageToCpp(122, 0, "2|" + ad.getNetworkName());
	}

	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
		LBMaxUtil.maxLogDebug("Interstitial Load Failed. Error Code : "+errorCode.getCode()+", Msg - "+errorCode.getMessage());
		WJUtils.sendMessageToCpp(183, 0, String.valueOf(errorCode.getCode()));
		// Starts the inherited retry, which reloads through onExecute.
		startRetry();
    }

	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError errorCode) {
		interstitial.loadAd();
	}
	@Override
	public void doCacheCheck() {
		// Leaves a running retry alone until it has reached its limit. After that, or when no
		// retry is running, an ad that is not ready gets a fresh load, and any retry state is
		// cancelled first.
		if (isRetryTaskRunning() && !isReachMaxRetryTime()) return;
		if (interstitial != null && !interstitial.isReady()) {
			cancelRetry();
			interstitial.loadAd();
		}
	}
	public void showInterstitial() {
		if(interstitial == null) return;
		if (interstitial.isReady()) {
			LBMaxUtil.maxLogDebug("Show Interstitial.");
			interstitial.showAd();
		} else {
			LBMaxUtil.maxLogDebug("Interstitial Not Ready.");
			interstitial.loadAd();
		}
	}

	public void destroyInterstitial() {
		if (interstitial != null) {
			interstitial.destroy();
		}
	}

	public boolean isInterstitialReady() {
		return interstitial != null && interstitial.isReady();
	}

	@Override
	public void setCDCalculator(CDCalculator calculator) {
		
	}
	@Override
	protected void onExecute() {
		LBMaxUtil.maxLogDebug("Max_inter Ads reload..");
		interstitial.loadAd();
	}

}
