// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the look of the sign-in screen, built by its Builder.
package com.netease.nis.quicklogin.helper;

public class UnifyUiConfig {
    private UnifyUiConfig() {
    }

    public static class Builder {
        public UnifyUiConfig build() {
            return new UnifyUiConfig();
        }
    }
}
