// Stand-in for the RuntimePermission library's headless fragment (not served on Maven Central): it makes the platform request and sorts the answers.
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 23;

    private RuntimePermission request;
    private List<String> permissions;

    void setRequest(RuntimePermission request, List<String> permissions) {
        this.request = request;
        this.permissions = permissions;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (request != null && permissions != null) {
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
            permissions = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        List<String> accepted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> foreverDenied = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                accepted.add(names[i]);
            } else if (shouldShowRequestPermissionRationale(names[i])) {
                denied.add(names[i]);
            } else {
                foreverDenied.add(names[i]);
            }
        }
        RuntimePermission finished = request;
        request = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        finished.onResult(accepted, denied, foreverDenied);
    }
}
