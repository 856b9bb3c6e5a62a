/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
