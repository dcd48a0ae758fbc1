package com.dordetor.softstarsdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch outside the popup closes it, whose dismiss listener adds the icon back, and moves the
 * icon to the raw press coordinates initialX/initialY. Returning true consumes only the outside
 * touch; every other event goes on to the popup.
 */
final class InterceptTouchListener implements View.OnTouchListener
{
	final FloatTouchListener touchListener;

	InterceptTouchListener(FloatTouchListener touchListener)
	{
		this.touchListener = touchListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			if (touchListener.floatMenu.popupWindow != null)
			{
				touchListener.floatMenu.popupWindow.dismiss();
				touchListener.floatMenu.layoutParams.x = touchListener.floatMenu.initialX;
				touchListener.floatMenu.layoutParams.y = touchListener.floatMenu.initialY;
				if (touchListener.floatMenu.floatView != null)
				{
					touchListener.floatMenu.windowManager.updateViewLayout(touchListener.floatMenu.floatView, touchListener.floatMenu.layoutParams);
				}
			}
			return true;
		}
		return false;
	}
}
