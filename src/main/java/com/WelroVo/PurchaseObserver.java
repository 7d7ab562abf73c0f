/*
 * Abstract base an app extends to hear billing results. ResponseHandler wraps each result in a
 * Runnable and passes it to post, so the abstract callbacks run on the thread of the Handler's
 * Looper. startBuyPageActivity instead runs directly on the thread that calls it.
 */
package com.WelroVo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing answers that {@link ResponseHandler} delivers, on the thread of its Handler.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Starts Google Play's buy page from the PendingIntent that a purchase request got back.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The three zeros are flagsMask, flagsValues and extraFlags; the fill-in intent that
			// ResponseHandler passes is empty.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed start is only logged; no callback tells the observer.
			Log.e("PurchaseObserver", "error starting buy page", e);
		}
	}

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
