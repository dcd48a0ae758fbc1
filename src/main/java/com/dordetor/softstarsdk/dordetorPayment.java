/*
 * Hosts a full-screen WebView payment page and, for Google Play orders, carries the order through
 * the in-app billing helper and a server verify call. onCreate reads the channel and game ID from
 * the launch intent, picks the stored uid and token by login type, signs the query with MD5 and
 * loads the page. The page answers through the JavaScript bridge with Base64 JSON; for channel "G"
 * the bridge builds an IabHelper and hands it purchaseListener, whose success path posts the
 * purchase to the verify endpoint. The bridge sets shared fields (productId, orderId, uid,
 * billingHelper) that every later billing callback reads. Results are broadcast with the SDK
 * payment result action, and each MessageDialog closes the activity on confirm.
 */
package com.dordetor.softstarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金流串接
 */
public class dordetorPayment extends Activity implements MessageDialog.DialogActionListener
{
	//金流回傳值
	private String 				authResult		= "";
	/**
	 * Facebook logger created in onCreate and used only when a verified purchase is reported.
	 */
	private AppEventsLogger appEventsLogger;
	private WebView 			webView;
	private Button 				cancelButton;
	/**
	 * Every dialog built here gets this activity as its confirm listener, so confirming any
	 * message ends the payment screen.
	 */
	MessageDialog dialog;
	/**
	 * Shown before each long step and dismissed by the callback that ends it; those callbacks
	 * assume it was already shown.
	 */
	ProgressDialog	progressDialog;
    
    // Google In-app Billing
    IabHelper 		billingHelper;

    /**
     * productId and facPayId hold the same value once the bridge runs, and uid is overwritten by
     * the Uid the page returns, so later signatures use the page's value.
     */
    private String					productId, gameId, googleKey, facPayId, orderId, uid, token, verifyUrl, serverId, chaName;
    /**
     * Resource IDs looked up by name at runtime instead of through R constants.
     */
    private int						layoutId, webViewId, cancelButtonId;
    
    /**
     * Stays null until a verified purchase is reported; onDestroy checks for that.
     */
    private Tracker					tracker;
    
    /**
     * onCreate replaces this default with the "PayTag" extra; if that extra is absent payTag
     * becomes null, and the bridge's equals call then throws into its catch, which finishes the
     * activity.
     */
    private String payTag = "G";
    
    /**
     * Chosen once when the activity is built; it picks the test or production host for both the
     * page and the verify endpoint.
     */
    private boolean useTestServer = AnalyticsApplication.isDebug();
    
    /**
     * MD5 hash of a string.
     * @param $s string to hash.
     * @return lowercase hex MD5 value, or an empty string on failure.
     */
    private static final String md5(String $s)
    {
        // Any exception, including an unavailable digest, is turned into an empty string instead
        // of propagating.
        try
        {
            String s = "";
            // The algorithm name is matched case-insensitively, so "md5" gives the standard MD5
            // digest of 16 bytes.
            MessageDigest m = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so non-ASCII input hashes the same only
            // where the server uses the same encoding.
            m.update($s.getBytes());
            byte[] b = m.digest();
            for (int i = 0; i < b.length; i++)
            {
                // Each byte becomes two uppercase hex digits, so 16 bytes give 32 characters; for
                // example a byte of 0x0A gives "0A".
                s += String.format("%02X", b[i]);
            }
             
            // Lowercased at the end, so that "0A" is returned as "0a".
            return s.toLowerCase();
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    @Override
    public final void onConfirm()
    {
        // Dismisses before finishing so the dialog window is not left attached to a finishing
        // activity.
        dialog.dismiss();
        finish();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Until the bridge creates the helper, results return here without reaching Activity's
		// default handling.
		if (billingHelper == null) return;
        
		// Pass on the activity result to the helper for handling
        if (!billingHelper.a(requestCode, resultCode, data))
        {
            // Runs only when the helper's handler returns false for this result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
    @Override
    protected void onCreate(Bundle iSavedInstanceState)
    {
        super.onCreate(iSavedInstanceState);
        // Window features must be requested before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The launch intent must carry extras, because the bundle is dereferenced without a null
        // check.
        Bundle b = getIntent().getExtras();
        payTag  = b.getString("PayTag");
        gameId  = b.getString("GAME_ID");
        
        //設定玩家ID與Token
        SharedPreferences preferences = getSharedPreferences("Preference", 0);
        // A missing LoginType defaults to 0. Login type 4 reads "Uid", 7 reads "Uid_7" and any
        // other value reads "Uid_0".
        int loginType = preferences.getInt("LoginType", 0);
		
		String jk = "Uid";
		if(loginType == 4){
			jk = "Uid";
		}else if(loginType == 7){
			jk = "Uid_7";
		}else{
			jk = "Uid_0";
		}
		// An absent entry yields an empty uid, which still goes into the signature and the query.
		uid = preferences.getString(jk, "");
		
        // Reads the same preference file again to choose the token key, using the same 4 / 7 /
        // other mapping as the uid.
        SharedPreferences preferences2 = getSharedPreferences("Preference", 0);
        jk = "Token";
        loginType = preferences2.getInt("LoginType", 0);
		if(loginType == 4){
			jk = "Token";
		}else if(loginType == 7){
			jk = "Token_7";
		}else{
			jk = "Token_0";
		}
		
        token = preferences2.getString(jk, "");
        
        serverId = b.getString("server_id");
    	chaName  = b.getString("chaname");
    	
    	//Facebook
    	appEventsLogger = AppEventsLogger.newLogger(this);
    	
        // The host app must ship a layout named sdk_payment_layout containing views named webView
        // and btnCancel, or the lookups below find nothing.
        layoutId = getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName());
        setContentView(layoutId);
        
        webViewId = getResources().getIdentifier("webView", "id", getPackageName());
        cancelButtonId = getResources().getIdentifier("btnCancel", "id", getPackageName());
        
        webView = (WebView) findViewById(webViewId);
        cancelButton = (Button) findViewById(cancelButtonId);
        
        String url = "";
        
		long timecall = System.currentTimeMillis() / 1000L;
		// The parts are joined without separators: uid, sign key, gameId, Unix seconds, payTag.
		// For uid "u1", game "g", time 1000 and tag "G" the hashed text is "u1" + key + "g1000G",
		// and the server must build the same text.
		String signature = md5(uid + "YOUR_SIGN_KEY" + gameId + String.valueOf(timecall) + payTag);
        
    	// Values are appended as they are, without URL encoding, so the page receives them exactly
    	// as stored.
    	url += "?Uid=" + uid;
    	url += "&GameID=" + gameId;
    	url += "&ChannelID=" + payTag;
    	url += "&ServerID=" + serverId;
    	url += "&chaname=" + chaName;
    	url += "&PaySite=Mobile";
    	url += "&Toek=" + token;
    	url += "&timecall=" + String.valueOf(timecall);
    	url += "&sign=" + signature;
    	
    	// Clearing the cache makes each launch fetch the payment page fresh.
    	webView.clearCache(true);
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setBuiltInZoomControls(true);
    	webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page reaches the bridge as objResult.showResult(base64Json); JavaScript must be
		// enabled on the line above for that call to work.
		webView.addJavascriptInterface(new JsResultBridge(), "objResult");
		
        webView.setWebViewClient(new WebViewClient()
        {
			@Override
        	public void onPageFinished(WebView view, String url)
        	{
				if(url.contains("https://pay.example/pay/google/askpay"))
				{
				}
				super.onPageFinished(view, url);
        	}
        });
        
        // The query string is appended after the index path, which ends in a slash.
        if(useTestServer)
        {
        	webView.loadUrl("https://pay-test.example/mobile_main/index/" + url);
        }
        else
        {
        	webView.loadUrl("https://pay.example/mobile_main/index/" + url);
        }
        
        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				// Cancelling reports RESULT_OK just as a normal close does, so callers cannot tell
				// a cancel from the result code alone.
				setResult(RESULT_OK);
				finish();
			}            });
    }
	
	@Override
    public void onDestroy()
    {
        // The helper is torn down after the activity's own destroy handling.
        super.onDestroy();
        if (billingHelper != null)
        {
        	try
        	{
        		// An IllegalArgumentException from the helper's call is caught and ignored so that
        		// teardown finishes.
        		billingHelper.b();
        	}
        	catch (IllegalArgumentException e)
        	{
				e.getMessage();
			}
        }
        // Nulling the helper is what consumeListener checks to learn the activity has been
        // destroyed.
        billingHelper = null;
        
        // Clears the screen name set when a purchase was reported.
        if(tracker != null) tracker.setScreenName(null);
    }
    
    /**
     * Called from page JavaScript on a WebView thread, not the UI thread; its dialogs and helper
     * setup start from there.
     */
    final class JsResultBridge
    {
    	@JavascriptInterface
        public final void showResult(String $result)
    	{
    		String resultTXT = "";
    		// Expects standard Base64 text that decodes to UTF-8 JSON.
    		byte[] decode = Base64.decode($result, Base64.DEFAULT);
    		try
    		{
    			// UTF-8 is always available, so this catch is not expected to run; if it did,
    			// resultTXT would stay empty and the JSON parse would fail.
    			resultTXT = new String(decode, "UTF-8");
			}
    		catch (UnsupportedEncodingException e)
    		{
				e.printStackTrace();
			}
    		
    		try
    		{
    			// The payload needs an "auth" field. Its "desc" is an object for channel "G" and a
    			// string for channel "A" and for failures.
    			JSONObject result = new JSONObject(resultTXT);
    			String auth = result.getString("auth");
    			
    			// auth must be numeric text; anything else makes Integer.valueOf throw into the
    			// catch, which finishes the activity.
    			authResult = auth;
    			//成功
                if(Integer.valueOf(authResult).intValue() == 1)
                {
                	if(payTag.equals("G")) //google
                	{
                		// desc must hold FacPayID, OrderID, Uid and GoogleKey; a missing key
                		// throws and closes the activity.
                		JSONObject desc = result.getJSONObject("desc");
                		
                		facPayId = desc.getString("FacPayID");
                		productId = facPayId;
                		orderId = desc.getString("OrderID");
                		uid = desc.getString("Uid");
                		googleKey = desc.getString("GoogleKey");
                		// The GoogleKey from the page is passed as the helper's constructor key,
                		// and the same value later fills the purchaseToken field of the local
                		// JSON.
                		billingHelper = new IabHelper(dordetorPayment.this, desc.getString("GoogleKey"));    
                		billingHelper.a();
                		// The listener below runs later, so orderId, productId and googleKey must
                		// already be set before this call.
                		billingHelper.a(new IabHelper.OnIabSetupFinishedListener()
                		{
                			@Override
                		    public final void a(IabResult result)
                            {
                				 if (!result.a())
                                 {
                                	 new StringBuilder("In-app Billing setup failed: ").append(result);
                                 }
                				 else
                				 {
                					 new StringBuilder("Order PID=").append(facPayId).append(",OrderID=").append(orderId);
                                	 
                                	 if(payTag.equals("A")) cancelButton.setEnabled(false);
                                	 
                                	 // Local copies of the shared fields are taken at the moment
                                	 // setup completes.
                                	 String packageName = getPackageName();
                                	 String _orderId = orderId;
                                	 String _productId = productId;
                                	 String _googleKey = googleKey;
                                	 long tt = System.currentTimeMillis() / 1000L;
                                	 
                                	 JSONObject _tmp_result = new JSONObject();
                                	 try
                                	 {
                                		 _tmp_result.put("orderId", _orderId);
                                		 _tmp_result.put("packageName", packageName);
                                		 _tmp_result.put("productId", _productId);
                                		 _tmp_result.put("purchaseTime", String.valueOf(tt));
                                		 _tmp_result.put("purchaseState", "0");
                                		 _tmp_result.put("developerPayload", _productId);
                                		 _tmp_result.put("purchaseToken", _googleKey);
                                	 }
                                	 catch (JSONException e)
                                	 {
                                		 e.printStackTrace();
                                	 }
                                	 
                                	 // Shown before the helper receives purchaseListener;
                                	 // purchaseListener dismisses it as its first step.
                                	 progressDialog = ProgressDialog.show(dordetorPayment.this, "訂單建立中", "請稍候");
                                    // facPayId is passed twice, once as the product ID and once in
                                    // the fourth argument, which the local JSON labels
                                    // developerPayload.
                                    billingHelper.a(dordetorPayment.this, facPayId, purchaseListener, facPayId);
                				}
                            }
                            });
                			// Returns at once; everything after this point happens in the
                			// listeners.
                			return;
                	}
                	else if(payTag.equals("A"))
                	{
                		// Channel "A" needs no billing: the decoded text is broadcast unchanged
                		// and the page's desc string is shown.
                		Intent mIntent = new Intent();
    					Bundle bun = new Bundle();
    					bun.putString("RESULT",resultTXT);
    					mIntent.putExtras(bun);
    					mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
    					sendBroadcast(mIntent);
                		
    					String msg = result.getString("desc");
    					String title = "遊戲儲值";
                	    dialog = new MessageDialog(dordetorPayment.this, title, msg);
                	    dialog.confirmListener = dordetorPayment.this;
                	    dialog.show();
                	    return;
                	}
                }
                else if(Integer.valueOf(authResult).intValue() == 0) //失敗
    			{
                	// auth 0 is a failure reported by the page; its desc string is shown and
                	// confirming closes the activity.
                	String resultTxt = "";
                	resultTxt = result.getString("desc");
                	
                	String title = "遊戲儲值";
                    dialog = new MessageDialog(dordetorPayment.this, title, resultTxt);
                    dialog.confirmListener = dordetorPayment.this;
                    dialog.show();
    			}
    			// Any other auth value, or a channel other than "G" or "A", ends here with no
    			// dialog and the page stays open.
    			return;
    		}
    		catch (Exception e)
    		{
    			// A malformed payload closes the activity without any message.
    			finish();
    			return;
            }
    	}
    }
    
    // Consumes the purchased item and reports the purchase to the analytics services
    IabHelper.QueryInventoryFinishedListener purchaseQueryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Runs only after the server has confirmed a purchase, so analytics report verified sales
        // alone.
        @Override
        public final void a(IabResult result, Inventory inventory)
        {
            // Is it a failure?
            if (result.b())
            {
                // Query failures are dropped silently and leave the activity open.
                new StringBuilder("Failed to query inventory: ").append(result);
                return;
            }
            
            // Looks the purchase up by the shared productId the bridge set; a null result skips
            // both the helper call and the reporting.
            Purchase purchase = inventory.b(productId);
            if(purchase != null)
            {
                // Passes the owned purchase and consumeListener to the helper before the analytics
                // reports below.
                billingHelper.a(inventory.b(productId), consumeListener);
                
                double prices = 0;
                String localizedPrice 	= inventory.a(productId).d;
                String currency			= inventory.a(productId).h;
                
                // The price is taken from the localized string by splitting on "$". For "NT$1,200"
                // the parts are "NT" and "1,200", the comma is removed and prices becomes 1200.0;
                // a string without "$" leaves prices at 0.
                String[] prices_array 	= localizedPrice.split("\\$");               	
                if(prices_array.length > 1)
                {
                	prices_array[1] = prices_array[1].replace(",", "");
                	// Text after the first "$" must be a plain number once commas are removed, or
                	// parseDouble throws.
                	prices = Double.parseDouble(prices_array[1]);
                }
                
                //Facebook
                appEventsLogger.logPurchase(BigDecimal.valueOf(prices), Currency.getInstance(currency));
                
                // Google Analytics ecommerce hit
                Product product = new Product()
	                .setId(gameId)
	                .setName(productId)
	                .setCategory(productId)
	                .setBrand("ExampleStudio")
	                .setVariant("Normal")
	                .setPrice(prices)
	                .setQuantity(1);

                // gameId serves as the transaction ID, so every purchase of a game shares one
                // transaction ID.
                ProductAction action = new ProductAction("purchase")
                	.setTransactionId(gameId)
                	.setTransactionAffiliation("Google Store - Online")
                	.setTransactionRevenue(prices);
	            
                HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(action);
	        	
                // The cast requires the host application class to be AnalyticsApplication.
                AnalyticsApplication application = (AnalyticsApplication) getApplication();
	        	// Kept in the field so onDestroy can reset the screen name.
	        	tracker = application.getTracker(gameId);
	        	tracker.setScreenName("SDKPurchase success");
	        	tracker.set("&cu", "TWD");
	        	tracker.send(screenViewBuilder.build());
				
	        	//AppsFlyer
	        	AppsFlyerLib.getInstance().setCurrencyCode("TWD");
	            Map<String, Object> eventPurchase = new HashMap<String, Object>();
	            // Revenue is passed as a float, narrowed from the double parsed above.
	            eventPurchase.put(AFInAppEventParameterName.REVENUE, (float)prices);
	            eventPurchase.put(AFInAppEventParameterName.CONTENT_TYPE, purchase.a);
	            eventPurchase.put(AFInAppEventParameterName.CONTENT_ID, productId);
	            eventPurchase.put(AFInAppEventParameterName.CURRENCY, "TWD");
	            AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, AFInAppEventType.PURCHASE, eventPurchase);
	            // Sends the same parameters twice, once as the standard purchase event and once
	            // under an event named after the product ID.
	            AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, productId, eventPurchase);
            }
        }
    };
	
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
    {
		@Override
		public final void a(Purchase purchase, IabResult result)
        {
			// Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;
            if (!result.a())
            {
                new StringBuilder("Error while consuming: ").append(result);
                // A failed consume closes the activity; on success it stays open behind the server
                // result dialog.
                finish();
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public final void a(IabResult result, Purchase purchase)
        {
        	// Assumes the bridge showed the progress dialog before handing this listener to the
        	// helper.
        	progressDialog.dismiss();
        	
            if (result.b())
            {
                new StringBuilder("Error purchasing: ").append(result);
                new StringBuilder("result.getResponse() : ").append(result.a);
                
                // Codes 6, 7 and -1005 get their own handling; every other failure just closes the
                // activity.
                if(result.a == 6)
                {
                	String msg = "Google儲值出現錯誤，請洽客服";
                	String title = "遊戲儲值";
            		dialog = new MessageDialog(dordetorPayment.this, title, msg);
            	    dialog.confirmListener = dordetorPayment.this;
                	dialog.show();
                }
                else if(result.a == 7)
                {
                	// item is already owned
                	if(purchase != null)
                	{
                		// The owned item is handed to the helper with consumeListener only when
                		// its SKU matches productId; otherwise nothing happens and the activity
                		// stays open.
                		new StringBuilder("item is already owned : ").append(purchase.d);
                		// consume the item
                    	if(purchase.d.equals(productId))
                    	{    
                    		billingHelper.a(purchase, consumeListener);
                    	}
                	}
                	else
                	{
                		// With no purchase object, the helper gets restoreQueryListener to find
                		// the owned item and have it verified.
                		billingHelper.a(restoreQueryListener);
                		return;
                	}
                }
                else if(result.a == -1005)
                {
                	//User canceled
        			Intent mIntent = new Intent();
        			Bundle bun = new Bundle();
        			// Broadcasts a fixed JSON result with auth "0", so a cancel reaches the game
        			// in the same form as a server failure.
        			bun.putString("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
        			mIntent.putExtras(bun);
        			mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
        			sendBroadcast(mIntent);
        			finish();
                }
                else
                {
                	finish();
                }
                
                return;
            }
            else if (purchase != null)
            {
            	// Shown again for the verify request and dismissed in the HTTP callback.
            	progressDialog = ProgressDialog.show(dordetorPayment.this, "訂單處理中", "請稍候");
            	String packageName = purchase.c;
           	 	String facOid = purchase.b;
           	 	String googleKey = purchase.h;
           	 	// These locals shadow the fields of the same names; the query below uses the uid
           	 	// and orderId fields from the bridge.
           	 	String productId = purchase.d;
           	 	JSONObject desc = new JSONObject();
         		try
           	 	{
           	 		desc.put("PackageName", packageName);
           	 		desc.put("FacOid", facOid);
         			desc.put("FacToken", googleKey);
         			desc.put("FacPayID", productId);
           	 	}
           	 	catch (JSONException e)
                {
                    e.printStackTrace();
                }
         		
         		String signature = "";
         		
         		long timecall = System.currentTimeMillis() / 1000L;
            	// This signature ends with orderId, where the page signature in onCreate ends with
            	// payTag.
            	signature = md5(uid + "YOUR_SIGN_KEY" + gameId + String.valueOf(timecall) + orderId);
            	
            	String query = "";
            	query += "?Uid=" + uid;
        		query += "&GameID=" + gameId;
        		query += "&OrderID=" + orderId;
        		query += "&PaySite=" + "Mobile";
        		query += "&timecall=" + String.valueOf(timecall);
        		query += "&ServerID=" + serverId;
        		query += "&sign=" + signature;
           	 	// The Desc JSON is appended raw, without URL encoding.
           	 	query += "&Desc=" + desc.toString();
           	 	
           	 	//---http---
           	 	verifyUrl = useTestServer ? "https://pay-test.example/pay/google/verify/" : "https://pay.example/pay/google/verify/";
           	 	
           	 	// Everything is sent as URL query parameters on a POST with no body.
           	 	Ion.with(dordetorPayment.this)
       	        .load("POST", verifyUrl + query)
       	        .asString()
       	        .setCallback(new FutureCallback<String>()
       	        {
       	        	@Override
       	        	public void onCompleted(Exception e, String result)
       	        	{
       	        		// Dismissed before parsing, so every path below runs without the progress
       	        		// dialog.
       	        		progressDialog.dismiss();
       	        		
       	        		Intent mIntent = new Intent();
            			Bundle bun = new Bundle();
            			// The raw response is broadcast even when the request failed; in that case
            			// result is null and the parse below throws into the catch.
            			bun.putString("RESULT", result);
            			mIntent.putExtras(bun);
            			mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
            			sendBroadcast(mIntent);
       	        		
            			try
                		{
                			JSONObject mresult = new JSONObject(result);
                			String auth = mresult.getString("auth");
                			
                			// auth 1 means the server accepted the purchase; the helper then gets
                			// purchaseQueryListener, which hands the item on for consuming and
                			// reporting.
                			if(Integer.valueOf(auth).intValue() == 1)
                            {
                				billingHelper.a(purchaseQueryListener);
                				
                				String msg = mresult.getString("desc");
                				String title  = "遊戲儲值";
                				dialog = new MessageDialog(dordetorPayment.this, title, msg);
                				dialog.confirmListener = dordetorPayment.this;
                				dialog.show();
                                return;
                            }
                            else if(Integer.valueOf(auth).intValue() == 0)
                            {
                            	String msg = mresult.getString("desc");
                            	String title  = "遊戲儲值";
            	                dialog = new MessageDialog(dordetorPayment.this, title, msg);
            	                dialog.confirmListener = dordetorPayment.this;
            	                dialog.show();
                            	return;
                            }
                			// Other auth values leave the activity open with no message.
                			return;
            			}
                		catch (Exception ex)
                		{
                			//失敗
                			String msg = "連線失敗，請洽客服";
            				// Network or parse failures show a generic contact-support message
            				// under a different title than the server results.
            				String title  = "購買";
            				dialog = new MessageDialog(dordetorPayment.this, title, msg);
            				dialog.confirmListener = dordetorPayment.this;
            				dialog.show();
                        	return;
                		}
       	        	}
       	        });
            }
        }
    };
    
    // Re-verifies an already owned purchase when the purchase flow reports it as owned
    IabHelper.QueryInventoryFinishedListener restoreQueryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Used only when a purchase attempt reports code 7 with no purchase object.
        @Override
        public final void a(IabResult result, Inventory inventory)
        {
        	// Builds the text but never logs or uses it.
        	new StringBuilder("Query inventory result : ").append(result);
            // Is it a failure?
            if (result.b())
            {
                new StringBuilder("Failed to query inventory1: ").append(result);
                return;
            }
            
            // Relies on the shared productId set by the bridge.
            Purchase purchase = inventory.b(productId);
            if(purchase != null)
            {
            	// From here on it repeats purchaseListener's success path: the same verify
            	// request, broadcast and dialogs.
            	progressDialog = ProgressDialog.show(dordetorPayment.this, "訂單處理中", "請稍候");
            	
            	String packageName = purchase.c;
           	 	String facOid = purchase.b;
           	 	String googleKey = purchase.h;
           	 	String productId = purchase.d;
           	 	JSONObject desc = new JSONObject();
         		try
           	 	{
           	 		desc.put("PackageName", packageName);
           	 		desc.put("FacOid", facOid);
         			desc.put("FacToken", googleKey);
         			desc.put("FacPayID", productId);
           	 	}
           	 	catch (JSONException e)
                {
                    e.printStackTrace();
                }
         		
         		String signature = "";
         		
         		long timecall = System.currentTimeMillis() / 1000L;
            	// Signed with the bridge's uid and orderId, the same as in purchaseListener.
            	signature = md5(uid + "YOUR_SIGN_KEY" + gameId + String.valueOf(timecall) + orderId);
            	
            	String query = "";
            	query += "?Uid=" + uid;
        		query += "&GameID=" + gameId;
        		query += "&OrderID=" + orderId;
        		query += "&PaySite=" + "Mobile";
        		query += "&timecall=" + String.valueOf(timecall);
        		query += "&ServerID=" + serverId;
        		query += "&sign=" + signature;
           	 	query += "&Desc=" + desc.toString();
           	 	
           	 	//---http---
           	 	verifyUrl = useTestServer ? "https://pay-test.example/pay/google/verify/" : "https://pay.example/pay/google/verify/";
           	 	
           	 	// Posts to the same verify endpoint chosen from useTestServer just above.
           	 	Ion.with(dordetorPayment.this)
       	        .load("POST", verifyUrl + query)
       	        .asString()
       	        .setCallback(new FutureCallback<String>()
       	        {
       	        	@Override
       	        	public void onCompleted(Exception e, String result)
       	        	{
       	        		progressDialog.dismiss();
       	        		
       	        		Intent mIntent = new Intent();
            			Bundle bun = new Bundle();
            			bun.putString("RESULT", result);
            			mIntent.putExtras(bun);
            			mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
            			sendBroadcast(mIntent);
       	        		
       	        		try
                		{
                			JSONObject mresult = new JSONObject(result);
                			String auth = mresult.getString("auth");
                			
                			if(Integer.valueOf(auth).intValue() == 1)
                            {
                				// On acceptance the helper again gets purchaseQueryListener for
                				// consuming and reporting.
                				billingHelper.a(purchaseQueryListener);
                				
                				String msg = mresult.getString("desc");
                				String title  = "遊戲儲值";
                				dialog = new MessageDialog(dordetorPayment.this, title, msg);
                				dialog.confirmListener = dordetorPayment.this;
                				dialog.show();
                                return;
                            }
                            else if(Integer.valueOf(auth).intValue() == 0)
                            {
                            	String msg = mresult.getString("desc");
                            	String title  = "遊戲儲值";
            	                dialog = new MessageDialog(dordetorPayment.this, title, msg);
            	                dialog.confirmListener = dordetorPayment.this;
            	                dialog.show();
                            	return;
                            }
                			// An auth value other than 0 or 1 ends without a dialog.
                			return;
            			}
                		catch (Exception ex)
                		{
                			//失敗
                			String msg = "連線失敗，請洽客服";
            				// Failure here shows the same generic message as purchaseListener.
            				String title  = "購買";
            				dialog = new MessageDialog(dordetorPayment.this, title, msg);
            				dialog.confirmListener = dordetorPayment.this;
            				dialog.show();
                        	return;
                		}
       	        	}
       	        });
            }
        }
    };
}
