// Stand-in for Album (its served build needs the old support libraries): the picker screen, listing the media store's images or videos, and the camera through the platform's capture intent.
package com.yanzhenjie.album.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class AlbumActivity extends Activity {
    public static final String KEY_FUNCTION = "function";
    public static final String KEY_LIMIT = "limit";
    public static final int FUNCTION_IMAGE = 0;
    public static final int FUNCTION_VIDEO = 1;
    public static final int FUNCTION_CAMERA = 2;
    private static final int CODE_CAPTURE = 1;

    public static Action<ArrayList<AlbumFile>> sResult;
    public static Action<String> sCameraResult;
    public static Action<String> sCancel;

    private final ArrayList<AlbumFile> files = new ArrayList<>();
    private ListView listView;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int function = getIntent().getIntExtra(KEY_FUNCTION, FUNCTION_IMAGE);
        if (function == FUNCTION_CAMERA) {
            if (savedInstanceState == null) {
                try {
                    // The capture intent carries no output file, so the platform returns only a
                    // small thumbnail bitmap in the "data" extra, and that thumbnail is what gets
                    // saved; Album's own camera writes the full photo to a file instead.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CODE_CAPTURE);
                } catch (ActivityNotFoundException e) {
                    cancel();
                }
            }
            return;
        }
        limit = Math.max(1, getIntent().getIntExtra(KEY_LIMIT, 1));
        loadFiles(function == FUNCTION_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        FileAdapter adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > limit) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + limit + "个", Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> deliver());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** The media store's files of one kind, newest first. */
    private void loadFiles(Uri uri) {
        String[] columns = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) files.add(new AlbumFile(path));
            }
        } catch (SecurityException e) {
            // No storage permission: the list stays empty.
        }
    }

    private void deliver() {
        ArrayList<AlbumFile> chosen = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (listView.isItemChecked(i)) chosen.add(files.get(i));
        }
        if (chosen.isEmpty()) {
            cancel();
            return;
        }
        Action<ArrayList<AlbumFile>> result = sResult;
        clear();
        finish();
        if (result != null) result.onAction(chosen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (picture == null) {
            cancel();
            return;
        }
        File file = new File(new File(getCacheDir(), "album"), System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            cancel();
            return;
        }
        Action<String> result = sCameraResult;
        clear();
        finish();
        if (result != null) result.onAction(file.getPath());
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        Action<String> cancel = sCancel;
        clear();
        finish();
        if (cancel != null) cancel.onAction("User canceled.");
    }

    private static void clear() {
        sResult = null;
        sCameraResult = null;
        sCancel = null;
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() { return files.size(); }

        @Override
        public AlbumFile getItem(int position) { return files.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(AlbumActivity.this);
                int size = (int) (72 * getResources().getDisplayMetrics().density);
                row.addView(new ImageView(AlbumActivity.this), new LinearLayout.LayoutParams(size, size));
                TextView name = new TextView(AlbumActivity.this);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                CheckBox check = new CheckBox(AlbumActivity.this);
                check.setClickable(false);
                check.setFocusable(false);
                row.addView(check);
            }
            AlbumFile file = getItem(position);
            AlbumLoader loader = Album.getAlbumConfig().getAlbumLoader();
            if (loader != null) loader.load((ImageView) row.getChildAt(0), file);
            ((TextView) row.getChildAt(1)).setText(new File(file.getPath()).getName());
            ((CheckBox) row.getChildAt(2)).setChecked(listView.isItemChecked(position));
            return row;
        }
    }
}
