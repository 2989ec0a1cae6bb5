// Stand-in for the RuntimePermission library's result (not served on Maven Central).
package com.github.florent37.runtimepermission;

import java.util.List;

public class PermissionResult {

    private final List<String> accepted;
    private final List<String> denied;
    private final List<String> foreverDenied;

    PermissionResult(List<String> accepted, List<String> denied, List<String> foreverDenied) {
        this.accepted = accepted;
        this.denied = denied;
        this.foreverDenied = foreverDenied;
    }

    public boolean isAccepted() {
        return denied.isEmpty() && foreverDenied.isEmpty();
    }

    public List<String> getAccepted() {
        return accepted;
    }

    /** Denied this time; the user may be asked again. */
    public List<String> getDenied() {
        return denied;
    }

    /** Denied with "don't ask again": only the settings screen can grant them. */
    public List<String> getForeverDenied() {
        return foreverDenied;
    }

    public boolean hasDenied() {
        return !denied.isEmpty();
    }

    public boolean hasForeverDenied() {
        return !foreverDenied.isEmpty();
    }
}
