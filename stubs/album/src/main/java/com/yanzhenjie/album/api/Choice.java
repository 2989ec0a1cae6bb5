// Stand-in for Album (its served build needs the old support libraries): picks images or videos.
package com.yanzhenjie.album.api;

import android.content.Context;

public class Choice {
    private final Context context;
    private final int function;

    public Choice(Context context, int function) {
        this.context = context;
        this.function = function;
    }

    public MultipleWrapper multipleChoice() {
        return new MultipleWrapper(context, function);
    }
}
