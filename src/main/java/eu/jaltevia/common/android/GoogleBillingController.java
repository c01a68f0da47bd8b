/*
 * Drives in-app billing through one IabHelper and reports every outcome to Unity's "GoogleAgent"
 * object. startSetup subscribes to activity events and creates the helper. A successful setup
 * queries the inventory for the configured product ids, consumes any owned purchases and sends the
 * prices as JSON. purchase builds a JSON developer payload and launches the purchase flow with
 * request code 123; the matching activity result lets the helper call onIabPurchaseFinished, which
 * consumes the item, and a successful consume sends the payload back as PurchaseSuccessful. The
 * helper field is shared by all callbacks and is null before startSetup and after signalShutDown,
 * so each use checks it first.
 */
package eu.jaltevia.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import eu.jaltevia.common.ActivityEventDispatcher;
import eu.jaltevia.common.ActivityEventsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance implements every stage's listener, so it passes itself as the callback for setup,
 * query, purchase and consume.
 */
public final class GoogleBillingController implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener, ActivityEventsListener {
	private final static String TAG =  GoogleBillingController.class.getSimpleName();

	/**
	 * Shared-preference keys holding the two verification addresses; Security switches to the V2
	 * address for payloads that mention a deal.
	 */
	private static final String GOOGLE_BILLING_V2_VERIFICATION_TAG = "GBVUrl2";
	private static final String GOOGLE_BILLING_VERIFICATION_TAG = "GBVUrl";
	private static final String PRODUCT_PRICE = "price";
	private static final String PRODUCT_PRICE_DOUBLE = "priceDouble";
	private static final String PRODUCT_PRICE_CURRENCY = "priceCurrency";
	/**
	 * Written by setLocationCode and read back by getCountryCodeParam from the same "preferences"
	 * file.
	 */
	private static final String LOCATION_CODE_KEY = "locationCode";
	/**
	 * handleActivityResult ignores every other request code, so results of unrelated activities
	 * never reach the helper.
	 */
	private static final int PURCHASE_REQUEST_CODE = 123;

	/**
	 * Replaced as a whole by setProductIds; read when setup finishes and again when building the
	 * price list.
	 */
	private List<String> productIds;
	private IabHelper v3IabHelper;
	/**
	 * Stays 0 until setApplicationVersion is called, and getApplicationVersionParam then sends
	 * "&application_version=0".
	 */
	private int applicationVerion;

	/**
	 * Eager singleton; the private constructor stops any second instance being created.
	 */
	private static GoogleBillingController instance = new GoogleBillingController();
	public static GoogleBillingController getInstance(){
		return instance;
	}
	private GoogleBillingController(){
		// Starts empty rather than null, so setup before setProductIds queries an empty SKU list
		// instead of throwing.
		productIds = new LinkedList<String>();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"Activity result received for request: " + requestCode + ", result: " + resultCode );
		// Reached through ActivityEventDispatcher once startSetup has subscribed this instance.
		handleActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Returns location/count code part of url
	 * @return url part based on location code
	 */
	public String getCountryCodeParam(Context context) {
		// Returns an empty string when the context is null, no code is stored or encoding fails,
		// so callers can always concatenate the result.
		String url = "";
		String locationCode = null;
		if (context != null)
			locationCode = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(LOCATION_CODE_KEY, null);
		if (locationCode != null) {
			try {
				// For example, the stored code "PL" yields "&custom_country=PL"; encoding stops
				// spaces or "&" in the code from splitting the query.
				url = "&custom_country=" + URLEncoder.encode(locationCode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Couldn't convert location(country) code" + e.getMessage());
			}
		}
		return url;
	}

	/**
	 * Return url part of device OS number
	 * @return url part
	 */
	public String getAndroidVersionParam() {
		// The release string is not URL-encoded; a release of "13" gives "&android_version=13".
		return "&android_version=" + Build.VERSION.RELEASE;
	}

	/**
	 * Returns url part with application code version
	 * @return url part
	 */
	public String getApplicationVersionParam() {
		return "&application_version=" + applicationVerion;
	}
	public String getVerificationAddress(Context context){
		// Defaults to an empty string when never set; Security then fails to build a URL from it
		// and reports an IO error.
		return context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(GOOGLE_BILLING_VERIFICATION_TAG, "");
	}
	public String getVerificationV2Address(Context context){
		return context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(GOOGLE_BILLING_V2_VERIFICATION_TAG, "");
	}

	public void handleActivityFinish(Activity activity) {
		if(v3IabHelper != null) {
			try {
				// Helper state errors are logged and swallowed so finishing the activity never
				// throws.
				v3IabHelper.handleActivityFinish(activity, PURCHASE_REQUEST_CODE);
			} catch (IllegalStateException e) {
				Log.e(TAG, "" +   e.toString());
			}
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results of this controller's own purchase flow are passed on.
		if (PURCHASE_REQUEST_CODE == requestCode){
			if(v3IabHelper == null) {
				Log.e(TAG, "handleActivityResult called with uninitialized IABHelper");
			}
			else {
				v3IabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consume finished. Sucess "+ result.isSuccess());
		// A failed consume is reported as PurchaseValidationFailed, which is a different Unity
		// message from PurchaseFailed.
		if(!result.isSuccess()) {
			UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseValidationFailed", ""); 
		} else {
			// The payload is the JSON string that purchase built, so Unity receives the same order
			// details it sent.
			purchaseSuccessful(purchase.developerPayload);
		}
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases,
			List<IabResult> results) {
		// Purchases and results are paired by index, and the size check keeps a purchase without a
		// matching result from being reported.
		if(purchases != null && results != null){
			for(int i = 0; i < purchases.size(); i++){
				Log.d(TAG, "Consume finished for " + purchases.get(i).packageName + ". Success "+ results.get(i).isSuccess());	
				if(results.size() > i && results.get(i).isSuccess()) {
					purchaseSuccessful(purchases.get(i).developerPayload);
				}
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "v3 Purchase finished. Success "+ result.isSuccess());
		// Stays false when the result failed, the helper is missing or consumeAsync throws, so
		// each of these paths sends PurchaseFailed once.
		boolean sucess = false;
		if(result.isSuccess()) {	
			try {
				if(v3IabHelper!=null) {
					// Success is reported only after consumption, from onConsumeFinished, not
					// here.
					v3IabHelper.consumeAsync(purchase, this);
					sucess = true;
				} else {
					throw new IllegalStateException("onIabPurchaseFinished called with uninitialized IABHelper");
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "IabPurchaseFinished error " +   e.toString());
			}
		} 
		if(!sucess){
			purchaseFailed();
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
	    Log.d(TAG, "Iab setup finished. Sucess: " + result.isSuccess());
	    // A failed setup sends nothing to Unity, so no prices arrive.
	    if(result.isSuccess()){
	        // The ids are copied into a fresh list that is handed to the helper; the query result
	        // arrives in onQueryInventoryFinished.
	        List<String> skus = new LinkedList<String>();
	        for(String pid:productIds){
	            skus.add(pid);
	        }

	        try{
	            if(v3IabHelper!=null) {
	                Log.d(TAG, "Querying invertory. Number of sent Skus: " + skus.size());
	                v3IabHelper.queryInventoryAsync(true, skus, this);
	            } else {
	                throw new IllegalStateException("onIabSetupFinished called with uninitialized IABHelper");
	            }
	        }
	        catch (IllegalStateException e) {
	            Log.e(TAG, "IabSetupFinished error " +   e.toString());
	        }
	    }
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query finished. Sucess: " + result.isSuccess());
		if(result.isSuccess()){
			boolean consume = false;
			// Every owned purchase is consumed here, so purchases left unconsumed in an earlier
			// session are reported as PurchaseSuccessful through onConsumeMultiFinished.
			List<Purchase> consumeQue = inventory.getAllPurchases();

			if(consumeQue.size() > 0) {
				try {	
					if(v3IabHelper!=null) {
						v3IabHelper.consumeAsync(consumeQue, this);
						consume = true;
					} else {
						throw new IllegalStateException("onQueryInventoryFinished called with uninitialized IABHelper");
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, "QueryInvertoryFinished error " +   e.toString());
				}
			}					

			// Prices are sent only when nothing needed consuming or consumption started; if
			// consumeAsync threw, no PricesFound message goes out.
			if(consumeQue.isEmpty() || consume)
			{
				try{
					JSONObject jo = new JSONObject();
					// Ids with no SKU details are left out of the JSON rather than sent empty.
					for(String productId : productIds){
						SkuDetails sk = inventory.getSkuDetails(productId);
						if(sk != null) {
							JSONObject product = new JSONObject();
							product.put(PRODUCT_PRICE, sk.price);
							// Missing values become empty strings, so every entry has all three
							// keys, for example
							// {"gems":{"price":"$0.99","priceDouble":"0.99","priceCurrency":"USD"}}.
							if(sk.priceDouble != null)
								product.put(PRODUCT_PRICE_DOUBLE, sk.priceDouble.toString());
							else
								product.put(PRODUCT_PRICE_DOUBLE, "");
							if(sk.priceCurrency != null) 
								product.put(PRODUCT_PRICE_CURRENCY, sk.priceCurrency);
							else
								product.put(PRODUCT_PRICE_CURRENCY, "");
							jo.put(productId, product);
						}
					}
					Log.d(TAG, jo.toString());
					UnityPlayer.UnitySendMessage("GoogleAgent", "PricesFound", jo.toString());

				}catch (JSONException e) {
					Log.e(TAG, "There was an error making products: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Purchases given items
	 * @param productID Identifier of the product on applicarions product list.
	 * @param tpid id of the product (tpId)
	 * @param amount Number of items in this purchase
	 * @param price Price of the item
	 * @param currency Currency code of the price
	 * @param platformId custom_platform parameter
	 */
	public void purchase(String productID, String tpid, int amount, String price, String currency, int platformId){
		// Delegates with no additional parameters, so the payload holds only the six base keys.
		purchase(productID, tpid, amount, price, currency, platformId, null);
	}

	/**
	 * Purchases given items
	 * @param productID Identifier of the product on applicarions product list.
	 * @param tpid id of the product (tpId)
	 * @param amount Number of items in this purchase
	 * @param price Price of the item
	 * @param currency Currency code of the price
	 * @param platformId custom_platform parameter
	 * @param additionalParametersJsonString additional parameters for google billing verification
	 */
	public void purchase(String productID, String tpid, int amount, String price, String currency, int platformId, String additionalParametersJsonString){
		IabResult error = null;
		String developerData = null;
		Log.d(TAG, "Purchasing " +productID );
		try {
			// The payload becomes the developer payload stored with the purchase and later
			// returned to Unity on success.
			JSONObject jo = new JSONObject();
			jo.put("tpId", tpid);
			jo.put("productId",productID);
			jo.put("amount", amount);
			jo.put("price", price);
			jo.put("currency", currency);
			jo.put("custom_platform", platformId);
			// Extra keys are written after the base keys, so an extra "amount" overwrites the base
			// one; a key such as "dealId" makes Security use the V2 address.
			if(additionalParametersJsonString != null && !additionalParametersJsonString.isEmpty())
			{
				JSONObject additionalJson = new JSONObject(additionalParametersJsonString);
				Iterator<String> it = additionalJson.keys();
				while(it.hasNext()) {
					String key = it.next();
					jo.put(key, additionalJson.get(key));
				}
			}
			developerData = jo.toString();
		} catch (JSONException e) {
			// Malformed extra JSON fails the purchase before any purchase UI is shown.
			Log.w(TAG, "There was an error making purchase: " + e.getMessage());
			purchaseFailed();
			return;
		}
		try{
			// Launch the purchase UI flow. We will be notified of the results via onIabPurchaseFinished()
			if(v3IabHelper != null) {
				Log.d(TAG, "Requesting purchase via v3 for " +productID );
				// The current Unity activity starts the flow, and its result comes back through
				// the dispatcher to handleActivityResult.
				v3IabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productID, PURCHASE_REQUEST_CODE, this, developerData);
			}
			else {
				throw new IllegalStateException("Purchase requested with uninitialized IABHelper");
			}
		}  catch (IllegalStateException e) {
			// NOT_SET_UP is wrapped with the message; IabResult appends the response description
			// to it.
			error = new IabResult(IabHelper.NOT_SET_UP, e.getMessage());
		}
		if(error != null){
			Log.e(TAG, error.message);
			purchaseFailed();
		}
	}
	public void purchaseFailed(){
		UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseFailed", ""); 
	}
	public void purchaseSuccessful(String developerData){
		// A null payload is sent as an empty string, so the Unity message always carries a value.
		if(developerData == null) developerData = "";

		UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseSuccessful", developerData); 
	}

	public void setLocationCode(Activity activity, String code) {
		Log.i(TAG, "Setting location code " + code);
		SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCATION_CODE_KEY, code);
		// apply writes to disk in the background, but later reads through the same preferences
		// already see the new value.
		editor.apply();
	}

	public void setProductIds(String[] products){
		// A new list replaces the old one instead of being appended to; order and duplicates are
		// kept.
		productIds = new ArrayList<String>();
		StringBuilder ids = new StringBuilder();
		for(String product:products){
			ids.append(product + " ");
			productIds.add(product);
		}
		Log.i(TAG, "Setting product ids: " + ids.toString());
	}
	public void setVerificationAddress(Activity activity, String address){
		Log.i(TAG, "Setting verification address " + address);
		SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GOOGLE_BILLING_VERIFICATION_TAG, address);
		editor.apply();
	}

	public void setVerificationV2Address(Activity activity, String address){
		SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GOOGLE_BILLING_V2_VERIFICATION_TAG, address);
		editor.apply();
	}

	public void setApplicationVersion(int version) {
		applicationVerion = version;
	}

	//**************Iab HELPER HANDLING FUNCTIONS**************
	public void signalShutDown(){
        if(v3IabHelper != null){
            // The field is cleared after disposal, so later calls hit the null checks and report
            // failure instead of using a disposed helper.
            v3IabHelper.safeDispose();
            v3IabHelper = null;
        }
    }

	public void startSetup(Activity activity){
        //We need to initialize events before checking v3 billing setup 
        ActivityEventDispatcher.getInstance().subscribeForActivityEvents(this);  
        //check v3 billing
        v3IabHelper = new IabHelper(activity.getApplicationContext());
        // The setup outcome arrives in onIabSetupFinished, which continues with the inventory
        // query.
        v3IabHelper.startSetup(this);
    }
}
