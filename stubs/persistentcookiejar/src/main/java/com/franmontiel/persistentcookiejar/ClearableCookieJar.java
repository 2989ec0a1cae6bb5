// Stand-in for PersistentCookieJar (not served on Maven Central): a cookie jar that can be emptied.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Drops the cookies that have no expiry (session cookies). */
    void clearSession();

    /** Drops every cookie, kept and in memory. */
    void clear();
}
