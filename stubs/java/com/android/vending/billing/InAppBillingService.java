/*
 * Stand-in for the Play store's billing service, bound in this process as IInAppBillingService.
 * Whoever binds it fills its catalog. It answers unpaid: a buy comes back USER_CANCELED and nothing
 * gets owned. Owned purchases (purchase token -> full sku) live in memory.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
	protected final Map<String, String> owned = new LinkedHashMap<>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String type, String title, String description, String price, long micros,
			String currency) throws JSONException {
		catalog.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
				.put("description", description).put("price", price)
				.put("price_amount_micros", micros).put("price_currency_code", currency));
	}

	// The store's answer to a buy, handed back through the buy intent.
	protected Intent answer(String sku, String type) {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/**
	 * Purchase data holds only productId and purchaseToken here, while Play's purchase JSON also
	 * carries fields such as orderId, packageName, purchaseTime and purchaseState.
	 */
	protected String purchaseData(String sku, String token) {
		try {
			return new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The signature is plain text built from the token, unlike Play, which returns an RSA
	 * signature of the purchase data.
	 */
	protected String signature(String token) {
		return "signature:" + token;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private boolean ofType(String sku, String type) {
		return catalog.containsKey(sku) && catalog.get(sku).optString("type").equals(type);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (ofType(sku, type)) details.add(catalog.get(sku).toString());
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!ofType(sku, type)) return response(4);
		if (owned.containsValue(sku)) return response(7);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer(sku, type),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, String> purchase : owned.entrySet()) {
			if (!ofType(purchase.getValue(), type)) continue;
			skus.add(purchase.getValue());
			data.add(purchaseData(purchase.getValue(), purchase.getKey()));
			signatures.add(signature(purchase.getKey()));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
