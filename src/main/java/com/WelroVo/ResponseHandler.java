/*
 * Static relay from BillingService to the single registered PurchaseObserver. Each answer is
 * posted as a Runnable to the observer's Handler, except the buy-page start, which runs on the
 * calling thread. A purchase is first written to PurchaseDatabase, so the observer receives the
 * owned count.
 */
package com.WelroVo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the billing service's answers to the registered {@link PurchaseObserver}, on the thread
 * of the observer's Handler.
 */
public class ResponseHandler {
	/**
	 * Only one observer at a time; register replaces the previous one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	private static void post(Runnable runnable) {
		// Without an observer the answer is dropped, not kept for later.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.post(runnable);
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		post(new Runnable() {
			public void run() {
				// Reads sPurchaseObserver when the Runnable runs, not when it was posted.
				sPurchaseObserver.onBillingSupported(supported);
			}
		});
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Records the order in the database, then tells the observer how many of the product are
	 * owned now.
	 */
	public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState,
			final String productId, String orderId, final long purchaseTime, final String developerPayload) {
		// A helper is opened and closed for every order, and the write happens even when no
		// observer is registered.
		PurchaseDatabase db = new PurchaseDatabase(context);
		final int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
