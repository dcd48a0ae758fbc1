/*
 * Four static wrappers that look up a resource id by name through ResourceHelper.getResourceId,
 * each fixing the resource type to layout, id, drawable or string.
 */
package com.ixnevio.gamecenter;

import android.content.Context;

import com.dordetor.softstarsdk.ResourceHelper;

/**
 * 按名字取资源id（交给SDK的ResourceHelper查找）
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return ResourceHelper.getResourceId(context, "layout", name);
    }

    public static int getId(Context context, String name) {
        return ResourceHelper.getResourceId(context, "id", name);
    }

    public static int getDrawableId(Context context, String name) {
        return ResourceHelper.getResourceId(context, "drawable", name);
    }

    public static int getStringId(Context context, String name) {
        return ResourceHelper.getResourceId(context, "string", name);
    }
}
