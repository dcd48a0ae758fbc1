package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count (white on a red pill) over the top right corner of its target view. The target
 * must sit in a parent: the constructor puts a frame in the target's place, holding the target and
 * the badge. The badge starts hidden; show() and hide() switch it.
 */
final class BadgeView extends TextView {
    private final float density;

    BadgeView(Context context, View target) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * density);
        setPadding(padding * 3 / 2, 0, padding * 3 / 2, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(target, new FrameLayout.LayoutParams(targetParams.width, targetParams.height));
        frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        parent.addView(frame, index, targetParams);
    }

    /** Moves the badge in from the target's top and right edges by this many dp. */
    void setBadgeMargin(int margin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int px = (int) (margin * density);
        params.setMargins(0, px, px, 0);
        setLayoutParams(params);
    }

    void show() {
        setVisibility(View.VISIBLE);
    }

    void hide() {
        setVisibility(View.GONE);
    }
}
