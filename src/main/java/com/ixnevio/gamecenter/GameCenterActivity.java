/*
 * Exposes a set of public entry points that each hand an operation to a method inherited from
 * BaseMainActivity, passing their arguments through unchanged. When isDebugMode() is true, the
 * base method is called directly on the caller's thread, and onCreate shows a test layout whose
 * buttons fire some of these entry points with fixed values. Otherwise the call is posted to the
 * UI thread of UnityPlayer.currentActivity. A few entry points also store their string argument in
 * the inherited helpStr1 field before dispatching. getPlatform, getPlatformUserId and enterGame
 * post to the Unity activity in every mode.
 */
package com.ixnevio.gamecenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

/**
 * 测试流程类
 */
public class GameCenterActivity extends BaseMainActivity {

	private Button serverBtn, loginBtn, quickLoginBtn, paymentBtn, accountCenterBtn, enterGameBtn, dynamicupdatezip,
			updatedownzip;

	/**
	 * 继承基类，并带入需要的参数
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires the base onCreate to be called. Outside debug mode nothing else happens
		// here, so no test layout or buttons are set up.
		super.onCreate(savedInstanceState);
		// 查询是否为测试版本 测试版本才出现
		if (isDebugMode()) {

			// Layout and view ids are resolved by name at run time, so every id string used below
			// must exist in the z_game_center layout. If an id is not in the inflated view,
			// findViewById returns null and the setOnClickListener after it throws.
			setContentView(ResourceUtils.getLayoutId(baseMainActivity, "z_game_center"));

			/**
			 * 动态下载
			 */
			dynamicupdatezip = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "dynamicupdatezip"));
			dynamicupdatezip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Requests the update package of type GameRes. In debug mode this reaches
					// dynamicUpdateZip directly on the click's UI thread.
					getDynamicUpdateZip("GameRes");
				}
			});

			updatedownzip = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "updatedownzip"));
			updatedownzip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Second step of the package test: this downloads through updateFilesZip.
					downDynamicUpdateZip();
				}
			});

			serverBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "server"));
			serverBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 获取服务器列表

					getServerList();
				}
			});
			// This button passes "13" straight to accountLogin rather than going through loginEx,
			// so helpStr1 is left unchanged.
			loginBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "login"));
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 账号登入
					accountLogin("13");
				}
			});

			// The quick-login button goes through loginServer with server id "2", which ends in
			// accountLoginServer, not through login/quickLogin.
			quickLoginBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "quickLogin"));
			quickLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 传服务器ID 进去
					loginServer("2");
				}
			});

			// The button with id accountcenter starts a video recording with fixed test strings.
			accountCenterBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "accountcenter"));
			accountCenterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRecordVedio("url", "123", "vediotime");
				}
			});

			paymentBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "payment"));
			paymentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					/**
					 * 内购
					 * 
					 */
					buy("Google_300");

				}
			});

			// The entergame button issues a buy_pro purchase with an empty extInfo; it does not
			// call enterGame.
			enterGameBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "entergame"));
			enterGameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy_pro("Google_4_300", "");

				}
			});

		}

	}

	/**
	 * 支持多个动态包 为了能跟Unity3D通告消息 在页面上执行的时候，必须要在运行线程上跑
	 */
	public void getDynamicUpdateZip(String type) {
		// In debug mode the base method runs on whatever thread called this. The other branch
		// needs UnityPlayer.currentActivity to be set when the call arrives.
		if (isDebugMode()) {
			dynamicUpdateZip(type);
		} else {
			// runOnUiThread runs the Runnable at once if already on that UI thread, otherwise it
			// queues it. Either way this method returns without waiting for, or returning, a
			// result.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					dynamicUpdateZip(type);
				}
			});
		}
	}

	/**
	 * 开始下载
	 */
	public void downDynamicUpdateZip() {
		if (isDebugMode()) {
			updateFilesZip();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateFilesZip();
				}
			});
		}
	}

	public void loginEx(String sdkId, int type) {
		// The runnable uses the parameter, not helpStr1, so a later call can't change its value.
		helpStr1 = sdkId;
		System.out.println("loginEx:loginEx");
		if (isDebugMode()) {
			accountLogin(helpStr1);
		} else {

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					accountLogin(sdkId);
				}
			});
		}
	}

	/*
	 * 进入区服
	 */

	public void loginServer(String serverSid) {
		// helpStr1 keeps the last server id requested through this method.
		helpStr1 = serverSid;

		if (isDebugMode()) {
			accountLoginServer(helpStr1);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {

					accountLoginServer(serverSid);
				}
			});
		}
	}

	/**
	 * 检查更新
	 */
	public void updateInfo() {
		if (isDebugMode()) {
			updateInfoBasic();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateInfoBasic();
				}
			});
		}
	}

	/**
	 * Forwards to quickLogin. The printed text is the literal "login： serverSid", not the id's
	 * value.
	 */
	public void login(String serverSid) {

		System.out.println("login： serverSid");
		helpStr1 = serverSid;

		if (isDebugMode()) {
			quickLogin(helpStr1);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					quickLogin(serverSid);
				}
			});
		}
	}

	/**
	 * 切换账号
	 */
	public void loginout() {
		if (isDebugMode()) {
			// Account switching is done entirely by the inherited loginChange.
			loginChange();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					loginChange();
				}
			});
		}
	}

	/**
	 * 是否登入
	 */
	public void isLogin() {
		// Returns nothing itself; the check and any reporting of its outcome happen in
		// checkLoginStatus.
		if (isDebugMode()) {
			checkLoginStatus();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					checkLoginStatus();
				}
			});
		}
	}

	/**
	 * 获取服务器列表
	 */
	public void getServerList() {
		if (isDebugMode()) {
			serverList();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					serverList();
				}
			});
		}
	}

	/**
	 * 商城
	 * 
	 * @param goodsCode
	 */
	public void buy(String goodsCode) {
		if (isDebugMode()) {
			buyCommodityById(goodsCode);
		} else {
			// helpStr1 is set only on the posted path; both paths pass goodsCode itself.
			helpStr1 = goodsCode;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					buyCommodityById(goodsCode);
				}
			});
		}
	}

	public void buy_pro(String goodsCode, String extInfo) {
		if (isDebugMode()) {
			buyCommodityById_pro(goodsCode, extInfo);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					// Like buy, this path captures the parameters themselves.
					buyCommodityById_pro(goodsCode, extInfo);
				}
			});
		}
	}

	/**
	 * 社交
	 */
	public void enterSocial() {
		if (isDebugMode()) {

			showSocial();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					showSocial();
				}
			});
		}
	}

	/**
	 * Unlike most entry points here, this posts to UnityPlayer.currentActivity even in debug mode,
	 * so it depends on the Unity activity being present.
	 */
	public void getPlatform() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				platform();
			}
		});
	}

	/**
	 * Same always-posted path as getPlatform.
	 */
	public void getPlatformUserId() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				platformUserId();
			}
		});
	}

	/**
	 * 商品列表
	 */
	public void getGoodsList() {
		if (isDebugMode()) {
			getShopPropsList();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					getShopPropsList();
				}
			});
		}
	}

	/**
	 * Variant of getGoodsList that calls getShopPropsList_pro instead, with the same thread
	 * choice.
	 */
	public void getGoodsList_pro() {
		if (isDebugMode()) {

			getShopPropsList_pro();

		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					getShopPropsList_pro();
				}
			});
		}
	}

	/**
	 * 退出游戏
	 */
	public void exit() {
		// Ends the process at once with status 0. No activity is finished and no lifecycle
		// callbacks run first.
		System.exit(0);

	}

	/**
	 * 进入游戏
	 */

	public void enterGame() {
		// Posted to the Unity activity in every mode, like getPlatform.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				ykEnterGame();
			}
		});
	}

	/**
	 * 不需要处理
	 */
	public void startGame() {

	}

	/**
	 * 不需要处理
	 */
	public void createRole() {

	}

	/**
	 * 分享
	 * 
	 * @param shareUrl 分享URL
	 */
	public void share(final String shareUrl, final int sType) {

		// shareUrl and sType are passed unchanged to mShare; nothing here checks sType.
		if (isDebugMode()) {
			mShare(shareUrl, sType);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					mShare(shareUrl, sType);
				}
			});
		}
	}

	public void contactCP() {

		if (isDebugMode()) {

			lianxikefu();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					lianxikefu();
				}
			});
		}
	}

	/**
	 * 展示网页
	 */
	public void showWebPage(final String url, final int sType) {

		if (isDebugMode()) {
			showWeb(url, sType);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					showWeb(url, sType);
				}
			});
		}

	}

	/**
	 * 扩展点
	 * 
	 * @param sType 1 联系客服
	 */
	public void _extends(int sType) {

		// Only sType 1 is handled, routing to contactCP. Any other value does nothing.
		if (sType == 1) {

			contactCP();
		}
	}

	/**
	 * All six role fields are forwarded unchanged, as strings, to ykGameRoleInfo. Role level and
	 * server id are not parsed here.
	 */
	public void gameRoleInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName,
			String extra) {

		System.out.println("enter gameRoleInfo");

		if (isDebugMode()) {
			ykGameRoleInfo(roleId, roleName, roleLevel, serverId, serverName, extra);
		} else {

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					ykGameRoleInfo(roleId, roleName, roleLevel, serverId, serverName, extra);
				}
			});
		}

	}

	public void payGameRoleInfo(String money, String vip, String payExtra) {

		System.out.println("enter payGameRoleInfo");

		if (isDebugMode()) {
			ykPayGameRoleInfo(money, vip, payExtra);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					ykPayGameRoleInfo(money, vip, payExtra);
				}
			});
		}
	}

	/**
	 * The one-argument overload reaches stepInfo(step); the overload below also passes content.
	 */
	public void gameStepInfo(String step) {

		if (isDebugMode()) {
			stepInfo(step);
		} else {

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					stepInfo(step);
				}
			});
		}

	}

	public void gameStepInfo(String step, String content) {
		if (isDebugMode()) {
			stepInfo(step, content);
		} else {

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					stepInfo(step, content);
				}
			});
		}

	}

	/**
	 * url, key and vedioTime are forwarded unchanged to ykStartVedio.
	 */
	public void startRecordVedio(final String url, final String key, final String vedioTime) {

		if (isDebugMode()) {
			ykStartVedio(url, key, vedioTime);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					ykStartVedio(url, key, vedioTime);
				}
			});
		}

	}

	/**
	 * Stops the recording started through startRecordVedio by way of ykStopVedio.
	 */
	public void stopRecordVedio() {
		if (isDebugMode()) {
			ykStopVedio();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					ykStopVedio();
				}
			});
		}

	}

	public void playVedio(final String vedioUrl) {

		if (isDebugMode()) {
			ykPlayVedio(vedioUrl);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					ykPlayVedio(vedioUrl);
				}
			});
		}
	}

	/**
	 * serverPort stays a String here and is passed unchanged, with serverIp and userId, to
	 * startudppush.
	 */
	public void udpPush(final String serverIp, final String serverPort, final String userId) {

		if (isDebugMode()) {
			startudppush(serverIp, serverPort, userId);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					startudppush(serverIp, serverPort, userId);
				}
			});
		}

	}

}
