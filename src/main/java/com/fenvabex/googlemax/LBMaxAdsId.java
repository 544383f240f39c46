/*
 * Holds the ad unit ids, SDK key and the other configuration values as mutable static strings.
 * Each is read through MetaDataUtils.getValueCaseToString, under a key equal to its field name,
 * when the class is first initialized.
 */
package com.fenvabex.googlemax;

import com.fenvabex.utils.MetaDataUtils;

/**
 * MAX id
 */

public class LBMaxAdsId {
	public static String	MAX_BANNER_ID				= MetaDataUtils.getValueCaseToString("MAX_BANNER_ID");
	public static String	MAX_INTERSTITIAL_ID			= MetaDataUtils.getValueCaseToString("MAX_INTERSTITIAL_ID");
	public static String	MAX_VIDEO_ID				= MetaDataUtils.getValueCaseToString("MAX_VIDEO_ID");
	public static String	MAX_MREC_ID					= MetaDataUtils.getValueCaseToString("MAX_MREC_ID");
	public static String	GOOGLE_IAB_SIGNATURE_BASE64	= MetaDataUtils.getValueCaseToString("GOOGLE_IAB_SIGNATURE_BASE64");
	public static String	MAX_SDK_KEY	= MetaDataUtils.getValueCaseToString("MAX_SDK_KEY");
	public static String	MAX_PRIVACY_POLICY	= MetaDataUtils.getValueCaseToString("MAX_PRIVACY_POLICY");
}
