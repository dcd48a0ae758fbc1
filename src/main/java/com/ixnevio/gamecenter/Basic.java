/*
 * Runs a Unity game's start-up from an Android activity. It checks the app and resource versions a
 * server announces, mirrors changed resource files to local storage and reports each step to Unity
 * as head/body JSON through sendMessageToUnityPlayer. There are two update paths. serverList →
 * updateVer → copyData/DownURLData downloads into an external-storage folder and then hands
 * control to mHandler. dynamicUpdateZip → updateVerZip → DownURLDataZip/DownURLDataZipAll only
 * builds an update list and a byte total, and a later updateFilesZip call downloads and unzips the
 * entries. The paths share state through fields such as fileSDRootPath, fileUrlPath, updatePath,
 * urlRoot, urlRootAll and totalSize, and they record file hashes in DatabaseManager so unchanged
 * files are skipped on the next check.
 */
package com.ixnevio.gamecenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.ixnevio.android.service.OnlineService;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.gamecenter.utl.DialogManager;
import com.ixnevio.gamecenter.utl.FileOperationUtil;
import com.ixnevio.gamecenter.utl.ProgressDialogUtl;
import com.ixnevio.gamecenter.utl.UpdateAppUtl;
import com.ixnevio.gamecenter.utl.ZipUtl;
import com.ixnevio.sdk.utils.BaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the platform hooks declared abstract below. getUserId is the only hook the
 * shown flow calls itself, from mHandler after serverList has passed its version and resource
 * checks.
 */
@SuppressLint("NewApi")
public abstract class Basic extends UnityPlayerActivity {
    /**
     * Message codes for mHandler: SERVERLIST makes it call getUserId("1"), LOGIN_SERVER_0 makes it
     * call getServerUserinfo, and SERVERLIST_SUCCESS makes it send the server list to Unity.
     */
    public static final int SERVERLIST = 0;
    public static final int LOGIN_SERVER_0 = 1;
    public static final int SERVERLIST_SUCCESS = 2;
    public final String CMODE = "release";
    public final String DEBUG = "debug";
    public final String RELEASE = "release";
    public static final String TAG = "Basic";
    /**
     * Platform code sent to Unity by platform() and getAppInfo(); stepInfo writes the same value
     * directly into its query string.
     */
    protected final String PLATFORM = "606";
    /**
     * Set to this activity in onCreate; dialogs and the database singleton use it, so every other
     * method depends on onCreate having run first.
     */
    protected Context ctx;
    String ixnevio_sendDeviceIdBaseUrl = "http://stats.example/index.php";
    protected String mDomainUrl;
    protected String mAppName;
    protected String mGameUserId;
    protected String mGameUserName;
    protected String mPlatformUserId;
    protected String mPlatformUserName;
    protected String mPaycallbackUrl;
    protected String mPaycallback_key;
    /**
     * Filled by LoginServer from the goods_list and good_list_pro strings; getShopPropsList and
     * getShopPropsList_pro read them, so those need a successful login first.
     */
    protected JSONArray mProductList;
    protected JSONArray mProductList_pro;
    /**
     * The data array of the server-list response; mHandler sends it to Unity under the servers
     * key.
     */
    protected JSONArray mServerList = null;
    protected String mCurrentServerUrl = "";
    public String mCurrentServerId;
    protected String mServerListUrl = "";
    private Boolean mCheckUpdate = true;
    protected String helpStr1 = "";
    protected String helpStr2 = "";
    protected String helpStr3 = "";
    protected String helpStr4 = "";
    /**
     * Latest app version announced by whichever version request ran last; compareVersion against
     * the installed versionName decides whether verError forces an app update.
     */
    protected String mVersionName = "";
    private String mVerNotice = "";
    protected String mVersionDownload = "";
    protected String mAppUrl = "";
    protected final String OS = "Android";
    protected final String version = Build.VERSION.RELEASE;
    public final int UPDATE_VERSION = 0x0;
    /**
     * MD5 device fingerprint computed in onCreate and appended to the login URL by LoginServer.
     */
    protected String ixnevio_deviceId_phone = "";
    protected String ixnevio_deviceid = "";
    boolean isUpdata = false;
    String type = "";
    /**
     * Byte total of the pending update list, set by DownURLDataZip or DownURLDataZipAll and read
     * by updateFileZip, which treats 0 as nothing to download.
     */
    long totalSize = 0;
    /**
     * Root of the local resource mirror. updateVerZip sets it to the internal files folder plus
     * type, and updateVer sets it to a package-named folder on external storage. Because it is
     * static, every instance sees the last value written; mHandler also sends it to Unity as
     * resroot.
     */
    public static String fileSDRootPath;
    String SDPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Path of update.txt, the filtered list that the list builders write and that updateFileZip or
     * DownURLData read back.
     */
    String updatePath = "";
    /**
     * Base URLs for incremental (urlRoot) and full (urlRootAll) resources, set by the zip list
     * builders; updateFileZip picks one by the tag at the end of each update line.
     */
    String urlRoot = "";
    String urlRootAll = "";
    /**
     * File holding the byte offset reached in the current incremental download. All entries share
     * this one file, and it is reset to 0 after each entry completes.
     */
    private String resumeOffsetPath = "";
    /**
     * Resume offset of the incremental download in progress; updated after each chunk is written.
     */
    long start = 0;
    private int downBufferLength = 4096;
    /**
     * True while downloadPackage's worker thread is reading; the cancel button clears it, and that
     * ends the read loop.
     */
    private Boolean updating = false;
    /**
     * Kept as floats so that the progress division in downloadPackage's handler is fractional
     * before it is scaled.
     */
    private float fileBytesLoaded = 0;
    private float fileBytesTotal = 0;
    /**
     * Folder on external storage where downloadPackage saves update.apk.
     */
    private String downPath = Environment.getExternalStorageDirectory().getPath() + "/_pvz/";
    private String updateFileName = "update.apk";
    /**
     * Resource version segments picked from the server's version string: resVer by serverList,
     * resVerZip and resVerZipAll by dynamicUpdateZip. Each one becomes part of a resource URL.
     */
    private String resVer;
    private String resVerZip;
    private String resVerZipAll;
    /**
     * Asset folder that holds the bundled resources and their list.settings; copyData copies from
     * it.
     */
    private String superFileName = "StreamingAssets";
    /**
     * Parsed response of getServerUserinfo; left unchanged when the response is not a JSON array.
     */
    JSONArray serverUserinfo;
    String baseUrl = "http://tjb.example";
    private HandlerThread mSDKSetupThread;
    /**
     * Resource base URL (android_res_url) from whichever version request ran last; it is the
     * prefix of every list and file URL.
     */
    private String fileUrlPath;
    private ProgressDialog progressDialog;
    private String deviceId;


    /**
     * Starts the zip-based update. It requests version data, rejects an outdated app through
     * verError, picks the resource versions for this app version and lets updateVerZip build the
     * update list for the given type. The result goes to Unity as get_dynamic_update_success_zip
     * or get_dynamic_update_failed_zip.
     */
    protected void dynamicUpdateZip(final String type) {
        DialogManager.showProgress(this, "", "加載動態更新...", true, false);//创建进度条，显示在登录界面

        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);

            // The request URL is the LOGIN_THREE meta-data value with its first LoginThree
            // replaced by zipUpdate; serverlistToDynamicUrl returns an empty string when
            // LoginThree is not in it.
            String dynamicUrl = serverlistToDynamicUrl(
                    appInfo.metaData.getString("LOGIN_THREE"), "LoginThree",
                    "zipUpdate");


            Log.d("", "修改的原字符串为：" + appInfo.metaData.getString("LOGIN_THREE"));
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // Picks & or ? depending on whether a query already exists. A ? at index 0 also counts
            // as no query, because the test is > 0. Example: a URL ending in /zipUpdate becomes
            // /zipUpdate?ver=1.2&pkn=<package>&new=2.
            if (dynamicUrl.indexOf("?") > 0) {
                dynamicUrl += "&ver=";
            } else {
                dynamicUrl += "?ver=";
            }

            final String versionName = packageInfo.versionName;
            // The version is URL-encoded so that characters such as spaces or + survive in the
            // query string.
            String encodeVersionName = URLEncoder.encode(versionName);
            dynamicUrl += encodeVersionName;
            dynamicUrl += "&pkn=" + getPackageName() + "&new=2";
            Log.d("Basic", dynamicUrl);
            Log.d("", "拼接成的dynamicUrl为：" + dynamicUrl);
            HttpConnect connect = new HttpConnect();
            connect.get(dynamicUrl, new CallBack() {

                // Response handler. It closes the progress dialog first on every path.
                // updateVerZip, with its list download and file work, is called directly from
                // here, and every UI step inside goes through runOnUiThread.
                @Override
                public void callBack(String response) {
                    DialogManager.dismiss();//销毁进度条
                    try {
                        Log.d("Basic", "get dynamicUpdate:" + response);
                        final JSONObject jsonObject = new JSONObject(response);
                        // getString throws when a key is missing, so a response without any of
                        // these four fields goes to the JSONException branch and its retry dialog.
                        fileUrlPath = jsonObject.getString("android_res_url");
                        mVersionName = jsonObject.getString("version");
                        mAppUrl = jsonObject.getString("app_url");
                        mVerNotice = jsonObject.getString("update_notice");

                        Log.d("Basic", mAppUrl);
                        Log.d("Basic", mVersionName);
                        /**
                         * 强制更新检测
                         */
                        if (mVersionName == null || compareVersion(versionName, mVersionName) < 0) {
                            // Forced update. It is reached when the installed versionName is older
                            // than the server's, and nothing else runs afterwards. Example:
                            // installed 1.9 and server 1.10 give a negative compareVersion, so
                            // verError is shown; equal or newer versions continue.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    verError(mVersionName);

                                }
                            });

                            return;
                        }

                        // zip_version holds entries split by _, each of the form
                        // appVersion|incrementalVer|fullVer. Example: 1.0|a|b_1.1|c|d with
                        // installed 1.1 first sets resVerZip=1.0 and resVerZipAll=a from the
                        // fallback, then the match sets c and d.
                        String resvers = jsonObject.getString("zip_version");
                        /**
                         * 区服强制资源更新检测
                         */
                        String[] verStr = resvers.split("_");
                        for (int i = 0; i < verStr.length; i++) {
                            String[] str_zip = verStr[i].split("\\|");
                            if (versionName.equals(str_zip[0])) {
                                if (str_zip.length > 2) {
                                    resVerZip = str_zip[1];
                                    resVerZipAll = str_zip[2];
                                } else if (str_zip.length > 1) {
                                    resVerZip = str_zip[1];
                                }

                                break;
                            } else {

                                // Fallback for a non-matching entry: fields 0 and 1 of the first
                                // entry are used. If no entry matches, these values remain, e.g.
                                // 1.0 and a in the example above.
                                String[] str_zip2 = verStr[0].split("\\|");

                                if (str_zip2.length > 1) {
                                    resVerZip = str_zip2[0];
                                    resVerZipAll = str_zip2[1];
                                } else if (str_zip2.length > 0) {
                                    resVerZip = str_zip2[0];
                                }
                            }

                        }
                        Log.d("Basic", "resVerZip:" + resVerZip);
                        Log.d("Basic", "resVerZipAll:" + resVerZipAll);
                        // A false result (an error, or a failed full-list pass) is reported to
                        // Unity as a failure with the resource root. Otherwise the success message
                        // below is sent with the same root.
                        if (!updateVerZip(versionName, type)) {
                            Log.d("Basic", "break");
                            sendMessageToUnityPlayer(
                                    "get_dynamic_update_failed_zip", fileSDRootPath + "/");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Retry dialog for a malformed response: confirm restarts dynamicUpdateZip
                        // with the same type, cancel finishes the activity.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogManager.showDialog(ctx, "提示", "網絡連接錯誤，請連接網絡后繼續？", "確認", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogManager.dismiss();
                                        isUpdata = false;
                                        DialogManager.dialogDismiss();
                                        dynamicUpdateZip(type);
                                    }
                                }, "取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogManager.dialogDismiss();
                                        finish();
                                    }
                                });
                            }
                        });

                        // A null body is not stored by JSONObject.put, so Unity receives this
                        // failure with only a head key.
                        sendMessageToUnityPlayer("get_dynamic_update_failed_zip",
                                null);

                        return;
                    }

                    sendMessageToUnityPlayer(
                            "get_dynamic_update_success_zip", fileSDRootPath + "/"
                    );

                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            // Raised when this package's own info cannot be read; Unity gets a failure with an
            // empty body and the dialog is closed.
            sendMessageToUnityPlayer("get_dynamic_update_failed_zip",
                    "");
            e.printStackTrace();
            DialogManager.dismiss();
        }
    }

    /**
     * 更新带zip的文件
     */
    public void updateFilesZip() {
        // updateFileZip blocks on network and file I/O, so it runs on a new plain thread and
        // reports only success or failure to Unity. It depends on the list and URL fields left by
        // an earlier dynamicUpdateZip pass.
        new Thread(new Runnable() {
            public void run() {
                if (updateFileZip()) {

                    sendMessageToUnityPlayer("updatefile_success",
                            "");

                } else {
                    sendMessageToUnityPlayer("updatefile_failed",
                            "");
                }
            }
        }).start();
    }

    /**
     * 检测版本，更新游戏资源
     *
     * @param versionName
     */
    private boolean updateVerZip(String versionName, String type) {

        // Kept in a field because the retry dialogs in updateFileZip and the list builders restart
        // dynamicUpdateZip with it.
        this.type = type;
        Log.d("Basic", "version name:" + versionName);


        // fileDir is built before type is appended, so mkdirs creates the files folder itself. The
        // type subfolder appears later, when the URL folder for update.txt is created.
        fileSDRootPath = getFilesDir().getAbsolutePath();

        File fileDir = new File(fileSDRootPath);
        fileSDRootPath += "/" + this.type;

        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdirs();
        }
        // The saved version is stored on external storage, apart from the internal mirror. When
        // the installed version differs, the whole type folder is deleted, so every listed file
        // counts as missing and is listed again.
        String verPath = SDPath + "/zhidian/" + getPackageName()
                + "/ver.txt";
        String saveVer = UpdateAppUtl.readSaveVer(verPath);
        if (!versionName.equals(saveVer)) {
            FileOperationUtil.deleteDirectory(fileSDRootPath);
            UpdateAppUtl.writeSaveVer(verPath, versionName);
        } else {
            Log.d("Basic", "ver == saveVer");
        }

        // 更新文件
        int result = DownURLDataZip(type);

        // Result codes of DownURLDataZip: 0 when changed files were listed or the list could not
        // be fetched, 1 when nothing changed, and 2 after an error that already showed a dialog.
        boolean isDownLoad = true;
        if (result == 1) { //增量列表无需更新时检查全量资源
            isDownLoad = DownURLDataZipAll(type);
        }

        if (result == 2) { //出错了
            return false;
        }

        return isDownLoad;
    }

    /**
     * Fetches list.settings for resVerZip and type. It keeps only the lines whose local file is
     * missing or whose stored hash differs, tags them |1, writes them to update.txt, totals their
     * sizes into totalSize and sends that total to Unity.
     */
    private int DownURLDataZip(String type) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogManager.showProgress(ctx, "", "正在檢測更新...", true, false);
            }
        });
        // Reset so that a failed or empty pass leaves 0 for updateFileZip instead of an earlier
        // total.
        totalSize = 0;
        urlRoot = fileUrlPath + resVerZip + "/" + type;
        String urlStr = urlRoot + "/list.settings";
        // Appends a minute counter, so the list URL changes once per minute; e.g. 120,000 ms since
        // the epoch gives time=2.
        urlStr += "?time=" + System.currentTimeMillis() / (1000 * 60);
        String setting = fileSDRootPath + "/URL/setting.txt";
        updatePath = fileSDRootPath + "/URL/update.txt";

        Log.d("Basic", setting);
        Log.d("Basic", urlStr);
        boolean isDownload = false;
        // A download exception only shows a toast; isDownload stays false and the else branch
        // below handles it.
        try {
            isDownload = UpdateAppUtl
                    .downfile(Basic.this, urlStr, setting);

        } catch (Exception e) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Basic.this, "熱更資源未完成，可能登入不了服務器，請換網絡重試，謝謝配合！", Toast.LENGTH_LONG).show();
                }
            });
        }

        runOnUiThread(new Runnable() {
            public void run() {

                DialogManager.dismiss();

            }

        });
        if (isDownload) {
            try {
                Log.d("Basic", "setting path down success");
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.showProgress(ctx, "", "正在檢測更新列表....", true, false);
                    }
                });
                File settingFile = new File(setting);
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(
                        settingFile), "UTF-8");
                BufferedReader bufReader = new BufferedReader(inputStreamReader);

                // 获取数据库
                DatabaseManager db = DatabaseManager.getInstance(ctx);
                String line = "";
                String hash = "";
                String filename = "";
                String updateStr = "";
                File file = new File(updatePath);
                // update.txt is recreated empty on each pass, so no entries from an earlier pass
                // survive.
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                // Reading stops at the first blank line as well as at end of file. Lines with
                // fewer than three |-separated fields are skipped; field 1 is the hash and field 2
                // the relative file name.
                while ((line = bufReader.readLine()) != null
                        && !"".equals(line.trim())) {
                    String[] info = line.split("\\|");
                    if (info.length < 3) {
                        continue;
                    }
                    hash = info[1];
                    filename = info[2];
                    String filepath = fileSDRootPath + "/" + filename;
                    Log.d("Basic", filepath);
                    boolean isChange = true;
                    File vFile = new File(filepath);
                    // A file counts as unchanged only when it exists and its database hash equals
                    // the list hash; a missing row or a different hash always puts it on the list.
                    if (vFile.exists()) {
                        String vhash = db.SelectHash(filename);
                        if (vhash == null || "".equals(vhash.trim())) {
                            Log.d("file", filename);
                        }
                        if (hash.equals(vhash)) {
                            Log.d("Basic", filename + "===");
                            isChange = false;
                        }
                    }
                    // The stale row is deleted now, so an interrupted update lists the file again
                    // on the next check. The |1 tag marks an incremental entry, e.g.
                    // a|h1|ui.zip|2048 becomes a|h1|ui.zip|2048|1.
                    if (isChange) {
                        db.delete(filename.replaceAll("\r|\n", ""));
                        updateStr += line + "|1\n";
                    }

                }
                bufReader.close();

                UpdateAppUtl.writeSaveUpdata(updatePath, updateStr);
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();

                    }

                });
                // Nothing changed: returning 1 makes updateVerZip run the full-list pass.
                if ("".equals(updateStr)) {
                    return 1;
                }

                inputStreamReader = new InputStreamReader(new FileInputStream(
                        new File(updatePath)), "UTF-8");
                bufReader = new BufferedReader(inputStreamReader);
                // Sums field 3, the byte size, of each update line and stops at a blank line or
                // the literal text null. Example: lines of 2048 and 512 give totalSize 2560.
                while ((line = bufReader.readLine()) != null) {
                    if ("null".equals(line)) {
                        break;
                    }

                    if (line == null || "".equals(line.trim())) {
                        break;
                    }

                    String[] array = line.split("\\|");
                    totalSize += Long.valueOf(array[3]);
                }
                bufReader.close();
                sendMessageToUnityPlayer("get_dynamic_update_total_size_zip", totalSize + "");
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();

                    }

                });

            } catch (Exception e) {
                // Any read, parse or write error closes the dialog and offers a retry of
                // dynamicUpdateZip or an exit, then returns 2 so that updateVerZip fails.
                Log.d("Basic", e.toString());

                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();
                        DialogManager.showDialog(ctx, "提示", "資源更新未完成，請重試,如果依然無法更新，請換個網絡環境再試!", "確認", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogManager.dialogDismiss();
                                isUpdata = false;
                                dynamicUpdateZip(type);
                            }
                        }, "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogManager.dialogDismiss();
                                finish();
                            }
                        });

                    }

                });
                return 2;
            }
        } else {
            // When the list cannot be downloaded, a total of 0 is sent under a head without the
            // _zip suffix and 0 is returned. updateVerZip then reports success, and updateFileZip
            // later finds totalSize 0.
            sendMessageToUnityPlayer("get_dynamic_update_total_size", totalSize + "");
        }
        return 0;
    }

    /**
     * Full-list pass. It downloads the list from resVerZipAll into the same setting.txt and
     * update.txt and lists only files that do not exist locally, tagged |2, with no hash check. It
     * returns false only when handling the list throws; an empty list still returns true with
     * totalSize 0.
     */
    private boolean DownURLDataZipAll(String type) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogManager.showProgress(ctx, "", "正在檢測更新....", true, false);
            }
        });
        totalSize = 0;
        // Full resources live under resVerZipAll plus the type folder; updateFileZip uses this URL
        // for |2 entries.
        urlRootAll = fileUrlPath + resVerZipAll + "/" + type;
        String urlStr = urlRootAll + "/list.settings";
        urlStr += "?time=" + System.currentTimeMillis() / (1000 * 60);
        String setting = fileSDRootPath + "/URL/setting.txt";
        updatePath = fileSDRootPath + "/URL/update.txt";

        Log.d("Basic", setting);
        Log.d("Basic", urlStr);
        boolean isDownload = false;
        try {
            isDownload = UpdateAppUtl
                    .downfile(Basic.this, urlStr, setting);

        } catch (Exception e) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Basic.this, "熱更資源未完成，可能登錄不了服務器，請換個網絡環境重試，谢谢配合！", Toast.LENGTH_LONG).show();
                }
            });
        }

        runOnUiThread(new Runnable() {
            public void run() {

                DialogManager.dismiss();

            }

        });
        if (isDownload) {
            try {
                Log.d("Basic", "setting path down success");
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.showProgress(ctx, "", "正在檢測更新列表....", true, false);
                    }
                });
                File settingFile = new File(setting);
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(
                        settingFile), "UTF-8");
                BufferedReader bufReader = new BufferedReader(inputStreamReader);

                // 获取数据库
                DatabaseManager.getInstance(ctx);
                String line = "";
                String filename = "";
                String updateStr = "";
                File file = new File(updatePath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                // Same stopping and skipping rules as the incremental list: end at the first blank
                // line, skip lines with fewer than three fields.
                while ((line = bufReader.readLine()) != null
                        && !"".equals(line.trim())) {
                    String[] info = line.split("\\|");
                    if (info.length < 3) {
                        continue;
                    }
                    filename = info[2];
                    String filepath = fileSDRootPath + "/" + filename;
                    Log.d("Basic", filepath);
                    File vFile = new File(filepath);
                    // Any existing file is kept whatever its content; only missing files are
                    // listed.
                    if (vFile.exists()) {
                        continue;
                    }
                    Log.d("Basic", filepath + "is not found");
                    // The |2 tag sends this entry to urlRootAll and a whole-file download in
                    // updateFileZip.
                    updateStr += line + "|2\n";

                }
                bufReader.close();

                UpdateAppUtl.writeSaveUpdata(updatePath, updateStr);
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();

                    }

                });

                inputStreamReader = new InputStreamReader(new FileInputStream(
                        new File(updatePath)), "UTF-8");
                bufReader = new BufferedReader(inputStreamReader);
                while ((line = bufReader.readLine()) != null) {
                    if ("null".equals(line)) {
                        break;
                    }

                    if (line == null || "".equals(line.trim())) {
                        break;
                    }

                    String[] array = line.split("\\|");
                    totalSize += Long.valueOf(array[3]);
                }
                bufReader.close();
                sendMessageToUnityPlayer("get_dynamic_update_total_size_zip", totalSize + "");
                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();

                    }

                });

            } catch (Exception e) {
                // On error the user can restart dynamicUpdateZip or exit; false makes updateVerZip
                // fail.
                Log.d("Basic", e.toString());

                runOnUiThread(new Runnable() {
                    public void run() {

                        DialogManager.dismiss();
                        DialogManager.showDialog(ctx, "提示", "資源更新未完成，請重試!", "确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogManager.dialogDismiss();
                                isUpdata = false;
                                dynamicUpdateZip(type);
                            }
                        }, "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogManager.dialogDismiss();
                                finish();
                            }
                        });
                    }

                });
                return false;
            }
        } else {
            sendMessageToUnityPlayer("get_dynamic_update_total_size", totalSize + "");
        }
        return true;
    }

    /**
     * 更新文件
     */
    public boolean updateFileZip() {
        // Downloads every entry of update.txt into fileSDRootPath and reports cumulative progress
        // to Unity. Incremental entries resume, unzip and get a database row; full entries are
        // written whole. It stops with false at the first failure, after showing a retry dialog.
        DatabaseManager db = DatabaseManager.getInstance(ctx);

        // A zero total means the last list had nothing to fetch, so update.txt is not read.
        if (totalSize == 0) {
            return true;
        }

        // 获取更新列表
        try {

            InputStreamReader inputStreamReader = new InputStreamReader(
                    new FileInputStream(new File(this.updatePath)), "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            long downLen = 0;
            while ((line = bufReader.readLine()) != null
                    && !"".equals(line.trim())) {
                Log.d("", "更新的文件line is:" + line);
                // Each line is a list line plus the tag, so for a four-field list line index 3 is
                // the byte size and index 4 the tag: 1 for incremental entries from urlRoot, 2 for
                // full entries from urlRootAll.
                String[] info = line.split("\\|");
                String hash = info[1];
                String file = info[2];
                long web_filesize = Long.valueOf(info[3]);
                int isDomain = Integer.valueOf(info[4]);//这个是分CDN和源站的，isDomain为1就是CDN 2就是源站
                String filepath = fileSDRootPath + "/" + file;

                String url = "";
                if (isDomain == 1) {

                    url = urlRoot + "/" + file;
                    url = url + "?hash=" + hash;

                    // The offset file is shared by all incremental entries; it is reset to 0 after
                    // each one completes, further below.
                    resumeOffsetPath = fileSDRootPath + "/randomAccessFile.txt";
                } else { //源站
                    url = urlRootAll + "/" + file;
                    url = url + "?hash=" + hash;
                }

                HttpURLConnection connection = null;
                RandomAccessFile randomAccessFile = null;
                FileOutputStream fos = null;
                try {
                    // isInsideDir rejects names that resolve outside fileSDRootPath, such as ../x,
                    // before any file is opened; the IOException leads to the network-error dialog
                    // below.
                    if (!isInsideDir(fileSDRootPath, filepath)) {
                        throw new IOException("Invalid file path: " + file);
                    }
                    File fileDown = new File(filepath);
                    /**
                     * 判断文件父目录是否存在
                     */
                    if (!fileDown.getParentFile().exists()) {
                        // Parent folders are created for nested names; createNewFile runs only
                        // when the folder was new.
                        fileDown.getParentFile().mkdirs();
                        fileDown.createNewFile();
                    }

                    URL fileUrl = new URL(url);
                    Log.d("Basic", url);
                    connection = (HttpURLConnection) fileUrl.openConnection();

                    // 设置连接超时时间为10秒
                    connection.setConnectTimeout(10 * 1000);
                    // 设置读取超时时间为10秒
                    connection.setReadTimeout(10 * 1000);

                    // Incremental entries continue from the offset reached by an earlier
                    // interrupted run.
                    if (isDomain == 1) {
                        connection.setRequestMethod("GET");
                        Log.d("", "读入的文件路径randomAccessFile is :" + resumeOffsetPath);
                        // Unreadable or missing offset text becomes 0 through the catch below.
                        String randomStart = UpdateAppUtl.readSaveVer(resumeOffsetPath);
                        try {
                            start = Long.valueOf(randomStart);
                        } catch (Exception e) {
                            start = 0;
                        }
                        //续传起点不小于服务器文件大小时从0开始
                        if (start >= web_filesize) {

                            Log.d("Basic", "start=" + start + " webfilesize=" + web_filesize);
                            start = 0;
                        }

                        // Example: size 1000 and stored offset 400 request bytes=400- and seek to
                        // 400. A stored offset of 1000 or more restarts at 0.
                        connection.setRequestProperty("Range", "bytes=" + start + "-");

                        // In rwd mode each content write reaches storage synchronously, before the
                        // offset recorded after it.
                        randomAccessFile = new RandomAccessFile(fileDown, "rwd");
                        // CDN文件续传时已下载的部分计入累计进度
                        downLen += start;
                        if (start > 0) {
                            Log.d("Basic", randomAccessFile.length() + "");
                        }
                        // Writing starts at the resume offset, so the bytes already on disk stay
                        // in place.
                        randomAccessFile.seek(start);
                    } else { //源站文件全下载
                        // Full entries overwrite the file from its start on every attempt.
                        fos = new FileOutputStream(filepath);
                    }

                    /**
                     * 获取输入流
                     */
                    InputStream input = connection.getInputStream();
                    byte[] buf = new byte[8192];
                    int readLen = -1;
                    // Each chunk adds to downLen, which spans all entries and is reported to
                    // Unity. Incremental chunks also save the new offset, so a restart resumes
                    // from here.
                    while ((readLen = input.read(buf)) != -1) {

                        if (isDomain == 1) {
                            randomAccessFile.write(buf, 0, readLen);
                            start += readLen;
                            UpdateAppUtl.writeSaveVer(resumeOffsetPath, start + "");
                        } else { //源站文件全下载
                            fos.write(buf, 0, readLen);
                        }

                        downLen += readLen;
                        sendMessageToUnityPlayer("get_dynamic_update_per_zip", downLen + "");
                    }

                    // Completion is judged by comparing the local size with the list size. A
                    // mismatch shows a retry dialog and stops the whole update.
                    long localfilesize = getFileSizes(new File(filepath));
                    Log.d("Basic", "start:" + start);
                    Log.d("Basic", "web_filesize:" + web_filesize);
                    Log.d("Basic", "localfilesize:" + localfilesize);
                    if (localfilesize != web_filesize) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogManager.showDialog(ctx, "提示", "資源更新未完成，請重試," + file + "文件大小不對，如果依然無法更新，請換個網絡環境再試!", "確認", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogManager.dialogDismiss();
                                        isUpdata = false;
                                        dynamicUpdateZip(type);
                                    }
                                }, "取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogManager.dialogDismiss();
                                        finish();
                                    }
                                });
                            }

                        });

                        return false;
                    }

                } catch (Exception e) {
                    // Any I/O, URL or path error stops the update with a dialog whose confirm
                    // restarts dynamicUpdateZip; the finally block still closes the file and the
                    // connection.
                    System.err.println(e.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {

                            DialogManager.showDialog(ctx, "提示", "網路連接錯誤！請連接網路後繼續！", "確認", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogManager.dialogDismiss();
                                    isUpdata = false;
                                    DialogManager.dismiss();
                                    dynamicUpdateZip(type);
                                }
                            }, "取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogManager.dialogDismiss();
                                    finish();
                                }
                            });

                        }
                    });

                    return false;
                } finally {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // After a complete incremental entry, the offset resets so the next one starts at
                // 0, and the archive is unzipped into its own folder, e.g. files/ui/a.zip into
                // files/ui/. Full entries are neither unzipped nor recorded.
                if (isDomain == 1) {
                    UpdateAppUtl.writeSaveVer(resumeOffsetPath, "0");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.showProgress(Basic.this, "", "解壓中.....", true, false);
                        }
                    });
                    boolean isUpZp = ZipUtl.unZip(filepath,
                            filepath.substring(0, filepath.lastIndexOf("/") + 1));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.dismiss();
                        }
                    });

                    // A failed unzip deletes the row, so the entry is listed again on the next
                    // check.
                    if (!isUpZp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "資源解壓失敗,請重新啟動遊戲并下載！", Toast.LENGTH_LONG).show();
                            }
                        });
                        db.delete(file);
                        return false;
                    }
                    // The hash is stored with v 1 only after the download and the unzip succeeded,
                    // so DownURLDataZip treats the file as current next time.
                    ContentValues values = new ContentValues();
                    values.put("file", file);
                    values.put("hash", hash);
                    values.put("v", 1);
                    db.insert(values);
                }

            }
            bufReader.close();

            return true;

        } catch (Exception e) {
            // Errors outside a single entry, such as a missing update.txt, return false with no
            // dialog.
            return false;
        }

    }

    /**
     * 修改服务器列表的URL地址，将某字符串更改，return更改后的url
     *
     * @param dynamicUpdateUrl
     * @param oldString
     * @param newString
     */
    public String serverlistToDynamicUrl(String dynamicUpdateUrl, String oldString,
                                         String newString) {

        if (dynamicUpdateUrl.trim() == null || dynamicUpdateUrl == null) {
            return "";
        }
        String dynamicUrl = "";
        try {
            // Replaces only the first occurrence; e.g. a/LoginThree/b with LoginThree→zipUpdate
            // gives a/zipUpdate/b. When oldString is absent, indexOf is -1, substring throws, the
            // empty catch ignores it and an empty string is returned.
            int index = dynamicUpdateUrl.indexOf(oldString);
            dynamicUrl = dynamicUpdateUrl.substring(0, index) + newString
                    + dynamicUpdateUrl.substring(index + oldString.length());
            System.out.println("str = " + dynamicUpdateUrl.substring(index + oldString.length()));
            Log.d("", "str = " + dynamicUpdateUrl.substring(index + oldString.length()));
        } catch (Exception e) {
        }

        Log.d("Basic", dynamicUpdateUrl);
        Log.d("Basic", "替换后的字符串dynamicUrl  = " + dynamicUrl);
        return dynamicUrl;
    }

    /**
     * Subclasses must call through to this method, so that ctx and the device fingerprint are set
     * before the other methods run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        ixnevio_deviceId_phone = get_ixnevio_deviceId();
    }


    /**
     * Builds a device fingerprint: the telephony device id, a set of Build fields and ANDROID_ID
     * are joined and hashed with MD5 into 32 lowercase hex characters. A null id becomes the text
     * null through string concatenation.
     */
    @SuppressLint("MissingPermission")
    private String get_ixnevio_deviceId() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, androidId;

        tmDevice = "" + tm.getDeviceId();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String deviceInfo = tmDevice
                + Build.BOARD
                + Build.BRAND
                + Build.CPU_ABI
                + Build.DEVICE
                + Build.DISPLAY
                + Build.HOST
                + Build.ID
                + Build.MANUFACTURER
                + Build.MODEL
                + Build.PRODUCT
                + Build.TAGS
                + Build.TYPE
                + Build.USER + androidId;

        System.out.println(deviceInfo);
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] bytes = deviceInfo.getBytes();
        digester.update(bytes, 0, deviceInfo.length());
        byte[] digest = digester.digest();
        String md5_android_id = new String();
        // Hex-encodes each byte with a leading zero for values up to 0x0F, e.g. 0x0A gives 0a and
        // 0xC3 gives c3, so every byte gives two characters.
        for (int i = 0; i < digest.length; i++) {
            int digestInt = digest[i] & 0xff;
            if (digestInt <= 0x0F) {
                md5_android_id += "0";
            }
            md5_android_id += Integer.toHexString(digestInt);
        }
        md5_android_id = md5_android_id.toLowerCase();
        return md5_android_id;
    }

    protected abstract void showSocial();

    /**
     * Main start-up path. It posts to the SERVER_LIST meta-data URL with ver and pkn, stores the
     * server list and resource info, forces an app update when needed and runs updateVer to copy
     * bundled resources and fetch changed ones. On success it posts SERVERLIST to mHandler;
     * failures show a dialog that can call serverList again.
     */
    protected void serverList() {

        DialogManager.showProgress(this, "", "加載服務器列表", true, false);//创建进度条，显示在登录界面

        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);

            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            final String versionName = packageInfo.versionName;
            // Same query building as dynamicUpdateZip: & or ? before ver depending on an existing
            // query, then the package name.
            mServerListUrl = appInfo.metaData.getString("SERVER_LIST");
            if (mServerListUrl.indexOf("?") > 0) {
                mServerListUrl += "&ver=";
            } else {
                mServerListUrl += "?ver=";
            }


            String encodeVersionName = URLEncoder.encode(versionName);
            mServerListUrl += encodeVersionName;
            mServerListUrl += "&pkn=" + getPackageName();
            System.out.println(mServerListUrl);
            HttpConnect connect = new HttpConnect();
            connect.post(mServerListUrl, new CallBack() {

                @Override
                public void callBack(String response) {
                    DialogManager.dismiss();//销毁进度条
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        BaseHelper.log("mServerListUrl", jsonObject.toString());

                        // Any missing key throws and goes to the generic catch, which reports
                        // get_server_list_failed.
                        mServerList = jsonObject.getJSONArray("data");
                        mDomainUrl = jsonObject.getString("domain_url");
                        mVersionName = jsonObject.getString("version");
                        fileUrlPath = jsonObject.getString("android_res_url");
                        mAppUrl = jsonObject.getString("app_url");
                        mVerNotice = jsonObject.getString("update_notice");

                        // res_version entries are split by _, each appVersion|resVer. Example:
                        // 1.0|r1_1.1|r2 with installed 1.1 gives resVer r2. When nothing matches,
                        // resVer keeps its earlier value.
                        String resvers = jsonObject.getString("res_version");
                        boolean isHaveVersion = false;
                        /**
                         * 区服强制资源更新检测
                         */
                        String[] verStr = resvers.split("_");
                        for (int i = 0; i < verStr.length; i++) {
                            String[] str_ver = verStr[i].split("\\|");
                            for (int j = 0; j < str_ver.length; j++) {
                                if (versionName.equals(str_ver[0])) {
                                    if (str_ver.length > 1) {
                                        resVer = str_ver[1];
                                    }
                                    isHaveVersion = true;
                                    break;
                                }

                            }
                            if (isHaveVersion) {
                                break;
                            }

                        }

                        BaseHelper.log("服务器列表 mServerList: ", mServerList.toString());

                        // Same forced-update rule as dynamicUpdateZip: an installed version older
                        // than the server's shows verError and stops here.
                        if (mVersionName == null || compareVersion(versionName, mVersionName) < 0) {
                            System.out.println("serverList :" + compareVersion(versionName, mVersionName));
                            System.out.println("serverList versionName:" + versionName);
                            System.out.println("serverList mVersionName:" + mVersionName);
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    verError(mVersionName);

                                }
                            });

                            return;
                        }

                        // When updateVer returns false, the flow stops without posting SERVERLIST;
                        // its own dialogs offer the retry.
                        if (!updateVer(versionName)) {
                            System.out.println("break");
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseHelper.log(TAG, "获取服务器列表异常");
                        // Unity gets the failure with only a head key, because the body is null;
                        // the non-cancelable dialog then offers a retry or an exit.
                        sendMessageToUnityPlayer("get_server_list_failed", null);
                        runOnUiThread(new Runnable() {
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        Basic.this);//获取程序上下文
                                builder.setMessage("網路連接失敗，請重試？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("重試",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                serverList();
                                                dialog.dismiss();

                                            }
                                        });
                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();

                            }
                        });

                        return;
                    }
                    // Posted to mHandler, which calls getUserId("1") on the handler's thread.
                    mHandler.sendEmptyMessage(SERVERLIST);
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            sendMessageToUnityPlayer("get_server_list_failed",
                    "获取服务器列表地址错误");
            e.printStackTrace();
            DialogManager.dismiss();
        }

    }

    protected abstract void buyCommodityById(String commodityId);

    protected abstract void checkLoginStatus();

    protected abstract void loginChange();

    protected abstract void getUserId(String serverId);

    /**
     * Logs in with the given URL. On success it fills the user, payment and product fields and
     * sends Unity auth_sucess with loginurl, game_base_url, game_tongji_id and a fixed pushtoken
     * of 1. A missing required field or bad JSON sends auth_failed with an empty body.
     */
    protected void LoginServer(String url) {
        DialogManager.showProgress(this, "", "正在登录....", true, false);//创建进度条，显示在登录界面

        HttpConnect connect = new HttpConnect();
        Log.i("登录GameHub :", url);
        connect.post(url, new CallBack() {

            @Override
            public void callBack(String response) {

                DialogManager.dismiss();//销毁进度条
                try {
                    System.out.println("centerurl:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    BaseHelper.log("centerurl", jsonObject.toString());
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    mAppName = dataObject.getString("gamename");
                    mGameUserId = dataObject.getString("userid");
                    mGameUserName = dataObject.getString("nickname");
                    // The platform user id comes from the plateform_userid key, spelled as the
                    // server sends it.
                    mPlatformUserId = dataObject.getString("plateform_userid");
                    mPaycallbackUrl = dataObject.getString("paycallback");
                    String goods_list = dataObject.getString("goods_list");
                    String good_list_pro = dataObject.getString("good_list_pro");
                    String game_tongji_id = dataObject.getString("game_tongji_id");
                    // paycallback_key is optional; when it is absent the previous value stays.
                    try {
                        mPaycallback_key = dataObject.getString("paycallback_key");
                    } catch (Exception e) {

                    }
                    // Both product lists arrive as strings that contain JSON arrays, so they are
                    // parsed a second time here.
                    mProductList = new JSONArray(goods_list);
                    mProductList_pro = new JSONArray(good_list_pro);
                    String loginurl = dataObject.getString("loginurl");
                    String game_base_url = dataObject.getString("game_base_url");

                    JSONObject jsonData = new JSONObject();
                    // Adds the OS name, the OS release and the device fingerprint computed in
                    // onCreate to the game's login URL.
                    loginurl += "&OS=" + OS + "&version=" + version + "&youkiaid=" + ixnevio_deviceId_phone;
                    jsonData.put("loginurl", loginurl);
                    jsonData.put("game_base_url", game_base_url);
                    jsonData.put("game_tongji_id", game_tongji_id);
                    jsonData.put("pushtoken","1");

                    sendMessageToUnityPlayer("auth_sucess", jsonData.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                    BaseHelper.log(TAG, "登录GameHub服务器异常");
                    sendMessageToUnityPlayer("auth_failed", "");

                }
            }
        });
    }

    protected abstract void accountLogin(String payUrl);

    protected abstract void quickLogin(String payUrl);


    /**
     * Sends Unity get_app_info with the app name, package, version, platform code, platform user
     * id and a device id. platformUser is left out while mPlatformUserId is null, because put
     * drops null values. Any exception is only printed, and then no message is sent.
     */
    @SuppressLint("MissingPermission")
    protected void getAppInfo() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

            // The telephony id is used when present; a null or blank id falls back to ANDROID_ID.
            deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId == null || deviceId.trim().length() == 0) {
                deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appName", getResources().getString(ResourceUtils.getStringId(ctx, "app_name")));
            jsonObject.put("appId", getPackageName());
            jsonObject.put("version", packageInfo.versionName);
            jsonObject.put("platform", PLATFORM);
            jsonObject.put("platformUser", mPlatformUserId);
            jsonObject.put("deviceId", deviceId);
            sendMessageToUnityPlayer("get_app_info", jsonObject.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every message to Unity is a JSON object with head and body, delivered to the
     * AndroidSDKManager object's OnGetMessage. A null body leaves the body key out.
     */
    protected void sendMessageToUnityPlayer(String head, String body) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("head", head);
            jsonObject.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message is logged in every mode, but it is delivered only when isDebugMode() returns
        // false.
        Log.d("sendMessageToUnityPlaye", jsonObject.toString());

        //send message
        if (!isDebugMode())
            UnityPlayer.UnitySendMessage("AndroidSDKManager", "OnGetMessage", jsonObject.toString());
    }

    /**
     * Returns the first item whose key field equals value, or null when none matches. getString
     * throws JSONException when an item lacks the key, which ends the search.
     */
    protected JSONObject getJSONObjectByJSONArray(String key, String value, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String itemValue = item.getString(key);
            if (itemValue.equals(value)) {
                return item;
            } else {
                continue;
            }
        }
        return null;
    }

    protected void platform() {
        sendMessageToUnityPlayer("get_platform_success", PLATFORM);
    }

    protected void platformUserId() {
        sendMessageToUnityPlayer("get_platform_userid_success", mPlatformUserId);
    }

    /**
     * Always false here; an override that returns true keeps messages in the log without calling
     * UnitySendMessage.
     */
    protected Boolean isDebugMode() {
        return false;
    }

    /**
     * Requires a successful LoginServer, which sets mProductList.
     */
    protected void getShopPropsList() {
        sendMessageToUnityPlayer("pay_goods_list", mProductList.toString());
    }

    protected void getShopPropsList_pro() {
        sendMessageToUnityPlayer("pay_goods_list_pro", mProductList_pro.toString());
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; downloadPackage's handler uses it when
     * the APK download fails.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Shows the server's update notice in a dialog that cannot be dismissed with Back. Update
     * starts downloadPackage and Exit ends the process with System.exit(0). It builds a dialog, so
     * callers run it on the UI thread.
     */
    protected void verError(String verName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Basic.this);//获取程序上下文
        builder.setMessage(mVerNotice);
        builder.setTitle("發現新版本:" + verName);
        builder.setCancelable(false);//相应back  对话框常驻
        builder.setPositiveButton("更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        downloadPackage();
                    }
                });
        builder.setNegativeButton("退出",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                });
        builder.show();
    }

    /**
     * Offers the system settings screen or exiting the process when there is no network.
     */
    private void netError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);// 获取程序上下文
        builder.setMessage("網絡未連接,請設置網絡");
        builder.setPositiveButton("設置",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 跳转到系统设置界面
                        Intent intent = new Intent(
                                Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                });
        builder.setNegativeButton("退出",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                });
        builder.show();
    }

    /**
     * Starts OnlineService with the server address, the user name, the activity class name in
     * path_activity and the START command.
     */
    protected void startudppush(String ip, String port, String username) {
        Intent intent = new Intent(this, OnlineService.class);
        intent.putExtra("serverIp", ip);
        intent.putExtra("serverPort", port);
        intent.putExtra("userName", username);
        intent.putExtra("path_activity", "com.ixnevio.gamecenter.GameCenterActivity");
        intent.putExtra("CMD", "START");
        startService(intent);
    }

    /**
     * Downloads the APK at mAppUrl to downPath/update.apk on a worker thread and reports through
     * updateHandler. Message codes: 2 progress, 3 failure (opens mAppUrl in a browser instead), 4
     * success (launches the installer), 5 cancelled.
     */
    public void downloadPackage() {
        // A second call while a download runs returns immediately.
        if (updating) {
            return;
        }
        final ProgressDialog downloadDialog = new ProgressDialog(this);
        // 设置进度条风格为水平进度条
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置ProgressDialog 标题
        downloadDialog.setTitle("正在更新");

        // 设置ProgressDialog 进度条进度
        downloadDialog.setProgress(0);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setIndeterminate(false);
        // 设置ProgressDialog 是否可以按退回按键取消
        downloadDialog.setCancelable(true);
        // Clearing updating makes the worker's loop exit and post code 5.
        downloadDialog.setButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updating = false;
                downloadDialog.hide();// 隐藏进度条
            }
        });
        downloadDialog.show();
        // Created on the calling thread, so handleMessage runs there; the worker thread only posts
        // codes and updates the shared float fields.
        final Handler updateHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: // 更新进度条
                        // Integer percent: e.g. 512 of 2048 bytes gives 0.25 × 10000 = 2500, and
                        // 2500 / 100 = 25.
                        int progress = (int) (fileBytesLoaded / fileBytesTotal * 10000) / 100;
                        downloadDialog.setProgress(progress);
                        break;
                    case 3: // 下载失败
                        updating = false;
                        downloadDialog.hide();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openUrl(mAppUrl);
                            }
                        });
                        break;
                    case 4: // 下载成功
                        updating = false;
                        downloadDialog.hide();
                        System.out.println("openAPKFile");
                        String apkFilePath = downPath + updateFileName;
                        if (apkFilePath != null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                final File file = new File(apkFilePath);
                                // From Android 7 (N), the installer needs a content Uri from the
                                // app's FileProvider (authority package + .fileProvider) with read
                                // permission instead of a file Uri.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//FileProvider
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName()+ ".fileProvider", file);
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                }else {
                                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                // The installer is started only when some activity resolves the
                                // intent; otherwise nothing happens.
                                List<ResolveInfo> resList = ctx.getPackageManager().queryIntentActivities(intent, 0);
                                if (resList.size() > 0) {
                                    ctx.startActivity(intent);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 5:// 下载停止
                        updating = false;
                        downloadDialog.hide();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Progress fields are reset before the worker starts, so the handler never divides stale
        // values.
        this.updating = true;
        fileBytesLoaded = 0;
        fileBytesTotal = 0;
        new Thread() {
            public void run() {
                Boolean error = false;
                try {
                    URL url = new URL(mAppUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    fileBytesTotal = conn.getContentLength();
                    InputStream inputStream = conn.getInputStream();
                    File path = new File(downPath);
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    if (!path.exists()) {
                        updateHandler.sendEmptyMessage(3);
                        return;
                    }
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    if (!path.exists()) {
                        updateHandler.sendMessage(updateHandler.obtainMessage(3));
                        return;
                    } else {
                        // Any earlier update.apk is replaced. The loop ends when read returns 0 or
                        // less, which posts 4, or when updating is cleared, which posts 5.
                        File file = new File(downPath + updateFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buf = new byte[downBufferLength];
                        int index = 0;
                        while (updating) {
                            int readLen = inputStream.read(buf);
                            if (readLen <= 0) {
                                updateHandler.sendEmptyMessage(4);
                                break;
                            }
                            index += readLen;
                            fileBytesLoaded = index;
                            updateHandler.sendMessage(updateHandler.obtainMessage(2));
                            fos.write(buf, 0, readLen);
                        }
                        if (!updating) {
                            updateHandler.sendEmptyMessage(5);
                        }
                        fos.close();
                        inputStream.close();
                    }
                } catch (MalformedURLException e) {
                    error = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
                // Malformed URL or I/O errors post 3, so the handler falls back to opening
                // mAppUrl.
                if (error) {
                    updateHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Prepares the external-storage mirror and updates it. It pings stats step 15, requires
     * mounted external storage, recopies bundled resources when the installed version changed,
     * runs DownURLData and pings step 16. The result is DownURLData's result, or false when there
     * is no storage.
     */
    private boolean updateVer(String versionName) {
        stepInfo("15");
        System.out.println("version name:" + versionName);

        String sdState = Environment.getExternalStorageState();
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    UpdateAppUtl.networkError(Basic.this, "没有SD卡，请安装sd卡", null);

                }
            });
            return false;
        }
        SDPath = Environment.getExternalStorageDirectory().getPath();
        // This path replaces the internal one that updateVerZip may have set, because
        // fileSDRootPath is a single static value.
        fileSDRootPath = SDPath + "/ixnevio/" + getPackageName();
        File fileDir = new File(fileSDRootPath);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdirs();
        }
        String verPath = fileSDRootPath + "/ver.txt";
        String saveVer = UpdateAppUtl.readSaveVer(verPath);
        // A new installed version wipes the mirror and the database and recopies the bundled
        // resources before changes are fetched.
        if (!versionName.equals(saveVer)) {
            // 拷贝更新包数据到sd卡并创建数据库
            copyData();
            UpdateAppUtl.writeSaveVer(verPath, versionName);
        } else {
            System.out.println("ver == saveVer");
        }

        // 更新文件
        boolean isDownLoad = DownURLData();

        stepInfo("16");
        return isDownLoad;
    }

    /**
     * Like DownURLDataZip but downloads at once. The list comes from fileUrlPath + resVer without
     * a type folder, changed lines are written untagged, and each listed file is fetched whole,
     * checked by size and recorded with v 1. It returns true when nothing changed or the list
     * could not be downloaded, and false after a failure.
     */
    private boolean DownURLData() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressDialogUtl.showProgress(ctx, "正在检测更新....", true);
            }
        });
        // A local urlRoot, separate from the field used by updateFileZip.
        String urlRoot = fileUrlPath + resVer;
        String urlStr = urlRoot + "/list.settings";
        String setting = fileSDRootPath + "/URL/setting.txt";
        updatePath = fileSDRootPath + "/URL/update.txt";

        System.out.println(setting);
        System.out.println(urlStr);
        boolean isDownload = false;
        try {
            isDownload = UpdateAppUtl
                    .downfile(Basic.this, urlStr, setting);
        } catch (Exception e) {
            System.out.println(e);
        }

        runOnUiThread(new Runnable() {
            public void run() {

                ProgressDialogUtl.dismiss();

            }

        });

        if (isDownload) {
            try {
                System.out.println("setting path down success");
                runOnUiThread(new Runnable() {
                    public void run() {
                        System.out.println("正在检测更新....dialog");
                        ProgressDialogUtl.showProgress(ctx, "正在檢測更新....", true);
                    }
                });
                File settingFile = new File(setting);
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(
                        settingFile), "UTF-8");
                BufferedReader bufReader = new BufferedReader(inputStreamReader);

                // 获取数据库
                DatabaseManager db = DatabaseManager.getInstance(ctx);
                String line = "";
                String hash = "";
                String filename = "";
                String updateStr = "";
                File file = new File(updatePath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                System.out.println("while");
                // Same change rule as DownURLDataZip: a file is listed unless it exists and its
                // stored hash matches the list hash.
                while ((line = bufReader.readLine()) != null
                        && !"".equals(line.trim())) {
                    System.out.println(line);
                    String[] info = line.split("\\|");
                    if (info.length < 3) {
                        continue;
                    }
                    hash = info[1];
                    filename = info[2];
                    System.out.println("hash:" + hash);
                    System.out.println("filename:" + filename);
                    String filepath = fileSDRootPath + "/" + filename;
                    System.out.println(filepath);
                    boolean isChange = true;
                    File vFile = new File(filepath);
                    System.out.println(vFile.exists());
                    if (vFile.exists()) {
                        String vhash = db.SelectHash(filename);
                        if (vhash == null || "".equals(vhash.trim())) {
                            Log.d("file", filename);
                        }
                        if (hash.equals(vhash)) {
                            System.out.println(filename + "===");
                            isChange = false;
                        }
                    }
                    // The stale row is deleted before downloading, so an interrupted run lists the
                    // file again next time.
                    if (isChange) {
                        db.delete(filename.replaceAll("\r|\n", ""));
                        updateStr += line + "\n";
                    }

                }
                bufReader.close();
                System.out.println("end while");
                UpdateAppUtl.writeSaveUpdata(updatePath, updateStr);
                runOnUiThread(new Runnable() {
                    public void run() {

                        ProgressDialogUtl.dismiss();
                    }

                });

                // 取序列合计，判断是否进行资源的更新操作
                DatabaseManager logDb = DatabaseManager.getInstance(ctx);
                final InputStreamReader inputStreamReader1 = new InputStreamReader(
                        new FileInputStream(new File(updatePath)), "UTF-8");
                BufferedReader bufReader1 = new BufferedReader(inputStreamReader1);
                // A local totalSize, so the field that updateFileZip reads is not changed here.
                long totalSize = 0;
                while ((line = bufReader1.readLine()) != null) {
                    if ("null".equals(line)) {
                        break;
                    }

                    if (line == null || "".equals(line.trim())) {
                        break;
                    }
                    String[] array = line.split("\\|");
                    totalSize += Long.valueOf(array[3]);
                }
                bufReader1.close();
                // No changed files, so start-up continues with the mirror as it is.
                if (totalSize == 0) {
                    return true;
                }
                runOnUiThread(new Runnable() {
                    public void run() {

                        ProgressDialogUtl.showProgress(ctx, "更新中....", true);
                    }

                });

                final InputStreamReader inputStreamReader2 = new InputStreamReader(
                        new FileInputStream(new File(updatePath)), "UTF-8");
                BufferedReader bufReader2 = new BufferedReader(
                        inputStreamReader2);
                long downLen = 0;
                int cur = 0;

                while ((line = bufReader2.readLine()) != null
                        && !"".equals(line.trim())) {
                    String[] info = line.split("\\|");
                    hash = info[1];
                    filename = info[2];
                    long web_filesize = Long.valueOf(info[3]);
                    String filepath = fileSDRootPath + "/" + filename;
                    String downUrl = urlRoot + "/" + filename;
                    try {
                        if (!isInsideDir(fileSDRootPath, filepath)) {
                            throw new IOException("Invalid file path: " + filename);
                        }
                        File fileDown = new File(filepath);
                        // An existing file is deleted first; a missing parent folder that cannot
                        // be created ends the update with false.
                        if (fileDown.exists()) {
                            fileDown.delete();
                        } else if (!fileDown.getParentFile().exists()) {
                            if (!fileDown.getParentFile().mkdirs()) {
                                return false;
                            }
                        }

                        URL fileUrl = new URL(downUrl);
                        System.out.println(downUrl);
                        URLConnection conn = fileUrl.openConnection();
                        InputStream inputStream = conn.getInputStream();
                        OutputStream output = new FileOutputStream(filepath);
                        byte[] buf = new byte[4096];
                        long localfilesize = 0;

                        int readLen = -1;
                        while ((readLen = inputStream.read(buf)) != -1) {
                            output.write(buf, 0, readLen);
                            localfilesize += readLen;


                            downLen += readLen;
                            // Overall percent across all files, shown only when it changes; e.g.
                            // totalSize 2000 and downLen 1500 give 75.
                            final int curFileProgress = (int) (downLen * 100 / totalSize);
                            if (curFileProgress != cur) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ProgressDialogUtl.setMessage(curFileProgress + "%");
                                    }
                                });
                                cur = curFileProgress;
                            }

                        }
                        output.close();
                        inputStream.close();

                        localfilesize = getFileSizes(new File(filepath));
                        System.out.println("web_filesize:" + web_filesize);
                        System.out.println("localfilesize:" + localfilesize);

                        // A size different from the list's stops the update; the dialog's confirm
                        // closes the progress and runs serverList again.
                        if (localfilesize != web_filesize) {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            Basic.this);
                                    builder.setMessage("资源更新未完成，请重试,如果依然无法更新，请换个网络环境再试!");
                                    builder.setTitle("提示");
                                    builder.setPositiveButton("确认",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            ProgressDialogUtl
                                                                    .dismiss();

                                                        }
                                                    });
                                                    serverList();
                                                }
                                            });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();

                                }

                            });

                            return false;
                        }
                    } catch (Exception e) {

                        // Any network or file error shows a dialog whose confirm runs serverList
                        // again and whose cancel finishes the activity.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        Basic.this);
                                builder.setMessage("網路連接錯誤，請連接網路後繼續！");
                                builder.setTitle("提示");
                                builder.setPositiveButton("確認",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.dismiss();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        ProgressDialogUtl
                                                                .dismiss();
                                                    }
                                                });
                                                serverList();
                                            }
                                        });
                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                            }
                        });

                        return false;
                    }
                    // Recorded only after the size check passed, so a partly written file is not
                    // marked current.
                    ContentValues values = new ContentValues();
                    values.put("file", filename);
                    values.put("hash", hash);
                    values.put("v", 1);
                    logDb.insert(values);
                }
                bufReader2.close();
                runOnUiThread(new Runnable() {
                    public void run() {
                        System.out.println("dismiss....dialog");
                        ProgressDialogUtl.dismiss();


                    }

                });

                return true;

            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        System.out.println("dismiss....dialog Exception");
                        ProgressDialogUtl.dismiss();


                    }

                });

                return false;

            }
        }
        // Also reached when the list itself could not be downloaded, so start-up continues with
        // the files already on disk.
        return true;
    }

    // 取得文件大小
    public long getFileSizes(File f) throws Exception {
        // Returns FileInputStream.available() on an unread stream, which for a local file under 2
        // GiB is its length; a missing file gives 0.
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else {
            System.out.println("文件不存在");
        }
        return size;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires base plus a
     * separator as the prefix. The base itself and siblings such as files2 next to files are
     * rejected; base /a/b with name ../c resolves to /a/c and fails.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 版本号逐段按数字比较：1.10 比 1.9 新
    private int compareVersion(String local, String server) {
        // Missing segments count as 0, so 1.0 equals 1. Segments that are not both all digits are
        // compared as text, and BigInteger avoids overflow on long segments. The result is
        // negative when local is older.
        String[] a = local.split("\\."), b = server.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the mirror from the bundled assets. It deletes the folder, clears the database,
     * copies every file listed in the bundled list.settings with a progress dialog and records
     * each hash with v 0. Any exception returns false.
     */
    private boolean copyData() {
        FileOperationUtil.deleteDirectory(fileSDRootPath);
        System.out.println("copyData");
        // 获取数据库对象&置为空
        DatabaseManager db = DatabaseManager.getInstance(ctx);
        db.deleteAll();
        // 将Assets中获取版本列表相关的文件拷贝过去，直接拷贝所有文件
        final int total;
        try {
            // 取序列合计，判断是否进行资源的更新操作
            InputStream inputStream = this.getResources().getAssets()
                    .open(superFileName + "/list.settings");
            // 判断inputStream是否为null,使用InputStramReader 进行读文件是不会为null
            if (inputStream != null) {
                System.out.println("setting inputstream ! = null");
            } else {
                System.out.println("setting inputstream  == null");
                return false;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream, "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            // t starts at 1, so total is the line count plus one. With 3 lines, total is 4, and
            // the dialog closes when the third copy raises cur to 4.
            int t = 1;
            while ((line = bufReader.readLine()) != null) {
                t++;
            }
            bufReader.close();
            total = t;

            runOnUiThread(new Runnable() {// 运行在主线程中
                public void run() {

                    ProgressDialogUtl
                            .showProgress(
                                    ctx,
                                    "第一次啟動較慢，請耐心等待（不消耗流量）\n",
                                    total,
                                    true);
                }

            });

            inputStream = this.getResources().getAssets()
                    .open(superFileName + "/list.settings");
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufReader = new BufferedReader(inputStreamReader);
            t = 1;
            while ((line = bufReader.readLine()) != null
                    && !"".equals(line.trim())) {
                String[] info = line.split("\\|");
                String hash = info[1];
                String filename = info[2];
                String descFileName = fileSDRootPath + "/" + filename;
                // Each line is hash in field 1 and the relative name in field 2; the asset of the
                // same relative name is copied to that path under the mirror.
                UpdateAppUtl.copyFile(this.getResources().getAssets()
                                .open(superFileName + "/" + filename), descFileName,
                        true);

                t++;
                ContentValues values = new ContentValues();
                values.put("file", filename);
                values.put("hash", hash);
                // v 0 marks files copied from the bundled assets, and v 1 marks files fetched from
                // the server.
                values.put("v", 0);
                db.insert(values);

                final int cur = t;
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (cur >= total) {
                            ProgressDialogUtl.dismiss();
                        } else {
                            ProgressDialogUtl.setProgress(cur);
                        }

                    }

                });
            }
            bufReader.close();
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * activity, so its cases run there, whatever thread posted the message.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVERLIST: {
                    getUserId("1");
                    break;
                }

                case LOGIN_SERVER_0: {
                    getServerUserinfo();
                    break;
                }
                // Sends Unity the resource root, the server list and the user's per-server info;
                // the info is an empty string when getServerUserinfo has not produced an array.
                case SERVERLIST_SUCCESS: {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("resroot", fileSDRootPath+"/");
                        jsonObject.put("servers", mServerList);
                        if (serverUserinfo != null)
                            jsonObject.put("serverUserinfo", serverUserinfo);
                        else
                            jsonObject.put("serverUserinfo", "");

                        System.out.println("serverUserinfo:" + serverUserinfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String listJsonStr = jsonObject.toString();
                    sendMessageToUnityPlayer("get_server_list_sucess", listJsonStr);

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sends Unity the database contents under data_sucess, as the text of SelectAll's result.
     */
    public void updateInfoBasic() {
        String updateInfo = DatabaseManager.getInstance(ctx).SelectAll().toString();
        sendMessageToUnityPlayer("data_sucess", updateInfo);
    }

    /**
     * Reports a start-up step to the stats endpoint in baseUrl (updateVer sends 15 and 16). The
     * request carries the telephony id, or ANDROID_ID when that is null or blank, the client time
     * in milliseconds, the URL-encoded app name and the platform code; the response is only
     * printed.
     */
    public void stepInfo(String step) {
        HttpConnect connect = new HttpConnect();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        String androidId = "" + android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (tmDevice == null || tmDevice.trim().length() == 0) {
            tmDevice = androidId;
        }
        long clientTime = System.currentTimeMillis();
        String android_id = tmDevice;
        String client_time = "" + clientTime;
        String game_name = getString(ResourceUtils.getStringId(ctx, "app_name"));
        String url = baseUrl + "?device_id=" + android_id + "&client_time="
                + client_time + "&game_name=" + URLEncoder.encode(game_name) + "&step=" + step + "&platformId=606";
        System.out.println(url);
        connect.post(url, new CallBack() {


            @Override
            public void callBack(String response) {

                System.out.println(response);
            }
        });
    }

    /**
     * Same report as stepInfo(step) with an extra isupdate parameter appended unencoded.
     */
    public void stepInfo(String step, String isupdate) {
        HttpConnect connect = new HttpConnect();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        String androidId = "" + android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (tmDevice == null || tmDevice.trim().length() == 0) {
            tmDevice = androidId;
        }
        long clientTime = System.currentTimeMillis();
        String android_id = tmDevice;
        String client_time = "" + clientTime;
        String game_name = getString(ResourceUtils.getStringId(ctx, "app_name"));
        String url = baseUrl + "?device_id=" + android_id + "&client_time="
                + client_time + "&game_name=" + URLEncoder.encode(game_name) + "&step=" + step + "&platformId=606&isupdate=" + isupdate;
        System.out.println(url);
        connect.post(url, new CallBack() {

            @Override
            public void callBack(String response) {

                System.out.println(response);
            }
        });
    }

    /**
     * Fetches the user's per-server info from the GET_SERVERUSERINFO_LIST meta-data URL with the
     * platform user id, then posts SERVERLIST_SUCCESS so mHandler sends the server list to Unity.
     */
    protected void getServerUserinfo() {
        DialogManager.showProgress(this, "", "正在獲得用戶信息....", true, false);//创建进度条，显示在登录界面
        String parameterUrl = null;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            parameterUrl = appInfo.metaData.getString("GET_SERVERUSERINFO_LIST");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        parameterUrl += "?userid=" + mPlatformUserId;
        HttpConnect connect = new HttpConnect();
        System.out.println(parameterUrl);
        connect.post(parameterUrl, new CallBack() {

            @Override
            public void callBack(String response) {
                DialogManager.dismiss();//销毁进度条
                System.out.println(response);
                try {
                    serverUserinfo = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posted even when parsing fails, so Unity still receives the server list, with
                // the previous or empty serverUserinfo.
                mHandler.sendEmptyMessage(SERVERLIST_SUCCESS);
            }
        });
    }
}
