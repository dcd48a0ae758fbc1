/*
 * Resolves a resource id from its type and name by reflecting over the host app's generated R
 * class, and returns 0 when it cannot.
 */
package com.dordetor.softstarsdk;

import android.content.Context;

public final class ResourceHelper {
    // Looks up a resource id by reflection on the app's R class
    public static int getResourceId(Context context, String type, String name) {
        String packageName = context.getPackageName();
        int id = 0;
        try {
            // Nested classes are named like pkg.R$layout; the part after $ is compared with type,
            // and the first match wins.
            Class[] classes = Class.forName(packageName + ".R").getClasses();
            Class<?> cls = null;
            for (int index = 0; index < classes.length; index++) {
                if (classes[index].getName().split("\\$")[1].equals(type)) {
                    cls = classes[index];
                    break;
                }
            }
            // An unknown type, a missing field or any caught reflection error leaves id at 0; the
            // exception is printed, not thrown.
            if (cls != null) {
                // getInt reads a static field, so the object passed to it is ignored.
                id = cls.getField(name).getInt(cls);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
}
