/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/** A purchased, not yet acknowledged subscription of one SKU, as a test adds it. */
public final class Purchase
{
	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
	}

	private final String sku;
	private final String purchaseToken;
	boolean acknowledged = false;

	public Purchase(String sku, String purchaseToken)
	{
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public int getPurchaseState()
	{
		return PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	public ArrayList<String> getSkus()
	{
		return new ArrayList<String>(Collections.singletonList(sku));
	}
}
