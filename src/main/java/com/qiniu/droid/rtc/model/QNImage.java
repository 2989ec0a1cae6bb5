/*
 * Holds one image source for later decoding at a given size: a resource id, a file path or a
 * bitmap. Each setter stores its source and clears the other two, so at most one is set, with -1
 * marking no resource id. getImageBitmap uses whichever source is set and scales it through
 * DeviceUtils. A size fixed by setImageSize overrides the requested one.
 */
package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.qiniu.droid.rtc.util.DeviceUtils;

public class QNImage {
    public static final String TAG = "QNImage";

    public Context mContext;

    /**
     * -1 means unset; setResourceId rejects negatives, so the setter can never store -1 itself.
     */
    public int mResourceId = -1;
    public String mResourcePath = null;
    public Bitmap mResourceBitmap;

    public int mImageWidth = 0;
    public int mImageHeight = 0;

    public QNImage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal context.");
        }
        // Keeps the application context, which getImageBitmap later uses to load resources.
        mContext = context.getApplicationContext();
    }

    public QNImage setResourceId(int id) {
        if (id < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }

        mResourceId = id;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    public QNImage setResourcePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = path;
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    public QNImage setResourceBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = bitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    /**
     * No check here: a value of zero or below leaves that dimension to the caller of
     * getImageBitmap.
     */
    public QNImage setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    /**
     * True once any source setter has run, since each one rejects its empty input.
     */
    public boolean isValidate() {
        return mResourceBitmap != null || mResourcePath != null || mResourceId != -1;
    }

    public Bitmap getImageBitmap(int width, int height) {
        // Each dimension is overridden separately; for example, a fixed width of 64 with height 0
        // turns a request for 200x100 into 64x100.
        if (mImageWidth > 0) {
            width = mImageWidth;
        }
        if (mImageHeight > 0) {
            height = mImageHeight;
        }

        if (mResourceBitmap != null) {
            return DeviceUtils.scaleBitmap(mResourceBitmap, width, height);
        } else if (mResourceId != -1) {
            return DeviceUtils.decodeResourceScaled(mContext.getResources(), mResourceId, width, height);
        } else if (mResourcePath != null) {
            return DeviceUtils.decodeFileScaled(mResourcePath, width, height);
        } else {
            return null;
        }
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }
}
