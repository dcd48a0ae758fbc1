/*
 * Connects a host game to the SDK. The constructor splits the app key into a game id and an
 * optional pay tag and saves both in the "Preference" shared preferences. It also registers one
 * broadcast receiver for the SDK action strings and starts AppsFlyer tracking. The sdk_* methods
 * launch SDK activities or a service, passing the game id plus the server id and character name
 * stored earlier by setServerID and setChaname. Results come back as broadcasts, which the
 * receiver hands to the static listeners set through the set*Event methods. Portal calls go
 * through Ion as POST requests whose JSON replies carry "auth" and "desc" fields.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Also serves as the close listener for its own floating menu; OnCloseService below is a no-op, so
 * closing the menu notifies nothing further.
 */
public class dordetorCoreKit implements FloatMenuView.CloseListener {
   /**
    * Several methods reassign this field, but always to the same "Preference" file, so the value
    * read is the same either way.
    */
   private SharedPreferences prefs;
   Activity activity;
   private String serverId;
   private String charName;
   /**
    * Read once when the class loads; when true, every portal request in this class uses the test
    * hosts instead of the live ones.
    */
   private static boolean testMode = AnalyticsApplication.isTestServer();
   /**
    * Static, so every instance shares it; the most recently constructed kit decides the game id
    * and pay tag used by all of them.
    */
   private static String gameId;
   private static String appKey;
   private static String payTag;
   private String url;
   private Tracker mTracker;
   private AppEventsLogger fbLogger;
   private BroadcastReceiver receiver;
   /**
    * These listeners are static and the receiver calls them without checking, so a listener must
    * be set before its matching broadcast can arrive.
    */
   public static OnLoginEvent onLoginEvent;
   public static OnLogoutEvent onLogoutEvent;
   public static OnBuyEvent onBuyEvent;
   public static OnCheckPurchaseEvent onCheckPurchaseEvent;
   public static OnVersionEvent OnVersionEvent;
   public static OnGetServerListEvent onGetServerListEvent;
   /**
    * Holds the server's "desc" value from the last successful version check, later compared
    * numerically with localVersionCode.
    */
   String latestVersion;
   private int localVersionCode;
   /**
    * Static and filled only by sdk_fanpage from the portal reply, so it stays null until a fan
    * page request succeeds.
    */
   public static String fanpageurl;
   public dordetorCoreKit(Activity activity, String appKey) {
      // 初始化參數
      this.receiver = new BroadcastReceiver() {
         @Override
         public final void onReceive(Context context, Intent intent) {
            // The payment screens report back through this broadcast; the "RESULT" extra goes to
            // onBuyEvent unchanged.
            if ("com.dordetorSDK.SDK_PAYMENT_RESULT".equals(intent.getAction())) {
               String result = intent.getStringExtra("RESULT");

               dordetorCoreKit.onBuyEvent.onCompleted(result);
            }

            if ("com.dordetorSDK.SDK_CHECKPURCHASED".equals(intent.getAction())) {
               String result = intent.getStringExtra("RESULT");

               dordetorCoreKit.onCheckPurchaseEvent.onCompleted(result);
            }

            if ("com.dordetorSDK.GET_FBAPP_ID".equals(intent.getAction())) {
            }

            if ("com.dordetorSDK.FB_LOGIN_SUCCESS".equals(intent.getAction())) {
            }

            // Login success carries the "Guid" and "Token" extras straight through to
            // OnLoginEvent.onSuccess.
            if ("com.dordetorSDK.SDK_LOGIN_SUCCESS".equals(intent.getAction())) {
               String guid = intent.getStringExtra("Guid");
               String token = intent.getStringExtra("Token");

               dordetorCoreKit.onLoginEvent.onSuccess(guid, token);
            }

            if ("com.dordetorSDK.SDK_LOGIN_ERROR".equals(intent.getAction())) {
               String desc = intent.getStringExtra("desc");

               dordetorCoreKit.onLoginEvent.onError(desc);
            }

            // Matching is exact, so this action string must stay identical to the one registered
            // below and to whatever sender broadcasts it.
            if ("com.dordetorSDK.SDK_LOOUT".equals(intent.getAction())) {
               String logOut = intent.getStringExtra("LogOut");

               dordetorCoreKit.onLogoutEvent.onCompleted(logOut);
            }

            // sdk_versioncheck itself sends this action when the installed version is current, so
            // this branch is how the host learns the check passed.
            if ("com.dordetorSDK.SDK_VERSION_CHECK".equals(intent.getAction())) {
               String result = intent.getStringExtra("RESULT");

               dordetorCoreKit.OnVersionEvent.onCompleted(result);
            }

         }
      };
      this.activity = activity;
      dordetorCoreKit.appKey = appKey;
      // Splits the app key on the first-level underscores: "123_abc" gives game id "123" and pay
      // tag "abc". A key with no underscore sets only the game id and leaves payTag as it was.
      String[] segments = appKey.split("_");
      dordetorCoreKit.gameId = segments[0];
      this.prefs = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      // commit() writes synchronously, so the SDK activities started later can read these keys at
      // once.
      this.prefs.edit().putString("GameID", dordetorCoreKit.gameId).commit();
      // Reset on every construction, so createEasyTouchView shows no badge unless something sets
      // the flag to true after this point.
      this.prefs.edit().putBoolean("hasMessage", false).commit();
      if (segments.length > 1) {
         dordetorCoreKit.payTag = segments[1];
         this.prefs.edit().putString("PayTag", dordetorCoreKit.payTag).commit();
      }

      // Called for its side effect of storing the SDK version string in preferences; the return
      // value is ignored here.
      sdk_version();
      // Each call adds another filter for the same receiver, so that one onReceive handles every
      // action in this list.
      registerAppReceiver("com.dordetorSDK.FB_LOGIN_SUCCESS");
      registerAppReceiver("com.dordetorSDK.FB_LOGIN_CANCELED");
      registerAppReceiver("com.dordetorSDK.FB_LOGIN_ERROR");
      registerAppReceiver("com.dordetorSDK.FB_LOGIN_SUCCESS");
      registerAppReceiver("com.dordetorSDK.SDK_LOGIN_SUCCESS");
      registerAppReceiver("com.dordetorSDK.SDK_LOGIN_ERROR");
      registerAppReceiver("com.dordetorSDK.GET_FBAPP_ID");
      registerAppReceiver("com.dordetorSDK.SDK_PAYMENT_RESULT");
      registerAppReceiver("com.dordetorSDK.SDK_VERSION_CHECK");
      registerAppReceiver("com.dordetorSDK.SDK_LOOUT");
      registerAppReceiver("com.dordetorSDK.SDK_CHECKPURCHASED");

      // Starts AppsFlyer on the application, then turns off IMEI and Android ID collection.
      AppsFlyerLib.getInstance().startTracking(this.activity.getApplication());
      AppsFlyerLib.getInstance().setCollectIMEI(false); //停止收集IMEI
      AppsFlyerLib.getInstance().setCollectAndroidID(false);

      AppsFlyerLib.getInstance().sendDeepLinkData(this.activity);
   }

   private void registerAppReceiver(String action) {
      IntentFilter filter = new IntentFilter(action);
      // From API 33 a dynamic receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
      // limits delivery to broadcasts from this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.activity.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         // only senders holding this signature permission (this app) reach the receiver
         this.activity.registerReceiver(this.receiver, filter, this.activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
      }
   }

   /**
    * Null means the floating menu has not been built or has been closed; createEasyTouchView
    * builds it only in that state.
    */
   private FloatMenuView easyTouchView;
   // 創建easyTouch
   public void createEasyTouchView() {
      if (easyTouchView == null) {
         easyTouchView = new FloatMenuView(activity, this);
         final FloatMenuView view = easyTouchView;
         // The kit fills in FloatMenuView's fields directly, and buildMenu at the end depends on
         // all of them being set first.
         view.windowManager = (WindowManager) view.context.getSystemService(Context.WINDOW_SERVICE);
         Display defaultDisplay = ((Activity) view.getContext()).getWindowManager().getDefaultDisplay();
         view.rotation = defaultDisplay.getRotation();
         Point point = new Point();
         // getRealSize includes the system bars in the size, and it exists only from API 17, so
         // older devices fall back to getSize.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealSize(point);
         } else {
            defaultDisplay.getSize(point);
         }
         // The menu center starts at the screen midpoint, for example (540, 960) on a 1080x1920
         // display.
         view.menuX = point.x / 2;
         view.menuY = point.y / 2;
         view.screenHeight = point.y;
         view.screenWidth = point.x;
         // Two thirds of the shorter side: on 1080x1920 the shorter side is 1080, so menuSize is
         // 720.
         view.menuSize = (view.screenHeight > view.screenWidth ? view.screenWidth : view.screenHeight) * 2 / 3;
         // The layout and image view are looked up by name in the host package, so the app must
         // ship an "easy_touch_view" layout that has an "easy_touch_view_imageview" id.
         int layoutId = view.context.getResources().getIdentifier("easy_touch_view", "layout", view.context.getPackageName());
         int imageId = view.context.getResources().getIdentifier("easy_touch_view_imageview", "id", view.context.getPackageName());
         view.floatView = LayoutInflater.from(view.context).inflate(layoutId, null);
         view.floatIcon = (ImageView) view.floatView.findViewById(imageId);
         // The "1" badge appears only when hasMessage is true, and the constructor has just stored
         // false.
         if (view.prefs.getBoolean("hasMessage", false)) {
            view.badgeView = new BadgeView(view.context, view.floatIcon);
            view.badgeView.setText("1");
            view.badgeView.show();
         }
         view.floatView.setBackgroundColor(0);
         view.floatView.setOnTouchListener(view.touchListener);
         view.layoutParams = new WindowManager.LayoutParams();
         view.layoutParams.type = 2;
         view.layoutParams.flags = 1064;
         view.layoutParams.softInputMode = 32;
         view.layoutParams.gravity = 51;
         // Offset by the navigation bar on older devices
         if (view.hasNavigationBar() && (view.rotation == Surface.ROTATION_90 || view.rotation == Surface.ROTATION_270) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            view.layoutParams.x = view.getNavigationBarHeight();
         } else {
            view.layoutParams.x = 0;
         }
         if (view.hasNavigationBar() && (view.rotation == Surface.ROTATION_0 || view.rotation == Surface.ROTATION_180) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            view.layoutParams.y = view.getNavigationBarHeight();
         } else {
            view.layoutParams.y = 0;
         }
         float density = view.getResources().getDisplayMetrics().density;
         // Takes the screen size class from the low bits of screenLayout; a value of 3 or more
         // counts as a large screen and doubles the icon.
         boolean isLargeScreen = (view.context.getResources().getConfiguration().screenLayout & 0xf) >= 3;
         float size = density * 100.0F;
         if (isLargeScreen) {
            size = size * 2.0F;
         }
         // With density 3.0 the size is 300 and the icon 100 px square; on a large screen it
         // becomes 600 and 200 px.
         int iconSize = (int) (size / 3.0F);
         view.layoutParams.width = iconSize;
         view.layoutParams.height = iconSize;
         view.layoutParams.format = -3;
         // From here the view belongs to the window manager and stays on screen until
         // closeEasyTouchView removes it.
         view.windowManager.addView(view.floatView, view.layoutParams);
         // The icon fades to half opacity after five seconds when there is no navigation bar, or
         // when there is one and the screen is rotated 90 or 270 degrees. In portrait with a
         // navigation bar it stays fully opaque.
         if (view.context != null && view.floatView != null) {
            if (!view.hasNavigationBar()) {
               view.delayHandler = new Handler();
               view.delayHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     view.floatIcon.setAlpha(0.5f);
                  }
               }, 5000L);
            } else if (view.hasNavigationBar() && (view.rotation == Surface.ROTATION_90 || view.rotation == Surface.ROTATION_270)) {
               view.delayHandler = new Handler();
               view.delayHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     view.floatIcon.setAlpha(0.5f);
                  }
               }, 5000L);
            }
         }
         // Built last, because the menu uses the screen size, menu center and window manager set
         // above.
         view.buildMenu();
      }
   }

   /**
    * Visibility changes only on a menu already created; before createEasyTouchView, or after
    * close, these calls do nothing.
    */
   public void showEasyTouchView() {
      if (easyTouchView != null) {
         easyTouchView.floatView.setVisibility(View.VISIBLE);
      }
   }

   // 隱藏easyTouch
   public void hideEasyTouchView() {
      if (easyTouchView != null) {
         easyTouchView.floatView.setVisibility(View.GONE);
      }
   }

   /**
    * Teardown runs in order: cancel the pending fade, remove the window view, notify the listener
    * and stop the timer. Nulling the field last lets createEasyTouchView build a fresh menu.
    */
   public void closeEasyTouchView() {
      FloatMenuView view = easyTouchView;
      if (view != null) {
         if (view.delayHandler != null) {
            view.delayHandler.removeCallbacksAndMessages(null);
         }
         if (view.floatView != null) {
            try {
               // Exceptions from removal are caught, so the listener call, the timer stop and the
               // reset still run even if removal fails.
               view.windowManager.removeViewImmediate(view.floatView);
               view.floatView = null;
            } catch (Exception e) {
            }
         }
         // The listener is this kit, passed to the FloatMenuView constructor, so this reaches the
         // empty OnCloseService below.
         view.listener.OnCloseService(true);
         view.stopTimer();
         easyTouchView = null;
      }
   }

   @Override
   public void OnCloseService(boolean state) {
   }

   /**
    * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, or an
    * empty string if hashing throws.
    */
   private static final String md5(final String s) {
      try {
         // Create MD5 Hash
         MessageDigest digest = java.security.MessageDigest
         .getInstance("md5");
         digest.update(s.getBytes());
         byte messageDigest[] = digest.digest();

         // Create Hex String
         StringBuilder hexString = new StringBuilder();
         for (int i = 0; i < messageDigest.length; i++)
         hexString.append(String.format("%02X", messageDigest[i]));
         // Each byte is formatted as two uppercase hex digits, then the whole string is
         // lowercased; a byte of 0x0A becomes "0a".
         return hexString.toString().toLowerCase();
      } catch (Exception e) {
         return "";
      }
   }



   /**
    * LoginType 4 reads the "Guid" key and every other type reads "Guid_0"; a missing key yields an
    * empty string.
    */
   private String getGuid() {
      SharedPreferences prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      int loginType = prefs.getInt("LoginType", 0);
      String guid = "";
      if(loginType == 4)
      guid = prefs.getString("Guid", "");
      else
      guid = prefs.getString("Guid_0", "");
      return guid;
   }

   /**
    * Sends an empty style; serverId and charName are whatever setServerID and setChaname stored,
    * or null if they were never called.
    */
   public void sdk_login() {
      Intent newIntent = new Intent(activity, sdk_login.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      newIntent.putExtra("server_id", this.serverId);
      newIntent.putExtra("chaname", this.charName);
      newIntent.putExtra("style", "");
      activity.startActivity(newIntent);
   }

   public void sdk_login(String style) {
      Intent newIntent = new Intent(activity, sdk_login.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      newIntent.putExtra("server_id", this.serverId);
      newIntent.putExtra("chaname", this.charName);
      newIntent.putExtra("style", style);
      activity.startActivity(newIntent);
   }

   /**
    * Started for a result with request code 1, so the host activity's onActivityResult also
    * receives this screen's outcome.
    */
   public void sdk_buy() {
      Intent paymentIntent = new Intent();
      paymentIntent.setClass(activity, dordetorPayment.class);
      paymentIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      paymentIntent.putExtra("server_id", this.serverId);
      paymentIntent.putExtra("chaname", this.charName);
      paymentIntent.putExtra("PayTag", dordetorCoreKit.payTag);
      activity.startActivityForResult(paymentIntent, 1);
   }

   /**
    * The item-specific purchase runs in a different activity and is started without a result; its
    * outcome can come back only by broadcast.
    */
   public void sdk_buy(String itemId) {
      Intent paymentIntent = new Intent();
      paymentIntent.setClass(activity, IngamePayment.class);
      paymentIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      paymentIntent.putExtra("server_id", this.serverId);
      paymentIntent.putExtra("chaname", this.charName);
      paymentIntent.putExtra("PayTag", dordetorCoreKit.payTag);
      paymentIntent.putExtra("item_id", itemId);
      activity.startActivity(paymentIntent);
   }

   public void sdk_account() {
      Intent accountIntent = new Intent(activity, AccountManager.class);
      activity.startActivity(accountIntent);
   }

   /**
    * Asks the portal for this game's fan page. When "auth" is 1, it opens the returned address in
    * the Facebook app if installed, otherwise with a plain view intent. Other replies show "desc"
    * as a toast.
    */
   public void sdk_fanpage() {
      this.url = "https://mmm.gameportal.example/auth_sdk/FansUrl/";
      if (testMode) {
         this.url = "https://mmm-ts.gameportal.example/auth_sdk/FansUrl/";
      }

      this.url += dordetorCoreKit.gameId;
      Future future = Ion.with(activity.getApplicationContext())
        .load("POST", this.url).asString();
      future.setCallback(new FutureCallback() {
         @Override
         public final void onCompleted(Exception exception, Object response) {
            String result = (String)response;

            // Any failure in parsing or handling the reply, including a non-numeric "auth", falls
            // into the catch and shows the error toast.
            try {
               JSONObject json = new JSONObject(result);
               if (Integer.valueOf(json.getString("auth")).intValue() == 1) {
                  dordetorCoreKit.fanpageurl = json.getString("desc");
                  PackageManager pm = dordetorCoreKit.this.activity.getPackageManager();

                  Uri pageUri;
                  try {
                     // getPackageInfo throws NameNotFoundException when the Facebook app is
                     // absent, which picks the plain-URL fallback.
                     pm.getPackageInfo("com.facebook.katana", 0);
                     pageUri = Uri.parse("fb://facewebmodal/f?href=" + dordetorCoreKit.fanpageurl);

                  } catch (PackageManager.NameNotFoundException e) {
                     pageUri = Uri.parse(dordetorCoreKit.fanpageurl);
                  }

                  Intent fbIntent = new Intent(Intent.ACTION_VIEW, pageUri);
                  dordetorCoreKit.this.activity.startActivity(fbIntent);
               } else {
                  Toast.makeText(dordetorCoreKit.this.activity, json.getString("desc"), Toast.LENGTH_LONG).show();
               }
            } catch (Exception e) {
               Toast.makeText(dordetorCoreKit.this.activity, "錯誤:讀取粉絲團出現錯誤", Toast.LENGTH_LONG).show();
            }

         }
      });
   }

   /**
    * Returns 0 when LoginType is unset or 0, returns 3, 4, 6 or 7 as stored, and returns -1 for
    * any other value; a stored 5 gives -1.
    */
   public int sdk_getLoginType() {
      int login = -1;
      this.prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      if (this.prefs.getInt("LoginType", 0) != 0) {
         if (this.prefs.getInt("LoginType", 0) == 3) {
            login = 3;
         } else if (this.prefs.getInt("LoginType", 0) == 4) {
            login = 4;
         } else if (this.prefs.getInt("LoginType", 0) == 6) {
            login = 6;
         } else if (this.prefs.getInt("LoginType", 0) == 7) {
            login = 7;
         }
      } else {
         login = 0;
      }

      return login;
   }

   public void sdk_newspage() {
      Intent newIntent = new Intent(activity, NewsPage.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      activity.startActivity(newIntent);
   }

   public void sdk_order() {
      Intent newIntent = new Intent(activity, OrderRecords.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      activity.startActivity(newIntent);
   }

   public void sdk_reward() {
      Intent newIntent = new Intent(activity, RewardPage.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      newIntent.putExtra("server_id", this.serverId);
      activity.startActivity(newIntent);
   }

   public void sdk_service() {
      Intent newIntent = new Intent(activity, sdk_service.class);
      newIntent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      newIntent.putExtra("server_id", this.serverId);
      newIntent.putExtra("chaname", this.charName);
      activity.startActivity(newIntent);
   }

   /**
    * The version string is fixed in code; each call stores it under "Version" and returns it.
    */
   public String sdk_version() {
      this.prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      String version = "Ver:2.0.30_2019/07/12";
      this.prefs.edit().putString("Version", version).commit();
      return version;
   }

   /**
    * Compares the installed versionCode with the number the portal returns in "desc". A higher
    * server number shows a blocking update dialog; otherwise the check broadcasts
    * SDK_VERSION_CHECK with "Version Check OK". A non-1 "auth" shows the server's message in a
    * blocking dialog.
    */
   public void sdk_versioncheck() {
      PackageInfo pInfo = null;
      try {
         pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      this.localVersionCode = pInfo.versionCode;
      this.url = "https://mmm.gameportal.example/api_service/Get_GameNo/Android/";
      if (testMode) {
         this.url = "https://mmm-ts.gameportal.example/api_service/Get_GameNo/Android/";
      }

      this.url += dordetorCoreKit.gameId;
      Future future = Ion.with(activity.getApplicationContext())
        .load("POST", this.url).asString();
      future.setCallback(new FutureCallback() {
         @Override
         public final void onCompleted(Exception exception, Object response) {
            String result = (String)response;

            try {
               JSONObject json = new JSONObject(result);
               if (Integer.valueOf(json.getString("auth")).intValue() == 1) {
                  dordetorCoreKit.this.latestVersion = json.getString("desc");
                  AlertDialog.Builder builder;
                  if (dordetorCoreKit.this.latestVersion == null) {
                     builder = new AlertDialog.Builder(dordetorCoreKit.this.activity);
                     builder.setTitle("版本檢查");
                     builder.setMessage("版本檢查失敗");
                     // Not cancelable, so the back key cannot dismiss it; the only button opens
                     // the app's Play Store page.
                     builder.setCancelable(false);
                     builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dordetorCoreKit.this.activity.getPackageName()));
                           dordetorCoreKit.this.activity.startActivity(storeIntent);
                        }
                     });
                     builder.show();
                  } else if (dordetorCoreKit.this.latestVersion != null && Integer.valueOf(dordetorCoreKit.this.latestVersion).intValue() > dordetorCoreKit.this.localVersionCode) {
                     builder = new AlertDialog.Builder(dordetorCoreKit.this.activity);
                     builder.setTitle("版本檢查");
                     builder.setMessage("目前版本需要更新，將至Google Play下載更新版");
                     builder.setCancelable(false);
                     builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dordetorCoreKit.this.activity.getPackageName()));
                           dordetorCoreKit.this.activity.startActivity(storeIntent);
                        }
                     });
                     builder.show();
                  } else {
                     // This broadcast reaches the receiver registered in the constructor, which
                     // passes "RESULT" to OnVersionEvent.
                     Intent intent = new Intent();
                     intent.putExtra("RESULT", "Version Check OK");
                     intent.setAction("com.dordetorSDK.SDK_VERSION_CHECK");
                     dordetorCoreKit.this.activity.sendBroadcast(intent);
                  }
               } else {
                  String stop = json.getString("desc");
                  AlertDialog.Builder builder = new AlertDialog.Builder(dordetorCoreKit.this.activity);
                  builder.setTitle("版本檢查");
                  builder.setMessage(stop + "，還請至粉絲團私訊中心進行諮詢，謝謝。");
                  builder.setCancelable(false);
                  builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dordetorCoreKit.this.activity.getPackageName()));
                        dordetorCoreKit.this.activity.startActivity(storeIntent);
                     }
                  });
                  builder.show();
               }
            } catch (Exception e) {
               Toast.makeText(dordetorCoreKit.this.activity, "版本檢查失敗", Toast.LENGTH_LONG).show();
            }

         }
      });
   }

   /**
    * Accepts a key but does nothing with it; billing in this class does not depend on it.
    */
   public void setGoogleIABKey(String key) {}

   /**
    * The setters write static fields, so the last value set from any instance is the one the
    * receiver calls.
    */
   public void setOnLoginEvent(OnLoginEvent event) {
      dordetorCoreKit.onLoginEvent = event;
   }

   public void setOnLogoutEvent(OnLogoutEvent event) {
      dordetorCoreKit.onLogoutEvent = event;
   }

   public void setOnBuyEvent(OnBuyEvent event) {
      dordetorCoreKit.onBuyEvent = event;
   }
   public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent event) {
      dordetorCoreKit.onCheckPurchaseEvent = event;
   }
   public void setOnVersionEvent(OnVersionEvent event) {
      dordetorCoreKit.OnVersionEvent = event;
   }
   
   public void setOnGetServerListEvent(OnGetServerListEvent event) {
      dordetorCoreKit.onGetServerListEvent = event;
   }

   /**
    * Unregistering removes every filter added for the receiver. IllegalArgumentException, thrown
    * when it is not registered, is swallowed, so calling this twice does no harm.
    */
   public void unregisterReceiver() {
      try {
         if (this.activity != null)
         this.activity.unregisterReceiver(this.receiver);
      }
      catch (IllegalArgumentException e) {
      }
   }

   /**
    * The field feeds the intents built here, and the "Chaname" preference makes the name available
    * to the SDK screens.
    */
   public void setChaname(String chaname) {
      this.charName = chaname;
      this.prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      this.prefs.edit().putString("Chaname", chaname).commit();
   }

   /**
    * Same pattern as setChaname: the field goes into launch intents, the "server_id" preference is
    * for readers of the shared preferences.
    */
   public void setServerID(String serverID) {
      this.serverId = serverID;
      this.prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
      this.prefs.edit().putString("server_id", serverID).commit();
   }
   
   /**
    * Logs a game login to the portal. The signature is an MD5 over guid, game id, server id, the
    * Unix time in seconds and a fixed key, in that order; the reply is ignored.
    */
   public void doGameLog() {
      long servicetime = System.currentTimeMillis() / 1000L;
      String guid = this.getGuid();
      // The concatenation order must match what the server recomputes, and the same timestamp
      // string is sent as "timecall" so both sides hash identical input.
      String signStr = guid + gameId + this.serverId + String.valueOf(servicetime) + "GAME_LOG_SIGN_KEY_PLACEHOLDER";
      String sign = md5(signStr);
      this.url = "https://mmm.gameportal.example/auth_sdk/game_loginlog/";
      if (testMode) {
         this.url = "https://mmm-ts.gameportal.example/auth_sdk/game_loginlog/";
      }

      Future future = Ion.with(activity.getApplicationContext())
            .load("POST", this.url).setBodyParameter("Guid", guid).setBodyParameter("GameID", gameId)
            .setBodyParameter("timecall", String.valueOf(servicetime)).setBodyParameter("ServerID", this.serverId).setBodyParameter("sign",sign).asString();
      future.setCallback(new FutureCallback() {
         @Override
         public final void onCompleted(Exception exception, Object response) {
         }
      });

   }
   /**
    * Runs the purchase check as a service rather than an activity; outcomes arriving as
    * SDK_CHECKPURCHASED broadcasts are forwarded to onCheckPurchaseEvent.
    */
   public void sdk_checkPurchased() {
      Intent intent = new Intent(activity, CheckPurchase.class);
      intent.putExtra("GAME_ID", dordetorCoreKit.gameId);
      intent.putExtra("server_id", this.serverId);
      intent.putExtra("PayTag", dordetorCoreKit.payTag);
      activity.startService(intent);
   }
   
   /**
    * The request path is base + game id + "/" + guid; game id "123" with an empty guid gives
    * ".../ServerList/123/".
    */
   public void getServerList() {
      String guid = this.getGuid();
      this.url = "https://mpay.gameportal.example/fac_service/ServerList/";
      if (testMode) {
         this.url = "https://mpay-ts.gameportal.example/fac_service/ServerList/";
      }
      String requestUrl = url + this.gameId +"/" + guid;

      Future future = Ion.with(activity.getApplicationContext())
            .load("POST", requestUrl).asString();
      future.setCallback(new FutureCallback() {
         @Override
         public final void onCompleted(Exception exception, Object response) {
            String result = (String)response;
            // The raw response is passed on unparsed, so the listener must handle decoding and a
            // failed request itself.
            dordetorCoreKit.onGetServerListEvent.onCompleted(result);
         }
      });
   }
   /**
    * Callbacks the receiver invokes for login success and for login errors, with the "desc" extra.
    */
   public interface OnLoginEvent {
      void onError(String desc);

      void onSuccess(String guid, String token);
   }

   public interface OnLogoutEvent {
      void onCompleted(String logOut);
   }

   public interface OnBuyEvent {
      void onCompleted(String result);
   }

   public interface OnGetServerListEvent {
      void onCompleted(String result);
   }
   
   public interface OnCheckPurchaseEvent {
      void onCompleted(String result);
   }

   public interface OnVersionEvent {
      void onCompleted(String result);
   }

   /**
    * The dialog is shown only when the device can display link shares; otherwise the call returns
    * silently.
    */
   public void shareLinktoFB(String shareUrl) {
      ShareDialog shareDialog = new ShareDialog(this.activity);
      if(ShareDialog.canShow(ShareLinkContent.class))
      {
         ShareLinkContent linkContent = new ShareLinkContent.Builder()
         .setContentUrl(Uri.parse(shareUrl))
         .build();

         shareDialog.show(linkContent);
      }
   }

   /**
    * The argument is a file path decoded with BitmapFactory.decodeFile, which returns null when
    * the file cannot be decoded as an image.
    */
   public void shareImagetoFB(String contentImage) {
        Bitmap image = BitmapFactory.decodeFile(contentImage);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(this.activity);
        shareDialog.show(content);
   }

   /**
    * The logger is created on first use and reused; each call records a level-achieved event with
    * the level in "fb_level".
    */
   public void trackFBLevel(String level) {
      Bundle params = new Bundle();
        params.putString("fb_level", level);
      if (fbLogger == null) {
         fbLogger = AppEventsLogger.newLogger(activity);
      }
      fbLogger.logEvent("fb_mobile_level_achieved",params);
   }

   /**
    * The first call caches the tracker for the current game id, so later calls keep using it. The
    * activity's application must be an AnalyticsApplication for the cast to work.
    */
   public void setGAscreenName(Activity activity, String screenName) {
      if (mTracker == null) {
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getTracker(gameId);
      }
      mTracker.setScreenName(screenName);
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

   /**
    * Each event call sends a screen view hit first, using whatever screen name the tracker last
    * had, then the event with category and action.
    */
   public void setGAevent (Activity activity, String category, String action) {
      if (mTracker == null) {
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getTracker(gameId);
      }

      mTracker.send(new HitBuilders.ScreenViewBuilder().build());

      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(action)
          .build());
    }

   /**
    * Same as the two-argument version, plus a label on the event hit.
    */
   public void setGAevent (Activity activity, String category, String action, String label) {
      if (mTracker == null) {
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getTracker(gameId);
      }
      // [START send_screen_view]
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    // [END send_screen_view]

      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(action)
          .setLabel(label)
          .build());
    }

   /**
    * Adds a numeric value to the labeled event; the screen view hit before it is sent in the same
    * way.
    */
   public void setGAevent (Activity activity, String category, String action, String label, long value) {
      if (mTracker == null) {
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getTracker(gameId);
      }
      // [START send_screen_view]
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    // [END send_screen_view]

      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(action)
          .setLabel(label)
          .setValue(value)
          .build());
    }
}
