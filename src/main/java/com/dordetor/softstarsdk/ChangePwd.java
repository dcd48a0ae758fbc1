/*
 * Shows the signed-in account's id and sends a password change for it. onCreate picks the uid from
 * the "Preference" store according to the stored LoginType and shows it. changebtn checks the two
 * password fields and POSTs a signed request with Ion. The reply's desc text, or a fixed error
 * text, appears in a MessageDialog whose confirm callback is onConfirm. The uid is read once in
 * onCreate, but the account id and token are read again on each click, and for LoginType values
 * other than 0, 3, 4, 6 and 7 the uid stays null while the click still uses the _0 keys.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ChangePwd extends Activity implements MessageDialog.DialogActionListener  {
	/**
	 * Hashes the string's bytes (platform default charset) with MD5 and builds 32 hex digits, two
	 * per byte via %02X, then lowercases them; any exception returns an empty string, which would
	 * then be sent as the sign.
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
	private SharedPreferences prefs;
	private EditText newPassword;
	private EditText confirmPassword;
	private Button changeButton;
	private Button closeButton;
	private String uid;
	private String gameId;
	private String url;
	private MessageDialog dialog;
	/**
	 * Read once per instance; chooses the test or live account host for the request URL.
	 */
	private final boolean testMode = AnalyticsApplication.isDebug();
	@Override
	public final void onConfirm() {
		dialog.dismiss();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No-title must be requested before setContentView; the layout and all view ids are found
		// by name at runtime, so those names must exist in the host app's resources.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(getResources().getIdentifier("changepwd", "layout", getPackageName()));
		// Touching outside the window does not close it; the close button is the way out.
		this.setFinishOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final int accountInfoId = getResources().getIdentifier("accountInfo", "id", getPackageName());
		final int typePwdId = getResources().getIdentifier("typePwd", "id", getPackageName());
		final int typePwdconfirmId = getResources().getIdentifier("typePwdconfirm", "id", getPackageName());
		
		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		gameId = prefs.getString("GameID", "");
		// LoginType 4 reads Uid and 7 reads Uid_7; 0, 3 and 6 share Uid_0. For example LoginType 3
		// shows the Uid_0 value.
		if(prefs.getInt("LoginType", 0) == 4 || prefs.getInt("LoginType", 0) == 7) {
			if(prefs.getInt("LoginType", 0) == 4) {
				uid= prefs.getString("Uid", "");
			} else if(prefs.getInt("LoginType", 0) == 7) {
				uid= prefs.getString("Uid_7", "");
			}
		}else if(prefs.getInt("LoginType", 0) == 0||prefs.getInt("LoginType", 0) == 3||prefs.getInt("LoginType", 0) == 6) {
			uid = prefs.getString("Uid_0", "");
		}
		
		final TextView accountText = (TextView) findViewById(accountInfoId);
		accountText.setText(uid);
		newPassword = (EditText) findViewById(typePwdId);
		confirmPassword = (EditText) findViewById(typePwdconfirmId);
		
		changebtn();
		closebtn();
	}
	
	private void changebtn() {
		changeButton =  (Button) findViewById(getResources().getIdentifier("changebtn", "id", getPackageName()));
		changeButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					
					// Mismatch is tested first, so two different entries always get the mismatch
					// toast; equal entries must then be 6 to 12 characters inclusive, e.g. 5 is
					// rejected and 12 accepted.
					if (!confirmPassword.getText().toString().equals(newPassword.getText().toString())) {
						Toast.makeText(ChangePwd.this, "請確認密碼輸入正確", Toast.LENGTH_LONG).show();
						return;
					} else if(confirmPassword.getText().length() < 6 || newPassword.getText().length() < 6 || confirmPassword.getText().length() > 12 || newPassword.getText().length() > 12) {
						Toast.makeText(ChangePwd.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
						return;
					}
					
					final String secret = "YOUR_AUTH_SIGN_KEY";
					String accountId = "";
					// Only LoginType 4 and 7 have their own AccID and Token keys; every other type
					// reads the _0 keys.
					if(prefs.getInt("LoginType", 0) == 4) {
						accountId = prefs.getString("AccID", "");
					}else if(prefs.getInt("LoginType", 0) == 7) {
						accountId = prefs.getString("AccID_7", "");
					}else {
						accountId = prefs.getString("AccID_0", "");
					}
					String token = "";
					if(prefs.getInt("LoginType", 0) == 4) {
						token = prefs.getString("Token", "");
					}else if(prefs.getInt("LoginType", 0) == 7) {
						token = prefs.getString("Token_7", "");
					}else {
						token = prefs.getString("Token_0", "");
					}
					// Whole seconds since the epoch, sent as timecall and also hashed into the
					// sign.
					final String timestamps = String.valueOf(System.currentTimeMillis() / 1000L);
					final String encodedAccId = URLEncoder.encode(accountId);
					// The sign hashes the URL-encoded account id, uid, secret, timestamp and token
					// joined in that order; the same encoded id is sent as AccID, so the hashed
					// and sent values match.
					final String sign = md5Hex(encodedAccId + uid + secret + timestamps + token);

					if(testMode){
						url = "https://account-test.example/auth_sdk/change_Pwd/";
					}else{
						url = "https://account.example/auth_sdk/change_Pwd/";
					}
					// The target is the chosen base URL plus gameId and a trailing slash; the
					// passwords are sent as typed, and the callback runs once the request
					// completes.
					Ion
					.with(ChangePwd.this)
					.load("POST", url + gameId + "/")
					.setBodyParameter("AccID",  encodedAccId)
					.setBodyParameter("Uid", uid)
					.setBodyParameter("Token", token)
					.setBodyParameter("timecall", timestamps)
					.setBodyParameter("sign", sign)
					.setBodyParameter("New_pwd",  newPassword.getText().toString())
					.setBodyParameter("Re_pwd",  confirmPassword.getText().toString())
					.asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public final void onCompleted(final Exception e, final String result) {
							// The exception argument is not checked; any result that cannot be
							// parsed as JSON holding auth and desc, including a missing result,
							// falls into the catch and shows the fixed error text.
							try {
								JSONObject reader = new JSONObject(result);
								final String auth = reader.getString("auth");
								final String desc = reader.getString("desc");
								dialog = new MessageDialog(ChangePwd.this,
								"修改密碼", desc);
								// Storing the dialog in the field and setting this activity as
								// listener is what lets onConfirm dismiss it.
								dialog.confirmListener = ChangePwd.this;
								dialog.show();
							} catch (final Exception ex) {
								if (BuildConfig.DEBUG) {
									Log.e("Change Password", "Error:" + ex.getLocalizedMessage());
								}
								dialog = new MessageDialog(ChangePwd.this, "修改密碼", "錯誤:修改密碼出現錯誤");
								dialog.confirmListener = ChangePwd.this;
								dialog.show();
							}
						}
					});
				}
			}
		);
	}
	
	private void closebtn() {
		closeButton =  (Button) findViewById(getResources().getIdentifier("close", "id", getPackageName()));
		closeButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Opens AccountManager explicitly and finishes this screen, so going back does
					// not return to the password form.
					Intent intent = new Intent();
					intent.setClass(ChangePwd.this,
					AccountManager.class);
					startActivity(intent);
					finish();
				}
			}
		);
	}
}
