/*
 * Connects an activity to the Play in-app billing service (API version 3) and reports every
 * outcome to native code through the native methods it declares. onCreate binds the service, and
 * once it connects, Initialize checks support for in-app items and subscriptions, restarts pending
 * consumptions and calls the native init hooks. Purchases start in StartPurchase with a random
 * request code and return in onActivityResult. Restores, subscription checks and product queries
 * run on worker threads and answer through PurchaseComplete, GetInfoData and GetInfoComplete.
 * Tokens awaiting consumption live in a set that is saved to shared preferences, so they survive a
 * restart.
 */
package com.melviria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Tracking.CBAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;


public class RBPurchaseActivity extends RBAppLovinActivity
{
   
	/**
	 * Set in onCreate and cleared in onDestroy; the PurchaseData constructor uses it to reach the
	 * native IsConsumable.
	 */
	public RBPurchaseActivity activity;

	

	

	public static final String RESPONSE_CODE = "RESPONSE_CODE";


	/**
	 * True while a purchase intent is outstanding or a restore thread runs; StartPurchase and
	 * PowerfulRestorePurchases refuse to start while it is set.
	 */
	private boolean mOperationInProgress;
	/**
	 * Set once the support checks pass for at least one item type, so later Initialize calls from
	 * onStart, onResume and onServiceConnected do nothing.
	 */
	private boolean mInitialized;
	/**
	 * Full, package-prefixed skus that are subscriptions; while it is null, every purchase is
	 * treated as an in-app item.
	 */
	private ArrayList<String> mSubscirpionSkus;
	/**
	 * Maps each pending request code to the full sku being bought; onActivityResult removes the
	 * entry when it sees the code.
	 */
	private Map<Integer, String> mRequestIds;

	/**
	 * Purchases delivered to native code but not yet finished, keyed by signature; FinishPurchase
	 * looks them up here to decide whether to consume.
	 */
	private Map<String, PurchaseData> mSignatureToData;
	/**
	 * Product details keyed by short sku, filled on a worker thread by GetProductsInfo and read
	 * when a purchase is reported to Chartboost analytics; access locks on the map itself.
	 */
	private Map<String, ProductInfo> mProductsInfo;
	/**
	 * Purchase tokens waiting for consumption; the set is also the lock for consumption state and
	 * is mirrored into the "to_consume" preference.
	 */
	private Set<String> mConsumingPurchases;
	private Random mIdGen;
	

	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private final String TAG = "RBPurchaseActivity";

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the public entry points
	 * check it before calling the service.
	 */
	private IInAppBillingService			mService;
	
	
	

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Public constants representing the purchase and subscription results of `isBillingSupported`
	public static final int BILLING_RESPONSE_RESULT_OK = 0;                        // Billing API version is supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;               // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;             // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;                // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;             // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;                   // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;                // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;                    // Failure to consume since item is not owned


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		mOperationInProgress = false;
		mRequestIds = new TreeMap<Integer, String>();

		mSignatureToData = new TreeMap<String, PurchaseData>();
		mProductsInfo = new TreeMap<String, ProductInfo>();
		mConsumingPurchases = new TreeSet<String>();
		mIdGen = new Random();

		// Reloads tokens whose consumption had not finished when the process ended.
		SharedPreferences sp = getSharedPreferences("gpb", Context.MODE_PRIVATE);
		if(sp.contains("to_consume"))
		{
			// Android requires that the set returned by preferences not be modified, so its
			// contents are copied into the activity's own set.
			final Set<String> tmp_set = sp.getStringSet("to_consume", mConsumingPurchases);
			mConsumingPurchases.addAll(tmp_set);
		}

		//bind google
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes the bind explicit; Initialize
		// then does nothing until the connection callback sets mService.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		Initialize();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
		
		activity = null;
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Initialization is retried on start and on resume, so it can still succeed if the service
		// was unbound or billing was unsupported on an earlier try.
		Initialize();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Initialize();
		Log.d(TAG, "OnResume: NeedCheckSubscription");
		NeedCheckSubscription();
	}

	ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "mService -> onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "mService -> onServiceConnected");
			// Initialization can only succeed once the binder has arrived, so it is attempted here
			// as well.
			mService = IInAppBillingService.Stub.asInterface(service);
			Initialize();
		}

		@Override
		public void onBindingDied(ComponentName name) {
			Log.d(TAG, "mService -> onBindingDied");
		}

		@Override
		public void onNullBinding(ComponentName name) {
			Log.d(TAG, "mService -> onNullBinding");
		}
	};

	private void Initialize()
	{
		try 
		{
			if(!mInitialized)
			{
				Log.i(TAG, "Try to init purchase");
				if(mService != null)
				{
					int result_inapp_is_supported = mService.isBillingSupported(3, getPackageName(), ITEM_TYPE_INAPP);
					int result_subs_is_supported = mService.isBillingSupported(3, getPackageName(), ITEM_TYPE_SUBS);
					// Initialization fails only when neither type is supported; if just one type
					// is supported, setup for the other is skipped below.
					if(result_inapp_is_supported != 0 && result_subs_is_supported != 0) 
					{
						Log.i(TAG, "Failed init purchase.");
						Log.i(TAG, "Service " + (mService == null ? "null" : "initialized"));
						if (mService != null) 
						{
							Log.i(TAG,"Billing response for inapp type = "+ result_inapp_is_supported);
							Log.i(TAG,"Billing response for subscription type = " + result_subs_is_supported);
						}
					}
					else
					{
						Log.i(TAG, "Init purchase");
						if(result_inapp_is_supported == BILLING_RESPONSE_RESULT_OK)
						{
							// Pending consumptions are restarted only when in-app items are
							// supported, because only in-app purchases are consumed.
							StartConsumation();
						}
						
						PurchaseInit(getClass(), "google");
						
						if(result_subs_is_supported == BILLING_RESPONSE_RESULT_OK)
						{
							SubscriptionInit(getClass());
						}
						
						// Left false on failure, so the next lifecycle call tries again.
						mInitialized = true;
						
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			// A remote exception also leaves mInitialized false.
			ex.printStackTrace();
		}
	}



	// Strips the "<package name>." prefix from a store sku
	private String Undecorate(String _sku)
	{
		String bundle = getPackageName();

		// With package name "a.b", the sku "a.b.gold" gives substring(4), which is "gold"; the sku
		// must be longer than the package name.
		return _sku.substring(bundle.length() + 1);
	}

	private String Decorate(String _sku)
	{
		// The inverse of Undecorate: "gold" becomes "<package>.gold".
		return getPackageName() + "." + _sku;
	}

	public void InitSubscriptionList(Object _subscriptionsSkus)
	{
		// This is an unchecked cast, so the argument must be an ArrayList of full skus;
		// StartPurchase and RestoreOnly compare decorated skus against it.
		mSubscirpionSkus = (ArrayList<String>)_subscriptionsSkus;

		for(String sku: mSubscirpionSkus)
		{
			Log.d(TAG, "InitSubscriptionList: " + sku);
		}
	}

	public void CheckIncompletedPurchases()
	{
		// Delivers only consumable in-app purchases that are not already being consumed, and shows
		// no dialog.
		PowerfulRestorePurchases(false, true, null, ITEM_TYPE_INAPP);
	}

	public void StartPurchase(String _id)
	{
		Log.d(TAG, "StartPurchase: " + _id);
		final String sku = Decorate(_id);

		if(mOperationInProgress)
		{
			Log.w(TAG, "StartPurchase: Another operation in progress");
			// A busy request fails at once with an empty message; it is not queued.
			PurchaseComplete(_id, null, null, false, "");
		}
		else if (mService != null)
		{
			try
			{
				// Membership in the subscription list decides whether the store is asked for a
				// subscription or an in-app item.
				final boolean is_subscription = mSubscirpionSkus == null ? false : mSubscirpionSkus.contains(sku);
				String item_type = is_subscription ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
	            
	            Log.d(TAG, "StartPurchase: \n" +
	            		"\tPackage name:   " + getPackageName() + "\n" +
	            		"\tSku:            " + sku + "\n" +
	            		"\tItemType:       " + item_type
	            );
	            
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
						sku, item_type, "devpayload");
				if(buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
				{
					final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					int requestId = 0;

					// pick a request code in [17000, 18000) not used by a pending purchase
					do
					{
						requestId = mIdGen.nextInt(1000) + 17000;
					}
					while(mRequestIds.containsKey(requestId));
					
					Log.d(TAG, "StartPurchase: startIntentSenderForResult");
					// The request code is recorded and the busy flag is set only after the intent
					// starts; if it throws, the catch below reports failure and leaves nothing
					// pending.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							requestId, new Intent(), 0, 0, 0);
					
					mRequestIds.put(requestId, sku);
					mOperationInProgress = true;
				}

				else if(buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
				{
					Log.d(TAG, "StartPurchase: RestoreOnly(_id)");
					// An item the store says is already owned is recovered by looking up the owned
					// purchases for this sku, and it is reported as restored.
					RestoreOnly(_id);
				}
				else
				{
					Log.d(TAG, "StartPurchase: PurchaseComplete");
					PurchaseComplete(_id, null, null, false, "Can't create buy intent");
				}
			}
			catch(Exception ex)
			{
				Log.d(TAG, "StartPurchase: Exception");
				ex.printStackTrace();
				PurchaseComplete(_id, null, null, false, "Can't start buy intent");
			}
		}
		else
		{
			Log.d(TAG, "StartPurchase: mService == null");
			PurchaseComplete(_id, null, null, false, "Billing service are unavailable");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult");
		// Only codes issued by StartPurchase are handled here; any other code goes to the
		// superclass.
		if(mRequestIds.containsKey(requestCode))
		{
			final String sku = Undecorate(mRequestIds.get(requestCode));
			mRequestIds.remove(requestCode);

			if(resultCode == Activity.RESULT_OK)
			{
				Log.d(TAG, "onActivityResult");
				// A missing RESPONSE_CODE extra defaults to 0, which counts as success.
				int responseCode = data.getIntExtra(RESPONSE_CODE, 0);

				String purchase_data = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				String purchase_sig = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
				String purchase_token = null;

				if(responseCode == BILLING_RESPONSE_RESULT_OK)
				{
					try
					{
						JSONObject o = new JSONObject(purchase_data);
						// optString gives an empty string when the field is absent; a parse
						// failure leaves the token null.
						purchase_token = o.optString("purchaseToken");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					new PurchaseData(sku, purchase_token, purchase_sig, purchase_data);
					
					// Kept until native code calls FinishPurchase with this signature.
					mSignatureToData.put(purchase_sig, new PurchaseData(sku, purchase_token, purchase_sig, purchase_data));
					ReportChartboostInApp(sku, purchase_data, purchase_sig);
					PurchaseComplete(sku, purchase_sig, purchase_data, true, "OK");
				}
				else
				{
					Log.d(TAG, "onActivityResult: responseCode != BILLING_RESPONSE_RESULT_OK");
					PurchaseComplete(sku, null, null, false, "Failed");
				}
			}
			else
			{
				Log.d(TAG, "onActivityResult: resultCode != RESULT_OK");
				PurchaseComplete(sku, null, null, false, "Billing intent error");
			}

			// Cleared after every tracked result, success or failure, so a new purchase can start.
			mOperationInProgress = false;
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void RestorePurchases()
	{
		// Shows the no-items dialog if the first owned-items query returns an error code.
		PowerfulRestorePurchases(true, false, null, ITEM_TYPE_INAPP);
	}

	private void RestoreOnly(final String _id)
	{
		final boolean is_subscription = mSubscirpionSkus == null ? false : mSubscirpionSkus.contains(Decorate(_id));
		// Restores only this sku; if it is not found, the restore thread reports failure for it.
		PowerfulRestorePurchases(false, false, _id, is_subscription ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP);
	}

	/**
	 * _show_no_restore shows a dialog when the first query fails, _restore_only_consumable skips
	 * non-consumable items, _restore_only (a short sku or null) limits delivery to one item and
	 * stops paging once it is found, and _type selects in-app items or subscriptions.
	 */
	private void PowerfulRestorePurchases(final boolean _show_no_restore, final boolean _restore_only_consumable, final String _restore_only, final String _type)
	{
		if(mService == null)
		{
			Log.w(TAG, "PowerfulRestorePurchases: service unavailable");
		}
		else if(mOperationInProgress)
		{
			Log.w(TAG, "PowerfulRestorePurchases: operation in progress");
		}
		else
		{
			// Set before the thread starts and cleared at its end, even after an exception, so two
			// restores cannot overlap.
			mOperationInProgress = true;
			Thread restorator = new Thread()
			{
				public void run()
				{
					Log.d(TAG, "PowerfulRestorePurchases: the 'restarator' thread has been started.");
					boolean restored = false;
					boolean first_call = true;
					try
					{
						String continuation_token = null;
						ArrayList<String> subs = new ArrayList<String>();
						do
						{
							// Results are paged: each response may carry a continuation token, and
							// the loop goes on while one is returned.
							Bundle ownedItems = mService.getPurchases(3, getPackageName(), _type, continuation_token);

							int response = ownedItems.getInt("RESPONSE_CODE");
							if (response == 0)
							{
								continuation_token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
								ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								ArrayList<String> ownedSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
								ArrayList<String> ownedReceipts =  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

								// When a target sku is given, the scan stops as soon as that sku
								// has been restored.
								for (int i = 0; i < ownedSkus.size() && (_restore_only == null || !restored); ++i)
								{
									if(_type == ITEM_TYPE_SUBS)
									{
										// Full skus of owned subscriptions are collected so that,
										// after paging, the known subscriptions not owned can be
										// found.
										subs.add(ownedSkus.get(i));
									}
									String sku = Undecorate(ownedSkus.get(i));
									Log.d(TAG, "PowerfulRestorePurchases: sku - " + sku);
									String purchase_sig = ownedSignatures.get(i);
									String purchase_data = ownedReceipts.get(i);
									String purchase_token = null;
									try
									{
										JSONObject o = new JSONObject(purchase_data);
										purchase_token = o.optString("purchaseToken");
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}

									PurchaseData data = new PurchaseData(sku, purchase_token, purchase_sig, purchase_data);

									boolean in_consuming = false;
									synchronized (mConsumingPurchases)
									{
										// Purchases already queued for consumption are skipped, so
										// they are not delivered twice.
										in_consuming = mConsumingPurchases.contains(purchase_token);
									}

									// For example, restoring "gold" with consumable-only off
									// reports owned "a.b.gold" and skips "a.b.silver".
									if((_restore_only == null || (_restore_only.equals(sku)))
											&& (!_restore_only_consumable || data.is_consumable) && !in_consuming)
									{
										mSignatureToData.put(data.signature, data);
										PurchaseComplete(sku, data.signature, data.data, true, "OK. Restored");

										restored = true;
									}
								}
							}
							else if(first_call)
							{
								if(_show_no_restore)
								{
									// The dialog must be built on the UI thread.
									runOnUiThread(() -> showNoItemsRestored());
								}
							}

							first_call = false;
						}
						while (continuation_token != null && (_restore_only == null || !restored));

						if(_type == ITEM_TYPE_SUBS)
						{
							Log.d(TAG, "PowerfulRestorePurchases: Bring to a stop all subscriptions");
							// Each known subscription absent from the owned list is reported to
							// native code as a failed purchase, with a message naming the sku.
							for(String sku: mSubscirpionSkus)
							{
								if(!subs.contains(sku))
								{
									Log.d(TAG, "PowerfulRestorePurchases: Bring to a stop " + sku);
									sku = Undecorate(sku);
									PurchaseComplete(sku, null, null, false, "Subscription with sku '" + sku + "' had not been found when it was restoring.");
								}
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					if(!restored && _restore_only != null)
					{
						// Also reached when an exception ends the loop, so a targeted restore that
						// found nothing still gets an answer.
						PurchaseComplete(_restore_only, null, null, false, "Can't restore already owned item");
					}
					mOperationInProgress = false;
				}
			};
			restorator.start();
		}
	}

	/**
	 * Takes a signature earlier passed to PurchaseComplete and ignores unknown ones. A consumable
	 * purchase's token is saved to the pending set before consumption starts, so a restart resumes
	 * it through StartConsumation.
	 */
	public void FinishPurchase(String _purchase_signature)
	{
		if(mSignatureToData.containsKey(_purchase_signature))
		{
			final PurchaseData data = mSignatureToData.get(_purchase_signature);
			if(data.is_consumable)
			{
				synchronized (mConsumingPurchases)
				{
					mConsumingPurchases.add(data.token);
					SaveConsumingState();
				}

				ConsumePurchase(data.token);
			}
			mSignatureToData.remove(_purchase_signature);
		}
	}

	private void StartConsumation()
	{
		synchronized (mConsumingPurchases) {
			// Each token gets its own consumer thread; those threads remove tokens under the same
			// lock, so they wait until this loop ends.
			for (Iterator<String> i = mConsumingPurchases.iterator(); i.hasNext(); )
			{
				final String token = i.next();
				ConsumePurchase(token);
			}
		}
	}

	public boolean CheckSubscriptions()
	{
		Log.d(TAG, "checkSubscriptions: restoring of subscriptions");
		// Returns whether a restore could start when called; the restore itself runs on a worker
		// thread, and results arrive through PurchaseComplete.
		boolean result = mService != null && !mOperationInProgress;
		if(mService != null)
		{
			PowerfulRestorePurchases(false, false, null, ITEM_TYPE_SUBS);
		}
		return result;
	}

	private void ConsumePurchase(String _token)
	{
		final String token = _token;
		Thread revoker = new Thread()
		{
			public void run()
			{
				try
				{
					// retry every second until the store accepts the consumption
					while(true)
					{
						int response = mService.consumePurchase(3, getPackageName(), token);
						if(response == BILLING_RESPONSE_RESULT_OK) break;
						try { Thread.sleep(1000); } catch (Exception ex) {}
					}
					// The token leaves the pending set and the preference only after the store
					// confirms; an exception leaves it pending for the next StartConsumation.
					synchronized (mConsumingPurchases)
					{
						mConsumingPurchases.remove(token);
						SaveConsumingState();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		revoker.start();
	}
	private void SaveConsumingState()
	{
		synchronized (mConsumingPurchases) {
			SharedPreferences sp = getSharedPreferences("gpb", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// The whole set replaces the stored one, and commit writes synchronously, so the state
			// is on disk before this returns.
			editor.putStringSet("to_consume", mConsumingPurchases);
			editor.commit();
		}
	}
	private void ReportChartboostInApp(String _sku, String _data, String _signature)
	{
		ProductInfo info = null;
		synchronized (mProductsInfo) {
			// Looked up by short sku, as onActivityResult passes it; if GetProductsInfo has not
			// loaded this product, nothing is reported.
			info = mProductsInfo.get(_sku);
		}
		if(info != null)
		{
			try {
				CBAnalytics.trackInAppGooglePlayPurchaseEvent(info.title,
						info.description,
						info.price,
						info.currency,
						info.sku,
						_data,
						_signature);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Asks for in-app details, then subscription details, with the same request; each product
	 * found is cached and passed to GetInfoData. GetInfoComplete is called once on every path,
	 * including failures and an unbound service.
	 */
	public void GetProductsInfo(String[] _skus)
	{
		if(mService != null)
		{
			final String[] skus = _skus;
			Thread requester = new Thread()
			{
				public void run()
				{
					try
					{
						ArrayList<String> request_str = new ArrayList<String>();
						for(String prod: skus)
						{
							request_str.add(Decorate(prod));
						}

						Log.d(TAG, "GetProductsInfo: RESPONSE_GET_SKU_DETAILS_LIST - " + request_str.toString());

						Bundle request = new Bundle();
						request.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, request_str);
						Log.d(TAG, "GetProductsInfo: package name - " + getPackageName());
						Bundle inapp_products = mService.getSkuDetails(3, getPackageName(), ITEM_TYPE_INAPP, request);
						request_str = inapp_products.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
						Log.d(TAG, "GetProductsInfo: RESPONSE_GET_SKU_DETAILS_LIST - " + request_str.toString());

						for(String prod: request_str)
						{
							JSONObject o = new JSONObject(prod);
							String full_sku = o.optString("productId");
							String sku = Undecorate(full_sku);
							String title = o.optString("title");
							String description = o.optString("description");
							String price = o.optString("price");
							// price_amount_micros holds the price in millionths, so 1990000
							// becomes 1.99.
							double fprice = Double.parseDouble(o.optString("price_amount_micros")) / 1000000.0f;
							String currency = o.optString("price_currency_code");

							synchronized (mProductsInfo) {
								mProductsInfo.put(sku, new ProductInfo(full_sku, title, description, price, currency));
							}
							GetInfoData(sku, title, description, price, fprice, currency);
						}

						// The same sku list is sent again for subscriptions, and the store returns
						// details only for skus of that type.
						Bundle subscription_products = mService.getSkuDetails(3, getPackageName(), ITEM_TYPE_SUBS, request);
						request_str = subscription_products.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
						for(String prod: request_str)
						{
							JSONObject o = new JSONObject(prod);
							String full_sku = o.optString("productId");
							String sku = Undecorate(full_sku);
							String title = o.optString("title");
							String description = o.optString("description");
							String price = o.optString("price");
							double fprice = Double.parseDouble(o.optString("price_amount_micros")) / 1000000.0f;
							String currency = o.optString("price_currency_code");

							synchronized (mProductsInfo) {
								mProductsInfo.put(sku, new ProductInfo(full_sku, title, description, price, currency));
							}
							GetInfoData(sku, title, description, price, fprice, currency);
						}

					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					GetInfoComplete();
				}
			};
			requester.start();
		}
		else
		{
			GetInfoComplete();
		}
	}

	private native void SubscriptionInit(Class cls);
	private native void PurchaseInit(Class cls, String string);
	private native String getNoItemsRestored();
	private native void GetInfoComplete();
	private native void GetInfoData(String id, String title, String description, String costText, double cost, String currency);
	private native void PurchaseComplete(String id, String signature, String data, boolean result, String message);
	private native void NeedCheckSubscription();
	/**
	 * Called by PurchaseData with each short sku; the answer decides whether FinishPurchase
	 * consumes the purchase.
	 */
	public native boolean IsConsumable(String product_id);


	/**
	 * Display fields for one product; sku holds the full store id, while the map key is the short
	 * one.
	 */
	private class ProductInfo
	{
		public String sku = null;
		public String title = null;
		public String description = null;
		public String price = null;
		public String currency = null;

		public ProductInfo(String _sku, String _title, String _description, String _price, String _currency)
		{
			sku = _sku;
			title = _title;
			description = _description;
			price = _price;
			currency = _currency;
		}
	}

	/**
	 * One owned purchase: the short sku, the token used for consumption, the signature used as the
	 * map key and the raw JSON receipt. Consumability is fixed when the object is built, by asking
	 * native code.
	 */
	private class PurchaseData
	{
		public String sku = null;
		public String token = null;
		public String signature = null;
		public String data = null;
		public boolean is_consumable = false;

		public PurchaseData(String _sku, String _token, String _signature, String _data)
		{
			sku = _sku;
			token = _token;
			signature = _signature;
			data = _data;
			is_consumable = activity.IsConsumable(_sku);
		}
	}
	
	/**
	 * Called on the UI thread; the message text comes from native code.
	 */
	private void showNoItemsRestored()
	{
		String message = getNoItemsRestored();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int id) 
            {
            	dialog.dismiss();
        	}
		});
		
		builder.show();
		
	}
}
