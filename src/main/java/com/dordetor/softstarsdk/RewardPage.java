/*
 * Shows a reward-code screen. On creation it posts a signed request for the event list, fills a
 * spinner with the event names and shows the memo of whichever event is selected. The claim button
 * posts a second signed request for the selected event's serial number, and the copy button puts
 * that number on the clipboard. Both requests sign the same way, from the account id, uid and
 * token stored for the active login type in the "Preference" store plus a timestamp in seconds.
 * serIds, serNames and serMemos are parallel lists indexed by spinner position, and results and
 * errors appear in a MessageDialog that onConfirm dismisses.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity implements MessageDialog.DialogActionListener {
    private Button closeButton;
    private Button getCodeButton;
    private Button copyCodeButton;
    /**
     * Reassigned for every result or error, so onConfirm dismisses whichever dialog was shown
     * last.
     */
    MessageDialog resultDialog;
    /**
     * url is shared by both requests and is set just before each one is sent.
     */
    private String gameId,   url;
    private int layoutId;
    private String serverId;
    /**
     * Scratch values for the event-list loop; each pass copies them into the parallel lists below.
     */
    String serId, serName, serMemo;
    ArrayList<String> serIds, serNames, serMemos;

    /**
     * Login type 4 reads the unsuffixed key and type 7 the "_7" key. Any other type, including the
     * default 0 when unset, reads the "_0" key. A missing key gives an empty string, and getAccId
     * and getToken use the same mapping, so all three values come from one login.
     */
    private String getUid() {
        SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        if ( loginType == 4 )
            return prefs.getString("Uid", "");
        else if ( loginType == 7 )
            return prefs.getString("Uid_7", "");
        else
            return prefs.getString("Uid_0", "");
    }

    private String getAccId() {
        SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        if ( loginType == 4 )
            return prefs.getString("AccID", "");
        else if ( loginType == 7 )
            return prefs.getString("AccID_7", "");
        else
            return prefs.getString("AccID_0", "");
    }

    private String getToken() {
        SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        if ( loginType == 4 )
            return prefs.getString("Token", "");
        else if ( loginType == 7 )
            return prefs.getString("Token_7", "");
        else
            return prefs.getString("Token_0", "");
    }

    /**
     * Hashes the default-charset bytes of message and writes each digest byte as two hex digits,
     * giving 32 lowercase characters. %02X prints a byte's unsigned value, so -1 becomes FF and
     * then ff. Any exception gives an empty string instead of being thrown.
     */
    private static final String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString().toLowerCase();
        } catch (Exception exception) {
        }
        return "";
    }

    @Override
    public final void onConfirm() {
        resultDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen with the same RESULT_OK as the close button.
        setResult(RESULT_OK);
        finish();
    }

    ProgressDialog progressDialog;
    /**
     * When true, both requests go to the test endpoints; it is fixed when the activity is
     * constructed.
     */
    private boolean useTestServer = AnalyticsApplication.isDebug();
    Spinner rewardSpinner;
    /**
     * Used for both the spinner's item view and its dropdown view.
     */
    int spinnerLayoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are looked up by name at runtime, so the host app's resources must
        // define them; getIdentifier returns 0 for a missing name.
        layoutId = getResources().getIdentifier("reward", "layout", getPackageName());
        setContentView(layoutId);
        // Taps outside the window do not close it, so only the close button or back can end the
        // screen.
        this.setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The launching intent must carry extras. GAME_ID is sent with both requests; server_id is
        // sent only with the claim.
        Bundle bundle = getIntent().getExtras();
        gameId = bundle.getString("GAME_ID");
        serverId = bundle.getString("server_id");

        int rewardspinnerId= getResources().getIdentifier("rewardspinner","id", getPackageName());
        int closeId= getResources().getIdentifier("close","id", getPackageName());
        int getcodeId= getResources().getIdentifier("btnGetcode","id", getPackageName());
        int copycodeId= getResources().getIdentifier("btnCopycode","id", getPackageName());
        int contentId= getResources().getIdentifier("Content","id", getPackageName());
        int serialNumberId= getResources().getIdentifier("serialNumber","id", getPackageName());
        spinnerLayoutId = getResources().getIdentifier("spinner", "layout", getPackageName());

        rewardSpinner = ((Spinner) findViewById(rewardspinnerId));
        closeButton = ((Button) findViewById(closeId));
        getCodeButton = ((Button) findViewById(getcodeId));
        copyCodeButton = ((Button) findViewById(copycodeId));
        contentText = ((TextView) findViewById(contentId));
        serialNumberText = ((TextView) findViewById(serialNumberId));

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // no event to claim until the event list has loaded one
                if (serIds == null || rewardSpinner.getSelectedItemPosition() < 0) {
                    return;
                }
                // Stored in the shared progressDialog field so the callback can dismiss it.
                progressDialog = ProgressDialog.show(RewardPage.this, "取得序號中", "請稍候");
                String uid = getUid();
                String accId = getAccId();
                String token = getToken();
                // The spinner position indexes serIds directly because the adapter was built from
                // serNames in the same order.
                String selectedSerId = serIds.get(rewardSpinner.getSelectedItemPosition());
                // The timestamp is in whole seconds: 5,999 ms gives 5. The same value is both
                // signed and sent as timecall.
                long now = System.currentTimeMillis() / 1000;
                // The encoded account id is both signed and posted, so the signature covers
                // exactly the AccID value sent.
                accId = URLEncoder.encode(accId);
                // request signature: md5 of account, uid, key, timestamp and token
                String sign=md5Hex(accId + uid + "SIGN_KEY_PLACEHOLDER" + now + token);

                if ( useTestServer )
                    url="https://sdk-test.example/auth_sdk/GetSerNum/";
                else
                    url="https://sdk.example/auth_sdk/GetSerNum/";
                Ion.with(RewardPage.this)
                        .load("POST", url)
                        .setBodyParameter( "AccID", accId )
                        .setBodyParameter( "Uid", uid )
                        .setBodyParameter( "Token", token )
                        .setBodyParameter( "ServerID", serverId )
                        .setBodyParameter( "timecall", String.valueOf(now))
                        .setBodyParameter( "GameID", gameId )
                        .setBodyParameter( "SerID", selectedSerId )
                        .setBodyParameter( "sign", sign)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // Dismissed before parsing, so the progress dialog closes whatever
                                // the outcome.
                                progressDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String auth = jsonObject.getString("auth");
                                    String desc = jsonObject.getString("desc");
                                    // auth must parse as an integer. On 1, SerNum goes into
                                    // serialNumberText, where the copy button reads it; any other
                                    // value shows desc as the message. A missing key or
                                    // non-numeric auth falls to the catch.
                                    if (Integer.valueOf(auth).intValue() == 1) {
                                        String serialNumber = jsonObject.getString("SerNum");
                                        serialNumberText.setText(serialNumber);
                                        resultDialog = new MessageDialog(RewardPage.this, "領獎中心", desc);
                                        resultDialog.confirmListener = RewardPage.this;
                                        resultDialog.show();
                                    } else {
                                        resultDialog = new MessageDialog(RewardPage.this, "領獎中心", desc);
                                        resultDialog.confirmListener = RewardPage.this;
                                        resultDialog.show();
                                    }
                                } catch (Exception ex) {
                                    resultDialog = new MessageDialog(RewardPage.this, "領獎中心", "錯誤:取得序號出現錯誤");
                                    resultDialog.confirmListener = RewardPage.this;
                                    resultDialog.show();
                                    return;
                                }
                            }
                        });
            }
        });

        copyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever serialNumberText shows, so before any successful claim it copies
                // the layout's initial text.
                String copyText = serialNumberText.getText().toString();
                if (copyText!=null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", copyText);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        // The event list is fetched once per creation; until it arrives serIds is null and the
        // claim button does nothing.
        progressDialog = ProgressDialog.show(RewardPage.this, "讀取活動清單中", "請稍候");
        String uid = getUid();
        String accId = getAccId();
        String token = getToken();
        long now = System.currentTimeMillis() / 1000;
        accId = URLEncoder.encode(accId);
        // Signed the same way as the claim; this request carries no ServerID or SerID.
        String sign = md5Hex(accId + uid + "SIGN_KEY_PLACEHOLDER" + now + token);
        if (useTestServer)
            url = "https://sdk-test.example/auth_sdk/SerEvent/";
        else
            url = "https://sdk.example/auth_sdk/SerEvent/";
        Ion.with(RewardPage.this)
                .load("POST", url)
                .setBodyParameter("AccID", accId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(now))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String auth = jsonObject.getString("auth");
                            String desc = jsonObject.getString("desc");
                            // The lists are recreated before auth is checked, so after a refused
                            // response serIds is empty but not null. The spinner then has no
                            // adapter, its position stays negative, and the claim guard still
                            // blocks.
                            serNames = new ArrayList<>();
                            serMemos = new ArrayList<>();
                            serIds = new ArrayList<>();
                            if (Integer.valueOf(auth).intValue() == 1) {
                                // On success desc is an array of events, each with SerID, SerName
                                // and SerMemo, added to the three lists at the same index.
                                JSONArray descArray = jsonObject.getJSONArray("desc");
                                for (int i = 0; i < descArray.length(); i++) {
                                    JSONObject eventObject = descArray.getJSONObject(i);
                                    serId = eventObject.getString("SerID");
                                    serName = eventObject.getString("SerName");
                                    serMemo = eventObject.getString("SerMemo");
                                    serIds.add(serId);
                                    serNames.add(serName);
                                    serMemos.add(serMemo);
                                }
                                spinnerAdapter = new ArrayAdapter<String>(RewardPage.this, spinnerLayoutId, serNames);
                                spinnerAdapter.setDropDownViewResource(spinnerLayoutId);
                                rewardSpinner.setAdapter(spinnerAdapter);
                                // Starts on the first event in the list.
                                rewardSpinner.setSelection(0);
                                rewardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#3c8cac"));
                                        // The memo at the same index as the chosen name is shown
                                        // in contentText.
                                        rewardSpinner.setSelection(position);
                                        contentText.setText(serMemos.get(position));
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            } else {
                                resultDialog = new MessageDialog(RewardPage.this, "領獎中心", desc);
                                resultDialog.confirmListener = RewardPage.this;
                                resultDialog.show();
                            }
                        } catch (Exception ex) {
                            // Any parse failure, such as a missing key or non-numeric auth, shows
                            // a generic load-error message.
                            resultDialog = new MessageDialog(RewardPage.this, "領獎中心", "錯誤:讀取活動出現錯誤");
                            resultDialog.confirmListener = RewardPage.this;
                            resultDialog.show();
                            return;
                        }

                    }
                });
    }

    ArrayAdapter<String> spinnerAdapter;
    TextView contentText;
    TextView serialNumberText;
}
