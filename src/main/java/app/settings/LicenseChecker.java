/*
 * Checks for and sells a subscription through the billing library. startCheck and
 * launchPurchaseFlow each build and connect a BillingClient when none is ready, then either query
 * owned "subs" purchases or fetch details for the "speedlimits399" subscription. The purchases
 * response decides the license, copies it into SpeedLimitHelper.initialFlag and announces it with
 * a local broadcast. The purchase-update listener only broadcasts a request for a new check. The
 * boolean flags, shared by both entry points and the callbacks, keep a second query from starting
 * while one is flagged.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.zennolix.mapsspeedlimits.SpeedLimitHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker
{
	private BillingClient billingClient;

	private final Context context; 
	private Activity activity;

	private Boolean licensed = false;
	private String purchaseToken = "";

	private Boolean connecting = false;
	private Boolean billingReady = false;
	private Boolean subsQueried = false;
	private Boolean skuQueried = false;
	
	public LicenseChecker(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Fires on any purchase change, including the result of a launched flow; it does not read the
	 * purchases and only asks, by broadcast, for a new check.
	 */
	private final PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener()
	{
		@Override
		public void onPurchasesUpdated(BillingResult BillingResult, List<Purchase> allPurchases)
		{
			Intent BCintent = new Intent();
			AppLogger.log("License/purchasesUpdatedListener", "Sending license check broadcast");
			BCintent.setAction("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");
			LocalBroadcastManager.getInstance(context).sendBroadcast(BCintent);	
		}
	};

	private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
	{
		@Override
		public void onQueryPurchasesResponse(BillingResult BillingResult, List<Purchase> allPurchases)
		{
			// Cleared first, even on failure, so the next startCheck can query again; a failed
			// response leaves licensed unchanged and sends no broadcast.
			subsQueried = false;
			if( BillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )
			{
				AppLogger.log("License/licenseCheckPurchasesResponseListener", "Received not ok from billing client");
				return;
			}
			// Reset before the scan so that a lapsed or not-yet-purchased entry cannot keep an
			// earlier true.
			licensed = false;
			AppLogger.log("License/licenseCheckPurchasesResponseListener", "Purchases response received");
			List<String> agoodskus = Arrays.asList(SpeedLimitHelper.dataFileNames);
			for( Purchase p : allPurchases) 
			{
				if( p.getPurchaseState() != Purchase.PurchaseState.PURCHASED )
				{
					continue;
				}
				if( !p.isAcknowledged() )
				{
					AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				        .setPurchaseToken(p.getPurchaseToken())
				        .build();
					billingClient.acknowledgePurchase( acknowledgePurchaseParams, null );	
				}
				for( String p_sku : p.getSkus() )
				{
					// A purchase counts if any of its SKUs is the subscription id or one of
					// SpeedLimitHelper.dataFileNames. The break leaves only this inner loop, so
					// with several matches purchaseToken ends as the last matching purchase's
					// token.
					if( p_sku.equals("speedlimits399") || agoodskus.contains(p_sku) )
					{
						AppLogger.log("License/licenseCheckPurchasesResponseListener", "User has " + p_sku + ".");
						licensed = true;
						purchaseToken = p.getPurchaseToken();
						break;
					}
				}
			}
			AppLogger.log("License/licenseCheckPurchasesResponseListener", "User " + (licensed ? "HAS" : "DOES NOT HAVE") + " subscription.");
			SpeedLimitHelper.initialFlag = licensed;
			Intent BCintent = new Intent();
			BCintent.setAction("ACTION_MAPS_SPEED_LIMITS_LICENSE");
			BCintent.putExtra("license", (licensed ? "valid" : "invalid") );
			AppLogger.log("License/licenseCheckPurchasesResponseListener", "Sending license status broadcast");
			LocalBroadcastManager.getInstance(context).sendBroadcast(BCintent);		
		}
	};

	private final SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener()
	{
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
		{
			if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )
			{
				//Nothing to do this time
				return;
			}
			// Only one SKU is requested, so anything other than exactly one detail, for example an
			// empty list, launches nothing.
			if( skuDetailsList.size() == 1 )
			{
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetailsList.get(0))
					.build();
				// Uses the activity saved by the latest launchPurchaseFlow call.
				billingClient.launchBillingFlow(activity, billingFlowParams);
			}
		}
	};
	
	public void startCheck()
	{
		if( connecting )
		{
			return;
		}
		AppLogger.log("License/StartCheck", "License check start");
		// Once ready, the existing client is reused; subsQueried stops a second query until the
		// response listener clears it.
		if( billingReady )
		{
			if( !subsQueried )
			{
				subsQueried = true;
				billingClient.queryPurchasesAsync("subs", purchasesResponseListener);	
			}
			return;
		}
		// Otherwise a new client replaces the field; the callbacks below read that field, so they
		// use this client.
		billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseUpdateListener).build();
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingServiceDisconnected() 
			{
				// Clearing billingReady makes the next call build and connect a fresh client.
				billingReady = false;
				connecting = false;
			}
			
			@Override
			public void onBillingSetupFinished(BillingResult BillingResult)
			{
				connecting = false;
				if( BillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
				{
					billingReady = true;
					// The query is marked outstanding before it is issued, matching the guard in
					// the ready branch.
					subsQueried = true;
					AppLogger.log("License/StartCheck", "Billing start success, query purchases");
					billingClient.queryPurchasesAsync("subs", purchasesResponseListener);
				}
				else
				{
					AppLogger.log("License/StartCheck", "Billing start failed");
					billingReady = false;
				}
			}
		});		
	}
	
	public void launchPurchaseFlow(Activity activity)
	{
		// Stored before any early return so that the details callback can start the flow from this
		// activity.
		this.activity = activity;

		if( connecting )
		{
			return; 
		}
		if( billingReady )
		{
			if( !skuQueried )
			{
				skuQueried = true;
				List<String> skus = new ArrayList<String>();
				skus.add("speedlimits399");
				SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
				skuDetailsParams.setSkusList(skus).setType("subs");
				billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsListener);				
			}
			return;
		}
		billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseUpdateListener).build();
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingServiceDisconnected() 
			{
				billingReady = false;
				connecting = false;
			}

			@Override
			public void onBillingSetupFinished(BillingResult BillingResult)
			{
				connecting = false;
				if( BillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
				{
					billingReady = true;
					// On setup success, details are requested at once, so the flow starts without
					// a second call.
					skuQueried = true;
					List<String> skus = new ArrayList<String>();
					skus.add("speedlimits399");
					SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
					skuDetailsParams.setSkusList(skus).setType("subs");
					billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsListener);						
				}
				else
				{
					billingReady = false;
				}
			}
		});		
	}
}
