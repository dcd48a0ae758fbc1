/*
 * Bridges the Unity game, the dordetorCoreKit SDK and the game server. onCreate reads the app key
 * and the CMODE flag from manifest meta-data and builds the kit. It then registers listeners that
 * pass each SDK event to Unity as a tagged message. A login success also stores the platform user
 * id and token and posts LOGIN_SERVER_0 to mHandler. The overridden entry points turn Unity
 * requests into kit calls, and accountLoginServer builds the server login URL from the stored
 * credentials. Voice chat takes two steps: ykStartVedio records to a cache file, then ykStopVedio
 * uploads it on a worker thread and reports the result to Unity as JSON.
 */
package com.ixnevio.gamecenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;

import com.dordetor.softstarsdk.dordetorCoreKit;
import com.ixnevio.gamecenter.utl.UpdateAppUtl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接Unity调用、SDK与游戏服务器
 */
public abstract class BaseMainActivity extends Basic {
    protected BaseMainActivity baseMainActivity;
    protected dordetorCoreKit coreKit;
    /**
     * Token from the last successful SDK login; it is cleared on logout and sent by
     * accountLoginServer.
     */
    protected String mToken;
    private boolean mDebug;
    /**
     * Recorder that lives between ykStartVedio and ykStopVedio. It is null when no recording is
     * active, which makes ykStopVedio return at once.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mVoiceFile;
    /**
     * Upload URL, key and duration text saved when recording starts, so ykStopVedio uploads and
     * reports with the same values.
     */
    private String mVoiceUrl, mVoiceKey, mVoiceTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseMainActivity = this;
        Bundle metaData = null;
        try {
            metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Debug mode is on only when the CMODE meta-data string equals DEBUG; isDebugMode returns
        // this flag.
        mDebug = DEBUG.equals(metaData.getString("CMODE"));
        coreKit = new dordetorCoreKit(this, metaData.getString("DORDETOR_APP_KEY"));

        coreKit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
            @Override
            public void onSuccess(String guid, String token) {
                mPlatformUserId = guid;
                mToken = token;
                // The id and token are stored before Unity is notified and before LOGIN_SERVER_0
                // is posted, so code reacting to either message already finds them in
                // mPlatformUserId and mToken.
                getAppInfo();
                sendMessageToUnityPlayer("login_sucess", guid);
                mHandler.sendEmptyMessage(LOGIN_SERVER_0);
            }

            @Override
            public void onError(String desc) {
                sendMessageToUnityPlayer("login_failed", desc);
            }
        });
        coreKit.setOnLogoutEvent(new dordetorCoreKit.OnLogoutEvent() {
            @Override
            public void onCompleted(String logOut) {
                // Clearing the id makes checkLoginStatus report false until the next login.
                mPlatformUserId = null;
                mToken = null;
                sendMessageToUnityPlayer("logout_sucess", logOut);
            }
        });
        coreKit.setOnBuyEvent(new dordetorCoreKit.OnBuyEvent() {
            @Override
            public void onCompleted(String result) {
                sendMessageToUnityPlayer("pay_result", result);
            }
        });
        coreKit.setOnCheckPurchaseEvent(new dordetorCoreKit.OnCheckPurchaseEvent() {
            @Override
            public void onCompleted(String result) {
                sendMessageToUnityPlayer("check_purchase", result);
            }
        });
        coreKit.setOnVersionEvent(new dordetorCoreKit.OnVersionEvent() {
            @Override
            public void onCompleted(String result) {
                sendMessageToUnityPlayer("version_check", result);
            }
        });
        coreKit.setOnGetServerListEvent(new dordetorCoreKit.OnGetServerListEvent() {
            @Override
            public void onCompleted(String result) {
                sendMessageToUnityPlayer("sdk_server_list", result);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The kit's receiver is unregistered before super.onDestroy() tears the activity down.
        coreKit.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected Boolean isDebugMode() {
        return mDebug;
    }

    @Override
    protected void getUserId(String serverId) {
        coreKit.setServerID(serverId);
        coreKit.sdk_login();
    }

    @Override
    protected void accountLogin(String id) {
        coreKit.sdk_login();
    }

    @Override
    protected void quickLogin(String serverSid) {
        accountLoginServer(serverSid);
    }

    /**
     * 进入区服：以平台用户、token和区服ID登录GameHub
     */
    protected void accountLoginServer(String serverSid) {
        // The chosen server is kept both here and in the kit, so later SDK calls carry it.
        mCurrentServerId = serverSid;
        coreKit.setServerID(serverSid);
        LoginServer(mDomainUrl + (mDomainUrl.indexOf("?") > 0 ? "&" : "?") + "userid="
                + URLEncoder.encode("" + mPlatformUserId) + "&token=" + URLEncoder.encode("" + mToken)
                + "&serverid=" + URLEncoder.encode(serverSid));
    }

    @Override
    protected void loginChange() {
        coreKit.sdk_account();
    }

    @Override
    protected void checkLoginStatus() {
        // Sends "true" or "false"; the id is set on login success and cleared on logout.
        sendMessageToUnityPlayer("is_login", String.valueOf(mPlatformUserId != null));
    }

    @Override
    protected void buyCommodityById(String goodsCode) {
        coreKit.sdk_buy(goodsCode);
    }

    protected void buyCommodityById_pro(String goodsCode, String extInfo) {
        coreKit.sdk_buy();
    }

    @Override
    protected void showSocial() {
        coreKit.sdk_fanpage();
    }

    protected void lianxikefu() {
        coreKit.sdk_service();
    }

    protected void showWeb(String url, int sType) {
        // Hands url to the system as an ACTION_VIEW intent, so whichever app handles the link
        // opens it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * @param sType 1 分享链接，2 分享该路径的图片
     */
    protected void mShare(String url, int sType) {
        // Any sType other than 1 or 2 does nothing.
        if (sType == 1) {
            coreKit.shareLinktoFB(url);
        } else if (sType == 2) {
            coreKit.shareImagetoFB(url);
        }
    }

    protected void ykEnterGame() {
        coreKit.doGameLog();
        coreKit.createEasyTouchView();
    }

    protected void ykGameRoleInfo(String roleId, String roleName, String roleLevel, String serverId,
            String serverName, String extra) {
        coreKit.setChaname(roleName);
        coreKit.setServerID(serverId);
        coreKit.trackFBLevel(roleLevel);
    }

    protected void ykPayGameRoleInfo(String money, String vip, String payExtra) {
        coreKit.setGAevent(this, money, vip, payExtra);
    }

    /**
     * 开始录制语音，文件以key命名
     */
    protected void ykStartVedio(String url, String key, String vedioTime) {
        mVoiceUrl = url;
        mVoiceKey = key;
        mVoiceTime = vedioTime;
        // The file is named after key in the app cache directory, so a repeated key overwrites the
        // earlier recording.
        mVoiceFile = new File(getCacheDir(), key + ".amr");
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: audio source, then output format, then encoder, then
            // output file and prepare() before start().
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            FileOutputStream out = new FileOutputStream(mVoiceFile);
            mRecorder.setOutputFile(out.getFD());
            mRecorder.prepare();
            out.close();
            mRecorder.start();
            sendMessageToUnityPlayer("record_start", key);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the half-built recorder is released and the field cleared, so a
            // following ykStopVedio returns at once; Unity gets record_failed with the key and
            // duration.
            mRecorder.release();
            mRecorder = null;
            sendVoiceResult("record_failed", key, vedioTime);
        }
    }

    /**
     * 停止录制，并上传到开始时给的url
     */
    protected void ykStopVedio() {
        if (mRecorder == null) {
            return;
        }
        // Copies are taken while the fields still hold this recording's values, so the upload
        // thread keeps them even if ykStartVedio runs again.
        final String url = mVoiceUrl, key = mVoiceKey, vedioTime = mVoiceTime;
        final File file = mVoiceFile;
        boolean recorded = true;
        try {
            // stop() throws a RuntimeException when no valid audio was captured, as when stop
            // follows start too quickly; that case skips the upload.
            mRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false; // 录音过短，没有有效数据
        }
        // The recorder is released and cleared on both paths, before any upload starts.
        mRecorder.release();
        mRecorder = null;
        if (!recorded) {
            sendVoiceResult("record_upload_failed", key, vedioTime);
            return;
        }
        // The upload runs on its own thread, and Unity receives record_upload_sucess or
        // record_upload_failed from that thread.
        new Thread(new Runnable() {
            public void run() {
                sendVoiceResult(uploadVoice(url, key, file) ? "record_upload_sucess" : "record_upload_failed",
                        key, vedioTime);
            }
        }).start();
    }

    private boolean uploadVoice(String url, String key, File file) {
        try {
            // The key is added as a URL-encoded query parameter, joined with '&' if url already
            // has a '?' past its first character; for example, key "a b" gives "?key=a+b".
            HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.indexOf("?") > 0 ? "&" : "?")
                    + "key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "audio/amr");
            // The body is the raw AMR file. copy closes both the file stream and the request
            // stream, which ends the body before the response code is read.
            UpdateAppUtl.copy(new FileInputStream(file), conn.getOutputStream());
            int code = conn.getResponseCode();
            conn.disconnect();
            // Only HTTP 200 counts as success; any exception, such as a missing file or a network
            // error, yields false.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void sendVoiceResult(String head, String key, String vedioTime) {
        // Builds {"key":...,"vedioTime":...}: key "v1" and time "3" give
        // {"key":"v1","vedioTime":"3"}, which is sent to Unity under the head tag.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("vedioTime", vedioTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessageToUnityPlayer(head, jsonObject.toString());
    }

    /**
     * 播放语音，播完（或出错）时通知Unity
     */
    protected void ykPlayVedio(final String url) {
        // Each call creates a new player and replaces the field; playback starts in onPrepared
        // once prepareAsync finishes.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // The player releases itself at the end of playback, and then Unity gets play_end
                // with the same url.
                mp.release();
                sendMessageToUnityPlayer("play_end", url);
            }
        });
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad data source releases the player at once and reports play_failed; prepareAsync
            // is never reached, so onPrepared does not fire.
            mPlayer.release();
            sendMessageToUnityPlayer("play_failed", url);
        }
    }
}
