/*
 * Lists the user's support questions with their replies and lets the user ask a new one. post()
 * builds every request: it picks the login keys for the current LoginType, signs them with a
 * seconds timestamp and returns the Ion builder, so callers can add fields before sending.
 * loadList fetches the questions on start and again after each accepted question. It turns the
 * answer into the parallel lists and the title-keyed map that ReplyExpandableAdapter reads. Errors
 * from either request end in a MessageDialog whose OK is handled by onConfirm.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer service screen: the user's questions and their replies (ReplyExpandableAdapter, which
 * also sends further replies), and a field to ask a new question.
 * Expects the extras GAME_ID, server_id and chaname.
 */
public class sdk_service extends Activity implements MessageDialog.DialogActionListener {
	private String gameId;
	private String serverId;
	private String chaName;
	private ExpandableListView serviceList;
	private EditText askText;
	private MessageDialog dialog;
	/**
	 * Fixed when the activity object is built; url() reads it on each request to pick the test or
	 * live host.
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
		setContentView(getResources().getIdentifier("sdk_service", "layout", getPackageName()));
		setFinishOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Bundle extras = getIntent().getExtras();
		gameId = extras.getString("GAME_ID");
		serverId = extras.getString("server_id");
		chaName = extras.getString("chaname");
		serviceList = (ExpandableListView) findViewById(getResources().getIdentifier("serviceList", "id", getPackageName()));
		askText = (EditText) findViewById(getResources().getIdentifier("askContent", "id", getPackageName()));
		((Button) findViewById(getResources().getIdentifier("btnAsk", "id", getPackageName()))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				ask();
			}
		});
		((Button) findViewById(getResources().getIdentifier("btnServiceClose", "id", getPackageName()))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		// Called last, once serviceList is bound, because its callback sets the adapter on that
		// view.
		loadList();
	}

	private String url(String endpoint) {
		// For endpoint service_list and game id g1, this gives the chosen host followed by
		// service_list/g1/.
		return (testMode ? "https://test.sdk-host.example/auth_sdk/" : "https://sdk-host.example/auth_sdk/") + endpoint + "/" + gameId + "/";
	}

	// A POST to the endpoint, signed with the login keys of the current LoginType
	private Builders.Any.U post(String endpoint) {
		SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		// LoginType 4 uses the unsuffixed keys and 7 the _7 keys. Any other value, including the
		// default 0 when the key is absent, uses the _0 keys. A missing key is sent as an empty
		// string.
		String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : "_0";
		// The URL-encoded form is both posted and fed into the sign below, so the raw AccID
		// appears in neither.
		String accId = URLEncoder.encode(prefs.getString("AccID" + suffix, ""));
		String uid = prefs.getString("Uid" + suffix, "");
		String token = prefs.getString("Token" + suffix, "");
		String timestamps = String.valueOf(System.currentTimeMillis() / 1000L);
		// The sign covers AccID, Uid, the sign key, the timestamp and then Token, in that order;
		// the same timestamp is posted as timecall.
		return Ion.with(this)
		.load("POST", url(endpoint))
		.setBodyParameter("AccID", accId)
		.setBodyParameter("Uid", uid)
		.setBodyParameter("Token", token)
		.setBodyParameter("timecall", timestamps)
		.setBodyParameter("sign", ReplyExpandableAdapter.md5(accId + uid + "YOUR_AUTH_SIGN_KEY" + timestamps + token));
	}

	private void showMessage(String message) {
		dialog = new MessageDialog(this, "客服中心", message);
		dialog.confirmListener = this;
		dialog.show();
	}

	private void loadList() {
		post("service_list")
		.asString()
		.setCallback(new FutureCallback<String>() {
			@Override
			public final void onCompleted(Exception e, String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (Integer.valueOf(json.getString("auth")).intValue() != 1) {
						showMessage(json.getString("desc"));
						return;
					}
					List<String> titles = new ArrayList<String>();
					Map<String, List<String>> replies = new HashMap<String, List<String>>();
					List<String> paths = new ArrayList<String>();
					List<String> replied = new ArrayList<String>();
					// Any question missing title, replies, id or replied, or any reply missing
					// time or content, throws. The catch then shows an error without replacing the
					// current adapter.
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject question = data.getJSONObject(i);
						String title = question.getString("title");
						JSONArray answers = question.getJSONArray("replies");
						// time/content pairs, as the adapter reads them
						List<String> pairs = new ArrayList<String>();
						// For example, two replies give the list time1, content1, time2, content2.
						for (int j = 0; j < answers.length(); j++) {
							pairs.add(answers.getJSONObject(j).getString("time"));
							pairs.add(answers.getJSONObject(j).getString("content"));
						}
						titles.add(title);
						// Keyed by title, so two questions with the same title both map to the
						// later one's pairs. Meanwhile titles, paths and replied keep one entry
						// per question, matched by index.
						replies.put(title, pairs);
						paths.add(question.getString("id"));
						replied.add(question.getString("replied"));
					}
					serviceList.setAdapter(new ReplyExpandableAdapter(sdk_service.this, titles, replies, paths, gameId, serverId, replied));
				} catch (Exception ex) {
					showMessage("錯誤:讀取客服紀錄出現錯誤");
				}
			}
		});
	}

	private void ask() {
		final String content = askText.getText().toString().trim();
		// Text that is empty after trimming stops here with a toast and sends nothing.
		if (content.length() == 0) {
			Toast.makeText(this, "請輸入問題內容", Toast.LENGTH_LONG).show();
			return;
		}
		post("service_ask")
		.setBodyParameter("ServerID", serverId)
		.setBodyParameter("ChaName", chaName)
		.setBodyParameter("Content", content)
		.asString()
		.setCallback(new FutureCallback<String>() {
			@Override
			public final void onCompleted(Exception e, String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Only an accepted question clears the field and reloads the list. desc is
					// shown either way, so a refusal also shows the server's reason.
					if (Integer.valueOf(json.getString("auth")).intValue() == 1) {
						askText.setText("");
						loadList();
					}
					showMessage(json.getString("desc"));
				} catch (Exception ex) {
					showMessage("錯誤:送出問題出現錯誤");
				}
			}
		});
	}
}
