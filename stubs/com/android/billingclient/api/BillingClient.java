/*
 * Stand-in for the store's billing library (com.android.billingclient.api), which is a service that is
 * not rebuilt here: only the members LicenseChecker calls. See BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers as for a user who has not paid: setup succeeds, the purchase query returns the purchases
 * that a test added with addPurchase (none otherwise), the SKU query returns the SKUs asked for,
 * and a billing flow ends without a purchase and tells the PurchasesUpdatedListener so. Every
 * callback arrives on the main thread.
 */
public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	private static final List<Purchase> purchases = new ArrayList<Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	/** For tests only: the store holds this purchase from now on. */
	public static void addPurchase(Purchase purchase)
	{
		synchronized (purchases)
		{
			purchases.add(purchase);
		}
	}

	/** For tests only: the store forgets every purchase. */
	public static void clearPurchases()
	{
		synchronized (purchases)
		{
			purchases.clear();
		}
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	public void startConnection(final BillingClientStateListener stateListener)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
			}
		});
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener)
	{
		final List<Purchase> held;
		synchronized (purchases)
		{
			held = new ArrayList<Purchase>(purchases);
		}
		handler.post(new Runnable()
		{
			public void run()
			{
				responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held);
			}
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener)
	{
		synchronized (purchases)
		{
			for (Purchase p : purchases)
			{
				if (p.getPurchaseToken().equals(params.purchaseToken))
				{
					p.acknowledged = true;
				}
			}
		}
		if (responseListener != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
				}
			});
		}
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener)
	{
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skus)
		{
			details.add(new SkuDetails(sku, params.type));
		}
		handler.post(new Runnable()
		{
			public void run()
			{
				responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
			}
		});
		return new BillingResult(BillingResponseCode.OK);
	}
}
