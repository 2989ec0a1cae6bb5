/*
 * Looks up animation and drawable resources by name through one shared instance, so callers can
 * refer to resources by string rather than by compiled ID. getInstance builds that instance on the
 * first call from whatever Context is passed, then returns it and ignores any later context. Every
 * lookup resolves the name in the application's own package.
 */
package app.login.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

public class ResourceHelper {

    public static volatile ResourceHelper instance;

    public Context appContext = null;
    public int fallbackId = 0;
    public Resources resources;

    public ResourceHelper(Context context) {

        if (context != null) {
            appContext = context.getApplicationContext();
        }

        resources = context.getResources();

        LayoutInflater.from(context);
    }

    public static ResourceHelper getInstance(Context context) {

        // If the constructor throws, the error is printed and instance stays null, so this call
        // returns null and the next call tries again.
        if (instance == null) {

            try {
                instance = new ResourceHelper(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    public int getAnimResId(String resId) {

        int xmlId = fallbackId;

        if (resources != null) {
            // getIdentifier returns 0 for an unknown name, so fallbackId is returned only when
            // resources is null.
            xmlId = resources.getIdentifier(
                    resId,
                    "anim",
                    appContext.getPackageName());
        }

        return xmlId;
    }

    public Drawable getDrawable(String resId) {

        Drawable drawable = null;

        if (resources != null) {
            int drawableId = resources.getIdentifier(
                    resId,
                    "drawable",
                    appContext.getPackageName());

            // An unknown name leaves the result null instead of loading anything.
            if (drawableId != 0) {
                drawable = resources.getDrawable(drawableId);
            }
        }

        return drawable;
    }

    public int getDrawableResId(String resId) {

        int drawableId = fallbackId;

        if (resources != null) {
            drawableId = resources.getIdentifier(
                    resId,
                    "drawable",
                    appContext.getPackageName());
        }

        return drawableId;
    }

}
