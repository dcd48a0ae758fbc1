/*
 * Shows a full-screen reward web page for the current account. onCreate reads the game and server
 * ids from the intent, picks the Guid for the stored LoginType and the character name from
 * preferences, and loads the page with them in the URL. The activity finishes itself when a page
 * finishes loading at one fixed result URL, or when the cancel button is pressed, which also sets
 * RESULT_OK.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.Nullable;

import java.net.URLEncoder;

public class HamiWebview extends Activity {
	private WebView webView;
	private String serverId;
	private String guid;
	private String gameId;
	private String chaName;
	private Button cancelButton;
	private SharedPreferences prefs;
	private int layoutId;
	private int webViewId;
	private int cancelButtonId;
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		layoutId= getResources().getIdentifier("hami", "layout", getPackageName());
		/*
		Hami SDK UI
		*/
		setContentView(this.layoutId);
		/*
		Get Parameters from the intent extras (Game ID, Server ID)
		*/
		final Bundle extras = getIntent().getExtras();
		gameId = extras.getString("GAME_ID");
		/*
		Get Server ID
		*/
		serverId = extras.getString("server_id");
		/*
		Get Guid
		*/
		prefs = HamiWebview.this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		final int loginType = prefs.getInt("LoginType", 0);
		// LoginType 4 reads Guid, 7 reads Guid_7, 0, 3 and 6 read Guid_0; any other type, e.g. 5,
		// sends an empty Guid parameter.
		if (loginType == 4) {
		    guid = prefs.getString("Guid", "");
		}else if(loginType == 7) {
			guid = prefs.getString("Guid_7", "");
		}else if(loginType == 0||loginType == 3||loginType == 6) {
			guid = prefs.getString("Guid_0", "");
		}else{
			guid = "";
		}
		/*
		Get Chaname
		*/
		chaName = prefs.getString("Chaname", "");
		/*
		Get the WebView and the cancel button
		*/
		this.webViewId = getResources().getIdentifier("mWebview", "id", getPackageName());
		webView = (WebView)findViewById(webViewId);
		this.cancelButtonId = getResources().getIdentifier("btnCancel", "id", getPackageName());
		cancelButton = (Button) findViewById(this.cancelButtonId);
		/*
		WebView Settings
		*/
		webView.clearCache(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// Only chaName is URL-encoded; gameId, guid and serverId are inserted as they are, and a
		// missing extra becomes the text "null" through string concatenation.
		webView.loadUrl("https://account-dev.example/ExternalReward/Hami/index/" + gameId + "?Guid=" + guid + "&ServerID="+serverId+"&ChaID="+URLEncoder.encode(chaName));
		
		/*
		Monitor The URL Status
		*/
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public final void onPageFinished(final WebView view,final String url) {
				if(url.equals("https://hamigame.e7play.com/result.html")) {
					finish();
				}
			}
		});
		
		/*
		Close WebView
		*/
		cancelButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The caller receives RESULT_OK when the user presses cancel.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		);
	}
}
