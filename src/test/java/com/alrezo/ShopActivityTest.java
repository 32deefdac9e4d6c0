package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.backend.BackendServer;
import com.android.vending.billing.BillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	private BackendServer server;
	private TestBackend.Account account;

	@Before
	public void logIn() throws Exception {
		// The server must be started before logIn, which sends its requests to the server's
		// address.
		server = TestBackend.server();
		account = TestBackend.logIn("Buyer");
	}

	@After
	public void unpaid() {
		// The flag is static, so a paid run would otherwise carry over into the next test.
		BillingService.setPaidForTest(false);
	}

	/**
	 * Counts receipts by user id because the server outlives the tests and keeps every receipt.
	 * With two receipts from earlier users and one from this user, the answer is 1.
	 */
	private int receiptsOf(String userId) throws Exception {
		int n = 0;
		for (JSONObject receipt : server.receipts()) {
			n += receipt.getString("userId").equals(userId) ? 1 : 0;
		}
		return n;
	}

	private TextView buyFirstProduct() {
		ShopActivity shop = Robolectric.setupActivity(ShopActivity.class);
		ListView list = (ListView) shop.findViewById(R.id.listProducts);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Idling runs the tasks the tap posted, so the status text is settled before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) shop.findViewById(R.id.txtShopStatus);
	}

	@Test
	public void unpaidPurchaseIsShownAndNothingIsSent() throws Exception {
		TextView status = buyFirstProduct();
		assertEquals("Purchase not completed", status.getText().toString());
		assertEquals(0, receiptsOf(account.userId));
	}

	@Test
	public void paidPurchaseSendsReceiptAndShowsVerifiedOnce() throws Exception {
		BillingService.setPaidForTest(true);
		final TextView status = buyFirstProduct();
		// The receipt check goes over the network and its reply arrives on the main looper, so the
		// looper is pumped until the text changes.
		TestBackend.await(() -> "Purchase verified".equals(status.getText().toString()));
		assertEquals(1, receiptsOf(account.userId));
		// The newest receipt is the last one in the server's list.
		JSONObject receipt = server.receipts().get(server.receipts().size() - 1);
		assertEquals("sessions_10", new JSONObject(receipt.getString("receipt")).getString("productId"));

		// The same receipt again is refused.
		((ShopActivity) status.getContext()).onPurchaseFinished("sessions_10", receipt.getString("receipt"));
		TestBackend.await(() -> "The purchase could not be verified".equals(status.getText().toString()));
		// The count stays at 1, so the second submission added no receipt.
		assertEquals(1, receiptsOf(account.userId));
	}
}
