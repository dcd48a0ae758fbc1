/*
 * Ticks every 100 ms while the menu is open, posting 1 to iconHandler while the popup shows, else
 * 0, which stops the timer.
 */
package com.dordetor.softstarsdk;

import java.util.TimerTask;

final class IconStateTask extends TimerTask
{
	final FloatMenuView floatMenu;

	IconStateTask(FloatMenuView floatMenu)
	{
		this.floatMenu = floatMenu;
	}

	@Override
	public void run()
	{
		if (floatMenu.popupWindow != null &&
			floatMenu.popupWindow.isShowing())
		{
			floatMenu.iconHandler.sendEmptyMessage(1);
		}
		else
		{
			floatMenu.iconHandler.sendEmptyMessage(0);
		}
	}
}
