/*
 * Sells session packs: the rows come from the shop_products string array, and tapping row i starts
 * a purchase of PRODUCT_IDS[i] with this activity as the BillingService listener.
 * onPurchaseFinished then either reports an incomplete purchase or posts the receipt in a
 * VerifyPurchaseRequest on the application's shared Volley queue, updating txtShopStatus at each
 * stage. Requests are tagged with the activity so onStop can cancel them, and a cancelled Volley
 * request delivers to neither listener.
 */
package com.alrezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.app.AlreZoApplication;
import com.alrezo.requests.billing.VerifyPurchaseRequest;
import com.android.vending.billing.BillingService;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Lists the session packs for sale and buys one through the store's billing service. A completed
 * purchase's receipt is sent to the server to be verified.
 */
public class ShopActivity extends Activity implements BillingService.PurchaseListener {

	/**
	 * Indexed by list position, so its order must match the shop_products array; tapping a row
	 * past the end of this array would throw.
	 */
	private static final String[] PRODUCT_IDS = { "sessions_10", "sessions_50" };

	private BillingService billing = new BillingService();
	private TextView txtShopStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		txtShopStatus = (TextView) findViewById(R.id.txtShopStatus);
		ListView listProducts = (ListView) findViewById(R.id.listProducts);
		listProducts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.shop_products)));
		listProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				txtShopStatus.setText(R.string.shop_purchasing);
				billing.purchase(PRODUCT_IDS[position], ShopActivity.this);
			}
		});
	}

	@Override
	public void onPurchaseFinished(String productId, String receipt) {
		// A null receipt is treated as a purchase that did not complete, and nothing is sent to
		// the server.
		if (receipt == null) {
			txtShopStatus.setText(R.string.shop_not_completed);
			return;
		}
		txtShopStatus.setText(R.string.shop_verifying);
		VerifyPurchaseRequest request = new VerifyPurchaseRequest(this, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Only the exact body "success" counts as verified; any other body is shown as it
				// stands, as the server's message.
				txtShopStatus.setText("success".equals(response) ? getString(R.string.shop_verified) : response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				txtShopStatus.setText(R.string.shop_verify_failed);
			}
		}, receipt);
		// The tag is what cancelAll in onStop matches on.
		request.setTag(this);
		((AlreZoApplication) getApplicationContext()).getQueue().add(request);
	}

	@Override
	protected void onStop() {
		((AlreZoApplication) getApplicationContext()).getQueue().cancelAll(this);
		super.onStop();
	}
}
