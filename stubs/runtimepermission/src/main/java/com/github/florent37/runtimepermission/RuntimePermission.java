// Stand-in for the RuntimePermission library (not served on Maven Central): asks the platform for the permissions through a headless fragment and reports the result.
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuntimePermission {

    public interface Callback {
        void onResult(PermissionResult result);
    }

    private static final String FRAGMENT_TAG = "runtime_permission";

    private final FragmentActivity activity;
    private final List<String> permissionsToRequest = new ArrayList<>();
    private final List<Callback> acceptedCallbacks = new ArrayList<>();
    private final List<Callback> deniedCallbacks = new ArrayList<>();

    public RuntimePermission(FragmentActivity activity) {
        this.activity = activity;
    }

    public RuntimePermission request(List<String> permissions) {
        permissionsToRequest.clear();
        permissionsToRequest.addAll(permissions);
        return this;
    }

    public RuntimePermission onAccepted(Callback callback) {
        acceptedCallbacks.add(callback);
        return this;
    }

    /** Called when some permission is denied, once or for good. */
    public RuntimePermission onDenied(Callback callback) {
        deniedCallbacks.add(callback);
        return this;
    }

    public void ask() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissionsToRequest) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onResult(new ArrayList<>(permissionsToRequest), Collections.emptyList(), Collections.emptyList());
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.setRequest(this, missing);
        // Callers may ask from any thread (the page's bridge calls come on the JavaBridge thread); fragments live on the UI thread.
        activity.runOnUiThread(() -> activity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss());
    }

    void onResult(List<String> accepted, List<String> denied, List<String> foreverDenied) {
        PermissionResult result = new PermissionResult(accepted, denied, foreverDenied);
        for (Callback callback : result.isAccepted() ? acceptedCallbacks : deniedCallbacks) {
            callback.onResult(result);
        }
    }
}
