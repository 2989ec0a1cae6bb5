/*
 * Adds watermark settings to the image source: alpha in [0, 255], a relative size in (0, 1], and a
 * position with both coordinates in [0, 1]. Each setter checks its range and throws on bad input.
 * getWatermarkBitmap first fits the image's size into the given view, then decodes or scales the
 * set source to that size. The fitted size is written back into the inherited width and height
 * fields, so later calls and getImageWidth/getImageHeight see it.
 */
package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.qiniu.droid.rtc.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QNVideoWaterMark extends QNImage {
    public static final String TAG = "QNVideoWaterMark";

    /**
     * Fully opaque by default.
     */
    public int mAlpha = 255;
    /**
     * 0 means not set; the setters accept only values above 0.
     */
    public float mRelativeSize = 0.0f;
    public float mWaterMarkX = 0.0f;
    public float mWaterMarkY = 0.0f;

    public QNVideoWaterMark(Context context) {
        super(context);
    }

    /**
     * 预设水印大小
     */
    public enum SIZE {
        /**
         * The preset values lie inside the (0, 1] range that the float setter checks, so the enum
         * overload never throws for them.
         */
        LARGE(0.4f),
        MEDIUM(0.3f),
        SMALL(0.2f);

        public float mValue;

        SIZE(float value) {
            mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    /**
     * 设置水印在编码后视频帧中的位置，浮点数方式，取值[0.0f-1.0f]
     *
     * @param x 水印横坐标
     * @param y 水印纵坐标
     */
    public QNVideoWaterMark setWaterMarkPosition(float x, float y) {
        if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }
        mWaterMarkX = x;
        mWaterMarkY = y;
        return this;
    }

    /**
     * 设置水印相对视频帧的大小，浮点数，取值(0.0f-1.0f]
     *
     * @param size 水印的相对大小
     */
    public QNVideoWaterMark setWaterMarkRelativeSize(SIZE size) {
        // Goes through the float overload so the range check stays in one place.
        return setWaterMarkRelativeSize(size.getValue());
    }

    /**
     * 设置水印透明度，整数，取值[0-255]
     *
     * @param alpha 水印透明度
     */
    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }
        mAlpha = alpha;
        return this;
    }

    public float getWaterMarkX() {
        return mWaterMarkX;
    }

    public float getWaterMarkY() {
        return mWaterMarkY;
    }

    public float getWaterMarkRelativeSize() {
        return mRelativeSize;
    }

    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public String toString() {
        // Only position and alpha are written; the relative size and the image source are left
        // out.
        JSONObject object = new JSONObject();
        try {
            object.put("PositionX", mWaterMarkX);
            object.put("PositionY", mWaterMarkY);
            object.put("Alpha", mAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
        return object.toString();
    }

    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap bitmap) {
        super.setResourceBitmap(bitmap);
        return this;
    }

    @Override
    public QNVideoWaterMark setResourceId(int id) {
        super.setResourceId(id);
        return this;
    }

    @Override
    public QNVideoWaterMark setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    public Bitmap getWatermarkBitmap(int width, int height) {
        // Must run first, because it sets mImageWidth and mImageHeight, which the branches below
        // use as the target size.
        checkAndSetResolution(width, height);
        if (mResourceBitmap != null) {
            return DeviceUtils.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        } else if (mResourceId != -1) {
            return DeviceUtils.decodeResourceScaled(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        } else if (mResourcePath != null) {
            return DeviceUtils.decodeFileScaled(mResourcePath, mImageWidth, mImageHeight);
        } else {
            return null;
        }
    }

    private void checkAndSetResolution(int viewWidth, int viewHeight) {
        int imageWidth = mImageWidth;
        int imageHeight = 0;

        // An explicit size counts only when both sides are positive; otherwise the source's own
        // size is measured. With no source, both stay 0, which skips the fitting below.
        if (imageWidth > 0 && mImageHeight > 0) {
            imageHeight = mImageHeight;
        } else {
            if (mResourceBitmap != null) {
                imageWidth = mResourceBitmap.getWidth();
                imageHeight = mResourceBitmap.getHeight();
            } else if (mResourceId != -1) {
                Point point = DeviceUtils.getResourceSize(mContext.getResources(), mResourceId);
                imageWidth = point.x;
                imageHeight = point.y;
            } else if (mResourcePath != null) {
                Point point = DeviceUtils.getImageSize(mResourcePath);
                imageWidth = point.x;
                imageHeight = point.y;
            } else {
                imageWidth = 0;
            }
        }

        // Example: a 100x400 image in a 200x200 view keeps width 100, so width becomes 200/400*100
        // = 50 and height is clamped to 200, giving 50x200; a 400x100 image gives 200x50.
        if (imageWidth > viewWidth || imageHeight > viewHeight) {
            // The original width is kept because the height scale below needs it after imageWidth
            // is overwritten.
            int sourceWidth = imageWidth;
            if (imageWidth > viewWidth) {
                imageWidth = viewWidth;
            } else {
                imageWidth = (int) ((float) viewHeight / imageHeight * imageWidth);
            }
            // When the height already fit, it is scaled by the same factor as the width.
            imageHeight = imageHeight <= viewHeight ? (int) ((float) viewWidth / sourceWidth * imageHeight) : viewHeight;
        }

        // Stored back, so a second call treats this fitted size as explicitly set and skips
        // measuring the source.
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public QNVideoWaterMark setWaterMarkRelativeSize(float size) {
        if (size <= 0.0f || size > 1.0f) {
            throw new IllegalArgumentException("size values MUST be [0.0f-1.0f]");
        }
        mRelativeSize = size;
        return this;
    }
}
