/*
 * Five seconds after a release, slides the floating icon half off the edge it was snapped to,
 * using the same raw-point bands as the release code. The top quarter slides up, the bottom
 * quarter slides down, and the middle half slides left or right depending on which half of the
 * width holds the point. Each slide is a one-second TranslateAnimation with fillAfter, so the icon
 * stays shifted until FloatTouchListener clears the animation on the next touch; the window
 * position itself does not change. The badge moves with the icon only while it is on screen.
 */
package com.dordetor.softstarsdk;

import android.view.Surface;
import android.view.animation.TranslateAnimation;

final class SnapToEdgeRunnable implements Runnable
{
	final FloatTouchListener touchListener;
	/**
	 * Raw screen point of the release that scheduled this run.
	 */
	final float rawY;
	final float rawX;

	SnapToEdgeRunnable(FloatTouchListener touchListener, final float newY, final float newX)
	{
		this.touchListener = touchListener;
		rawY = newY;
		rawX = newX;
	}

	@Override
	public void run()
	{
		// Offsets are absolute pixels from the current position; at most one of endX or endY
		// becomes non-zero.
		int startX = 0;
		int endX = 0;
		int startY = 0;
		int endY = 0;

		if (rawY < touchListener.floatMenu.screenHeight / 2)//上側
		{
			if (rawY < touchListener.floatMenu.screenHeight / 4)//上面
			{
				// The result is ignored; the call refreshes notchHeight and, on API 28 and up,
				// posts a reread of the cutout.
				touchListener.floatMenu.hasNotch();
				// Up-slides happen at rotation 90 or 270, or at 0 or 180 only when hasNotch is
				// false.
				if (touchListener.floatMenu.rotation == Surface.ROTATION_90 || touchListener.floatMenu.rotation == Surface.ROTATION_270)//默認為向上滑出範圍
				{
					// Example: a 120 px tall icon moves up 60 px, hiding half of it.
					endY = -touchListener.floatMenu.floatIcon.getHeight() / 2;
					TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
					animation.setFillAfter(true);
					animation.setDuration(1000);
					touchListener.floatMenu.floatIcon.startAnimation(animation);
					// isShown is false when the badge or any ancestor is not visible, so a hidden
					// badge is not animated.
					if (touchListener.floatMenu.badgeView != null && touchListener.floatMenu.badgeView.isShown())
					{
						touchListener.floatMenu.badgeView.startAnimation(animation);
					}
				}
				else if (!touchListener.floatMenu.hasNotch())
				{
					endY = -touchListener.floatMenu.floatIcon.getHeight() / 2;
					TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
					animation.setFillAfter(true);
					animation.setDuration(1000);
					touchListener.floatMenu.floatIcon.startAnimation(animation);
					if (touchListener.floatMenu.badgeView != null && touchListener.floatMenu.badgeView.isShown())
					{
						touchListener.floatMenu.badgeView.startAnimation(animation);
					}
				}
			}
			else
			{
				touchListener.floatMenu.hasNotch();
				// Side slides happen at rotation 0 or 180, or at 90 or 270 only when hasNotch is
				// false.
				if (touchListener.floatMenu.rotation == Surface.ROTATION_0 || touchListener.floatMenu.rotation == Surface.ROTATION_180)//默認左右滑出
				{
					if (rawX < touchListener.floatMenu.screenWidth / 2)
					{
						// Example: a 120 px wide icon on the left half moves 60 px left.
						endX = -touchListener.floatMenu.floatIcon.getWidth() / 2;
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
					else
					{
						endX = touchListener.floatMenu.floatIcon.getWidth() / 2;//向右隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
				}
				else if (!touchListener.floatMenu.hasNotch())
				{
					if (rawX < touchListener.floatMenu.screenWidth / 2)
					{
						endX = -touchListener.floatMenu.floatIcon.getWidth() / 2;//向左隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null &&
							touchListener.floatMenu.badgeView.isShown())
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
					else
					{
						endX = touchListener.floatMenu.floatIcon.getWidth() / 2;//向右隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
				}
			}
		}
		else if (rawY > touchListener.floatMenu.screenHeight / 2)
		{
			// This is the bottom quarter, where the distance to the bottom is under screenHeight /
			// 4. Example on a 1920 px screen: rawY 1500 leaves 420, which is under 480, so the
			// icon slides down. A rawY of exactly screenHeight / 2 matches no branch and nothing
			// moves.
			if (touchListener.floatMenu.screenHeight - rawY
				< touchListener.floatMenu.screenHeight / 4)
			{
				touchListener.floatMenu.hasNotch();
				// Down-slides follow the same rotation and notch rule as up-slides.
				if (touchListener.floatMenu.rotation == Surface.ROTATION_90 || touchListener.floatMenu.rotation == Surface.ROTATION_270)//默認為向下滑出範圍
				{
					endY = touchListener.floatMenu.floatIcon.getHeight() / 2;
					TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
					animation.setFillAfter(true);
					animation.setDuration(1000);

					touchListener.floatMenu.floatIcon.startAnimation(animation);
					if (touchListener.floatMenu.badgeView != null
						&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
					{
						touchListener.floatMenu.badgeView.startAnimation(animation);
					}
				}
				else if (!touchListener.floatMenu.hasNotch())
				{
					endY = touchListener.floatMenu.floatIcon.getHeight() / 2;
					TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
					animation.setFillAfter(true);
					animation.setDuration(1000);
					touchListener.floatMenu.floatIcon.startAnimation(animation);
					if (touchListener.floatMenu.badgeView != null
						&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
					{
						touchListener.floatMenu.badgeView.startAnimation(animation);
					}
				}
			}
			else
			{
				// Called again only for its notchHeight update.
				touchListener.floatMenu.hasNotch();
				if (touchListener.floatMenu.rotation == Surface.ROTATION_0
					|| touchListener.floatMenu.rotation == Surface.ROTATION_180)//默認左右滑出
				{
					if (rawX < touchListener.floatMenu.screenWidth / 2)
					{
						endX = -touchListener.floatMenu.floatIcon.getWidth() / 2;//向左隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
					else
					{
						endX = touchListener.floatMenu.floatIcon.getWidth() / 2;//向右隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
				}
				else if (!touchListener.floatMenu.hasNotch())
				{
					// At rotation 90 or 270 with a notch, neither branch runs, so the middle band
					// does not slide.
					if (rawX < touchListener.floatMenu.screenWidth / 2)
					{
						endX = -touchListener.floatMenu.floatIcon.getWidth() / 2;//向左隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null &&
							touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
					else
					{
						endX = touchListener.floatMenu.floatIcon.getWidth() / 2;//向右隱藏
						TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
						animation.setFillAfter(true);
						animation.setDuration(1000);
						touchListener.floatMenu.floatIcon.startAnimation(animation);
						if (touchListener.floatMenu.badgeView != null
							&& touchListener.floatMenu.badgeView.isShown())//顯示badgeView
						{
							touchListener.floatMenu.badgeView.startAnimation(animation);
						}
					}
				}
			}
		}
	}
}
