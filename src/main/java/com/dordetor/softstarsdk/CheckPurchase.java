/*
 * Re-checks an owned Google Play in-app purchase with a pay server and consumes it. onStartCommand
 * reads the game and server ids from the intent and the uid from preferences, then asks the server
 * for the billing key; on auth 1 it creates and sets up IabHelper. inventoryListener takes the
 * first owned SKU, posts its order data with a signature to the verify endpoint and broadcasts the
 * raw reply. On a verified reply a second inventory query runs purchaseListener, which consumes
 * the purchase and reports revenue to Facebook app events, Google Analytics and AppsFlyer. The
 * fields gameId, uid, serverId, sku and billingHelper are shared between these callbacks.
 */
package com.dordetor.softstarsdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPurchase extends Service {
	/**
	 * MD5 of the string's default-charset bytes as 32 lowercase hex digits; an exception returns
	 * an empty string.
	 */
	private static final String md5Hex(String string) {
		try {
		    MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(string.getBytes());
			byte digest[] = messageDigest.digest();
			StringBuilder md5Hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) md5Hex.append(String.format("%02X", digest[i]));
			return md5Hex.toString().toLowerCase();
		} catch (Exception exception) {
			return "";
		}
	}
	@Nullable	@Override
	public IBinder onBind(final Intent intent) { return null; }
	/* Receive Servic Data */
	private String gameId;
	private String uid;
	private String serverId;
	private String orderToken;
	private String sku;
	private String payUrl;
	/**
	 * Created once per instance in the key callback; because of the null check there, later start
	 * commands reuse it and skip setup.
	 */
	IabHelper billingHelper;
	private AppEventsLogger eventsLogger;
	private Tracker tracker;
	private final boolean testMode = AnalyticsApplication.isDebug();
	/**
	 * First inventory pass: finds an owned purchase and asks the pay server to verify it.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			if (BuildConfig.DEBUG) {
				Log.d("Billing", "Query inventory result : " + result);
			}	
			
			// A failed query only logs and returns; the service is not stopped here.
			if (result.isFailure()) {
				if (BuildConfig.DEBUG) {
					Log.e("Billing", "Failed to query inventory1: " + result);
				}	
				return;
			}
			
			// Get SKU List
			final List<String> addSku = new ArrayList<String>(inventory.mPurchaseMap.keySet());
			if (BuildConfig.DEBUG) {
				Log.d("Billing", "show owned sku : " + addSku);
			}
			
			if(addSku.size() > 0){
				if (BuildConfig.DEBUG) {
					Log.d("Billing", "show owned sku(0) : " + addSku.get(0));
				}
				sku = addSku.get(0);
			}
		
			// Get Purchase List
			final Purchase gasPurchase = inventory.getPurchase(sku);
			if (BuildConfig.DEBUG) {
				Log.d("Billing", "show Purchase : " + gasPurchase);
			}
			
			if (gasPurchase != null) {
				if (BuildConfig.DEBUG) {
					Log.d("Billing", "mInventoryListener log show gasPurchase : " + gasPurchase);
				}
				
				// SkuCode and FacPayID both take the purchase's SKU.
				final String SkuCode = gasPurchase.mSku;
				final String Package = gasPurchase.mPackageName;
				final String GoogleOrderID = gasPurchase.mOrderId;
				final String Token = gasPurchase.mToken;
				final String FacPayID = gasPurchase.mSku;
				if (BuildConfig.DEBUG) {
					Log.d("Billing", "Order success,SKU=" + SkuCode + ",PackageName=" + Package + ",GoogleOrderID=" + GoogleOrderID);
				}
				// If a put throws, the object keeps the fields added so far and is still sent as
				// Desc.
				final JSONObject FacDesc = new JSONObject();
				try {
					FacDesc.put("PackageName",Package);
					FacDesc.put("FacOid",GoogleOrderID);
					FacDesc.put("FacToken",Token);
					FacDesc.put("FacPayID",FacPayID);
				} catch (final JSONException ex) {
					ex.printStackTrace();
				}

				/* sign#1 */
				final String UID = uid;
				final String SECOND_SECRET = "YOUR_PAY_SIGN_KEY";
				final String GameID = gameId;
				final String TIMECALL = String.valueOf(System.currentTimeMillis() / 1000L);
				final String OrderID = orderToken;
				// The verify sign hashes UID, secret, GameID, timecall and OrderID joined in that
				// order.
				final String sign = md5Hex(
				UID + SECOND_SECRET + GameID + TIMECALL + OrderID);

				/* String Concat #2 */
				String params = "";
				params += "?" + "Uid" + "=" + UID;
				params += "&" + "GameID" + "=" + GameID;
				params += "&" + "OrderID" + "=" + OrderID;
				params += "&" + "PaySite" + "=" + "Mobile";
				params += "&" + "timecall" + "=" + TIMECALL;
				params += "&" + "ServerID" + "=" + serverId;
				params += "&" + "sign" + "=" + sign;
				params += "&" + "Desc" + "="  +FacDesc;

				/* Verify purchase #2 */
				if(testMode){
					payUrl = "https://pay-test.example/pay/google/verify/"; 
				}else{
					payUrl = "https://pay.example/pay/google/verify/"; 
				}
				
				final Future<String> GameStatus = Ion
				.with(CheckPurchase.this)
				.load("POST", payUrl + params)
				.asString();
				
				GameStatus.setCallback(new FutureCallback<String>() {
					@Override
					public final void onCompleted(final Exception e, final String result) {
						// The raw reply is broadcast before parsing, so receivers of this action
						// get it even when the parsing below fails.
						final Intent S_intent = new Intent();
						S_intent.putExtra("RESULT", result);
						S_intent.setAction("com.dordetorSDK.SDK_CHECKPURCHASED");
						sendBroadcast(S_intent);
						
						try {
							final JSONObject reader = new JSONObject(result);
							final String _AUTH = reader.getString("auth");
							// auth 1 starts a second inventory query for purchaseListener and then
							// calls stopSelf; auth 0 just stops; any other number leaves the
							// service running, and non-numeric auth throws and stops it via the
							// catch.
							if (Integer.valueOf(_AUTH) == 1) {
								billingHelper.queryInventoryAsync(purchaseListener);
								reader.getString("desc");
								stopSelf();
							} else if(Integer.valueOf(_AUTH) == 0) {
								reader.getString("desc");
								stopSelf();
							}
						} catch (final Exception ex) {
							if (BuildConfig.DEBUG) {
								Log.e("Billing", "Exception : " + ex);
							}
							stopSelf();
						}
					}
				});
			}else{
				stopSelf();
			}
		}
	};
	
	/**
	 * Second inventory pass after the server has accepted the purchase: consumes it and sends
	 * revenue events.
	 */
	IabHelper.QueryInventoryFinishedListener purchaseListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public final void onQueryInventoryFinished(final IabResult result,
							final Inventory inventory) {
			if (result.isFailure()) {
				if (BuildConfig.DEBUG) {
					Log.e("Billing", "Failed to query inventory: " + result);
				}
				return;
			}
			
			// Check for purchase delivering
			Purchase gasPurchase = inventory.getPurchase(sku);
			if (gasPurchase != null) {
				// Consumption is asynchronous; consumeListener handles its outcome while the
				// reporting below runs at once.
				billingHelper.consumeAsync(inventory.getPurchase(sku),
				consumeListener);
				
				// Price text is split on "$" and the part after it has commas removed, e.g.
				// "NT$1,290" gives "1290" and 1290.0; a price with no "$" leaves RVD at 0.
				double RVD = 0;
				final String param = inventory.getSkuDetails(sku).mPrice;
				final String CUR = inventory.getSkuDetails(sku).h;
				
				final String[] split = param.split("\\$");
				if(split.length>1) {
					split[1] = split[1].replace(",", "");
					RVD = Double.parseDouble(split[1]);
				}
				BigDecimal bigDecimal = null;
				bigDecimal = BigDecimal.valueOf(RVD);
				Currency currency = null;
				currency = Currency.getInstance(CUR);
				eventsLogger.logPurchase(bigDecimal, currency);
					
				// The Analytics product uses gameId as id and sku as name and category, with
				// quantity 1 at price RVD; the transaction id is gameId too.
				final Product product = new Product()
				.setId(gameId)
				.setName(sku)
				.setCategory(sku)
				.setBrand("ExampleGames")
				.setVariant("Normal")
				.setPrice(RVD)
				.setQuantity(1);

				final ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
				.setTransactionId(gameId)
				.setTransactionAffiliation("Google Store - Online")
				.setTransactionRevenue(RVD);


				final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
				final AnalyticsApplication application = (AnalyticsApplication) getApplication();
				// A tracker keyed by gameId is fetched from the application; the hit's currency is
				// fixed to TWD.
				tracker = application.getTracker(gameId);
				tracker.setScreenName("SDKPurchase success");
				tracker.set("&cu","TWD");
				tracker.send(builder.build());

				AppsFlyerLib.getInstance().setCurrencyCode("TWD");
				final Map<String, Object> eventValue = new HashMap<String, Object>();
				// Revenue is cast to float; the same event map is sent twice, once as the standard
				// purchase event and once under the SKU as event name.
				eventValue.put(AFInAppEventParameterName.REVENUE, (float)RVD);
				eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, gasPurchase.mItemType);
				eventValue.put(AFInAppEventParameterName.CONTENT_ID, gameId);
				eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
				AppsFlyerLib.getInstance().trackEvent(CheckPurchase.this, AFInAppEventType.PURCHASE, eventValue);
				AppsFlyerLib.getInstance().trackEvent(CheckPurchase.this, sku, eventValue);
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public final void onConsumeFinished(final Purchase gasPurchase,
		final IabResult result) {
			if (BuildConfig.DEBUG) {
				Log.e("Billing", "Consumption finished. Purchase: " + gasPurchase + ", result: " + result);
			}
			
			// Consume results are ignored when no helper exists.
			if ((billingHelper == null))
			return;
			
			if (!result.isSuccess()) {
				if (BuildConfig.DEBUG) {
					Log.e("Billing", "Error while consuming: " + result);
				}
				stopSelf();
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		// A new Facebook logger is made on every start command.
		eventsLogger = AppEventsLogger.newLogger(this);
		/* Get Parameter */
		
		final Bundle extras = intent.getExtras();

		/* Get Game ID */
		this.gameId = extras.getString("GAME_ID");
		
		/* Get UID */
		final SharedPreferences prefs = getSharedPreferences("Preference", 0);
		// LoginType 4 reads Uid, 7 reads Uid_7, and every other type falls back to Uid_0, so uid
		// is always assigned.
		final int type = prefs.getInt("LoginType", 0);
		if (type == 4) {
		    this.uid = prefs.getString("Uid", "");
		}else if(type == 7) {
			this.uid = prefs.getString("Uid_7", "");
		}else{
			this.uid = prefs.getString("Uid_0", "");
		}
		
		/* Get Server ID */
		this.serverId = extras.getString("server_id");
		
		/* sign #1 */
		final String SECOND_SECRET = "YOUR_PAY_SIGN_KEY";
		final String GameID = gameId;
		final String TIMECALL = String.valueOf(System.currentTimeMillis() / 1000L);
		// The key request sign hashes only secret, GameID and timecall, in that order.
		final String sign = md5Hex(SECOND_SECRET + GameID + TIMECALL);

		/* Concat Param #2 */
		String params = "";
		params += "?" + "GameID" + "=" + GameID;
		params += "&" + "timecall" + "=" + TIMECALL;
		params += "&" + "sign" + "=" + sign;
		if (BuildConfig.DEBUG) {
			Log.d("Billing", "get GameID : " + this.gameId);
		}
		/* Check Status #2 */
		if(testMode){
			payUrl = "https://pay-test.example/pay/google/key/"; 
		}else{
			payUrl = "https://pay.example/pay/google/key/"; 
		}
		// The key fetch is asynchronous; onStartCommand returns before it completes, and billing
		// setup happens in the callback.
		final Future<String> GameStatus2 = Ion.with(this).load("POST", payUrl + params).asString();
		GameStatus2.setCallback(
			new FutureCallback<String>() {
				@Override
				public final void onCompleted(final Exception ex, final String result) {
					try {
						final JSONObject reader = new JSONObject(result);
						final String _AUTH = reader.getString("auth");
						
						// On auth 1 the desc text is the key passed to IabHelper.
						if (Integer.valueOf(_AUTH) == 1) {
							final String _DESC = reader.getString("desc");
							
							final String rawKey = _DESC;
							
							// Setup and the first inventory query run only when no helper exists
							// yet; a later start command with a helper already present does
							// nothing after the key reply.
							if (billingHelper == null) {
								billingHelper = new IabHelper(CheckPurchase.this, rawKey);
								billingHelper.a();
								
								// Get Google Purchase Report
								billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
									@Override
									public void onIabSetupFinished(IabResult result) {
										// A failed setup is only logged; the service is not
										// stopped.
										if (!result.isSuccess()) {
											if (BuildConfig.DEBUG) {
												Log.e("Billing", "In-app Billing setup failed: " + result);
											}
										}else{
											if (BuildConfig.DEBUG) {
												Log.d("Billing", "result = " + result);
												Log.d("Billing", "result.getResponse = " + result.mResponse);
											}
											
											billingHelper.queryInventoryAsync(inventoryListener);
										}
									}
								});
							}
						}else if(Integer.valueOf(_AUTH) == 0) {
							reader.getString("desc");
							stopSelf();
						}
					} catch (final Exception ex2) {
						if (BuildConfig.DEBUG) {
							Log.e("Billing", "Exception : " + ex2);
						}
						stopSelf();
					}
				}
			}
		);
		return super.onStartCommand(intent, flags, startId);
	}
}
