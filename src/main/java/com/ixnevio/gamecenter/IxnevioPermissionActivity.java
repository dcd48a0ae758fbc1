/*
 * Gets the runtime permissions listed in allPermissions before opening GameCenterActivity.
 * onCreate finds the missing ones through hasPermission, showing a one-time explanation dialog
 * first (remembered under showFirstDialog). requestAllPermissions then either opens the game when
 * nothing is missing, or requests the missing ones, first showing a rationale dialog when the
 * system says one is due. If every result is granted, onRequestPermissionsResult opens the game.
 * Otherwise it gathers the refusals into reject and either asks again or offers the app settings
 * screen. Returning from settings re-runs the check through onActivityResult.
 */
package com.ixnevio.gamecenter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.ixnevio.notification.SharePreferenceUtl;

import java.util.ArrayList;

/**
 * 权限申请类
 */

@SuppressLint("NewApi")
public class IxnevioPermissionActivity extends Activity {
	/**
	 * Checked and requested as one group. The game opens only when hasPermission finds none of
	 * these missing, or when every result of a request is granted.
	 */
	private String[] allPermissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.GET_ACCOUNTS };

	/**
	 * Permissions refused in the latest result callback. It is rebuilt on each callback and handed
	 * back to requestAllPermissions.
	 */
	ArrayList<String> reject = new ArrayList<String>();
	/**
	 * The settings screen is also opened with this code, and onActivityResult compares against it.
	 */
	private final static int REQUEST_ALL_PERMISSION_CODE = 10003; // 权限代号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This call may start GameCenterActivity and finish this activity before the base onCreate
		// has run.
		checkPhonePermission();
		super.onCreate(savedInstanceState);
	}

	public ArrayList<String> hasPermission(String[] permissions) {
		ArrayList<String> needList = new ArrayList<String>();
		// Below API 23, or with a target SDK below 23, permissions are granted at install time.
		// The list then stays empty, and requestAllPermissions opens the game directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {

			for (String permission : permissions) {
				// 将需要的权限添加到 needList 中
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					needList.add(permission);
				}
			}
		}
		return needList;
	}

	// 筛选出需要向用户说明理由的权限
	public ArrayList<String> isNeedNotice(ArrayList<String> needNoticeList) {

		ArrayList<String> noticeList = new ArrayList<String>();
		for (int i = 0; i < needNoticeList.size(); i++) {

			// This is true only after an earlier plain refusal. It is false on the first request
			// and after the user chose not to be asked again, so those permissions skip the
			// rationale dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, needNoticeList.get(i))) {
				// 当用户曾经拒绝过权限申请，提醒用户手动开启此权限;
				noticeList.add(needNoticeList.get(i));
			}
		}

		return noticeList;
	}

	public void requestAllPermissions(final ArrayList<String> requestList) {

		// 适配<6.0
		if (requestList.size() == 0) {
			System.out.println(" 小于26或者 具备所有权限");
			Intent intent = new Intent();
			intent.setClass(this, GameCenterActivity.class);
			startActivity(intent);
			this.finish();
			return;
		} else if (isNeedNotice(requestList).size() > 0) {
			// The dialog's single button issues the same request, so the result still arrives in
			// onRequestPermissionsResult.
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("這些是遊戲基礎權限,拒絕將無法遊戲，請同意后繼續")
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(IxnevioPermissionActivity.this,
											requestList.toArray(new String[requestList.size()]),
											REQUEST_ALL_PERMISSION_CODE);
								}
							}).create().show();
		} else {

			// 请求组列表权限
			ActivityCompat.requestPermissions(this, requestList.toArray(new String[requestList.size()]),
					REQUEST_ALL_PERMISSION_CODE);
		}

	}

	// 检测权限
	public boolean checkSelfpermissions(String permission) {
		// Any exception thrown during the check is swallowed, and the permission then counts as
		// granted.
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

		} catch (Exception e) {

		}
		return true;
	}

	// 前往设置详情页面
	public void detailSetting(int requestCode) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()));
		// The settings screen's result comes back to onActivityResult with this same requestCode.
		startActivityForResult(intent, requestCode);
	}

	private void openSettings(final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("溫馨提示").setMessage("去設置中打開權限").setPositiveButton("設置", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				detailSetting(requestCode);
			};
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Refusing here finishes this activity without starting the game.
				showToast("拒絕授權,遊戲結束");
				finish();
			}
		}).setCancelable(false);
		builder.create().show();
	}

	// 结果回调
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		try {
			// Cleared first so that reject holds only the refusals of this result.
			reject.clear();
			if (requestCode == REQUEST_ALL_PERMISSION_CODE) {

				// If a request is interrupted, Android delivers empty arrays. allPermissionGranted
				// then returns false, the loop adds nothing, and the empty reject list leads to
				// openSettings.
				if (allPermissionGranted(grantResults)) {
					// 进入游戏界面
					Intent intent = new Intent();
					intent.setClass(this, GameCenterActivity.class);
					startActivity(intent);
					IxnevioPermissionActivity.this.finish();
				} else {

					for (int i = 0; i < permissions.length; i++) {

						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

							reject.add(permissions[i]);
						}
					}

					// An empty list means no refused permission is due a rationale, so only the
					// settings screen can grant them. For example, if READ_PHONE_STATE was refused
					// with "don't ask again" and RECORD_AUDIO plainly refused, the list holds
					// RECORD_AUDIO. Both are then requested again after the rationale dialog.
					ArrayList<String> neednoticeList = isNeedNotice(reject);
					if (neednoticeList.size() == 0) {
						// 打开设置
						openSettings(requestCode);
					} else {
						requestAllPermissions(reject);
					}

				}

			} else {

				// Results for other request codes go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

		} catch (Exception e) {

		}
	}

	// 从设置页面返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The missing permissions are found again, so those granted in settings are not asked for
		// and an empty reject list can't open the game with permissions still missing.
		if (requestCode == REQUEST_ALL_PERMISSION_CODE) {

			// 重新申请被拒绝的权限
			requestAllPermissions(hasPermission(allPermissions));
		}
	}

	/**
	 * 所有权限是否开启
	 * 
	 * @param grantResults 权限列表
	 * @return boolean 权限状态
	 */
	public boolean allPermissionGranted(int[] grantResults) {

		// An empty result array counts as not granted.
		if (grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	// 提示框
	private void checkPhonePermission() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
			// 请做第一次，申请权限
			if (!SharePreferenceUtl.getValue(this, "showFirstDialog")) {
				System.out.println("弹出对话框....");
				new AlertDialog.Builder(this)
						.setTitle("許可請求")
						.setMessage(
								"為了更好的遊戲體驗,請您開啟以下權限:\n"
								+ "獲取設備號:準確統計廣告數據,優化遊戲體驗。\n"
								+ "存取資料:遊戲需要存儲一些數據,方便您更好體驗遊戲。\n"
								+ "麥克風:遊戲的語音聊天需要使用您的麥克風")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestAllPermissions(hasPermission(allPermissions));
								SharePreferenceUtl.putValue(IxnevioPermissionActivity.this, "showFirstDialog", true);
							}
						}).setCancelable(false).create().show();

			} else {
				requestAllPermissions(hasPermission(allPermissions));
			}

		} else {
			// On the pre-M path hasPermission returns an empty list, so this opens the game at
			// once.
			requestAllPermissions(hasPermission(allPermissions));
		}

	}

	public void showToast(final String message) {
		// Posting to the UI thread lets showToast be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(IxnevioPermissionActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// 重新启动app
	public void yk_restartApplication() {

		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

		// FLAG_ONE_SHOT makes this PendingIntent usable only once, for a single relaunch.
		PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC is wall-clock time and does not wake the device, so the launch fires 500 ms from
		// now, or when the device next wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 重启应用
		finish();
	}

}
