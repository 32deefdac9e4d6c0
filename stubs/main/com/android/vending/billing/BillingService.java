// Stand-in for the app store's in-app billing service (Google Play billing), which can't be had
// here. It takes no payment: every purchase ends unpaid (not completed) unless a test's own call
// to setPaidForTest(true) says the store took the payment; then it hands back a receipt for the
// product bought.
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

	public interface PurchaseListener {
		/** receipt is the store's JSON receipt, or null when the purchase was not completed. */
		void onPurchaseFinished(String productId, String receipt);
	}

	private static boolean paid;

	/** Only tests call this. */
	public static void setPaidForTest(boolean storeTakesPayment) {
		paid = storeTakesPayment;
	}

	public void purchase(final String productId, final PurchaseListener listener) {
		String receipt = null;
		if (paid) {
			try {
				JSONObject json = new JSONObject();
				json.put("productId", productId);
				json.put("orderId", UUID.randomUUID().toString());
				json.put("purchaseToken", UUID.randomUUID().toString());
				json.put("purchaseTime", System.currentTimeMillis());
				receipt = json.toString();
			} catch (JSONException e) {
				receipt = null;
			}
		}
		final String result = receipt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(productId, result);
			}
		});
	}
}
