/*
 * Stand-in for Google Play's billing service (a host service, not rebuilt): the binder that a run
 * hands to checkout for its bind intent. Billing is supported and the app's SKU is listed, but
 * the app is never paid: no purchases, and every purchase answers "billing unavailable".
 */
package com.velbenex.mediatransfer.host;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;
	private static final String SKU = "media.fullversion";

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> detalles = new ArrayList<String>();
		ArrayList<String> pedidos = skus.getStringArrayList("ITEM_ID_LIST");
		if ("inapp".equals(type) && pedidos != null && pedidos.contains(SKU)) {
			detalles.add("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"$1.99\","
					+ "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\","
					+ "\"title\":\"Pro version\",\"description\":\"No limits\"}");
		}
		Bundle b = respuesta(OK);
		b.putStringArrayList("DETAILS_LIST", detalles);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return respuesta(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = respuesta(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ITEM_NOT_OWNED;
	}

	private static Bundle respuesta(int codigo) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", codigo);
		return b;
	}
}
