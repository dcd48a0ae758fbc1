/*
 * Presents question threads in an expandable list with one group per title; each child pairs a
 * time with a message taken from a flat list kept for that title. getChildView shows each pair and
 * may put a reply button on a group's final child. Tapping it, when the group is not marked
 * replied, opens a text prompt whose OK posts the text, the stored login credentials and an md5
 * signature to a path chosen per group. When the request completes, the server's desc field is
 * shown, or an error toast if it cannot be read. The groups, paths and replied lists are all
 * indexed by group position.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

public final class ReplyExpandableAdapter extends BaseExpandableListAdapter {
    String baseUrl;
    /**
     * Read once when the adapter is built; each reply then picks the test or the live base URL
     * from it.
     */
    boolean useTestServer = AnalyticsApplication.isDebug();
    Activity activity;
    private List<String> groups;
    /**
     * Holds one numeric string per group; "1" means the group is already answered, which blocks
     * new replies and labels the button to match. Integer.valueOf throws on any non-numeric entry.
     */
    List<String> replied;
    private Map<String, List<String>> repliesByGroup;
    /**
     * Holds one URL path segment per group, appended to the base URL with a trailing slash.
     */
    List<String> paths;
    String gameId;
    String serverId;

    public ReplyExpandableAdapter(Activity activity, List<String> groups, Map<String, List<String>> repliesByGroup, List<String> paths, String gameId, String serverId, List<String> replied) {
        this.activity = activity;
        this.repliesByGroup = repliesByGroup;
        this.groups = groups;
        this.paths = paths;
        this.gameId = gameId;
        this.serverId = serverId;
        this.replied = replied;
    }

    /**
     * Hashes the bytes of text in the platform default charset and returns 32 lowercase hex
     * digits; any failure yields an empty string, which would then be sent as the signature.
     */
    static final String md5(String text) {
        try {
            MessageDigest instance = MessageDigest.getInstance("md5");
            instance.update(text.getBytes());
            byte[] digest = instance.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                stringBuilder.append(String.format("%02X", b));
            }
            return stringBuilder.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return this.repliesByGroup.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        if (view == null) {
            view = layoutInflater.inflate(ResourceHelper.getResourceId(this.activity, "layout", "sdk_child_item"), null);
        }
        TextView contentView = view.findViewById(ResourceHelper.getResourceId(this.activity, "id", "laptop"));
        TextView timeView = view.findViewById(ResourceHelper.getResourceId(this.activity, "id", "timeShow"));
        // Both lines are cleared first because a recycled row may still hold another child's text.
        timeView.setText("");
        contentView.setText("");
        final Button button = view.findViewById(ResourceHelper.getResourceId(this.activity, "id", "btnReply"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Taps on an already-replied group do nothing; the check reads the list at tap
                // time, not when the row was bound.
                if (Integer.valueOf(ReplyExpandableAdapter.this.replied.get(groupPosition)).intValue() != 1) {
                    EditText editText = new EditText(ReplyExpandableAdapter.this.activity);
                    new AlertDialog.Builder(ReplyExpandableAdapter.this.activity).setTitle("回覆問題").setMessage("問題回報").setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            String content = editText.getText().toString();
                            SharedPreferences sharedPreferences = ReplyExpandableAdapter.this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
                            String uid = "";
                            String accId = "";
                            String token = "";
                            // Credentials depend on LoginType: 4 uses the plain Uid/AccID/Token
                            // keys, 7 uses keys suffixed _7, and every other type, including an
                            // unset one, falls back to the _0 keys; missing keys leave empty
                            // strings.
                            if (sharedPreferences.getInt("LoginType", 0) == 4) {
                                uid = sharedPreferences.getString("Uid", uid);
                                accId = sharedPreferences.getString("AccID", accId);
                                token = sharedPreferences.getString("Token", token);
                            } else {
                                int type = sharedPreferences.getInt("LoginType", 0) == 7 ? 7 : 0;
                                uid = sharedPreferences.getString("Uid_" + type, uid);
                                accId = sharedPreferences.getString("AccID_" + type, accId);
                                token = sharedPreferences.getString("Token_" + type, token);
                            }
                            // Seconds since the epoch; this single reading goes into both the
                            // signature and the timecall field, so the two always match.
                            long timestamp = System.currentTimeMillis() / 1000;
                            // The account id is URL-encoded once, and that encoded form is both
                            // signed and sent.
                            String encodedAccId = URLEncoder.encode(accId);
                            // Request signature: md5 of account, uid, shared secret, timestamp and token
                            String sign = ReplyExpandableAdapter.md5(encodedAccId + uid + "YOUR_SIGN_SECRET" + String.valueOf(timestamp) + token);
                            String path = ReplyExpandableAdapter.this.paths.get(groupPosition);
                            if (ReplyExpandableAdapter.this.useTestServer) {
                                ReplyExpandableAdapter.this.baseUrl = "https://test.sdk-host.example/auth_sdk/service_new/";
                            } else {
                                ReplyExpandableAdapter.this.baseUrl = "https://sdk-host.example/auth_sdk/service_new/";
                            }
                            // Posts the form fields to baseUrl + path + "/"; the callback runs
                            // when the string response arrives, after the prompt has closed.
                            Ion.with(ReplyExpandableAdapter.this.activity).load("POST", ReplyExpandableAdapter.this.baseUrl + path + "/").setBodyParameter("AccID", encodedAccId)
                                    .setBodyParameter("Uid", uid).setBodyParameter("Token", token).setBodyParameter("timecall", String.valueOf(timestamp)).setBodyParameter("GameID", ReplyExpandableAdapter.this.gameId).setBodyParameter("ServerID", ReplyExpandableAdapter.this.serverId).setBodyParameter("Content", content).setBodyParameter("sign", sign).asString().setCallback(new FutureCallback<String>() {

                                @Override
                                public final void onCompleted(Exception exc, String result) {
                                    // Errors surface only through parsing: a result that is not
                                    // JSON, or that lacks auth or desc, throws here and shows the
                                    // error toast instead.
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        json.getString("auth");
                                        String desc = json.getString("desc");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ReplyExpandableAdapter.this.activity);
                                        builder.setTitle("客服回報");
                                        builder.setMessage(desc);
                                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialogInterface, int which) {
                                            }
                                        });
                                        builder.show();
                                    } catch (Exception e) {
                                        Toast.makeText(ReplyExpandableAdapter.this.activity, "錯誤:回覆問題出現錯誤", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                        }
                    }).show();
                }
            }
        });
        // Shows the button only on the child at index size/2 - 1, which is the last child, except
        // in a three-entry list whose single child sits at 0. Example: 4 entries give 2 children
        // and a button on child 1; 2 entries put it on child 0; 3 entries give none.
        if ((childPosition != 0 || this.repliesByGroup.get(this.groups.get(groupPosition)).size() <= 2) && childPosition == (this.repliesByGroup.get(this.groups.get(groupPosition)).size() / 2) - 1) {
            // Replied groups still show the button, labelled as answered; the click handler above
            // ignores taps on it.
            if (Integer.valueOf(this.replied.get(groupPosition)).intValue() == 1) {
                button.setVisibility(View.VISIBLE);
                button.setText("已經回覆");
            } else {
                if (((childPosition * 2) + 1) % 2 == 1) {
                    button.setVisibility(View.VISIBLE);
                }
                button.setText("繼續回覆");
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so every child row has the same
            // layout.
            button.setVisibility(View.INVISIBLE);
        }
        // Entries are stored as time/content pairs; an odd list leads with one entry before its pairs
        if (this.repliesByGroup.get(this.groups.get(groupPosition)).size() % 2 == 0) {
            // Worked case: with 4 entries, child 1 reads index 2 as the time and index 3 as the
            // content; with 5 entries, child 1 reads 3 and 4, and index 0 is never shown.
            timeView.setText("時間 : " + getChild(groupPosition, childPosition * 2));
            contentView.setText((String) getChild(groupPosition, (childPosition * 2) + 1));
        } else {
            timeView.setText("時間 : " + getChild(groupPosition, (childPosition * 2) + 1));
            contentView.setText((String) getChild(groupPosition, (childPosition * 2) + 2));
        }
        timeView.setTextColor(Color.BLACK);
        contentView.setTextColor(Color.BLACK);
        return view;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Integer division pairs the entries, so an odd count drops its leading extra entry: 5
        // entries give 2 children.
        return this.repliesByGroup.get(this.groups.get(groupPosition)).size() / 2;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        String title = (String) getGroup(groupPosition);
        if (view == null) {
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceHelper.getResourceId(this.activity, "layout", "sdk_group_item"), null);
        }
        // The group layout uses the same "laptop" id as the child layout for its title text.
        TextView textView = view.findViewById(ResourceHelper.getResourceId(this.activity, "id", "laptop"));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.BLACK);
        textView.setText(title);
        return view;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
