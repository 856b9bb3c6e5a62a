/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult
{
	private final int responseCode;

	BillingResult(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
}
