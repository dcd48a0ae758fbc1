package com.dordetor.softstarsdk;

import android.view.animation.TranslateAnimation;

/**
 * Same as HideIconRunnable: moves the icon up half its height over one second, and the badge with
 * it if present.
 */
final class HideIconRunnableCopy implements Runnable
{
	final FloatMenuView floatMenu;

	HideIconRunnableCopy(FloatMenuView floatMenu1)
	{
		floatMenu = floatMenu1;
	}

	@Override
	public void run()
	{
		int startX = 0;
		int endX = 0;
		int startY = 0;
		int endY = 0 - floatMenu.floatIcon.getHeight() * 1 / 2;

		TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setFillAfter(true);
		animation.setDuration(1000);
		floatMenu.floatIcon.startAnimation(animation);
		if (floatMenu.badgeView != null)
		{
			floatMenu.badgeView.startAnimation(animation);
		}
	}
}
