/*
 * Shows a full-screen dialog with the uid and recovery id passed in the launching intent, and
 * saves a screenshot of that dialog. The layout and view ids are looked up by name at runtime, and
 * one of two layouts is chosen by the stored LoginType. Pressing the button broadcasts a
 * login-success intent carrying the guid and token, then finishes. When a uid is present, onCreate
 * renders the screenshot layout to a JPEG on external storage, asking for write permission first
 * on API 23+. If it has to ask, onRequestPermissionsResult starts that capture. Back presses are
 * ignored, so the button is the only exit.
 */
package com.dordetor.softstarsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantLogin extends Activity
{
  private TextView uidView;
  private TextView passwordView;
  private Button loginButton;
  private String uid;
  private int screenshotId;
  private LinearLayout screenshotLayout;
  /**
   * Shown in the password view, not a password extra.
   */
  private String recoveryId;
  private String guid;
  private String token;
  private int layoutId;
  private SharedPreferences prefs;

  /**
   * Returns the label of the running package for use in the screenshot file name, or "Unknown"
   * when the package manager cannot find it.
   */
  private static String getAppName(Context context)
  {
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo appInfo = null;
    try
    {
      appInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
    }
    catch (PackageManager.NameNotFoundException ignored)
    {
    }
    String appName = "Unknown";
    if (appInfo != null)
      appName = (String)packageManager.getApplicationLabel(appInfo);
    return appName;
  }

  /**
   * Sizes the bitmap from the layout params, not the measured view, so the screenshot layout must
   * declare positive pixel sizes: MATCH_PARENT (-1) or WRAP_CONTENT (-2) would make createBitmap
   * throw. Calling layout at the origin with those sizes is what lets draw fill the bitmap.
   */
  private void captureScreen()
  {
    Bitmap bitmap = Bitmap.createBitmap(this.screenshotLayout.getLayoutParams().width, this.screenshotLayout.getLayoutParams().height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    this.screenshotLayout.layout(0, 0, this.screenshotLayout.getLayoutParams().width, this.screenshotLayout.getLayoutParams().height);
    this.screenshotLayout.draw(canvas);
    saveScreenshot(bitmap);
  }

  private void saveScreenshot(Bitmap bitmap)
  {
    // The timestamp is only precise to the minute, so a second capture in the same minute gets the
    // same name and overwrites the first file.
    String timestamp = new SimpleDateFormat("dd-MM-yy_HH_mm").format(new Date());
    String dirPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots";
    // The leading slash does no harm because File(dir, child) joins the two parts.
    String fileName = "/screenshot-" + getAppName(this) + "-" + timestamp + ".jpg";
    File dir = new File(dirPath);
    if (dir.exists())
    {
      writeScreenshot(dirPath, fileName, bitmap);
      return;
    }
    // Fall back to another folder only when the screenshot folder could not be created
    boolean created = dir.mkdir();
    // mkdir creates only the last path segment, so it also fails when the Pictures folder itself
    // is missing.
    if (!created)
      dirPath = Environment.getExternalStorageDirectory() + File.separator + "Screenshots";
    writeScreenshot(dirPath, fileName, bitmap);
    dir.mkdir();
  }

  /**
   * Writes at JPEG quality 100. Every failure shows the same failure toast, and the activity
   * carries on either way.
   */
  private void writeScreenshot(String dirPath, String fileName, Bitmap bitmap)
  {
    File imageFile = new File(dirPath, fileName);
    try (FileOutputStream outputStream = new FileOutputStream(imageFile))
    {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
      outputStream.flush();
      outputStream.close();
      Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
      return;
    }
    catch (FileNotFoundException fileNotFoundException)
    {
      Toast.makeText(this, "帳號、密碼截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
      return;
    }
    catch (IOException ioException)
    {
      Toast.makeText(this, "帳號、密碼截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
      return;
    }
    catch (Exception exception)
    {
      Toast.makeText(this, "帳號、密碼截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Left empty so that back does nothing. Combined with setFinishOnTouchOutside(false), this makes
   * the login button the only way to leave.
   */
  @Override
  public void onBackPressed()
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Intent intent = getIntent();
    this.uid = intent.getStringExtra("Uid");
    this.recoveryId = intent.getStringExtra("RecoveryID");
    this.guid = intent.getStringExtra("Guid");
    this.token = intent.getStringExtra("Token");
    this.prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    // getIdentifier returns 0 for a missing name. Both layouts must therefore contain showUID,
    // showPwd, btnSDKLogin and screenshot, or the setText and listener calls below fail on null
    // views.
    if (this.prefs.getInt("LoginType", 0) == 4)
      this.layoutId = getResources().getIdentifier("showidfb", "layout", getPackageName());
    else
      this.layoutId = getResources().getIdentifier("showuid_dialog", "layout", getPackageName());
    this.screenshotId = getResources().getIdentifier("screenshot", "id", getPackageName());
    int uidViewId = getResources().getIdentifier("showUID", "id", getPackageName());
    int passwordViewId = getResources().getIdentifier("showPwd", "id", getPackageName());
    int loginButtonId = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
    setContentView(this.layoutId);
    setFinishOnTouchOutside(false);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.uidView = ((TextView)findViewById(uidViewId));
    this.passwordView = ((TextView)findViewById(passwordViewId));
    this.loginButton = ((Button)findViewById(loginButtonId));
    this.screenshotLayout = ((LinearLayout)findViewById(this.screenshotId));
    this.uidView.setText(this.uid);
    this.passwordView.setText(this.recoveryId);
    this.loginButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // LoginType is read again at click time. Type 4 clears firstRunFB with a synchronous
        // commit before the broadcast is sent.
        if (InstantLogin.this.prefs.getInt("LoginType", 0) == 4)
          InstantLogin.this.prefs.edit().putBoolean("firstRunFB", false).commit();
        Intent loginIntent = new Intent();
        loginIntent.putExtra("Guid", InstantLogin.this.guid);
        loginIntent.putExtra("Token", InstantLogin.this.token);
        // Receivers registered for this action get the Guid and Token extras. The activity
        // finishes right after sending, whether or not anyone receives it.
        loginIntent.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
        InstantLogin.this.sendBroadcast(loginIntent);
        InstantLogin.this.finish();
      }
    });
    // A capture happens only when a uid extra exists. On API 23+ without the grant, it asks with
    // request code 1 and leaves the capture to onRequestPermissionsResult. Below API 23 the
    // permission is granted at install, so it captures directly.
    if (this.uid != null)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
          captureScreen();
          return;
        }
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
        return;
      }
      captureScreen();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Handles only request code 1. A grant triggers the capture. Denial, or empty results from a
   * cancelled request, shows an error toast instead.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1)
    {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        captureScreen();
        return;
      }
      Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }
}
