// Stand-in for Album (its served build needs the old support libraries): what a picker hands back.
package com.yanzhenjie.album;

public interface Action<T> {
    void onAction(T result);
}
