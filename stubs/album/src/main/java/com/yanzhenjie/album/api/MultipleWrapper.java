// Stand-in for Album (its served build needs the old support libraries): a picker of up to selectCount files.
package com.yanzhenjie.album.api;

import android.content.Context;
import android.content.Intent;

import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.app.AlbumActivity;

import java.util.ArrayList;

public class MultipleWrapper {
    private final Context context;
    private final int function;
    private int selectCount = 1;
    private Action<ArrayList<AlbumFile>> result;
    private Action<String> cancel;

    MultipleWrapper(Context context, int function) {
        this.context = context;
        this.function = function;
    }

    public MultipleWrapper selectCount(int count) {
        this.selectCount = count;
        return this;
    }

    public MultipleWrapper onResult(Action<ArrayList<AlbumFile>> result) {
        this.result = result;
        return this;
    }

    public MultipleWrapper onCancel(Action<String> cancel) {
        this.cancel = cancel;
        return this;
    }

    public void start() {
        AlbumActivity.sResult = result;
        AlbumActivity.sCancel = cancel;
        context.startActivity(new Intent(context, AlbumActivity.class)
                .putExtra(AlbumActivity.KEY_FUNCTION, function)
                .putExtra(AlbumActivity.KEY_LIMIT, selectCount));
    }
}
