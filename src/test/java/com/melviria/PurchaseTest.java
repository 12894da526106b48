/*
 * Runs the in-app billing flow of RBAppsFlyerActivity against a scripted InAppBillingService bound
 * before each case. Store adds two products and answers buy requests through its superclass or as
 * paid. It hands out tokens t1, t2 and so on, and can refuse consumes or fail the listing. Cases
 * set up the store, drive purchase, finish, restore and subscription calls, and return buy results
 * with storeAnswers. They then wait for the PurchaseComplete strings the engine gets, since many
 * arrive from other threads.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends GameTest {
	/**
	 * Prefix that turns an engine product id such as gem into its store SKU.
	 */
	static final String P = "com.melviria.";

	// The store stand-in, made to answer a buy paid (the purchase then owned), to refuse consumes, or to fail listing.
	static class Store extends InAppBillingService {
		/**
		 * Volatile so that flags flipped on the test thread are seen by the other threads that may
		 * call the store.
		 */
		volatile boolean paid, hold, broken;
		/**
		 * Counter behind the token numbers; own pre-increments it, so the first token is t1.
		 */
		int n;

		Store() throws Exception {
			super(RuntimeEnvironment.getApplication());
			// Prices are given in millionths: 1990000 reaches the engine as 1.99.
			addProduct(P + "gem", "inapp", "Gem", "A gem", "1,99 €", 1990000, "EUR");
			addProduct(P + "vip", "subs", "VIP", "A month", "4,99 €", 4990000, "EUR");
		}

		@Override
		protected Intent answer(String sku, String type) {
			// When unpaid, the superclass decides the buy result. A paid answer marks the SKU
			// owned under a new token and returns code 0 with that token's purchase data and
			// signature.
			if (!paid) return super.answer(sku, type);
			String token = own(sku);
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token))
					.putExtra("INAPP_DATA_SIGNATURE", signature(token));
		}

		synchronized String own(String sku) {
			owned.put("t" + ++n, sku);
			return "t" + n;
		}

		synchronized boolean owns(String token) {
			return owned.containsKey(token);
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
			// With hold set, every consume is refused with code 6 and the purchase stays owned.
			return hold ? 6 : super.consumePurchase(apiVersion, packageName, token);
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			// With broken set, the listing carries only response code 6 and no items.
			if (!broken) return super.getPurchases(apiVersion, packageName, type, token);
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 6);
			return bundle;
		}

		// What the engine gets for a bought or restored purchase.
		String bought(String id, String token, String message) {
			return "PurchaseComplete(" + id + ", " + signature(token) + ", " + purchaseData(P + id, token) + ", true, " + message + ")";
		}
	}

	Store shop;
	RBAppsFlyerActivity activity;

	@Before
	public void bindShop() throws Exception {
		bind(shop = new Store());
	}

	void start() throws Exception {
		activity = start(RBAppsFlyerActivity.class).get();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gpb", 0);
	}

	static void await(String call) throws Exception {
		await(() -> engine().contains(call));
	}

	static String failed(String id, String message) {
		return "PurchaseComplete(" + id + ", null, null, false, " + message + ")";
	}

	// The store's answer handed back as Android would, to the request code the activity chose.
	void storeAnswers() {
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// The started intent is handed back as its own result data with RESULT_OK, and idle runs
		// the activity's result handling.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
		idle();
	}

	@Test
	public void billingStartConsumesTokensLeftInPrefs() throws Exception {
		String token = shop.own(P + "gem");
		// A token left in the gpb prefs before start is consumed in the background, and the set is
		// emptied.
		prefs().edit().putStringSet("to_consume", Collections.singleton(token)).commit();
		start();
		assertTrue(engine().containsAll(Arrays.asList("PurchaseInit(class com.melviria.RBAppsFlyerActivity, google)",
				"SubscriptionInit(class com.melviria.RBAppsFlyerActivity)")));
		await(() -> prefs().getStringSet("to_consume", null).isEmpty());
		assertFalse(shop.owns(token));
	}

	@Test
	public void productInfoGivesEachProductThenComplete() throws Exception {
		start();
		activity.GetProductsInfo(new String[] {"gem", "vip"});
		await("GetInfoComplete()");
		List<String> calls = engine();
		assertEquals(Arrays.asList("GetInfoData(gem, Gem, A gem, 1,99 €, 1.99, EUR)",
				"GetInfoData(vip, VIP, A month, 4,99 €, 4.99, EUR)", "GetInfoComplete()"), calls.subList(calls.size() - 3, calls.size()));
	}

	@Test
	public void withNoStoreBoundInfoCompletesAloneAndPurchasesFail() throws Exception {
		// No billing service can be bound. The info request completes at once with no data, and
		// the purchase fails without reaching a store; both calls land in the log synchronously,
		// one after the other.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start();
		int before = engine().size();
		activity.GetProductsInfo(new String[] {"gem"});
		activity.StartPurchase("gem");
		assertEquals(Arrays.asList("GetInfoComplete()", failed("gem", "Billing service are unavailable")),
				engine().subList(before, engine().size()));
		assertFalse(engine().toString().contains("PurchaseInit"));
	}

	@Test
	public void unpaidBusyAndUnknownPurchasesFail() throws Exception {
		start();
		activity.StartPurchase("gem");
		// A second purchase while the first still awaits its result fails at once with an empty
		// message.
		activity.StartPurchase("vip");
		assertTrue(engine().contains(failed("vip", "")));
		storeAnswers();
		// The unpaid answer then fails gem with Failed, and an unknown SKU fails because no buy
		// intent can be made.
		activity.StartPurchase("nothing");
		assertTrue(engine().containsAll(Arrays.asList(failed("gem", "Failed"), failed("nothing", "Can't create buy intent"))));
	}

	@Test
	public void paidPurchaseIsReportedAndOwnedOneRestored() throws Exception {
		start();
		activity.GetProductsInfo(new String[] {"gem"});
		await("GetInfoComplete()");
		shop.paid = true;
		activity.StartPurchase("gem");
		storeAnswers();
		assertTrue(engine().contains(shop.bought("gem", "t1", "OK")));
		// A completed purchase is also passed to the Chartboost log with its SKU and title.
		assertTrue(ShadowLog.getLogsForTag("Chartboost").get(0).msg.startsWith("purchase com.melviria.gem Gem"));
		activity.StartPurchase("gem");
		// Buying an item that is already owned reports the owned purchase as restored.
		await(shop.bought("gem", "t1", "OK. Restored"));
	}

	@Test
	public void finishedConsumableWaitsInPrefsUntilConsumedAndIsNotRestored() throws Exception {
		start();
		shop.paid = shop.hold = true;
		activity.StartPurchase("gem");
		storeAnswers();
		// With consumes refused, FinishPurchase keeps token t1 in to_consume.
		activity.FinishPurchase("signature:t1");
		assertEquals(Collections.singleton("t1"), prefs().getStringSet("to_consume", null));
		shop.own(P + "gem");
		activity.CheckIncompletedPurchases();
		await(shop.bought("gem", "t2", "OK. Restored"));
		// t1 is waiting to be consumed, so the incomplete-purchase check restores only the newer
		// t2.
		assertFalse(engine().contains(shop.bought("gem", "t1", "OK. Restored")));
		shop.hold = false;
		// Nothing more is called after hold is cleared, so the emptied set shows that pending
		// consumes are retried without a new request.
		await(() -> prefs().getStringSet("to_consume", null).isEmpty());
		assertFalse(shop.owns("t1"));
	}

	@Test
	public void restoreGivesEachOwnedItem() throws Exception {
		start();
		shop.own(P + "gem");
		shop.own(P + "gem");
		activity.RestorePurchases();
		await(shop.bought("gem", "t1", "OK. Restored"));
		await(shop.bought("gem", "t2", "OK. Restored"));
	}

	@Test
	public void failedRestoreShowsTheEnginesNoItemsText() throws Exception {
		start();
		shop.broken = true;
		activity.RestorePurchases();
		// The dialog is shown through the main looper from another thread, so each poll idles the
		// looper before looking.
		await(() -> {
			idle();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No items to restore", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void subscriptionsAreBoughtAsSubsAndCheckedOwnedOrEnded() throws Exception {
		start();
		assertTrue(engine().contains("NeedCheckSubscription()"));
		// Subscription SKUs are given with the prefix; vip is then bought through the same
		// StartPurchase call as other products.
		activity.InitSubscriptionList(new ArrayList<>(Arrays.asList(P + "vip", P + "pro")));
		shop.paid = true;
		activity.StartPurchase("vip");
		storeAnswers();
		assertTrue(engine().contains(shop.bought("vip", "t1", "OK")));
		// CheckSubscriptions returns true and reports each listed SKU: the unowned pro fails with
		// a not-found message, and the owned vip comes back restored.
		assertTrue(activity.CheckSubscriptions());
		await(failed("pro", "Subscription with sku 'pro' had not been found when it was restoring."));
		assertTrue(engine().contains(shop.bought("vip", "t1", "OK. Restored")));
	}
}
