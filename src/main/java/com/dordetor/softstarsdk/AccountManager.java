/*
 * Shows the current account's uid and offers two ways out: changing the password, which hands over
 * to ChangePwd, and logging out after MessageDialog2 asks first. Both the uid shown and the keys
 * cleared come from the private "Preference" file that the login screens fill, where LoginType
 * picks which key set is in use. Layout and views are looked up by name at run time, so each named
 * resource must exist in the app package.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Account screen: shows the logged-in account, opens ChangePwd, and logs out after a
 * confirmation (the login keys are cleared and com.dordetorSDK.SDK_LOOUT is broadcast).
 */
public class AccountManager extends Activity {
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getResources().getIdentifier("sdk_account", "layout", getPackageName()));
		setFinishOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Kept in a field because the logout listener clears keys in this same file later.
		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String uid;
		// LoginType 4 reads the plain Uid key and 7 reads Uid_7. Any other value reads Uid_0,
		// including the 0 used when LoginType is absent. A missing uid shows as empty text.
		if (loginType == 4)
			uid = prefs.getString("Uid", "");
		else
			uid = prefs.getString(loginType == 7 ? "Uid_7" : "Uid_0", "");
		((TextView) findViewById(getResources().getIdentifier("accountUid", "id", getPackageName()))).setText(uid);

		((Button) findViewById(getResources().getIdentifier("btnChangePwd", "id", getPackageName()))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// ChangePwd's close button opens this screen again
				startActivity(new Intent(AccountManager.this, ChangePwd.class));
				finish();
			}
		});
		((Button) findViewById(getResources().getIdentifier("btnLogout", "id", getPackageName()))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// On OK the dialog runs onConfirm and finishes this activity
				MessageDialog2 confirm = new MessageDialog2(AccountManager.this, "登出", "確定要登出帳號嗎？");
				confirm.listener = new MessageDialog2.OnOkListener() {
					@Override
					public void onConfirm() {
						// commit writes synchronously, so these keys are gone before the broadcast
						// below reaches any receiver that reads them again.
						prefs.edit().remove("LoginType").remove("Uid_0").remove("Guid_0").remove("Token_0").remove("AccID_0").commit();
						Intent logoutIntent = new Intent("com.dordetorSDK.SDK_LOOUT");
						logoutIntent.setPackage(getPackageName());
						logoutIntent.putExtra("LogOut", "success");
						sendBroadcast(logoutIntent);
					}
				};
				confirm.show();
			}
		});
		((Button) findViewById(getResources().getIdentifier("btnAccountClose", "id", getPackageName()))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
	}
}
