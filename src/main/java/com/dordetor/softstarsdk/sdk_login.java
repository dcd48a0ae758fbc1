/*
 * Logs a user in against the auth server and saves the session it returns. Both buttons post a
 * signed request built around a seconds timestamp sent as timecall, and both share LoginCallback.
 * That callback checks the answer's auth field and writes the keys and Float_ flags in one commit.
 * It then either hands the guest account to InstantLogin or broadcasts success inside the app's
 * own package. A refused login or an unreadable answer ends in a MessageDialog whose OK comes back
 * to onConfirm here.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * SDK login screen: account login (account and password) and quick login (the server makes a
 * guest account). The answer is kept under the LoginType 0 keys of the "Preference" file.
 * Expects the extras GAME_ID, server_id, chaname and style.
 */
public class sdk_login extends Activity implements MessageDialog.DialogActionListener {
	/**
	 * The answer must carry every one of these keys; on success each is copied as a string into
	 * the preferences.
	 */
	private static final String[] FLOAT_KEYS = { "Float_Acc", "Float_Order", "Float_Service", "Float_Fans",
			"Float_News", "Float_Award", "Float_Award_Hami" };
	private EditText accountText;
	private EditText pwdText;
	private String gameId;
	private MessageDialog dialog;
	/**
	 * Read once when the activity object is built, so host() keeps the same choice for this
	 * screen's whole life.
	 */
	private final boolean testMode = AnalyticsApplication.isDebug();

	@Override
	public final void onConfirm() {
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getResources().getIdentifier("sdk_login", "layout", getPackageName()));
		setFinishOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		gameId = getIntent().getExtras().getString("GAME_ID");
		accountText = (EditText) findViewById(getResources().getIdentifier("loginAccount", "id", getPackageName()));
		pwdText = (EditText) findViewById(getResources().getIdentifier("loginPwd", "id", getPackageName()));
		Button loginButton = (Button) findViewById(getResources().getIdentifier("btnLogin", "id", getPackageName()));
		Button quickButton = (Button) findViewById(getResources().getIdentifier("btnQuickLogin", "id", getPackageName()));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				String account = accountText.getText().toString().trim();
				String pwd = pwdText.getText().toString();
				// The account is trimmed but the password is sent exactly as typed. If either is
				// empty, a toast appears and no request is made.
				if (account.length() == 0 || pwd.length() == 0) {
					Toast.makeText(sdk_login.this, "請輸入帳號及密碼", Toast.LENGTH_LONG).show();
					return;
				}
				// Seconds, not milliseconds: 1700000000123 ms gives the string 1700000000, which
				// is both signed and posted as timecall.
				String timestamps = String.valueOf(System.currentTimeMillis() / 1000L);
				String sign = ReplyExpandableAdapter.md5(account + pwd + "YOUR_AUTH_SIGN_KEY" + timestamps);
				Ion.with(sdk_login.this)
				.load("POST", host() + "Login/" + gameId + "/")
				.setBodyParameter("Account", account)
				.setBodyParameter("Pwd", pwd)
				.setBodyParameter("timecall", timestamps)
				.setBodyParameter("sign", sign)
				.asString()
				.setCallback(new LoginCallback(false));
			}
		});
		quickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// Java turns a null into the text null in a concatenation, so this makes the sign
				// and the posted DeviceID both use an empty value instead.
				if (deviceId == null) deviceId = "";
				String timestamps = String.valueOf(System.currentTimeMillis() / 1000L);
				String sign = ReplyExpandableAdapter.md5(deviceId + "YOUR_AUTH_SIGN_KEY" + timestamps);
				Ion.with(sdk_login.this)
				.load("POST", host() + "QuickLogin/" + gameId + "/")
				.setBodyParameter("DeviceID", deviceId)
				.setBodyParameter("timecall", timestamps)
				.setBodyParameter("sign", sign)
				.asString()
				.setCallback(new LoginCallback(true));
			}
		});
	}

	private String host() {
		return testMode ? "https://sdk-test.example/auth_sdk/" : "https://sdk.example/auth_sdk/";
	}

	private void showMessage(String message) {
		dialog = new MessageDialog(this, "會員登入", message);
		dialog.confirmListener = this;
		dialog.show();
	}

	private final class LoginCallback implements FutureCallback<String> {
		private final boolean quick;

		LoginCallback(boolean quick) {
			this.quick = quick;
		}

		@Override
		public final void onCompleted(Exception e, String result) {
			// The exception argument is never read; only result decides. Anything that is not a
			// JSON object with the expected keys, or an auth that is not a number, lands in the
			// catch below.
			try {
				JSONObject json = new JSONObject(result);
				// An auth of "1" is success. Any other number, such as "0", broadcasts the
				// server's desc as a login error and shows it, leaving this screen open for
				// another try.
				if (Integer.valueOf(json.getString("auth")).intValue() != 1) {
					String desc = json.getString("desc");
					Intent errorIntent = new Intent("com.dordetorSDK.SDK_LOGIN_ERROR");
					errorIntent.setPackage(getPackageName());
					errorIntent.putExtra("desc", desc);
					sendBroadcast(errorIntent);
					showMessage(desc);
					return;
				}
				String guid = json.getString("Guid");
				String token = json.getString("Token");
				// All puts are staged before the single commit, so a key missing from the answer
				// throws first and nothing is saved.
				SharedPreferences.Editor editor = getSharedPreferences("Preference", Context.MODE_PRIVATE).edit();
				editor.putInt("LoginType", 0);
				editor.putString("Uid_0", json.getString("Uid"));
				editor.putString("Guid_0", guid);
				editor.putString("Token_0", token);
				editor.putString("AccID_0", json.getString("AccID"));
				for (String key : FLOAT_KEYS) editor.putString(key, json.getString(key));
				editor.commit();
				// The preferences are already committed here. A quick-login answer without
				// RecoveryID therefore keeps the session saved, while the catch shows the error
				// and the screen stays open.
				if (quick) {
					Intent instantIntent = new Intent(sdk_login.this, InstantLogin.class);
					instantIntent.putExtra("Uid", json.getString("Uid"));
					instantIntent.putExtra("RecoveryID", json.getString("RecoveryID"));
					instantIntent.putExtra("Guid", guid);
					instantIntent.putExtra("Token", token);
					startActivity(instantIntent);
				} else {
					Intent loginIntent = new Intent("com.dordetorSDK.SDK_LOGIN_SUCCESS");
					loginIntent.setPackage(getPackageName());
					loginIntent.putExtra("Guid", guid);
					loginIntent.putExtra("Token", token);
					sendBroadcast(loginIntent);
				}
				finish();
			} catch (Exception ex) {
				showMessage("錯誤:登入出現錯誤");
			}
		}
	}
}
