// Stand-in for the FloatingView library (not served on Maven Central): one floating view that moves to the content root of the resumed activity.
package com.imuxuan.floatingview;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class FloatingView {

    private static FloatingView instance;

    private Context appContext;
    private FloatingMagnetView view;
    private WeakReference<FrameLayout> container;
    private int layoutId;
    private ViewGroup.LayoutParams layoutParams;

    public static synchronized FloatingView get() {
        if (instance == null) {
            instance = new FloatingView();
        }
        return instance;
    }

    public FloatingView customView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public FloatingView layoutParams(ViewGroup.LayoutParams params) {
        layoutParams = params;
        if (view != null) {
            view.setLayoutParams(params);
        }
        return this;
    }

    /** Creates the view once, and shows it in the current container if there is one. */
    public FloatingView add() {
        synchronized (this) {
            // Nothing is created until attach() has given a context, unlike the library, which
            // finds the application context itself.
            if (view == null && appContext != null) {
                view = new EnFloatingView(appContext, layoutId);
                if (layoutParams != null) {
                    view.setLayoutParams(layoutParams);
                }
                FrameLayout root = getContainer();
                if (root != null) {
                    root.addView(view);
                }
            }
        }
        return this;
    }

    public FloatingView listener(MagnetViewListener listener) {
        if (view != null) {
            view.setMagnetViewListener(listener);
        }
        return this;
    }

    public FloatingMagnetView getView() {
        return view;
    }

    public FloatingView attach(Activity activity) {
        appContext = activity.getApplicationContext();
        FrameLayout root = activityRoot(activity);
        if (view != null && view.getParent() != root) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            root.addView(view);
        }
        container = new WeakReference<>(root);
        return this;
    }

    public FloatingView detach(Activity activity) {
        FrameLayout root = activityRoot(activity);
        if (view != null && view.getParent() == root) {
            root.removeView(view);
        }
        if (getContainer() == root) {
            container = null;
        }
        return this;
    }

    private FrameLayout getContainer() {
        return container == null ? null : container.get();
    }

    private static FrameLayout activityRoot(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }
}
