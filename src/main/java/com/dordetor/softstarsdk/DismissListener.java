/*
 * Restores the floating icon after the popup menu closes: it puts back the window position saved
 * at the last release and re-adds the icon to the window manager, but only while a context is set.
 */
package com.dordetor.softstarsdk;

import android.widget.PopupWindow;

final class DismissListener implements PopupWindow.OnDismissListener
{
	final FloatTouchListener touchListener;

	DismissListener(FloatTouchListener touchListener)
	{
		this.touchListener = touchListener;
	}

	@Override
	public void onDismiss()
	{
		touchListener.floatMenu.layoutParams.x = touchListener.floatMenu.savedX;
		touchListener.floatMenu.layoutParams.y = touchListener.floatMenu.savedY;
		if (touchListener.floatMenu.context != null)
		{
			touchListener.floatMenu.windowManager.addView(touchListener.floatMenu.floatView, touchListener.floatMenu.layoutParams);
		}
	}
}
