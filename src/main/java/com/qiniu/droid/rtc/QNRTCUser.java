/*
 * Immutable pair of a user id and its user data string; getUserList returns a list of these.
 */
package com.qiniu.droid.rtc;

public class QNRTCUser {
    private final String userId;
    private final String userData;

    public QNRTCUser(String userId, String userData) {
        this.userId = userId;
        this.userData = userData;
    }
}
