/*
 * Drives the floating icon by touch: a drag moves its window, a release that stays within 20 px of
 * the press opens the popup menu, and any other release snaps the icon to the nearest screen edge.
 * Each release also schedules SnapToEdgeRunnable five seconds later to slide the icon half off
 * screen. All lasting state lives in the shared FloatMenuView; the fields here keep only the press
 * point and window position of the current gesture.
 */
package com.dordetor.softstarsdk;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Timer;

final class FloatTouchListener implements View.OnTouchListener
{
	final FloatMenuView floatMenu;
	/**
	 * Raw screen point and window position at ACTION_DOWN; a move adds the raw delta to that
	 * window position.
	 */
	float downRawX, downRawY;
	int downWinX, downWinY;

	FloatTouchListener(FloatMenuView floatMenu)
	{
		this.floatMenu = floatMenu;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		float newX = event.getRawX();
		float newY = event.getRawY();
		if (floatMenu.moveState == 0)
		{
			floatMenu.startX = floatMenu.layoutParams.x;
			floatMenu.startY = floatMenu.layoutParams.y;
		}
		// Any touch undoes the half-hide slide that a finished fillAfter animation leaves,
		// bringing the icon back to its layout position.
		floatMenu.floatIcon.clearAnimation();
		if (floatMenu.badgeView != null)
		{
			floatMenu.badgeView.clearAnimation();
		}
		switch (action)
		{
			// 按下
			case MotionEvent.ACTION_DOWN:
			{
				floatMenu.touchStartX = event.getX();
				floatMenu.touchStartY = event.getY();
				downRawX = newX;
				downRawY = newY;
				downWinX = floatMenu.layoutParams.x;
				downWinY = floatMenu.layoutParams.y;
				floatMenu.initialX = (int) newX;
				floatMenu.initialY = (int) newY;
				break;
			}
			// 拖動
			case MotionEvent.ACTION_MOVE:
			{
				if (floatMenu.delayHandler != null)
				{
					// A drag cancels the pending snap slide so it cannot run mid-drag.
					floatMenu.delayHandler.removeCallbacksAndMessages(null);
				}
				// Example: pressed at raw x 300 with the window at x 100, a move to raw x 350 sets
				// x to 150.
				int dX = (int) (newX - downRawX);
				int dY = (int) (newY - downRawY);
				floatMenu.layoutParams.x = downWinX + dX;
				floatMenu.layoutParams.y = downWinY + dY;
				floatMenu.moveState = 1;
				floatMenu.windowManager.updateViewLayout(floatMenu.floatView, floatMenu.layoutParams);
				break;
			}
			// 放開
			case MotionEvent.ACTION_UP:
			{
				floatMenu.savedX = floatMenu.layoutParams.x;
				floatMenu.savedY = floatMenu.layoutParams.y;
				// The bounds are strict: a release 20 px or more away on either axis counts as a
				// drag. Example: a window that went from (100, 400) to (119, 385) counts as a tap,
				// but (120, 400) does not.
				if (downWinX - 20 < floatMenu.savedX && downWinX + 20 > floatMenu.savedX && downWinY - 20 < floatMenu.savedY && downWinY + 20 > floatMenu.savedY)
				{
					if (floatMenu.badgeView != null)
					{
						floatMenu.badgeView.hide();
					}

					floatMenu.layoutParams.x = floatMenu.menuX;
					floatMenu.layoutParams.y = floatMenu.menuY;
					floatMenu.windowManager.updateViewLayout(floatMenu.floatView, floatMenu.layoutParams);
					// A new popup is built on each tap around the same menuView; touches outside
					// it are sent to InterceptTouchListener.
					floatMenu.popupWindow = new PopupWindow(floatMenu.menuView, floatMenu.menuSize, floatMenu.menuSize);
					floatMenu.popupWindow.setOutsideTouchable(true);
					floatMenu.popupWindow.setTouchable(true);
					floatMenu.popupWindow.setBackgroundDrawable(new BitmapDrawable());
					floatMenu.popupWindow.setTouchInterceptor(new InterceptTouchListener(this));
					floatMenu.popupWindow.setContentView(floatMenu.menuView);
					// startX/startY are clamped into ±menuX and ±menuY; example: with menuX 200, a
					// startX of -350 becomes -200.
					if (Math.abs(floatMenu.startX) > floatMenu.menuX)
						floatMenu.startX = floatMenu.startX > 0 ? floatMenu.menuX : -floatMenu.menuX;
					if (Math.abs(floatMenu.startY) > floatMenu.menuY)
						floatMenu.startY = floatMenu.startY > 0 ? floatMenu.menuY : -floatMenu.menuY;
					int styleId = floatMenu.context.getResources().getIdentifier("AnimationPreview", "style", floatMenu.context.getPackageName());
					floatMenu.popupWindow.setAnimationStyle(styleId);
					floatMenu.popupWindow.setFocusable(true);
					floatMenu.popupWindow.update();
					if (floatMenu.popupWindow != null)
					{
						floatMenu.popupWindow.showAtLocation(floatMenu.menuView, Gravity.CENTER, 0, 0);
					}
					// The icon leaves the window manager while the popup shows. The popup's
					// dismiss listener calls addView again, and addView throws if the view is
					// still attached.
					floatMenu.windowManager.removeView(floatMenu.floatView);
					// Only one timer runs at a time; it stops itself once IconStateTask sees the
					// popup closed.
					if (floatMenu.timer == null)
					{
						floatMenu.timer = new Timer();
						floatMenu.timerTask = new IconStateTask(floatMenu);
						floatMenu.timer.schedule(floatMenu.timerTask, 0, 100);
					}

					// Attached after showAtLocation and removeView; on dismiss it re-adds the icon
					// at savedX/savedY.
					floatMenu.popupWindow.setOnDismissListener(new DismissListener(this));
				}
				else
				{
					// After a drag, the release point picks the edge. The top or bottom quarter
					// keeps x and pins y to that edge; the middle half pins x to the left or right
					// edge and keeps y. Example on a 1080 × 1920 screen: a release at y 300 is
					// under 480, so the icon goes to the top. A release exactly at screenHeight /
					// 2 matches neither branch and keeps the dragged position.
					floatMenu.moveState = 0;
					if (newY < floatMenu.screenHeight / 2)
					{
						if (newY < floatMenu.screenHeight / 4)
						{
							floatMenu.layoutParams.x = (int) (newX - floatMenu.touchStartX);
							if (floatMenu.hasNotch() && (floatMenu.rotation == Surface.ROTATION_0 || floatMenu.rotation == Surface.ROTATION_180) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
							{
								// At rotation 0 or 180, up to API 27, the top edge moves down by
								// notchHeight, the status bar height found by hasNotch.
								floatMenu.layoutParams.y = floatMenu.notchHeight;
							}
							else
							{
								floatMenu.layoutParams.y = 0;
							}
						}
						else
						{
							if (newX < floatMenu.screenWidth / 2)
							{
								if (floatMenu.hasNotch() &&
									(floatMenu.rotation == Surface.ROTATION_90 || floatMenu.rotation == Surface.ROTATION_270) &&
									Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
								{
									floatMenu.layoutParams.x = floatMenu.notchHeight;
								}
								else
								{
									floatMenu.layoutParams.x = 0;
								}
							}
							else
							{
								if (floatMenu.hasNotch() &&
									(floatMenu.rotation == Surface.ROTATION_90 || floatMenu.rotation == Surface.ROTATION_270))
								{
									// At rotation 90 or 270 with a notch, the right edge is pulled
									// in by twice notchHeight.
									floatMenu.layoutParams.x = floatMenu.screenWidth - 2 * floatMenu.notchHeight;
								}
								else
								{
									floatMenu.layoutParams.x = floatMenu.screenWidth;
								}
							}
							if (floatMenu.hasNotch() &&
								(floatMenu.rotation == Surface.ROTATION_0 || floatMenu.rotation == Surface.ROTATION_180) &&
								Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
							{
								// At rotation 0 or 180 on API 28 and up with a notch, y is lifted
								// by notchHeight.
								floatMenu.layoutParams.y = (int) (newY - floatMenu.touchStartY - floatMenu.notchHeight);
							}
							else
							{
								floatMenu.layoutParams.y = (int) (newY - floatMenu.touchStartY);
							}
						}
					}
					else if (newY > floatMenu.screenHeight / 2)
					{
						if (floatMenu.screenHeight - newY < floatMenu.screenHeight / 4)
						{
							floatMenu.layoutParams.x = (int) (newX - floatMenu.touchStartX);
							if (floatMenu.hasNotch() && (floatMenu.rotation == Surface.ROTATION_0 || floatMenu.rotation == Surface.ROTATION_180))
							{
								if (0 != floatMenu.getNavigationBarHeight())
								{
									// At rotation 0 or 180 with a notch, the bottom edge sits
									// above the navigation bar, or 2 × notchHeight up when no bar
									// height is found.
									floatMenu.layoutParams.y = floatMenu.screenHeight - floatMenu.getNavigationBarHeight();
								}
								else
								{
									floatMenu.layoutParams.y = floatMenu.screenHeight - 2 * floatMenu.notchHeight;
								}
							}
							else
							{
								floatMenu.layoutParams.y = floatMenu.screenHeight;
							}
						}
						else
						{
							if (newX < floatMenu.screenWidth / 2)
							{
								if ((floatMenu.hasNotch() && floatMenu.rotation == Surface.ROTATION_90 ||
									floatMenu.rotation == Surface.ROTATION_270) &&
									Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
								{
									floatMenu.layoutParams.x = floatMenu.notchHeight;
								}
								else
								{
									floatMenu.layoutParams.x = 0;
								}
							}
							else
							{
								if (floatMenu.hasNotch() &&
									(floatMenu.rotation == Surface.ROTATION_90 || floatMenu.rotation == Surface.ROTATION_270))
								{
									floatMenu.layoutParams.x = floatMenu.screenWidth - 2 * floatMenu.notchHeight;
								}
								else
								{
									floatMenu.layoutParams.x = floatMenu.screenWidth;
								}
							}
							if (floatMenu.hasNotch() &&
								(floatMenu.rotation == Surface.ROTATION_0 || floatMenu.rotation == Surface.ROTATION_180) &&
								Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
							{
								floatMenu.layoutParams.y = (int) (newY - floatMenu.touchStartY - floatMenu.notchHeight);
							}
							else
							{
								floatMenu.layoutParams.y = (int) (newY - floatMenu.touchStartY);
							}
						}
					}
					floatMenu.windowManager.updateViewLayout(floatMenu.floatView, floatMenu.layoutParams);
				}

				if (floatMenu.floatView != null && floatMenu.context != null)
				{
					if (floatMenu.delayHandler != null)
					{
						floatMenu.delayHandler.removeCallbacksAndMessages(null);
					}
					floatMenu.delayHandler = new Handler();
					// Only the latest release's snap stays pending; the raw release point decides
					// which edge it slides toward.
					floatMenu.delayHandler.postDelayed(new SnapToEdgeRunnable(this, newY, newX), 5000);
				}
				break;
			}
		}

		// Always consumes the event.
		return true;
	}
}
