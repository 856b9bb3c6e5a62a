/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

public final class BillingFlowParams
{
	final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails)
	{
		this.skuDetails = skuDetails;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			this.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams(skuDetails);
		}
	}
}
