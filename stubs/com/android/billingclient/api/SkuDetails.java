/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

public final class SkuDetails
{
	final String sku;
	final String type;

	SkuDetails(String sku, String type)
	{
		this.sku = sku;
		this.type = type;
	}
}
