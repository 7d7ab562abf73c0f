/*
 * Binds to Google Play's billing service and sends it Bundle requests; a request made before
 * binding waits in mPendingRequests while bindService is called, and onServiceConnected sends the
 * queue in order. Requests whose answer carries a request id wait in mSentRequests until the
 * matching RESPONSE_CODE broadcast arrives. The receiver that setContext registers routes that
 * broadcast, IN_APP_NOTIFY (answered with GET_PURCHASE_INFORMATION) and PURCHASE_STATE_CHANGED
 * (stored through ResponseHandler, then confirmed). setContext must come before any request,
 * because the BillingRequest constructor reads mContext. All shared state is guarded by the
 * BillingService monitor.
 */
package com.WelroVo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's billing service: sends the requests, queued until the service is bound,
 * and hands its broadcasts to {@link ResponseHandler}.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private Context mContext;
	/**
	 * Null until onServiceConnected, and set back to null by a RemoteException, a disconnect or
	 * unbind; while it is null, runRequest queues the request and binds again.
	 */
	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	// Requests that await a RESPONSE_CODE broadcast, by request id
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	// Broadcasts arrive on the UI thread, requests are also run on the billing thread.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same monitor as runRequest and onServiceConnected, so run() has put a request into
			// mSentRequests before its RESPONSE_CODE broadcast can be looked up here.
			synchronized (BillingService.this) {
				String action = intent.getAction();
				if (Consts.ACTION_NOTIFY.equals(action)) {
					BillingRequest request = new BillingRequest("GET_PURCHASE_INFORMATION");
					// A fresh random nonce for every GET_PURCHASE_INFORMATION request.
					request.mRequest.putLong(Consts.BILLING_REQUEST_NONCE, new SecureRandom().nextLong());
					request.mRequest.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS,
							new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) });
					request.runRequest();
				} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
					purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
				} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
					// A missing request id gives -1, which no map key matches, so the broadcast is
					// dropped; remove also makes a repeated broadcast for the same id find
					// nothing.
					BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
					if (request != null) {
						// A missing code defaults to RESULT_ERROR's ordinal, and an out-of-range
						// int also maps to RESULT_ERROR through Consts.ResponseCode.valueOf(int).
						request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(
								Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
					}
				}
			}
		}
	};

	/**
	 * Subclasses fill mRequest in their constructors and override the two empty hooks. This is an
	 * inner class, so it reads the outer mContext and mService.
	 */
	class BillingRequest {
		final Bundle mRequest = new Bundle();

		BillingRequest(String method) {
			mRequest.putString(Consts.BILLING_REQUEST_METHOD, method);
			mRequest.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			// Throws NullPointerException if setContext has not run yet.
			mRequest.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		}

		/** Sends the request, or queues it and binds when the service is not bound yet. */
		boolean runRequest() {
			// The null check and the add share one lock, so onServiceConnected cannot drain the
			// queue between them and leave this request stranded.
			synchronized (BillingService.this) {
				if (mService != null) {
					return run();
				}
				mPendingRequests.add(this);
			}
			// Runs outside the lock. It returns whether binding started, not whether the request
			// was accepted; that answer comes later from run().
			return mContext.bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION)
					.setPackage(Consts.MARKET_PACKAGE), BillingService.this, Context.BIND_AUTO_CREATE);
		}

		/** Whether the service took the request. */
		boolean run() {
			try {
				// Callers call this only with mService non-null: runRequest under the lock, or the
				// drain loop in onServiceConnected.
				Bundle response = mService.sendBillingRequest(mRequest);
				// A missing code reads as -1, which is not RESULT_OK's ordinal 0, so the request
				// counts as refused. It is then neither registered nor passed to responseReceived.
				if (response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1) != Consts.ResponseCode.RESULT_OK.ordinal()) {
					return false;
				}
				// Registered before responseReceived, so the request is already waiting when the
				// RESPONSE_CODE broadcast is looked up.
				if (response.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID)) {
					mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
				}
				responseReceived(response);
				return true;
			} catch (RemoteException e) {
				Log.e(TAG, "billing request failed", e);
				// Dropping the reference stops the drain loop in onServiceConnected and makes
				// later requests bind again.
				mService = null;
				return false;
			}
		}

		/** The service's immediate answer, when it is RESULT_OK. */
		void responseReceived(Bundle response) {
		}

		/** The RESPONSE_CODE broadcast that answers this request. */
		void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		public RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
			mRequest.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
		}

		@Override
		void responseReceived(Bundle response) {
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Only a purchase whose answer carries a PendingIntent opens the buy page; the empty
			// Intent is the fill-in passed to startIntentSender.
			if (pendingIntent != null) {
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			// The overload is chosen by static type, so this reaches onRequestPurchaseResponse.
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		public RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// One receiver for all three billing broadcasts; unbind unregisters it.
		context.registerReceiver(mReceiver, filter);
	}

	public boolean checkBillingSupported() {
		// Overriding run() makes the observer hear the answer whenever the request is actually
		// sent, now or after binding. If bindService fails, run never happens, this returns false
		// and the observer hears nothing.
		return new BillingRequest("CHECK_BILLING_SUPPORTED") {
			@Override
			boolean run() {
				boolean supported = super.run();
				ResponseHandler.checkBillingSupportedResponse(supported);
				return supported;
			}
		}.runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		mContext.unregisterReceiver(mReceiver);
		try {
			// unbindService throws IllegalArgumentException when this connection was never bound;
			// that case is only logged.
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "billing service was not bound");
		}
		mService = null;
	}

	/**
	 * Hands each order of a PURCHASE_STATE_CHANGED broadcast on, then confirms its notifications.
	 */
	private void purchaseStateChanged(String signedData) {
		// A JSONException ends the loop, but the ids gathered up to then are still confirmed
		// below.
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Orders without a notificationId are stored but not confirmed.
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// A purchase state outside the enum's range becomes CANCELED, and a missing
				// developerPayload becomes null.
				ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getString("orderId"), order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data", e);
		}
		// No CONFIRM_NOTIFICATIONS request is sent when no order carried a notificationId.
		if (!notifyIds.isEmpty()) {
			BillingRequest confirm = new BillingRequest("CONFIRM_NOTIFICATIONS");
			confirm.mRequest.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds.toArray(new String[0]));
			confirm.runRequest();
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// If run() hits a RemoteException it nulls mService, the loop stops, and the remaining
		// requests wait for the next connection. A request that the service refused is dropped,
		// not queued again.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.remove().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Later requests queue and trigger a new bind.
		mService = null;
	}
}
