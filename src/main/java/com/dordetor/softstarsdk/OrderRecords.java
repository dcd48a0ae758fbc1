/*
 * Shows the player's purchase history in a ListView. onCreate reads the account id, uid and token
 * from the "Preference" store under keys chosen by LoginType. It signs them with an MD5 over those
 * values, a fixed key and the current second, then POSTs them with the game id and a card id
 * derived from PayTag. The callback dismisses the progress dialog and either fills the list with
 * OrderEntry rows through OrderListAdapter or shows a MessageDialog. That dialog's confirm, routed
 * back to this activity, only dismisses it. The close button and back both finish with RESULT_OK.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class OrderRecords extends Activity
  implements MessageDialog.DialogActionListener
{
  private String gameId;
  private Button closeButton;
  ListView orderList;
  List<OrderEntry> orders;
  /**
   * These four fields are scratch values overwritten for each row in the response loop, so only
   * the last row's values remain afterwards.
   */
  String orderId;
  String payDate;
  String point;
  String serverName;
  ProgressDialog loadingDialog;
  private SharedPreferences prefs;
  private String payTag;
  private String payTrackingUrl;
  MessageDialog resultDialog;
  private int layoutId;
  private boolean testMode;

  public OrderRecords()
  {
    this.testMode = AnalyticsApplication.isDebug();
  }

  /**
   * Formats each byte as two uppercase hex digits, then lowercases the whole string. A byte 0x0A
   * becomes "0A", then "0a", and a negative byte such as -1 becomes "FF" and then "ff". The result
   * is 32 characters long, or "" if hashing throws.
   */
  private static final String md5Hex(String text)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("md5");
      digest.update(text.getBytes());
      byte[] hash = digest.digest();
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < hash.length; i++)
        builder.append(String.format("%02X", hash[i]));
      return builder.toString().toLowerCase();
    }
    catch (Exception exception)
    {
    }
    return "";
  }

  /**
   * Called when the MessageDialog is confirmed. It only closes the dialog and leaves the activity
   * open on the empty list.
   */
  @Override
  public final void onConfirm()
  {
    this.resultDialog.dismiss();
  }

  @Override
  public void onBackPressed()
  {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.layoutId = getResources().getIdentifier("orderrecords", "layout", getPackageName());
    setContentView(this.layoutId);
    setFinishOnTouchOutside(false);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.gameId = getIntent().getExtras().getString("GAME_ID");
    this.prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    // A missing PayTag defaults to "", which leads to an empty CardID below.
    this.payTag = this.prefs.getString("PayTag", "");
    int orderListId = getResources().getIdentifier("orderList", "id", getPackageName());
    this.closeButton = ((Button)findViewById(getResources().getIdentifier("close", "id", getPackageName())));
    this.orderList = ((ListView)findViewById(orderListId));
    this.closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        OrderRecords.this.setResult(RESULT_OK);
        OrderRecords.this.finish();
      }
    });
    this.orders = new ArrayList<OrderEntry>();
    // Shown before the request starts and dismissed at the top of the callback, whatever the
    // outcome.
    this.loadingDialog = ProgressDialog.show(this, "讀取中", "請稍候");
    SharedPreferences uidPrefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    int uidLoginType = uidPrefs.getInt("LoginType", 0);
    // Key choice: LoginType 4 reads the unsuffixed key, 7 reads the "_7" key, and any other value
    // (including the default 0) reads the "_0" key. AccID and Token below follow the same rule.
    String uid;
    if (uidLoginType == 4)
      uid = uidPrefs.getString("Uid", "");
    else
      uid = uidPrefs.getString(uidLoginType == 7 ? "Uid_7" : "Uid_0", "");
    SharedPreferences accountPrefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    int accountLoginType = accountPrefs.getInt("LoginType", 0);
    String accId;
    if (accountLoginType == 4)
      accId = accountPrefs.getString("AccID", "");
    else
      accId = accountPrefs.getString(accountLoginType == 7 ? "AccID_7" : "AccID_0", "");
    SharedPreferences tokenPrefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    int tokenLoginType = tokenPrefs.getInt("LoginType", 0);
    String token;
    if (tokenLoginType == 4)
      token = tokenPrefs.getString("Token", "");
    else
      token = tokenPrefs.getString(tokenLoginType == 7 ? "Token_7" : "Token_0", "");
    // Seconds since the epoch. The same value is sent as timecall and hashed into sign, so the two
    // must match.
    long timestamp = System.currentTimeMillis() / 1000L;
    // The encoded form is used both in the signature and as the AccID body value, so the server
    // must check the signature against the encoded text; for example, "a b" becomes "a+b".
    String encodedAccId = URLEncoder.encode(accId);
    // The parts are joined with no separators, in the order encoded AccID, Uid, key, timestamp,
    // Token.
    String sign = md5Hex(encodedAccId + uid + "YOUR_SIGN_KEY" + String.valueOf(timestamp) + token);
    String cardId = "";
    // "G" maps to "Google" and "A" to "APK". Any other tag sends an empty CardID.
    if (this.payTag.equals("G"))
      cardId = "Google";
    else if (this.payTag.equals("A"))
      cardId = "APK";
    this.payTrackingUrl = this.testMode ? "https://sdk-test.example/auth_sdk/payTracking/"
        : "https://sdk.example/auth_sdk/payTracking/";
    Ion.with(this).load("POST", this.payTrackingUrl).setBodyParameter("AccID", encodedAccId).setBodyParameter("Uid", uid).setBodyParameter("CardID", cardId).setBodyParameter("Token", token).setBodyParameter("timecall", String.valueOf(timestamp)).setBodyParameter("GameID", this.gameId).setBodyParameter("sign", sign).asString().setCallback(new FutureCallback<String>()
    {
      @Override
      public final void onCompleted(Exception error, String result)
      {
        if (OrderRecords.this.loadingDialog != null)
          OrderRecords.this.loadingDialog.dismiss();
        try
        {
          JSONObject json = new JSONObject(result);
          String auth = json.getString("auth");
          String desc = json.getString("desc");
          if (Integer.valueOf(auth).intValue() == 1)
          {
            // On success, desc is read again as an array of order objects. Each order needs
            // OrderID, PayDate, Point and ServerName. A missing field throws into the generic
            // error dialog, leaving the rows added so far in orders without an adapter.
            JSONArray orderArray = json.getJSONArray("desc");
            for (int i = 0; i < orderArray.length(); i++)
            {
              JSONObject orderJson = orderArray.getJSONObject(i);
              OrderRecords.this.orderId = orderJson.getString("OrderID");
              OrderRecords.this.payDate = orderJson.getString("PayDate");
              OrderRecords.this.point = orderJson.getString("Point");
              OrderRecords.this.serverName = orderJson.getString("ServerName");
              OrderRecords.this.orders.add(new OrderEntry(OrderRecords.this.orderId, OrderRecords.this.payDate, OrderRecords.this.point, OrderRecords.this.serverName));
            }
            // Gives a black divider one pixel high between rows.
            ColorDrawable divider = new ColorDrawable(Color.BLACK);
            OrderRecords.this.orderList.setDivider(divider);
            OrderRecords.this.orderList.setDividerHeight(1);
            OrderRecords.this.orderList.setAdapter(new OrderListAdapter(OrderRecords.this, OrderRecords.this.orders));
            return;
          }
          // A non-1 auth shows the server's desc text in the dialog.
          OrderRecords.this.resultDialog = new MessageDialog(OrderRecords.this, "訂單查詢", desc);
          OrderRecords.this.resultDialog.confirmListener = OrderRecords.this;
          OrderRecords.this.resultDialog.show();
          return;
        }
        catch (Exception exception)
        {
          OrderRecords.this.resultDialog = new MessageDialog(OrderRecords.this, "訂單查詢", "錯誤:訂單查詢出現錯誤");
          OrderRecords.this.resultDialog.confirmListener = OrderRecords.this;
          OrderRecords.this.resultDialog.show();
        }
      }
    });
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }
}
