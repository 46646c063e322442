package com.altarel.IMP.configuration;

import com.altarel.util.IMPUtil;

/**
 * The partner the app runs for, as stored in the "partner_id" setting when a partner (an SDK
 * caller or a carrier build) starts it. No setting means no partner.
 */
public class PartnerProvider {

	private static PartnerProvider instance;

	public static synchronized PartnerProvider getInstance() {
		if (instance == null) {
			instance = new PartnerProvider();
		}
		return instance;
	}

	public String getPartnerName() {
		return AppSettings.getString("partner_id", null);
	}

	/** Null when no partner is set or the name is none of the known partners. */
	public IMPUtil.ParentPartnerId getParentPartnerId() {
		return IMPUtil.ParentPartnerId.fromString(getPartnerName());
	}
}
