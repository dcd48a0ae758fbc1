/*
 * Slides the floating icon, and its badge when present, up by half the icon's height over one
 * second; fillAfter keeps it there until a touch clears the animation.
 */
package com.dordetor.softstarsdk;

import android.view.animation.TranslateAnimation;

final class HideIconRunnable implements Runnable
{
	final FloatMenuView floatMenu;

	HideIconRunnable(FloatMenuView floatMenu)
	{
		this.floatMenu = floatMenu;
	}

	@Override
	public void run()
	{
		int startX = 0;
		int endX = 0;
		int startY = 0;
		int endY = -floatMenu.floatIcon.getHeight() / 2;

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
