// Stand-in for PersistentCookieJar (not served on Maven Central): the in-memory cookie store.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {
    /** Adds the cookies; one with the same name, domain and path replaces the old one. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
