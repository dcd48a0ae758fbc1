/*
 * Holds the shared state of a draggable floating icon and the popup grid menu it opens. buildMenu
 * inflates the menu layout and fills a 3 by 3 grid with one button per feature whose preference
 * flag is "1", wiring each to close the popup, hide the icon and start an activity for result.
 * FloatTouchListener, IconStateTask, the dismiss listener and the runnables all read and write
 * this object's package-private fields, such as layoutParams, savedX/savedY and popupWindow. So
 * buildMenu must run, and layoutParams, windowManager, floatView and floatIcon must be set, before
 * the first touch. hasNotch and getNavigationBarHeight supply the insets the touch code uses to
 * keep the icon clear of cutouts and bars.
 */
package com.dordetor.softstarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class FloatMenuView extends View
{
	/**
	 * Window position of floatView; FloatTouchListener writes x/y on every drag, release and menu
	 * open, then applies it with updateViewLayout.
	 */
	WindowManager.LayoutParams layoutParams;
	WindowManager windowManager;

	/**
	 * Private "Preference" store: the Float_* flags choose the menu buttons, and GameID,
	 * server_id, Chaname and hasMessage feed the click handlers.
	 */
	SharedPreferences prefs;
	/**
	 * Cast to Activity in every click handler and, on API 28 and up, in hasNotch, so it must be an
	 * Activity.
	 */
	Context context;
	CloseListener listener;

	/**
	 * Touch offset inside the icon at ACTION_DOWN; subtracting it from the raw release point gives
	 * the icon's top-left when snapping to an edge.
	 */
	float touchStartX, touchStartY;

	private String gameId;
	private String serverId;
	private String chaName;

	View floatView;
	ImageView floatIcon = null;

	/**
	 * Screen size in pixels and a Surface.ROTATION_* value, used by the release and snap code to
	 * pick the nearest edge.
	 */
	int screenWidth, screenHeight, rotation;
	/**
	 * Filled by hasNotch: the left safe cutout inset on API 28 and up, or the status bar height on
	 * older releases when that bar counts as a notch.
	 */
	int notchHeight;

	/**
	 * Width and height of the square popup that is built on each tap.
	 */
	int menuSize = 0;

	private int menuLayoutId;
	/**
	 * View ids given in buildMenu, from 1 to 9; 0 means that feature got no button, which is what
	 * each wiring block tests.
	 */
	private int accountButtonId, orderButtonId, serviceButtonId, fansButtonId, newsButtonId, rewardButtonId, hamiButtonId, otherGameButtonId;

	private LinearLayout buttonContainer;

	BadgeView badgeView;

	/**
	 * 1 once a drag has moved the icon, 0 after a drag ends; while it is 0, each touch event
	 * copies the window position into startX/startY.
	 */
	int moveState = 0;
	/**
	 * Runs IconStateTask every 100 ms while the menu is open; stopTimer clears both fields so the
	 * next tap can start a fresh timer.
	 */
	Timer timer = null;
	TimerTask timerTask = null;
	/**
	 * savedX/savedY: window position at the last release, restored by the dismiss listener.
	 * initialX/initialY: raw screen point of the last press.
	 */
	int savedX, savedY;
	int initialX, initialY;
	/**
	 * menuX/menuY is where the icon is moved while the menu is showing.
	 */
	int menuX, menuY, startX, startY;

	View menuView;
	PopupWindow popupWindow;
	/**
	 * Holds the pending snap-to-edge runnable; it is replaced on each release and emptied when a
	 * drag starts.
	 */
	public Handler delayHandler;

	public interface CloseListener
	{
		void OnCloseService(boolean isClose);
	}


	public FloatMenuView(Context context, CloseListener listener)
	{
		super(context);

		this.context = context;
		this.listener = listener;
		prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}

	/**
	 * Pixel height from the platform's navigation_bar_height dimen, or 0 when that resource is
	 * missing; the release code treats 0 as having no navigation bar.
	 */
	final int getNavigationBarHeight()
	{
		int result = 0;

		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Whether the system shows a navigation bar, as the platform's config_showNavigationBar flag
	 * says. False when the flag is not found.
	 */
	final boolean hasNavigationBar()
	{
		int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		return resourceId > 0 && getResources().getBoolean(resourceId);
	}

	@SuppressLint("NewApi")
	final void buildMenu()
	{
		// Resources are found by name at run time, so the host app must ship show_setting_table
		// and setting_table; a missing name yields id 0.
		menuLayoutId = context.getResources().getIdentifier("show_setting_table", "layout", context.getPackageName());
		int listId = context.getResources().getIdentifier("setting_table", "id", context.getPackageName());
		menuView = LayoutInflater.from(context).inflate(menuLayoutId, null);
		// Items are added in a fixed order, which becomes the grid order: account first, Hami
		// last, filling rows left to right. Only the exact string "1" enables one; a missing key
		// reads as "" and is skipped.
		List<String> enabledItems = new ArrayList<String>();

		if (prefs.getString("Float_Acc", "").equals("1"))
		{
			enabledItems.add("show_accountmanager_button");
		}
		if (prefs.getString("Float_Order", "").equals("1"))
		{
			enabledItems.add("show_orderrecords_button");
		}
		if (prefs.getString("Float_Service", "").equals("1"))
		{
			enabledItems.add("show_service_button");
		}
		if (prefs.getString("Float_Fans", "").equals("1"))
		{
			enabledItems.add("show_fanspage_button");
		}
		if (prefs.getString("Float_News", "").equals("1"))
		{
			enabledItems.add("show_newspage_button");
		}
		if (prefs.getString("Float_Award", "").equals("1"))
		{
			enabledItems.add("show_rewardspage_button");
		}
		if (prefs.getString("Float_Award_Hami", "").equals("1"))
		{
			enabledItems.add("show_hami_button");
		}

		String[] menuItems = new String[enabledItems.size()];
		menuItems = enabledItems.toArray(menuItems);

		buttonContainer = (LinearLayout) menuView.findViewById(listId);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		buttonContainer.setGravity(Gravity.CENTER);

		// Always three rows of three buttons; the top row sits at the top, the bottom row at the
		// bottom, and weights of 1.0 share the space evenly.
		for (int i = 0; i < 3; i++)
		{
			LinearLayout linearLayout = new LinearLayout(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			if (0 == i)
			{
				linearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				layoutParams.setMargins(10, 20, 10, 0);
			}
			else if (1 == i)
			{
				linearLayout.setGravity(Gravity.CENTER);
				layoutParams.setMargins(10, 10, 10, 10);
			}
			else if (2 == i)
			{
				linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				layoutParams.setMargins(10, 0, 10, 20);
			}
			linearLayout.setLayoutParams(layoutParams);
			final int rowStart = i * 3;
			for (int j = 0; j < 3; j++)
			{
				Button button = new Button(context);
				LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				buttonLP.setMargins(10, 10, 10, 10);
				button.setLayoutParams(buttonLP);
				button.setGravity(Gravity.CENTER);
				// Slot k = rowStart + j gets id k + 1, so no id is 0. Example: with four enabled
				// items, slots 0 to 3 become buttons 1 to 4 for those features, and slots 4 to 8
				// become invisible placeholders 5 to 9 that still keep their grid space.
				if (menuItems.length > (rowStart + j))
				{
					button.setId(rowStart + j + 1);
					if (menuItems[rowStart + j].equals("show_accountmanager_button"))
					{
						accountButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_orderrecords_button"))
					{
						orderButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_service_button"))
					{
						serviceButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_fanspage_button"))
					{
						fansButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_newspage_button"))
					{
						newsButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_rewardspage_button"))
					{
						rewardButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_hami_button"))
					{
						hamiButtonId = button.getId();
					}
					if (menuItems[rowStart + j].equals("show_othergame"))
					{
						otherGameButtonId = button.getId();
					}
				}
				else
				{
					final int buttonId = j + 1 + rowStart;
					button.setText("Button " + buttonId);
					button.setId(buttonId);
					button.setVisibility(View.INVISIBLE);
				}
				linearLayout.addView(button);
			}
			buttonContainer.addView(linearLayout);
		}

		// Each wiring block finds its button by the id stored above and sets a drawable looked up
		// by name; setBackgroundDrawable is used before Jelly Bean, where setBackground is
		// missing.
		if (accountButtonId != 0)
		{
			Button btn_ac = (Button) menuView.findViewById(accountButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_account", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_ac.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_ac.setBackground(drawable);
			}
			btn_ac.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Every handler closes the popup first, which runs its dismiss listener and
					// re-adds the icon, then hides the icon; all buttons share request code 1.
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, AccountManager.class);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (orderButtonId != 0)
		{
			Button btn_or = (Button) menuView.findViewById(orderButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_order", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_or.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_or.setBackground(drawable);
			}
			btn_or.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, OrderRecords.class);
					// Preferences are read at click time, not at build time, so values saved after
					// buildMenu are still passed on.
					gameId = prefs.getString("GameID", "");
					intent.putExtra("GAME_ID", gameId);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (serviceButtonId != 0)
		{
			Button btn_sr = (Button) menuView.findViewById(serviceButtonId);

			// The service badge shows a fixed "1" when hasMessage is true at build time; clicking
			// hides the badge but does not change the preference.
			if (prefs.getBoolean("hasMessage", false))
			{
				serviceBadge = new BadgeView(context, btn_sr);
				serviceBadge.setText("1");
				serviceBadge.setBadgeMargin(10);
				serviceBadge.show();
			}

			final int drawableId = context.getResources().getIdentifier("touch_service", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_sr.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_sr.setBackground(drawable);
			}
			btn_sr.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (serviceBadge != null)
					{
						serviceBadge.hide();
					}

					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, sdk_service.class);
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					chaName = prefs.getString("Chaname", "");
					intent.putExtra("GAME_ID", gameId);
					intent.putExtra("server_id", serverId);
					intent.putExtra("chaname", chaName);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (fansButtonId != 0)
		{
			Button btn_fp = (Button) menuView.findViewById(fansButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_fans", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_fp.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_fp.setBackground(drawable);
			}
			btn_fp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, NewsPage.class);
					gameId = prefs.getString("GameID", "");
					intent.putExtra("GAME_ID", gameId);
					// Opens the same NewsPage as the news button, differing only by the added
					// fansflag extra.
					intent.putExtra("fansflag", "fansflag");
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (newsButtonId != 0)
		{
			Button btn_an = (Button) menuView.findViewById(newsButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_announcement", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_an.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_an.setBackground(drawable);
			}
			btn_an.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, NewsPage.class);
					gameId = prefs.getString("GameID", "");
					intent.putExtra("GAME_ID", gameId);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (rewardButtonId != 0)
		{
			Button btn_rw = (Button) menuView.findViewById(rewardButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_reward", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_rw.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_rw.setBackground(drawable);
			}
			btn_rw.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, RewardPage.class);
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					intent.putExtra("GAME_ID", gameId);
					intent.putExtra("server_id", serverId);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (hamiButtonId != 0)
		{
			Button btn_hami = (Button) menuView.findViewById(hamiButtonId);
			final int drawableId = context.getResources().getIdentifier("touch_hami", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_hami.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_hami.setBackground(drawable);
			}
			btn_hami.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(context, HamiWebview.class);
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					intent.putExtra("GAME_ID", gameId);
					intent.putExtra("server_id", serverId);
					Activity activity = (Activity) context;
					activity.startActivityForResult(intent, 1);
				}
			});
		}

		if (otherGameButtonId != 0)
		{
			Button btn_othergame = (Button) menuView.findViewById(otherGameButtonId);
			final int id = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
			android.graphics.drawable.Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), id, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				btn_othergame.setBackgroundDrawable(drawable);
			}
			else
			{
				btn_othergame.setBackground(drawable);
			}

			btn_othergame.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					popupWindow.dismiss();
					floatView.setVisibility(View.INVISIBLE);

					PackageManager manager = context.getPackageManager();
					Intent intent = manager.getLaunchIntentForPackage("com.softstargames.mpal");
					if (intent == null)
					{
						return;
					}
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					context.startActivity(intent);
				}
			});
		}
	}

	private BadgeView serviceBadge;

	/**
	 * Bound to the looper of the thread that builds this view, so IconStateTask's timer thread can
	 * change the icon through it. Message 0 (popup closed) sets the box_n drawable and stops the
	 * timer; message 1 (popup showing) sets the same drawable and leaves the timer running.
	 */
	Handler iconHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					int resIcon = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
					floatIcon.setBackgroundDrawable(getResources().getDrawable(resIcon));
					stopTimer();
					break;
				}
				case 1:
				{
					int resIcon = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
					floatIcon.setBackgroundDrawable(getResources().getDrawable(resIcon));
					break;
				}
			}
		}
	};

	/**
	 * Repeated calls do nothing once both fields are null. Nulling timer lets the next tap create
	 * a new one, since a cancelled Timer cannot schedule again.
	 */
	final void stopTimer()
	{
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * One listener per view; it holds this object and edits its fields directly.
	 */
	OnTouchListener touchListener = new FloatTouchListener(this);

	/**
	 * Returns whether a notch is present and, as a side effect, updates notchHeight; the snap code
	 * calls it only to refresh that field. Below API 24 it always returns false.
	 */
	final boolean hasNotch()
	{
		boolean notch = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return notch;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// On API 28 and up, notchHeight is the cutout's left safe inset: read now when the window
			// has its insets, and again in a posted runnable once it is laid out.
			final View decorView = ((Activity) getContext()).getWindow().getDecorView();
			decorView.post(new Runnable()
			{
				@Override
				public void run()
				{
					DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
					if (displayCutout != null)
					{
						notchHeight = displayCutout.getSafeInsetLeft();
					}
					else
					{
						notchHeight = 0;
					}
				}
			});
			WindowInsets insets = decorView.getRootWindowInsets();
			if (insets != null && insets.getDisplayCutout() != null)
				notchHeight = insets.getDisplayCutout().getSafeInsetLeft();
			// When the insets are not yet attached, this sees whatever value an earlier posted
			// runnable stored, so the first call can return false.
			notch = notchHeight > 0;
		}
		else
		{
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = 0;
			if (resourceId > 0)
			{
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}

			// a status bar taller than 24dp is taken as a notch
			int deviceDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
			// Example: at 480 dpi the limit is round(3 × 24) = 72 px, so an 80 px status bar
			// counts as a notch and sets notchHeight to 80.
			if (statusBarHeight > Math.round(deviceDensity / 160f * 24))
			{
				notch = true;
				notchHeight = statusBarHeight;
			}
		}

		return notch;
	}
}
