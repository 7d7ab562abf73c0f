/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. Compiled for the
 * tests and the start only, it answers each request from what it is sent and holds the orders it
 * made. It answers unpaid: each order is CANCELED, unless test code sets paid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.WelroVo.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketBillingService extends IMarketBillingService.Stub {
	/** Set by test code alone: then android.test.purchased is PURCHASED and android.test.refunded REFUNDED. */
	public static boolean paid = false;
	private final Context mContext;
	private final ArrayList<JSONObject> mOrders = new ArrayList<JSONObject>();
	// Orders notified and not confirmed yet, by notification id
	private final HashMap<String, JSONObject> mNotified = new HashMap<String, JSONObject>();
	private long mLastId = 0;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString(Consts.BILLING_REQUEST_METHOD);
		long requestId = ++mLastId;
		Bundle response = new Bundle();
		response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				String productId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
				Consts.PurchaseState state = !paid ? Consts.PurchaseState.CANCELED
						: "android.test.refunded".equals(productId) ? Consts.PurchaseState.REFUNDED
						: Consts.PurchaseState.PURCHASED;
				JSONObject order = new JSONObject().put("notificationId", "notify" + requestId)
						.put("orderId", "order" + requestId).put("productId", productId)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state.ordinal())
						.putOpt("developerPayload", request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
				mOrders.add(order);
				mNotified.put("notify" + requestId, order);
				response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
				response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(mContext, 0,
						new Intent("com.android.vending.billing.BUY").putExtra(Consts.BILLING_REQUEST_ITEM_ID, productId),
						PendingIntent.FLAG_IMMUTABLE));
				// This stub broadcasts RESPONSE_CODE and IN_APP_NOTIFY at once, before any buy
				// page is shown; Google Play sends them only after the user has finished on its
				// buy page.
				sendResponseCode(requestId);
				send(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, "notify" + requestId));
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
					if (mNotified.containsKey(id)) {
						orders.put(mNotified.get(id));
					}
				}
				sendOrders(request.getLong(Consts.BILLING_REQUEST_NONCE), orders);
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
				sendOrders(0, new JSONArray(mOrders));
				sendResponseCode(requestId);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
					mNotified.remove(id);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	private void sendOrders(long nonce, JSONArray orders) throws JSONException {
		// Only the JSON goes out here; Google Play also signs this data and sends the signature in
		// a separate extra.
		send(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(Consts.INAPP_SIGNED_DATA, new JSONObject().put("nonce", nonce).put("orders", orders).toString()));
	}

	private void sendResponseCode(long requestId) {
		send(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, requestId)
				.putExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal()));
	}

	private void send(Intent intent) {
		mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
	}
}
